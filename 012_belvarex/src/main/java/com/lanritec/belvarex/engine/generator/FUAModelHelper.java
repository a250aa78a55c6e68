package com.lanritec.belvarex.engine.generator;

import com.lanritec.belvarex.engine.dictionary.PropertyInfoImpl;
import com.lanritec.belvarex.engine.infengine.InfEngUtilsImpl;
import com.lanritec.belvarex.engine.translator.FUAJavaGenerateHelper;
import com.lanritec.belvarex.engine.translator.GeneratedCode;
import com.lanritec.belvarex.engine.translator.TypeCodesJava;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBufferFactory;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.dictionary.ClassInfo;
import com.lanritec.belvarex.pub.generator.FirstUseAssembler;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class FUAModelHelper 
{
    public static final String COPYRIGHT = "Copyright (c) 2003  Example Software Ltd.";

    public static final String VERSION = ModuleVersion.register("$Id: FUAModelHelper.java,v 1.44 2006/05/30 19:39:15 devuser Exp $");

    private static final LogHelper oLog;
    private static final String ERROR_LHS = "left";
    private static final String ERROR_RHS = "right";

    /**
     * Generates the Java code for a Property-Set step within a Rule.
     */
    public static String generateJavaForPropertySet( ClipboardProperty aClipboardPropLeft, ClipboardProperty aClipboardPropRight, FirstUseAssembler aFua )
    {
        String lhs = aClipboardPropLeft.getStringValue();
            
        if( lhs == null || lhs.length() == 0 )
        {
            return "";
        }

        boolean abandonGeneration = false;

        String leftside = lhs;

        String tertiaryLeft = "";

        GeneratedCode genCodeLeft = FUAJavaGenerateHelper.translateExpression( lhs, aClipboardPropLeft, null, aFua, false );
        
        // grab the type of Left Side expression
        int leftSideType = genCodeLeft.getGeneratedType();
        
        // grab the real Java Type from the Left Side expression
        String pyParamType = genCodeLeft.getJavaType();

        // keep references of any declarative properties that may change later
        if( aFua.isDeclarativeInvoked() && genCodeLeft.getDeclarativeReferences() != null )
        {
        	List willChangeList = aFua.getWillChangeDeclarativeReferences();
        	if( willChangeList == null )
        	{
        		willChangeList = new ArrayList();
        		aFua.setWillChangeDeclarativeReferences( willChangeList );
        	}
        	willChangeList.addAll( genCodeLeft.getDeclarativeReferences() );
        }

        tertiaryLeft = genCodeLeft.getTertiary();
        // Debug output only, guarded so the string concatenation is skipped when debug logging is
        // off.
        if( oLog.isDebugEnabled() )
            oLog.debug( "LHS Generated code:" + tertiaryLeft );

        // While editing, any error message abandons generation so every problem is reported;
        // otherwise only an unresolved assembly error stops here, and its primary text is returned
        // as the generated code.
        if( aFua.isEditing() )
        {
            List theMessages = genCodeLeft.getErrorMessages();
            if( theMessages != null && theMessages.size() > 0 )
            {
                abandonGeneration = true;
            }
        }
        else
        {
            if( genCodeLeft.getHasUnresolvedAssemblyError() )
            {
                String msg = genCodeLeft.getPrimary();
                return msg;
            }
        }
        // An empty tertiary means translation failed; the generated block keeps the messages in a
        // comment and throws at run time with the quoted form inside a Java string literal.
        if( tertiaryLeft.length() == 0 || abandonGeneration )
        {
            // abandon now
            String errorMessage = genCodeLeft.getErrorMessagesAsString( true, false );
            String errorMessageQuoted = genCodeLeft.getErrorMessagesAsString( true, true );
            StringBuffer msg = StringBufferFactory.acquire( 256 + errorMessage.length() + errorMessageQuoted.length() );
            msg.append( "{\n/*\n" ).append( errorMessage ).append( "\n*/\n" );
            msg.append( "com.lanritec.belvarex.priv.FUAUtil.throwUnresolvedAssemblyError(\"" ).append( errorMessageQuoted );
            msg.append( "\");\n}" );
            return StringBufferFactory.exchangeForString( msg );
        }
        else if( leftSideType == 4 )
        { // constant
        	// The tab separates the message key from its text, as in the other messages added to
        	// properties.
        	String errorMessage = "PegaEL-InvalidExpression\tThe Left hand side of a Property-Set cannot be a constant value";
            aClipboardPropLeft.addMessage( errorMessage );
            // The capacity assumes the message is appended twice plus about 256 characters of
            // fixed text.
            StringBuffer msg = StringBufferFactory.acquire( 256 + 2*errorMessage.length() );
            msg.append( "{\n/*\n" ).append( errorMessage ).append( "\n*/\n" );
            msg.append( "com.lanritec.belvarex.priv.FUAUtil.throwUnresolvedAssemblyError(\"" ).append( errorMessage );
            msg.append( "\");\n}" );
            return StringBufferFactory.exchangeForString( msg );
        }

        // The left side's setup code is emitted before the right side is translated, so it comes
        // first in the generated method.
        aFua.addCode( genCodeLeft.getPrimary() );

        String rightside = aClipboardPropRight.getStringValue();

        GeneratedCode genCodeRight = null;

        if( oLog.isDebugEnabled() )
        {
            oLog.debug( "RHS ClipboardProperty:" + aClipboardPropRight );
            oLog.debug( "RHS Property value:" + aClipboardPropRight.getStringValue() );
        }
        String tertiaryRight = "";
        if( rightside != null )
        {
            rightside = rightside.trim();
            if( rightside.indexOf( "+=" ) == 0 )
            {
                // For a StringBuffer assembled local the "+=" text is left as is, so the append
                // branch below receives the operand with its "+=" prefix; every other target gets
                // "= lhs + operand".
                if( leftSideType != 2 || pyParamType != TypeCodesJava.STRING_BUFFER.getName() )
                rightside = StringUtils.concat( 0, "= ", leftside, " + ", rightside.substring( 2 ) );
            }
            else if( rightside.indexOf( "*=" ) == 0 )
            {
                // "*=", "/=", "-=" and "%=" wrap the operand in parentheses so "a *= b + c" becomes "= a
                // * (b + c)"; "+=" does not, so "a += b + c" becomes "= a + b + c".
                rightside = StringUtils.concat( 0, "= ", leftside, " * (", rightside.substring( 2 ), ")" );
            }
            else if( rightside.indexOf( "/=" ) == 0 )
            {
                rightside = StringUtils.concat( 0, "= ", leftside, " / (", rightside.substring( 2 ), ")" );
            }
            else if( rightside.indexOf( "-=" ) == 0 )
            {
                rightside = StringUtils.concat( 0, "= ", leftside, " - (", rightside.substring( 2 ), ")" );
            }
            else if( rightside.indexOf( "%=") == 0 )
            {
            	rightside = StringUtils.concat( 0, "= ", leftside, " % (", rightside.substring( 2), ")" );
            }

            // An empty or "\"\"" right side skips translation and uses the literal "\"\"", except
            // for an assembled local that is neither String nor StringBuffer, which still goes
            // through getJavaForExpression.
            if( ( "\"\"".equals( rightside ) || rightside.length() == 0 || "".equals( rightside ) ) )
            {
                //we know we have a right side expression (not null) and the value is empty,
                //so now we need to see if we should return early.
                boolean canOptimize = true;
                
                if( leftSideType == 2  && pyParamType != TypeCodesJava.STRING_BUFFER.getName() )
                {
                    if( pyParamType != TypeCodesJava.STRING.getName() )
                    {
                        canOptimize = false;
                    }
                }

                if( canOptimize )
                {
                    genCodeRight = new GeneratedCode();
                    tertiaryRight = "\"\"";
                }
            }
            // genCodeRight is still null here unless the empty-value shortcut above ran; a null
            // right side leaves it null all the way down.
            if( genCodeRight == null )
            { //this is because of the above optimization
                genCodeRight = FUAJavaGenerateHelper.getJavaForExpression( rightside, aClipboardPropRight, genCodeLeft, aFua, false );
                if( aFua.isDeclarativeInvoked() && genCodeRight.getDeclarativeReferences() != null )
                {
                    List whenChangeList = aFua.getWhenChangeDeclarativeReferences();
                    if( whenChangeList == null )
                    {
                        whenChangeList = new ArrayList();
                        aFua.setWhenChangeDeclarativeReferences( whenChangeList );
                    }
                    whenChangeList.addAll( genCodeRight.getDeclarativeReferences() );
                }
                tertiaryRight = genCodeRight.getTertiary();
                
                if( tertiaryRight.length() == 0 )
                {
                    // abandon now
                    String errorMessage = genCodeRight.getErrorMessagesAsString( true, false );
                    String errorMessageQuoted = genCodeRight.getErrorMessagesAsString( true, true );
                    StringBuffer msg = StringBufferFactory.acquire( 256 + errorMessage.length() + errorMessageQuoted.length() );
                    msg.append( "{\n/*\n" ).append( errorMessage ).append( "\n*/\n" );
                    msg.append( "com.lanritec.belvarex.priv.FUAUtil.throwUnresolvedAssemblyError(\"" ).append( errorMessageQuoted );
                    msg.append( "\");\n}" );
                    return StringBufferFactory.exchangeForString( msg );
                }

                // Detect conflicts between scalar & list/group properties
                String errorType = detectScalarToListConflicts( genCodeLeft, genCodeRight );
                if( errorType != null )
                {
                    // The reference comparison works only because detectScalarToListConflicts
                    // returns the ERROR_LHS or ERROR_RHS constants themselves, never a copy.
                    if( errorType == ERROR_LHS ) // identity check against the constant returned above
                    {
                        aClipboardPropLeft.addMessage( "PegaEL-InvalidExpression\tCannot set a scalar value to a List or Group property and vice versa. Perhaps an index is missing." );
                    }
                    else
                    {
                        aClipboardPropRight.addMessage( "PegaEL-InvalidExpression\tCannot set a scalar value to a List or Group property and vice versa. Perhaps an index is missing." );
                    }
                }
            }
        }

        if( oLog.isDebugEnabled() )
            oLog.debug( "RHS generated code:" + tertiaryRight );

        StringBuffer codeBuffer = StringBufferFactory.acquire( 4096 );
        //set the value to the property
         if( leftSideType == 3 )
        { // attempt to set param
            // A parameter target becomes a putParamValue call carrying the quoted name and the
            // PropertyInfo variable name.
            String param = genCodeLeft.getPropName();
            codeBuffer.append( "tools.putParamValue(" ).append( StringUtils.quote( param ) );
            codeBuffer.append( ", " ).append( genCodeLeft.getPropertyInfoName() );
            codeBuffer.append( ", " ).append( tertiaryRight ).append( ");\n" );

        }
        else if( leftSideType == 2 )
        { // assembled type
            // Type names are compared with == throughout, so pyParamType must be the same String
            // instance that TypeCodesJava hands out; an equal but separate string falls through to
            // the plain assignment.
            if( pyParamType == TypeCodesJava.STRING_BUFFER.getName() )
            {
                codeBuffer.append( tertiaryLeft ).append( ".append(" ).append( tertiaryRight ).append( ");\n" );
            }
            else
            {
                if( pyParamType == TypeCodesJava.CLIPBOARD_PAGE.getName() )
                {
                // lhs is a local page: re-create the page and set it back in the local variable
                codeBuffer.append( "// the local page variable " ).append( tertiaryLeft ).append( " has just been changed; create a new page for it\n" );
                // A local page target gets a new page whose class is the quoted right-side text,
                // not a copy of its value.
                codeBuffer.append( tertiaryLeft ).append( " = tools.getThread().createPage(" ).append( StringUtils.quote( tertiaryRight ) ).append( ", \"\");\n" );
                }
                else
                {
                    codeBuffer.append( tertiaryLeft ).append( " = " ).append( tertiaryRight ).append( ";\n" );
                }
            }
        }
        else if( tertiaryLeft.length() > 0 )
        {
            // known prop
            // clean up int double
        	if (( genCodeLeft.getJavaType() == TypeCodesJava.INT.getName() ||
                  genCodeLeft.getJavaType() == TypeCodesJava.DOUBLE.getName()) &&
                  genCodeRight.getJavaType() == TypeCodesJava.DOUBLE.getName() )
            {
                // An int or double target with a double value is marked INT, whatever its previous
                // type.
                genCodeLeft.setJavaType( TypeCodesJava.INT.getName() );
            }

            // check whether the target is already the target of a declarative
            // expression; if so, stop the current compilation
        	if( checkTargetForDeclarativeExpressions( aFua, aClipboardPropLeft, lhs, genCodeLeft ) )
        	{
        	    // Returns the buffer while it is still empty, so no assignment is generated; the
        	    // duplicate-target message was already added to the left property.
        	    return StringBufferFactory.exchangeForString( codeBuffer );
        	}
            
            // A page-mode ('?') target with a page value has its content replaced in place instead
            // of being reassigned.
            if( ( genCodeLeft.getJavaType() == TypeCodesJava.CLIPBOARD_PROPERTY.getName() || genCodeLeft.getJavaType() == TypeCodesJava.CLIPBOARD_PAGE.getName() ) && 
                genCodeRight.getJavaType() == TypeCodesJava.CLIPBOARD_PAGE.getName() && 
                genCodeLeft.getPegaType() == '?' )
            {
                codeBuffer.append( tertiaryLeft ).append( ".getPageValue().replace(" ).append( tertiaryRight ).append( ".getPageValue());\n" );
                return StringBufferFactory.exchangeForString( codeBuffer );
            }
            else if( genCodeLeft.getJavaType() == TypeCodesJava.CLIPBOARD_PROPERTY.getName() && 
            		 genCodeRight.getJavaType() == TypeCodesJava.CLIPBOARD_PROPERTY.getName() )
            {
                codeBuffer.append( tertiaryLeft ).append( ".setValue(" ).append( tertiaryRight ).append( ");\n" );
                return StringBufferFactory.exchangeForString( codeBuffer );
            }
            else
            {
                if( genCodeLeft.getPropInfo() != null )
                {
                    String entryCode = genCodeLeft.getPropInfo().getEntryCode();
                    if( (genCodeLeft.getPropInfo().isModeGroup() || genCodeLeft.getPropInfo().isModeList()) && 
                         leftside.charAt( leftside.length()-1 ) == ')')
                    {
                    	//need to change the entry code to show non-aggregate property
                    	char newMode = PropertyInfoImpl.convertAggregateModeToScalar( genCodeLeft.getPropInfo().getMode() );
                    	entryCode = newMode + entryCode.substring( 1 );
                    }
                    codeBuffer.append( tertiaryLeft ).append( ".setEntryCode(\"" ).append( entryCode ).append( "\");\n");
                }
                // rightside can be null here, and is then treated as blank; it is tested again because
                // the operator rewrites above may have changed the raw text.
                if( rightside == null || "\"\"".equals( rightside ) || rightside.length() == 0 || "".equals( rightside ) )
                {
                    generateSetValue( codeBuffer, tertiaryLeft, "\"\"" );
                }
                else
                {
                    generateSetValue( codeBuffer, tertiaryLeft, tertiaryRight );
                }
                // validate, unless the target is a page property
                if( genCodeLeft.getPropInfo() == null || !genCodeLeft.getPropInfo().isModePage() )
                {
                    codeBuffer.append( "tools.getDictionary().validate(" ).append( tertiaryLeft ).append( ", false);\n" );
                }
            }
        }
        
        return StringBufferFactory.exchangeForString( codeBuffer );

    }
    
    /**
     * Appends to the buffer the Java that sets the value of the property
     * expression aPrm1 to aPrm2. A blank value sets page, unknown and string
     * mode properties and clears all others.
     */
    public static final void generateSetValue( StringBuffer aBuffer, String aPrm1, String aPrm2 )
    {
    	// Assumes aPrm2 is not null. For a blank value the mode test runs in the generated code:
    	// page, unknown and string properties get an empty string, all others are cleared.
    	if( "\"\"".equals( aPrm2 ) || aPrm2.length() == 0 )
    	{
	        oLog.debug( "value of right hand side is blank" );
    		aBuffer.append( "if ((" ).append( aPrm1 ).append( ".getMode() == PropertyInfo.MODE_PAGE) ||"  );
    		aBuffer.append( "(" ).append( aPrm1 ).append( ".getMode() == PropertyInfo.MODE_UNKNOWN) ||" );
    		aBuffer.append( "(" ).append( aPrm1 ).append( ".getMode() == PropertyInfo.MODE_STRING)) {" );
    		aBuffer.append( aPrm1 ).append( ".setValue(" ).append( aPrm2 ).append( ");\n");
    		aBuffer.append( "} else {\n"  );
    		aBuffer.append( aPrm1 ).append( ".clearValue();\n"  );
    		aBuffer.append( "}\n"  );
        }
    	else
    	{
	        aBuffer.append( aPrm1 ).append( ".setValue(" ).append( aPrm2 ).append( ");\n" );
    	}

    }

    /**
     * Check for potential adhoc-conflicts, due to user overwriting a list or group property with some scalar value
     * like a String or Number.
     * @param aGenCodeLeft The left hand side's generated code
     * @param aGenCodeRight The right hand side's generated code
     * @return ERROR_LHS The error to display on the left hand side, ERROR_RHS to display at the right hand side expression,
     * or <code>null</code> if no error was detected.
     */
    protected static String detectScalarToListConflicts( GeneratedCode aGenCodeLeft, GeneratedCode aGenCodeRight )
    {
        String errorType = null;
        char lhsMode = aGenCodeLeft.getMode();
        char rhsMode = aGenCodeRight.getMode();
        
        // Upper and lower case list and group modes are both treated as aggregates; a list or
        // group on the left needs exactly the same mode character on the right, so a List to a
        // Group is flagged.
        if( lhsMode == 'L' || lhsMode == 'G' || 
        	lhsMode == 'l' || lhsMode == 'g')
        {
            // a list or group on the left needs the same mode on the right
            errorType = lhsMode == aGenCodeRight.getMode()? null : ERROR_LHS;
        }
        else if( rhsMode == 'L' || rhsMode == 'G' || 
        		 rhsMode == 'l' || rhsMode == 'g')
        {
            // The left side is scalar or page here, and a list or group value cannot go into it,
            // so the error is shown on the right expression.
            errorType = ERROR_RHS;
        }
        //else: left hand side is scalar or page; this is always safe.

        return errorType;
    }

    /**
     * oLog is set in this initializer, so the static methods here can use it.
     */
    static
    {
        oLog = new LogHelper( FUAModelHelper.class );
    }

    /**
     * Checks whether the target of the operation is already the target of a declarative rule.
     * When a conflict is found, a message is added to the left hand side property.
     * @param aFua
     * @param aLeftHandSideProperty
     * @param aLeftHandSideString
     * @param aLeftHandSideGeneratedCode
     * @return true if a conflicting rule was found
     */
    final static boolean checkTargetForDeclarativeExpressions( FirstUseAssembler aFua, ClipboardProperty aLeftHandSideProperty, String aLeftHandSideString, GeneratedCode aLeftHandSideGeneratedCode )
    {
        // The duplicate-target check only runs while editing; at run time this always returns
        // false.
        if( aFua.isEditing() )
        {
            String pxObjClass = aFua.getDefinition().getClassName();
            boolean checkForExpressions = true;
    
            if( pxObjClass != null && pxObjClass.equals( "Rule-Obj-Model" ) )
            {
                //when editing a model rule, don't check expressions
                checkForExpressions = false;
            }

            if( checkForExpressions && aLeftHandSideGeneratedCode.getPropInfo() != null )
            {
                String sClassContext = aFua.getStepPage().getClassName();

                String sEvaluateExpression = aLeftHandSideString;
                // Assumes a non-empty string that, when it does not start with '.', contains a
                // period; with no period indexOf returns -1 and substring throws.
                if( sEvaluateExpression.charAt(0) != '.' )
                {
                    // the expression is qualified with a page name
                    int nFirstPeriodLoc = sEvaluateExpression.indexOf('.');
                    String sPageName = sEvaluateExpression.substring( 0, nFirstPeriodLoc );
                    // "Primary" keeps the step page's class; any other known page name gives its
                    // own class, or "@baseclass" when the page is not known.
                    if( !sPageName.equalsIgnoreCase("Primary") )
                    {
                        // Assumes the assembler is an FUAInstance; any other FirstUseAssembler
                        // throws ClassCastException here.
                        sClassContext = ((FUAInstance)aFua).getClassForKnownPage( sPageName );
                        if( sClassContext == null )
                        {
                            sClassContext = "@baseclass";
                        }
                    }
                    // Only the ".prop" part after the page name is passed on, for example
                    // "MyPage.Total" becomes ".Total".
                    sEvaluateExpression = sEvaluateExpression.substring( nFirstPeriodLoc );
                }

                ClassInfo ciPropertyClass = aLeftHandSideGeneratedCode.getClassInfo();
                if( ciPropertyClass != null )
                {
                    InfEngUtilsImpl ieUtils = (InfEngUtilsImpl)aFua.getThread().getInfEngUtils();
                    String sConflictingRuleKey = ieUtils.checkTarget( ciPropertyClass.getClassName(), sClassContext,
                            sEvaluateExpression );
                    if( sConflictingRuleKey != null )
                    {
                        // The key of the conflicting declarative rule follows the tab in the
                        // message.
                        aLeftHandSideProperty.addMessage( "ATNParser-DuplicateTarget\t" + sConflictingRuleKey );
                        return true;
                    }
                }
            }
        }
        return false;
    }    
}
