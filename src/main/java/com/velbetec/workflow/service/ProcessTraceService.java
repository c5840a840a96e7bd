package com.velbetec.workflow.service;

import com.velbetec.workflow.model.TraceModel;

import java.util.List;
import java.util.Map;

import org.activiti.engine.delegate.Expression;
import org.activiti.engine.impl.pvm.process.ActivityImpl;
import org.activiti.engine.impl.task.TaskDefinition;
import org.activiti.engine.runtime.ProcessInstance;
import org.activiti.engine.task.Comment;
import org.activiti.engine.task.Task;

/**
 * 流程跟踪业务接口：流程定义节点导航、任务执行人、审批意见及流程跟踪
 *
 */
public interface ProcessTraceService {

	/**
	 * 根据流程实例Id获取业务键(流程结束后也可获取)
	 * @param processInstanceId 流程实例Id
	 * @return 业务键，无则返回null
	 */
	public String getBusinissKeyByProInstId(String processInstanceId);

	/**
	 * 根据任务Id获取业务键(任务完成后也可获取)
	 * @param taskId 任务Id
	 * @return 业务键，无则返回null
	 */
	public String getBusinissKeyByTaskId(String taskId);

	/**
	 * 根据任务定义及流程实例变量获取任务执行人
	 * @param processInstanceId 流程实例Id
	 * @param taskDefinition 任务定义，可为null
	 * @return key:assign 指定办理人，candidate 候选办理人，未设置时为空串
	 */
	public Map<String, Object> getTaskExecutors(String processInstanceId, TaskDefinition taskDefinition);

	/**
	 * 获取表达式中的变量名，例："${applyUserId}" 返回 "applyUserId"，普通文本返回其本身
	 * @param expression 表达式
	 * @return 变量名，表达式为null时返回null
	 */
	public String getExpressionVar(Expression expression);

	/**
	 * 获取任务的下一个用户任务定义(经过网关时按流程变量判断条件)
	 * @param taskId 任务Id
	 * @return 下一任务定义，下一节点为结束节点时返回null
	 */
	public TaskDefinition nextTaskDef(String taskId);

	/**
	 * 获取流程实例所属流程定义中指定key的用户任务定义
	 * @param taskKey 任务定义key
	 * @param processInstanceId 流程实例Id
	 * @return 任务定义
	 */
	public TaskDefinition nextTaskDef(String taskKey, String processInstanceId);

	/**
	 * 获取流程实例最近完成的任务定义
	 * @param taskId 当前任务Id
	 * @return 任务定义，无已完成任务时返回null
	 */
	public TaskDefinition lastTaskDef(String taskId);

	/**
	 * 获取流程实例当前任务定义
	 * @param processInstanceId 流程实例Id
	 * @return 任务定义，流程已结束时返回null
	 */
	public TaskDefinition getTaskDefinition(String processInstanceId);

	/**
	 * 获取流程实例当前任务
	 * @param processInstance 流程实例
	 * @return 当前任务
	 */
	public Task getCurrentTaskInfo(ProcessInstance processInstance);

	/**
	 * 根据Id获取流程实例
	 * @param processInstanceId 流程实例Id
	 * @return 流程实例，已结束时返回null
	 */
	public ProcessInstance getProcessInstanceById(String processInstanceId);

	/**
	 * 获取任务的审批意见
	 * @param taskId 任务Id
	 * @return 审批意见列表
	 */
	public List<Comment> getCommentByTaskId(String taskId);

	/**
	 * 获取流程实例的审批意见，最新的在前
	 * @param processInstanceId 流程实例Id
	 * @return 审批意见列表
	 */
	public List<Comment> getCommentsByProcessInstanceId(String processInstanceId);

	/**
	 * 获取任务节点所有流出连线的名称
	 * @param taskId 任务Id
	 * @return 连线名称列表，无名称的连线为空串
	 */
	public List<String> getOutGoingTransNames(String taskId);

	/**
	 * 获取流程定义的所有活动节点
	 * @param processDefinitionId 流程定义Id
	 * @return 活动节点列表
	 */
	public List<ActivityImpl> getAllActivitiImplByProcessDefId(String processDefinitionId);

	/**
	 * 流程跟踪：流程定义的每个节点是否为当前节点、是否已执行、是否非用户任务节点
	 * @param processInstanceId 流程实例Id
	 * @return 节点跟踪信息列表
	 */
	public List<TraceModel> traceProcess(String processInstanceId);
}
