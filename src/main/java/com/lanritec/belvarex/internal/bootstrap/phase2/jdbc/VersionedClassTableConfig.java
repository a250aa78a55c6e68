/*
 * Describes one read-only, versioned class table and creates its reader. The constructor checks
 * the codeset versions and optional patch dates and copies them into maps keyed by lower-cased
 * codeset name, parsing each date into a Timestamp. createReader passes both maps, together with
 * the table and schema names, to a VersionedJdbcJarReader. isWriteable returns false, so a handler
 * given this config never calls createWriter, which throws.
 */
package com.lanritec.belvarex.internal.bootstrap.phase2.jdbc;

import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.sql.DataSource;

public class VersionedClassTableConfig implements ClassTableConfig {
    
    private static final String VERSION = "$Id: VersionedClassTableConfig.java 50982 2013-04-04 21:04:25Z RobinHale $";
    private final Map mCodesetVersions;
    private final String mTableName;
    private final Map mPatches;
    private final String mSchemaName;

    public VersionedClassTableConfig(String aSchemaName, String aTableName, Map aCodesetVersions, Map aCodesetPatches) {
        if (aTableName == null || aTableName.length() == 0) throw new IllegalArgumentException("Table name cannot be null or empty");

        // At least one codeset version is required; the schema name is not checked and may be
        // null.
        if (aCodesetVersions == null || aCodesetVersions.size() == 0) throw new IllegalArgumentException("Versioned table configurations must specify at least one codeset version");

        mCodesetVersions = new HashMap(aCodesetVersions.size());
        Map.Entry entry;
        String key;
        String val;

        for(Iterator it = aCodesetVersions.entrySet().iterator() ; it.hasNext(); ){
            entry = (Map.Entry)it.next();
            key = (String) entry.getKey();
            val = (String) entry.getValue();

            if ((key == null) || (key.length() == 0)) throw new IllegalArgumentException("Invalid entry in map of codeset versions; codeset names cannot be null or zero length");
            if ((val == null) || (val.length() == 0)) throw new IllegalArgumentException("Invalid entry in map of codeset versions; codeset versions cannot be null or zero length");
            // Lower-casing makes names that differ only in case collapse into one entry, and the
            // last one iterated wins.
            this.mCodesetVersions.put(key.toLowerCase(),val);
        }

        if (aCodesetPatches!=null){
            Timestamp patchDate = null;
            // The pattern puts a dot between hour and minute and ends with a zone; a value it
            // cannot parse becomes an IllegalArgumentException quoting the expected format.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH.mm zz");
            
            mPatches = new HashMap(aCodesetPatches.size());

            for(Iterator it = aCodesetPatches.entrySet().iterator() ; it.hasNext(); ){
                entry = (Map.Entry)it.next();
                key = (String) entry.getKey();
                val = (String) entry.getValue();

                if ((key == null) || (key.length() == 0)) throw new IllegalArgumentException("Invalid entry in map of patch dates; codeset names cannot be null or zero length");
                if ((val == null) || (val.length() == 0)) throw new IllegalArgumentException("Invalid entry in map of patch dates; patch dates cannot be null or zero length");

                // A patch date is accepted only for a codeset that has a version, matched
                // case-insensitively through the lower-cased keys.
                if (!mCodesetVersions.containsKey(key.toLowerCase())) throw new IllegalArgumentException("Invalid entry in map of patch dates; " + "A patch date was provided for the codeset '" + key + "', but a codeset version was not specified.");

                try {
                    patchDate = new Timestamp(sdf.parse(val).getTime());
                } catch (ParseException pex){
                    throw new IllegalArgumentException("Invalid entry in map of patch dates; Date is not formatted correctly " + "'" + val + "'. Use the format " + "yyyy-MM-dd HH.mm zz");
                }
                mPatches.put(key.toLowerCase(),patchDate);
            }
        }
        else {
            // With no patches the map stays null, and getPatchDateConfiguration then returns null.
            mPatches = null;
        }

        mTableName = aTableName;
        mSchemaName = aSchemaName;
    }


    public JdbcJarReader createReader(DataSource aDataSource, PegaJdbcURLHandler aHandler) {
        return new VersionedJdbcJarReader(aDataSource, aHandler, mSchemaName, mTableName, mCodesetVersions, mPatches);
    }

    public JdbcJarWriter createWriter(DataSource aDataSource, int aCompressOption) {
        throw new IllegalStateException("Versioned tables do not currently support writing at run-time.");
    }

    public String getTableName() {
        return mTableName;
    }

    public boolean isWriteable() {
        return false;
    }

    public Map getCodeSetConfiguration(){
        return mCodesetVersions;
    }
    
    public Map getPatchDateConfiguration(){
        return mPatches;
    }
    
}
