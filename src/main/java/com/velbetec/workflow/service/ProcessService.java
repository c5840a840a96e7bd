package com.velbetec.workflow.service;

import com.velbetec.workflow.model.PageInfo;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLStreamException;

import org.activiti.engine.repository.Model;
import org.springframework.web.multipart.MultipartFile;

/**
 * 流程业务接口
 */
public interface ProcessService {
	/**
	 * 分页查询所有流程部署，【包括】已挂起流程,按key+name排序
	 * @param categoryId 流程分类，为空时查询所有分类
	 * @param key 流程模型过滤key
	 * @param name 流程名称过滤key
	 * @param tenantId 租户ID
	 * @param orderBy 排序结果重排方式asc按升序,desc按降序
	 * @param pageInfo 分页信息
	 * @return 流程定义列表，格式map{proDefList:[...],totals:20}
	 */
	Map<String, Object> getProcessDefineList(String categoryId, String key, String name,String tenantId,String orderBy,PageInfo pageInfo);
	/**
	 * 分页查询最新流程部署，忽略已挂起流程，按key+name排序
	 * @param categoryId 流程分类，为空时查询所有分类
	 * @param key 流程模型过滤key
	 * @param name 流程名称过滤key
	 * @param tenantId 租户ID
	 * @param orderBy 排序结果重排方式asc按升序,desc按降序
	 * @param pageInfo 分页信息
	 * @return 流程定义列表，格式map{proDefList:[...],totals:20}
	 */
	Map<String, Object> getProcessDefineLatestList(String categoryId, String key,String name, String tenantId,String orderBy,PageInfo pageInfo);
	
	/**
	 * 分页查询最新流程部署，忽略已挂起流程，按key+name排序
	 * @param categoryId 流程分类，为空时查询所有分类
	 * @param pageInfo 分页信息
	 * @return 流程定义列表，格式map{proDefList:[...],totals:20}
	 */
	Map<String, Object> getProcessDefineLatestList(String categoryId, PageInfo pageInfo);
	
	/**
	 * 分页查询当前用户对应的用户组所拥有运行的流程实例（包括挂起但不包括完成的流程），按events排序
	 * @param userId 用户id
	 * @param name 流程名称过虑key
	 * @param pageInfo 分页信息
	 * @return 流程定义列表，格式map{proDefList:[...],totals:20}
	 */
	Map<String, Object> getpRocessRunningList(String userId,String name, PageInfo pageInfo);

	/**
	 * 根据Deployment id获取流程资源输入流
	 * @param deploymentId 部署id
	 * @param resourceName 流程定义名
	 * @param resourceType 资源类型
	 * @return 资源输入流
	 */
	InputStream getResource(String deploymentId, String resourceName,
			String resourceType);

	/**
	 * Takes a deployment id, unlike deleteProcIns, which takes a process id and a reason.
	 */
	public void deleteDeployment(String deploymentId);
	/**
	 * 根据流程实例ID删除流程
	 * @param procDefId 流程实例ID
	 * @param reason 删除理由 
	 */
	void deleteProcIns(String procDefId,String reason);
	/**
	 * 更新流程部署状态
	 * @param proDefId 流程定义ID
	 * @param state 挂起/激活 suspended/active
	 * @return key:state, value:处理状态
	 */
	public String updateState(String proDefId, String state);
	
	/**
	 * 更新流程部署category
	 * @param deployId 流程发布ID
	 * @param categoryId category
	 */
	public void updateCategory(String deployId, String categoryId);
	
	/**
	 * 将流程定义转换为Model
	 * @param procDefId     流程定义ID
	 * @return Model
	 * @throws UnsupportedEncodingException, XMLStreamException
	 */
	public Model convertToModel(String procDefId) throws UnsupportedEncodingException, XMLStreamException;	
	
	/**
	 * Declares IOException, so callers must handle I/O failure while the diagrams are exported.
	 */
	public List<String> exportDiagrams(String procDefId) throws IOException;
	
	/**
	 * 发布流程部署
	 * @param categoryId 流程分类ID
	 * @param file 上传的文件
	 * @return 发布的流程部署数目
	 */	
	public String deploy(String categoryId, MultipartFile file);
}
