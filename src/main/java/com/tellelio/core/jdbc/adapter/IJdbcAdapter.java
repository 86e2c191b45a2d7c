/*
 * Database-specific parts of a procedure call: the call text, input binding, and OUT registration
 * starting at firstOutIndex.
 */
package com.tellelio.core.jdbc.adapter;

import java.sql.CallableStatement;
import java.sql.SQLException;

/**
 * 存储过程调用的数据库适配
 */
public interface IJdbcAdapter {

	/**
	 * outType 0: 无输出, 1: OUT参数, 2: 结果集
	 */
	String getExecuteProcedureSql(String procedureName, int outType, String[] inValues,
			String[] outFields);

	void setInField(CallableStatement cs, String[] inValues) throws SQLException;

	void setOutField(CallableStatement cs, int outType, int firstOutIndex, String[] outFields)
			throws SQLException;
}
