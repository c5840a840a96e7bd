/*
 * JPA entity for sys_role; UserFacadeImpl matches users by a role's name, while SysFacadeImpl and
 * getUsersByRoleCode look roles up by code.
 */
package com.velbetec.sys.model;

import java.io.Serializable;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * 角色：code用于权限判断，name即流程节点documentation中的角色名称
 *
 */
@Entity
@Table(name = "sys_role")
public class RoleModel implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Assigned by the caller, since no generator is declared.
	 */
	private String id;
	private String code;
	private String name;

	@Id
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
