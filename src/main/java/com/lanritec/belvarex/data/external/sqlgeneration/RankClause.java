/*
 * Declares a rank clause for select queries: a row count kept as a string, a partition type, and
 * rendering to SQL for a given dialect.
 */
package com.lanritec.belvarex.data.external.sqlgeneration;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.List;

public interface RankClause {
    
    public final static String VERSION = ModuleVersion
            .register("$Id: RankClause.java 55653 2013-05-16 09:08:26Z DevEcho $");
    
    
    public String getNumRows();
    
    public SQLConstants.PARTITION_TYPE getPartitionType();
    
    public void setNumRows(String numRows);
    
    /**
     * The field list comes from the caller on each call, since the interface has no setter for
     * fields.
     */
    public String toString(SQLConstants.DIALECT aDialect, List<FieldInfo> partOfFieldList);

}
