package com.lanritec.belvarex.engine.database;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBufferFactory;

import java.util.List;

/**
 * <p>
 * This class accepts a pipe delimited key and parses out its values
 * </p>
 *
 */

public class KeyParser
{
    public static final String COPYRIGHT = "Copyright (c) 2003  Example Corp.";
    public static final String VERSION = ModuleVersion.register("$Id: KeyParser.java,v 1.2 2006/04/26 21:10:33 devuser2 Exp $");
    
    //---------------------------------------------------------------------------------------------------
    /**
     * The object class 
     */
    private String mClassName;

    /**
     * The instance name
     */
    private String mRuleName;

    /**
     * The RuleSetList
     */
    private String mRuleSetList;

    /**
     * Get the ClassName 
     */
    public String getClassName()
    {
        return mClassName;
    }

    /**
     * Get the RuleName
     */
    public String getRuleName()
    {
        return mRuleName;
    }

    /**
     * Get the RuleSetList
     */
    public String getRuleSetList()
    {
        return mRuleSetList;
    }

    //---------------------------------------------------------------------------------------------------
    /**
     * Constructor
     * 
     * @param aKey key
     */
    public KeyParser(final String aKey)
    {
        // The key has the form [class|]rulename|rulesetlist. When the second '|' comes after the
        // first '[' it is part of the ruleset list, so there is no class part. Commas in the rule
        // name stand for '|'. A key without '|' leaves every field null.
        int firstPipe = aKey.indexOf("|");
        if (firstPipe != -1) 
        {
            int secondPipe = aKey.indexOf("|", firstPipe+1);
            int firstBracket = aKey.indexOf("[", firstPipe+1);
            
            // When there is no '[', firstBracket is -1. Any second '|' is then taken as the end of
            // a class-qualified name.
            if (secondPipe == -1 || (firstBracket != -1 && secondPipe>firstBracket)) 
            {
                mRuleName = aKey.substring(0, firstPipe).replace(',','|');
                mRuleSetList = aKey.substring(firstPipe+1);
            }
            else
            {
                mClassName = aKey.substring(0, firstPipe);
                mRuleSetList = aKey.substring(secondPipe+1);
                mRuleName = aKey.substring(firstPipe+1, secondPipe).replace(',','|');
            }
        }
    }

    /**
     * This is used to parse out the value following the given tag and an equal sign
     * 
     * @param aRuleName Key and potential values
     * @param aTagName The tag to look for
     * @return The value of the tag, or null if not found
     */
    public static String parseDefinition(String aRuleName, String aTagName)
    {
        String tagValue = null;

        if (aRuleName != null)
        {
            // This is a plain substring search. A tag found inside a longer tag or inside a value
            // also matches. The value ends at the next '|'.
            int classNameIndex = aRuleName.indexOf(aTagName);
            if (classNameIndex != -1)
            {
                int equalSignIndex = aRuleName.indexOf("=", classNameIndex+1);
                if (equalSignIndex != -1)
                {
                    int pipeIndex = aRuleName.indexOf("|", equalSignIndex);
                    if (pipeIndex != -1)
                    {
                        tagValue = aRuleName.substring(equalSignIndex+1, pipeIndex);
                    }
                    else
                    {
                        // With no closing '|', the last character of the key is dropped, as if it
                        // were a closing delimiter. "A=xyz]" gives "xyz".
                        tagValue = aRuleName.substring(equalSignIndex+1, aRuleName.length()-1);
                    }
                }
            }
        }

        return(tagValue);
    }

    /**
     * Returns the actual rule name based off the key passed in: the values of the class's key
     * properties (other than pyClassName), each followed by a blank.
     * 
     * @param aRuleName String containing rule key description and values
     * @return The total rule name
     */
    public static String parseRuleName(String aRuleName)
    {
        StringBuffer ruleName = StringBufferFactory.acquire(100);

        if (aRuleName != null)
        {
            // The class lookup uses the PXOBJCLASS tag. Each key is then looked up under its
            // uppercased name, so the key text must use uppercase tags.
            String objClass = parseDefinition(aRuleName, "PXOBJCLASS");
            
            /* Look up the key properties of the class given in the text key */
            if (objClass != null)
            {
                ClassDefinitionImpl classDef = ClassDefinitionImpl.getClass(objClass);

                if (classDef != null)
                {
                    List keys = classDef.getKeyPropertyList();
                    for (int i=0; i<keys.size(); i++)
                    {
                        String key = (String)keys.get(i);
                        if (key.equalsIgnoreCase("pyClassName") == false)
                        {
                            String value = parseDefinition(aRuleName, key.toUpperCase());
                            if (value != null)
                            {
                                // Every value is followed by a blank, so a non-empty result always
                                // ends with a trailing blank.
                                ruleName.append(value + " ");
                            }
                        }
                    }
                }
            }
        }
        return(StringBufferFactory.exchangeForString(ruleName));
    }
}
