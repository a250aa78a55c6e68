/*
 * Builds, while a UI rule is assembled, the Java source statements that render one HTML link or
 * button for a layout cell, and adds them through the FirstUseAssembler held on the pyGenJava
 * page. invoke unpacks a five-element array into the static worker. The worker reads the cell's
 * settings from modePage and cellPage and picks the label, format, tooltip, privilege, disable and
 * image branches at assembly time. It then emits runtime code that streams markup through
 * tools.appendString. A label-writing method is emitted first in the assembler's support area. The
 * body that follows opens tags, if blocks and string literals that later statements must close in
 * the same order. Library helpers are linked on first use and cached per slot in the shared
 * Linkage.cells array.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.generator.FirstUseAssembler;
import com.lanritec.belvarex.pub.generator.IAssemblyStreamSupport;
import com.lanritec.belvarex.pub.generator.IGeneratedMethod;
import com.lanritec.belvarex.pub.runtime.Function;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
  * Control function that generates the markup for a link or button control.
 */
public class pzGenerateLinkOrButton_080503_1482801742373553906 extends pega_uiengine_pzcontrol implements Function
{
  /**
   * Logger keyed to the parent control class. In this class it records only the message of a
   * DatabaseException raised while opening the image's binary file rule, after which generation
   * carries on.
   */
  private static final LogHelper oLog = new LogHelper(pega_uiengine_pzcontrol.class);

/**
  * Invokes the function with the packed arguments.
  *
  * @param aArgs Arguments.
  * @return Always null.
  * @exception java.lang.Exception If the generation fails.
 */
public Object invoke(Object[] aArgs) throws Exception
{
// Arguments are positional: cell page, mode page, document buffer, localize flag, generation page.
// The Boolean at index 3 is unboxed, so a null there throws NullPointerException. A shorter array
// or a wrong element type fails with the usual array or cast exception before any code is emitted.
pzGenerateLinkOrButton08_05_03((ClipboardPage) aArgs[0],(ClipboardPage) aArgs[1],(StringBuffer) aArgs[2],(java.lang.Boolean) aArgs[3],(ClipboardPage) aArgs[4]);
// The output goes into the assembler rather than a return value, so the caller gets null in every
// case.
return null;
}

/**
 * Generates the Java code that renders a link or button control.
 * @param cellPage ClipboardPage cellPage
 * @param modePage ClipboardPage modePage
 * @param aDocument java.lang.StringBuffer aDocument
 * @param bLocalize boolean bLocalize
 * @param pyGenJava ClipboardPage pyGenJava
 */
  public static final void pzGenerateLinkOrButton08_05_03(ClipboardPage cellPage, ClipboardPage modePage, StringBuffer aDocument, boolean bLocalize, ClipboardPage pyGenJava)
  {
    // tools serves the assembly-time work: localization lookups, parameter reads and writes,
    // design-mode validation and the database read for images. The emitted source refers to its
    // own runtime variable also named tools, which is resolved where that code runs.
    PRThread thrHandle = ThreadContainer.get();
    PublicAPI tools = thrHandle.getPublicAPI();
    String pyPrivilege = null;
    String pyWhenNotMet = null;
    String pyLabel = null;
    String pyImageSource = null;
    String pyActionImagePosition = null;
    String[] pyImageTokens = null;
    String imageMarkup4RightPosition = "";
    String pyTooltip = null;

    // The optional settings are read with getStringIfPresent and null-checked further down;
    // pyImageSource, pyStyleName and the format settings are read with getString instead.
    pyPrivilege = modePage.getStringIfPresent("pyPrivilege");
    pyWhenNotMet = modePage.getStringIfPresent("pyWhenNotMet");
    pyLabel = modePage.getStringIfPresent("pyLabel");
    pyImageSource = modePage.getString("pyImageSource");
    // Any pyUIElement value other than "link" produces a button, so this flag selects between the
    // two markup shapes throughout the method.
    boolean isLinkControl = modePage.getProperty("pyUIElement").toString().equals("link");
    // A null label becomes "", so the contains, startsWith and indexOf calls below need no null
    // checks.
    pyLabel = pyLabel == null || pyLabel.length() == 0 ? "" : pyLabel;
    String pyImage = null;
    String pyStyleName = null;
    if (pyLabel.contains("@@"))
    {
      // Labels carrying "@@" go through the pzNormalizeKey library helper before they are
      // classified.
      pyLabel = normalizeKey(pyLabel);
    }
    if (pyLabel.startsWith("pxPages"))
    {
      // The leading dot turns, for example, "pxPages(1).pyName" into ".pxPages(1).pyName" before
      // the label is embedded in emitted getProperty calls.
      pyLabel = "." + pyLabel;
    }
    pyStyleName = modePage.getString("pyStyleName");
    // When the style is "Other", the free-text pyStyleNameOther supplies the class instead, with
    // spaces turned into underscores, so "my link style" becomes "my_link_style".
    pyStyleName = pyStyleName.equals("Other") ? modePage.getString("pyStyleNameOther").replace(" ", "_") : pyStyleName;
    pyImage = modePage.getStringIfPresent("pyImage");
    pyTooltip = modePage.getStringIfPresent("pyTooltip");
    // Taken from the raw pyImage before the empty-string default below. It later decides whether a
    // left-placed image needs the label span closed after the label.
    boolean imagePresent = pyImage != null && !pyImage.equals("");
    boolean pyDisabled = modePage.getProperty("pyDisabled").toBoolean();
    String pyDisabledWhen = modePage.getStringIfPresent("pyDisabledWhen");
    boolean bRunOnClient = modePage.getProperty("pyRunOnClient").toBoolean();

    FirstUseAssembler assembler = null;

    // Line-break pattern embedded in emitted source. The doubled backslashes survive one more
    // level of Java string quoting, so at runtime the pattern matches a whole value holding a br
    // tag in any letter case with optional spaces and slash, such as "Line one<BR />Line two".
    // Because dot does not cross newlines, a value with a real newline outside the tag does not
    // match.
    String rgx = "(.*)<([Bb][Rr])\\\\s*\\\\/*\\\\s*>(.*)";

    // The literal test drives most branches below: a literal label is written as fixed text, and
    // anything else is treated as a property reference resolved at runtime. bParam and isNotJSP
    // only feed the two access-key flags.
    boolean bIsLiteral =  isLiteral(pyLabel);
    boolean bParam =  isParam(pyLabel);
    boolean bGetAKeyRun = false;
    boolean bGetAKeyGen = false;
    boolean isNotJSP = isNotJsp(pyLabel);
    String hrefValue = "";
    boolean generateId =  false;
    boolean showSmartInfo = false;
    boolean isDeleteItemBehavior = false;
    boolean showMenu = false;
    String automationID = "";
    boolean hasAmpersand = pyLabel.indexOf("&") > -1;
    boolean newMarkUp =  modePage.getProperty("pyIsNewMarkup").toBoolean();
    String pyFormatType = "";
    String pyFormatValue = "";

    // The localized text is looked up under the pyButtonLabel field and the ampersand check is
    // redone on it. A translation containing "&" therefore triggers access-key handling even when
    // the source label has none.
    String pyLocalizedLabel = tools.getLocalizedTextForString("pyButtonLabel",pyLabel);
    hasAmpersand = pyLocalizedLabel.indexOf("&") > -1 ? true : false;
    // The two access-key flags are exclusive, because one needs neither bParam nor bLocalize and
    // the other needs at least one of them. Example: a literal, non-JSP label "Save & Close" with
    // bLocalize false and no parameter sets bGetAKeyGen, so the key comes from the fixed text.
    // With bLocalize true, the same label sets bGetAKeyRun and the key is taken at runtime through
    // pzGetAKey.
    bGetAKeyGen = (bIsLiteral && isNotJSP && !bParam && !bLocalize && hasAmpersand);
    bGetAKeyRun = (bIsLiteral && isNotJSP && (bParam || bLocalize) && hasAmpersand);

    // The returned attribute text is spliced directly after the tag name of the opening a or
    // button element.
    automationID = generateAutomationId(cellPage, "");

    pyFormatType = modePage.getString("pyFormatTypeActionable");
    pyFormatValue = modePage.getString("pyFormatValue");
    // This assembly-time hrefValue stays "" for the email, tel and url format types and becomes
    // "#" for all others. The later "#".equals(hrefValue) tests use it to tell plain actions from
    // real hyperlinks. The emitted runtime variable of the same name is separate.
    hrefValue="";

    if (pyImage == null) { pyImage = ""; }

    if(!"".equals(pyImage))
    {
      // A non-empty image overrides the configured source. The mode page is updated as well, so
      // the image branch below is taken whatever pyImageSource held before.
      modePage.getProperty("pyImageSource").setValue("image");
      pyImageSource = "image";
    }

    // Get the assembler and create the wrapper method that writes the label.
    if (pyGenJava != null)
      assembler = (FirstUseAssembler)pyGenJava.getObject("pyFUAInstance");

    // The label-writing method is emitted into the assembler's support area rather than the render
    // body. restoreFocus below switches back, and every addCode in between belongs to that method.
    assembler.focusOnSupport();
    IGeneratedMethod method = assembler.createMethod("checkForScriptTags", true);

    assembler.addCode("public void ");

    // The method object places the name after "public void ". close() later returns the name
    // actually used, which all label output calls through methodName.
    method.insertMethodName(method.put(""));

    // Emitted method: when the dynamic system setting isLinkLabelEncodingAllowed is "false", every
    // label goes through crossScriptingFilter. Otherwise only labels whose lower-cased text
    // contains "<script>", "<<include" or "<%" do, and the rest go through filterRichText.
    // Example: with the setting unset, "Next<br>Page" takes the rich-text path, while "<SCRIPT>x"
    // takes the cross-scripting filter.
    assembler.addCode("(String ScriptTags) {");
    assembler.addCode("\n\tString isEncodingAllowed = tools.getSystemSettings().getDynamic(\"Pega-UIEngine\",\"isLinkLabelEncodingAllowed\");");
    assembler.addCode("\n\tif(\"false\".equals(isEncodingAllowed)){");
    assembler.addCode("\n\t\ttools.appendString(StringUtils.crossScriptingFilter(ScriptTags));");
    assembler.addCode("\n\t}");
    assembler.addCode("\n\telse{");
    assembler.addCode("if(ScriptTags.toLowerCase().contains(\"<script>\") || ScriptTags.toLowerCase().contains(\"<<include\") || ScriptTags.toLowerCase().contains(\"<%\")){");
    assembler.addCode("\n\t\ttools.appendString(StringUtils.crossScriptingFilter(ScriptTags));");
    assembler.addCode("} else {");
    assembler.addCode("\n\t\ttools.appendString(StringUtils.filterRichText(ScriptTags));");
    assembler.addCode("}");
    assembler.addCode("\n\t}");
    assembler.addCode("\n}\n");

    String methodName = method.close();

    // From here on, addCode writes into the render body again.
    assembler.restoreFocus();

    // Later fragments (disable branches, tooltip, image alt text, span handling) reference these
    // runtime locals, so they must stay ahead of them. toolTipVal starts as "" because image alt
    // attributes read it even when no tooltip is set. bOptimizedMarkup is true only for a
    // templatized harness running offline.
    assembler.addCode("boolean bDisabled = false;");
    assembler.addCode("boolean bOptimizedMarkup = pzAuto.getUIComponentRuntime().isHarnessTemplatized() && pzAuto.isOffline();");
    assembler.addCode("\n\t\t String pyFormatValue = \"\";");
    assembler.addCode("\n\t\t String toolTipVal = \"\";");
    // With a format value, the emitted runtime pyFormatValue gets one of four expression shapes:
    // localized property value, localized literal, plain property value or plain literal. The
    // closing semicolon is added after the branches, so each branch emits only an expression.
    if(!pyFormatValue.equals(""))
    {
      assembler.addCode("\n\t\t pyFormatValue=");
      if(bLocalize)
      {
        // A property reference is validated in design mode. It is then localized through
        // .pyCaption unless skip-localization is enabled for the mode page's parent property, in
        // which case the raw property value is used.
        if(!isLiteral5(pyFormatValue))
        {
          if ("true".equals(tools.getParamValue("bDesignMode")))
          {
            pzValidatePropRef(pyFormatValue, modePage, tools);
          }
          if(!isSkipLocalizationEnabled(modePage.getParentProperty(), pyFormatValue)) {
            assembler.addCode(new StringBuilder()
                .append("\n\t\ttools.getLocalizedTextForString(\".pyCaption\",tools.getProperty(\"")
                .append(pyFormatValue)
                .append("\").getStringValue(),StreamBuilder.FMT_NORMAL)")
                .toString());
          } else
          {
            assembler.addCode(new StringBuilder()
                .append("\n\t\ttools.getProperty(\"")
                .append(pyFormatValue)
                .append("\").getStringValue()")
                .toString());
          }
        } else {
          if ("true".equals(tools.getParamValue("bDesignMode")) && (isLiteral3(pyFormatValue)))
          {
            pzValidateFieldValue(".pyCaption", pyFormatValue, modePage, tools);
          }
          // The url type uses FMT_LITERAL and the other types use FMT_NORMAL. The replaceAll
          // strips one pair of surrounding quotes, so "\"Docs\"" becomes Docs; a value lacking
          // either quote is left unchanged.
          if ("url".equals(pyFormatType))
          {
            assembler.addCode(new StringBuilder()
                .append("\n\t\ttools.getLocalizedTextForString(\".pyCaption\",\"")
                .append(pyFormatValue.replaceAll("^\"(.*)\"$","$1"))
                .append("\",StreamBuilder.FMT_LITERAL)")
                .toString());
          }else{
            assembler.addCode(new StringBuilder()
                .append("\n\t\ttools.getLocalizedTextForString(\".pyCaption\",\"")
                .append(pyFormatValue.replaceAll("^\"(.*)\"$","$1"))
                .append("\",StreamBuilder.FMT_NORMAL)")
                .toString());
          }
        }
      }
      else
      {
        // Without localization, the value is either read from the named property at runtime or
        // written as a quoted literal after the same outer-quote stripping.
        if (!isLiteral4(pyFormatValue))
        {
          if ("true".equals(tools.getParamValue("bDesignMode")))
          {
            pzValidatePropRef(pyFormatValue, modePage, tools);
          }
          assembler.addCode(new StringBuilder()
              .append("\n\t\ttools.getProperty(\"")
              .append(pyFormatValue)
              .append("\").getStringValue()")
              .toString());
        }
        else
        {
          assembler.addCode(new StringBuilder()
              .append("\n\t\t\"")
              .append(pyFormatValue.replaceAll("^\"(.*)\"$","$1"))
              .append("\"")
              .toString());
        }
      }
      assembler.addCode("\n\t\t;");
    }
    assembler.addCode("\n\t\tString hrefValue = \"#\";");
    if ("email".equals(pyFormatType))
    {
      assembler.addCode("\n\t\threfValue = \"mailto:\"+pyFormatValue;");
    } else if ("tel".equals(pyFormatType))
    {
      assembler.addCode("\n\t\threfValue = \"tel:\"+pyFormatValue;");
    } else if ("url".equals(pyFormatType))
    {
      assembler.addCode("\n\t\threfValue = pyFormatValue;");
    } else {
      hrefValue = "#";
    }

    // The same behavior list is scanned below for flags. It is also passed later to
    // pzBehaviorPropertiesCount for each element that carries behavior attributes.
    ClipboardProperty behaviorProps = modePage.getProperty("pyBehaviors");
    Iterator behaviorPropIter = behaviorProps.iterator();
    Set behaviorSet = new HashSet();
    showSmartInfo = false;
    isDeleteItemBehavior = false;
    showMenu = false;
    generateId =  false;
    // Set to "true" for the rest of this generation and reset to "" near the end, so anything
    // reading this parameter in between sees "true".
    tools.putParamValue("ignoreLinkedPropVal", "true");

    // Find the enclosing section or harness to build the unique button name.
    ClipboardPage propSectionPage = cellPage.getParentPage();
    while(propSectionPage != null &&
        !"Rule-HTML-Section".equals(propSectionPage.getString("pxObjClass")) &&
        !"Rule-HTML-Harness".equals(propSectionPage.getString("pxObjClass")))
    {
      propSectionPage=propSectionPage.getParentPage();
    }

    // The emitted buttonUID is name='<stream>_<page reference>_<cell id>'; for a parameterized
    // declare page, the base page name replaces the full reference. Example: stream MySection,
    // reference pyWorkPage and cell id C12 give name='MySection_pyWorkPage_C12'.
    assembler.addCode("\n\t\t String referenceString = tools.getStepPage().getReference();");
    assembler.addCode("\n\t\t boolean isParameterizedDeclarePage =  pega.getDeclarativePageUtils().isParameterizedDPName(referenceString);");
    assembler.addCode("\n\t\t if(isParameterizedDeclarePage){ referenceString = tools.getStepPage().getString(\"pzPageNameBase\"); }");
    assembler.addCode(new StringBuilder()
        .append("\n\t\t String buttonUID = \"name='")
        .append(propSectionPage.getString("pyStreamName"))
        .append( "_\"+ referenceString+ \"_")
        .append( cellPage.getString("pyCellId"))
        .append( "'\";")
        .toString());

    // Each behavior's pyAction is compared without regard to case, so "ShowMenu" and "showmenu"
    // both set showMenu. Different behaviors can set several flags at once.
    while(behaviorPropIter.hasNext())
    {
      ClipboardProperty behaviorProp = (ClipboardProperty) behaviorPropIter.next();

      if (behaviorProp.getPageValue().getString("pyAction").equalsIgnoreCase("showSmartInfo"))
      {
        showSmartInfo = true;
      }

      if (behaviorProp.getPageValue().getString("pyAction").equalsIgnoreCase("deleteRow"))
      {
        isDeleteItemBehavior = true;
      }

      if (behaviorProp.getPageValue().getString("pyAction").equalsIgnoreCase("showMenu"))
      {
        showMenu = true;
        String MenuSectionName = behaviorProp.getPageValue().getPage("pyActionAPI").getString("pyDataSource");
        String menuPrompt = behaviorProp.getPageValue().getPage("pyActionAPI").getString("pyFormat");
      }

      if(!generateId && (behaviorProp.getPageValue().getString("pyAction").equalsIgnoreCase("localAction") ||
          behaviorProp.getPageValue().getString("pyAction").equalsIgnoreCase("refresh") ||
          behaviorProp.getPageValue().getString("pyAction").equalsIgnoreCase("refreshList") ||
          behaviorProp.getPageValue().getString("pyAction").equalsIgnoreCase("refreshRows")))
      {
        generateId =  true;
      }
    }

    // The include helper returns a callable name, which is invoked here by appending "();".
    if (showSmartInfo)
    {
      assembler.addCode("\n\t\t")
          .append(pzGenerateInclude("siIncludes", "smartinfopopupinclude", "NoInput", "Rule-HTML-Fragment", true, null, pyGenJava))
          .append("();");
    }

    // Build-time access key. The fixed label is written into the emitted call with each double
    // quote escaped, so Say "Hi" & go appears as Say \"Hi\" & go inside the emitted string
    // literal. The key is later read back from the pzAKey parameter.
    if (bGetAKeyGen)
    {
      assembler.addCode(new StringBuilder()
          .append("pega_uiengine_harness.pzGenAKey(\"")
          .append(pyLabel.replaceAll("\"", "\\\\\""))
          .append("\");")
          .toString());
    }

    // Opens a runtime if block around the whole control. The matching else at the end writes a
    // hidden empty span when the privilege check fails. Both ends test the same condition and must
    // change together.
    if(pyPrivilege != null && !pyPrivilege.equals("") && pyWhenNotMet.equals("hide"))
    {
      assembler.addCode(new StringBuilder()
          .append("\n\t\tif(pega_rules_default.ValidatePrivileges(tools, \"")
          .append(pyPrivilege)
          .append("\", \"\", tools.getStepPage())){")
          .toString());
    }

    // Emits the client-side when wrapper. The closing div written after the control uses the same
    // four-part condition.
    if(bRunOnClient && pyDisabled && pyDisabledWhen != null && (!pyDisabledWhen.equals("")))
    {
      boolean bIsRepeatingLayout = false;
      boolean bIsCellPrivate = false;
      String formName = "";

      pzGenerateClientWhenDiv("", pyDisabledWhen, bIsRepeatingLayout, bIsCellPrivate, formName, pyGenJava);
    }

    // In a grid repeat with this parameter set, property labels are looked up at runtime through
    // currentFunctionsMap on the parameter page, except labels containing "pxPages". The map
    // declaration must precede every emitted use of functionsMap.
    boolean pzIsGridrRepeatWithRD = tools.getParamAsBoolean('T', "pzIsGridrRepeatWithRD");
    if(pzIsGridrRepeatWithRD) {
      assembler.addCode(" java.util.Map functionsMap = (java.util.Map)tools.getParameterPage().get(\"currentFunctionsMap\");");
    }

    // For property labels, the emitted code asks the attribute-based security policy engine for
    // display info. When the property type is anything but UNSECURED, its returned value is used;
    // otherwise securedPropValue stays null and the plain property string is read. For literal
    // labels it stays null.
    assembler.addCode("\n\t String securedPropValue = null;");
    if(!bIsLiteral)
    {
      if(pzIsGridrRepeatWithRD && !pyLabel.contains("pxPages"))
      {
        assembler.addCode(new StringBuilder()
            .append("\n\t com.lanritec.belvarex.pub.security.PropertySecurityInfo propSecInfo = tools.getAuthorizationHandle().getABACSecurityPolicyEngine().getPropertyInfoForDisplay(tools.getStepPage(),tools.getProperty((String)functionsMap.get(\"")
            .append(pyLabel)
            .append("\")), tools);")
            .toString());
      }
      else
      {
        assembler.addCode(new StringBuilder()
            .append("\n\t com.lanritec.belvarex.pub.security.PropertySecurityInfo propSecInfo = tools.getAuthorizationHandle().getABACSecurityPolicyEngine().getPropertyInfoForDisplay(tools.getStepPage(),tools.getProperty(\"")
            .append(pyLabel)
            .append("\"), tools);")
            .toString());
      }

      assembler.addCode("\n\t if(propSecInfo != null && !\"UNSECURED\".equalsIgnoreCase(propSecInfo.getPropType().toString())) {");
      assembler.addCode("\n\t\t securedPropValue = propSecInfo.getPropValue();");
      assembler.addCode("\n\t }");
      assembler.addCode("\n\t  if(securedPropValue == null) {");
      if(pzIsGridrRepeatWithRD && !pyLabel.contains("pxPages"))
      {
        assembler.addCode(new StringBuilder()
            .append("\n\t\t securedPropValue = tools.getProperty((String)functionsMap.get(\"")
            .append(pyLabel)
            .append("\")).getStringValue();")
            .toString());
      }
      else
      {
        assembler.addCode(new StringBuilder()
            .append("\n\t\t securedPropValue = tools.getProperty(\"")
            .append(pyLabel)
            .append("\").getStringValue();")
            .toString());
      }
      assembler.addCode("\n\t  }");
    }

    if(isLinkControl) {
      // For a menu link, the emitted code builds the aria-label from the localized word "menu"
      // plus the rich-text-filtered label. Any exception while doing so is swallowed and leaves
      // both values as "".
      if(showMenu)
      {
        assembler.addCode("String localizedValForMenu = \"\"; String ariaLabel = \"\";");
        assembler.addCode("try {");
        assembler.addCode("localizedValForMenu = tools.getLocalizedTextForString(\".pyCaption\",\"menu\");");
        if(!bIsLiteral)
        {
          assembler.addCode("ariaLabel = StringUtils.filterRichText(securedPropValue);");
        } else {
          assembler.addCode(new StringBuilder()
              .append("ariaLabel = StringUtils.filterRichText(\"")
              .append(pyLabel)
              .append("\");")
              .toString());
        }
        assembler.addCode("} catch(Exception e) {}");
      }
      // Starts the opening a tag: automation id, menu roles when showMenu is set, then the runtime
      // href. The next string literal stays open across the onclick, target and access-key
      // fragments until the data-ctl fragment closes it, so they must be emitted in one run.
      assembler.addCode(new StringBuilder()
          .append("\n\t\ttools.appendString(\"<a ")
          .append(automationID)
          .append(showMenu ? "role='link' aria-haspopup='true' " : "")
          .append("href='\"+hrefValue+\"'\");")
          .toString());
      if(showMenu)
      {
        assembler.addCode("tools.appendString(\" aria-label='\"+localizedValForMenu+\" \"+ariaLabel+\"' \");");
      }
      assembler.addCode("tools.appendString(\"");
      // The onclick handler is added only for plain actions, that is, when the format type is not
      // email, tel or url.
      if ("#".equals(hrefValue))
      {
        assembler.addCode("onclick='pd(event);' ");
      }
      if ("url".equals(pyFormatType))
      {
        assembler.addCode("target='_blank'");
      }

      // The access-key fragments break out of the open literal with " + ... + ". bGetAKeyGen reads
      // the pzAKey parameter set by the earlier pzGenAKey call. bGetAKeyRun calls pzGetAKey at
      // runtime with the escaped label and the bParam flag.
      if (bGetAKeyGen)
      {
        assembler.addCode(" \" + tools.getParamValue(\"pzAKey\") + \"");
      }
      else if (bGetAKeyRun)
      {
        assembler.addCode(new StringBuilder()
            .append(" \" + pega_uiengine_harness.pzGetAKey(\".pyButtonLabel\", \"")
            .append(pyLabel.replaceAll("\"","\\\\\""))
            .append("\", ")
            .append(bParam)
            .append(") + \"")
            .toString());
      }

      assembler.addCode(" data-ctl='Link' \");");
      // The emitted if has no braces, so it guards only the buttonUID append that follows. Setting
      // pxAvoidUniqueAttribute to "true" suppresses the name attribute.
      assembler.addCode("if(!\"true\".equals(tools.getParamValue(\"pxAvoidUniqueAttribute\")))");
      assembler.addCode("tools.appendString(buttonUID);");
      assembler.addCode("if(bOptimizedMarkup){");
      assembler.addCode("tools.appendString(\" data-bindprops='innerHTML,title' \");");
      assembler.addCode("}");
    } else {
      // The button tag literal stays open across the access-key fragments until the type='button'
      // fragment closes it.
      assembler.addCode(new StringBuilder()
          .append("\n\t\ttools.appendString(\"<button")
          .append(automationID)
          .toString());
      if (bGetAKeyGen)
      {
        assembler.addCode(" \" + tools.getParamValue(\"pzAKey\") + \"");
      }
      else if (bGetAKeyRun)
      {
        assembler.addCode(new StringBuilder()
            .append(" \" + pega_uiengine_harness.pzGetAKey(\".pyButtonLabel\", \"")
            .append(pyLabel.replaceAll("\"","\\\\\""))
            .append("\", ")
            .append(bParam)
            .append(") + \"")
            .toString());
      }

      String pyIconClass = "";
      pyIconClass = modePage.getString("pyIconStyle");

      if (pyIconClass == null || pyIconClass.equals("null"))
      {
        pyIconClass = "";
      }

      // data-ctl is written inside the still-open literal. The next fragment adds type='button',
      // the menu roles when showMenu is set, and then closes the literal.
      assembler.addCode(" data-ctl='Button' ");
      assembler.addCode(new StringBuilder()
          .append(" type='button' ")
          .append(showMenu ? "role='button' aria-haspopup='true' " : "")
          .append("\");")
          .toString());
      assembler.addCode("if(!\"true\".equals(tools.getParamValue(\"pxAvoidUniqueAttribute\")))");
      assembler.addCode("tools.appendString(buttonUID);");
    }

    // Client validation is added with empty arguments for both control kinds, after the
    // identifying attributes.
    assembler.addCode("\n\t\tpega_uiengine_pzcontrol.pzAddClientValidation(tools,\"\",\"\",\"\",\"\");");
    // Behavior actions are emitted only for plain actions; email, tel and url links rely on their
    // href.
    if ("#".equals(hrefValue)) {
      pzGenerateControlAction(cellPage, modePage, bLocalize, pyGenJava);
    }
    // For a deleteRow behavior, the saved row index is appended, after a tab, to localized tooltip
    // text; otherwise repeatIndx stays "".
    assembler.addCode("\n\t\t\tString repeatIndx = \"\";");
    if(isDeleteItemBehavior)
    {
      assembler.addCode("\n\t\t\trepeatIndx = tools.getSaveValue(\"index\");");
    }
    // Tooltip output has four shapes, split by bLocalize and by whether the tooltip is a literal.
    // In the localized-text branches, toolTipVal itself ends with the title attribute's closing
    // quote. The other branches append that quote separately.
    if (pyTooltip != null && !pyTooltip.equals(""))
    {
      if (bLocalize)
      {
        assembler.addCode("if(bOptimizedMarkup){");
        assembler.addCode("\n\t\ttools.appendString(\"  data-bindprops='title,innerHTML' \");");
        assembler.addCode("}");
        assembler.addCode("\n\t\ttools.appendString(\"  title= '\");");
        // A property tooltip is validated in design mode and then localized under .pyActionPrompt,
        // unless skip-localization is enabled for the cell's parent property. With
        // skip-localization and optimized markup, a data-binding token replaces the value.
        if (!isLiteral12(pyTooltip))
        {
          if ("true".equals(tools.getParamValue("bDesignMode")))
          {
            String[] propertyReferences = pyTooltip.split(".");
            String propertyName = pyTooltip;
            ClipboardPage page = cellPage;
            if (propertyReferences.length == 2) {
              page = tools.findPage(propertyReferences[0]);
              propertyName = propertyReferences[1];
            }
            pzValidatePropRef(propertyName, page, tools);
          }

          if(!isSkipLocalizationEnabled2(cellPage.getParentProperty(), pyTooltip)) {

            assembler.addCode(new StringBuilder()
                .append("\n\t\t toolTipVal = StringUtils.crossScriptingFilter(tools.getLocalizedTextForString(\".pyActionPrompt\",tools.getProperty(\"")
                .append(pyTooltip)
                .append("\").getStringValue()+\"\\t\"+repeatIndx,StreamBuilder.FMT_LITERAL)) + \"' \";")
                .toString());

            assembler.addCode("\n\t\ttools.appendString(toolTipVal);");
          } else {
            assembler.addCode("if(bOptimizedMarkup){");
            assembler.addCode(new StringBuilder()
                .append("\n\t\t toolTipVal = pzAuto.getUIComponentRuntime().getRuntimeContextTree().getDataBindingToken(tools.getProperty(\"")
                .append(pyTooltip)
                .append("\").getReference());")
                .toString());
            assembler.addCode("\n\t\ttools.appendCSF(toolTipVal);");
            assembler.addCode("\n\t\ttools.appendString(\"'\");");
            assembler.addCode("} else {");
            assembler.addCode(new StringBuilder()
                .append("\n\t\t toolTipVal = tools.getProperty(\"")
                .append(pyTooltip)
                .append("\").getStringValue();")
                .toString());
            assembler.addCode("\n\t\ttools.appendCSF(toolTipVal);");
            assembler.addCode("\n\t\ttools.appendString(\"'\");");
            assembler.addCode("}");
          }
        } else {
          // A literal tooltip has its outer quotes stripped and is filtered with
          // crossScriptingFilter at assembly time. It is then localized at runtime with the tab
          // and row index appended.
          if ("true".equals(tools.getParamValue("bDesignMode")))
          {
            if (isLiteral6(pyTooltip)) {
              pzValidateFieldValue(".pyActionPrompt", pyTooltip, cellPage, tools);
            }
          }
          assembler.addCode(new StringBuilder()
              .append("\n\t\t toolTipVal = tools.getLocalizedTextForString(\".pyActionPrompt\",\"")
              .append(StringUtils.crossScriptingFilter(pyTooltip.replaceAll("^\"(.*)\"$","$1")))
              .append("\\t\"+repeatIndx ,StreamBuilder.FMT_LITERAL) + \"' \";")
              .toString());
          assembler.addCode("\n\t\ttools.appendString(toolTipVal);");
        }
      }
      else
      {
        // Without localization, a property tooltip is appended through appendCSF, as a
        // data-binding token under optimized markup or as the property's value otherwise. A
        // literal is filtered now and emitted as fixed text.
        if (!isLiteral7(pyTooltip))
        {
          if ("true".equals(tools.getParamValue("bDesignMode"))) {       //Designmode Support
            String[] propertyReferences = pyTooltip.split(".");
            String propertyName = pyTooltip;
            ClipboardPage page = cellPage;
            if (propertyReferences.length == 2) {
              page = tools.findPage(propertyReferences[0]);
              propertyName = propertyReferences[1];
            }
            pzValidatePropRef(propertyName, page, tools);
          }
          assembler.addCode("if(bOptimizedMarkup){");
          assembler.addCode("\n\t\ttools.appendString(\" data-bindprops='title,innerHTML' \");");
          assembler.addCode("}");
          assembler.addCode("\n\t\ttools.appendString(\" title = '\");");
          assembler.addCode("if(bOptimizedMarkup){");
          assembler.addCode(new StringBuilder()
              .append("\n\t\t toolTipVal = pzAuto.getUIComponentRuntime().getRuntimeContextTree().getDataBindingToken(tools.getProperty(\"")
              .append(pyTooltip)
              .append("\").getReference());")
              .toString());
          assembler.addCode("\n\t\ttools.appendCSF(toolTipVal);");
          assembler.addCode("\n\t\ttools.appendString(\"' \");");
          assembler.addCode("} else {");
          assembler.addCode(new StringBuilder()
              .append("\n\t\t toolTipVal = tools.getProperty(\"")
              .append(pyTooltip)
              .append("\").getStringValue();")
              .toString());
          assembler.addCode("\n\t\ttools.appendCSF(toolTipVal);");
          assembler.addCode("\n\t\ttools.appendString(\"' \");");
          assembler.addCode("}");
        } else {
          assembler.addCode("\n\t\ttools.appendString(\"  title= '\");");
          assembler.addCode(new StringBuilder()
              .append("\n\t\t toolTipVal = \"")
              .append(StringUtils.crossScriptingFilter(pyTooltip.replaceAll("^\"(.*)\"$","$1")))
              .append("\";")
              .toString());
          assembler.addCode("\n\t\ttools.appendString(toolTipVal);");
          assembler.addCode("\n\t\ttools.appendString(\"'\");");
        }
      }
    }
    // With pyWhenNotMet "disable", a failed runtime privilege check writes disabled tabIndex='-1'
    // and sets bDisabled. Any value other than "hide" or "disable" leaves the control unguarded.
    if(pyPrivilege != null && !pyPrivilege.equals("") && pyWhenNotMet.equals("disable"))
    {
      assembler.addCode(new StringBuilder()
          .append("\n\t\tif(!pega_rules_default.ValidatePrivileges(tools, \"")
          .append(pyPrivilege)
          .append("\", \"\", tools.getStepPage())) {")
          .toString());
      assembler.addCode("\n\t\t\ttools.appendString(\" disabled tabIndex='-1' \");");
      assembler.addCode("\n\t\t\tbDisabled = true;");
      assembler.addCode("\n\t\t\t}");
    }
    // pyDisabled with a when name evaluates it at runtime through WhenTag.evaluateWhen; without a
    // name, the control is always disabled. For links with a real href, exactly one branch writes
    // the href: one of these, or the not-disabled branch below. Disabled links get href='#' and
    // keep the real target in href_original.
    if(pyDisabled)
    {
      if(pyDisabledWhen != null && !pyDisabledWhen.equals(""))
      {
        String whenCondition = new StringBuilder()
            .append("com.lanritec.belvarex.jsptags.WhenTag.evaluateWhen(pega, \"")
            .append(pyDisabledWhen)
            .append("\", null, false)")
            .toString();
        assembler.addCode(new StringBuilder()
            .append("\n\t\tif(")
            .append(whenCondition)
            .append("){")
            .toString());
        if(isLinkControl && !"#".equals(hrefValue)) {
          assembler.addCode("\n\t\t\ttools.appendString(\" href='#' href_original='\"+hrefValue+\"' fromicon \");");
        }
        assembler.addCode("\n\t\t\ttools.appendString(\" disabled tabIndex='-1' \");");
        assembler.addCode("\n\t\t\tbDisabled = true;");
        assembler.addCode("\n\t\t}");
        if(isLinkControl && !"#".equals(hrefValue)) {
          assembler.addCode("\n\t\telse{");
          assembler.addCode("\n\t\t\ttools.appendString(\" href_original='#' href='\"+hrefValue+\"' fromicon \");");
          assembler.addCode("\n\t\t}");
        }
      }
      else
      {
        if(isLinkControl && !"#".equals(hrefValue)) {
          assembler.addCode("\n\t\t\ttools.appendString(\" href='#' href_original='\"+hrefValue+\"' fromicon\");");
        }
        assembler.addCode("\n\t\t\tbDisabled = true;");
        assembler.addCode("\n\t\ttools.appendString(\" disabled tabIndex='-1' \");");
      }
    }
    // Links get class='<style>', with the "pzhc" style emptied. Buttons always carry pzhc,
    // prefixed by the style when it is not pzhc and followed by pzbutton for new markup. Example:
    // style Strong with new markup gives class='Strong pzhc pzbutton'; style pzhc gives
    // class='pzhc pzbutton'.
    if(isLinkControl) {
      assembler.addCode(new StringBuilder()
          .append("tools.appendString(\" class='")
          .append(pyStyleName.equals("pzhc") ? "" : pyStyleName)
          .append("\");")
          .toString());

      assembler.addCode("tools.appendString(\"'\");");
    } else {
      assembler.addCode(new StringBuilder()
          .append("tools.appendString(\"class='")
          .append((pyStyleName.equals("pzhc")) ? "" : pyStyleName + " ")
          .append("pzhc")
          .append((newMarkUp) ? " pzbutton" : "")
          .append("\");")
          .toString());
      assembler.addCode("tools.appendString(\"'\");");
      assembler.addCode("if(bOptimizedMarkup){");
      assembler.addCode("tools.appendString(\" data-bindprops='innerHTML,title' \");");
      assembler.addCode("}");
    }

    if(isLinkControl && !"#".equals(hrefValue) && !pyDisabled)
    {
      assembler.addCode("\n\t\t\ttools.appendString(\" href_original='#' href='\"+hrefValue+\"' fromicon\");");
    }
    // Closes the opening tag; everything appended after this is element content.
    assembler.addCode("\n\t\ttools.appendString(\" >\");");
    // Old-markup buttons wrap their content in four nested divs (pzbtn-rnd, pzbtn-lft, pzbtn-rgt,
    // pzbtn-mid). Each gets behavior attributes from pzBehaviorPropertiesCount with positions 1 to
    // 4. The four closing div tags are written just before </button>.
    if(!isLinkControl && !newMarkUp) {
      assembler.addCode(new StringBuilder()
          .append("\n\t\ttools.appendString(\"<div class='pzbtn-rnd' ")
          .append(pzBehaviorPropertiesCount(behaviorProps, 1))
          .append("><div class='pzbtn-lft' ")
          .append(pzBehaviorPropertiesCount(behaviorProps, 2))
          .append(" \");")
          .toString());

      assembler.addCode(new StringBuilder()
          .append("\n\t\ttools.appendString(\" ><div class='pzbtn-rgt' ")
          .append(pzBehaviorPropertiesCount(behaviorProps, 3))
          .append("><div ")
          .toString());
      assembler.addCode("class='pzbtn-mid' \");");
      assembler.addCode("if(bOptimizedMarkup){");
      assembler.addCode("tools.appendString(\"data-bindprops='innerHTML,title' \");");
      assembler.addCode("}");
      assembler.addCode(new StringBuilder()
          .append("tools.appendString(\"")
          .append(showMenu ? "role='button' aria-haspopup='true' " : "")
          .append(pzBehaviorPropertiesCount(behaviorProps, 4))
          .append(">\");")
          .toString());
    }

    // Image placement: an empty, missing or "left" position emits the image now, before the label.
    // "right" builds the markup into imageMarkup4RightPosition, which is written after the label.
    // Any other position value emits no image.
    if(pyImageSource.equalsIgnoreCase("image" )){

      // Example: pyImage "myapp/icons/save.png" splits into myapp, icons and save.png. The
      // reference helper gets webwb/save.png as its default path, appName becomes myapp, imageName
      // save and extension png. A path without "/" keeps appName webwb; a name without "." keeps
      // the whole path as imageName with an empty extension.
      pyImageTokens = pyImage.split("/");
      pyActionImagePosition = modePage.getStringIfPresent("pyActionImagePosition");
      StringBuffer tempImageUrl = new StringBuffer("");
      IAssemblyStreamSupport assemblertmp = (IAssemblyStreamSupport)pyGenJava.getObject("pyFUAInstance");

      // getBinaryFileRefName fills tempImageUrl with the source expression that is later emitted
      // inside tools.appendString(...).
      assemblertmp.getBinaryFileRefName(tempImageUrl, "", pyImage, new StringBuilder().append("webwb/").append(pyImageTokens[pyImageTokens.length-1]).toString());

      String appName = "webwb";
      if(pyImage.lastIndexOf("/")!=-1)
      {
        appName = pyImageTokens[0];
      }
      String imageName = pyImage;

      String extension = "";
      if(pyImage.lastIndexOf(".") != -1)
      {
        imageName = pyImage.substring(pyImage.lastIndexOf("/")+1,pyImage.lastIndexOf("."));
        extension = pyImage.substring(pyImage.lastIndexOf(".")+1);
      }

      HashStringMap instanceKeys = new HashStringMap();
      instanceKeys.putString("pxObjClass", "Rule-File-Binary");
      instanceKeys.putString("pyApplicationName",appName);
      instanceKeys.putString("pyFileName",imageName);
      instanceKeys.putString("pyFileType",extension);

      // The key set is recorded as used and checked for an existing Rule-File-Binary. When none is
      // found, the application name falls back to webwb and the changed keys are recorded again.
      assembler.noteInstanceUsed(instanceKeys);
      ClipboardPage rule = validateRuleExistence2(instanceKeys, null, null, null);

      // Fall back to the default application when the binary file rule is not found.
      if(rule == null)
      {
        appName = "webwb";

        instanceKeys.putString("pyApplicationName",appName);
        assembler.noteInstanceUsed(instanceKeys);
      }

      ClipboardPage imagePage = null;
      String dataURIForImageSrcAttribute="\"data:image";
      String base64ImageBytesString = "";
      // The binary rule is opened with the same keys. A DatabaseException is logged and does not
      // stop generation.
      try {
        imagePage = tools.getDatabase().open(instanceKeys, false);
        if(imagePage != null)
        {
          base64ImageBytesString =  (String)imagePage.getString("pyFileSource");

          dataURIForImageSrcAttribute = dataURIForImageSrcAttribute+"/"+extension+";base64,"+base64ImageBytesString;
        }
      }catch(DatabaseException exception)
      {
        oLog.error(exception.getMessage());
      }
      dataURIForImageSrcAttribute = dataURIForImageSrcAttribute+"\"";

      String imageUrlStream = new StringBuilder()
          .append("\n\t\ttools.appendString(").append(tempImageUrl.toString()).append(");")
          .toString();

      if(isLinkControl)
      {
        // For links, "right" defers the image, with behavior position 1 and class pzbtn-img-right;
        // the left or empty case emits an img with the tooltip as alt text.
        if((pyActionImagePosition!=null) && (!pyActionImagePosition.equals(""))  && (!pyActionImagePosition.equals("left")))
        {
          if(pyActionImagePosition.equals("right"))
          {
            imageMarkup4RightPosition = new StringBuilder()
                .append("\n\t\ttools.appendString(\" <img alt='\"+toolTipVal+\"' src='\");")
                .toString();
            imageMarkup4RightPosition = new StringBuilder()
                .append(imageMarkup4RightPosition)
                .append(imageUrlStream)
                .toString();
            imageMarkup4RightPosition = new StringBuilder()
                .append(imageMarkup4RightPosition)
                .append("\n")
                .append("\ttools.appendString(\"' ")
                .append(pzBehaviorPropertiesCount(behaviorProps, 1))
                .append(" class='pzbtn-img-right'/>\");")
                .toString();
          }
        }
        else
        {
          assembler.addCode("\n\t\ttools.appendString(\"<img\");");
          assembler.addCode("\n\t\ttools.appendString(\" alt= '\");");
          assembler.addCode("\n\t\ttools.appendString(toolTipVal);");
          assembler.addCode("\n\t\ttools.appendString(\"' \");");
          assembler.addCode("\n\t\ttools.appendString(\"src='\");");
          assembler.addCode(imageUrlStream);
          assembler.addCode(new StringBuilder()
              .append("\n")
              .append("\ttools.appendString(\"' ")
              .append(pzBehaviorPropertiesCount(behaviorProps, 1))
              .append(" class='pzbtn-img'/> \");")
              .toString());
        }
      }
      else
      {
        if((pyActionImagePosition!=null) && (!pyActionImagePosition.equals(""))  && (!pyActionImagePosition.equals("left")))
        {
          if(pyActionImagePosition.equals("right"))
          {
            imageMarkup4RightPosition = new StringBuilder()
                .append("\n\t\ttools.appendString(\" <img alt='\"+toolTipVal+\"' src='\");")
                .toString();
            imageMarkup4RightPosition = new StringBuilder()
                .append(imageMarkup4RightPosition)
                .append(imageUrlStream)
                .toString();
            // For buttons, old markup uses behavior position 5 and new markup position 1, both
            // here and in the left-placed, property and style-class cases.
            if(!newMarkUp)
            {
              imageMarkup4RightPosition = new StringBuilder()
                  .append(imageMarkup4RightPosition)
                  .append("\n")
                  .append("\ttools.appendString(\"' ")
                  .append(pzBehaviorPropertiesCount(behaviorProps, 5))
                  .append(" class='pzbtn-img-right pzbtn-extimg'/>\");")
                  .toString();
            } else {
              imageMarkup4RightPosition = new StringBuilder()
                  .append(imageMarkup4RightPosition)
                  .append("\n")
                  .append("\ttools.appendString(\"' ")
                  .append(pzBehaviorPropertiesCount(behaviorProps, 1))
                  .append(" class='pzbtn-img-right pzbtn-extimg'/>\");")
                  .toString();
            }
          }
        }
        else
        {
          assembler.addCode("\n\t\ttools.appendString(\"<img\");");
          assembler.addCode("\n\t\ttools.appendString(\" alt= '\");");
          assembler.addCode("\n\t\ttools.appendString(toolTipVal);");
          assembler.addCode("\n\t\ttools.appendString(\"' \");");
          assembler.addCode("\n\t\ttools.appendString(\"src='\");");
          assembler.addCode(imageUrlStream);
          if(!newMarkUp)
          {
            assembler.addCode(new StringBuilder()
                .append("\n")
                .append("\ttools.appendString(\"' ")
                .append(pzBehaviorPropertiesCount(behaviorProps, 5))
                .append(" class='pzbtn-img pzbtn-extimg'/> \");")
                .toString());
          } else {
            assembler.addCode(new StringBuilder()
                .append("\n")
                .append("\ttools.appendString(\"' ")
                .append(pzBehaviorPropertiesCount(behaviorProps, 1))
                .append(" class='pzbtn-img pzbtn-extimg'/> \");")
                .toString());
          }
        }
      }

    } else if(pyImageSource.equalsIgnoreCase("property"))
    {
      // With a property source, the src value comes at runtime from the named property through
      // appendCSF. Placement and behavior positions follow the image-file case.
      String pyIconProperty = modePage.getString("pyIconProperty");
      pyActionImagePosition = modePage.getStringIfPresent("pyActionImagePosition");

      if(isLinkControl)
      {
        if((pyActionImagePosition!=null) && (!pyActionImagePosition.equals(""))  && (!pyActionImagePosition.equals("left")))
        {
          if(pyActionImagePosition.equals("right"))
          {
            imageMarkup4RightPosition = new StringBuilder()
                .append("\n\t\ttools.appendString(\" <img alt='\"+toolTipVal+\"'  src='\");")
                .append("tools.appendCSF(tools.getProperty(\"")
                .append(pyIconProperty)
                .append("\").getStringValue());")
                .toString();
            imageMarkup4RightPosition = new StringBuilder()
                .append(imageMarkup4RightPosition)
                .append("\n")
                .append("\ttools.appendString(\"' ")
                .append(pzBehaviorPropertiesCount(behaviorProps, 1))
                .append(" class='pzbtn-img-right'/>\");")
                .toString();
          }
        }  else
        {
          assembler.addCode(new StringBuilder()
              .append("\n\t\ttools.appendString(\"<img alt='\"+toolTipVal+\"' src='\");")
              .append("tools.appendCSF(tools.getProperty(\"")
              .append(pyIconProperty)
              .append("\").getStringValue());")
              .append("\n")
              .append("\ttools.appendString(\"' ")
              .append(pzBehaviorPropertiesCount(behaviorProps, 1))
              .append(" class='pzbtn-img'/> \");")
              .toString());
        }
      } else
      {
        if((pyActionImagePosition!=null) && (!pyActionImagePosition.equals(""))  && (!pyActionImagePosition.equals("left")))
        {
          if(pyActionImagePosition.equals("right"))
          {
            if(!newMarkUp)
            {
              imageMarkup4RightPosition = new StringBuilder()
                  .append("\n\t\ttools.appendString(\" <img alt='\"+toolTipVal+\"' src='\");")
                  .append("tools.appendCSF(tools.getProperty(\"")
                  .append(pyIconProperty)
                  .append("\").getStringValue());")
                  .toString();

              imageMarkup4RightPosition =  new StringBuilder()
                  .append(imageMarkup4RightPosition)
                  .append("\n\ttools.appendString(\"' ")
                  .append(pzBehaviorPropertiesCount(behaviorProps, 5))
                  .append(" class='pzbtn-img-right pzbtn-extimg'/>\");")
                  .toString();

            } else {
              imageMarkup4RightPosition = new StringBuilder()
                  .append("\n\t\ttools.appendString(\" <img alt='\"+toolTipVal+\"' src='\");")
                  .append("tools.appendCSF(tools.getProperty(\"")
                  .append(pyIconProperty)
                  .append("\").getStringValue());")
                  .toString();

              imageMarkup4RightPosition = new StringBuilder()
                  .append(imageMarkup4RightPosition)
                  .append("\n\ttools.appendString(\"' ")
                  .append(pzBehaviorPropertiesCount(behaviorProps, 1))
                  .append(" class='pzbtn-img-right pzbtn-extimg'/>\");")
                  .toString();
            }
          }
        } else
        {
          if(!newMarkUp)
          {
            assembler.addCode(new StringBuilder()
                .append("\n\t\ttools.appendString(\"<img alt='\"+toolTipVal+\"' src='\");")
                .append("tools.appendCSF(tools.getProperty(\"")
                .append(pyIconProperty)
                .append("\").getStringValue());")
                .append("\n")
                .append("\ttools.appendString(\"' ")
                .append(pzBehaviorPropertiesCount(behaviorProps, 5))
                .append(" class='pzbtn-img pzbtn-extimg'/> \");")
                .toString());
          } else {
            assembler.addCode(new StringBuilder()
                .append("\n\t\ttools.appendString(\"<img alt='\"+toolTipVal+\"' src='\");")
                .append("tools.appendCSF(tools.getProperty(\"")
                .append(pyIconProperty)
                .append("\").getStringValue());")
                .append("\n")
                .append("\ttools.appendString(\"' ")
                .append(pzBehaviorPropertiesCount(behaviorProps, 1))
                .append(" class='pzbtn-img pzbtn-extimg'/> \");")
                .toString());
          }
        }
      }
    }
    else if(pyImageSource.equalsIgnoreCase("styleclass" ))
    {
      // With a style-class source, the emitted classProp comes from a property or from a
      // quote-stripped literal, and the icon is an empty i element carrying that class.
      String pyIconclass = modePage.getString("pyIconStyle");
      assembler.addCode("\n\t\tString classProp = \"\";");
      if(!isLiteral16(pyIconclass))
      {
        if ("true".equals(tools.getParamValue("bDesignMode"))) pzValidatePropRef(pyIconclass, modePage, tools);
        assembler.addCode(new StringBuilder()
            .append("\n\t\tclassProp = tools.getProperty(\"")
            .append(pyIconclass)
            .append("\").getStringValue();")
            .toString());
      }else
      {
        assembler.addCode(new StringBuilder()
            .append("\n\t\t classProp =\"")
            .append(pyIconclass.replaceAll("^\"(.*)\"$","$1"))
            .append("\";")
            .toString());
      }

      pyActionImagePosition = modePage.getStringIfPresent("pyActionImagePosition");
      if((pyActionImagePosition!=null) && (!pyActionImagePosition.equals(""))  && (!pyActionImagePosition.equals("left")))
      {

        if(pyActionImagePosition.equals("right"))
        {
          imageMarkup4RightPosition = "\n\t\ttools.appendString(\" <i ";
          if(isLinkControl) {
            imageMarkup4RightPosition = new StringBuilder()
                .append(imageMarkup4RightPosition)
                .append(pzBehaviorPropertiesCount(behaviorProps, 1))
                .append(" class='\" + classProp  +\"'></i>\");")
                .toString();

          } else {
            if(!newMarkUp)
            {
              imageMarkup4RightPosition = new StringBuilder()
                  .append(imageMarkup4RightPosition)
                  .append(pzBehaviorPropertiesCount(behaviorProps, 5))
                  .append(" class='\" + classProp  +\"'></i>\");")
                  .toString();
            } else {
              imageMarkup4RightPosition = new StringBuilder()
                  .append(imageMarkup4RightPosition)
                  .append(pzBehaviorPropertiesCount(behaviorProps, 1))
                  .append(" class='\" + classProp  +\"'></i>\");")
                  .toString();
            }
          }
        }
      }
      else
      {
        assembler.addCode("\n\t\ttools.appendString(\"<i ");
        if(isLinkControl) {
          assembler.addCode(pzBehaviorPropertiesCount(behaviorProps, 1));
        } else {
          if(!newMarkUp) {
            assembler.addCode(pzBehaviorPropertiesCount(behaviorProps, 5));
          }
          else
          {
            assembler.addCode(pzBehaviorPropertiesCount(behaviorProps, 1));
          }
        }
        assembler.addCode(" class='\" + classProp + \"'></i>\");");
      }

    }

    // Only buttons test for line breaks; for links, hasLineBreaks stays false. The tested value is
    // the functions map entry, the secured property value, or the escaped literal label.
    assembler.addCode("\n\t\tboolean hasLineBreaks = false;");
    if(!isLinkControl) {
      if(!isLiteral17(pyLabel))
      {
        if(pzIsGridrRepeatWithRD && !pyLabel.contains("pxPages"))
        {
          assembler.addCode(new StringBuilder()
              .append("\n\t\t hasLineBreaks = tools.getProperty((String)functionsMap.get(\"")
              .append(pyLabel)
              .append("\")).getStringValue().matches(\"")
              .append(rgx)
              .append("\");")
              .toString());
        } else {
          assembler.addCode(new StringBuilder()
              .append("\n\t\t hasLineBreaks = securedPropValue.matches(\"")
              .append(rgx)
              .append("\");")
              .toString());
        }
      } else {
        assembler.addCode(new StringBuilder()
            .append("\n\t\t hasLineBreaks =\"")
            .append(StringUtils.escapeIntoJavaString(pyLabel))
            .append("\".matches(\"")
            .append(rgx)
            .append("\");")
            .toString());
      }
      // A label with line breaks is wrapped in a pzbtn-label span, whose start tag is opened here.
      // For ampersand labels, the dataaction parameter receives behavior position 6 inside this
      // branch, or 5 or 1 in the else branch. The span start tag is closed by the later "  > "
      // block, and the span itself after the label.
      assembler.addCode("\n\t\tif(hasLineBreaks) {");
      // The behavior properties are placed depending on whether line breaks are present.
      if(hasAmpersand) {
        assembler.addCode(new StringBuilder()
            .append("\n\t\ttools.putParamValue(\"dataaction\", \"")
            .append(pzBehaviorPropertiesCount(behaviorProps, 6))
            .append("\");")
            .toString());

      }
      if(!newMarkUp)
      {
        assembler.addCode(new StringBuilder()
            .append("\n\t\ttools.appendString(\"<span class='pzbtn-label' ")
            .append(pzBehaviorPropertiesCount(behaviorProps, 5))
            .append(" \");")
            .append("}")
            .toString());
      } else {
        assembler.addCode(new StringBuilder()
            .append("\n\t\ttools.appendString(\"<span class='pzbtn-label' ")
            .append(pzBehaviorPropertiesCount(behaviorProps, 1))
            .append(" \");")
            .append("}")
            .toString());
      }
      if(hasAmpersand) {
        assembler.addCode("\n\telse{");

        if (!newMarkUp)
        {
          assembler.addCode(new StringBuilder()
              .append("\n\t\ttools.putParamValue(\"dataaction\", \"")
              .append(pzBehaviorPropertiesCount(behaviorProps, 5))
              .append("\");}")
              .toString());
        }
        else
        {
          assembler.addCode(new StringBuilder()
              .append("\n\t\ttools.putParamValue(\"dataaction\", \"")
              .append(pzBehaviorPropertiesCount(behaviorProps, 1))
              .append("\");}")
              .toString());
        }
      }
      assembler.addCode("if(bOptimizedMarkup && hasLineBreaks){");
      assembler.addCode("\n\t\ttools.appendString(\"  data-bindprops='title,innerHTML' \");");
      assembler.addCode("}");


      assembler.addCode("\n\t\tif(hasLineBreaks) {");
      assembler.addCode("\n\t\ttools.appendString(\"  > \"); }");
    }
    // Literal localized labels are validated as field values in design mode.
    if ("true".equals(tools.getParamValue("bDesignMode")) && (isLiteral18(pyLabel)) && bLocalize)
    {
      pzValidateFieldValue(".pyButtonLabel",pyLabel, cellPage, tools);
    }
    // Without access-key handling, the label reaches the page through the emitted label method
    // (methodName), which applies the script-tag filtering shown above. With access-key handling,
    // pzGenAKey processes the label and the emitted code appends the pzULabel parameter.
    if (!(bGetAKeyGen || bGetAKeyRun))
    {
      if (bLocalize)
      {
        assembler.addCode("\n\t\ttools.appendString(\"\");");
        if (!isLiteral19(pyLabel))
        {
          if ("true".equals(tools.getParamValue("bDesignMode"))) pzValidatePropRef(pyLabel, cellPage, tools);
          if(!isSkipLocalizationEnabled3(cellPage.getParentProperty(), pyLabel)) {
            // In these branches, pzGenAKey is called first. The emitted code reads its result back
            // from the pzULabel parameter before passing it to the label method.
            if(pzIsGridrRepeatWithRD && !pyLabel.contains("pxPages"))
            {
              assembler.addCode(new StringBuilder()
                  .append("\n\t\tpega_uiengine_harness.pzGenAKey(tools.getLocalizedTextForString(\".pyButtonLabel\",tools.getProperty((String)functionsMap.get(\"")
                  .append(pyLabel)
                  .append("\")).getStringValue(),StreamBuilder.FMT_LITERAL));")
                  .toString());

              assembler.addCode(new StringBuilder()
                  .append(" ")
                  .append(methodName)
                  .append("(tools.getParamValue(\"pzULabel\")); ")
                  .toString());
            } else
            {
              // Under optimized markup, the label is a rich-text-filtered data-binding token for
              // the property. Otherwise, the localized secured value or property value is passed
              // to the label method.
              assembler.addCode("if(bOptimizedMarkup){");
              assembler.addCode(new StringBuilder()
                  .append("\n\t\ttools.appendString(StringUtils.filterRichText(pzAuto.getUIComponentRuntime().getRuntimeContextTree().getDataBindingToken(tools.getProperty(\"")
                  .append(pyLabel)
                  .append("\").getReference())));")
                  .toString());
              assembler.addCode("} else {");
              if(!bIsLiteral) {
                assembler.addCode(new StringBuilder()
                    .append(" ")
                    .append(methodName)
                    .append("(tools.getLocalizedTextForString(\".pyButtonLabel\",securedPropValue,StreamBuilder.FMT_LITERAL)); ")
                    .toString());
              }else {
                assembler.addCode(new StringBuilder()
                    .append("pega_uiengine_harness.pzGenAKey(tools.getLocalizedTextForString(\".pyButtonLabel\",tools.getProperty(\"")
                    .append(pyLabel)
                    .append("\").getStringValue(),StreamBuilder.FMT_LITERAL));")
                    .toString());

                assembler.addCode(new StringBuilder()
                    .append(" ")
                    .append(methodName)
                    .append("(tools.getParamValue(\"pzULabel\")); ")
                    .toString());
              }
              assembler.addCode("}");
            }
          } else if(!isLinkControl) {
            // With skip-localization, buttons pass the raw value, or a binding token under
            // optimized markup, to the label method. Links take the branches after this one, which
            // call pzGenAKey before the label method only in grid repeats.
            if(pzIsGridrRepeatWithRD && !pyLabel.contains("pxPages"))
            {
              assembler.addCode("if(bOptimizedMarkup){");
              assembler.addCode(new StringBuilder()
                  .append(" ")
                  .append(methodName)
                  .append("(pzAuto.getUIComponentRuntime().getRuntimeContextTree().getDataBindingToken(tools.getProperty((String)functionsMap.get(\"")
                  .append(pyLabel)
                  .append("\")).getReference())); ")
                  .toString());
              assembler.addCode("} else {");
              assembler.addCode(new StringBuilder()
                  .append(" ")
                  .append(methodName)
                  .append("(tools.getProperty((String)functionsMap.get(\"")
                  .append(pyLabel)
                  .append("\")).getStringValue()); ")
                  .toString());
              assembler.addCode("}");
            } else {
              assembler.addCode("if(bOptimizedMarkup){");
              assembler.addCode(new StringBuilder()
                  .append(" ")
                  .append(methodName)
                  .append("(pzAuto.getUIComponentRuntime().getRuntimeContextTree().getDataBindingToken(tools.getProperty(\"")
                  .append(pyLabel)
                  .append("\").getReference())); ")
                  .toString());
              assembler.addCode("} else {");
              if(!bIsLiteral)
              {
                assembler.addCode("\n\t\tpega_uiengine_harness.pzGenAKey(securedPropValue);");
              } else {
                assembler.addCode(new StringBuilder()
                    .append("\n\t\tpega_uiengine_harness.pzGenAKey(tools.getProperty(\"")
                    .append(pyLabel)
                    .append("\").getStringValue());")
                    .toString());
              }
              assembler.addCode(new StringBuilder()
                  .append(" ")
                  .append(methodName)
                  .append("(tools.getParamValue(\"pzULabel\")); ")
                  .toString());
              assembler.addCode("}");
            }
          } else if(pzIsGridrRepeatWithRD && !pyLabel.contains("pxPages"))
          {
            assembler.addCode(new StringBuilder()
                .append("\n\t\tpega_uiengine_harness.pzGenAKey(tools.getProperty((String)functionsMap.get(\"")
                .append(pyLabel)
                .append("\")).getStringValue());")
                .toString());
            assembler.addCode(new StringBuilder()
                .append(" ")
                .append(methodName)
                .append("(tools.getProperty((String)functionsMap.get(\"")
                .append(pyLabel)
                .append("\")).getStringValue()); ")
                .toString());
          } else if(!bIsLiteral)
          {
            assembler.addCode(new StringBuilder()
                .append(" ")
                .append(methodName)
                .append("(securedPropValue); ")
                .toString());
          } else {
            assembler.addCode(new StringBuilder()
                .append(" ")
                .append(methodName)
                .append("(tools.getProperty(\"")
                .append(pyLabel)
                .append("\").getStringValue()); ")
                .toString());
          }
        } else {
          // A localized literal label loses one pair of outer quotes, is localized under
          // pyButtonLabel at runtime, and reaches the label method through pzULabel.
          assembler.addCode(new StringBuilder()
              .append("pega_uiengine_harness.pzGenAKey(tools.getLocalizedTextForString(\".pyButtonLabel\",\"")
              .append(pyLabel.replaceAll("^\"(.*)\"$","$1"))
              .append("\",StreamBuilder.FMT_LITERAL));")
              .toString());
          assembler.addCode(new StringBuilder()
              .append(" ")
              .append(methodName)
              .append("(tools.getParamValue(\"pzULabel\")); ")
              .toString());
        }
      } else if (!isLiteral21(pyLabel)) { // label is a property reference

        // A non-localized property label on a button is written as a binding token under optimized
        // markup and as its value otherwise. On a link it always goes through pzGenAKey and is
        // read back from pzULabel.
        if ("true".equals(tools.getParamValue("bDesignMode")))
        {
          pzValidatePropRef(pyLabel,cellPage, tools);
        }
        if(!isLinkControl) {
          assembler.addCode("if(bOptimizedMarkup){");
          if(pzIsGridrRepeatWithRD && !pyLabel.contains("pxPages"))
          {
            assembler.addCode(new StringBuilder()
                .append(" ")
                .append(methodName)
                .append("(pzAuto.getUIComponentRuntime().getRuntimeContextTree().getDataBindingToken(tools.getProperty((String)functionsMap.get(\"")
                .append(pyLabel)
                .append("\")).getReference())); ")
                .toString());
            assembler.addCode("} else {");
            assembler.addCode(new StringBuilder()
                .append(" ")
                .append(methodName)
                .append("(tools.getProperty((String)functionsMap.get(\"")
                .append(pyLabel)
                .append("\")).getStringValue()); ")
                .toString());
            assembler.addCode("}");
          } else {
            assembler.addCode(new StringBuilder()
                .append(" ")
                .append(methodName)
                .append("(pzAuto.getUIComponentRuntime().getRuntimeContextTree().getDataBindingToken(tools.getProperty(\"")
                .append(pyLabel)
                .append("\").getReference())); ")
                .toString());
            assembler.addCode("} else {");
            if(!bIsLiteral)
            {
              assembler.addCode(new StringBuilder()
                  .append(" ")
                  .append(methodName)
                  .append("(securedPropValue); ")
                  .toString());
            } else {
              assembler.addCode(new StringBuilder()
                  .append(" ")
                  .append(methodName)
                  .append("(tools.getProperty(\"")
                  .append(pyLabel)
                  .append("\").getStringValue()); ")
                  .toString());
            }
            assembler.addCode("}");
          }
        } else {
          if(pzIsGridrRepeatWithRD && !pyLabel.contains("pxPages"))
          {
            assembler.addCode(new StringBuilder()
                .append("\n\t\tpega_uiengine_harness.pzGenAKey(tools.getProperty((String)functionsMap.get(\"")
                .append(pyLabel)
                .append("\")).getStringValue());")
                .toString());

            assembler.addCode(new StringBuilder()
                .append(" ")
                .append(methodName)
                .append("(tools.getParamValue(\"pzULabel\")); ")
                .toString());
          } else {
            if(!bIsLiteral)
            {
              assembler.addCode("\n\t\tpega_uiengine_harness.pzGenAKey(securedPropValue);");
            } else {
              assembler.addCode(new StringBuilder()
                  .append("\n\t\tpega_uiengine_harness.pzGenAKey(tools.getProperty(\"")
                  .append(pyLabel)
                  .append("\").getStringValue());")
                  .toString());
            }
            assembler.addCode(new StringBuilder()
                .append(" ")
                .append(methodName)
                .append("(tools.getParamValue(\"pzULabel\")); ")
                .toString());
          }
        }
      } else {
        // A non-localized literal label is embedded with one pair of outer quotes stripped, so
        // "\"Submit\"" is passed to the label method as Submit.
        assembler.addCode(new StringBuilder()
            .append(" ")
            .append(methodName)
            .append("(\"")
            .append(pyLabel.replaceAll("^\"(.*)\"$","$1"))
            .append("\"); ")
            .toString());
      }
    } else {
      // With access-key handling, the label text, with its quotes escaped, goes to pzGenAKey,
      // localized first when bLocalize is set. The pzULabel parameter is then appended.
      if (bLocalize)
      {
        assembler.addCode(new StringBuilder()
            .append("pega_uiengine_harness.pzGenAKey(tools.getLocalizedTextForString(\".pyButtonLabel\",\"")
            .append(pyLabel.replaceAll("\"", "\\\\\""))
            .append("\",StreamBuilder.FMT_LITERAL));")
            .toString());
      } else {
        assembler.addCode(new StringBuilder()
            .append("pega_uiengine_harness.pzGenAKey(\"")
            .append(pyLabel.replaceAll("\"", "\\\\\""))
            .append("\");")
            .toString());
      }
      assembler.addCode("\n\t\ttools.appendString(tools.getParamValue(\"pzULabel\"));");
    }

    // For buttons with a left image, the line-break span is closed after the label here. With a
    // right image, it is closed before the deferred image markup is written.
    if(!isLinkControl && imagePresent && (pyActionImagePosition == null || pyActionImagePosition.equals("")
        || pyActionImagePosition.equals("left")))
    {
      assembler.addCode("\n\t\tif(hasLineBreaks) {");
      assembler.addCode("\n\t\ttools.appendString(\"</span>\");}");
    }
    if(!imageMarkup4RightPosition.equals(""))
    {
      if(!isLinkControl) {
        assembler.addCode("\n\t\tif(hasLineBreaks) {");
        assembler.addCode("\n\t\ttools.appendString(\"</span>\");}");
      }
      assembler.addCode(imageMarkup4RightPosition);

    }

    // The closing order mirrors the opening: blank spacer image and four div ends for old-markup
    // buttons, then the element's end tag, then the client-when div and the privilege else block.
    if(!isLinkControl) {
      if(!newMarkUp) {
        assembler.addCode("\n\t\ttools.appendString(\"<img alt='' src='webwb/zblankimage.gif' class='pzbtn-i'/>\");");
        assembler.addCode("\n\t\ttools.appendString(\"</div></div></div></div>\");");
      }

      assembler.addCode("\n\t\ttools.appendString(\"</button>\");");
    } else {
      assembler.addCode("\n\t\ttools.appendString(\"</a>\");");
    }
    // Closes the client-when wrapper opened before the markup, under the identical condition.
    if(bRunOnClient && pyDisabled && pyDisabledWhen != null && (!pyDisabledWhen.equals("")))
    {
      assembler.addCode("\n\t\ttools.appendString(\" </div> \");");
    }

    if(pyPrivilege != null && !pyPrivilege.equals("") && pyWhenNotMet.equals("hide"))
    {
      assembler.addCode("\n\t\t}else{");
      assembler.addCode("\n\t\ttools.appendString(\"<span style='display:none;'></span>\");");
      assembler.addCode("\n\t\t}");
    }

    // Clears the flag set before the behavior scan.
    tools.putParamValue("ignoreLinkedPropVal", "");
    // spellchecker include
    if (tools.getParamValue("bIncludeSpellChecker").equals("true"))
    {
      tools.putParamValue("bIncludeSpellChecker", false);
      assembler.addCode("\n\t\t")
          .append(pzGenerateInclude2("scInclude", "SpellCheckerScriptInclude", "NoInput", "Rule-HTML-Fragment", true, null, pyGenJava))
          .append("();");
    }
    // launch flow scripts include
    if (tools.getParamValue("includeLaunchFlowScripts").equals("true"))
    {
      tools.putParamValue("includeLaunchFlowScripts", false);
      assembler.addCode("\n\t\t")
          .append(pzGenerateInclude3("lfsInclude", "pzLaunchFlowScriptInclude", "NoInput", "Rule-HTML-Fragment", true, null, pyGenJava))
          .append("();");
    }
  }

/**
 * Returns the metadata array; getRuleSetForUnqualifiedVersion reads its fifth and third entries.
 */
public final String[] pzGetMetaData() { return pzMetadataString; }
private static final String[] pzMetadataString = { "pzGenerateLinkOrButton", "RULE-UTILITY-FUNCTION PZCONTROL PZGENERATELINKORBUTTON--(CLIPBOAB4DCC1531E1C4D576C7E21B7E74A2550 #20201012T072932.080 GMT", "08-05-03", "20201012T072932.080 GMT", "Pega-UIEngine", "Final" };
static public String[] getRuleSetForUnqualifiedVersion()
{
  // Builds a new two-element array on each call, holding entries 4 and 2 in that order.
  return new String[] { pzMetadataString[4], pzMetadataString[2] };
}

    // Library functions are linked lazily through the invokedynamic bootstrap and cached per call site.
    private static String normalizeKey(String localizeKey)
    {
      // Lazy linkage, repeated in every helper below. The slot's cell is read; if it is empty, a
      // call site is built through the bootstrap handle from the lookup, the library function
      // name, its exact method type, the library and the signature key. A LinkageError is stored
      // in place of the site, so later calls rethrow the same error without retrying. keep uses
      // compareAndSet, so when two threads link at once, the first stored result wins and both use
      // it.
      Linkage ans = Linkage.cells.get(0);
      if (ans == null)
      {
        try
        {
          ans = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "pzNormalizeKey", stringToStringType(), "pega_uiengine_grid", "pzNormalizeKey--(String)"), null);
        }
        catch (LinkageError e)
        {
          ans = Linkage.keep(0, null, e);
        }
      }
      try
      {
        // invokeExact needs the argument and result types to match stringToStringType exactly,
        // which is why the result is cast to String. Any Throwable, checked or not, is rethrown
        // unchanged through Linkage.pass.
        return (String) ((CallSite) ans.get()).getTarget().invokeExact(localizeKey);
      }
      catch (Throwable e)
      {
        throw Linkage.pass(e);
      }
    }
    private static boolean isLiteral(String pyLabelString)
    {
      // Slot 2. The isLiteral variants below all link the same library function, but each has its
      // own slot, so each links and caches separately on first use.
      Linkage ans = Linkage.cells.get(2);
      if (ans == null)
      {
        try
        {
          ans = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "isLiteral", stringToBooleanType(), "pega_rules_string", "isLiteral--(String)"), null);
        }
        catch (LinkageError e)
        {
          ans = Linkage.keep(2, null, e);
        }
      }
      try
      {
        return (boolean) ((CallSite) ans.get()).getTarget().invokeExact(pyLabelString);
      }
      catch (Throwable e)
      {
        throw Linkage.pass(e);
      }
    }
    private static boolean isParam(String pyLabelString)
    {
      // Slot 3, the IsParam library function, with the same string-to-boolean type as isLiteral.
      Linkage ans = Linkage.cells.get(3);
      if (ans == null)
      {
        try
        {
          ans = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "IsParam", stringToBooleanType(), "pega_procom_harness", "IsParam--(String)"), null);
        }
        catch (LinkageError e)
        {
          ans = Linkage.keep(3, null, e);
        }
      }
      try
      {
        return (boolean) ((CallSite) ans.get()).getTarget().invokeExact(pyLabelString);
      }
      catch (Throwable e)
      {
        throw Linkage.pass(e);
      }
    }
    private static boolean isNotJsp(String pyLabelString)
    {
      // Slot 4, the IsNotJSP library function.
      Linkage ans = Linkage.cells.get(4);
      if (ans == null)
      {
        try
        {
          ans = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "IsNotJSP", stringToBooleanType(), "pega_procom_harness", "IsNotJSP--(String)"), null);
        }
        catch (LinkageError e)
        {
          ans = Linkage.keep(4, null, e);
        }
      }
      try
      {
        return (boolean) ((CallSite) ans.get()).getTarget().invokeExact(pyLabelString);
      }
      catch (Throwable e)
      {
        throw Linkage.pass(e);
      }
    }
    private static String generateAutomationId(ClipboardPage pyActionPage, String pySpace)
    {
      // Slot 5. The two arguments must match clipboardStringToStringType, a page followed by a
      // string.
      Linkage ans = Linkage.cells.get(5);
      if (ans == null)
      {
        try
        {
          ans = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "pzGenerateAutomationID", clipboardStringToStringType(), "pega_uiengine_harness", "pzGenerateAutomationID--(ClipboardPage,String)"), null);
        }
        catch (LinkageError e)
        {
          ans = Linkage.keep(5, null, e);
        }
      }
      try
      {
        return (String) ((CallSite) ans.get()).getTarget().invokeExact(pyActionPage, pySpace);
      }
      catch (Throwable e)
      {
        throw Linkage.pass(e);
      }
    }
    private static boolean isLiteral5(String pyLabelString)
    {
      // Slot 6, a separate link to the same isLiteral function.
      Linkage ans = Linkage.cells.get(6);
      if (ans == null)
      {
        try
        {
          ans = Linkage.keep(6, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "isLiteral", stringToBooleanType(), "pega_rules_string", "isLiteral--(String)"), null);
        }
        catch (LinkageError e)
        {
          ans = Linkage.keep(6, null, e);
        }
      }
      try
      {
        return (boolean) ((CallSite) ans.get()).getTarget().invokeExact(pyLabelString);
      }
      catch (Throwable e)
      {
        throw Linkage.pass(e);
      }
    }
    private static boolean isSkipLocalizationEnabled(ClipboardProperty cellProperty, String cellValue)
    {
      // Slot 7. The three skip-localization wrappers use slots 7, 13 and 21 for the same function,
      // with a property and a string as arguments.
      Linkage ans = Linkage.cells.get(7);
      if (ans == null)
      {
        try
        {
          ans = Linkage.keep(7, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "pzEnabledSkipLocalization", propertyStringToBooleanType(), "pega_uiengine_pzcontrol", "pzEnabledSkipLocalization--(ClipboardProperty,String)"), null);
        }
        catch (LinkageError e)
        {
          ans = Linkage.keep(7, null, e);
        }
      }
      try
      {
        return (boolean) ((CallSite) ans.get()).getTarget().invokeExact(cellProperty, cellValue);
      }
      catch (Throwable e)
      {
        throw Linkage.pass(e);
      }
    }
    private static boolean isLiteral3(String cellValue)
    {
      // Slot 8; isLiteral4 uses slot 9.
      Linkage ans = Linkage.cells.get(8);
      if (ans == null)
      {
        try
        {
          ans = Linkage.keep(8, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "isLiteral", stringToBooleanType(), "pega_rules_string", "isLiteral--(String)"), null);
        }
        catch (LinkageError e)
        {
          ans = Linkage.keep(8, null, e);
        }
      }
      try
      {
        return (boolean) ((CallSite) ans.get()).getTarget().invokeExact(cellValue);
      }
      catch (Throwable e)
      {
        throw Linkage.pass(e);
      }
    }
    private static boolean isLiteral4(String cellValue)
    {
      Linkage ans = Linkage.cells.get(9);
      if (ans == null)
      {
        try
        {
          ans = Linkage.keep(9, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "isLiteral", stringToBooleanType(), "pega_rules_string", "isLiteral--(String)"), null);
        }
        catch (LinkageError e)
        {
          ans = Linkage.keep(9, null, e);
        }
      }
      try
      {
        return (boolean) ((CallSite) ans.get()).getTarget().invokeExact(cellValue);
      }
      catch (Throwable e)
      {
        throw Linkage.pass(e);
      }
    }
    private static String pzGenerateInclude(String includeVar, String includeName, String loadType, String includeClass, boolean isBinaryInclude, String methodName, ClipboardPage genJavaPage)
    {
      // Slot 10. pzGenerateInclude2 and pzGenerateInclude3 link the same function into slots 23
      // and 24. The seven arguments must match includeType, including the primitive boolean.
      Linkage ans = Linkage.cells.get(10);
      if (ans == null)
      {
        try
        {
          ans = Linkage.keep(10, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "pzGenerateInclude", includeType(), "pega_uiengine_harness", "pzGenerateInclude--(String,Strin0517474a01c0b416798aef65abe6a296"), null);
        }
        catch (LinkageError e)
        {
          ans = Linkage.keep(10, null, e);
        }
      }
      try
      {
        return (String) ((CallSite) ans.get()).getTarget().invokeExact(includeVar, includeName, loadType, includeClass, isBinaryInclude, methodName, genJavaPage);
      }
      catch (Throwable e)
      {
        throw Linkage.pass(e);
      }
    }
    private static void pzGenerateClientWhenDiv(String wrkPageRef, String pyDisabledWhen, boolean bIsRepeatingLayout, boolean bIsCellPrivate, String formName, ClipboardPage genJavaPage)
    {
      // Slot 11. The target returns void, so the invokeExact call has no cast and its result is
      // not used.
      Linkage ans = Linkage.cells.get(11);
      if (ans == null)
      {
        try
        {
          ans = Linkage.keep(11, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "pzGenerateClientWhenDiv", clientWhenType(), "pega_uiengine_harness", "pzGenerateClientWhenDiv--(Stringa5ab4d96d2b7dea84e3ba478fb204b04"), null);
        }
        catch (LinkageError e)
        {
          ans = Linkage.keep(11, null, e);
        }
      }
      try
      {
        ((CallSite) ans.get()).getTarget().invokeExact(wrkPageRef, pyDisabledWhen, bIsRepeatingLayout, bIsCellPrivate, formName, genJavaPage);
      }
      catch (Throwable e)
      {
        throw Linkage.pass(e);
      }
    }
    private static boolean isLiteral12(String pyLabelString)
    {
      // Slot 12; the tooltip literal checks use slots 14 and 15.
      Linkage ans = Linkage.cells.get(12);
      if (ans == null)
      {
        try
        {
          ans = Linkage.keep(12, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "isLiteral", stringToBooleanType(), "pega_rules_string", "isLiteral--(String)"), null);
        }
        catch (LinkageError e)
        {
          ans = Linkage.keep(12, null, e);
        }
      }
      try
      {
        return (boolean) ((CallSite) ans.get()).getTarget().invokeExact(pyLabelString);
      }
      catch (Throwable e)
      {
        throw Linkage.pass(e);
      }
    }
    private static boolean isSkipLocalizationEnabled2(ClipboardProperty cellProperty, String cellValue)
    {
      Linkage ans = Linkage.cells.get(13);
      if (ans == null)
      {
        try
        {
          ans = Linkage.keep(13, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "pzEnabledSkipLocalization", propertyStringToBooleanType(), "pega_uiengine_pzcontrol", "pzEnabledSkipLocalization--(ClipboardProperty,String)"), null);
        }
        catch (LinkageError e)
        {
          ans = Linkage.keep(13, null, e);
        }
      }
      try
      {
        return (boolean) ((CallSite) ans.get()).getTarget().invokeExact(cellProperty, cellValue);
      }
      catch (Throwable e)
      {
        throw Linkage.pass(e);
      }
    }
    private static boolean isLiteral6(String pyTooltipString)
    {
      Linkage ans = Linkage.cells.get(14);
      if (ans == null)
      {
        try
        {
          ans = Linkage.keep(14, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "isLiteral", stringToBooleanType(), "pega_rules_string", "isLiteral--(String)"), null);
        }
        catch (LinkageError e)
        {
          ans = Linkage.keep(14, null, e);
        }
      }
      try
      {
        return (boolean) ((CallSite) ans.get()).getTarget().invokeExact(pyTooltipString);
      }
      catch (Throwable e)
      {
        throw Linkage.pass(e);
      }
    }
    private static boolean isLiteral7(String pyTooltipString)
    {
      Linkage ans = Linkage.cells.get(15);
      if (ans == null)
      {
        try
        {
          ans = Linkage.keep(15, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "isLiteral", stringToBooleanType(), "pega_rules_string", "isLiteral--(String)"), null);
        }
        catch (LinkageError e)
        {
          ans = Linkage.keep(15, null, e);
        }
      }
      try
      {
        return (boolean) ((CallSite) ans.get()).getTarget().invokeExact(pyTooltipString);
      }
      catch (Throwable e)
      {
        throw Linkage.pass(e);
      }
    }
    private static ClipboardPage validateRuleExistence2(HashStringMap instanceKeys, ClipboardProperty property, String ruleClass, ClipboardPage page)
    {
      // Slot 16. A null result is what the image branch treats as a missing binary file rule.
      Linkage ans = Linkage.cells.get(16);
      if (ans == null)
      {
        try
        {
          ans = Linkage.keep(16, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "validateRuleExistence2", ruleExistenceType(), "pega_rules_utilities", "validateRuleExistence2--(HashStr0580cf9d5ec9fa63fa773fd0278e6ec7"), null);
        }
        catch (LinkageError e)
        {
          ans = Linkage.keep(16, null, e);
        }
      }
      try
      {
        return (ClipboardPage) ((CallSite) ans.get()).getTarget().invokeExact(instanceKeys, property, ruleClass, page);
      }
      catch (Throwable e)
      {
        throw Linkage.pass(e);
      }
    }
    private static boolean isLiteral16(String cellValue)
    {
      // Slots 17 to 20 and 22 are the remaining isLiteral links, one per call site in the worker
      // method.
      Linkage ans = Linkage.cells.get(17);
      if (ans == null)
      {
        try
        {
          ans = Linkage.keep(17, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "isLiteral", stringToBooleanType(), "pega_rules_string", "isLiteral--(String)"), null);
        }
        catch (LinkageError e)
        {
          ans = Linkage.keep(17, null, e);
        }
      }
      try
      {
        return (boolean) ((CallSite) ans.get()).getTarget().invokeExact(cellValue);
      }
      catch (Throwable e)
      {
        throw Linkage.pass(e);
      }
    }
    private static boolean isLiteral17(String pyLabelString)
    {
      Linkage ans = Linkage.cells.get(18);
      if (ans == null)
      {
        try
        {
          ans = Linkage.keep(18, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "isLiteral", stringToBooleanType(), "pega_rules_string", "isLiteral--(String)"), null);
        }
        catch (LinkageError e)
        {
          ans = Linkage.keep(18, null, e);
        }
      }
      try
      {
        return (boolean) ((CallSite) ans.get()).getTarget().invokeExact(pyLabelString);
      }
      catch (Throwable e)
      {
        throw Linkage.pass(e);
      }
    }
    private static boolean isLiteral18(String pyLabelString)
    {
      Linkage ans = Linkage.cells.get(19);
      if (ans == null)
      {
        try
        {
          ans = Linkage.keep(19, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "isLiteral", stringToBooleanType(), "pega_rules_string", "isLiteral--(String)"), null);
        }
        catch (LinkageError e)
        {
          ans = Linkage.keep(19, null, e);
        }
      }
      try
      {
        return (boolean) ((CallSite) ans.get()).getTarget().invokeExact(pyLabelString);
      }
      catch (Throwable e)
      {
        throw Linkage.pass(e);
      }
    }
    private static boolean isLiteral19(String pyLabelString)
    {
      Linkage ans = Linkage.cells.get(20);
      if (ans == null)
      {
        try
        {
          ans = Linkage.keep(20, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "isLiteral", stringToBooleanType(), "pega_rules_string", "isLiteral--(String)"), null);
        }
        catch (LinkageError e)
        {
          ans = Linkage.keep(20, null, e);
        }
      }
      try
      {
        return (boolean) ((CallSite) ans.get()).getTarget().invokeExact(pyLabelString);
      }
      catch (Throwable e)
      {
        throw Linkage.pass(e);
      }
    }
    private static boolean isSkipLocalizationEnabled3(ClipboardProperty cellProperty, String cellValue)
    {
      Linkage ans = Linkage.cells.get(21);
      if (ans == null)
      {
        try
        {
          ans = Linkage.keep(21, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "pzEnabledSkipLocalization", propertyStringToBooleanType(), "pega_uiengine_pzcontrol", "pzEnabledSkipLocalization--(ClipboardProperty,String)"), null);
        }
        catch (LinkageError e)
        {
          ans = Linkage.keep(21, null, e);
        }
      }
      try
      {
        return (boolean) ((CallSite) ans.get()).getTarget().invokeExact(cellProperty, cellValue);
      }
      catch (Throwable e)
      {
        throw Linkage.pass(e);
      }
    }
    private static boolean isLiteral21(String pyLabelString)
    {
      Linkage ans = Linkage.cells.get(22);
      if (ans == null)
      {
        try
        {
          ans = Linkage.keep(22, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "isLiteral", stringToBooleanType(), "pega_rules_string", "isLiteral--(String)"), null);
        }
        catch (LinkageError e)
        {
          ans = Linkage.keep(22, null, e);
        }
      }
      try
      {
        return (boolean) ((CallSite) ans.get()).getTarget().invokeExact(pyLabelString);
      }
      catch (Throwable e)
      {
        throw Linkage.pass(e);
      }
    }
    private static String pzGenerateInclude2(String includeVar, String includeName, String loadType, String includeClass, boolean isBinaryInclude, String methodName, ClipboardPage genJavaPage)
    {
      Linkage ans = Linkage.cells.get(23);
      if (ans == null)
      {
        try
        {
          ans = Linkage.keep(23, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "pzGenerateInclude", includeType(), "pega_uiengine_harness", "pzGenerateInclude--(String,Strin0517474a01c0b416798aef65abe6a296"), null);
        }
        catch (LinkageError e)
        {
          ans = Linkage.keep(23, null, e);
        }
      }
      try
      {
        return (String) ((CallSite) ans.get()).getTarget().invokeExact(includeVar, includeName, loadType, includeClass, isBinaryInclude, methodName, genJavaPage);
      }
      catch (Throwable e)
      {
        throw Linkage.pass(e);
      }
    }
    private static String pzGenerateInclude3(String includeVar, String includeName, String loadType, String includeClass, boolean isBinaryInclude, String methodName, ClipboardPage genJavaPage)
    {
      Linkage ans = Linkage.cells.get(24);
      if (ans == null)
      {
        try
        {
          ans = Linkage.keep(24, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "pzGenerateInclude", includeType(), "pega_uiengine_harness", "pzGenerateInclude--(String,Strin0517474a01c0b416798aef65abe6a296"), null);
        }
        catch (LinkageError e)
        {
          ans = Linkage.keep(24, null, e);
        }
      }
      try
      {
        return (String) ((CallSite) ans.get()).getTarget().invokeExact(includeVar, includeName, loadType, includeClass, isBinaryInclude, methodName, genJavaPage);
      }
      catch (Throwable e)
      {
        throw Linkage.pass(e);
      }
    }

  /**
   * Holds one cached linkage result per slot, together with the helpers that build, cache and
   * rethrow those results.
   */
  private static final class Linkage
  {
    /**
     * Twenty-five slots: 1 holds the bootstrap handle, and 0 and 2 to 24 hold library call sites.
     * A cell, once set, is never replaced.
     */
    static final java.util.concurrent.atomic.AtomicReferenceArray<Linkage> cells
        = new java.util.concurrent.atomic.AtomicReferenceArray<>(25);
    /**
     * A cell holds either a resolved value or the LinkageError raised while resolving it.
     */
    final Object value;
    final LinkageError error;
    Linkage (Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }
    static Linkage keep (int idx, Object value, LinkageError error) {
      // compareAndSet stores only into an empty slot. The re-read returns whichever Linkage won,
      // which may be one stored by another thread.
      cells.compareAndSet(idx, null, new Linkage(value, error));
      return cells.get(idx);
    }
    Object get()
    {
      // A cached failure is thrown again on each use, so a helper that failed to link keeps
      // failing the same way.
      if (error != null)
        throw error;
      return value;
    }
    static Object site(java.lang.invoke.MethodHandle target, Object... args)
    {
      try
      {
        // The args are the lookup, the name, the method type, and then the extra strings for the
        // bootstrap. The result must be a CallSite whose target type equals args[2], the requested
        // MethodType, so the later invokeExact cannot see a different type.
        Object result = target.invokeWithArguments(args);
        if (!(result instanceof java.lang.invoke.CallSite))
          throw new ClassCastException();
        if (!((java.lang.invoke.CallSite)result).getTarget().type().equals(args[2]))
          throw new java.lang.invoke.WrongMethodTypeException();
        return result;
      }
      catch (Error e)
      {
        // Errors, including LinkageError subclasses, pass through unchanged. Any other throwable
        // is wrapped in BootstrapMethodError, itself a LinkageError, so the callers' catch blocks
        // cache it.
        throw e;
      }
      catch (Throwable e)
      {
        throw new BootstrapMethodError(e);
      }
    }
    static Object constant(java.lang.invoke.MethodHandle  target, Object... args)
    {
      try
      {
        // Requires a bootstrap whose first parameter is a Lookup and that takes at least two
        // parameters. Its result is passed through identity on the class in args[2]; a value that
        // does not fit that class makes the invoke throw, and the throwable is wrapped as
        // BootstrapMethodError.
        if (target.type().parameterCount() < 2
            || target.type().parameterType(0) != java.lang.invoke.MethodHandles.Lookup.class)
          throw new BootstrapMethodError();
        return java.lang.invoke.MethodHandles.identity((Class<?>) args[2]).
            invoke(target.invokeWithArguments(args));
      }
      catch (Error e)
      {
        throw e;
      }
      catch (Throwable e)
      {
        throw new BootstrapMethodError(e);
      }
    }
    static LinkageError failure(ReflectiveOperationException cause)
    {
      // Converts a reflective failure into the matching LinkageError. A LinkageError cause is
      // returned as is. IllegalAccessException maps to IllegalAccessError, NoSuchMethodException
      // to NoSuchMethodError, NoSuchFieldException to NoSuchFieldError, and anything else to
      // IncompatibleClassChangeError, keeping the message and the underlying cause.
      if (cause.getCause() instanceof LinkageError)
        return (LinkageError)cause.getCause();
      LinkageError error = new IncompatibleClassChangeError(cause.getMessage());
      if (cause instanceof IllegalAccessException)
        error = new IllegalAccessError(cause.getMessage());
      if (cause instanceof NoSuchMethodException)
        error = new NoSuchMethodError(cause.getMessage());
      if (cause instanceof NoSuchFieldException)
        error = new NoSuchFieldError(cause.getMessage());
      error.initCause(cause.getCause() == null ? cause : cause.getCause());
      return error;
    }
    @SuppressWarnings("unchecked")
    static <T extends Throwable> RuntimeException pass(Throwable bomb) throws T {
      throw (T) bomb;
    }
  }

    private static MethodHandle bootstrapHandle()
    {
      // Slot 1 caches the bootstrap handle, the static linkFunction found by findStatic with
      // bootstrapType. Lookup failures are converted through failure and cached, so every helper
      // that needs the handle then fails with that same error.
      Linkage ans = Linkage.cells.get(1);
      if (ans == null)
      {
        try
        {
          ans = Linkage.keep(1, java.lang.invoke.MethodHandles.lookup().findStatic(com.lanritec.platform.executionengine.invokedynamic.impl.IdyLibraryCallLinkageHandler.class, "linkFunction", bootstrapType()), null);
        }
        catch (ReflectiveOperationException e)
        {
          ans = Linkage.keep(1, null, Linkage.failure(e));
        }
        catch (LinkageError e)
        {
          ans = Linkage.keep(1, null, e);
        }
      }
      return (MethodHandle)ans.get();
    }

    private static java.lang.invoke.MethodType bootstrapType()
    {
      // The bootstrap takes a Lookup, a name, a MethodType and a trailing Object[] of extra
      // arguments, and returns a CallSite. site passes the library name and the signature key
      // after the MethodType.
      return java.lang.invoke.MethodType.methodType(
          java.lang.invoke.CallSite.class,
          new Class<?>[] { java.lang.invoke.MethodHandles.Lookup.class, String.class, java.lang.invoke.MethodType.class, Object[].class });
    }
    /**
     * Each type helper must list exactly the parameter and return types of the wrapper that uses
     * it, because invokeExact checks them. Changing a wrapper's signature therefore requires the
     * same change here.
     */
    private static java.lang.invoke.MethodType stringToStringType() {
      return java.lang.invoke.MethodType.methodType(String.class,
        new Class<?>[] { String.class });
    }
    private static java.lang.invoke.MethodType stringToBooleanType() {
      return java.lang.invoke.MethodType.methodType(boolean.class,
        new Class<?>[] { String.class });
    }
    private static java.lang.invoke.MethodType clipboardStringToStringType() {
      return java.lang.invoke.MethodType.methodType(String.class,
        new Class<?>[] { ClipboardPage.class, String.class });
    }
    private static java.lang.invoke.MethodType propertyStringToBooleanType() {
      return java.lang.invoke.MethodType.methodType(boolean.class,
        new Class<?>[] { ClipboardProperty.class, String.class });
    }
    /**
     * Seven parameters matching the pzGenerateInclude wrappers, with the primitive boolean in
     * fifth place.
     */
    private static java.lang.invoke.MethodType includeType() {
      return java.lang.invoke.MethodType.methodType(String.class,
        new Class<?>[] { String.class, String.class, String.class, String.class, boolean.class, String.class, ClipboardPage.class });
    }
    /**
     * The void result matches the client-when wrapper, which invokes its target without a cast.
     */
    private static java.lang.invoke.MethodType clientWhenType() {
      return java.lang.invoke.MethodType.methodType(void.class,
        new Class<?>[] { String.class, String.class, boolean.class, boolean.class, String.class, ClipboardPage.class });
    }
    /**
     * Matches validateRuleExistence2: key map, property, class name and page, returning a
     * ClipboardPage.
     */
    private static java.lang.invoke.MethodType ruleExistenceType() {
      return java.lang.invoke.MethodType.methodType(ClipboardPage.class,
        new Class<?>[] { HashStringMap.class, ClipboardProperty.class, String.class, ClipboardPage.class });
    }
}
