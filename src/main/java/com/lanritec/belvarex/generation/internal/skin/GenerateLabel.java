package com.lanritec.belvarex.generation.internal.skin;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

/**
 * Generate CSS for the Labels.
 */
public final class GenerateLabel extends SkinUtilities
{
  /** Source version identifier, registered with the module. */
  private final static String VERSION = ModuleVersion.register(
        "$Id: GenerateLabel.java 207693 2016-08-11 23:17:59Z builduser $");
  
  /**
   * Generate content for the Label page.
   * 
   * @param cssDoc
   *          The StringBuilder that style data will be appended to
   * @param skinPage
   *          The current skin page
   * @param isRTL
   *          Is this being done for right-to-left languages
   * @param cssCache
   *          A collection of temporary objects used to facilitate style generation
   * @param property
   *          The property corresponding to the page to generate.
   * @param localPage
   *          The current clipboard page
   */
  public static void execute( 
    StringBuilder cssDoc, 
    ClipboardPage skinPage, 
    boolean isRTL, 
    Map cssCache, 
    String property, 
    ClipboardPage localPage )
  {    
    // The Body layout group.
    ClipboardPage bodyPg = localPage.getPage( ".pyStyles(Body)" );
    // Both pages are dereferenced without null checks, so a label page must always contain the
    // Body and Required style groups.
    ClipboardPage bodyText = bodyPg.getPage( ".pyText(Default)" );
    // The name of the current label.
    String pyName = localPage.getString( "pyName" );
    
    // The Property path to the Text Label properties.
    String bodyTextProp = property + ".pyStyles(Body).pyText(Default)";
        
    // Required Fields
    ClipboardPage requiredFieldPg = localPage.getPage( ".pyStyles(Required)" );
    ClipboardPage requiredFieldText = requiredFieldPg.getPage( ".pyText(Default)" );
    // Required Fields - Background
    ClipboardPage requiredBgPg = requiredFieldPg.getPage( ".pyBackground(Default)" );
    // The Property paths to the Required layout group.
    String requiredBgProp = property + ".pyStyles(Required).pyBackground(Default)";
    String requiredFieldProp = property + ".pyStyles(Required).pyText(Default)";
    
    // Set when this call comes from media query processing; prevents endless recursion.
    boolean bDoNotUseMediaQuery = false;
    
    // The cache stores the string "true", not a Boolean, so the test compares strings. The null
    // check adds nothing, because equals already returns false for null.
    if ( cssCache.get( "doNotUseMediaQuery" ) != null && "true".equals( cssCache.get( "doNotUseMediaQuery" ) ) )
    {
      // A media query has called to process again with the same format but a different screen width.
      // Let the actual media query processing take over.
      bDoNotUseMediaQuery = true;
    }
        
    // Save the styles for the standard label in the cache for general use further down.
    if ( "Standard (label for field)".equals( pyName ) )
    {
      cssCache.put( "GeneralLabelsTextFieldPage", bodyText );
      cssCache.put( "GeneralLabelsTextFieldProp", bodyTextProp );
    }
    // A name that ends with "standard-label" is also treated as the general text label for
    // caching, but it still receives a non-empty styleId below.
    if ( "Standard (label)".equals( pyName ) || pyName.endsWith( "standard-label" ) )
    {
      cssCache.put( "GeneralLabelsTextLabelPage", bodyText );
      cssCache.put( "GeneralLabelsTextLabelProp", bodyTextProp );
    }
    
    // The cache entries for the two standard labels are written before this test, so later
    // generators can still read them when CSS generation is turned off for this class.
    if ( "false".equals( localPage.getParentPage().getString( "pyGenerationEnabled" ) ) )
    {
      // Exit if not generating CSS for this class.  This has to occur after the standard label styles have been
      // saved to cache.
      return;
    }
    
    String styleId = "";
    // Spaces are the only characters replaced, so any other character in pyName that is not valid
    // in a CSS class name goes into the selectors unchanged.
    if( !"Standard (label for field)".equals(pyName) && !"Standard (label)".equals(pyName) )
    {
      // This will be blank for the default label because we don't want to have any marker designating a named label for the default label
      styleId = pyName.replace(' ', '_') + "_";
      styleId = styleId.toLowerCase();
    }
    
    // Only do this once, when processing standard (label)
    if ( "Standard (label)".equals( pyName ) )
    {
      // TD elements: font family and custom attributes from the general page text style
      cssDoc.append( "\nTD" ).append( "{" );
      // Relies on an earlier generator having stored the general page text property and page under
      // these cache keys; this call does not check whether they are present.
      CSSGen.pzGetCSS( cssDoc, skinPage, isRTL, cssCache, (String) cssCache.get( "generalPageTextProp" ), "pzGetCSSFontFamily", "", (ClipboardPage) cssCache.get( "generalPageTextPage" ) );
      CSSGen.pzGetCSS( cssDoc, skinPage, isRTL, cssCache, (String) cssCache.get( "generalPageTextProp" ), "pzGetCSSCustomAttributes", "", (ClipboardPage) cssCache.get( "generalPageTextPage" ) );
      cssDoc.append( "\n}" );
      
      // LI elements: text styles from this label
      cssDoc.append( "\nLI" ).append( "{" );
      CSSGen.pzGetCSS( cssDoc, skinPage, isRTL, cssCache, bodyTextProp, "pzGetCSSFontColor", "", bodyText );
      CSSGen.pzGetCSS( cssDoc, skinPage, isRTL, cssCache, bodyTextProp, "pzGetCSSFontWeight", "", bodyText );
      CSSGen.pzGetCSS( cssDoc, skinPage, isRTL, cssCache, bodyTextProp, "pzGetCSSTextDecoration", "", bodyText );
      CSSGen.pzGetCSS( cssDoc, skinPage, isRTL, cssCache, bodyTextProp, "pzGetCSSTextTransform", "", bodyText );
      cssDoc.append( "\n}" );
    }
    
    // Label styles, for every label except the label for field.
    if ( !"Standard (label for field)".equals( pyName ) )
    {
      // Read Only Label
      // A new style rule to prevent borders from being applied by default
      cssDoc.append( "\n." + styleId + "dataLabelRead {\n\tborder: none;\n}" );
      // Transparent background by default
      cssDoc.append( "\n." + styleId + "dataLabelRead, ." + styleId + "dataLabelWrite, ." +
                                        styleId + "dataLabelStyle {\n\tbackground-color: transparent;\n}" );
      // Style everything but the background color
      cssDoc.append( "\n." + styleId + "dataLabelRead, ." + styleId + "dataLabelWrite, ." +
                                        styleId + "dataLabelStyle, ." + styleId + "dataLabelStyleTop, ." +
                                        styleId + "dataLabelTextAreaStyle, ." + styleId + "dataLabelLeftStyle {" );
      CSSGen.pzGetCSS( cssDoc, skinPage, isRTL, cssCache, bodyTextProp, "pzGetCSSFontFamily", "", bodyText );
      CSSGen.pzGetCSS( cssDoc, skinPage, isRTL, cssCache, bodyTextProp, "pzGetCSSFontSize", "", bodyText );
      CSSGen.pzGetCSS( cssDoc, skinPage, isRTL, cssCache, bodyTextProp, "pzGetCSSFontWeight", "", bodyText );
      CSSGen.pzGetCSS( cssDoc, skinPage, isRTL, cssCache, bodyTextProp, "pzGetCSSTextDecoration", "", bodyText );
      CSSGen.pzGetCSS( cssDoc, skinPage, isRTL, cssCache, bodyTextProp, "pzGetCSSTextTransform", "", bodyText );
      CSSGen.pzGetCSS( cssDoc, skinPage, isRTL, cssCache, bodyTextProp, "pzGetCSSFontAlign", "", bodyText );
      CSSGen.pzGetCSS( cssDoc, skinPage, isRTL, cssCache, bodyTextProp, "pzGetCSSCustomAttributes", "", bodyText );
      cssDoc.append( "\n}" );
      // Padding only for these
      cssDoc.append( "\n." + styleId + "dataLabelRead, ." + styleId + "dataLabelWrite, ." + styleId + "dataLabelStyle, ." +
                     styleId + "dataLabelStyleTop {" );
      cssDoc.append( "\n\tpadding: 0px 2px 0px 0px;" );
      CSSGen.pzGetCSS( cssDoc, skinPage, isRTL, cssCache, bodyTextProp, "pzGetCSSFontColor", "", bodyText );
      CSSGen.pzGetCSS( cssDoc, skinPage, isRTL, cssCache, bodyTextProp, "pzGetCSSCustomAttributes", "", bodyText );
      cssDoc.append( "\n}" );
      
      String pyJustify = bodyText.getString( ".pyJustify" );
      // Puts the required icon on the right with right padding unless the label text is justified
      // right.
      if( !"right".equals( pyJustify ) )
      {
        cssDoc.append( "\n." + styleId + "iconRequired{\n\tpadding-right:10px;"
                       + "\n\tpadding-left:0px;\n\tbackground-position:100% 50%;\n}" );
      }
    }    
    
    // Required Field Label marker
    cssDoc.append( "\n .flex.required>." + styleId + "dataLabelWrite:after,.flex.required>." + styleId + "dataLabelForWrite:after,.required>.content-inner>.field-caption." + styleId+ "dataLabelWrite:after,.required>.content-inner>.field-caption." + styleId+ "dataLabelForWrite:after{");
    // Styles for Required fields
    CSSGen.pzGetCSS( cssDoc, skinPage, isRTL, cssCache, requiredFieldProp, "pzGetCSSFontFamily", "", requiredFieldText );
    CSSGen.pzGetCSS( cssDoc, skinPage, isRTL, cssCache, requiredFieldProp, "pzGetCSSFontSize", "", requiredFieldText );
    CSSGen.pzGetCSS( cssDoc, skinPage, isRTL, cssCache, requiredFieldProp, "pzGetCSSFontWeight", "", requiredFieldText );
    CSSGen.pzGetCSS( cssDoc, skinPage, isRTL, cssCache, requiredFieldProp, "pzGetCSSTextDecoration", "", requiredFieldText );
    CSSGen.pzGetCSS( cssDoc, skinPage, isRTL, cssCache, requiredFieldProp, "pzGetCSSTextTransform", "", requiredFieldText );
    CSSGen.pzGetCSS( cssDoc, skinPage, isRTL, cssCache, requiredFieldProp, "pzGetCSSFontAlign", "", requiredFieldText );
    CSSGen.pzGetCSS( cssDoc, skinPage, isRTL, cssCache, requiredFieldProp, "pzGetCSSFontColor", "", requiredFieldText );
    CSSGen.pzGetCSS( cssDoc, skinPage, isRTL, cssCache, requiredBgProp, "pzGetCSSBackground","", requiredBgPg );
    CSSGen.pzGetCSS( cssDoc, skinPage, isRTL, cssCache, requiredFieldProp, "pzGetCSSCustomAttributes", "", requiredFieldText );
    cssDoc.append( "\n}" );

    // Label for field styles
    if( !"Standard (label)".equals(pyName) )
    {
      cssDoc.append( "\n." + styleId + "dataLabelForRead {\n\tborder: none;\n}" );
      cssDoc.append( "\n." + styleId + "dataLabelForRead, ." + styleId + "dataLabelForWrite, ." + styleId + "dataLabelForStyle {\n\tbackground-color: transparent;\n}" );
      cssDoc.append( "\n." + styleId + "dataLabelForRead, ." + styleId + "dataLabelForWrite, ." + styleId + "dataLabelForStyle, ." + styleId + 
                     "dataLabelForStyleTop, ." + styleId + "dataLabelForTextAreaStyle, ." + styleId + "dataLabelForLeftStyle{" );
      CSSGen.pzGetCSS( cssDoc, skinPage, isRTL, cssCache, bodyTextProp, "pzGetCSSFontFamily", "", bodyText );
      CSSGen.pzGetCSS( cssDoc, skinPage, isRTL, cssCache, bodyTextProp, "pzGetCSSFontSize", "", bodyText );
      CSSGen.pzGetCSS( cssDoc, skinPage, isRTL, cssCache, bodyTextProp, "pzGetCSSFontWeight", "", bodyText );
      CSSGen.pzGetCSS( cssDoc, skinPage, isRTL, cssCache, bodyTextProp, "pzGetCSSTextDecoration", "", bodyText );
      CSSGen.pzGetCSS( cssDoc, skinPage, isRTL, cssCache, bodyTextProp, "pzGetCSSTextTransform", "", bodyText );
      CSSGen.pzGetCSS( cssDoc, skinPage, isRTL, cssCache, bodyTextProp, "pzGetCSSFontAlign", "", bodyText );
      CSSGen.pzGetCSS( cssDoc, skinPage, isRTL, cssCache, bodyTextProp, "pzGetCSSCustomAttributes", "", bodyText );
      cssDoc.append( "\n}" );
      // Padding only for these
      cssDoc.append( "\n." + styleId + "dataLabelForRead, ." + styleId + "dataLabelForWrite, ." + styleId + "dataLabelForStyle, ." + styleId + "dataLabelForStyleTop{" );
      cssDoc.append( "\n\tpadding: 0px 2px 0px 0px;" );
      CSSGen.pzGetCSS( cssDoc, skinPage, isRTL, cssCache, bodyTextProp, "pzGetCSSFontColor", "", bodyText );
      CSSGen.pzGetCSS( cssDoc, skinPage, isRTL, cssCache, bodyTextProp, "pzGetCSSCustomAttributes", "", bodyText );
      cssDoc.append( "\n}" );
    }
    
    // Shared rules such as the action area and the status colours are written only once, while the
    // standard label is processed, so they do not repeat for each named label.
    if ( "Standard (label)".equals( pyName ) )
    {
      // Specific Label styles
      cssDoc.append( "\n.dataLabelStyleTop, .dataLabelForStyleTop, .dataLabelLeftStyle, .dataLabelForLeftStyle {\n\tvertical-align: top;\n}" );
      
      // *****************************
      // *   Action Area Title       *
      // *****************************
      cssDoc.append( "\n\n/* special styles for Action area */" );
      cssDoc.append( "\n.dataActionTitle {\n\tpadding:0px;" );
      CSSGen.pzGetCSS( cssDoc, skinPage, isRTL, cssCache, bodyTextProp, "pzGetCSSFontFamily", "", bodyText );
      CSSGen.pzGetCSS( cssDoc, skinPage, isRTL, cssCache, bodyTextProp, "pzGetCSSFontSize", "", bodyText );
      CSSGen.pzGetCSS( cssDoc, skinPage, isRTL, cssCache, bodyTextProp, "pzGetCSSFontColor", "", bodyText );
      CSSGen.pzGetCSS( cssDoc, skinPage, isRTL, cssCache, bodyTextProp, "pzGetCSSCustomAttributes", "", bodyText );
      cssDoc.append( "\n}" );
      
      // *****************************
      // *   Action Area Content     *
      // *****************************
      
      cssDoc.append( "\n.dataLabelActionTextArea{\n\tpadding:0px;\n\tvertical-align: top;" );
      CSSGen.pzGetCSS( cssDoc, skinPage, isRTL, cssCache, bodyTextProp, "pzGetCSSFontFamily", "", bodyText );
      CSSGen.pzGetCSS( cssDoc, skinPage, isRTL, cssCache, bodyTextProp, "pzGetCSSFontSize", "", bodyText );
      CSSGen.pzGetCSS( cssDoc, skinPage, isRTL, cssCache, bodyTextProp, "pzGetCSSFontColor", "", bodyText );
      CSSGen.pzGetCSS( cssDoc, skinPage, isRTL, cssCache, bodyTextProp, "pzGetCSSFontAlign", "", bodyText );
      CSSGen.pzGetCSS( cssDoc, skinPage, isRTL, cssCache, bodyTextProp, "pzGetCSSCustomAttributes", "", bodyText );
      cssDoc.append( "\n}" );
      
      cssDoc.append( "\n.dataActionContent {\n\tpadding-left:10px;\n}" );
      
      // *****************************
      // *   Action Status Display   *
      // *****************************
      cssDoc.append( "\n.statusNew, .statusOpen, .statusPending, .statusResolved, .statusNewExpanded, .statusOpenExpanded, .statusPendingExpanded, .statusResolvedExpanded {" );
      CSSGen.pzGetCSS( cssDoc, skinPage, isRTL, cssCache, bodyTextProp, "pzGetCSSFontSize", "", bodyText );
      cssDoc.append( "\n\tfont-family: Verdana, Arial, sans-serif;\n\tfont-weight: bold;\n\tbackground-color: transparent;\n\twidth: auto;\n}" );
      cssDoc.append( "\n.statusNew, .statusNewExpanded {\n\tcolor: dodgerblue;\n}" );
      cssDoc.append( "\n.statusOpen, .statusOpenExpanded {\n\tcolor: green;\n}" );
      cssDoc.append( "\n.statusPending, .statusPendingExpanded {\n\tcolor: goldenrod;\n}" );
      cssDoc.append( "\n.statusResolved, .statusResolvedExpanded {\n\tcolor: gray;\n}" );
    }    
    
    // new declarative media functionality for dynamic layout fields
    if ( !bDoNotUseMediaQuery && ( localPage.getIfPresent( "pyIsMediaEnabled" ) != null ) && "true".equals( localPage.getString( "pyIsMediaEnabled" ) ) )
    {
      // Marks the cache so the recursive execute call below skips its own media-query block;
      // without it each breakpoint format would expand its own breakpoints again without end. The
      // flag is removed once the loop finishes.
      cssCache.put( "doNotUseMediaQuery", "true" );
      Iterator<ClipboardProperty> pymedias = localPage.getProperty( ".pyMedia" ).iterator();
      
      // A single, sized, reusable buffer for the breakpoint content.
      StringBuilder csscontent = new StringBuilder( 512 );
      while ( pymedias.hasNext() )
      {
        ClipboardPage mediaPage = pymedias.next().getPageValue();    
        
        // Only if this breakpoint is enabled and is visible will we process this for label-related display
        if ( "true".equals( mediaPage.getString( "pyIsEnabled" ) ) && "true".equals( mediaPage.getString( "pyIsVisibleAtBreakpoint" ) ) && !"".equals( mediaPage.getString( "pyFormat" ) ) )
        {
          // Clears the shared buffer so each enabled breakpoint sends only its own content. The
          // hide branch below clears it as well.
          csscontent.setLength( 0 );        
          
          // Process the CSS for the format dictated by the media format defn
          String transformFormatName = mediaPage.getString( "pyFormat" ).trim();  
          // The named format is looked up on the parent page; if the lookup finds nothing, the
          // getReference call below fails.
          ClipboardPage transformFormatPage = getFormatByName( localPage.getParentPage(), transformFormatName );
          
          csscontent.append( "\n/* Breakpoint for dynamic layout format '" + pyName + "' to display as '" + transformFormatName + "' */" );
          // Make some temporary switches to process the CSS
          String formatRef = transformFormatPage.getReference();
          // Keeps the reference from its first '.' onward so it matches the relative property
          // paths the generator builds. If the reference had no '.', indexOf would return -1 and
          // substring would throw.
          formatRef = formatRef.substring( formatRef.indexOf( "." ), formatRef.length() );
          // The format page is given the current label's name for the duration of the recursive
          // call, so its selectors carry this label's styleId prefix. The original name is put
          // back afterwards because the page belongs to the skin and is used by other generators.
          transformFormatPage.putString( "pyName", pyName );
          // Finally, process the style for this format
          execute( csscontent, skinPage, isRTL, cssCache, formatRef, transformFormatPage );
          // Switch back
          transformFormatPage.putString( "pyName", transformFormatName );
                    
          String finalcssContent = csscontent.toString();
          CSSGenMediaQuery.execute( cssDoc, skinPage, isRTL, cssCache, property, mediaPage, false, finalcssContent );
        }
        // Check for whether we need to code a breakpoint to hide the display of the label
        else if ( "true".equals( mediaPage.getString( "pyIsEnabled" ) ) && "false".equals( mediaPage.getString( "pyIsVisibleAtBreakpoint" ) ) )
        {  
          csscontent.setLength( 0 );
          csscontent.append( "\n/* Breakpoint to hide label for format '" + pyName + "' at the specified breakpoint. */\n" );          
          // This hide rule goes into csscontent with the comment, so CSSGenMediaQuery wraps it in
          // the media query.
          csscontent.append( "\n." + styleId + "dataLabelRead, ." + styleId + "dataLabelWrite, ." + styleId + "dataLabelStyle {\n\tdisplay: none;\n}" );
          
          String finalcssContent = csscontent.toString();
          CSSGenMediaQuery.execute( cssDoc, skinPage, isRTL, cssCache, property, mediaPage, false, finalcssContent );
        } // else no CSS to be generated and this breakpoint can be skipped      
      }
      
      cssCache.remove( "doNotUseMediaQuery" );
    }
  }
  
  /**
   * Generate JSON content for the Label page.
   * 
   * @param cssJSONDoc
   *          The StringBuilder that style data will be appended to
   * @param skinPage
   *          The current skin page
   * @param isRTL
   *          Is this being done for right-to-left languages
   * @param cssCache
   *          A collection of temporary objects used to facilitate style generation
   * @param property
   *          The property corresponding to the page to generate.
   * @param localPage
   *          The current clipboard page
   */
  public static void executeJSON( StringBuilder cssJSONDoc, ClipboardPage skinPage, boolean isRTL, Map cssCache, String property, ClipboardPage localPage )
  {
    // The name of the current label.
    String styleName = localPage.getString( "pyName" ).trim().toLowerCase();
    
    // The Body layout group.
    ClipboardPage bodyPg = localPage.getPage( ".pyStyles(Body)" );
    ClipboardPage bodyText = bodyPg.getPage( ".pyText(Default)" );
    
    // The Property path to the Text Label properties.
    String bodyTextProp = property + ".pyStyles(Body).pyText(Default)";
    
    // List to hold individual label style elements
    ArrayList<String> labelStyles = new ArrayList<String>();
    
    cssJSONDoc.append( "\n\"" + styleName + "\": {" );  
    cssJSONDoc.append( "\n\"label\": {\n" );     
      
    // Font Family
    String fontFamily = CSSGen.pzGetCSSAsJSON( cssJSONDoc, skinPage, isRTL, cssCache, bodyTextProp, "pzGetCSSFontFamily", "", bodyText );
    if ( !"".equals( fontFamily ) )
    {
      labelStyles.add( fontFamily );     
    }
    
    // Font Size
    String fontSize = CSSGen.pzGetCSSAsJSON( cssJSONDoc, skinPage, isRTL, cssCache, bodyTextProp, "pzGetCSSFontSize", "", bodyText );
    if ( !"".equals( fontSize ) )
    {
      labelStyles.add( fontSize );      
    }
    
    // Font Weight
    String fontWeight = CSSGen.pzGetCSSAsJSON( cssJSONDoc, skinPage, isRTL, cssCache, bodyTextProp, "pzGetCSSFontWeight", "", bodyText );
    if ( !"".equals( fontWeight ) )
    {
      labelStyles.add( fontWeight );      
    }
    
    // Font Color
    String fontColor = CSSGen.pzGetCSSAsJSON( cssJSONDoc, skinPage, isRTL, cssCache, bodyTextProp, "pzGetCSSFontColor", "", bodyText );
    if ( !"".equals( fontColor ) )
    {
      labelStyles.add( fontColor );      
    }
    
    // Custom Style
    String customAttr = CSSGen.pzGetCSSAsJSON( cssJSONDoc, skinPage, isRTL, cssCache, bodyTextProp, "pzGetCSSCustomAttributes", "", bodyText );
    if ( !"".equals( customAttr ) )
    {
      labelStyles.add( customAttr );      
    }
    
    // Output the label payload content
    for(int i = 0; i < labelStyles.size(); i++){
      if((labelStyles.size() - 1) == i){
        cssJSONDoc.append( labelStyles.get(i) + "\n" );
      }else{ 
        cssJSONDoc.append( labelStyles.get(i) + ",\n" );
      }
    }
    
    // Closes only the inner "label" object. The label-name object opened above is left open here
    // for the caller to close and to separate with commas.
    cssJSONDoc.append( "\n}" );
     
  }
  
}
