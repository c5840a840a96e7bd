/*
 * Serves user, role and organization lookups for other modules through JPQL and EntityManager
 * finds. The users found by role name back hasRole, findUserIdsByRoleName and the fallback in
 * getWorkFlowExecutor, which first tries the approval-chain record from WlfUserDao. getOrg
 * resolves a user's orgId for the key-organization check and the leader lookup.
 */
package com.velbetec.sys.api.impl;

import com.velbetec.sys.api.UserFacade;
import com.velbetec.sys.model.OrgModel;
import com.velbetec.sys.model.UserModel;
import com.velbetec.util.StringUtils;
import com.velbetec.workflow.dao.WlfUserDao;
import com.velbetec.workflow.entity.WlfUser;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Set;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class UserFacadeImpl implements UserFacade {

	@PersistenceContext
	private EntityManager em;

	@Autowired
	private WlfUserDao wlfUserDao;

	public UserModel findUserModelById(String id) {
		// Blank ids return null without touching the EntityManager.
		if (StringUtils.isNotValid(id)) {
			return null;
		}
		return em.find(UserModel.class, id);
	}

	public List<UserModel> findUserModelByIds(String ids) {
		Set<String> idSet = StringUtils.sqlStrsToSet(ids);
		if (idSet.size() == 0) {
			return Lists.newArrayList();
		}
		return em.createQuery("select u from UserModel u where u.id in (:ids)", UserModel.class)
				.setParameter("ids", idSet).getResultList();
	}

	public Set<UserModel> getUsersByRoleCode(String roleCode) {
		return Sets.newHashSet(em.createQuery("select u from UserModel u join u.roles r where r.code=:code", UserModel.class)
				.setParameter("code", roleCode).getResultList());
	}

	/**
	 * Example: username abc becomes the pattern %abc%, which matches any name that contains it.
	 */
	public Set<String> getUserIdsByFilter(UserModel filter) {
		return Sets.newHashSet(em.createQuery("select u.id from UserModel u where u.username like :name", String.class)
				.setParameter("name", "%" + filter.getUsername() + "%").getResultList());
	}

	public boolean hasRole(String userId, String roleName) {
		// An unknown role name gives an empty id set, and so false.
		return getUserIdsByRoleName(roleName).contains(userId);
	}

	public String findUserIdsByRoleName(String roleName) {
		return StringUtils.setToSqlStrs(getUserIdsByRoleName(roleName));
	}

	public boolean isBelongToAdmOrg(String userId) {
		OrgModel org = getOrg(userId);
		// Only keyOrg equal to 1 counts; null, 0, a missing user or a missing organization all
		// give false.
		return org != null && Integer.valueOf(1).equals(org.getKeyOrg());
	}

	public String getAdmOrgLeaderId(String userId) {
		OrgModel org = getOrg(userId);
		return org == null ? null : org.getLeaderId();
	}

	public String getWorkFlowExecutor(String assignId, String roleName) {
		// 审批链上指定了该角色的办理人时，直接返回
		WlfUser wlfUser = wlfUserDao.getWlfUser(assignId);
		// The chain entry is used only when it exists and the role name is one of the mapped
		// names; any other name leaves executor null and falls through.
		if (wlfUser != null && roleName != null) {
			String executor = null;
			if ("直属上级".equals(roleName)) {
				executor = wlfUser.getDirectSuperiorId();
			} else if ("部门领导".equals(roleName) || "主管领导".equals(roleName)) {
				executor = wlfUser.getDepLeaderId();
			} else if ("人力资源管理部负责人".equals(roleName)) {
				executor = wlfUser.getHrManagerId();
			} else if ("财务部负责人".equals(roleName)) {
				executor = wlfUser.getFinManagerId();
			} else if ("总经理".equals(roleName)) {
				executor = wlfUser.getGeneralManagerId();
			}
			// A blank id on the chain counts as unset.
			if (StringUtils.isValid(executor)) {
				return executor;
			}
		}
		// 否则取拥有该角色的所有用户
		String ids = findUserIdsByRoleName(roleName);
		// Example: no chain match and no role holders give an empty joined string, which is
		// returned as null.
		return StringUtils.isValid(ids) ? ids : null;
	}

	private Set<String> getUserIdsByRoleName(String roleName) {
		return Sets.newHashSet(em.createQuery("select u.id from UserModel u join u.roles r where r.name=:name", String.class)
				.setParameter("name", roleName).getResultList());
	}

	/**
	 * Null for a missing user or a blank orgId; otherwise a lookup by primary key, which may
	 * itself find nothing.
	 */
	private OrgModel getOrg(String userId) {
		UserModel user = findUserModelById(userId);
		if (user == null || StringUtils.isNotValid(user.getOrgId())) {
			return null;
		}
		return em.find(OrgModel.class, user.getOrgId());
	}
}
