/*
 * Collects strings in insertion order, quietly dropping null and blank ones; add returns the list
 * for chaining.
 */
package ci.gouv.dgbf.extension.core;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;

@Getter
public class NonBlankStringList {

	List<String> strings = new ArrayList<>();
	
	public NonBlankStringList add(String string) {
		if(!Core.isStringBlank(string))
			strings.add(string);
		return this;
	}
}
