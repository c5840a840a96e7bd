/*
 * Drives Activiti tasks: completing, redirecting, ending, cancelling and deleting process
 * instances, and building to-do lists, searches, comment lists and traces as ProcessModel and
 * CommentModel rows. Completion runs through completeTask and complete, which store a coded
 * comment, check the end, endTask and yonPass variables, may end the instance through endProcess,
 * and otherwise complete the task and call autoComplete. Redirects in turnTransition rewire the
 * outgoing flows of the engine's deployed definition object, which all instances of that
 * definition share, while holding its lock, and put them back in finally. Lists are built with
 * native SQL and mapped row by row, with definitions cached in a static map.
 */
package com.velbetec.workflow.service.impl;

import com.velbetec.sys.api.SysFacade;
import com.velbetec.sys.api.UserFacade;
import com.velbetec.sys.model.UserModel;
import com.velbetec.util.BootstrapUtil;
import com.velbetec.util.StringUtils;
import com.velbetec.workflow.model.CommentModel;
import com.velbetec.workflow.model.ProcessModel;
import com.velbetec.workflow.model.ProcessSearch;
import com.velbetec.workflow.model.TraceModel;
import com.velbetec.workflow.model.Variable;
import com.velbetec.workflow.service.ActTaskService;
import com.velbetec.workflow.service.FlowCategoryService;
import com.velbetec.workflow.service.ProcessModelService;
import com.velbetec.workflow.service.ProcessTraceService;
import com.velbetec.workflow.utils.ProcessConfig;
import com.velbetec.workflow.utils.WorkflowUtils;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.transaction.SystemException;

import org.activiti.engine.HistoryService;
import org.activiti.engine.ManagementService;
import org.activiti.engine.RepositoryService;
import org.activiti.engine.RuntimeService;
import org.activiti.engine.TaskService;
import org.activiti.engine.history.HistoricProcessInstance;
import org.activiti.engine.history.HistoricProcessInstanceQuery;
import org.activiti.engine.history.HistoricTaskInstance;
import org.activiti.engine.history.HistoricVariableInstance;
import org.activiti.engine.history.NativeHistoricProcessInstanceQuery;
import org.activiti.engine.impl.RepositoryServiceImpl;
import org.activiti.engine.impl.bpmn.behavior.UserTaskActivityBehavior;
import org.activiti.engine.impl.identity.Authentication;
import org.activiti.engine.impl.persistence.entity.ProcessDefinitionEntity;
import org.activiti.engine.impl.persistence.entity.TaskEntity;
import org.activiti.engine.impl.pvm.PvmTransition;
import org.activiti.engine.impl.pvm.process.ActivityImpl;
import org.activiti.engine.impl.pvm.process.TransitionImpl;
import org.activiti.engine.impl.task.TaskDefinition;
import org.activiti.engine.repository.ProcessDefinition;
import org.activiti.engine.runtime.ProcessInstance;
import org.activiti.engine.task.Comment;
import org.activiti.engine.task.IdentityLink;
import org.activiti.engine.task.NativeTaskQuery;
import org.activiti.engine.task.Task;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ActTaskServiceImpl implements ActTaskService {

	Logger logger = LoggerFactory.getLogger(ActTaskServiceImpl.class);

	private static final int TASK_SEARCH = 2;

	@Autowired
	private HistoryService historyService;
	@Autowired
	private RuntimeService runtimeService;
	@Autowired
	private RepositoryService repositoryService;
	@Autowired
	private TaskService taskService;
	/**
	 * Supplies next and last task definitions, executor maps, comments, outgoing flow names and
	 * trace nodes to most read paths here.
	 */
	@Autowired
	private ProcessTraceService workflowTraceService;
	@Autowired
	private UserFacade userService;
	@Autowired
	private SysFacade sysFacade;
	@Autowired
	private FlowCategoryService categoryService;
	/**
	 * Stores the yonPass and finish states of an instance, and its link to a business key.
	 */
	@Autowired
	private ProcessModelService pmService;
	@Autowired
	private ManagementService managementService;

	/**
	 * Process definitions by id, shared by every instance of this class and never evicted. The
	 * synchronized wrapper makes each get and put atomic; the lookup-then-store in
	 * getProcessDefinition can still query twice for one id under contention, which only repeats
	 * the same read.
	 */
	protected static Map<String, ProcessDefinition> PROCESS_DEFINITION_CACHE = Collections
			.synchronizedMap(new HashMap<String, ProcessDefinition>());

	/**
	 * 完成任务，指定活动节点时转向该节点
	 * 
	 * @param userId
	 *            用户Id
	 * @param taskId
	 *            任务Id
	 * @param variables
	 *            流程变量
	 * @param activityId
	 *            目标节点Id
	 * @throws Exception
	 */
	private void commitProcess(String userId, String taskId, Map<String, Object> variables, String activityId)
			throws Exception {
		if (variables == null) {
			variables = new HashMap<String, Object>();
		}
		// 未指定目标节点时直接完成
		if (StringUtils.isEmpty(activityId)) {
			// With no target, the engine follows the definition's own outgoing flows, and no
			// comment is recorded here. The definition's lock keeps a redirect's temporary flow out.
			synchronized (findProcessDefinitionEntityByTaskId(taskId)) {
				taskService.complete(taskId, variables);
			}
		} else {// 转向指定节点
			turnTransition(userId, taskId, activityId, variables);
		}
	}

	// =========================================================================
	// ====================== 实现工作流服务方法===============================
	// ============================================================================
	/**
	 * 流程转向操作
	 * 
	 * @param taskId
	 * @param activityId
	 * @param variables
	 * @throws Exception
	 */
	@Override
	public void turnTransition(String userId, String taskId, String activityId, Map<String, Object> variables)
			throws Exception {
		// 当前节点
		ActivityImpl currActivity = findActivitiImpl(taskId, null);

		// 流程定义为所有实例共享，同一定义的转向依次进行
		synchronized (currActivity.getProcessDefinition()) {
			// 清空所有流向
			List<PvmTransition> oriPvmTransitionList = clearTransition(currActivity);

			// 创建新流向
			TransitionImpl newTransition = currActivity.createOutgoingTransition();

			// 目标节点
			ActivityImpl pointActivity = findActivitiImpl(taskId, activityId);
			// The original flows were cleared first, so the new transition is the only way out of
			// the current node and the engine follows it. completeTask may call autoComplete,
			// which completes later tasks while this lock is still held; Java monitors are
			// reentrant, so the nested lock on the same definition in complete does not block.
			try {
				// 设置新流向的目标节点
				newTransition.setDestination(pointActivity);

				// 执行转向任务
				completeTask(userId, taskId, variables);
			} finally {
				// 删除目标节点新流入
				if (pointActivity != null) {
					// setDestination also adds the transition to the target's incoming list, so it
					// is taken out here; otherwise every redirect would leave one more incoming
					// flow on the target. When the target id is not found, pointActivity is null,
					// and the finally block still restores the original flows.
					pointActivity.getIncomingTransitions().remove(newTransition);
				}

				// 还原以前流向(转向失败时也还原)
				restoreTransition(currActivity, oriPvmTransitionList);
			}
		}
	}

	/**
	 * 根据任务ID和节点ID获取活动节点 <br>
	 * 
	 * @param taskId
	 *            任务ID
	 * @param activityId
	 *            活动节点ID <br>
	 *            如果为null或""，则默认查询当前活动节点 <br>
	 *            如果为"end"，则查询结束节点 <br>
	 * 
	 * @return
	 * @throws Exception
	 */
	private ActivityImpl findActivitiImpl(String taskId, String activityId) throws Exception {
		// Throws when the task or its deployed definition cannot be found, so every caller fails
		// before touching any flows.
		ProcessDefinitionEntity processDefinition = findProcessDefinitionEntityByTaskId(taskId);

		// 获取当前活动节点ID
		if (StringUtils.isEmpty(activityId)) {
			// With no activity id, the current task's definition key is used, which is how
			// turnTransition finds its source node.
			activityId = findTaskById(taskId).getTaskDefinitionKey();
		}

		// 根据流程定义，获取该流程实例的结束节点
		if (activityId.toUpperCase().equals("END")) {
			// Any case of "end" selects a node by shape rather than by id: the first activity in
			// getActivities order with no outgoing flow. If none has zero flows, the literal id is
			// looked up below.
			for (ActivityImpl activityImpl : processDefinition.getActivities()) {
				List<PvmTransition> pvmTransitionList = activityImpl.getOutgoingTransitions();

				if (pvmTransitionList.isEmpty()) {
					return activityImpl;
				}
			}
		}

		// 根据节点ID，获取对应的活动节点
		ActivityImpl activityImpl = processDefinition.findActivity(activityId);

		// findActivity gives null when the id is not in this definition; callers receive that
		// null.
		return activityImpl;
	}

	/**
	 * 根据任务ID获取流程定义(ProcessDefinitionEntity)
	 * 
	 * @param taskId
	 *            任务ID
	 * @return
	 * @throws Exception
	 */
	private ProcessDefinitionEntity findProcessDefinitionEntityByTaskId(String taskId) throws Exception {
		// 取得流程定义
		ProcessDefinitionEntity processDefinition = (ProcessDefinitionEntity) ((RepositoryServiceImpl) repositoryService)
				.getDeployedProcessDefinition(findTaskById(taskId).getProcessDefinitionId());

		// getDeployedProcessDefinition returns the engine's deployed entity, the same object
		// turnTransition edits and locks, so its changes reach every instance of that definition.
		if (processDefinition == null) {
			throw new Exception("流程定义未找到!");
		}

		return processDefinition;
	}

	/**
	 * 根据任务ID获取任务实例
	 * 
	 * @param taskId
	 *            任务ID
	 * @return
	 * @throws Exception
	 */
	private TaskEntity findTaskById(String taskId) throws Exception {
		// The cast to TaskEntity is what gives later code getTaskDefinitionKey and
		// getProcessDefinitionId from the same object.
		TaskEntity task = (TaskEntity) taskService.createTaskQuery().taskId(taskId).singleResult();
		if (task == null) {
			throw new Exception("任务实例未找到!");
		}
		return task;
	}

	/**
	 * 清空指定活动节点流向
	 * 
	 * @param activityImpl
	 *            活动节点
	 * @return 节点流向集合
	 */
	private List<PvmTransition> clearTransition(ActivityImpl activityImpl) {
		// 存储当前节点所有流向临时变量
		List<PvmTransition> oriPvmTransitionList = new ArrayList<PvmTransition>();

		// 获取当前节点所有流向，存储到临时变量，然后清空
		List<PvmTransition> pvmTransitionList = activityImpl.getOutgoingTransitions();
		// The flows are copied into a separate list before clear, because getOutgoingTransitions
		// is the node's own live list. Example: a node with flows f1 and f2 returns [f1, f2] and
		// is left with none.
		for (PvmTransition pvmTransition : pvmTransitionList) {
			oriPvmTransitionList.add(pvmTransition);
		}
		pvmTransitionList.clear();

		// The caller keeps this copy and must hand it to restoreTransition, even on failure, or
		// the shared definition stays without its flows.
		return oriPvmTransitionList;
	}

	/**
	 * 还原指定活动节点流向
	 * 
	 * @param activityImpl
	 *            活动节点
	 * @param oriPvmTransitionList
	 *            原有节点流向集合
	 */
	private void restoreTransition(ActivityImpl activityImpl, List<PvmTransition> oriPvmTransitionList) {
		// 清空现有流向
		List<PvmTransition> pvmTransitionList = activityImpl.getOutgoingTransitions();
		// Clearing first also drops the temporary transition created by createOutgoingTransition;
		// the originals then go back in their original order.
		pvmTransitionList.clear();
		// 还原以前流向
		for (PvmTransition pvmTransition : oriPvmTransitionList) {
			pvmTransitionList.add(pvmTransition);
		}
	}

	/**
	 * 完成某一个节点
	 * 
	 * @param userId
	 * @param taskId
	 *            任务id
	 * @param variables
	 */
	@Override
	public String completeTask(String userId, String taskId, Map<String, Object> variables) {
		// Returns the process instance id of the completed task.
		String processInstanceId = complete(userId, taskId, variables);
		return processInstanceId;
	}

	/**
	 * 完成任务并记录意见，返回流程实例Id
	 * 
	 * @param userId
	 *            用户Id
	 * @param taskId
	 *            任务Id
	 * @param variables
	 *            流程变量
	 */
	private String complete(String userId, String taskId, Map<String, Object> variables) {
		// 设置评论
		String comment = "无";
		// The comment gets a one-digit state prefix that processMessage later decodes. Blank,
		// empty or "blank" becomes "无". With null variables no prefix is added, so the comment
		// later shows whole with no state.
		if (variables != null) {
			comment = (String) variables.get("comment");
			if (comment == null || "".equals(comment) || "blank".equals(comment)) {
				comment = "无";
			}
			// Order of checks: reject, then end, then jump, then normal. Example: comment "ok"
			// with reject "true" gives "0_ok"; comment "blank" with end true gives "2_无". reject
			// and jump are cast to String, so they must hold String values; end goes through
			// String.valueOf and may be a Boolean.
			if (variables.containsKey("reject") && "true".equals((String) variables.get("reject"))) {
				comment = "0_" + comment;
			} else if (variables.containsKey("end") && "true".equals(String.valueOf(variables.get("end")))) {
				comment = "2_" + comment;
			} else if (variables.containsKey("jump") && "true".equals((String) variables.get("jump"))) {
				comment = "3_" + comment;
			} else {
				comment = "1_" + comment;
			}
		}

		// Sets the thread's authenticated user, which the engine stores as the comment's user id
		// and in history. The value stays on this thread after the call returns.
		Authentication.setAuthenticatedUserId(userId);
		// 获取任务
		Task task = taskService.createTaskQuery().taskId(taskId).singleResult();
		
		// 获取流程实例Id
		String processInstanceId = task.getProcessInstanceId();

		// 添加意见
		taskService.addComment(taskId, processInstanceId, comment);

		// reject and comment are taken out so they are not saved as process variables; end, jump
		// and yonPass stay in the map.
		if (variables != null && variables.containsKey("reject")) {
			variables.remove("reject");
		}

		if (variables != null && variables.containsKey("comment")) {
			variables.remove("comment");
		}

		// 流转
		if (variables != null && variables.containsKey("end")
				&& "true".equals(String.valueOf(variables.get("end")))) {
			// When end is true the task completes at once, with no endTask or yonPass check and no
			// autoComplete. endProcess always puts end=true, so its nested call through
			// turnTransition lands here and does not loop.
			variables.remove("comment");
			taskService.complete(taskId, variables);
			return processInstanceId;
		}

		// 需要对endTask和end变量进行验证
		List<HistoricVariableInstance> hvis = historyService.createHistoricVariableInstanceQuery()
				.processInstanceId(processInstanceId).list();

		ActivityImpl acEnd = null;
		try {
			acEnd = findActivitiImpl(taskId, "end");
		} catch (Exception e1) {
			e1.printStackTrace();
		}

		// The empty strings and null mark variables the instance does not have; they never match
		// the checks below.
		String endFlag = "";
		String endTaskName = "";
		String yonPass = null;

		// Reads the instance's historic variables; names are matched ignoring case, and a later
		// entry with the same name overwrites an earlier one.
		for (HistoricVariableInstance hvi : hvis) {
			if ("endTask".equalsIgnoreCase(hvi.getVariableName())) {
				endTaskName = String.valueOf(hvi.getValue());
			}
			if ("end".equalsIgnoreCase(hvi.getVariableName())) {
				endFlag = String.valueOf(hvi.getValue());
			}
			if ("yonPass".equalsIgnoreCase(hvi.getVariableName())) {
				yonPass = String.valueOf(hvi.getValue());
				// A blank historic yonPass is read as "1", the in-progress value.
				if (StringUtils.isNotValid(yonPass)) {// yonPass如果为空，则认为是进行中
					yonPass = "1";
				}
			}
		}

		// endTask:结束节点，如果当前任务就是最后一个决定用证类型的任务，
		// 则根据yonPass中的值判断是否可以取消，如果是，则提交后直接结束
		if (variables != null && variables.containsKey("yonPass")) {
			// A yonPass sent with this call overrides the historic one. Example: historic "1",
			// submitted 0 gives "0", and the instance is ended below.
			yonPass = String.valueOf(variables.get("yonPass"));
		}

		// When yonPass is "0", the state is set to 0 and the instance is ended. If endProcess
		// throws, the error is passed on and the task is not completed normally.
		if ("0".equals(yonPass)) {
			// endProcess sets end=true, so the nested complete takes the immediate branch; the
			// task then carries two comments, this call's coded one and a "2_" one.
			pmService.setYonPassState(0, processInstanceId);
			try {
				endProcess(userId, taskId, variables);
				return processInstanceId;
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}

		// 添加流程变量设置自动结束,endTask变量是决定用证类型的任务，任务在提交前就结束了流程
		if (StringUtils.isValid(endTaskName) && !"true".equals(endFlag)
				&& endTaskName.equals(task.getName())) {
			// Runs when the instance's endTask variable names this task and end is not already
			// "true": submitting this task ends the instance instead of moving on.
			try {
				if (variables != null && variables.containsKey("yonPass")) {
					yonPass = String.valueOf(variables.get("yonPass"));
				}
				// A yonPass of "0" has already returned above, so here only "1" sets state 1.
				if ("0".equals(yonPass) || "1".equals(yonPass)) {// 修改流程结束状态
					pmService.setYonPassState(1, processInstanceId);// 结束
				}
				// endProcess is tried once more when the first attempt throws.
				try {
					// 直接结束流程
					endProcess(userId, taskId, variables);
					return processInstanceId;
				} catch (Exception e) {
					e.printStackTrace();
					endProcess(userId, taskId, variables);
					return processInstanceId;
				}
			} catch (Exception e) {
				// If both attempts throw, the exception is printed and the code falls through to
				// normal completion below.
				e.printStackTrace();
			}
		}

		// This is normal completion. After it, autoComplete may finish the next task as well,
		// which calls complete again, so a chain of tasks can close in one call. The definition's
		// lock keeps a redirect's temporary flow out of this completion.
		synchronized (((RepositoryServiceImpl) repositoryService).getDeployedProcessDefinition(task.getProcessDefinitionId())) {
			// Locks the same deployed definition object that turnTransition locks, so this
			// completion never runs while a redirect's temporary flow is in place.
			taskService.complete(taskId, variables);
		}

		// Passes the user who just acted, so the next task is checked against that user.
		autoComplete(userId, processInstanceId);

		return processInstanceId;
	}

	/**
	 * 如果下一节点的执行人和上节点执行人相同，或属于dsz角色，则自动完成此节点
	 * 
	 * @param userId
	 *            上节点执行人
	 * @param processInstanceId
	 *            流程案例Id
	 */
	private void autoComplete(String userId, String processInstanceId) {
		// Only the first task the query returns is checked; with parallel branches the other open
		// tasks are left alone.
		Task taskTemp = null;
		List<Task> taskTemps = taskService.createTaskQuery().processInstanceId(processInstanceId).list();
		if (taskTemps == null || taskTemps.size() == 0) {
			return;
		}
		taskTemp = taskTemps.get(0);
		if (taskTemp == null) {
			return;
		}

		/*
		 * 如果下一节点的执行人和上节点的执行人相同，则自动跳过此节点
		 */
		if (taskTemp.getAssignee() != null && userId.equals(taskTemp.getAssignee())) {
			// Same assignee: the task is completed with comment "无", and that nested complete
			// calls autoComplete again, so a run of tasks for one user closes in a single call.
			// Example: A completes task 1, task 2 is assigned to A, and task 3 to a dsz user, so
			// both 2 and 3 complete.
			logger.info("下一节点执行人与当前节执行人相同,自动跳过!");
			String taskId = taskTemp.getId();
			// Switches the authenticated user to the assignee so the automatic comment is recorded
			// under that user.
			Authentication.setAuthenticatedUserId(taskTemp.getAssignee());

			// Builds the variables from key "comment" with value "无", so the nested complete
			// records "1_无".
			Variable var = new Variable();
			var.setKeys("comment");
			var.setTypes("S");
			var.setValues("无");
			Map<String, Object> tempMap = var.getVariableMap();
			complete(taskTemp.getAssignee(), taskId, tempMap);

		}
		/*
		 * 如果下一节点的执行人属于dsz角色，则自动跳过此节点
		 */
		else if (taskTemp.getAssignee() != null) {
			// Only the assignee is compared; tasks with no assignee are never completed here.
			String tempAssign = taskTemp.getAssignee();
			String tempAssign2 = null;
			// Fetches every user holding role code "dsz" and compares ids, so the cost grows with
			// that role's size.
			Set<UserModel> dszs = userService.getUsersByRoleCode("dsz");
			for (UserModel um : dszs) {
				if (tempAssign.equals(um.getId())) {
					tempAssign2 = tempAssign;
					break;
				}
			}
			// The nested complete runs as the dsz user, so the next step of the chain compares
			// against that user.
			if (StringUtils.isValid(tempAssign2)) {
				String taskId = taskTemp.getId();
				Authentication.setAuthenticatedUserId(tempAssign2);

				Variable var = new Variable();
				var.setKeys("comment");
				var.setTypes("S");
				var.setValues("无");
				Map<String, Object> tempMap = var.getVariableMap();
				complete(tempAssign2, taskId, tempMap);
			}
		}
	}

	/**
	 * 
	 * @param processInstanceId
	 *            流程实例id
	 */
	@SuppressWarnings("unused")
	private void tempAutoComplete(String processInstanceId) {
		Task taskTemp = null;
		List<Task> taskTemps = taskService.createTaskQuery().processInstanceId(processInstanceId).list();
		if (taskTemps == null || taskTemps.size() == 0) {
			return;
		}
		taskTemp = taskTemps.get(0);
		if (taskTemp == null) {
			return;
		}
		// 若当前任务已有执行人，则直接自动完成

		if (taskTemp.getAssignee() != null) {
			String taskId = taskTemp.getId();
			Authentication.setAuthenticatedUserId(taskTemp.getAssignee());

			Variable var = new Variable();
			var.setKeys("comment");
			var.setTypes("S");
			var.setValues("无");
			Map<String, Object> tempMap = var.getVariableMap();
			complete(taskTemp.getAssignee(), taskId, tempMap);
		}

	}

	/**
	 * 根据任务定义信息与流程实例信息，获取具体的任务执行人员
	 * 
	 * @param processInstanceId
	 *            流程实例Id
	 * @param td
	 *            任务定义信息
	 * @return
	 */
	@SuppressWarnings("unused")
	private List<UserModel> getInvolvedUsers(String processInstanceId, TaskDefinition td) {
		List<UserModel> users = new ArrayList<UserModel>();

		Map<String, Object> maps = workflowTraceService.getTaskExecutors(processInstanceId,
				td);

		String nextAssign = null;
		String nextCandidate = null;

		if (maps.get("assign") != null) {
			nextAssign = String.valueOf(maps.get("assign"));
		}
		if (maps.get("candidate") != null) {
			nextCandidate = String.valueOf(maps.get("candidate"));
		}

		UserModel nextAssignUser = null;
		if (nextAssign != null) {
			nextAssignUser = userService.findUserModelById(nextAssign);
			if (nextAssignUser != null) {
				users.add(nextAssignUser);
			}
		}

		if (StringUtils.isValid(nextCandidate)) {
			List<UserModel> candidators = userService.findUserModelByIds(nextCandidate);
			if (candidators != null && candidators.size() > 0) {
				users.addAll(candidators);
			}
		}

		return users;
	}

	/**
	 * 如果下一节点的执行人仍是上节点执行人，则自动完成下一节点的工作；<br>
	 * 如果下一节点为cwzjsh，且其指定执行人与当前任务执行人相同，则自动完成
	 * 
	 * @param userId
	 *            上节点执行人
	 * @param processInstanceId
	 *            流程案例Id
	 */
	private void autoForword(String userId, String processInstanceId) {
		Task taskTemp = null;
		List<Task> taskTemps = taskService.createTaskQuery().processInstanceId(processInstanceId).list();
		if (taskTemps == null || taskTemps.size() == 0) {
			return;
		}
		taskTemp = taskTemps.get(0);
		if (taskTemp == null) {
			return;
		}

		/*
		 * 如果下一节点的执行人和上节点的执行人相同，则自动跳过此节点
		 */
		if (taskTemp != null && userId.equals(taskTemp.getAssignee())) {
			String taskId = taskTemp.getId();
			Authentication.setAuthenticatedUserId(taskTemp.getAssignee());

			Variable var = new Variable();
			var.setKeys("comment");
			var.setTypes("S");
			var.setValues("无");
			Map<String, Object> tempMap = var.getVariableMap();
			complete(userId, taskId, tempMap);

		}
		/*
		 * 如果下一节点为cwzjsh，且其指定执行人与当前任务执行人相同，则自动完成
		 */
		else {
			String assignVariable = "";
			String assign = null;

			String nextTaskDefinitionKey = "";
			String currTaskDefinitionKey = taskTemp.getTaskDefinitionKey();

			TaskDefinition td = workflowTraceService.nextTaskDef(taskTemp.getId());
			if (td != null) {
				nextTaskDefinitionKey = td.getKey();
			}

			if ("cwzjsh".equals(nextTaskDefinitionKey)) {
				td = workflowTraceService.nextTaskDef("cwzjsh", processInstanceId);
				assignVariable = workflowTraceService.getExpressionVar(td.getAssigneeExpression());
				assign = taskService.getVariable(taskTemp.getId(), assignVariable, String.class);

				if (taskTemp.getAssignee().equals(assign)) {
					Variable var = new Variable();
					var.setKeys("comment");
					var.setTypes("S");
					var.setValues("无");
					Map<String, Object> tempMap = var.getVariableMap();
					complete(assign, taskTemp.getId(), tempMap);
				}
			}

		}
	}

	/**
	 * 结束当前流程到结束节点。
	 * 
	 * @param taskId
	 */
	public void endProcess(String userId, String taskId) throws Exception {
		// The empty map makes the three-argument version substitute the comment "结束".
		endProcess(userId, taskId, new HashMap<String, Object>());
	}

	/**
	 * 结束当前流程到结束节点。
	 * 
	 * @param taskId
	 */
	public void endProcess(String userId, String taskId, Map<String, Object> variableMap) throws Exception {
		// The end node is found first, so an unknown task throws before any variable or status is
		// written.
		ActivityImpl endActivity = findActivitiImpl(taskId, "end");

		// 添加环节结束标识
		taskService.setVariable(taskId, "end", true);
		// end and yonPass are set on the task before the redirect, so they are already stored when
		// the instance reaches the end node.
		taskService.setVariable(taskId, "yonPass", 0);// 驳回结束
		// 更新实例状态
		pmService.updateFinishStatus(taskId);
		Authentication.setAuthenticatedUserId(userId);
		// A null or empty map is replaced by one holding comment "结束"; a non-empty caller map is
		// changed in place by the put below.
		if (variableMap == null || variableMap.isEmpty()) {
			variableMap = new HashMap<String, Object>();
			variableMap.put("comment", "结束");
		}
		// end=true sends the nested complete down its immediate branch and gives the comment the
		// "2_" prefix.
		variableMap.put("end", true);

		// Redirects the current task straight to the end node found above.
		turnTransition(userId, taskId, endActivity.getId(), variableMap);
	}

	/**
	 * Same steps as the map version, except that a null Variable defaults to comment "结束" and
	 * yonPass "0", and an empty one is not replaced.
	 */
	@Override
	public void endProcess(String userId, String taskId, Variable var) throws Exception {
		ActivityImpl endActivity = findActivitiImpl(taskId, "end");

		// 添加环节结束标识
		taskService.setVariable(taskId, "end", true);
		taskService.setVariable(taskId, "yonPass", 0);// 驳回结束
		// 更新实例状态
		pmService.updateFinishStatus(taskId);

		Authentication.setAuthenticatedUserId(userId);
		if (var == null) {
			var = new Variable();
			var.setKeys("comment,yonPass");
			var.setTypes("S,I");
			var.setValues("结束,0");
		}

		// The map returned by getVariableMap is what receives end=true and is handed to the
		// redirect.
		Map<String, Object> variableMap = var.getVariableMap();
		variableMap.put("end", true);

		turnTransition(userId, taskId, endActivity.getId(), variableMap);
	}

	/**
	 * Lists tasks whose name equals a fixed value, bound as a parameter, and wraps them as a list
	 * response.
	 */
	public Map<String, Object> getToDoTasks() {

		// 使用sql来查询
		List<Task> todoList = taskService.createNativeTaskQuery()
				.sql("SELECT * FROM " + managementService.getTableName(Task.class) + " T WHERE T.NAME_ = #{taskName}")
				.parameter("taskName", "gonzoTask").list();

		List<ProcessModel> result = new ArrayList<ProcessModel>();
		ProcessModel pm = new ProcessModel();
		for (Task task : todoList) {
			// 过滤无效项目
			String processDefinitionId = task.getProcessDefinitionId();
			ProcessDefinition processDefinition = getProcessDefinition(processDefinitionId);
			// Passes no initiator filter, so every task found becomes a row.
			pm = packageProcessModel(task, processDefinition, null);
			if (pm != null) {
				result.add(pm);
			}
		}

		return BootstrapUtil.getListData(result);

	}

	/**
	 * 使用sql查询待办任务
	 * 
	 * @param userId
	 * @param ps
	 * @param page
	 * @param rows
	 * @return
	 */
	public Map<String, Object> getTodoTaskBySql(String userId, ProcessSearch ps, Integer page, Integer rows) {
		// Builds the to-do page for one user as native SQL, returning a map with "total" and
		// "rows". A null ps means no filters.
		Map<String, Object> taskMap = new HashMap<String, Object>();
		String processKey = ps == null ? null : ps.getProcessKey();
		String initatorId = ps == null ? null : ps.getInitiatorId();
		Integer isAssigned = ps == null ? null : ps.getIsAssigned();
		String category = ps == null ? null : ps.getCategory();

		StringBuffer sb = new StringBuffer();
		// distinct(a.*) is needed because the identity-link joins give one row per link for the
		// same task.
		sb.append("SELECT distinct(a.*) FROM " + managementService.getTableName(Task.class) + " a");
		// 发起人
		sb.append(" left join act_ru_identitylink b on a.proc_inst_id_=b.proc_inst_id_");
		// 流程定义id
		sb.append(" left join act_re_procdef c on a.proc_def_id_=c.id_ ");

		// 受邀用户
		sb.append(
				" left join (SELECT DISTINCT * FROM (SELECT TASK_ID_, USER_ID_ FROM ACT_RU_IDENTITYLINK I, ACT_RU_TASK T WHERE TASK_ID_ IS NOT NULL AND USER_ID_ IS NOT NULL AND I.TASK_ID_ = T.ID_ AND T.ASSIGNEE_ IS NULL AND I.TYPE_ = 'candidate') t0) d on a.id_ =d.TASK_ID_");
		// 状态正常
		sb.append(" where a.suspension_state_=1");

		// An initiator name is turned into user ids; without a name userIds stays null, which also
		// switches off the row filter in packageProcessModel.
		Set<String> userIds = Sets.newHashSet();
		String starterName = ps == null ? null : ps.getInitiatorName();
		if (StringUtils.isValid(starterName)) {
			UserModel um = new UserModel();
			um.setUsername(starterName);
			userIds = userService.getUserIdsByFilter(um);
		} else {
			userIds = null;
		}

		// 发起人
		if (userIds != null && userIds.size() > 0) {
			// The matching ids are written into the SQL as a quoted list; only userId and
			// processKey are bound as parameters.
			String userIdstrs = StringUtils.setToSqlStrsWithQuate(userIds);
			sb.append(" and b.type_='starter' and b.user_id_ in (" + userIdstrs + ")");
		} else if (StringUtils.isValid(starterName)) {
			// A name that matches no user returns an empty page with total 0 at once, without
			// querying.
			taskMap.put("total", 0);
			taskMap.put("rows", Lists.newArrayList());
			return taskMap;
		}

		if (StringUtils.isValid(processKey)) {
			sb.append(" and c.key_=#{processKey}");
		}
		// isAssigned null: tasks assigned to the user or open to the user as a candidate through
		// subquery d. ASSIGNED: only assigned tasks. Any other value: candidate links on the
		// instance, through join b.
		if (isAssigned == null) {
			sb.append(" and (a.assignee_=#{userId} or d.USER_ID_=#{userId})");
		} else if (isAssigned == ProcessSearch.ASSIGNED) {
			sb.append(" and a.assignee_=#{userId}");
		} else {
			sb.append(" and b.user_id_=#{userId} and b.type_='candidate'");
		}

		if (StringUtils.isValid(category)) {
			// The chosen category and its child categories are all accepted.
			Set<String> categorys = categoryService.getCategoryIdWithChildren(category);
			if (categorys != null && categorys.size() > 0) {
				String categoryIds = StringUtils.setToSqlStrsWithQuate(categorys);
				sb.append(" and c.category_ in (" + categoryIds + ")");
			}
		}

		String sql = sb.toString();
		// The count wraps the filtered SQL before ordering is added and binds the same parameters,
		// so the total matches the rows before paging.
		String countSQL = "select count(*) from (select * from (" + sql + ") t0 ) t1";
		logger.debug("todo task search countSql={}", countSQL);
		NativeTaskQuery cnquery = taskService.createNativeTaskQuery().sql(countSQL);
		cnquery.parameter("userId", userId);
		if (StringUtils.isValid(processKey)) {
			cnquery.parameter("processKey", processKey);
		}
		taskMap.put("total", cnquery.count());

		// Ordering is appended only now so the count query does not carry it.
		sb.append(" order by a.create_time_ desc");
		logger.debug("todo task search sql={}", sb.toString());
		NativeTaskQuery nquery = taskService.createNativeTaskQuery().sql(sb.toString());
		nquery.parameter("userId", userId);
		if (StringUtils.isValid(processKey)) {
			nquery.parameter("processKey", processKey);
		}
		List<ProcessModel> result = new ArrayList<ProcessModel>();
		ProcessModel pm = new ProcessModel();

		List<Task> todoList = Lists.newArrayList();

		// page is 1-based. Example: page 3 with rows 10 reads offset 20 and 10 rows. A null or
		// non-positive page returns every row.
		if (page != null && page > 0) {
			todoList = nquery.listPage((page - 1) * rows, rows);
		} else {
			todoList = nquery.list();
		}

		for (Task task : todoList) {
			// 过滤无效项目
			String processDefinitionId = task.getProcessDefinitionId();
			ProcessDefinition processDefinition = getProcessDefinition(processDefinitionId);
			// Rows whose instance starter is not in userIds come back null and are dropped, so a
			// page can hold fewer than rows entries while total counts them all.
			pm = packageProcessModel(task, processDefinition, userIds);
			if (pm != null) {
				result.add(pm);
			}
		}
		taskMap.put("rows", result);
		return taskMap;
	}

	@Override
	public Map<String, Object> getTodoTasks(String userId, ProcessSearch ps, Integer page, Integer rows) {
		// Delegates to the SQL version.
		return getTodoTaskBySql(userId, ps, page, rows);
	}

	/**
	 * 获取查询环节的完整页面url
	 * 
	 * @param processInstanceId
	 *            流程实例id
	 * @return
	 */
	@SuppressWarnings("unused")
	private String getSearchDetailUrl(String processInstanceId, boolean isMobileWeb) {
		String businessKey = workflowTraceService.getBusinissKeyByProInstId(processInstanceId);
		String businessName = WorkflowUtils.getBusinessName(businessKey);
		String businessId = WorkflowUtils.getBusinessId(businessKey);

		String detailUrl = ProcessConfig.getStringVal(businessName);

		detailUrl = detailUrl + "/" + businessId;
		if (isMobileWeb) {
			detailUrl = detailUrl + "/m";
		}
		detailUrl = detailUrl + "?sourcePage=" + TASK_SEARCH + "&processInstanceId=" + processInstanceId;
		return detailUrl;
	}

	private ProcessModel packageProcessModel(Task task, ProcessDefinition processDefinition) {
		return packageProcessModel(task, processDefinition, null);
	}

	/**
	 * 
	 * @param task
	 * @param processDefinition
	 * @param filterIds
	 *            过滤id无此id则返回null
	 * @return
	 */
	private ProcessModel packageProcessModel(Task task, ProcessDefinition processDefinition,
			Set<String> filterIds) {
		// Reads the instance from history, which also works for suspended instances.
		String processInstanceId = task.getProcessInstanceId();
		HistoricProcessInstance hpi = historyService.createHistoricProcessInstanceQuery()
				.processInstanceId(processInstanceId).singleResult();
		String initorId = hpi.getStartUserId();

		// Returns null when a filter is given and the starter is not in it; every caller drops
		// nulls.
		if (filterIds != null && !filterIds.contains(initorId)) {
			return null;
		}
		// SimpleDateFormat is not thread-safe, so a new one is made for each call.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		ProcessModel pm = new ProcessModel();

		// 能撤销的判断
		pm.setCancelAble(canBeCanceled(null, processInstanceId));

		// A NumberFormatException from the user lookup is printed and the initiator is left unset.
		try {
			pm.setInitator(userService.findUserModelById(initorId));
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}

		String taskAssign = task.getAssignee();

		// The assignee is set only when it is non-blank.
		if (StringUtils.isValid(taskAssign)) {
			pm.setTaskAsign(taskAssign);
		}

		pm.setTaskId(task.getId());
		pm.setTaskName(task.getName());
		pm.setTaskDefinKey(task.getTaskDefinitionKey());
		pm.setProInstanceId(task.getProcessInstanceId());
		pm.setProDefKey(processDefinition.getKey());
		pm.setProDefId(processDefinition.getId());
		pm.setStartTime(hpi.getStartTime());
		pm.setEndTime(hpi.getEndTime());
		pm.setTaskCreateTime(sdf.format(task.getCreateTime()));
		pm.setProcessName(processDefinition.getName());
		pm.setProDefVersion(processDefinition.getVersion());

		return pm;
	}

	/**
	 * Reads through PROCESS_DEFINITION_CACHE so list pages do not query the same definition once
	 * per row.
	 */
	private ProcessDefinition getProcessDefinition(String processDefinitionId) {
		// avoid multi query
		ProcessDefinition processDefinition = PROCESS_DEFINITION_CACHE.get(processDefinitionId);

		if (processDefinition == null) {
			processDefinition = repositoryService.createProcessDefinitionQuery()
					.processDefinitionId(processDefinitionId).singleResult();
			// A null query result is stored too; the next get returns null again, so the query
			// simply runs again.
			PROCESS_DEFINITION_CACHE.put(processDefinitionId, processDefinition);
		}
		return processDefinition;
	}

	/**
	 * Builds the task view: instance data, the next node's name and its assignee or candidates.
	 * The task and its running instance must both exist.
	 */
	@Override
	public ProcessModel getProcessModelByTaskId(String taskId) {
		Task task = taskService.createTaskQuery().taskId(taskId).singleResult();

		String processInstanceId = task.getProcessInstanceId();

		// A suspended instance is returned too, so isSuspended can be reported.
		ProcessInstance processInstance = runtimeService.createProcessInstanceQuery()
				.processInstanceId(processInstanceId).singleResult();

		HistoricProcessInstance hpi = historyService.createHistoricProcessInstanceQuery()
				.processInstanceId(processInstanceId).singleResult();
		// The definition comes from the cache, keyed by the running instance's definition id.
		ProcessDefinition pd = getProcessDefinition(processInstance.getProcessDefinitionId());

		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String createTime = sdf.format(task.getCreateTime());

		// The last argument carries the suspension flag of the running instance.
		ProcessModel processModel = new ProcessModel(task.getId(), createTime, task.getAssignee(),
				task.getTaskDefinitionKey(), task.getName(), task.getProcessDefinitionId(), pd.getVersion(),
				task.getProcessInstanceId(), processInstance.isSuspended());

		String initorId = hpi.getStartUserId();

		if (initorId != null) {
			UserModel initator = userService.findUserModelById(initorId);
			processModel.setInitator(initator);
		}

		processModel.setProInstanceId(processInstanceId);
		processModel.setTaskAsign(task.getAssignee());
		processModel.setStartTime(hpi.getStartTime());

		TaskDefinition taskDefine = workflowTraceService.getTaskDefinition(processInstanceId);

		TaskDefinition nextTask = workflowTraceService.nextTaskDef(taskId);

		// No next task definition means the next step is the end, so the name is "结束" and no
		// executor is looked up.
		if (nextTask == null) {
			processModel.setNextTaskName("结束");
			return processModel;
		}

		// The executor map may hold "assign" and "candidate"; either may be missing.
		Map<String, Object> maps = workflowTraceService.getTaskExecutors(processInstanceId,
				nextTask);

		processModel.setNextTaskName(nextTask.getNameExpression().toString());

		String nextAssign = null;
		String nextCandidate = null;

		if (maps.get("assign") != null) {
			nextAssign = String.valueOf(maps.get("assign"));
		}
		if (maps.get("candidate") != null) {
			nextCandidate = String.valueOf(maps.get("candidate"));
		}

		UserModel nextAssignUser = null;
		if (nextAssign != null) {
			nextAssignUser = userService.findUserModelById(nextAssign);
			processModel.setAssign(nextAssignUser);
		}

		// Candidate ids go to the user service as one string, so no empty lookup is made.
		if (StringUtils.isValid(nextCandidate)) {

			List<UserModel> candidators = userService.findUserModelByIds(nextCandidate);
			processModel.setCandidators(candidators);
		}

		return processModel;
	}

	/**
	 * 直接展示项目执行记录，不管项目执行到什么环节。
	 * 
	 * @param processInstanceId
	 * @return ProcessModel
	 */
	public ProcessModel getProcessModelByProcessInstanceId(String processInstanceId, Set<String> startorIds) {
		// 不管项目流程执行到哪个环节，都能通过历史实体类来获取相应的数据
		HistoricProcessInstance hpi = historyService.createHistoricProcessInstanceQuery()
				.processInstanceId(processInstanceId).singleResult();
		
		// Null when the instance has no active task, which is how this method decides it is
		// finished.
		TaskDefinition taskDefine = workflowTraceService.getTaskDefinition(processInstanceId);

		String deleteReason = hpi.getDeleteReason();

		ProcessModel processModel = new ProcessModel();
		ProcessDefinition pd = getProcessDefinition(hpi.getProcessDefinitionId());

		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		processModel.setProInstanceId(processInstanceId);
		processModel.setProcessName(pd.getName());
		processModel.setProDefKey(pd.getKey());
		processModel.setStartTime(hpi.getStartTime());
		processModel.setEndTime(hpi.getEndTime());

		String initorId = hpi.getStartUserId();
		// Returns null when a starter filter is given and excludes this instance; the caller drops
		// it.
		if (startorIds != null && !startorIds.contains(initorId)) {
			return null;
		}
		if (initorId != null) {
			UserModel initator = userService.findUserModelById(initorId);
			processModel.setInitator(initator);
		}

		// 判断当前环节是否为空，为空设置为已经结束
		if (taskDefine == null) {
			// 项目已被提前结束，流程状态标识显示为终止；值显示为已结束
			if (StringUtils.isValid(deleteReason) && "cancel".equals(deleteReason)) {
				// "cancel" is the delete reason cancelProcess writes, so only withdrawn instances
				// are flagged as canceled; all ended ones are marked finished.
				processModel.setCanceled(true);
			}
			processModel.setFinished(true);
			processModel.setTaskName("结束");
		} else {
			// For a running instance the task name and key come from the current node's
			// definition.
			processModel.setTaskName(taskDefine.getNameExpression().getExpressionText());
			processModel.setTaskDefinKey(taskDefine.getKey());

			Map<String, Object> maps = workflowTraceService.getTaskExecutors(processInstanceId,
					taskDefine);
			// nextTaskName here holds the current node's name, the step waiting to be done.
			processModel.setNextTaskName(taskDefine.getNameExpression().toString());

			String nextAssign = null;
			String nextCandidate = null;

			if (maps.get("assign") != null) {
				nextAssign = String.valueOf(maps.get("assign"));
			}
			if (maps.get("candidate") != null) {
				nextCandidate = String.valueOf(maps.get("candidate"));
			}

			// Finds the open task for the current node to fall back on when the executor variables
			// are blank.
			Task task = taskService.createTaskQuery().processInstanceId(processInstanceId)
					.taskDefinitionKey(taskDefine.getKey()).singleResult();

			if (task != null) {
				processModel.setTaskId(task.getId());

				// When no assignee was stored in the variables, the task's own assignee is used.
				if (StringUtils.isNotValid(nextAssign)) {
					/*
					 * 如果流程的指定人信息没有被正常设定到变量上面 则从task上面获取
					 */
					nextAssign = task.getAssignee();
					logger.debug("任务查询,指定办理人： {}", nextAssign);
					UserModel nextAssignUser = userService.findUserModelById(nextAssign);
					processModel.setAssign(nextAssignUser);
				}

				// When no candidates were stored, the user ids of the task's identity links are
				// used.
				if (StringUtils.isNotValid(nextCandidate)) {
					/*
					 * 如果流程的候选办理人信息没有被正常设定到变量上面 则从task的IdentityLink上面获取
					 */

					List<IdentityLink> ils = taskService.getIdentityLinksForTask(task.getId());
					Set<String> userIds = Sets.newHashSet();
					for (IdentityLink il : ils) {
						userIds.add(il.getUserId());
					}
					// Joins the collected ids into one string for the user lookup.
					nextCandidate = StringUtils.setToSqlStrs(userIds);
					logger.debug("任务查询,候选办理人：{}", nextCandidate);

					List<UserModel> candidators = userService.findUserModelByIds(nextCandidate);
					processModel.setCandidators(candidators);
				}
			}

			// Any non-blank assignee or candidate string, from the variables or the fallback, is
			// resolved again here and overwrites the fields set above.
			UserModel nextAssignUser = null;
			if (StringUtils.isValid(nextAssign)) {
				nextAssignUser = userService.findUserModelById(nextAssign);
				processModel.setAssign(nextAssignUser);
			}

			if (StringUtils.isValid(nextCandidate)) {
				List<UserModel> candidators = userService.findUserModelByIds(nextCandidate);
				processModel.setCandidators(candidators);
			}
		}

		// 能撤销的判断
		processModel.setCancelAble(canBeCanceled(null, processInstanceId));

		return processModel;
	}

	/**
	 * Builds the search page over historic process instances as native SQL and returns it through
	 * getPageData with the total count. A null ps gives processorType 0: every instance the user
	 * is linked to.
	 */
	public Map<String, Object> getSearchedTasksBySql(String userId, ProcessSearch ps, Integer page, Integer rows) {
		Map<String, Object> taskMap = new HashMap<String, Object>();

		List<ProcessModel> result = new ArrayList<ProcessModel>();
		ProcessModel pm = new ProcessModel();
		NativeHistoricProcessInstanceQuery query;

		List<HistoricProcessInstance> list = Lists.newArrayList();

		Integer isFinished = ps == null ? null : ps.getIsFinished();
		String processKey = ps == null ? null : ps.getProcessKey();
		int processorType = ps == null ? 0 : ps.getProcessorType();
		String category = ps == null ? null : ps.getCategory();
		String initiatorId = ps == null ? null : ps.getInitiatorId();
		Date startTime = ps == null ? null : ps.getStartTime();
		Date endTime = ps == null ? null : ps.getEndTime();
		int viewAll = ps == null ? 0 : ps.getViewAll();
		query = historyService.createNativeHistoricProcessInstanceQuery();

		StringBuffer sb = new StringBuffer();
		sb.append("SELECT distinct(a.*) FROM " + managementService.getTableName(HistoricProcessInstance.class)
				+ " a");
		// Two separate joins to the history links: b filters on the searching user, e on the
		// starter, so both conditions can match different link rows of the same instance.
		sb.append(" left join act_hi_identitylink b on a.proc_inst_id_=b.proc_inst_id_");
		sb.append(" left join act_hi_identitylink e on a.proc_inst_id_=e.proc_inst_id_");
		sb.append(" left join act_re_procdef c on a.proc_def_id_=c.id_");
		// 1=1 lets every filter below start with " and".
		sb.append(" where 1=1");

		Set<String> userIdSet = new HashSet<String>();
		// 获取发起人的userId
		String starterName = ps == null ? null : ps.getInitiatorName();
		if (StringUtils.isValid(starterName)) {
			UserModel um = new UserModel();
			um.setUsername(starterName);
			userIdSet = userService.getUserIdsByFilter(um);
		} else {
			userIdSet = null;
		}

		// 获取发起人Id后开始查询sql
		if (userIdSet != null && userIdSet.size() > 0) {
			String userIdStrs = StringUtils.setToSqlStrsWithQuate(userIdSet);
			sb.append(" and e.user_id_ in (" + userIdStrs + ") and e.type_='starter'");
		} else if (StringUtils.isValid(starterName)) {
			// A starter name with no matching user returns an empty page at once.
			taskMap.put("total", 0);
			taskMap.put("rows", Lists.newArrayList());
			return taskMap;
		}

		if (StringUtils.isValid(category)) {
			Set<String> categorys = categoryService.getCategoryIdWithChildren(category);
			if (categorys.size() > 0) {
				String categoryIds = StringUtils.setToSqlStrsWithQuate(categorys);
				sb.append(" and c.category_ in (" + categoryIds + ")");
			}
		}

		// processKey is turned into a set and written into the SQL as a quoted list, so one or
		// several keys are accepted.
		if (StringUtils.isValid(processKey)) {
			Set<String> keys = StringUtils.sqlStrsToSet(processKey);
			String sqlStr = StringUtils.setToSqlStrsWithQuate(keys);
			sb.append(" and c.key_ in(" + sqlStr + ")");
		}

		// Both bounds are compared with the start time and are exclusive.
		if (startTime != null) {
			sb.append(" and a.start_time_>#{startTime}");
		}
		if (endTime != null) {
			sb.append(" and a.start_time_<#{endTime}");
		}

		// processorType 0: any link for the user; 1: the user started it; 2: the user took part;
		// 3: no user condition, only the key list again when several keys are given; any other
		// value adds nothing.
		switch (processorType) {
		case 0:
			sb.append(" and b.user_id_=#{userId}");
			break;
		case 1:
			sb.append(" and b.user_id_=#{userId} and b.type_='starter'");
			break;
		case 2:
			sb.append(" and b.user_id_=#{userId} and b.type_='participant'");
			break;
		case 3:
			if (StringUtils.isValid(processKey) && processKey.split(",").length > 1) {
				Set<String> keys = StringUtils.sqlStrsToSet(processKey);
				String sqlStr = StringUtils.setToSqlStrsWithQuate(keys);
				sb.append(" and c.key_ in (" + sqlStr + ")");
			}
			break;
		default:
			break;
		}
		// isFinished 1 keeps ended instances; any other non-null value keeps running ones.
		if (isFinished != null) {
			if (isFinished == 1) {
				sb.append(" and a.end_time_ is not null");
			} else {
				sb.append(" and a.end_time_ is null");
			}
		}
		// initiatorId is bound as a parameter, unlike the name-based id list above.
		if (StringUtils.isValid(initiatorId)) {
			sb.append(" and b.user_id_=#{initiatorId} and b.type_='starter'");
		}

		// 首先进行总计统计
		String sql = sb.toString();

		// The count runs the same filtered SQL without ordering; a native task query executes it
		// as given even though it reads history tables.
		String countSQL = "select count(*) from (select * from (" + sql + ") t0 ) t1";
		logger.debug("todo task search countSql={}", countSQL);
		NativeTaskQuery cnquery = taskService.createNativeTaskQuery().sql(countSQL);
		cnquery.parameter("userId", userId);
		if (StringUtils.isValid(initiatorId)) {
			cnquery.parameter("initiatorId", initiatorId);
		}
		if (startTime != null) {
			cnquery.parameter("startTime", startTime);
		}
		if (endTime != null) {
			cnquery.parameter("endTime", endTime);
		}

		// Ordering is added after the count SQL was built.
		sb.append(" order by a.start_time_ desc");
		logger.debug("search task search sql={}", sb.toString());

		query.sql(sb.toString());
		query.parameter("userId", userId);
		if (StringUtils.isValid(initiatorId)) {
			query.parameter("initiatorId", initiatorId);
		}
		if (startTime != null) {
			query.parameter("startTime", startTime);
		}
		if (endTime != null) {
			query.parameter("endTime", endTime);
		}

		// Same 1-based paging as the to-do list: offset (page - 1) * rows.
		if (page != null && page > 0) {
			list = query.listPage((page - 1) * rows, rows);
		} else {
			list = query.list();
		}

		// Each instance is rebuilt with getProcessModelByProcessInstanceId, which runs several
		// queries per row.
		for (HistoricProcessInstance hpi : list) {
			pm = getProcessModelByProcessInstanceId(hpi.getId(), null);
			if (pm != null) {
				result.add(pm);
			}
		}

		return BootstrapUtil.getPageData(cnquery.count(), result);
	}

	/**
	 * Delegates to the SQL version.
	 */
	@Override
	public Map<String, Object> getSearchedTasks(String userId, ProcessSearch ps, Integer page, Integer rows) {
		return getSearchedTasksBySql(userId, ps, page, rows);
	}

	/**
	 * No starter filter, so the result is null only when the history lookup inside fails.
	 */
	@Override
	public ProcessModel getProcessModelByProcessInstanceId(String id) {
		return getProcessModelByProcessInstanceId(id, null);
	}

	private NativeHistoricProcessInstanceQuery initSqlQuery(ProcessSearch ps, String userId) {
		NativeHistoricProcessInstanceQuery query;
		Integer isFinished = ps == null ? null : ps.getIsFinished();
		String processKey = ps == null ? null : ps.getProcessKey();
		int processorType = ps == null ? 0 : ps.getProcessorType();
		String category = ps == null ? null : ps.getCategory();
		String initiatorId = ps == null ? null : ps.getInitiatorId();
		Date startTime = ps == null ? null : ps.getStartTime();
		Date endTime = ps == null ? null : ps.getEndTime();
		int viewAll = ps == null ? 0 : ps.getViewAll();
		query = historyService.createNativeHistoricProcessInstanceQuery();

		StringBuffer sb = new StringBuffer();
		sb.append("SELECT a.* FROM " + managementService.getTableName(HistoricProcessInstance.class) + " a");
		sb.append(" left join act_hi_identitylink b on a.proc_inst_id_=b.proc_inst_id_");
		sb.append(" left join act_re_procdef c on a.proc_def_id_=c.id_");
		sb.append(" where 1=1");

		Set<String> userIdSet = new HashSet<String>();
		String starterName = ps == null ? null : ps.getInitiatorName();
		if (StringUtils.isValid(starterName)) {
			UserModel um = new UserModel();
			um.setUsername(starterName);
			userIdSet = userService.getUserIdsByFilter(um);
		} else {
			userIdSet = null;
		}

		if (userIdSet != null && userIdSet.size() > 0) {
			String userIdStrs = StringUtils.setToSqlStrsWithQuate(userIdSet);
			sb.append(" b.user_id_ in (" + userIdStrs + ") and b.type_='starter'");
		}

		if (StringUtils.isValid(category)) {
			Set<String> categorys = categoryService.getCategoryIdWithChildren(category);
			if (categorys.size() > 0) {
				String categoryIds = StringUtils.setToSqlStrsWithQuate(categorys);
				sb.append(" and c.category_in(" + categoryIds + ")");
			}
		}

		if (StringUtils.isValid(processKey)) {
			Set<String> keys = StringUtils.sqlStrsToSet(processKey);
			String sqlStr = StringUtils.setToSqlStrsWithQuate(keys);
			sb.append(" and c.key_='" + sqlStr + "'");
		}

		if (startTime != null) {
			sb.append(" a.start_time_>#{startTime}");
		}
		if (endTime != null) {
			sb.append(" a.start_time_<#{endTime}");
		}

		switch (processorType) {

		case 0:
			sb.append(" b.user_id_='" + userId + "' and b.type_='participant'");
			break;
		case 1:
			sb.append(" b.user_id_='" + userId + "' and b.type_='stater'");
			break;
		case 2:
			sb.append(" b.user_id_='" + userId + "' and b.type_='participant'");
			break;
		case 3:
			if (StringUtils.isValid(processKey) && processKey.split(",").length > 1) {
				Set<String> keys = StringUtils.sqlStrsToSet(processKey);
				String sqlStr = StringUtils.setToSqlStrsWithQuate(keys);
				sb.append("c.key_ in (" + sqlStr + ")");
			}
			break;
		default:
			break;
		}

		if (isFinished != null) {
			if (isFinished == 1) {
				sb.append(" a.end_time_ is not null");
			} else {
				sb.append(" a.end_time_ is null");
			}
		}

		if (StringUtils.isValid(initiatorId)) {
			sb.append(" b.user_id_='" + initiatorId + "' and b.type_='stater'");
		}

		sb.append(" order by a.start_time_ desc");
		logger.debug("search task search sql={}", sb.toString());
		query.sql(sb.toString());

		if (startTime != null) {
			query.parameter("startTime", startTime);
		}
		if (endTime != null) {
			query.parameter("endTime", endTime);
		}

		return query;
	}

	private HistoricProcessInstanceQuery initQuery(ProcessSearch ps, String userId) {
		HistoricProcessInstanceQuery query;
		Integer isFinished = ps == null ? null : ps.getIsFinished();
		String processKey = ps == null ? null : ps.getProcessKey();
		int processorType = ps == null ? 0 : ps.getProcessorType();
		String category = ps == null ? null : ps.getCategory();
		String initiatorId = ps == null ? null : ps.getInitiatorId();
		Date startTime = ps == null ? null : ps.getStartTime();
		Date endTime = ps == null ? null : ps.getEndTime();
		int viewAll = ps == null ? 0 : ps.getViewAll();
		query = historyService.createHistoricProcessInstanceQuery();
		if (StringUtils.isValid(category)) {
			Set<String> categorys = categoryService.getCategoryIdWithChildren(category);
			if (categorys.size() > 0) {
				query.or();
				for (String cg : categorys) {
					query.processDefinitionCategory(cg);
				}
				query.endOr();
			}
		}
		if (StringUtils.isValid(processKey)) {
			query.processDefinitionKey(processKey);
		}

		if (startTime != null) {
			query.startedAfter(startTime);
		}
		if (endTime != null) {
			query.startedBefore(endTime);
		}

		switch (processorType) {
		case 0:
			query.involvedUser(userId);
			break;
		case 1:
			query.startedBy(userId);
			break;
		case 2:
			query.involvedUser(userId);
			break;
		case 3:
			if (StringUtils.isValid(processKey) && processKey.split(",").length > 1) {
				Set<String> keys = StringUtils.sqlStrsToSet(processKey);
				query.processDefinitionKeyIn(new ArrayList<String>(keys));
			}
			break;
		default:
			break;
		}

		if (isFinished != null) {
			if (isFinished == 1) {
				query.finished();
			} else {
				query.unfinished();
			}
		}

		if (StringUtils.isValid(initiatorId)) {
			query.startedBy(initiatorId);
		}

		return query.orderByProcessInstanceStartTime().desc();
	}

	/**
	 * 启动审批流
	 * 
	 * @param processKey
	 *            流程定义key
	 * @param businessKey
	 *            业务Id
	 * @param variables
	 *            流程变量，后续在任务里使用
	 */
	@Override
	public ProcessInstance startWorkflow(String processKey, String businessKey, Map<String, Object> variables) {
		// businessKey is stored on the new instance; the variables become process variables that
		// later tasks read.
		return runtimeService.startProcessInstanceByKey(processKey, businessKey, variables);
	}

	/**
	 * 审批第一个节点
	 * 
	 * @param processInstanceId
	 * @param userId
	 * @param variables
	 */
	@Override
	public void completeFirstTask(String processInstanceId, String userId, Map<String, Object> variables) {
		// Only the task assigned to userId in this instance is completed; if there is none,
		// nothing happens.
		Task task = taskService.createTaskQuery().processInstanceId(processInstanceId).taskAssignee(userId)
				.singleResult();

		if (task != null) {
			completeTask(userId, task.getId(), variables);
		}
	}

	@Override
	public List<CommentModel> getComments(String taskId) {
		// Turns the task's comments into CommentModel rows through packageComments.
		List<Comment> comments = workflowTraceService.getCommentByTaskId(taskId);

		List<CommentModel> cms = packageComments(comments);

		return cms;
	}

	@Override
	public List<CommentModel> getCommentsByProcessInstanceId(String processInstanceId) {
		// Same as getComments, for all comments of an instance.
		List<Comment> comments = workflowTraceService.getCommentsByProcessInstanceId(processInstanceId);

		List<CommentModel> cms = packageComments(comments);

		return cms;
	}

	@Override
	public void processMessage(CommentModel cm, String fullMessage) {

		// "0_ok" gives 驳回 and "ok". "0_" gives 驳回 and "无". "1_a_b" keeps "a_b". A message
		// without "_" is kept whole and no state is set.
		if (fullMessage != null && fullMessage.contains("_")) {
			String[] tempArray = fullMessage.split("_", 2);
			// The prefixes match the codes written by complete: 0 reject, 2 end, 3 multi-level
			// rollback.
			if ("0".equals(tempArray[0])) {
				cm.setState("驳回");
			} else if ("2".equals(tempArray[0])) {
				cm.setState("结束");
			} else if ("3".equals(tempArray[0])) {
				cm.setState("多级回退");
			} else {
				// "1" and any other prefix map to 流转. Example: "x_y" gives 流转 and "y".
				cm.setState("流转");
			}

			cm.setFullmessage(tempArray[1].isEmpty() ? "无" : tempArray[1]);
		} else {
			cm.setFullmessage(fullMessage);
		}
	}

	/**
	 * Maps the names of the task's outgoing flows to button keys for the page. A task with no
	 * outgoing flows gives an empty map.
	 */
	@Override
	public Map<String, Object> getProcessBtns(String taskId) {

		Map<String, Object> data = new HashMap<String, Object>();

		List<String> outgoing = workflowTraceService.getOutGoingTransNames(taskId);

		// Names are checked in order: approve, reject, reapply, anything containing "结束", then the
		// rest.
		for (String og : outgoing) {
			if (og.equals("同意") || "通过".equals(og)) {
				data.put("approve", og);
			} else if (og.equals("驳回") || "拒绝".equals(og)) {
				// Both names map to the same fixed label "驳回".
				data.put("reject", "驳回");
			} else if ("重新申请".equals(og)) {
				data.put("reApply", "重新申请");
			} else if (og.contains("结束")) {
				data.put("end", "结束流程");
			} else {
				// Every unmatched name writes the same "submit" key, so several such flows give
				// one entry.
				data.put("submit", "提交  ");
			}
		}

		return data;
	}

	public List<CommentModel> packageComments(List<Comment> comments) {
		List<CommentModel> cms = new ArrayList<CommentModel>();

		// Each comment costs one user query and one historic task query.
		for (Comment comment : comments) {
			CommentModel cm = new CommentModel();

			String userId = comment.getUserId();

			// The user may be null; then name and job title stay unset further down.
			UserModel user = userService.findUserModelById(userId);

			cm.setTime(comment.getTime());

			processMessage(cm, comment.getFullMessage());

			// The comment's task is read from history, so names of finished tasks are found too.
			HistoricTaskInstance hit = historyService.createHistoricTaskInstanceQuery()
					.taskId(comment.getTaskId()).singleResult();

			cm.setProcessinstanceId(comment.getProcessInstanceId());
			cm.setId(comment.getId());
			cm.setTaskId(comment.getTaskId());
			cm.setTaskName(hit.getName());
			cm.setUserId(comment.getUserId());

			if (user != null) {
				cm.setUserName(user.getUsername());
				cm.setJobtitle(user.getJobtitle());
			}
			cms.add(cm);
		}
		return cms;
	}

	@Override
	public Map<String, Object> getSearchedTasks(String userId, ProcessSearch ps) {
		// First page of 10 rows.
		return getSearchedTasks(userId, ps, 1, 10);
	}

	@Override
	public Map<String, Object> getTodoTasks(String userId, ProcessSearch ps) {
		// First page of 10 rows.
		return getTodoTasks(userId, ps, 1, 10);
	}

	// *********************以下为设置下一环节的指定办理人及候选办理人*****************************************

	/**
	 * 根据当前任务Id,初始化下一个节点的指定办理人和候选办理人
	 * 
	 * @param taskId
	 *            任务ID
	 * @return objs
	 * @throws SystemException
	 */
	@Override

	public String setNextAssign(String taskId) throws SystemException {

		String objs = "";

		// 获取当前任务节点信息(按Id获取：监听器中新建的任务尚未写入，查询不到)
		Task task = managementService.executeCommand(commandContext -> commandContext.getTaskEntityManager()
				.findTaskById(taskId));
		// The current task's assignee is the base for both the organisation check and the role
		// lookup.
		String assignId = task.getAssignee();

		// 获取下一个任务信息
		TaskDefinition nextTask = workflowTraceService
				.nextTaskDef(taskId);

		String processInstanceId = task.getProcessInstanceId();

		// 根据任务取执行人及候选执行人
		Map<String, Object> map = workflowTraceService.getTaskExecutors(
				processInstanceId, nextTask);
		// getTaskExecutors must return non-null values under both keys, since toString is called
		// on each.
		String assign = map.get("assign").toString();
		String candidate = map.get("candidate").toString();

		// An executor already known for the next node wins; nothing is written to the task.
		if (StringUtils.isValid(assign)) {
			objs = assign;
			return objs;
		}
		if (StringUtils.isValid(candidate)) {
			objs = candidate;
			return objs;
		}

		// 下一节点为结束节点时无需设置办理人
		if (nextTask == null) {
			// Without a next task definition there is no node to assign, so an empty string is
			// returned.
			return objs;
		}

		// 获取下一环节执行人角色
		String roleName = Objects.toString(nextTask.getDescriptionExpression(), null);

		// 定义最终要返回的用戶ID
		String nextAssignId = null;

		// 判斷是否屬於重点机构
		String admOrgId = null;
		// The admOrg task variable, "1" or "0", is set before the lookup and is read by later
		// button conditions.
		if (userService.isBelongToAdmOrg(assignId)) {
			// 用于是否显示按钮条件判断
			taskService.setVariable(taskId, "admOrg", "1");
			// 获取指定角色用戶ID
			admOrgId = userService.getAdmOrgLeaderId(assignId);
		} else {
			// 用于是否显示按钮条件判断
			taskService.setVariable(taskId, "admOrg", "0");
		}

		// An organisation leader takes precedence over the role lookup; with neither, nextAssignId
		// stays null.
		if (admOrgId != null) {
			nextAssignId = admOrgId;
		} else if (roleName != null) {
			// 非重点机构，按角色获取办理人
			nextAssignId = userService.getWorkFlowExecutor(
					assignId, roleName);
		}
		// 如返回为空
		if (nextAssignId == null) {
			// 设置下一节点信息
			taskService.setVariable(taskId, "toAssign",
					"");
			taskService.setVariable(taskId, "toCandidate",
					"");
			objs = "";
			return objs;
		}

		// One id goes to toAssign and a comma-separated list to toCandidate. Example: "u1" sets
		// toAssign, "u1,u2" sets toCandidate. Only one of the two variables is written, so the
		// other keeps any earlier value.
		if (nextAssignId.split(",").length == 1) {
			taskService.setVariable(taskId, "toAssign",
					nextAssignId);

		} else if (nextAssignId.split(",").length > 1) {
			taskService.setVariable(taskId, "toCandidate",
					nextAssignId);
		}
		objs = nextAssignId;
		return objs;
	}

	@Override
	public String getAssignOrCandidateUserId(String lastAssignId,
			String roleNameStr) throws SystemException {
		// 获取下一环节执行人信息
		String assignOrCandidateIds = userService.getWorkFlowExecutor(
				lastAssignId, roleNameStr);
		// Returns whatever the user service resolves for the previous assignee and the role names.
		return assignOrCandidateIds;
	}

	/**
	 * 根据assignId获取流程变量
	 * 
	 * @param assignId
	 *            任务执行人信息
	 * @return
	 */
	@Override
	public Map<String, Object> getFlowVariables(String assignId) {
		Map<String, Object> vars = new HashMap<String, Object>();

		// Only a true result adds admOrg "1"; otherwise the map is empty and no "0" is set.
		boolean admOrg = userService.isBelongToAdmOrg(assignId);
		logger.info("大区标志 admOrg={}", admOrg);

		// 根据是否属于大区办事处生成admOrg
		if (admOrg) {
			vars.put("admOrg", "1");
		}

		return vars;
	}

	@Override
	public void cancelProcess(String userId, String processInstanceId) {
		// An instance that is not running is ignored.
		ProcessInstance pi = workflowTraceService.getProcessInstanceById(processInstanceId);
		if (pi == null) {
			return;
		}
		Task td = workflowTraceService.getCurrentTaskInfo(pi);

		// With no current task nothing is deleted.
		if (td != null) {
			TaskDefinition taskDef = workflowTraceService.lastTaskDef(td.getId());
			// 与canBeCanceled相同：仅办理过发起申请(fqsq)时可撤销，撤销原因记为cancel
			if (taskDef == null || "fqsq".equals(taskDef.getKey())) {
				// The reason "cancel" is what getProcessModelByProcessInstanceId reads to flag the
				// instance as canceled.
				runtimeService.deleteProcessInstance(processInstanceId, "cancel");
			}
		}
	}

	/**
	 * True only when the instance is running, has a current task, and the step before it is none
	 * or fqsq. The userId argument is not read.
	 */
	@Override
	public boolean canBeCanceled(String userId, String processInstanceId) {
		ProcessInstance pi = workflowTraceService.getProcessInstanceById(processInstanceId);
		if (pi == null) {
			return false;
		}
		Task td = workflowTraceService.getCurrentTaskInfo(pi);

		if (td != null) {
			TaskDefinition tdf = workflowTraceService.lastTaskDef(td.getId());
			// No previous task definition means the instance is still at its first node, so it can
			// be withdrawn.
			if (tdf == null) {
				return true;
			}
			if ("fqsq".equals(tdf.getKey())) {
				return true;
			} else {
				return false;
			}

		}
		// A running instance with no current task cannot be withdrawn.
		return false;

	}

	@Override
	public String getOwnerByRoleName(String owner) {
		// Returns the user service's id string for the given role name.
		String id = userService.findUserIdsByRoleName(owner);
		return id;
	}

	@Override
	public void setBizProInsId(String businessKey, String id) {
		// Links the business key to the instance id through the process model service.
		pmService.setBizProcessInstanceId(businessKey, id);
	}

	@Override
	public String getOrignalAssign(String taskKey, String processIntsanceId) {
		// Looks up the stored original assignee for the task key in that instance.
		return pmService.getOrignalAssign(taskKey, processIntsanceId);
	}

	/**
	 * 根据任务Id删除流程实例
	 * 
	 * @param taskId
	 * @param reason
	 * @throws Exception
	 */
	@Override
	public void deleteProcessByTaskId(String taskId, String reason) throws Exception {
		// An unknown task id is ignored; otherwise the whole instance is deleted with the given
		// reason.
		Task task = taskService.createTaskQuery().taskId(taskId).singleResult();
		if (task != null) {
			runtimeService.deleteProcessInstance(task.getProcessInstanceId(), reason);
		}
	}

	/**
	 * 根据流程实例Id删除流程实例
	 * 
	 * @param processInstanceId
	 * @param cancel
	 * @throws Exception
	 */
	@Override
	public void deleteProcessByProcessInsatanceId(String processInstanceId, String cancel) throws Exception {
		// The second argument is passed as the delete reason; "cancel" later shows the instance as
		// canceled.
		runtimeService.deleteProcessInstance(processInstanceId, cancel);
	}

	/****
	 * 在最新版本的流程定义中查找用户拥有其角色的用户任务节点，若该节点尚未执行过，则将当前任务转向该节点
	 * 
	 * @param userId
	 * @param processInstanceId
	 */
	@Override
	public void autoComplete(String proDefKey, String processInstanceId, String userId, Map<String, Object> variables)
			throws Exception {
		// 首先获取具体的流程定义信息
		List<ProcessDefinition> pds = repositoryService.createProcessDefinitionQuery()
				.processDefinitionKey(proDefKey).orderByProcessDefinitionVersion().desc()
				.list();

		// Definitions are sorted newest version first, so the first entry is the latest; an
		// unknown key does nothing.
		if (pds == null || pds.size() == 0) {
			return;
		}

		Task taskTemp = null;
		List<Task> taskTemps = taskService.createTaskQuery().processInstanceId(processInstanceId)
				.list();

		if (taskTemps == null || taskTemps.size() == 0) {
			return;
		}

		
		// Only the first open task of the instance is redirected.
		taskTemp = taskTemps.get(0);
		if (taskTemp == null) {
			return;
		}

		/**
		 * 从最新版本的流程定义中找到用户所属角色对应的节点
		 **/
		ProcessDefinition pd = pds.get(0);
		List<ActivityImpl> activitiList = workflowTraceService.getAllActivitiImplByProcessDefId(pd.getId());
		ActivityImpl acStart = null;
		// The role comes from the description expression, or from the name expression when the
		// description gives none. If several nodes match, the last one in the list wins.
		for (ActivityImpl ai : activitiList) {
			// Only user tasks are checked; their behavior is cast to UserTaskActivityBehavior to
			// reach the task definition.
			if ("userTask".equals(ai.getProperty("type"))) {
				TaskDefinition taskDefinition = ((UserTaskActivityBehavior) ai.getActivityBehavior())
						.getTaskDefinition();
				String roleName = workflowTraceService
						.getExpressionVar(taskDefinition.getDescriptionExpression());

				if (StringUtils.isNotValid(roleName)) {
					roleName = workflowTraceService
							.getExpressionVar(taskDefinition.getNameExpression());
				}

				// Each user task costs one role check.
				boolean hasRole = userService.hasRole(userId, roleName);
				if (hasRole) {
					acStart = ai;
				}
			}
		}
		if (acStart != null) {
			TaskDefinition layerStartTask = ((UserTaskActivityBehavior) acStart.getActivityBehavior())
					.getTaskDefinition();
			ProcessDefinition dp = repositoryService.createProcessDefinitionQuery().list().get(0);

			// 获取当前版本
			@SuppressWarnings("unused")
			int version = dp.getVersion();
			// Redirects only when no task for that node key has ever existed in this instance's
			// history. Example: the user holds the role of a node the instance has not visited, so
			// the current task jumps there.
			if (historyService.createHistoricTaskInstanceQuery().processInstanceId(processInstanceId)
					.taskDefinitionKey(layerStartTask.getKey()).list().size() == 0) {
				// turnTransition looks the node id up in the current task's own definition, not in
				// the latest version scanned above.
				turnTransition(userId, taskTemp.getId(), acStart.getId(), variables);
			}
		}

		return;

	}

	/**
	 * 根据流程实例Id，获取工作流程综合记录
	 * 
	 * @param processInstanceId
	 *            流程实例ID
	 * @return
	 */
	@Override
	public Map<String, Object> getWorkFlowTrace(String processInstanceId) {
		// traceList collects the rows in display order; commentList is returned unchanged when the
		// id is blank.
		List<CommentModel> traceList = Lists.newArrayList();
		List<CommentModel> commentList = Lists.newArrayList();
		if(StringUtils.isNotValid(processInstanceId)){
			return BootstrapUtil.getListData(commentList);
		}

		try {
			// The trace nodes give each node's current, historic and invalid flags, which decide
			// the extra rows below.
			List<TraceModel> models = workflowTraceService.traceProcess(processInstanceId);
			commentList = getCommentsByProcessInstanceId(processInstanceId);
			
			
			// Gives the current assignee or candidates used for the pending row.
			ProcessModel pm = this.getProcessModelByProcessInstanceId(processInstanceId);
			String taskName = pm.getTaskName();
			List<UserModel> candidators = pm.getCandidators();
			UserModel taskAssign = pm.getAssign();
			String nextTaskName =pm.getNextTaskName();

			List<TraceModel> tempModelList = Lists.newArrayList();
			// Comments are added in reverse of the order they were returned.
			for (int i = commentList.size() - 1; i >= 0; i--) {
				CommentModel cmodel = commentList.get(i);

				for (TraceModel tm : models) {
					if (cmodel.getTaskName() != null && cmodel.getTaskName().equals(tm.getActivityName())) {
						tempModelList.add(tm);
						break;
					}
				}
				traceList.add(cmodel);
			}

			// After the comments, one row is added for each trace node that is not invalid and not
			// start or end: the current node as pending, and nodes never run as not yet reviewed.
			// Nodes already run get no extra row; their comments are listed above.
			for (TraceModel mo : models) {

				if (mo.getIsInValideActiviti() != 1 && !"start".equals(mo.getActivityId())
						&& !"end".equals(mo.getActivityId())) {

					CommentModel tempCm = null;

					if (mo.getIsCurrentActiviti() == 1) {
						tempCm = new CommentModel();
						tempCm.setState("待办");
						tempCm.setTaskName(mo.getActivityName());
						if(taskAssign != null){
							tempCm.setUserName(taskAssign.getUsername());
							tempCm.setUserId(taskAssign.getId());
						}else if (candidators != null && candidators.size() > 0) {
							StringBuilder sb = new StringBuilder();
							StringBuilder sb2 = new StringBuilder();
							for (UserModel um : candidators) {
								sb.append(um.getUsername()).append("|");
								sb2.append(um.getId()).append(",");
							}

							String names = sb.substring(0, sb.length() - 1);
							// Ids are lower-cased; names are kept as they are.
							String ids = sb2.substring(0, sb2.length() - 1).toLowerCase();
							tempCm.setUserName(names);
							tempCm.setUserId(ids);

						} else {
							// Without an assignee or candidates, the pending row shows a notice in
							// place of a user name.
							tempCm.setUserName("未找到相应角色的用户!");
						}
					} else if (mo.getIsHistoricActiviti() != 1) {
						tempCm = new CommentModel();
						tempCm.setTaskName(mo.getActivityName());
						tempCm.setState("未审核");
					}

					if (tempCm != null) {
						traceList.add(tempCm);
					}
				}
			}

		} catch (Exception e) {
			// Any failure is printed, and the rows built so far are still returned.
			e.printStackTrace();
		}

		// Wraps the rows as a list response.
		return BootstrapUtil.getListData(traceList);
	}


}
