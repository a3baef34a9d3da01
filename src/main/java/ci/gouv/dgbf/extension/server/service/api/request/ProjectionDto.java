/*
 * Names the projections a dynamic query should select. Names are kept in insertion order, and a
 * repeated name is stored once.
 */
package ci.gouv.dgbf.extension.server.service.api.request;

import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

import lombok.Getter;
import lombok.Setter;

@Getter @Setter
public class ProjectionDto {

	Set<String> names = new LinkedHashSet<>();
	
	public ProjectionDto addNames(String...names) {
		this.names.addAll(Arrays.asList(names));
		return this;
	}
	
	/**
	 * Static so that a null projection or null name set simply gives false.
	 */
	public static boolean hasName(ProjectionDto projection,String name) {
		return projection != null && projection.names != null && projection.names.contains(name);
	}
	
	/**
	 * True if any of the given names is present; a null collection gives false.
	 */
	public static boolean hasOneOfNames(ProjectionDto projection,Collection<String> names) {
		return names != null && names.stream().anyMatch(name -> hasName(projection, name));
	}
}
