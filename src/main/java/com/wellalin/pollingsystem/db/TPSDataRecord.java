/*
 * Base for serializable records that are keyed by a long primary key and carry a client ID.
 */
package com.wellalin.pollingsystem.db;

import java.io.Serializable;

public abstract class TPSDataRecord implements Serializable
{
	private static final long serialVersionUID=1L;
	public abstract long getPrimaryKey();

	public String client_id;
}
