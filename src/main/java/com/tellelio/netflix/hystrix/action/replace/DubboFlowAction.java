/*
 * Invokes a remote flow, looked up as the bean named logicId + "Flow", inside a circuit-breaker
 * command keyed by the logic code. run converts the local context into a map limited to the remote
 * flow's data dictionary and input parameters, and tags it with the remote flow's id and with ids
 * from the newest remote-call log entry. It then executes the remote flow and copies the flow's
 * output parameters back into the local data map. A remote-call record is logged before the call
 * as RPCCLIENT and again in finally as RPCSERVER, so a failed call is logged too. run returns 0 on
 * success and 1 if copying back fails; the fallback's -1 leads to a thrown exception.
 */
package com.tellelio.netflix.hystrix.action.replace;

import com.tellelio.core.context.BlogicContext;
import com.tellelio.core.data.DataMap;
import com.tellelio.core.exception.ActionException;
import com.tellelio.core.exception.BaseException;
import com.tellelio.core.flow.action.AbstractAction;
import com.tellelio.core.flow.logic.BusinessLogic;
import com.tellelio.core.flow.service.FlowService;
import com.tellelio.core.flow.util.ContextMapChangeUtil;
import com.tellelio.core.log.FlumeLogInf;
import com.tellelio.core.log.LogHandle;
import com.tellelio.core.log.RemoteCallInfo;
import com.tellelio.core.log.Trace;
import com.tellelio.core.monitor.Monitor;
import com.tellelio.core.monitor.MonitorManager;
import com.tellelio.core.util.SpringContextsUtil;
import com.tellelio.netflix.hystrix.command.BaseStrategyCommand;

import java.util.Map;

/**
 * 使用该Action调用远程flow，带熔断控制
 *
 */
public class DubboFlowAction extends AbstractAction{
	public int execute(final BlogicContext context, final DataMap conf)
			throws BaseException {
		BaseStrategyCommand.BaseCommandStrategy<Integer> strategy = new BaseStrategyCommand.BaseCommandStrategy<Integer>(){
			@SuppressWarnings("unchecked")
			public Integer run() throws Exception {
				BlogicContext blogicContext = null;
				String logicId = conf.getElementValue("logicId");//远程flow的逻辑id
				Trace.log("FLOW", 0, "dubbo调远程flow组件，调用远程flow的logicId为{}", logicId);
				// For example, a logicId of "acct" looks up the remote bean "acctFlow".
				FlowService flowService = (FlowService)SpringContextsUtil.getRemoteBean(logicId+"Flow");
				BusinessLogic businessLogic = flowService.getBusinessLogic();
				Map<String,Object> blogicContextMap = ContextMapChangeUtil.context2Map(context, businessLogic.getDataDictionary(),businessLogic.getInputParamsList());
				// Both logicCode and logicPath are overwritten with the remote flow's own id.
				blogicContextMap.put("logicCode", businessLogic.getId());
				blogicContextMap.put("logicPath", businessLogic.getId());
				Trace.log("FLOW", 0, "dubbo调远程flow组件，调用参数为{}", blogicContextMap);
				MonitorManager monitorMgr = (MonitorManager) SpringContextsUtil
						.getBean("monitorManager");
				Monitor monitor = monitorMgr.getMonitor(context.getMonitorId());
				LogHandle logHandle = (LogHandle) SpringContextsUtil.getBean("logHandle");
				RemoteCallInfo rc = new RemoteCallInfo(monitor.getCurrentMonitorStep(),
						logicId, "RPCCLIENT", null);
				logHandle.logFlumeRemote(rc);
				// This takes the newest entry of the log thread's list, read right after rc is
				// logged. If the list were empty, get(size-1) would throw.
				FlumeLogInf logInfo = logHandle.getLogThread().getFlumeLogInfList().get(logHandle.getLogThread().getFlumeLogInfList().size()-1);
				blogicContextMap.put("flumeReqIp", logInfo.getFlumeReqIP());
				blogicContextMap.put("flumeReqId", logInfo.getFlumeReqid());
				// flumeCid is the logged cid with the current time in milliseconds appended as
				// text, while flumePid carries the cid unchanged.
				blogicContextMap.put("flumeCid", logInfo.getFlumeCid()+System.currentTimeMillis());
				blogicContextMap.put("flumePid", logInfo.getFlumeCid());
				try{
					blogicContextMap =flowService.execute(blogicContextMap);
					Trace.log("FLOW", 0, "dubbo调远程flow组件，返回{}", blogicContextMap);
				}catch(BaseException e){
					BaseException ex = e;
					// This walks down consecutive BaseException causes and clears the cause of the
					// deepest one reached. For e→B1→SQLException, ex stops at B1 and drops the
					// SQLException, while e still keeps B1. The ex!=ex.getCause() check ends the
					// walk on a cause that points to itself, so the loop cannot run forever. If
					// e's own cause is not a BaseException, nothing is changed.
					while(ex.getCause()!=null
							&&ex.getCause() instanceof BaseException){
						ex=(BaseException)ex.getCause();
						if(ex.getCause() instanceof BaseException
							&& ex!=ex.getCause()){
							continue;
						}else{
							ex.setCause(null);
							break;
						}
					}
					Trace.log("FLOW", 0, "dubbo调远程flow组件，远程flowService执行出错",e);
					// The same exception is rethrown, with its cause chain trimmed in place.
					throw e;
				}catch(Exception e){
					Trace.log("FLOW", 0, "dubbo调远程flow组件，远程flowService执行出错",e);
					throw new ActionException(e);
				}finally{
					// Runs on success and on both failure paths, so every RPCCLIENT record gets a
					// matching RPCSERVER record.
					rc.setType("RPCSERVER");
					rc.setMarkTime(System.currentTimeMillis());
					logHandle.logFlumeRemote(rc);
				}
				// Only the remote flow's output parameters are carried into the new context and
				// then copied into the local data map.
				blogicContext = ContextMapChangeUtil.map2Context(blogicContextMap, businessLogic, businessLogic.getOutputParamsList());
				try{
					ContextMapChangeUtil.copyDataMap(blogicContext.getDataMap(), context.getDataMap(), businessLogic.getOutputParamsList());
					Trace.log("FLOW", 0, "dubbo调远程flow组件，将返回值赋到BlogicContext");
				}catch(BaseException e){
					Trace.log("FLOW", 0, "dubbo调远程flow组件，将返回值赋到BlogicContext时出错: {}", e);
					// A copy failure is logged and reported as 1 instead of being thrown, so
					// execute returns 1 as a normal result.
					return 1;
				}
				return 0;
			}
	
			public Integer getFallback(String fallback) {
				Trace.log("FLOW",2,"dubbo调远程flow组件，已执行熔断快速失败,请求目标LogicID:{}"
						,conf.getElementValue("logicId"));
				// -1 makes execute throw the exception run threw, or else SYS005.
				return -1;
			}
		};
		// Both keys are always the logic code; unlike the JDBC query actions, this one has no
		// configuration override.
		BaseStrategyCommand<Integer> cmd = new BaseStrategyCommand.Builder<Integer>()
				.withCmdKey(context.getLogicCode())
				.withThreadPoolKey(context.getLogicCode())
				.withStrategy(strategy)
				.build();
		int rt = cmd.execute();
		if(rt>=0){
			return rt;
		}else{
			cmd.throwRunException();
			throw new ActionException("SYS005","该服务已熔断，暂时无法访问。"
					+ "Hystrix circut is OPEN,blogicCode:"+context.getLogicCode());
		}
	}

}
