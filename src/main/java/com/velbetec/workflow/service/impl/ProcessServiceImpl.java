/*
 * Manages Activiti deployments, process definitions and process instances through
 * RepositoryService and RuntimeService. It lists and pages definitions and running instances,
 * reads and exports resources, deploys uploaded files, deletes, suspends and re-categorizes, and
 * turns a deployed definition back into an editable model. Definition lists go through
 * getProcessDefines, which narrows by category using FlowCategoryService and ProcessModelService
 * and applies the other filters and sorting. getPageData then pages the query into a map with
 * proDefList and totals. deploy calls updateCategory after deploying, so every definition in the
 * new deployment carries the chosen category.
 */
package com.velbetec.workflow.service.impl;

import com.velbetec.util.StringUtils;
import com.velbetec.workflow.model.PageInfo;
import com.velbetec.workflow.service.FlowCategoryService;
import com.velbetec.workflow.service.ProcessModelService;
import com.velbetec.workflow.service.ProcessService;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.common.collect.Lists;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.io.UnsupportedEncodingException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipInputStream;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.activiti.bpmn.converter.BpmnXMLConverter;
import org.activiti.bpmn.model.BpmnModel;
import org.activiti.editor.constants.ModelDataJsonConstants;
import org.activiti.editor.language.json.converter.BpmnJsonConverter;
import org.activiti.engine.RepositoryService;
import org.activiti.engine.RuntimeService;
import org.activiti.engine.query.Query;
import org.activiti.engine.repository.Deployment;
import org.activiti.engine.repository.DeploymentBuilder;
import org.activiti.engine.repository.Model;
import org.activiti.engine.repository.ProcessDefinition;
import org.activiti.engine.repository.ProcessDefinitionQuery;
import org.activiti.engine.runtime.ProcessInstanceQuery;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.web.multipart.MultipartFile;

/**
 * 流程部署、流程定义及流程实例管理
 *
 */
@Service
public class ProcessServiceImpl implements ProcessService {

	@Autowired
	private RepositoryService repositoryService;
	@Autowired
	private RuntimeService runtimeService;
	@Autowired
	private FlowCategoryService flowCategoryService;
	@Autowired
	private ProcessModelService processModelService;

	/**
	 * Lists all versions, active or suspended.
	 */
	public Map<String, Object> getProcessDefineList(String categoryId, String key, String name, String tenantId,
			String orderBy, PageInfo pageInfo) {
		ProcessDefinitionQuery query = repositoryService.createProcessDefinitionQuery();
		return getProcessDefines(query, categoryId, key, name, tenantId, orderBy, pageInfo);
	}

	public Map<String, Object> getProcessDefineLatestList(String categoryId, String key, String name,
			String tenantId, String orderBy, PageInfo pageInfo) {
		// 只取每个key(同一租户内)的最新版本，且该版本未挂起
		ProcessDefinitionQuery query = repositoryService.createProcessDefinitionQuery().latestVersion().active();
		return getProcessDefines(query, categoryId, key, name, tenantId, orderBy, pageInfo);
	}

	/**
	 * Shortcut with no key, name, tenant or order; a null order falls back to ascending.
	 */
	public Map<String, Object> getProcessDefineLatestList(String categoryId, PageInfo pageInfo) {
		return getProcessDefineLatestList(categoryId, null, null, null, null, pageInfo);
	}

	/**
	 * Activiti cannot order by event, so instances are ordered by process instance id, descending. Suspended
	 * instances are included; finished ones are no longer in the runtime tables.
	 */
	public Map<String, Object> getpRocessRunningList(String userId, String name, PageInfo pageInfo) {
		// Returns only instances in which userId is involved; a blank name adds no name filter.
		ProcessInstanceQuery query = runtimeService.createProcessInstanceQuery().involvedUser(userId);
		if (StringUtils.isValid(name)) {
			query.processDefinitionName(name);
		}
		query.orderByProcessInstanceId().desc();
		return getPageData(query, pageInfo);
	}

	/**
	 * A given resourceName is read from the deployment as is. Without it, the resource of the
	 * deployment's (first) process definition is read: the diagram for type "image", otherwise
	 * the BPMN xml.
	 */
	public InputStream getResource(String deploymentId, String resourceName, String resourceType) {
		if (StringUtils.isNotValid(resourceName)) {
			// Requires the deployment to hold at least one process definition, or get(0) throws.
			ProcessDefinition pd = repositoryService.createProcessDefinitionQuery().deploymentId(deploymentId)
					.list().get(0);
			resourceName = "image".equals(resourceType) ? pd.getDiagramResourceName() : pd.getResourceName();
		}
		return repositoryService.getResourceAsStream(deploymentId, resourceName);
	}

	public void deleteDeployment(String deploymentId) {
		// 级联删除流程实例及历史
		repositoryService.deleteDeployment(deploymentId, true);
	}

	public void deleteProcIns(String procInsId, String reason) {
		runtimeService.deleteProcessInstance(procInsId, reason);
	}

	/**
	 * Only the definition changes state; its running instances are left as they are.
	 */
	public String updateState(String proDefId, String state) {
		// The state strings are matched exactly and case-sensitively; any other value, including
		// null, changes nothing and returns the message.
		if ("suspended".equals(state)) {
			repositoryService.suspendProcessDefinitionById(proDefId);
			return "已挂起ID为[" + proDefId + "]的流程定义。";
		} else if ("active".equals(state)) {
			repositoryService.activateProcessDefinitionById(proDefId);
			return "已激活ID为[" + proDefId + "]的流程定义。";
		}
		return "无效的状态[" + state + "]，流程定义未处理。";
	}

	public void updateCategory(String deployId, String categoryId) {
		// Sets the category on every definition in the deployment; a deployment with none changes
		// nothing.
		List<ProcessDefinition> pds = repositoryService.createProcessDefinitionQuery().deploymentId(deployId).list();
		for (ProcessDefinition pd : pds) {
			repositoryService.setProcessDefinitionCategory(pd.getId(), categoryId);
		}
	}

	public Model convertToModel(String procDefId) throws UnsupportedEncodingException, XMLStreamException {
		// 按查询读取已保存的定义：缓存中重新解析的定义以目标命名空间为分类
		ProcessDefinition pd = repositoryService.createProcessDefinitionQuery().processDefinitionId(procDefId)
				.singleResult();
		// The stored XML is parsed back into a BPMN model, which is then converted to the editor's
		// JSON.
		InputStream bpmnStream = repositoryService.getResourceAsStream(pd.getDeploymentId(), pd.getResourceName());
		XMLStreamReader xtr = XMLInputFactory.newInstance()
				.createXMLStreamReader(new InputStreamReader(bpmnStream, "UTF-8"));
		BpmnModel bpmnModel = new BpmnXMLConverter().convertToBpmnModel(xtr);
		ObjectNode modelNode = new BpmnJsonConverter().convertToJson(bpmnModel);

		// The model copies key, name, category, deployment and tenant from the definition so that
		// it stays linked to it.
		Model model = repositoryService.newModel();
		model.setKey(pd.getKey());
		model.setName(pd.getName());
		model.setCategory(pd.getCategory());
		model.setDeploymentId(pd.getDeploymentId());
		model.setTenantId(pd.getTenantId());

		ObjectNode metaInfo = new ObjectMapper().createObjectNode();
		metaInfo.put(ModelDataJsonConstants.MODEL_NAME, pd.getName());
		metaInfo.put(ModelDataJsonConstants.MODEL_REVISION, 1);
		metaInfo.put(ModelDataJsonConstants.MODEL_DESCRIPTION, pd.getDescription());
		model.setMetaInfo(metaInfo.toString());

		// saveModel has to run first so the model has an id to attach the editor source to.
		repositoryService.saveModel(model);
		repositoryService.addModelEditorSource(model.getId(), modelNode.toString().getBytes("UTF-8"));
		return model;
	}

	/**
	 * Writes into java.io.tmpdir/process-diagrams/{deploymentId}, replacing files already there,
	 * and returns the absolute paths: the BPMN xml, then the diagram when the definition has one.
	 */
	public List<String> exportDiagrams(String procDefId) throws IOException {
		ProcessDefinition pd = repositoryService.getProcessDefinition(procDefId);
		// Example: deployment 42 gives {tmpdir}/process-diagrams/42.
		File dir = new File(System.getProperty("java.io.tmpdir"), "process-diagrams" + File.separator
				+ pd.getDeploymentId());
		// Creates any missing parent directories and reuses an existing directory.
		dir.mkdirs();
		List<String> files = Lists.newArrayList();
		// Null resource names are skipped, so the list holds one or two paths.
		for (String resourceName : new String[] { pd.getResourceName(), pd.getDiagramResourceName() }) {
			if (resourceName == null) {
				continue;
			}
			// 只取文件名，压缩包内的目录不保留
			File file = new File(dir, new File(resourceName).getName());
			// try-with-resources closes each engine stream even if the copy fails; an IOException
			// propagates and stops the export, and files already written stay on disk.
			try (InputStream in = repositoryService.getResourceAsStream(pd.getDeploymentId(), resourceName)) {
				Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
			files.add(file.getAbsolutePath());
		}
		return files;
	}

	/**
	 * Accepts .bpmn, .bpmn20.xml and .xml files in any case (deployed as .bpmn or .bpmn20.xml in
	 * lower case so the engine parses them) and .zip/.bar archives. Any other file deploys nothing
	 * and gives "0".
	 */
	public String deploy(String categoryId, MultipartFile file) {
		String fileName = file.getOriginalFilename();
		// The suffix checks use the lower-cased name, while the stored resource name keeps the
		// original base name.
		String lowerName = fileName.toLowerCase();
		DeploymentBuilder builder = repositoryService.createDeployment().name(fileName);
		try {
			InputStream in = file.getInputStream();
			if (lowerName.endsWith(".zip") || lowerName.endsWith(".bar")) {
				builder.addZipInputStream(new ZipInputStream(in));
			} else if (lowerName.endsWith(".bpmn")) {
				// Example: Leave.BPMN becomes Leave.bpmn by dropping its last 5 characters.
				builder.addInputStream(fileName.substring(0, fileName.length() - 5) + ".bpmn", in);
			} else if (lowerName.endsWith(".xml")) {
				// Example: a.BPMN20.XML drops 11 characters to a and becomes a.bpmn20.xml; b.xml
				// drops 4 and becomes b.bpmn20.xml.
				int suffix = lowerName.endsWith(".bpmn20.xml") ? 11 : 4;
				builder.addInputStream(fileName.substring(0, fileName.length() - suffix) + ".bpmn20.xml", in);
			} else {
				return "0";
			}
		} catch (IOException e) {
			// An IOException from reading the upload is rethrown unchecked, so nothing is
			// deployed.
			throw new UncheckedIOException(e);
		}
		Deployment deployment = builder.deploy();
		updateCategory(deployment.getId(), categoryId);
		// Returns, as a string, how many process definitions the deployment produced; a zip
		// holding three single-process BPMN files gives "3".
		return String.valueOf(repositoryService.createProcessDefinitionQuery().deploymentId(deployment.getId()).count());
	}

	/**
	 * 按分类(含子分类)、key、名称(模糊)及租户过滤，按key+name排序并分页
	 */
	private Map<String, Object> getProcessDefines(ProcessDefinitionQuery query, String categoryId, String key,
			String name, String tenantId, String orderBy, PageInfo pageInfo) {
		if (StringUtils.isValid(categoryId)) {
			// Expands the category to itself and its descendants, then maps those categories to
			// process definition ids.
			Set<String> categoryIds = flowCategoryService.getCategoryIdWithChildren(categoryId);
			Set<String> ids = processModelService.getProcessIdsByCategorys(categoryIds);
			// 分类下没有流程定义时直接返回空结果，空的in条件不是合法SQL
			if (ids.isEmpty()) {
				Map<String, Object> data = new HashMap<String, Object>();
				data.put("proDefList", Lists.newArrayList());
				// Uses the same keys as getPageData so callers read both results alike; totals is
				// a long, like count().
				data.put("totals", 0L);
				return data;
			}
			// Restricts the query to those ids, which combine with the other filters below.
			query.processDefinitionIds(ids);
		}
		if (StringUtils.isValid(key)) {
			query.processDefinitionKey(key);
		}
		if (StringUtils.isValid(name)) {
			// The name is wrapped in % for a contains match, so leave gives %leave%.
			query.processDefinitionNameLike("%" + name + "%");
		}
		if (StringUtils.isValid(tenantId)) {
			query.processDefinitionTenantId(tenantId);
		}
		// Only desc, in any case, sorts descending; anything else, including null, sorts
		// ascending.
		if ("desc".equalsIgnoreCase(orderBy)) {
			query.orderByProcessDefinitionKey().desc().orderByProcessDefinitionName().desc();
		} else {
			query.orderByProcessDefinitionKey().asc().orderByProcessDefinitionName().asc();
		}
		return getPageData(query, pageInfo);
	}

	/**
	 * 分页查询，格式map{proDefList:[...],totals:n}；pageInfo为空或页码、尺寸为空时不分页
	 */
	private Map<String, Object> getPageData(Query<?, ?> query, PageInfo pageInfo) {
		List<?> list;
		if (pageInfo != null && pageInfo.getPageNumber() != null && pageInfo.getPageSize() != null) {
			int size = pageInfo.getPageSize();
			// Example: page 3 of size 10 gives listPage(20, 10); page numbers are one-based.
			list = query.listPage((pageInfo.getPageNumber() - 1) * size, size);
		} else {
			list = query.list();
		}
		Map<String, Object> data = new HashMap<String, Object>();
		data.put("proDefList", list);
		// count runs a separate query on the same criteria, so totals is the full number of
		// matches, not the page length.
		data.put("totals", query.count());
		return data;
	}
}
