package com.melnedor.stat;

import com.melnedor.stat.domain.AfterAccessLog;
import com.melnedor.stat.domain.BeforeAccessLog;
import com.melnedor.stat.domain.ClientLog;

/**
 * 数据存储
 */
public interface DataPersistent {

	/**
	 * 保存请求之前的日志
	 * 
	 * @param accessLog
	 *            要保存的日志
	 */
	void saveBeforeAccessLog(BeforeAccessLog accessLog);

	/**
	 * 保存请求之后的日志
	 * 
	 * @param accessLog
	 *            要保存的日志
	 */
	void saveAfterAccessLog(AfterAccessLog accessLog);

	/**
	 * 保存用户端采集的数据
	 * 
	 * @param clientLog
	 *            要保存的日志
	 */
	void saveClientLog(ClientLog clientLog);
	
}
