/*
 * Converts a number to the requested numeric type, boxed or primitive; a null number gives null.
 */
package ci.gouv.dgbf.extension.core;

import java.math.BigDecimal;
import java.math.BigInteger;

public class NumberHelper {

	@SuppressWarnings("unchecked")
	public <T> T convert(Number number,Class<T> klass) {
		if(number == null)
			return null;
		Object value = number;
		// Narrowing follows Java's primitive conversions, so 3.9 requested as Integer gives 3; an
		// unlisted class gets the number back unchanged.
		if(klass == Integer.class || klass == int.class)
			value = number.intValue();
		else if(klass == Long.class || klass == long.class)
			value = number.longValue();
		else if(klass == Double.class || klass == double.class)
			value = number.doubleValue();
		else if(klass == Float.class || klass == float.class)
			value = number.floatValue();
		else if(klass == Short.class || klass == short.class)
			value = number.shortValue();
		else if(klass == BigDecimal.class)
			value = new BigDecimal(number.toString());
		else if(klass == BigInteger.class)
			value = BigInteger.valueOf(number.longValue());
		return (T) value;
	}
}
