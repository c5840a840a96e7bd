/*
 * JPA entity in wfl_info that ties a process definition key to the roles allowed to start it, with
 * the role ids and role codes kept as comma-separated strings, plus form width and height.
 * ProcessModelDao reads these rows by key where del is 0.
 */
package com.velbetec.workflow.entity;

import com.velbetec.sys.model.BaseEntity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;

@Entity
@Table(name="wfl_info")
public class WlfInfo extends BaseEntity {
	private static final long serialVersionUID = 1L;
	private String proDefKey;
	private String initatorRoleIds;
	private String initatorRoleCodes;	
	private Integer formWidth;
	private Integer formHeight;	
	
	public void setFormHeight(Integer formHeight) {
		this.formHeight = formHeight;
	}

	public Integer getFormHeight() {
		return formHeight;
	}

	public void setFormWidth(Integer formWidth) {
		this.formWidth = formWidth;
	}

	public Integer getFormWidth() {
		return formWidth;
	}

	public void setProDefKey(String proDefKey) {
		this.proDefKey = proDefKey;
	}

	public String getProDefKey() {
		return proDefKey;
	}

	public void setInitatorRoleIds(String initatorRoleIds) {
		this.initatorRoleIds = initatorRoleIds;
	}

	/**
	 * A text column lets the role list grow past the length of a default varchar.
	 */
	@Column( columnDefinition="text" )
	public String getInitatorRoleIds() {
		return initatorRoleIds;
	}
	
	public void setInitatorRoleCodes(String initatorRoleCodes) {
		this.initatorRoleCodes = initatorRoleCodes;
	}
	@Column( columnDefinition="text" )
	public String getInitatorRoleCodes() {
		return initatorRoleCodes;
	}
		
	public WlfInfo() {
		super();
	}

	/**
	 * This constructor leaves the role codes and the form sizes null.
	 */
	public WlfInfo(String proDefKey,String initatorRoleIds) {
		super();
		this.proDefKey=proDefKey;
		this.initatorRoleIds=initatorRoleIds;
	}
	
	
}
