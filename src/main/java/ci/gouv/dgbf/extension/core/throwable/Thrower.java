/*
 * Joins the messages with the separator and throws them as an exception of the given class, built
 * through its public String constructor. A null or empty list throws nothing. If that constructor
 * is missing, an IllegalStateException carrying the same message is thrown instead.
 */
package ci.gouv.dgbf.extension.core.throwable;

import java.util.List;

import ci.gouv.dgbf.extension.core.Core;

public class Thrower {

	public void doThrow(List<String> messages,Class<? extends RuntimeException> klass,String separator) {
		if(Core.isCollectionEmpty(messages))
			return;
		String message = String.join(separator, messages);
		RuntimeException exception;
		try {
			exception = klass.getConstructor(String.class).newInstance(message);
		} catch (ReflectiveOperationException reflectiveOperationException) {
			throw new IllegalStateException(message, reflectiveOperationException);
		}
		throw exception;
	}
}
