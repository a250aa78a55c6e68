package com.lanritec.belvarex.engine.database;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBufferFactory;
import com.lanritec.belvarex.pub.database.BadClassDefinitionException;
import com.lanritec.belvarex.pub.database.BadInputException;
import com.lanritec.belvarex.pub.database.ClassDefinition;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.util.PRDateTimeUtils;

import java.text.DateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

public final class InstanceName
{
    // Major Format: [OBJCLASS][SPACE][INSNAME][OPTIONAL_ #TIMESTAMP]
    // OBJCLASS is the name of the instance's class group, in uppercase (unless the handle is external)
    // INSNAME for data types is all key parts concatenated with !
    // INSNAME for rule types is the class part (if applicable) and the first key part separated by a blank,
    // followed by the remaining keys concatenated with !
    // The TimeStamp part appears only for classes that use rule resolution

    // INSTANCE_NAME_DELIMITER is the delimiter for fields within the INSNAME portion above
    static final char INSTANCE_NAME_DELIMITER = '!';

    // HANDLE_DELIMITER is the delimiter for fields within the [OBJCLASS][SPACE][INSNAME] portion above
    static final char HANDLE_DELIMITER = ' ';

    // CLASS_DELIMITER is the delimiter utilized in the key property list of rules to indicate a class-qualified key
    private static final char CLASS_DELIMITER = ' ';

    // EXTERNAL_ESCAPE is the character used in external handles to escape a character
    private static final char EXTERNAL_ESCAPE = '\\';

    private static PRDateTimeUtils oDTU = (PRDateTimeUtils) PRDateTimeUtils.getInstance();
    
    public static final String COPYRIGHT = "Copyright (c) 2003  Example Corp.";
    public static final String VERSION = ModuleVersion.register("$Id: InstanceName.java,v 1.27 2006/06/05 14:55:26 devuser1 Exp $");

    static String getHandle (StringMap aInstancePage, ClassDefinitionImpl aPageClass, DatabaseImpl aDB) throws DatabaseException
    {
        ClassSQL sql = ClassMap.getClassMap().getSQL(aPageClass.getName(), aDB == null ? null : aDB.getThread());
        return constructHandle(aInstancePage,aPageClass,sql, aPageClass.getKeyPropertyList(), true, aDB == null ? null : aDB.getDateFormat()); 
    }

    // Given a handle, return the instance name (not including the class group name).
    static String convertInstanceKeyToName(ClassDefinition aClassDef, String aInstanceKey)
    {
        // Find starting point of the handle's name
        int startIndex = aInstanceKey.indexOf(HANDLE_DELIMITER) + 1;
        // endIndex stays unset until the branch below picks the end of the name portion.
        int endIndex;

        if (aClassDef.usesRuleResolution())
        {
            // For resolved classes the name ends before the last " #", which starts the timestamp
            // suffix. If the suffix is absent this is -1, and the empty string is returned below.
            endIndex = aInstanceKey.lastIndexOf(" #");
        }
        else
        {
            endIndex = aInstanceKey.length();
        }

        // startIndex is never negative, because a handle with no blank gives -1 + 1 = 0 and the
        // name starts at the beginning. Only a missing timestamp suffix fails this test.
        if (startIndex >= 0 && endIndex >= 0)
        {
            String insHandle = aInstanceKey.substring(startIndex, endIndex);
            // Blanks inside the name become '!', so the blank between the class part and the first
            // rule key reads like any other key separator. For example, "CG MYCLASS MYRULE!X" with
            // no suffix gives "MYCLASS!MYRULE!X".
            insHandle = insHandle.replace(' ', INSTANCE_NAME_DELIMITER);

            return insHandle;
        }

        return "";
    }

    // Given a classname, and instance name pair, return the insId of the instance.
    static String getInsIdFromInsName(String aInstanceClass, String aInstanceName) throws BadClassDefinitionException
    {
        int idx = 0;

        // For classes using inheritance, the first key part is the class name. The result keeps
        // the '!' that ends it, so "CLS!NAME" gives "!NAME". A name with no '!' is returned whole.
        if (ClassMap.getClassMap().getDef(aInstanceClass).usesInheritance())
        {
            idx = aInstanceName.indexOf(INSTANCE_NAME_DELIMITER);

            if (idx == -1) idx = 0;
        }

        return aInstanceName.substring(idx);
    }

    // Returns the lock handle for a given instance. The lock handle is not the same as the instance's true handle,
    // since if the class has custom lock keys, they are used instead.

    static String getLockHandle(StringMap aInstancePage, ClassDefinitionImpl aPageClass, DatabaseImpl aDB) throws DatabaseException
    {
        ClassSQL sql = ClassMap.getClassMap().getSQL(aPageClass.getName(), aDB.getThread());
        // Custom lock keys drop both the class group prefix and the timestamp suffix. The standard
        // lock handle is identical to the true handle.
        return constructHandle(aInstancePage,aPageClass,sql, aPageClass.getLockPropertyList(), !aPageClass.hasCustomLockProperties(), aDB.getDateFormat()); 
    }

    // Construct a handle, given the passed in instance and class. See the top of this file for the handle format.
    private static String constructHandle(StringMap aInstancePage, ClassDefinitionImpl aPageClass, ClassSQL aSQL, List aPropertyList, boolean aIncludeClassAndTime, DateFormat aDateFormat)
    throws BadClassDefinitionException
    {
        // The buffer goes back to the factory through exchangeForString at the end. No early
        // return happens between acquire and exchange.
        StringBuffer handle = StringBufferFactory.acquire(512);
        
        // Copy up to the first field on the string representation
        if (aIncludeClassAndTime)
        {
            // The class group name always comes first. Even when it is left out, the leading blank
            // added below is stripped by trim().
            String classGroup = ClassMap.getClassMap().getClassGroupClass(aPageClass).getName();
            handle.append(classGroup);
        }

        Iterator iter = aPropertyList.iterator();
        boolean ruleDelimiter = false;

        // The first key property is assumed to be pyClassName for these classes. Its value is
        // taken from the page, and next() skips it in the list. An empty property list would throw
        // NoSuchElementException here.
        if (aPageClass.usesInheritance())
        {
            // rule delimiter appears after classname, so we duplicate most code here, rather than call the rule (or data) specific cases below
            String className = aInstancePage.getString("pyClassName");
            handle.append(HANDLE_DELIMITER).append(className == null ? "" : className);
            iter.next(); // skip the class name on the handle, since we just added it
        }
        else if (aPageClass.isRule())
        {
            // Only non-inheritance rule classes separate their first two keys with a blank; all
            // later keys use '!'.
            ruleDelimiter = true;
        }

        if (iter.hasNext())
        {
            handle.append(HANDLE_DELIMITER);
            String keyPropertyName = (String) iter.next();
            String keyValue = aInstancePage.getString(keyPropertyName);
            
            if (aSQL.isExternal())
            {
                keyValue = escapeExternalHandle(keyValue);
            }
            
            handle.append(keyValue==null ? "" : keyValue);
        }

        // For a rule this blank-separated second key is the one getHandleFromInstanceName rebuilds
        // from the first '!'.
        if (ruleDelimiter && iter.hasNext())
        {
            String keyPropertyName = (String) iter.next();
            String keyValue = aInstancePage.getString(keyPropertyName);
            
            if (aSQL.isExternal())
            {
                keyValue = escapeExternalHandle(keyValue);
            }
            
            handle.append(HANDLE_DELIMITER).append(keyValue==null ? "" : keyValue);
        }

        // copy remaining handle fields
        while (iter.hasNext())
        {
            String keyPropertyName = (String) iter.next();
            String keyValue = aInstancePage.getString(keyPropertyName);
            
            if (aSQL.isExternal())
            {
                keyValue = escapeExternalHandle(keyValue);
            }
            
            handle.append(INSTANCE_NAME_DELIMITER).append(keyValue==null ? "" : keyValue);
        }

        // If this is a resolved rule, there is one more parameter - the create timestamp of the current instance,
        // taken from the page, or set to the current date if the page has none
        if (aIncludeClassAndTime && aPageClass.usesRuleResolution())
        {
            // Reading pxCreateDateTime also writes back to the page. A missing value is set to
            // now, and a value without the " GMT" ending is rewritten in the standard stamp
            // format. The caller's page is therefore changed.
            String createDate = aInstancePage.getString("pxCreateDateTime");

            if (createDate == null || createDate.length() == 0)
            {
                createDate = aDateFormat == null ? oDTU.formatDateTimeStamp(new Date()) : aDateFormat.format(new Date());
                aInstancePage.putString("pxCreateDateTime", createDate);
            }
            else if (! createDate.endsWith(" GMT"))
            {
                // standardize format
                createDate = oDTU.formatDateTimeStamp(oDTU.parseDateTimeStamp(createDate));
                aInstancePage.putString("pxCreateDateTime", createDate);
            }

            handle.append(" #").append(createDate);
        }

        // Convert the result to a string
        String handleString;

        // External handles keep their case, because they are parsed back into key values and
        // uppercasing would change the keys. Internal handles are uppercased, so comparisons
        // ignore case.
        if (aSQL.isExternal())
        {
            handleString = StringBufferFactory.exchangeForString(handle).trim();
        }
        else
        {
            handleString = StringUtils.toUpperCase(null,StringBufferFactory.exchangeForString(handle).trim());
        }

        return handleString;
    }
    
    /**
     * Converts an external handle into a StringMap of keyproperty (as String)/key value pairs. Also pulls out the
     * class and puts it in the StringMap under pxObjClass.
     * @param aHandle - the external handle
     * @return the StringMap with values and columns bound.
     * @throws BadClassDefinitionException if the class info has a problem
     * @throws BadInputException if the handle is unparseable
     */
    static StringMap getKeysFromExternalHandle(String aHandle) 
        throws BadClassDefinitionException, BadInputException
    {
        int pos = 0;
        StringMap keys = new HashStringMap();
        
        // The class name ends at the first blank. Every remaining part is split on unescaped '!'
        // in the order of the class's key property list.
        int afterClass = aHandle.indexOf(HANDLE_DELIMITER, pos);
        if (afterClass == -1)
        {
            throw new BadInputException(null, "Database-BadInput-InvalidExternalHandle", new String[] {aHandle}, 30, null, null);
        }
        String className = aHandle.substring(pos,afterClass);
        
        keys.putString("pxObjClass", className);
                
        pos = afterClass+1;

        ClassDefinition classDef = ClassMap.getClassMap().getDef(className);
        
        Iterator keyIter = classDef.getKeyPropertyList().iterator();
        
        int afterKeyPart;
        // Run through the rest of the handle, rescanning for escaped delimiters
        while (pos < aHandle.length())
        {            
            afterKeyPart = aHandle.indexOf(INSTANCE_NAME_DELIMITER, pos);
            if (afterKeyPart == -1)
            {
                afterKeyPart = aHandle.length();
            }
            
            // Rescan while the delimiter found is escape prefaced
            while (isEscapedAt(aHandle, pos, afterKeyPart))
            {
                afterKeyPart = aHandle.indexOf(INSTANCE_NAME_DELIMITER, afterKeyPart+1);
                if (afterKeyPart == -1)
                {
                    afterKeyPart = aHandle.length();
                    break;
                }
            }
            
            String key = aHandle.substring(pos, afterKeyPart);
            String keyProperty;
            try
            {
                // More parts than key properties is rejected as a bad handle. Fewer parts is
                // rejected after the loop.
                keyProperty = (String) keyIter.next();
            }
            catch (NoSuchElementException ex)
            {
                throw new BadInputException(null, "Database-BadInput-InvalidExternalHandle", new String[] {aHandle}, 30, null, null);
            }

            keys.putString(keyProperty, unescapeExternalKeyPart(aHandle, key));
            
            // A trailing '!' moves pos past the end, so a final empty key part is never read and
            // the check for extra key properties fails.
            pos = afterKeyPart+1;
        }

        if (keyIter.hasNext())
        {
            throw new BadInputException(null, "Database-BadInput-InvalidExternalHandle", new String[] {aHandle}, 30, null, null);
        }
        
        return keys;
    }
  
    /**
     * This joins every key value except the inheritance class name with '!' and uppercases the
     * result. Null values count as empty, so keys (A, null, C) give "A!!C".
     */
    public static String getFamilyName(ClassDefinition aPageClass, StringMap aKeys)
    {
        List keyPropertyList = aPageClass.getKeyPropertyList();
        Iterator keyIter = keyPropertyList.iterator();
        StringBuffer familyName = StringBufferFactory.acquire(512);
        boolean firstKey = true;
        
        if (aPageClass.usesInheritance())
        {
            try
            {
                // The first key is pyClassName, so it is skipped. If the list is empty, the family
                // name is "".
                keyIter.next();
            }
            catch (NoSuchElementException ex)
            {
                // no key properties
                return "";
            }
        }
        
        while (keyIter.hasNext())
        {
            String keyPropertyName = (String) keyIter.next();
            String keyVal = aKeys.getString(keyPropertyName);
            
            if (firstKey)
            {
                familyName.append(keyVal==null ? "" : keyVal); 
                firstKey = false;
            }
            else
            {
                familyName.append(INSTANCE_NAME_DELIMITER).append(keyVal==null ? "" : keyVal); 
            }
        }
        
        String familyNameString = StringUtils.toUpperCase(null, familyName, 0, familyName.length());
        StringBufferFactory.release(familyName);
        
        return familyNameString;
    }
    
    /**
     * Unlike getFamilyName, this includes the class name key for inheritance classes. The result
     * is uppercased, with nulls taken as empty.
     */
    static String getInstanceName(StringMap aInstancePage, ClassDefinitionImpl aPageClass)
    {
        List keyPropertyList = aPageClass.getKeyPropertyList();
        Iterator keyIter = keyPropertyList.iterator();
        StringBuffer instanceName = StringBufferFactory.acquire(1024);
        boolean firstKey = true;
       
        while (keyIter.hasNext())
        {
            String keyPropertyName = (String) keyIter.next();
            String keyVal = aInstancePage.getString(keyPropertyName);
            
            if (firstKey)
            {
                instanceName.append(keyVal==null ? "" : keyVal); 
                firstKey = false;
            }
            else
            {
                instanceName.append(INSTANCE_NAME_DELIMITER).append(keyVal==null ? "" : keyVal); 
            }
        }
        
        String instanceNameString = StringUtils.toUpperCase(null, instanceName, 0, instanceName.length());
        StringBufferFactory.release(instanceName);
        
        return instanceNameString;
    }
    
    /**
     * Returns the key values of the instance separated by blanks, skipping the class name key
     * for classes that use inheritance.
     */
    static String getRuleName(StringMap aKeys, ClassDefinition aPageClass)
    {
        List keyPropertyList = aPageClass.getKeyPropertyList();
        Iterator keyIter = keyPropertyList.iterator();
        StringBuffer ruleName = StringBufferFactory.acquire(1024);

        if ( aPageClass.usesInheritance() )
        {
            // Unlike getFamilyName, an empty key list here throws NoSuchElementException instead
            // of returning "".
            keyIter.next();
        }

        while (keyIter.hasNext())
        {
            String keyPropertyName = (String) keyIter.next();
            String keyVal = aKeys.getString(keyPropertyName);

            // This checks the buffer length, not the key position. If the leading values are null
            // or empty, no blank is added before the next one, so (null, B) gives "B" instead of "
            // B".
            if ( ruleName.length() > 0 )
            {
                ruleName.append(HANDLE_DELIMITER);
            }

            ruleName.append(keyVal==null ? "" : keyVal);
        }

        return StringBufferFactory.exchangeForString(ruleName);
    }
    
    /**
     * Splits an inheritance instance name at the first ! into the object class and the remaining name.
     * If there is no !, the whole name is the object class.
     */  
    static InheritanceInstanceName getPartsFromInheritanceInstanceName(String aInstanceName)
    {
        InheritanceInstanceName nameParts = new InheritanceInstanceName();

        int dividerIdx = aInstanceName.indexOf(INSTANCE_NAME_DELIMITER);

        if (dividerIdx < 0)
        {
            // mName stays null when the instance name contains no '!'.
            nameParts.mObjectClass = aInstanceName;            
        }
        else
        {
            nameParts.mObjectClass = aInstanceName.substring(0, dividerIdx);
            nameParts.mName = aInstanceName.substring(dividerIdx+1, aInstanceName.length());
        }

        return nameParts;
    }

    // Given a full handle, returns just the class group.
    static String getClassGroupFromHandle(String aHandle)
    {
        int dividerIdx = aHandle.indexOf(HANDLE_DELIMITER);

        if (dividerIdx < 0)
        {
            return aHandle;
        }

        return aHandle.substring(0, dividerIdx);
    }

    static class InheritanceInstanceName
    {
        String mObjectClass;
        String mName = null;
    }
    
    // Given a full handle, returns the "defined-on" class.
    static String getDefinedOnClassFromHandle(String aHandle)
    {
        // A handle without a blank has no defined-on class, so null is returned. For a rule handle
        // "CG CLS NAME!X" this gives "CLS".
        int firstDelimiter = aHandle.indexOf(HANDLE_DELIMITER);
        if (firstDelimiter == -1)
        {
            return null;
        }
        
        int secondDelimiter = aHandle.indexOf(HANDLE_DELIMITER, firstDelimiter+1);
        if (secondDelimiter == -1)
        {
            secondDelimiter = aHandle.length();
        }

        return aHandle.substring(firstDelimiter+1, secondDelimiter);
    }

    // Escapes the given string for the external format, e.g. prefixes the instance name
    // delimiter with the escape character, and escapes the escape character itself
    private static String escapeExternalHandle(String aText)
    {
        if (aText == null)
        {
            return null;
        }
        
        // Most values contain neither special character, so they are returned without allocating a
        // buffer.
        if (aText.indexOf(INSTANCE_NAME_DELIMITER) == -1 && aText.indexOf(EXTERNAL_ESCAPE) == -1)
        {
            return aText;
        }
        
        // Doubling the length covers the worst case, in which every character is escaped.
        StringBuffer escaped = StringBufferFactory.acquire(aText.length()*2);
        
        for (int charIdx=0; charIdx < aText.length(); charIdx++)
        {
            char thisChar = aText.charAt(charIdx);
            
            switch (thisChar)
            {
                case INSTANCE_NAME_DELIMITER:
                    escaped.append(EXTERNAL_ESCAPE).append(INSTANCE_NAME_DELIMITER);
                    break;
                    
                case EXTERNAL_ESCAPE:
                    escaped.append(EXTERNAL_ESCAPE).append(EXTERNAL_ESCAPE);
                    break;
                    
                default:
                    escaped.append(thisChar);
                    break;
            }
        }
        
        return StringBufferFactory.exchangeForString(escaped);        
    }
    
    // True when the character at aIdx is preceded by an odd run of escape characters starting no earlier than aStart
    private static boolean isEscapedAt(String aText, int aStart, int aIdx)
    {
        int count = 0;
        while (aIdx-1-count >= aStart && aText.charAt(aIdx-1-count) == EXTERNAL_ESCAPE)
        {
            count++;
        }
        return count % 2 == 1;
    }

    /**
     * This reverses escapeExternalHandle. An escape at the end of the part, or one followed by
     * anything other than '!' or '\', makes the whole handle invalid. For example, "a\\!b\\\\c"
     * gives "a!b\\c".
     */
    private static String unescapeExternalKeyPart(String aEntireHandle, String aKey)
        throws BadInputException
    {
        int pos = 0;
        int nextEscape = aKey.indexOf(EXTERNAL_ESCAPE);
        
        if (nextEscape == -1)
        {
            return aKey;
        }
        
        StringBuffer unescapedHandle = StringBufferFactory.acquire(aKey.length());
        
        do
        {
            unescapedHandle.append(aKey.substring(pos, nextEscape));
            
            if (nextEscape == aKey.length()-1)
            {
                throw new BadInputException(null, "Database-BadInput-InvalidExternalHandle", new String[] {aEntireHandle}, 30, null, null);
            }
            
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
                throw new BadInputException(null, "Database-BadInput-InvalidExternalHandle", new String[] {aEntireHandle}, 30, null, null);
            }

            // This skips both the escape and the escaped character, so "\\\\" is not read again as
            // a new escape.
            pos = nextEscape+2;
            nextEscape = aKey.indexOf(EXTERNAL_ESCAPE, pos);
        }
        while (nextEscape != -1 );
                        
        unescapedHandle.append(aKey.substring(pos));
        return StringBufferFactory.exchangeForString(unescapedHandle);
    }
    
    /**
     * Converts an instance name to a handle, putting keys and everything in the correct order.
     * 
     * @param aClass The class of the instance name to convert.
     * @param aInstanceName The instance name to be converted.
     * @return The handle for that instance name. 
     */
    static String getHandleFromInstanceName(ClassDefinitionImpl aClass, String aInstanceName) throws BadInputException
    {
        StringBuffer handle = StringBufferFactory.acquire(1024);
        
        // The first chunk should be the actual instance classgroup.
        ClassDefinitionImpl classGroup = (ClassDefinitionImpl) aClass.getClassGroup();
        // The class's own uppercase name is used when it has no class group. Unlike
        // constructHandle, this adds no timestamp and does not uppercase the name.
        handle.append(classGroup == null ? aClass.getUCName() : classGroup.getUCName()).append(HANDLE_DELIMITER);
        
        // A rule with a single key has nothing to split, so its name is appended as is.
        if (aClass.isRule() && aClass.getKeyPropertyList().size() > 1)
        {
            // If the name contains two-or-more key parts, then the first is a qualified keypart representing the class of the
            // instance, and the rest are just the unqualified keys.  In the handle the first two keyparts are separated by a blank.
            int point = aInstanceName.indexOf(INSTANCE_NAME_DELIMITER);
            
            if (point == -1)
            {
                throw new BadInputException(null, "Database-BadInput", new String[] {"Instance name " + aInstanceName + " is not valid for class " + aClass.getName() + " , as it does not reflect the correct number of key properties" }, 30, null, null);
            }
            
            handle.append(aInstanceName.substring(0, point));
            handle.append(HANDLE_DELIMITER);
            handle.append(aInstanceName.substring(point+1));
        }
        else
        {
            // Just add the instance name to the handle.
            handle.append(aInstanceName);
        }
        
        return StringBufferFactory.exchangeForString(handle);
    }
}
