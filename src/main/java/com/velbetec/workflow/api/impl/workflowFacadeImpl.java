package com.velbetec.workflow.api.impl;

import com.velbetec.workflow.api.workflowFacade;

/**
 * 
 * 实现类-提供外部接口
 *
 */
public class workflowFacadeImpl implements workflowFacade {

}
