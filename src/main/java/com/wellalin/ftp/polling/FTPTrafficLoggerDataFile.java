/*
 * One remote file found by listFiles. It wraps the listing entry with the root it was found under,
 * the parent directory's offset from that root and an optional station-id directory. The remote
 * download path is rebuilt from root, offset and name, while the local offset puts the station
 * directory in front. First date and record count are reported as 0 and the file type as null.
 */
package com.wellalin.ftp.polling;

import com.wellalin.pollingsystem.TrafficLoggerDataFile;

public class FTPTrafficLoggerDataFile implements TrafficLoggerDataFile
{
    private final String root;
    private final String dsOffsetFromRoot;
    private final LSTrafficLoggerMessage f;
    private final String ofssetFromDS;

    public FTPTrafficLoggerDataFile(String root, String dsOffsetFromRoot, String ofssetFromDS, LSTrafficLoggerMessage f)
    { this.root = root; this.f = f; this.dsOffsetFromRoot = dsOffsetFromRoot; this.ofssetFromDS = ofssetFromDS; }

    @Override
    public String getName()
    { return f.getName(); }
    
    @Override
    public long getFirstDate()
    { return 0; }

    @Override
    public long size()
    { return f.size(); }

    @Override
    public int numberOfRecords()
    { return 0; }

    @Override
    public String getFileType()
    { return null; }

    @Override
    public int numberOfLandedFiles()
    { return 1; }

    public long getModifyDate()
    { return f.getModifyDate(); }
    
    public String getRoot()
    { return root; }

    public boolean isDir()
    { return f.isDir(); }

    /**
     * A non-null station id is wrapped in slashes and placed before the listing offset; with null,
     * only the listing offset is returned.
     */
    public String getOffsetFromRoot()
    { return (ofssetFromDS != null ? "/" + ofssetFromDS + "/" : "") + dsOffsetFromRoot; }

    /**
     * A slash follows root only when root lacks one; the offset and the name are then appended
     * directly.
     */
    public String getFullPathToRemoteFile()
    {
        StringBuilder sb = new StringBuilder();
        sb.append(root);
        if (root.endsWith("/") == false)
            sb.append('/');
        sb.append(dsOffsetFromRoot);
        sb.append(f.getName());
        return sb.toString();
    }
}
