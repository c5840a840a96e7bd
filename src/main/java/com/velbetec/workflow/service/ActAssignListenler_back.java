/*
 * Activiti task listener that fills in an assignee when a task is created, using a single
 * candidate if there is one, otherwise the toAssign variable, otherwise the toCandidate users.
 * Once the task has an assignee, it asks ActTaskService to set the next node's assignee. Execution
 * events and task completion only log or do nothing, and the services are fetched once from the
 * Spring context.
 */
package com.velbetec.workflow.service;

import com.velbetec.sys.api.UserFacade;
import com.velbetec.sys.api.impl.UserFacadeImpl;
import com.velbetec.util.SpringContextHolder;
import com.velbetec.util.StringUtils;
import com.velbetec.workflow.service.impl.ActTaskServiceImpl;

import java.util.Set;

import javax.transaction.SystemException;

import org.activiti.engine.delegate.DelegateExecution;
import org.activiti.engine.delegate.DelegateTask;
import org.activiti.engine.delegate.ExecutionListener;
import org.activiti.engine.delegate.Expression;
import org.activiti.engine.delegate.TaskListener;
import org.activiti.engine.task.IdentityLink;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 任务办理人分配监听器
 */
public class ActAssignListenler_back implements ExecutionListener,TaskListener {
	private Logger logger = LoggerFactory.getLogger(ActAssignListenler_back.class);

	/**
	 * These static lookups run when the class loads, so the Spring context must be ready before
	 * Activiti first loads this listener.
	 */
	private static ProcessTraceService processTraceService = SpringContextHolder.getBean(ProcessTraceService.class);
	private static ActTaskService actTaskService = SpringContextHolder.getBean(ActTaskServiceImpl.class);
	private static UserFacade userFacade = SpringContextHolder.getBean(UserFacadeImpl.class);

	private static final long serialVersionUID = 1L;
	private Expression posName;
	
    public void setPosName(Expression posName) {
		this.posName = posName;
	}
    public Expression getPosName() {
		return this.posName;
	}

	/**
	 * 流程任务节点监听
	 * @param delegateTask 任务
	 */
	@Override
	public void notify(DelegateTask delegateTask) {
		String taskId = delegateTask.getId();
		String taskKey = delegateTask.getTaskDefinitionKey();
		String event = delegateTask.getEventName();
		if("create".equals(event)){
			System.out.println("==create===");
			String assignId = delegateTask.getAssignee();
			Set<IdentityLink> is = delegateTask.getCandidates();
			// With no assignee, exactly one candidate becomes the assignee; with none, the
			// variables below decide; with two or more, the task keeps its candidates.
			if(StringUtils.isNotValid(assignId) && is.size()==1){
				delegateTask.setAssignee(is.iterator().next().getUserId());
			}
			//以下设置自定义:toAssign优先级高于toCandidate
			if(StringUtils.isNotValid(assignId) && is.size()==0){
				Object obj = delegateTask.getVariable("toAssign");
				if(obj!=null){
					System.out.println("var toAssign=" + obj.toString());
					delegateTask.setAssignee(obj.toString());
				}else{
					Object obj2 = delegateTask.getVariable("toCandidate");
					if(obj2!=null){
						// toCandidate is a string that StringUtils.sqlStrsToSet turns into the set
						// of candidate user ids.
						delegateTask.addCandidateUsers(StringUtils.sqlStrsToSet(obj2.toString()));
					}			
				}
			}
			// The assignee is read again because the branches above may have set it; only an
			// assigned task triggers setting the next assignee.
			assignId = delegateTask.getAssignee();
			if(assignId!=null){
				System.out.println("assId="+assignId);	

				try{
					String nextAssigneId = actTaskService.setNextAssign(taskId);
					logger.debug("监听器设置下一节点办理人:{}",nextAssigneId);
				} catch (SystemException e) {
					e.printStackTrace();
				}
			}
		}else if("complete".equals(event)){
			logger.debug("task commplete:{}",taskKey);
			
		}
		
	}


	@Override
	public void notify(DelegateExecution execution) throws Exception {
		
	}



}
