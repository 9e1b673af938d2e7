/*
 * Stand-in for the com.vaultagemedia.apputils.jdbc library, which no registry serves: a named pool
 * of JDBC connections opened through the driver that the config names.
 */
package com.vaultagemedia.apputils.jdbc;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayDeque;
import java.util.Deque;

/**
 * One database under one alias. Connections are opened when none is idle and kept for reuse once
 * released; the pool has no upper bound. Register it with DataSourceManager.addJdbc.
 */
public class JdbcManager {

	/** The database's SQL dialect; mysql covers MariaDB too. */
	public enum DBTYPE {
		mysql
	}

	/** Seconds allowed to check that an idle connection still works before it is handed out. */
	private static final int VALID_CHECK_SECONDS = 5;

	final String alias;
	/** Seconds a statement may run before the driver cancels it; 0 or less for no limit. */
	final int timeout;
	private final String url;
	private final String user;
	private final String password;
	private final Deque<Connection> idle = new ArrayDeque<>();

	/**
	 * Loads driverClass. appName, type and the last flag are accepted as the callers give them and
	 * change nothing here (the only caller passes false for the flag).
	 */
	public JdbcManager(String alias, String appName, DBTYPE type, String driverClass, String url,
			String user, String password, int timeout, boolean flag) throws ClassNotFoundException {
		Class.forName(driverClass);
		this.alias = alias;
		this.url = url;
		this.user = user;
		this.password = password;
		this.timeout = timeout;
	}

	/** An idle connection that still works, or else a new one. */
	PooledConnection take() throws SQLException {
		Connection c;
		while ((c = poll()) != null) {
			if (c.isValid(VALID_CHECK_SECONDS)) return new PooledConnection(this, c);
			close(c);
		}
		return new PooledConnection(this, DriverManager.getConnection(url, user, password));
	}

	/**
	 * Rolls back what was left uncommitted, restores autocommit and keeps the connection for reuse.
	 * A connection that fails this is closed instead.
	 */
	void giveBack(Connection c) {
		try {
			if (!c.getAutoCommit()) {
				c.rollback();
				c.setAutoCommit(true);
			}
		} catch (SQLException e) {
			close(c);
			return;
		}
		synchronized (idle) {
			idle.push(c);
		}
	}

	private Connection poll() {
		synchronized (idle) {
			return idle.poll();
		}
	}

	private static void close(Connection c) {
		try {
			c.close();
		} catch (SQLException e) {
			// it is dropped either way
		}
	}
}
