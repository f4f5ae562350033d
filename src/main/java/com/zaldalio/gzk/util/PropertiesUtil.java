/*
 * Loads a raw Android resource as a Properties table once per resource id and keeps it in a static
 * map for later lookups. getInstance is synchronized, so two threads cannot load the same id
 * twice.
 */
package com.zaldalio.gzk.util;

import com.zaldalio.gzk.App;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * 读取raw目录下的properties文件，每个资源id一个实例
 */
public class PropertiesUtil {
	private static final Map<Integer, PropertiesUtil> sInstances = new HashMap<Integer, PropertiesUtil>();
	private final Properties props = new Properties();

	/**
	 * Loaded on the first call for each raw id, so App.gContext must already be set by then.
	 */
	public static synchronized PropertiesUtil getInstance(int rawId) {
		PropertiesUtil instance = sInstances.get(rawId);
		if (instance == null) {
			instance = new PropertiesUtil();
			instance.readData(rawId);
			// Cached even when readData failed, so a bad resource is never retried and getValue
			// then returns null for each key.
			sInstances.put(rawId, instance);
		}
		return instance;
	}

	private void readData(int rawId) {
		try {
			InputStream in = new BufferedInputStream(App.gContext.getResources().openRawResource(rawId));
			props.load(in);
			in.close();
		} catch (Exception e) {
		}
	}

	public String getValue(String key) {
		return props.getProperty(key);
	}
}
