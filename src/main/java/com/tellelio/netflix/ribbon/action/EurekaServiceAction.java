package com.tellelio.netflix.ribbon.action;

import com.tellelio.core.context.BlogicContext;
import com.tellelio.core.data.DataMap;
import com.tellelio.core.exception.BaseException;
import com.tellelio.core.flow.action.AbstractAction;
import com.tellelio.gateway.ribbon.connector.EurekaRibbonHttpConnector;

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
		
		return 0;
	}

	/**
	 * Manual entry point that builds a connector for a fixed VIP address and sends one
	 * form-encoded request with a "type" header.
	 */
	public static void main(String[] args){
		EurekaRibbonHttpConnector testConn = new EurekaRibbonHttpConnector();
		testConn.setVipAddr("eureka.client.ifp-web");
		testConn.setAppName("IFP-WEB");
		testConn.setAction("loginAction");
        try {
			// An init failure is only printed, and the send below is still attempted.
			testConn.init();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Double-brace initialization creates an anonymous HashMap subclass. In a static method it
		// captures no outer instance.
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
