/*
 * Read-only view of one repository entry: its directory flag, name, path, size and last
 * modification time.
 */
package com.lanritec.platform.integrationengine.repository;

import java.util.Date;

public interface File {
    boolean isDirectory();

    String getName();
    
    String getPath();

    long length();

    Date lastModified();
}
