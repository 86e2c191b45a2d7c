/*
 * Keys keep insertion order, so row maps copied by DataMapChangeUtil and form-encoded answers
 * follow the order values were put in.
 */
package com.tellelio.core.data;

import java.util.LinkedHashMap;

/**
 * 数据集合：Action的配置数据及业务数据<br>
 * 值可以是DataField、String或DataList
 */
public class DataMap extends LinkedHashMap<String, Object> {
	private static final long serialVersionUID = 1L;

	/**
	 * 取数据域的值，以字符串返回；不存在时返回null
	 */
	public String getElementValue(String name) {
		Object val = get(name);
		return null == val ? null : val.toString();
	}
}
