/*
 * After CDI construction, registers the projections, the City join, the predicates and the default
 * order the person query can use. It also supplies one shared entity manager.
 */
package ci.gouv.dgbf.extension.example;

import ci.gouv.dgbf.extension.server.persistence.query.AbstractDynamicQuery;

import jakarta.annotation.PostConstruct;
import jakarta.persistence.EntityManager;
import jakarta.persistence.Persistence;

public class PersonDynamicQuery extends AbstractDynamicQuery<Person> {

	/**
	 * Built once, when the class loads, from the persistence unit named example; every instance
	 * shares it, including the test subclasses.
	 */
	static final EntityManager ENTITY_MANAGER = Persistence.createEntityManagerFactory("example").createEntityManager();

	public PersonDynamicQuery() {
		super(Person.class);
	}

	@PostConstruct
	void register() {
		projectionBuilder().name(Person.FIELD_IDENTIFIER).fieldName(Person.FIELD_IDENTIFIER).build();
		projectionBuilder().name(Person.FIELD_FIRST_NAME).fieldName(Person.FIELD_FIRST_NAME).build();
		projectionBuilder().name(Person.FIELD_LAST_NAME).fieldName(Person.FIELD_LAST_NAME).build();
		projectionBuilder().name(Person.FIELD_AGE).fieldName(Person.FIELD_AGE).build();
		// Selects the raw creation date but stores it in the text field; the tests show it coming
		// back as 05/03/2024 17:45:00.
		projectionBuilder().name(Person.FIELD_AUDIT_CREATION_DATE_AS_STRING).expression("t.audit.creationDate").fieldName(Person.FIELD_AUDIT_CREATION_DATE_AS_STRING).build();
		// Reads name from the joined alias c and writes it into Person's cityName.
		projectionBuilder().name(Person.FIELD_CITY_NAME).tupleVariableName("c").fieldName("name").nameFieldName(Person.FIELD_CITY_NAME).build();
		// The tests show this join, ON c.identifier = t.cityCode, appearing only when the cityName
		// projection or predicate is in use.
		joinBuilder().entityName("City").tupleVariableName("c").parentFieldName(Person.FIELD_CITY_CODE).projectionsNames(Person.FIELD_CITY_NAME).predicatesNames(Person.FIELD_CITY_NAME).build();
		// Takes its value from the filter criterion of the same name; the tests show it rendered
		// as t.firstName = :firstName.
		predicateBuilder().name(Person.FIELD_FIRST_NAME).fieldName(Person.FIELD_FIRST_NAME).valueFunction(filter -> filter.getFieldByName(Person.FIELD_FIRST_NAME)).build();
		predicateBuilder().name(Person.FIELD_CITY_NAME).tupleVariableName("c").fieldName("name").valueFunction(filter -> filter.getFieldByName(Person.FIELD_CITY_NAME)).build();
		// The default order, rendered as ORDER BY t.firstName ASC.
		orderBuilder().fieldName(Person.FIELD_FIRST_NAME).build();
	}

	@Override
	public EntityManager getEntityManager() {
		return ENTITY_MANAGER;
	}
}
