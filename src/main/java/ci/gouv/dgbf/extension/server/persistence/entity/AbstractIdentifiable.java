/*
 * Mapped superclass that gives entities a string primary key; FIELD_IDENTIFIER names that field
 * for queries.
 */
package ci.gouv.dgbf.extension.server.persistence.entity;

import jakarta.persistence.Id;
import jakarta.persistence.MappedSuperclass;

import lombok.Getter;

@MappedSuperclass
@Getter
public abstract class AbstractIdentifiable {

	@Id
	public String identifier;

	public static final String FIELD_IDENTIFIER = "identifier";

}
