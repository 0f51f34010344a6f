/*
 * Unit tests of DbDataPersistent on its own: turning column names into property names, building
 * insert parameters from a bean, and undoing a log row when one of its child rows fails to insert.
 */
package com.melnedor.stat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.melnedor.stat.domain.AccessHeader;
import com.melnedor.stat.domain.AccessLogImpl;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import javax.sql.DataSource;

import org.junit.Test;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.JdbcTemplate;

public class DbDataPersistentTest {

	private final DbDataPersistent persistent = new DbDataPersistent();

	@Test
	public void toAliasCamelCasesColumns() {
		// Lower-cased, with each underscore dropped and the next letter upper-cased:
		// "REQ_CONTENT_TYPE" becomes "reqContentType", the trailing underscore of "end_" just
		// goes, and "a__b" becomes "aB".
		assertArrayEquals(new String[] { "reqContentType", "maxAge", "end", "aB", "id" },
				persistent.toAlias(new String[] { "REQ_CONTENT_TYPE", "max_age", "end_", "a__b", "id" }));
	}

	@Test
	public void columnWithNoBeanPropertyIsLeftOut() {
		AccessHeader header = new AccessHeader("h", "l", (short) 0, "n", "v");
		String[] columns = { "id", "no_such", "value" };
		// "no_such" has no matching getter on AccessHeader, so three columns give two parameters.
		Map<String, Object> params = persistent.insertParams(columns, persistent.toAlias(columns), header);
		assertEquals(2, params.size());
		assertEquals("v", params.get("value"));
	}

	@Test
	public void failingChildInsertRollsBackItsLogRow() {
		DataSource dataSource = StatLogFilterTest.newDatabase();
		persistent.setDataSource(dataSource);
		// Called by hand after the data source is set, since no container runs here.
		persistent.afterPropertiesSet();
		AccessLogImpl log = new AccessLogImpl((short) 0);
		log.setId("0123456789abcdef0123456789abcdef");
		// Two headers with one id break the header table's primary key.
		AccessHeader header = new AccessHeader(log.getId() + "0000", log.getId(), (short) 0, "n", "v");
		log.setReqHeaders(Arrays.asList(header, header));
		log.setReqParams(Collections.emptyList());
		try {
			persistent.saveBeforeAccessLog(log);
			fail("the duplicate header must fail");
		} catch (DataAccessException expected) {
		}
		// The header failure undoes the access_log row as well, leaving the table empty.
		assertEquals(0, (int) new JdbcTemplate(dataSource).queryForObject("select count(*) from access_log",
				Integer.class));
	}

}
