/*
 * Writes access and client logs to database tables through SimpleJdbcInsert, reading each row's
 * values from the log object's getters. afterPropertiesSet() must run after the data source and
 * any table or column setters, because it builds the transaction manager, the inserts and the
 * property-name arrays from them. Each save runs in its own transaction: an access log inserts its
 * row and then its request headers, response headers, parameters and cookies as batches, so a
 * failure in any of them rolls back the whole log. Column names map to bean properties by dropping
 * underscores and capitalizing the next letter.
 */
package com.melnedor.stat;

import com.melnedor.stat.domain.AccessCookie;
import com.melnedor.stat.domain.AccessHeader;
import com.melnedor.stat.domain.AccessLog;
import com.melnedor.stat.domain.AccessParam;
import com.melnedor.stat.domain.AfterAccessLog;
import com.melnedor.stat.domain.BeforeAccessLog;
import com.melnedor.stat.domain.ClientLog;

import java.beans.PropertyDescriptor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.jdbc.core.simple.SimpleJdbcInsert;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.TransactionCallback;
import org.springframework.transaction.support.TransactionTemplate;
import org.springframework.util.Assert;

/**
 * 使用数据库进行数据存储
 */
public class DbDataPersistent implements DataPersistent, InitializingBean {

	protected Logger logger = LoggerFactory.getLogger(getClass());

	/** 默认访问日志表格 */
	public static final String DEFAULT_ACCESS_LOG_TABLE = "access_log";
	/** 默认用户端日志表格 */
	public static final String DEFAULT_CLIENT_LOG_TABLE = "client_log";
	/** 默认HTTP头信息表格 */
	public static final String DEFAULT_ACCESS_HEADER_TABLE = "access_header";
	/** 默认HTTP参数信息表格 */
	public static final String DEFAULT_ACCESS_PARAM_TABLE = "access_param";
	/** 默认HTTP COOKIE信息表格 */
	public static final String DEFAULT_ACCESS_COOKIE_TABLE = "access_cookie";

	/** 默认访问日志列 */
	public static final String[] DEFAULT_ACCESS_LOG_COLUMNS = new String[] {
			"id", "type", "log_time", "seqid", "session_id", "session_user",
			"scheme", "server_name", "server_port", "uri", "query_string",
			"context_path", "method", "sip", "shost", "sport", "cip", "chost",
			"cport", "protocol", "auth_type", "remote_user", "principal",
			"req_encoding", "req_content_type", "req_content_length",
			"req_locales", "resp_encoding", "resp_content_type", "resp_status",
			"resp_locale", "start_time", "end_time", "pro_long" };
	/** 默认客户端日志列 */
	public static final String[] DEFAULT_CLIENT_LOG_COLUMNS = new String[] {
			"id", "type", "log_time", "seqid", "session_id", "user",
			"longitude", "latitude", "cip", "cmac", "imsi", "phone",
			"screen_width", "screen_height", "cur_page", "ref_page", "local",
			"os", "start_time", "end_time", "stay_time" };
	/** 默认Http头信息列 */
	public static final String[] DEFAULT_ACCESS_HEADER_COLUMNS = new String[] {
			"id", "lid", "type", "name", "value" };
	/** 默认Http参数信息列 */
	public static final String[] DEFAULT_ACCESS_PARAM_COLUMNS = new String[] {
			"id", "lid", "name", "value" };
	/** 默认Http COOKIE信息列 */
	public static final String[] DEFAULT_ACCESS_COOKIE_COLUMNS = new String[] {
			"id", "lid", "domain", "path", "name", "value", "max_age",
			"secure", "comment", "version" };

	/**
	 * Null until afterPropertiesSet() creates it over the data source.
	 */
	private PlatformTransactionManager transactionManager;

	private SimpleJdbcInsert beforeAccessLogInsert;

	private SimpleJdbcInsert afterAccessLogInsert;

	private SimpleJdbcInsert accessHeaderInsert;

	private SimpleJdbcInsert accessParamInsert;

	private SimpleJdbcInsert accessCookieInsert;

	private SimpleJdbcInsert clientLogInsert;

	/**
	 * Each alias array lines up index by index with its column array and holds the bean property
	 * read for that column, e.g. "log_time" becomes "logTime".
	 */
	private String[] beforeAccessLogAlias;
	
	private String[] afterAccessLogAlias;

	private String[] accessHeaderAlias;

	private String[] accessParamAlias;

	private String[] accessCookieAlias;

	private String[] clientLogAlias;

	private DataSource dataSource;

	/**
	 * Before and after access logs share the same default table and columns; only the bean type
	 * passed in differs.
	 */
	private String beforeAccessLogTable = DEFAULT_ACCESS_LOG_TABLE;
	
	private String[] beforeAccessLogColumns = DEFAULT_ACCESS_LOG_COLUMNS;
	
	private String afterAccessLogTable = DEFAULT_ACCESS_LOG_TABLE;
	
	private String[] afterAccessLogColumns = DEFAULT_ACCESS_LOG_COLUMNS;

	private String accessHeaderTable = DEFAULT_ACCESS_HEADER_TABLE;

	private String[] accessHeaderColumns = DEFAULT_ACCESS_HEADER_COLUMNS;

	private String accessParamTable = DEFAULT_ACCESS_PARAM_TABLE;

	private String[] accessParamColumns = DEFAULT_ACCESS_PARAM_COLUMNS;

	private String accessCookieTable = DEFAULT_ACCESS_COOKIE_TABLE;

	private String[] accessCookieColumns = DEFAULT_ACCESS_COOKIE_COLUMNS;

	private String clientLogTable = DEFAULT_CLIENT_LOG_TABLE;

	private String[] clientLogColumns = DEFAULT_CLIENT_LOG_COLUMNS;

	/**
	 * 在事务中保存访问日志及其子数据
	 */
	@Override
	public void saveBeforeAccessLog(final BeforeAccessLog accessLog) {
		// A null log is skipped without opening a transaction.
		if (accessLog != null) {
			execute(new TransactionCallback<Void>() {
				@Override
				public Void doInTransaction(TransactionStatus status) {
					// If the row insert or any child batch throws a runtime exception,
					// TransactionTemplate rolls back everything written inside this callback.
					beforeAccessLogInsert.execute(insertParams(
							beforeAccessLogColumns, beforeAccessLogAlias,
							accessLog));
					saveChildren(accessLog);
					return null;
				}
			});
		}
	}
	
	@Override
	public void saveAfterAccessLog(final AfterAccessLog accessLog) {
		if (accessLog != null) {
			execute(new TransactionCallback<Void>() {
				@Override
				public Void doInTransaction(TransactionStatus status) {
					afterAccessLogInsert.execute(insertParams(
							afterAccessLogColumns, afterAccessLogAlias,
							accessLog));
					saveChildren(accessLog);
					return null;
				}
			});
		}
	}

	/**
	 * 通过事务保存子类数据
	 * 
	 * @param accessLog
	 *            日志
	 */
	protected void saveChildren(final AccessLog accessLog) {
		// Request and response headers both go through accessHeaderInsert into the same table,
		// each non-empty list as one batch; null or empty lists insert nothing. Link columns such
		// as "lid" are read from each child bean itself, not set here.
		List<AccessHeader> headers = accessLog.getReqHeaders();
		if (headers != null && !headers.isEmpty()) {
			List<Map<String, ?>> args = new ArrayList<Map<String, ?>>();
			for (AccessHeader header : headers) {
				args.add(insertParams(accessHeaderColumns, accessHeaderAlias,
						header));
			}
			// The list is copied into a raw Map array because executeBatch takes an array of
			// parameter maps.
			accessHeaderInsert.executeBatch(args.toArray(new Map[args.size()]));
		}
		headers = accessLog.getRespHeaders();
		if (headers != null && !headers.isEmpty()) {
			List<Map<String, ?>> args = new ArrayList<Map<String, ?>>();
			for (AccessHeader header : headers) {
				args.add(insertParams(accessHeaderColumns, accessHeaderAlias,
						header));
			}
			accessHeaderInsert.executeBatch(args.toArray(new Map[args.size()]));
		}

		List<AccessParam> params = accessLog.getReqParams();
		if (params != null && !params.isEmpty()) {
			List<Map<String, ?>> args = new ArrayList<Map<String, ?>>();
			for (AccessParam param : params) {
				args.add(insertParams(accessParamColumns, accessParamAlias,
						param));
			}
			accessParamInsert.executeBatch(args.toArray(new Map[args.size()]));
		}

		List<AccessCookie> cookies = accessLog.getReqCookies();
		if (cookies != null && !cookies.isEmpty()) {
			List<Map<String, ?>> args = new ArrayList<Map<String, ?>>();
			for (AccessCookie cookie : cookies) {
				args.add(insertParams(accessCookieColumns, accessCookieAlias,
						cookie));
			}
			accessCookieInsert
					.executeBatch(args.toArray(new Map[args.size()]));
		}

	}

	@Override
	public void saveClientLog(final ClientLog clientLog) {
		if (clientLog != null) {
			execute(new TransactionCallback<Void>() {
				@Override
				public Void doInTransaction(TransactionStatus status) {
					clientLogInsert.execute(insertParams(clientLogColumns,
							clientLogAlias, clientLog));
					return null;
				}
			});
		}
	}

	protected Map<String, Object> insertParams(String[] columns,
			String[] alias, Object bean) {
		// Differing lengths throw IllegalArgumentException before anything is read.
		Assert.isTrue(columns.length == alias.length,
				"columns的长度与alias的长度必须相等");
		Map<String, Object> params = new HashMap<String, Object>(
				columns.length);
		for (int i = 0; i < columns.length; i++) {
			String column = columns[i];
			String field = alias[i];
			// For columns {"id","session_id"} and aliases {"id","sessionId"}, the map becomes {id:
			// getId(), session_id: getSessionId()}. A property the bean class lacks, or one
			// without a getter, leaves its column out of the map.
			PropertyDescriptor sourcePd = BeanUtils.getPropertyDescriptor(
					bean.getClass(), field);
			if (sourcePd != null) {
				Method readMethod = sourcePd.getReadMethod();
				if (readMethod != null) {
					try {
						params.put(column, readMethod.invoke(bean));
					} catch (Exception e) {
						logger.warn("不能读取属性值" + bean.getClass() + "." + field + ":"
								+ e.getMessage());
					}
					// Skips the missing-property debug message once a readable getter was found,
					// even if calling it failed.
					continue;
				}
			}
			// 属性不存在或不可读
			if (logger.isDebugEnabled()) {
				logger.debug("不存在的属性" + bean.getClass() + "." + field);
			}
		}
		return params;
	}

	protected <T> T execute(TransactionCallback<T> callback) {
		// A new template with default settings wraps each call, so callbacks join a transaction
		// already open on the thread or start a new one, and the callback's result is returned.
		return new TransactionTemplate(transactionManager).execute(callback);
	}

	public DataSource getDataSource() {
		return dataSource;
	}

	/**
	 * Must be set before afterPropertiesSet(), which passes it to the transaction manager and
	 * every insert.
	 */
	public void setDataSource(DataSource dataSource) {
		this.dataSource = dataSource;
	}

	
	public void setBeforeAccessLogTable(String beforeAccessLogTable) {
		this.beforeAccessLogTable = beforeAccessLogTable;
	}

	/**
	 * Setters like this only take effect before afterPropertiesSet(), since the inserts and
	 * aliases are built from these fields there.
	 */
	public void setBeforeAccessLogColumns(String... beforeAccessLogColumns) {
		this.beforeAccessLogColumns = beforeAccessLogColumns;
	}

	
	public void setAfterAccessLogTable(String afterAccessLogTable) {
		this.afterAccessLogTable = afterAccessLogTable;
	}

	public void setAfterAccessLogColumns(String... afterAccessLogColumns) {
		this.afterAccessLogColumns = afterAccessLogColumns;
	}

	public void setClientLogTable(String clientLogTable) {
		this.clientLogTable = clientLogTable;
	}

	public void setClientLogColumns(String... clientLogColumns) {
		this.clientLogColumns = clientLogColumns;
	}

	/**
	 * Header, parameter and cookie tables and columns are settable only from subclasses.
	 */
	protected void setAccessHeaderTable(String accessHeaderTable) {
		this.accessHeaderTable = accessHeaderTable;
	}

	protected void setAccessHeaderColumns(String[] accessHeaderColumns) {
		this.accessHeaderColumns = accessHeaderColumns;
	}

	protected void setAccessParamTable(String accessParamTable) {
		this.accessParamTable = accessParamTable;
	}

	protected void setAccessParamColumns(String[] accessParamColumns) {
		this.accessParamColumns = accessParamColumns;
	}

	protected void setAccessCookieTable(String accessCookieTable) {
		this.accessCookieTable = accessCookieTable;
	}

	protected void setAccessCookieColumns(String[] accessCookieColumns) {
		this.accessCookieColumns = accessCookieColumns;
	}

	@Override
	public void afterPropertiesSet() {
		// The transaction manager and every insert use the same data source, so inserts run on the
		// connection bound by the transaction.
		this.transactionManager = new DataSourceTransactionManager(
				getDataSource());
		this.beforeAccessLogInsert = initInsert(beforeAccessLogTable,
				beforeAccessLogColumns);
		this.afterAccessLogInsert = initInsert(afterAccessLogTable,
				afterAccessLogColumns);
		this.accessHeaderInsert = initInsert(accessHeaderTable,
				accessHeaderColumns);
		this.accessParamInsert = initInsert(accessParamTable, accessParamColumns);
		this.accessCookieInsert = initInsert(accessCookieTable,
				accessCookieColumns);
		this.clientLogInsert = initInsert(clientLogTable, clientLogColumns);

		// Aliases come from the same column arrays as the inserts, so each pair has equal length
		// and passes the check in insertParams.
		this.beforeAccessLogAlias = toAlias(beforeAccessLogColumns);
		this.afterAccessLogAlias = toAlias(afterAccessLogColumns);
		this.accessHeaderAlias = toAlias(accessHeaderColumns);
		this.accessParamAlias = toAlias(accessParamColumns);
		this.accessCookieAlias = toAlias(accessCookieColumns);
		this.clientLogAlias = toAlias(clientLogColumns);
	}

	protected SimpleJdbcInsert initInsert(String table, String[] columns) {
		SimpleJdbcInsert insert = new SimpleJdbcInsert(getDataSource())
				.usingColumns(columns);
		// At most three parts, read from the right: "stat.access_log" gives schema "stat" and
		// table "access_log", while "c.s.t.x" splits into {"c","s","t.x"}, giving catalog "c",
		// schema "s" and table "t.x".
		String[] names = table.split("\\.", 3);
		insert = insert.withTableName(names[names.length - 1]);
		if (names.length > 1) {
			insert = insert.withSchemaName(names[names.length - 2]);
			if (names.length > 2) {
				insert = insert.withCatalogName(names[names.length - 3]);
			}
		}
		return insert;
	}

	/**
	 * 将列名转换成别名
	 * 
	 * @param columns
	 *            列名集合
	 * @return 别名集合
	 */
	protected String[] toAlias(String[] columns) {
		// Each name is lowercased, then every underscore is removed and the letter that followed
		// it is uppercased: "req_content_type" gives "reqContentType", "_id" gives "Id".
		String[] alias = new String[columns.length];
		for (int j = 0; j < columns.length; j++) {
			StringBuilder buf = new StringBuilder(columns[j].toLowerCase());
			int p;
			int i = 0;
			while ((p = buf.indexOf("_", i)) != -1) {
				buf.deleteCharAt(p);
				// A trailing underscore leaves no letter to capitalize, so "a_" becomes "a" and
				// the loop stops instead of indexing past the end.
				if (p >= buf.length()) {
					break;
				}
				buf.setCharAt(p, Character.toUpperCase(buf.charAt(p)));
				// Searching resumes at the removed underscore's position, so "a__b" first becomes
				// "a_b" and then "aB".
				i = p;
			}
			alias[j] = buf.toString();
		}
		return alias;
	}
}
