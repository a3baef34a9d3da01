package ci.gouv.dgbf.extension.core.throwable;

import java.util.List;

import ci.gouv.dgbf.extension.core.Core;

public class Thrower {

	public void doThrow(List<String> messages,Class<? extends RuntimeException> klass,String separator) {
		if(Core.isCollectionEmpty(messages))
			return;
		RuntimeException exception;
		try {
			exception = klass.getConstructor(String.class).newInstance(String.join(separator, messages));
		} catch (ReflectiveOperationException reflectiveOperationException) {
			throw new IllegalStateException(String.join(separator, messages), reflectiveOperationException);
		}
		throw exception;
	}
}
