/*
 * Acts as the single background reloader. It blocks on the manager's mustRefreshQueue, runs the
 * key's UpdateDataCommand and writes the result back through the manager. A key taken again within
 * 3 seconds of its last run is skipped, and the loop ends only on interrupt.
 */
package com.opensymphony.oscache.extend;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;

import org.apache.log4j.Logger;

/**
 * 更新缓存数据的线程。
 * 将缓存的值，为了效率，放入缓存数据的读取线程
 * 中无法胜任，所以用此线程专业更新被需要更新的
 * 缓存值。
 * 
 * @see CacheManager
 */
public class UpdateDataThread extends Thread {

	private static Logger logger = Logger.getLogger(UpdateDataThread.class);	
	private Map<String, Long> recentUpdate = new HashMap<String, Long>();
	
	public void run() {
		logger.info("更新线程启动.");
		CacheManager cacheManager = CacheManager.getSingleton();
		BlockingQueue<String> mustRefreshQueue = cacheManager.getMustRefreshQueue();
		Map<String, UpdateDataCommand> updateDataCommandMap = cacheManager.getUpdateDataCommandMap();
		try {
			String key = null;
			while ((key = mustRefreshQueue.take()) != null) {
				long now = System.currentTimeMillis();
				Long lastUpdate = recentUpdate.get(key);
				// For example, a key run at 10000 ms and taken again at 12000 ms is skipped, while
				// at 13000 ms it runs.
				if (lastUpdate != null && now - lastUpdate < 3000) {
					if (logger.isInfoEnabled()) {
						logger.info(key + " 的重复(3秒内)更新被忽略.");
					}
				} else {
					recentUpdate.put(key, now);
					UpdateDataCommand updateDataCommand = updateDataCommandMap.get(key);
					if (updateDataCommand != null) {
						try {
							cacheManager.putInCache(key, updateDataCommand.updateData(key));
							if (logger.isInfoEnabled()) {
								logger.info(key + " 被更新.");
							}
						} catch (Exception e) {
							// A failing command is logged, the cached value stays as it was, and
							// the loop goes on.
							logger.error(key + " 更新时出错: ", e);
						}
					} else {
						logger.error(key + " 没有更新命令无法更新.");
					}
				}
			}
		} catch (InterruptedException e) {			
		}
		logger.info("更新线程停止.");
	}
}
