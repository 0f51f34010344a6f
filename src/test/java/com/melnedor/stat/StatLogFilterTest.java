/*
 * Integration tests that drive the filter through run, whose chain counts its calls and sets a
 * response header, and then read the tables back through jdbc. Page requests must leave a before
 * and an after access log with their header, parameter and cookie rows; posts under
 * /clientLogProcess must leave a client log whose id is the response body. Other tests cover the
 * trigger and exclude settings, asynchronous saving, where the resolver and persistence come from,
 * failing saves, custom tables and the session user.
 */
package com.melnedor.stat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.melnedor.stat.domain.AfterAccessLog;
import com.melnedor.stat.domain.BeforeAccessLog;
import com.melnedor.stat.domain.ClientLog;
import com.melnedor.stat.domain.StatLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.RejectedExecutionException;
import java.util.function.Consumer;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletResponse;
import javax.sql.DataSource;

import org.junit.Before;
import org.junit.Test;
import org.springframework.context.support.GenericApplicationContext;
import org.springframework.core.io.ClassPathResource;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DriverManagerDataSource;
import org.springframework.jdbc.datasource.init.ResourceDatabasePopulator;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/**
 * The filter as an application context joins it: a bean of the context, with the data source on
 * an H2 database that has the shipped schema.
 */
public class StatLogFilterTest {

	private DataSource dataSource;

	private JdbcTemplate jdbc;

	/**
	 * Counts runs of the chain lambda across every filter one test uses; JUnit makes a new
	 * instance per test, so it starts at zero each time.
	 */
	private int chainCalls;

	/**
	 * The context made last by filter; the async test closes it to stop background saving.
	 */
	private GenericApplicationContext context;

	/**
	 * A new in-memory H2 database with the shipped schema.
	 */
	static DataSource newDatabase() {
		// A random name gives each call its own database; DB_CLOSE_DELAY=-1 keeps it alive between
		// the separate connections DriverManagerDataSource opens, and NON_KEYWORDS lets the schema
		// use USER, VALUE and SESSION_USER as column names.
		DataSource dataSource = new DriverManagerDataSource(
				"jdbc:h2:mem:" + UUID.randomUUID() + ";DB_CLOSE_DELAY=-1;NON_KEYWORDS=USER,VALUE,SESSION_USER");
		new ResourceDatabasePopulator(new ClassPathResource("statlog-schema.sql")).execute(dataSource);
		return dataSource;
	}

	@Before
	public void createDatabase() {
		dataSource = newDatabase();
		jdbc = new JdbcTemplate(dataSource);
	}

	/**
	 * Refreshes a context with the data source, the given beans and the filter, set up by setup.
	 */
	@SuppressWarnings("unchecked")
	private StatLogFilter filter(Consumer<StatLogFilter> setup, Object... beans) {
		context = new GenericApplicationContext();
		context.registerBean(DataSource.class, () -> dataSource);
		for (Object bean : beans) {
			// Registered under its runtime class; the unchecked cast only fits registerBean's
			// generic signature.
			context.registerBean((Class<Object>) bean.getClass(), () -> bean);
		}
		context.registerBean(StatLogFilter.class, () -> {
			StatLogFilter filter = new StatLogFilter();
			// setup runs inside the supplier, so the filter's settings are in place before the
			// context finishes creating it during refresh.
			setup.accept(filter);
			return filter;
		});
		context.refresh();
		return context.getBean(StatLogFilter.class);
	}

	private StatLogFilter syncFilter() {
		// Saving inline lets a test query the tables as soon as run returns; the async test polls
		// instead.
		return filter(f -> f.setAsynPersistent(false));
	}

	private MockHttpServletResponse run(StatLogFilter filter, MockHttpServletRequest request) throws Exception {
		MockHttpServletResponse response = new MockHttpServletResponse();
		// Sets X-Out so the after log has a response header to record.
		filter.doFilter(request, response, (req, resp) -> {
			chainCalls++;
			((HttpServletResponse) resp).setHeader("X-Out", "done");
		});
		return response;
	}

	/**
	 * One query parameter, one request header and one cookie, so each child table should get
	 * exactly one row per log.
	 */
	private MockHttpServletRequest pageRequest(String path) {
		MockHttpServletRequest request = new MockHttpServletRequest("GET", path);
		request.setQueryString("q=1");
		request.addParameter("q", "1");
		request.addHeader("X-In", "hello");
		request.setCookies(new Cookie("c", "cookie"));
		return request;
	}

	private int count(String sql, Object... args) {
		return jdbc.queryForObject(sql, Integer.class, args);
	}

	@Test
	public void requestSavesBeforeAndAfterLogsWithTheirChildRows() throws Exception {
		run(syncFilter(), pageRequest("/page"));
		assertEquals(1, chainCalls);
		Map<String, Object> before = jdbc.queryForMap("select * from access_log where type = 0");
		Map<String, Object> after = jdbc.queryForMap("select * from access_log where type = 1");
		// The after log's seqid is the before log's id, which joins the pair.
		assertEquals(before.get("id"), after.get("seqid"));
		assertNull(before.get("pro_long"));
		assertTrue(((Number) after.get("pro_long")).longValue() >= 0);
		assertEquals("/page", after.get("uri"));
		assertEquals("q=1", after.get("query_string"));
		// Both logs record the request's header, parameter and cookie rows under their own ids.
		for (Object lid : new Object[] { before.get("id"), after.get("id") }) {
			assertEquals(1, count("select count(*) from access_header where lid = ? and type = 0 and name = 'X-In'"
					+ " and value = 'hello'", lid));
			assertEquals(1, count("select count(*) from access_param where lid = ? and name = 'q' and value = '1'", lid));
			assertEquals(1, count("select count(*) from access_cookie where lid = ? and name = 'c' and value = 'cookie'",
					lid));
		}
		// Response headers exist only once the chain has run.
		assertEquals(0, count("select count(*) from access_header where lid = ? and type = 1", before.get("id")));
		assertEquals(1, count("select count(*) from access_header where lid = ? and type = 1 and name = 'X-Out'"
				+ " and value = 'done'", after.get("id")));
	}

	@Test
	public void clientPostsSaveLoadAndUnloadLogsAndAnswerTheirIds() throws Exception {
		StatLogFilter filter = syncFilter();
		String[] paths = { "/clientLogProcess/load", "/clientLogProcess/unload" };
		// type 0 posts to load and type 1 to unload, each answered with the new row's 32-character
		// id.
		for (int type = 0; type < 2; type++) {
			MockHttpServletRequest request = new MockHttpServletRequest("POST", paths[type]);
			request.addParameter("seqid", "s" + type);
			request.addParameter("screenWidth", "1024");
			// "east" is not a number, so longitude is stored as null; startTime 5000 and endTime
			// 12000 give stay_time 7000.
			request.addParameter("longitude", "east");
			request.addParameter("startTime", "5000");
			request.addParameter("endTime", "12000");
			String id = run(filter, request).getContentAsString();
			Map<String, Object> row = jdbc.queryForMap("select * from client_log where id = ?", id);
			assertEquals(32, id.length());
			assertEquals(type, ((Number) row.get("type")).intValue());
			assertEquals("s" + type, row.get("seqid"));
			assertEquals(1024, row.get("screen_width"));
			assertNull(row.get("longitude"));
			assertEquals(7000L, row.get("stay_time"));
		}
		// Client posts are answered by the filter itself: the chain never runs and no access log
		// is written.
		assertEquals(0, chainCalls);
		assertEquals(0, count("select count(*) from access_log"));
	}

	@Test
	public void triggerNoneAndExcludeUrlPassStraightThrough() throws Exception {
		// With TRIGGER_NONE even a client path goes straight to the chain and writes nothing.
		run(filter(f -> f.setTrigger(StatLogFilter.TRIGGER_NONE)), pageRequest("/clientLogProcess/load"));
		StatLogFilter filter = filter(f -> {
			f.setAsynPersistent(false);
			f.setExcludeUrl("/static/.*");
		});
		run(filter, pageRequest("/static/app.js"));
		assertEquals(2, chainCalls);
		assertEquals(0, count("select count(*) from access_log") + count("select count(*) from client_log"));
		// The exclude pattern has to match from the start of the path: "/page/static/app.js"
		// contains "/static/" yet is logged as a before and an after row.
		run(filter, pageRequest("/page/static/app.js"));
		assertEquals(2, count("select count(*) from access_log"));
	}

	@Test
	public void asynPersistentSavesLater() throws Exception {
		StatLogFilter filter = filter(f -> {
		});
		run(filter, pageRequest("/page"));
		assertTrue(filter.getDataPersistent() instanceof AsynDataPersistent);
		// Rows arrive on another thread, so poll every 20 ms for up to 10 s before asserting.
		long deadline = System.currentTimeMillis() + 10000;
		while (count("select count(*) from access_log") < 2 && System.currentTimeMillis() < deadline) {
			Thread.sleep(20);
		}
		assertEquals(2, count("select count(*) from access_log"));
		context.close();
		// Once the context is closed a new save is rejected; null is enough because the call is
		// expected to fail before the log is used.
		try {
			filter.getDataPersistent().saveClientLog(null);
			fail("the workers outlive the closed context");
		} catch (RejectedExecutionException e) {
		}
	}

	/** Keeps what it is asked to save. */
	static class ListDataPersistent implements DataPersistent {

		/**
		 * Every log handed to it, in call order, with no database involved.
		 */
		final List<StatLog> logs = new ArrayList<StatLog>();

		@Override
		public void saveBeforeAccessLog(BeforeAccessLog accessLog) {
			logs.add(accessLog);
		}

		@Override
		public void saveAfterAccessLog(AfterAccessLog accessLog) {
			logs.add(accessLog);
		}

		@Override
		public void saveClientLog(ClientLog clientLog) {
			logs.add(clientLog);
		}
	}

	@Test
	public void resolverAndPersistentComeFromTheContextOrTheFilter() throws Exception {
		DataResolver resolver = new DefaultDataResolver();
		ListDataPersistent fromContext = new ListDataPersistent();
		StatLogFilter filter = filter(f -> f.setAsynPersistent(false), resolver, fromContext);
		run(filter, pageRequest("/page"));
		// Beans of the right type in the context are used when the filter has none of its own.
		assertSame(resolver, filter.getDataResolver());
		assertEquals(2, fromContext.logs.size());

		// A persistence set on the filter wins over the context's: the context bean gets nothing
		// more and no row reaches the database.
		ListDataPersistent onFilter = new ListDataPersistent();
		run(filter(f -> {
			f.setAsynPersistent(false);
			f.setDataPersistent(onFilter);
		}, fromContext), pageRequest("/page"));
		assertEquals(2, onFilter.logs.size());
		assertEquals(2, fromContext.logs.size());
		assertEquals(0, count("select count(*) from access_log"));
	}

	@Test
	public void savingErrorsNeverFailTheRequest() throws Exception {
		// Fails before-log and client-log saves but keeps after logs.
		DataPersistent failing = new ListDataPersistent() {
			@Override
			public void saveBeforeAccessLog(BeforeAccessLog accessLog) {
				throw new IllegalStateException("down");
			}

			@Override
			public void saveClientLog(ClientLog clientLog) {
				throw new IllegalStateException("down");
			}
		};
		StatLogFilter filter = filter(f -> f.setAsynPersistent(false), failing);
		run(filter, pageRequest("/page"));
		// The chain still runs and the after log is still saved after the before-log save throws.
		assertEquals(1, chainCalls);
		assertEquals(1, ((ListDataPersistent) failing).logs.size());
		// A failing client save leaves the body empty and still does not call the chain.
		assertEquals("", run(filter, new MockHttpServletRequest("POST", "/clientLogProcess/load")).getContentAsString());
		assertEquals(1, chainCalls);
	}

	@Test
	public void dbDataPersistentWritesToOtherTablesAndSchemas() throws Exception {
		// Custom tables for before logs and client logs, one of them schema-qualified; only the
		// listed columns are written.
		jdbc.execute("create table page_log (id char(32), type smallint, uri varchar(200))");
		jdbc.execute("create schema stat");
		jdbc.execute("create table stat.visit (id char(32), os varchar(20))");
		DbDataPersistent persistent = new DbDataPersistent();
		persistent.setDataSource(dataSource);
		persistent.setBeforeAccessLogTable("page_log");
		persistent.setBeforeAccessLogColumns("id", "type", "uri");
		persistent.setClientLogTable("stat.visit");
		persistent.setClientLogColumns("id", "os");
		StatLogFilter filter = filter(f -> f.setAsynPersistent(false), persistent);
		run(filter, pageRequest("/page"));
		MockHttpServletRequest client = new MockHttpServletRequest("POST", "/clientLogProcess/load");
		client.addParameter("os", "linux");
		String id = run(filter, client).getContentAsString();
		assertEquals("/page", jdbc.queryForObject("select uri from page_log where type = 0", String.class));
		assertEquals("linux", jdbc.queryForObject("select os from stat.visit where id = ?", String.class, id));
		// After logs keep the default table, since only the before and client settings changed.
		assertEquals(1, count("select count(*) from access_log where type = 1"));
	}

	@Test
	public void sessionUserIsRecorded() throws Exception {
		StatLogFilter filter = syncFilter();
		MockHttpServletRequest request = pageRequest("/page");
		// The user under the default session name is written as session_user on both access logs
		// and as user on the client log.
		request.getSession().setAttribute(DefaultDataResolver.DEFAULT_USER_SESSION_NAME, "alice");
		run(filter, request);
		request = new MockHttpServletRequest("POST", "/clientLogProcess/load");
		request.getSession().setAttribute(DefaultDataResolver.DEFAULT_USER_SESSION_NAME, "alice");
		run(filter, request);
		assertEquals(2, count("select count(*) from access_log l where l.session_user = 'alice'"));
		assertEquals(1, count("select count(*) from client_log c where c.user = 'alice'"));
	}

}
