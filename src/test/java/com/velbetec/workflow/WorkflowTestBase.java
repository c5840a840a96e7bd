/*
 * Base for integration tests sharing the Spring context from applicationContext.xml: subclasses
 * call deployLeave and build fixtures with role, user and chain, which persist through merge, each
 * write in its own transaction. Ids carry prefix so rows from different tests never collide.
 */
package com.velbetec.workflow;

import com.velbetec.sys.model.RoleModel;
import com.velbetec.sys.model.UserModel;
import com.velbetec.workflow.entity.WlfUser;

import java.util.UUID;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.activiti.engine.RepositoryService;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * 测试基类：加载模块的Spring上下文，提供部署示例流程及准备系统数据的方法
 *
 */
@RunWith(SpringJUnit4ClassRunner.class)
@ContextConfiguration("classpath:applicationContext.xml")
public abstract class WorkflowTestBase {

	@PersistenceContext
	protected EntityManager em;
	@Autowired
	protected PlatformTransactionManager transactionManager;
	@Autowired
	protected RepositoryService repositoryService;

	/** 每个测试唯一的前缀，测试数据互不影响 */
	protected final String prefix = UUID.randomUUID().toString().substring(0, 8);

	/**
	 * Every call adds a new deployment, so the leave key gets a newer version each time.
	 */
	protected void deployLeave() {
		repositoryService.createDeployment().addClasspathResource("processes/leave.bpmn").deploy();
	}

	/** 在事务中保存或更新实体 */
	protected <T> T merge(final T entity) {
		return new TransactionTemplate(transactionManager).execute(status -> em.merge(entity));
	}

	protected RoleModel role(String code, String name) {
		RoleModel role = new RoleModel();
		role.setId(prefix + code);
		role.setCode(code);
		role.setName(name);
		return merge(role);
	}

	/**
	 * Id and username both carry the prefix: with prefix "1a2b3c4d", id "a" becomes "1a2b3c4da"
	 * and username "1a2b3c4d-a".
	 */
	protected UserModel user(String id, String orgId, RoleModel... roles) {
		UserModel user = new UserModel();
		user.setId(prefix + id);
		user.setUsername(prefix + "-" + id);
		user.setOrgId(orgId);
		for (RoleModel role : roles) {
			user.getRoles().add(role);
		}
		return merge(user);
	}

	/** 审批链：直属上级及部门领导 */
	protected WlfUser chain(String userId, String directSuperiorId, String depLeaderId) {
		WlfUser wlfUser = new WlfUser();
		wlfUser.setUserId(userId);
		wlfUser.setDirectSuperiorId(directSuperiorId);
		wlfUser.setDepLeaderId(depLeaderId);
		return merge(wlfUser);
	}
}
