/*
 * Builds and runs JPQL queries for one entity type from named pieces that subclasses register:
 * projections, joins, filter predicates and default orders. getMany, getOne and count each check
 * the result mode, assemble the query string, bind predicate parameters, apply paging for
 * collections, and execute through the subclass's EntityManager. Each result row then becomes an R
 * instance: the value consumer of every projection that was actually selected fills the instance.
 * Registrations are shared by all calls on this instance. Data for a single request (requested
 * names, added predicates, processed projection names) lives in DynamicQueryParameters, so the
 * string must be built before rows are mapped.
 */
package ci.gouv.dgbf.extension.server.persistence.query;

import ci.gouv.dgbf.extension.core.ArrayContainer;
import ci.gouv.dgbf.extension.core.ArrayHelper;
import ci.gouv.dgbf.extension.core.ClassHelper;
import ci.gouv.dgbf.extension.core.Core;
import ci.gouv.dgbf.extension.core.NonBlankStringList;
import ci.gouv.dgbf.extension.core.NumberHelper;
import ci.gouv.dgbf.extension.core.StringList;
import ci.gouv.dgbf.extension.core.TimeHelper;
import ci.gouv.dgbf.extension.core.throwable.Thrower;
import ci.gouv.dgbf.extension.server.persistence.PersistenceHelper;
import ci.gouv.dgbf.extension.server.service.api.request.FilterDto;
import ci.gouv.dgbf.extension.server.service.api.request.ProjectionDto;

import jakarta.inject.Inject;
import jakarta.persistence.EntityManager;
import jakarta.persistence.Query;
import jakarta.persistence.TypedQuery;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * R serves twice: its static ENTITY_NAME supplies the FROM target, and each row is mapped into a
 * new R.
 */
public abstract class AbstractDynamicQuery<R> {

	/**
	 * Stays null when R declares no readable ENTITY_NAME; validate then rejects every query.
	 */
	@Getter @Setter protected String entityName;
	/**
	 * Alias used in FROM, COUNT and the fallback identifier projection; the builders default their
	 * own tuple alias to "t" independently.
	 */
	@Getter @Setter protected String variableName;

	@Inject protected ArrayHelper arrayHelper;
	@Inject protected NumberHelper numberHelper;
	@Inject protected ClassHelper classHelper;
	@Inject protected TimeHelper timeHelper;
	@Inject protected Thrower thrower;

	protected Class<R> resultClass;
	
	/**
	 * Registered projections keyed by name; only names the request asks for reach the SELECT.
	 */
	protected Projections projections;
	/**
	 * Each builder field holds the builder most recently handed out by its factory method.
	 */
	protected ProjectionBuilder projectionBuilder;
	
	protected Joins joins;
	protected JoinBuilder joinBuilder;

	protected Predicates predicates;
	protected PredicateBuilder predicateBuilder;
	
	/**
	 * Keyed by order expression; the flag is the direction, kept in registration order.
	 */
	protected Map<String,Boolean> defaultOrders;
	protected OrderBuilder orderBuilder;
	
	protected AbstractDynamicQuery(Class<R> resultClass) {
		this.resultClass = resultClass;
		try {
			// Static field, hence the null receiver; any failure (missing field, non-String) lands
			// in the catch.
			entityName = (String) this.resultClass.getField("ENTITY_NAME").get(null);
		}catch (Exception exception){
			Logger.getLogger(getClass().getName()).warning("Could not compute entity name");
		}
		variableName = "t";
		
		projections = new Projections();
		
		joins = new Joins();
		
		predicates = new Predicates();
		
		defaultOrders = new LinkedHashMap<>();
	}

	protected abstract EntityManager getEntityManager();
	
	/**
	 * Runs only in COLLECTION mode; paging is applied inside buildQuery, and mapping uses the
	 * projection names recorded while the query string was built.
	 */
	public List<R> getMany(DynamicQueryParameters<R> parameters) {
		validateResultMode(parameters, DynamicQueryParameters.ResultMode.COLLECTION);
		TypedQuery<Object[]> query = buildQuery(parameters);
		List<Object[]> arrays = query.getResultList();
		arrays = transform(arrays, parameters);
		return map(arrays,parameters);
	}
	
	void validateResultMode(DynamicQueryParameters<R> parameters,DynamicQueryParameters.ResultMode expected) {
		// A null parameters object or unset mode resolves to the default, so callers need not set
		// it when it matches.
		DynamicQueryParameters.ResultMode resultMode = DynamicQueryParameters.getResultModeOrDefaultIfNull(parameters);
		if(!expected.equals(resultMode))
			throw new IllegalStateException("Le mode de résultat doit être "+expected+" et non "+resultMode);
	}
	
	/**
	 * A null list becomes an empty one; each row then goes through the per-row hook.
	 */
	protected List<Object[]> transform(List<Object[]> arrays,DynamicQueryParameters<R> parameters) {
		return Optional.ofNullable(arrays).orElse(Collections.emptyList()).stream()
			.map(array -> transform(array,parameters))
			.toList();
	}
	
	/**
	 * Per-row hook, identity by default; subclasses can reshape a row before mapping.
	 */
	protected Object[] transform(Object[] array,DynamicQueryParameters<R> parameters) {
		return array;
	}
	
	public R getOne(DynamicQueryParameters<R> parameters) {
		validateResultMode(parameters, DynamicQueryParameters.ResultMode.ONE);
		TypedQuery<Object[]> query = buildQuery(parameters);
		// Whatever the getter yields for an empty result, a null row maps to null in map below.
		Object[] array = new SingleResultGetter<>(query).get();
		array = transform(array,parameters);
		return map(array,parameters);
	}
	
	protected List<R> map(List<Object[]> arrays,DynamicQueryParameters<R> parameters){
		return arrays.stream().map(array -> map(array,parameters)).toList();
	}
	
	protected R map(Object[] array,DynamicQueryParameters<R> parameters){
		if(array == null)
			return null;
		// Wraps the row so consumers can pull typed values from it with helper conversions.
		ArrayContainer arrayContainer = new ArrayContainer(array,arrayHelper,numberHelper,timeHelper);
		return map(arrayContainer,parameters);
	}
	
	protected R map(ArrayContainer arrayContainer,DynamicQueryParameters<R> parameters){
		// One fresh instance per row.
		R instance = classHelper.instantiate(resultClass, null, null);
		map(arrayContainer,parameters, instance);
		return instance;
	}
	
	protected void map(ArrayContainer arrayContainer,DynamicQueryParameters<R> parameters, R instance) {
		// Uses the names buildProjections recorded while adding each expression to SELECT, so
		// consumers follow the column order; this must run after buildQuery on the same
		// parameters, or no consumer runs.
		DynamicQueryParameters.getProcessedProjectionsNames(parameters).forEach(name -> projections.map.get(name).resultConsumer.accept(instance, arrayContainer));
	}
	
	protected void mapIfProjectionHasName(DynamicQueryParameters<R> parameters,String name,Runnable runnable) {
		// Lets a subclass do extra mapping only when the request asked for that projection name.
		if(ProjectionDto.hasName(parameters.projection,name))
			runnable.run();
	}
	
	public long count(DynamicQueryParameters<R> parameters) {
		TypedQuery<Long> query = buildCountQuery(parameters);
		// A null single result is reported as 0.
		return Optional.ofNullable(new SingleResultGetter<>(query).get()).orElseGet(() -> 0l);
	}
	
	/**
	 * Count queries take no paging, and buildQueryString leaves GROUP BY and ORDER BY out in COUNT
	 * mode.
	 */
	public TypedQuery<Long> buildCountQuery(DynamicQueryParameters<R> parameters) {
		validateResultMode(parameters, DynamicQueryParameters.ResultMode.COUNT);
		validate(parameters);
		String queryString = buildQueryString(parameters);
		TypedQuery<Long> query = getEntityManager().createQuery(queryString, Long.class);
		setParameters(query,parameters);
		return query;
	}
	
	/**
	 * Does not check the result mode itself; getMany and getOne do that before calling it.
	 */
	public TypedQuery<Object[]> buildQuery(DynamicQueryParameters<R> parameters) {
		validate(parameters);
		String queryString = buildQueryString(parameters);
		TypedQuery<Object[]> query = getEntityManager().createQuery(queryString, Object[].class);
		setParameters(query,parameters);
		setPage(query,parameters);
		return query;
	}
	
	protected void setPage(TypedQuery<Object[]> query,DynamicQueryParameters<R> parameters) {
		// ONE and COUNT modes are never paged.
		if(DynamicQueryParameters.ResultMode.COLLECTION.equals(DynamicQueryParameters.getResultModeOrDefaultIfNull(parameters)))
			PersistenceHelper.page(query, DynamicQueryParameters.getPage(parameters));
	}
	
	protected void validate(DynamicQueryParameters<R> parameters) {
		// Collects every problem first so one exception reports them all.
		StringList messages = new StringList();
		
		messages.addIfBlank(entityName,"Le nom de l'entité ne doit pas être nul");
		messages.addIfBlank(variableName,"Le nom de la variable ne doit pas être nul");
		messages.addIfNull(getEntityManager(),"Le gestionnaire d'entité ne doit pas être nul");
		
		if(!messages.isListEmpty())
			throw new IllegalStateException(messages.stringify());
	}

	public String buildQueryString(DynamicQueryParameters<R> parameters) {
		NonBlankStringList tokens = new NonBlankStringList();
		// GROUP BY is built before SELECT because the count form depends on whether groups exist.
		String fromString = buildFromString(parameters);
		String groupByString = buildGroupByString(parameters);
		// A blank FROM yields an empty query string.
		if(Core.isStringBlank(fromString))
			;
		else {
			tokens.add(buildSelectString(parameters,groupByString));
			tokens.add(fromString);
			// WHERE is built before JOIN: building it adds the request's predicates to parameters,
			// and joins tied to predicate names check those when deciding eligibility.
			String whereString = buildWhereString(parameters);
			tokens.add(buildJoinString(parameters));	
			tokens.add(whereString);
			// Only collection queries are grouped and ordered; with entity name Item and nothing
			// else registered, the first tokens are "SELECT t.identifier" and "FROM Item t".
			if(DynamicQueryParameters.ResultMode.COLLECTION.equals(DynamicQueryParameters.getResultModeOrDefaultIfNull(parameters))) {
				tokens.add(groupByString);
				tokens.add(buildOrderByString(parameters));
			}
			
		}
		return tokens.getStrings().stream().collect(Collectors.joining(" "));
	}
	
	protected String buildSelectString(DynamicQueryParameters<R> parameters,String groupByString) {
		String string;
		if(DynamicQueryParameters.ResultMode.COUNT.equals(DynamicQueryParameters.getResultModeOrDefaultIfNull(parameters))) {
			// When groups exist COUNT(DISTINCT(t)) is used, otherwise COUNT(t); projections are
			// not built in this mode.
			if(Core.isStringBlank(groupByString))
				string = String.format("%s", "COUNT("+variableName+")");
			else
				string = String.format("%s", "COUNT(DISTINCT("+variableName+"))");
		}else {
			// Blank expressions are dropped; if none remain, the alias's identifier is selected,
			// giving "t.identifier".
			Collection<String> projectionsStrings = Optional.ofNullable(buildProjections(parameters)).orElse(Collections.emptyList()).stream().filter(s -> !Core.isStringBlank(s)).toList();
			if(Core.isCollectionEmpty(projectionsStrings))
				string = fieldName(variableName, "identifier");
			else
				string = projectionsStrings.stream().collect(Collectors.joining(","));
		}
		return "SELECT "+string;
	}
	
	protected ProjectionBuilder projectionBuilder() {
		// Each call replaces the stored builder; build() on it registers into projections.
		projectionBuilder = new ProjectionBuilder();
		return projectionBuilder;
	}
	
	protected Collection<String> buildProjections(DynamicQueryParameters<R> parameters){
		Collection<String> projections = new ArrayList<>();
		buildProjections(parameters,projections);
		return projections;
	}
	
	protected void buildProjections(DynamicQueryParameters<R> parameters,Collection<String> projections){
		// Unknown names are logged and skipped rather than failing the query.
		DynamicQueryParameters.getProjectionNames(parameters).forEach(name -> {
			Projection projection = this.projections.getMap().get(name);
			if(projection == null)
				Logger.getLogger(getClass().getName()).log(Level.WARNING,"La projection nommée {0} pas encore été définie.", name);
			else {
				// The supplier runs at query-build time, so expressions can depend on state set
				// after registration.
				projections.add(projection.expressionSupplier.get());
				// Recorded only for projections that exist, so map never looks up an undefined
				// one.
				parameters.processedProjectionsNames.add(name);
			}
		});
	}
	
	@Deprecated protected void addVariableProjection(Set<String> projections,String fieldName,String variableName) {
		// Produces "alias.field", e.g. "t.code".
		projections.add(String.format("%s.%s", variableName, fieldName));
	}
	
	@Deprecated protected void addVariableProjection(Set<String> projections,String fieldName) {
		addVariableProjection(projections, fieldName, variableName);
	}
	
	@Deprecated protected void addVariableProjections(Set<String> projections,Set<String> fieldsNames,String variableName) {
		fieldsNames.forEach(fieldName -> {
			addVariableProjection(projections, fieldName,variableName);
		});
	}
	
	@Deprecated protected void addVariableProjections(Set<String> projections,Set<String> fieldsNames) {
		addVariableProjections(projections, fieldsNames,variableName);
	}
	
	@Deprecated protected void addVariableProjections(Set<String> projections,String... fieldsNames) {
		addVariableProjections(projections, new LinkedHashSet<>(Arrays.asList(fieldsNames)));
	}
	
	@Deprecated protected void projectIfProjectionHasName(DynamicQueryParameters<R> parameters,String name,Runnable runnable) {
		if(ProjectionDto.hasName(parameters.projection,name))
			runnable.run();
	}
	
	@Deprecated
	public void addProjection(String name,Supplier<String> expressionSupplier,BiConsumer<R, ArrayContainer> resultConsumer) {
		this.projections.add(name, expressionSupplier, resultConsumer);
	}
	
	protected String buildFromString(DynamicQueryParameters<R> parameters) {
		// For entity Item and alias t gives "FROM Item t".
		return String.format("FROM %s %s", entityName,variableName);
	}
	
	protected JoinBuilder joinBuilder() {
		joinBuilder = new JoinBuilder();
		return joinBuilder;
	}
	
	protected String buildJoinString(DynamicQueryParameters<R> parameters) {
		// Eligible join clauses are separated by single spaces.
		return Optional.ofNullable(buildJoins(parameters)).orElse(Collections.emptySet()).stream().collect(Collectors.joining(" "));
	}
	
	protected Set<String> buildJoins(DynamicQueryParameters<R> parameters){
		Set<String> strings = new LinkedHashSet<>();
		buildJoins(parameters,strings);
		return strings;
	}
	
	protected void buildJoins(DynamicQueryParameters<R> parameters,Set<String> set){
		// Keeps registration order; equal expressions collapse to one clause.
		set.addAll(joins.set.stream().filter(join -> join.isEligible(parameters)).map(Join::getExpression).collect(Collectors.toCollection(LinkedHashSet::new)));
	}
	
	protected String buildWhereString(DynamicQueryParameters<R> parameters) {
		// Adds the request's predicates to parameters as a side effect, which setParameters and
		// join eligibility later rely on.
		buildPredicates(parameters);
		if(parameters!=null && parameters.predicates != null)
			return parameters.predicates.buildWhere();
		return "";
	}
	
	protected PredicateBuilder predicateBuilder() {
		predicateBuilder = new PredicateBuilder();
		return predicateBuilder;
	}
	
	protected void buildPredicates(DynamicQueryParameters<R> parameters){
		FilterDto filter = DynamicQueryParameters.getFilter(parameters);
		// An empty filter adds no predicates.
		if(!FilterDto.isEmpty(filter)) {
			buildPredicates(parameters,filter);
		}
	}
	
	protected void buildPredicates(DynamicQueryParameters<R> parameters,FilterDto filter){
		predicates.set.forEach(predicate -> {
			// A predicate applies only when the filter carries a field of the same name; its value
			// comes from the whole filter and its expression from that field's criteria, and the
			// name is passed as both of addPredicate's first two arguments.
			if(filter.getFieldByName(predicate.name) != null)
				parameters.addPredicate(predicate.name,predicate.name, predicate.valueFunction.apply(filter),predicate.expressionFunction.apply(filter.getCriteriaByName(predicate.name)));
		});
	}
	
	@Deprecated protected void addPredicateIfNotNull(StringList predicates,Object value,String predicate) {
		predicates.addIfNotNull(value, predicate);
	}
	
	protected String buildGroupByString(DynamicQueryParameters<R> parameters) {
		Set<String> groups = buildGroups(parameters);
		if(Core.isCollectionEmpty(groups))
			return "";
		// Group expressions joined by commas, e.g. "GROUP BY t.code,t.name".
		return "GROUP BY "+groups.stream().collect(Collectors.joining(","));
	}
	
	protected Set<String> buildGroups(DynamicQueryParameters<R> parameters){
		boolean isGrouped = isGrouped(parameters);
		if(!isGrouped)
			return Collections.emptySet();
		Set<String> groups = new LinkedHashSet<>();
		buildGroups(parameters,groups);
		return groups;
	}
	
	/**
	 * Empty hook; subclasses override it together with isGrouped, since groups are gathered only
	 * when isGrouped is true.
	 */
	protected void buildGroups(DynamicQueryParameters<R> parameters,Set<String> set){
		
	}
	
	protected boolean isGrouped(DynamicQueryParameters<R> parameters) {
		return false;
	}
	
	protected String buildOrderByString(DynamicQueryParameters<R> parameters) {
		Set<String> orders = buildOrders(parameters);
		if(Core.isCollectionEmpty(orders))
			return "";
		return "ORDER BY "+orders.stream().collect(Collectors.joining(","));
	}
	
	/**
	 * Empty unless defaultOrders has entries, as isOrdered decides.
	 */
	protected Set<String> buildOrders(DynamicQueryParameters<R> parameters){
		boolean isOrdered = isOrdered(parameters);
		if(!isOrdered)
			return Collections.emptySet();
		Set<String> orders = new LinkedHashSet<>();
		buildOrders(parameters,orders);
		return orders;
	}
	
	protected void buildOrders(DynamicQueryParameters<R> parameters,Set<String> set){
		set.addAll(defaultOrders.entrySet().stream().map(entry -> {
			// Only an explicit FALSE means DESC; true or null give ASC, so {t.code=true,
			// t.name=false} yields "t.code ASC" and "t.name DESC".
			return entry.getKey() + ((entry.getValue() != null && Boolean.FALSE.equals(entry.getValue())) ? " DESC" : " ASC");
		}).toList());
	}
	
	protected OrderBuilder orderBuilder() {
		orderBuilder = new OrderBuilder();
		return orderBuilder;
	}
	
	protected boolean isOrdered(DynamicQueryParameters<R> parameters) {
		return !defaultOrders.isEmpty();
	}
	
	protected void setParameters(TypedQuery<?> query,DynamicQueryParameters<R> parameters) {
		// Binds the values of predicates added during string building; without a prior build
		// nothing is bound.
		if(parameters!=null && parameters.predicates != null)
			parameters.predicates.setParameters(query);
	}
	
	protected void setParameterIfValueNotNull(Query query,String name,Object value) {
		// Skips null values, so the parameter stays unbound.
		if(value != null)
			query.setParameter(name, value);
	}
	
	protected String fieldName(String...names) {
		// Joins path segments with dots: fieldName("t","identifier") gives "t.identifier".
		return Arrays.asList(names).stream().collect(Collectors.joining("."));
	}
	
	@Getter@Setter
	class Projections {
		/**
		 * Registering a name again replaces the earlier projection.
		 */
		Map<String,Projection> map = new HashMap<>();
		
		Projections add(String name,Projection projection) {
			map.put(name, projection);
			return this;
		}
		
		public Projections add(String name,Supplier<String> expressionSupplier,BiConsumer<R, ArrayContainer> resultConsumer) {
			return add(name,new Projection().expressionSupplier(expressionSupplier).resultConsumer(resultConsumer));
		}
	}
	
	@Getter@Setter@Accessors(fluent = true, chain = true)
	class Projection {
		/**
		 * Yields the SELECT expression.
		 */
		Supplier<String> expressionSupplier;
		/**
		 * Writes this projection's column values from the row into the instance.
		 */
		BiConsumer<R, ArrayContainer> resultConsumer;
	}
	
	@Getter@Setter@Accessors(fluent = true, chain = true)
	protected class ProjectionBuilder {
		String name;
		String nameFieldName;
		Supplier<String> expressionSupplier;
		String expression;
		/**
		 * Independent of the outer variableName.
		 */
		String tupleVariableName = "t";
		String fieldName;
		BiConsumer<R, ArrayContainer> resultConsumer;
		
		public void build() {
			name = buildName();
			Projection projection = new Projection();
			// The default supplier is bound to this builder, so the expression is read from its
			// fields each time a query is built.
			projection.expressionSupplier = buildExpressionSupplier();
			projection.resultConsumer = buildResultConsumer();
			
			StringList messages = new StringList();
			messages.addIfBlank(name, "Le nom de la projection est obligatoire");
			messages.addIfNull(projection.expressionSupplier, String.format("L'expression de la projection %s est obligatoire", name));
			messages.addIfNull(projection.resultConsumer, String.format("Le consommateur du resultat de la projection %s est obligatoire", name));
			
			// Any collected messages go to the thrower with IllegalArgumentException and newline
			// separators, before anything is registered.
			thrower.doThrow(messages.getList(), IllegalArgumentException.class,"\n");
			
			projections.add(name, projection);
		}
		
		String buildName() {
			return name;
		}
		
		Supplier<String> buildExpressionSupplier() {
			return Optional.ofNullable(expressionSupplier).orElse(this::buildExpression);
		}
		
		String buildExpression() {
			// Explicit expression wins; otherwise "tuple.field", e.g. "t.code".
			return Optional.ofNullable(expression).orElse(Core.formatStringIfAllNotNull("%s.%s", tupleVariableName,fieldName));
		}
		
		BiConsumer<R, ArrayContainer> buildResultConsumer() {
			// Without an explicit consumer a field name is required, else the consumer is null and
			// build reports it.
			return Optional.ofNullable(resultConsumer).orElse(Core.isStringBlank(fieldName) ? null : (instance,arrayContainer) -> {
				// nameFieldName lets the target field differ from the queried one: fieldName
				// "code" with nameFieldName "codeLabel" selects t.code and writes codeLabel.
				Field field = Core.getField(instance.getClass(), Optional.ofNullable(nameFieldName).orElse(fieldName));
				// The next row value is read converted to the field's declared type.
				Core.setFieldValue(instance, field, arrayContainer.getNext(field.getType()));
			});
		}
	}
	
	@Getter@Setter
	class Joins {
		/**
		 * Insertion order fixes the order of JOIN clauses; a join with an already-registered
		 * expression is not added again.
		 */
		Set<Join> set = new LinkedHashSet<>();
		
		/**
		 * Stores the caller's name sets as given.
		 */
		Joins add(String expression,Set<String> projectionsNames,Set<String> predicatesNames) {
			Join join = new Join();
			join.expression = expression;
			join.projectionsNames = projectionsNames;
			join.predicatesNames = predicatesNames;
			set.add(join);
			return this;
		}
		
		/**
		 * First registered join listing the projection name, or null.
		 */
		String getExpressionByProjectionName(String name) {
			for(Join join : set)
				if(join.projectionsNames.contains(name))
					return join.expression;
			return null;
		}
		
		/**
		 * First registered join listing the predicate name, or null.
		 */
		String getExpressionByPredicateName(String name) {
			for(Join join : set)
				if(join.predicatesNames.contains(name))
					return join.expression;
			return null;
		}
	}
	
	/**
	 * Equality rests on the expression only, so name sets do not distinguish joins.
	 */
	@Getter@Setter@EqualsAndHashCode(of = "expression")
	class Join {
		String expression;
		Set<String> projectionsNames = new HashSet<>(),predicatesNames = new HashSet<>();
		
		boolean isEligible(DynamicQueryParameters<R> parameters) {
			// Eligible when the request asks for any of its projections or already holds any of
			// its predicates; both checks are evaluated.
			return Core.or(ProjectionDto.hasOneOfNames(parameters.projection, projectionsNames),DynamicQueryParameters.Predicates.hasOneOfNames(parameters.predicates, predicatesNames));
		}
	}
	
	@Getter@Setter@Accessors(fluent = true, chain = true)
	protected class JoinBuilder {
		/**
		 * Name sets that make the join eligible; at least one must be non-empty at build time.
		 */
		Set<String> projectionsNames = new LinkedHashSet<>(),predicatesNames = new LinkedHashSet<>();
		String expression;
		String parentTupleVariableName = "t";
		String parentFieldName = "identifier";
		Boolean leftInnerOrRight;
		/**
		 * The joined entity's key defaults to identifier, as does the parent's.
		 */
		String entityName,tupleVariableName,fieldName = "identifier";
		
		public JoinBuilder projectionsNames(String...strings) {
			// Set.of rejects duplicate or null arguments with an exception.
			projectionsNames.addAll(Set.of(strings));
			return this;
		}
		
		public JoinBuilder predicatesNames(String...strings) {
			predicatesNames.addAll(Set.of(strings));
			return this;
		}
		
		public void build() {
			String computedExpression = buildExpression();
			
			StringList messages = new StringList();
			messages.addIfNull(computedExpression, "L'expression de la jointure est obligatoire");
			// A join tied to no projection and no predicate would never be eligible, so build
			// refuses it.
			messages.addIfTrue(Core.and(Core.isCollectionEmpty(projectionsNames),Core.isCollectionEmpty(predicatesNames)), "Une projection ou un predicat de la jointure est obligatoire");
			
			thrower.doThrow(messages.getList(), IllegalArgumentException.class,"\n");
			
			joins.add(computedExpression,projectionsNames,predicatesNames);
		}
		
		String buildExpression() {
			// Explicit expression wins; otherwise, with leftInnerOrRight true, entity Line and
			// alias l: "LEFT JOIN Line l ON l.identifier = t.identifier".
			return Optional.ofNullable(expression).orElse(Core.formatStringIfAllNotNull("%1$sJOIN %2$s %3$s ON %3$s.%4$s = %5$s.%6$s", leftInnerOrRight(),entityName,tupleVariableName,fieldName,parentTupleVariableName,parentFieldName));
		}
		
		String leftInnerOrRight() {
			// Null gives a plain JOIN, true LEFT and false RIGHT.
			if(leftInnerOrRight == null)
				return "";
			else
				return Boolean.TRUE.equals(leftInnerOrRight) ? "LEFT " : "RIGHT ";
		}
	}
	
	@Getter@Setter
	class Predicates {
		/**
		 * Predicate equality is by name, so a second predicate with a registered name is not
		 * added.
		 */
		Set<Predicate> set = new LinkedHashSet<>();
		
		Predicates add(Predicate predicate) {
			set.add(predicate);
			return this;
		}
	}
	
	@Getter@Setter@Accessors(fluent = true, chain = true)@EqualsAndHashCode(of = "name")
	class Predicate {
		String name;
		/**
		 * Builds the WHERE fragment from the criteria of the matching filter field.
		 */
		Function<FilterDto.CriteriaDto,String> expressionFunction;
		/**
		 * Extracts the bound value from the whole filter.
		 */
		Function<FilterDto, Object> valueFunction;
	}
	
	@Getter@Setter@Accessors(fluent = true, chain = true)
	protected class PredicateBuilder {
		String name;
		Function<FilterDto.CriteriaDto,String> expressionFunction;
		String expression;
		String tupleVariableName = "t";
		String fieldName;
		Function<FilterDto, Object> valueFunction;
		
		public void build() {
			Predicate predicate = new Predicate();
			predicate.name = buildName();
			predicate.expressionFunction = buildExpressionFunction();
			predicate.valueFunction = buildValueFunction();
			
			StringList messages = new StringList();
			messages.addIfBlank(predicate.name, "Le nom du critère est obligatoire");
			messages.addIfNull(predicate.expressionFunction, String.format("L'expression du prédicat %s est obligatoire", name));
			messages.addIfNull(predicate.valueFunction, String.format("La valeur du paramètre du prédicat %s est obligatoire", name));
			
			thrower.doThrow(messages.getList(), IllegalArgumentException.class,"\n");
			
			predicates.add(predicate);
		}
		
		String buildName() {
			return name;
		}
		
		Function<FilterDto.CriteriaDto,String> buildExpressionFunction() {
			// Without a custom function the same default expression is used whatever the criteria.
			return Optional.ofNullable(expressionFunction).orElse(this::buildExpression);
		}
		
		String buildExpression(FilterDto.CriteriaDto criteria) {
			// The default binds a parameter named after the predicate: name "code" and fieldName
			// "code" give "t.code = :code".
			return Optional.ofNullable(expression).orElse(Core.formatStringIfAllNotNull("%s.%s = :%s", tupleVariableName,fieldName,name));
		}
		
		Function<FilterDto, Object> buildValueFunction() {
			// No default: a value function must be supplied or build fails.
			return valueFunction;
		}
	}
	
	@Getter@Setter@Accessors(fluent = true, chain = true)
	protected class OrderBuilder {
		String expression;
		String tupleVariableName = "t";
		String fieldName;
		/**
		 * Ascending unless set otherwise.
		 */
		boolean ascending = Boolean.TRUE;
		
		public void build() {
			String computedExpression = buildExpression();
			
			StringList messages = new StringList();
			messages.addIfNull(computedExpression, "L'expression de l'ordre est obligatoire");
			
			thrower.doThrow(messages.getList(), IllegalArgumentException.class,"\n");
			
			// Re-registering an expression overwrites its direction but keeps its original
			// position in the map.
			defaultOrders.put(computedExpression, ascending);
		}
		
		String buildExpression() {
			// Explicit expression wins; otherwise "tuple.field", e.g. "t.name".
			return Optional.ofNullable(expression).orElse(Core.formatStringIfAllNotNull("%s.%s", tupleVariableName,fieldName));
		}
	}
}
