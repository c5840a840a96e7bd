package com.velbetec.sys.api;

import com.velbetec.sys.model.UserModel;

import java.util.List;
import java.util.Set;

/**
 * 用户对外接口：用户、角色、机构及审批链查询
 *
 */
public interface UserFacade {

	/**
	 * 根据用户Id获取用户
	 * @param id 用户Id
	 * @return 用户，未找到返回null
	 */
	public UserModel findUserModelById(String id);

	/**
	 * 根据多个用户Id获取用户
	 * @param ids 用户Id以逗号分割
	 * @return 用户列表
	 */
	public List<UserModel> findUserModelByIds(String ids);

	/**
	 * 获取拥有该角色的用户
	 * @param roleCode 角色code
	 * @return 用户集合
	 */
	public Set<UserModel> getUsersByRoleCode(String roleCode);

	/**
	 * 按条件查询用户Id，姓名模糊匹配
	 * @param filter 查询条件
	 * @return 用户Id集合
	 */
	public Set<String> getUserIdsByFilter(UserModel filter);

	/**
	 * 判断用户是否拥有该角色
	 * @param userId 用户Id
	 * @param roleName 角色名称
	 * @return true:拥有
	 */
	public boolean hasRole(String userId, String roleName);

	/**
	 * 获取拥有该角色的所有用户Id
	 * @param roleName 角色名称
	 * @return 用户id串，逗号分割
	 */
	public String findUserIdsByRoleName(String roleName);

	/**
	 * 判断用户是否属于重点机构
	 * @param userId 用户Id
	 * @return true:属于
	 */
	public boolean isBelongToAdmOrg(String userId);

	/**
	 * 获取用户所属机构的负责人
	 * @param userId 用户Id
	 * @return 负责人Id，无则返回null
	 */
	public String getAdmOrgLeaderId(String userId);

	/**
	 * 获取某用户审批链上该角色的办理人：审批链指定的人优先，否则为拥有该角色的所有用户
	 * @param assignId 用户Id
	 * @param roleName 角色名称
	 * @return 办理人id串，逗号分割，无则返回null
	 */
	public String getWorkFlowExecutor(String assignId, String roleName);
}
