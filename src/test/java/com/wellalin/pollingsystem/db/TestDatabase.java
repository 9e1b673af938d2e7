/*
 * Gives a test class its own freshly named database on the local server. The constructor fixes the
 * name and URL, create() makes the database, loads the schema script, and registers the database
 * with TPSPollingDB and DataSourceManager, and drop() removes it. rows() and update() each open
 * and close a connection of their own, so they work only between create() and drop().
 */
package com.wellalin.pollingsystem.db;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import com.vaultagemedia.apputils.jdbc.DataSourceManager;
import com.vaultagemedia.apputils.jdbc.JdbcManager;

/**
 * A database of a test class's own on the MariaDB of 127.0.0.1:3306 (root, empty password), loaded
 * with tps-schema.sql and named by a prefix and a random part; drop it at the end.
 */
public class TestDatabase {
	private static final String SERVER = "jdbc:mariadb://127.0.0.1:3306/";
	private static final String DRIVER = "org.mariadb.jdbc.Driver";
	public final String name;
	private final String url;

	public TestDatabase(String prefix) {
		// The first 8 characters of a random UUID are hex digits, so two instances with the same
		// prefix almost never clash. The name goes unquoted into CREATE and DROP DATABASE, so the
		// prefix must itself be a valid identifier.
		name = prefix + UUID.randomUUID().toString().substring(0, 8);
		url = SERVER + name;
	}

	/** Creates and loads the database, and points TPSPollingDB at it. */
	public PsPollingFactory create() throws Exception {
		// The URL names no database here because the database does not exist yet.
		try(Connection c = DriverManager.getConnection(SERVER, "root", ""); Statement s = c.createStatement()) {
			s.execute("CREATE DATABASE " + name);
		}
		String schema = new String(TestDatabase.class.getResourceAsStream("/tps-schema.sql").readAllBytes(), StandardCharsets.UTF_8);
		// allowMultiQueries lets the whole script, with its many statements, run in one execute
		// call.
		try(Connection c = DriverManager.getConnection(url + "?allowMultiQueries=true", "root", ""); Statement s = c.createStatement()) {
			s.execute(schema);
		}
		// init must come before getFactory, because the factory it returns supplies the alias
		// registered below.
		TPSPollingDB.init(name, "root", "", JdbcManager.DBTYPE.mysql, DRIVER, url);
		PsPollingFactory result = TPSPollingDB.getFactory();
		// TPSPollingDB is set up once a JVM: should another test have set it up first, its alias
		// now names this database.
		DataSourceManager.addJdbc(new JdbcManager(result.DB_ALIAS, "TPS", JdbcManager.DBTYPE.mysql, DRIVER, url, "root", "", -1, false));
		return result;
	}

	public void drop() throws Exception {
		try(Connection c = DriverManager.getConnection(SERVER, "root", ""); Statement s = c.createStatement()) {
			s.execute("DROP DATABASE " + name);
		}
	}

	/** The config lines (pollingsystem.db.*) that name this database. */
	public List<String> configLines() {
		return List.of("pollingsystem.db.name=" + name, "pollingsystem.db.type=mysql", "pollingsystem.db.driver=" + DRIVER,
				"pollingsystem.db.address=" + url, "pollingsystem.db.username=root", "pollingsystem.db.password=");
	}

	/** The rows that the query gives, each as its columns joined with '|'. */
	public List<String> rows(String sql, Object... params) throws Exception {
		List<String> result = new ArrayList<>();
		try(Connection c = DriverManager.getConnection(url, "root", ""); PreparedStatement s = c.prepareStatement(sql)) {
			// JDBC parameters are 1-based, hence i + 1. The number of params must match the number
			// of ? placeholders.
			for(int i = 0; i < params.length; i++)
				s.setObject(i + 1, params[i]);
			try(ResultSet rs = s.executeQuery()) {
				while(rs.next()) {
					List<String> columns = new ArrayList<>();
					// Columns are also 1-based. A SQL NULL becomes the text "null", since
					// String.join writes a null element that way.
					for(int i = 1; i <= rs.getMetaData().getColumnCount(); i++)
						columns.add(rs.getString(i));
					result.add(String.join("|", columns));
				}
			}
		}
		return result;
	}

	/** Runs an insert or update. */
	public void update(String sql, Object... params) throws Exception {
		try(Connection c = DriverManager.getConnection(url, "root", ""); PreparedStatement s = c.prepareStatement(sql)) {
			for(int i = 0; i < params.length; i++)
				s.setObject(i + 1, params[i]);
			// The row count is dropped, so an update that matches no row still passes without
			// error.
			s.executeUpdate();
		}
	}
}
