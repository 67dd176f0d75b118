/*
 * Wraps an OSCache GeneralCacheAdministrator so reads never wait for a reload. Readers always get
 * the value currently cached. Keys that need fresh data go onto mustRefreshQueue, and one daemon
 * UpdateDataThread reloads them through the UpdateDataCommand registered for each key. Staleness
 * is judged by the entry policy against each key's period in refreshPeriodMap, held in
 * milliseconds.
 */
package com.opensymphony.oscache.extend;

import com.opensymphony.oscache.base.CacheEntry;
import com.opensymphony.oscache.base.EntryRefreshPolicy;
import com.opensymphony.oscache.base.NeedsRefreshException;
import com.opensymphony.oscache.general.GeneralCacheAdministrator;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.log4j.Logger;

/**
 * 缓存管理器，此工具类将简化oscache的调用。
 * 适合于读多于写的情况。
 * 
 * @see GeneralCacheAdministrator
 * @see UpdateDataCommand
 */
public class CacheManager {

	private static Logger logger = Logger.getLogger(CacheManager.class);
	//单例
	private static CacheManager cacheManager = new CacheManager();
	
	private final GeneralCacheAdministrator cache = new GeneralCacheAdministrator();
	//必须要更新的队列
	private final BlockingQueue<String> mustRefreshQueue = new LinkedBlockingQueue<String>();
	/**
	 * Refresh period per key, in milliseconds; the entry policy never queues a key that is missing
	 * from this map.
	 */
	private final Map<String, Long> refreshPeriodMap = Collections.synchronizedMap(new HashMap<String, Long>());
	//缓存key和更新命令的对照表
	private final Map<String, UpdateDataCommand> updateDataCommandMap = Collections.synchronizedMap(new HashMap<String, UpdateDataCommand>());
	
	/**
	 * OSCache consults this policy on reads. It always answers false, so the reader keeps the
	 * current value, and it queues the key for the update thread once the key's period has passed.
	 */
	private final EntryRefreshPolicy entryRefreshPolicy = new EntryRefreshPolicy() {
		private static final long serialVersionUID = 7208757686547600319L;
		public boolean needsRefresh(CacheEntry cacheEntry) {
			String key = cacheEntry.getKey();
			Long refreshPeriod = refreshPeriodMap.get(key);
			if (refreshPeriod != null && !mustRefreshQueue.contains(key)) {
				long now = System.currentTimeMillis();
				synchronized (cacheEntry) {
					// Resetting lastUpdate under the entry's lock means only the first reader past
					// the period queues the key. For example, with a 60 s period and the last
					// update at 0 ms, a read at 60000 ms queues it and reads before 120000 ms do
					// not.
					if (now - cacheEntry.getLastUpdate() >= refreshPeriod) {
						cacheEntry.setLastUpdate(now);
						mustRefreshQueue.add(key);
						if (logger.isDebugEnabled()) {
							logger.debug(key + " 需要更新.");
						}
					}
				}
			}
			return false;
		}
	};
	
	private Thread updateDataThread = new UpdateDataThread();		
	
	/**
	 * The update thread starts together with the instance; as a daemon it does not keep the JVM
	 * alive.
	 */
	private CacheManager() {
		updateDataThread.setDaemon(true);
		updateDataThread.start();
	}	

	/**
	 * 取得一个缓存管理器的实例。
	 * 采用单例模式。
	 * @return 返回缓存管理器的唯一实例。
	 */
	public static CacheManager getSingleton() {
		return cacheManager;
	}
	
	public void removeSingleton() {
		// Interrupting makes the thread's blocking take() throw, which ends its loop; the manager
		// and its cached data stay.
		updateDataThread.interrupt();
	}
	
	/**
	 * 新增一个缓存值，并设置它的更新命令，和更新频率。
	 * 按照默认的缓存参数已经能够满足绝大部分应用场合的
	 * 需要，在这里我们只提供配置缓存刷新频率的接口。
	 * 
	 * @param key 缓存key
	 * @param updateDataCommand 更新的命令
	 * @param refreshPeriod 更新频率，以秒为单位
	 */
	public void putInCache(String key, UpdateDataCommand updateDataCommand, int refreshPeriod) throws Exception {
		// Registering a key that already exists first drops its period, its command and its cached
		// entry.
		if (refreshPeriodMap.get(key) != null) {
			logger.warn(key + " 被覆盖,将删除旧数据.");
			removeFromCache(key);
		}		
		// Seconds become milliseconds, and the long literal keeps the product from overflowing
		// int; for example, 30 becomes 30000.
		refreshPeriodMap.put(key, refreshPeriod * 1000L);
		updateDataCommandMap.put(key, updateDataCommand);
		if (!mustRefreshQueue.contains(key)) {
			// Queuing the key makes the update thread load the first value in the background.
			mustRefreshQueue.add(key);
		}
		if (logger.isInfoEnabled()) {
			logger.info(key + " 新增.");
		}
	}
	
	/**
	 * 写入缓存对象，此方法不会更新更新命令表。
	 * @param key 数据的key
	 * @param content 数据的内容
	 */
	void putInCache(String key, Object content) {
		// Every write attaches the shared policy, so later reads are checked against the key's
		// period.
		cache.putInCache(key, content, entryRefreshPolicy);
		if (logger.isDebugEnabled()) {
			logger.debug(key + " 对应数据被更新.");
		}
	}
	
	public Object getFromCache(String key) {
		Object result = null;
		try {
			// An indefinite period means the entry is never treated as stale by age.
			result = cache.getFromCache(key, CacheEntry.INDEFINITE_EXPIRY, null);
		} catch (NeedsRefreshException e) {
			// After this exception OSCache leaves an update pending on the key, and cancelling it
			// keeps other readers from waiting. The stale or absent content is returned at once,
			// and the reload is left to the thread.
			cache.cancelUpdate(key);
			result = e.getCacheContent();
			if (!mustRefreshQueue.contains(key)) {
				mustRefreshQueue.add(key);
			}
		}
		if (logger.isDebugEnabled()) {
			logger.debug(key + " 被读取.");
		}
		return result;
	}
	
	/**
	 * 将缓存的数据干掉。
	 * 
	 * @param key 待删除数据的key
	 */
	public void removeFromCache(String key) {
		refreshPeriodMap.remove(key);
		updateDataCommandMap.remove(key);
		cache.removeEntry(key);
		if (logger.isInfoEnabled()) {
			logger.info(key + " 被删除.");
		}
	}
	
	/**
	 * 立刻更新缓存。
	 * 
	 * @param key 待更新数据的key
	 * @throws Exception 当更新数据发生异常时，抛出。
	 */
	public void updateNow(String key) throws Exception {
		UpdateDataCommand updateDataCommand = updateDataCommandMap.get(key);
		if (updateDataCommand != null) {
			// Runs the command on the caller's thread, so its exceptions reach the caller, unlike
			// queued refreshes.
			cacheManager.putInCache(key, updateDataCommand.updateData(key));
			if (logger.isInfoEnabled()) {
				logger.info(key + " 被立即更新.");
			}
		} else {
			logger.error(key + " 没有更新命令无法更新.");
		}
	}
	
	/**
	 * 用户请求强制更新。
	 * 
	 * @param key 待更新数据的key
	 */
	public void flushCache(String key) {
		if (!mustRefreshQueue.contains(key)) {
			mustRefreshQueue.add(key);
		}
		if (logger.isInfoEnabled()) {
			logger.info(key + " 强制请求更新.");
		}
	}
	
	/**
	 * 用户设置缓存刷新频率
	 * 
	 * @param key 待更新数据的key
	 * @param refreshPeriod 新的更新频率，以秒为单位。
	 */
	public void setCacheRefreshPeriod(String key, int refreshPeriod) {
		// Takes effect at the key's next read, when the policy compares against the new period.
		refreshPeriodMap.put(key, refreshPeriod * 1000L);
		if (logger.isInfoEnabled()) {
			logger.info(key + " 缓存时长设置为: " + refreshPeriod + "(秒).");
		}
	}
	
	/**
	 * 设置缓存key和更新命令的对照关系。
	 * 
	 * @param key 待更新数据的key
	 * @param updateDataCommand 更新数据的命令
	 */
	public void setCacheupdateDataCommand(String key, UpdateDataCommand updateDataCommand) {
		updateDataCommandMap.put(key, updateDataCommand);
		if (logger.isInfoEnabled()) {
			logger.info(key + " 更换了更新数据的命令.");
		}
	}

	public BlockingQueue<String> getMustRefreshQueue() {
		return mustRefreshQueue;
	}

	public Map<String, UpdateDataCommand> getUpdateDataCommandMap() {
		return updateDataCommandMap;
	}	

}
