/*
 * Static helpers that classify native SQL content by statement kind, map JDBC column type codes to
 * property types, and record which class each table prefix in the query refers to. The prefix map
 * is filled on the content object itself, and a blank base prefix is defaulted along the way.
 */
package com.lanritec.belvarex.data.internal.sqlapi.resolve;

import com.lanritec.belvarex.data.external.rd.model.Join;
import com.lanritec.belvarex.data.external.rd.model.SubReport;
import com.lanritec.belvarex.data.external.sqlapi.model.NativeSQLContent;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.database.sqlgen.constants.PropertyType;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.sql.Types;

public class NativeSQLResolverUtils {
    /**
     * The SCCS identity of this code.
     */
    private static final String VERSION = ModuleVersion.register("$Id: NativeSQLResolverUtils.java 206579 2016-08-03 09:17:22Z DevUserB $");
    private static final LogHelper oLog = new LogHelper(NativeSQLResolverUtils.class);
    
    /**
     * True only when none of the five write flags is set, so a DELETE is not treated as a select.
     */
    public static boolean isSelectQuery(NativeSQLContent content) {
        return (!content.isUpdateStatement() && !content.isInsertWithValues() && !content.getBasicInfo().isInsertWithSelect() && 
                !content.isMergeWithValue() && !content.isDeleteFromWhere());
    }
    
    public static boolean isUpdateQuery(NativeSQLContent content) {
        // DELETE is deliberately not counted here and is checked by isDeleteQuery. A delete
        // therefore counts as neither a select nor an update.
        return (content.isUpdateStatement() || content.isInsertWithValues() || content.getBasicInfo().isInsertWithSelect() || content.isMergeWithValue());
    }
    
    public static boolean isDeleteQuery(NativeSQLContent content) {
        return content.isDeleteFromWhere();
    }
    
    static void populatePrefixToClassNameMap(NativeSQLContent content) {
        String basePrefix = content.getBasicInfo().getBaseTablePrefix();
        if (StringUtils.isBlank(basePrefix)) {
            // A blank base prefix is replaced by UD and written back, so later resolution sees the
            // same prefix the map uses.
            basePrefix = "UD";
            content.getBasicInfo().setBaseTablePrefix(basePrefix);
        }
        content.getPrefixToClassMap().put(basePrefix,content.getBasicInfo().getClassName() );
        // Later puts overwrite earlier ones. A join, subreport or with-query that reuses a prefix
        // replaces the base class, and with-queries, added last, override everything else.
        for (Join j: content.getJoins()) {
            content.getPrefixToClassMap().put(j.getPrefix(), j.getClassName());
        }
        for (SubReport sr : content.getSubreports()) {
            content.getPrefixToClassMap().put(sr.getPrefix(),sr.getClassName());
        }
        for (SubReport sr : content.getWithqueries()) {
            content.getPrefixToClassMap().put(sr.getPrefix(),sr.getClassName());
        }
    }
    
    static boolean isSelectAllFromSource(NativeSQLContent content) {
        // True when the query lists no plain, aggregate or group fields.
        return (content.getListFields().isEmpty() && content.getAggregateFields().isEmpty() && content.getGroupFields().isEmpty());
    }

    // Maps a java.sql.Types code to a property type; null for unmapped types.
    static PropertyType getPropertyType(int type) {
        // BIT yields TEXT, and only BOOLEAN yields TRUEFALSE. For example, Types.NUMERIC gives
        // INTEGER, while Types.TIME, which has no case, gives null.
        switch (type) {
            case Types.BIT:
            case Types.LONGVARCHAR:
            case Types.CHAR:
            case Types.VARCHAR:
                return PropertyType.TEXT;
            
            case Types.TINYINT:
            case Types.BIGINT:
            case Types.NUMERIC:
            case Types.INTEGER:
            case Types.SMALLINT:
                return PropertyType.INTEGER;
            
            case Types.DECIMAL:
            case Types.FLOAT:
            case Types.REAL:
                return PropertyType.DECIMAL;
            
            case Types.DOUBLE:
                return PropertyType.DOUBLE;
            
            case Types.BOOLEAN:
                 return PropertyType.TRUEFALSE;
           
            case Types.DATE:
            case Types.TIMESTAMP:
                return PropertyType.DATETIME;
                
            default: return null;
            
        }
    }

    static NativeSQLContent getSubQueryForPrefix(String aPrefix, NativeSQLContent content) {
        // Only subreports are searched, not with-queries. The first matching prefix wins, and the
        // content is cast to NativeSQLContent.
        for (SubReport sr: content.getSubreports()) {
            if (sr.getPrefix().equals(aPrefix)) {
                return (NativeSQLContent) sr.getContent();
            }
        }
        // Null means no subreport uses the prefix.
        return null;
    }
    
}
