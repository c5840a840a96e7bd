/*
 * Serializable carrier for one approval comment: the task and process instance it belongs to, the
 * approver with name and job title, when it was given, its state and the message text.
 */
package com.velbetec.workflow.model;

import java.io.Serializable;
import java.util.Date;

/**
 * 审批意见
 *
 */
public class CommentModel implements Serializable {
	private static final long serialVersionUID = 1L;

	private String id;
	private String taskId;
	private String taskName;// 任务名称
	private String processinstanceId;
	private String userId;// 审批人Id
	private String userName;// 审批人
	private String jobtitle;// 职务
	/**
	 * A mutable Date; the getter returns the same instance, so changing it changes this comment.
	 */
	private Date time;// 审批时间
	/**
	 * Free text; nothing here checks it against the listed values.
	 */
	private String state;// 状态：流转/驳回/结束/多级回退/待办/未审核
	private String fullmessage;// 意见内容

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getTaskId() {
		return taskId;
	}

	public void setTaskId(String taskId) {
		this.taskId = taskId;
	}

	public String getTaskName() {
		return taskName;
	}

	public void setTaskName(String taskName) {
		this.taskName = taskName;
	}

	public String getProcessinstanceId() {
		return processinstanceId;
	}

	public void setProcessinstanceId(String processinstanceId) {
		this.processinstanceId = processinstanceId;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getJobtitle() {
		return jobtitle;
	}

	public void setJobtitle(String jobtitle) {
		this.jobtitle = jobtitle;
	}

	public Date getTime() {
		return time;
	}

	public void setTime(Date time) {
		this.time = time;
	}

	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}

	public String getFullmessage() {
		return fullmessage;
	}

	public void setFullmessage(String fullmessage) {
		this.fullmessage = fullmessage;
	}
}
