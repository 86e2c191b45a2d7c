/*
 * Runs one flow. The parameters become a BlogicContext, and a Monitor is registered for the run
 * with its id stored in the context. Each action then executes in order against a fresh copy of
 * its configuration, and the listed output fields are returned as a map. The monitor is removed in
 * finally, so it disappears even when an action throws; the step counter rises before each action,
 * so the first action runs as step 1.
 */
package com.tellelio.core.flow.service;

import com.tellelio.core.context.BlogicContext;
import com.tellelio.core.data.DataMap;
import com.tellelio.core.exception.BaseException;
import com.tellelio.core.flow.action.AbstractAction;
import com.tellelio.core.flow.logic.BusinessLogic;
import com.tellelio.core.flow.util.ContextMapChangeUtil;
import com.tellelio.core.log.Trace;
import com.tellelio.core.monitor.Monitor;
import com.tellelio.core.monitor.MonitorManager;
import com.tellelio.core.util.SpringContextsUtil;

import java.util.Map;

/**
 * 按顺序执行逻辑的动作，每个动作的返回值放在数据集合的retCode中
 */
public class FlowServiceImpl implements FlowService {
	public final static String RET_CODE = "retCode";
	private BusinessLogic businessLogic;

	@Override
	public Map<String, Object> execute(Map<String, Object> params) throws BaseException {
		BlogicContext context = ContextMapChangeUtil.map2Context(params, businessLogic,
				businessLogic.getInputParamsList());
		MonitorManager monitorMgr = (MonitorManager) SpringContextsUtil.getBean("monitorManager");
		Monitor monitor = monitorMgr.createMonitor();
		context.setMonitorId(monitor.getId());
		Trace.logInfo("FLOW", "logic {} start, params:{}", businessLogic.getId(), params);
		try {
			for (Map<String, Object> actionConf : businessLogic.getActions()) {
				monitor.setCurrentMonitorStep(monitor.getCurrentMonitorStep() + 1);
				DataMap conf = new DataMap();
				// Copying keeps an action's writes to conf out of the shared BusinessLogic map.
				conf.putAll(actionConf);
				AbstractAction action = (AbstractAction) actionConf.get(BusinessLogic.ACTION_KEY);
				int rt = action.execute(context, conf);
				// Each result overwrites retCode as text, for example 3 becomes "3", so after the
				// loop retCode holds only the last action's value.
				context.getDataMap().put(RET_CODE, String.valueOf(rt));
			}
		} finally {
			monitorMgr.removeMonitor(monitor.getId());
		}
		return ContextMapChangeUtil.context2Map(context, businessLogic.getDataDictionary(),
				businessLogic.getOutputParamsList());
	}

	@Override
	public BusinessLogic getBusinessLogic() {
		return businessLogic;
	}

	public void setBusinessLogic(BusinessLogic businessLogic) {
		this.businessLogic = businessLogic;
	}
}
