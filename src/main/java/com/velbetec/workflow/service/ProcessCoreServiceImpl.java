/*
 * Declares an empty class in the workflow service package.
 */
package com.velbetec.workflow.service;

public class ProcessCoreServiceImpl {
	
}
