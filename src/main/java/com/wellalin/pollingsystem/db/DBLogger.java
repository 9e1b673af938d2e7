/*
 * Writes polling log events to the database, feeding each returned batch id into the next call so
 * later events join that session batch; it starts at -1.
 */
package com.wellalin.pollingsystem.db;

import com.wellalin.pollingsystem.PollingLogFileEvent;
import com.wellalin.pollingsystem.TPSExternalLogFile;

public class DBLogger implements TPSExternalLogFile {
  private int sessionBatchID = -1;
  @Override
  public void init(Object other) throws Exception {
    
  }

  @Override
  public void log(String client_id,PollingLogFileEvent event){
    try{
      sessionBatchID = TPSPollingDB.getFactory().psEvents.logEvent(client_id,sessionBatchID, event);
    }catch(Exception e){
      e.printStackTrace();
    }
  }
}
