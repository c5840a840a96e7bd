/*
 * Exercises ProcessService against the Activiti engine. It deploys uploaded files into flow
 * categories and lists definitions filtered by category subtree, key, name and tenant, with
 * ordering and paging. It also checks latest versions, running instances, resources, diagram
 * export, model conversion, moving deployments between categories and deleting them. deployTo
 * deploys the classpath leave.bpmn under the tenant prefix and then assigns its category, and the
 * category lookups through ProcessModelService read that assignment back. Each list call returns a
 * map whose "totals" is a Long and whose "proDefList" holds the current page.
 */
package com.velbetec.workflow.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.velbetec.workflow.WorkflowTestBase;
import com.velbetec.workflow.entity.FlowCategory;
import com.velbetec.workflow.model.PageInfo;
import com.google.common.collect.Sets;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.activiti.engine.RuntimeService;
import org.activiti.engine.impl.identity.Authentication;
import org.activiti.engine.repository.Deployment;
import org.activiti.engine.repository.Model;
import org.activiti.engine.repository.ProcessDefinition;
import org.activiti.engine.runtime.ProcessInstance;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.ClassPathResource;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.util.StreamUtils;

public class ProcessServiceTest extends WorkflowTestBase {

	@Autowired
	private ProcessService processService;
	@Autowired
	private ProcessModelService processModelService;
	@Autowired
	private FlowCategoryService categoryService;
	@Autowired
	private RuntimeService runtimeService;

	/** 新建唯一分类，parent为空时挂在根分类下 */
	private FlowCategory category(FlowCategory parent) {
		// Without a parent, the category goes under the root, which is created first if absent.
		if (parent == null) {
			if (categoryService.findRootCategory() == null) {
				categoryService.addRootCategory();
			}
			parent = categoryService.findRootCategory();
		}
		FlowCategory category = new FlowCategory();
		category.setName(prefix);
		category.setParent(parent);
		return categoryService.addCategory(category);
	}

	/** 以唯一租户部署示例流程并移入分类，每次部署为该租户的新版本 */
	private ProcessDefinition deployTo(String categoryId) {
		// Repeated deploys of the same key under one tenant produce successive versions, such as
		// v1 and v2.
		Deployment d = repositoryService.createDeployment().addClasspathResource("processes/leave.bpmn")
				.tenantId(prefix).deploy();
		// The category must be set before any query that filters by category.
		processService.updateCategory(d.getId(), categoryId);
		return repositoryService.createProcessDefinitionQuery().deploymentId(d.getId()).singleResult();
	}

	private PageInfo page(int number, int size) {
		PageInfo pageInfo = new PageInfo();
		pageInfo.setPageNumber(number);
		pageInfo.setPageSize(size);
		return pageInfo;
	}

	private Object first(Map<String, Object> data) {
		return ((List<?>) data.get("proDefList")).get(0);
	}

	private Set<String> idsOf(String categoryId) {
		return processModelService.getProcessIdsByCategorys(Sets.newHashSet(categoryId));
	}

	@Test
	public void deployTakesBpmnXmlAndZipIntoCategory() throws Exception {
		String cat = category(null).getId();
		byte[] bpmn = StreamUtils.copyToByteArray(new ClassPathResource("processes/leave.bpmn").getInputStream());
		ByteArrayOutputStream zip = new ByteArrayOutputStream();
		try (ZipOutputStream out = new ZipOutputStream(zip)) {
			out.putNextEntry(new ZipEntry("leave.bpmn"));
			out.write(bpmn);
		}
		// Each of the four uploads returns "1": .bpmn, .xml, a zip holding the bpmn, and an
		// upper-case extension. The result is four definitions in the category.
		assertEquals("1", processService.deploy(cat, new MockMultipartFile("file", "leave.bpmn", null, bpmn)));
		assertEquals("1", processService.deploy(cat, new MockMultipartFile("file", "leave.xml", null, bpmn)));
		assertEquals("1", processService.deploy(cat, new MockMultipartFile("file", "leave.zip", null, zip.toByteArray())));
		assertEquals("1", processService.deploy(cat, new MockMultipartFile("file", "LEAVE.BPMN", null, bpmn)));
		Set<String> ids = idsOf(cat);
		assertEquals(4, ids.size());

		String id = ids.iterator().next();
		processModelService.updateProcessName(id, prefix);
		assertEquals(prefix, repositoryService.createProcessDefinitionQuery().processDefinitionId(id).singleResult().getName());
	}

	@Test
	public void listFiltersByCategoryTreeKeyNameTenantOrderedAndPaged() {
		FlowCategory parent = category(null);
		String child = category(parent).getId();
		ProcessDefinition v1 = deployTo(child), v2 = deployTo(child);
		processModelService.updateProcessName(v1.getId(), "请假B");
		processModelService.updateProcessName(v2.getId(), "请假A");

		// The definitions sit in the child category, so querying by the parent shows that the
		// category's subtree is searched; null arguments mean no filter and no paging.
		assertEquals(2L, processService.getProcessDefineList(parent.getId(), null, null, null, null, null).get("totals"));
		Map<String, Object> desc = processService.getProcessDefineList(parent.getId(), "leave", "请假", prefix, "desc", page(1, 1));
		assertEquals(2L, desc.get("totals"));
		assertEquals(1, ((List<?>) desc.get("proDefList")).size());
		// Descending order puts v1 (请假B) before v2 (请假A), so page 1 of size 1 holds v1.
		assertEquals(v1.getId(), ((ProcessDefinition) first(desc)).getId());
		Map<String, Object> asc = processService.getProcessDefineList(parent.getId(), null, null, null, "asc", page(2, 1));
		// In ascending order v1 comes second, so page 2 of size 1, with pages counted from 1,
		// holds it.
		assertEquals(v1.getId(), ((ProcessDefinition) first(asc)).getId());
		// The name filter matches the substring "假A", so only v2 is found.
		Map<String, Object> like = processService.getProcessDefineList(parent.getId(), null, "假A", null, null, null);
		assertEquals(1L, like.get("totals"));
		assertEquals(v2.getId(), ((ProcessDefinition) first(like)).getId());
		assertEquals(0L, processService.getProcessDefineList(parent.getId(), "other", null, null, null, null).get("totals"));
		// An unknown key or tenant yields zero totals.
		assertEquals(0L, processService.getProcessDefineList(parent.getId(), null, null, "x" + prefix, null, null).get("totals"));
	}

	@Test
	public void latestListLeavesOutOlderAndSuspendedVersions() {
		String cat = category(null).getId();
		deployTo(cat);
		ProcessDefinition v2 = deployTo(cat);
		Map<String, Object> latest = processService.getProcessDefineLatestList(cat, "leave", null, prefix, null, null);
		// Only the newest version, v2, is listed for the key.
		assertEquals(1L, latest.get("totals"));
		assertEquals(v2.getId(), ((ProcessDefinition) first(latest)).getId());

		assertTrue(processService.updateState(v2.getId(), "suspended").contains("挂起"));
		// Once v2 is suspended the latest list is empty, while the full list still counts both
		// versions.
		assertEquals(0L, processService.getProcessDefineLatestList(cat, null).get("totals"));
		assertEquals(2L, processService.getProcessDefineList(cat, null, null, null, null, null).get("totals"));
		assertTrue(processService.updateState(v2.getId(), "active").contains("激活"));
		assertEquals(1L, processService.getProcessDefineLatestList(cat, page(1, 10)).get("totals"));
	}

	@Test
	public void runningListKeepsSuspendedInstancesOfUserUntilDeleted() {
		ProcessDefinition pd = deployTo(category(null).getId());
		String userId = prefix + "u";
		String pid;
		try {
			// Authentication keeps the start user per thread; resetting it in finally stops the
			// user leaking into other tests.
			Authentication.setAuthenticatedUserId(userId);
			pid = runtimeService.startProcessInstanceById(pd.getId(), Collections.<String, Object>singletonMap("days", 3)).getId();
		} finally {
			Authentication.setAuthenticatedUserId(null);
		}
		// A suspended instance still appears in the running list of the user who started it.
		runtimeService.suspendProcessInstanceById(pid);

		Map<String, Object> running = processService.getpRocessRunningList(userId, "请假流程", page(1, 10));
		assertEquals(1L, running.get("totals"));
		assertEquals(pid, ((ProcessInstance) first(running)).getId());
		assertEquals(0L, processService.getpRocessRunningList(userId, "其他流程", null).get("totals"));

		processService.deleteProcIns(pid, "撤销");
		// After deleteProcIns with a reason, the instance no longer appears in the running list.
		assertEquals(0L, processService.getpRocessRunningList(userId, null, null).get("totals"));
	}

	@Test
	public void resourcesExportModelMoveAndDeleteDeployment() throws Exception {
		String cat = category(null).getId(), other = category(null).getId();
		ProcessDefinition pd = deployTo(cat);
		String dep = pd.getDeploymentId();
		// A null resource name with type "xml" returns the BPMN XML, which matches the file
		// fetched by the definition's resource name.
		String xml = StreamUtils.copyToString(processService.getResource(dep, null, "xml"), StandardCharsets.UTF_8);
		assertTrue(xml.contains("<process id=\"leave\""));
		assertEquals(xml, StreamUtils.copyToString(processService.getResource(dep, pd.getResourceName(), null), StandardCharsets.UTF_8));
		byte[] png = StreamUtils.copyToByteArray(processService.getResource(dep, null, "image"));
		// Bytes 1 to 3 of a PNG signature spell "PNG", which shows that "image" returns the
		// diagram.
		assertEquals("PNG", new String(png, 1, 3, StandardCharsets.US_ASCII));

		List<String> files = processService.exportDiagrams(pd.getId());
		assertEquals(2, files.size());
		// Export writes the bpmn file and then the png file, and returns their paths in that
		// order.
		assertTrue(files.get(0).endsWith("leave.bpmn") && files.get(1).endsWith(".png"));
		assertEquals(png.length, new File(files.get(1)).length());

		Model model = processService.convertToModel(pd.getId());
		// The converted model carries editor JSON for the process and the deployment's category;
		// it is then deleted.
		String json = new String(repositoryService.getModelEditorSource(model.getId()), StandardCharsets.UTF_8);
		assertTrue(json.contains("\"process_id\":\"leave\""));
		assertEquals(cat, repositoryService.getModel(model.getId()).getCategory());
		repositoryService.deleteModel(model.getId());

		processService.updateCategory(dep, other);
		// After moving the deployment, its definition is listed under the other category only.
		assertEquals(0, idsOf(cat).size());
		assertEquals(Sets.newHashSet(pd.getId()), idsOf(other));
		processService.deleteDeployment(dep);
		assertEquals(0L, repositoryService.createDeploymentQuery().deploymentId(dep).count());
	}
}
