/*
 * Definition of one flow, read by FlowServiceImpl and ContextMapChangeUtil. The id is the default
 * logicCode, and the dictionary decides which fields start as empty DataLists. The input list
 * selects the request parameters copied into the context, and the output list selects the fields
 * returned. Each action map is copied into that action's conf.
 */
package com.tellelio.core.flow.logic;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 一个逻辑(flow)的定义<br>
 * dataDictionary: 域名 -> 类型，类型为"list"的域是DataList<br>
 * actions: 按顺序执行的动作，每项为该动作的配置，键"action"为动作本身
 */
public class BusinessLogic {
	public final static String LIST_TYPE = "list";
	public final static String ACTION_KEY = "action";

	private String id;
	private Map<String, String> dataDictionary = new HashMap<String, String>();
	private List<String> inputParamsList = new ArrayList<String>();
	private List<String> outputParamsList = new ArrayList<String>();
	/**
	 * Each map also holds its AbstractAction under ACTION_KEY, so the action sees itself inside
	 * its own conf.
	 */
	private List<Map<String, Object>> actions = new ArrayList<Map<String, Object>>();

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public Map<String, String> getDataDictionary() {
		return dataDictionary;
	}

	public void setDataDictionary(Map<String, String> dataDictionary) {
		this.dataDictionary = dataDictionary;
	}

	public List<String> getInputParamsList() {
		return inputParamsList;
	}

	public void setInputParamsList(List<String> inputParamsList) {
		this.inputParamsList = inputParamsList;
	}

	public List<String> getOutputParamsList() {
		return outputParamsList;
	}

	public void setOutputParamsList(List<String> outputParamsList) {
		this.outputParamsList = outputParamsList;
	}

	public List<Map<String, Object>> getActions() {
		return actions;
	}

	public void setActions(List<Map<String, Object>> actions) {
		this.actions = actions;
	}
}
