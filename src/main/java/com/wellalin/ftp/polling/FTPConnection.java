/*
 * Remote FTP operations: change directory, fetch into a local file, remove, and list a path into
 * entries.
 */
package com.wellalin.ftp.polling;

import java.io.File;
import java.util.List;

public interface FTPConnection
{
    public void cd( String param ) throws Exception;
    public void get( String param, File dest ) throws Exception;
    public void rm( String param ) throws Exception;
    public List<LSTrafficLoggerMessage> ls( String param ) throws Exception;
}
