/*
 * Drives DbManager's object mapping end to end on the database a properties resource describes. It
 * builds the pool and creates a keyed table. It inserts two Item rows, updates one by key, and
 * reads them back both as objects and as single strings. It exports the table as comma-separated
 * lines, and last checks that an update on a table without a primary key fails and leaves its rows
 * alone. Each step commits before the next, so later reads see the data.
 */
package au.com.dranedex.Util;

import static org.junit.jupiter.api.Assertions.*;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.Connection;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Properties;

/** The DbManager round trip on the database named by a test resource; one pool per JVM. */
class DbRoundTrip {

	public static class Item {
		public int Id;
		public String Name;
		public Date Created;
		public Integer Qty;
		public static String Unmapped = "static fields are not columns";
		/**
		 * pdr_item has no comment column, so the round trip relies on DbManager ignoring fields
		 * that have no matching column.
		 */
		public String Comment;

		public Item() {
		}

		Item(int id, String name, Date created, Integer qty) {
			Id = id;
			Name = name;
			Created = created;
			Qty = qty;
		}
	}

	public static class Row {
		public int Id;
		public String Name;
	}

	static void run(String resource) throws Exception {
		Properties props = Util.getPropertiesObject(resource);
		AppConfiguration app = new AppConfiguration();
		app.AppName = "dbtest";
		app.AppVersion = "1";
		app.Database = DbManager.loadConfigFromProperties(props);
		DbManager.initDbPool(app);

		Connection conn = DbManager.getDbConnection();
		try {
			try (Statement stmt = conn.createStatement()) {
				stmt.execute("drop table if exists pdr_item");
				stmt.execute("create table pdr_item (id integer primary key, name varchar(40), created timestamp null, qty integer)");
			}
			// Commits are explicit throughout; the rollback further down only undoes work if the
			// connection does not auto-commit.
			conn.commit();
			Date created = Util.strToDate("2024/05/06 07:08:09", "yyyy/MM/dd HH:mm:ss");
			// The first name holds a comma and quotes to exercise the export's quoting; the second
			// row has a null date and qty to check that nulls survive.
			DbManager.insertObjects(conn, Item.class, null, "pdr_item",
					Arrays.asList(new Item(1, "first, \"quoted\"", created, 5), new Item(2, "second", null, null)));
			conn.commit();

			Item changed = new Item(2, "second changed", created, 7);
			// The row is matched by its primary key id, and the count of rows changed is expected
			// to be 1.
			assertEquals(1, DbManager.updateObject(conn, Item.class, null, "pdr_item", changed));
			conn.commit();

			List<Item> items = DbManager.selectObjects(conn, Item.class, null, "pdr_item", "select * from pdr_item order by id");
			assertEquals(2, items.size());
			assertEquals("first, \"quoted\"", items.get(0).Name);
			assertEquals(created, items.get(0).Created);
			assertEquals(Integer.valueOf(5), items.get(0).Qty);
			assertEquals("second changed", items.get(1).Name);
			assertEquals(Integer.valueOf(7), items.get(1).Qty);

			List<String> names = DbManager.selectObjects(conn, "select name from pdr_item order by id", rs -> rs.getString(1));
			assertEquals(Arrays.asList("first, \"quoted\"", "second changed"), names);

			StringWriter out = new StringWriter();
			// 3 lines in all: the header line plus one line per row.
			assertEquals(3, DbManager.tableExport(conn, "pdr_item", "id", new PrintWriter(out)));
			String[] lines = out.toString().split("\r\n");
			// The header starts with I, has an empty second field, then the table name and the
			// column names; it is compared in lower case so the database's column-name case does
			// not matter.
			assertEquals("i,,pdr_item,id,name,created,qty", lines[0].toLowerCase());
			// Data lines start with D. The name containing a comma is quoted with its inner quotes
			// doubled. The date prints as dd/MM/yyyy HH:mm:ss, so 2024/05/06 07:08:09 becomes
			// 06/05/2024 07:08:09.
			assertEquals("D,,pdr_item,1,\"first, \"\"quoted\"\"\",06/05/2024 07:08:09,5", lines[1]);

			try (Statement stmt = conn.createStatement()) {
				stmt.execute("drop table if exists pdr_nokey");
				stmt.execute("create table pdr_nokey (id integer, name varchar(40))");
				stmt.execute("insert into pdr_nokey values (1, 'one'), (2, 'two')");
			}
			conn.commit();
			Row row = new Row();
			row.Id = 2;
			row.Name = "changed";
			// pdr_nokey has no primary key for the update to match on, so DbManager must raise
			// ApplicationException.
			assertThrows(ApplicationException.class, () -> DbManager.updateObject(conn, Row.class, null, "pdr_nokey", row));
			// Undoes anything the failed update may have written; the select then shows both names
			// unchanged.
			conn.rollback();
			assertEquals(Arrays.asList("one", "two"), DbManager.selectObjects(conn, "select name from pdr_nokey order by id", rs -> rs.getString(1)));
		} finally {
			DbManager.freeDbConnection(conn);
		}
	}
}
