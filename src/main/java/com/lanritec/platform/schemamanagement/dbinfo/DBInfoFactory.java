/*
 * Supplies the database info map used to look up details for each database.
 */
package com.lanritec.platform.schemamanagement.dbinfo;

import com.lanritec.platform.schemageneration.dbinfo.DBInfoMap;

public interface DBInfoFactory {
    String VERSION = "$Id:$";

    DBInfoMap getDBInfoMap();
}
