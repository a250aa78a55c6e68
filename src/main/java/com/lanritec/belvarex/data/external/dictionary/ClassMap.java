/*
 * Declares the engine's class map contract: lookups of class definitions by name or by name and
 * tenant hash, walks up and down the inheritance tree, the mapping of classes to database tables
 * and SQL, and the notices that keep the map current when schemas, class rules or configuration
 * instances change. The lookups return EngineClassDefinition.I values, and callers hand these back
 * to getBaseClass, getClassGroupClass and isClassBetter. init reads the map once, reInit reads it
 * again, and isInitialized and isLoaded report that state. While a ConfigInstanceChangeProxy is
 * set, configuration changes are gathered by it; clearConfigInstanceChangeProxy removes it and
 * applies what it gathered.
 */
package com.lanritec.belvarex.data.external.dictionary;

import com.lanritec.belvarex.data.external.access.ClassSQL;
import com.lanritec.belvarex.data.external.access.EngineDatabase;
import com.lanritec.belvarex.data.external.access.EngineDatabaseTable;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.InvalidConfigurationException;
import com.lanritec.belvarex.pub.database.BadClassDefinitionException;
import com.lanritec.belvarex.pub.database.ClassDefinition;
import com.lanritec.belvarex.pub.database.ConfigurationException;
import com.lanritec.belvarex.pub.database.DatabaseTable;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;
import com.lanritec.belvarex.pub.database.DatabaseException;

import java.io.PrintWriter;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;

/**
 * The map of all class definitions of the system, keyed by class name (and tenant), with the
 * inheritance walks over them; ClassMapImpl implements it.
 */
public interface ClassMap
{
    boolean isInitialized();

    boolean isLoaded();

    void shutdown();

    /**
     * Declares BadClassDefinitionException, while the getDefOrNull forms declare no checked
     * exception, so a caller picks between handling the exception and testing the result.
     */
    EngineClassDefinition.I getDef(String aClassName) throws BadClassDefinitionException;

    EngineClassDefinition.I getDefOrNull(String aClassName);

    /**
     * The tenant hash selects among definitions that share a class name, since the map is keyed by
     * class name and tenant.
     */
    EngineClassDefinition.I getDefOrNull(String aClassName, String aTenantHash);

    Set getClassNames();

    void accept(ClassDefinitionVisitor aVisitor);

    ClassDefinition getBaseClass(EngineClassDefinition.I aClass) throws BadClassDefinitionException;

    ClassDefinition getClassGroupClass(EngineClassDefinition.I aClass) throws BadClassDefinitionException;

    ClassDefinition getFirstRealPatternAncestor(String aClassName);

    /**
     * The possible ancestor comes first and the possible descendant second, in both this test and
     * getRelationshipDistance; swapping the arguments asks the reverse question.
     */
    boolean isAncestorOf(String aPossibleAncestorName, String aPossibleDescendantName) throws BadClassDefinitionException;

    int getRelationshipDistance(String aPossibleAncestorName, String aPossibleDescendantName);

    boolean isClassBetter(EngineClassDefinition.I aRefClass, ClassDefinition aClass1, ClassDefinition aClass2);

    /**
     * Each iterator method takes the class in two arguments, aClassName and aUCClassName, and
     * returns a raw Iterator whose element type the signature leaves open.
     */
    Iterator getAncestorIter(String aClassName, String aUCClassName) throws BadClassDefinitionException;

    Iterator getDescendantIter(String aClassName, String aUCClassName) throws BadClassDefinitionException;

    Iterator getPatternDescendantIter(String aClassName, String aUCClassName) throws BadClassDefinitionException;

    /**
     * Takes the class's definition as a clipboard page rather than a class name, so the class need
     * not be in the map.
     */
    Iterator getAncestorsOfHypotheticalClass(ClipboardPage aClassDef);

    /**
     * Returns a plain array and declares InvalidConfigurationException rather than a database
     * exception.
     */
    String[] getConcreteDescendantsInCurrentApplication(String aAncestorName) throws InvalidConfigurationException;

    boolean isClassMapInDatabaseActive();

    boolean isClassMapInDatabaseEnabled();

    /**
     * Two forms of schema-change notice: one for a whole database by name, and one that also names
     * the class and table that changed.
     */
    void noteDBSchemaChange(String aDBName);

    void noteDBSchemaChange(String aDBName, String aClassName, String aTableName);

    void readExternalPropertyDefinitions(ClipboardPage aPropertyDefPage, Collection aExtractedClassDefs) throws DatabaseException;

    /**
     * Map-based form of the read; the flag tells whether a property with no mapping makes the read
     * fail.
     */
    void readExternalPropertyDefinitions(Map propertyMap, Collection aExtractedClassDefs, boolean failOnMissingMapping) throws DatabaseException;

    void addReplacements(@Nonnull Map<String, ClipboardPage> replacements);

    void clearReplacements();

    /**
     * True while a proxy is set, that is, while configuration changes are gathered instead of
     * applied.
     */
    boolean isConfigInstanceChangeProxySet();

    /**
     * Sets the proxy that gathers the changes of configuration instances while it is set.
     */
    void setConfigInstanceChangeProxy(com.lanritec.belvarex.data.external.access.ConfigInstanceChangeProxy aProxy);

    /**
     * Removes the proxy and returns it, applying the changes it gathered.
     */
    com.lanritec.belvarex.data.external.access.ConfigInstanceChangeProxy clearConfigInstanceChangeProxy() throws DatabaseException;

    /**
     * The number of classes in the map.
     */
    long getTotalCount();

    /**
     * A rough estimate of the map's size in bytes.
     */
    long getTotalSizeEstimate();

    void updateInstanceVisibilityFromDynamicSettings();

    void dump(PrintWriter aWriter);

    void dump(PrintWriter aWriter, String sRuleSetName);

    /** The table that holds the instances of the class, for the database interface given. */
    EngineDatabaseTable getTableName(String aClassName, EngineDatabase aDB) throws ConfigurationException, DatabaseException;

    /** The SQL of the class (its table, columns and statements). */
    ClassSQL getSQL(String aClassName, IPRThread aThread) throws DatabaseException;

    /** The names of the classes whose instances the table holds. */
    Collection getClassesInTable(DatabaseTable aTable, IPRThread aThread) throws DatabaseException;

    /** Takes in saved and deleted class, class group and table mapping instances. */
    void noteConfigInstanceChanges(Collection aInstancesToAdd, Collection aInstancesToDelete, IPRThread aThread) throws DatabaseException;

    /** Reads the class map unless it has been read already. */
    void init(IPRThread aThread) throws DatabaseException;

    /** Reads the class map again. */
    void reInit(IPRThread aThread) throws DatabaseException;
}
