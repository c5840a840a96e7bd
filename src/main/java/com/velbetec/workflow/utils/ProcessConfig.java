/*
 * Loads settings once, when the class initializes, from properties/process.properties on the
 * classpath into one static Properties table, then answers lookups by key as text or as an int.
 */
package com.velbetec.workflow.utils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class ProcessConfig {

	private static ProcessConfig instance;
	private static Properties prop;

	static {
		// A missing file or a read failure is only printed, so lookups then fall back to their defaults.
		try {
			prop  = new Properties();
			InputStream is = ProcessConfig.class.getClassLoader().getResourceAsStream("properties/process.properties");
			prop.load(is);
			is.close();
		} catch (IOException | NullPointerException e) {
			e.printStackTrace();
		}
	}
	
	private ProcessConfig() { }
	
	public static ProcessConfig getInstence() {
		if (instance == null) {
			instance = new ProcessConfig();
		}
		return instance;
	}
	
	public static String getStringVal(String key) {
		return prop.getProperty(key, "");
	}
	
	public static int getIntVal(String key) {
		// The default "0" only covers an absent key; a present value that is not a whole number
		// makes Integer.valueOf throw NumberFormatException.
		return Integer.valueOf(prop.getProperty(key, "0"));
	}
	
	public static void main(String[] args) {
		String val = ProcessConfig.getStringVal("Leave.form");
		System.out.println("val=" + val);
	}
	
}
