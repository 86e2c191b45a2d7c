/*
 * Runs a business-logic flow, fetched as a remote bean named by the configured logicId plus
 * "Flow", inside a BaseStrategyCommand keyed by hystrixCmdKey and hystrixTPKey. The strategy turns
 * the context into a map of the remote flow's input parameters and tags it with trace fields from
 * the latest Flume log entry. It then calls the remote FlowService and copies only the declared
 * output parameters back into the caller's data map. Run yields 0 on success and 1 when that copy
 * fails, and getFallback yields -1, which ends in an exception.
 */
package com.tellelio.netflix.hystrix.action;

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

public class HystrixDubboFlowAction extends AbstractAction{

	@SuppressWarnings("unchecked")
	@Override
	public int execute(final BlogicContext context, final DataMap conf)
			throws BaseException {
		BaseStrategyCommand.BaseCommandStrategy<Integer> strategy = new  BaseStrategyCommand.BaseCommandStrategy<Integer>() {
			@Override
			public Integer run() throws Exception {
				String logicId = conf.getElementValue("logicId");
				Trace.log("FLOW",0,"dubbo调远程flow组件，调用远程flow的logicId为{}",logicId);
				FlowService flowService  = (FlowService)SpringContextsUtil.getRemoteBean(logicId+"Flow");
				BusinessLogic businessLogic = flowService.getBusinessLogic();
				
				// Only the remote flow's declared input parameters go into the map, shaped by its
				// data dictionary; logicCode and logicPath are both set to the remote logic id.
				Map<String, Object> blogicContextMap = ContextMapChangeUtil.context2Map(context,
						businessLogic.getDataDictionary(), businessLogic.getInputParamsList());
				blogicContextMap.put("logicCode",businessLogic.getId());
				blogicContextMap.put("logicPath", businessLogic.getId());
				Trace.log("FLOW",0,"dubbo调远程flow组件，调用参数为{}",blogicContextMap);
				
				MonitorManager monitorMgr = (MonitorManager)(SpringContextsUtil.getBean("monitorManager"));
				Monitor monitor = monitorMgr.getMonitor(context.getMonitorId());
				
				LogHandle logHandle = (LogHandle) SpringContextsUtil.getBean("logHandle");
				// The same RemoteCallInfo is logged twice: here as RPCCLIENT before the call, and
				// in the finally block as RPCSERVER with a new mark time, whether the call
				// succeeded or not.
				RemoteCallInfo rc = new RemoteCallInfo(monitor.getCurrentMonitorStep(),logicId, "RPCCLIENT", null);
				logHandle.logFlumeRemote(rc);
				
				// When the log thread holds Flume entries, the last one supplies the trace fields;
				// for a cid C, flumeCid becomes C followed by the current millisecond clock while
				// flumePid carries the unchanged C.
				if (logHandle.getLogThread().getFlumeLogInfList().size() > 0) {
					int interTraceLen = logHandle.getLogThread().getFlumeLogInfList().size();
					FlumeLogInf logInfo = logHandle.getLogThread().getFlumeLogInfList()
							.get(interTraceLen - 1);
					blogicContextMap.put("flumeReqIp", logInfo.getFlumeReqIP());
					blogicContextMap.put("flumeReqId",logInfo.getFlumeReqid());
					blogicContextMap.put("flumeCid", logInfo.getFlumeCid() + System.currentTimeMillis());
					blogicContextMap.put("flumePid", logInfo.getFlumeCid());
				}
				
				try {
					blogicContextMap = flowService.execute(blogicContextMap);
					Trace.log("FLOW",0,"dubbo调远程flow组件，返回{}",blogicContextMap);
				} catch (BaseException ex) {
					// walk down to the innermost BaseException cause and cut its cause off
					BaseException baseException = ex;
					// The walk follows causes only while they are BaseException, stops at the
					// first one whose own cause is not a BaseException or is itself, and clears
					// that cause; if ex has no BaseException cause nothing changes, and ex itself
					// is rethrown.
					while (baseException.getCause() != null && (baseException.getCause() instanceof BaseException)) {
						baseException = (BaseException) baseException.getCause();
						if (!(baseException.getCause() instanceof BaseException)
								|| baseException == baseException.getCause()) {
							baseException.setCause(null);
							break;
						}
					}
					Trace.log("FLOW",0,"dubbo调远程flow组件，远程flowService执行出错",ex);
					throw ex;
				}catch (Exception ex) {
					Trace.log("FLOW",0,"dubbo调远程flow组件，远程flowService执行出错",ex);
					throw new ActionException(ex);
				}finally {
					rc.setType("RPCSERVER");
					rc.setMarkTime(System.currentTimeMillis());
					logHandle.logFlumeRemote(rc);
				}
				
				// The returned map is rebuilt into a context limited to the output parameters; a
				// failure while copying them is logged and turns into result 1 rather than an
				// exception.
				BlogicContext blogicContext = ContextMapChangeUtil.map2Context(blogicContextMap,businessLogic,
						businessLogic.getOutputParamsList());
				try {
					ContextMapChangeUtil.copyDataMap(blogicContext.getDataMap(),
							context.getDataMap(), businessLogic.getOutputParamsList());
					Trace.log("FLOW",0,"dubbo调远程flow组件，将返回值赋到BlogicContext");
				}catch (BaseException e) {
					Trace.log("FLOW",0,"dubbo调远程flow组件，将返回值赋到BlogicContext时出错: {}",e);
					return 1;
				}
				return 0;
			}
			
			@Override
			public Integer getFallback(String errorMsg) {
				Trace.log("FLOW",2,"dubbo调远程flow组件，已执行熔断快速失败,请求目标LogicID:{}",conf.getElementValue("logicId"));
				return -1;
			}
		};
		
		// A missing or empty key falls back to the context's logic code, so actions of one logic
		// share a command key and a thread pool unless configured apart.
		String cmdKey = getElementValue(conf, "hystrixCmdKey", context.getLogicCode());
		String threadPoolKey = getElementValue(conf, "hystrixTPKey", context.getLogicCode());
		BaseStrategyCommand<Integer> cmd = new BaseStrategyCommand.Builder<Integer>().withCmdKey(cmdKey)
		        .withThreadPoolKey(threadPoolKey)
		        .withStrategy(strategy)
		        .build();
		
		int rt = cmd.execute();
		// Run only yields 0 or 1 and getFallback -1, so a negative value marks the fallback path.
		if(rt >= 0) {
			return rt;
		}
		
		// throwRunException gets the first chance to throw; if it returns normally, a SYS005
		// ActionException naming the logic code is raised.
		cmd.throwRunException();
		throw new ActionException("SYS005","该服务已熔断，暂时无法访问。Hystrix circut is OPEN,blogicCode:"+context.getLogicCode());
	}
	
	/**
	 * Returns defaultVal for a null or zero-length value; a value of only spaces is returned as
	 * given.
	 */
	private String getElementValue(DataMap data, String key, String defaultVal) {
		String val = data.getElementValue(key);
		if(val == null || val.length() == 0) {
			return defaultVal;
		}
		return val;
	}
}
