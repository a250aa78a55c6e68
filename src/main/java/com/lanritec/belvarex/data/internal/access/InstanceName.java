/*
 * Converts between an instance's key property values and the strings that identify it: the handle
 * (class group, then for inheritance classes the applies-to class, then the key values, plus a "
 * #" create timestamp for rule-resolved classes), the '!'-joined instance name, and the instance
 * id. getHandle and getLockHandle build handles through constructHandle, and getInstanceName
 * builds names that getInsId turns into ids. Parsing runs the other way: getKeysFromRuleInsKey
 * chains getClassGroupFromHandle, getInsNameFromHandle, getInsIdFromInsName and getKeysFromInsId.
 * External key values are backslash-escaped so that a '!' inside a value is not read as a
 * delimiter. All class definitions come from the DataProviderBridge class map, and the only shared
 * state is the singleton, a per-thread name builder and a static DateTimeUtils.
 */
package com.lanritec.belvarex.data.internal.access;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.access.ClassSQL;
import com.lanritec.belvarex.data.external.access.EngineDatabase;
import com.lanritec.belvarex.data.external.access.InstanceNameAPI;
import com.lanritec.belvarex.data.external.dictionary.EngineClassDefinition;
import com.lanritec.belvarex.data.internal.DataProviderBridge;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.database.BadClassDefinitionException;
import com.lanritec.belvarex.pub.database.BadInputException;
import com.lanritec.belvarex.pub.database.ClassDefinition;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.util.DateTimeUtils;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.text.DateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * Builds and parses instance names, instance ids and handles (pzInsKey, pzLockKey) from the key properties of an
 * instance, and extracts the key properties back out of them.
 */
public final class InstanceName implements InstanceNameAPI
{
    /**
     * Registers this class's version identifier with ModuleVersion when the class is loaded.
     */
    private static final String VERSION = ModuleVersion.register("$Id: InstanceName.java 182112 2016-03-16 14:15:05Z jdoe $");

    /**
     * Character which delimits key parts within the instance name
     */
    public static final char INSTANCE_NAME_DELIMITER = '!';
    /**
     * Character which delimits instance names from the instance handles
     */
    public static final char HANDLE_DELIMITER = ' ';
    /**
     * Character which delimits class names within a handle
     */
    public static final char CLASS_DELIMITER = ' ';
    /**
     * Character which begins escape sequences for external handles
     */
    public static final char EXTERNAL_ESCAPE = '\\';

    /**
     * These getters expose the delimiter constants through InstanceNameAPI. HANDLE_DELIMITER and
     * CLASS_DELIMITER are the same space character, so parsers here treat "class separator" and
     * "handle separator" interchangeably.
     */
    @Override
    public char getInstanceNameDelimiter()
    {
        return INSTANCE_NAME_DELIMITER;
    }

    @Override
    public char getHandleDelimiter()
    {
        return HANDLE_DELIMITER;
    }

    @Override
    public char getClassDelimiter()
    {
        return CLASS_DELIMITER;
    }

    @Override
    public char getExternalEscape()
    {
        return EXTERNAL_ESCAPE;
    }

    /**
     * Per-thread builder reused by getInstanceName. It is created lazily on a thread's first call
     * and emptied with setLength(0) before each call returns, so it must be empty whenever a call
     * begins.
     */
    ThreadLocal<StringBuilder> tlNameSB = new ThreadLocal<StringBuilder>();
    /**
     * Fetched once at class load. constructHandle uses it to stamp pxCreateDateTime when no
     * DateFormat is given and to normalise existing stamps that do not end in " GMT".
     */
    private static DateTimeUtils oDTU = PREngineProvider.getExec().getDateTimeUtils();


    /**
     * Class to hold the returned value from <code>getPartsFromInheritanceInstanceName</code>
     */
    public class InheritanceInstanceName
    {
        /**
         * Text before the first '!', or the whole name when there is no '!'.
         */
        String mObjectClass;
        /**
         * Stays null when the name has no '!' delimiter.
         */
        String mName = null;

        /**
         * This is a non-static inner class, so it can only be created through an InstanceName
         * instance, as getPartsFromInheritanceInstanceName does.
         */
        InheritanceInstanceName()
        {
        }
    }

    /**
     * Private constructor; the only instance is gSingleton.
     */
    private InstanceName()
    {
    }

    /**
     * Created eagerly when the class loads, so getInstance never returns null.
     */
    private static InstanceName gSingleton = new InstanceName();

    /**
     * accessor for the singleton instance
     * 
     * @return real or virtual instance
     */
    public static InstanceName getInstance()
    {
        return gSingleton;
    }

    /**
     * Construct the value for pzInsKey from the key props as appropriate.
     * 
     * @param aInstancePage
     *            a page containing (at least) all the key props of {@code aPageClass}
     * @param aPageClass
     *            the class defining the form of the handle to construct
     * @param aDB
     *            the database providing encoding
     * @return the constructed handle
     * @throws DatabaseException
     *             invalid class definition or database error
     */
    @Override
    public String getHandle(StringMap aInstancePage,
                            EngineClassDefinition.I aPageClass,
                            EngineDatabase aDB) throws DatabaseException
    {
        // aDB may be null here. The thread passed to the SQL lookup is then null and
        // constructHandle falls back to oDTU for any new timestamp. The class name and timestamp
        // are always requested, and the full key property list is used.
        ClassSQL sql = DataProviderBridge.get().getClassMap().getSQL(aPageClass.getName(),  (aDB == null ? null : aDB.getThread()));
        return constructHandle(aInstancePage,
                               aPageClass,
                               sql,
                               aPageClass.getKeyPropertyList(),
                               true,
                               (aDB == null ? null : aDB.getDateFormat()));
    }

    /**
     * Extract the instance name from the handle as appropriate.
     * 
     * @param aClassDef
     *            the class definition of the class in question
     * @param aInstanceKey
     *            the instance handle in question
     * @return the instance name string
     */
    @Override
    public String getInsNameFromHandle(ClassDefinition aClassDef, String aInstanceKey)
    {
        // Reading starts after the first space, which skips the class group. indexOf returns -1
        // when there is no space, so the start becomes 0 and is never negative. For rule-resolved
        // classes the end is the last " #", which drops the timestamp. Example: "G A B!C #ts"
        // yields "A B!C".
        int startIndex = aInstanceKey.indexOf(HANDLE_DELIMITER) + 1;
        int endIndex;
        if (aClassDef.usesRuleResolution())
        {
            endIndex = aInstanceKey.lastIndexOf(" #");
        }
        else
        {
            endIndex = aInstanceKey.length();
        }
        
        // Only endIndex can be negative here: a rule-resolved handle with no " #" marker gives an
        // empty name.
        if (startIndex < 0 || endIndex < 0) {
            return "";
        }
        
        String insHandle = aInstanceKey.substring(startIndex, endIndex);
        if(!aClassDef.usesRuleResolution() ) {
           return insHandle;
        }
        
        // Only the first space is turned into '!'. This undoes constructHandle's space between the
        // first two rule keys, and the remaining parts are already '!'-joined. Example: "A B!C"
        // becomes "A!B!C".
        if ( aClassDef.getKeyPropertyList().size() > 1) {
            int nextSpace = insHandle.indexOf(HANDLE_DELIMITER);
            StringBuilder result = StringBuilderFactory.acquire();
            result.append(insHandle.substring(0,nextSpace));
            result.append('!');
            result.append(insHandle.substring(nextSpace+1));
            
            return StringBuilderFactory.exchangeForString(result);
        } else {
            return insHandle;
        }
    }

  
    /**
     * Get instance ID from Rule Handle. The part between the class name and the " #" time stamp is taken; for
     * multi-key or inheritance classes the spaces in it are replaced by '!'.
     * 
     * @param aClassDef
     * @param aHandle
     * @return insid
     */
    @Override
    public String getInstanceIdFromRuleHandle(ClassDefinition aClassDef, String aHandle) {
        // The handle is assumed to start with aClassDef's name and one space, so the start is the
        // name length plus 1. The end is lastIndexOf('#') - 1, which is the space before the
        // timestamp. Example: for class "RULE-X" and handle "RULE-X CLS N M #ts", a
        // non-inheritance multi-key class gives "CLS!N!M". For an inheritance class, start moves
        // to the space after "CLS", and that space becomes a leading '!', giving "!N!M".
        // getKeysFromInsId skips such a leading '!'.
        String insId = null;
        boolean inhertis = aClassDef.usesInheritance();
        // start index is the end of the class name + 1
        int start = aClassDef.getName().length() + 1;
        // end is just before the " #" time stamp, found by indexing from the right
        int end = aHandle.lastIndexOf('#') - 1;
        if(inhertis){
            // for inheritance classes, start at the delimiter following the applies-to class
            start = aHandle.indexOf(InstanceName.getInstance()
                    .getClassDelimiter(), start);
        }
        if(!inhertis && aClassDef.getKeyPropertyList().size() <= 1){
            insId = aHandle.substring(start,end);
        }else {
            StringBuilder builder = StringBuilderFactory.acquire(aHandle.length());
            for (int i = start; i < end; i++) {
                char c = aHandle.charAt(i);
                if (c != this.getHandleDelimiter()) {
                    builder.append(c);
                } else {
                    builder.append(this.getInstanceNameDelimiter());
                }
            }
            insId = StringBuilderFactory.exchangeForString(builder);
        }
        return insId;
    }


    /**
     * Extract the Instance ID from the Instance Name as appropriate.
     * 
     * @param aInstanceClass
     * @param aInstanceName
     * @return the instance id in question
     * @throws BadClassDefinitionException 
     *            on error getting the class definition
     */
    @Override
    public String getInsIdFromInsName(String aInstanceClass, String aInstanceName) throws BadClassDefinitionException
    {
        // For inheritance classes the id starts at the first '!', and the '!' is kept: "CLS!N!M"
        // becomes "!N!M". If the name has no '!', or the class does not use inheritance, the whole
        // name is returned. The getDef lookup throws BadClassDefinitionException for an unknown
        // class.
        int idx = 0;

        ClassDefinition classDef = DataProviderBridge.get().getClassMap().getDef(aInstanceClass);
        

        if (classDef.usesInheritance()) 
        {
            idx = aInstanceName.indexOf(INSTANCE_NAME_DELIMITER);

            if (idx == -1) idx = 0;
        }

        return aInstanceName.substring(idx);
    }

    
    /**
     * Construct the value for pzLockKey from the key props as appropriate.
     * 
     * @param aInstancePage
     *            a page containing (at least) all the lock props of {@code aPageClass}
     * @param aPageClass
     *            the class defining the form of the handle to construct
     * @param aDB
     *            the database providing encoding
     * @return the constructed handle
     * @throws DatabaseException
     *             invalid class definition or database error
     */
    public String getLockHandle(StringMap aInstancePage,
                                EngineClassDefinition.I aPageClass,
                                EngineDatabase aDB) throws DatabaseException
    {
        // Unlike getHandle, aDB is dereferenced directly here, so it must not be null. The class
        // group and timestamp are included only when the class has no custom lock properties.
        // Otherwise the lock handle is just the lock values, and the trim in constructHandle
        // removes their leading space.
        ClassSQL sql = DataProviderBridge.get().getClassMap().getSQL(aPageClass.getName(), aDB.getThread());
        return constructHandle(aInstancePage,
                               aPageClass,
                               sql,
                               aPageClass.getLockPropertyList(),
                               !aPageClass.hasCustomLockProperties(),
                               aDB.getDateFormat());
    }

    private String constructHandle(StringMap aInstancePage,
                                   EngineClassDefinition.I aPageClass,
                                   ClassSQL aSQL,
                                   List aPropertyList,
                                   boolean aIncludeClassAndTime,
                                   DateFormat aDateFormat) throws BadClassDefinitionException
    {
        // The builder is pooled. On the exception path below it is returned with release, and on
        // every other path it goes back through exchangeForString.
        StringBuilder handle = StringBuilderFactory.acquire(512);

        try
        {
            if (aIncludeClassAndTime)
            {
                // The handle always begins with the class group name of the page class, not the
                // page class itself.
                String classGroup = DataProviderBridge.get().getClassMap().getClassGroupClass(aPageClass).getName();
                handle.append(classGroup);
            }
        }
        catch (BadClassDefinitionException ex)
        {
            StringBuilderFactory.release(handle);
            throw ex;
        }

        Iterator iter = aPropertyList.iterator();
        boolean ruleDelimiter = false;
        String keyPropertyName;
        String keyValue;
        // For inheritance classes the applies-to class comes from pyClassName, and the first
        // property in the list is skipped as the class key. A null pyClassName leaves an empty
        // token between two spaces.
        if (aPageClass.usesInheritance())
        {
            String className =  aInstancePage.getString("pyClassName");
            handle.append(' ').append(className == null ? "" : className);
            iter.next();
        }
        else if (aPageClass.isRule())
        {
            // Non-inheritance rule classes join their first two keys with a space instead of '!'.
            // That is the form getInsNameFromHandle and getHandleFromInstanceName convert back and
            // forth.
            ruleDelimiter = true;
        }
   
        
        // The first key after the class part is preceded by a space. External values are escaped
        // so that any '!' they contain stays distinguishable from the delimiter.
        if (iter.hasNext())
        {
        	handle.append(' ');
            keyPropertyName = (String)iter.next();
            keyValue = aInstancePage.getString(keyPropertyName);
            if (aSQL.isExternal())
            {
            	keyValue = escapeExternalHandle(keyValue);
            }
            handle.append(keyValue == null ? "" : keyValue);
        }
      
        // Example: for a rule class with keys valued x, y and z under class group G, this step
        // yields "G x y" and the loop below adds "!z".
        if (ruleDelimiter && iter.hasNext())
        {
            keyPropertyName = (String)iter.next();
            keyValue = aInstancePage.getString(keyPropertyName);
            if (aSQL.isExternal())
            {
                keyValue = escapeExternalHandle(keyValue);
            }
            handle.append(' ').append(keyValue == null ? "" : keyValue);
        }

        // All remaining keys are joined by '!'. For inheritance classes this includes the second
        // key, because ruleDelimiter stays false.
        while (iter.hasNext())
        {
            keyPropertyName = (String)iter.next();
            keyValue = aInstancePage.getString(keyPropertyName);
            if (aSQL.isExternal())
            {
                keyValue = escapeExternalHandle(keyValue);
            }
            handle.append(INSTANCE_NAME_DELIMITER).append(keyValue == null ? "" : keyValue);
        }

        // The " #" timestamp suffix is added only for rule-resolved classes, and only when the
        // class and time are requested.
        if (aIncludeClassAndTime && aPageClass.usesRuleResolution())
        {
            String createDate = aInstancePage.getString("pxCreateDateTime");
            
            // A missing stamp is generated now and written back into aInstancePage. Building a
            // handle can therefore change the page, and later handles for the same page get the
            // same stamp.
            if (createDate == null || createDate.length() == 0)
            {
                createDate = aDateFormat == null ? oDTU.formatDateTimeStamp(new Date()) : aDateFormat.format(new Date());
                aInstancePage.putString("pxCreateDateTime", createDate);
            } else if (!createDate.endsWith(" GMT")){
              //
              // create a date time stamp from the existing pxCreateDateTime string
              //
              createDate = oDTU.formatDateTimeStamp(oDTU.parseDateTimeStamp(createDate));  
              // A stamp that does not end in " GMT" is parsed and reformatted through oDTU and
              // stored back, so the handle and the page hold the same text.
              aInstancePage.putString("pxCreateDateTime", createDate);
            }
            
            // The " #" marker is what getInsNameFromHandle and getInstanceIdFromRuleHandle search
            // for from the right.
            handle.append(" #").append(createDate);
            
        }

        String handleString;
        // The handle is upper-cased only for internal tables that support pzInsKey. External
        // handles keep their case so that the escaped values round-trip exactly. Both forms are
        // trimmed, which removes the leading space of handles built without a class part.
        if (!aSQL.isExternal() && aSQL.supportsPzInsKey())
        {
            handleString = StringBuilderFactory.exchangeForString(handle).trim().toUpperCase();
        }
        else
        {
            handleString = StringBuilderFactory.exchangeForString(handle).trim();
        }
        return handleString;
    }

    /**
     * For external DB objects, the instance handle is the delimited concatenation of the keys. Take out the pieces and
     * rebuild the pairs.
     *
     * @param aHandle the instance handle
     * @return the key map
     * @throws BadInputException if the external handle is malformed
     * @throws BadClassDefinitionException if the class definition is invalid
     */
    StringMap getKeysFromExternalHandle(String aHandle) throws BadClassDefinitionException, BadInputException
    {
        // Expected form: "Class key1!key2..." with backslash escapes. A handle with no space is
        // rejected because the class name cannot be separated from the keys.
        int pos = 0;
        int afterClass;

        StringMap keys = new HashStringMap();

        afterClass = aHandle.indexOf(HANDLE_DELIMITER, pos);
        if (afterClass == -1)
        {
            throw new BadInputException(null, "Database-BadInput-InvalidExternalHandle", new String[]{aHandle}, 30, null, null);
        }
        String className = aHandle.substring(pos, afterClass);
        keys.putString("pxObjClass",className);

        pos = afterClass + 1;

        // The class's key property list gives the property names, in order, for the parts read
        // below.
        ClassDefinition classDef = DataProviderBridge.get().getClassMap().getDef(className);
        Iterator keyIter = classDef.getKeyPropertyList().iterator();

        while (pos < aHandle.length())
        {
            // get the next key, up to the next '!' that is not escaped
            String key;
            // The loop looks for the next '!' that is not escaped. Example: in "a\!b!c" the first
            // '!' has one backslash before it and is skipped, so the part is "a\!b", which
            // unescapes to "a!b". In "a\\!c" the '!' has two backslashes before it and ends the
            // part, giving "a\\", which unescapes to "a\".
            int afterKeyPart = aHandle.indexOf(INSTANCE_NAME_DELIMITER, pos);
            if (afterKeyPart == -1)
            {
                afterKeyPart = aHandle.length();
            }
            else
            {
                while (isEscapedDelimiter(aHandle, pos, afterKeyPart))
                {
                    afterKeyPart = aHandle.indexOf(INSTANCE_NAME_DELIMITER, afterKeyPart+1);
                    if (afterKeyPart == -1)
                    {
                        afterKeyPart = aHandle.length();
                        break;
                    }
                }
            }
            key = aHandle.substring(pos,afterKeyPart);

            String keyProperty;
            try
            {
                // A handle with more parts than the class has key properties is rejected here.
                keyProperty = (String)keyIter.next();
            }
            catch (NoSuchElementException ex)
            {
                throw new BadInputException(null, "Database-BadInput-InvalidExternalHandle", new String[]{aHandle}, 30, null, null);
            }
            String keyValue = unescapeExternalKeyPart(aHandle,key);
            keys.putString(keyProperty, keyValue);

            // The next part starts just past the delimiter. When afterKeyPart is the handle
            // length, this ends the loop.
            pos = afterKeyPart +1;
        }

        // A handle with fewer parts than key properties is rejected. This includes "Class " with
        // nothing after the space, when the class has keys.
        if (keyIter.hasNext())
        {
            throw new BadInputException(null, "Database-BadInput-InvalidExternalHandle", new String[]{aHandle}, 30, null, null);
        }
        return keys;
    }


    /**
     * Find the keys in a rule's pzInsKey. Also extracts the class group and, for inheritance classes, the applies-to
     * class.
     * 
     * @param aInsKey  the instance's pzInsKey
     * @return the key map, including pxObjClass
     * @throws BadInputException on error
     * @throws BadClassDefinitionException on error getting the class definition
     */
    @Override
    public StringMap getKeysFromRuleInsKey(String aInsKey) throws BadClassDefinitionException, BadInputException 
    {
            // Example with an inheritance class group G: "G CLS N!M #ts" gives objClass "G",
            // appliesTo "CLS", name "CLS!N!M" and id "!N!M". getKeysFromInsId then maps N and M
            // onto the second and third key properties.
            String objClass = getClassGroupFromHandle(aInsKey);
            ClassDefinition classDef = DataProviderBridge.get().getClassMap().getDef(objClass);
            String appliesTo = null;
            if (classDef.usesInheritance()) {
                appliesTo = getDefinedOnClassFromHandle(aInsKey);
            }
            StringMap keys = null;
            try {
                keys = getKeysFromInsId(objClass, getInsIdFromInsName(objClass, getInsNameFromHandle(classDef, aInsKey)));
            } catch (BadInputException e) {
                // Only BadInputException is wrapped, so that the message carries the whole
                // pzInsKey. BadClassDefinitionException passes through unchanged.
                throw new BadInputException(e, "Database-BadInput", new String[]{"Invalid pzInsKey encountered: " + aInsKey}, 30, null, null);
            }
            // pxObjClass is set to the class group parsed from the key, replacing any value
            // getKeysFromInsId stored under that name.
            keys.putString("pxObjClass", objClass);
            if (appliesTo != null) {
                keys.putString("pyClassName", appliesTo);
            }
            return keys;
    }
    
    /**
     * Find the keys from an instance name.
     * 
     * @param className  the class group
     * @param aInsName  the instance's pzInsName
     * @return the key map, including pxObjClass
     * @throws BadInputException on error
     * @throws BadClassDefinitionException on error getting the class definition
     */
    @Override
    public StringMap getKeysFromInsName(String className, String aInsName) throws BadClassDefinitionException, BadInputException 
    {
            // Works like getKeysFromRuleInsKey but starts from a name, so the applies-to class is
            // the text before the first '!'.
            ClassDefinition classDef = DataProviderBridge.get().getClassMap().getDef(className);
                 
            String appliesTo = null;
            if (classDef.usesInheritance()) {
                appliesTo = getDefinedOnClassFromInsName(aInsName);
            }
            StringMap keys = getKeysFromInsId(className, getInsIdFromInsName(className, aInsName));
            keys.putString("pxObjClass", className);
            if (appliesTo != null) {
                keys.putString("pyClassName", appliesTo);
            }
            return keys;
    }
    
    /**
     * Find the keys in an insId.
     * 
     * @param className  the class group
     * @param aInsId  the instance's pzInsId
     * @return the key map
     * @throws BadInputException on error
     * @throws BadClassDefinitionException on error getting the class definition
     */
    @Override
    public StringMap getKeysFromInsId(String className, String aInsId) throws BadClassDefinitionException, BadInputException 
    {
        // For inheritance classes the first key property (the class key) is skipped and keyCounter
        // starts at 1. keyCounter therefore always names the key position being filled, counted
        // from 1.
        StringMap keys = new HashStringMap();
        ClassDefinition classDef = DataProviderBridge.get().getClassMap().getDef(className);
        Iterator keyIter = classDef.getKeyPropertyList().iterator();
        int keyPartBegin = 0;
        int keyPartEnd = 0;
        int keyCounter = 0;
        int loopCounter = 0;
        String keyPartValue = null;
        String keyPartPropName = null;
        if (classDef.usesInheritance()) {
            keyIter.next();
            keyCounter = 1;
        }

        // An empty or null id is rejected before charAt is reached.
        if (aInsId == null || aInsId.length() == 0)
        {
            throw new BadInputException(null, "Database-BadInput-InvalidExternalHandle", new String[]{""}, 30, null, null);
        }

        // A single leading '!' is skipped. This is the form produced by getInsIdFromInsName and
        // getJustInsId for inheritance classes.
        if (aInsId.charAt(keyPartBegin) == INSTANCE_NAME_DELIMITER) keyPartBegin++;
        
        while (keyPartEnd < aInsId.length())
        {
            // get the next key (embedded '!' or ' ')
            
            keyCounter++;
            loopCounter++;

            // On the first pass the first key may end at either a space or a '!'. Later passes
            // split only on '!'.
            if (loopCounter == 1) //checks to see if you are on the 1st loop through the length of the insId string
            {
                // This runs only for inheritance classes, whose first pass has keyCounter 2. If
                // the id still starts with a class segment separated by a space, or by a '!' that
                // comes before any space, the parse moves past it. When only '!' is present,
                // nothing is skipped.
                if (keyCounter == 2) //Checks to see if you are on the second keypart in the insId string
                {
                    int idxBang = aInsId.indexOf(INSTANCE_NAME_DELIMITER, keyPartBegin);
                    int idxSpace = aInsId.indexOf(CLASS_DELIMITER, keyPartBegin);
                
                    if (idxBang < 0 && idxSpace > 0)//only a space delimiter is present
                    {
                        keyPartBegin = idxSpace + 1;
                    }
                    else if (idxBang >= 0 && idxSpace >= 0)//both delimiters are present; start after the first one
                    {
                        if (idxBang > idxSpace)
                        {
                            keyPartBegin = idxSpace + 1;
                        }
                        else
                        {
                            keyPartBegin = idxBang + 1;
                        }
                    }
                }
 
                // The last key property always takes the rest of the id. Example: for a single-key
                // class, "a!b" is one value, "a!b".
                if (keyCounter >= classDef.getKeyPropertyList().size())
                {
                    keyPartEnd = -1;
                }
                else
                {
                    keyPartEnd = getNextKeyDelimiter(aInsId, keyPartBegin);
                }
            }
            else
            {
                // The next part starts after the previous delimiter. Example: for a
                // non-inheritance class with two keys and id "x!y!z", the first pass yields "x"
                // and the second yields "y!z".
                if (keyPartEnd > 0)
                {
                    keyPartBegin = keyPartEnd + 1;
                }
                keyPartEnd = aInsId.indexOf(INSTANCE_NAME_DELIMITER, keyPartBegin);
            }

            if (keyCounter >= classDef.getKeyPropertyList().size())
            {
                keyPartEnd = -1;
            }

            // An id with no further delimiter has its last part run to the end. keyPartEnd then
            // equals the length, which ends the loop.
            if (keyPartEnd == -1)
            {
                keyPartEnd = aInsId.length();
            }            
            
            keyPartValue = aInsId.substring(keyPartBegin, keyPartEnd);
               
            try
            {
                // An id with more parts than key properties is rejected here.
                keyPartPropName = (String)keyIter.next();
            }
            catch (NoSuchElementException ex)
            {
                throw new BadInputException(null, "Database-BadInput-InvalidExternalHandle", new String[]{aInsId}, 30, null, null);
            }
            // Values are unescaped, so any backslash in an id must be followed by '!' or another
            // backslash, or BadInputException is thrown.
            keys.putString(keyPartPropName, unescapeExternalKeyPart(aInsId, keyPartValue));
            
        }
        return keys;
    }
    
    
    /*
     * Gets the position of the next instance of a key delimiter from the input position.  Considers both spaces and bangs to be key delimiters
     * 
     * @param checkString  the text in which the next key delimiter needs to be found
     * @param beginIdx  the position in the text at which the search should start
     * @return the index of the next key delimiter at or after beginIdx, or -1 if there is none
     */
    private int getNextKeyDelimiter(String checkString, int beginIdx)
    {
        // Returns the smaller non-negative index of a space or '!', or -1 when neither is present.
        // Example: "ab!c d" from 0 gives 2.
        int spaceIdx = checkString.indexOf(CLASS_DELIMITER, beginIdx);
        int bangIdx = checkString.indexOf(INSTANCE_NAME_DELIMITER, beginIdx);
        int delimIdx = -1;
        if (spaceIdx > -1 && bangIdx > -1)
        {
            if (spaceIdx > bangIdx)
            {
                delimIdx = bangIdx;
            }
            else
            {
                delimIdx = spaceIdx;
            }
        }
        else if (spaceIdx > -1)
        {
            delimIdx = spaceIdx;
        }
        else
        {
            delimIdx = bangIdx;
        }
        
        return delimIdx;
    }
        
    /**
     * For class key identifier
     * 
     * @param aPageClass  the class definition
     * @param aKeys  the keys
     * @return a key identifier for the class-key combination
     */
    @Override
    public String getFamilyName(ClassDefinition aPageClass, StringMap aKeys)
    {
        // Joins the non-class key values with '!', then trims and upper-cases the result. Unlike
        // getInstanceName, interior whitespace is kept, and a null value leaves an empty segment.
        Iterator keyIter = aPageClass.getKeyPropertyList().iterator();

        // skip the leading class key (if applicable)
        boolean firstKey = true;
        String keyPropertyName;
        if (aPageClass.usesInheritance())
        {
            try
            {
                keyIter.next();
            }
            catch (NoSuchElementException ex)
            {
                // An inheritance class with an empty key list yields an empty family name.
                return "";
            }
        }
        StringBuilder familyName = StringBuilderFactory.acquire(512);
        while (keyIter.hasNext())
        {
            keyPropertyName = (String)keyIter.next();
            String keyVal = aKeys.getString(keyPropertyName);


            if (firstKey)
            {
                familyName.append(keyVal == null ? "" : keyVal);
                firstKey = false;
            }
            else
            {
                familyName.append(INSTANCE_NAME_DELIMITER).append(keyVal == null ? "" : keyVal);
            }
        }

        return StringBuilderFactory.exchangeForString(familyName).trim().toUpperCase();
    }
    
    /**
     * Get the instance name from the key properties of the instance.
     * 
     * @param  aInstancePage  contains keys
     * @param  aPageClass the class of this instance
     * @return the name of the instance
     */
    @Override
    public String getInstanceName(StringMap aInstancePage, ClassDefinition aPageClass) 
    {
        return getInstanceName(aInstancePage, aPageClass, false);
    }

    /**
     * Get the instance name from the key properties of the instance, optionally without the leading class key.
     * 
     * @param  aInstancePage  contains keys
     * @param  aPageClass the class of this instance
     * @param  aSkipObjClass whether to skip the leading class key of inheritance classes
     * @return the name of the instance
     */
    public String getInstanceName(StringMap aInstancePage, ClassDefinition aPageClass, boolean aSkipObjClass) 
    {
        // The builder is reused per thread, not per call, so this method must not call itself
        // again on the same thread before it returns.
        StringBuilder name = tlNameSB.get();
        
        if (name == null)
        {
            name = new StringBuilder(256);
            tlNameSB.set(name);
        }
        
        // When aSkipObjClass skips the class key, the loop starts at 1. The i > 0 test below then
        // puts a '!' before the first value, so getJustInsId gives "!N!M" for an inheritance
        // class.
        int startAt = (aSkipObjClass && aPageClass.usesInheritance() ? 1 : 0);

        List<String> keyNames = aPageClass.getKeyPropertyList();

        // loop pruning by keeping track of last black position within each clause
        int lastNotWhiteSpace = 0;

        for (int i = startAt; i < keyNames.size(); i++)
        {
            // do not prepend instance name delimiter before first clause
            if (i > 0)
            {
                // lastNotWhiteSpace is moved past each delimiter, so a '!' always survives the
                // final cut even when the values around it are empty.
                name.append(INSTANCE_NAME_DELIMITER);
                lastNotWhiteSpace = name.length();
            }

            String value = aInstancePage.getString(keyNames.get(i));
            if (value == null)
            {
                // A null value adds nothing, but its delimiter stays: values A, null and C give
                // "A!!C".
                continue;
            }

            // drop spaces to the left prior to any non-space characters in this clause
            for (int j=0; j < value.length(); j++)
            {
                char c = value.charAt(j);
                boolean s = (c <= ' '); // characters at or below the space character count as whitespace

                // keep the character if not whitespace OR some non-space seen already
                if (lastNotWhiteSpace != 0 || !s)
                {
                    name.append(Character.toUpperCase(c));

                    if (!s)
                    {
                        lastNotWhiteSpace = name.length();
                    }
                }

            }
        }

        // drop spaces ad infinitum to the right of any non-space characters
        String result = name.substring(0,lastNotWhiteSpace);
        // The substring has already been taken, so clearing the builder here leaves it empty for
        // the thread's next call.
        name.setLength(0);
        return result;
    }

    /**
     * Get the Rule instance name
     * 
     * @param aKeys
     * @return instance name
     */
    @Override
    public String getRuleName(StringMap aKeys) {
        try
        {
            // The class is taken from pxObjClass. A lookup failure becomes an unchecked
            // PRRuntimeException, so callers do not declare it.
            ClassDefinition classDef = DataProviderBridge.get().getClassMap().getDef(aKeys.getString("pxObjClass"));
            return getRuleName(aKeys, classDef);
        }
        catch (BadClassDefinitionException ex)
        {
            throw new PRRuntimeException(ex);
        }
    }

    /**
     * @param aKeys
     * @param aPageClass
     * @return instance name
     */
    String getRuleName(StringMap aKeys, ClassDefinition aPageClass) {
        // Joins the non-class key values with single spaces and does not change their case. A
        // space is added only after something has been appended, so keys "" and "b" give "b"
        // rather than " b".
        Iterator keyIter = aPageClass.getKeyPropertyList().iterator();

        // skip the leading class key (if applicable)
        String keyPropertyName;
        if (aPageClass.usesInheritance())
        {
            keyIter.next();
        }

        StringBuilder ruleName = StringBuilderFactory.acquire(1024);

        while (keyIter.hasNext()) {
            keyPropertyName = (String) keyIter.next();
            String keyVal = aKeys.getString(keyPropertyName);

            if(ruleName.length() >  0)
                ruleName.append(' ');
            ruleName.append(keyVal == null ? "" : keyVal);
        }

        return StringBuilderFactory.exchangeForString(ruleName);
    }

    /**
     * Get the name from the inheritance-style instance name
     * 
     * @param aInstanceName
     *            pzInsName for an inheritance class
     * @return name of instance from after the '!' character in aInstanceName
     */
    @Override
    public String getNameFromInheritanceInstanceName(String aInstanceName) {
        // Everything after the first '!' is kept: "CLS!N!M" gives "N!M". A name without '!' is
        // returned unchanged.
        int dividerIdx = aInstanceName.indexOf(INSTANCE_NAME_DELIMITER);

        if(dividerIdx < 0)
            return aInstanceName;
        else
            return aInstanceName.substring(dividerIdx + 1, aInstanceName.length());
    }

    /**
     * Get the class and name components of the inheritance-style instance name
     * 
     * @param aInstanceName
     *            pzInsName for an inheritance class
     * @return InheritanceInstanceName object representing the instance name
     */
    public InheritanceInstanceName getPartsFromInheritanceInstanceName(String aInstanceName)
    {
        InheritanceInstanceName nameParts = new InheritanceInstanceName();

        // Only the first '!' splits the name, so mName may itself contain '!'.
        int dividerIdx = aInstanceName.indexOf(INSTANCE_NAME_DELIMITER);

        if (dividerIdx < 0)
        {
            nameParts.mObjectClass = aInstanceName;
        }
        else
        {
            nameParts.mObjectClass = aInstanceName.substring(0,dividerIdx);
            nameParts.mName = aInstanceName.substring(dividerIdx + 1, aInstanceName.length());
        }

        return nameParts;
    }

    /**
     * Get the class group from the rule handle.
     * 
     * @param aHandle
     * @return object class (group)
     */
    @Override
    public String getClassGroupFromHandle(String aHandle)
    {
        // Returns the text before the first space, or the whole handle when there is none.
        int dividerIdx = aHandle.indexOf(HANDLE_DELIMITER);
        if (dividerIdx < 0) return aHandle;

        return aHandle.substring(0, dividerIdx);
    }
    
    /**
     * Get the inheritance class from the rule handle.
     * 
     * @param aHandle
     * @return the class the instance is defined on, or null if the handle has no delimiter
     */
    @Override
    public String getDefinedOnClassFromHandle(String aHandle)
    {
        // Returns the second space-separated token: "G CLS N!M #ts" gives "CLS". If there is no
        // second space, everything after the first space is returned.
        int firstDelimiter = aHandle.indexOf(HANDLE_DELIMITER);
        if (firstDelimiter == -1) return null;
        
        int secondDelimiter = aHandle.indexOf(HANDLE_DELIMITER, firstDelimiter+1);
        
        if (secondDelimiter == -1) secondDelimiter = aHandle.length();

        return aHandle.substring(firstDelimiter+1, secondDelimiter);
    }

    /**
     * Get the inheritance class from the instance name
     * 
     * @param aInsName
     * @return object class
     */
    public String getDefinedOnClassFromInsName(String aInsName)
    {
        // Returns the text before the first '!'; a name without '!' gives null, so callers skip
        // setting pyClassName.
        int firstDelimiter = aInsName.indexOf(INSTANCE_NAME_DELIMITER);
        if (firstDelimiter == -1) return null;

        return aInsName.substring(0, firstDelimiter);
    }

    private String escapeExternalHandle(String aText)
    {
        // A null value passes through; constructHandle maps it to an empty string.
        if (aText == null)
        {
            return null;
        }
        // Values with neither special character are returned without copying.
        if (aText.indexOf(INSTANCE_NAME_DELIMITER) == -1 && aText.indexOf(EXTERNAL_ESCAPE) == -1)
        {
            return aText;
        }
        // Each '!' becomes "\!" and each backslash becomes "\\". Example: "a!b\c" becomes
        // "a\!b\\c". The doubled capacity covers the case where every character is escaped.
        StringBuilder escaped = StringBuilderFactory.acquire(aText.length()*2);

        for (int charIdx=0; charIdx<aText.length();charIdx++)
        {
            char thisChar = aText.charAt(charIdx);

            switch (thisChar)
            {
                case INSTANCE_NAME_DELIMITER:
                {
                    escaped.append(EXTERNAL_ESCAPE).append(INSTANCE_NAME_DELIMITER);
                    break;
                }
                case EXTERNAL_ESCAPE:
                {
                    escaped.append(EXTERNAL_ESCAPE).append(EXTERNAL_ESCAPE);
                    break;
                }
                default:
                {
                    escaped.append(thisChar);
                }
            }
        }
        return StringBuilderFactory.exchangeForString(escaped);

    }

    /**
     * A delimiter is escaped only when an odd number of escape characters of the same key part
     * stand right before it; an even number are escaped escape characters.
     */
    private static boolean isEscapedDelimiter(String aHandle, int aKeyStart, int aDelimiter)
    {
        // Counts consecutive backslashes going back from the delimiter, stopping at the start of
        // the key part.
        int escapes = 0;
        while (aDelimiter - escapes - 1 >= aKeyStart && aHandle.charAt(aDelimiter - escapes - 1) == EXTERNAL_ESCAPE)
        {
            escapes++;
        }
        return escapes % 2 == 1;
    }

    /**
     * Reverses escapeExternalHandle. aEntireHandle is used only in the exception message.
     */
    private String unescapeExternalKeyPart(String aEntireHandle, String aKey) throws BadInputException
    {
        int pos = 0;

        int nextEscape = aKey.indexOf(EXTERNAL_ESCAPE);
        if (nextEscape == -1)
        {
            return aKey;
        }
        else
        {
            StringBuilder unescapedHandle = StringBuilderFactory.acquire(aKey.length());

            while (true)
            {
                if (nextEscape == -1)
                {
                    unescapedHandle.append(aKey.substring(pos));
                    break;
                }
                else
                {
                    unescapedHandle.append(aKey.substring(pos,nextEscape));

                    // A backslash at the end of the part has nothing to escape, so the part is
                    // rejected. The pooled builder is released first.
                    if (nextEscape == aKey.length()-1)
                    {
                        StringBuilderFactory.release(unescapedHandle);
                        throw new BadInputException(null, "Database-BadInput-InvalidExternalHandle", new String[]{aEntireHandle}, 30, null, null);
                    }
                    else
                    {
                        char escapeChar = aKey.charAt(nextEscape+1);

                        if (escapeChar == INSTANCE_NAME_DELIMITER)
                        {
                            unescapedHandle.append(INSTANCE_NAME_DELIMITER);
                        }
                        else if (escapeChar == EXTERNAL_ESCAPE)
                        {
                            unescapedHandle.append(EXTERNAL_ESCAPE);
                        }
                        else
                        {
                            // Only "\!" and "\\" are valid escapes; any other character after a
                            // backslash is rejected.
                            StringBuilderFactory.release(unescapedHandle);
                            throw new BadInputException(null, "Database-BadInput-InvalidExternalHandle", new String[]{aEntireHandle}, 30, null, null);
                        }
                    }
                }

                // Skips the two-character escape pair. Example: "a\!b\\c" unescapes to "a!b\c".
                pos = nextEscape + 2;
                nextEscape = aKey.indexOf(EXTERNAL_ESCAPE, pos);
            }

            String result = StringBuilderFactory.exchangeForString(unescapedHandle);
            return result;
        }
    }
    
    /**
     * Construct a rule handle from the class and instance name.
     * 
     * @param aClass -- the class definition
     * @param aInstanceName -- the instance name
     * @return -- the full rule handle
     * @throws BadInputException if the instance name does not hold the expected key parts
     */
    public String getHandleFromInstanceName(EngineClassDefinition.I aClass, String aInstanceName) 
    throws BadInputException
{
    // The handle starts with the upper-case name of the class group, or of the class itself when
    // it has none. No " #" timestamp is added.
    EngineClassDefinition.I classGroup = (EngineClassDefinition.I)aClass.getClassGroup();
    
  StringBuilder handle = StringBuilderFactory.acquire(1024);
  handle.append(classGroup == null ? aClass.getUCName() : classGroup.getUCName()).append(HANDLE_DELIMITER);
  
  // For rule classes with several keys, the first '!' becomes a space, the inverse of
  // getInsNameFromHandle. Example: "A!B!C" becomes "G A B!C".
  if(aClass.isRule() && aClass.getKeyPropertyList().size() > 1)
  {
      int point = aInstanceName.indexOf(INSTANCE_NAME_DELIMITER);
      if (point == -1) 
      {
          StringBuilderFactory.release(handle);
          throw new BadInputException(null,
                                      "Database-BadInput", 
                                      new String[] {"Instance name "+aInstanceName+" is not valid for class "+
                                                    aClass.getName()+" , as it does not reflect the correct number of key properties"},
                                                    30,
                                      null, null);
      }
      handle.append(aInstanceName.substring(0,point));
      handle.append(HANDLE_DELIMITER);
      handle.append(aInstanceName.substring(point+1));
  }
  else
      handle.append(aInstanceName);
  
  return StringBuilderFactory.exchangeForString(handle);
}
    
    

    /**
     * A non-empty pxInsId is returned as given. For System-Declare-Changes, pxChangeType must be
     * "When" or "Will", and the id is the type, a colon and the upper-cased pxChangeProperty, for
     * example "Will:AMOUNT". Otherwise the class comes from pxObjClass, falling back to
     * pyClassName when pxObjClass is empty.
     */
    @Override
    public String getInsIdFromKeys(StringMap aKeys) throws BadInputException, BadClassDefinitionException{
        if(aKeys == null) {
            throw new BadInputException("InstanceName.getInsIdFromKeys: StringMap that is passed in is null");
        }
        
        if(aKeys.getString("pxInsId") != null && aKeys.getString("pxInsId").length() > 0) {
            return aKeys.getString("pxInsId");
        }
        
        if("System-Declare-Changes".equals(aKeys.getString("pxObjClass"))) {
            String changeType = aKeys.getString("pxChangeType");
            if(!"When".equals(changeType) && !"Will".equals(changeType)) {
                throw new BadInputException("InstanceName.getInsIdFromKeys: StringMap needs to have proper values for changeType");
            }
            return StringUtils.concat(0, changeType, ":" , StringUtils.toUpperCase(null,aKeys.getString("pxChangeProperty")));
        }
        
        String objClassName = aKeys.getString("pxObjClass");
        String pyClassName = aKeys.getString("pyClassName");
        EngineClassDefinition.I classDef = null;
        if(objClassName != null && objClassName.length() > 0) {
            classDef = DataProviderBridge.get().getClassMap().getDef(objClassName);
        } else {
            classDef = DataProviderBridge.get().getClassMap().getDef(pyClassName);
        }
        return getInsId(aKeys, classDef);
    }


    /**
     * Unless pxInsId is set, the id is built from the full instance name and then cut at its first
     * '!' for inheritance classes. The class is looked up again by name in getInsIdFromInsName.
     */
    @Override
    public String getInsId(StringMap keys, ClassDefinition clazz)
            throws BadInputException, BadClassDefinitionException
    {
        if(keys == null) {
            throw new BadInputException("InstanceName.getInsId: StringMap passed in is null");
        }
        if(clazz == null) {
            throw new BadInputException("InstanceName.getInsId: ClassDefinition is null");
        }
        
        if(keys.getString("pxInsId") != null && keys.getString("pxInsId").length() > 0) {
            return keys.getString("pxInsId");
        }
        String insName = this.getInstanceName(keys,clazz);
        return this.getInsIdFromInsName(clazz.getName(), insName);
    }
    
    /**
     * Get the instance name from the key properties, without the objclass prefix if it is present.
     * 
     * @param  aInstancePage  contains keys
     * @param  aPageClass the class of this instance
     * @return instance name
     */
    @Override
    public String getJustInsId(StringMap aInstancePage, ClassDefinition aPageClass) 
    {    
        // For inheritance classes the result starts with '!', because the skipped class key still
        // leaves its delimiter. For other classes it equals getInstanceName.
        return getInstanceName(aInstancePage, aPageClass, true);
    }
    
}
