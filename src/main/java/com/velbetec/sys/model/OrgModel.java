/*
 * JPA entity for sys_org that records whether an organization is a key one and who leads it;
 * UserFacadeImpl reads both through a user's orgId.
 */
package com.velbetec.sys.model;

import java.io.Serializable;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * 机构：是否重点机构及机构负责人
 *
 */
@Entity
@Table(name = "sys_org")
public class OrgModel implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * The id is assigned by the caller, since no generator is declared.
	 */
	private String id;
	private Integer keyOrg = 0;// 是否重点机构 1-是 0-否
	private String leaderId;// 机构负责人

	@Id
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public Integer getKeyOrg() {
		return keyOrg;
	}

	public void setKeyOrg(Integer keyOrg) {
		this.keyOrg = keyOrg;
	}

	public String getLeaderId() {
		return leaderId;
	}

	public void setLeaderId(String leaderId) {
		this.leaderId = leaderId;
	}
}
