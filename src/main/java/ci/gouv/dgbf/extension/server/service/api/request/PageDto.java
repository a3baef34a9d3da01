/*
 * Optional offset and maximum row count; a null field means no bound on that side.
 */
package ci.gouv.dgbf.extension.server.service.api.request;

import lombok.Getter;
import lombok.Setter;

@Getter @Setter
public class PageDto {

	Integer first;
	Integer size;
}
