/*
 * Nests the engine-side class definition contract I, which extends PegaClassDefinition with
 * storage lookups against an EngineDatabase, inheritance tests, class-group membership and the
 * flags of the class rule. The storage methods take the database to ask and declare
 * ConfigurationException or DatabaseException, so the answer can differ from one database to
 * another and callers must handle those failures. The other methods mostly read the definition
 * itself; getTable and getRulesetContext also declare DatabaseException.
 */
package com.lanritec.belvarex.data.external.dictionary;

import com.lanritec.belvarex.data.external.access.EngineDatabaseTable;
import com.lanritec.belvarex.exec.external.basic.dictionary.EngineClassDefinitionVisitor;
import com.lanritec.belvarex.priv.database.DatabaseStateToken;
import com.lanritec.belvarex.priv.database.PegaClassDefinition;
import com.lanritec.belvarex.pub.database.Database;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.database.RulesetContext;
import com.lanritec.belvarex.pub.util.StringMap;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Holds the engine's class definition contract, which the class map hands out as
 * EngineClassDefinition.I; ClassDefinitionImpl implements it.
 */
public interface EngineClassDefinition
{
    /**
     * A class definition as the engine sees it: the public ClassDefinition plus the flags,
     * inheritance tests and storage details read from the class rule.
     */
    interface I extends PegaClassDefinition
    {
        /**
         * The class's properties mapped to columns of other names: property name to column name.
         */
        @Override
        Map<String, String> getPropertyToColumnMap();

        /**
         * The table that stores the class's instances in the given database.
         */
        com.lanritec.belvarex.pub.database.DatabaseTable getDBStorage(com.lanritec.belvarex.data.external.access.EngineDatabase aDB)
            throws com.lanritec.belvarex.pub.database.ConfigurationException, DatabaseException;

        /**
         * The product name of the database that stores the class's instances.
         */
        String getDBProductName(com.lanritec.belvarex.data.external.access.EngineDatabase aDB)
            throws com.lanritec.belvarex.pub.database.ConfigurationException, DatabaseException;

        /**
         * The information (columns, keys) of the class's table.
         */
        com.lanritec.belvarex.data.external.access.TableInformation getTableInfo(com.lanritec.belvarex.data.external.access.EngineDatabase aDb)
            throws DatabaseException;

        /**
         * The data store information of the class's storage.
         */
        com.lanritec.belvarex.data.external.store.EngineDataStoreInformation getDataStoreInformation(
            com.lanritec.belvarex.data.external.access.EngineDatabase aDb) throws DatabaseException;

        DatabaseStateToken getStateToken();

        boolean isWork();

        boolean isConsideredInvocation();

        /**
         * isAncestorOf asks from the ancestor's side; isInstanceOf, in a by-name and a
         * by-definition form, asks the same inheritance question from the other side.
         */
        boolean isAncestorOf(EngineClassDefinition.I aClass);

        /**
         * Raw Set; the element type is not fixed by the signature.
         */
        Set getChildren();

        /**
         * Two maps of String to String arrays, one general and one class based.
         */
        Map<String, String[]> getJavaGenerators();

        Map<String, String[]> getClassBasedJavaGenerators();

        StringMap getDefinition();

        RulesetContext getRulesetContext(Database aDB) throws DatabaseException;

        boolean isInstanceOf(String aOther);

        boolean isInstanceOf(EngineClassDefinition.I aOther);

        List getLockPropertyList();

        /**
         * The flag tells whether the visit should go on to the descendant classes as well as this
         * one.
         */
        void accept(EngineClassDefinitionVisitor aClassVisitor, boolean aDescendants);

        boolean isHeadOfClassGroup();

        boolean markInstancesAsDeleted();

        boolean hasCustomLockProperties();

        /**
         * Class-group membership is reported as an int code, not as a flag.
         */
        int getClassGroupMembership();

        /**
         * Takes no database argument and declares only DatabaseException, unlike getDBStorage.
         */
        EngineDatabaseTable getTable() throws DatabaseException;

        boolean specifiesRuleResolution();

        boolean usesCache();

        boolean encryptBLOB();

        boolean specifiesColumnPropertyMapping();

        /**
         * Raw Map, next to the typed getPropertyToColumnMap; its key and value types are not fixed
         * here.
         */
        Map getColumnMap();

        String getTenantId();

        String getLabel();
    }
}
