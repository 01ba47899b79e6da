/*
 * Resolves, for each accounting item number, its flex field and the ids of the given base data
 * numbers. assgrpNumberToID loads all requested item types in one query and indexes them. For each
 * item it calls buildNumberIdMap, which picks a lookup by the type's value type. Both lookups end
 * in fillFromCollection, which writes the ids found and sets 0 for every other number.
 */
package kd.fi.gl.service.api;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class AssistUtil {
	// 核算项目编码对应的核算维度编码
	public static final String FLEX_FIELD_KEY = "numberToFlexMap";
	// 核算维度内基础资料编码转id映射
	public static final String ASSGRP_KEY = "flexToNumberToValsMap";

	/**
	 * Null or empty input returns an empty map rather than one holding the two keys, so callers
	 * must check for the keys. Otherwise FLEX_FIELD_KEY maps item number to flex field, and
	 * ASSGRP_KEY maps flex field to a map of base number to id.
	 */
	public static Map<String, Map<String, ?>> assgrpNumberToID(Map<String, List<String>> assgrpMap) {
		if (assgrpMap == null || assgrpMap.isEmpty())
			return Collections.emptyMap();
		DynamicObject[] accTypes = BusinessDataServiceHelper.load("bd_asstacttype",
				"number,flexfield,valuesource,valuetype,assistanttype",
				new QFilter[] {
						new QFilter("number", "in", new ArrayList<>(assgrpMap.keySet())),
						new QFilter("flexid", "=", 2L)
					});
		Map<String, String> numberToFlexMap = new HashMap<>(accTypes.length);
		Map<String, DynamicObject> accTypeMap = new HashMap<>(accTypes.length);
		for (DynamicObject accType : accTypes) {
			numberToFlexMap.put(accType.getString("number"), accType.getString("flexfield"));
			// Keyed by flex field so the second loop can go from number to flex to type. Item
			// numbers the query did not load get no entry in either map.
			accTypeMap.put(accType.getString("flexfield"), accType);
		}
		Map<String, Map<String, Object>> assgrpIdMap = new HashMap<>(assgrpMap.size());
		for (Map.Entry<String, List<String>> assgrpEntry : assgrpMap.entrySet()) {
			String flex = numberToFlexMap.get(assgrpEntry.getKey());
			List<String> baseNumberList = assgrpEntry.getValue();
			DynamicObject accType = accTypeMap.get(flex);
			// An item with no loaded type or an empty number list gets an empty inner map, not
			// zeros for its numbers.
			if (accType != null && baseNumberList != null && !baseNumberList.isEmpty()) {
				assgrpIdMap.put(flex, buildNumberIdMap(accType, baseNumberList));
				continue;
			}
			assgrpIdMap.put(flex, Collections.emptyMap());
		}
		Map<String, Map<String, ?>> result = new HashMap<>(2);
		result.put(FLEX_FIELD_KEY, numberToFlexMap);
		result.put(ASSGRP_KEY, assgrpIdMap);
		return result;
	}
	
	private static Map<String, Object> buildNumberIdMap(DynamicObject accType, List<String> baseNumberList) {
		Map<String, Object> numberToIdMap = new HashMap<>(baseNumberList.size());
		String valueType = accType.getString("valuetype");
		// Value type "1" resolves through the type's value source entity and "2" through its
		// assistant data group. Any other value keeps each number as its own value, so [X] gives
		// {X: X}.
		switch (valueType) {
		case "1":
			fillFromValueSource(accType, baseNumberList, numberToIdMap);
			break;
		case "2":
			fillFromAssistantType(accType, baseNumberList, numberToIdMap);
			break;
		default:
			baseNumberList.forEach(n -> numberToIdMap.put(n, n));
			break;
		};
		return numberToIdMap;
	}
	
	private static void fillFromValueSource(DynamicObject accType, List<String> numbers,
	        Map<String, Object> numberToIdmap) {
	    DynamicObject source = accType.getDynamicObject("valuesource");
	    if (source == null) {
	        numbers.forEach(n -> numberToIdmap.put(n, 0L));
	        return;
	    }
	    String entity = source.getString("number");
	    // Ids come from masterid when the source entity declares that property, else from id.
	    String mid = EntityMetadataCache.getDataEntityType(entity).getProperty("masterid") == null ? "id" : "masterid";
	    DynamicObjectCollection coll = QueryServiceHelper.query(entity, mid + ",number",
	            new QFilter[] { new QFilter("number", "in", numbers) });
	    fillFromCollection(coll, numberToIdmap, mid, numbers);
	}

	private static void fillFromAssistantType(DynamicObject accType, List<String> numbers,
	        Map<String, Object> numberToIdmap) {
	    DynamicObject type = accType.getDynamicObject("assistanttype");
	    if (type == null) {
	        numbers.forEach(n -> numberToIdmap.put(n, 0L));
	        return;
	    }
	    DynamicObject group = QueryServiceHelper.queryOne("bos_assistantdatagroup", "id",
	            new QFilter[] { new QFilter("number", "=", type.getString("number")) });
	    if (group == null) {
	        numbers.forEach(n -> numberToIdmap.put(n, 0L));
	        return;
	    }
	    DynamicObjectCollection coll = QueryServiceHelper.query("bos_assistantdata_detail",
	            "id,masterid,number",
	            new QFilter[] {
						new QFilter("group.id", "=", group.get("id")),
						new QFilter("number", "in", numbers)
					},
	    null);
	    // The masterid choice is read from the first returned row. With no rows it falls back to
	    // id, and nothing is filled from the collection anyway.
	    String mid = (!coll.isEmpty()
	            && coll.get(0).getDynamicObjectType().getProperty("masterid") != null) ? "masterid"
	            : "id";
	    fillFromCollection(coll, numberToIdmap, mid, numbers);
	}

	private static void fillFromCollection(DynamicObjectCollection coll, Map<String, Object> numberToIdmap,
			String mid, List<String> numbers) {
		if (coll != null) {
			coll.forEach(d -> numberToIdmap.put(d.getString("number"), d.getLong(mid)));
		}
		// Found rows are written first, then putIfAbsent adds 0 for the rest: numbers [A, B] with
		// only A found as 101 give {A: 101, B: 0}. If two rows share a number, the later row wins.
		numbers.forEach(n -> numberToIdmap.putIfAbsent(n, 0L));
	}
}
