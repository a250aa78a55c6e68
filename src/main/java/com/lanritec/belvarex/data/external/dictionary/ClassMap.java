package com.lanritec.belvarex.data.external.dictionary;

import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.InvalidConfigurationException;
import com.lanritec.belvarex.pub.database.BadClassDefinitionException;
import com.lanritec.belvarex.pub.database.ClassDefinition;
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

    EngineClassDefinition.I getDef(String aClassName) throws BadClassDefinitionException;

    EngineClassDefinition.I getDefOrNull(String aClassName);

    EngineClassDefinition.I getDefOrNull(String aClassName, String aTenantHash);

    Set getClassNames();

    void accept(ClassDefinitionVisitor aVisitor);

    ClassDefinition getBaseClass(EngineClassDefinition.I aClass) throws BadClassDefinitionException;

    ClassDefinition getClassGroupClass(EngineClassDefinition.I aClass) throws BadClassDefinitionException;

    ClassDefinition getFirstRealPatternAncestor(String aClassName);

    boolean isAncestorOf(String aPossibleAncestorName, String aPossibleDescendantName) throws BadClassDefinitionException;

    int getRelationshipDistance(String aPossibleAncestorName, String aPossibleDescendantName);

    boolean isClassBetter(EngineClassDefinition.I aRefClass, ClassDefinition aClass1, ClassDefinition aClass2);

    Iterator getAncestorIter(String aClassName, String aUCClassName) throws BadClassDefinitionException;

    Iterator getDescendantIter(String aClassName, String aUCClassName) throws BadClassDefinitionException;

    Iterator getPatternDescendantIter(String aClassName, String aUCClassName) throws BadClassDefinitionException;

    Iterator getAncestorsOfHypotheticalClass(ClipboardPage aClassDef);

    String[] getConcreteDescendantsInCurrentApplication(String aAncestorName) throws InvalidConfigurationException;

    boolean isClassMapInDatabaseActive();

    boolean isClassMapInDatabaseEnabled();

    void noteDBSchemaChange(String aDBName);

    void noteDBSchemaChange(String aDBName, String aClassName, String aTableName);

    void readExternalPropertyDefinitions(ClipboardPage aPropertyDefPage, Collection aExtractedClassDefs) throws DatabaseException;

    void readExternalPropertyDefinitions(Map propertyMap, Collection aExtractedClassDefs, boolean failOnMissingMapping) throws DatabaseException;

    void addReplacements(@Nonnull Map<String, ClipboardPage> replacements);

    void clearReplacements();

    boolean isConfigInstanceChangeProxySet();

    void updateInstanceVisibilityFromDynamicSettings();

    void dump(PrintWriter aWriter);

    void dump(PrintWriter aWriter, String sRuleSetName);
}
