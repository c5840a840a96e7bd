package com.velbetec.workflow.service;

import com.velbetec.workflow.model.CommentModel;
import com.velbetec.workflow.model.ProcessModel;
import com.velbetec.workflow.model.ProcessSearch;
import com.velbetec.workflow.model.Variable;

import java.util.List;
import java.util.Map;

import javax.transaction.SystemException;

import org.activiti.engine.runtime.ProcessInstance;

/**
 * 流程任务业务接口
 *
 */
public interface ActTaskService   {
/**
 * 审批办理
 * @param userId 用户编号
 * @param taskId 任务ID
 * @param activityId 目标节点ID，当前任务经临时流向转到该节点
 * @param variables 流程参数，意见取变量comment
 */
	public void turnTransition(String userId,String taskId ,String activityId,Map<String,Object> variables) throws Exception;
	
	/**
	 * 第一个审批任务完成
	 * @param userId 用户编号，意见的办理人
	 * @param taskId 任务ID
	 * @param variables 流程参数，意见取变量comment
	 * @return 流程实例ID
	 */
	public String completeTask(String userId,String taskId,Map<String,Object> variables) ;
	
	/**
	 * 终止流程/流程被否决
	 * @param userId 用户编号
	 * @param taskId taskId 任务ID
	 * @param var 流程参数，为空时意见为"结束"、yonPass为0
	 */
	public void endProcess(String userId,String taskId,Variable var)throws Exception;	
	
	/**
	 * 获取待办任务列表
	 * @param userId  用户编号
	 * @param processSearch 查询参数bean
	 * @return 待办任务列表，key：rows,total
	 */
	public Map<String, Object> getTodoTasks(String userId, ProcessSearch processSearch);
	/**
	 * 根据Task ID获得对应的流程信息、业务信息及参数
	 * @param taskId 工作流任务Id或流程定义ID
	 * @return ProcessModel 
	 */
	public ProcessModel getProcessModelByTaskId(String taskId);
	/**
	 * 根据ProcessInstance ID获得对应的流程信息、业务信息及参数
	 * @param processInstanceId 工作流实例ID
	 * @return ProcessModel 
	 */
	public ProcessModel getProcessModelByProcessInstanceId(String processInstanceId);
	
	/**
	 * 获取查询流程列表
	 * @param userId 用户编号
	 * @param processSearch 查询参数bean
	 * @return 流程列表，key：rows,total
	 */
	public Map<String, Object> getSearchedTasks(String userId,ProcessSearch processSearch);
	
	/**
	 * 根据流程定义key启动流程实例，发起人取引擎的当前认证用户
	 * @param processKey 流程定义key
	 * @param businessKey 业务Id，格式 实体名:id
	 * @param variables 流程参数
	 * @return 流程对象
	 */
	public ProcessInstance startWorkflow(String processKey, String businessKey,Map<String,Object> variables);

	/**
	 * 完成第一个任务(发起流程时)
	 * @param processInstanceId 流程实例编号
	 * @param userId 用户编号，完成该实例中指派给他的任务
	 * @param variables 流程参数
	 */
	public void completeFirstTask(String processInstanceId, String userId,
			 Map<String, Object> variables);	
	
	/**
	 * 由流程监听器或主流程类调用，设置下一节点办理人
	 * @param taskId 当前任务Id
	 * @return 下一节点办理人 
	 * @throws SystemException 
	 */
	public String setNextAssign(String taskId) throws SystemException;
	
	/**
	 * 获取审批意见
	 * @param taskId 任务id
	 * @return 审批意见列表
	 */
	public List<CommentModel> getComments(String taskId);
	/**
	 * 获取审批意见
	 * @param processInstanceId 工作流实例id
	 * @return 审批意见列表
	 */
	public List<CommentModel> getCommentsByProcessInstanceId(String processInstanceId);	
	
	/**
	 * 业务消息处理
	 * @param cm 审批意见实例，设置其状态及意见内容
	 * @param fullMessage 保存的意见，格式 状态_内容（0驳回，1流转，2结束，3多级回退）
	 */
	public void processMessage(CommentModel cm,String fullMessage);
	/**
	 * 根据task ID取得流程任务的按钮列表
	 * @param taskId 任务id
	 * @return 按钮列表，map key：usertask1 value:usertask1 
	 */
	public Map<String, Object> getProcessBtns(String taskId);
	/**
	 * 获取查询流程列表
	 * @param userId 用户编号
	 * @param processSearch 查询参数bean
	 * @param page 页码，从1开始，为空时不分页
	 * @param rows 分页尺寸
	 * @return Map<String, Object>，key：rows,total
	 */
	public Map<String, Object> getSearchedTasks(String userId,
			ProcessSearch processSearch, Integer page, Integer rows);
	/**
	 * 获取待办任务列表
	 * @param userId 用户编号
	 * @param processSearch 查询参数bean
	 * @param pageNumber 起始页码
	 * @param pageSize 分页尺寸
	 * @return Map<String, Object>，key：rows,total
	 */
	public Map<String, Object> getTodoTasks(String userId,
			ProcessSearch processSearch, Integer pageNumber, Integer pageSize);
	
	
	/**
	 * Declares SystemException like setNextAssign, so callers must catch or declare it.
	 * @param lastAssignId 上一环节办理人，取其审批链(wfl_user)
	 * @param roleNameStr 下一环节角色名称
	 * @return 办理人id串，逗号分割
	 */
	public String getAssignOrCandidateUserId(String lastAssignId,String roleNameStr)throws SystemException;
	
	/**
	 * 根据办理人获取流程变量
	 * @param assignId 办理人id
	 * @return 属于重点机构时含admOrg=1
	 */
	public Map<String, Object> getFlowVariables(String assignId);	
	
	/***
	 * 撤销流程实例
	 * @param userId 用户编号
	 * @param processInstanceId 流程实例
	 */	
	public void cancelProcess(String userId,String processInstanceId);
	

	/***	 
	 * 判断流程实例是否可撤销
	 * @param userId 用户编号
	 * @param processInstanceId 流程实例
	 * @return boolean true:可以撤销
	 */
	public boolean canBeCanceled(String userId,String processInstanceId);	
	
	/**
	 * 根据具体的角色名称获取对应的所有人
	 * @param roleName
	 * @return 用户id串
	 */	
	public String getOwnerByRoleName(String roleName);	
	
	/***
	 * 设置业务数据流程实例Id
	 * @param proKey 流程实例
	 */
	public void setBizProInsId(String proKey, String proInsId);	
	
	/**
	 * Same signature as ProcessModelService.getOrignalAssign.
	 * @param taskKey 任务节点key
	 * @param processIntsanceId 流程实例Id
	 * @return 该节点在流程实例中最早的办理人
	 */
	public String getOrignalAssign(String taskKey,String processIntsanceId);
	
	/***
	 * 根据任务节点Id删除流程实例及业务数据
	 * @param taskId 任务Id
	 * @param reason 删除原因
	 */	
	public void deleteProcessByTaskId(String taskId,String reason)throws Exception;	
	
	/**
	 * 根据流程实例Id删除流程实例
	 * @param processInstanceId 流程实例Id
	 * @param cancel 删除原因
	 */
	public void deleteProcessByProcessInsatanceId(String processInstanceId,String cancel)throws Exception;	
	
	/**
	 * 在最新版本的流程定义中查找用户拥有其角色的节点，该节点未执行过时，将当前任务转向该节点
	 * @param proDefKey 流程定义key
	 * @param processInstanceId 流程实例Id
	 * @param userId 当前用户
	 * @param variables 流程参数
	 */
	public void autoComplete(String proDefKey,String processInstanceId,String userId,Map<String, Object> variables)throws Exception;	
	
	/**
	 * 根据流程实例id，获取流程执行过程中，所有活动节点的参数
	 * @param processInstanceId 流程实例id
	 * @return 输出格式["curActTask" : "v1;v2","curActTask1":"v3"]
	 */	
	public Map<String, Object> getWorkFlowTrace(String processInstanceId);
	
	
}
