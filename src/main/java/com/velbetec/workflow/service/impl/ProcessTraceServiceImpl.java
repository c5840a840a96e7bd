/*
 * Answers read-only questions about Activiti process instances and their user tasks: business
 * keys, assignee and candidate values resolved from task definitions and process variables, the
 * next or previous task definition, comments, outgoing flow names and a per-activity trace.
 * Definitions come from getProcessDefinition as parsed deployed definitions, and task lookups by
 * Id run as engine commands through managementService. nextTaskDef(taskId) passes the task's
 * activity and execution to nextUserTask, which recurses through gateways and uses conditionHolds
 * to test each flow against the execution's variables. No state is kept beyond the injected engine
 * services.
 */
package com.velbetec.workflow.service.impl;

import com.velbetec.util.StringUtils;
import com.velbetec.workflow.model.TraceModel;
import com.velbetec.workflow.service.ProcessTraceService;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.activiti.engine.HistoryService;
import org.activiti.engine.ManagementService;
import org.activiti.engine.RepositoryService;
import org.activiti.engine.RuntimeService;
import org.activiti.engine.TaskService;
import org.activiti.engine.delegate.Expression;
import org.activiti.engine.history.HistoricActivityInstance;
import org.activiti.engine.history.HistoricProcessInstance;
import org.activiti.engine.history.HistoricTaskInstance;
import org.activiti.engine.impl.Condition;
import org.activiti.engine.impl.RepositoryServiceImpl;
import org.activiti.engine.impl.bpmn.behavior.UserTaskActivityBehavior;
import org.activiti.engine.impl.bpmn.parser.BpmnParse;
import org.activiti.engine.impl.persistence.entity.ExecutionEntity;
import org.activiti.engine.impl.persistence.entity.ProcessDefinitionEntity;
import org.activiti.engine.impl.persistence.entity.TaskEntity;
import org.activiti.engine.impl.pvm.PvmTransition;
import org.activiti.engine.impl.pvm.process.ActivityImpl;
import org.activiti.engine.impl.task.TaskDefinition;
import org.activiti.engine.runtime.ProcessInstance;
import org.activiti.engine.task.Comment;
import org.activiti.engine.task.Task;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 流程跟踪业务实现。任务监听器中新建的任务尚未写入数据库，查询不到，
 * 因此任务和执行实例均按Id在引擎的命令上下文中获取。
 *
 */
@Service
public class ProcessTraceServiceImpl implements ProcessTraceService {

	@Autowired
	private RepositoryService repositoryService;
	@Autowired
	private RuntimeService runtimeService;
	@Autowired
	private TaskService taskService;
	@Autowired
	private HistoryService historyService;
	@Autowired
	private ManagementService managementService;

	/**
	 * Reads history rather than runtime so ended instances still resolve; null when no instance
	 * has this Id.
	 */
	public String getBusinissKeyByProInstId(String processInstanceId) {
		HistoricProcessInstance hpi = historyService.createHistoricProcessInstanceQuery()
				.processInstanceId(processInstanceId).singleResult();
		return hpi == null ? null : hpi.getBusinessKey();
	}

	/**
	 * Two history lookups, task to process instance to business key; null when the task Id is
	 * unknown.
	 */
	public String getBusinissKeyByTaskId(String taskId) {
		HistoricTaskInstance hti = historyService.createHistoricTaskInstanceQuery().taskId(taskId).singleResult();
		return hti == null ? null : getBusinissKeyByProInstId(hti.getProcessInstanceId());
	}

	/**
	 * The map always has keys "assign" and "candidate", both empty strings when taskDefinition is
	 * null.
	 */
	public Map<String, Object> getTaskExecutors(String processInstanceId, TaskDefinition taskDefinition) {
		Map<String, Object> executors = new HashMap<String, Object>();
		executors.put("assign", "");
		executors.put("candidate", "");
		if (taskDefinition == null) {
			return executors;
		}
		Map<String, Object> vars = runtimeService.getVariables(processInstanceId);
		executors.put("assign", readExpression(taskDefinition.getAssigneeExpression(), vars));
		// One expression may name several users; splitting each with sqlStrsToSet into a
		// LinkedHashSet drops duplicates across expressions and keeps first-seen order before
		// setToSqlStrs rejoins them.
		Set<String> candidates = Sets.newLinkedHashSet();
		for (Expression expression : taskDefinition.getCandidateUserIdExpressions()) {
			candidates.addAll(StringUtils.sqlStrsToSet(readExpression(expression, vars)));
		}
		executors.put("candidate", StringUtils.setToSqlStrs(candidates));
		return executors;
	}

	/**
	 * 读取表达式的值：${x}取流程变量x，普通文本取其本身，无值时为空串
	 */
	private String readExpression(Expression expression, Map<String, Object> vars) {
		String var = getExpressionVar(expression);
		if (var == null) {
			return "";
		}
		// getExpressionVar strips a ${ } or #{ } wrapper, so a result differing from the raw text
		// marks a variable: "${applyUserId}" gives "applyUserId", looked up in vars, while plain
		// "lisi" is returned unchanged as a literal.
		if (!var.equals(expression.getExpressionText())) {
			return vars.get(var) == null ? "" : vars.get(var).toString();
		}
		return var;
	}

	/**
	 * Trims, removes one outer ${ } or #{ } wrapper and trims the inside, so " ${ applyUserId } "
	 * yields "applyUserId"; unwrapped text comes back trimmed; null only for a null expression.
	 */
	public String getExpressionVar(Expression expression) {
		if (expression == null) {
			return null;
		}
		String text = expression.getExpressionText().trim();
		if ((text.startsWith("${") || text.startsWith("#{")) && text.endsWith("}")) {
			return text.substring(2, text.length() - 1).trim();
		}
		return text;
	}

	/**
	 * taskId must name an existing task; its execution supplies the variables each flow condition
	 * is tested against.
	 */
	public TaskDefinition nextTaskDef(final String taskId) {
		return managementService.executeCommand(commandContext -> {
			TaskEntity task = commandContext.getTaskEntityManager().findTaskById(taskId);
			return nextUserTask(findActivity(task), task.getExecution());
		});
	}

	/**
	 * 沿流出连线查找下一个用户任务，网关按流程变量判断条件，默认连线最后考虑
	 */
	private TaskDefinition nextUserTask(ActivityImpl activity, ExecutionEntity execution) {
		// "default" holds the Id of the default flow or null; the loop skips it so it is chosen
		// only when no other flow qualifies.
		String defaultFlow = (String) activity.getProperty("default");
		PvmTransition chosen = null;
		// The first flow in definition order whose condition holds wins, so at a parallel gateway
		// only one branch is followed.
		for (PvmTransition transition : activity.getOutgoingTransitions()) {
			if (!transition.getId().equals(defaultFlow) && conditionHolds(transition, execution)) {
				chosen = transition;
				break;
			}
		}
		if (chosen == null && defaultFlow != null) {
			chosen = activity.findOutgoingTransition(defaultFlow);
		}
		if (chosen == null) {
			return null;
		}
		// A user task ends the walk; a type ending in "Gateway" restarts it from that gateway with
		// the same execution; any other destination, such as an end event, yields null.
		ActivityImpl destination = (ActivityImpl) chosen.getDestination();
		String type = (String) destination.getProperty("type");
		if ("userTask".equals(type)) {
			return ((UserTaskActivityBehavior) destination.getActivityBehavior()).getTaskDefinition();
		} else if (type != null && type.endsWith("Gateway")) {
			return nextUserTask(destination, execution);
		}
		return null;
	}

	/**
	 * 无条件的连线视为成立；条件中的变量尚未设置时视为不成立
	 */
	private boolean conditionHolds(PvmTransition transition, ExecutionEntity execution) {
		Condition condition = (Condition) transition.getProperty(BpmnParse.PROPERTYNAME_CONDITION);
		try {
			// Any RuntimeException from evaluation counts as false, not only an unset variable.
			return condition == null || condition.evaluate(transition.getId(), execution);
		} catch (RuntimeException e) {
			return false;
		}
	}

	/**
	 * Returns the definition of taskKey itself, looked up in the given instance's process
	 * definition; history makes ended instances work too.
	 */
	public TaskDefinition nextTaskDef(String taskKey, String processInstanceId) {
		HistoricProcessInstance hpi = historyService.createHistoricProcessInstanceQuery()
				.processInstanceId(processInstanceId).singleResult();
		return getProcessDefinition(hpi.getProcessDefinitionId()).getTaskDefinitions().get(taskKey);
	}

	/**
	 * The first row of the end-time-descending query is the most recently finished task of the
	 * instance; null while nothing has finished.
	 */
	public TaskDefinition lastTaskDef(String taskId) {
		TaskEntity task = findTask(taskId);
		List<HistoricTaskInstance> finished = historyService.createHistoricTaskInstanceQuery()
				.processInstanceId(task.getProcessInstanceId()).finished().orderByHistoricTaskInstanceEndTime().desc()
				.list();
		if (finished.size() == 0) {
			return null;
		}
		return getProcessDefinition(task.getProcessDefinitionId()).getTaskDefinitions()
				.get(finished.get(0).getTaskDefinitionKey());
	}

	/**
	 * Only the first active task is used; with parallel branches which is first depends on query
	 * order. Null when no task is active.
	 */
	public TaskDefinition getTaskDefinition(String processInstanceId) {
		List<Task> tasks = taskService.createTaskQuery().processInstanceId(processInstanceId).list();
		if (tasks.size() == 0) {
			return null;
		}
		Task task = tasks.get(0);
		return getProcessDefinition(task.getProcessDefinitionId()).getTaskDefinitions()
				.get(task.getTaskDefinitionKey());
	}

	public Task getCurrentTaskInfo(ProcessInstance processInstance) {
		List<Task> tasks = taskService.createTaskQuery().processInstanceId(processInstance.getId()).list();
		return tasks.size() == 0 ? null : tasks.get(0);
	}

	public ProcessInstance getProcessInstanceById(String processInstanceId) {
		return runtimeService.createProcessInstanceQuery().processInstanceId(processInstanceId).singleResult();
	}

	public List<Comment> getCommentByTaskId(String taskId) {
		return taskService.getTaskComments(taskId);
	}

	public List<Comment> getCommentsByProcessInstanceId(String processInstanceId) {
		return taskService.getProcessInstanceComments(processInstanceId);
	}

	/**
	 * One entry per outgoing flow in definition order; an unnamed flow gives "" so positions still
	 * match the flows.
	 */
	public List<String> getOutGoingTransNames(String taskId) {
		List<String> names = Lists.newArrayList();
		for (PvmTransition transition : findActivity(findTask(taskId)).getOutgoingTransitions()) {
			Object name = transition.getProperty("name");
			names.add(name == null ? "" : name.toString());
		}
		return names;
	}

	public List<ActivityImpl> getAllActivitiImplByProcessDefId(String processDefinitionId) {
		return getProcessDefinition(processDefinitionId).getActivities();
	}

	/**
	 * One TraceModel per activity with three 0/1 flags: current if active now, historic if history
	 * records it, and IsInValideActiviti 0 for user tasks, 1 for every other type.
	 */
	public List<TraceModel> traceProcess(String processInstanceId) {
		HistoricProcessInstance hpi = historyService.createHistoricProcessInstanceQuery()
				.processInstanceId(processInstanceId).singleResult();
		List<String> currentIds = Lists.newArrayList();
		// An ended instance has no runtime executions, so the active list stays empty instead of
		// querying the runtime service.
		if (hpi.getEndTime() == null) {
			currentIds = runtimeService.getActiveActivityIds(processInstanceId);
		}
		// A set, because loops or rejections record the same activity many times.
		Set<String> historicIds = Sets.newHashSet();
		for (HistoricActivityInstance hai : historyService.createHistoricActivityInstanceQuery()
				.processInstanceId(processInstanceId).list()) {
			historicIds.add(hai.getActivityId());
		}
		List<TraceModel> models = Lists.newArrayList();
		for (ActivityImpl activity : getAllActivitiImplByProcessDefId(hpi.getProcessDefinitionId())) {
			TraceModel model = new TraceModel();
			model.setActivityId(activity.getId());
			model.setActivityName((String) activity.getProperty("name"));
			model.setIsCurrentActiviti(currentIds.contains(activity.getId()) ? 1 : 0);
			model.setIsHistoricActiviti(historicIds.contains(activity.getId()) ? 1 : 0);
			model.setIsInValideActiviti("userTask".equals(activity.getProperty("type")) ? 0 : 1);
			models.add(model);
		}
		return models;
	}

	private TaskEntity findTask(final String taskId) {
		return managementService.executeCommand(commandContext -> commandContext.getTaskEntityManager().findTaskById(taskId));
	}

	private ActivityImpl findActivity(TaskEntity task) {
		return getProcessDefinition(task.getProcessDefinitionId()).findActivity(task.getTaskDefinitionKey());
	}

	/**
	 * Relies on the injected service being RepositoryServiceImpl; the deployed definition carries
	 * parsed activities and task definitions the query API does not expose.
	 */
	private ProcessDefinitionEntity getProcessDefinition(String processDefinitionId) {
		return (ProcessDefinitionEntity) ((RepositoryServiceImpl) repositoryService)
				.getDeployedProcessDefinition(processDefinitionId);
	}
}
