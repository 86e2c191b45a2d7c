/*
 * Runs one configured update statement inside a BaseStrategyCommand keyed by hystrixCmdKey and
 * hystrixTPKey or the logic code, and returns the affected row count as the action's result. The
 * inherited getSqlParamValueListAndSql turns execSql and the context's data map into the SQL to
 * run and its parameter list. A negative command result, the fallback's -1, leads to an exception
 * instead of a count.
 */
package com.tellelio.netflix.hystrix.action;

import com.tellelio.core.context.BlogicContext;
import com.tellelio.core.data.DataMap;
import com.tellelio.core.exception.ActionException;
import com.tellelio.core.exception.BaseException;
import com.tellelio.core.exception.JdbcException;
import com.tellelio.core.flow.action.jdbc.AbstractJDBCAction;
import com.tellelio.core.log.Trace;
import com.tellelio.netflix.hystrix.command.BaseStrategyCommand;

import java.util.List;

import org.springframework.jdbc.core.JdbcTemplate;

public class HystrixSJTExecuteOneAction extends AbstractJDBCAction {

	@Override
	public int execute(final BlogicContext context, final DataMap conf) throws BaseException {
		final DataMap dataMap = context.getDataMap();
		BaseStrategyCommand.BaseCommandStrategy<Integer> strategy = new  BaseStrategyCommand.BaseCommandStrategy<Integer>() {
			@Override
			public Integer run() {
				int changeRecord = 0;
				String dataSource = conf.getElementValue("dataSource");
				try {
					String execSql = conf.getElementValue("execSql");
					// Element 0 of the result is the SQL to run and element 1 the parameter
					// values, bound in list order.
					Object[] rstObject = getSqlParamValueListAndSql(execSql, dataMap);
					execSql = (String) rstObject[0];
					Trace.log("ACTION", 1, "executeSQL--->{}", execSql);
					@SuppressWarnings("unchecked")
					List<String> inputList = (List<String>) rstObject[1];
					Trace.log("JDBC", 1, "inputList--->{}", inputList);
					JdbcTemplate jdbcTemplate = getJdbcTemplate(dataSource);
					// The affected row count becomes the action's result, so 3 updated rows return
					// 3; any failure, including while building the SQL, is wrapped in
					// JdbcException.
					changeRecord = jdbcTemplate.update(execSql, inputList.toArray());
				} catch (Exception e) {
					throw new JdbcException(e);
				}
				return changeRecord;
			}
			
			@Override
			public Integer getFallback(String errorMsg) {
				return -1;
			}
		};
		
		String cmdKey = getElementValue(conf, "hystrixCmdKey", context.getLogicCode());
		String threadPoolKey = getElementValue(conf, "hystrixTPKey", context.getLogicCode());
		BaseStrategyCommand<Integer> cmd = new BaseStrategyCommand.Builder<Integer>().withCmdKey(cmdKey)
		        .withThreadPoolKey(threadPoolKey)
		        .withStrategy(strategy)
		        .build();
		
		int rt = cmd.execute();
		// A row count of 0 is returned as success; only the fallback's -1 falls through.
		if(rt >= 0) {
			return rt;
		}
		
		// throwRunException may throw first; otherwise a SYS005 ActionException naming the logic
		// code is raised.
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
