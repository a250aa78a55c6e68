/*
 * Declares conversions among key maps, rule handles, instance names and instance ids, with the
 * single-character delimiters and escape those strings use. Some conversions are resolved against
 * a class definition passed in, while others work from a string or key map alone.
 */
package com.lanritec.belvarex.data.external.access;

import com.lanritec.belvarex.data.external.dictionary.EngineClassDefinition;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.database.BadClassDefinitionException;
import com.lanritec.belvarex.pub.database.BadInputException;
import com.lanritec.belvarex.pub.database.ClassDefinition;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.util.StringMap;

public interface InstanceNameAPI {
    String VERSION = ModuleVersion.register("$Id: InstanceNameAPI.java 96446 2014-07-03 16:08:38Z CaseyHolt $");

    char getInstanceNameDelimiter();
    char getHandleDelimiter();
    char getClassDelimiter();
    char getExternalEscape();
    /**
     * This is the only method here that takes a database and can throw DatabaseException, so
     * producing a handle may need a lookup that the string-based conversions below do not.
     */
    String getHandle(StringMap keys, EngineClassDefinition.I curClass, EngineDatabase db) throws DatabaseException;
    String getInsNameFromHandle(ClassDefinition curClass, String handle);
    String getNameFromInheritanceInstanceName(String insName);
    /**
     * Parsing a key string back into a key map can fail with BadInputException for malformed input
     * or BadClassDefinitionException for its class.
     */
    StringMap getKeysFromRuleInsKey(String ruleInsKey) throws BadClassDefinitionException, BadInputException;
    StringMap getKeysFromInsId(String UseThisClass, String insId) throws BadClassDefinitionException, BadInputException;
    String getFamilyName(ClassDefinition curClass, StringMap keys);
    String getInstanceName(StringMap keys, ClassDefinition curClass);
    String getInsIdFromInsName(String useThisClass, String insName) throws BadClassDefinitionException;

    String getRuleName(StringMap keys);
    String getClassGroupFromHandle(String handle);
    String getDefinedOnClassFromHandle(String handle);
    String getInsIdFromKeys(StringMap keys) throws BadInputException, BadClassDefinitionException;
    String getInsId(StringMap keys, ClassDefinition curClass) throws BadInputException, BadClassDefinitionException;
    /**
     * Unlike getInsId, this declares no checked exceptions for the same keys and class.
     */
    String getJustInsId(StringMap keys, ClassDefinition curClass);
    StringMap getKeysFromInsName(String useThisClass, String insName) throws BadClassDefinitionException, BadInputException;
    String getInstanceIdFromRuleHandle(ClassDefinition curClass, final String ruleHandle);
}
