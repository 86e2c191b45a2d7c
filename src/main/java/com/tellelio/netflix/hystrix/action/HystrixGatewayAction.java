/*
 * Sends a request through the injected GatewayHandle inside a BaseStrategyCommand, keyed by
 * hystrixCmdKey and hystrixTPKey or the logic code. The strategy builds a header map from the
 * configured commClientName, sysCode and trxCode, the context's logic code and, when a monitor
 * exists, its current step. The context's own data map object is passed as the body. Run returns
 * 0; the fallback's -1 leads to an exception instead.
 */
package com.tellelio.netflix.hystrix.action;

import com.tellelio.core.context.BlogicContext;
import com.tellelio.core.data.DataField;
import com.tellelio.core.data.DataMap;
import com.tellelio.core.exception.ActionException;
import com.tellelio.core.exception.BaseException;
import com.tellelio.core.flow.action.AbstractAction;
import com.tellelio.core.log.Trace;
import com.tellelio.core.monitor.Monitor;
import com.tellelio.core.monitor.MonitorManager;
import com.tellelio.core.util.SpringContextsUtil;
import com.tellelio.gateway.exception.GatewayBusinessException;
import com.tellelio.gateway.handle.GatewayHandle;
import com.tellelio.netflix.hystrix.command.BaseStrategyCommand;

public class HystrixGatewayAction extends AbstractAction{
	
	/**
	 * Set through setGwHandle; run calls it directly, so it has to be set before execute is used.
	 */
	private GatewayHandle gwHandle;
	
	@Override
	public int execute(final BlogicContext context, final DataMap conf)throws BaseException {
		
		final DataMap dataMap = context.getDataMap();
		
		BaseStrategyCommand.BaseCommandStrategy<Integer> strategy = new  BaseStrategyCommand.BaseCommandStrategy<Integer>() {
			@Override
			public Integer run() throws Exception {
				try{
					String commClient = conf.getElementValue("commClientName");
					String sysCode = conf.getElementValue("sysCode");
					String trxCode = conf.getElementValue("trxCode");
					
					// Header keys differ from the config keys: sysCode is sent as channelId and
					// trxCode as transCode.
					DataMap headMap = new DataMap();
					headMap.put("commClient", new DataField("commClient",commClient));
					headMap.put("channelId", new DataField("channelId",sysCode));
					headMap.put("transCode", new DataField("transCode",trxCode));
					headMap.put("LogicCode", new DataField("LogicCode",context.getLogicCode()));
					
					MonitorManager monitorMgr = (MonitorManager)(SpringContextsUtil.getBean("monitorManager"));
					Monitor monitor = monitorMgr.getMonitor(context.getMonitorId());
					// Without a monitor for the context's id, the actionId header is left out
					// instead of failing.
					if(null != monitor){
						headMap.put("actionId", new DataField("actionId",monitor.getCurrentMonitorStep()));//远程请求时调用的actionId为当前监视步骤序号
					}

					gwHandle.execute(headMap, dataMap);
				}catch(GatewayBusinessException e){
					throw e;
				}catch (Exception e) {
					throw new ActionException(e);
				}
				return 0;
			}
			
			@Override
			public Integer getFallback(String errorMsg) {
				Trace.log("GatewatAction",0,"远程报文请求已熔断：sysCode:{},trxCode:{}",conf.getElementValue("sysCode"),conf.getElementValue("trxCode"));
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
		// Run only yields 0, so a negative value is the fallback's -1.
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

	public GatewayHandle getGwHandle() {
		return gwHandle;
	}

	public void setGwHandle(GatewayHandle gwHandle) {
		this.gwHandle = gwHandle;
	}
}
