/*
 * Repository for wfl_user rows; getWlfUser matches on userId alone and returns a single entity.
 */
package com.velbetec.workflow.dao;

import com.velbetec.base.persistance.BaseDao;
import com.velbetec.workflow.entity.WlfUser;

import org.springframework.data.jpa.repository.Query;
import org.springframework.stereotype.Repository;

@Repository
public interface WlfUserDao extends BaseDao<WlfUser, String> {
	
	@Query("select t from WlfUser t where t.userId=?1")
	public WlfUser getWlfUser(String userId);
}
