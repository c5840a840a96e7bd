/*
 * Checks that ProcessConfig falls back to defaults when its properties file is absent. It loads a
 * fresh copy of the class from a temporary directory holding only its class file, so the lookup of
 * "Leave.form" returns an empty string.
 */
package com.velbetec.workflow.utils;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;

import org.junit.Test;

public class ProcessConfigTest {

	/** 类路径上没有properties/process.properties时，取值退回默认值 */
	@Test
	public void missingPropertiesFallBackToDefaults() throws Exception {
		String name = ProcessConfig.class.getName().replace('.', '/') + ".class";
		File dir = Files.createTempDirectory("config").toFile();
		File file = new File(dir, name);
		file.getParentFile().mkdirs();
		Files.copy(ProcessConfig.class.getClassLoader().getResourceAsStream(name), file.toPath());
		// The null parent leaves the loader only bootstrap classes and the temporary directory, so
		// the application's resources cannot be found.
		try (URLClassLoader loader = new URLClassLoader(new URL[] { dir.toURI().toURL() }, null)) {
			// Passing true runs the class's static initialization inside the isolated loader.
			Class<?> config = Class.forName(ProcessConfig.class.getName(), true, loader);
			assertEquals("", config.getMethod("getStringVal", String.class).invoke(null, "Leave.form"));
		}
	}
}
