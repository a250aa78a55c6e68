package com.lanritec.belvarex.priv.ui.skin;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.database.PegaDatabase;
import com.lanritec.belvarex.priv.runtime.AbstractSkin;
import com.lanritec.belvarex.priv.runtime.ICSSParser;
import com.lanritec.belvarex.priv.web.StaticContentUtils;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * This class contains the functions to extract generateCSS rule content and add them to static content table
 */
public class GenerateCSS 
{
  /**
	 * This is the copyright field
	 */
	public static final String COPYRIGHT = "Copyright (c) 2017 Pegasystems Inc.";
	
	/**
	 * This is the version field 
	 */
	public static final String VERSION = ModuleVersion.register("$Id: GenerateCSS.java 0 2019-10-10 14:59:51Z - $");
  
  /**
   * Logger
   */
  private static final LogHelper oLog = new LogHelper(GenerateCSS.class);
  
  private static final String CONSTANT_WEBWB = "webwb";
  private static final String CONSTANT_CSS = "css";

	private GenerateCSS()
	{
		// Private constructor for to prevent instantiation...
	}
  
/*
 *  This method reads the content of CSS files found in aFileListIn (read from a skin rule)
 *  and append to outputCSS.
 *  Files that are not assembled from a skin or harness are opened from the datastore
 *  using pyFileName together with the keys in keyMapTemplate.
 */
  private static void readCSSContent(final ArrayList aFileListIn, final StringBuilder outputCSS, final StringMap keyMapTemplate, 
      final StringBuilder strComment, final PegaDatabase db, final StaticContentUtils scu)
  {
    // Files that fail to read are logged and skipped; the rest are still appended, and only files
    // read without error are named in the comment.
    final boolean bDebug = oLog.isDebugEnabled();
    ClipboardPage rulePage;
    final Iterator cssFilesToReadIter = aFileListIn.iterator();
    while(cssFilesToReadIter.hasNext())
    {
      final String strFileName = (String)cssFilesToReadIter.next();
      if (bDebug)
        oLog.debug("aFileListPost, Reading file = " + strFileName);
      try
      {
        //files with a pzskinv2_ or pzharnessv2_ prefix are read from the assembled static content
        //other files are read as Rule-File-Text
        if(strFileName.startsWith("pzskinv2_") || strFileName.startsWith("pzharnessv2_")){
          final ClipboardPage genCssFilePage = scu.getAssembledFile(db, CONSTANT_WEBWB, strFileName, CONSTANT_CSS);
          if(genCssFilePage != null){
            
            if (bDebug)
              oLog.debug("size of " + strFileName + " = "+  genCssFilePage.getProperty("pyFileSource").getStringValue().length());
            
            outputCSS.append(genCssFilePage.getProperty("pyFileSource").getStringValue());
          }
        }
        else{
          // The shared key map is reused, so each file overwrites only pyFileName before the open.
          keyMapTemplate.putString("pyFileName", strFileName);
          rulePage = db.open(keyMapTemplate, false);
          if(rulePage != null)
          {
            
            if (bDebug)
              oLog.debug("size of " + strFileName + " = " + rulePage.getProperty("pyFileSource").getStringValue().length());
            
            outputCSS.append(rulePage.getProperty("pyFileSource").getStringValue());
          }
        }
        
        strComment.append(strFileName);
        strComment.append(", ");
      }
      catch (final Exception ex)
      {
        oLog.error("Error occurred when reading css files for generating css file:" + ex);
      }
    }  
    
  }


  /**
   * Generates the file name by appending a key built from aFileList and aFileListPost to aFileName
   * when cached css skins are not used
   * @param aFileList  ArrayList of file prefixes
   * @param aFileName  The file name
   * @param aFileListPost ArrayList of file post prefixes
   * @return file name generated
   */
  private static String generateStaticContentFilename(ArrayList aFileList, String aFileName, ArrayList aFileListPost) {
    final PegaAPI tools = (PegaAPI)ThreadContainer.get().getPublicAPI();
    String baseFileName = aFileName;
    // A key from both file lists is appended only when cached skins are off and both lists are
    // present, so different inputs get different names.
    if( tools.notUseCachedCssSkins() ){
      String cssFileKey = null;
      if( aFileList != null && aFileListPost != null ) {
        cssFileKey = tools.generateSkinCssFileKey(aFileList, aFileListPost);
      }
      if( cssFileKey != null ){
        baseFileName = aFileName + cssFileKey;
      }
    }
    
    return baseFileName;
  }


/**
 * Checks if given CSS file is generated
 * @param aFileName  file name
 * @return null if file is not generated, otherwise the file name of generated file
 */

	public static String isStaticFileGenerated(ArrayList aFileList, String aFileName, ArrayList aFileListPost)
	{
	  final boolean bDebug = oLog.isDebugEnabled();
    if(bDebug) oLog.debug("isStaticFileGenerated, aFileName = " + aFileName);
    
    try{

      String baseFileName = generateStaticContentFilename(aFileList, aFileName, aFileListPost);
      StringBuilder fileNames_modern = new StringBuilder();
      List<String> fileNameList = ((PegaAPI)ThreadContainer.get().getPublicAPI()).getStaticContentUtils().getAssembledFileNames(CONSTANT_WEBWB, baseFileName, CONSTANT_CSS);
      if(fileNameList != null){
        Iterator<String> it = fileNameList.iterator();
        while(it.hasNext()){
          String nextFileName = it.next();
          fileNames_modern.append(nextFileName);
        }
      }

      if( fileNames_modern.length() > 0 )
      {
        if(bDebug) oLog.debug("Css file already existed, " + fileNames_modern);
        return fileNames_modern.toString();
      }
    } catch (Exception e) {
      oLog.error("Error occurred when calling isStaticFileGenerated", e.getMessage());
      if(bDebug) oLog.debug("Error occurred when calling isStaticFileGenerated", e);
    }
      if(bDebug) oLog.debug("Css file does not exist");
		
    return null;
  } 	
  
/**
 * Generates a page containing the contents of generateCSS rule 
 * @param aFileName	generateCSS rule name
 * @param aGeneratedFor PZClass of the UI rule that included generateCSS rule
 * @param InlineCSS  css content that is parsed from skin rule directly
 * @return File name generated 
 */
  public static String generateStaticContent(ArrayList aFileList, final String aFileName, final String aGeneratedFor, final Object InlineCSS, ArrayList aFileListPost,
      final boolean bFlipStyles, HashMap mixinMap)
  {
    final boolean bDebug = oLog.isDebugEnabled();
    String retFileString = "";
    
    try
    {
      if (bDebug) oLog.debug("execute, aFileName = " + aFileName);
      
      final PublicAPI tools = ThreadContainer.get().getPublicAPI();
      final PegaDatabase db = (PegaDatabase)tools.getDatabase();
      final StaticContentUtils scu = ((PegaAPI)tools).getStaticContentUtils();
      String baseFileName = generateStaticContentFilename(aFileList, aFileName, aFileListPost);
      if (bDebug) oLog.debug("Beginning CSS Generation - baseFileName="+baseFileName);
      
      // Now that we've got our composite file name, lets start generating the CSS text for the new file..
      final StringBuilder inputCSSText = new StringBuilder(4096);
      final StringMap keyMapTemplate = new HashStringMap();
      keyMapTemplate.putString("pxObjClass", "Rule-File-Text");
      keyMapTemplate.putString("pyApplicationName", "webwb");
      keyMapTemplate.putString("pyFileType", "css");
      
      final StringBuilder strComment = new StringBuilder(1024);
      strComment.append("/***** This css is generated based on the following inputs:");
      if(aFileList!=null)
      {
        // Order of content: listed files, then inline CSS, then post files after mixin parsing;
        // later rules override earlier ones.
        readCSSContent(aFileList, inputCSSText, keyMapTemplate, strComment, db, scu);
      }

      if(InlineCSS!=null)
        inputCSSText.append(InlineCSS);
      //read post CSS content
      if (aFileListPost!=null){
        final StringBuilder postCSSContent  = new StringBuilder(1024);
        readCSSContent(aFileListPost, postCSSContent, keyMapTemplate, strComment, db, scu);
        inputCSSText.append(AbstractSkin.pzSkinParseAdditionalCSSFiles(postCSSContent, mixinMap));
      }
      
      strComment.append("*****/\n");
      // JSON output gets no header comment because it would not be valid JSON.
      if (!(baseFileName.indexOf("_json") != -1)){
        inputCSSText.insert(0, strComment);
      }
      if (bDebug)
        oLog.debug("size of css content before calling cssparser.parse: " + inputCSSText.length());
      
      String css = null;
      // A name beginning with "_json" passes the check above but fails this one, so it would be
      // parsed as CSS without a header comment.
      if (baseFileName.indexOf("_json") > 0){
        css = AbstractSkin.parseCSSJsonToValidate(inputCSSText.toString());
      }else{
        final ICSSParser cssparser = scu.getCSSParser();
        // Right-to-left mode is set only here and never cleared on this parser.
        if (bFlipStyles){
          cssparser.setMode("rtl");
        }
        cssparser.setContent(inputCSSText.toString());
        css = cssparser.parse();
      }
      if (bDebug) 
        oLog.debug("after calling cssparser.parse - found " + css.length());  
      
      //getting package and class name from aGeneratedFor
      final String[] tokens = aGeneratedFor.split("\\.");
      String pzClass = tokens[tokens.length - 1];
      String pzPackage = aGeneratedFor.substring(0, aGeneratedFor.indexOf(pzClass)-1);
      pzPackage = pzPackage.replace('.', '/');
      pzClass = pzClass + ".class";
      String pyFileName = null;
      final ClipboardPage rulePage = tools.createPage("System-Static-Content", "");
      tools.applyModel(rulePage, null, "pyDefault");
      //pyFileName gets a _full, _rtl_full or _json_full suffix.
      if (baseFileName.indexOf("_rtl") > 0){
        pyFileName = baseFileName.replaceAll("_rtl", "") + "_rtl_full";
      }else if(baseFileName.indexOf("_json") > 0){
        pyFileName = baseFileName.replaceAll("_json", "") + "_json_full";
      }else{
        pyFileName = baseFileName+"_full";
      }
      rulePage.putString("pyFileName", pyFileName);
      if(bDebug)oLog.debug("before registerAssembledFile "+rulePage.getString("pyFileName"));
      // The unsuffixed name is kept as the base name so later lookups by base name find this file.
      rulePage.putString("pyBaseFileName", baseFileName);
      rulePage.putString("pyFileType", "css");
      rulePage.putString("pyApplicationName", "webwb");
      rulePage.putString("pyFileSource", css);
      rulePage.putString("pzPackage",pzPackage);
      rulePage.putString("pzClass",pzClass);
      scu.registerAssembledFile(rulePage);
      retFileString += pyFileName;
    }
    catch (final Exception e)
    {
      oLog.error("Error occurred when saving css file:" + e);
    }
    if (bDebug) 
      oLog.debug("End, retFileString = " + retFileString);
    
    return retFileString;
  }
  
}
