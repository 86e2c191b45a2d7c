/*
 * Runs a configured SELECT that may match at most one row and copies that row into the request's
 * data map. The work runs inside a Hystrix command whose command key and thread pool key are both
 * the business logic code. The strategy's run turns data-map values into SQL parameters and
 * returns the row count, and its fallback returns -1. A -1 result ends either in the exception run
 * threw or in the SYS005 circuit-open error.
 */
package com.tellelio.netflix.hystrix.action.replace;

import com.tellelio.core.context.BlogicContext;
import com.tellelio.core.data.DataMap;
import com.tellelio.core.exception.ActionException;
import com.tellelio.core.exception.BaseException;
import com.tellelio.core.exception.FillResultException;
import com.tellelio.core.exception.JdbcException;
import com.tellelio.core.exception.RecordOutOfRangeException;
import com.tellelio.core.flow.action.jdbc.AbstractJDBCAction;
import com.tellelio.core.log.Trace;
import com.tellelio.netflix.hystrix.command.BaseStrategyCommand;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.simple.ParameterizedRowMapper;

/**
 * Runs a single-row query inside a Hystrix command keyed by the logic code. It returns 0 or 1
 * records. When the command falls back it throws the exception the query threw, or else SYS005.
 */
public class SJTQueryOneAction extends AbstractJDBCAction {

	@Override
	public int execute(BlogicContext context, final DataMap confMap)
			throws BaseException {
		// The strategy both reads SQL parameter values from this map and writes result columns
		// into it, and Hystrix may call it on a pool thread rather than the caller's.
		final DataMap dataMap = context.getDataMap();
		/**
		 * 业务逻辑，由Hystrix命令执行单条记录查询
		 */
		BaseStrategyCommand.BaseCommandStrategy<Integer> strategy = new BaseStrategyCommand.BaseCommandStrategy<Integer>() {
			public Integer run() {
				String dataSource = confMap.getElementValue("dataSource");
				int recordNum = 0;
				try {
					String querySql = confMap.getElementValue("querySql");
					String outputFields = confMap
							.getElementValue("outputFields");
					// 解析后台配置的SQL，将SQL语句中的变量替换成？，并将变量的值按序存入到list中
					Object[] rstObject = getSqlParamValueListAndSql(querySql,
							dataMap);
					// rstObject[0] holds the SQL rewritten with placeholders, and rstObject[1]
					// holds the values in placeholder order.
					querySql = (String) rstObject[0];
					Trace.log("JDBC", 1, "querySQL--->{}",
							new Object[] { querySql });
					@SuppressWarnings("unchecked")
					final List<String> inputList = (List<String>) rstObject[1];
					Trace.log("JDBC", 1, "inputList--->{}",
							new Object[] { inputList });
					final List<String> outputList = getFieldList(outputFields);
					Trace.log("JDBC", 0, "outputList--->{}",
							new Object[] { outputList });

					JdbcTemplate jdbcTemplate = getJdbcTemplate(dataSource);
					List<String> countList = jdbcTemplate.query(querySql,
							inputList.toArray(),
							new ParameterizedRowMapper<String>() {
								@Override
								public String mapRow(ResultSet rs, int rowNum)
										throws SQLException {
									// rowNum counts from 0, so a second row (rowNum 1) aborts the
									// whole query. Only row 0 is ever copied into the data map.
									if (rowNum > 0) {
										throw new RecordOutOfRangeException(
												"resultSet more than 1 rows!");
									} else {
										try {
											fillResultIntoDataMap(rs, dataMap,
													outputList);
											return "0";
										} catch (Exception e) {
											throw new FillResultException(e);
										}
									}
								}
							});
					// This is 0 when no row matched and 1 otherwise. The "0" strings returned by
					// mapRow are only counted.
					recordNum = countList.size();
				} catch (Exception e) {
					// Every failure here, including too many rows and fill errors, leaves run as a
					// JdbcException. Hystrix records it as the failed-execution exception and
					// answers with the fallback.
					throw new JdbcException(e);
				}
				return recordNum;
			}

			@Override
			public Integer getFallback(String fallback) {
				// 返回负数表示服务已熔断
				return -1;
			}
		};
		// 定义BaseStrategyCommand
		BaseStrategyCommand<Integer> cmd = new BaseStrategyCommand.Builder<Integer>()
				.withCmdKey(context.getLogicCode())
				.withThreadPoolKey(context.getLogicCode()).withStrategy(strategy)
				.withFallbackStr("").build();
		int rt = cmd.execute();
		// run returns a row count, so only the fallback produces a negative value.
		if (rt >= 0) {
			return rt;
		} else {
			// Rethrows the run failure if there was one. It returns normally only when the
			// fallback came from an open circuit, a timeout or a rejection, and those cases reach
			// the SYS005 error below.
			cmd.throwRunException();
			throw new ActionException(
					"SYS005",
					"该服务已熔断，暂时无法访问。Hystrix circut is OPEN,blogicCode:"
							+ context.getLogicCode());
		}
	}

}
