/*
 * Adds an embedded audit value and two transient date strings to an identifiable entity. The
 * constants name these fields as strings. The setters return the instance, so calls can be
 * chained.
 */
package ci.gouv.dgbf.extension.server.persistence.entity;

import ci.gouv.dgbf.extension.server.persistence.entity.embeddable.Audit;

import jakarta.persistence.Embedded;
import jakarta.persistence.MappedSuperclass;
import jakarta.persistence.Transient;

import lombok.Getter;

@MappedSuperclass
@Getter
public abstract class AbstractIdentifiableAuditable extends AbstractIdentifiable implements Auditable {

	@Embedded
	public Audit audit;
	
	/**
	 * These strings are not persisted. They are filled only through their setters, and are
	 * typically used to carry formatted dates alongside the embedded audit.
	 */
	@Transient
	public String auditCreationDateAsString,auditLatestUpdateDateAsString;

	public static final String FIELD_AUDIT = "audit";
	public static final String FIELD_AUDIT_CREATION_DATE_AS_STRING = "auditCreationDateAsString";
	public static final String FIELD_AUDIT_LATEST_UPDATE_DATE_AS_STRING = "auditLatestUpdateDateAsString";

	@Override
	public Auditable setAudit(Audit audit) {
		this.audit = audit;
		return this;
	}
	
	public AbstractIdentifiableAuditable setAuditCreationDateAsString(String auditCreationDateAsString) {
		this.auditCreationDateAsString = auditCreationDateAsString;
		return this;
	}
	
	public AbstractIdentifiableAuditable setAuditLatestUpdateDateAsString(String auditLatestUpdateDateAsString) {
		this.auditLatestUpdateDateAsString = auditLatestUpdateDateAsString;
		return this;
	}

}
