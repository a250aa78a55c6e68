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
        DatabaseStateToken getStateToken();

        boolean isWork();

        boolean isConsideredInvocation();

        boolean isAncestorOf(EngineClassDefinition.I aClass);

        Set getChildren();

        Map<String, String[]> getJavaGenerators();

        Map<String, String[]> getClassBasedJavaGenerators();

        StringMap getDefinition();

        RulesetContext getRulesetContext(Database aDB) throws DatabaseException;

        boolean isInstanceOf(String aOther);

        boolean isInstanceOf(EngineClassDefinition.I aOther);

        List getLockPropertyList();

        void accept(EngineClassDefinitionVisitor aClassVisitor, boolean aDescendants);

        boolean isHeadOfClassGroup();

        boolean markInstancesAsDeleted();

        boolean hasCustomLockProperties();

        int getClassGroupMembership();

        EngineDatabaseTable getTable() throws DatabaseException;

        boolean specifiesRuleResolution();

        boolean usesCache();

        boolean encryptBLOB();

        boolean specifiesColumnPropertyMapping();

        Map getColumnMap();

        String getTenantId();

        String getLabel();
    }
}
