/*
 * Accumulates messages whose condition holds and joins them with newlines; every add method
 * returns the list for chaining.
 */
package ci.gouv.dgbf.extension.core;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;

@Getter
public class StringList {

	List<String> list = new ArrayList<>();
	
	public StringList addIfTrue(boolean condition,String message) {
		if(condition)
			list.add(message);
		return this;
	}
	
	/**
	 * Adds the message when the value is null or blank.
	 */
	public StringList addIfBlank(String value,String message) {
		return addIfTrue(Core.isStringBlank(value), message);
	}
	
	public StringList addIfNull(Object value,String message) {
		return addIfTrue(value == null, message);
	}
	
	public StringList addIfNotNull(Object value,String string) {
		return addIfTrue(value != null, string);
	}
	
	public boolean isListEmpty() {
		return list.isEmpty();
	}
	
	public String stringify() {
		// An empty list gives an empty string.
		return String.join("\n", list);
	}
}
