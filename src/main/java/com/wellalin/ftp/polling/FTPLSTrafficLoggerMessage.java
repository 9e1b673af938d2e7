/*
 * FTP listing request whose parameter is the path to list. The reply's entries sit in an internal
 * list that setResponse replaces wholesale, and callers walk it by index from 0 to size() - 1.
 */
package com.wellalin.ftp.polling;

import java.util.ArrayList;
import java.util.List;

public class FTPLSTrafficLoggerMessage extends FTPTrafficLoggerMessage
{
    private final ArrayList<LSTrafficLoggerMessage> lsResult = new ArrayList<LSTrafficLoggerMessage>();
    public FTPLSTrafficLoggerMessage(String param) 
    { super( param ); }

    /**
     * Entries are copied in, so later changes to the caller's list do not alter this result.
     */
    public void setResponse( List<LSTrafficLoggerMessage> f )
    { lsResult.clear(); lsResult.addAll(f); }
    
    public int size()
    { return lsResult.size(); }
    
    public LSTrafficLoggerMessage getFile(int idx)
    { return lsResult.get(idx); }
}
