/*
 * Defines a source of staged DL files, read from the given database and returned as a
 * FluentIterable for chained filtering or transforming.
 */
package com.lanritec.belvarex.updatemanager.install;

import com.google.common.collect.FluentIterable;
import com.lanritec.belvarex.pub.database.Database;
import com.lanritec.belvarex.pub.database.DatabaseException;

public interface StagedDLGenerator {

    public static final String VERSION = "$Id: $";
    
    /**
     * @return a FluentIterable of staged IDLFiles
     * @throws DatabaseException 
     */
    public abstract FluentIterable<IDLFile> getStagedDLFiles(Database db) throws DatabaseException;

}
