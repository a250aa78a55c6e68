package com.lanritec.belvarex.util;

import com.lanritec.belvarex.engine.runtime.Executable;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.clipboard.InvalidParameterException;
import com.lanritec.belvarex.pub.database.Database;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * This class provides functions to convert all instances of Rule-Declare-Constraint ( 
 * and Rule-Declare-Expression ) classes into instances of Rule-Declare-Constraints( and
 * Rule-Declare-Expressions ).
 * 
 */

public final class DeclarativeConversionUtility
{
    public final static String COPYRIGHT = "Copyright (c) 2003  Acme Software";

    public final static String VERSION = com.lanritec.belvarex.priv.ModuleVersion.register("$Id: DeclarativeConversionUtility.java,v 1.25 2006/04/26 21:10:15 jdoe Exp $");

    static private final com.lanritec.belvarex.priv.LogHelper oLog = new com.lanritec.belvarex.priv.LogHelper(DeclarativeConversionUtility.declarativeConversionUtilityClass == null ? (DeclarativeConversionUtility.declarativeConversionUtilityClass = classForName("com.lanritec.belvarex.util.DeclarativeConversionUtility")) : DeclarativeConversionUtility.declarativeConversionUtilityClass);

    private final PublicAPI mTools;

    private final boolean mNoWrite;

    private String mReqURI;

    private String mHomeDirectory;

    /**
     * Constructor
     * @param aTools Runtime handle to be used for all Clipboard and
     * Database function calls.
     * @param aNoWrite If this is true then DB changes are not written.
     * Used for testing where real Database changes are not desired.
     */
    public DeclarativeConversionUtility( PublicAPI aTools, boolean aNoWrite )
    {
        // The cast requires the PublicAPI to actually be an Executable; any other implementation
        // fails with ClassCastException.
        mTools = (Executable)aTools;
        mNoWrite = aNoWrite;
        ClipboardPage requestorPage = mTools.getThread().getRequestor().getRequestorPage();
        mReqURI = requestorPage.getString("pxReqURI");
        // Both requestor values are needed later to build the image path in generateHTMLProperty,
        // so blanks are rejected up front.
        if ( mReqURI.length() == 0 )
        {
            throw new InvalidParameterException( "pxRequestor.pxReqURI", this
                    .getClass().getName(),
                    "DeclarativeConversionUtility()", "cannot be blank" );
        }
        mHomeDirectory = requestorPage.getString("pxHomeDirectory");
        if ( mHomeDirectory.length() == 0 )
        {
            throw new InvalidParameterException( "pxRequestor.pxHomeDirectory",
                    this.getClass().getName(),
                    "DeclarativeConversionUtility()", "cannot be blank" );
        }
    }

    /**
     * Utility method to determine when to use the new version of the
     * Declarative Framework
     * @return always true
     */
    public static boolean usingNewVersion()
    {
        return true;
    }

    /**
     * Converts all Rule-Declare-Constraint class instances into
     * Rule-Declare-Constraints class instances.
     * @param aOnlyIfNew If this is true then saving a converted instance will
     * fail if an instance with the same name exists in the database.
     * @throws DatabaseException
     */
    public void convertAllConstraintInstances( boolean aOnlyIfNew )
            throws DatabaseException
    {
        convertAllInstances( "Rule-Declare-Constraint", aOnlyIfNew );
    }

    /**
     * Converts all Rule-Declare-Expression class instances into
     * Rule-Declare-Expressions class instances.
     * @param aOnlyIfNew If this is true then saving a converted instance will
     * fail if an instance with the same name exists in the database.
     * @throws DatabaseException
     */
    public void convertAllExpressionInstances( boolean aOnlyIfNew )
            throws DatabaseException
    {
        convertAllInstances( "Rule-Declare-Expression", aOnlyIfNew );
    }

    private void convertAllInstances( String aClassName, boolean aOnlyIfNew )
            throws DatabaseException
    {
        Database d = mTools.getDatabase();
        // Create a list page
        ClipboardPage listPage = mTools.getThread().createPage("Code-Pega-List", "");
        listPage.putString("pyObjClass", aClassName);
        // A value of "0" is passed as the record limit. The loop calls list again while pxMore
        // reports "true", and all rows are read afterwards from pxResults.
        listPage.putString("pyMaxRecords", "0");
        do
        {
            d.list( listPage, false );
        } while ( "true".equalsIgnoreCase( listPage.getString("pxMore") ));
        Iterator i = listPage.getProperty("pxResults").iterator();
        while ( i.hasNext() )
        {
            ClipboardPage cp = ((ClipboardProperty)i.next())
                    .getPageValue();
            try
            {
                if ( aClassName.equals( "Rule-Declare-Constraint" ))
                {
                    convertConstraintInstance( cp, aOnlyIfNew );
                } else if ( aClassName.equals( "Rule-Declare-Expression" ))
                {
                    convertExpressionInstance( cp, aOnlyIfNew );
                } else
                {
                    // This branch is reached only if a class name other than the two checked above
                    // is passed in.
                    throw new com.lanritec.belvarex.pub.clipboard.InvalidParameterException( 
                            "aClassName = '" + aClassName + "'", 
                            "DeclarativeConversionUtility", 
                            "convertAllInstances",
                            "" );
                }
            } catch ( Throwable t )
            {
                oLog.fatal( "Error in conversion", t );
            }
        }
    }

    /**
     * Convert the specified instance of a Rule-Declare-Constraint class into
     * an instance of Rule-Declare-Constraints class.
     *
     * @param aInstanceKey The primary key for an instance of a
     * Rule-Declare-Constraint class.
     * @param aOnlyIfNew If this is true then saving a converted instance will
     * fail if an instance with the same name exists in the database.
     * @return A ClipboardPage for an instance of a Rule-Declare-Constraints class
     * @throws DatabaseException
     */
    public ClipboardPage convertConstraintInstance( String aInstanceKey,
            boolean aOnlyIfNew ) throws DatabaseException
    {
        return convertConstraintInstance( mTools.getDatabase().open(
                aInstanceKey,
                false ), aOnlyIfNew );
    }

    /**
     * Convert the specified instance of a Rule-Declare-Expression class into
     * instances of a Rule-Declare-Expressions class.
     *
     * @param aInstanceKey The primary key for an instance of a
     * Rule-Declare-Expression class.
     * @param aOnlyIfNew If this is true then saving a converted instance will
     * fail if an instance with the same name exists in the database.
     * @return A List of ClipboardPages for instances of a Rule-Declare-Expressions class
     * @throws DatabaseException
     */
    public List convertExpressionInstance( String aInstanceKey,
            boolean aOnlyIfNew ) throws DatabaseException
    {
        return convertExpressionInstance( mTools.getDatabase().open(
                aInstanceKey,
                false ), aOnlyIfNew );
    }

    /**
     * Convert the specified instance of a Rule-Declare-Constraint class into
     * an instance of a Rule-Declare-Constraints class.
     *
     * @param aInstancePage The ClipboardPage for an instance of a
     * Rule-Declare-Constraint class to be converted.
     * @param aOnlyIfNew If this is true then saving a converted instance will
     * fail if an instance with the same name exists in the database.
     * @return A ClipboardPage for an instance of a Rule-Declare-Constraints class
     * @throws DatabaseException
     */
    public ClipboardPage convertConstraintInstance( ClipboardPage aInstancePage,
            boolean aOnlyIfNew ) throws DatabaseException
    {
        ClipboardPage newPage = mTools.getThread().createPage( "Rule-Declare-Constraints", "" );
        // All properties of the old instance are copied, including .pyConstraintList, and each row
        // of that list is then rewritten in place.
        newPage.putAll( aInstancePage, (byte) 0 );
        ClipboardProperty constraintList = newPage
                .getProperty( ".pyConstraintList" );
        Iterator i = constraintList.iterator();
        while ( i.hasNext() )
        {
            ClipboardPage constraintPage = ((ClipboardProperty)i
                    .next()).getPageValue();
            ClipboardPage newConstraintPage = mTools.getThread().createPage( "Embed-Rule-Declare-Constraints", "" );
            newConstraintPage.putAll( constraintPage, (byte) 0 );
            ClipboardProperty pyExpression = newConstraintPage
                    .getProperty( ".pyExpression" );
            String currentExpression = pyExpression.getStringValue();

            // Prepend the target property to the expression
            String currentTarget = newConstraintPage
                    .getString( "pyTargetProperty" );
            // The target is concatenated directly with no separator. For example, target ".A" and
            // expression ">5" become ".A>5".
            currentExpression = currentTarget + currentExpression;

            String constraintType = newConstraintPage
                    .getString( "pyConstraintType" );

            // convert ISNOT type
            if ( constraintType.equals( "ISNOT" ))
            {
                // This runs after the target is prepended, so the whole comparison is negated. For
                // example, ".A>5" becomes "!(.A>5)".
                currentExpression = "!(" + currentExpression + ")";
            }

            pyExpression.setValue( convertFunctionCalls( currentExpression ));
            // Writing back into the row of newPage's list means the converted constraint is what
            // gets saved.
            constraintPage.replace( newConstraintPage );
        }
        saveNewInstance( newPage, aOnlyIfNew );
        return newPage;
    }

    /**
     * Convert the specified instance of a Rule-Declare-Expression class into
     * instances of a Rule-Declare-Expressions class.
     *
     * @param aInstance The ClipboardPage for an instance of a
     * Rule-Declare-Expression class to be converted.
     * @param aOnlyIfNew If this is true then saving a converted instance will
     * fail if an instance with the same name exists in the database.
     * @return A List of ClipboardPages for instances of a Rule-Declare-Expressions class
     * @throws DatabaseException
     */
    public List convertExpressionInstance( ClipboardPage aInstance,
            boolean aOnlyIfNew ) throws DatabaseException
    {
        // Collect the Primary page properties
        List newInstancePages = new LinkedList();
        // Each converted row becomes its own Rule-Declare-Expressions instance, so these shared
        // header values are copied into every new page.
        String pyPageContext = aInstance.getString(".pyPageContext");
        String pyPageContextClass = aInstance
                .getString(".pyPageContextClass");
        String pyClassName = aInstance.getString(".pyClassName");
        String pyUsage = aInstance.getString("pyUsage");
        String pyDescription = aInstance.getString("pyDescription");
        String pyRuleSet = aInstance.getString("pyRuleSet");
        String pyRuleSetVersion = aInstance.getString("pyRuleSetVersion");
        String pyLabel = aInstance.getString("pyLabel");
        String pxUpdateDateTime = aInstance.getString("pxUpdateDateTime");
        ClipboardProperty pyPagesAndClasses = aInstance
                .getProperty( ".pyPagesAndClasses" );
        ClipboardProperty pyExpressionList = aInstance
                .getProperty( ".pyExpressionList" );
        Iterator exprIter = pyExpressionList.iterator();
        int row = 0;
        while ( exprIter.hasNext() )
        {
            row++;
            ClipboardPage oldExpr = ((ClipboardProperty)exprIter
                    .next()).getPageValue();
            // These rows produce no instance, and they still count towards row.
            if ( oldExpr.getString("pyTargetProperty").startsWith("//"))
            {
                // Skip entries whose target property starts with "//"
                continue;
            }

            ClipboardPage newPage = mTools.getThread().createPage( "Rule-Declare-Expressions","" );

            // Apply the default model, then copy the primary page properties
            mTools.applyModel( newPage, null, "pyDefault" );
            newPage.putString( "pyPageContext", pyPageContext );
            newPage.putString( "pyPageContextClass", pyPageContextClass );
            newPage.putString( "pyClassName", pyClassName );
            newPage.putString( "pyUsage", pyUsage );
            newPage.putString( "pyDescription", pyDescription );
            newPage.putString( "pyRuleSet", pyRuleSet );
            newPage.putString( "pyRuleSetVersion", pyRuleSetVersion );
            newPage.putString( "pyLabel", pyLabel );
            newPage.putString( "pxUpdateDateTime", pxUpdateDateTime );
            newPage.putString( "pyTargetProperty", oldExpr.getString("pyTargetProperty"));
            newPage.put( "pyPagesAndClasses", pyPagesAndClasses );
            ClipboardPage defaultExpr = mTools.getThread().createPage(
                        "Embed-Rule-Declare-Expressions",
                        "" );
            defaultExpr.putString( ".pyExpression", convertFunctionCalls(
                    oldExpr.getString(".pyExpression")));
            // A blank expression type defaults to "EQUALS".
            defaultExpr.putString( ".pyExpressionType",
                    (oldExpr.getString(".pyExpressionType").length() > 0)
                            ? (String)oldExpr.getString(".pyExpressionType")
                            : "EQUALS" );
            defaultExpr.putString( ".pyGeneratedActivity",
                    (String)oldExpr.getString(".pyGeneratedActivity") );
            newPage.getProperty(".pyDefaultExpression").
                    setValue( defaultExpr );
            // The page is added to the result even when the save is skipped or fails validation.
            saveNewInstance( newPage, aOnlyIfNew );
            newInstancePages.add( newPage );
        }
        return newInstancePages;
    }

    /**
     * Fills the HTML editor properties for each expression row and constraint row. Only the two
     * converted classes are accepted; any other class throws.
     */
    private void createHTMLProperties( ClipboardPage aInstance )
    {
        if ( aInstance.getClassName().equals( "Rule-Declare-Expressions" ))
        {
            ClipboardProperty expressionList = aInstance
                    .getProperty( ".pyExpressionList" );
            Iterator i = expressionList.iterator();
            while ( i.hasNext() )
            {
                ClipboardPage page = ((ClipboardProperty)i.next())
                        .getPageValue();
                setHTMLPurpose( page, "pyExpressionHTML",
                        generateHTMLProperty( aInstance, page.getString(
                                "pyExpression" )));
                if ( page.getString("pyWhen").length() > 0 )
                {
                    setHTMLPurpose( page, "pyWhenHTML",
                            generateHTMLProperty( aInstance,page.getString("pyWhen")));
                }
            }
            ClipboardPage defaultPage = (ClipboardPage)aInstance
                    .getPage("pyDefaultExpression" );
            setHTMLPurpose( defaultPage, "pyExpressionHTML",
                    generateHTMLProperty( aInstance,defaultPage.getString(
                            ".pyExpression" )));
        } else if ( aInstance.getClassName().equals( "Rule-Declare-Constraints" ))
        {
            ClipboardProperty expressionList = aInstance
                    .getProperty( ".pyConstraintList" );
            Iterator i = expressionList.iterator();
            while ( i.hasNext() )
            {
                ClipboardPage page = ((ClipboardProperty)i.next())
                        .getPageValue();
                setHTMLPurpose( page, "pyExpressionHTML",
                        generateHTMLProperty( aInstance, page.getString(
                                "pyExpression" )));
                if ( page.getString("pyWhen").length() > 0 )
                {
                    setHTMLPurpose( page, "pyWhenHTML",
                            generateHTMLProperty( aInstance, page.getString("pyWhen")));
                }
            }
        } else
        {
            throw new InvalidParameterException( "aInstance is "
                    + aInstance.getClassName(), this.getClass().getName(),
                    "createHTMLProperties", "invalid class" );
        }
    }

    private void setHTMLPurpose( ClipboardPage aPage, String aPropertyName,
            String aExpressionHTML )
    {
        aPage.putString( aPropertyName, aExpressionHTML );
        if ( aPropertyName.equals( "pyExpressionHTML" ))
        {
            aPage.putString( "pyExpressionFunction", "{expression}" );
            // Both HTML properties are tagged as free-form expressions. Any other property name
            // sets only its own value.
            aPage
                    .putString( "pyExpressionPurpose",
                            "1FreeFormExpressionInteger" );
        } else if ( aPropertyName.equals( "pyWhenHTML" ))
        {
            aPage.putString( "pyWhenFunction", "{expression}" );
            aPage.putString( "pyWhenPurpose", "1FreeFormExpressionInteger" );
        }
    }

    /**
     * The expression is inserted into a single-quoted attribute without escaping, so it is written
     * exactly as given.
     */
    private String generateHTMLProperty (  ClipboardPage aRulePage, String aExpression  ) 
    {
        StringBuffer expressionBuffer = new StringBuffer();
        expressionBuffer
                .append( "<TABLE> <TBODY> <TR> <TD><INPUT class=InputIntellisenseStyle id=expression " )
                .append( "onfocus=zUtil_SmartPromptFocusHandler() size=70 value='" )
                .append( aExpression )
                .append( "' name=expression ISNS_POPUPTYPE=\"DIV\" ISNS_BASECLASS=\"pySmartPromptClass\" " )
                .append( "ISNS_CLASS=\"Rule-Obj-Property\" ISNS_FIELDTYPE=\"PROPERTY\" AUTOCOMPLETE=\"off\">" )
                .append( "</TD> <TD><IMG class=$AI-SearchStyle style=\"CURSOR: hand\" " )
                .append( "onclick='zUtil_runSearchActivity(\"expression\", \"&amp;" )
                .append( "pyActivity=@baseclass.BuildExpression&amp;pyClassName=[pySmartPromptClass]" )
                .append( "&amp;pyExpression=[expression]&amp;expectedType=\", \"300px\", \"600px\");'" )
                .append( "alt=Search src=\"" )
                .append( mReqURI )
                .append( mHomeDirectory )
                .append( "/images/rfsearch.gif\" border=0> </TD></TR></TBODY></TABLE>" );
        return expressionBuffer.toString();
    }

    /**
     * Convert all occurances of @FUNCTION to @function in an expression 
     * string.
     * @param aExpressionText An expression in text string format.
     * @return A new string with all occurances of @FUNCTION converted to 
     * @function
     */
    private String convertFunctionCalls( String aExpressionText )
    {
        // Only calls written with an opening parenthesis are lowercased. A name with no "(" after
        // it is left unchanged.
        String expressionText = StringUtils.replaceAll(aExpressionText,"@ABS(",
                                                     "@abs(");
        expressionText = StringUtils.replaceAll(expressionText,"@AVERAGE(",
                                                "@average(");
        expressionText = StringUtils.replaceAll(expressionText,"@CEIL(","@ceil(");
        expressionText = StringUtils.replaceAll(expressionText,"@EXP(", "@exp(");
        expressionText = StringUtils.replaceAll(expressionText,"@FLOOR(", 
                                                "@floor(");
        expressionText = StringUtils.replaceAll(expressionText,"@MAX(","@max(");
        expressionText = StringUtils.replaceAll(expressionText,"@MEDIAN(",
                                                "@median(");
        expressionText = StringUtils.replaceAll(expressionText,"@MIN(","@min(");
        expressionText = StringUtils.replaceAll(expressionText,"@MODE(",
                                                "@mode(");
        expressionText = StringUtils.replaceAll(expressionText,"@ROUND(",
                                                "@round(");
        expressionText = StringUtils.replaceAll(expressionText,"@SQR(","@sqr(");
        expressionText = StringUtils.replaceAll(expressionText,"@SQRT(", 
                                                "@sqrt(");
        expressionText = StringUtils.replaceAll(expressionText,"@STDEV(", 
                                                "@stdev(");
        expressionText = StringUtils.replaceAll(expressionText,"@SUM(","@sum(");
        expressionText = StringUtils.replaceAll(expressionText,"@WHEN(", 
                                                "@when(");
        return expressionText;
    }

    private boolean saveNewInstance( ClipboardPage aNewPage, boolean aOnlyIfNew )
            throws DatabaseException
    {
        RuleSetSpecificationImpl ruleset;
        try {
            // An invalid ruleset makes the method return false without saving and without logging
            // anything.
            ruleset =  (RuleSetSpecificationImpl)RuleSetSpecificationImpl.getInstance( aNewPage
                    .getString("pyRuleSet"), aNewPage.getString("pyRuleSetVersion") );
        } catch ( com.lanritec.belvarex.pub.database.BadRulesetException bre ) {
            // The ruleset specification is invalid, skip this conversion
            return false;
        }

        // Add new ruleset to authorization list.
        com.lanritec.belvarex.authorization.Authorization a = (com.lanritec.belvarex.authorization.Authorization)mTools.getAuthorizationHandle();
        boolean rulesetAlreadyExisted = false;
        try
        {
            // If the ruleset is not already on the authorization list, it is added for the length
            // of this save so that the open, validate and save calls below can use it. The finally
            // block takes it off again.
            rulesetAlreadyExisted = a.getRuleSets().isRulesetInList(ruleset);
            if ( !rulesetAlreadyExisted)
            {
                ArrayList alTemp = new ArrayList();
                alTemp.add( ruleset.toString() );
                if (!a.alterRuleSetList(0, alTemp))
                {
                    oLog.error("Unable to add ruleset '" + ruleset.toString() + 
                            "' to authorization list.");
                }
            }

            ClipboardPage deletedPage = null;
            if ( ! mNoWrite )
            {
                ClipboardPage existingPage = null;
                // The lookup and delete are skipped in no-write mode, so a test run never removes
                // existing rules.
                existingPage = mTools.getDatabase().open(aNewPage,false);
                // An existing rule counts as the same only if pyClassName matches. Otherwise it is
                // neither reported nor deleted.
                if ( ( existingPage != null )
                        && ( aNewPage.getString("pyClassName").equals(
                                existingPage.getString("pyClassName"))))
                {
                    if ( aOnlyIfNew )
                    {
                        aNewPage.addMessage( "InstanceAlreadyExists" );
                        return false;
                    } else
                    {
                        // Delete the existing instance; it is saved again if the new one proves
                        // invalid
                        mTools.getDatabase().delete(existingPage, false);
                        deletedPage = existingPage;
                    }
                }
            }
            // Created the HTML properties code
            createHTMLProperties( aNewPage );
            StringMap params = new HashStringMap() ;
            params.putString("pyClassName", aNewPage.getClassName());
            params.putString("pyActivityName", "Validate");
            mTools.doActivity(params,aNewPage, null);
            // Any message from Validate blocks the save. The page keeps its messages, which are
            // logged.
            if ( aNewPage.hasMessages() == false )
            {
                // Save the new instance
                if ( ! mNoWrite )
                {
                    mTools.getDatabase().save(aNewPage, true, false);
                }
                return true;
            } else
            {
                oLog.error( "Page is invalid: "
                        + aNewPage.getMessagesAll() );
                if ( deletedPage != null )
                {
                    mTools.getDatabase().save(deletedPage, true, false);
                }
                return false;
            }
        } finally // Remove added ruleset from authorization list.
        {
            // The ruleset is removed only if this call added it, so a ruleset the requestor
            // already had stays on the list.
            if ( !rulesetAlreadyExisted)
            {
                ArrayList alTemp = new ArrayList();
                alTemp.add( ruleset.toString() );
                a.alterRuleSetList(2, alTemp);
            }
        }
   }

    /**
     * This function parses the command line arguments and 
     * calls the appropriate conversion utility's functions.
     * 
     * @param args Valid command line arguments (case-insensitive) are:
     *      -noWrite: Don't save the converted instances.
     *      -onlyIfNew: when saving, don't overwrite existing instances.
     *      -expressionOnly: convert only expression instances.
     *      -constraintOnly: convert only constraint instances.
     */
    public static void main( String args[] ) throws Exception
    {
        // The arguments are joined without separators and searched as substrings, so the flags are
        // case-insensitive and their order does not matter.
        String argString = "";
        for ( int i = 0; i < args.length; i++ )
        {
            argString += args[i].toLowerCase( java.util.Locale.ENGLISH );
        }
        boolean expressionOnly = argString.indexOf( "-expressiononly" ) >= 0;
        boolean constraintOnly = argString.indexOf( "-constraintonly" ) >= 0;
        boolean noWrite = argString.indexOf( "-nowrite" ) >= 0;
        boolean onlyIfNew = argString.indexOf( "-onlyifnew" ) >= 0;
        // -2013265919 is passed unchanged to getThreadAndInitialize.
        com.lanritec.belvarex.pub.context.PRThread mThread = com.lanritec.belvarex.engine.context.PREnvironment.getThreadAndInitialize(-2013265919);
        com.lanritec.belvarex.pub.context.PRRequestor mRequestor = 
                mThread.getRequestor();
        ((com.lanritec.belvarex.engine.context.PRRequestorImpl)mRequestor).setDeleteTimeout(60000);
        ((com.lanritec.belvarex.engine.context.PRThreadImpl)mThread).updateContext(null);
        com.lanritec.belvarex.engine.runtime.Executable mContext = com.lanritec.belvarex.engine.runtime.Executable.getInitial(
                (com.lanritec.belvarex.engine.context.PRThreadImpl)mThread);
        
        DeclarativeConversionUtility dcu = new DeclarativeConversionUtility(
                mContext, noWrite );
        // Passing both -expressionOnly and -constraintOnly converts nothing. Expressions are
        // always converted before constraints.
        if ( ! constraintOnly )
        {
            dcu.convertAllExpressionInstances( onlyIfNew );
        }
        if ( ! expressionOnly )
        {
            dcu.convertAllConstraintInstances( onlyIfNew );
        }
    }

  static Class declarativeConversionUtilityClass;
  static Class classForName(String name)
    {
    try
    {
      return Class.forName(name);
    }
    catch (java.lang.ClassNotFoundException e)
    {
      throw new java.lang.NoClassDefFoundError(e.getMessage());
    }
    }

}
