package com.lanritec.belvarex.priv.runtime;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Define build-time/runtime interface required for rendering static content lists (bundles and
 * files).
 * 
 * <!-- REGISTER_VERSION --><br>
 * $Id: IStaticContentRuntime.java 113819 2014-11-21 18:46:16Z $
 */
public interface IStaticContentRuntime
{
  /**
   * Holds the value ModuleVersion.register returns for this file's revision string, registered
   * when the interface is initialized.
   */
  static final String VERSION = ModuleVersion.register("$Id: IStaticContentRuntime.java 113819 2014-11-21 18:46:16Z DevUserG $");

  /**
   * Bundle type values for addBundle and addFile.
   */
  static final String TYPE_SCRIPT = "script";
  /**
   * Bundle type value for style content.
   */
  static final String TYPE_STYLE = "style";

  /**
   * Set the app name
   */
  void setApp(String app);

  /**
   * Set the path name
   */
  void setPath(String path);

  /**
   * Set isMoveToEnd to indicate the assets should move to the end
   */
  void setMoveToEnd(boolean moveToEnd);

  /**
   * Set isMoveToEnd to indicate the assets should move to the end for template
   */
  void setTemplateMoveToEnd(boolean moveToEnd);

  /**
   * Set prefixURL
   */
  void setPrefixURL(String prefixURL);

  /**
   * The simple bundle call which accepts the name of a bundle.
   * 
   * @param bundleName
   */
  void addBundle(String bundleName);

  /**
   * Add a bundle with the given bundle type.
   * 
   * @param bundleName
   * @param bundleType
   *            (@see TYPE_XXXX constants)
   */
  void addBundle(String bundleName, String bundleType);

  /**
   * The simple file call which accepts the relative path of a file (including extension).
   * 
   * @param fileName
   */
  void addFile(String fileName);

  /**
   * Add a file with the given bundle type (@see TYPE_XXXX constants) and file path.
   * 
   * @param fileName
   * @param bundleType
   * @param filePath
   */
  void addFile(String fileName, String bundleType, String filePath);

  /**
   * Emits the added bundles and files.
   */
  void emitContent();

  /**
   * Sets the sysGen flag before emitContent runs.
   */
  void setSysGen(boolean sysGen);
}
