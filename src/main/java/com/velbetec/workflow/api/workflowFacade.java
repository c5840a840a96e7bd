package com.velbetec.workflow.api;

/**
 * 工作流对外接口
 *
 */
public interface workflowFacade {

}
