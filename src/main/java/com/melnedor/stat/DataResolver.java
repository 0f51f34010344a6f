package com.melnedor.stat;

import com.melnedor.stat.domain.AfterAccessLog;
import com.melnedor.stat.domain.BeforeAccessLog;
import com.melnedor.stat.domain.ClientLog;

import java.util.Date;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 数据编码接口
 */
public interface DataResolver {

	/**
	 * 编码访问日志
	 * 
	 * @param startTime
	 *            开始时间
	 * @param req
	 *            请求对象
	 * @param resp
	 *            响应对象
	 * @return 返回新的日志对象
	 */
	BeforeAccessLog resolveBeforeAccessLog(Date startTime,
			HttpServletRequest req, HttpServletResponse resp);

	/**
	 * 编码访问日志
	 * @param seqid 编号
	 * @param startTime 开始时间
	 * @param endTime 结束时间
	 * @param req 请求
	 * @param resp 响应
	 * @return 访问日志对象
	 */
	AfterAccessLog resolveAfterAccessLog(String seqid,
			Date startTime, Date endTime, HttpServletRequest req,
			HttpServletResponse resp);

	/**
	 * 编码客户端日志
	 * @param type 日志类型
	 * @param req 请求对象
	 * @param resp 响应对象
	 * @return 客户端日志
	 */
	ClientLog resolveClientLog(short type, HttpServletRequest req,
			HttpServletResponse resp);

}
