/*
 * Collects the inputs of a dynamic query: a projection, a filter, a page, a result mode and a set
 * of predicates. The predicates render a JPQL-style WHERE clause and bind their values to a
 * TypedQuery. Instance accessors such as projection() create empty defaults on first use, so
 * callers can fill them without null checks. The static getters do the opposite: they read the raw
 * fields and tolerate a null holder by returning null or an empty set. Predicates with a null
 * value that are not marked nullable are dropped when added.
 */
package ci.gouv.dgbf.extension.server.persistence.query;

import ci.gouv.dgbf.extension.core.Core;
import ci.gouv.dgbf.extension.server.service.api.request.FilterDto;
import ci.gouv.dgbf.extension.server.service.api.request.PageDto;
import ci.gouv.dgbf.extension.server.service.api.request.ProjectionDto;

import jakarta.persistence.TypedQuery;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

public class DynamicQueryParameters<T> {
	
	@Setter @Getter
	ProjectionDto projection;
	Set<String> processedProjectionsNames = new LinkedHashSet<String>();
	@Setter @Getter
	FilterDto filter;
	@Setter @Getter
	PageDto page;
	@Setter @Getter
	ResultMode resultMode;
	Predicates predicates;
	
	/**
	 * Unlike the Lombok getter getProjection(), which may return null, this creates and keeps an
	 * empty ProjectionDto.
	 */
	public ProjectionDto projection() {
		if(projection == null)
			projection = new ProjectionDto();
		return projection;
	}
	
	public FilterDto filter() {
		if(filter == null)
			filter = new FilterDto();
		return filter;
	}
	
	/**
	 * The predicate built here always has nullable false. A null parameterValue therefore makes
	 * add() discard it silently; for example, addPredicate("code", null, "t.code = :code") leaves
	 * the predicates unchanged.
	 */
	public void addPredicate(String name,String parameterName,Object parameterValue,String expression) {
		Predicate predicate = new Predicate();
		predicate.name = name;
		predicate.parameterName = parameterName;
		predicate.parameterValue = parameterValue;
		predicate.expression = expression;
		predicates().add(predicate);
	}
	
	/**
	 * Uses the parameter name as the predicate name too, so hasOneOfNames matches on it.
	 */
	public void addPredicate(String parameterName,Object parameterValue,String expression) {
		addPredicate(parameterName, parameterName, parameterValue, expression);
	}
	
	Predicates predicates() {
		if(predicates == null)
			predicates = new Predicates();
		return predicates;
	}
	
	public PageDto page() {
		if(page == null)
			page = new PageDto();
		return page;
	}
	
	/**
	 * Reads through the supplied function only, so no lazy default is created. A null holder
	 * yields null instead of an exception.
	 */
	static <T> T get(DynamicQueryParameters<?> dynamicQueryParameters,Function<DynamicQueryParameters<?>, T> functionGet) {
		if(dynamicQueryParameters == null)
			return null;
		return functionGet.apply(dynamicQueryParameters);
	}
	
	public static ProjectionDto getProjection(DynamicQueryParameters<?> dynamicQueryParameters) {
		return get(dynamicQueryParameters, dqp -> dqp.projection);
	}
	
	public static Set<String> getProjectionNames(DynamicQueryParameters<?> dynamicQueryParameters) {
		ProjectionDto projection = getProjection(dynamicQueryParameters);
		if(projection == null)
			return Collections.emptySet();
		return projection.getNames();
	}
	
	static Set<String> getProcessedProjectionsNames(DynamicQueryParameters<?> dynamicQueryParameters) {
		Set<String> result = get(dynamicQueryParameters, dqp -> dqp.processedProjectionsNames);
		return result == null ? Collections.emptySet() : result;
	}
	
	public static FilterDto getFilter(DynamicQueryParameters<?> dynamicQueryParameters) {
		return get(dynamicQueryParameters, dqp -> dqp.filter);
	}
	
	public static PageDto getPage(DynamicQueryParameters<?> dynamicQueryParameters) {
		return get(dynamicQueryParameters, dqp -> dqp.page);
	}
	
	public static ResultMode getResultMode(DynamicQueryParameters<?> dynamicQueryParameters) {
		return get(dynamicQueryParameters, dqp -> dqp.resultMode);
	}
	
	public static ResultMode getResultModeOrDefaultIfNull(DynamicQueryParameters<?> dynamicQueryParameters) {
		// COLLECTION is the fallback whenever the holder or its resultMode is null.
		return Optional.ofNullable(getResultMode(dynamicQueryParameters)).orElseGet(() -> ResultMode.COLLECTION);
	}
	
	
	
	public static enum ResultMode {
		COLLECTION,ONE,COUNT
		
	}
	
	@ToString
	static class Predicates {
		/**
		 * Created lazily by list(); it stays null until the first addable predicate arrives.
		 */
		List<Predicate> list;
		
		void add(Predicate predicate) {
			if(predicate == null || !predicate.addable())
				return;
			list().add(predicate);
		}
		
		List<Predicate> list() {
			if(list == null)
				list = new ArrayList<>();
			return list;
		}
		
		/**
		 * Returns an empty string when there are no predicates, so callers can append it
		 * unconditionally. For example, expressions "t.a = :a" and "t.b = :b" give "WHERE t.a = :a
		 * AND t.b = :b".
		 */
		String buildWhere() {
			Set<String> expressions = getExpressions();
			if(expressions.isEmpty())
				return "";
			return "WHERE "+expressions.stream().collect(Collectors.joining(" AND "));
		}
		
		Set<String> getExpressions() {
			if(list == null)
				return Collections.emptySet();
			// The LinkedHashSet removes repeated expressions while keeping their insertion order.
			return new LinkedHashSet<>(list.stream().map(x -> x.expression).toList());
		}
		
		void setParameters(TypedQuery<?> typedQuery) {
			getParametersValues().entrySet().forEach(entry -> {
				typedQuery.setParameter(entry.getKey(), entry.getValue());
			});
		}
		
		Map<String,Object> getParametersValues() {
			// The merge function keeps the later value, so two predicates sharing a parameterName
			// bind the value of the one added last.
			return Optional.ofNullable(list).orElse(Collections.emptyList()).stream()
					.collect(Collectors.toMap(x -> x.parameterName, x -> x.parameterValue, (first,second) -> second));
		}
		
		boolean hasOneOfNames(Collection<String> names) {
			// Answers false when either the names or the predicate list is empty, before any loop
			// runs.
			if(Core.or(Core.isCollectionEmpty(names)
					, Core.isCollectionEmpty(list)))
				return Boolean.FALSE;
			for(Predicate predicate : list)
				if(names.contains(predicate.name))
					return Boolean.TRUE;
			return Boolean.FALSE;
		}
		
		static boolean hasOneOfNames(Predicates predicates,Collection<String> names) {
			// Null-safe entry point: a holder whose predicates were never created reports false.
			return predicates != null && predicates.hasOneOfNames(names);
		}
	}
	
	@Accessors(fluent = true) @ToString
	static class Predicate {
		@Getter
		String name,parameterName;
		
		@Getter
		Object parameterValue;
		
		@Getter
		String expression;
		
		@Getter
		boolean nullable;
		
		// A null value is only accepted when the predicate is marked nullable
		boolean addable() {
			return ( parameterValue == null && nullable ) || parameterValue != null;
		}
		
		public Predicate name(String value) {
			this.name = value;
			return this;
		}
		
		public Predicate parameterName(String value) {
			this.parameterName = value;
			return this;
		}
		
		public Predicate parameterValue(Object value) {
			this.parameterValue = value;
			return this;
		}
		
		public Predicate expression(String value) {
			this.expression = value;
			return this;
		}
		
		public Predicate nullable(boolean value) {
			this.nullable = value;
			return this;
		}
	}
}
