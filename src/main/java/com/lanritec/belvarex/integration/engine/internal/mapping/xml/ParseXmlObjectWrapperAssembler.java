/*
 * Generates the Java source of an activity class that runs a parse XML rule, using the addCode and
 * addImport calls of the Assembler base class. methodHeader runs
 * ParseXmlObjectAssemblyHelper.performAssembly, keeps its result map and failure flag, adds
 * imports and opens perform(). methodBody then emits one try block whose content depends on that
 * flag: either code that builds a DOM element and passes it to the parse utilities, or code that
 * attaches wrapper objects built from the assembly results to the step page and to named pages.
 * methodFinish closes perform() and appends the init and destroy code. methodHeader must therefore
 * run before methodBody, which reads both fields it sets.
 */
package com.lanritec.belvarex.integration.engine.internal.mapping.xml;

import com.lanritec.belvarex.generation.external.assembly.Assembler;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.generator.ExpressionMap;
import com.lanritec.belvarex.pub.generator.FirstUseAssembler;
import com.lanritec.belvarex.pub.generator.JavaGenerator;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

/**
 * FirstUse assembler for parse xml rule.
 */
public class ParseXmlObjectWrapperAssembler extends Assembler implements JavaGenerator
{
  /**
   * Registers the revision string with ModuleVersion when the class loads; the field itself is not
   * read anywhere in this class.
   */
  private static final String VERSION = ModuleVersion.register("$Id: ParseXmlObjectWrapperAssembler.java 135929 2015-05-12 13:46:34Z ExampleUser $");

  /**
   * Same object that the constructor passes to the superclass, kept here under its
   * FirstUseAssembler type.
   */
  private final FirstUseAssembler mFua;
  /**
   * Set by methodHeader and null until then; methodBody reads the keys "LiteralMap", "AnyTypeSet",
   * "id", "NamedPageMap" and "ParamPageMap", and methodHeader reads "assemblyFailed".
   */
  private HashMap<String,Object> assemblyResultMap = null;
  /**
   * Boolean.parseBoolean gives true only for "true" in any letter case, so a missing or null
   * "assemblyFailed" entry selects the wrapper branch in methodBody.
   */
  private boolean isAmmeblyFailed = false;
  
  @Override
public String getConstructorBody()
  {
    return null;
  }

  @Override
public String getDefinedPrimaryPageClass()
  {
   // The primary page class of the generated code is the pyClassName value of the rule definition.
   return getDefinition().getString("pyClassName");
  }

  @Override
public String getInterfaceName()
  {
    return "Activity, FUASupport";
  }

  @Override
public String getLocalParametersName()
  {
    return null;
  }

  @Override
public String getPagesAndClassesName()
  {
    return null;
  }

  @Override
public String getParametersName()
  {
    return null;
  }

  public ParseXmlObjectWrapperAssembler(FirstUseAssembler aFua)
  {
    // The cast throws ClassCastException if the given FirstUseAssembler is not also an Assembler.
    super((Assembler) aFua);

    mFua = aFua;
  }

  @Override
public void methodAbsent(String aMsgDescr)
  {
    // Emits a call that raises an unresolved assembly error at run time, passing the message as a
    // string literal and the generated object as the second argument.
    addCode("com.lanritec.belvarex.priv.FUAUtil.throwUnresolvedAssemblyError(");

    newStringExpression(aMsgDescr, true).addExpression(true,false);

    addCode(",this);\n");
  }

  @Override
public byte methodAccess(ExpressionMap aKeys)
  {
    methodCall(null, aKeys);

    return 0;
  }

  @Override
public void methodBody(int aCircumstanceCount)
  {
   // The matching catch is emitted at the end of this method, so the code of both branches lands
   // inside this try.
   addCode("try{\n");
   addCode("ClipboardPage myStepPage = tools.getStepPage();\n");   
   
   if(isAmmeblyFailed)
    {
     StringBuilder debugExpr = new StringBuilder();
     debugExpr.append("\nif (oLog.isDebugEnabled()) {");
     debugExpr.append("\noLog.debug(\"Switching back to 6.3 assembler to execute current parse rule.\");");
     debugExpr.append("\n}\n");
     addCode(debugExpr.toString());
     // pyRuleName is split on single spaces and must give exactly two tokens, namespace then root
     // name: "urn:x Order" gives uri "urn:x" and name "Order", while "Order" or "a b c" emits
     // nothing after the debug block.
     String[] rule  = getDefinition().getString("pyRuleName").split(" ");
     if (rule.length == 2)
      {
       String name = rule[1];
       String uri =rule[0];
       StringBuilder expr = new StringBuilder();
       expr.append("String nameSpace=\"").append(uri).append("\";\n");
       expr.append("String rootElementName=\"").append(name).append("\";\n");
       addCode(expr.toString());
       addCode("\nElement docElement=null;");
       // The generated code uses an already built "document" parameter when present and parses the
       // "xmlString" parameter only when it is null.
       addCode("\nif(tools.getParameterPage().getObject(\"document\")!=null){");
       addCode("\ndocElement=(Element)tools.getParameterPage().getObject(\"document\");");
       addCode("\n}");
       addCode("\nelse{");
       addCode("\nString xmlStream = (String) tools.getParameterPage().getObject(\"xmlString\");\n");
       addCode("Document doc = null;\n");
       addCode("try {\n");
       // The generated parser is namespace aware with validation turned off.
       addCode("DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();\n");
       addCode("dbf.setNamespaceAware(true);\n");
       addCode("dbf.setValidating(false);\n");
       addCode("dbf.setExpandEntityReferences(false);\n");
       // generated parser must not resolve external entities or DTDs
       addCode("dbf.setFeature(\"http://xml.org/sax/features/external-general-entities\", false);\n");
       addCode("dbf.setFeature(\"http://xml.org/sax/features/external-parameter-entities\", false);\n");
       addCode("dbf.setFeature(\"http://apache.org/xml/features/nonvalidating/load-external-dtd\", false);\n");
       addCode("DocumentBuilder db = dbf.newDocumentBuilder();\n");
       addCode("StringReader sReader = new StringReader(xmlStream);\n");
       addCode("BufferedReader bReader = new BufferedReader(sReader);\n");
       addCode("InputSource source = new InputSource(bReader);\n");
       addCode("doc = db.parse(source);\n");
       addCode("docElement=doc.getDocumentElement();\n");
       addCode("}\n");
       // Any failure while parsing, including a null xmlString reaching the StringReader, is
       // rethrown in generated code as a PRRuntimeException.
       addCode("catch (Exception exc) {\n");
       addCode("throw new PRRuntimeException(exc);\n");
       addCode("}\n");
       addCode("}\n");
       // The parse result is written into the step page obtained at the start of the try block.
       addCode("tools.getParseUtils().parseXML(docElement,nameSpace,rootElementName, myStepPage);\n");
      }
    }
    else
     {
      StringBuilder debugExpr = new StringBuilder();
      debugExpr.append("\nif (oLog.isDebugEnabled()) {");
      debugExpr.append("\noLog.debug(\"executing current parse rule with 7.1 assembler\");");
      debugExpr.append("\n}\n");
      addCode(debugExpr.toString());
      
      // Only the emptiness of these two sets is checked, to decide whether a DOM root element is
      // built.
      HashSet literalInfoSet = (HashSet) assemblyResultMap.get("LiteralMap");
      HashSet anyTypeSet = (HashSet) assemblyResultMap.get("AnyTypeSet");

      addCode("ParameterPage paramPage = tools.getParameterPage();\n");
      addCode("Map saxOutputMap = null;\n");
      addCode("PRObjectWrapper wrapper = null;\n");
      addCode("Element rootElement = null;");

      // A null nodeConfiguredForElementSubstitution makes the generated code take the parsed map
      // from the "source" parameter; otherwise it parses the "xmlString" parameter through
      // ParseXMLBase with the element substitution data.
      addCode("\nif(nodeConfiguredForElementSubstitution == null ) {");
      addCode("\nsaxOutputMap = (HashMap)paramPage.getObject(\"source\");\n}");
      addCode("\nelse {");
      addCode("\nsaxOutputMap = ParseXMLBase.parse71DataModel(paramPage.getString(\"xmlString\"), elementSubstitutableSet, nodeConfiguredForElementSubstitution,paramPage);\n");
      addCode("}\n");
      // The DOM is built only when either set has entries; otherwise rootElement stays null in the
      // generated code and every wrapper receives null.
      if((literalInfoSet!=null && !literalInfoSet.isEmpty()) || (anyTypeSet!=null && !anyTypeSet.isEmpty())){
        addCode("String xmlStream = (String) paramPage.getObject(\"xmlStream\");\n");
        addCode("Document doc = null;\n");
        addCode("try {\n");
        addCode("DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();\n");
        addCode("dbf.setNamespaceAware(true);\n");
        addCode("dbf.setValidating(false);\n");
        addCode("dbf.setExpandEntityReferences(false);\n");
        // generated parser must not resolve external entities or DTDs
        addCode("dbf.setFeature(\"http://xml.org/sax/features/external-general-entities\", false);\n");
        addCode("dbf.setFeature(\"http://xml.org/sax/features/external-parameter-entities\", false);\n");
        addCode("dbf.setFeature(\"http://apache.org/xml/features/nonvalidating/load-external-dtd\", false);\n");
        addCode("DocumentBuilder db = dbf.newDocumentBuilder();\n");
        addCode("StringReader sReader = new StringReader(xmlStream);\n");
        addCode("BufferedReader bReader = new BufferedReader(sReader);\n");
        addCode("InputSource source = new InputSource(bReader);\n");
        addCode("doc = db.parse(source);\n");
        addCode("rootElement = doc.getDocumentElement();\n");
        addCode("} ");
        addCode("catch (Exception exc) {\n");
        addCode("throw new PRRuntimeException(exc);\n");
        addCode("}\n");        
      }
              
      // The id is spliced into the generated constructor call as raw source text, not as a quoted
      // string. An empty parentRuleContext counts as absent, so three constructor forms exist:
      // with parent context and both substitution parameters, with parent context only, or with
      // neither.
      if(assemblyResultMap.get("id")!=null )
      {
        addCode("if (paramPage.getString(\"parentRuleContext\") != null && !paramPage.getString(\"parentRuleContext\").equals(\"\") && " +
            "paramPage.getString(\"isElementSubstitutable\") != null && paramPage.getString(\"elementSubstitutableRoot\") != null ) {\n");
        addCode("wrapper = new com.lanritec.belvarex.priv.integration.xml.ParseXMLSAXRuleWrapper(saxOutputMap, ")
        .append((String)assemblyResultMap.get("id") + ", tools.getParameterPage().getString(\"parentRuleContext\")" +
        		", tools.getParameterPage().getString(\"isElementSubstitutable\")" +
        		", tools.getParameterPage().getString(\"elementSubstitutableRoot\")" +
        		", rootElement);\n");
        addCode("} ");
        addCode("else if (paramPage.getString(\"parentRuleContext\") != null && !paramPage.getString(\"parentRuleContext\").equals(\"\")) {\n");
        addCode("wrapper = new com.lanritec.belvarex.priv.integration.xml.ParseXMLSAXRuleWrapper(saxOutputMap, ").append((String)assemblyResultMap.get("id") + ", tools.getParameterPage().getString(\"parentRuleContext\")" + ", rootElement);\n");
        addCode("} else {\n");                          
        addCode("wrapper = new com.lanritec.belvarex.priv.integration.xml.ParseXMLSAXRuleWrapper(saxOutputMap, ").append((String)assemblyResultMap.get("id") + ",rootElement" + ");\n");
        addCode("}\n");   
        // The wrapper also receives the raw XML string and the step page's class name before it is
        // attached to the step page.
        addCode("((com.lanritec.belvarex.priv.integration.xml.ParseXMLSAXRuleWrapper)wrapper).setInputSource(paramPage.getString(\"xmlString\"));");
        addCode("\n((com.lanritec.belvarex.priv.integration.xml.ParseXMLSAXRuleWrapper)wrapper).setPageClassName(myStepPage.getClassName());\n");
        addCode("myStepPage.attachJavaObject(wrapper);\n");
      }
         
      // Each key names a page and each value is the id for that page's own wrapper; the value is
      // also appended to the variable name "wrapper", so an id of 3 yields wrapper3.
      HashMap<String, String> namedPageMap = (HashMap)assemblyResultMap.get("NamedPageMap");
  
      if(namedPageMap != null)
      {
    	  Iterator namedPageMapIter = namedPageMap.keySet().iterator();
    	  while(namedPageMapIter.hasNext())
    	  {
    		  String pageName = (String) namedPageMapIter.next();
    		  String lookupName = pageName;
    		  // Only the top-level page name is kept: ".Customer.Address" becomes
    		  // "Customer.Address" and then "Customer", while "Orders" stays unchanged; lookupName
    		  // keeps the original key for map lookups.
    		  if(pageName.startsWith("."))
    			  pageName = pageName.substring(1);
    		  int dotIndex = pageName.indexOf(".");
              if (pageName.indexOf(".")>0) {
               pageName = pageName.substring(0, dotIndex);
            }
              String expr = "\n";
              // The first pyPagesAndClasses row whose page name, with any leading dot removed,
              // equals the top-level name supplies the class; rows are read at indices 1 through
              // size, and className stays "" when nothing matches.
              ClipboardProperty pagesAndClasses = getDefinition().getProperty("pyPagesAndClasses");
              String className = "";
              if(pagesAndClasses!=null){
                  ClipboardPage page;
                  int size = pagesAndClasses.size();
                  for(int i = 0; i < size; i++)
                  {
                    page = pagesAndClasses.getPageValue(i+1);
                    if(page != null)
                    {
                    	String namedPage = page.getStringIfPresent("pyPagesAndClassesPage");
                    	if(namedPage != null && namedPage.startsWith("."))
                    		namedPage = namedPage.substring(1);
                      if(namedPage != null && namedPage.equals(pageName))
                      {
                        className = page.getStringIfPresent("pyPagesAndClassesClass");
                        break;
                      }
                    }
                  }
  
              }
              String lookupPageName=pageName;
              // The generated variable gets a unique name so that several named pages do not
              // clash, while lookupPageName still holds the name passed to findPage.
              pageName= getUniqueID("page");
              String tempExpr = "ClipboardPage "+pageName+"=tools.findPage(\""+lookupPageName+"\",false);\n";
              // The class is set before the null check emitted below, so the generated code
              // guards against a missing page here as well.
              tempExpr = tempExpr + "\nif("+pageName+" != null && "+pageName+".getClassName().length() == 0)\n{\n"+pageName+".putString(\"pxObjClass\", \""+className+"\");\n}\n";
              // The emitted code sets pxObjClass only when the found page has an empty class name,
              // so it does not overwrite an existing class.
              expr = tempExpr + "\n";
              addCode(expr);
              // The wrapper is created and attached only when findPage returned a page, so a named
              // page that does not exist is skipped at run time.
              addCode("if (").append(pageName).append(" != null) {\n");
              addCode("\tcom.pega.belvarex.priv.integration.xml.ParseXMLSAXRuleWrapper wrapper").append(namedPageMap.get(lookupName)).append(" = new com.lanritec.belvarex.priv.integration.xml.ParseXMLSAXRuleWrapper(saxOutputMap, ").append(namedPageMap.get(lookupName)+",rootElement").append(");\n");
              addCode("\nwrapper").append(namedPageMap.get(lookupName)).append(".setInputSource(paramPage.getString(\"xmlString\"));\n");
              addCode("if (paramPage.getString(\"parentRuleContext\") != null && !paramPage.getString(\"parentRuleContext\").equals(\"\"))\n{");
              addCode("\nwrapper").append(namedPageMap.get(lookupName)).append(".setParentRuleContext(paramPage.getString(\"parentRuleContext\"));\n}\n");
              addCode(pageName).append(".attachJavaObject(wrapper").append(namedPageMap.get(lookupName)).append(");\n");
              addCode("}\n");
    	  }
      }
      
      // Only the size of this map matters; when it has entries, the generated code copies the
      // activity parameter page into the step page wrapper created under the id branch.
      Map paramPageMap = (HashMap)assemblyResultMap.get("ParamPageMap");
      if(paramPageMap != null && paramPageMap.size() > 0)
      {
    	  addCode("StringMap param_Page = (StringMap)tools.getParameterPage().getObject(\"activityParamPage\");\n");
    	  addCode("((com.lanritec.belvarex.priv.clipboard.PRObjectWrapperExtended)wrapper).prPutAll(tools,param_Page);\n");
      }
     }
   
   // Closes the try opened at the start of the body; any exception becomes a PRRuntimeException
   // whose message is the fixed text followed by the original message.
   addCode("\n}\ncatch(Exception ex){\n");
   addCode("throw new PRRuntimeException(\"Parse XML runtime failed.\"+ex.getMessage());\n}\n");
   
  }

  @Override
public void methodCall(String aMethodName, ExpressionMap aKeys)
  {
    throw new RuntimeException("FIXME: Not yet implemented!");
  }

  @Override
public void methodCallVersion(String aMethodName)
  {
    throw new UnsupportedOperationException();
  }

  @Override
public void methodClose()
  {
  }

  @Override
public void methodFinish()
  {
    // Closes the perform() method opened in methodHeader, so the init and destroy code is emitted
    // as separate members after it.
    addCode("} // end of perform definition\n\n");

    generateInit();
    generateDestroy();
  }

  @Override
public void methodHeader()
  {
      // Assembly has to run first, because its map decides both the failure flag here and
      // everything methodBody emits; if the helper returns null, neither the imports nor the
      // perform() header are emitted.
      assemblyResultMap = (HashMap<String,Object>) ParseXmlObjectAssemblyHelper.performAssembly(this);  
     if(assemblyResultMap != null)
     {
       String statusValue = (String)assemblyResultMap.get("assemblyFailed");
        isAmmeblyFailed = Boolean.parseBoolean(statusValue);
        
        // These imports cover the DOM, parser and reader types that the generated code of either
        // methodBody branch uses.
        addImport("com.lanritec.belvarex.priv.integration.xml.ParseXMLBase");
        addImport("java.util.Map");
        addImport("java.util.HashMap");
        addImport("org.w3c.dom.Element");
        addImport("java.io.InputStream");
        addImport("javax.xml.namespace.QName");
        addImport("com.lanritec.belvarex.priv.integration.xml.XmlIndexCollection");
        addImport("com.lanritec.belvarex.priv.integration.xml.XmlIndex.Builder");
        addImport("com.lanritec.belvarex.priv.integration.xml.XmlIndex");
        addImport("javax.xml.parsers.DocumentBuilder");
        addImport("javax.xml.parsers.DocumentBuilderFactory");
        addImport("org.w3c.dom.Document");
        addImport("org.xml.sax.InputSource");
        addImport("java.io.BufferedReader");
        addImport("java.io.StringReader");
        
        // Opens the perform() method that the code from methodBody fills and that methodFinish
        // closes.
        addCode("\npublic void perform() {\n");
       } 
  }
  

  @Override
public void methodInit()
  {
  }

  @Override
public void methodVersionFinish(int aVersion)
  {
    throw new UnsupportedOperationException();
  }

  @Override
public String methodVersionHeader(int aVersion)
  {
    throw new UnsupportedOperationException();
  }

}
