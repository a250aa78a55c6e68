package com.lanritec.belvarex.data.internal.access;

import com.lanritec.belvarex.data.external.access.KeyParser;
import com.lanritec.belvarex.data.internal.DataProviderBridge;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.pub.database.ClassDefinition;

import java.util.List;

/**
 * Splits a rule cache key into class name, rule name and either a rule set list or an
 * application/rule set hash. Fields the key does not supply stay null.
 */
public class KeyParserImpl implements KeyParser {

    private static final String VERSION = ModuleVersion.register("$Id: KeyParserImpl.java 182112 2016-03-16 14:15:05Z dev1 $");

    private String mClassName;
    private String mRuleName;
    private String mRuleSetList;
    private String mRuleAppVersionAndRuleSetsHash;
    private String mAppNameAndVersion;

    @Override
    public String getClassName()
    {
        return mClassName;
    }

    @Override
    public String getRuleName()
    {
        return mRuleName;
    }

    @Override
    public String getRuleSetList()
    {
        return mRuleSetList;
    }

    @Override
    public String getRuleAppVersionAndRuleSetsHash()
    {
        return mRuleAppVersionAndRuleSetsHash;
    }

    @Override
    public String getAppNameAndVersion()
    {
        return mAppNameAndVersion;
    }

    /**
     * Constructor that disects the rule key into its constituent pieces. The normal key format is "CLASSNAME|RULENAME"
     * followed by the rule set information.
     *
     * In the failed instance case, the algorithm follows that separator '|' characters are swapped for commas (","). So
     * it must be reversed if you want to use a comma in some kind of key. Anyway, the format for failed instance keys is:
     * "CLASSNAME|RULENAME[PREDICATE]". Here's where we have a problem -- both the failed instance keys, and the single
     * or all candidates resolution exhibit the problem "RULENAME.PREDICATE|RULESETLIST". The goal here is then to find
     * whether the seconds '|' comes before the first '[', because that tells us if it's one of the above forms or not.
     * If it comes before the '[' then we know it's one of the regular rule keys
     *
     * @param aKey        rule key, could represent single rule, all candidates, or failed instance predicate
     * @param aShared     true if rule key was cached at a shared rule set level
     * @param aIsUnique   true if the key to be parsed is for unique table
     */
    public KeyParserImpl(String aKey, boolean aShared, boolean aIsUnique)
    {
        // A unique-table key carries an extra leading segment, so its first pipe is skipped and
        // the second pipe plays the role of the first.
        int firstPipe = -1;
        int firstIgnorePipe = -1;

        if (aIsUnique)
        {
            firstIgnorePipe = (aKey != null) ? aKey.indexOf("|") : -1;

            if (firstIgnorePipe != -1)
            {
                // If a unique-table key has only one pipe, firstPipe stays -1 and nothing is
                // parsed.
                firstPipe = aKey.indexOf("|", firstIgnorePipe + 1);
            }
        }
        else
        {
            firstPipe = (aKey != null) ? aKey.indexOf("|") : -1;
        }

        // A null key or a key without the needed pipe leaves every field null.
        if (firstPipe != -1)
        {
            int secondPipe;
            int leftBracket = aKey.indexOf("[", firstPipe + 1);
            // A second pipe before any '[' means a regular CLASSNAME|RULENAME|REST key. A '['
            // first means the pipe belongs to a predicate, as in "A|B[x|y]", which is parsed as
            // RULENAME|REST.
            if ((((secondPipe = aKey.indexOf("|", firstPipe + 1)) != -1) &&
                ((leftBracket == -1) || (secondPipe < leftBracket)))    )
            {

                //check if it is unique unique table then left side string is className.
                if (aIsUnique)
                {
                    mClassName = aKey.substring(firstIgnorePipe + 1, firstPipe);
                } else
                {
                    mClassName = aKey.substring(0, firstPipe);
                }

                if (aShared)
                {
                    // Shared keys carry a hash after the rule name instead of a rule set list;
                    // only one of the two fields is ever set.
                    mRuleAppVersionAndRuleSetsHash = aKey.substring(secondPipe + 1);
                }
                else
                {
                    mRuleSetList = aKey.substring(secondPipe + 1);
                }
                // Commas inside the rule name stand in for pipes, so "A|B,C|RS" yields rule name
                // "B|C".
                mRuleName = aKey.substring(firstPipe + 1, secondPipe).replace(',', '|');
            } else    // the Represents the RULENAME.PREDICATE|RULES[,]ETLIST rather than
            // CLASSNAME|RULENAME version, so we still need to parse only to rulename| '('FIRST PIPE)
            {
                //check if it is unique table then skip the leading part before the first pipe.
                if (aIsUnique == true)
                {
                    // In this form there is no class name, so mClassName remains null.
                    mRuleName = aKey.substring(firstIgnorePipe + 1, firstPipe).replace(',', '|');
                } else
                {
                    mRuleName = aKey.substring(0, firstPipe).replace(',', '|');
                }

                if (aShared)
                {
                    mRuleAppVersionAndRuleSetsHash = aKey.substring(firstPipe + 1);
                }
                else
                {
                    mRuleSetList = aKey.substring(firstPipe + 1);
                }
            }
        }
    }

    /** C'tor used when generating a KeyParserImpl at cache insertion/removal time */
    public KeyParserImpl(String aKey)
    {
        // Cache insertion and removal keys never have the unique-table prefix or the shared hash
        // form, so the rest always goes to mRuleSetList.
        int firstPipe = (aKey != null) ? aKey.indexOf("|") : -1;

        // Avoid NullPointer, do nothing
        if (firstPipe == -1)
        {
            return;
        }

        if (aKey.startsWith("SCR|"))
        { // The key is no a rule but a shared cached rule
            // Shared cached rule keys are expected to look like "SCR|CLASS|RULE|..."; a key with
            // fewer than three segments throws ArrayIndexOutOfBoundsException.
            String[] singleCandidateKeyParts = aKey.split("\\|");
            mClassName = singleCandidateKeyParts[1];
            mRuleName = singleCandidateKeyParts[2];
            mRuleSetList = "<< ALL >>";
        }
        // Separator '|' characters are swapped for commas (","). So it must be reversed if you
        // want to use a comma in some kind of key. Anyway, the format for failed instance keys is:
        // "CLASSNAME|RULENAME[PREDICATE]". Here's where we have a problem -- both the failed instance keys, and the
        // single or all candidates resolution exhibit the problem "RULENAME.PREDICATE|RULESETLIST". The goal here is then
        // to find whether the seconds '|' comes before the first '[', because that tells us if it's one of the above
        // forms or not. If it comes before the '[' then we know it's one of the regular rule keys
        else
        {
            int leftBracket = aKey.indexOf("[", firstPipe + 1);
            int secondPipe;
            if (((secondPipe = aKey.indexOf("|", firstPipe + 1)) != -1) && ((leftBracket == -1) || (secondPipe < leftBracket)))
            {
                mClassName = aKey.substring(0, firstPipe);
                mRuleSetList = aKey.substring(secondPipe + 1);
                mRuleName = aKey.substring(firstPipe + 1, secondPipe).replace(',', '|');
            }
            else
            { // Represents the RULENAME.PREDICATE|RULESETLIST rather than CLASSNAME|RULENAME version, so we still need to parse only to rulename| '('FIRST PIPE)
                mRuleName = aKey.substring(0, firstPipe).replace(',', '|');
                mRuleSetList = aKey.substring(firstPipe + 1);
            }
        }
    }

    /**
     * Returns the text between the '=' after aTagName and the next pipe. Without a following pipe,
     * the last character is dropped; "X=abc]" yields "abc". Null input, a missing tag or a missing
     * '=' gives null. The tag is matched as a substring anywhere, so a tag contained in a longer
     * name can match that name first.
     */
    public static String parseDefinition(String aRuleName, String aTagName)
    {
        String tagValue = null;

        if (aRuleName != null)
        {
            int classNameIndex = aRuleName.indexOf(aTagName);
            if (classNameIndex != -1)
            {
                int equalSignIndex = aRuleName.indexOf("=", classNameIndex + 1);
                if (equalSignIndex != -1)
                {
                    int pipeIndex = aRuleName.indexOf("|", equalSignIndex);
                    if (pipeIndex != -1)
                    {
                        tagValue = aRuleName.substring(equalSignIndex + 1, pipeIndex);
                    } else
                    {
                        tagValue = aRuleName.substring(equalSignIndex + 1, aRuleName.length() - 1);
                    }
                }
            }
        }

        return tagValue;
    }

    /**
     * Parses the key of a failed instance to derive a rule name from the values of its class's key properties.
     */
    public static String parseRuleName(String aRuleName)
    {

        // Joins the values of the class's key properties, each followed by one space;
        // "pyClassName" is skipped. A missing class, definition or value gives an empty or shorter
        // string, never null.
        StringBuilder ruleName = StringBuilderFactory.acquire(100);

        if (aRuleName != null)
        {
            String objClass = parseDefinition(aRuleName, "PXOBJCLASS");

            if (objClass != null)
            {
                ClassDefinition classDef = DataProviderBridge.get().getClass(objClass);

                if (classDef != null)
                {
                    List keys = classDef.getKeyPropertyList();

                    for (int i = 0; i < keys.size(); i++)
                    {
                        String key = (String) keys.get(i);

                        if (!key.equalsIgnoreCase("pyClassName"))
                        {
                            // Tags in the failed-instance key are upper case, so the property name
                            // is upper-cased before the lookup.
                            String value = parseDefinition(aRuleName, key.toUpperCase());

                            if (value != null)
                            {
                                ruleName.append(value + " ");
                            }
                        }
                    }
                }
            }
        }

        return StringBuilderFactory.exchangeForString(ruleName);

    }

}
