/*
 * Holds named criteria for filtering dynamic queries. addCriteria appends a criterion and chains;
 * lookups return the first criterion whose name is equal to the one asked for.
 */
package ci.gouv.dgbf.extension.server.service.api.request;

import java.util.ArrayList;
import java.util.List;

import ci.gouv.dgbf.extension.core.Core;

import lombok.Getter;
import lombok.Setter;

@Getter @Setter
public class FilterDto {

	List<CriteriaDto> criteria = new ArrayList<>();
	
	/**
	 * Duplicate names are kept, but lookups only ever see the first one added.
	 */
	public FilterDto addCriteria(String name,Object value) {
		CriteriaDto criteriaDto = new CriteriaDto();
		criteriaDto.name = name;
		criteriaDto.value = value;
		criteria.add(criteriaDto);
		return this;
	}
	
	public CriteriaDto getCriteriaByName(String name) {
		if(criteria == null)
			return null;
		// Criteria with a null name never match, not even a lookup for null.
		return criteria.stream().filter(criteriaDto -> criteriaDto.name != null && criteriaDto.name.equals(name)).findFirst().orElse(null);
	}
	
	/**
	 * Returns null both when no criterion has the name and when its value is null.
	 */
	public Object getFieldByName(String name) {
		CriteriaDto criteriaDto = getCriteriaByName(name);
		return criteriaDto == null ? null : criteriaDto.value;
	}
	
	/**
	 * True for a null filter or a filter with no criteria.
	 */
	public static boolean isEmpty(FilterDto filter) {
		return filter == null || Core.isCollectionEmpty(filter.criteria);
	}
	
	@Getter @Setter
	public static class CriteriaDto {
		String name;
		Object value;
	}
}
