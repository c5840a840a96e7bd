/*
 * Serializable status of one process-definition activity for tracing: its id and name plus three
 * 1/0 flags for current, already executed, and not a user task.
 */
package com.velbetec.workflow.model;

import java.io.Serializable;

/**
 * 流程节点跟踪信息，标志位 1-是 0-否
 *
 */
public class TraceModel implements Serializable {
	private static final long serialVersionUID = 1L;

	private String activityId;
	private String activityName;
	/**
	 * The flags are int, so an activity that is never marked reads 0 (no) for each; nothing limits
	 * them to 0 or 1.
	 */
	private int isCurrentActiviti;// 是否当前节点
	private int isHistoricActiviti;// 是否已执行
	private int isInValideActiviti;// 是否非用户任务节点

	public String getActivityId() {
		return activityId;
	}

	public void setActivityId(String activityId) {
		this.activityId = activityId;
	}

	public String getActivityName() {
		return activityName;
	}

	public void setActivityName(String activityName) {
		this.activityName = activityName;
	}

	public int getIsCurrentActiviti() {
		return isCurrentActiviti;
	}

	public void setIsCurrentActiviti(int isCurrentActiviti) {
		this.isCurrentActiviti = isCurrentActiviti;
	}

	public int getIsHistoricActiviti() {
		return isHistoricActiviti;
	}

	public void setIsHistoricActiviti(int isHistoricActiviti) {
		this.isHistoricActiviti = isHistoricActiviti;
	}

	public int getIsInValideActiviti() {
		return isInValideActiviti;
	}

	public void setIsInValideActiviti(int isInValideActiviti) {
		this.isInValideActiviti = isInValideActiviti;
	}
}
