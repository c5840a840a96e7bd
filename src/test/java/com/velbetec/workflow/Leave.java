/*
 * JPA entity for table test_leave, the business record behind a leave process instance; tests read
 * processInstanceId, yonPass, finished and del back after workflow calls, and new objects start
 * with finished and del at 0.
 */
package com.velbetec.workflow;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * 调用方的业务实体(请假单)，业务键为 "Leave:id"
 *
 */
@Entity
@Table(name = "test_leave")
public class Leave {

	private String id;
	private String processInstanceId;
	private Integer yonPass;
	private Integer finished = 0;
	private Integer del = 0;

	@Id
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getProcessInstanceId() {
		return processInstanceId;
	}

	public void setProcessInstanceId(String processInstanceId) {
		this.processInstanceId = processInstanceId;
	}

	public Integer getYonPass() {
		return yonPass;
	}

	public void setYonPass(Integer yonPass) {
		this.yonPass = yonPass;
	}

	public Integer getFinished() {
		return finished;
	}

	public void setFinished(Integer finished) {
		this.finished = finished;
	}

	public Integer getDel() {
		return del;
	}

	public void setDel(Integer del) {
		this.del = del;
	}
}
