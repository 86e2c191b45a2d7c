/*
 * HTTP entry point that maps a request path to a flow bean and runs it. The logic id is the last
 * path segment without its extension. The first value of each request parameter is nested into
 * lists, and the flow's output is written back form-encoded. Any exception becomes an errorCode
 * and errorMsg answer with status 500.
 */
package com.tellelio.web.servlet;

import com.tellelio.core.exception.BaseException;
import com.tellelio.core.flow.service.FlowService;
import com.tellelio.core.log.Trace;
import com.tellelio.core.util.DataMapChangeUtil;
import com.tellelio.core.util.SpringContextsUtil;
import com.tellelio.gateway.handle.GatewayHandle;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * /logicId.do 的入口：请求参数为逻辑的输入，应答为逻辑的输出，均为表单编码<br>
 * 出错时应答 errorCode、errorMsg
 */
public class FlowServlet extends HttpServlet {
	private static final long serialVersionUID = 1L;

	@Override
	protected void service(HttpServletRequest request, HttpServletResponse response)
			throws IOException {
		String path = request.getServletPath();
		// Example: servlet path /x/order.do gives logicId order; the path must contain a dot after
		// its last slash, or substring throws.
		String logicId = path.substring(path.lastIndexOf('/') + 1, path.lastIndexOf('.'));
		Trace.logInfo("FLOW", "call {} from {}", logicId, request.getRemoteAddr());
		// This must run before getParameterMap, since the encoding applies only to parameters not
		// yet read.
		request.setCharacterEncoding(DataMapChangeUtil.ENCODING);
		Map<String, String> flat = new LinkedHashMap<String, String>();
		for (Map.Entry<String, String[]> param : request.getParameterMap().entrySet()) {
			// Only the first value of a repeated parameter is kept.
			flat.put(param.getKey(), param.getValue()[0]);
		}
		Map<String, Object> answer;
		try {
			FlowService flowService = (FlowService) SpringContextsUtil.getRemoteBean(logicId
					+ "Flow");
			answer = flowService.execute(DataMapChangeUtil.nest(flat));
		} catch (Exception e) {
			Trace.logError("FLOW", "logic " + logicId + " failed", e);
			answer = new LinkedHashMap<String, Object>();
			answer.put(GatewayHandle.ERROR_CODE, e instanceof BaseException ? ((BaseException) e)
					.getCode() : "SYS999");
			answer.put(GatewayHandle.ERROR_MSG, e.getMessage());
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		}
		response.setContentType("application/x-www-form-urlencoded; charset="
				+ DataMapChangeUtil.ENCODING);
		response.getWriter().write(DataMapChangeUtil.toForm(answer));
	}
}
