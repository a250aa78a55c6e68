/*
 * Turns one multiselect format, stored on localPage, into a block of CSS rules and appends that
 * block to cssDoc. execute reads the Body, Token and Items style sub-pages and derives a class
 * name and two selector prefixes from the format name. It pairs each style sub-page with a
 * property path built from the property argument. Each rule is opened and closed here, and
 * CSSGen.pzGetCSS is called between the braces to supply the declarations. All output goes into a
 * local builder that is copied to cssDoc at the end. getStandardOverlay provides the skin's
 * Standard overlay body styles when the Items page asks for the shared overlay look.
 */
package com.lanritec.belvarex.generation.internal.skin;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;

import java.util.Iterator;
import java.util.Map;

/**
 * Has only static members: execute is the entry point and getStandardOverlay is its helper.
 */
public final class GenerateMultiSelect extends SkinUtilities
  {
    /**
     * Set once when the class loads, through ModuleVersion.register. No other code in this class
     * reads the field.
     */
    private static final String VERSION = ModuleVersion.register("$Id: GenerateMultiSelect.java 207693 2016-08-11 23:17:59Z JordanLee $");

    /**
     * skinPage, isRTL and cssCache are passed unchanged to every pzGetCSS call, and skinPage also
     * goes to getStandardOverlay. property is the path prefix for the format being generated, and
     * localPage is the page that holds that format. cssDoc is only appended to, so any text
     * already in it is kept.
     */
    public static void execute(StringBuilder cssDoc, 
                               ClipboardPage skinPage, 
                               boolean isRTL, 
                               Map cssCache, 
                               String property,
                               ClipboardPage localPage) 
    {      
      // Every rule is built here first. 128 is only the starting capacity; the builder grows as
      // rules are added.
      StringBuilder tempCssDoc = new StringBuilder(128);
            
      // All three sub-pages are used below without a null check, so localPage must carry Body,
      // Token and Items style entries.
      ClipboardPage bodyPg = localPage.getPage(".pyStyles(Body)");
      ClipboardPage tokenPg = localPage.getPage(".pyStyles(Token)");
      ClipboardPage itemsPg = localPage.getPage(".pyStyles(Items)");
      
      String pyName = localPage.getString(".pyName");
      // pyName must be non-null, because trim is called on it. Example: " My Style " is trimmed to
      // "My Style", lowercased to "my style", and its spaces become underscores, giving the class
      // "ms-my_style". Only spaces are replaced; every other character passes through unchanged.
      String styleName = "ms-"+pyName.trim().toLowerCase().replace(' ','_');
      // useOverlay is later tested with equals, so only exactly "true" selects the shared overlay.
      // rowBanding is tested ignoring case, so "TRUE" still turns banding on but would not turn
      // the overlay on.
      String useOverlay = itemsPg.getString(".pyUseOverlay");
      String rowBanding = itemsPg.getString(".pyRowBanding");
      
      String msOverlaySelector;
      // The Standard check uses the raw pyName and is case-sensitive, so " Standard" with a
      // leading space counts as a custom name and gets the class ms-standard. Example: for "My
      // Style" the item selector becomes ".pz-po-c.lookupPO.popover_multiselect-list.ms-my_style
      // #msresults-list > ul .ms-item". For Standard the class part is dropped, so the rules apply
      // to every lookup popover.
      if(!"Standard".equals(pyName))
      {
        msOverlaySelector = ".pz-po-c.lookupPO.popover_multiselect-list."+styleName+" #msresults-list > ul .ms-item";
      }
      else
      {
        msOverlaySelector = ".pz-po-c.lookupPO #msresults-list > ul .ms-item";
      }
      
      String msOverlayMain;
      // The popover container selector is split the same way, so the container rule and the item
      // rules are always scoped alike.
      if(!"Standard".equals(pyName))
      {
        msOverlayMain = ".pz-po-c.lookupPO.popover_multiselect-list."+styleName+".MultiSelect";
      }
      else
      {
        msOverlayMain = ".pz-po-c.lookupPO.MultiSelect";
      }
      
      ClipboardPage itemsBgOverlay = null;
      ClipboardPage itemsBorderOverlay = null;    
      
      // This lookup runs on every call, even when the format does not ask for the overlay, so
      // skinPage must carry the element that getStandardOverlay reads.
      ClipboardPage overlayPg = getStandardOverlay(skinPage);
      
      // Both conditions are needed. If the format asks for the overlay but the skin has no
      // Standard format, the Items page's own Overlay background and border are used instead.
      if("true".equals(useOverlay) && overlayPg!=null)
      {
          // Only the Standard overlay's Body Default background and border are taken; its text
          // settings play no part here.
          itemsBgOverlay = overlayPg.getPage(".pyStyles(Body).pyBackground(Default)");
          itemsBorderOverlay = overlayPg.getPage(".pyStyles(Body).pyBorder(Default)");
      }
      else
      {
          // This branch also covers a missing Standard format, so these two Items entries are the
          // fallback for the container look.
          itemsBgOverlay = itemsPg.getPage(".pyBackground(Overlay)");
          itemsBorderOverlay = itemsPg.getPage(".pyBorder(Overlay)");
      }
      
      //body        
        ClipboardPage bodyText = bodyPg.getPage(".pyText(Default)");
        ClipboardPage bodyBg = bodyPg.getPage(".pyBackground(Default)");
        ClipboardPage bodyBord = bodyPg.getPage(".pyBorder(Default)");
        
        // Each path is the property prefix plus the same suffix used to read the matching
        // sub-page. Example: a prefix P gives P.pyStyles(Body).pyText(Default). The path and its
        // page always travel together into pzGetCSS.
        String bodyTextProp = property+".pyStyles(Body).pyText(Default)";
        String bodyBgProp = property+".pyStyles(Body).pyBackground(Default)";
        String bodyBordProp = property+".pyStyles(Body).pyBorder(Default)"; 
        
        // Row, RowFocus and RowHover pages feed, respectively, the plain, active-row and hover
        // rules written near the end.
        ClipboardPage itemsBgRow = itemsPg.getPage(".pyBackground(Row)");
        ClipboardPage itemsBgRowFocus = itemsPg.getPage(".pyBackground(RowFocus)");
        ClipboardPage itemsBgRowHover = itemsPg.getPage(".pyBackground(RowHover)");
        
        ClipboardPage itemsBorderRow = itemsPg.getPage(".pyBorder(Row)");
        ClipboardPage itemsBorderRowFocus = itemsPg.getPage(".pyBorder(RowFocus)");
        ClipboardPage itemsBorderRowHover = itemsPg.getPage(".pyBorder(RowHover)");

        // Secondary pages style the second text line of an item. The match pages style the matched
        // part nested inside each text line.
        ClipboardPage itemsTextSecondary = itemsPg.getPage(".pyText(Secondary)");
        ClipboardPage itemsTextMatch = itemsPg.getPage(".pyText(match)");
        ClipboardPage secondaryTextMatch = itemsPg.getPage(".pyText(SecondaryMatch)");

        ClipboardPage itemsTextRow = itemsPg.getPage(".pyText(Row)");
        ClipboardPage itemsTextRowFocus = itemsPg.getPage(".pyText(RowFocus)");
        ClipboardPage itemsTextRowHover = itemsPg.getPage(".pyText(RowHover)");
        ClipboardPage secondaryTextRowFocus = itemsPg.getPage(".pyText(SecondaryFocus)");
        ClipboardPage secondaryTextRowHover = itemsPg.getPage(".pyText(SecondaryHover)");   
        
        // The even/odd pages are fetched whether or not banding is on, but they reach pzGetCSS
        // only inside the rowBanding branch.
        ClipboardPage itemsBgEven = itemsPg.getPage(".pyBackground(even)");
        ClipboardPage itemsBgOdd = itemsPg.getPage(".pyBackground(odd)");
        
        ClipboardPage itemsBorderEven = itemsPg.getPage(".pyBorder(even)");
        ClipboardPage itemsBorderOdd = itemsPg.getPage(".pyBorder(odd)");
        
        ClipboardPage itemsTextSecondaryOdd = itemsPg.getPage(".pyText(SecondaryOdd)");
        ClipboardPage itemsTextEven = itemsPg.getPage(".pyText(even)");
        ClipboardPage itemsTextSecondaryEven = itemsPg.getPage(".pyText(SecondaryEven)");
        ClipboardPage itemsTextOdd = itemsPg.getPage(".pyText(odd)");
        
        
         //token        
        ClipboardPage tokenText = tokenPg.getPage(".pyText(Default)");
        // Token border and background go on the token rule. Token text and padding go on the
        // token-content rule.
        ClipboardPage tokenBg = tokenPg.getPage(".pyBackground(Default)");
        ClipboardPage tokenBorder = tokenPg.getPage(".pyBorder(Default)");
        ClipboardPage tokenPadding = tokenPg.getPage(".pyPadding(Default)");
        
        String tokenTextProp = property+".pyStyles(Token).pyText(Default)";
        String tokenBgProp = property+".pyStyles(Token).pyBackground(Default)";
        String tokenBordProp = property+".pyStyles(Token).pyBorder(Default)";
        
        // Read from the token border page rather than from tokenPg, and without the leading dot
        // that the other reads use.
        String isRoundedCorner = tokenBorder.getString("pyRoundedCorner");
        
        String tokenPaddingProp = property+".pyStyles(Token).pyPadding(Default)";
        // Height and width are doubles concatenated straight into the CSS text. Example: a height
        // of 24 with unit px is written as 24.0px. pyMinHeightUnit is the unit paired with
        // pyHeight.
        String heightUnit = tokenPg.getString(".pyMinHeightUnit");
        double height = tokenPg.getDouble(".pyHeight");
         
        double minWidth = tokenPg.getDouble(".pyMinWidth");
        String minWidthUnit = tokenPg.getString(".pyMinWidthUnit");
        String widthType = tokenPg.getString(".pyWidthType");
        
        //items
        
        String itemsBgRowProp = property+".pyStyles(Items).pyBackground(Row)";
        // The Overlay paths always name the Items entries, even when the pages passed with them
        // come from the Standard overlay.
        String itemsBgRowFocusProp = property+".pyStyles(Items).pyBackground(RowFocus)";
        String itemsBgRowHoverProp = property+".pyStyles(Items).pyBackground(RowHover)";
        String itemsBgOverlayProp = property+".pyStyles(Items).pyBackground(Overlay)";

        String itemsBorderRowProp = property+".pyStyles(Items).pyBorder(Row)";
        String itemsBorderRowFocusProp = property+".pyStyles(Items).pyBorder(RowFocus)";
        String itemsBorderRowHoverProp = property+".pyStyles(Items).pyBorder(RowHover)";
        String itemsBorderOverlayProp = property+".pyStyles(Items).pyBorder(Overlay)";

        String itemsTextSecondaryProp = property+".pyStyles(Items).pyText(Secondary)";
        String itemsTextMatchProp = property+".pyStyles(Items).pyText(match)";
        String secondaryTextMatchProp = property+".pyStyles(Items).pyText(SecondaryMatch)";

        String itemsTextRowProp = property+".pyStyles(Items).pyText(Row)";
        String itemsTextRowFocusProp = property+".pyStyles(Items).pyText(RowFocus)";
        String itemsTextRowHoverProp = property+".pyStyles(Items).pyText(RowHover)";
        String secondaryTextRowFocusProp = property+".pyStyles(Items).pyText(SecondaryFocus)";
        String secondaryTextRowHoverProp = property+".pyStyles(Items).pyText(SecondaryHover)"; 
        
        // The banded paths stay empty unless banding is on. They are only passed to pzGetCSS
        // inside the later rowBanding branch, where they have been set.
        String itemsBgEvenProp = "";
        String itemsBgOddProp = "";
        String itemsBorderEvenProp = "";
        String itemsBorderOddProp = ""; 
        String itemsTextSecondaryOddProp = ""; 
        String itemsTextEvenProp = ""; 
        String itemsTextSecondaryEvenProp = ""; 
        String itemsTextOddProp = "";
        
        // Uses the same case-insensitive test as the second banding check below, so the paths are
        // set exactly when the banded rules are emitted.
        if("true".equalsIgnoreCase(rowBanding))
        {
            itemsBgEvenProp = property+".pyStyles(Items).pyBackground(even)";
            itemsBgOddProp = property+".pyStyles(Items).pyBackground(odd)";
            itemsBorderEvenProp = property+".pyStyles(Items).pyBorder(even)";
            itemsBorderOddProp = property+".pyStyles(Items).pyBorder(odd)";
            itemsTextSecondaryOddProp = property+".pyStyles(Items).pyText(SecondaryOdd)";
            itemsTextEvenProp = property+".pyStyles(Items).pyText(even)";
            itemsTextSecondaryEvenProp = property+".pyStyles(Items).pyText(SecondaryEven)";
            itemsTextOddProp = property+".pyStyles(Items).pyText(odd)";
        }
        
        tempCssDoc.append("\n/*----------------Multiselect-" + styleName +
                          "----------------*/\n");
        
        
        tempCssDoc.append("\n .container-multiselect."+styleName+"{");
            // Container rule: the body background, its custom attributes and the body border come
            // from pzGetCSS, and then line-height:normal is fixed. Every call receives tempCssDoc,
            // so what it emits falls between this rule's braces.
            CSSGen.pzGetCSS(tempCssDoc,skinPage, isRTL, cssCache, bodyBgProp, "pzGetCSSBackground", "", bodyBg);
            CSSGen.pzGetCSS(tempCssDoc,skinPage, isRTL, cssCache, bodyBgProp, "pzGetCSSCustomAttributes", "", bodyBg);        
            CSSGen.pzGetCSS(tempCssDoc, skinPage, isRTL, cssCache, bodyBordProp, "pzGetCSSBorder", "", bodyBord);
            tempCssDoc.append("\n\tline-height:normal;");
        tempCssDoc.append("\n}");       

        tempCssDoc.append("\n .container-multiselect."+styleName+">.multiselect-list{");            
            // The child combinator in this rule's selector limits the body text settings to the
            // list directly inside the container.
            CSSGen.pzGetCSS(tempCssDoc, skinPage, isRTL, cssCache, bodyTextProp, "pzGetCSSFontFamily", "", bodyText);
            CSSGen.pzGetCSS(tempCssDoc, skinPage, isRTL, cssCache, bodyTextProp, "pzGetCSSFontSize", "", bodyText);
            CSSGen.pzGetCSS(tempCssDoc, skinPage, isRTL, cssCache, bodyTextProp, "pzGetCSSCustomAttributes", "", bodyText);  
            CSSGen.pzGetCSS(tempCssDoc, skinPage, isRTL, cssCache, bodyTextProp, "pzGetCSSFontColor", "", bodyText);
            CSSGen.pzGetCSS(tempCssDoc, skinPage, isRTL, cssCache, bodyTextProp, "pzGetCSSFontWeight", "", bodyText);
            CSSGen.pzGetCSS(tempCssDoc, skinPage, isRTL, cssCache, bodyTextProp, "pzGetCSSTextDecoration", "", bodyText);
            CSSGen.pzGetCSS(tempCssDoc, skinPage, isRTL, cssCache, bodyTextProp, "pzGetCSSTextTransform", "", bodyText);
        tempCssDoc.append("\n}");  


        //css for token
        tempCssDoc.append("\n." + styleName +" .token{");
           // When widthType is exactly "match", the configured minimum width is used both for the
           // token's min-width and, below, for the token content's width. Example: 80 with unit px
           // gives min-width:80.0px. Any other value gives min-width:0px and a content width of
           // auto.
           if("match".equals(widthType)){
               tempCssDoc.append("\n\tmin-width:" + minWidth + minWidthUnit + ";");
            }
            else{
               tempCssDoc.append("\n\tmin-width:0px;");
            }
           // Only the exact string "false" forces square corners. Any other value sends the corner
           // settings through pzGetCSSCorner.
           if("false".equals(isRoundedCorner))
           {
               tempCssDoc.append("\n\tborder-radius:0px;");
           }
           else
           {
               CSSGen.pzGetCSS(tempCssDoc, skinPage, isRTL, cssCache, tokenBordProp, "pzGetCSSCorner", "", tokenBorder);
           }           
           // Height is written on every call, whatever the width type.
           tempCssDoc.append("\n\theight:" + height + heightUnit + ";");          
           // The border and background settings follow the corner and height lines inside the same
           // token rule.
           CSSGen.pzGetCSS(tempCssDoc, skinPage, isRTL, cssCache, tokenBordProp, "pzGetCSSBorder", "", tokenBorder);
           CSSGen.pzGetCSS(tempCssDoc, skinPage, isRTL, cssCache, tokenBgProp, "pzGetCSSBackground", "", tokenBg);
          CSSGen.pzGetCSS(tempCssDoc, skinPage,isRTL, cssCache, tokenBgProp, "pzGetCSSCustomAttributes", "", tokenBg);
        tempCssDoc.append("\n}");
         // align-self only takes effect when the token is a flex or grid container. The 7px side
         // margin is fixed and not read from the skin.
         tempCssDoc.append("\n." + styleName +" .token-content{");
           if("match".equals(widthType)){
               // Mirrors the min-width choice above, so in match mode the content width and the
               // token minimum use the same number and unit.
               tempCssDoc.append("\n\twidth:" + minWidth + minWidthUnit + ";");
           }
           else{
               tempCssDoc.append("\n\twidth:auto;");
           }
           tempCssDoc.append("\n\talign-self:center;");
           tempCssDoc.append("\n\tmargin:0 7px;");
           CSSGen.pzGetCSS(tempCssDoc, skinPage, isRTL, cssCache, tokenTextProp, "pzGetCSSFontFamily", "", tokenText);
            CSSGen.pzGetCSS(tempCssDoc, skinPage, isRTL, cssCache, tokenTextProp, "pzGetCSSFontSize", "", tokenText);
            CSSGen.pzGetCSS(tempCssDoc, skinPage,isRTL, cssCache, tokenTextProp, "pzGetCSSCustomAttributes", "", tokenText);  
            CSSGen.pzGetCSS(tempCssDoc, skinPage,isRTL, cssCache, tokenTextProp, "pzGetCSSFontColor", "", tokenText);
            CSSGen.pzGetCSS(tempCssDoc, skinPage,isRTL, cssCache, tokenTextProp, "pzGetCSSFontWeight", "", tokenText);
            CSSGen.pzGetCSS(tempCssDoc, skinPage,isRTL, cssCache, tokenTextProp, "pzGetCSSTextDecoration", "", tokenText);
            CSSGen.pzGetCSS(tempCssDoc, skinPage,isRTL, cssCache, tokenTextProp, "pzGetCSSTextTransform", "", tokenText);
            // Token padding is emitted in the content rule, not on the token itself.
            CSSGen.pzGetCSS(tempCssDoc, skinPage,isRTL, cssCache, tokenPaddingProp, "pzGetCSSPadding", "", tokenPadding);        
        tempCssDoc.append("\n}");

        //items
        
        
        
        //generate styles
        tempCssDoc.append(msOverlaySelector).append(" > .ms-primary-option {");
        // From here on, each rule's selector is appended straight after the previous closing brace
        // with no newline, which CSS ignores. These rules style the primary and secondary text of
        // every item row in the popover list.
        CSSGen.pzGetCSS(tempCssDoc, skinPage,isRTL, cssCache, itemsTextRowProp, "pzGetCSSFontFamily", "", itemsTextRow);
            CSSGen.pzGetCSS(tempCssDoc, skinPage,isRTL, cssCache, itemsTextRowProp, "pzGetCSSFontSize", "", itemsTextRow);
            CSSGen.pzGetCSS(tempCssDoc, skinPage,isRTL, cssCache, itemsTextRowProp, "pzGetCSSCustomAttributes", "", itemsTextRow);  
            CSSGen.pzGetCSS(tempCssDoc, skinPage,isRTL, cssCache, itemsTextRowProp, "pzGetCSSFontColor", "", itemsTextRow);
            CSSGen.pzGetCSS(tempCssDoc, skinPage,isRTL, cssCache, itemsTextRowProp, "pzGetCSSFontWeight", "", itemsTextRow);
            CSSGen.pzGetCSS(tempCssDoc, skinPage,isRTL, cssCache, itemsTextRowProp, "pzGetCSSTextDecoration", "", itemsTextRow);
            CSSGen.pzGetCSS(tempCssDoc, skinPage,isRTL, cssCache, itemsTextRowProp, "pzGetCSSTextTransform", "", itemsTextRow);
        tempCssDoc.append("\n}");
        
        // Secondary option text uses the Secondary page. Its focus, hover and banded variants
        // follow further down.
        tempCssDoc.append(msOverlaySelector).append(" > .ms-secondary-option {");
        CSSGen.pzGetCSS(tempCssDoc, skinPage,isRTL, cssCache, itemsTextSecondaryProp, "pzGetCSSFontFamily", "", itemsTextSecondary);
            CSSGen.pzGetCSS(tempCssDoc, skinPage,isRTL, cssCache, itemsTextSecondaryProp, "pzGetCSSFontSize", "", itemsTextSecondary);
            CSSGen.pzGetCSS(tempCssDoc, skinPage,isRTL, cssCache, itemsTextSecondaryProp, "pzGetCSSCustomAttributes", "", itemsTextSecondary);  
            CSSGen.pzGetCSS(tempCssDoc, skinPage,isRTL, cssCache, itemsTextSecondaryProp, "pzGetCSSFontColor", "", itemsTextSecondary);
            CSSGen.pzGetCSS(tempCssDoc, skinPage,isRTL, cssCache, itemsTextSecondaryProp, "pzGetCSSFontWeight", "", itemsTextSecondary);
            CSSGen.pzGetCSS(tempCssDoc, skinPage,isRTL, cssCache, itemsTextSecondaryProp, "pzGetCSSTextDecoration", "", itemsTextSecondary);
            CSSGen.pzGetCSS(tempCssDoc, skinPage,isRTL, cssCache, itemsTextSecondaryProp, "pzGetCSSTextTransform", "", itemsTextSecondary);
        tempCssDoc.append("\n}");
        
        // The .match element sits inside the option text, so these settings override what it would
        // otherwise inherit from the row text rules above.
        tempCssDoc.append(msOverlaySelector).append(" .ms-primary-option>.match {");
        CSSGen.pzGetCSS(tempCssDoc, skinPage,isRTL, cssCache, itemsTextMatchProp, "pzGetCSSFontFamily", "", itemsTextMatch);
            CSSGen.pzGetCSS(tempCssDoc, skinPage,isRTL, cssCache, itemsTextMatchProp, "pzGetCSSFontSize", "", itemsTextMatch);
            CSSGen.pzGetCSS(tempCssDoc, skinPage,isRTL, cssCache, itemsTextMatchProp, "pzGetCSSCustomAttributes", "", itemsTextMatch);  
            CSSGen.pzGetCSS(tempCssDoc, skinPage,isRTL, cssCache, itemsTextMatchProp, "pzGetCSSFontColor", "", itemsTextMatch);
            CSSGen.pzGetCSS(tempCssDoc, skinPage,isRTL, cssCache, itemsTextMatchProp, "pzGetCSSFontWeight", "", itemsTextMatch);
            CSSGen.pzGetCSS(tempCssDoc, skinPage,isRTL, cssCache, itemsTextMatchProp, "pzGetCSSTextDecoration", "", itemsTextMatch);
            CSSGen.pzGetCSS(tempCssDoc, skinPage,isRTL, cssCache, itemsTextMatchProp, "pzGetCSSTextTransform", "", itemsTextMatch);
        tempCssDoc.append("\n}");
        
        // This is the secondary-line counterpart, taking its settings from the SecondaryMatch
        // page.
        tempCssDoc.append(msOverlaySelector).append(" .ms-secondary-option>.match {");
        CSSGen.pzGetCSS(tempCssDoc, skinPage,isRTL, cssCache, secondaryTextMatchProp, "pzGetCSSFontFamily", "", secondaryTextMatch);
            CSSGen.pzGetCSS(tempCssDoc, skinPage,isRTL, cssCache, secondaryTextMatchProp, "pzGetCSSFontSize", "", secondaryTextMatch);
            CSSGen.pzGetCSS(tempCssDoc, skinPage,isRTL, cssCache, secondaryTextMatchProp, "pzGetCSSCustomAttributes", "", secondaryTextMatch);  
            CSSGen.pzGetCSS(tempCssDoc, skinPage,isRTL, cssCache, secondaryTextMatchProp, "pzGetCSSFontColor", "", secondaryTextMatch);
            CSSGen.pzGetCSS(tempCssDoc, skinPage,isRTL, cssCache, secondaryTextMatchProp, "pzGetCSSFontWeight", "", secondaryTextMatch);
            CSSGen.pzGetCSS(tempCssDoc, skinPage,isRTL, cssCache, secondaryTextMatchProp, "pzGetCSSTextDecoration", "", secondaryTextMatch);
            CSSGen.pzGetCSS(tempCssDoc, skinPage,isRTL, cssCache, secondaryTextMatchProp, "pzGetCSSTextTransform", "", secondaryTextMatch);
        tempCssDoc.append("\n}");
        
        // Focus (active-row) and hover text rules carry an extra class or pseudo-class. They
        // therefore outrank the plain row text rules above even when written earlier. The added
        // :nth-child(n) matches every row and also lifts them above the banded text rules below.
        tempCssDoc.append(msOverlaySelector).append(".active-row:nth-child(n) > .ms-primary-option {");
        CSSGen.pzGetCSS(tempCssDoc, skinPage,isRTL, cssCache, itemsTextRowFocusProp, "pzGetCSSFontFamily", "", itemsTextRowFocus);
            CSSGen.pzGetCSS(tempCssDoc, skinPage,isRTL, cssCache, itemsTextRowFocusProp, "pzGetCSSFontSize", "", itemsTextRowFocus);
            CSSGen.pzGetCSS(tempCssDoc, skinPage,isRTL, cssCache, itemsTextRowFocusProp, "pzGetCSSCustomAttributes", "", itemsTextRowFocus);  
            CSSGen.pzGetCSS(tempCssDoc, skinPage,isRTL, cssCache, itemsTextRowFocusProp, "pzGetCSSFontColor", "", itemsTextRowFocus);
            CSSGen.pzGetCSS(tempCssDoc, skinPage,isRTL, cssCache, itemsTextRowFocusProp, "pzGetCSSFontWeight", "", itemsTextRowFocus);
            CSSGen.pzGetCSS(tempCssDoc, skinPage,isRTL, cssCache, itemsTextRowFocusProp, "pzGetCSSTextDecoration", "", itemsTextRowFocus);
            CSSGen.pzGetCSS(tempCssDoc, skinPage,isRTL, cssCache, itemsTextRowFocusProp, "pzGetCSSTextTransform", "", itemsTextRowFocus);
        tempCssDoc.append("\n}");
        
        // Secondary text of the active row uses the SecondaryFocus settings and gets the same
        // :nth-child(n) lift as the primary focus rule.
        tempCssDoc.append(msOverlaySelector).append(".active-row:nth-child(n) > .ms-secondary-option {");
        CSSGen.pzGetCSS(tempCssDoc, skinPage,isRTL, cssCache, secondaryTextRowFocusProp, "pzGetCSSFontFamily", "", secondaryTextRowFocus);
            CSSGen.pzGetCSS(tempCssDoc, skinPage,isRTL, cssCache, secondaryTextRowFocusProp, "pzGetCSSFontSize", "", secondaryTextRowFocus);
            CSSGen.pzGetCSS(tempCssDoc, skinPage,isRTL, cssCache, secondaryTextRowFocusProp, "pzGetCSSCustomAttributes", "", secondaryTextRowFocus);  
            CSSGen.pzGetCSS(tempCssDoc, skinPage,isRTL, cssCache, secondaryTextRowFocusProp, "pzGetCSSFontColor", "", secondaryTextRowFocus);
            CSSGen.pzGetCSS(tempCssDoc, skinPage,isRTL, cssCache, secondaryTextRowFocusProp, "pzGetCSSFontWeight", "", secondaryTextRowFocus);
            CSSGen.pzGetCSS(tempCssDoc, skinPage,isRTL, cssCache, secondaryTextRowFocusProp, "pzGetCSSTextDecoration", "", secondaryTextRowFocus);
            CSSGen.pzGetCSS(tempCssDoc, skinPage,isRTL, cssCache, secondaryTextRowFocusProp, "pzGetCSSTextTransform", "", secondaryTextRowFocus);
        tempCssDoc.append("\n}");
        
        // The hover rules have the same specificity as the focus rules and come after them. So
        // when a row is both active and hovered, the hover text wins wherever both set the same
        // property.
        tempCssDoc.append(msOverlaySelector).append(":hover:nth-child(n) > .ms-primary-option {");
        CSSGen.pzGetCSS(tempCssDoc, skinPage,isRTL, cssCache, itemsTextRowHoverProp, "pzGetCSSFontFamily", "", itemsTextRowHover);
            CSSGen.pzGetCSS(tempCssDoc, skinPage,isRTL, cssCache, itemsTextRowHoverProp, "pzGetCSSFontSize", "", itemsTextRowHover);
            CSSGen.pzGetCSS(tempCssDoc, skinPage,isRTL, cssCache, itemsTextRowHoverProp, "pzGetCSSCustomAttributes", "", itemsTextRowHover);  
            CSSGen.pzGetCSS(tempCssDoc, skinPage,isRTL, cssCache, itemsTextRowHoverProp, "pzGetCSSFontColor", "", itemsTextRowHover);
            CSSGen.pzGetCSS(tempCssDoc, skinPage,isRTL, cssCache, itemsTextRowHoverProp, "pzGetCSSFontWeight", "", itemsTextRowHover);
            CSSGen.pzGetCSS(tempCssDoc, skinPage,isRTL, cssCache, itemsTextRowHoverProp, "pzGetCSSTextDecoration", "", itemsTextRowHover);
            CSSGen.pzGetCSS(tempCssDoc, skinPage,isRTL, cssCache, itemsTextRowHoverProp, "pzGetCSSTextTransform", "", itemsTextRowHover);
        tempCssDoc.append("\n}");
        
        tempCssDoc.append(msOverlaySelector).append(":hover:nth-child(n) > .ms-secondary-option {");
        CSSGen.pzGetCSS(tempCssDoc, skinPage,isRTL, cssCache, secondaryTextRowHoverProp, "pzGetCSSFontFamily", "", secondaryTextRowHover);
            CSSGen.pzGetCSS(tempCssDoc, skinPage,isRTL, cssCache, secondaryTextRowHoverProp, "pzGetCSSFontSize", "", secondaryTextRowHover);
            CSSGen.pzGetCSS(tempCssDoc, skinPage,isRTL, cssCache, secondaryTextRowHoverProp, "pzGetCSSCustomAttributes", "", secondaryTextRowHover);  
            CSSGen.pzGetCSS(tempCssDoc, skinPage,isRTL, cssCache, secondaryTextRowHoverProp, "pzGetCSSFontColor", "", secondaryTextRowHover);
            CSSGen.pzGetCSS(tempCssDoc, skinPage,isRTL, cssCache, secondaryTextRowHoverProp, "pzGetCSSFontWeight", "", secondaryTextRowHover);
            CSSGen.pzGetCSS(tempCssDoc, skinPage,isRTL, cssCache, secondaryTextRowHoverProp, "pzGetCSSTextDecoration", "", secondaryTextRowHover);
            CSSGen.pzGetCSS(tempCssDoc, skinPage,isRTL, cssCache, secondaryTextRowHoverProp, "pzGetCSSTextTransform", "", secondaryTextRowHover);
        tempCssDoc.append("\n}");
        
        // Each :nth-child(odd) or (even) selector adds one pseudo-class to the plain selector.
        // Banded text and backgrounds therefore outrank the plain Row settings, but they lose to
        // the focus and hover text rules. Rows count from 1, so the first item uses the odd
        // settings.
        if("true".equalsIgnoreCase(rowBanding))
        {
            tempCssDoc.append(msOverlaySelector).append(":nth-child(odd) > .ms-primary-option {");            
                CSSGen.pzGetCSS(tempCssDoc, skinPage, isRTL, cssCache, itemsTextOddProp, "pzGetCSSFontFamily", "", itemsTextOdd);
                CSSGen.pzGetCSS(tempCssDoc, skinPage,isRTL, cssCache, itemsTextOddProp, "pzGetCSSFontSize", "", itemsTextOdd);
                CSSGen.pzGetCSS(tempCssDoc, skinPage, isRTL, cssCache, itemsTextOddProp, "pzGetCSSCustomAttributes", "", itemsTextOdd);  
                CSSGen.pzGetCSS(tempCssDoc, skinPage, isRTL, cssCache, itemsTextOddProp, "pzGetCSSFontColor", "", itemsTextOdd);
                CSSGen.pzGetCSS(tempCssDoc, skinPage, isRTL, cssCache, itemsTextOddProp, "pzGetCSSFontWeight", "", itemsTextOdd);
                CSSGen.pzGetCSS(tempCssDoc, skinPage, isRTL, cssCache, itemsTextOddProp, "pzGetCSSTextDecoration", "", itemsTextOdd);
                CSSGen.pzGetCSS(tempCssDoc, skinPage, isRTL, cssCache, itemsTextOddProp, "pzGetCSSTextTransform", "", itemsTextOdd);
            tempCssDoc.append("\n}");
            
            // Even rows take the even text page. If a property is set for only one parity, the
            // other parity keeps the plain Row value.
            tempCssDoc.append(msOverlaySelector).append(":nth-child(even) > .ms-primary-option {");
            
            CSSGen.pzGetCSS(tempCssDoc, skinPage, isRTL, cssCache, itemsTextEvenProp, "pzGetCSSFontFamily", "", itemsTextEven);
                CSSGen.pzGetCSS(tempCssDoc, skinPage,isRTL, cssCache, itemsTextEvenProp, "pzGetCSSFontSize", "", itemsTextEven);
                CSSGen.pzGetCSS(tempCssDoc, skinPage, isRTL, cssCache, itemsTextEvenProp, "pzGetCSSCustomAttributes", "", itemsTextEven);  
                CSSGen.pzGetCSS(tempCssDoc, skinPage, isRTL, cssCache, itemsTextEvenProp, "pzGetCSSFontColor", "", itemsTextEven);
                CSSGen.pzGetCSS(tempCssDoc, skinPage, isRTL, cssCache, itemsTextEvenProp, "pzGetCSSFontWeight", "", itemsTextEven);
                CSSGen.pzGetCSS(tempCssDoc, skinPage, isRTL, cssCache, itemsTextEvenProp, "pzGetCSSTextDecoration", "", itemsTextEven);
                CSSGen.pzGetCSS(tempCssDoc, skinPage, isRTL, cssCache, itemsTextEvenProp, "pzGetCSSTextTransform", "", itemsTextEven);
            tempCssDoc.append("\n}");
            
            // Secondary text is banded separately, with its own odd and even pages.
            tempCssDoc.append(msOverlaySelector).append(":nth-child(odd) > .ms-secondary-option {");
            
                CSSGen.pzGetCSS(tempCssDoc, skinPage, isRTL, cssCache, itemsTextSecondaryOddProp, "pzGetCSSFontFamily", "", itemsTextSecondaryOdd);
                CSSGen.pzGetCSS(tempCssDoc, skinPage,isRTL, cssCache, itemsTextSecondaryOddProp, "pzGetCSSFontSize", "", itemsTextSecondaryOdd);
                CSSGen.pzGetCSS(tempCssDoc, skinPage, isRTL, cssCache, itemsTextSecondaryOddProp, "pzGetCSSCustomAttributes", "", itemsTextSecondaryOdd);  
                CSSGen.pzGetCSS(tempCssDoc, skinPage, isRTL, cssCache, itemsTextSecondaryOddProp, "pzGetCSSFontColor", "", itemsTextSecondaryOdd);
                CSSGen.pzGetCSS(tempCssDoc, skinPage, isRTL, cssCache, itemsTextSecondaryOddProp, "pzGetCSSFontWeight", "", itemsTextSecondaryOdd);
                CSSGen.pzGetCSS(tempCssDoc, skinPage, isRTL, cssCache, itemsTextSecondaryOddProp, "pzGetCSSTextDecoration", "", itemsTextSecondaryOdd);
                CSSGen.pzGetCSS(tempCssDoc, skinPage, isRTL, cssCache, itemsTextSecondaryOddProp, "pzGetCSSTextTransform", "", itemsTextSecondaryOdd);
            tempCssDoc.append("\n}");
            
            tempCssDoc.append(msOverlaySelector).append(":nth-child(even) > .ms-secondary-option {");
            
                CSSGen.pzGetCSS(tempCssDoc, skinPage, isRTL, cssCache, itemsTextSecondaryEvenProp, "pzGetCSSFontFamily", "", itemsTextSecondaryEven);
                CSSGen.pzGetCSS(tempCssDoc, skinPage,isRTL, cssCache, itemsTextSecondaryEvenProp, "pzGetCSSFontSize", "", itemsTextSecondaryEven);
                CSSGen.pzGetCSS(tempCssDoc, skinPage, isRTL, cssCache, itemsTextSecondaryEvenProp, "pzGetCSSCustomAttributes", "", itemsTextSecondaryEven);  
                CSSGen.pzGetCSS(tempCssDoc, skinPage, isRTL, cssCache, itemsTextSecondaryEvenProp, "pzGetCSSFontColor", "", itemsTextSecondaryEven);
                CSSGen.pzGetCSS(tempCssDoc, skinPage, isRTL, cssCache, itemsTextSecondaryEvenProp, "pzGetCSSFontWeight", "", itemsTextSecondaryEven);
                CSSGen.pzGetCSS(tempCssDoc, skinPage, isRTL, cssCache, itemsTextSecondaryEvenProp, "pzGetCSSTextDecoration", "", itemsTextSecondaryEven);
                CSSGen.pzGetCSS(tempCssDoc, skinPage, isRTL, cssCache, itemsTextSecondaryEvenProp, "pzGetCSSTextTransform", "", itemsTextSecondaryEven);
            tempCssDoc.append("\n}");
            
            
            
            // Row border and background for banding: for each parity the border is emitted first,
            // then the background and its custom attributes.
            tempCssDoc.append(msOverlaySelector).append(":nth-child(odd) {");
            
            CSSGen.pzGetCSS(tempCssDoc, skinPage, isRTL, cssCache, itemsBorderOddProp, "pzGetCSSBorder", "", itemsBorderOdd);
            CSSGen.pzGetCSS(tempCssDoc, skinPage,isRTL, cssCache, itemsBgOddProp, "pzGetCSSBackground", "", itemsBgOdd);
            CSSGen.pzGetCSS(tempCssDoc, skinPage, isRTL, cssCache, itemsBgOddProp, "pzGetCSSCustomAttributes", "", itemsBgOdd);  
            tempCssDoc.append("\n}");
            
            // Even rows use the even border and background pages, which are paired with the even
            // paths set in the earlier banding branch.
            tempCssDoc.append(msOverlaySelector).append(":nth-child(even) {");
            
            CSSGen.pzGetCSS(tempCssDoc, skinPage, isRTL, cssCache, itemsBorderEvenProp, "pzGetCSSBorder", "", itemsBorderEven);
            CSSGen.pzGetCSS(tempCssDoc, skinPage,isRTL, cssCache, itemsBgEvenProp, "pzGetCSSBackground", "", itemsBgEven);
            CSSGen.pzGetCSS(tempCssDoc, skinPage, isRTL, cssCache, itemsBgEvenProp, "pzGetCSSCustomAttributes", "", itemsBgEven); 
            tempCssDoc.append("\n}");
            
            
        }
        
        tempCssDoc.append(msOverlaySelector).append(" {");
        // This plain row rule is written after the banded rules but still loses to them on
        // specificity. With banding off, it is the only source of row border and background.
        CSSGen.pzGetCSS(tempCssDoc, skinPage, isRTL, cssCache, itemsBorderRowProp, "pzGetCSSBorder", "", itemsBorderRow);
        CSSGen.pzGetCSS(tempCssDoc, skinPage,isRTL, cssCache, itemsBgRowProp, "pzGetCSSBackground", "", itemsBgRow);
        CSSGen.pzGetCSS(tempCssDoc, skinPage, isRTL, cssCache, itemsBgRowProp, "pzGetCSSCustomAttributes", "", itemsBgRow);     
        tempCssDoc.append("\n}");
        
        tempCssDoc.append(msOverlayMain).append(" {");
            // The container's border and background come from whichever overlay pages were chosen
            // near the top of execute.
            CSSGen.pzGetCSS(tempCssDoc, skinPage,isRTL, cssCache, itemsBorderOverlayProp, "pzGetCSSBorder", "", itemsBorderOverlay);
            CSSGen.pzGetCSS(tempCssDoc, skinPage,isRTL, cssCache, itemsBgOverlayProp, "pzGetCSSBackground", "", itemsBgOverlay);
            CSSGen.pzGetCSS(tempCssDoc, skinPage,isRTL, cssCache, itemsBgOverlayProp, "pzGetCSSCustomAttributes", "", itemsBgOverlay);
        tempCssDoc.append("\n}");
        
        // Resets the list's left margin inside the popover. The value is fixed text, not read from
        // the skin.
        tempCssDoc.append(msOverlayMain).append(" #msresults-list > ul { margin-left:0;");        
        tempCssDoc.append("\n}");
        
        tempCssDoc.append(msOverlaySelector).append(".active-row {");
            // The active-row and hover background rules match the banded :nth-child rules in
            // specificity and are written after them, so they win over banding. Moving them above
            // the banding block would let the band colours hide focus and hover.
            CSSGen.pzGetCSS(tempCssDoc, skinPage,isRTL, cssCache, itemsBorderRowFocusProp, "pzGetCSSBorder", "", itemsBorderRowFocus);
            CSSGen.pzGetCSS(tempCssDoc, skinPage, isRTL, cssCache, itemsBgRowFocusProp, "pzGetCSSBackground", "", itemsBgRowFocus);
           CSSGen.pzGetCSS(tempCssDoc, skinPage, isRTL, cssCache, itemsBgRowFocusProp, "pzGetCSSCustomAttributes", "", itemsBgRowFocus);
        tempCssDoc.append("\n}");
        
        tempCssDoc.append(msOverlaySelector).append(":hover {");
            // Hover is written last, so it wins over the active-row background when a row is both
            // active and hovered.
            CSSGen.pzGetCSS(tempCssDoc, skinPage, isRTL, cssCache, itemsBorderRowHoverProp, "pzGetCSSBorder", "", itemsBorderRowHover);
            CSSGen.pzGetCSS(tempCssDoc, skinPage, isRTL, cssCache, itemsBgRowHoverProp, "pzGetCSSBackground", "", itemsBgRowHover);
           CSSGen.pzGetCSS(tempCssDoc, skinPage, isRTL, cssCache, itemsBgRowHoverProp, "pzGetCSSCustomAttributes", "", itemsBgRowHover);
        tempCssDoc.append("\n}");
        

      // cssDoc receives the whole block in one append, after every rule has been built. If any
      // call above throws, nothing from this format reaches cssDoc.
      cssDoc.append(tempCssDoc);
    }
    
    /**
     * Looks for a format named exactly "Standard" under the element at index 35 of the skin's
     * .pyElements. The element's own formats are searched before its inherited ones, and null is
     * returned when neither list has one.
     */
    private static ClipboardPage getStandardOverlay(ClipboardPage skinPage)
    {
    
      ClipboardProperty overlayElement = skinPage.getProperty(".pyElements(35)");
      // The first matching entry is returned, so any later format with the same name is ignored.
      for(Iterator<ClipboardProperty> it = overlayElement.getProperty(".pyFormats").iterator(); it.hasNext();)
      {
          ClipboardPage p = it.next().getPageValue();
          // getStringIfPresent is used for the name. A format whose name is not exactly
          // "Standard", in that case, is passed over.
          if("Standard".equals(p.getStringIfPresent(".pyName")))
          {
            return p;
          }
      }
      
      //check inherited formats
      for(Iterator<ClipboardProperty> it = overlayElement.getProperty(".pyInheritedFormats").iterator(); it.hasNext();)
      {
          // This loop is reached only when no own format matched, so an own Standard format takes
          // precedence over an inherited one.
          ClipboardPage p = it.next().getPageValue();
          if("Standard".equals(p.getStringIfPresent(".pyName")))
          {
            return p;
          }
      }
      
      // execute treats null as no shared overlay and falls back to the Items page's Overlay
      // settings.
      return null;
        
    }
  }
