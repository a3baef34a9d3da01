/*
 * Embeddable creation and latest-update timestamps with chained setters, so new
 * Audit().setCreationDate(date) returns the audit itself.
 */
package ci.gouv.dgbf.extension.server.persistence.entity.embeddable;

import java.time.LocalDateTime;

import jakarta.persistence.Embeddable;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Embeddable
@Getter @Setter @Accessors(chain = true)
public class Audit {

	LocalDateTime creationDate,latestUpdateDate;
}
