/*
 * Answers the detector's questions with queries through the thread's database. Each query builds a
 * fresh list page: its properties are the bound parameters, written {.name} in the SQL, and its
 * result rows are read with PXResultsIterator. Database errors are logged and treated as no rows,
 * so lookups fall back to empty or default results rather than failing the detection.
 */
package com.lanritec.belvarex.deploy.internal.postimport;

import com.lanritec.belvarex.data.external.clipboard.ClipboardPageFactory;
import com.lanritec.belvarex.deploy.internal.util.PXResultsIterator;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.database.ClassDefinition;
import com.lanritec.belvarex.pub.database.Database;
import com.lanritec.belvarex.pub.database.DatabaseException;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

/**
 * The detector's data from the engine database: the classes mapped to a table (their
 * Data-Admin-DB-Table instances), the defined name of a property (its Rule-Obj-Property), and how
 * the tables of classes store them (with or without the stream column).
 */
public class ScalarPropertyOptimizationDetectorDataModelImpl implements ScalarPropertyOptimizationDetectorDataModel
{
    private static final String VERSION = ModuleVersion.register("$Id:$");
    private static final LogHelper oLog = new LogHelper(ScalarPropertyOptimizationDetectorDataModelImpl.class);

    private final PRThread mThread;

    public ScalarPropertyOptimizationDetectorDataModelImpl(PRThread aThread)
    {
        mThread = aThread;
    }

    private ClipboardPage newQuery()
    {
        // A new page for each query, so the parameters and results of one query never mix with
        // another's.
        ClipboardPage query = ClipboardPageFactory.acquire();
        query.putString("pxObjClass", "Code-Pega-List");
        query.putString("pyMaxRecords", "0");
        return query;
    }

    /** The classes mapped to the table (in the owner when given); the class given when none is stored. */
    @Override
    public List<String> getPegaClassesInTable(String tableOwner, String tableName, String stringClassName)
    {
        List<String> classes = new ArrayList<String>();
        ClipboardPage query = newQuery();
        query.putString("pyTableName", tableName);
        // Table name and owner both match regardless of case.
        StringBuilder sql = new StringBuilder("SELECT pyClassName AS \"pyClassName\" FROM {Class:Data-Admin-DB-Table}"
                + " WHERE UPPER(pyTableName) = UPPER({.pyTableName})");
        // A null or empty owner matches the table in any owner.
        if (tableOwner != null && tableOwner.length() > 0)
        {
            query.putString("pyTableOwner", tableOwner);
            sql.append(" AND UPPER(pyTableOwner) = UPPER({.pyTableOwner})");
        }
        try
        {
            mThread.getDatabase().executeRDB(sql.toString(), query);
            PXResultsIterator results = new PXResultsIterator(query);
            while (results.hasNext())
                classes.add(results.next().getString("pyClassName"));
        }
        catch (DatabaseException e)
        {
            oLog.error("Unable to list the classes of table " + tableName, e);
        }
        // Also reached after a database error, which leaves the list empty.
        if (classes.isEmpty() && stringClassName != null)
            classes.add(stringClassName);
        return classes;
    }

    @Override
    public Optional<String> getPropertyCasingFromPegaClass(String stringClassName, String propertyName)
    {
        ClipboardPage query = newQuery();
        query.putString("pyClassName", stringClassName);
        query.putString("pyPropertyName", propertyName);
        try
        {
            // The class must match exactly, while the property name matches in any case. The
            // stored casing from the first row is returned, e.g. a column PYLABEL may yield
            // pyLabel.
            mThread.getDatabase().executeRDB("SELECT pyPropertyName AS \"pyPropertyName\" FROM {Class:Rule-Obj-Property}"
                    + " WHERE pyClassName = {.pyClassName} AND UPPER(pyPropertyName) = UPPER({.pyPropertyName})", query);
            PXResultsIterator results = new PXResultsIterator(query);
            return results.hasNext() ? Optional.of(results.next().getString("pyPropertyName")) : Optional.empty();
        }
        catch (DatabaseException e)
        {
            oLog.error("Unable to look up property " + propertyName + " of " + stringClassName, e);
            return Optional.empty();
        }
    }

    @Override
    public ClassStorageType getPegaClassStorageType(List<String> pegaClasses)
    {
        Database db = mThread.getDatabase();
        int stream = 0;
        int columns = 0;
        for (String className : pegaClasses)
        {
            // A class with no definition, with no table, or whose table can't be read counts
            // toward columns.
            ClassDefinition classDef = db.getClassDef(className);
            try
            {
                if (classDef != null && classDef.getTable() != null && classDef.getTable().hasStream())
                    stream++;
                else
                    columns++;
            }
            catch (DatabaseException e)
            {
                oLog.error("Unable to read the table of " + className, e);
                columns++;
            }
        }
        // Example: two stream classes and one column class give MIXED; an empty list gives STREAM,
        // since both counts are 0.
        return columns == 0 ? ClassStorageType.STREAM : stream == 0 ? ClassStorageType.COLUMNS : ClassStorageType.MIXED;
    }

    @Override
    public boolean hasStreamColumn(String tableName)
    {
        // Looks up the table in any owner with no fallback class, so an unmapped table counts as
        // STREAM and therefore as having a stream column.
        return getPegaClassStorageType(getPegaClassesInTable(null, tableName, null)) != ClassStorageType.COLUMNS;
    }
}
