package com.velbetec.workflow.service;

import com.velbetec.workflow.entity.FlowCategory;

import java.util.List;
import java.util.Set;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.jpa.domain.Specification;

/**
 * 流程分类业务接口
 *
 */
public interface FlowCategoryService {
	/**
	 * 根据种类ID获取分类树形结构
	 * @param categoryId 分类ID
	 * @param level 层级
	 * @return json字符串
	 */
	public String getCategoryTreeJson(String categoryId,Integer level);
	/**
	 * 根据种类ID获取分类树对象集合
	 * @param categoryId 分类ID
	 * @return 分类树对象集合
	 */
	public List<FlowCategory> getCategoryTee(String categoryId);
	/**
	 * 根据Id查询分类对象
	 * @param id 分类Id
	 * @return 分类对象
	 */
	public FlowCategory findById(String id);
	/**
	 * 添加种类
	 * @param category 种类
	 * @return 种类对象
	 */
	public FlowCategory addCategory(FlowCategory category);	
	/**
	 * 修改种类
	 * @param category 种类
	 * @return 种类对象
	 */
	public FlowCategory updateCategory(FlowCategory category);
	/**
	 * 根据id删除单个种类对象
	 * @param id 种类Id
	 * @return 删除的数目
	 */
	public int delete(String id);
	/**
	 * 根据id批量删除种类对象
	 * @param ids 多个种类Id用逗号分开
	 * @return 删除的数目
	 */
	public int batchDelete(String ids);
	/**
	 * Paged query. The Specification sets the filter and the PageRequest sets page and size.
	 */
	public Page<FlowCategory> findByFilter(
			Specification<FlowCategory> specification, PageRequest page);
	
	/**
	 * Counterpart of addRootCategory, which initializes the root.
	 */
	public FlowCategory findRootCategory();
	/**
	 * 初始化ROOT目录
	 */
	public void addRootCategory();
	
	/**
	 * 获取节点Id和子节点ID集合
	 * @param categoryId 节点ID
	 * @return 节点及子节点ID集合
	 */
	public Set<String> getCategoryIdWithChildren(String categoryId);
}
