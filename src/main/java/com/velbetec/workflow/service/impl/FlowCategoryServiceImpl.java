/*
 * Manages a tree of workflow categories stored through FlowCategoryDao. It loads a root or a list
 * of child categories, can drop hidden nodes from that tree, and writes it as JSON. New categories
 * get a level and a dotted code worked out from their stored parent and that parent's existing
 * children. The last method collects a category's id together with the ids of all its descendants.
 * addCategory needs the parent to exist already, because both the level and the code are read from
 * the parent as reloaded from the DAO.
 */
package com.velbetec.workflow.service.impl;

import com.velbetec.auth.AuthUser;
import com.velbetec.common.JsonMapper;
import com.velbetec.util.StringUtils;
import com.velbetec.workflow.dao.FlowCategoryDao;
import com.velbetec.workflow.entity.FlowCategory;
import com.velbetec.workflow.service.FlowCategoryService;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.stereotype.Service;

@Service
public class FlowCategoryServiceImpl implements FlowCategoryService {


    @Autowired
    private FlowCategoryDao categoryDao;


    /**
     * When filter is 1, nodes whose yonShow is 0 are pruned from the loaded list and from every
     * nested child list before serialization. Only id, name and nodes are written. If
     * serialization fails, the stack trace is printed and the default "[]" is returned.
     */
    public String getCategoryTreeJson(String parentId, Integer filter) {
        String jsonStr = "[]";
        List<FlowCategory> reses = getCategoryTee(parentId);
        if (filter != null && filter == 1) {
            reFromData(reses);
        }

        try {
            jsonStr = JsonMapper.toJsonInclude(reses, FlowCategory.class, new String[]{"id", "name", "nodes"});
        } catch (JsonProcessingException e) {
            e.printStackTrace();
        }
        return jsonStr;

    }

    private void reFromData(List<FlowCategory> reses) {

        // Removing through the iterator edits the list in place without a
        // ConcurrentModificationException. The recursion then descends into each item's own child
        // list.
        Iterator<FlowCategory> it = reses.iterator();
        while (it.hasNext()) {
            FlowCategory item = it.next();
            if (item.getYonShow() == 0) {
                it.remove();
            }
            if (item.getChildList() != null) {
                reFromData(item.getChildList());
            }
        }
    }


    /**
     * A blank parentId yields a one-element list holding the DAO's root category. Otherwise the
     * result is whatever findByParentId returns for that parent.
     */
    public List<FlowCategory> getCategoryTee(String parentId) {
        if (StringUtils.isBlank(parentId)) {
            List<FlowCategory> roots = Lists.newArrayList();
            FlowCategory root = categoryDao.findRootCategory();
            roots.add(root);
            return roots;
        }

        return categoryDao.findByParentId(parentId);
    }


    public FlowCategory findById(String id) {
        // An id that StringUtils rejects returns null without any DAO call.
        if (StringUtils.isNotValid(id)) {
            return null;
        }
        return categoryDao.findOne(id);
    }


    public FlowCategory addCategory(FlowCategory flowCatgegory) {
        String parentId = flowCatgegory.getParent().getId();
        // The parent is reloaded by id, so the level and code come from stored values rather than
        // from the incoming object.
        FlowCategory parent = categoryDao.findOne(parentId);
        Integer level = getLevelByParent(parent);
        flowCatgegory.setLevel(level);
        flowCatgegory.setCode(getCodeByParent(parent));
        flowCatgegory.setCreateUser(AuthUser.getCurrentUser());
        flowCatgegory.setCreateDate(new Date());
        return categoryDao.save(flowCatgegory);
    }

    /**
     * 根据父节点获得流程级别
     *
     * @param parent
     * @return
     */
    private Integer getLevelByParent(FlowCategory parent) {
        Integer level = null;
        Integer pLevel = null;
        // A null parent counts as level -1, so a category without a parent lands at level 0. A
        // parent whose stored level is null takes its own level from its ancestors. Example:
        // parent level null and grandparent level 1 give getLevelByParent(grandparent) = 2 as the
        // parent's level, so the child gets 3.
        if (parent != null) {
            pLevel = parent.getLevel();
        } else {
            pLevel = -1;
        }
        if (pLevel == null) {
            FlowCategory pp = parent.getParent();
            pLevel = getLevelByParent(pp);
        }
        level = pLevel + 1;
        return level;
    }

    /**
     * 根据父节点获得流程编码，父节点级别+1等于该节点级别，兄弟节点根据数字大小依次加1
     *
     * @param parent
     * @return
     */
    private String getCodeByParent(FlowCategory parent) {
        String code = "";
        Integer level = getLevelByParent(parent);
        List<Integer> nums = Lists.newArrayList();
        String pid = parent.getId();
        List<String> codes = categoryDao.getCodesInSameLevel(pid);
        // With no existing codes under this parent, the first child gets "1" at level 1, or the
        // parent's code plus ".1" below that.
        if (codes.size() == 0) {
            if (level == 1) {
                code = "1";
            } else {
                code = parent.getCode() + "." + 1;
            }
        } else {
            // Takes the numeric suffix after the last dot of each sibling code, sorts the numbers
            // and adds one to the largest. Example: parent "1.2" with siblings "1.2.1" and "1.2.3"
            // gives [1, 3] and the new code "1.2.4". A suffix that is not numeric throws
            // NumberFormatException.
            for (String c : codes) {
                Integer num = Integer.valueOf(c.substring(c.lastIndexOf(".") + 1, c.length()));
                nums.add(num);
            }
            Collections.sort(nums);
            // Level-1 codes carry no parent prefix, so children of the root (code "0") are
            // numbered "1", "2" and so on rather than "0.1".
            if (level == 1) {
                code = String.valueOf(nums.get(nums.size() - 1) + 1);
            } else {
                code = parent.getCode() + "." + (nums.get(nums.size() - 1) + 1);
            }

        }
        return code;
    }


    public FlowCategory updateCategory(FlowCategory category) {
        return categoryDao.save(category);
    }


    public int delete(String id) {
        return categoryDao.deleteById(id);
    }

    public int batchDelete(String ids) {
        Set<String> idSet = StringUtils.sqlStrsToSet(ids);
        return categoryDao.deleteByIds(idSet);
    }

    public Page<FlowCategory> findByFilter(Specification<FlowCategory> spec, PageRequest pageRequest) {
        return categoryDao.findAll(spec, pageRequest);
    }

    public FlowCategory findRootCategory() {
        return categoryDao.findRootCategory();
    }

    public void addRootCategory() {
        // The root has no parent and sits at level 0 with code "0". Its direct children therefore
        // compute level 1 and take the bare-number branch in getCodeByParent.
        FlowCategory root = new FlowCategory();
        root.setParent(null);
        root.setName("流程类别");
        root.setLevel(0);
        root.setCode("0");
        categoryDao.save(root);
    }

    /**
     * @param category
     * @return
     */
    public Set<String> getCategoryIdWithChildren(String category) {
        // An invalid id yields an empty set. Otherwise the set holds the category's id and the ids
        // of all its descendants. The helper lists each descendant more than once (once through
        // its parent's addAll and once on its own recursive call), and the HashSet reduces these
        // to one entry each.
        Set<String> sets = new HashSet<String>();
        if (StringUtils.isNotValid(category)) {
            return sets;
        }
        List<FlowCategory> fcs = Lists.newArrayList();
        FlowCategory fc = this.categoryDao.findOne(category);
        fcs = getFLowcategorysWithChildren(fcs, fc);
        for (FlowCategory f : fcs) {
            sets.add(f.getId());
        }
        return sets;
    }

    private List<FlowCategory> getFLowcategorysWithChildren(List<FlowCategory> fcs, FlowCategory fc) {

        fcs.add(fc);
        // getChildList() must return a non-null list here, because size() is called on it
        // directly.
        if (fc.getChildList().size() > 0) {
            List<FlowCategory> children = fc.getChildList();
            fcs.addAll(children);
            for (FlowCategory f : children) {
                getFLowcategorysWithChildren(fcs, f);
            }
        }
        return fcs;
    }
}
