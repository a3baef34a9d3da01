/*
 * Tests the dynamic query end to end against seeded data: generated query strings, projections,
 * filters, paging, joins, grouping, ad hoc predicates and projections, date formatting and error
 * messages. One CDI container and one query bean are shared by all tests. Several tests register
 * extra projections, joins or predicates on that shared bean, and those registrations remain for
 * the tests that run afterwards.
 */
package ci.gouv.dgbf.extension.server.persistence.query;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import ci.gouv.dgbf.extension.example.Example;
import ci.gouv.dgbf.extension.example.Person;
import ci.gouv.dgbf.extension.example.PersonDynamicQuery;
import ci.gouv.dgbf.extension.server.persistence.query.DynamicQueryParameters.ResultMode;

import jakarta.annotation.PostConstruct;
import jakarta.enterprise.inject.Typed;
import jakarta.persistence.EntityManager;

import java.util.List;
import java.util.Set;

import org.jboss.weld.environment.se.Weld;
import org.jboss.weld.environment.se.WeldContainer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class AbstractDynamicQueryTest {

	/**
	 * Static and shared, so everything registered on the query bean outlives each test.
	 */
	static WeldContainer container;
	static PersonDynamicQuery query;

	/**
	 * Seeds the three people once; the tests only read this data.
	 */
	@BeforeAll
	static void start() {
		container = new Weld().initialize();
		query = container.select(PersonDynamicQuery.class).get();
		Example.save(query.getEntityManager());
	}

	@AfterAll
	static void stop() {
		container.close();
	}

	/**
	 * A null result mode is used for list queries, and getMany accepts it.
	 */
	static DynamicQueryParameters<Person> parameters(ResultMode resultMode,String...projectionsNames) {
		DynamicQueryParameters<Person> parameters = new DynamicQueryParameters<>();
		parameters.setResultMode(resultMode);
		parameters.projection().addNames(projectionsNames);
		return parameters;
	}

	/**
	 * Goes through toString so that each unselected field shows up as null in the assertions.
	 */
	static List<String> strings(List<Person> persons) {
		return persons.stream().map(Person::toString).toList();
	}

	@Test
	void getMany_selectsRequestedProjections_filters_orders_pages() {
		// With no page set, all three people come back ordered by first name: Awa, Aya, Yao.
		DynamicQueryParameters<Person> parameters = parameters(null, "identifier", "firstName", "age");
		assertEquals(List.of("1 Awa null, 30 ans, ville null, créé le null", "3 Aya null, 25 ans, ville null, créé le null", "2 Yao null, 40 ans, ville null, créé le null"), strings(query.getMany(parameters)));
		// Offset 1 with size 1 skips Awa and keeps only Aya.
		parameters.page().setFirst(1);
		parameters.page().setSize(1);
		assertEquals(List.of("3 Aya null, 25 ans, ville null, créé le null"), strings(query.getMany(parameters)));

		parameters = parameters(null, "firstName");
		parameters.filter().addCriteria("firstName", "Yao");
		// The criterion becomes a named parameter, and the default order is still applied.
		assertEquals("SELECT t.firstName FROM Person t WHERE t.firstName = :firstName ORDER BY t.firstName ASC", query.buildQueryString(parameters));
		assertEquals(List.of("null Yao null, null ans, ville null, créé le null"), strings(query.getMany(parameters)));
	}

	@Test
	void getOne_returnsTheSingleMatchOrNull() {
		DynamicQueryParameters<Person> parameters = parameters(ResultMode.ONE, "identifier", "lastName");
		parameters.filter().addCriteria("firstName", "Awa");
		assertEquals("1 null Koné, null ans, ville null, créé le null", query.getOne(parameters).toString());

		parameters = parameters(ResultMode.ONE, "identifier");
		parameters.filter().addCriteria("firstName", "Personne");
		assertNull(query.getOne(parameters));
	}

	@Test
	void count_appliesTheFilter() {
		assertEquals(3, query.count(parameters(ResultMode.COUNT)));
		DynamicQueryParameters<Person> parameters = parameters(ResultMode.COUNT);
		parameters.filter().addCriteria("firstName", "Aya");
		assertEquals(1, query.count(parameters));
		parameters = parameters(ResultMode.COUNT);
		parameters.filter().addCriteria("firstName", "Personne");
		assertEquals(0, query.count(parameters));
	}

	@Test
	void join_entersOnlyWhenAProjectionOrPredicateNamesIt() {
		// Neither the projections nor the filter name cityName, so no join appears.
		assertEquals("SELECT t.firstName FROM Person t ORDER BY t.firstName ASC", query.buildQueryString(parameters(null, "firstName")));

		DynamicQueryParameters<Person> parameters = parameters(null, "firstName", "cityName");
		assertEquals("SELECT t.firstName,c.name FROM Person t JOIN City c ON c.identifier = t.cityCode ORDER BY t.firstName ASC", query.buildQueryString(parameters));
		assertEquals(List.of("null Awa null, null ans, ville Abidjan, créé le null", "null Aya null, null ans, ville Abidjan, créé le null", "null Yao null, null ans, ville Bouaké, créé le null"), strings(query.getMany(parameters)));

		parameters = parameters(null, "firstName");
		parameters.filter().addCriteria("cityName", "Bouaké");
		// Filtering on cityName brings in the join, but cityName is not projected, so it stays
		// null in the result.
		assertEquals(List.of("null Yao null, null ans, ville null, créé le null"), strings(query.getMany(parameters)));

		// Adds a second join from City back to Person under alias m, so a person can be matched by
		// the first name of anyone in the same city.
		query.joinBuilder().entityName("Person").tupleVariableName("m").fieldName(Person.FIELD_CITY_CODE).parentTupleVariableName("c").predicatesNames("cityMateFirstName").build();
		query.predicateBuilder().name("cityMateFirstName").tupleVariableName("m").fieldName(Person.FIELD_FIRST_NAME).valueFunction(filter -> filter.getFieldByName("cityMateFirstName")).build();
		parameters = parameters(null, "firstName", "cityName");
		parameters.filter().addCriteria("cityMateFirstName", "Aya");
		// Aya lives in Abidjan, so both Abidjan residents match and Yao, in Bouaké, is left out.
		assertEquals(List.of("null Awa null, null ans, ville Abidjan, créé le null", "null Aya null, null ans, ville Abidjan, créé le null"), strings(query.getMany(parameters)));
	}

	@Typed(PersonByCityDynamicQuery.class)
	public static class PersonByCityDynamicQuery extends PersonDynamicQuery {
		@PostConstruct
		void registerSum() {
			projectionBuilder().name("age").expression("SUM(t.age)").fieldName("age").build();
			defaultOrders.clear();
			orderBuilder().expression("c.name").build();
		}

		@Override
		protected boolean isGrouped(DynamicQueryParameters<Person> parameters) {
			return true;
		}

		@Override
		protected void buildGroups(DynamicQueryParameters<Person> parameters,Set<String> set) {
			set.add("c.name");
		}
	}

	@Test
	void grouping_groupsInListMode_countsDistinctInCountMode() {
		PersonByCityDynamicQuery grouped = container.select(PersonByCityDynamicQuery.class).get();
		DynamicQueryParameters<Person> parameters = parameters(null, "cityName", "age");
		assertEquals("SELECT c.name,SUM(t.age) FROM Person t JOIN City c ON c.identifier = t.cityCode GROUP BY c.name ORDER BY c.name ASC", grouped.buildQueryString(parameters));
		// Abidjan sums Awa's 30 and Aya's 25 to 55; Bouaké has only Yao, at 40.
		assertEquals(List.of("null null null, 55 ans, ville Abidjan, créé le null", "null null null, 40 ans, ville Bouaké, créé le null"), strings(grouped.getMany(parameters)));

		parameters = parameters(ResultMode.COUNT, "cityName");
		// In count mode there is no grouping and distinct persons are counted, so all three are
		// counted.
		assertEquals(3, grouped.count(parameters));
		assertEquals("SELECT COUNT(DISTINCT(t)) FROM Person t JOIN City c ON c.identifier = t.cityCode", grouped.buildQueryString(parameters));
	}

	@Test
	void addPredicate_addsItsExpressionAndBindsItsValue_leavesOutANullValue() {
		DynamicQueryParameters<Person> parameters = parameters(null, "firstName");
		// Awa at 30 and Yao at 40 pass age >= 30, while Aya at 25 does not.
		parameters.addPredicate("minimumAge", 30, "t.age >= :minimumAge");
		// Because the value is null, this predicate is left out and no upper bound applies.
		parameters.addPredicate("maximumAge", null, "t.age <= :maximumAge");
		assertEquals(List.of("null Awa null, null ans, ville null, créé le null", "null Yao null, null ans, ville null, créé le null"), strings(query.getMany(parameters)));
	}

	@SuppressWarnings("deprecation")
	@Test
	void addProjection_registersAProjectionThatGetManyUses() {
		// The filler reads the next array slot as a String and stores it in lastName, so Kouassi
		// comes back as KOUASSI.
		query.addProjection("lastNameInUpperCase", () -> "UPPER(t.lastName)", (person,arrayContainer) -> person.setLastName(arrayContainer.getNext(String.class)));
		DynamicQueryParameters<Person> parameters = parameters(null, "firstName", "lastNameInUpperCase");
		parameters.filter().addCriteria("firstName", "Yao");
		assertEquals(List.of("null Yao KOUASSI, null ans, ville null, créé le null"), strings(query.getMany(parameters)));
	}

	@Test
	void auditable_creationDateComesBackAsText() {
		DynamicQueryParameters<Person> parameters = parameters(ResultMode.ONE, "auditCreationDateAsString");
		parameters.filter().addCriteria("firstName", "Aya");
		// A LocalDateTime value prints with its time part.
		assertEquals("05/03/2024 17:45:00", query.getOne(parameters).getAuditCreationDateAsString());
		// Cast to LocalDate, the value has no time fields, so only 05/03/2024 prints.
		query.projectionBuilder().name("auditCreationDay").expression("CAST(t.audit.creationDate AS LocalDate)").fieldName(Person.FIELD_AUDIT_CREATION_DATE_AS_STRING).build();
		// Cast to Instant, the value is placed in the system default zone before formatting,
		// giving back 17:45:00.
		query.projectionBuilder().name("auditCreationInstant").expression("CAST(t.audit.creationDate AS Instant)").fieldName(Person.FIELD_AUDIT_CREATION_DATE_AS_STRING).build();
		parameters = parameters(ResultMode.ONE, "auditCreationDay");
		parameters.filter().addCriteria("firstName", "Aya");
		assertEquals("05/03/2024", query.getOne(parameters).getAuditCreationDateAsString());
		parameters = parameters(ResultMode.ONE, "auditCreationInstant");
		parameters.filter().addCriteria("firstName", "Aya");
		assertEquals("05/03/2024 17:45:00", query.getOne(parameters).getAuditCreationDateAsString());
	}

	@Test
	void errors() {
		// getMany rejects COUNT mode.
		assertEquals("Le mode de résultat doit être COLLECTION et non COUNT", assertThrows(IllegalStateException.class, () -> query.getMany(parameters(ResultMode.COUNT))).getMessage());
		// A projection without a name is rejected when it is built.
		assertEquals("Le nom de la projection est obligatoire", assertThrows(IllegalArgumentException.class, () -> query.projectionBuilder().fieldName("firstName").build()).getMessage());
		// Built on Object, which gives no entity name; getMany is expected to fail with the
		// message below.
		AbstractDynamicQuery<Object> withoutEntityName = new AbstractDynamicQuery<>(Object.class) {
			@Override
			protected EntityManager getEntityManager() {
				return query.getEntityManager();
			}
		};
		assertEquals("Le nom de l'entité ne doit pas être nul", assertThrows(IllegalStateException.class, () -> withoutEntityName.getMany(new DynamicQueryParameters<>())).getMessage());
	}
}
