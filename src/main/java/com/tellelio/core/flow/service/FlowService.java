/*
 * FlowServlet fetches an implementation by bean name and passes execute the request parameters,
 * after nest has turned list keys into row maps.
 */
package com.tellelio.core.flow.service;

import com.tellelio.core.exception.BaseException;
import com.tellelio.core.flow.logic.BusinessLogic;

import java.util.Map;

/**
 * 逻辑(flow)服务，以bean "logicId+Flow"发布
 */
public interface FlowService {

	BusinessLogic getBusinessLogic();

	/**
	 * 入参为逻辑的输入参数，返回逻辑的输出参数
	 */
	Map<String, Object> execute(Map<String, Object> params) throws BaseException;
}
