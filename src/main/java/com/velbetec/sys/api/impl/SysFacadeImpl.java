/*
 * Resolves a comma-separated list of role ids to the set of their role codes with one JPQL query
 * over RoleModel.
 */
package com.velbetec.sys.api.impl;

import com.velbetec.sys.api.SysFacade;
import com.velbetec.util.StringUtils;
import com.google.common.collect.Sets;

import java.util.Set;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.springframework.stereotype.Service;

@Service
public class SysFacadeImpl implements SysFacade {

	@PersistenceContext
	private EntityManager em;

	public Set<String> getRoleCodesByRoleIds(String roleIds) {
		Set<String> ids = StringUtils.sqlStrsToSet(roleIds);
		// Empty or blank input returns an empty set without a query, since an empty in-list is not
		// valid; duplicate codes collapse in the set.
		if (ids.size() == 0) {
			return Sets.newHashSet();
		}
		return Sets.newHashSet(em.createQuery("select r.code from RoleModel r where r.id in (:ids)", String.class)
				.setParameter("ids", ids).getResultList());
	}
}
