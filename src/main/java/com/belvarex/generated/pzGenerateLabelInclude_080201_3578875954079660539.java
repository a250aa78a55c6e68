/*
 * Builds the label markup for one UI cell, either by appending a plain HTML label straight to the
 * output document or, in JSP mode, by generating a support method through the assembler and then
 * emitting a call to it. `invoke` unpacks eight positional arguments into the static generator.
 * The generator reads the cell page, walks up parent pages to tell a harness from a section, works
 * out the label target and any field-value parameter expression, and then writes output. Library
 * helpers it calls are linked lazily, and each link is cached in one slot of a shared atomic
 * array.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.generator.IAssemblyStreamSupport;
import com.lanritec.belvarex.pub.generator.IGeneratedMethod;
import com.lanritec.belvarex.pub.runtime.Function;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.platform.executionengine.invokedynamic.impl.IdyLibraryCallLinkageHandler;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class pzGenerateLabelInclude_080201_3578875954079660539 extends pega_uiengine_harness implements Function
{
  private static final LogHelper oLog = new LogHelper( pega_uiengine_harness.class );

  /**
   * Each cast must match the caller's argument order. A null Boolean or Integer would fail when
   * unboxed for the primitive parameters.
   */
  @Override
  public Object invoke( final Object[] aArgs ) throws Exception
  {
    pzGenerateLabelInclude08_02_01(    (StringBuffer) aArgs[0],     // aDocument
                               (ClipboardPage) aArgs[1],     // pg_thisCell
                                    (Boolean) aArgs[2],      // aUseJSPSyntax
                                    (Boolean) aArgs[3],      // bLocalize
                               (ClipboardPage) aArgs[4],     // pyGenJava
                                    (Boolean) aArgs[5],      // bJSRCompliance
                            (ClipboardProperty) aArgs[6],    // cp_pyCells
                                    (Integer) aArgs[7] );    // cellNumber

    // Returns null in every case, because all output goes into the document buffer or the
    // assembler.
    return null;
  }

  /*
  Description:
  this function is used to generate label for controls
  */
  public static final void pzGenerateLabelInclude08_02_01(StringBuffer aDocument, ClipboardPage pg_thisCell, boolean aUseJSPSyntax,
        boolean bLocalize, ClipboardPage pyGenJava, boolean bJSRCompliance, ClipboardProperty cp_pyCells, int cellNumber) 
  {
    PRThread thrHandle = ThreadContainer.get();
    PublicAPI tools = thrHandle.getPublicAPI();
    // The assembler is used only in the JSP branch below, but it is fetched for every call.
    IAssemblyStreamSupport assembler = (IAssemblyStreamSupport)pyGenJava.getObject("pyFUAInstance");
    // Computed once at generation time and spliced verbatim into the emitted label tag.
    String automationID = callAutomationId(pg_thisCell, "");

    String strValue = pg_thisCell.getString("pyValue").trim();
    boolean isRequired = pg_thisCell.getProperty( "pyRequired" ).toBoolean();
    // Starts true and is cleared when the cell list is longer than cellNumber. So when it stays
    // true with a non-null list, cellNumber is at least the list size.
    boolean skipLabelFor = true;
      
    if( cp_pyCells != null )
    {
      // skipLabelFor becomes false only when the cell list has more entries than cellNumber. In
      // that case the label target is looked up from the following cell further below.
      if(cellNumber < cp_pyCells.size() )
      {
        skipLabelFor = false;
      }
    }
    boolean bParam = callIsParam( strValue );
    boolean isNotJSP = callIsNotJSP( strValue );
    boolean hasAmpersand = strValue.indexOf( "&" ) > -1;
    ClipboardPage currentPage;
    boolean isHarness = false;

    // Climbs from the list's page until it reaches the nearest Harness or Section page, or runs
    // out of parents. isHarness is set only when the nearest match is a harness, so a section
    // nested inside a harness yields false.
    if( cp_pyCells != null )
    {
      currentPage = cp_pyCells.getParentPage();

      String currentPageObjClass = currentPage.getStringIfPresent( "pxObjClass" );
      while( ! "Rule-HTML-Harness".equals( currentPageObjClass )
             && ! "Rule-HTML-Section".equals( currentPageObjClass ) )
      {
        currentPage = currentPage.getParentPage();
        if( currentPage != null )
        {
          currentPageObjClass = currentPage.getStringIfPresent( "pxObjClass" );
        }
        else
        {
          break;
        }
      }
      if( "Rule-HTML-Harness".equals( currentPageObjClass ) )
      {
        isHarness = true;
      }
    }
        

    // True when the page three levels above the list sits in a property named pyFooterActions.
    // Each step of the chain is null-checked before the next step is taken, except the first
    // parent lookup.
    boolean bHarnessFooterCell = cp_pyCells != null &&
      cp_pyCells.getParentPage().getParentPage() != null &&
      cp_pyCells.getParentPage().getParentPage().getParentPage() != null &&
      cp_pyCells.getParentPage().getParentPage().getParentPage().getParentProperty() != null &&
      "pyFooterActions".equals( cp_pyCells.getParentPage().getParentPage().getParentPage().getParentProperty().getName() );

    // The two flags never both hold. A static label such as "&Name" (not a parameter, not
    // localized) gets its access key now. A parameterized or localized label with an ampersand
    // defers the key to runtime.
    boolean bGetAKeyGen = isNotJSP && ! bParam && ! bLocalize && hasAmpersand;
    boolean bGetAKeyRun = isNotJSP && ( bParam || bLocalize ) && hasAmpersand;

    if( bGetAKeyGen )
    {
      // Only under this same flag are the pzAKey and pzULabel parameter values read further down.
      callGenAKey( strValue );
    }

    // Becomes a Java expression fragment spliced inside the quoted label literal. It opens with a
    // closing quote and plus, and it ends with plus and a reopening quote.
    String fvStr = "";
    if( isNotJSP && bLocalize ) 
    {
      ClipboardProperty fvParamsGrpProp = pg_thisCell.getProperty( "pyFieldValueParams" );
      String defaultValue = "";      
      if( fvParamsGrpProp != null && fvParamsGrpProp.size() > 0 ) 
      {
        ClipboardPage fvParamsPage = fvParamsGrpProp.getPageValue( "pyValue" );
        if( fvParamsPage != null ) 
        {
          ClipboardProperty fvParamsPageListProp = fvParamsPage.getProperty( "pyFieldValueParamsList" );
          Iterator paramsIterator = fvParamsPageListProp.iterator();
          
          if( fvParamsPageListProp.size() > 0 ) 
          {
            // Example with two params, "param.X" then "Hello" (no dot): the result is
            // "+"\t"+tools.getParamValue("X")+"\t"+"Hello"+", where each value is preceded by a
            // tab string.
            fvStr += "\"+";
            while( paramsIterator.hasNext() )
            {
              fvStr += "\"\\t\"+";
              ClipboardProperty paramProp = (ClipboardProperty)paramsIterator.next();
              ClipboardPage paramPage = paramProp.getPageValue();
              defaultValue = paramPage.getStringIfPresent( "pyDefault" );      
              if( defaultValue.contains( "param." ) ) 
              {
                // Drops the first six characters, the length of "param.", and reads that parameter
                // at runtime.
                fvStr += "tools.getParamValue(\"" + StringUtils.escapeIntoJavaString( defaultValue.substring( 6 ) ) + "\")";
              } 
              else if( defaultValue.equals( "" ) || callIsLiteral( defaultValue ) )
              {
                fvStr += "\"" + StringUtils.escapeIntoJavaString( defaultValue ) + "\"";
              } 
              else 
              {
                // A default containing a dot is treated as a property reference resolved at
                // runtime. Without a dot, it becomes quoted text.
                int dotIndex = defaultValue.indexOf( "." );
                if( dotIndex != - 1 ) 
                {
                  fvStr += "tools.getProperty(\"" + StringUtils.escapeIntoJavaString( defaultValue ) + "\").getStringValue()";
                } 
                else 
                {
                  fvStr += "\"" + StringUtils.escapeIntoJavaString( defaultValue ) + "\"";
                }
              }  
              if( paramsIterator.hasNext() )
              {
                fvStr += "+";
              }
              else 
              {
                fvStr += "+\"";
              }
            }
          }
        }
      }
    }

    String strLabelAttr = "";
    String strFieldName = pg_thisCell.getString( "pyLabelFor" );
    String genUniqueId = pg_thisCell.getString( "pyGenerateUniqueIdForLabel" );
    // propRef keeps the raw pyLabelFor value, including any leading dot, for the runtime HTML-ID
    // lookup emitted later.
    String propRef = strFieldName;
    String strPageRef = strFieldName;
    String pyAutoHTML = "";

    ClipboardPage nextCellPg = null;
    if( cp_pyCells != null )
    {
      if( skipLabelFor )
      {
        // With skipLabelFor true this test cannot pass, as noted above, so nextCellPg stays null
        // and only the previous-cell branch can set pyAutoHTML.
        if(cellNumber < cp_pyCells.size() )
        {
          ClipboardProperty nextCellCP = cp_pyCells.getPropertyValue(cellNumber +1 );
          nextCellPg = nextCellCP.getPageValue();
        }
        // pyAutoHTML is copied from whichever neighbouring cell's pyValue equals pyLabelFor. It
        // later decides how the for attribute is generated.
        if( ( nextCellPg != null ) && strFieldName.equals( nextCellPg.getString( "pyValue" ) ) )
        {
          pyAutoHTML =  nextCellPg.getString( "pyAutoHTML" );
        }
        else
        {
          if(cellNumber > 1)
          {
            ClipboardProperty prevCellCP = cp_pyCells.getPropertyValue(cellNumber -1 );
            ClipboardPage prevCellPg = prevCellCP.getPageValue();
            if( strFieldName.equals( prevCellPg.getString( "pyValue" ) ) )
            {
              pyAutoHTML =  prevCellPg.getString( "pyAutoHTML" );
            }
          }
        }
      }
    }

    // get the display field  
    if( ! strFieldName.equals("") )
    {
      strPageRef = strFieldName;
      // Example: ".Customer.Name" leaves strPageRef as ".Customer.Name" and strLabelAttr as
      // "Customer.Name", which is trimmed further below.
      if( strFieldName.startsWith( "." ) )
      {
        strFieldName = strFieldName.substring(1);
      }
      strLabelAttr = strFieldName;
    }
    else  if( ! skipLabelFor )
    {
      ClipboardProperty cp_nextCell = cp_pyCells.getPropertyValue(cellNumber +1 );
      ClipboardPage pg_nextCell = cp_nextCell.getPageValue();
      String strPropertyName = pg_nextCell.getString("pyValue");

      // Only a FIELD cell can supply the label target when pyLabelFor is empty.
      if( pg_nextCell.getString( "pyType" ).equals( "FIELD" ) )
      {
        strPageRef = strPropertyName;
        if( strPropertyName.startsWith( "." ) )
        {
          strPropertyName = strPropertyName.substring(1);
        }

        // only use the property as label target if it is not already listed in LABELSTRING

        String labelStr = tools.getParamValue("LABELSTRING");
        // LABELSTRING is matched as a pipe-delimited list. With "|Name|Age|" and property "Age",
        // the match is found and the label gets no for attribute.
        if( labelStr.indexOf("|"+strPropertyName+"|") == -1) 
          strLabelAttr = strPropertyName;
      }
    }

    if( !strLabelAttr.equals("") ) 
    {
      int iDotLocation = strLabelAttr.lastIndexOf(".");
      // Keeps only the last segment, so "Customer.Name" becomes "Name". A dot at position 0 is
      // left alone.
      if(iDotLocation != -1 && iDotLocation > 0) 
      {
        strLabelAttr = strLabelAttr.substring(iDotLocation+1,strLabelAttr.length());
      }
    }

    if( aUseJSPSyntax == false )
    {
      aDocument.append( "<label " );
      if( ! strLabelAttr.equals( "" ) )
      {
        // The directive appends the runtime pega_RLindex parameter, so repeated rows get distinct
        // target ids.
        aDocument.append( "for='" + strLabelAttr + "{%tools.getParamValue(\"pega_RLindex\")%}'" );
      }
      aDocument.append( ">" );
      // The label text is inserted exactly as entered.
      aDocument.append( strValue );
      aDocument.append( "</label>" );
    }
    else
    {
      // Everything emitted until restoreFocus goes into the support method. The two calls must
      // stay paired, or the call emitted at the end lands in the wrong buffer.
      assembler.focusOnSupport();

      // The generated method's ten parameters match, in order, the argument list built at the end
      // of this branch.
      IGeneratedMethod labelMethod = assembler.createMethod("labelIncludeInCell", true);
      assembler.emitln( "public void " );
      labelMethod.insertMethodName(labelMethod.put("") );

      assembler.emitln( "(String labelForAttribute,String pageName,String propertyName, String accessKey," +
                       "boolean bRuntimeAccesskey,String labelValue,boolean bLocalize,boolean isRequired,String sLabelFormat,boolean bJSRCompliance) {" );

      // As used here, emit adds generated Java statements, emitASconst writes fixed markup, and
      // emitAS writes the runtime value of a generated expression. A parameter label first outputs
      // a hidden input holding the parameter's value.
      assembler.emit( "if(pega_procom_harness.IsParam(labelValue)) {");
      assembler.emit( "String paramName = labelValue.substring(labelValue.indexOf(\".\")+1);");
      assembler.emit( "String paramValue = tools.getParamValueCSF(paramName);");
      assembler.emit( "if(bLocalize){paramValue = tools.getLocalizedTextForParameterizedString(\"pyCaption\",paramValue);}");
      assembler.emitASconst( "<input type=\"hidden\" name=\"");
      assembler.emitAS( "paramName" );
      assembler.emitASconst( "\" value='" );
      assembler.emitAS( "paramValue" );

      assembler.emitASconst( "' >" );
      assembler.emit( "}" );
      assembler.emitln("if(isRequired && bJSRCompliance){");
      assembler.emitASconst("<span>*</span>");
      assembler.emitln("}");
      assembler.emitln("String rlIndex=tools.getParamValueCSF(\"pega_RLindex\");");
      // The automation id was computed at generation time, so it is baked into the generated
      // literal.
      assembler.emitASraw("\"<label "+automationID+" \"");
      assembler.emit( "if(!labelForAttribute.equals(\"\")){" );
      assembler.emitASconst( " for='" );

      // When a label target exists and the matching cell uses auto HTML or asks for a unique id,
      // the for value is computed at runtime. The target property is made active temporarily, and
      // the previous active property is restored afterwards.
      if(!"".equals( propRef) && ( "true".equals(pyAutoHTML) || "true".equals(genUniqueId)))
            {
        assembler.emitln("\n\tClipboardProperty propActivePrev = tools.getActive();");
              assembler.emitln("tools.putActive(tools.getStepPage().getProperty(\"" + propRef + "\"));");
        assembler.addCode("tools.appendString(tools.getHTMLIDForProperty(true,\"label\"));");
        assembler.emitln("\n\ttools.putActive(propActivePrev);");
            }
            else
        {
        // Otherwise the target is the passed attribute name followed by the row index.
        assembler.emitAS( "labelForAttribute" );
        assembler.emitAS( "rlIndex" );
        }
      assembler.emitASconst( "' " );
      assembler.emit( "}" );

      assembler.emit( "String labelForError=\"\";" );
      assembler.emit( "if(!propertyName.equals(\"\")){" );
      // Any exception from the lookup leaves labelForError empty, so the label still renders.
      assembler.emit( "try { labelForError = pzSection.getCell().getLabelForError(pageName,propertyName);" );
      assembler.emit( "}catch(Exception e) {} }");

      assembler.emitAS( "labelForError" );
      // An access key passed in from generation time takes precedence. A runtime key is computed
      // only when none was passed and bRuntimeAccesskey is set.
      assembler.emit( "if(!accessKey.equals(\"\")){" );
      assembler.emitAS( "accessKey" );
      assembler.emit( "}else if(bRuntimeAccesskey){" );
      assembler.emit( "String aKey = pega_uiengine_harness.pzGetAKey(\".pyCaption\",labelValue,pega_procom_harness.IsParam(labelValue) );" );
      assembler.emitAS( "aKey" );
      assembler.emit( "}" );

      assembler.emitASconst( " >" );
      assembler.emitln("if(isRequired){");
      // Example: with format "Standard", the span class becomes "iconRequired
      // Standard_iconRequired".
      assembler.emitASconst( "<span class=\"iconRequired " );
      assembler.emitAS("sLabelFormat");
      assembler.emitASconst( "_iconRequired\">" );
      assembler.emitln("}");
        
      // non JSP entry is used, just get the value and do localization as necessary
      if( isNotJSP ) 
      {
        // Runtime choice of label text: the pzULabel parameter when the key is generated at
        // runtime, otherwise the resolved parameter value, otherwise the literal text, with
        // localization applied where bLocalize asks for it.
        assembler.emit( "if(bRuntimeAccesskey)labelValue=tools.getParamValue(\"pzULabel\");" );
        assembler.emit( "else if(pega_procom_harness.IsParam(labelValue) ){");
        assembler.emit( "String paramName = labelValue.substring(labelValue.indexOf(\".\")+1);" );
        assembler.emit( "labelValue = tools.getParamValueCSF(paramName);" );
        assembler.emit( "if(bLocalize)labelValue=tools.getLocalizedTextForParameterizedString(\"pyCaption\",labelValue);" );
        assembler.emit( "}" );
        assembler.emit( "else if(bLocalize)labelValue=tools.getLocalizedTextForParameterizedString(\"pyCaption\",labelValue);" );
        assembler.emitAS( "labelValue" );
      }
      // JSP entry is used, generate the JSP fragment for the value
      else
      {
        // A JSP-style value is compiled into the method body itself, which is why labelVal is left
        // empty for this case.
        assembler.generateJSPFragment( strValue );
      }

      assembler.emitln("if(isRequired){");
      assembler.emitASconst( "</span>");
      assembler.emitln("}");
      // Required labels also carry the word Required, localized when asked, inside a strong
      // element.
      assembler.emitln("if(isRequired){");
      assembler.emitln("String reqString = \"Required\";");
      assembler.emitln("if(bLocalize){");
      assembler.emitln("reqString = tools.getLocalizedTextForParameterizedString(\"pyCaption\",\"Required\");");
      assembler.emitln("}");

      assembler.emitASconst( "<strong class=\"required-field-accessibility\">" );
      assembler.emitAS( "reqString" );
      assembler.emitASconst( "</strong>");
      assembler.emitln("}");
      assembler.emitASconst( "</label>" );
      assembler.emitln( "}" );
      if( bHarnessFooterCell ) 
      {
        assembler.emitln( "}" );
      }

      // close yields the final method name that is used in the call written below.
      String methodName = labelMethod.close();

      // close the local method and restore the original buffer.
      assembler.restoreFocus();
      
      String pageName ="";
      String propertyName="";
      // Splits the page reference at its last dot. For ".Customer.Name", the dot is at index 9, so
      // pageName is ".Customer" and propertyName is ".Name", with the dot kept. For ".Name", the
      // dot is at 0, so propertyName falls back to strLabelAttr.
      if( ! strLabelAttr.equals( "" ) )
      {
        if(strPageRef==null || ( strPageRef != null && strPageRef.equals("") ) )
        {
          strPageRef=strLabelAttr;
         }
        int iDotLocation = strPageRef.lastIndexOf(".");
        if(iDotLocation != -1 && iDotLocation > 0)
        {
          pageName = strPageRef.substring( 0,iDotLocation );
          propertyName =strPageRef.substring(iDotLocation,strPageRef.length()) ;
        }
        else
        {
          propertyName = strLabelAttr;
        }
      }
        
      String accesskey = "";
      if( bGetAKeyGen )
      {
        accesskey = tools.getParamValue( "pzAKey" );
      }
      // Only one branch runs. With fvStr set, the escaped text "Total" followed by the fragment
      // above produces "Total"+"\t"+...+"Hello"+"" once it is wrapped in quotes by the call.
      String labelVal = "";
      if  (bGetAKeyGen)
      {
        labelVal = tools.getParamValue("pzULabel");
        labelVal=StringUtils.escapeIntoJavaString(labelVal);
      } 
      else if(!isNotJSP )
      {
        labelVal = "";
      }
      else if(fvStr.length()!=0)
      {
        labelVal = StringUtils.escapeIntoJavaString(strValue);
        labelVal +=fvStr;
      }
      else
      {
        labelVal =StringUtils.escapeIntoJavaString( strValue);
      }
      String sLabelFormat = pg_thisCell.getProperty( "pyLabelFormat" ).toString();
      // "Standard" is used as is. Any other choice is replaced by the pyLabelFormatOther value.
      sLabelFormat = sLabelFormat.equals("Standard")? sLabelFormat : pg_thisCell.getProperty( "pyLabelFormatOther" ).toString();  
  
      // In a harness, the call goes into the document as a scriptlet. Otherwise it is emitted as a
      // statement into the assembler's restored buffer.
      if(isHarness)
      {
        aDocument.append("<%"+methodName+"(\""+strLabelAttr+"\",\""+pageName+"\",\""+propertyName+"\",\""+ accesskey+"\","+ bGetAKeyRun+",\""+labelVal+"\","+
                              bLocalize +","+ isRequired +",\""+sLabelFormat+"\","+bJSRCompliance+");%>");
           }
      else
      {
        assembler.emitln( methodName+"(\""+strLabelAttr+"\",\""+pageName+"\",\""+propertyName+"\",\""+ accesskey+"\","+ bGetAKeyRun+",\""+labelVal+"\","+
                              bLocalize +","+ isRequired +",\""+sLabelFormat+"\","+bJSRCompliance+");");
      }
    } 
  }

  private static final String[] pzMetadataString = {
    "pzGenerateLabelInclude",
    "RULE-UTILITY-FUNCTION HARNESS PZGENERATELABELINCLUDE #20181206T140519.218 GMT",
    "08-02-01",
    "20181206T140519.218 GMT",
    "Pega-UIEngine",
    "Final"
  };

  @Override
  public final String[] pzGetMetaData()
  {
    // Returns the shared array itself rather than a copy.
    return pzMetadataString;
  }

  public static String[] getRuleSetForUnqualifiedVersion() 
  {
    // Pairs the fifth entry with the third entry of the metadata array.
    return new String[] { pzMetadataString[4], pzMetadataString[2] };
  }

  // library calls are linked once through the linkage handler and cached per cell
  private static String callAutomationId(final ClipboardPage param0, final String param1) {
    // Slot 0 caches this link. The first call builds a call site through the linking function. A
    // link failure is stored as well, so each later call rethrows that same error instead of
    // retrying.
    Linkage linked = Linkage.cells.get(0);
    if (linked == null) {
      try {
        linked = Linkage.keep(0, Linkage.site(linkFunctionHandle(), MethodHandles.lookup(), "pzGenerateAutomationID", automationIdType(), "pega_uiengine_harness", "pzGenerateAutomationID--(ClipboardPage,String)"), null);
      } catch (final LinkageError error) {
        linked = Linkage.keep(0, null, error);
      }
    }
    try {
      // invokeExact needs the exact static types, which is why the result is cast to String and
      // the parameters are declared with the exact types.
      return (String)((CallSite) linked.get()).getTarget().invokeExact(param0, param1);
    } catch (final Throwable throwable) {
      // Rethrows the original throwable unwrapped. pass never returns normally, so the throw here
      // is never reached.
      throw Linkage.pass(throwable);
    }
  }

  private static MethodHandle linkFunctionHandle() {
    Linkage linked = Linkage.cells.get(1);
    if (linked == null) {
      try {
        // Slot 1 holds the handle to the static linkFunction, shared by every call-site slot.
        // Reflective lookup failures are turned into linkage errors so they can be cached like the
        // others.
        linked = Linkage.keep(1, MethodHandles.lookup().findStatic(IdyLibraryCallLinkageHandler.class, "linkFunction", linkFunctionType()), null);
      } catch (final ReflectiveOperationException reflectiveOperationException) {
        linked = Linkage.keep(1, null, Linkage.failure(reflectiveOperationException));
      } catch (final LinkageError error) {
        linked = Linkage.keep(1, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType linkFunctionType() {
    // The signature is (Lookup, String, MethodType, Object[]) returning CallSite.
    return MethodType.methodType(CallSite.class, new Class[]{MethodHandles.Lookup.class,String.class,MethodType.class,Object[].class});
  }

  private static MethodType automationIdType() {
    return MethodType.methodType(String.class, new Class[]{ClipboardPage.class,String.class});
  }

  private static boolean callIsParam(final String param0) {
    Linkage linked = Linkage.cells.get(2);
    if (linked == null) {
      try {
        // The arguments passed to site are the lookup, function name, method type, library name
        // and a key of name plus signature. site checks the target against the third argument, the
        // type.
        linked = Linkage.keep(2, Linkage.site(linkFunctionHandle(), MethodHandles.lookup(), "IsParam", stringPredicateType(), "pega_procom_harness", "IsParam--(String)"), null);
      } catch (final LinkageError error) {
        linked = Linkage.keep(2, null, error);
      }
    }
    try {
      return (boolean)((CallSite) linked.get()).getTarget().invokeExact(param0);
    } catch (final Throwable throwable) {
      throw Linkage.pass(throwable);
    }
  }

  private static MethodType stringPredicateType() {
    return MethodType.methodType(boolean.class, new Class[]{String.class});
  }

  private static boolean callIsNotJSP(final String param0) {
    Linkage linked = Linkage.cells.get(3);
    if (linked == null) {
      try {
        linked = Linkage.keep(3, Linkage.site(linkFunctionHandle(), MethodHandles.lookup(), "IsNotJSP", stringPredicateType(), "pega_procom_harness", "IsNotJSP--(String)"), null);
      } catch (final LinkageError error) {
        linked = Linkage.keep(3, null, error);
      }
    }
    try {
      return (boolean)((CallSite) linked.get()).getTarget().invokeExact(param0);
    } catch (final Throwable throwable) {
      throw Linkage.pass(throwable);
    }
  }

  private static void callGenAKey(final String param0) {
    Linkage linked = Linkage.cells.get(4);
    if (linked == null) {
      try {
        linked = Linkage.keep(4, Linkage.site(linkFunctionHandle(), MethodHandles.lookup(), "pzGenAKey", stringConsumerType(), "pega_uiengine_harness", "pzGenAKey--(String)"), null);
      } catch (final LinkageError error) {
        linked = Linkage.keep(4, null, error);
      }
    }
    try {
      ((CallSite) linked.get()).getTarget().invokeExact(param0);
    } catch (final Throwable throwable) {
      throw Linkage.pass(throwable);
    }
  }

  private static MethodType stringConsumerType() {
    return MethodType.methodType(void.class, new Class[]{String.class});
  }

  private static boolean callIsLiteral(final String param0) {
    Linkage linked = Linkage.cells.get(5);
    if (linked == null) {
      try {
        linked = Linkage.keep(5, Linkage.site(linkFunctionHandle(), MethodHandles.lookup(), "isLiteral", stringPredicateType(), "pega_rules_string", "isLiteral--(String)"), null);
      } catch (final LinkageError error) {
        linked = Linkage.keep(5, null, error);
      }
    }
    try {
      return (boolean)((CallSite) linked.get()).getTarget().invokeExact(param0);
    } catch (final Throwable throwable) {
      throw Linkage.pass(throwable);
    }
  }

  private static final class Linkage {
    /**
     * There are six slots: 0 for the automation id, 1 for the link handle, 2 for IsParam, 3 for
     * IsNotJSP, 4 for pzGenAKey and 5 for isLiteral.
     */
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(6);
    final Object value; final LinkageError error;
    Linkage(final Object value, final LinkageError error) { this.value = value; this.error = error; }
    /**
     * compareAndSet lets only the first writer fill a slot. Returning the slot's content means
     * racing threads all end up with that winner, even one holding an error.
     */
    static Linkage keep(final int cell, final Object value, final LinkageError error) { cells.compareAndSet(cell, null, new Linkage(value, error)); return cells.get(cell); }
    Object get() { if (error != null) throw error; return value; }

    /**
     * Anything the linker returns that is not a CallSite, or whose target type differs from the
     * requested type, is rejected. Errors pass through unchanged, and any other throwable is
     * wrapped in BootstrapMethodError.
     */
    static Object site(final MethodHandle invokeInfo, final Object... arguments) {
      try {
        final Object returned = invokeInfo.invokeWithArguments(arguments);
        if (!(returned instanceof CallSite)) throw new ClassCastException();
        if (!((CallSite) returned).getTarget().type().equals(arguments[2])) throw new WrongMethodTypeException();
        return returned;
      } catch (final Error error) {
        throw error;
      } catch (final Throwable throwable) {
        throw new BootstrapMethodError(throwable);
      }
    }

    static Object constant(final MethodHandle invokeInfo, final Object... arguments) {
      try {
        // Requires a handle whose first of at least two parameters is a Lookup. The result is then
        // converted to the class given as the third argument, and a mismatch surfaces wrapped in
        // BootstrapMethodError.
        if (invokeInfo.type().parameterCount() < 2 || invokeInfo.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError();
        return MethodHandles.identity((Class<?>) arguments[2]).invoke(invokeInfo.invokeWithArguments(arguments));
      } catch (final Error error) {
        throw error;
      } catch (final Throwable throwable) {
        throw new BootstrapMethodError(throwable);
      }
    }

    static LinkageError failure(final ReflectiveOperationException exception) {
      // Maps the reflective exception to the matching linkage error, for example
      // NoSuchMethodException to NoSuchMethodError. A cause that is already a LinkageError is
      // returned directly, and otherwise the cause is preserved.
      if (exception.getCause() instanceof LinkageError) return (LinkageError)exception.getCause();
      LinkageError error = new IncompatibleClassChangeError(exception.getMessage()); 
      if (exception instanceof IllegalAccessException) error = new IllegalAccessError(exception.getMessage());
      if (exception instanceof NoSuchMethodException) error = new NoSuchMethodError(exception.getMessage());
      if (exception instanceof NoSuchFieldException) error = new NoSuchFieldError(exception.getMessage());
      error.initCause(exception.getCause() == null? exception : exception.getCause());
      return error;
    }
    
    /**
     * The unchecked cast to T lets any throwable, checked ones included, leave a method that does
     * not declare it.
     */
    static <T extends Throwable> RuntimeException pass(final Throwable throwable) throws T { throw (T)throwable; }
  }
}
