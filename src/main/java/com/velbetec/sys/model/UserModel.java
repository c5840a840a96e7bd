/*
 * JPA entity for sys_user with name, job title, organization id and a many-to-many role set joined
 * through sys_user_role; the facades query its roles by role name or code and resolve orgId to an
 * OrgModel.
 */
package com.velbetec.sys.model;

import com.google.common.collect.Sets;

import java.io.Serializable;
import java.util.Set;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.Table;

/**
 * 用户：所属机构及所拥有的角色
 *
 */
@Entity
@Table(name = "sys_user")
public class UserModel implements Serializable {
	private static final long serialVersionUID = 1L;

	private String id;
	private String username;// 姓名
	private String jobtitle;// 职务
	private String orgId;// 所属机构
	/**
	 * Starts as an empty mutable set, so a new user can add roles without a null check; setRoles
	 * replaces the instance.
	 */
	private Set<RoleModel> roles = Sets.newHashSet();

	@Id
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getJobtitle() {
		return jobtitle;
	}

	public void setJobtitle(String jobtitle) {
		this.jobtitle = jobtitle;
	}

	public String getOrgId() {
		return orgId;
	}

	public void setOrgId(String orgId) {
		this.orgId = orgId;
	}

	@ManyToMany
	@JoinTable(name = "sys_user_role")
	public Set<RoleModel> getRoles() {
		return roles;
	}

	public void setRoles(Set<RoleModel> roles) {
		this.roles = roles;
	}
}
