/*
 * Tests FlowCategoryService on the category tree: creating the root, numbering each child's code
 * and level from its parent, renaming, hiding soft-deleted rows, rendering the tree as JSON and
 * collecting subtree ids and pages. init sets the signed-in user and makes sure a root exists
 * before any test runs. add goes through the service, which assigns code and level itself. seed
 * writes a row with merge instead, so a test can plant chosen levels, codes and deleted flags that
 * the service's numbering must then respect.
 */
package com.velbetec.workflow.service;

import static org.junit.Assert.*;

import com.velbetec.workflow.WorkflowTestBase;
import com.velbetec.workflow.dao.FlowCategoryDao;
import com.velbetec.workflow.entity.FlowCategory;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;

import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Sort.Direction;

public class FlowCategoryServiceTest extends WorkflowTestBase {

	@Autowired
	private FlowCategoryService service;
	@Autowired
	private FlowCategoryDao dao;
	private final ObjectMapper mapper = new ObjectMapper();
	private FlowCategory root;

	@Before
	public void init() {
		// AuthUser reads the current user from this property, so addCategory records it as
		// createUser; it must be set before any add.
		System.setProperty("auth.user", prefix + "u");
		// The root is created only when absent, so later tests reuse the same root row.
		if (service.findRootCategory() == null) {
			service.addRootCategory();
		}
		root = service.findRootCategory();
	}

	private FlowCategory add(FlowCategory parent, String name, int show) {
		// Code and level are left null so that addCategory derives them from the parent; show 0
		// marks a category that tree JSON leaves out.
		FlowCategory c = new FlowCategory(prefix + name, null, null);
		c.setParent(parent);
		c.setYonShow(show);
		return service.addCategory(c);
	}

	private FlowCategory add(FlowCategory parent, String name) {
		return add(parent, name, 1);
	}

	/** 不经过service直接存入，用于构造特殊数据 */
	private FlowCategory seed(FlowCategory parent, Integer level, String code, int del) {
		// Level may be null here, to test resolving it from ancestors; del 1 plants a deleted
		// sibling.
		FlowCategory c = new FlowCategory(prefix + code, code, null);
		c.setParent(parent);
		c.setLevel(level);
		c.setDel(del);
		return merge(c);
	}

	private Set<String> ids(Iterable<FlowCategory> cs) {
		// Results become a set of ids, so the tests do not depend on the order the service or DAO
		// returns rows in.
		return FluentIterable.from(cs).transform(FlowCategory::getId).toSet();
	}

	@Test
	public void rootIsLevelZeroWithCodeZero() {
		assertNull(root.getParent());
		assertEquals(Integer.valueOf(0), root.getLevel());
		assertEquals("0", root.getCode());
	}

	@Test
	public void addCategoryNumbersChildren() {
		int max = 0;
		// Root children carry plain integer codes, so the new child's code must be numerically
		// greater than the highest existing one.
		for (FlowCategory c : dao.findByParentId(root.getId())) {
			max = Math.max(max, Integer.parseInt(c.getCode()));
		}
		FlowCategory x = add(root, "x");
		assertEquals(Integer.valueOf(1), x.getLevel());
		assertTrue(x.getCode().matches("\\d+") && Integer.parseInt(x.getCode()) > max);
		assertEquals(prefix + "u", x.getCreateUser());
		assertNotNull(x.getCreateDate());

		// level 0 的父节点下从 "1" 起编号
		FlowCategory z = seed(x, 0, x.getCode() + ".0", 0);
		// Under the level-0 parent z, children get bare codes "1" and "2" at level 1 rather than
		// z's code plus a suffix; a1 under a gets "1.1" at level 2.
		FlowCategory a = add(z, "a"), b = add(z, "b"), a1 = add(a, "a1");
		assertEquals("1", a.getCode());
		assertEquals("2", b.getCode());
		assertEquals(Integer.valueOf(1), b.getLevel());
		assertEquals("1.1", a1.getCode());
		assertEquals(Integer.valueOf(2), a1.getLevel());
	}

	@Test
	public void codeRules() {
		FlowCategory x = add(root, "x");
		String p = x.getCode();
		assertEquals(p + ".1", add(x, "c1").getCode());
		// numeric max, deleted siblings still count
		seed(x, 2, p + ".9", 0);
		seed(x, 2, p + ".10", 1);
		// Siblings are p.1, p.9 and a deleted p.10; numeric comparison ranks 10 above 9 and still
		// counts the deleted row, so the next code is p.11.
		assertEquals(p + ".11", add(x, "c11").getCode());
		// parent without level: resolved from its ancestors
		FlowCategory n = seed(x, null, p + ".5", 0);
		FlowCategory child = add(n, "n1");
		// n has no level, but its parent x is level 1, so n resolves to 2 and its child to 3, with
		// code p.5.1.
		assertEquals(Integer.valueOf(3), child.getLevel());
		assertEquals(p + ".5.1", child.getCode());
	}

	@Test
	public void updateCategoryRenames() {
		FlowCategory x = add(root, "old");
		x.setName(prefix + "new");
		service.updateCategory(x);
		assertEquals(prefix + "new", service.findById(x.getId()).getName());
	}

	@Test
	public void deletedAreHidden() {
		FlowCategory p = add(root, "p");
		FlowCategory a = add(p, "a"), b = add(p, "b"), c = add(p, "c"), d = add(p, "d");
		assertEquals(1, service.delete(a.getId()));
		// The batch id string is split on commas with the space tolerated, and the count of
		// deleted rows is returned.
		assertEquals(2, service.batchDelete(b.getId() + ", " + c.getId()));
		assertEquals(ImmutableSet.of(d.getId()), ids(dao.findByParentId(p.getId())));
		assertEquals(ImmutableSet.of(d.getId()), ids(service.getCategoryTee(p.getId())));
		// The subtree id set includes the parent itself but not its deleted children.
		assertEquals(ImmutableSet.of(p.getId(), d.getId()), service.getCategoryIdWithChildren(p.getId()));
	}

	@Test
	public void treeJsonKeepsIdNameNodesAndDropsHidden() throws Exception {
		FlowCategory p = add(root, "p"), a = add(p, "a"), h = add(p, "h", 0);
		FlowCategory a1 = add(a, "a1"), ah = add(a, "ah", 0);
		// Single quotes are swapped for double quotes, and both sides are compared as JSON trees,
		// so key order and whitespace do not matter; with flag 1 the hidden h and ah are missing.
		String expected = String.format("[{'id':'%s','name':'%s','nodes':[{'id':'%s','name':'%s','nodes':[]}]}]",
				a.getId(), a.getName(), a1.getId(), a1.getName()).replace('\'', '"');
		assertEquals(mapper.readTree(expected), mapper.readTree(service.getCategoryTreeJson(p.getId(), 1)));
		// With a null flag, hidden children are kept, so p lists both a and h.
		assertEquals(2, mapper.readTree(service.getCategoryTreeJson(p.getId(), null)).size());

		Set<String> seen = Sets.newHashSet();
		// A null parent id renders the whole tree from the root.
		walk(mapper.readTree(service.getCategoryTreeJson(null, 1)), seen);
		assertTrue(seen.containsAll(ImmutableSet.of(root.getId(), p.getId(), a1.getId())));
		assertFalse(seen.contains(h.getId()) || seen.contains(ah.getId()));
	}

	private void walk(JsonNode array, Set<String> seen) {
		for (JsonNode n : array) {
			// Each node must have exactly the keys id, name and nodes, checked recursively through
			// nodes.
			assertEquals(ImmutableSet.of("id", "name", "nodes"), ImmutableSet.copyOf(n.fieldNames()));
			seen.add(n.get("id").asText());
			walk(n.get("nodes"), seen);
		}
	}

	@Test
	public void idsWithChildrenCoverSubtree() {
		FlowCategory p = add(root, "p"), a = add(p, "a", 0), a1 = add(a, "a1");
		// A hidden category and its children are still included in the id set; a blank id yields
		// an empty set.
		assertEquals(ImmutableSet.of(p.getId(), a.getId(), a1.getId()), service.getCategoryIdWithChildren(p.getId()));
		assertTrue(service.getCategoryIdWithChildren(" ").isEmpty());
	}

	@Test
	public void findByFilterPages() {
		FlowCategory p = add(root, "p");
		add(p, "f3");
		add(p, "f1");
		add(p, "f2");
		// Spring Data pages are zero-based, so page 1 of size 2 in name order (f1, f2 | f3) holds
		// only f3.
		Page<FlowCategory> page = service.findByFilter((r, q, cb) -> cb.like(r.get("name"), prefix + "f%"),
				new PageRequest(1, 2, Direction.ASC, "name"));
		assertEquals(3, page.getTotalElements());
		assertEquals(2, page.getTotalPages());
		assertEquals(ImmutableSet.of(prefix + "f3"),
				FluentIterable.from(page.getContent()).transform(FlowCategory::getName).toSet());
	}
}
