/*
 * Base for database actions. It wraps a Spring DataSource bean, looked up by name, in a new
 * JdbcTemplate for each call and rewrites #name# placeholders to ? with values from the DataMap.
 * It then copies result-set columns by position into a DataMap, or into a new DataList row.
 * Subclasses bind the returned values in order and use getFieldList to name the columns.
 */
package com.tellelio.core.flow.action.jdbc;

import com.tellelio.core.data.DataList;
import com.tellelio.core.data.DataMap;
import com.tellelio.core.flow.action.AbstractAction;
import com.tellelio.core.jdbc.adapter.DefaultJdbcAdapter;
import com.tellelio.core.jdbc.adapter.IJdbcAdapter;
import com.tellelio.core.util.SpringContextsUtil;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.sql.DataSource;

import org.springframework.jdbc.core.JdbcTemplate;

/**
 * 数据库动作的基类：数据源为dataSource配置的Spring bean<br>
 * SQL中的变量写作#name#，执行时替换为?，值从数据集合中按序取出
 */
public abstract class AbstractJDBCAction extends AbstractAction {
	/**
	 * Group 1 is the DataMap key whose value fills the matching ?.
	 */
	private final static Pattern SQL_VARIABLE = Pattern.compile("#(\\w+)#");
	/** 以逗号分隔，括号中的逗号除外，如 list1(a,b),list2(c) */
	private final static String FIELD_SEPERATOR_REGEX = "\\s*,\\s*(?![^()]*\\))";

	protected JdbcTemplate getJdbcTemplate(String dataSource) {
		// The bean named by dataSource must be a DataSource, or the cast fails.
		return new JdbcTemplate((DataSource) SpringContextsUtil.getBean(dataSource));
	}

	protected IJdbcAdapter getJdbcAdapter(String dataSource) {
		return new DefaultJdbcAdapter();
	}

	/**
	 * @return {SQL(变量替换为?), 变量值的List(按出现顺序)}
	 */
	protected Object[] getSqlParamValueListAndSql(String sql, DataMap dataMap) {
		// Example: "where a=#x# and b=#y#" with x=1, y=2 gives "where a=? and b=?" and [1, 2]; a
		// key missing from the DataMap adds null.
		List<String> values = new ArrayList<String>();
		Matcher matcher = SQL_VARIABLE.matcher(sql);
		StringBuffer parsed = new StringBuffer();
		while (matcher.find()) {
			values.add(dataMap.getElementValue(matcher.group(1)));
			// The replacement is the constant ?, so no value text ever enters the SQL.
			matcher.appendReplacement(parsed, "?");
		}
		matcher.appendTail(parsed);
		return new Object[] { parsed.toString(), values };
	}

	protected String getFieldSeperatorRegex() {
		return FIELD_SEPERATOR_REGEX;
	}

	protected List<String> getFieldList(String fields) {
		List<String> ls = new ArrayList<String>();
		// Null or blank input gives an empty list. Example: "list1(a,b), list2(c)" splits into
		// "list1(a,b)" and "list2(c)", because the lookahead skips a comma that is followed by )
		// with no ( between.
		if (null != fields && fields.trim().length() != 0) {
			for (String field : fields.trim().split(getFieldSeperatorRegex())) {
				ls.add(field);
			}
		}
		return ls;
	}

	/**
	 * 第i+1列放入第i个域
	 */
	protected void fillResultIntoDataMap(ResultSet rs, DataMap dataMap, List<String> fields)
			throws SQLException {
		// The field order must match the SELECT column order; columns beyond the field list are
		// ignored.
		for (int i = 0; i < fields.size(); i++) {
			dataMap.put(fields.get(i), rs.getString(i + 1));
		}
	}

	/**
	 * 当前行作为一个子DataMap加入列表
	 */
	protected void fillResultIntoDataList(ResultSet rs, DataList dataList, List<String> fields)
			throws SQLException {
		// The row is added only after it is filled, so a failing getString leaves the list
		// unchanged.
		DataMap row = dataList.createSubDataMap();
		fillResultIntoDataMap(rs, row, fields);
		dataList.add(row);
	}
}
