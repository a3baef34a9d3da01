/*
 * Creates an instance through the constructor whose parameters match the given types. Any
 * reflective failure is wrapped in an IllegalStateException that names the class.
 */
package ci.gouv.dgbf.extension.core;

public class ClassHelper {

	public <T> T instantiate(Class<T> klass,Class<?>[] parameterTypes,Object[] arguments) {
		try {
			return klass.getDeclaredConstructor(parameterTypes).newInstance(arguments);
		} catch (ReflectiveOperationException exception) {
			throw new IllegalStateException(String.format("Impossible d'instancier la classe %s", klass.getName()), exception);
		}
	}
}
