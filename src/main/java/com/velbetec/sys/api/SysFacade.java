package com.velbetec.sys.api;

import java.util.Set;

/**
 * 系统管理对外接口
 *
 */
public interface SysFacade {

	/**
	 * 根据角色ID获取角色Code
	 * @param roleIds 角色ids以逗号分割
	 * @return 角色Code集合
	 */
	public Set<String> getRoleCodesByRoleIds(String roleIds);
}
