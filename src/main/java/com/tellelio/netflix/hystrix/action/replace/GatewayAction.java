/*
 * Sends a request to an external system through an injected gateway handle, inside a
 * circuit-breaker command keyed by the logic code. run builds a header map from the configured
 * client name, system code and transaction code, the logic code, and the current monitor step when
 * there is one. It passes the header map and the context's data map to the gateway handle. run
 * returns 0 on success, and the fallback's -1 makes execute throw instead of returning.
 */
package com.tellelio.netflix.hystrix.action.replace;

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

/**
 * 用于通过网关/组件方式访问远程外围系统或其它平台
 * 带熔断器的功能控制
 *
 */
public class GatewayAction extends AbstractAction{
		
	/**
	 * This must be set through setGwHandle before execute runs. Otherwise the call in run throws
	 * NullPointerException, which is wrapped in ActionException.
	 */
	private GatewayHandle gwHandle;
	
    public int execute(final BlogicContext context, final DataMap conf) throws BaseException {
    	final DataMap dataMap=context.getDataMap();
        
        BaseStrategyCommand.BaseCommandStrategy<Integer> strategy = 
        		new BaseStrategyCommand.BaseCommandStrategy<Integer>(){
                public Integer run()throws Exception {
                	try{
                        String commClient=conf.getElementValue("commClientName");
                		String sysCode= conf.getElementValue("sysCode");
                		String trxCode= conf.getElementValue("trxCode");
                        DataMap headMap = new DataMap();
                        // Header names differ from configuration names: commClientName goes under
                        // "commClient", sysCode under "channelId", and trxCode under "transCode".
                        headMap.put("commClient", new DataField("commClient",commClient));
                        headMap.put("channelId",new DataField("channelId",sysCode));
                        headMap.put("transCode", new DataField("transCode",trxCode));
                        //设置当前逻辑编码
                        headMap.put("LogicCode",new DataField("LogicCode",context.getLogicCode()));

                        MonitorManager monitorMgr=(MonitorManager)SpringContextsUtil.getBean("monitorManager");
                        Monitor monitor=monitorMgr.getMonitor(context.getMonitorId());
                        // actionId is only added when a monitor is registered under this context's
                        // monitor id.
                        if(null!=monitor){
                            headMap.put("actionId", new DataField("actionId",monitor.getCurrentMonitorStep()));             
                        }                        
                        //执行业务处理
                		gwHandle.execute(headMap, dataMap);
                	}catch(GatewayBusinessException e){
                		// GatewayBusinessException passes through unwrapped so callers still see
                		// its type; every other failure is wrapped in ActionException.
                		throw e;
                	}catch(Exception e){
                		throw new ActionException(e);
                	}
                	return 0;
            	}
                
                public Integer getFallback(String fallback) {
                	Trace.log("GatewatAction", 0, "远程报文请求已熔断：sysCode:{},trxCode:{}", new Object[]{conf.getElementValue("sysCode"),conf.getElementValue("trxCode")});
                	// -1 makes execute throw the exception run threw, or else SYS005.
                	return -1;
                }
            };
            BaseStrategyCommand<Integer> cmd = new BaseStrategyCommand.Builder<Integer>()
											   .withCmdKey(context.getLogicCode())
											   .withThreadPoolKey(context.getLogicCode())
											   .withStrategy(strategy)
											   .build();
            int rt = cmd.execute();
    		// run can only return 0, so a negative value always comes from the fallback.
    		if(rt>=0){
    			return rt;
    		}else{
    			cmd.throwRunException();
    			throw new ActionException("SYS005","该服务已熔断，暂时无法访问。"
    					+ "Hystrix circut is OPEN,blogicCode:"+context.getLogicCode());
    		}
    }
    
    public GatewayHandle getGwHandle() {
        return gwHandle;
    }
    
    public void setGwHandle(GatewayHandle gwHandle) {
        this.gwHandle = gwHandle;
    }
    
}
