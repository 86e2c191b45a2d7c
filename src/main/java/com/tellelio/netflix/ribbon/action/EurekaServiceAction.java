/*
 * Sends the request's data map as a form body to a service instance found through Eureka and
 * Ribbon, then loads the reply back into the same data map. The address, action, application name,
 * load-balancing rule and optional read timeout all come from the action configuration.
 */
package com.tellelio.netflix.ribbon.action;

import com.tellelio.core.context.BlogicContext;
import com.tellelio.core.data.DataMap;
import com.tellelio.core.exception.ActionException;
import com.tellelio.core.exception.BaseException;
import com.tellelio.core.flow.action.AbstractAction;
import com.tellelio.core.util.DataMapChangeUtil;
import com.tellelio.gateway.handle.GatewayHandle;
import com.tellelio.gateway.ribbon.connector.EurekaRibbonHttpConnector2;

import java.util.HashMap;

@Deprecated
public class EurekaServiceAction extends AbstractAction  {

	@Override
	public int execute(BlogicContext context, DataMap confMap)
			throws BaseException {
		
		String vipAddr = confMap.getElementValue("vipAddr");
		String mvcAction = confMap.getElementValue("mvcAction");
		String appName = confMap.getElementValue("appName");
		String loadBalance = confMap.getElementValue("loadBalance");
		String reqTimeout = confMap.getElementValue("reqTimeout");
		
		// 如main所示：按配置找到服务实例，发送数据集合，应答放回数据集合
		EurekaRibbonHttpConnector2 conn = new EurekaRibbonHttpConnector2();
		conn.setVipAddr(vipAddr);
		conn.setAction(mvcAction);
		conn.setAppName(appName);
		conn.setLoadBalanceRule(loadBalance);
		// A null or empty timeout keeps the connector's own default. A non-numeric one throws
		// NumberFormatException here, outside the try, so it is not wrapped as an ActionException.
		if (null != reqTimeout && reqTimeout.length() != 0) {
			conn.setReadTimeOut(Integer.parseInt(reqTimeout));
		}
		DataMap dataMap = context.getDataMap();
		try {
			// init runs after every setter and before sendAndReceive. Any failure in init, in the
			// call or in loading the reply becomes an ActionException.
			conn.init();
			GatewayHandle.receive(String.valueOf(conn.sendAndReceive(DataMapChangeUtil
					.toForm(dataMap))), dataMap);
		} catch (Exception e) {
			throw new ActionException(e);
		}
		// Returns 0 whenever it gets this far; failures leave only by exception.
		return 0;
	}

	/**
	 * Builds a connector for a fixed service and action, adds a fixed header and sends a fixed
	 * form body. An error from init is printed, and the send is still attempted.
	 */
	public static void main(String[] args){
		EurekaRibbonHttpConnector2 testConn = new EurekaRibbonHttpConnector2();
		testConn.setVipAddr("eureka.client.ifp-web");
		testConn.setAppName("IFP-WEB");
		testConn.setAction("loginAction");
        try {
			testConn.init();
		} catch (Exception e) {
			e.printStackTrace();
		}
		testConn.setHeadMap(new HashMap<String,String>(){
			{
				put("type","K");
			}
		});
		try {
			testConn.sendAndReceive("logonPassword=<password>&logonId=demo_user");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
