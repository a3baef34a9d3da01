/*
 * Reads an array slot, returning null for a null array or any out-of-range index.
 */
package ci.gouv.dgbf.extension.core;

public class ArrayHelper {

	public Object get(Object[] array,int index) {
		if(array == null || index < 0 || index >= array.length)
			return null;
		return array[index];
	}
}
