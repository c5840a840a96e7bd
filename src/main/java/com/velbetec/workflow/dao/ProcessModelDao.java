/*
 * Repository for wfl_info rows looked up by process definition key; every query here skips rows
 * whose del is not 0.
 */
package com.velbetec.workflow.dao;

import com.velbetec.base.persistance.BaseDao;
import com.velbetec.workflow.entity.WlfInfo;

import java.util.List;

import org.springframework.data.jpa.repository.Query;
import org.springframework.stereotype.Repository;

/**
 * 流程模型Dao接口
 *
 */
@Repository
public interface ProcessModelDao extends BaseDao<WlfInfo, String>{

	@Query("select initatorRoleIds from WlfInfo d where d.proDefKey=?1 and d.del=0")
	public String getInitatorRoleIdsByKey(String proDefKey);	
	
	@Query("select d from WlfInfo d where d.proDefKey=?1 and d.del=0")
	public List<WlfInfo> finByProDefKey(String proDefKey);	
	
	/**
	 * Uses the same filter as getInitatorRoleIdsByKey but reads the role codes column.
	 */
	@Query("select initatorRoleCodes from WlfInfo d where d.proDefKey=?1 and d.del=0")
	public String getInitatorRoleCodesByKey(String proDefKey);	
	
	
}
