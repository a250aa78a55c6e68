package com.lanritec.platform.web.internal.url.builder;

import com.google.inject.Inject;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.session.url.InvalidPegaURLException;
import com.lanritec.belvarex.session.external.authorization.IContextMap;
import com.lanritec.belvarex.session.external.mgmt.IPRRequestor;
import com.lanritec.platform.web.settings.WebSettings;

import java.util.function.Supplier;

import org.apache.commons.lang3.StringUtils;

/**
 * Main data that supports UR building.
 * <p>
 * Wraps around the following: <table>
 * <thead>
 * <tr>
 * <th>Interface</th>
 * <th>Notes</th>
 * </tr>
 * </thead> <tbody>
 * <tr>
 * <td>{@link PRThread}</td>
 * <td>
 * The main UR data holding structure to store all properties about the request.
 * </td>
 * </tr>
 * <tr>
 * <td>{@link StringBuilder}</td>
 * <td>The actual UR being built and will be developed using helper builders.</td>
 * </tr>
 * <tr>
 * <td>{@link WebSettings}</td>
 * <td>Web specific system settings.</td>
 * </tr>
 * </tbody> </table>
 */
public class URLData {

  /**
   * Registering the VERSION to ModuleVersion Mechanism
   */
  public static final String VERSION = ModuleVersion.register("$Id:$");

  /******************************************************************************
   * Members
   *****************************************************************************/
  private final LogHelper oLog = new LogHelper("URLBuilderLogger");

  /**
   * UR Data to be built
   */
  private StringBuilder mURL = new StringBuilder();

  /**
   * thread
   */
  private PRThread mThread;

  /**
   * PegaURLBuilder specific settings.
   */
  private WebSettings mWebSettings;

  /**
   * Context map
   */
  private IContextMap mContextMap;

  /**
   * Auth alias name
   */
  private String mAuthAliasName;

  /******************************************************************************
   * Constructor
   *****************************************************************************/
  /**
   * Creating URLData
   *
   * @param aThreadSupplier
   *            PRThread
   * @param aWebSettings
   *            WebSettings
   * @param aContextMap
   *            IContextMap
   */
  @Inject
  public URLData(Supplier<PRThread> aThreadSupplier, WebSettings aWebSettings, IContextMap aContextMap) {
    // The thread is captured once at construction, and every page and requestor lookup below reads
    // from it. Failing fast here means those getters never meet a null thread.
    this.mThread = aThreadSupplier.get();
    if (mThread == null) {
      oLog.error("mThread is null while constructing URLData");
      throw new InvalidPegaURLException("mThread is null while constructing URLData");
    }
    this.mWebSettings = aWebSettings;
    this.mContextMap = aContextMap;
  }

  /******************************************************************************
   * Main public api methods
   *****************************************************************************/
  /**
   * gets the requestor page
   *
   * @return RequestorPage
   */
  public ClipboardPage getRequestorPage() {
    return mThread.getRequestorPage();
  }

  /**
   * Retrieves D_SystemConfiguration records
   *
   * @return SystemConfiguration
   */
  public ClipboardPage getSystemConfiguration() {
    return mThread.getPublicAPI().findPage("D_SystemConfiguration", false);
  }

  /**
   * gets Application Page
   *
   * @return Application Page
   */
  protected ClipboardPage getApplicationPage() {
    return mThread.getPage("Application", null, false);
  }

  /**
   * Gets AccessGroup Page
   *
   * @return Access Group page
   */
  protected ClipboardPage getAccessgroupPage() {
    return mThread.getPage("AccessGroup", null, false);
  }

  /**
   * buildURL
   *
   * @return String URL
   */
  public String buildURL() {
    return mURL.toString();
  }

  /**
   * Appends a component onto the URL prepending with '/' if necessary.
   *
   * @param component
   *            The UR component to be appended onto the current but under
   *            construction UR. This value will be sanitized.
   */
  public void appendURLComponent(String component) {
    String sanatizedURLComponent = sanatize(component);
    if (StringUtils.isNotBlank(sanatizedURLComponent)) {
      // A '/' is added only between components and never at the start, so an empty builder takes
      // the first component as-is. A component that sanitizes to blank is dropped entirely.
      if (mURL.length() > 0 && mURL.charAt(mURL.length() - 1) != '/') {
        mURL.append('/');
      }
      mURL.append(sanatizedURLComponent);
    }
  }

  /**
   * Sanatize the input URL Component to remove '/'s on both ends.
   *
   * @param aComponent
   *            The URL Component to be sanitized
   * @return The string with the first and last characters removed if '/'.
   */
  private String sanatize(String aComponent) {
    String sanatizedComponant = null;
    if (!StringUtils.isBlank(aComponent)) {
      sanatizedComponant = aComponent.trim();

      // Only one slash is stripped at each end: "//x//" becomes "/x/". Whitespace is trimmed
      // first, so "  /a/ " becomes "a". A null or blank input returns null.
      if (sanatizedComponant.charAt(0) == '/') {
        sanatizedComponant = sanatizedComponant.substring(1);
      }

      // This check is needed because the input "/" becomes empty after the leading slash is
      // removed, and charAt would then throw.
      if (!sanatizedComponant.isEmpty()
          && sanatizedComponant.charAt(sanatizedComponant.length() - 1) == '/') {
        sanatizedComponant = sanatizedComponant.substring(0, sanatizedComponant.length() - 1);
      }
    }
    return sanatizedComponant;
  }

  /**
   * setter method for mAuthAliasName
   *
   * @param aAuthAliasName
   *            Auth alias that needs to be set
   */
  public void setmAuthAliasName(String aAuthAliasName) {
    mAuthAliasName = aAuthAliasName;
  }

  /**
   * Getter method for context map
   *
   * @return the context map
   */
  public IContextMap getContextMap() {
    return mContextMap;
  }

  /**
   * getRequestor
   *
   * @return requestor
   */
  public IPRRequestor getRequestor() {
    return (IPRRequestor) mThread.getRequestor();
  }

  /**
   * get thread
   *
   * @return thread
   */
  public PRThread getThread() {
    return mThread;
  }

  /**
   * Append alias to the URL
   *
   * @param aliasName
   *            Alias which need to reflect in the URL.
   */
  public void appendAliasComponent(String aliasName) {
    if (StringUtils.isNotBlank(aliasName)) {
      appendURLComponent("app/" + aliasName);
      mURL.append('/');
    }
    // The auth alias is appended even when the application alias is blank, so it always ends the
    // URL.
    addAuthAlias();
  }

  /**
   * Getter method to check whether we have to redirect to default application
   * alias
   *
   * @return shouldRedirectToDefault
   */
  public boolean shouldRedirectToDefaultApplicationAlias() {
    return mWebSettings.shouldRedirectToDefaultApplicationAlias();
  }

  /**
   * Authentication alias is attached to the URL.
   */
  public void addAuthAlias() {
    if (StringUtils.isNotBlank(mAuthAliasName)) {
      appendURLComponent(mAuthAliasName);
    }
  }

  /**
   * Appends a separator to the end of the URL, e.g. between the servlet real
   * name and the first portion of the application alias.
   */
  public void appendURLSeparator() {
    // This appends unconditionally, so calling it twice or after a trailing '/' produces "//".
    mURL.append('/');
  }
}
