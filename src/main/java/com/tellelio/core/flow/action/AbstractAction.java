/*
 * One step of a flow; FlowServiceImpl calls execute in configured order and stores the returned
 * int as retCode.
 */
package com.tellelio.core.flow.action;

import com.tellelio.core.context.BlogicContext;
import com.tellelio.core.data.DataMap;
import com.tellelio.core.exception.BaseException;

/**
 * 逻辑中的一个动作，conf为该动作的配置
 */
public abstract class AbstractAction {

	public abstract int execute(BlogicContext context, DataMap conf) throws BaseException;
}
