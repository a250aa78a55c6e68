/*
 * Writes the CSS for one dropdown skin instance into the caller's StringBuilder. execute first
 * emits the base SELECT, OPTGROUP and OPTION rules from the Body style pages, then calls
 * generateDropdownState for each interaction state. Every property goes through CSSGen.pzGetCSS,
 * which receives a property path built from sPGType, a helper name and the clipboard page read
 * from that same path. The same builder, cache map and direction flag pass through every call.
 * Hover is always generated, while Focus and Active are generated only when the States page's
 * pySame flag is false.
 */
package com.lanritec.belvarex.generation.internal.skin;

/**
 * Holds only static methods, and execute is the sole public entry point; output order is fixed by
 * the order of its append calls.
 */
public final class GenerateDropDown extends com.lanritec.belvarex.generation.internal.skin.SkinUtilities
{
  /* START Local Variables and Methods */

  private static final String  VERSION = com.lanritec.belvarex.priv.ModuleVersion.register("$Id: GenerateDropDown.java 207693 2016-08-11 23:17:59Z devuser $");
  /**
   * Used only to log an unrecognised state configuration value.
   */
  static final private com.lanritec.belvarex.priv.LogHelper oLog    = new com.lanritec.belvarex.priv.LogHelper(com.lanritec.belvarex.generation.internal.skin.GenerateInput.class);

  /* END Local Variables and Methods */


  // generates the select, optgroup and option styles of the dropdown plus its hover, focus and active states
  public static void execute(StringBuilder sReturn, com.lanritec.belvarex.pub.clipboard.ClipboardPage spObjPg, boolean bConsiderSPDirection, java.util.Map<String, StringBuilder> mSPCssCacheObjs, String sPGType, com.lanritec.belvarex.pub.clipboard.ClipboardPage rootPg )
  {

    // Both pages are dereferenced below without a null check, so rootPg is expected to contain the
    // Body and States style pages.
    com.lanritec.belvarex.pub.clipboard.ClipboardPage bodyPg = rootPg.getPage(".pyStyles(Body)");
    com.lanritec.belvarex.pub.clipboard.ClipboardPage statesPg   = rootPg.getPage(".pyStyles(States)");

    // Each path string is paired with the sub-page read from the same path further down, and both
    // go to pzGetCSS together; e.g. sPGType "X" gives "X.pyStyles(Body).pyText(Default)". Keep
    // each string and its page in step when changing either.
    String sBodyPgTextProp = sPGType + ".pyStyles(Body).pyText(Default)";
    String sBodyPgBgProp = sPGType + ".pyStyles(Body).pyBackground(Default)";
    String sBodyPgBorderProp = sPGType + ".pyStyles(Body).pyBorder(Default)";

    String sBodyPgGrpTextProp = sPGType + ".pyStyles(Body).pyText(Group)";
    String sBodyPgGrpBgProp = sPGType + ".pyStyles(Body).pyBackground(Group)";

    // Sub-pages of the Body page that supply the values written under the matching path strings
    // above.
    com.lanritec.belvarex.pub.clipboard.ClipboardPage bodyPgTextPg = bodyPg.getPage(".pyText(Default)");
    com.lanritec.belvarex.pub.clipboard.ClipboardPage bodyPgBgPg   = bodyPg.getPage(".pyBackground(Default)");
    com.lanritec.belvarex.pub.clipboard.ClipboardPage bodyPgBorderPg   = bodyPg.getPage(".pyBorder(Default)");

    com.lanritec.belvarex.pub.clipboard.ClipboardPage bodyPgGrpTextPg  = bodyPg.getPage(".pyText(Group)");
    com.lanritec.belvarex.pub.clipboard.ClipboardPage bodyPgGrpBgPg = bodyPg.getPage(".pyBackground(Group)");

    //use browser styles
    boolean bUseBrowser = bodyPg.getBoolean(".pyUseBrowserStyles");


    // Only the base rules use this variable; the state rules in generateDropdownState hard-code
    // "SELECT".
    String sTargetNode = "SELECT";
    boolean isDefault = false;

    // pyName must be present, because toLowerCase is called on it without a null check before the
    // class selector is built.
    String sInstanceName = rootPg.getString("pyName");

    //set the determiner for the standard dropdown
    if ("Standard".equals(sInstanceName)){
      // The match is exact and case-sensitive, and it runs before the name is rewritten into a
      // class selector, which would no longer equal "Standard".
      isDefault = true;
    }

    // Turns the instance name into a class selector by lowercasing it and replacing only spaces;
    // e.g. "My Drop Down" becomes ".my_drop_down", giving the selector "SELECT.my_drop_down".
    sInstanceName = "."+ sInstanceName.toLowerCase().replace(' ' , '_' );

    //the standard dropdown also styles the calendar select and the fixed select list items
    if (isDefault )    {
      // Emitted only for the Standard instance; other instances produce no calselect or list-item
      // rules.
      sReturn.append("\n"+sTargetNode+".calselect {\n" +
                           "\twidth: auto;\n"+
                     "}");

      //list items take the body text weight, decoration and transform
     sReturn.append("\nLI.fixedSelect_li, LI.fixedSelect_li_mouseover, LI.fixedSelect_lisel_mouseover {");
     // Only weight, decoration and transform are copied to the list items, so their font family,
     // size and colour are not set here.
     CSSGen.pzGetCSS(sReturn,spObjPg,bConsiderSPDirection,mSPCssCacheObjs,sBodyPgTextProp,"pzGetCSSFontWeight","",bodyPgTextPg);
     CSSGen.pzGetCSS(sReturn,spObjPg,bConsiderSPDirection,mSPCssCacheObjs,sBodyPgTextProp,"pzGetCSSTextDecoration","",bodyPgTextPg);
     CSSGen.pzGetCSS(sReturn,spObjPg,bConsiderSPDirection,mSPCssCacheObjs,sBodyPgTextProp,"pzGetCSSTextTransform","",bodyPgTextPg);
     sReturn.append("\n}");
    }

    // The base select rule always gets the text properties, but background, its custom attributes
    // and the border are written only when browser styles are turned off.
    sReturn.append("\n"+sTargetNode+ sInstanceName + " {");
      CSSGen.pzGetCSS(sReturn,spObjPg,bConsiderSPDirection,mSPCssCacheObjs,sBodyPgTextProp,"pzGetCSSFontFamily","",bodyPgTextPg);
      CSSGen.pzGetCSS(sReturn,spObjPg,bConsiderSPDirection,mSPCssCacheObjs,sBodyPgTextProp,"pzGetCSSFontSize","",bodyPgTextPg);
      CSSGen.pzGetCSS(sReturn,spObjPg,bConsiderSPDirection,mSPCssCacheObjs,sBodyPgTextProp,"pzGetCSSFontColor","",bodyPgTextPg);
      CSSGen.pzGetCSS(sReturn,spObjPg,bConsiderSPDirection,mSPCssCacheObjs,sBodyPgTextProp,"pzGetCSSFontWeight","",bodyPgTextPg);
      CSSGen.pzGetCSS(sReturn,spObjPg,bConsiderSPDirection,mSPCssCacheObjs,sBodyPgTextProp,"pzGetCSSTextDecoration","",bodyPgTextPg);
      CSSGen.pzGetCSS(sReturn,spObjPg,bConsiderSPDirection,mSPCssCacheObjs,sBodyPgTextProp,"pzGetCSSTextTransform","",bodyPgTextPg);
      CSSGen.pzGetCSS(sReturn,spObjPg,bConsiderSPDirection,mSPCssCacheObjs,sBodyPgTextProp,"pzGetCSSCustomAttributes","",bodyPgTextPg);
      if (!bUseBrowser){
        CSSGen.pzGetCSS(sReturn,spObjPg,bConsiderSPDirection,mSPCssCacheObjs,sBodyPgBgProp,"pzGetCSSBackground","",bodyPgBgPg);
        CSSGen.pzGetCSS(sReturn,spObjPg,bConsiderSPDirection,mSPCssCacheObjs,sBodyPgBgProp,"pzGetCSSCustomAttributes","",bodyPgBgPg);
        CSSGen.pzGetCSS(sReturn,spObjPg,bConsiderSPDirection,mSPCssCacheObjs,sBodyPgBorderProp,"pzGetCSSBorder","",bodyPgBorderPg);
      }
    sReturn.append("\n}");

    // The optgroup takes only its font colour from the group text page; the group background is
    // skipped when browser styles are on.
    sReturn.append("\n"+sTargetNode+ sInstanceName + " OPTGROUP {");
      CSSGen.pzGetCSS(sReturn,spObjPg,bConsiderSPDirection,mSPCssCacheObjs,sBodyPgGrpTextProp,"pzGetCSSFontColor","",bodyPgGrpTextPg);
      if (!bUseBrowser){
        CSSGen.pzGetCSS(sReturn,spObjPg,bConsiderSPDirection,mSPCssCacheObjs,sBodyPgGrpBgProp,"pzGetCSSBackground","",bodyPgGrpBgPg);
        CSSGen.pzGetCSS(sReturn,spObjPg,bConsiderSPDirection,mSPCssCacheObjs,sBodyPgGrpBgProp,"pzGetCSSCustomAttributes","",bodyPgGrpBgPg);
      }
    sReturn.append("\n}");


    //options reuse the body text and background styles
    sReturn.append("\n"+sTargetNode+ sInstanceName + " OPTGROUP OPTION {");
    // Same properties as the select rule minus the border; the selector matches only options
    // nested in an optgroup.
    CSSGen.pzGetCSS(sReturn,spObjPg,bConsiderSPDirection,mSPCssCacheObjs,sBodyPgTextProp,"pzGetCSSFontFamily","",bodyPgTextPg);
    CSSGen.pzGetCSS(sReturn,spObjPg,bConsiderSPDirection,mSPCssCacheObjs,sBodyPgTextProp,"pzGetCSSFontSize","",bodyPgTextPg);
    CSSGen.pzGetCSS(sReturn,spObjPg,bConsiderSPDirection,mSPCssCacheObjs,sBodyPgTextProp,"pzGetCSSFontColor","",bodyPgTextPg);
    CSSGen.pzGetCSS(sReturn,spObjPg,bConsiderSPDirection,mSPCssCacheObjs,sBodyPgTextProp,"pzGetCSSFontWeight","",bodyPgTextPg);
    CSSGen.pzGetCSS(sReturn,spObjPg,bConsiderSPDirection,mSPCssCacheObjs,sBodyPgTextProp,"pzGetCSSTextDecoration","",bodyPgTextPg);
    CSSGen.pzGetCSS(sReturn,spObjPg,bConsiderSPDirection,mSPCssCacheObjs,sBodyPgTextProp,"pzGetCSSTextTransform","",bodyPgTextPg);
    CSSGen.pzGetCSS(sReturn,spObjPg,bConsiderSPDirection,mSPCssCacheObjs,sBodyPgTextProp,"pzGetCSSCustomAttributes","",bodyPgTextPg);
    if (!bUseBrowser){
      CSSGen.pzGetCSS(sReturn,spObjPg,bConsiderSPDirection,mSPCssCacheObjs,sBodyPgBgProp,"pzGetCSSBackground","",bodyPgBgPg);
      CSSGen.pzGetCSS(sReturn,spObjPg,bConsiderSPDirection,mSPCssCacheObjs,sBodyPgBgProp,"pzGetCSSCustomAttributes","",bodyPgBgPg);
    }
    sReturn.append("\n}");



    //get style config
    boolean isSame = statesPg.getBoolean("pySame");
    //start hover stuff
    generateDropdownState(sReturn, spObjPg, bConsiderSPDirection,  mSPCssCacheObjs,  sPGType,  "Hover",     statesPg,  sInstanceName, rootPg);

    // When pySame is true, the hover call already lists the active and focus selectors, so
    // separate calls here would produce duplicate rules.
    if(!isSame){
      generateDropdownState(sReturn, spObjPg, bConsiderSPDirection, mSPCssCacheObjs, sPGType, "Focus", statesPg, sInstanceName, rootPg);
      generateDropdownState(sReturn, spObjPg, bConsiderSPDirection, mSPCssCacheObjs, sPGType, "Active", statesPg, sInstanceName, rootPg);
    }
  }


  private static void   generateDropdownState(StringBuilder sReturn, com.lanritec.belvarex.pub.clipboard.ClipboardPage spObjPg, boolean bConsiderSPDirection, java.util.Map<String, StringBuilder> mSPCssCacheObjs, String sPGType, String sState, com.lanritec.belvarex.pub.clipboard.ClipboardPage statesPg, String sInstanceName,  com.lanritec.belvarex.pub.clipboard.ClipboardPage rootPg){


    // With pySame true every lookup uses the Hover names whatever sState is; otherwise the state
    // name is spliced in, e.g. "Focus" reads pyElementFocusStateStyleConfig, pyText(Focus) and
    // pyBackground(FocusGroup).
    boolean isSame = statesPg.getBoolean("pySame");
    String sStates = (isSame ? statesPg.getStringIfPresent("pyElementHoverStateStyleConfig") : statesPg.getStringIfPresent("pyElement"+sState+"StateStyleConfig"));

    // This group background page supplies the background in both the optgroup and the option state
    // rules below.
    com.lanritec.belvarex.pub.clipboard.ClipboardPage hoverGrpBgPg = (isSame ? statesPg.getPage(".pyBackground(HoverGroup)") : statesPg.getPage(".pyBackground("+sState+"Group)"));
    com.lanritec.belvarex.pub.clipboard.ClipboardPage hoverPgTextPg = (isSame ? statesPg.getPage(".pyText(Hover)") : statesPg.getPage(".pyText("+sState+")"));
    com.lanritec.belvarex.pub.clipboard.ClipboardPage hoverPgGrpTextPg  = (isSame ? statesPg.getPage(".pyText(HoverGroup)") : statesPg.getPage(".pyText("+sState+"Group)"));

    String sStatePgBgProp = sPGType + (isSame ? ".pyStyles(States).pyBackground(Hover)" : ".pyStyles(States).pyBackground("+sState+ ")");
    String sStatePgTextProp = sPGType + (isSame ? ".pyStyles(States).pyText(Hover)"  : ".pyStyles(States).pyText("+sState+")" );

    String sStatePgGrpTextProp = sPGType + (isSame ? ".pyStyles(States).pyText(HoverGroup)" : ".pyStyles(States).pyText("+sState+"Group)");


    // A missing, empty or "Default" configuration returns before anything is appended, so no
    // state, optgroup or option rules are written for this state.
    if  (sStates == null || "".equals(sStates)  ||  sStates.equalsIgnoreCase("Default"))  {
      return;
    }

    sReturn.append("\n/* Dropdown element states(Hover, Focus, Active) styles for "+ sInstanceName+" */");
    // The state becomes a lowercase pseudo-class and disabled selects are excluded; e.g. ".my_dd"
    // with "Focus" gives "SELECT.my_dd:not([disabled]):focus".
    sReturn.append("\nSELECT"+sInstanceName+":not([disabled]):"+ sState.toLowerCase());
    if(isSame){
      sReturn.append(",").append("\nSELECT").append(sInstanceName).append(":not([disabled]):active");
      sReturn.append(",").append("\nSELECT").append(sInstanceName).append(":not([disabled]):focus");
    }
    sReturn.append("{");
      // Custom delegates the declarations to CSSGen.pzGetStatesCSS, and Auto writes a fixed
      // outline. Any other value only logs an error, which leaves the rule with empty braces.
      if ( sStates.equalsIgnoreCase("Custom") )     {
        com.lanritec.belvarex.generation.internal.skin.CSSGen.pzGetStatesCSS( sReturn, spObjPg, bConsiderSPDirection, mSPCssCacheObjs,  sPGType, statesPg,  sState);
      }
      else if ( sStates.equalsIgnoreCase("Auto") )     {
        generateAutoConfigStateStyles(sReturn, spObjPg, bConsiderSPDirection, sState, isSame, mSPCssCacheObjs, rootPg, sPGType);
      }
      else {
        oLog.error("unable to generate link states for "+ sInstanceName+". Incorrect configuration selected "+sStates);
      }
    sReturn.append("\n}");

    // Auto also writes a second rule whose selectors carry the .ie class prefix and a lowercase
    // select; it removes the outline and draws an inset two-pixel box-shadow in the same colour
    // instead.
    if ("Auto".equalsIgnoreCase(sStates) ) {
      sReturn.append("\n/* Dropdown element states styles for " + sInstanceName + ", IE specifc */");
      sReturn.append("\n.ie select" + sInstanceName + ":not([disabled]):" + sState.toLowerCase());
      if (isSame) {
        sReturn.append(",").append("\n.ie select").append(sInstanceName).append(":not([disabled]):active");
        sReturn.append(",").append("\n.ie select").append(sInstanceName).append(":not([disabled]):focus");
      }
      sReturn.append("{");
      sReturn.append("\n\toutline:none;");
      sReturn.append("\n\tbox-shadow:inset 0px 0px 0px 2px #0062e6;");

      sReturn.append("\n}");
    }


    // Unlike the block above, this optgroup rule is written for every configuration that passed
    // the early return, including unrecognised ones.
    sReturn.append("\nSELECT"+sInstanceName+":not([disabled]):"+ sState.toLowerCase() +" OPTGROUP");
    if(isSame){
      sReturn.append(",").append("\nSELECT").append(sInstanceName).append(":not([disabled]):active").append(" OPTGROUP");
      sReturn.append(",").append("\nSELECT").append(sInstanceName).append(":not([disabled]):focus").append(" OPTGROUP");
    }
    sReturn.append("{");
      CSSGen.pzGetCSS(sReturn,spObjPg,bConsiderSPDirection,mSPCssCacheObjs, sStatePgGrpTextProp,"pzGetCSSFontColor","",hoverPgGrpTextPg);
      CSSGen.pzGetCSS(sReturn,spObjPg,bConsiderSPDirection,mSPCssCacheObjs, sStatePgBgProp,"pzGetCSSBackground","",hoverGrpBgPg);
      CSSGen.pzGetCSS(sReturn,spObjPg,bConsiderSPDirection,mSPCssCacheObjs, sStatePgBgProp,"pzGetCSSCustomAttributes","",hoverGrpBgPg);
    sReturn.append("\n}");



    // Option text comes from the state text page, while the background reuses the group background
    // page.
    sReturn.append("\nSELECT"+sInstanceName+":not([disabled]):"+ sState.toLowerCase() +" OPTGROUP OPTION ");
    if(isSame){
      sReturn.append(",").append("\nSELECT").append(sInstanceName).append(":not([disabled]):active").append(" OPTGROUP OPTION ");
      sReturn.append(",").append("\nSELECT").append(sInstanceName).append(":not([disabled]):focus").append(" OPTGROUP OPTION ");
    }
    sReturn.append("{");
      CSSGen.pzGetCSS(sReturn,spObjPg,bConsiderSPDirection,mSPCssCacheObjs,sStatePgTextProp,"pzGetCSSFontFamily","",hoverPgTextPg);
      CSSGen.pzGetCSS(sReturn,spObjPg,bConsiderSPDirection,mSPCssCacheObjs,sStatePgTextProp,"pzGetCSSFontSize","",hoverPgTextPg);
      CSSGen.pzGetCSS(sReturn,spObjPg,bConsiderSPDirection,mSPCssCacheObjs,sStatePgTextProp,"pzGetCSSFontColor","",hoverPgTextPg);
      CSSGen.pzGetCSS(sReturn,spObjPg,bConsiderSPDirection,mSPCssCacheObjs,sStatePgTextProp,"pzGetCSSFontWeight","",hoverPgTextPg);
      CSSGen.pzGetCSS(sReturn,spObjPg,bConsiderSPDirection,mSPCssCacheObjs,sStatePgTextProp,"pzGetCSSTextDecoration","",hoverPgTextPg);
      CSSGen.pzGetCSS(sReturn,spObjPg,bConsiderSPDirection,mSPCssCacheObjs,sStatePgTextProp,"pzGetCSSTextTransform","",hoverPgTextPg);
      CSSGen.pzGetCSS(sReturn,spObjPg,bConsiderSPDirection,mSPCssCacheObjs,sStatePgTextProp,"pzGetCSSCustomAttributes","",hoverPgTextPg);
      CSSGen.pzGetCSS(sReturn,spObjPg,bConsiderSPDirection,mSPCssCacheObjs, sStatePgBgProp,"pzGetCSSBackground","",hoverGrpBgPg);
      CSSGen.pzGetCSS(sReturn,spObjPg,bConsiderSPDirection,mSPCssCacheObjs, sStatePgBgProp,"pzGetCSSCustomAttributes","",hoverGrpBgPg);
    sReturn.append("\n}");



  }

  /**
   * Writes two declarations into whatever rule is currently open, so it must be called between the
   * caller's opening and closing braces. None of its parameters other than sReturn are read;
   * bUseCommon receives the pySame flag.
   */
  private static void generateAutoConfigStateStyles(StringBuilder sReturn, com.lanritec.belvarex.pub.clipboard.ClipboardPage spObjPg,
                               boolean bConsiderSPDirection, String sState,
                               boolean bUseCommon, java.util.Map<String, StringBuilder> mSPCssCacheObjs,
                               com.lanritec.belvarex.pub.clipboard.ClipboardPage rootProp, String sPGType){

    //draw the outline inside the element
    sReturn.append("\n\toutline:2px solid #0062e6;");
    // A negative offset equal to the outline width draws the outline inside the element's edge.
    sReturn.append("\n\toutline-offset:-2px;");

  }


}
