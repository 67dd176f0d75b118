package com.opensymphony.oscache.extend;

/**
 * 更新数据的命令接口。
 * 用户有各种形式的数据来源，例如，数据库，文件，网络接口或其它形式。
 * 
 * @see CacheManager
 */
public interface UpdateDataCommand {

	/**
	 * 执行更新的命令。
	 * 
	 * @param key 待更新数据的key，之后方便更新多个数据。
	 * @return 完成更新之后的数据
	 * @throws Exception 当更新数据发生异常时，抛出。
	 */
	public Object updateData(String key) throws Exception;
}
