/*
 * Drives a leave request end to end in the module's Spring context, in a fixed order: category and
 * deployment first, then role, users and approval chains, then start as zhangsan, the applicant's
 * submit and two approvals. After each step print shows every user's to-do tasks for this
 * instance, the trace rows and the finished flag. The static ctx is shared by the helpers chain
 * and save, so it must be set before they run.
 */
package com.velbetec.workflow;

import com.velbetec.sys.model.RoleModel;
import com.velbetec.sys.model.UserModel;
import com.velbetec.workflow.dao.WlfUserDao;
import com.velbetec.workflow.entity.FlowCategory;
import com.velbetec.workflow.entity.WlfUser;
import com.velbetec.workflow.model.CommentModel;
import com.velbetec.workflow.model.ProcessModel;
import com.velbetec.workflow.service.ActTaskService;
import com.velbetec.workflow.service.FlowCategoryService;
import com.velbetec.workflow.service.ProcessService;
import com.google.common.base.Strings;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;

import org.activiti.engine.TaskService;
import org.activiti.engine.impl.identity.Authentication;
import org.activiti.engine.runtime.ProcessInstance;
import org.activiti.engine.task.Task;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.mock.web.MockMultipartFile;

/**
 * 示例：调用方的一次请假申请。启动模块的Spring上下文，建分类、部署示例流程、准备用户，
 * 由申请人发起，再由监听器指定的审批人依次同意，打印待办、审批意见及流程跟踪。
 *
 */
public class LeaveExample {

	private static ClassPathXmlApplicationContext ctx;

	public static void main(String[] args) throws Exception {
		ctx = new ClassPathXmlApplicationContext("applicationContext.xml");
		FlowCategoryService categoryService = ctx.getBean(FlowCategoryService.class);
		ProcessService processService = ctx.getBean(ProcessService.class);
		ActTaskService actTaskService = ctx.getBean(ActTaskService.class);
		TaskService taskService = ctx.getBean(TaskService.class);

		// The root is created only once, but each run adds another child category and another
		// deployment under it.
		if (categoryService.findRootCategory() == null) {
			categoryService.addRootCategory();
		}
		FlowCategory category = new FlowCategory("人事", null, null);
		category.setParent(categoryService.findRootCategory());
		category = categoryService.addCategory(category);
		// MockMultipartFile wraps the classpath BPMN so deploy receives the same upload type a web
		// request would send; the printed value is its return.
		MockMultipartFile file = new MockMultipartFile("file", "leave.bpmn", null,
				LeaveExample.class.getResourceAsStream("/processes/leave.bpmn"));
		System.out.println("部署流程数: " + processService.deploy(category.getId(), file));

		// 张三的直属上级是李四，部门领导是王五
		RoleModel role = new RoleModel();
		// Fixed ids make reruns merge over the same role and user rows instead of adding new ones.
		role.setId("example-bmld");
		role.setCode("bmld");
		role.setName("部门领导");
		save(role);
		save(user("zhangsan", "张三"));
		save(user("lisi", "李四"));
		UserModel wangwu = user("wangwu", "王五");
		wangwu.getRoles().add(role);
		save(wangwu);
		chain("zhangsan", "lisi", "wangwu");
		chain("lisi", null, "wangwu");

		Leave leave = new Leave();
		// A timestamp id gives each run a fresh Leave row, whose business key is "Leave:" plus
		// that id.
		leave.setId("example-" + System.currentTimeMillis());
		save(leave);
		// Activiti reads the starting user from this thread-local, so it must be set before
		// startWorkflow.
		Authentication.setAuthenticatedUserId("zhangsan");
		ProcessInstance pi = actTaskService.startWorkflow("leave", "Leave:" + leave.getId(), new HashMap<String, Object>());
		print(actTaskService, pi.getId());
		actTaskService.completeFirstTask(pi.getId(), "zhangsan", vars("comment", "请假三天"));
		print(actTaskService, pi.getId());

		// Each pass reads the single active task and acts as its assignee, so the order follows
		// whatever assignee the process set; singleResult fails if more than one task is active.
		for (String approver : new String[] { "lisi", "wangwu" }) {
			Task task = taskService.createTaskQuery().processInstanceId(pi.getId()).singleResult();
			actTaskService.completeTask(task.getAssignee(), task.getId(), vars("comment", approver + "同意", "pass", true));
			print(actTaskService, pi.getId());
		}
		ctx.close();
	}

	private static void print(ActTaskService actTaskService, String processInstanceId) {
		System.out.println("---------------");
		for (String userId : new String[] { "zhangsan", "lisi", "wangwu" }) {
			// A null search applies no filter; rows cover all the user's instances, hence the Id
			// check below.
			List<?> rows = (List<?>) actTaskService.getTodoTasks(userId, null).get("rows");
			StringBuilder sb = new StringBuilder();
			for (Object row : rows) {
				ProcessModel pm = (ProcessModel) row;
				if (processInstanceId.equals(pm.getProInstanceId())) {
					sb.append(pm.getTaskName()).append(" ");
				}
			}
			System.out.println("待办 " + userId + ": " + sb);
		}
		for (Object row : (List<?>) actTaskService.getWorkFlowTrace(processInstanceId).get("rows")) {
			CommentModel cm = (CommentModel) row;
			System.out.println("跟踪 " + cm.getTaskName() + " | " + cm.getState() + " | "
					+ Strings.nullToEmpty(cm.getUserName()) + " | " + Strings.nullToEmpty(cm.getFullmessage()));
		}
		System.out.println("已结束: " + actTaskService.getProcessModelByProcessInstanceId(processInstanceId).isFinished());
	}

	/**
	 * Reads alternating key/value arguments: vars("comment", "ok", "pass", true) gives
	 * {comment=ok, pass=true}; an odd count fails on the last key and a non-String key fails the
	 * cast.
	 */
	private static Map<String, Object> vars(Object... kv) {
		Map<String, Object> map = new HashMap<String, Object>();
		for (int i = 0; i < kv.length; i += 2) {
			map.put((String) kv[i], kv[i + 1]);
		}
		return map;
	}

	private static UserModel user(String id, String name) {
		UserModel user = new UserModel();
		user.setId(id);
		user.setUsername(name);
		return user;
	}

	/**
	 * Loads the existing WlfUser first so reruns update the chain rather than adding a row; a null
	 * superior is stored as null.
	 */
	private static void chain(String userId, String directSuperiorId, String depLeaderId) {
		WlfUserDao wlfUserDao = ctx.getBean(WlfUserDao.class);
		WlfUser wlfUser = wlfUserDao.getWlfUser(userId);
		if (wlfUser == null) {
			wlfUser = new WlfUser();
			wlfUser.setUserId(userId);
		}
		wlfUser.setDirectSuperiorId(directSuperiorId);
		wlfUser.setDepLeaderId(depLeaderId);
		wlfUserDao.save(wlfUser);
	}

	/**
	 * Every save uses its own EntityManager and transaction; merge inserts or updates by id.
	 */
	private static void save(Object entity) {
		EntityManager em = ctx.getBean(EntityManagerFactory.class).createEntityManager();
		em.getTransaction().begin();
		em.merge(entity);
		em.getTransaction().commit();
		em.close();
	}
}
