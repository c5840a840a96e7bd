/*
 * Tests how ProcessModelService stores the roles allowed to start a process definition key. Each
 * key has one WlfInfo row holding the comma-separated role ids and the role codes derived from
 * them. init creates two roles, whose codes boss and hr are what the derived codes are checked
 * against. rows reads every row for the key, deleted ones included, and info plants rows directly,
 * so tests can check which rows saveWlfInfo updates or creates. The last two tests cover the user
 * superior chain lookup and writing a process instance id onto a business entity named as
 * "Entity:id".
 */
package com.velbetec.workflow.service;

import static org.junit.Assert.*;

import com.velbetec.workflow.Leave;
import com.velbetec.workflow.WorkflowTestBase;
import com.velbetec.workflow.entity.WlfInfo;
import com.velbetec.workflow.entity.WlfUser;
import com.google.common.base.Splitter;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableSet;

import java.util.List;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;

public class ProcessModelServiceTest extends WorkflowTestBase {

	@Autowired
	private ProcessModelService service;
	private String key, boss, hr;

	@Before
	public void init() {
		key = prefix + "leave";
		boss = role("boss", "经理").getId();
		hr = role("hr", "人事").getId();
	}

	private Set<String> split(String s) {
		// Empty pieces are dropped, and a set is returned so the order of the derived codes does
		// not matter.
		return ImmutableSet.copyOf(Splitter.on(',').omitEmptyStrings().split(s));
	}

	private List<WlfInfo> rows() {
		// Counts every row for the key, including ones flagged deleted.
		return em.createQuery("select w from WlfInfo w where w.proDefKey=:k", WlfInfo.class)
				.setParameter("k", key).getResultList();
	}

	private WlfInfo info(int del) {
		WlfInfo w = new WlfInfo(key, "old");
		w.setDel(del);
		return merge(w);
	}

	@Test
	public void saveWlfInfoStoresIdsAndCodes() {
		service.saveWlfInfo(key, boss + "," + hr);
		assertEquals(boss + "," + hr, service.findStartRoleIdsByKey(key));
		assertEquals(ImmutableSet.of("boss", "hr"), split(service.getInitatorRoleCodesByProDefKey(key)));
		assertEquals(boss + "," + hr, service.getWlfInfoByProDefKey(key).getInitatorRoleIds());
		// 角色Id串较长时整串保存
		String many = boss + "," + Strings.repeat(prefix + "-role,", 40) + hr;
		// Forty extra ids make a long string, which must come back unchanged.
		service.saveWlfInfo(key, many);
		assertEquals(many, service.findStartRoleIdsByKey(key));
	}

	@Test
	public void secondSaveUpdatesSameRow() {
		service.saveWlfInfo(key, boss + "," + hr);
		String id = service.getWlfInfoByProDefKey(key).getId();
		// The unknown id "nosuch" stays in the id string but yields no code; the same row is
		// updated rather than a new one added.
		service.saveWlfInfo(key, hr + ",nosuch");
		WlfInfo w = service.getWlfInfoByProDefKey(key);
		assertEquals(id, w.getId());
		assertEquals(1, rows().size());
		assertEquals(hr + ",nosuch", w.getInitatorRoleIds());
		assertEquals("hr", w.getInitatorRoleCodes());
		// An empty id string clears the codes to an empty string.
		service.saveWlfInfo(key, "");
		assertEquals("", service.getInitatorRoleCodesByProDefKey(key));
	}

	@Test
	public void nullRoleIdsChangesNothing() {
		// With null ids, no row is created and an existing row keeps its values.
		service.saveWlfInfo(key, null);
		assertNull(service.getWlfInfoByProDefKey(key));
		assertNull(service.findStartRoleIdsByKey(key));
		service.saveWlfInfo(key, boss);
		service.saveWlfInfo(key, null);
		assertEquals(boss, service.findStartRoleIdsByKey(key));
		assertEquals("boss", service.getInitatorRoleCodesByProDefKey(key));
	}

	@Test
	public void deletedRowsIgnoredAndDuplicateKeysLeftAlone() {
		info(1);
		// The deleted row is ignored, so a new live row is added beside it, giving two rows;
		// lookups return the live one.
		service.saveWlfInfo(key, boss);
		assertEquals(2, rows().size());
		assertEquals(boss, service.findStartRoleIdsByKey(key));
		assertEquals(Integer.valueOf(0), service.getWlfInfoByProDefKey(key).getDel());
		// 两条有效记录：不更新
		info(0);
		service.saveWlfInfo(key, hr);
		for (WlfInfo w : rows()) {
			assertNotEquals(hr, w.getInitatorRoleIds());
		}
	}

	@Test
	public void getWlfUserReturnsChain() {
		chain(prefix + "u", prefix + "s", prefix + "d");
		// For the chain u → s → d, the lookup gives s as direct superior and d as department
		// leader; an unknown user gives null.
		WlfUser w = service.getWlfUser(prefix + "u");
		assertEquals(prefix + "s", w.getDirectSuperiorId());
		assertEquals(prefix + "d", w.getDepLeaderId());
		assertNull(service.getWlfUser(prefix + "none"));
	}

	@Test
	public void setBizProcessInstanceIdUpdatesCallerEntity() {
		Leave leave = new Leave();
		leave.setId(prefix);
		merge(leave);
		// The target names the entity class and its id, separated by a colon; pi1 is written to
		// that Leave row.
		service.setBizProcessInstanceId("Leave:" + prefix, "pi1");
		assertEquals("pi1", em.find(Leave.class, prefix).getProcessInstanceId());
		for (String bad : new String[] { "Leave x:", "drop;Leave:", "Leave.:", "NoSuch:", ":" }) {
			// None of these malformed or unknown targets, nor null, changes the stored value,
			// which stays pi1.
			service.setBizProcessInstanceId(bad + prefix, "pi2");
		}
		service.setBizProcessInstanceId(null, "pi2");
		assertEquals("pi1", em.find(Leave.class, prefix).getProcessInstanceId());
	}
}
