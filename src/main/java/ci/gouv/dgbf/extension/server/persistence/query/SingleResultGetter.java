/*
 * Runs a typed query that expects one row and turns the no-result case into null. Other query
 * exceptions, such as finding several rows, propagate to the caller.
 */
package ci.gouv.dgbf.extension.server.persistence.query;

import jakarta.persistence.NoResultException;
import jakarta.persistence.TypedQuery;

public class SingleResultGetter<T> {

	TypedQuery<T> query;
	
	public SingleResultGetter(TypedQuery<T> query) {
		this.query = query;
	}
	
	public T get() {
		try {
			return query.getSingleResult();
		} catch (NoResultException exception) {
			return null;
		}
	}
}
