/*
 * Pairs a name with a value; toString prints only the value, so DataMap.getElementValue returns
 * that text for a stored DataField.
 */
package com.tellelio.core.data;

/**
 * 数据域：一个带名字的值
 */
public class DataField {
	private String name;
	private Object value;

	public DataField(String name, Object value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public Object getValue() {
		return value;
	}

	@Override
	public String toString() {
		return String.valueOf(value);
	}
}
