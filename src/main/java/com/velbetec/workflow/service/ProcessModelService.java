package com.velbetec.workflow.service;

import com.velbetec.workflow.entity.WlfInfo;
import com.velbetec.workflow.entity.WlfUser;

import java.util.Set;

/**
 * 流程模型及发起权限业务接口
 */
public interface ProcessModelService {

	/**
	 * 更新流程定义名称
	 * @param proDefId 流程定义ID
	 * @param name 流程定义名称
	 */
	public void updateProcessName(String proDefId, String name);
	
	/**
	 * 根据流程分类集合获取流程模型
	 * @param set 流程分类集合
	 * @return 流程模型id集合
	 */	
	public Set<String> getProcessIdsByCategorys(Set<String> set);	
	
	/**
	 * 根据用户Id，获取所属机构、和所属上级ID
	 * @param userId 用户Id
	 * @return WlfUser对象
	 */
	public WlfUser getWlfUser(String userId);
	
	/**
	 * 返回所有可发起流程的角色ID,逗号分割
	 * @param proDefKey 流程模型定义key
	 * @return 角色id集合
	 */
	public String findStartRoleIdsByKey(String proDefKey);
	
	/**
	 * 保存可发起流程的角色IDs，逗号分割
	 * @param proDefKey 流程模型定义Key	
	 * @param roleIds 角色ids以逗号分割
	 */
	public void saveWlfInfo(String proDefKey, String roleIds);
	
	/**
	 * 根据角色ID获取角色Code
	 * @param roleIds 角色ids
	 * @return 角色Code集合
	 */
	public Set<String> getInitatorRoleCodesByIds(String roleIds);	
	
	/**
	 * 根据流程模型Id，获取发起角色Code
	 * @param proDefKey 流程模型Id
	 * @return 格式id1,id2...未找到返回空串
	 */
	public String getInitatorRoleCodesByProDefKey(String proDefKey);
	
	/**
	 * 根据流程模型Id，获取流程信息
	 * @param proDefKey 流程模型Id
	 * @return WlfInfo 未找到返回null
	 */	
	public WlfInfo getWlfInfoByProDefKey(String proDefKey);

	/**
	 * Overload taking the whole entity rather than key and role ids, and returning a WlfInfo.
	 */
	public WlfInfo saveWlfInfo(WlfInfo info);
	
	/**
	 * 根据流程实例Id删除业务数据(设置del=1)
	 * @param processInstanceId 流程实例Id
	 */
	public void deleteBusinessData(String processInstanceId);
	
	/**
	 * 设置业务数据的流程状态标志
	 * @param pass 审批状态
	 * @param proInstanceId 流程实例Id
	 */
	public void setYonPassState(Integer pass,String proInstanceId);
	
	/***
	 * 设置业务数据流程实例Id
	 * @param businessKey 业务Id，格式 实体名:id
	 * @param proInsId 流程实例Id
	 */
	public void setBizProcessInstanceId(String businessKey, String proInsId);
	
	/**
	 * Same signature as ActTaskService.getOrignalAssign.
	 * @param taskKey 任务节点key
	 * @param processIntsanceId 流程实例Id
	 * @return 该节点在流程实例中最早的办理人
	 */
	public String getOrignalAssign(String taskKey,String processIntsanceId);
	
	/**
	 * 根据任务Id删除业务数据(设置del=1,finished=1)
	 * @param taskId 任务Id
	 */
	public void deleteBusinessDataByTask(String taskId);
	/***
	 * 更新终审时间/流程结束时间/ 流程结束标志(no = 0)
	 * @param taskId 任务Id
	 */
	public void updateFinishStatus(String taskId);
	
	
}
