/*
 * Static helpers: blank and empty checks that accept null, folding of boolean varargs, formatting
 * that needs every argument, and reflective field lookup and assignment.
 */
package ci.gouv.dgbf.extension.core;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collection;

public class Core {

	public static boolean isStringBlank(String string) {
		return string == null || string.isBlank();
	}
	
	public static boolean isCollectionEmpty(Collection<?> collection) {
		return collection == null || collection.isEmpty();
	}
	
	/**
	 * Returns true at the first true value; an empty argument list gives false.
	 */
	public static boolean or(boolean...values) {
		for(boolean value : values)
			if(value)
				return Boolean.TRUE;
		return Boolean.FALSE;
	}
	
	/**
	 * Returns false at the first false value; an empty argument list gives true.
	 */
	public static boolean and(boolean...values) {
		for(boolean value : values)
			if(!value)
				return Boolean.FALSE;
		return Boolean.TRUE;
	}
	
	/**
	 * Returns null if any argument is null, so ("%s-%s", "a", null) gives null rather than
	 * "a-null".
	 */
	public static String formatStringIfAllNotNull(String format,Object...arguments) {
		if(format == null || arguments == null || Arrays.asList(arguments).contains(null))
			return null;
		return String.format(format, arguments);
	}
	
	/**
	 * Walks from the class up through its superclasses, so an inherited field is found too;
	 * returns null when no level declares the name.
	 */
	public static Field getField(Class<?> klass,String name) {
		for(Class<?> current = klass; current != null; current = current.getSuperclass())
			for(Field field : current.getDeclaredFields())
				if(field.getName().equals(name))
					return field;
		return null;
	}
	
	public static void setFieldValue(Object instance,Field field,Object value) {
		try {
			// Makes private fields writable; an access failure is rethrown as
			// IllegalStateException naming the field.
			field.setAccessible(true);
			field.set(instance, value);
		} catch (IllegalAccessException exception) {
			throw new IllegalStateException(String.format("Impossible d'affecter la valeur du champ %s", field.getName()), exception);
		}
	}
}
