/*
 * Declares an empty Spring-managed component with no fields or methods.
 */
package com.velbetec.workflow.utils;

import org.springframework.stereotype.Component;

@Component
public class TaskAssignUtil {
}
