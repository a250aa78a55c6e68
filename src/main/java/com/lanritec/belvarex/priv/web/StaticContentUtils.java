package com.lanritec.belvarex.priv.web;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.database.PegaDatabase;
import com.lanritec.belvarex.priv.runtime.ICSSParser;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.util.PRFile;
import com.lanritec.belvarex.pub.util.StringMap;

import java.io.IOException;
import java.util.List;
import java.util.Set;

/**
 * The interface for static content operations: file resolution, cache deletion, JavaScript and CSS
 * processing, checksums and rule lifecycle hooks.
 */
public interface StaticContentUtils
{
  /**
   * The version of this interface
   */
  static final public String VERSION = ModuleVersion.register( "$Id: StaticContentUtils.java 157274 2015-10-07 04:41:44Z jdoe $" );

  /**
   * Resolves a file within a bundle.
   * @param sFile File to resolve.
   * @param sBundleRoot  Root dir for the bundle.
   * @return Resolved File
   */
  public PRFile getResolvedBundle( String sFile, String sBundleRoot ) throws IOException;

  /**
   * Resolves the given file name.
   * @return Resolved File
   */
  PRFile getResolvedFile( String sFile ) throws IOException;

  /**
   * Writes the static content instance described by the clipboard page.
   */
  public void writeInstance( ClipboardPage pg ) throws IOException;

  public void deleteInstance( ClipboardPage pg ) throws IOException;

  public void deleteAllInstances( ClipboardPage pg ) throws IOException;

  /**
   * Deletes the instances identified by the given key set. This overload declares no IOException.
   */
  public void deleteAllInstances( Set pKeySet );

  /**
   * Checks whether GZIP compression of static content is enabled in the server.
   *
   * @return whether GZIP compression is enabled.
   */
  boolean isServerGZIPEnabled( );

  /**
   * Checks whether ZIP compression of static content is enabled in the server.
   *
   * @return whether ZIP compression is enabled.
   */
  boolean isServerZIPEnabled( );

  /**
   * Returns the absolute path for the static LookupList directory.
   *
   * @return absolute path for the static LookupList directory.
   */
  String getLookupListRoot( );

  /**
   * Mimics StaticContent.getWebAccessibleFile.
   * @param sRelativeFile936
   * @return
   */
  public PRFile getWebAccessibleFile( String sRelativeFile936 );

  /**
   * Mimics StaticContent.getWebAccessibleFile.
   * @param sRelativeFile936
   * @param sWebResourcesRoot
   * @return
   */
  public PRFile getWebAccessibleFile( String sRelativeFile936, String sWebResourcesRoot );

  /**
   * Return the absolute path of the Web Accessible Root for the Service Export.
   *
   * @return the absolute path of the Web Accessible Root folder for Service Export.
   */
  String getServiceExportRoot( );
  
  /**
   * @return the path for the Service Export
   */
  String getServiceExportPath( );

  /**
   * Deletes old files in the static content directory.
   * @deprecated
   */
  @Deprecated
  public boolean pruneStaticContentStore( );

  /**
   * Returns whether the delete succeeded.
   */
  public boolean delete( );

  /**
   * Deletes the static content cache directory contents at runtime.
   * @return true if the cache directory was deleted, false otherwise
   */
  public boolean deleteStaticContentCache( );

  /**
   * Deletes the lookup list cache directory.
   */
  public boolean deleteLookupListCache( );

  /**
   * Set the enable flag for JavaScript shrinking.
   */
  void setShrinkJavaScriptEnabled( boolean isEnabled );

  /**
   * Return the enable flag for JavaScript shrinking.
   */
  boolean isShrinkJavaScriptEnabled( );

  /**
   * Return whether node shrink version of Java script is enabled.
   */
  boolean isNodeShrinkJavaScriptEnabled( );

  /**
   * Setup to enforce JavaScript static tags always be relative paths.
   */
   void enforceRelativePathInStaticTag();

  /**
   * The int result is returned from compiling inputName into outputName with the given arguments.
   */
  public int compileJavaScript(String inputName, String outputName, String[] args);

  public int shrinkJavaScript(String inputName, String outputName, String[] args);

  /**
   * This overload takes a character encoding for reading and writing the files.
   */
  public int compactJavaScript( String inputName, String outputName, String[] args, String encoding );

  public int compactJavaScript(String inputName, String outputName, String[] args);

  /**
   * Returns the compacted output as a String rather than writing a file.
   */
  public String compactJavaScriptAdvanced(List<String> sourceFiles, List<String> externFiles, List<String> commandLineOptions);

  /**
   * Validation hook for a rule page. The second overload takes an isLoadRule flag.
   */
  public void onValidate(ClipboardPage pPage);
    public void onValidate(ClipboardPage pPage, boolean isLoadRule);
  public void onPreCheckIn(ClipboardPage pPage);

  public void onPostCheckOut(ClipboardPage pPage);

  public void onCleanUp(ClipboardPage pPage);

  /**
   * Handles one pulse message given its purpose, key and text.
   */
  public void notePulseMessage(String aMsgPurpose, String aMsgKey, String aMsgText);

  /*
   * Parses CSS files to extract image files in them
   */
  public String parseAndCompressCSS(StringBuffer psContent, Set psImages);

  /*
   * returns a parser for css
   */
  public ICSSParser getCSSParser();

  /*
   * Ask for performing pulse changes
   */
  public void performPulseChanges();

  /**
   * Computes a single checksum over the rule files in the map.
   */
  public String computeRuleFileChecksum(StringMap psRuleFiles );

  /**
   * Checksum of string content. A byte[] overload follows.
   */
  public String computeChecksum(String aContent);

  public String computeChecksum(byte[] aBytes);


  public void extractCssImages(ClipboardPage aPage);

  /**
   * bValidateImages controls whether extracted images are validated.
   */
  public void extractCssImages(ClipboardPage aPage, boolean bValidateImages);

  public List getCssImages(ClipboardPage aPage);

  /**
   * Extracts edge server files for the artifact instance, composite version key and rule list.
   */
  public void extractEdgeServerFiles(String aArtifactInstance, String aCompositeVersionKey, String aRuleList, ClipboardPage aClipboard);


  /**
   * Looks up an assembled file by ruleset list, asset type and asset, using the given database.
   */
  public ClipboardPage getAssembledFile(PegaDatabase database, String rulesetList, String assetType, String asset);

  public List<String> getAssembledFileNames(String rulesetList, String assetType, String asset);

  /**
   * Registers the assembled file described by the page and reports success as a boolean.
   */
  public boolean registerAssembledFile ( ClipboardPage aClipboard );
}
