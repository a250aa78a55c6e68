package com.lanritec.belvarex.exec.internal.rules;

import com.lanritec.belvarex.generation.external.assembly.Assembler;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.generator.ExpressionMap;
import com.lanritec.belvarex.pub.generator.FirstUseAssembler;
import com.lanritec.belvarex.pub.generator.JavaGenerator;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.util.Iterator;

/**
 * Generates an activity class whose getSQLFilters method copies the report filters, the filter
 * logic chosen by a when condition, the parameters and the pages and classes onto the step page.
 */
public class PolicyConditionActionAssembler extends Assembler implements JavaGenerator
{
public static final String
  COPYRIGHT               = "Copyright (c) 2016  Pegasystems Inc.",
  VERSION = ModuleVersion.register( "$Id: PolicyConditionActionAssembler.java 0 2019-10-10 14:59:01Z - $" );

  private static final LogHelper oLog = new LogHelper( PolicyConditionActionAssembler.class );
  private FirstUseAssembler mFua;
  private static String gThisHandle;
  Context mContext;

  //==============================================================
  // Protected member classes

  /**
   * Encapsulate local context
   */
  protected static class Context
  {
    protected String                mPPageClass             = null;
    protected String                mInsHandle              = null;
  }

  //==============================================================
  // Constructor

  /**
   * Constructor.
   *
   * @param aFUA the first-use assembler
   */
  public PolicyConditionActionAssembler(FirstUseAssembler aFUA)
  {
    super((Assembler)aFUA);
    mFua = aFUA;
    // A nested assembler shares its parent's Context, so the cached primary page class and the
    // handle are seen by both.
    if(aFUA instanceof PolicyConditionActionAssembler)
    {
      mContext = ((PolicyConditionActionAssembler)aFUA).mContext;
    }
    else
    {
      mContext = new Context();
    }
    setLocatePageSupported( true );
  }

  /*===================================================================
    Methods to implement the JavaGenerator interface
   */


  /**
   * Return the method to call for getting the local parameters page for this assembler. If the value
   * is null the local parameter page isn't supported.
   *
   * @return Returns the name of the method for getting the local parameters page.
   */
  @Override
  public String getLocalParametersName()
  {
    return null;
  }


  /**
   * Return the method to call for getting the local pages and classes page for this assembler. If the value
   * is null the local page and classes page isn't supported.
   *
   * @return Returns the name of the method for getting the local pages and classes page.
   */
  @Override
  public String getPagesAndClassesName()
  {
    return "pyPagesAndClasses";
  }

  /**
   * This method returns the parameters variable name.
   *
   * @return Returns the name of the parameters property
   */
  @Override
    public String getParametersName()
  {
    return "pyParameters";
  }

  /**
   * This method returns the class name of the defined primary page, cached in the context.
   *
   * @return Returns the primary page class name
   */
  @Override
  public String getDefinedPrimaryPageClass()
  {
    // The class is read from the definition once and then cached in the shared context.
    if (mContext.mPPageClass == null) {
      mContext.mPPageClass = getDefinition().getString( "pyClassName" );
    }
    return mContext.mPPageClass;
  }

  //==============================================================
  // Customization related methods


  /**
   * Method to return from the activity in this subclass.
   *
   * @return returns the class(es) the activity will be deriving from.
   */
  @Override
  public String getInterfaceName()
  {
    return "Activity, FUASupport, FUAReusable";
  }

  /**
   * Method to return from the activity in this subclass.
   *
   * @return returns the body of the constructor
   */
  @Override
  public String getConstructorBody()
  {
    return "\t\tcleanForReuse(aContext);\n";
  }

    /**
   * This method is just a stub.
   *
   * @param aMethodName   - the name of the method to be called
   * @param aKeys         - the expression map for the current circumstance
   */
  @Override
    public void methodCall(final String aMethodName, final ExpressionMap aKeys)
    {
    }

  /**
   * Generates the header of the getSQLFilters method.
   */
  @Override
  public void methodHeader()
  {
    setContextHandle();
    addCode( "public void getSQLFilters() {\n" );

    setDeclarativeInvoked( true );
  }


  /**
   * Set Context and compute handle
   */
  private void setContextHandle() {
    // The handle is reset first, so if the lookup fails it stays empty rather than keeping a stale
    // value.
    mContext.mInsHandle = "";
    try {
      ClipboardPage myPrimaryPage = getDefinition();
      mContext.mInsHandle = getDatabase().getHandle( myPrimaryPage );
    }
    catch ( DatabaseException dbe ) {
      // This text is emitted directly into the generated source, where it is not valid Java, so
      // compiling the generated class fails.
      addCode("Invalid handle. Could not generate perform method.");
    }
  }
  
  /**
   * This method needs to return the access type assembler
   *
   * @param  aKeys - the data key map
   *
   * @return a byte indicating the type of generation strategy employed for the step.
   */
  @Override
    public byte methodAccess(final ExpressionMap aKeys)
    {
      setInlining(false);
      setContextHandle();

      // make up a unique function name
      String uniqueMethodName = getUniqueID("getSQLFilters");
      // The when inliner reads this name back after addCode, so it has to be set here.
      getManager().setEvaluateMethodName(uniqueMethodName);
      addToSupport("public void ").append(uniqueMethodName).append("() {\n");

      setDeclarativeInvoked( true );

      // Return value 2 is the access type that goes with generating the method into the support
      // section under a unique name.
      return 2;
    }

  /**
   * Generates the body of the getSQLFilters method
   *
   * @param aCircumstanceCount - the circumstance count
   */
  @Override
    public void methodBody(int aCircumstanceCount)
    {
    ClipboardPage myStepPage = getDefinition();
    String rulsetName = myStepPage.getString(".pyRuleSet");
    // A rule set name containing "@" makes the generated method always install filter logic of the
    // form "<pyPurpose>_FALSE" and skip the copy of the filters.
    if(rulsetName.contains("@"))
    {
      addCode( "tools.getStepStatus().clear();\n" );
      addCode( "ClipboardPage myStepPage = tools.getStepPage();\n\n" );
      addCode( "if( myStepPage != null && myStepPage.getClassName().equals(\"Embed-ReportContent\")) {\n" );
      addCode( "ClipboardPage sqlFilter = tools.createPage(\"Embed-ReportFilters\", \"\");\n");
      addCode( "sqlFilter.putString(\".pyFilterLogic\",\""+ myStepPage.getString("pyPurpose") +"_FALSE\");" );
      addCode( "\n\n myStepPage.putPage(\".pyFilters\", sqlFilter);\n\n" );
      addCode( " }");
      addCode( " }");
      return;
    }
    addCode( "try {\n" );
    addCode( "tools.getStepStatus().clear();\n" );
    addCode( "ClipboardPage myStepPage = tools.getStepPage();\n\n" );
    // Filters are applied only for contexts that are not trusted.
    addCode( "if(!tools.getAuthorizationHandle().isTrustedContext()){\n" );
    addCode( "if( myStepPage != null && myStepPage.getClassName().equals(\"Embed-ReportContent\")) {\n" );
    addCode( "/*Copy filters to pyFilters*/\n" );
    ClipboardProperty filters = getDefinition().getProperty(".pyContent").getProperty(".pyFilters").getProperty("pyFilter");
    Iterator<ClipboardProperty> filtersIterator = filters.iterator();
    addCode("ClipboardPage sqlFilter = tools.createPage(\"Embed-ReportFilters\", \"\");\n");

    addCode("\n/*Copy appropriate Filter Logic to pyFilterLogic*/\n");
    ClipboardProperty condfilterlogicList = myStepPage.getProperty(".pyCondFilterLogic");
    int i =1 ;
    // With no conditional logic entries, the definition's default pyFilterLogic is used. Otherwise
    // the entries become an if / else-if / else chain, in which the last entry is the else branch
    // and its when name is ignored. With a single entry, only the if is generated.
    if (condfilterlogicList.size() == 0) {
      addCode("sqlFilter.putString(\"pyFilterLogic\","+"\""+StringUtils.escapeIntoJavaString(filters.getParentProperty().getProperty(".pyFilterLogic").getStringValue())+"\""+");");
    } else {
      Iterator<ClipboardProperty> whenCondForLogic = condfilterlogicList.iterator();
      while(whenCondForLogic.hasNext()) {
        ClipboardProperty aFilterLogic = whenCondForLogic.next();
        ClipboardProperty CondWhen = aFilterLogic.getProperty(".pyCondWhen");
        ClipboardProperty filterLogic = aFilterLogic.getProperty(".pyPolicyConditionLogic");
        if (i == 1) {
          addCode("if(getWhenEvaluationResult(" + "\"" + StringUtils.escapeIntoJavaString(CondWhen.toString()) + "\"" + ")){\n");
          // An empty logic for a matching condition returns early, so no filters are put on the
          // step page.
          if(filterLogic.getStringValue().trim().length() == 0) {
            addCode("\n");
            addCode("\n/*No Filter logic is defined. So filters should not be added*/\n");
            addCode("return;");
            addCode("\n");
            // Only the first branch emits a closing brace here; the other branches close it below.
            addCode("}\n\n");
          } else {
            addCode("sqlFilter.putString(\".pyFilterLogic\",\"" + StringUtils.escapeIntoJavaString(filterLogic.getStringValue()) +"\");");
            addCode("\n}\n");
          }
        } else if (i == condfilterlogicList.size()){
          addCode("else{");
          addCode("sqlFilter.putString(\".pyFilterLogic\",\"" + StringUtils.escapeIntoJavaString(filterLogic.getStringValue()) +"\");");
          addCode("\n}\n");
        } else {
          addCode("else if(getWhenEvaluationResult(" + "\"" + StringUtils.escapeIntoJavaString(CondWhen.toString()) + "\"" + ")){\n");
          if(filterLogic.getStringValue().trim().length() == 0) {
            addCode("\n");
            addCode("\n/*No Filter logic is defined. So filters should not be added*/\n");
            addCode("return;");
            addCode("\n");
          } else {
            addCode("sqlFilter.putString(\".pyFilterLogic\",\"" + StringUtils.escapeIntoJavaString(filterLogic.getStringValue()) +"\");");
          }
          addCode("\n}\n");
        }
        i = i + 1;
      }
    }

    i = 1;
    while (filtersIterator.hasNext()){
      ClipboardProperty aFilter = filtersIterator.next();
      addCode("\n\n");
      // Filter positions in the generated code are 1-based, to match clipboard list indexing.
      addCode("sqlFilter.putString(\".pyFilter("+i+")" + ".pyFilterName\","+"\""+StringUtils.escapeIntoJavaString(aFilter.getStringValue(".pyFilterName"))+"\""+");\n");
      addCode("sqlFilter.putString(\".pyFilter("+i+")" + ".pyFilterOperation\","+"\""+StringUtils.escapeIntoJavaString(aFilter.getStringValue(".pyFilterOperation"))+"\""+");\n");
      String operation = aFilter.getStringValue(".pyFilterOperation");
      // Operations such as "Is Null" contain "NULL" and take no value.
      if(!operation.contains("NULL")) {//No need to add filter value when pyFilterOperation is Is Null/Is Not Null
          addCode("sqlFilter.putString(\".pyFilter("+i+")" + ".pyFilterValue\","+"\""+StringUtils.escapeIntoJavaString(aFilter.getStringValue(".pyFilterValue"))+"\""+");\n");
      }
      addCode("sqlFilter.putString(\".pyFilter("+i+")" + ".pyLogicLabel\","+"\""+StringUtils.escapeIntoJavaString(aFilter.getStringValue(".pyLogicLabel"))+"\""+");\n");
      addCode("sqlFilter.putString(\".pyFilter("+i+")" + ".pyUseNullIfEmpty\","+"\""+StringUtils.escapeIntoJavaString(aFilter.getStringValue(".pyUseNullIfEmpty"))+"\""+");\n");
      i++;
    }

    addCode( "\n\n myStepPage.putPage(\".pyFilters\", sqlFilter);\n\n" );
    addCode("\n}\n");

    addCode("\n/*Copy parameters to parameters Page*/\n");
    addCode("ClipboardProperty destParameters = myStepPage.getProperty(\".pyParameters\");\n");

    Iterator<ClipboardProperty> parameterIterator = getDefinition().getProperty(".pyParameters").iterator();
    i = 1;
    addCode("ClipboardPage destPage = null;");
    while (parameterIterator.hasNext()) {
      ClipboardProperty aParameter = parameterIterator.next();
      addCode("destPage = tools.createPage(\"Embed-MethodParams\",\"\");\n");
      addCode("\n\n");
      addCode("destPage.putString(\".pyParametersParamName\",\"" + aParameter.getStringValue(".pyParametersParamName") + "\");\n");
      addCode("destPage.putString(\".pxObjClass\",\"" + aParameter.getStringValue(".pxObjClass") + "\");\n");
      addCode("destPage.putString(\".pyParametersParamType\",\"" + aParameter.getStringValue(".pyParametersParamType") + "\");\n");
      // The default value is always emitted as empty, whatever the source parameter holds.
      addCode("destPage.putString(\".pyParametersParamDefaultValue\",\"" + "\");\n");
      addCode("destParameters.add("+i+",destPage);\n");
      i++;
    }

    addCode("\n/*Copy pyPagesAndClasses to pyPagesAndClasses Page*/\n");

    addCode("ClipboardProperty destPagesAndClasses = myStepPage.getProperty(\".pyPagesAndClasses\");\n");

    Iterator<ClipboardProperty> pagesIterator = getDefinition().getProperty(".pyContent").getProperty(".pyPagesAndClasses").iterator();
    i = 1;
    while (pagesIterator.hasNext()) {
      ClipboardProperty aPage = pagesIterator.next();
      addCode("destPage = tools.createPage(\"Embed-PagesAndClasses\",\"\");\n");
      addCode("\n\n");
      addCode("destPage.putString(\".pxObjClass\",\"" + aPage.getStringValue(".pxObjClass") + "\");\n");
      addCode("destPage.putString(\".pyPagesAndClassesClass\",\"" + aPage.getStringValue(".pyPagesAndClassesClass") + "\");\n");
      addCode("destPage.putString(\".pyPagesAndClassesPage\",\"" + aPage.getStringValue(".pyPagesAndClassesPage") + "\");\n");
      addCode("destPagesAndClasses.add("+i+",destPage);\n");
      i++;
    }

    setContextHandle();
    // locate page's method name
    setLocatePageMethodName( StringUtils.concat( 0, "locatePage_circum", String.valueOf( aCircumstanceCount ) ) );

    // This closes the block for contexts that are not trusted, which was opened before the filter
    // copy.
    addCode("}\n");

    // ChainingException is rethrown as it is, so that it is not wrapped by the RuntimeException
    // handler below.
    addCode("\n} catch (ChainingException anyChainingException) {\n")
      .append("  throw anyChainingException;\n");

    addCode("\n} catch (RuntimeException anyException) {\n")
      .append("oLog.error(\"Exception caught while getting SQL filters\", ")
      .append("anyException);\n")
      .append("throw new IndeterminateConditionalException(")
      .append("\"in ")
      .append(mContext.mInsHandle)
      .append(": \" + anyException.getMessage(), ")
      .append("anyException)")
      .append(";\n");
    addCode("}\n");
    // Each "}" closes a block opened earlier: the first the try, the second the method header.
    addCode("}\n");
    }

    /**
   * This method needs to generate the method body of the no circumstances to pass error case
   *
   * @param  aMsgDescr - message description
   */
  @Override
    public void methodAbsent(String aMsgDescr)
    {
      addCode("throw new IndeterminateConditionalException(");

      newStringExpression(aMsgDescr, true).addExpression(true, false);
      addCode( ");\n");
    }

  /**
   * This is called after everything is done, but before the activity is closed. Cleanup and summary reporting goes here
   */
  @Override
  public void methodFinish()
  {
    // The helper that evaluates whens and perform() are emitted here, after all circumstance
    // bodies have been generated.
    whenEvaluationMethod();
    addCode("public void perform() {");
    setContextHandle();
    addCode("getSQLFilters();");
    addCode("}\n");
    generateInit();
    generateDestroy();

    addCleanForReuseMethod();
    addImport( "com.lanritec.belvarex.pub.runtime.PublicAPI;" );
    addImport( "java.util.Iterator" );

  }

  /**
   * This method needs to generate the method call for the new version
   *
   * @param  aMethodName - the name of the method call
   */
  @Override
    public void methodCallVersion(String aMethodName)
    {
    }


  /**
   * This method needs to return the new version method header
   *
   * @param  aVersion - the version number
   *
   * @return the method header string
   */
  @Override
    public String methodVersionHeader(int aVersion)
    {
        return null;
    }

  /**
   * This method needs to generate the new version method footer
   *
   * @param  aVersion - the version number
   */
  @Override
    public void methodVersionFinish(int aVersion)
    {
    }


  /**
   * This method is called before the activity code is generated
   *
   */
  @Override
    public void methodInit()
    {
    }

   /**
    * This method is called after the activity model and step method generation is finished
    *
    */
  @Override
    public void methodClose()
    {
   }


  /**
   * Add a method to clean up the model between invocations during a transaction
   */
  private void  addCleanForReuseMethod()
  {
    // The code goes into the support section, and restoreFocus must follow so that later code
    // returns to the main section.
    focusOnSupport();   // make sure we're adding code to the right section

    addCode( "\n/**\n * This is the cleanForReuse from the PolicyConditionActionAssembler\n */" );
    addCode( "\npublic void cleanForReuse(PegaAPI aContext) {\n" );

    addCode( "\ttools = (" + "PublicAPI" + ")aContext;\n" );
    addCode( "\tpega = aContext;\n" );
    addCode( "}\n" );

    // return to the mark we set above
    restoreFocus();
  }

  /* Adding method in the activity to evaluate when rule */
  private void whenEvaluationMethod(){
    addCode("\n/**\n * evaluation of when rule\n */" );
    addCode("\nprivate boolean getWhenEvaluationResult(String whenName){\n");
    addCode("\tStringMap whenRule = new HashStringMap();\n");
    addCode("\twhenRule.put(\"pxObjClass\",\"Rule-Access-When\");\n");
    // The class is fixed at generation time, so getWhenEvaluationResult looks up whens only on the
    // definition's class.
    String className = getDefinition().getProperty(".pyClassName").toString();
    addCode("\twhenRule.put(\"pyClassName\",\""+ className + "\");\n");
    addCode("\twhenRule.put(\"pyBlockName\", whenName);\n");
    addCode("\treturn tools.evaluateWhen(whenRule);\n");
    addCode("\t}\n");
  }

}
