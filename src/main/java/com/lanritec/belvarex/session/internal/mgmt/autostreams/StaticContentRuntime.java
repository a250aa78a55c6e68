package com.lanritec.belvarex.session.internal.mgmt.autostreams;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.priv.runtime.IAutoStreamRuntime;
import com.lanritec.belvarex.priv.runtime.IStaticContentRuntime;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.external.authorization.IAuthorization;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.jsp.JspTagException;

/**
 * Collects the js or css files and bundles named inside one static tag and emits them as script or
 * link tags; emitContent empties the list afterward, so one instance can serve the next tag.
 */
public class StaticContentRuntime implements IStaticContentRuntime
{

  private static final String VERSION = ModuleVersion.register("$Id: StaticContentRuntime.java 154216 2015-09-17 16:49:58Z SampleUser $");
  
  private static final LogHelper oLog = new LogHelper(StaticContentRuntime.class);

  /*
   * Standard static tag strings.
   */
  public static final String STATIC_TAG_PRE_JAVASCRIPT = "<script type=\"text/javascript\" src=\"";

  public static final String STATIC_TAG_POST_JAVASCRIPT = "\"></script>";

  public static final String STATIC_TAG_PRE_STYLESHEET = "<link rel=\"stylesheet\" type=\"text/css\" href=\"";

  public static final String STATIC_TAG_POST_STYLESHEET = "\">";

  private final String mType;
  private String mApp = "webwb";
  private String mPath;
  private String mPrefixURL;

  private List<String> mFiles;

  private final AutoStreamRuntimeImpl mAuto;

  private final boolean mIsScript;
  private final boolean mIsStyle;

  private boolean mPrependAppPath = false;
  private boolean mMoveToEnd;
  private boolean mTemplateMoveToEnd;
  private String mEdgeWebServerURI = null;
  private String mRemoteWebServerURI = null;
  private boolean mSysGen = false;

  public StaticContentRuntime(IAutoStreamRuntime aAuto, String aType)
  {
    mAuto = (AutoStreamRuntimeImpl) aAuto;
    // The type is lower-cased once here, so "Script" or "STYLE" still set the script and style
    // flags below.
    mType = StringUtils.toLowerCase(null, aType);
    mIsScript = "script".equals(mType);
    mIsStyle = "style".equals(mType);

    // create collection for files, bundles to be added
    mFiles = new ArrayList<String>();
  }

  @Override
  public void setApp(String aApp)
  {
    // record this for AddFile usage
    mApp = aApp;

  }

  @Override
  public void setPath(String aPath)
  {
    // record path value for use later
    mPath = aPath;
  }

  /**
   * Mark the current tag for deferred appending
   * 
   * @param aMoveToEnd
   *          - if true the tag needs to be deferred
   */
  @Override
  public void setMoveToEnd(boolean aMoveToEnd)
  {
    this.mMoveToEnd = aMoveToEnd;
  }

  @Override
  public void setPrefixURL(String aPrefixURL)
  {
    this.mPrefixURL = aPrefixURL;
    /*
     * If prefix URL attribute is not set then the edge or static content servers are used, when configured
     */
    if (mPrefixURL == null || mPrefixURL.length() == 0)
    {
      // With no prefix URL, the edge server on the requestor page takes priority over any static
      // content server; the edge value is assumed to be a non-null string.
      String sServerURI = mAuto.getThread().getRequestorPage().getString("pyEdgeServerURI");
      /*
       * if pyEdgeServerURI is set then use it as the server for all static content which is being referenced
       */
      if (sServerURI.length() != 0)
      {
        if (sServerURI.charAt(sServerURI.length() - 1) != '/')
          sServerURI = StringUtils.concat(0, sServerURI, "/");

        mEdgeWebServerURI = sServerURI;
      }
      else
      {
        if (mIsScript)
        {
          // The thread page is checked before the requestor page, so a thread-level static server
          // overrides the requestor-level one; any type that is not script reads the CSS setting.
          sServerURI = mAuto.getThread().getThreadPage().getString("pyStaticServerJS");
          if (sServerURI.length() == 0)
          {/*
            * If Static Content Server URI is not set at the thread then check for it at the requestor.
            */
            sServerURI = mAuto.getThread().getRequestorPage().getString("pyStaticServerJS");
          }
        }
        else
        {
          sServerURI = mAuto.getThread().getThreadPage().getString("pyStaticServerCSS");
          if (sServerURI.length() == 0)
          {
            sServerURI = mAuto.getThread().getRequestorPage().getString("pyStaticServerCSS");
          }
        }

        if (sServerURI.length() != 0)
        {
          if (sServerURI.charAt(sServerURI.length() - 1) != '/')
            sServerURI = StringUtils.concat(0, sServerURI, "/");

          mRemoteWebServerURI = sServerURI;
        }
      }

    }

  }

  @Override
  public void addBundle(String aFileName, String aChecksum)
  {
    if (aFileName != null && aChecksum != null)
    {
      // creating single or multiple bundle form of urls for the js/css files
      if (mEdgeWebServerURI != null)
        mFiles.add(aFileName + "_" + aChecksum + (mIsScript ? ".js" : ".css"));
      else
        mFiles.add(aFileName + "_" + aChecksum);
      if (mIsStyle)
        mPrependAppPath = true;
    }

  }

  @Override
  public void addBundle(String aName)
  {
    if (aName != null && aName.length() > 0)
    {
      /**
       * Resolve bundle file name if name reported is reserved string
       */
      byte stringType = mAuto.getStreamTools().isReservedStringRef(aName);
      // -1 means the name is not a reserved string reference and is used as given.
      if (stringType != -1)
      {
        String error = "";
        String prop = null;
        try
        {
          prop = mAuto.getStreamTools().getStringValue(aName, mAuto.getToolsAPI(), stringType);
        }
        catch (JspTagException e)
        {
          error = e.getLocalizedMessage();
        }
        if (prop == null || prop.length() == 0)
        {
          /**
           * Resolving reserved string failed generate failure message to be used in static tag
           */
          String errorMessage = "Failed to read bundle name (referenced as reserved string) to include in the static tag: \"" + aName + "\", " + error;

          if (oLog.isWarnEnabled())
            oLog.warn(errorMessage);

          // The failure text goes into the file list so that it shows up in the emitted tag, and
          // the method returns without resolving anything more.
          mFiles.add(errorMessage);
          return;
        }
        aName = prop;
      }

      // strip any directory portion from the name
      int nLastSlashIndex = aName.lastIndexOf('/');
      int nLastBackwardSlashIndex = aName.lastIndexOf('\\');
      if (nLastSlashIndex > -1 || nLastBackwardSlashIndex > -1)
      {
        // Whichever separator comes last wins, so "a/b\\c.js" and "a\\b/c.js" both reduce to
        // "c.js".
        if (nLastBackwardSlashIndex > nLastSlashIndex)
          nLastSlashIndex = nLastBackwardSlashIndex;

        if (nLastSlashIndex > -1)
          aName = aName.substring(nLastSlashIndex + 1);
      }

      // With no type, nothing is added; a type other than script or style is logged and also
      // dropped.
      if (mType != null && mType.length() > 0)
      {
        if (mIsStyle)
          mPrependAppPath = true;
        else if (!mIsScript)
        {
          if (oLog.isWarnEnabled())
            oLog.warn(StringUtils.concat(0, "Invalid type \"", mType, "\" found. The only valid values for \"type\" attributte are either \"script\" or \"style\"\n"));

          return;
        }

        aName = StringUtils.toLowerCase(null, aName);

        String sBunleFileName = StringUtils.concat(0, aName, ".", mType);

        // The bundle rule is looked up under "<name>.<type>", e.g. "core.script"; a null checksum
        // means it could not be resolved.
        String sChecksum = PREngineProvider.getExec().getConclusionCache().getRuleFileChecksum("Rule-File-Bundle", sBunleFileName, null, ((IAuthorization) mAuto.getThread().getAuthorization()).getRuleSets(), false);

        String sFullPath = null;
        if (sChecksum == null)
        {
          StringBuilder sbFullPath = StringBuilderFactory.acquire(512);
          // The failure text takes the bundle's place in the list, and its "Failed to resolve"
          // prefix later keeps the tag out of the cache manifest.
          sbFullPath.append("Failed to resolve bundle \"").append("Rule-File-Bundle").append(".").append(sBunleFileName).append("\"");
          sFullPath = StringBuilderFactory.exchangeForString(sbFullPath);

          if (oLog.isWarnEnabled())
            oLog.warn(sFullPath);
        }
        else
        {
          StringBuilder sbFullPath = StringBuilderFactory.acquire(512);
          sbFullPath.append(aName).append("_").append(sChecksum);
          if (mEdgeWebServerURI != null)
            sbFullPath.append(mIsScript ? ".js" : ".css");
          sFullPath = StringBuilderFactory.exchangeForString(sbFullPath);
        }

        mFiles.add(sFullPath);
      }

    }
  }

  @Override
  public void addFile(String aFileName, String aChecksum, String aFileExtension)
  {
    if (aFileName != null && aChecksum != null && aFileExtension != null)
    {
      mFiles.add(aFileName + "_" + aChecksum + '.' + aFileExtension);
      mPrependAppPath = true;
    }

  }

  @Override
  public void addFile(String aName)
  {
    if (aName != null && aName.length() > 0)
    {

      /**
       * Resolve file name if name reported is reserved string
       */
      byte stringType = mAuto.getStreamTools().isReservedStringRef(aName);
      if (stringType != -1)
      {
        String error = "";
        String prop = null;
        try
        {
          prop = mAuto.getStreamTools().getStringValue(aName, mAuto.getToolsAPI(), stringType);
        }
        catch (JspTagException e)
        {
          error = e.getLocalizedMessage();
        }
        if (prop == null || prop.length() == 0)
        {
          /**
           * Resolving reserved string failed generate failure message to be used in static tag
           */
          String errorMessage = "Failed to read file name (referenced as reserved string) to include in the static tag: \"" + aName + "\", " + error;

          if (oLog.isWarnEnabled())
            oLog.warn(errorMessage);

          mFiles.add(errorMessage);
          return;
        }
        aName = prop;
      }

      // strip any directory portion from the name
      int nLastSlashIndex = aName.lastIndexOf('/');
      int nLastBackwardSlashIndex = aName.lastIndexOf('\\');
      if (nLastSlashIndex > -1 || nLastBackwardSlashIndex > -1)
      {
        if (nLastBackwardSlashIndex > nLastSlashIndex)
          nLastSlashIndex = nLastBackwardSlashIndex;

        if (nLastSlashIndex > -1)
          aName = aName.substring(nLastSlashIndex + 1);
      }





      // File names are lower-cased before lookup, so differently cased names resolve to the same
      // rule file.
      aName = StringUtils.toLowerCase(null, aName);

      String sChecksum = PREngineProvider.getExec().getConclusionCache().getRuleFileChecksum("Rule-File-Text", aName, mApp, ((IAuthorization) mAuto.getThread().getAuthorization()).getRuleSets(), mSysGen);

      String sFullPath = null;

      StringBuilder sbFullPath = StringBuilderFactory.acquire(512);
      if (sChecksum == null)
      {

        sbFullPath.append("Failed to resolve rule file ").append("Rule-File-Text").append('.').append(mApp).append('.').append(aName);
        sFullPath = StringBuilderFactory.exchangeForString(sbFullPath);

        if (oLog.isWarnEnabled())
          oLog.warn(sFullPath);

      }
      else
      {
        // A resolved name is assumed to contain a dot; the checksum is placed before the
        // extension, e.g. "app.js" with checksum "abc" becomes "app_abc.js".
        int nFileSep = aName.lastIndexOf('.');
        String sFileName = aName.substring(0, nFileSep);
        String sFileExtension = aName.substring(nFileSep);

        sbFullPath.append(sFileName).append("_").append(sChecksum).append(sFileExtension);
        sFullPath = StringBuilderFactory.exchangeForString(sbFullPath);

        mPrependAppPath = true; /*
                                 * a file always needs the app name in its URL
                                 */
      }

      mFiles.add(sFullPath);

    }
  }

  @Override
  public void emitContent()
  {
    StringBuilder sbStaticTagBody = null;
    try
    {
      // this is the general handling of emitting the response - one or more js/css tags, each to one or
      // more files
      int nStaticFiles = 0;
      // Assigns the file count as part of the test; with no files only a warning is logged, and
      // the finally block still runs.
      if (mFiles != null && (nStaticFiles = mFiles.size()) > 0)
      {
        // get whether js or css processing
        String sPreTag = (mIsScript ? STATIC_TAG_PRE_JAVASCRIPT : STATIC_TAG_PRE_STYLESHEET);
        String sPostTag = (mIsScript ? STATIC_TAG_POST_JAVASCRIPT : STATIC_TAG_POST_STYLESHEET);
        String sRequestType = mIsScript ? "!!.js" : "!!.css";

        sbStaticTagBody = StringBuilderFactory.acquire(8192);

        String sRemoteServerURI = null;
        boolean bNoAggregateRequest = false;

        if (mPrefixURL != null && mPrefixURL.length() > 0)
        {
          ClipboardProperty cp = mAuto.getStreamTools().getProperty(mPrefixURL, mAuto.getToolsAPI());
          if (cp != null)
          {
            String sPrefixURL = cp.getStringValue();
            // If the prefix property is missing or empty, no opening tag is written here; the
            // aggregate branch below writes it anyway.
            if (sPrefixURL.length() > 0)
            {
              sbStaticTagBody.append(sPreTag).append(sPrefixURL);
              if (sPrefixURL.charAt(sPrefixURL.length() - 1) != '/')
                sbStaticTagBody.append('/');
            } // if prefixURL length not zero
          } // if property exists
        } // if prefix URL specified
        else
        {
          sRemoteServerURI = mEdgeWebServerURI;
          if (sRemoteServerURI != null)
            bNoAggregateRequest = true;
          else
            sRemoteServerURI = mRemoteWebServerURI;
          if (sRemoteServerURI == null)
          { /*
             * When no remote server is set, use the request base URI if absolute URLs are enforced and relative paths are not.
             */

            if (PREngineProvider.getExec().getStaticContentConfig().isAbsoluteURLEnforced())
            {
              boolean enforceRelativePath = mAuto.getThread().getExecThreadState().getEnforceRelativePathInStaticTag();

              if (!enforceRelativePath)
              {
                String sReqBaseURI = mAuto.getThread().getThreadPage().getString("pxReqBaseURI");
                if (sReqBaseURI.length() != 0)
                {
                  sbStaticTagBody.append(sPreTag).append(sReqBaseURI);
                  if (sReqBaseURI.charAt(sReqBaseURI.length() - 1) != '/')
                    sbStaticTagBody.append('/');
                } // if instance's Req Base URI length is not zero
              } // if enforceRelativePath is false(i.e. permit relative URLs)
            } // if absolute URLs are enforced

          }// if remote server is null
        }// if prefix URL not specified

        if (bNoAggregateRequest)/* edge server: one tag per file, no aggregated request */
        {
          for (int idx = 0; idx < nStaticFiles; idx++)
          {
            if (mSysGen)

              sbStaticTagBody.append(sPreTag).append(sRemoteServerURI).append(mFiles.get(idx)).append(sRequestType).append("?sysgen=1").append(sPostTag);

            else
              sbStaticTagBody.append(sPreTag).append(sRemoteServerURI).append(mFiles.get(idx)).append(sRequestType).append(sPostTag);

          }
        }
        else

        {
          if (sbStaticTagBody.length() == 0)
            sbStaticTagBody.append(sPreTag);

          if (sRemoteServerURI != null)
            sbStaticTagBody.append(sRemoteServerURI);

          if (mPrependAppPath)
          {
            if (mApp != null && mApp.length() > 0)
              sbStaticTagBody.append(mApp).append('/');
            if (mPath != null && mPath.length() > 0)
              sbStaticTagBody.append(mPath).append('/');
          }

          // The opening tag plus base URL is kept only when there are several files, so it can be
          // repeated whenever a new tag has to be started.
          String sTagAndBaseURL = nStaticFiles > 1 ? sbStaticTagBody.substring(0, sbStaticTagBody.length()) : null;

          // Counts the base URL plus the trailing marker, but not the tag markup, against the
          // 2000-character URL limit.
          int nBaseURLAndMarkerLength = sTagAndBaseURL != null ? (sTagAndBaseURL.length() - sPreTag.length() + sRequestType.length()) : 0;

          int nSubURLLength = nBaseURLAndMarkerLength;
          String sCurrentFileOrBundle;

          for (int idx = 0; idx < nStaticFiles; idx++)
          {
            sCurrentFileOrBundle = mFiles.get(idx);
            // Each file adds its length plus one for the "!" separator; starting another tag when
            // the limit would be passed keeps every URL at or under 2000 characters.
            if (sTagAndBaseURL != null && (((nSubURLLength + 1 + sCurrentFileOrBundle.length()) > 2000)))
            // URL would exceed 2000 characters, so close this tag and start a new one
            {
              sbStaticTagBody.append(sRequestType).append(sPostTag).append(sTagAndBaseURL);
              nSubURLLength = nBaseURLAndMarkerLength;
            }
            else if (idx != 0)
              sbStaticTagBody.append("!");

            nSubURLLength += sCurrentFileOrBundle.length() + 1;
            sbStaticTagBody.append(sCurrentFileOrBundle);
            if (idx == nStaticFiles - 1) /* now at the end */

            {
              if (mSysGen)
                sbStaticTagBody.append(sRequestType).append("?sysgen=1").append(sPostTag);
              else
                sbStaticTagBody.append(sRequestType).append(sPostTag);

            } // terminate the last tag

          }

        }

        /**
         * Add files to AppCache manifest as well. Log URLs to manifest manager.
         */
        if (mAuto.isCacheManifestEnabled())
        {
          // Removing the opening markup and turning each closing markup into a space leaves a
          // space-separated list of URLs.
          String sContentURLs = sbStaticTagBody.toString().replace(sPreTag, "").replace(sPostTag, " ");
          // If any name failed to resolve, none of this tag's URLs are added to the manifest.
          if (sContentURLs.indexOf("Failed to resolve") == -1)
          {
            for (String sContentURL : sContentURLs.split(" "))
            {
              mAuto.addCacheManifestURL(sContentURL);
            }
          }
        }

        /**
         * Scripts can be deferred to the end of the template or of the body, when deferred static content is permitted and enabled.
         */
        if (mTemplateMoveToEnd && mIsScript && AutoStreamRuntimeImpl.gDeferredStaticContentPermitted && mAuto.mDeferredStaticContentEnabled)
          mAuto.addStaticTemplateBodyAtEnd(sbStaticTagBody.toString());
        else if (mMoveToEnd && mIsScript && AutoStreamRuntimeImpl.gDeferredStaticContentPermitted && mAuto.mDeferredStaticContentEnabled)
          mAuto.addStaticBodyAtEnd(sbStaticTagBody.toString());
        else
        {
          // emit static content - scripts inline or add to the list of scripts on the web page
          if (mIsScript && mAuto.getUIComponentRuntime().isScriptCapturingEnabled())
            mAuto.getUIComponentRuntime().getScriptLoader().includeNonTemplateScripts(sbStaticTagBody.toString());
          else
            mAuto.appendString(sbStaticTagBody.toString());
        }

      }
      else if (oLog.isWarnEnabled())
        oLog.warn("Static tag body is empty or nested tags (bundle, file) within it are invalid");
    }
    finally
    {
      // Clearing the list and releasing the pooled builder here happens even if emitting throws,
      // so the next tag starts empty.
      if (mFiles != null)
        mFiles.clear();
      if (sbStaticTagBody != null)
        StringBuilderFactory.release(sbStaticTagBody);
    }


  }

  public boolean getSysGen()
  {
    return mSysGen;
  }

  @Override
  public void setSysGen(boolean mSysGen)
  {
    this.mSysGen = mSysGen;
  }

  @Override
  public void setTemplateMoveToEnd(boolean aTemplateMoveToEnd)
  {
    this.mTemplateMoveToEnd = aTemplateMoveToEnd;
  }

}
