/*
 * Integration tests of ActTaskService on the leave process: seed creates users a, b and c under a
 * fresh prefix, with b as a's direct superior and c, holding the bmld role, as department leader,
 * and start submits a leave so the instance waits at b's zsld task. Each test then completes,
 * rejects, ends, cancels, deletes or redirects tasks and checks assignees, comment states, trace
 * rows, search totals and the Leave row. The engine and database persist across tests, so totals
 * rely on the per-prefix users.
 */
package com.velbetec.workflow.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.velbetec.workflow.Leave;
import com.velbetec.sys.model.OrgModel;
import com.velbetec.workflow.WorkflowTestBase;
import com.velbetec.workflow.entity.FlowCategory;
import com.velbetec.workflow.model.CommentModel;
import com.velbetec.workflow.model.ProcessModel;
import com.velbetec.workflow.model.ProcessSearch;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.activiti.engine.HistoryService;
import org.activiti.engine.RuntimeService;
import org.activiti.engine.TaskService;
import org.activiti.engine.impl.identity.Authentication;
import org.activiti.engine.runtime.ProcessInstance;
import org.activiti.engine.task.Task;
import org.junit.Before;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;

public class ActTaskServiceTest extends WorkflowTestBase {

	/**
	 * Static so the process is deployed once per class run although JUnit builds a new instance
	 * for every test.
	 */
	private static boolean deployed;

	@Autowired
	private ActTaskService actTaskService;
	@Autowired
	private TaskService taskService;
	@Autowired
	private RuntimeService runtimeService;
	@Autowired
	private HistoryService historyService;
	@Autowired
	private ProcessModelService processModelService;
	@Autowired
	private FlowCategoryService categoryService;

	private String a, b, c;

	@Before
	public void seed() {
		if (!deployed) {
			deployLeave();
			deployed = true;
		}
		a = user("a", null).getId();
		b = user("b", null).getId();
		c = user("c", null, role("bmld", "部门领导")).getId();
		chain(a, b, c);
		chain(b, null, c);
	}

	private Map<String, Object> vars(Object... kv) {
		Map<String, Object> map = new HashMap<String, Object>();
		for (int i = 0; i < kv.length; i += 2) {
			map.put((String) kv[i], kv[i + 1]);
		}
		return map;
	}

	private String start() {
		return start(a);
	}

	/** 申请人发起请假并提交，返回流程实例Id */
	private String start(String applicant) {
		Leave leave = new Leave();
		// The Leave id is the prefix, so every start in one test merges the same row and all its
		// instances share business key "Leave:" plus prefix.
		leave.setId(prefix);
		merge(leave);
		Authentication.setAuthenticatedUserId(applicant);
		ProcessInstance pi = actTaskService.startWorkflow("leave", "Leave:" + prefix, vars());
		actTaskService.completeFirstTask(pi.getId(), applicant, vars("comment", "请假三天"));
		return pi.getId();
	}

	private Leave leave() {
		// Clearing drops cached entities so find returns the row as the service last wrote it.
		em.clear();
		return em.find(Leave.class, prefix);
	}

	private boolean ended(String processInstanceId) {
		// No runtime row means the instance has ended or been deleted.
		return runtimeService.createProcessInstanceQuery().processInstanceId(processInstanceId).count() == 0;
	}

	private Task current(String processInstanceId) {
		// Assumes at most one active task; null once the instance ends.
		return taskService.createTaskQuery().processInstanceId(processInstanceId).singleResult();
	}

	@Test
	public void startAssignsSuperiorThroughListener() {
		String pid = start();
		Task task = current(pid);
		assertEquals("zsld", task.getTaskDefinitionKey());
		assertEquals(b, task.getAssignee());
		// Only b has a to-do, since the first approval goes to the direct superior; a's
		// processorType 1 search finds this one instance.
		Map<String, Object> todo = actTaskService.getTodoTasks(b, null);
		assertEquals(1L, todo.get("total"));
		assertEquals(0L, actTaskService.getTodoTasks(c, null).get("total"));
		ProcessSearch ps = new ProcessSearch();
		ps.setProcessorType(1);
		List<?> rows = (List<?>) actTaskService.getSearchedTasks(a, ps).get("rows");
		assertEquals(1, rows.size());

		ProcessModel pm = actTaskService.getProcessModelByTaskId(task.getId());
		assertEquals("部门领导审批", pm.getNextTaskName());
		// 按角色办理的下一节点，其办理人由监听器预先算出
		assertEquals(c, taskService.getVariable(task.getId(), "toAssign"));
		Map<String, Object> btns = actTaskService.getProcessBtns(task.getId());
		assertEquals("同意", btns.get("approve"));
		assertEquals("驳回", btns.get("reject"));
		assertTrue(actTaskService.canBeCanceled(a, pid));
		// 驳回时下一节点为发起申请，办理人取自其表达式${applyUserId}
		taskService.setVariable(task.getId(), "pass", false);
		pm = actTaskService.getProcessModelByTaskId(task.getId());
		assertEquals("发起申请", pm.getNextTaskName());
		assertEquals(a, pm.getAssign().getId());
		runtimeService.suspendProcessInstanceById(pid);
		assertTrue(actTaskService.getProcessModelByTaskId(task.getId()).isSuspended());
	}

	@Test
	public void approveMovesToLeaderAndRejectGoesBack() {
		String pid = start();
		// Approval with pass true moves to bmld for c; comments come back newest first, so index 0
		// is b's "ok".
		actTaskService.completeTask(b, current(pid).getId(), vars("comment", "ok", "pass", true));
		Task task = current(pid);
		assertEquals("bmld", task.getTaskDefinitionKey());
		assertEquals(c, task.getAssignee());
		List<CommentModel> comments = actTaskService.getCommentsByProcessInstanceId(pid);
		assertEquals("ok", comments.get(0).getFullmessage());
		assertEquals("流转", comments.get(0).getState());

		// reject "true" with pass false routes c's decision back to the applicant's fqsq task with
		// state 驳回.
		actTaskService.completeTask(c, task.getId(), vars("comment", "不行", "reject", "true", "pass", false));
		assertEquals("fqsq", current(pid).getTaskDefinitionKey());
		assertEquals(a, current(pid).getAssignee());
		CommentModel rejected = actTaskService.getComments(task.getId()).get(0);
		assertEquals("驳回", rejected.getState());
		assertEquals("不行", rejected.getFullmessage());
	}

	@Test
	public void yonPassZeroAndEndProcessEndTheInstance() throws Exception {
		String pid = start();
		// yonPass 0 on the superior's completion ends the instance at once and writes yonPass 0
		// and finished 1 to the Leave row.
		actTaskService.completeTask(b, current(pid).getId(), vars("comment", "不同意", "yonPass", 0));
		assertTrue(ended(pid));
		assertTrue(actTaskService.getProcessModelByProcessInstanceId(pid).isFinished());
		assertEquals(Integer.valueOf(0), leave().getYonPass());
		assertEquals(Integer.valueOf(1), leave().getFinished());

		String pid2 = start();
		Leave leave = leave();
		// The second instance shares the Leave row, so finished is reset to 0 first; otherwise the
		// later check could not show endProcess set it again.
		leave.setFinished(0);
		merge(leave);
		actTaskService.endProcess(b, current(pid2).getId(), null);
		assertTrue(ended(pid2));
		assertEquals(Integer.valueOf(1), leave().getFinished());
		assertEquals("结束", actTaskService.getCommentsByProcessInstanceId(pid2).get(0).getState());
	}

	@Test
	public void traceListsCommentsAndPendingSteps() {
		String pid = start();
		// Right after submission the trace has three rows: the applicant's submitted comment, b's
		// pending step and the leader step not yet reached.
		List<?> rows = (List<?>) actTaskService.getWorkFlowTrace(pid).get("rows");
		assertEquals(3, rows.size());
		CommentModel done = (CommentModel) rows.get(0), todo = (CommentModel) rows.get(1), later = (CommentModel) rows.get(2);
		assertEquals("请假三天", done.getFullmessage());
		assertEquals("流转", done.getState());
		assertEquals("待办", todo.getState());
		assertEquals(b, todo.getUserId());
		assertEquals("部门领导审批", later.getTaskName());
		assertEquals("未审核", later.getState());
	}

	@Test
	public void cancelOnlyBeforeTheSuperiorActs() {
		String pid = start();
		// Cancelling works while b has not acted; once b approves, canBeCanceled is false and
		// cancelProcess returns without throwing but leaves the instance running.
		actTaskService.cancelProcess(a, pid);
		ProcessModel pm = actTaskService.getProcessModelByProcessInstanceId(pid);
		assertTrue(pm.isCanceled() && pm.isFinished());

		String pid2 = start();
		actTaskService.completeTask(b, current(pid2).getId(), vars("comment", "ok", "pass", true));
		assertFalse(actTaskService.canBeCanceled(a, pid2));
		actTaskService.cancelProcess(a, pid2);
		assertFalse(ended(pid2));
	}

	@Test
	public void deleteByTaskAndByInstance() throws Exception {
		String pid = start(), pid2 = start();
		// One instance is removed through its task Id, the other through its instance Id.
		actTaskService.deleteProcessByTaskId(current(pid).getId(), "删除");
		actTaskService.deleteProcessByProcessInsatanceId(pid2, "删除");
		assertTrue(ended(pid) && ended(pid2));
	}

	@Test
	public void turnTransitionMovesToNamedNode() throws Exception {
		String pid = start();
		// Redirects b's task straight to fqsq; getOrignalAssign then reports a for fqsq and b for
		// zsld.
		actTaskService.turnTransition(b, current(pid).getId(), "fqsq", vars("comment", "退回"));
		assertEquals("fqsq", current(pid).getTaskDefinitionKey());
		assertEquals(a, actTaskService.getOrignalAssign("fqsq", pid));
		assertEquals(b, actTaskService.getOrignalAssign("zsld", pid));
		// 转向后原流程定义的连线已还原，转向失败时亦然
		String pid2 = start();
		String task2 = current(pid2).getId();
		try {
			// An unknown target node must throw.
			actTaskService.turnTransition(b, task2, "nosuch", vars("comment", "退回"));
			fail();
		} catch (Exception expected) {
		}
		try {
			// A plain Object is not Serializable, so the engine cannot store it as a variable and
			// the call must throw.
			actTaskService.turnTransition(b, task2, "fqsq", vars("comment", "退回", "obj", new Object()));
			fail();
		} catch (Exception expected) {
		}
		// An ordinary approval after both failed turns still reaches bmld.
		actTaskService.completeTask(b, current(pid2).getId(), vars("comment", "ok", "pass", true));
		assertEquals("bmld", current(pid2).getTaskDefinitionKey());
	}

	@Test
	public void nextNodeWithoutRoleGetsNoPresetAssignee() {
		// A minimal process under a per-test key: t1 is fixed to a and carries
		// ActAssignListenler_back on create, t2 has no assignee or role, so toAssign for the next
		// node comes out as "".
		String key = "p" + prefix;
		repositoryService.createDeployment().addString(key + ".bpmn", "<definitions xmlns='http://www.omg.org/spec/BPMN/20100524/MODEL'"
				+ " xmlns:activiti='http://activiti.org/bpmn' targetNamespace='t'><process id='" + key + "' isExecutable='true'>"
				+ "<startEvent id='s'/><sequenceFlow id='f1' sourceRef='s' targetRef='t1'/><userTask id='t1' activiti:assignee='" + a
				+ "'><extensionElements><activiti:taskListener event='create' class='" + ActAssignListenler_back.class.getName()
				+ "'/></extensionElements></userTask><sequenceFlow id='f2' sourceRef='t1' targetRef='t2'/><userTask id='t2'/>"
				+ "<sequenceFlow id='f3' sourceRef='t2' targetRef='e'/><endEvent id='e'/></process></definitions>").deploy();
		String pid = actTaskService.startWorkflow(key, null, vars()).getId();
		assertEquals(a, current(pid).getAssignee());
		assertEquals("", taskService.getVariable(current(pid).getId(), "toAssign"));
	}

	@Test
	public void sysLookupsAndKeyOrganisation() throws Exception {
		// The role name carries the prefix, so getOwnerByRoleName matches only user x created
		// here.
		user("x", null, role("hr", prefix + "人事"));
		assertEquals(prefix + "x", actTaskService.getOwnerByRoleName(prefix + "人事"));
		assertEquals(b, actTaskService.getAssignOrCandidateUserId(a, "直属上级"));
		// a has no organisation, so no flow variables are produced.
		assertTrue(actTaskService.getFlowVariables(a).isEmpty());

		// A key organisation (keyOrg 1) led by c: member k gets admOrg "1" and k's request goes
		// straight to c although k's direct superior is b.
		OrgModel org = new OrgModel();
		org.setId(prefix + "org");
		org.setKeyOrg(1);
		org.setLeaderId(c);
		merge(org);
		String k = user("k", org.getId()).getId();
		chain(k, b, c);
		assertEquals("1", actTaskService.getFlowVariables(k).get("admOrg"));
		String pid = start(k);
		assertEquals(c, current(pid).getAssignee());
	}

	@Test
	public void autoCompleteRedirectsToTheNodeOfTheUsersRole() throws Exception {
		String pid = start();
		// autoComplete acting as c, holder of the bmld role, must leave exactly one historic bmld
		// task in this instance.
		actTaskService.autoComplete("leave", pid, c, vars("comment", "代办"));
		assertEquals(1, historyService.createHistoricTaskInstanceQuery().processInstanceId(pid)
				.taskDefinitionKey("bmld").count());
	}

	@Test
	public void nextTaskOfSameAssigneeOrDszIsCompletedAutomatically() {
		String e = user("e", null).getId(), f = user("f", null).getId();
		// f is both e's superior and f's own leader, so the bmld task after f's approval would be
		// f's again and is completed automatically, ending the instance.
		chain(e, f, null);
		chain(f, null, f);
		String pid = start(e);
		actTaskService.completeTask(f, current(pid).getId(), vars("comment", "ok", "pass", true));
		assertTrue(ended(pid));

		String g = user("g", null).getId(), h = user("h", null).getId();
		chain(g, h, null);
		// h's leader d holds the dsz role; h's approval again ends the instance with no pending
		// leader task.
		chain(h, null, user("d", null, role("dsz", "董事长")).getId());
		String pid2 = start(g);
		actTaskService.completeTask(h, current(pid2).getId(), vars("comment", "ok", "pass", true));
		assertTrue(ended(pid2));
	}

	@Test
	public void businessDataHooks() {
		String pid = start();
		// setBizProInsId stores the instance Id on the Leave named by the business key;
		// deleteBusinessDataByTask then marks the row deleted and finished.
		actTaskService.setBizProInsId("Leave:" + prefix, pid);
		assertEquals(pid, leave().getProcessInstanceId());
		processModelService.deleteBusinessDataByTask(current(pid).getId());
		assertEquals(Integer.valueOf(1), leave().getDel());
		assertEquals(Integer.valueOf(1), leave().getFinished());
	}

	@Test
	public void commentPrefixes() {
		String pid = start();
		// An empty comment with jump "true" is recorded with state 多级回退 and message 无.
		actTaskService.completeTask(b, current(pid).getId(), vars("comment", "", "jump", "true", "pass", true));
		CommentModel jumped = actTaskService.getCommentsByProcessInstanceId(pid).get(0);
		assertEquals("多级回退", jumped.getState());
		assertEquals("无", jumped.getFullmessage());

		CommentModel cm = new CommentModel();
		// processMessage reads a state off the stored text: "0_" gives 驳回 with the empty message
		// shown as 无, while text without a recognised prefix keeps its message and leaves state
		// null.
		actTaskService.processMessage(cm, "0_");
		assertEquals("驳回", cm.getState());
		assertEquals("无", cm.getFullmessage());
		cm = new CommentModel();
		actTaskService.processMessage(cm, "旧意见");
		assertNull(cm.getState());
		assertEquals("旧意见", cm.getFullmessage());
	}

	@Test
	public void todoFiltersAndPaging() {
		// Three instances for applicant a, all waiting on b.
		start();
		start();
		FlowCategory category = new FlowCategory(prefix, null, null);
		if (categoryService.findRootCategory() == null) {
			categoryService.addRootCategory();
		}
		category.setParent(categoryService.findRootCategory());
		category = categoryService.addCategory(category);
		// The category is set on the process definition all three instances share, so the category
		// filter still matches three.
		repositoryService.setProcessDefinitionCategory(current(start()).getProcessDefinitionId(), category.getId());

		ProcessSearch ps = new ProcessSearch();
		assertEquals(3L, actTaskService.getTodoTasks(b, ps).get("total"));
		// A paged call with arguments 1 and 1 returns one of the three rows.
		assertEquals(1, ((List<?>) actTaskService.getTodoTasks(b, ps, 1, 1).get("rows")).size());
		ps.setProcessKey("none");
		assertEquals(0L, actTaskService.getTodoTasks(b, ps).get("total"));
		ps.setProcessKey("leave");
		ps.setIsAssigned(ProcessSearch.ASSIGNED);
		ps.setCategory(category.getId());
		ps.setInitiatorName(prefix + "-a");
		assertEquals(3L, actTaskService.getTodoTasks(b, ps).get("total"));
		// isAssigned 0 excludes all three, since each task has b as assignee.
		ps.setIsAssigned(0);
		assertEquals(0L, actTaskService.getTodoTasks(b, ps).get("total"));
		ps.setIsAssigned(null);
		ps.setInitiatorName("无此人" + prefix);
		// Compared with int 0, not 0L: assertEquals(Object, Object) passes only if this empty
		// total is an Integer.
		assertEquals(0, actTaskService.getTodoTasks(b, ps).get("total"));
	}

	@Test
	public void searchByProcessorTypeAndFinished() throws Exception {
		// One instance stays at b's approval; the other is ended by b.
		start();
		actTaskService.endProcess(b, current(start()).getId(), null);
		ProcessSearch ps = new ProcessSearch();
		ps.setProcessorType(1);
		// a sees both instances under processorType 1, one per page with arguments 2 and 1, while
		// b sees none under that type.
		assertEquals(2L, actTaskService.getSearchedTasks(a, ps).get("total"));
		assertEquals(1, ((List<?>) actTaskService.getSearchedTasks(a, ps, 2, 1).get("rows")).size());
		assertEquals(0L, actTaskService.getSearchedTasks(b, ps).get("total"));
		// Under processorType 2 b matches one finished instance, the one it ended, and one
		// unfinished when processKey lists "leave,none".
		ps.setProcessorType(2);
		ps.setIsFinished(1);
		assertEquals(1L, actTaskService.getSearchedTasks(b, ps).get("total"));
		ps.setIsFinished(0);
		ps.setProcessKey("leave,none");
		assertEquals(1L, actTaskService.getSearchedTasks(b, ps).get("total"));
	}
}
