/*
 * Formats dates and date-times as day/month/year text, with the time part optional; a null input
 * gives null.
 */
package ci.gouv.dgbf.extension.core;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.temporal.TemporalAccessor;

public class TimeHelper {

	/**
	 * The bracketed time part is printed only when the value has those fields: a LocalDate prints
	 * 05/03/2024, a LocalDateTime prints 05/03/2024 17:45:00.
	 */
	static final DateTimeFormatter DATE_TIME_FORMATTER = DateTimeFormatter.ofPattern("dd/MM/yyyy[ HH:mm:ss]");
	
	public String format(TemporalAccessor temporal) {
		if(temporal == null)
			return null;
		// An Instant has no calendar fields, so it is first placed in the system default zone.
		return DATE_TIME_FORMATTER.format(temporal instanceof Instant instant ? instant.atZone(ZoneId.systemDefault()) : temporal);
	}
}
