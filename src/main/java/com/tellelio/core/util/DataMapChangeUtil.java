/*
 * Converts between DataMaps, plain maps and UTF-8 form encoding. toForm flattens list values into
 * name[row].field keys. fromForm decodes the pairs and passes them to nest, which rebuilds those
 * keys into lists of row maps. GatewayHandle and FlowServlet use this pair to exchange flow data
 * over HTTP.
 */
package com.tellelio.core.util;

import com.tellelio.core.data.DataMap;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * DataMap与Map、表单编码(a=1&b=2，列表为name[0].field=v)之间的转换
 */
public abstract class DataMapChangeUtil {
	public final static String ENCODING = "UTF-8";

	public static void dataMapToMap(DataMap dataMap, Map<String, String> map) {
		for (String name : dataMap.keySet()) {
			map.put(name, dataMap.getElementValue(name));
		}
	}

	/**
	 * 表单编码：简单值为name=value，列表的每行每个域为name[行号].域名=value
	 */
	@SuppressWarnings("unchecked")
	public static String toForm(Map<String, ?> map) throws UnsupportedEncodingException {
		StringBuilder form = new StringBuilder();
		for (Map.Entry<String, ?> en : map.entrySet()) {
			// Example: {a=1, l=[{x=2},{x=3}]} encodes as a=1&l%5B0%5D.x=2&l%5B1%5D.x=3; top-level
			// null values are skipped.
			if (en.getValue() instanceof List) {
				List<Map<String, ?>> rows = (List<Map<String, ?>>) en.getValue();
				for (int i = 0; i < rows.size(); i++) {
					for (Map.Entry<String, ?> field : rows.get(i).entrySet()) {
						appendField(form, en.getKey() + "[" + i + "]." + field.getKey(), field.getValue());
					}
				}
			} else if (null != en.getValue()) {
				appendField(form, en.getKey(), en.getValue());
			}
		}
		return form.toString();
	}

	private static void appendField(StringBuilder form, String name, Object value)
			throws UnsupportedEncodingException {
		// The separator goes only between pairs, so the result never starts with &.
		if (form.length() > 0) {
			form.append('&');
		}
		form.append(URLEncoder.encode(name, ENCODING)).append('=')
				.append(URLEncoder.encode(String.valueOf(value), ENCODING));
	}

	public static Map<String, Object> fromForm(String form) throws UnsupportedEncodingException {
		Map<String, String> flat = new LinkedHashMap<String, String>();
		// A pair with no = or an empty name is dropped, and a later duplicate name overwrites an
		// earlier one.
		for (String pair : form.split("&")) {
			int index = pair.indexOf('=');
			if (index > 0) {
				flat.put(URLDecoder.decode(pair.substring(0, index), ENCODING),
						URLDecoder.decode(pair.substring(index + 1), ENCODING));
			}
		}
		return nest(flat);
	}

	/**
	 * 把name[i].field形式的键还原为列表，每行一个Map
	 */
	public static Map<String, Object> nest(Map<String, String> flat) {
		Map<String, Object> map = new LinkedHashMap<String, Object>();
		for (Map.Entry<String, String> en : flat.entrySet()) {
			String key = en.getKey();
			int open = key.indexOf('[');
			int close = key.indexOf("].");
			// A key with no [ after its first character, or with no ]. after the [, stays a plain
			// value.
			if (open <= 0 || close < open) {
				map.put(key, en.getValue());
				continue;
			}
			String listName = key.substring(0, open);
			// A non-numeric row index throws NumberFormatException.
			int row = Integer.parseInt(key.substring(open + 1, close));
			@SuppressWarnings("unchecked")
			List<Map<String, String>> rows = (List<Map<String, String>>) map.get(listName);
			if (null == rows) {
				rows = new ArrayList<Map<String, String>>();
				map.put(listName, rows);
			}
			// Missing rows are padded with empty maps, so l[2].x alone yields three rows, the
			// first two of them empty.
			while (rows.size() <= row) {
				rows.add(new LinkedHashMap<String, String>());
			}
			rows.get(row).put(key.substring(close + 2), en.getValue());
		}
		return map;
	}
}
