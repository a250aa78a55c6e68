/*
 * Reports that the caller may not delete from or save to a locked ruleset, save to a shared
 * ruleset, or open, modify, delete, search or execute. Each public static factory picks one of the
 * message ids declared here, builds its message inserts and passes them, with a fixed description,
 * to the single private constructor. That constructor forwards them to BadInputException with
 * status 30 and no cause or SQL. Only the rule handle, ruleset name and ruleset version are kept;
 * a factory that has no such value leaves the field null, so callers of the getters must handle
 * null.
 */
package com.lanritec.belvarex.pub.database;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

/** An exception that indicates an attempt to access a Rule instance
    that this Access Group does not have permission to access.
    AuthorizationException.java
*/

public final class AuthorizationException extends BadInputException
{
    private final static String VERSION = ModuleVersion.register("$Id: AuthorizationException.java 152450 2015-09-07 08:40:24Z DevCharlie $");

    static final long serialVersionUID = 1605070119251920000L;

    private static final LogHelper oLog = new LogHelper(AuthorizationException.class);

    /* Message ids. Should match the message label in the message files */
    public static final String sCannotDeleteFromLockedRuleSet = "Database-Authorization-DeleteFromSecureRuleSetVersion";
    /**
     * Each of these ids is passed unchanged as the message id of the exception built by its
     * matching factory, so the message files must define a label under the same name.
     */
    public static final String sCannotSaveToLockedRuleSet = "Database-Authorization-SaveToSecureRuleSetVersion";
    public static final String sCannotSaveToSharedRuleSet = "Database-Authorization-SaveToSharedRuleSet";
    public static final String sCannotOpen = "Database-Authorization-NoOpenAccess";
    public static final String sCannotModify = "Database-Authorization-NoModifyAccess";
    public static final String sCannotDelete = "Database-Authorization-NoDeleteAccess";
    public static final String sCannotSearch = "Database-Authorization-NoSearchAccess";
    public static final String sCannotExecute = "pxDatabaseAuthorizationNoExecutionAccess";

    /**
     * Each field is set once in the constructor and is null whenever the factory that built the
     * exception had no such value to supply.
     */
    private final String mRuleHandle;
    private final String mRuleSetName;
    private final String mRuleSetVersion;


    /** Create an AuthorizationException due to lack of permission to:
        1) delete a Rule from a locked ruleset, or
        2) save a Rule to a locked ruleset, or
        3) save a Rule to a shared ruleset, or
        4) open a Rule instance, or
        5) modify a Rule instance, or
        6) delete a Rule instance, or
        7) search for Rule instances of a particular class, or
        8) execute
    */
    private AuthorizationException(String aMsgID,
                                   String [] aMsgParams,
                                   String aRuleHandle,
                                   String aClass,
                                   String aRuleSetName,
                                   String aRuleSetVersion,
                                   String aDescr)
    {
        // Matches the protected seven-argument BadInputException constructor: a null cause, the
        // message id and inserts, status 30, the description, and null SQL and SQL inserts, since
        // an authorization failure carries no statement.
        super(null, aMsgID, aMsgParams, 30, aDescr, null, null);

        mRuleHandle = aRuleHandle;
        mRuleSetName = aRuleSetName;
        mRuleSetVersion = aRuleSetVersion;
    }


    /** Factory for creating an AuthorizationException
    */
    public static AuthorizationException createCannotDeleteFromLockedRuleSetException(String aRuleHandle,
                                                                                      String aRuleSetName,
                                                                                      String aRuleSetVersion)
    {
        // Inserts go in the order handle, ruleset name, ruleset version. The same three values are
        // also stored in the fields, so the getters return exactly what the message shows.
        return new AuthorizationException(sCannotDeleteFromLockedRuleSet,
                                          new String[] {aRuleHandle,aRuleSetName,aRuleSetVersion},
                                          aRuleHandle,
                                          null,
                                          aRuleSetName,
                                          aRuleSetVersion,
                                          "Trying to delete a Rule from a locked RuleSet");
    }


    /** Factory for creating an AuthorizationException
    */
    public static AuthorizationException createCannotSaveToLockedRuleSetException(String aRuleHandle,
                                                                                  String aRuleSetName,
                                                                                  String aRuleSetVersion)
    {
        // Same shape as the delete factory, but with the save-to-locked-ruleset message id and
        // description.
        return new AuthorizationException(sCannotSaveToLockedRuleSet,
                                          new String[] {aRuleHandle,aRuleSetName,aRuleSetVersion},
                                          aRuleHandle,
                                          null,
                                          aRuleSetName,
                                          aRuleSetVersion,
                                          "Trying to save a Rule to a locked RuleSet");
    }


    /** Factory for creating an AuthorizationException
    */
    public static AuthorizationException createCannotSaveToSharedRuleSetException(String aRuleHandle,
                                                                                  String aRuleSetName)
    {
        // No ruleset version is passed for a shared ruleset, so getRuleSetVersion returns null for
        // this exception.
        return new AuthorizationException(sCannotSaveToSharedRuleSet,
                                          new String [] {aRuleHandle,aRuleSetName},
                                          aRuleHandle,
                                          null,
                                          aRuleSetName,
                                          null,
                                          "Not authorized to save instance to this ruleset");
    }


    /** Factory for creating an AuthorizationException
    */
    public static AuthorizationException createCannotOpenException(String aInstanceName)
    {
        // The instance name is both the only message insert and the stored rule handle; both
        // ruleset fields stay null.
        return new AuthorizationException(sCannotOpen,
                                   new String [] {aInstanceName},
                                   aInstanceName,
                                   null,
                                   null,
                                   null,
                                   "Trying to open an instance without authorization");
    }


    /** Factory for creating an AuthorizationException
    */
    public static AuthorizationException createCannotModifyException(String aInstanceName)
    {
        // Same layout as the open factory, with the modify message id.
        return new AuthorizationException(sCannotModify,
                                   new String [] {aInstanceName},
                                   aInstanceName,
                                   null,
                                   null,
                                   null,
                                   "Trying to modify an instance without authorization");
    }


    /** Factory for creating an AuthorizationException
    */
    public static AuthorizationException createCannotDeleteException(String aInstanceName)
    {
        // Same layout as the open factory, with the delete message id.
        return new AuthorizationException(sCannotDelete,
                                   new String [] {aInstanceName},
                                   aInstanceName,
                                   null,
                                   null,
                                   null,
                                   "Trying to delete an instance without authorization");
    }


    /** Factory for creating an AuthorizationException
    */
    public static AuthorizationException createCannotSearchException(String aClass)
    {
        // The class name only reaches the message inserts; the rule handle is null, so
        // getRuleHandle returns null for search failures.
        return new AuthorizationException(sCannotSearch,
                                   new String [] {aClass},
                                   null,
                                   aClass,
                                   null,
                                   null,
                                   "Trying to search without authorization");
    }



    /** Factory for creating an AuthorizationException
    */
    public static AuthorizationException createCannotExecuteException(String aExecutionMethod)
    {
        // The execution method name only appears in the message inserts, so all three getters
        // return null for this exception.
        return new AuthorizationException(sCannotExecute,
                                   new String [] {aExecutionMethod},
                                   null,
                                   null,
                                   null,
                                   null,
                                   "Trying to execute without authorization");
    }



    /** Get the RuleSet Name
    */
    public String getRuleSetName()
    {
        return mRuleSetName;
    }


     /** Get the RuleSet Version
    */
    public String getRuleSetVersion()
    {
        // Non-null only for the two locked-ruleset factories, because every other factory passes
        // null for the version.
        return mRuleSetVersion;
    }

     /** Get the RuleHandle
    */
    public String getRuleHandle()
    {
        return mRuleHandle;
    }

}
