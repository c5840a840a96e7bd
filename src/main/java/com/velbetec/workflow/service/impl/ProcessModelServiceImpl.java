/*
 * Links the process engine's tables to the application's business entities and to per-definition
 * initiator settings. Native SQL on act_re_procdef and act_hi_taskinst renames definitions, finds
 * definitions by category and reads a task's first assignee. A WlfInfo record per process
 * definition key holds initiator role ids and the role codes that SysFacade resolves from them.
 * Several methods turn a process instance or task into a business key, split it with WorkflowUtils
 * into an entity name and an id, and run a bulk update through businessUpdate. All of these except
 * deleteBusinessDataByTask print and swallow any exception.
 */
package com.velbetec.workflow.service.impl;

import com.velbetec.sys.api.SysFacade;
import com.velbetec.util.StringUtils;
import com.velbetec.workflow.dao.ProcessModelDao;
import com.velbetec.workflow.dao.WlfUserDao;
import com.velbetec.workflow.entity.WlfInfo;
import com.velbetec.workflow.entity.WlfUser;
import com.velbetec.workflow.service.ProcessModelService;
import com.velbetec.workflow.service.ProcessTraceService;
import com.velbetec.workflow.utils.WorkflowUtils;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Set;

import javax.persistence.EntityManager;
import javax.persistence.Query;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ProcessModelServiceImpl implements ProcessModelService {
    Logger logger = LoggerFactory.getLogger(ProcessModelServiceImpl.class);
    @Autowired
    private ProcessModelDao modelDao;

    @Autowired
    private WlfUserDao wlfUserDao;

    @Autowired
    private SysFacade sysFacade;

    @Autowired
    private ProcessTraceService processTraceService;


    public void updateProcessName(String proDefId, String name) {
        EntityManager em = modelDao.getEntityManager();
        String sql = "update act_re_procdef set name_=:name where id_=:proDefId";
        // JPA's executeUpdate throws TransactionRequiredException unless a transaction is active.
        em.createNativeQuery(sql).setParameter("name", name).setParameter("proDefId", proDefId).executeUpdate();
    }

    public Set<String> getProcessIdsByCategorys(Set<String> categorys) {
        Set<String> idSet = Sets.newHashSet();
        // Returns early on an empty set, so no query with an empty IN list is ever issued.
        if (categorys.size() == 0) {
            return idSet;
        }
        EntityManager em = modelDao.getEntityManager();
        String sql = "select id_ from act_re_procdef where category_ in (:categorys)";
        // The collection parameter is expanded into the IN list, and the untyped result list is
        // used as a list of strings.
        List<String> ids = em.createNativeQuery(sql).setParameter("categorys", categorys).getResultList();
        idSet.addAll(ids);
        return idSet;

    }


    public WlfUser getWlfUser(String userId) {

        return wlfUserDao.getWlfUser(userId);
    }

    public String findStartRoleIdsByKey(String proDefKey) {
        String roleIds = modelDao.getInitatorRoleIdsByKey(proDefKey);
        return roleIds;
    }

    public void saveWlfInfo(String proDefKey, String roleIds) {
        // A null roleIds leaves stored data unchanged. With no existing record a new one is
        // created, and exactly one record is updated in place. Two or more records for the key are
        // only logged at debug level, and nothing is saved.
        if (roleIds == null) {
            return;
        }
        List<WlfInfo> wis = modelDao.finByProDefKey(proDefKey);
        // Role codes are resolved from the ids before branching and stored in the setToSqlStrs
        // format alongside the ids.
        Set<String> roleCodes = getInitatorRoleCodesByIds(roleIds);
        if (wis == null || wis.size() == 0) {
            WlfInfo tempWlf = new WlfInfo(proDefKey, roleIds);
            tempWlf.setInitatorRoleCodes(StringUtils.setToSqlStrs(roleCodes));
            modelDao.save(tempWlf);
        } else if (wis.size() == 1) {
            WlfInfo tempWlf = wis.get(0);
            tempWlf.setInitatorRoleIds(roleIds);
            tempWlf.setInitatorRoleCodes(StringUtils.setToSqlStrs(roleCodes));
            modelDao.save(tempWlf);
        } else {
            logger.debug("wlf_info表中有流程定义key重复的数据");
        }
    }

    public Set<String> getInitatorRoleCodesByIds(String roleIds) {
        return sysFacade.getRoleCodesByRoleIds(roleIds);
    }

    public String getInitatorRoleCodesByProDefKey(String proDefKey) {
        String roleCodes = modelDao.getInitatorRoleCodesByKey(proDefKey);
        return roleCodes;
    }

    public WlfInfo getWlfInfoByProDefKey(String proDefKey) {
        // Returns the first record when several share the key, and null when there are none.
        List<WlfInfo> wis = modelDao.finByProDefKey(proDefKey);
        if (wis == null || wis.size() == 0) {
            return null;
        } else {
            return wis.get(0);
        }

    }

    public WlfInfo saveWlfInfo(WlfInfo wlfInfo) {
        return modelDao.save(wlfInfo);
    }


    public void deleteBusinessData(String processInstanceId) {


        // Soft-deletes the linked business row by setting del to 1. Any failure from the key
        // lookup, the parsing or the update is printed and swallowed.
        try {
            String businessKey = processTraceService.getBusinissKeyByProInstId(processInstanceId);
            String businessName = WorkflowUtils.getBusinessName(businessKey);
            String businessId = WorkflowUtils.getBusinessId(businessKey);
            businessUpdate(businessName, "t.del=1", businessId).executeUpdate();
            logger.debug("删除流程实例id成功！实体名:{},数据id:{}", businessName, businessId);
        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    private Query businessUpdate(String businessName, String setClause, String businessId) {
        // The entity name is concatenated into the query, so it must look like a dotted Java
        // identifier, for example "a.b.Leave". A name such as "Leave t" is rejected because of the
        // space. The set clause is also concatenated as given, which is why callers pass fixed
        // fragments or an int. The id is bound as a parameter, and every clause refers to the
        // alias t.
        if (!isEntityName(businessName)) {
            throw new IllegalArgumentException("Invalid entity name: " + businessName);
        }
        String hql = "update " + businessName + " t set " + setClause + " where t.id=:businessId";
        return modelDao.getEntityManager().createQuery(hql).setParameter("businessId", businessId);
    }

    private boolean isEntityName(String name) {
        if (name == null || name.isEmpty()) {
            return false;
        }
        // The -1 limit keeps trailing empty strings, so "Leave." or "a..b" produce an empty part
        // and are rejected.
        for (String part : name.split("\\.", -1)) {
            if (part.isEmpty() || !Character.isJavaIdentifierStart(part.charAt(0))) {
                return false;
            }
            for (int i = 1; i < part.length(); i++) {
                if (!Character.isJavaIdentifierPart(part.charAt(i))) {
                    return false;
                }
            }
        }
        return true;
    }

    public void setBizProcessInstanceId(String businessKey, String proInstanceId) {
        try {
            String businessName = WorkflowUtils.getBusinessName(businessKey);
            String businessId = WorkflowUtils.getBusinessId(businessKey);
            // The returned Query still has proInstanceId unbound, and it is set here before
            // executing.
            businessUpdate(businessName, "t.processInstanceId=:proInstanceId", businessId)
                    .setParameter("proInstanceId", proInstanceId).executeUpdate();
            logger.debug("设置流程实例id成功！实体名:{},数据id:{}", businessName, businessId);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 设置是否通过状态 0:不通过，1:通过
     *
     * @param state
     * @param proInstanceId
     */
    public void setYonPassState(Integer state, String proInstanceId) {
        try {
            // A null state defaults to 1, meaning passed. A missing business key exits without any
            // update.
            if (state == null) {
                state = 1;
            }
            String businessKey = processTraceService.getBusinissKeyByProInstId(proInstanceId);
            if (businessKey == null) {
                return;
            }
            String businessName = WorkflowUtils.getBusinessName(businessKey);
            String businessId = WorkflowUtils.getBusinessId(businessKey);
            // state is written as an int, so only digits enter the clause. The pass state and the
            // finished flag are set in two separate updates.
            businessUpdate(businessName, "t.yonPass=" + state.intValue(), businessId).executeUpdate();
            businessUpdate(businessName, "t.finished = 1", businessId).executeUpdate();
            logger.debug("设置通过状态成功！实体名:{},数据id:{},通过状态{}", businessName, businessId, state);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public String getOrignalAssign(String taskKey, String processIntsanceId) {

        EntityManager em = modelDao.getEntityManager();

        // Picks the earliest-started history task with this key in the instance. The LIMIT syntax
        // ties the query to databases that accept it. getSingleResult throws NoResultException
        // when no such task exists.
        String sql = "select assignee_ from act_hi_taskinst where proc_inst_id_=:processInstanceId and task_def_key_=:taskKey order by start_time_ asc limit 1 ";

        return (String) em.createNativeQuery(sql).setParameter("processInstanceId", processIntsanceId).setParameter("taskKey", taskKey).getSingleResult();
    }


    public void deleteBusinessDataByTask(String taskId) {

        String businessKey = processTraceService.getBusinissKeyByTaskId(taskId);
        logger.debug("businessKey:{}", businessKey);
        // A null business key exits quietly. Unlike the other business updates, this method has no
        // catch, so failures reach the caller.
        if (businessKey == null) {
            return;
        }
        String businessName = WorkflowUtils.getBusinessName(businessKey);
        String businessId = WorkflowUtils.getBusinessId(businessKey);
        // Sets the soft-delete flag and the finished flag together in one update.
        businessUpdate(businessName, "t.del=1,t.finished = 1", businessId).executeUpdate();
        logger.debug("删除流程实例id成功！实体名:{},数据id:{}", businessName, businessId);

    }


    public void updateFinishStatus(String taskId) {

        try {

            String businessKey = processTraceService.getBusinissKeyByTaskId(taskId);
            logger.debug("businessKey:{}", businessKey);
            // A missing business key is treated as nothing to finish. Other failures are printed
            // and swallowed.
            if (businessKey == null) {
                return;
            }
            String businessName = WorkflowUtils.getBusinessName(businessKey);
            String businessId = WorkflowUtils.getBusinessId(businessKey);
            businessUpdate(businessName, "t.finished = 1", businessId).executeUpdate();
            logger.debug("process finished! businessKey:{}", businessKey);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
