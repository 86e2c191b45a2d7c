/*
 * Ordered DataMap rows; createSubDataMap gives an empty row that callers fill, then add.
 */
package com.tellelio.core.data;

import java.util.ArrayList;

/**
 * 数据列表：查询或存储过程返回的多行记录，每行一个DataMap
 */
public class DataList extends ArrayList<DataMap> {
	private static final long serialVersionUID = 1L;

	public DataMap createSubDataMap() {
		return new DataMap();
	}
}
