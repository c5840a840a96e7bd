/*
 * Serializable view of one workflow task and its process: the task, its definition and instance,
 * start and end times, the initiator, the next node with its assignee or candidates, and flags for
 * cancelling and finishing. Only the nine-argument constructor fills task and definition fields at
 * once; everything else is set through setters, so fields left unset stay null, 0 or false.
 * Nothing here checks that the fields agree with each other.
 */
package com.velbetec.workflow.model;

import com.velbetec.sys.model.UserModel;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

/**
 * 流程信息：任务、流程定义、流程实例及下一节点办理人
 *
 */
public class ProcessModel implements Serializable {
	private static final long serialVersionUID = 1L;

	private String taskId;
	private String taskName;// 任务名称
	private String taskDefinKey;// 任务定义key
	private String taskAsign;// 任务办理人
	/**
	 * Kept as a String, not a Date like startTime and endTime, in whatever format the caller
	 * supplies.
	 */
	private String taskCreateTime;// 任务创建时间
	private String proDefId;// 流程定义Id
	private String proDefKey;// 流程定义key
	/**
	 * An int, so an unset version reads as 0 rather than null.
	 */
	private int proDefVersion;// 流程定义版本
	private String proInstanceId;// 流程实例Id
	private String processName;// 流程名称
	private boolean suspended;// 是否挂起
	private Date startTime;
	private Date endTime;
	/**
	 * initator, assign and candidators hold UserModel entities; the getters return the same
	 * instances and list, so changes made through them affect this model.
	 */
	private UserModel initator;// 发起人
	private String nextTaskName;// 下一节点名称
	/**
	 * nextAssign holds only the id while assign holds the user; nothing keeps the two in step.
	 */
	private String nextAssign;// 下一节点办理人Id
	private UserModel assign;// 下一节点办理人
	private List<UserModel> candidators;// 下一节点候选办理人
	/**
	 * These are primitives, so an instance that is never filled in reports false for each.
	 */
	private boolean cancelAble;// 是否可撤销
	private boolean canceled;// 是否已撤销
	private boolean finished;// 是否已结束

	/**
	 * Leaves every field at its default: null, 0 for proDefVersion and false for the flags.
	 */
	public ProcessModel() {
		super();
	}

	/**
	 * The parameter order differs from the field order: taskCreateTime comes before taskAsign, and
	 * taskDefinKey before taskName. proDefKey, processName, the times, the initiator and the
	 * next-node fields are not set here.
	 */
	public ProcessModel(String taskId, String taskCreateTime, String taskAsign, String taskDefinKey, String taskName,
			String proDefId, int proDefVersion, String proInstanceId, boolean suspended) {
		super();
		this.taskId = taskId;
		this.taskCreateTime = taskCreateTime;
		this.taskAsign = taskAsign;
		this.taskDefinKey = taskDefinKey;
		this.taskName = taskName;
		this.proDefId = proDefId;
		this.proDefVersion = proDefVersion;
		this.proInstanceId = proInstanceId;
		this.suspended = suspended;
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

	public String getTaskDefinKey() {
		return taskDefinKey;
	}

	public void setTaskDefinKey(String taskDefinKey) {
		this.taskDefinKey = taskDefinKey;
	}

	public String getTaskAsign() {
		return taskAsign;
	}

	public void setTaskAsign(String taskAsign) {
		this.taskAsign = taskAsign;
	}

	public String getTaskCreateTime() {
		return taskCreateTime;
	}

	public void setTaskCreateTime(String taskCreateTime) {
		this.taskCreateTime = taskCreateTime;
	}

	public String getProDefId() {
		return proDefId;
	}

	public void setProDefId(String proDefId) {
		this.proDefId = proDefId;
	}

	public String getProDefKey() {
		return proDefKey;
	}

	public void setProDefKey(String proDefKey) {
		this.proDefKey = proDefKey;
	}

	public int getProDefVersion() {
		return proDefVersion;
	}

	public void setProDefVersion(int proDefVersion) {
		this.proDefVersion = proDefVersion;
	}

	public String getProInstanceId() {
		return proInstanceId;
	}

	public void setProInstanceId(String proInstanceId) {
		this.proInstanceId = proInstanceId;
	}

	public String getProcessName() {
		return processName;
	}

	public void setProcessName(String processName) {
		this.processName = processName;
	}

	public boolean isSuspended() {
		return suspended;
	}

	public void setSuspended(boolean suspended) {
		this.suspended = suspended;
	}

	public Date getStartTime() {
		return startTime;
	}

	public void setStartTime(Date startTime) {
		this.startTime = startTime;
	}

	public Date getEndTime() {
		return endTime;
	}

	public void setEndTime(Date endTime) {
		this.endTime = endTime;
	}

	public UserModel getInitator() {
		return initator;
	}

	public void setInitator(UserModel initator) {
		this.initator = initator;
	}

	public String getNextTaskName() {
		return nextTaskName;
	}

	public void setNextTaskName(String nextTaskName) {
		this.nextTaskName = nextTaskName;
	}

	public String getNextAssign() {
		return nextAssign;
	}

	public void setNextAssign(String nextAssign) {
		this.nextAssign = nextAssign;
	}

	public UserModel getAssign() {
		return assign;
	}

	public void setAssign(UserModel assign) {
		this.assign = assign;
	}

	public List<UserModel> getCandidators() {
		return candidators;
	}

	public void setCandidators(List<UserModel> candidators) {
		this.candidators = candidators;
	}

	public boolean isCancelAble() {
		return cancelAble;
	}

	public void setCancelAble(boolean cancelAble) {
		this.cancelAble = cancelAble;
	}

	public boolean isCanceled() {
		return canceled;
	}

	public void setCanceled(boolean canceled) {
		this.canceled = canceled;
	}

	public boolean isFinished() {
		return finished;
	}

	public void setFinished(boolean finished) {
		this.finished = finished;
	}
}
