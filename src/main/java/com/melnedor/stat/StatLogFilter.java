/*
 * Servlet filter that records before and after access logs for requests and serves two client-log
 * endpoints, all governed by the trigger bitmask. A client-log URL stores a client record, writes
 * its id and stops the chain. Any other path that is not excluded gets a before record, then the
 * chain runs, then an after record carrying the before record's id. A DataResolver builds the
 * records and a DataPersistent stores them; when not injected, both are looked up in the
 * application context during initFilterBean. Logging failures are only warned about.
 */
package com.melnedor.stat;

import com.melnedor.lang.RequestUtils;
import com.melnedor.stat.domain.AfterAccessLog;
import com.melnedor.stat.domain.BeforeAccessLog;
import com.melnedor.stat.domain.ClientLog;

import java.io.IOException;
import java.util.Date;
import java.util.regex.Pattern;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.sql.DataSource;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.NoSuchBeanDefinitionException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.util.Assert;
import org.springframework.web.filter.OncePerRequestFilter;

public class StatLogFilter extends OncePerRequestFilter implements ApplicationContextAware {

	/**
	 * These are bit flags combined with OR: ALL (7) is BEFORE|AFTER|CLIENT, and 6, for example,
	 * enables after and client logging but not before.
	 */
	public static final int TRIGGER_NONE = 0;
	public static final int TRIGGER_BEFORE = 1;
	public static final int TRIGGER_AFTER = 2;
	public static final int TRIGGER_CLIENT = 4;
	public static final int TRIGGER_ALL = 7;

	public static final String DEFAULT_CLIENT_LOAD_LOG_PROCESS_URL = "/clientLogProcess/load";
	public static final String DEFAULT_CLIENT_UNLOAD_LOG_PROCESS_URL = "/clientLogProcess/unload";

	private int trigger = TRIGGER_ALL;

	/**
	 * Paths that fully match this pattern skip access logging; null means every path is logged.
	 */
	private Pattern excludeUrl;

	private DataResolver dataResolver;
	private DataPersistent dataPersistent;

	/**
	 * When true, getDataPersistent wraps the store in AsynDataPersistent on first use.
	 */
	private boolean asynPersistent = true;

	private String clientLoadLogProcessUrl = DEFAULT_CLIENT_LOAD_LOG_PROCESS_URL;

	private String clientUnloadLogProcessUrl = DEFAULT_CLIENT_UNLOAD_LOG_PROCESS_URL;

	private ApplicationContext applicationContext;

	@Override
	protected void initFilterBean() throws ServletException {
		super.initFilterBean();
		// Needs setApplicationContext to have run first. An explicitly set resolver wins;
		// otherwise a context bean is used, and failing that the default resolver.
		if (dataResolver == null) {
			try {
			dataResolver = applicationContext.getBean(DataResolver.class);
			} catch(NoSuchBeanDefinitionException e){
				dataResolver = new DefaultDataResolver();
			}
		}
		if (dataPersistent == null) {
			try {
				dataPersistent =  applicationContext.getBean(DataPersistent.class);
			} catch(NoSuchBeanDefinitionException e){
				// With no DataPersistent bean, a database-backed store is built on the context's
				// DataSource. It is created with new, so afterPropertiesSet is called here
				// directly.
				DataSource ds = applicationContext.getBean(DataSource.class);
				if(ds != null) {
					DbDataPersistent dp = new DbDataPersistent();
					dp.setDataSource(ds);
					dp.afterPropertiesSet();
					dataPersistent = dp;
				}
			}
		}
	}

	@Override
	protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain filterChain)
			throws ServletException, IOException {
		if (getTrigger() == TRIGGER_NONE) {
			filterChain.doFilter(request, response);
		} else {
			String path = RequestUtils.getServletPath(request);
			// A matched client-log URL is answered here and the chain is skipped, even when
			// storing failed.
			if (processClientLog(path, request, response)) {
				return; // client log process
			}
			if (needLogging(path)) {
				Date startTime = new Date();
				// seqid is null when before logging is off or failed, and the after record then
				// carries no link.
				String seqid = before(request, response, startTime);
				try {
					filterChain.doFilter(request, response);
				} finally {
					// Placed in finally so the after record is written even when a later filter or
					// the servlet throws; endTime is taken after the chain returns.
					after(request, response, startTime, new Date(), seqid);
				}
			} else {
				filterChain.doFilter(request, response);
			}
		}
	}

	private boolean processClientLog(String path, HttpServletRequest request, HttpServletResponse response) {
		if ((getTrigger() & TRIGGER_CLIENT) == TRIGGER_CLIENT) {
			short type;
			// Uses exact string comparison, so a trailing slash or a difference in case does not
			// match.
			if (path.equals(getClientLoadLogProcessUrl())) {
				type = ClientLog.TYPE_LOAD;
			} else if (path.equals(getClientUnloadLogProcessUrl())) {
				type = ClientLog.TYPE_UNLOAD;
			} else {
				return false;
			}
			try {
				doProcessClientLog(type, request, response);
			} catch (Throwable e) {
				logger.warn("记录client日志出错：" + e.getMessage());
			}
			return true;
		} else {
			return false;
		}
	}

	private String before(HttpServletRequest request, HttpServletResponse response, Date startTime) {
		if ((getTrigger() & TRIGGER_BEFORE) == TRIGGER_BEFORE) {
			try {
				return doBefore(request, response, startTime);
			} catch (Throwable e) {
				logger.warn("记录before日志出错：" + e.getMessage());
			}
		}
		return null;
	}

	private void after(HttpServletRequest request, HttpServletResponse response, Date startTime, Date endTime,
			String seqid) {
		if ((getTrigger() & TRIGGER_AFTER) == TRIGGER_AFTER) {
			try {
				doAfter(request, response, startTime, endTime, seqid);
			} catch (Throwable e) {
				logger.warn("记录after日志出错：" + e.getMessage());
			}
		}
	}

	protected void doProcessClientLog(short type, final HttpServletRequest request, final HttpServletResponse response) {
		ClientLog clientLog = getDataResolver().resolveClientLog(type, request, response);
		if (clientLog != null) {
			getDataPersistent().saveClientLog(clientLog);
			try {
				// The response body is the id of the stored client record.
				response.getWriter().write(clientLog.getId());
			} catch (IOException e) {
				logger.warn("输出seqid出错：" + e.getMessage());
			}
		}
	}

	protected boolean needLogging(String path) {
		// Returns true if either access bit is set. matches() needs the whole path to match:
		// .*\.css excludes /a/b.css but not /a/b.css/x.
		if ((getTrigger() & (TRIGGER_BEFORE | TRIGGER_AFTER)) > 0) {
			Pattern reg = getExcludeUrl();
			if (reg == null) {
				return true;
			} else {
				return !reg.matcher(path).matches();
			}
		}
		return false;
	}

	protected String doBefore(final HttpServletRequest request, final HttpServletResponse response, Date startTime) {
		BeforeAccessLog accessLog = getDataResolver().resolveBeforeAccessLog(startTime, request,
				response);
		if (accessLog != null) {
			getDataPersistent().saveBeforeAccessLog(accessLog);
		}
		// The returned id becomes the seqid that is passed to doAfter.
		return accessLog.getId();
	}

	protected void doAfter(final HttpServletRequest request, final HttpServletResponse response, Date startTime,
			Date endTime, String seqid) {
		AfterAccessLog accessLog = getDataResolver().resolveAfterAccessLog(seqid, startTime, endTime, request,
				response);
		if (accessLog != null) {
			getDataPersistent().saveAfterAccessLog(accessLog);
		}
	}

	public int getTrigger() {
		return trigger;
	}

	public void setTrigger(int trigger) {
		this.trigger = trigger;
	}

	public Pattern getExcludeUrl() {
		return excludeUrl;
	}

	public void setExcludeUrl(String excludeUrl) {
		// Compiled once here, so every request reuses the same pattern.
		this.excludeUrl = Pattern.compile(excludeUrl);
	}

	public DataResolver getDataResolver() {
		return dataResolver;
	}

	public void setDataResolver(DataResolver dataResolver) {
		Assert.notNull(dataResolver, "Value dataResolver must not be null!");
		this.dataResolver = dataResolver;
	}

	public synchronized DataPersistent getDataPersistent() {
		// Synchronized so that concurrent first calls create only one wrapper; later calls find
		// the wrapper and return it. Switching asynPersistent off afterwards does not unwrap it.
		if (!(dataPersistent instanceof AsynDataPersistent) && isAsynPersistent()) {
			return dataPersistent= new AsynDataPersistent(dataPersistent);
		} else {
			return dataPersistent;
		}
	}

	public void setDataPersistent(DataPersistent dataPersistent) {
		Assert.notNull(dataPersistent, "Value dataPersistent must not be null!");
		this.dataPersistent = dataPersistent;
	}

	public boolean isAsynPersistent() {
		return asynPersistent;
	}

	public void setAsynPersistent(boolean asynPersistent) {
		this.asynPersistent = asynPersistent;
	}

	public String getClientLoadLogProcessUrl() {
		return clientLoadLogProcessUrl;
	}

	public void setClientLoadLogProcessUrl(String clientLoadLogProcessUrl) {
		this.clientLoadLogProcessUrl = clientLoadLogProcessUrl;
	}

	public String getClientUnloadLogProcessUrl() {
		return clientUnloadLogProcessUrl;
	}

	public void setClientUnloadLogProcessUrl(String clientUnloadLogProcessUrl) {
		this.clientUnloadLogProcessUrl = clientUnloadLogProcessUrl;
	}

	/**
	 * Called when the filter or its application context is destroyed: ends the workers of the
	 * async wrapper.
	 */
	@Override
	public synchronized void destroy() {
		if (dataPersistent instanceof AsynDataPersistent) {
			((AsynDataPersistent) dataPersistent).destroy();
		}
	}

	@Override
	public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
		// Stored for initFilterBean, which looks up the resolver, the store and the DataSource
		// from it.
		this.applicationContext = applicationContext;
	}

}
