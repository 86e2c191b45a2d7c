/*
 * Runs a configured multi-row SQL query inside a circuit-breaker command and appends each row to a
 * DataList that already sits in the context's data map under the configured list name. The
 * strategy's run resolves the SQL and bound values from the data map, queries the configured data
 * source, and returns the number of rows. Its getFallback returns -1, and execute turns that into
 * a thrown exception instead of a result. Command and thread-pool keys fall back to the logic
 * code.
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
import com.tellelio.core.log.Trace;
import com.tellelio.netflix.hystrix.command.BaseStrategyCommand;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.simple.ParameterizedRowMapper;

public class HystrixSJTQueryMultAction extends AbstractJDBCAction{

	public int execute(BlogicContext context, final DataMap conf)
			throws BaseException {
		final DataMap dataMap=context.getDataMap();
		BaseStrategyCommand.BaseCommandStrategy<Integer> strategy = 
			new BaseStrategyCommand.BaseCommandStrategy<Integer>(){
			public Integer run() {
				String dataSource=conf.getElementValue("dataSource");
				int recordNum=0;
				try{
					//执行多条数据库查询
					//1.获取配置信息
					String querySql = conf.getElementValue("querySql");
					String listName = conf.getElementValue("listName");
					String outputFields = conf.getElementValue("outputFields");
					//2.解析sql语句和输入、输出字段
					Object[] rstObject = getSqlParamValueListAndSql(querySql,dataMap);
					querySql = (String)rstObject[0];
					Trace.log("JDBC",1,"querySQL--->{}",querySql);
					List<String> inputList = (List)rstObject[1];
					Trace.log("JDBC",1,"inputList--->{}",inputList);
					final List<String> outputList = getFieldList(outputFields);
					Trace.log("JDBC",0,"outputList--->{}",outputList);
					// The list is looked up, not created, so it must already be in dataMap under
					// listName. Rows are appended after whatever it already holds.
					final DataList dataList = (DataList)dataMap.get(listName);

					//3.执行sql
					JdbcTemplate jdbcTemplate = getJdbcTemplate(dataSource);
					List<String> countList = jdbcTemplate.query(querySql,inputList.toArray(),new ParameterizedRowMapper<String>(){
						public String mapRow(ResultSet rs, int rowNum)
								throws SQLException {
							try {
								// Each call appends one row, so the list ends with one new entry
								// per result row, in query order.
								fillResultIntoDataList(rs,dataList,outputList);
							}catch(Exception e){
								throw new FillResultException(e);
							}
							// The "0" strings are placeholders; only their count is used.
							return "0";
						}
					});
					// This equals the number of rows appended, and is 0 for an empty result.
					recordNum=countList.size();
				}catch(Exception e){
					throw new JdbcException(e);
				}
				return recordNum;
			}
			public Integer getFallback(String fallback) {
				// run never returns a negative number, so -1 can only come from here. execute
				// throws the exception run threw, or else the SYS005 ActionException.
				return -1;
			}
		};
		String cmdKey = 
			getElementValue(conf, "hystrixCmdKey", context.getLogicCode());//hystrix command key
		String threadPoolKey = 
			getElementValue(conf, "hystrixTPKey", context.getLogicCode());//hystrix thread pool key
		// No fallback string is configured here, since getFallback ignores its argument.
		BaseStrategyCommand<Integer> cmd = new BaseStrategyCommand.Builder<Integer>()
						.withCmdKey(cmdKey)
						.withThreadPoolKey(threadPoolKey)
						.withStrategy(strategy)
						.build();
		//执行业务并返回正常结果
		int rt = cmd.execute();
		// A real result is always 0 or more, so a negative value can only mean the fallback ran.
		if(rt>=0){
			return rt;
		}else{
			cmd.throwRunException();
			throw new ActionException("SYS005","该服务已熔断，暂时无法访问。"
					+ "Hystrix circut is OPEN,blogicCode:"+context.getLogicCode());
		}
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
