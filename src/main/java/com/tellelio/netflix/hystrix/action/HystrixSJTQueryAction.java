/*
 * Runs a configured SQL query that should return at most one row, inside a circuit-breaker
 * command, and copies that row into the context's data map under the configured output field
 * names. The strategy's run resolves the SQL and its bound values from the data map, queries the
 * configured data source, and returns the row count, which is 0 or 1. Its getFallback fills every
 * output field from the configured fallback string instead. The command and thread-pool keys fall
 * back to the logic code when they are not configured.
 */
package com.tellelio.netflix.hystrix.action;

import com.tellelio.core.context.BlogicContext;
import com.tellelio.core.data.DataMap;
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

public class HystrixSJTQueryAction extends AbstractJDBCAction{

	public int execute(BlogicContext context, final DataMap conf)
			throws BaseException {
		final String bId = context.getLogicCode();
		final DataMap dataMap=context.getDataMap();
		BaseStrategyCommand.BaseCommandStrategy<Integer> strategy = new BaseStrategyCommand.BaseCommandStrategy<Integer>(){
			public Integer run() {
				String dataSource=conf.getElementValue("dataSource");
				int recordNum=0;
				try{
					//执行单条数据库查询
					//1.获取配置信息
					String querySql = conf.getElementValue("querySql");
					final String outputFields = conf.getElementValue("outputFields");
					//2.解析sql语句和输入、输出字段
					Object[] rstObject = getSqlParamValueListAndSql(querySql,dataMap);
					querySql = (String)rstObject[0];
					Trace.log("JDBC",1,"querySQL--->{}",querySql);
					List<String> inputList = (List)rstObject[1];
					Trace.log("JDBC",1,"inputList--->{}",inputList);
					final List<String> outputList = getFieldList(outputFields);
					Trace.log("JDBC",0,"outputList--->{}",outputList);

					JdbcTemplate jdbcTemplate = getJdbcTemplate(dataSource);
					//3.执行sql
					List<String> countList = jdbcTemplate.query(querySql,inputList.toArray(),new ParameterizedRowMapper<String>(){
						public String mapRow(ResultSet rs, int rowNum)
								throws SQLException {
							// Row numbers start at 0, so a second row aborts the whole query. With
							// exactly one row, the fields are filled and recordNum becomes 1. With
							// no rows, dataMap is left untouched and 0 is returned.
							if(rowNum>0){
								throw new RecordOutOfRangeException("resultSet more than 1 rows!");
							}else{
								try {
									fillResultIntoDataMap(rs,dataMap,outputList);
								}catch(Exception e){
									throw new FillResultException(e);
								}
							}
							return "0";
						}
					});
					recordNum=countList.size();
				}catch(Exception e){
					// Any failure is wrapped in JdbcException, including the too-many-rows and
					// fill errors raised inside mapRow.
					throw new JdbcException(e);
				}
				return recordNum;
			}
			public Integer getFallback(String fallback) {
				Trace.log("ACTION",2,"业务：{} 执行快速失败返回默认值",bId);
				String outputFields = conf.getElementValue("outputFields");
				List<String> outputList = getFieldList(outputFields);
				// A limit of -1 keeps trailing empty pieces. For example, with outputs a,b,c and
				// fallback "x||", vals is ["x",""], so a="x", b="", and c="" through the length
				// check below.
				String[] vals = fallback.split("\\|\\|",-1);
				// Output fields with no matching piece get "", and pieces beyond the number of
				// fields are ignored.
				for(int i=0;i<outputList.size();i++){
					if(i>=vals.length){
						dataMap.put(outputList.get(i), "");
					}else{
						dataMap.put(outputList.get(i), vals[i]);
					}
				}
				// Returning 0 means a fallback looks to the caller exactly like a query that found
				// no rows.
				return 0;
			}

		};
		String cmdKey = 
				getElementValue(conf, "hystrixCmdKey", context.getLogicCode());//hystrix command key
		String threadPoolKey = 
				getElementValue(conf, "hystrixTPKey", context.getLogicCode());//hystrix thread pool key
		// With the empty default, the fallback writes "" into every output field.
		String fallbackStr =
				getElementValue(conf, "hystrixCmdFallback", "");//快速失败默认返回值
		BaseStrategyCommand<Integer> cmd = new BaseStrategyCommand.Builder<Integer>()
											.withCmdKey(cmdKey)
											.withThreadPoolKey(threadPoolKey)
											.withStrategy(strategy)
											.withFallbackStr(fallbackStr)
											.build();
		return cmd.execute();
    }

	/**
	 * 获取配置元素值，若未配置则使用默认值
	 */
	private String getElementValue(DataMap data,String key,String defaultVal){
		String val = data.getElementValue(key);
		// A null value and an empty string both count as unconfigured.
		if(val==null||val.length()==0){
			val = defaultVal;
		}
		return val;
	}
}
