/*
 * Registers a JDBC connection under the alias and builds the shared PsPollingFactory once; later
 * init calls return early and keep the first configuration.
 */
package com.wellalin.pollingsystem.db;

import com.vaultagemedia.apputils.jdbc.DataSourceManager;
import com.vaultagemedia.apputils.jdbc.JdbcManager;

public class TPSPollingDB
{
	private static PsPollingFactory ps;

	public static void init(String dbAlias,String user,String password,JdbcManager.DBTYPE type,String driver,String url)throws Exception
	{
		if (ps!=null) return;

		int timeout=-1;
		JdbcManager jdbc=new JdbcManager(dbAlias,"TPS",type,
			driver,url,
			user, password,
			timeout,false);
		DataSourceManager.addJdbc(jdbc);
		// The factory selects its SQL command set from this flag.
		boolean USE_MYSQL=(type==JdbcManager.DBTYPE.mysql);
		ps=new PsPollingFactory();
		ps.init(dbAlias,USE_MYSQL);
	}

	public static PsPollingFactory getFactory()
	{
		// Returns null until init has been called.
		return ps;
	}
}
