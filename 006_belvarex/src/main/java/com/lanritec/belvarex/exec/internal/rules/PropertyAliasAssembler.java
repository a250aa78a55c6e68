package com.lanritec.belvarex.exec.internal.rules;

import com.lanritec.belvarex.data.external.clipboard.ClipboardPageFactory;
import com.lanritec.belvarex.generation.external.assembly.Assembler;
import com.lanritec.belvarex.generation.external.assembly.translator.GeneratedCode;
import com.lanritec.belvarex.generation.external.assembly.translator.TypeCodesJava;
import com.lanritec.belvarex.generation.external.assembly.translator.TypeCodesPega;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.generator.CodeGenerator;
import com.lanritec.belvarex.pub.generator.ExpressionMap;
import com.lanritec.belvarex.pub.generator.FirstUseAssembler;
import com.lanritec.belvarex.pub.generator.JavaGenerator;

/* ******************************************************************
Property Alias assembler.

An assembler for getting the value of a property that is assigned to a
step page as an alias.

********************************************************************/

public class PropertyAliasAssembler extends Assembler implements JavaGenerator
{

/* ******************************************************************
Contant strings
********************************************************************/
public static final String COPYRIGHT = "Copyright (c) 2003  Pegasystems Inc.";
  public static final String VERSION = ModuleVersion.register("$Id: PropertyAliasAssembler.java 0 2019-10-10 14:59:01Z - $");

  private static final LogHelper oLog = new LogHelper(PropertyAliasAssembler.class);

/* ******************************************************************
Attributes
********************************************************************/
  // Basic assembler-tree context
  protected static class Context {
    protected String  mPPageClass = null;
    protected String  mInsHandle = null;
  }
  // Inter-Assembly content
  private Context   mContext;

  // Other attributes
  private TypeCodesPega    mTcp;
  private TypeCodesJava    mTcj;
  private String    mJavaReturnType;
  // Parent context page
  private ClipboardPage myContextPage = ClipboardPageFactory.acquire();
  private ClipboardPage myStepPage    = null;


/* ******************************************************************

getPagesAndClassesName
getDefinedPrimaryPageClass

********************************************************************/
public String getPagesAndClassesName ()
{
  return "pyPagesAndClasses";
} /* getPagesAndClassesName */

public String getDefinedPrimaryPageClass()
{
  // Read from the definition only once and then cached in the shared context, so nested assemblers
  // see the same class.
  if( mContext.mPPageClass == null )
  {
    mContext.mPPageClass = getDefinition().getString("pyClassName");
 }
  return mContext.mPPageClass;
}

/* *******************************************************************

PropertyAliasAssembler Constructor
Entry: aFUA  the enclosing assembler
Exit:  
********************************************************************/
public PropertyAliasAssembler  (FirstUseAssembler  aFUA)
{
  // Construct
  super ((Assembler) aFUA);

  // Get a new handle-ref context or bind to father's
  if (aFUA instanceof PropertyAliasAssembler) mContext = ((PropertyAliasAssembler)aFUA).mContext;
  else                             mContext = new Context();

} /* Constructor */

/* *******************************************************************

getInterfaceName
Entry: 
Exit:  
********************************************************************/
public  String  getInterfaceName()
{
  return "PropertyAlias, FUASupport";
} /* getInterfaceName */

/* *******************************************************************

getParametersName: no parameters class is used
Entry: 
Exit:  
********************************************************************/
public  String  getParametersName ()
{
  return null;
} /* getParametersName */

/* *******************************************************************

getLocalParametersName: no local parameters class is used
Entry: 
Exit:  
********************************************************************/
public  String  getLocalParametersName ()
{
  return null;
} /* getLocalParametersName */

/* *******************************************************************

getConstructorBody: 
Entry: 
Exit:  
********************************************************************/
public  String  getConstructorBody ()
{
  return null;
} /* getConstructorBody */

/* *******************************************************************

methodCall
Entry: aMethodName- method to call, or null to generate an alias lookup,
       aKeys is for the methodCall.
Exit:  
********************************************************************/
public void methodCall (String        aMethodName,
                        ExpressionMap aKeys)
{
  // Check for inline absence
  if (aMethodName == null)
  {
    String blockName;

    // A missing pyPropertyName becomes an empty string, so the generated call always has two
    // quoted arguments.
    blockName = aKeys.getExpression("pyPropertyName") == null ? "" : aKeys.getExpression("pyPropertyName").toString();

    String className;

    className = aKeys.getExpression("pyClassName") == null ? "" : aKeys.getExpression("pyClassName").toString();

    // The names are quoted as given, without escaping, so a quote or backslash in either one would
    // break the generated Java.
    addCode("tools.getAliasValue(")
      .append("\""+className+"\", \""+blockName+"\")");
  }
  // Generate standard call
  else
  {
    // Any non-null name produces a plain no-argument call, with no terminating semicolon.
    addCode(aMethodName).append("()");
  }
} /* methodCall */

/* *******************************************************************

methodCallVersion: not supported
Entry: aVersion: four-digit version
Exit:  
********************************************************************/
public void methodCallVersion (String aVersion)
{
  throw new UnsupportedOperationException();
} /* methodCallVersion */

/* *******************************************************************

methodHeader: start a declarative method.
              Resolves the return type from pyStringType,
              marks the method as declaratively invoked
              and opens the getValue method.
Entry: 
Exit: 
********************************************************************/
public void methodHeader ()
{
  // Resolve the instance handle
  setContextHandle();

  // The string type is trimmed before the check, so an all-blank pyStringType is treated like an
  // empty one and falls back to the Text type code.
  String strType = getDefinition().getString(".pyStringType").trim();
  if( strType.length() == 0 )
    mTcp = getPegaTypeCodeText();
  else
    mTcp = getPegaTypeCodeFromName( strType );
  // The Java type and its name are fixed here, and methodAccess and methodBody rely on them, so
  // methodHeader must run before either of them.
  mTcj = mTcp.getJavaType();
  mJavaReturnType = mTcj.getName();

  // We always inline declarative methods
  setDeclarativeInvoked (true);

  // Write the header of the evaluator method
  addCode ("public Object getValue() {\n" );
} /* methodHeader */

/* *******************************************************************

methodVersionHeader: not supported
Entry: aVersion: four-digit version
Exit:  
********************************************************************/
public String methodVersionHeader (int aVersion)
{
  throw new UnsupportedOperationException();
} /* methodVersionHeader */

/* *******************************************************************

methodAccess
Entry: aKeys: keys used for an inline call
Exit:  
********************************************************************/
public byte methodAccess (ExpressionMap aKeys)
{
  // Inline absence handler
  if (canInlineIfExtensionRule() || noInlining())
  {
    methodCall (null, aKeys);
    return (0);
  }

  // Start a new method by pushing current method start and prepare to generate new one
  setInlining (true);

  // Resolve the instance handle
  setContextHandle ();

  // Get a unique method name
  String name = getUniqueID ("getValue");
  // The manager records the unique name so that callers can refer to the generated evaluator
  // method.
  getManager().setEvaluateMethodName(name);
  // Generate a new lambda evaluator
  addToSupport ("public ").append(mJavaReturnType).append(" ").append(name).append("() {\n");

  // Returning 2 signals that a new support method was opened, and methodFinish must close it
  // later.
  return (2);
} /* methodAccess */

/* *******************************************************************

methodAbsent
Entry: aMsgDescr
Exit:  
********************************************************************/
public void methodAbsent (String aMsgDescr)
{
  addCode ("throw new PRRuntimeException(");
  newStringExpression(aMsgDescr, true).addExpression(true, false);
  addCode (");\n");
} /* methodAbsent */

/* *******************************************************************

methodBody: Create Java code that obtains the alias value
            from the current step page.
            If pyCategory is "Expression", pyReference is
            evaluated as an expression; otherwise it is read
            as a property with tools.getProperty and unwrapped
            to the return type.

Entry: aCircumstanceCount: number of circumstances in this method
Exit:  
********************************************************************/
public void methodBody (int aCircumstanceCount)
{

  // Resolve the instance handle
  setContextHandle();

  // Kept in a field because methodFinish rewrites the pyWhenChange entries on this same page.
  myStepPage = getDefinition();

  // The generated code checks for the step page at run time, because an alias has no value without
  // one.
  addCode ("ClipboardPage myStepPage = tools.getStepPage();\n");
  addCode ("if (myStepPage == null) {\n");
  addCode ("throw new InvalidReferenceException(\"\", \"this step page does not exist and cannot be used\");\n");
  addCode ("}\n");

  String cat = myStepPage.getString("pyCategory");
  String value = myStepPage.getString("pyReference");

  addCode ("Object returnObject = null;\n");

  // if the pyCategory is "Expression" then treat the reference as an expression,
  // otherwise read it as a property that must be unwrapped afterwards
  String returnMethod = "";
  // The flag is true on the property path, because there tools.getProperty returns a property that
  // still needs unwrapping; an expression already yields the target type.
  boolean isExpression = true;

  if(cat.equalsIgnoreCase("Expression"))
  {
    isExpression = false;
    GeneratedCode codeToGetBack = createGeneratedCode();
    codeToGetBack.setPegaType(mTcp);
    // The expression is generated in mode 's' with the resolved Pega and Java types, so its result
    // already matches the declared return type.
    codeToGetBack.setMode('s');
    codeToGetBack.setJavaType(mTcj);

    CodeGenerator expValue =
      getJavaForExpression(value, myStepPage.getProperty("pyReference"),
        codeToGetBack, false);

    // The when-change dependencies found in the expression are collected on myContextPage, not on
    // the step page, and are copied over in methodFinish.
    RuleDeclareUtil.addWhenChange(expValue, null, myContextPage, this);

    returnMethod = expValue.getTertiary();
  }
  else
  {
    isExpression = true;
    // The reference is embedded as a quoted literal without escaping.
    returnMethod = "tools.getProperty(\""+value+"\")";
  }

  addCode("returnObject = ");

  // The type codes are compared by identity, so they must be the shared instances returned by the
  // getJavaTypeCode methods.
  if (mTcj == getJavaTypeCodeBigDecimal())
  {
    // we do not auto unwrap for non-text items so we must call the method to unwrap the property
    addCode(returnMethod);
    if (isExpression)
      addCode(".toBigDecimal()");
  }
  else if (mTcj == getJavaTypeCodeBool())
  {
    // Primitive results are boxed because getValue returns Object.
    addCode("new Boolean(");
    addCode(returnMethod);
    if (isExpression)
      addCode(".toBoolean()");
    addCode(")");
  }
  else if (mTcj == getJavaTypeCodeDate())
  {
    addCode(returnMethod);
    if (isExpression)
      addCode(".toDate()");
  }
  else if (mTcj == getJavaTypeCodeDouble())
  {
    addCode("new Double(");
    addCode(returnMethod);
    if (isExpression)
      addCode(".toDouble()");
    addCode(")");
  }
  else if (mTcj == getJavaTypeCodeInt())
  {
    addCode("new Integer(");
    addCode(returnMethod);
    if (isExpression)
      addCode(".toInteger()");
    addCode(")");
  }
  else
  {
    // the string case we can just use the method call as the expression will have the toString call
    addCode(returnMethod);
    if (isExpression)
      addCode(".toString()");
  }
  addCode(";\n");

  addCode ("return returnObject;\n");

} /* methodBody */

/* *******************************************************************

methodFinish
Entry: 
Exit:  
********************************************************************/


public void methodFinish ()
{
  // Complete the current method
  addCode ("}\n");
  // Complete the init method
  generateInit();

  // Complete the destroy method
  generateDestroy();

  // remove the when changes from the step page
  // and replace them with those collected in the context page

  myStepPage.remove("pyWhenChange");

  // The new list is stored only when it has entries, so after an expression with no dependencies
  // the step page keeps no pyWhenChange at all.
  if (myContextPage.getProperty("pyWhenChange").size()>0)
      myStepPage.put(myContextPage.getProperty("pyWhenChange"));

} /* methodFinish */

/* *******************************************************************

setContextHandle
Entry: 
Exit:  
********************************************************************/
private void setContextHandle ()
{
  // The handle is reset first, so a failed lookup leaves an empty handle rather than the previous
  // one.
  mContext.mInsHandle = "";
  try
  {
    ClipboardPage myPrimaryPage = getDefinition();
    mContext.mInsHandle = getDatabase().getHandle(myPrimaryPage);
  }
  catch( DatabaseException dbe )
  {
    // On a database failure this text goes straight into the generated code, so the class will
    // fail to compile instead of failing silently.
    addCode("Invalid handle. Could not generate perform method.");
  }
} /* setContextHandle */

/* *******************************************************************

methodInit: not supported
Entry: 
Exit:  
********************************************************************/
public void methodInit ()
{
  throw new java.lang.UnsupportedOperationException(); // We do not do static init
} /* methodInit */


/* *******************************************************************

methodClose: not supported
Entry: 
Exit:  
********************************************************************/
public void methodClose ()
{
  throw new java.lang.UnsupportedOperationException(); // We do not do static init
} /* methodClose */

} /* PropertyAliasAssembler */
