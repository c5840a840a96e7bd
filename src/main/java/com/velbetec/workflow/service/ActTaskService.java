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
 * @param taskId 任务ID
 * @param message 意见内容
 * @param param 控制参数 0 正常，1退回发起人，2退回发起人，且节点不能回删
 * @param vars 流程参数
 */
	public void turnTransition(String taskId ,String message,String param,Map<String,Object> vars) throws Exception;
	
	/**
	 * 第一个审批任务完成
	 * @param taskId 任务ID
	 * @param message 审批意见
	 * @param vars 流程参数
	 * @return 返回下一节点操作人 
	 */
	public String completeTask(String taskId,String message,Map<String,Object> vars) ;
	
	/**
	 * 终止流程/流程被否决
	 * @param taskId taskId 任务ID
	 * @param message 审批意见
	 * @param variable 流程参数*
	 */
	public void endProcess(String taskId,String message,Variable variable)throws Exception;	
	
	/**
	 * 获取待办任务列表
	 * @param userId  用户编号
	 * @param processSearch 查询参数bean
	 * @return 待办任务列表，key：taskList,taskCount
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
	 * @return 流程列表
	 */
	public Map<String, Object> getSearchedTasks(String userId,ProcessSearch processSearch);
	
	/**
	 * 根据流程实例ID启动流程实例
	 * @param proInstanceId 流程模型ID
	 * @param bizId 流程模型名称
	 * @param vars js参数
	 * @return 流程对象
	 */
	public ProcessInstance startWorkflow(String proInstanceId, String bizId,Map<String,Object> vars);

	/**
	 * 完成第一个任务(发起流程时)
	 * @param taskId 任务编号
	 * @param processInstanceId 流程实例编号
	 * @param vars 流程参数
	 */
	public void completeFirstTask(String taskId, String processInstanceId,
			 Map<String, Object> vars);	
	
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
	 * @param model 审批意见实例
	 * @param userId 用户编号
	 */
	public void processMessage(CommentModel model,String userId);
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
	 * @param iDisplayStart 起始位置
	 * @param iDisplaySize 分页尺寸
	 * @return Map<String, Object>
	 */
	public Map<String, Object> getSearchedTasks(String userId,
			ProcessSearch processSearch, Integer iDisplayStart, Integer iDisplaySize);
	/**
	 * 获取待办任务列表
	 * @param userId 用户编号
	 * @param processSearch 查询参数bean
	 * @param pageNumber 起始页码
	 * @param pageSize 分页尺寸
	 * @return Map<String, Object>
	 */
	public Map<String, Object> getTodoTasks(String userId,
			ProcessSearch processSearch, Integer pageNumber, Integer pageSize);
	
	
	/**
	 * Declares SystemException like setNextAssign, so callers must catch or declare it.
	 */
	public String getAssignOrCandidateUserId(String taskId,String processInstanceId)throws SystemException;
	
	/**
	 * Takes only the process instance id, with no task id.
	 */
	public Map<String, Object> getFlowVariables(String processInstanceId);	
	
	/***
	 * 撤销流程实例
	 * @param processInstanceId 流程实例
	 * @param message 消息
	 */	
	public void cancelProcess(String processInstanceId,String message);
	

	/***	 
	 * 判断流程实例是否可撤销
	 * @param processInstanceId 流程实例
	 * @param message
	 * @return boolean true:可以撤销
	 */
	public boolean canBeCanceled(String processInstanceId,String message);	
	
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
	 * Same signature as ProcessModelService.getOrignalAssign: the task id and its process instance
	 * id.
	 */
	public String getOrignalAssign(String taskId,String processInstanceId);
	
	/***
	 * 根据任务节点Id删除流程实例及业务数据
	 * @param taskId 任务Id
	 * @param processInstanceId 流程实例
	 */	
	public void deleteProcessByTaskId(String taskId,String processInstanceId)throws Exception;	
	
	/**
	 * Unlike deleteProcessByTaskId, this takes the user id and no task id. Callers must handle the
	 * checked Exception.
	 */
	public void deleteProcessByProcessInsatanceId(String processInstanceId,String userId)throws Exception;	
	
	/**
	 * 如果当前步骤的任务办理人与下一个任务结点办理人一样，则自动完成
	 * @param taskId 当前taskId 
	 * @param processInstancId 流程实例Id
	 * @param userId 当前用户
	 * @param vars 流程参数
	 */
	public void autoComplete(String taskId,String processInstancId,String userId,Map<String, Object> vars)throws Exception;	
	
	/**
	 * 根据流程实例id，获取流程执行过程中，所有活动节点的参数
	 * @param processInstanceId 流程实例id
	 * @return 输出格式["curActTask" : "v1;v2","curActTask1":"v3"]
	 */	
	public Map<String, Object> getWorkFlowTrace(String processInstanceId);
	
	
}
