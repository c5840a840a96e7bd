/*
 * Spring Data repository for the wfl_category tree: JPQL queries follow the parent link and
 * soft-delete by setting del to 1, while native SQL queries read category codes by level or by
 * parent id. Deletes are update statements, so the rows stay in the table and only the del flag
 * changes.
 */
package com.velbetec.workflow.dao;

import com.velbetec.base.persistance.BaseDao;
import com.velbetec.workflow.entity.FlowCategory;

import java.util.List;
import java.util.Set;

import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.stereotype.Repository;

/**
 * 流程分类 
 *
 */
@Repository
public interface FlowCategoryDao extends BaseDao<FlowCategory, String> {

	/**
	 * Matches rows that have no parent whatever their del value, and returns a single entity
	 * rather than a list.
	 */
	@Query("select t from FlowCategory t where t.parent is null")
	public FlowCategory findRootCategory();

	@Query("select t from FlowCategory t where t.del=0 and t.parent.id=?1")
	public List<FlowCategory> findByParentId(String parentId);

	@Modifying
	@Query("update FlowCategory t set t.del=1 where t.id=?1")
	int deleteById(String id);

	@Modifying
	@Query("update FlowCategory t set t.del=1 where t.id in (?1)")
	int deleteByIds(Set<String> ids);	
	

	/**
	 * The native queries do not filter on del, so codes of soft-deleted categories are returned
	 * too.
	 */
	@Query(value = "select t.code from wfl_category t where t.level=?1", nativeQuery = true)
	public List<String> getCodesInSameLevel(Integer level);
	

	@Query(value = "select t.code from wfl_category t where t.level=?1 and t.parent_id=?2", nativeQuery = true)
	public List<String> getCodesByLevelAndPid(Integer level,String parent_id);	

	@Query(value = "select t.code from wfl_category t where t.parent_id=?1", nativeQuery = true)
	public List<String> getCodesInSameLevel(String parent_id);	
	
}
