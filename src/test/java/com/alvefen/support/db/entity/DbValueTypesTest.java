/*
 * Writes one value of each DbValueType through a prepared statement into a scratch table, followed
 * by a row of nulls. It then reads both rows back with the same types. Column i of the list
 * becomes SQL column c<i> at JDBC index i + 2, because row_id takes index 1.
 */
package com.alvefen.support.db.entity;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alvefen.core.data.int8.ByteArray;
import com.alvefen.core.system.ActorContext;
import com.alvefen.support.db.driver.SqlConnection;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.List;

import org.junit.jupiter.api.Test;

class DbValueTypesTest {

	/**
	 * The type is widened to Object so that any listed value can be passed to it, which means each
	 * value must fit its type.
	 */
	private record Column(DbValueType<Object> type, String sqlType, Object value) {
	}

	@SuppressWarnings("unchecked")
	private static Column col(DbValueType<?> type, String sqlType, Object value) {
		return new Column((DbValueType<Object>) type, sqlType, value);
	}

	@Test
	void eachTypeIsWrittenAndReadBack() throws Exception {
		ActorContext ctx = DbTestModel.newContext("values");
		// The value has whole milliseconds only, which TIMESTAMP(3) keeps exactly.
		Instant instant = Instant.parse("2023-11-14T22:13:20.123Z");
		List<Column> cols = List.of(
				col(DbValueTypes.string, "VARCHAR(20)", "O'Brien"),
				col(DbValueTypes.decimal, "NUMERIC(10,2)", new BigDecimal("-12.50")),
				col(DbValueTypes.int32, "INTEGER", -5),
				col(DbValueTypes.int64, "BIGINT", 3000000000L),
				col(DbValueTypes.bool, "BOOLEAN", true),
				col(DbValueTypes.b64url, "VARCHAR(20)", "AP8"),
				col(DbValueTypes.localDate, "DATE", LocalDate.of(1990, 5, 17)),
				col(DbValueTypes.localTime, "TIME", LocalTime.of(6, 30, 15)),
				col(DbValueTypes.instant, "TIMESTAMP(3) WITH TIME ZONE", instant),
				col(DbValueTypes.zonedDateTime, "TIMESTAMP(3) WITH TIME ZONE",
						instant.atZone(ZoneId.of("Europe/Berlin"))),
				col(DbValueTypes.byteArray, "BYTEA", ByteArray.valueOf(new byte[] {0, -1, 7})));

		Connection conn = SqlConnection.key.get(ctx).connection();
		StringBuilder create = new StringBuilder("CREATE TABLE value_types (row_id INTEGER");
		StringBuilder insert = new StringBuilder("INSERT INTO value_types VALUES (?");
		for (int i = 0; i < cols.size(); i++) {
			create.append(", c").append(i).append(' ').append(cols.get(i).sqlType());
			insert.append(", ?");
		}
		try (Statement st = conn.createStatement()) {
			st.execute(create.append(")").toString());
		}
		try (PreparedStatement ps = conn.prepareStatement(insert.append(")").toString())) {
			// Row 1 carries the values and row 2 a null in every column, so each type's null path
			// is written and read as well.
			for (int row = 1; row <= 2; row++) {
				ps.setInt(1, row);
				for (int i = 0; i < cols.size(); i++)
					cols.get(i).type().writePreparedStatement(ps, i + 2, row == 1 ? cols.get(i).value() : null);
				ps.executeUpdate();
			}
		}

		try (Statement st = conn.createStatement();
				ResultSet rs = st.executeQuery("SELECT * FROM value_types ORDER BY row_id")) {
			assertTrue(rs.next());
			for (int i = 0; i < cols.size(); i++) {
				Object read = cols.get(i).type().readResultSet(rs, i + 2);
				// Byte arrays are compared by their contents. A zoned value comes back at UTC: the
				// Berlin time 23:13:20.123+01:00 is expected as 22:13:20.123Z, the same instant.
				// The type's name labels any failure.
				if (read instanceof ByteArray bytes)
					assertArrayEquals(((ByteArray) cols.get(i).value()).toArray(), bytes.toArray());
				else
					assertEquals(cols.get(i).value() instanceof ZonedDateTime zoned
							? zoned.withZoneSameInstant(ZoneOffset.UTC) : cols.get(i).value(), read,
							cols.get(i).type().toString());
			}
			// Every type must read SQL null back as Java null.
			assertTrue(rs.next());
			for (int i = 0; i < cols.size(); i++)
				assertNull(cols.get(i).type().readResultSet(rs, i + 2), cols.get(i).type().toString());
		}
		try (Statement st = conn.createStatement()) {
			st.execute("DROP TABLE value_types");
		}
		// The count is raised by hand after the raw statements, before the context commits.
		SqlConnection.key.get(ctx).incOperationCount();
		ctx.commit();
	}
}
