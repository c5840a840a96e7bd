/*
 * Splits business keys of the form name:id; both methods return null for a null key.
 */
package com.velbetec.workflow.utils;

/**
 * 业务键工具类，业务键格式 "实体名:业务id"
 *
 */
public class WorkflowUtils {

	/**
	 * 获取业务实体名，例："Leave:1" 返回 "Leave"
	 */
	public static String getBusinessName(String businessKey) {
		if (businessKey == null) {
			return null;
		}
		return businessKey.split(":")[0];
	}

	/**
	 * 获取业务id，例："Leave:1" 返回 "1"，无id返回null
	 */
	public static String getBusinessId(String businessKey) {
		// The id is everything after the first colon, so "A:1:2" gives "1:2" and "Leave:" gives
		// "".
		if (businessKey == null || businessKey.indexOf(':') < 0) {
			return null;
		}
		return businessKey.substring(businessKey.indexOf(':') + 1);
	}
}
