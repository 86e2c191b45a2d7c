/*
 * Sends a DataMap to a remote system and merges the reply back into it. execute picks the
 * connector bean named by commClient, form-encodes the whole DataMap, and hands the answer text to
 * receive. receive decodes the answer and throws GatewayBusinessException if errorCode is present.
 * Otherwise it writes each field into the DataMap.
 */
package com.tellelio.gateway.handle;

import com.tellelio.core.data.DataList;
import com.tellelio.core.data.DataMap;
import com.tellelio.core.flow.util.ContextMapChangeUtil;
import com.tellelio.core.log.Trace;
import com.tellelio.core.util.DataMapChangeUtil;
import com.tellelio.core.util.SpringContextsUtil;
import com.tellelio.gateway.connector.AbstractHttpConnector;
import com.tellelio.gateway.exception.GatewayBusinessException;

import java.util.List;
import java.util.Map;

/**
 * 网关处理：通过headMap中commClient指定的连接器发送数据集合，应答的域放回数据集合<br>
 * 报文为表单编码；应答中有errorCode时为业务错误
 */
public class GatewayHandle {
	public final static String ERROR_CODE = "errorCode";
	public final static String ERROR_MSG = "errorMsg";

	public void execute(DataMap headMap, DataMap dataMap) throws Exception {
		String commClient = headMap.getElementValue("commClient");
		AbstractHttpConnector connector = (AbstractHttpConnector) SpringContextsUtil
				.getBean(commClient);
		String request = DataMapChangeUtil.toForm(dataMap);
		Trace.logDebug("GATEWAY", "{} request:{}", commClient, request);
		// A null reply becomes "null", which decodes to no fields.
		String answer = String.valueOf(connector.sendAndReceive(request, headMap));
		Trace.logDebug("GATEWAY", "{} answer:{}", commClient, answer);
		receive(answer, dataMap);
	}

	/**
	 * 应答报文的域放回数据集合，列表的行加到已有的DataList中
	 */
	@SuppressWarnings("unchecked")
	public static void receive(String answer, DataMap dataMap) throws Exception {
		Map<String, Object> result = DataMapChangeUtil.fromForm(answer);
		// The check runs before any field is written, so a business error leaves the DataMap
		// unchanged.
		if (result.containsKey(ERROR_CODE)) {
			throw new GatewayBusinessException(String.valueOf(result.get(ERROR_CODE)),
					String.valueOf(result.get(ERROR_MSG)));
		}
		for (Map.Entry<String, Object> en : result.entrySet()) {
			if (en.getValue() instanceof List) {
				DataList rows = ContextMapChangeUtil.toDataList((List<Map<String, ?>>) en.getValue());
				// Rows are appended to an existing DataList; otherwise the new list replaces
				// whatever value the key held.
				if (dataMap.get(en.getKey()) instanceof DataList) {
					((DataList) dataMap.get(en.getKey())).addAll(rows);
				} else {
					dataMap.put(en.getKey(), rows);
				}
			} else {
				dataMap.put(en.getKey(), en.getValue());
			}
		}
	}
}
