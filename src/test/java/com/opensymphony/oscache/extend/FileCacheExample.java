package com.opensymphony.oscache.extend;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.apache.log4j.BasicConfigurator;

/**
 * Example: caches the text of each file named on the command line, refreshed every second.
 * A file edited while it runs shows its new text after the refresh.
 */
public class FileCacheExample {

	public static void main(String[] args) throws Exception {
		BasicConfigurator.configure();
		CacheManager cacheManager = CacheManager.getSingleton();
		UpdateDataCommand readFile = new UpdateDataCommand() {
			public Object updateData(String key) throws Exception {
				return new String(Files.readAllBytes(Paths.get(key)), StandardCharsets.UTF_8);
			}
		};
		for (String path : args) {
			cacheManager.putInCache(path, readFile, 1);
		}
		for (int second = 0; second < 10; second++) {
			Thread.sleep(1000);
			for (String path : args) {
				System.out.println(path + " = " + cacheManager.getFromCache(path));
			}
		}
		cacheManager.removeSingleton();
	}
}
