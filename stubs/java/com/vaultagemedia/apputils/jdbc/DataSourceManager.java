/*
 * Stand-in for the com.vaultagemedia.apputils.jdbc library, which no registry serves: the registry
 * of connection pools by alias.
 */
package com.vaultagemedia.apputils.jdbc;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Pools by alias. Every connection taken with get goes back with release (or
 * PooledConnection.released).
 */
public class DataSourceManager {

	private static final Map<String, JdbcManager> pools = new ConcurrentHashMap<>();

	/** Registers the pool under its alias, in place of any pool of that alias. */
	public static void addJdbc(JdbcManager jdbc) {
		pools.put(jdbc.alias, jdbc);
	}

	/** A connection, with autocommit on, from the pool of that alias; caller is who asks. */
	public static PooledConnection get(Object caller, String alias) throws SQLException {
		JdbcManager jdbc = pools.get(alias);
		if (jdbc == null) throw new SQLException("No connection pool named " + alias);
		return jdbc.take();
	}

	/**
	 * Closes the result set and the statement and gives the connection back to its pool. Any of
	 * them may be null; nothing is thrown.
	 */
	public static void release(PooledConnection pc, Statement s, ResultSet rs) {
		close(rs);
		close(s);
		if (pc != null) pc.released();
	}

	private static void close(AutoCloseable c) {
		if (c == null) return;
		try {
			c.close();
		} catch (Exception e) {
			// nothing left to do with it
		}
	}
}
