/*
 * Bundles one set of schema differences: added and dropped tables as sets, added and dropped
 * columns keyed by table, and index changes as a list. Each getter has a setter taking the same
 * type, so the bundle can be filled in and read back through this interface alone.
 */
package com.lanritec.belvarex.priv.database;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.database.DatabaseTable;

import java.util.List;
import java.util.Map;
import java.util.Set;

public interface IAllSchemaChanges {
    public static final String COPYRIGHT = "Copyright (c) 2010  Example Corp."; //$NON-NLS-1$

    public static final String VERSION = ModuleVersion.register("$Id: IAllSchemaChanges.java 0 2019-10-10 14:59:42Z - $"); //$NON-NLS-1$

    public Set<DatabaseTable> getDroppedTables();

    public Set<DatabaseTable> getAddedTables();

    /**
     * Column names are plain strings here, not Column objects.
     */
    public Map<DatabaseTable, Set<String>> getAddedColumns();

    public Map<DatabaseTable, Set<String>> getDroppedColumns();

    public List<IIndexChanges> getIndexChanges();

    public void setDroppedTables( Set<DatabaseTable> aNodeList );

    public void setAddedTables( Set<DatabaseTable> aNodeList );

    public void setAddedColumns( Map<DatabaseTable, Set<String>> aNodeList );

    public void setDroppedColumns( Map<DatabaseTable, Set<String>> aNodeList );

    public void setIndexChanges( List<IIndexChanges> aIndexList );
}
