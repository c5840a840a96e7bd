/*
 * Serializable set of filters for process searches: definition keys, category, initiator,
 * assignment and finish state, processor scope, a time range and a view-all flag. It has no logic
 * of its own. The int fields default to 0, while the Integer filters stay null when unset, so
 * callers can tell an absent filter from 0.
 */
package com.velbetec.workflow.model;

import java.io.Serializable;
import java.util.Date;

/**
 * 流程查询参数
 *
 */
public class ProcessSearch implements Serializable {
	private static final long serialVersionUID = 1L;

	/** 只查询指定给本人的任务 */
	public static final int ASSIGNED = 1;

	/**
	 * Comma-separated, the form that StringUtils.sqlStrsToSet splits into a set.
	 */
	private String processKey;// 流程定义key，多个以逗号分割
	private String category;// 流程分类
	private String initiatorId;// 发起人Id
	private String initiatorName;// 发起人姓名
	/**
	 * ASSIGNED (1) is the value that marks the assigned-only case.
	 */
	private Integer isAssigned;// 是否指定办理人
	private Integer isFinished;// 是否结束 1-已结束 0-进行中
	/**
	 * Defaults to 0, meaning all related processes, when it is not set.
	 */
	private int processorType;// 0-相关的全部 1-发起 2-参与 3-不限用户
	private Date startTime;
	private Date endTime;
	private int viewAll;

	public String getProcessKey() {
		return processKey;
	}

	public void setProcessKey(String processKey) {
		this.processKey = processKey;
	}

	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public String getInitiatorId() {
		return initiatorId;
	}

	public void setInitiatorId(String initiatorId) {
		this.initiatorId = initiatorId;
	}

	public String getInitiatorName() {
		return initiatorName;
	}

	public void setInitiatorName(String initiatorName) {
		this.initiatorName = initiatorName;
	}

	public Integer getIsAssigned() {
		return isAssigned;
	}

	public void setIsAssigned(Integer isAssigned) {
		this.isAssigned = isAssigned;
	}

	public Integer getIsFinished() {
		return isFinished;
	}

	public void setIsFinished(Integer isFinished) {
		this.isFinished = isFinished;
	}

	public int getProcessorType() {
		return processorType;
	}

	public void setProcessorType(int processorType) {
		this.processorType = processorType;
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

	public int getViewAll() {
		return viewAll;
	}

	public void setViewAll(int viewAll) {
		this.viewAll = viewAll;
	}
}
