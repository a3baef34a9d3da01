/*
 * Test entity for the dynamic query. It holds names, age, a city code and an audit inherited from
 * its auditable superclass, plus a transient city name that only a joined projection fills.
 */
package ci.gouv.dgbf.extension.example;

import ci.gouv.dgbf.extension.server.persistence.entity.AbstractIdentifiableAuditable;
import ci.gouv.dgbf.extension.server.persistence.entity.embeddable.Audit;

import jakarta.persistence.Entity;
import jakarta.persistence.Transient;

import java.time.LocalDateTime;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Entity
@Getter @Setter @NoArgsConstructor
public class Person extends AbstractIdentifiableAuditable {

	public static final String ENTITY_NAME = "Person";

	public String firstName,lastName,cityCode;
	public Integer age;

	/**
	 * Not persisted; it stays null unless the cityName projection is selected.
	 */
	@Transient
	public String cityName;

	/**
	 * These names match the projection and predicate names registered in PersonDynamicQuery and
	 * used in the filter criteria.
	 */
	public static final String FIELD_FIRST_NAME = "firstName";
	public static final String FIELD_LAST_NAME = "lastName";
	public static final String FIELD_CITY_CODE = "cityCode";
	public static final String FIELD_AGE = "age";
	public static final String FIELD_CITY_NAME = "cityName";

	public Person(String identifier,String firstName,String lastName,Integer age,String cityCode,LocalDateTime creationDate) {
		this.identifier = identifier;
		this.firstName = firstName;
		this.lastName = lastName;
		this.age = age;
		this.cityCode = cityCode;
		// Only the creation date is set; the latest update date stays null.
		setAudit(new Audit().setCreationDate(creationDate));
	}

	@Override
	public String toString() {
		// Fields no projection selected print as null; the tests compare against this exact text.
		return String.format("%s %s %s, %s ans, ville %s, créé le %s", identifier,firstName,lastName,age,cityName,auditCreationDateAsString);
	}
}
