/*
 * JPA entity in wfl_user that maps a user id to the ids of the people above that user: direct
 * superior, department leader, HR head, finance head and general manager. WlfUserDao finds a row
 * by userId, and the task service docs say the next assignee is picked from this approval chain.
 */
package com.velbetec.workflow.entity;

import com.velbetec.sys.model.BaseEntity;

import javax.persistence.Entity;
import javax.persistence.Table;

@Entity
@Table(name="wfl_user")
public class WlfUser extends BaseEntity {
	private static final long serialVersionUID = 1L;
	
	/**
	 * Holds the id as a plain string rather than a relation, so JPA neither loads nor checks the
	 * referenced user.
	 */
	private String userId;
	private String directSuperiorId;//直属上级
	private String depLeaderId;//主管领导/部门领导
	private String hrManagerId;//人力资源管理部负责人
	private String finManagerId;//财务部负责人
	private String generalManagerId;//总经理	
	
	public String getUserId() {
		return userId;
	}
	public void setUserId(String userId) {
		this.userId = userId;
	}
	public String getDirectSuperiorId() {
		return directSuperiorId;
	}
	public void setDirectSuperiorId(String directSuperiorId) {
		this.directSuperiorId = directSuperiorId;
	}
	public String getDepLeaderId() {
		return depLeaderId;
	}
	public void setDepLeaderId(String depLeaderId) {
		this.depLeaderId = depLeaderId;
	}
	public String getHrManagerId() {
		return hrManagerId;
	}
	public void setHrManagerId(String hrManagerId) {
		this.hrManagerId = hrManagerId;
	}
	public String getFinManagerId() {
		return finManagerId;
	}
	public void setFinManagerId(String finManagerId) {
		this.finManagerId = finManagerId;
	}
	public String getGeneralManagerId() {
		return generalManagerId;
	}
	public void setGeneralManagerId(String generalManagerId) {
		this.generalManagerId = generalManagerId;
	}
	
	
}
