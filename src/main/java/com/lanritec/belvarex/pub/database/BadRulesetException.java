package com.lanritec.belvarex.pub.database;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
     Database exception due to a bad RuleSet exception.
    BadRulesetException.java
    com.lanritec.belvarex.pub.database
*/

public class BadRulesetException extends DatabaseException
{
private final static String VERSION = ModuleVersion.register("$Id: BadRulesetException.java 73860 2013-11-14 10:25:38Z DevEcho $");

    static final long serialVersionUID = 1605070119251920000L;

   /*
    * Save bad ruleset name.
    *
    * @serial Saves the name of the bad ruleset
    */
    private String mBadRuleset;

    /**
     * Construct a BadRulesetException exception.
     *
     * @param aBadRuleset The name of the bad ruleset
     * @param aDescr This is the text string that is the exception description
    */
    public BadRulesetException(String aBadRuleset, String aDescr)
    {
        // Every constructor stores the ruleset name, so getBadRuleset is set by all of them.
        super("Database-BadRuleSet",
             new String[] {aBadRuleset},
             aDescr);

        mBadRuleset = aBadRuleset;
    }


	 /**
     * Construct a BadRulesetException exception with a default description.
     *
     * @param aBadRuleset The name of the bad ruleset
     */
    public BadRulesetException(String aBadRuleset)
    {
        // The default description puts the ruleset name in quotes; a null name is shown as the
        // word null.
        super("Database-BadRuleSet",
             new String[] {aBadRuleset},
             "Encountered a bad ruleSet \"" + aBadRuleset + "\"");

        mBadRuleset = aBadRuleset;
    }


	  /**
     * Construct a BadRulesetException exception with msgId and descr
     *
     * @param aMsgID The id of the message string used by client to
     * lookup the action
     * @param aBadRuleset The name of the bad ruleset
     * @param aDescr This is the text string that is the exception description
     */
    public BadRulesetException(String aMsgID, String aBadRuleset, String aDescr)
    {
        super(aMsgID,
             new String[] {aBadRuleset},
             aDescr);

        mBadRuleset = aBadRuleset;
    }

	 /**
     * Construct a BadRulesetException wrapping another database exception
     *
     * @param aBadRuleset The name of the bad ruleset
     * @param aDescr This is the text string that is the exception description
     * @param e The exception to be wrapped.
     */
    public BadRulesetException(String aBadRuleset, String aDescr, DatabaseException e)
    {
        // The wrapped database exception becomes the cause. Severity 30 matches the rest of this
        // package.
        super(e,
	             "Database-BadRuleSet",
		         new String[] {aBadRuleset},
		         30,
		         aDescr,
		         null,
		          null);

        mBadRuleset = aBadRuleset;
    }
	/**
    * Get exception's ruleset.
    * Some Getter methods were created so a client can retrieve single
    * attribute of a specific type without a message parser.
    *
    */
    String getBadRuleset()
    {
        // This getter has package access, so only classes in this package can read the name
        // directly.
        return mBadRuleset;
    }

}
