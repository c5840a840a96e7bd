package com.velbetec.workflow.model;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * 流程变量，keys/types/values均以逗号分割并一一对应<br>
 * 类型：S-字符串 I-整数
 *
 */
public class Variable implements Serializable {
	private static final long serialVersionUID = 1L;

	private String keys;
	private String types;
	private String values;

	public String getKeys() {
		return keys;
	}

	public void setKeys(String keys) {
		this.keys = keys;
	}

	public String getTypes() {
		return types;
	}

	public void setTypes(String types) {
		this.types = types;
	}

	public String getValues() {
		return values;
	}

	public void setValues(String values) {
		this.values = values;
	}

	/**
	 * 转为流程变量map，例：keys "comment,yonPass"，types "S,I"，values "结束,0" 转为 {comment=结束, yonPass=0}
	 * @return 流程变量
	 */
	public Map<String, Object> getVariableMap() {
		Map<String, Object> map = new HashMap<String, Object>();
		if (keys == null) {
			return map;
		}
		String[] arrayKey = keys.split(",");
		String[] arrayType = types.split(",");
		// The -1 limit keeps trailing empty values, so values "x," splits into x and an empty
		// string, and a last string variable may be empty.
		String[] arrayValue = values.split(",", -1);
		for (int i = 0; i < arrayKey.length; i++) {
			// Key, type and value are paired by position; any type other than I, including S, is
			// stored as the raw string.
			if ("I".equals(arrayType[i])) {
				map.put(arrayKey[i], Integer.valueOf(arrayValue[i]));
			} else {
				map.put(arrayKey[i], arrayValue[i]);
			}
		}
		return map;
	}
}
