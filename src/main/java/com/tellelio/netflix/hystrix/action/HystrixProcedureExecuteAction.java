/*
 * Calls a stored procedure inside a BaseStrategyCommand keyed by hystrixCmdKey and hystrixTPKey or
 * the logic code. The configured inFields names are replaced by their values from the context's
 * data map, and the data source's IJdbcAdapter builds the call SQL and binds inputs and outputs.
 * Depending on outType, results are read either from successive result sets into named DataLists
 * or from OUT parameters into the data map. Run returns 0; the fallback's -1 ends in an exception.
 */
package com.tellelio.netflix.hystrix.action;

import com.tellelio.core.context.BlogicContext;
import com.tellelio.core.data.DataList;
import com.tellelio.core.data.DataMap;
import com.tellelio.core.exception.ActionException;
import com.tellelio.core.exception.BaseException;
import com.tellelio.core.exception.FillResultException;
import com.tellelio.core.exception.JdbcException;
import com.tellelio.core.flow.action.jdbc.AbstractJDBCAction;
import com.tellelio.core.jdbc.adapter.IJdbcAdapter;
import com.tellelio.core.log.Trace;
import com.tellelio.netflix.hystrix.command.BaseStrategyCommand;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.CallableStatementCallback;
import org.springframework.jdbc.core.CallableStatementCreator;
import org.springframework.jdbc.core.JdbcTemplate;

public class HystrixProcedureExecuteAction extends AbstractJDBCAction {

	@Override
	public int execute(final BlogicContext context, final DataMap conf)throws BaseException {
		final DataMap dataMap = context.getDataMap();
		BaseStrategyCommand.BaseCommandStrategy<Integer> strategy = new  BaseStrategyCommand.BaseCommandStrategy<Integer>() {
			@Override
			public Integer run() {
				String dataSource = conf.getElementValue("dataSource");
				try {
					final String procedureName = conf.getElementValue("procedureName").trim();
					// All spaces are stripped from both field lists before splitting with the
					// inherited separator regex; an empty inFields yields no inputs.
					String inFields = conf.getElementValue("inFields").replaceAll(" ", "");
					final int outType = Integer.parseInt(conf
							.getElementValue("outType"));
					String outFields = conf.getElementValue("outFields").replaceAll(" ", "");
					
					final String[] inFieldArray = "".equals(inFields) ? new String[0] : inFields
							.split(getFieldSeperatorRegex());
					// The array is reused: each field name is overwritten by its value, so after
					// this loop it holds values, not names.
					for (int i = 0; i < inFieldArray.length; i++) {
						inFieldArray[i] = dataMap.getElementValue(inFieldArray[i]);
						Trace.log("JDBC", 0, "inFields[{}]--->{}", i, inFieldArray[i]);
					}
					// An outType of 0 means no outputs, whatever outFields holds.
					final String[] outFieldArray = (outType != 0 && !"".equals(outFields)) ? outFields
							.split(getFieldSeperatorRegex()) : new String[0];
					final IJdbcAdapter jdbcAdapter = getJdbcAdapter(dataSource);
					JdbcTemplate jdbcTemplate = getJdbcTemplate(dataSource);
					final String pSql = jdbcAdapter.getExecuteProcedureSql(procedureName,
							outType, inFieldArray, outFieldArray);
					Trace.log("JDBC", 1, "execProcSQL--->{}", pSql);
					jdbcTemplate.execute(new CallableStatementCreator() {
						public CallableStatement createCallableStatement(
								Connection conn) throws SQLException {
							CallableStatement cs = conn.prepareCall(pSql);
							jdbcAdapter.setInField(cs, inFieldArray);
							jdbcAdapter.setOutField(cs, outType,
									inFieldArray.length + 1, outFieldArray);
							return cs;
						}
					}, new CallableStatementCallback() {
						public Object doInCallableStatement(CallableStatement cs)
								throws SQLException, DataAccessException {
							boolean hadResults = cs.execute();
							try {
								// Each outFields entry has the form listName(f1,f2,...) and reads
								// the next result set; for users(id,name), every row adds a
								// DataMap to the existing DataList users with id from column 1 and
								// name from column 2. A missing DataList fails the call; a missing
								// result set adds no rows.
								if (outType == 2) {
									for (String oFields : outFieldArray) {
										ResultSet rs = cs.getResultSet();
										int index = oFields.indexOf("(");
										String listName = oFields.substring(0,index);
										DataList dList = (DataList) dataMap.get(listName);
										if (null == dList) {
											throw new FillResultException("no dataList name:"+ listName);
										}
										String[] oFieldsArray = oFields.substring(index + 1,oFields.length() - 1).split(",");
										while (rs != null && rs.next()) {
											DataMap dMap = dList.createSubDataMap();
											for (int i = 0; i < oFieldsArray.length; i++) {
												dMap.put(oFieldsArray[i],rs.getString(i + 1));
											}
											dList.add(dMap);
										}
										// Moves the statement on so the next outFields entry reads
										// the next result set.
										hadResults = cs.getMoreResults();
									}
								} else {
									// OUT parameters are read by position right after the inputs;
									// with two inputs and outFields a,b, a gets parameter 3 and b
									// gets 4.
									int i = inFieldArray.length;
									for (int j = 0; j < outFieldArray.length; j++) {
										i++;
										String rst = cs.getString(i);
										dataMap.put(outFieldArray[j], rst);
										Trace.log("JDBC", 0, "outField[{}]--->{}", j, rst);
									}
								}
							} catch (FillResultException e) {
								throw e;
							} catch (Exception e) {
								throw new FillResultException(e);
							}
							return null;
						}
					});
				} catch (Exception e) {
					throw new JdbcException(e);
				}
				return 0;
			}
			
			@Override
			public Integer getFallback(String errorMsg) {
				return -1;
			}
		};
		
		// A missing or empty key falls back to the context's logic code.
		String cmdKey = getElementValue(conf, "hystrixCmdKey", context.getLogicCode());
		String threadPoolKey = getElementValue(conf, "hystrixTPKey", context.getLogicCode());
		BaseStrategyCommand<Integer> cmd = new BaseStrategyCommand.Builder<Integer>().withCmdKey(cmdKey)
		        .withThreadPoolKey(threadPoolKey)
		        .withStrategy(strategy)
		        .build();
		
		int rt = cmd.execute();
		if(rt >= 0) {
			return rt;
		}
		
		// Run only yields 0, so a negative value is the fallback's -1; throwRunException may throw
		// first, otherwise SYS005 is raised.
		cmd.throwRunException();
		throw new ActionException("SYS005","该服务已熔断，暂时无法访问。Hystrix circut is OPEN,blogicCode:"+context.getLogicCode());
	}
	
	private String getElementValue(DataMap data, String key, String defaultVal) {
		String val = data.getElementValue(key);
		if(val == null || val.length() == 0) {
			return defaultVal;
		}
		return val;
	}

}
