/*
 * Builds the call text for a stored procedure and binds its parameters by position, inputs first.
 * OUT parameters follow the inputs and are placed and registered only when outType is 1.
 */
package com.tellelio.core.jdbc.adapter;

import java.sql.CallableStatement;
import java.sql.SQLException;
import java.sql.Types;

/**
 * JDBC标准转义语法{call name(?,...)}，输入值与OUT参数均按位置绑定
 */
public class DefaultJdbcAdapter implements IJdbcAdapter {

	@Override
	public String getExecuteProcedureSql(String procedureName, int outType, String[] inValues,
			String[] outFields) {
		// Example: with 2 inputs and 3 out fields, outType 1 gives {call p(?,?,?,?,?)} and outType
		// 2 gives {call p(?,?)}.
		int count = inValues.length + (outType == 1 ? outFields.length : 0);
		StringBuilder sql = new StringBuilder("{call ").append(procedureName).append("(");
		for (int i = 0; i < count; i++) {
			sql.append(i == 0 ? "?" : ",?");
		}
		return sql.append(")}").toString();
	}

	@Override
	public void setInField(CallableStatement cs, String[] inValues) throws SQLException {
		for (int i = 0; i < inValues.length; i++) {
			cs.setString(i + 1, inValues[i]);
		}
	}

	@Override
	public void setOutField(CallableStatement cs, int outType, int firstOutIndex,
			String[] outFields) throws SQLException {
		if (outType != 1) {
			return;
		}
		for (int i = 0; i < outFields.length; i++) {
			cs.registerOutParameter(firstOutIndex + i, Types.VARCHAR);
		}
	}
}
