/*
 * Calls a configured stored procedure inside a circuit-breaker command keyed by the logic code.
 * run reads the procedure name, input field names, output type and output specs from the
 * configuration, and replaces the input names with their values from the data map. The data
 * source's JDBC adapter then builds the call SQL and binds the parameters. Results come back in
 * one of two ways: with output type 2, successive result sets fill named DataLists; with other
 * output types, OUT parameters are copied into the data map. run returns 0, and the fallback's -1
 * leads to a thrown exception.
 */
package com.tellelio.netflix.hystrix.action.replace;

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

/**
 * 带熔断控制的存储过程执行Action
 *
 */
public class ProcedureExecuteAction extends AbstractJDBCAction{

	public int execute(BlogicContext context, final DataMap conf)
			throws BaseException {
		final DataMap dataMap=context.getDataMap();
		BaseStrategyCommand.BaseCommandStrategy<Integer> strategy = new BaseStrategyCommand.BaseCommandStrategy<Integer>(){

			public Integer run() {
				String dataSource=conf.getElementValue("dataSource");
				try{
					//1.获取配置信息
					String procedureName = conf.getElementValue("procedureName").trim();
					final String inFields = conf.getElementValue("inFields").replaceAll(" ", "");
					final int outType = Integer.parseInt(conf.getElementValue("outType"));
					final String outFields = conf.getElementValue("outFields").replaceAll(" ", "");
					//2.获取输入输出参数列表						
					String[] inFieldArray=("".equals(inFields))?new String[0]:inFields.split(getFieldSeperatorRegex());
					// Names are replaced by values in place. For example, inFields "acct,date"
					// becomes the values of dataMap fields acct and date, in that order.
					for(int i=0;i<inFieldArray.length;i++){
						inFieldArray[i]=dataMap.getElementValue(inFieldArray[i]);
						Trace.log("JDBC",0,"inFields[{}]--->{}",i,inFieldArray[i]);
					}
					// outType 0 means there are no output fields, whatever outFields holds.
					final String[] outFieldArray=(outType==0||"".equals(outFields))?new String[0]:outFields.split(getFieldSeperatorRegex());
					//3.执行存储过程
					final IJdbcAdapter jdbcAdapter = getJdbcAdapter(dataSource);
					JdbcTemplate jdbcTemplate = getJdbcTemplate(dataSource);									
					final String pSql = jdbcAdapter.getExecuteProcedureSql(procedureName, outType, inFieldArray, outFieldArray);
					Trace.log("JDBC",1,"execProcSQL--->{}",pSql);
					
					jdbcTemplate.execute(new CallableStatementCreator(){
						public CallableStatement createCallableStatement(
								Connection conn) throws SQLException {
							CallableStatement cs=conn.prepareCall(pSql);
							jdbcAdapter.setInField(cs, inFieldArray);
							// JDBC parameters are 1-based and OUT parameters follow the inputs, so
							// with 2 inputs the outputs start at index 3.
							jdbcAdapter.setOutField(cs, outType, inFieldArray.length+1, outFieldArray);
							return cs;
						}					
					},new CallableStatementCallback(){
						public Object doInCallableStatement(CallableStatement cs) throws SQLException,
								DataAccessException {						
							boolean hadResults = cs.execute();
							try{
								if(outType==2){
									// Each spec has the form "listName(col1,col2)". For example,
									// "users(id,name)" fills list users, taking id from column 1
									// and name from column 2. Specs are matched to result sets in
									// order, because each pass reads the current set and then
									// advances with getMoreResults.
									for(String oFields:outFieldArray){
										ResultSet rs = cs.getResultSet();
										//获得list名称
										int index = oFields.indexOf("(");
										String listName = oFields.substring(0,index);
										DataList dList = (DataList)dataMap.get(listName);
										// A missing target list raises FillResultException, which
										// is rethrown as is below.
										if(null==dList){
											throw new FillResultException("no dataList name:" + listName);
										}
										String[] oFieldsArray = oFields.substring(index+1,oFields.length()-1).split(",");
										//填充dataList
										while(null!=rs && rs.next()){
											DataMap dMap = dList.createSubDataMap();
											for(int i=0;i<oFieldsArray.length;i++){
												dMap.put(oFieldsArray[i], rs.getString(i+1));
											}
											dList.add(dMap);
										}
										hadResults = cs.getMoreResults();
									}
								}else{
									// Here the j-th output field reads parameter
									// inFieldArray.length+1+j. For example, with 2 inputs and
									// outputs x,y, it reads indexes 3 and 4.
									int i = inFieldArray.length;
									for(int j=0;j<outFieldArray.length;j++){
										i=i+1;
										String rst=cs.getString(i);
										dataMap.put(outFieldArray[j], rst);
										Trace.log("JDBC",0,"outField[{}]--->{}",j,rst);
									}
								}
							}catch (FillResultException e) {					
								throw e;
							} catch (Exception e) {					
								throw new FillResultException(e);
							}
							// The callback's return value is unused; all results go into dataMap.
							return null;
						}						
					});
				}catch(Exception e){
					throw new JdbcException(e);
				}
				return 0;
			}

			public Integer getFallback(String fallback) {
				// -1 makes execute throw the exception run threw, or else SYS005.
				return -1;
			}
			
		};
		BaseStrategyCommand<Integer> cmd = new BaseStrategyCommand.Builder<Integer>()
				  							.withCmdKey(context.getLogicCode())
				  							.withThreadPoolKey(context.getLogicCode())
				  							.build();
		// Unlike the other actions, the strategy is set after build, and it must be in place
		// before execute is called.
		cmd.setStrategy(strategy);
		int rt = cmd.execute();
		// run only ever returns 0, so a negative value means the fallback ran.
		if(rt>=0){
			return rt;
		}else{
			cmd.throwRunException();
			throw new ActionException("SYS005","该服务已熔断，暂时无法访问。"
					+ "Hystrix circut is OPEN,blogicCode:"+context.getLogicCode());
		}
    }

}
