/*
 * Entities that carry an Audit; setAudit returns the entity for chaining.
 */
package ci.gouv.dgbf.extension.server.persistence.entity;

import ci.gouv.dgbf.extension.server.persistence.entity.embeddable.Audit;

public interface Auditable {

	Auditable setAudit(Audit audit);
	
	Audit getAudit();
}
