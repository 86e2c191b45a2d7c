/*
 * Converts between the plain maps exchanged with callers and a context's DataMap. map2Context
 * builds the context for a run, and context2Map extracts the output fields afterwards. toDataList
 * turns row maps into a DataList. copyDataMap merges named fields between DataMaps, appending list
 * rows instead of replacing lists.
 */
package com.tellelio.core.flow.util;

import com.tellelio.core.context.BlogicContext;
import com.tellelio.core.data.DataList;
import com.tellelio.core.data.DataMap;
import com.tellelio.core.exception.ActionException;
import com.tellelio.core.exception.BaseException;
import com.tellelio.core.flow.logic.BusinessLogic;
import com.tellelio.core.util.DataMapChangeUtil;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 上下文与参数Map之间的转换：简单域为String，列表为List&lt;Map&gt;
 */
public abstract class ContextMapChangeUtil {

	public static Map<String, Object> context2Map(BlogicContext context,
			Map<String, String> dataDictionary, List<String> params) {
		// Only the listed params are read; absent or null fields are left out, and each DataList
		// becomes a list of string maps.
		Map<String, Object> map = new LinkedHashMap<String, Object>();
		DataMap dataMap = context.getDataMap();
		for (String param : params) {
			Object val = dataMap.get(param);
			if (val instanceof DataList) {
				List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
				for (DataMap row : (DataList) val) {
					Map<String, String> rowMap = new LinkedHashMap<String, String>();
					DataMapChangeUtil.dataMapToMap(row, rowMap);
					rows.add(rowMap);
				}
				map.put(param, rows);
			} else if (null != val) {
				map.put(param, val.toString());
			}
		}
		return map;
	}

	/**
	 * 数据字典中的列表都建好；params中的值放入上下文
	 */
	@SuppressWarnings("unchecked")
	public static BlogicContext map2Context(Map<String, Object> map, BusinessLogic businessLogic,
			List<String> params) {
		BlogicContext context = new BlogicContext();
		// A logicCode parameter overrides the logic id; otherwise the id is used.
		Object logicCode = map.get("logicCode");
		context.setLogicCode(null == logicCode ? businessLogic.getId() : logicCode.toString());
		DataMap dataMap = context.getDataMap();
		// Lists are created before parameters are copied, so a list parameter replaces its empty
		// list, while list fields absent from the request still exist as empty DataLists.
		for (Map.Entry<String, String> en : businessLogic.getDataDictionary().entrySet()) {
			if (BusinessLogic.LIST_TYPE.equals(en.getValue())) {
				dataMap.put(en.getKey(), new DataList());
			}
		}
		for (String param : params) {
			Object val = map.get(param);
			// Any List is treated as rows of maps, other non-null values are stored as their
			// toString text, and nulls are skipped.
			if (val instanceof List) {
				dataMap.put(param, toDataList((List<Map<String, ?>>) val));
			} else if (null != val) {
				dataMap.put(param, val.toString());
			}
		}
		return context;
	}

	/**
	 * 每行一个Map的列表转为DataList
	 */
	public static DataList toDataList(List<? extends Map<String, ?>> rows) {
		DataList list = new DataList();
		for (Map<String, ?> row : rows) {
			DataMap rowMap = list.createSubDataMap();
			// Row values are copied as they are, not converted to String.
			rowMap.putAll(row);
			list.add(rowMap);
		}
		return list;
	}

	/**
	 * 列表的行加到目标已有的列表中；目标不是列表时报错
	 */
	public static void copyDataMap(DataMap from, DataMap to, List<String> params)
			throws BaseException {
		for (String param : params) {
			Object val = from.get(param);
			Object target = to.get(param);
			// Example: from x=[r1] into x=[r0] leaves [r0,r1]; if the target x holds a String,
			// SYS002 is thrown; if the target has no x, the same DataList object is put, so both
			// maps share it.
			if (val instanceof DataList && target instanceof DataList) {
				((DataList) target).addAll((DataList) val);
			} else if (val instanceof DataList && null != target) {
				throw new ActionException("SYS002", "field is not a list:" + param);
			} else if (null != val) {
				to.put(param, val);
			}
		}
	}
}
