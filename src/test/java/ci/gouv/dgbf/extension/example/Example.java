/*
 * Starts a CDI container and seeds three people in two cities. It then runs the person dynamic
 * query in each result mode: a projected and paged list, a single filtered match, and a filtered
 * count.
 */
package ci.gouv.dgbf.extension.example;

import ci.gouv.dgbf.extension.server.persistence.query.DynamicQueryParameters;
import ci.gouv.dgbf.extension.server.persistence.query.DynamicQueryParameters.ResultMode;

import jakarta.persistence.EntityManager;

import java.time.LocalDateTime;
import java.util.List;

import org.jboss.weld.environment.se.Weld;
import org.jboss.weld.environment.se.WeldContainer;

public class Example {

	public static void main(String[] arguments) {
		// Try-with-resources closes the container when the demo ends.
		try(WeldContainer container = new Weld().initialize()) {
			PersonDynamicQuery query = container.select(PersonDynamicQuery.class).get();
			// The data must be saved before querying, because the queries read through this same
			// entity manager.
			save(query.getEntityManager());

			DynamicQueryParameters<Person> many = new DynamicQueryParameters<>();
			many.projection().addNames(Person.FIELD_IDENTIFIER,Person.FIELD_FIRST_NAME,Person.FIELD_AGE,Person.FIELD_CITY_NAME,Person.FIELD_AUDIT_CREATION_DATE_AS_STRING);
			// Only two rows come back; under the first-name ordering these are Awa and Aya.
			many.page().setSize(2);
			System.out.println("getMany : "+query.getMany(many));

			DynamicQueryParameters<Person> one = new DynamicQueryParameters<>();
			one.setResultMode(ResultMode.ONE);
			one.projection().addNames(Person.FIELD_IDENTIFIER,Person.FIELD_FIRST_NAME,Person.FIELD_LAST_NAME);
			// In ONE mode the filter must narrow the result to a single person, here Yao.
			one.filter().addCriteria(Person.FIELD_FIRST_NAME, "Yao");
			System.out.println("getOne : "+query.getOne(one));

			DynamicQueryParameters<Person> count = new DynamicQueryParameters<>();
			count.setResultMode(ResultMode.COUNT);
			// Filtering on city name needs the join to City; Awa and Aya both have city code ABJ,
			// so the count is two.
			count.filter().addCriteria(Person.FIELD_CITY_NAME, "Abidjan");
			System.out.println("count à Abidjan : "+query.count(count));
		}
	}

	/**
	 * Persists two cities and three people in one transaction. Each person refers to a city only
	 * through its code, which the queries join to City's identifier.
	 */
	public static void save(EntityManager entityManager) {
		entityManager.getTransaction().begin();
		List.of(new City("ABJ", "Abidjan"),new City("BKE", "Bouaké")
				,new Person("1", "Awa", "Koné", 30, "ABJ", LocalDateTime.of(2024, 1, 15, 10, 30))
				,new Person("2", "Yao", "Kouassi", 40, "BKE", LocalDateTime.of(2024, 2, 20, 8, 0))
				,new Person("3", "Aya", "Traoré", 25, "ABJ", LocalDateTime.of(2024, 3, 5, 17, 45))).forEach(entityManager::persist);
		entityManager.getTransaction().commit();
	}
}
