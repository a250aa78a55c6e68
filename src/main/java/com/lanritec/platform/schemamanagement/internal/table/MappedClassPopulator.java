/*
 * Finds every class name whose data is stored in a given table of a given database. It queries the
 * stored table mappings over a raw JDBC connection for classes mapped to that table name. For each
 * class that has a definition, it adds the class, its ancestors, and those descendants mapped to
 * the same table and database. Any failure is logged at debug level and is not rethrown.
 */
package com.lanritec.platform.schemamanagement.internal.table;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.database.ClassDefinition;
import com.lanritec.belvarex.pub.database.Database;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.platform.schemageneration.dbinfo.DBInfo;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.function.Supplier;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MappedClassPopulator {

    private static final String VERSION = ModuleVersion.register("$Id:$");
    private static final Logger slf4jLog = LoggerFactory.getLogger(MappedClassPopulator.class);

    private final Database db;
    private final Supplier<PRThread> threadSupplier;

    @Inject
    public MappedClassPopulator(Database db, Supplier<PRThread> threadSupplier) {
        this.db = db;
        this.threadSupplier = threadSupplier;
    }

    /**
     * The physical table holding the mappings is taken from the table-mapping class definition, so
     * the query follows wherever that class is stored. The table name is compared upper-cased on
     * both sides, while the database name must match exactly. Mapped classes without a class
     * definition are skipped. Because any exception is caught, the returned set may be partial or
     * empty.
     */
    public Set<String> getClassesMappedToTable(final String tableName, final DBInfo info) {
        final Set<String> allClassesForTable = new HashSet<>();
        info.doWithRawJDBCConnection(conn -> {
            try {
                String baseTable = db.getClassDef("Data-Admin-DB-Table").getTable().getFullyQualifiedTableName();
                String query = "select pyClassName from " + baseTable + " where pxObjClass = 'Data-Admin-DB-Table' and UPPER(pyTableName) = ? and pyDatabaseName = ?";
                try (PreparedStatement stmt = conn.prepareStatement(query)) {
                    stmt.setString(1, tableName.toUpperCase());
                    stmt.setString(2, info.getName());
                    try (ResultSet rs = stmt.executeQuery()) {
                        while (rs.next()) {
                            String className = rs.getString(1);
                            ClassDefinition tableClassDef = db.getClassDef(className);
                            if (tableClassDef != null) {
                                addClassAndAllRelativesToSet(tableName, allClassesForTable, tableClassDef, info.getName());
                            }
                        }
                    }
                }
            } catch (Exception e) {
                slf4jLog.debug("Unable to determine the classes that are mapped to {}", tableName, e);
            }
        });
        return allClassesForTable;
    }

    /**
     * The mapped class and all of its ancestors are always added. A descendant counts only when
     * its table name matches tableName ignoring case and its database equals dbName exactly, and
     * then its ancestors are added too. The set drops the duplicates that shared ancestors
     * produce.
     */
    private void addClassAndAllRelativesToSet(String tableName, Set<String> allClassesForTable, ClassDefinition tableClassDef, String dbName) throws DatabaseException {
        allClassesForTable.add(tableClassDef.getName());
        addAllAncestors(allClassesForTable, tableClassDef);

        Iterator<ClassDefinition> descendantIter = tableClassDef.getDescendantIter();
        while (descendantIter.hasNext()) {
            ClassDefinition descendantDef = descendantIter.next();
            // descendants mapped to the same table in the same database are included
            if (descendantDef.getTableName(threadSupplier.get().getPublicAPI()).equalsIgnoreCase(tableName) && descendantDef.getDatabase().equals(dbName)) {
                allClassesForTable.add(descendantDef.getName());
                addAllAncestors(allClassesForTable, descendantDef);
            }
        }
    }

    /**
     * Adds only the ancestors' names; the class itself is added by the caller.
     */
    private void addAllAncestors(Set<String> allClassesForTable, ClassDefinition tableClassDef) {
        Iterator<ClassDefinition> ancestorIter = tableClassDef.getAncestorIter();
        while (ancestorIter.hasNext()) {
            ClassDefinition ancestorDef = ancestorIter.next();
            allClassesForTable.add(ancestorDef.getName());
        }
    }
}
