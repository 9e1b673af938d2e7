/*
 * Stand-in for the com.vaultagemedia.apputils.jdbc library, which no registry serves: a connection
 * taken from a JdbcManager pool, with the helpers the callers bind values through.
 */
package com.vaultagemedia.apputils.jdbc;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Date;
import java.util.Properties;

/**
 * One pooled connection, held by one caller until released.
 */
public class PooledConnection {

	private final JdbcManager pool;
	private Connection conn;

	PooledConnection(JdbcManager pool, Connection conn) {
		this.pool = pool;
		this.conn = conn;
	}

	/** The underlying connection, e.g. to turn autocommit off; released() restores it. */
	public Connection getConnection() {
		return conn;
	}

	public PreparedStatement prepareStatement(String sql) throws SQLException {
		PreparedStatement result = conn.prepareStatement(sql);
		if (pool.timeout > 0) result.setQueryTimeout(pool.timeout);
		return result;
	}

	/**
	 * The same as prepareStatement: the callers run plain INSERT and DELETE through it, which the
	 * MariaDB driver does not take as a call.
	 */
	public PreparedStatement prepareCall(String sql) throws SQLException {
		return prepareStatement(sql);
	}

	/**
	 * Advances the MariaDB sequence of that name (made with CREATE SEQUENCE) step times and
	 * returns the last value taken, so a step of 1 gives the next value. A rollback does not give
	 * values back.
	 */
	public long GEN_ID(String sequenceName, int step) throws SQLException {
		long result = 0;
		try (Statement s = conn.createStatement()) {
			for (int i = 0; i < step; i++) {
				try (ResultSet rs = s.executeQuery("SELECT NEXTVAL(" + sequenceName + ")")) {
					rs.next();
					result = rs.getLong(1);
				}
			}
		}
		return result;
	}

	/** Binds the date with its time of day (a TIMESTAMP); null binds NULL. */
	public void setDate(PreparedStatement ps, int parameterIndex, Date date) throws SQLException {
		ps.setTimestamp(parameterIndex, date == null ? null : new Timestamp(date.getTime()));
	}

	/** Binds the ms since 1970 as a TIMESTAMP. */
	public void setDate(PreparedStatement ps, int parameterIndex, long date) throws SQLException {
		ps.setTimestamp(parameterIndex, new Timestamp(date));
	}

	/** Binds the bytes of Properties.store, which Properties.load reads back. */
	public void setBlob(PreparedStatement ps, int parameterIndex, Properties props) throws SQLException, IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		props.store(bytes, null);
		ps.setBytes(parameterIndex, bytes.toByteArray());
	}

	public void commit() throws SQLException {
		conn.commit();
	}

	public void rollback() throws SQLException {
		conn.rollback();
	}

	/**
	 * Gives the connection back to its pool: work left uncommitted is rolled back and autocommit
	 * is turned on again. A second call does nothing.
	 */
	public void released() {
		if (conn == null) return;
		pool.giveBack(conn);
		conn = null;
	}
}
