/*
 * Reads an array one slot at a time and converts each value to the type the caller asks for. Every
 * call moves the cursor forward, so callers must read slots in the order the values were produced.
 */
package ci.gouv.dgbf.extension.core;

import java.time.temporal.TemporalAccessor;

public class ArrayContainer {

	Object[] array;
	ArrayHelper arrayHelper;
	NumberHelper numberHelper;
	TimeHelper timeHelper;
	int index;
	
	public ArrayContainer(Object[] array,ArrayHelper arrayHelper,NumberHelper numberHelper,TimeHelper timeHelper) {
		this.array = array;
		this.arrayHelper = arrayHelper;
		this.numberHelper = numberHelper;
		this.timeHelper = timeHelper;
	}
	
	@SuppressWarnings("unchecked")
	public <T> T getNext(Class<T> klass) {
		// The cursor advances even past the end; the array helper then returns null, which is
		// handed back unchanged.
		Object value = arrayHelper.get(array, index++);
		if(value == null || klass.isInstance(value))
			return (T) value;
		if(value instanceof Number number)
			return numberHelper.convert(number, klass);
		// Temporal values become formatted text only when a String is requested; otherwise the
		// plain cast below applies.
		if(value instanceof TemporalAccessor temporal && String.class.equals(klass))
			return klass.cast(timeHelper.format(temporal));
		return klass.cast(value);
	}
}
