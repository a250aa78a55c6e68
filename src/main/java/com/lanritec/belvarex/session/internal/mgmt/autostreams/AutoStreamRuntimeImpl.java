/*
 * Per-thread runtime that generated UI stream code calls while it writes output, keeping track of
 * which stream's builder tools are current as streams nest. beginStream and finishStream must be
 * called in matched pairs: an inner stream's tools are pushed on a stack and restored on finish,
 * and section, layout, cell, control and UI-component helpers are rebound to whichever tools are
 * current. Static body text can be deferred in lists and written later into the current stream,
 * and cache-manifest URLs collected into a sorted set. Several mode checks evaluate a when rule
 * once and cache the answer for the life of the instance, while others ask the stream's when
 * evaluator on every call. Save values, when expressions, inspector and test-id attributes, binary
 * file references and action requests are all resolved through the current tools or the owning
 * thread.
 */
package com.lanritec.belvarex.session.internal.mgmt.autostreams;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.generation.external.stream.runtime.StreamTools;
import com.lanritec.belvarex.generation.external.stream.runtime.jsp.ShowMe;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.runtime.IActionRequest;
import com.lanritec.belvarex.priv.runtime.IActionRequestRegistrar;
import com.lanritec.belvarex.priv.runtime.IAutoStreamRuntime;
import com.lanritec.belvarex.priv.runtime.IBrowserUtilsRuntime;
import com.lanritec.belvarex.priv.runtime.ICellRuntime;
import com.lanritec.belvarex.priv.runtime.IControlRuntime;
import com.lanritec.belvarex.priv.runtime.IHarnessRuntime;
import com.lanritec.belvarex.priv.runtime.ILayoutRuntime;
import com.lanritec.belvarex.priv.runtime.ISectionRuntime;
import com.lanritec.belvarex.priv.runtime.IStaticContentRuntime;
import com.lanritec.belvarex.priv.runtime.IStreamChangeTracker;
import com.lanritec.belvarex.priv.runtime.IUIComponentRuntime;
import com.lanritec.belvarex.priv.runtime.IWhenRecorder;
import com.lanritec.belvarex.priv.runtime.PegaStreamAPI;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.clipboard.InvalidParameterException;
import com.lanritec.belvarex.pub.context.PRStackFrame;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.runtime.IUIComponent;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.external.mgmt.IPRRequestor;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;
import com.lanritec.belvarex.session.internal.mgmt.Executable;
import com.lanritec.belvarex.session.internal.mgmt.StreamBuilderTools;
import com.lanritec.belvarex.session.internal.mgmt.autostreams.uicomponent.json.UIComponentRuntimeImpl;
import com.lanritec.belvarex.session.internal.mgmt.autostreams.uicomponent.json.WhenRecorder;
import com.lanritec.belvarex.session.internal.mgmt.util.URLObfuscation;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;
import java.util.Stack;
import java.util.TreeSet;

import javax.servlet.jsp.JspTagException;

public class AutoStreamRuntimeImpl implements IAutoStreamRuntime
{
  private static final String VERSION =
      ModuleVersion.register("$Id: AutoStreamRuntimeImpl.java 205204 2016-07-26 05:27:29Z jdoe $");
  /**
   * Shared logger, used here for the dangling-content warning and the templating debug message.
   */
  private static final LogHelper oLog = new LogHelper(AutoStreamRuntimeImpl.class);
  /**
   * Read once at class load from the engine settings key streams/deferredstaticcontentpermitted,
   * defaulting to true when the setting is absent; enableDeferredStaticContent copies it into the
   * per-instance flag, so the setting caps what any instance can enable.
   */
  protected static final boolean gDeferredStaticContentPermitted;
  static
  {
    gDeferredStaticContentPermitted = PREngineProvider.getExec().getSettings().getAsBoolean("streams/deferredstaticcontentpermitted", true);
  };

  /**
   * Owning thread; change trackers and action-request registrars are looked up through it rather
   * than through the current stream.
   */
  private final IPRThread mThread;
  private final StreamTools mStreamTools;

  /**
   * Current stream seen through its API type; beginStream and finishStream set it to the same
   * object as mTools, and the show-me and compiled-when paths read it.
   */
  private PegaStreamAPI mPega = null;
  /**
   * Builder tools of the innermost active stream, or null when no stream is active; most methods
   * dereference it, so they may only be called between beginStream and finishStream.
   */
  private StreamBuilderTools mTools = null;

  /**
   * Tools of enclosing streams, pushed when a nested stream begins and popped when it finishes, so
   * an empty stack in finishStream means the outermost stream is ending.
   */
  private final Stack<StreamBuilderTools> mToolsStack;
  /**
   * Static body fragments waiting to be appended; null until the first non-empty fragment arrives
   * and reset to null once written.
   */
  private List<String> mDeferredStaticBodyList = null;
  /**
   * Like mDeferredStaticBodyList but only used when template script reordering is enabled; written
   * by insertTemplateDeferredStaticBodyContent.
   */
  private List<String> mDeferredStaticTemplateBodyList = null;
  /**
   * Null means the cache manifest is off; a TreeSet keeps the URLs sorted and drops duplicates.
   */
  private SortedSet<String> mCacheManifestURLList = null;

  /**
   * Lazily created helpers; browser utils, section, layout, cell and control are dropped when the
   * outermost stream finishes, while the harness and exception helpers persist for the instance.
   */
  private BrowserUtilsRuntime mBrowserUtils = null;
  private HarnessRuntime mHarness = null;
  private SectionRuntime mSection = null;
  private LayoutRuntime mLayout = null;
  private ControlRuntime mControl = null;
  private CellRuntime mCell = null;
  private ExceptionMessages mExceptionObj = null;
  /**
   * Per-instance deferred-static-content switch, false until enableDeferredStaticContent is
   * called.
   */
  protected boolean mDeferredStaticContentEnabled = false;
  /**
   * For the flag pairs read by getters below, the Eval flag stays true until the getter first
   * computes its value, then it is cleared so later calls return the cached value without
   * evaluating again.
   */
  private boolean mInspectModeEval = true;
  private boolean mInspectMode = false;
  private boolean mFVInspectModeEval = true;
  private boolean mFVInspectMode = false;
  private boolean mTestIdModeEval = true;
  private boolean mTestIdMode = false;
  private boolean mIsAccessibleEval = true;
  private boolean mIsAccessible = false;
  private boolean mIsOffineEval = true;
  private boolean mIsOffine = false;
  private boolean mIsNotUITemplatizedEval = true;
  private boolean mIsUITemplatized = false;
  private boolean mIsMobile = false;
  private boolean mIsMobileEval = true;
  private boolean mIsPegaMobileSDK = false;
  private boolean mIsPegaMobileSDKEVal = true;
  private boolean mIsHybridClient = false;
  private boolean mIsHybridClientEval = true;
  private boolean mIsAndroid = false;
  private boolean mIsAndroidEval = true;
  private boolean mIsIOS= false;
  private boolean mIsIOSEval = true;
  private boolean mIsElectron= false;
  private boolean mIsElectronEval = true;
  private boolean mIsMSMobile = false;
  private boolean mIsMSMobileEval = true;
  private boolean mIsTablet = false;
  private boolean mIsTabletEval = true;
  private boolean mIsMobilePhone = false;
  private boolean mIsMobilePhoneEval = true;
  private boolean mIsFunctionalTestingEnabled = false;
  private boolean mIsFunctionalTestingEnabledEval = true;
  private boolean mIsClientMetricsEnableEval = true;
  private boolean mIsClientMetricsEnabled = false;
  private boolean mIsRecordEventEval = true;
  private boolean mIsRecordEventMode = false;
  private boolean mIncludeAccessibleStyles = false;
  private boolean mIncludeAccessibleStylesEval = true;
  private boolean mHasStaticContentCSSOptimization = false;
  private boolean mHasStaticContentCSSOptimizationEval = true;
  private boolean mHasStaticContentJSOptimization = false;
  private boolean mHasStaticContentJSOptimizationEval = true;
  private boolean mIsMemoryDiagnosticsEnabled = false;
  private boolean mIsMemoryDiagnosticsEnabledEval = true;
  /**
   * Values of pyOptimized that turn on JS or CSS static-content optimization; Both enables each of
   * them.
   */
  private static final String SC_OPTIM_JS = "JS";
  private static final String SC_OPTIM_CSS = "CSS";
  private static final String SC_OPTIM_BOTH = "Both";
  private SecureRandom mRandom = null;
  private int mRandomUsage = 0;
  private IUIComponentRuntime uiComponentRuntime=null;
  private IWhenRecorder    uiWhenRecorder=null;

  /**
   * Count of beginStream calls not yet matched by finishStream; UI components are emitted only
   * when it drops back to zero.
   */
  private int topStreamCounter = 0;

  public AutoStreamRuntimeImpl(IPRThread aThread)
  {
    // Stream helper fetched once from the engine generator; unlike mTools it does not change as
    // streams nest.
    mStreamTools = PREngineProvider.getGen().getStreamTools();
    mThread = aThread;
    mToolsStack = new Stack<StreamBuilderTools>();
  }

  @Override
  public void beginStream(PegaStreamAPI aTools)
  {
     // Counted before anything else so the depth is correct even for the first stream.
     topStreamCounter++;
     // Save the enclosing stream's tools only when one exists; the outermost begin leaves the
     // stack empty, which finishStream relies on.
     if (mTools != null)
     {
        mToolsStack.push(mTools);
     }
     mPega = aTools;
     mTools = (StreamBuilderTools)aTools;
     /* if new stream comes, it can be a section, which requires layout, cell and control. */
     if (mSection != null)
     {
       mSection.setStreamTools(mTools);
       mLayout = (LayoutRuntime)mSection.getLayout();
       mCell = (CellRuntime)mLayout.getCell();
       mControl = (ControlRuntime)mCell.getControl();
     }
     // Also creates the UI-component runtime on the first stream, since mTools is now non-null.
     this.getUIComponentRuntime().setStreamTools(mTools);
  }

  @Override
  public void finishStream()
  {
    topStreamCounter = topStreamCounter - 1;
    // At depth zero all collected UI components are written out, except in offline mode; isOffline
    // reads mTools, so this check must happen before the tools are released below.
    if(topStreamCounter==0 && !isOffline())
    uiComponentRuntime.emitAll();
    // Empty stack means the outermost stream is finishing.
    if (mToolsStack.empty())
    {
        /* release references held for the finished stream. */
        mPega = null;
        mTools = null;
        if (mBrowserUtils != null)
        {
          // Only browser utils and section get clean(); layout, cell and control came from the
          // section and are only dropped.
          mBrowserUtils.clean();
          mBrowserUtils = null;
        }

        if (mSection != null)
        {
          mSection.clean();
          mSection = null;
        }
        mLayout = null;
        mCell = null;
        mControl = null;
    }
    else
    {
        // restore the tools of the enclosing stream
        mTools = mToolsStack.pop();
        mPega = mTools;
        if (mSection != null)
        {
          mSection.setStreamTools(mTools);
        }
        this.getUIComponentRuntime().setStreamTools(mTools);
    }
  }

  /**
   * Writes to the current stream; fails with a NullPointerException if no stream is active.
   */
  public void appendString(String aSource)
  {
    mTools.appendString(aSource);
  }

  /**
   * Shortcut method to get helper class
   * @return StreamTools
   */
  public StreamTools getStreamTools()
  {
    return mStreamTools;
  }

  public IPRThread getThread()
  {
    return mThread;
  }

  public PegaStreamAPI getToolsAPI()
  {
    return mTools;
  }

  @Override
  public void getBinaryFileRef(String aApp, String aFileName)
  {
    // Defaults bKeepCase to false.
    getBinaryFileRef(aApp, aFileName, Boolean.valueOf(false));
  }

  @Override
  public void getBinaryFileRef(String aApp, String aFileName, Boolean bKeepCase)
  {
    // Emits the reference into the current stream through BinaryFileRefRuntime; the name-returning
    // variants below return it instead.
    BinaryFileRefRuntime.emitBinaryFileReference(this, aApp, aFileName, bKeepCase);
  }

  @Override
  public String getBinaryFileRefName(String aApp, String aFileName)
  {
    return getBinaryFileRefName(aApp, aFileName, Boolean.valueOf(false));
  }

  @Override
  public String getBinaryFileRefName(String aApp, String aFileName, Boolean bKeepCase)
  {
    return BinaryFileRefRuntime.getBinaryFilenameReference(this, aApp, aFileName, bKeepCase);
  }

  @Override
  public String getBinaryFileRefName(String aApp, String aPrimaryFileName, String aAlternateFileName)
  {
    // Looks up the primary name first; only when that gives a blank result is the alternate name
    // tried, with the last flag set to true on that second call.
    String fileRef = BinaryFileRefRuntime.getBinaryFilenameReference(this, aApp, aPrimaryFileName, false, false);
    if (StringUtils.isBlank(fileRef))
    {
      fileRef = BinaryFileRefRuntime.getBinaryFilenameReference(this, aApp, aAlternateFileName, false, true);
    }

    return fileRef;
  }

  @Override
  public void addStaticBodyAtEnd(String aStaticBody)
  {
    // Null or empty bodies are ignored, so the list never holds empty entries and stays null if
    // nothing real is added.
    if (aStaticBody != null && aStaticBody.length() > 0)
    {
      if (mDeferredStaticBodyList == null)
      {
        mDeferredStaticBodyList = new ArrayList<String>();
      }

      mDeferredStaticBodyList.add(aStaticBody);
    }
  }


  @Override
  public void addStaticTemplateBodyAtEnd(String aStaticBody)
  {
    // Without template script reordering, template bodies join the ordinary deferred list;
    // otherwise they go to a separate list emitted by insertTemplateDeferredStaticBodyContent.
    if(!this.getUIComponentRuntime().getScriptLoader().isTemplateScriptReorderEnabled()) {
     addStaticBodyAtEnd(aStaticBody);
    }
    else {
        if (aStaticBody != null && aStaticBody.length() > 0)
        {
          if (mDeferredStaticTemplateBodyList == null)
          {
            mDeferredStaticTemplateBodyList = new ArrayList<String>();
          }
          mDeferredStaticTemplateBodyList.add(aStaticBody);
        }
    }

}

  // Enables the generation of a cache manifest list.
  @Override
  public void enableCacheManifest()
  {
    // Calling again replaces any set already collected, discarding earlier URLs.
    mCacheManifestURLList = new TreeSet<String>();
  }

  // Determine if the cache manifest is enabled.
  @Override
  public boolean isCacheManifestEnabled()
  {
    return (mCacheManifestURLList != null);
  }

  // Used to add content URLs to the list used to generate
  // the cache manifest.
  @Override
  public void addCacheManifestURL(String contentURL)
  {
    // URLs are silently ignored while the manifest is not enabled.
    if(mCacheManifestURLList != null)
    {
      mCacheManifestURLList.add(contentURL);
    }
  }

  // Returns the list of URLs in the cache manifest.
  @Override
  public String getCacheManifestURLs()
  {
    // Returns one URL per line, each ending in a newline, in sorted order; for example adding
    // b.js, a.css and b.js gives "a.css\nb.js\n". Returns an empty string when the manifest was
    // never enabled.
    String result = "";

    if(mCacheManifestURLList != null)
    {
      StringBuilder urlListContent = new StringBuilder(256);

      for (String contentURL : mCacheManifestURLList)
      {
        urlListContent.append(contentURL).append("\n");
      }

      result = urlListContent.toString();
    }

    // Clears the set even after returning the text, so the manifest is disabled until
    // enableCacheManifest is called again and a second call returns an empty string.
    mCacheManifestURLList = null; // done with it

    return result;
  }


  @Override
  public void insertDeferredStaticBodyContent()
  {
    // Appends each deferred body to the current stream in the order added, then drops the list so
    // the same fragments are not written twice.
    if (mDeferredStaticBodyList != null && mDeferredStaticBodyList.size() > 0)
    {
      for (String body : mDeferredStaticBodyList)
      {
        this.appendString(body);
      }

      mDeferredStaticBodyList = null;
    }
  }

  @Override
  public void insertTemplateDeferredStaticBodyContent()
  {
    // Same as insertDeferredStaticBodyContent, but for the template-specific list.
    if (mDeferredStaticTemplateBodyList != null && mDeferredStaticTemplateBodyList.size() > 0)
    {
      for (String body : mDeferredStaticTemplateBodyList)
      {
        this.appendString(body);
      }

      mDeferredStaticTemplateBodyList = null;
    }
  }

  @Override
  public void enableDeferredStaticContent()
  {
    // Turns the per-instance switch on only when the class-wide setting permits it; otherwise it
    // is left false.
    mDeferredStaticContentEnabled = gDeferredStaticContentPermitted;
  }

  @Override
  public String handleDanglingStaticBodyContent(String aStream, String aStreamName)
  {
    // Returns aStream unchanged unless deferred bodies are pending and aStream is non-empty.
    String result = aStream;

    if (aStream != null && aStream.length() > 0 && mDeferredStaticBodyList != null && mDeferredStaticBodyList.size() > 0)
    {
      int pos = -1;

      if (pos >= 0)
      {
        int bufNeeded = aStream.length();
        for (String body : mDeferredStaticBodyList)
        {
          bufNeeded += body.length();
        }

        StringBuilder buf = new StringBuilder(bufNeeded);
        buf.append(aStream.substring(0, pos));
        for (String body : mDeferredStaticBodyList)
        {
          buf.append(body);
        }
        buf.append(aStream.substring(pos));
        result = buf.toString();
        mDeferredStaticBodyList = null;
        if (oLog.isInfoEnabled())
        {
          oLog.info("Dangling deferred static content inserted into: " + aStreamName);
        }
      }
      else
      {
        int bufNeeded = 0;
        for (String body : mDeferredStaticBodyList)
        {
          bufNeeded += body.length();
        }

        StringBuilder buf = new StringBuilder(bufNeeded);
        for (String body : mDeferredStaticBodyList)
        {
          buf.append(body);
        }

        // Reserves room for the pending bodies plus the message text around them.
        StringBuilder message = new StringBuilder(bufNeeded + 512);

        // Without JS optimization the warning lists every pending body so the lost content is
        // visible in the log; with it only a short note is logged.
        if(!hasStaticContentJSOptimization())
        {
          message.append("Dangling deferred static content cannot be inserted into: ").append(aStreamName).append("\n omitted content: ");
          for (String body : mDeferredStaticBodyList)
          {
            message.append("\n").append(body);
          }
        }
        else
        {
          message.append("JS Preflight Optimization is on: no need to handle dangling deferred static content");
        }
        // Logged at forced warn level; the pending list is left in place on this path.
        oLog.warnForced(message);
      }
    }

    return result;
  }


  @Override
  public void emitIncludeStreamReference(String aName, String aReference, String aInputMode, String aType, ParameterPage aParamPage)
  {
    try
    {
      // Any failure in the include, including errors, is rethrown as a PRRuntimeException whose
      // message is built from the include name and type and whose cause is the original throwable.
      IncludeStreamRuntime.emitIncludeStreamReference(this, aName, aReference, aInputMode, aType, aParamPage);
    }
    catch (Throwable t)
    {
      throw new PRRuntimeException(this.getException().runtimeHelperExpMsg(aName, aType), t);
    }
  }

  // aAction: 0 replaces, 1 prepends to, 2 appends to the saved value
  @Override
  public void putSaveValue(String aName, String aValue, int aAction)
  {
    // A null name is always rejected before the action is checked.
    if (aName == null)
    {
      throw new InvalidParameterException("Save name is null.  Unable to save " + aValue);
    }
    else if (aAction == 0)
    {
      // Action 0 replaces outright without reading the old value.
      mTools.putSaveValue(aName, aValue);
    }
    else
    {
      // For actions 1 and 2 the current saved value is read first; for example with saved value ab
      // and aValue X, action 1 stores Xab and action 2 stores abX.
      String initialValue = mTools.getSaveValue(aName);

      if (aAction == 1)
      {
        StringBuilder sb = new StringBuilder();
        sb.append(aValue).append(initialValue);
        mTools.putSaveValue(aName, sb.toString());
      }
      else if (aAction == 2)
      {
        StringBuilder sb = new StringBuilder();
        sb.append(initialValue).append(aValue);

        mTools.putSaveValue(aName, sb.toString());
      }
      else
      {
        // Any action other than 0, 1 or 2 is rejected; the message shows the value that was not
        // saved.
        throw new InvalidParameterException("Action (" + aAction + ") is invalid.  Unable to save " + aValue);
      }
    }
  }

  @Override
  public void putSaveRef(String aName, String aReference, int aAction)
  {
    String value;

    if (aName == null)
    {
      throw new InvalidParameterException("Save name is null.  Unable to save " + aReference);
    }

    // The reference is resolved before the action is checked, so an invalid action still performs
    // the lookup first; a JspTagException from the lookup, such as $this outside a forEach,
    // becomes an InvalidParameterException with its message.
    try
    {
      value = this.getViaReference(aReference);
    }
    catch (JspTagException e)
    {
      throw new InvalidParameterException(e.getLocalizedMessage());
    }
    // Same replace, prepend and append rules as putSaveValue, applied to the resolved value.
    if (aAction == 0)
    {
      mTools.putSaveValue(aName, value);
    }
    else
    {
      String initialValue = mTools.getSaveValue(aName);
      if (aAction == 1)
      {
        mTools.putSaveValue(aName, value + initialValue);
      }
      else if (aAction == 2)
      {
        mTools.putSaveValue(aName, initialValue + value);
      }
      else
      {
        throw new InvalidParameterException("Action (" + aAction + ") is invalid.  Unable to save " + aReference);
      }
    }
  }

  @Override
  public void putSaveRefCSF(String name, String reference, int action)
  {
    String value;

    if (name == null)
      throw new InvalidParameterException("Save name is null.  Unable to save " + reference);

    try
    {
      value = getViaReference(reference);
      // The resolved value is passed through the cross-scripting filter before saving, unlike
      // putSaveRef.
      value = StringUtils.crossScriptingFilter(value);
    }
    catch (JspTagException e)
    {
      throw new InvalidParameterException(e.getLocalizedMessage());
    }

    // Delegates the action handling to putSaveValue, so the same 0, 1, 2 rules and errors apply to
    // the filtered value.
    putSaveValue(name, value, action);
  }

  // Resolves a reserved string, a nested $this reference or a scalar property reference to its value
  private String getViaReference(String aReference) throws JspTagException
  {
    String saveValue = null;

    // Three cases in order: a reserved string reference, a nested $this reference (needs an active
    // forEach page), or a plain property reference on the current stream.
    byte stringType = getStreamTools().isReservedStringRef(aReference);
    // -1 means the reference is not of that kind; any other byte is passed back as the type code.
    if (stringType != -1)
    {
      saveValue = getStreamTools().getStringValue(aReference, getToolsAPI(), stringType);
    }
    else
    {
      ClipboardProperty temp = null;
      stringType = getStreamTools().isNestedThis(aReference);
      if (stringType != -1)
      {
        /* throw an error if $this and getActive() is null. */
        if (getToolsAPI().getActive() == null)
        {
          throw new JspTagException(aReference + " must be referenced from within a forEach tag.  Unable to reference value");
        }

        temp = getStreamTools().getNestedProperty(aReference, getToolsAPI(), stringType);
        saveValue = temp.getStringValue();
      }
      else
      {
        // A property that is missing or not scalar resolves to an empty string rather than an
        // error.
        temp = getToolsAPI().getIfPresent(aReference);
        if (temp != null && temp.isScalar()) // found and scalar
        {
          saveValue = temp.getStringValue();
        }
        else // for not found
        {
          saveValue = "";
        }
      }
    }

    return saveValue;
  }

  /* internal accessor.  do not expose as a property with getter/setter */
  @Override
  public IBrowserUtilsRuntime getBrowserUtils()
  {
    // Created on first use against the current tools and kept until the outermost stream finishes.
    if (mBrowserUtils == null)
    {
      mBrowserUtils = new BrowserUtilsRuntime(mTools);
    }

    return mBrowserUtils;

  }

  /**
   * @return IHarnessRuntime
   */
  @Override
  public IHarnessRuntime getHarness()
  {
    // Created once per instance and bound to the tools current at that moment; unlike the section
    // it is not rebound in beginStream or finishStream.
    if (mHarness == null)
    {
      mHarness = new HarnessRuntime();
      mHarness.setStreamTools(mTools);
      mHarness.setAutoRuntime(this);
    }

    return mHarness;
  }

  @Override
  public ISectionRuntime getSection()
  {
    if (mSection == null)
    {
      // Created on first use; layout, cell and control are all obtained through this section so
      // they share its stream tools.
      mSection = new SectionRuntime();
      mSection.setStreamTools(mTools);
      mSection.setAutoRuntime(this);
    }

    return mSection;
  }

  @Override
  public ILayoutRuntime getLayout()
  {
    if (mLayout == null)
    {
      // Cached until the outermost stream finishes or beginStream refreshes it from an existing
      // section.
      mLayout = (LayoutRuntime) this.getSection().getLayout();
    }

    return mLayout;
  }

  @Override
  public ICellRuntime getCell()
  {
    if (mCell == null)
    {
      mCell = (CellRuntime) this.getSection().getCell();
    }

    return mCell;
  }

  @Override
  public ExceptionMessages getException()
  {
    if(mExceptionObj == null)
    {
      // Created once and kept for the whole instance; it builds the error messages used by the
      // include and when-handling paths.
      mExceptionObj = new ExceptionMessages();
      mExceptionObj.setAutoRuntime(this);
    }

    return mExceptionObj;
  }

  @Override
  public IControlRuntime getControl()
  {
    if (mControl == null)
    {
      mControl = (ControlRuntime) this.getSection().getControl();
    }

    return mControl;
  }

  @Override
  public boolean doOnlyOnce(String aCheckName)
  {
    // checkOnlyOnce is negated, so this returns true the first time a name is checked and false on
    // later calls; for example doOnlyOnce("x") gives true, then false.
    return !mTools.checkOnlyOnce(aCheckName);
  }

  @Override
  public IStaticContentRuntime getStaticBlock(String aType)
  {
    // Returns a new helper on every call; nothing is cached.
    return new StaticContentRuntime(this, aType);
  }

  @Override
  public String getClassName()
  {
    // The three getters read stream properties of the current stream and return null when a key is
    // absent.
    return (String) mTools.getStreamProperties().get("pyClassName");
  }

  @Override
  public String getRuleName()
  {
     return (String) mTools.getStreamProperties().get("pyStreamName");
  }

  @Override
  public String getHandle()
  {
     return (String) mTools.getStreamProperties().get("pzInsKey");
  }

  // aShowMeType: 0 declarative, 1 field value, 2 insert, 3 property
  @Override
  public void implementShowMe(int aShowMeType, String[] aParams)
  {
    // Each type first checks that its show-me kind is enabled on the current stream before
    // fetching and running the handler; types other than 0 to 3 do nothing.
    ShowMe showMeImpl = null;
    boolean doShowMe = false;
    switch (aShowMeType)
    {
      case 0:
        doShowMe = mPega.isShowMeDeclarativeEnabled();
        if (doShowMe)
        {
          showMeImpl = PREngineProvider.getGen().getShowMeDeclarative();
          showMeImpl.doShowMe(mPega, null, aParams, null);
        }
        break;
      case 1:
        doShowMe = mPega.isShowMeFieldValueEnabled();
        if (doShowMe)
        {
          showMeImpl = PREngineProvider.getGen().getShowMeFieldValue();
          showMeImpl.doShowMe(mPega, null, aParams, null);
        }
        break;
      case 2:
        doShowMe = mPega.isShowMeInsertEnabled();
        if (doShowMe)
        {
          showMeImpl = PREngineProvider.getGen().getShowMeInsert();
          showMeImpl.doShowMe(mPega, null, aParams, null);
        }
        break;
      case 3:
        doShowMe = mPega.isShowMePropertyEnabled();
        if (doShowMe)
        {
          showMeImpl = PREngineProvider.getGen().getShowMeProperty();
          showMeImpl.doShowMe(mPega, null, aParams, null);
        }
        break;
    }
  }

  @Override
  public IStreamChangeTracker getChangeTracker(String aID)
  {
      // Trackers are looked up per thread by ID, so the same ID gives the tracker kept for this
      // thread rather than one tied to the current stream.
      return StreamChangeTracker.getChangeTrackerFor(mThread, aID);
  }

  @Override
  public IStreamChangeTracker getChangeTracker(String aID, String aPageName, String aWindowID)
  {
      return StreamChangeTracker.getChangeTrackerFor(mThread, aID, aPageName, aWindowID);
  }

  @Override
  public IStreamChangeTracker getChangeTracker(String aID, String aPageName, String aWindowID, Set aPagesToTrack)
  {
      return StreamChangeTracker.getChangeTrackerFor(mThread, aID, aPageName, aWindowID, aPagesToTrack);
  }

  @Override
  public boolean isURLEncryptionEnabled()
  {
    // With no active stream or no requestor, false is passed as the requestor setting.
    return URLObfuscation.isURLObfuscationEnabled(mTools != null && mTools.getRequestor() != null ? ((IPRRequestor)mTools.getRequestor()).isSecureFeaturesForURLTamperingEnabled() : false);
  }

  @Override
  public void enableInspectMode()
  {
    // Enable and disable set the value directly and clear the Eval flag, so the when rule is never
    // consulted after either call.
    this.mInspectMode = true;
    this.mInspectModeEval = false;
  }
  @Override
  public void disableInspectMode()
  {
    this.mInspectMode = false;
    this.mInspectModeEval = false;
  }
  @Override
  public boolean isInspectMode()
  {

    // Evaluated once through the thread's public API using the when rule named in pyBlockName,
    // then cached.
    if(this.mInspectModeEval)
    {
      ParameterPage param = new ParameterPage();
      param.putString("pyBlockName", "pyEnableUIInspector");
      this.mInspectMode = ThreadContainer.get().getPublicAPI().evaluateWhen(param);
      this.mInspectModeEval = false;
    }
    return this.mInspectMode;
  }

  @Override
  public boolean isFunctionalTestingEnabled()
  {

    // Same once-only evaluation pattern as isInspectMode; the result also turns on test IDs and
    // inspector data below.
    if(mIsFunctionalTestingEnabledEval)
    {
      ParameterPage param = new ParameterPage();
      param.putString("pyBlockName", "pyEnableFunctionalTesting");
      mIsFunctionalTestingEnabled = ThreadContainer.get().getPublicAPI().evaluateWhen(param);
      mIsFunctionalTestingEnabledEval = false;
    }
    return mIsFunctionalTestingEnabled;
  }

  @Override
  public boolean isClientMetricsEnabled()
  {
    if (mIsClientMetricsEnableEval)
    {
        ParameterPage param = new ParameterPage();
        param.putString("pyBlockName", "pxIsClientPerfromanceMetrics");
        mIsClientMetricsEnabled = ThreadContainer.get().getPublicAPI().evaluateWhen(param);
        mIsClientMetricsEnableEval = false;
    }
    return mIsClientMetricsEnabled;
  }

  @Override
  public boolean isFieldValueInspectMode()
  {
    if (mFVInspectModeEval)
    {
      ParameterPage param = new ParameterPage();
      param.putString("pyBlockName", "pzEnableFVInspector");
      mFVInspectMode = ThreadContainer.get().getPublicAPI().evaluateWhen(param);
      mFVInspectModeEval = false;
    }
    return mFVInspectMode;
  }

public boolean isTestIdMode()
  {
    if (mTestIdModeEval)
    {
      ParameterPage param = new ParameterPage();
      param.putString("pyBlockName", "pzEnableTestId");
      // Unlike the other cached checks this uses the current stream's evaluateWhen, so the first
      // call needs an active stream.
      mTestIdMode = mTools.evaluateWhen(param);
      mTestIdModeEval = false;
    }
    return mTestIdMode;
  }

  public String getTestIdIfEnabled(String testId)
  {
    // Returns an empty string when neither test-id mode nor functional testing is on; otherwise
    // for example btn1 becomes data-test-id='btn1'.
    StringBuilder response = new StringBuilder();
    if (isTestIdMode() || isFunctionalTestingEnabled())
    {
        response.append("data-test-id='").append(testId).append("'");
    }
    return response.toString();
  }

  @Override
  public String getTestIdIfEnabled(String testId, boolean ignoreDataTestId)
  {
      StringBuilder response = new StringBuilder();
      if (isTestIdMode() || isFunctionalTestingEnabled())
      {
          // With ignoreDataTestId the raw ID is returned without the attribute wrapper.
          if (ignoreDataTestId)
          {
              response.append(testId);
          }
          else
          {
              response.append("data-test-id='").append(testId).append("'");
          }
      }
      return response.toString();
  }

  @Override
  public String getInpectorDataIfEnabled(String type, String subType, String aReference, String ruleName, String objClass, String applyTo)
  {
    return getInpectorDataIfEnabled(type, subType, aReference, ruleName, objClass, applyTo, null);
  }

  public String getInpectorDataIfEnabled(String type, String subType, String aReference, String ruleName, String objClass, String applyTo, HashMap hAdditionalJSON)
  {
    String response = "";
    // Builds the attribute only in inspect mode or when functional testing is enabled; otherwise
    // returns an empty string.
    if(isInspectMode() || isFunctionalTestingEnabled())
    {
      response = getInpectorData(type, subType, aReference, ruleName, objClass, applyTo, hAdditionalJSON);
    }
    return response;
  }

  @Override
  public String getInpectorData(String type, String subType, String aReference, String ruleName, String objClass, String applyTo)
  {
    return getInpectorData(type, subType, aReference, ruleName, objClass, applyTo, null);
  }

  public String getInpectorData(String type, String subType, String aReference, String ruleName, String objClass, String applyTo, HashMap hAdditionalJSON)
  {
    // Builds a data-ui-meta attribute holding an object with single-quoted keys and values; type
    // is always present, and for example type Button with subType "a b" and no other values gives
    // data-ui-meta="{'type':'Button','subType':'a%20b'}".
    StringBuffer metaDataSb = new StringBuffer();

    metaDataSb.append("data-ui-meta=\"{");
    metaDataSb.append("'type':'");
    metaDataSb.append(type);
    metaDataSb.append("'");

    try
    {
      if (subType != null && !subType.equals(""))
      {
        metaDataSb.append(",'subType':'");
        // URL-encodes the subtype and turns the + that URLEncoder uses for spaces into %20; UTF-8
        // is always supported, so the empty catch is not reached in practice.
        metaDataSb.append((URLEncoder.encode(subType,"UTF-8")).replace("+","%20"));
        metaDataSb.append("'");
      }
    }catch(UnsupportedEncodingException e){}

    try
    {
      // The clipboard path is also skipped for the reference .pyTemplateInputBox, compared without
      // regard to case.
      if (aReference != null && !aReference.equals("") && !aReference.equalsIgnoreCase(".pyTemplateInputBox"))
      {
        metaDataSb.append(",'clipboardPath':'");
        metaDataSb.append((URLEncoder.encode(aReference,"UTF-8")).replace("+","%20"));
        metaDataSb.append("'");
      }
     }catch(UnsupportedEncodingException e){}
    if (ruleName != null && !ruleName.equals(""))
    {
      metaDataSb.append(",'ruleName':'");
      metaDataSb.append(ruleName);
      metaDataSb.append("'");
    }
    // For section, harness and flow-action classes the current stream's pzInsKey is written as
    // insKey and objClass and applyTo are left out; for any other class objClass and className are
    // written when non-empty.
    if (objClass != null && (objClass.equalsIgnoreCase("Rule-HTML-Section") || objClass.equalsIgnoreCase("Rule-HTML-Harness") || objClass.equalsIgnoreCase("Rule-Obj-FlowAction")))
    {
      String sInsKey = getHandle();
      metaDataSb.append(",'insKey':'");
      metaDataSb.append(sInsKey);
      metaDataSb.append("'");
    }else{
      if(objClass != null && !objClass.equals(""))
      {
        metaDataSb.append(",'objClass':'");
        metaDataSb.append(objClass);
        metaDataSb.append("'");
      }
      if(applyTo != null && !applyTo.equals(""))
      {
        metaDataSb.append(",'className':'");
        metaDataSb.append(applyTo);
        metaDataSb.append("'");
      }
    }
    //add additional key-value pair to ui-meta if given.
    if (hAdditionalJSON != null && !hAdditionalJSON.isEmpty())
    {
      Iterator iterJSON = hAdditionalJSON.keySet().iterator();
      while (iterJSON.hasNext())
      {
        String sKey = (String) iterJSON.next();
        String sValue = (String) hAdditionalJSON.get(sKey);
        // Pairs whose key or value is an empty string are skipped; entries are added in the map's
        // iteration order.
        if(!"".equals(sValue) && !"".equals(sKey))
        {
          metaDataSb.append(",'").append(sKey).append("':'").append(sValue).append("'");
        }
      }
    }
    metaDataSb.append("}\"");

    return metaDataSb.toString();
  }

  @Override
  public String getDataUIMetaAttribute(String uiMetaValue)
  {
    StringBuilder response = new StringBuilder() ;
    response.append("");
    // An empty uiMetaValue, or both modes being off, gives an empty string.
    if((isInspectMode() || isFunctionalTestingEnabled()) && !"".equals(uiMetaValue))
    {
      response.append("data-ui-meta=\"");
      response.append(uiMetaValue);
      response.append("\"");
    }
      return response.toString();

  }


  private boolean simpleWhenExecution(String ruleName)
  {
    // Builds a parameter page naming the when rule and the current stream's class before
    // evaluating it through the current tools.
    ParameterPage param = new ParameterPage();
    param.putString("pxObjClass", null);
    param.putString("pyClassName", getClassName());
    param.putString("pyBlockName", ruleName);
    return mTools.evaluateWhen(param);
  }

  @Override
  public boolean isAccessible()
  {
    // Evaluated on every call; these device and accessibility checks do not use the cached flag
    // pairs.
    return mTools.getUIEngine().getWhenEvaluator().evaluate("isAccessible");
  }
  @Override
  public boolean isOffline(){
    // Offline is true only when the requestor's pzIsOfflineEnabled is exactly "true" and the root
    // parameter isRemoteCase is not "true"; the answer is cached, so later changes to either value
    // are not seen by this instance.
    if(mIsOffineEval){
      String pzIsOfflineEnabled = mTools.getString("pxRequestor.pzIsOfflineEnabled");
      String remoteCase = mTools.getRootParamValue("isRemoteCase");
      if(!StringUtils.isBlank(pzIsOfflineEnabled)
        && "true".equals(pzIsOfflineEnabled)
        && !"true".equals(remoteCase)) mIsOffine = true;
      mIsOffineEval = false;
    }

    return mIsOffine;
  }

  /**
   * @return true if the pyIsOfflineBrowser when rule holds, false otherwise.
   */
  @Override
  public boolean isOfflineBrowser()
  {
    return mTools.getUIEngine().getWhenEvaluator().evaluate("pyIsOfflineBrowser");
  }

  /* This check is valid only while offline template is getting generated. */
  @Override
  public boolean isForOfflineTemplate()
  {
    // True only while offline, when the package runtime can package, and when the
    // isForPackagingTempWorkPage parameter is not "true".
    boolean isOffline = isOffline();

    String isForPackagingTempWorkPage = mTools.getParamValue("isForPackagingTempWorkPage");
    if(isOffline && mTools.getPackageRuntime().canPackage() && !("true".equals(isForPackagingTempWorkPage)) )
    {
      return true;
    }
    return false;
  }

  /* This is true any time the offline environment is being generated including the template generation. */
  @Override
  public boolean isOfflineGeneration()
  {
    // Requires both offline mode and the isForOfflineGeneration parameter being exactly "true".
    String isOfflineGeneration = this.getToolsAPI().getParamValue("isForOfflineGeneration");
    return isOffline() && "true".equals(isOfflineGeneration);
  }

  @Override
  public boolean isMobile()
  {
      return mTools.getUIEngine().getWhenEvaluator().evaluate("pyIsMobile");
  }

  @Override
  public boolean isPegaMobileSDK(){
      return mTools.getUIEngine().getWhenEvaluator().evaluate("pzIsPegaMobileSDK");
  }
  @Override
  public boolean isHybridClient(){
      return mTools.getUIEngine().getWhenEvaluator().evaluate("pyIsHybridClient");
  }

  @Override
  public boolean isAndroid(){
      return mTools.getUIEngine().getWhenEvaluator().evaluate("pyIsAndroid");
  }
  @Override

  public boolean isIOS(){
      return mTools.getUIEngine().getWhenEvaluator().evaluate("pyIsIOS");
  }

  @Override
  public boolean isMSMobile(){
    return mTools.getUIEngine().getWhenEvaluator().evaluate("pyIsMicrosoftMobile");
  }
  @Override
  public boolean isTablet(){
      return mTools.getUIEngine().getWhenEvaluator().evaluate("pyIsTablet");
  }
  @Override
  public boolean isElectronContainer()
  {
    return mTools.getUIEngine().getWhenEvaluator().evaluate("pyIsPegaElectronContainer");
  }
  @Override
  public IActionRequestRegistrar getActionRequestRegistrar(String aID)
  {
      // Registrars are kept on the thread's requestor, so they outlive the current stream; the
      // two-argument form passes a flag controlling creation when none exists.
      IActionRequestRegistrar registrar = mThread.getRequestor().getActionRequestRegistrar(aID);

      return registrar;
  }

  @Override
  public IActionRequestRegistrar getActionRequestRegistrar(String aID, boolean aCreateIfNotPresent)
  {
      IActionRequestRegistrar registrar = mThread.getRequestor().getActionRequestRegistrar(aID, aCreateIfNotPresent);

      return registrar;
  }

  @Override
  public String createActionRequestRegistrar()
  {
      // These helpers cast the current tools to Executable and work with the owning thread.
      return ActionRequestHelper.createActionRequestRegistrar((Executable)getToolsAPI(), mThread);
  }

  @Override
  public IActionRequest getActionRequest()
  {
      return ActionRequestHelper.getActionRequest((Executable)getToolsAPI(), mThread);
  }

  @Override
  public IActionRequest getPropertyActionRequest()
  {
      return ActionRequestHelper.getPropertyActionRequest((Executable)getToolsAPI(), mThread);
  }

  @Override
  public void registerActionRequest(IActionRequest actionRequest)
  {
      ActionRequestHelper.registerActionRequest((Executable)getToolsAPI(), mThread, actionRequest);
  }

  /**
   * Given a test, evaluate it with variables in scope.
   * @return boolean
   */
  @Override
  public boolean evaluateWhen(String aTest, String aName, boolean aJava)
  {
    /* wrapper might throw an exception, wrap it and throw it again. */
    try
    {
    	// The test text is first passed through fixMultiTest; a JspTagException from evaluation is
    	// rethrown as an unchecked PRRuntimeException.
    	return mStreamTools.evaluateWhen(mTools, fixMultiTest(aTest), aName, aJava);
    }
    catch (JspTagException ex)
    {
      throw new PRRuntimeException(ex);
    }
  }
  
  private int skip_spaces(String test, int p) {
    // Returns the first index at or after p that is not a space, or test.length() when only spaces
    // remain.
    for (; p < test.length() && test.charAt(p) == ' '; p++);
    return p;
  }
  
  // Wraps the negated first operand of an unparenthesized "!a && b" / "!a || b" test in parentheses
  private String fixMultiTest(String test) {
    // Returns null for null or empty input and leaves the test unchanged unless it starts with !
    // followed by something other than an opening parenthesis and contains && or ||. For example
    // "!a && b" has its first && at index 3 and becomes "(!a )&& b", so the negation covers only
    // the first operand.
    int p;
    if (test == null)
      return null;
    p = skip_spaces(test, 0);
    if (test.length() == 0)
      return null;
    if (test.charAt(p) != '!')
      return test;
    p++;
    p = skip_spaces(test, p);
    if (test.charAt(p) == '(')
      return test;
    int andPos = test.indexOf("&&");
    int orPos = test.indexOf("||");
    // The sum is negative only when both searches return -1, so a test with at least one operator
    // continues.
    if ((andPos + orPos) < 0)
      return test;
    // Uses whichever operator occurs first, so in "!a || b && c" the wrap ends before ||.
    if (andPos == -1)
      p = orPos;
    else if (orPos == -1)
      p = andPos;
    else
      p = andPos < orPos ? andPos : orPos;
    if (p > -1) {
      test = StringUtils.concat(0, "(", test.substring(0, p), ")", test.substring(p));
    }
    return test;
  }

  /**
   * Evaluate compiled when expression with variables in scope.
   * @return boolean
   */
  @Override
  public boolean evaluateCompiledWhen(String aCompiledExpression)
  {
    /* wrapper might throw an exception, wrap it and throw it again. */
    try
    {
      // Evaluated against mPega rather than mTools; a JspTagException is rethrown unchecked.
      return PREngineProvider.getGen().evaluateCompiledWhen(mPega, aCompiledExpression);
    }
    catch(JspTagException ex)
    {
      throw(new PRRuntimeException(ex));
    }
  }

  @Override
  public boolean handleEvaluateWhen(String compiledWhen, String strWhen, String type, String level)
  {
    // In live design view every when condition counts as true, so all conditional content is
    // rendered.
    if (((StreamBuilderTools)this.getToolsAPI()).isLiveDesignViewMode())
    {
      return true;
    }
    else
    {
      boolean bWhen = false;
      try
      {
        // wrap the underlying call and handle any exception case
        bWhen = evaluateCompiledWhen(compiledWhen);
      }
      catch (Throwable e)
      {
        // Any failure is replaced by a PRRuntimeException whose message is built from the when
        // text, type and level.
        throw new PRRuntimeException(this.getException().whenExpressionExpMsg(strWhen, type, level));
      }
      return bWhen;
    }
  }

  /**
   * get UI component instance
   * @param    componentType is type of component(BUTTON, TEXT, IMAGE, TEMPLATE.......) 
   * @returns  @see IUIComponent instance 
   */

  @Override
  public IUIComponent getUIComponent(IUIComponent.ComponentType componentType)
  {
    // Both getUIComponent forms go through getUIComponentRuntime, so they need an active stream.
    return this.getUIComponentRuntime().getUIComponentInstance(componentType);
  }

  /**
   * get UI (Default UI_Component) component instance
   * @returns  @see IUIComponent instance 
   */

  @Override
  public IUIComponent getUIComponent()
  {
    return this.getUIComponentRuntime().getUIComponentInstance();
  }

  @Override
  public IUIComponentRuntime getUIComponentRuntime()
  {
    // Returns null when no stream is active; otherwise one runtime is created per instance and
    // kept across streams.
    if(this.mTools != null)
    {
      if(uiComponentRuntime==null)
    {
      uiComponentRuntime= new UIComponentRuntimeImpl();
      if(mTools.getParameterPage() != null) {
        // The root UITemplatingStatus parameter forces the template status: Y also turns off
        // extraction of scripts not marked for templating and loads scripts immediately, while any
        // other non-blank value forces N.
        String templateStatus = mTools.getRootParamValue("UITemplatingStatus");
        if(!StringUtils.isBlank(templateStatus)) {
          if("Y".equals(templateStatus)) {
            uiComponentRuntime.getScriptLoader().disableNTScriptsExtraction();
            uiComponentRuntime.forceTemplateStatus('Y');
            uiComponentRuntime.enableImmediateScriptLoad();
          }else {
            uiComponentRuntime.forceTemplateStatus('N');
          }
        }
        // A UITemplatingScriptLoad parameter of "true" turns on immediate script loading even
        // without a forced status.
        if("true".equals(mTools.getParamValue("UITemplatingScriptLoad"))) uiComponentRuntime.enableImmediateScriptLoad();
      }
    }
    // Rebound on every call, so it always writes to the current stream.
    uiComponentRuntime.setStreamTools(mTools);
    return uiComponentRuntime;
  }
  else
  {
    return null;
  }
  }

  @Override
  public boolean isUITemplatized() {
    if(mIsNotUITemplatizedEval) {
      // The when rule is evaluated once; the flag is cleared before the stack check so a failure
      // there does not cause re-evaluation.
      mIsUITemplatized=mTools.getUIEngine().getWhenEvaluator().evaluate("pyIsUITemplatized");
      mIsNotUITemplatizedEval=false;
      try{
        // Looks at the frame just below the root of the stack; isRemoteCase "true" there, compared
        // without regard to case, forces the answer to false.
        PRStackFrame stackFrame = mTools.getStackFrame().getRootOfStack().getNext();
        if(stackFrame!=null){
          StringMap stackFrameParamPage = stackFrame.getParameterPage();
          if(stackFrameParamPage != null) {
            String isRemoteCase =  stackFrameParamPage.getString("isRemoteCase");
            if ("true".equalsIgnoreCase(isRemoteCase)){
              mIsUITemplatized=false;
            }
          }
        }
      }catch(Exception e){
    		// Errors are only logged at debug level and leave the when-rule result in place.
    		oLog.debug("Error while updating UI template flag.");
      }
    }
    return mIsUITemplatized;
  }


  @Override
  public boolean isOrientationRTL()
  {
  /*  Check for Right to Left Pluggables */

      return mTools.getUIEngine().isOrientationRTL();
  }

  @Override
  public IWhenRecorder getWhenRecorder()
  {
    // Returns null outside a stream; otherwise one recorder is kept for the whole instance.
    if(this.mTools != null)
    {
      if(uiWhenRecorder==null)
      {
        uiWhenRecorder = new WhenRecorder();
      }
      return uiWhenRecorder;
    }
    else
    {
      return null;
    }

  }

  @Override
  public boolean isMobilePhone()
  {
    return mTools.getUIEngine().getWhenEvaluator().evaluate("pyIsMobilePhone");
  }

  @Override
  public boolean hasStaticContentCSSOptimization(){
    if(mHasStaticContentCSSOptimizationEval)
    {
      // Walks pyPortal, then its pyStaticContentOptimization page, and turns CSS optimization on
      // only when pyUseOptimized is true and pyOptimized is CSS or Both; any missing step leaves
      // it false, and the result is cached.
      ClipboardPage pyPortal = mTools.findPage("pyPortal");
      if(pyPortal != null)
      {
        ClipboardProperty pyStaticContentOptimization = pyPortal.getIfPresent("pyStaticContentOptimization");
        if(pyStaticContentOptimization != null)
        {
          ClipboardPage staticContentPage = pyStaticContentOptimization.getPageValue();
          ClipboardProperty pyUseOptimized = staticContentPage.getIfPresent("pyUseOptimized");
          String pyOptimized = staticContentPage.getStringIfPresent("pyOptimized");
          if(pyUseOptimized != null && pyOptimized != null && pyUseOptimized.toBoolean() && (SC_OPTIM_CSS.equals(pyOptimized) || SC_OPTIM_BOTH.equals(pyOptimized)))
          {
            mHasStaticContentCSSOptimization = true;
          }

        }
      }
      mHasStaticContentCSSOptimizationEval = false;
    }
    return mHasStaticContentCSSOptimization;
  }

  @Override
  public boolean hasStaticContentJSOptimization()
  {
    if(mHasStaticContentJSOptimizationEval)
    {
      // Same walk as the CSS check, but pyOptimized must be JS or Both; the result also decides
      // which warning handleDanglingStaticBodyContent logs.
      ClipboardPage pyPortal = mTools.findPage("pyPortal");
      if(pyPortal != null)
      {
        ClipboardProperty pyStaticContentOptimization = pyPortal.getIfPresent("pyStaticContentOptimization");
        if(pyStaticContentOptimization != null)
        {
          ClipboardPage staticContentPage = pyStaticContentOptimization.getPageValue();
          ClipboardProperty pyUseOptimized = staticContentPage.getIfPresent("pyUseOptimized");
          String pyOptimized = staticContentPage.getStringIfPresent("pyOptimized");
          if(pyUseOptimized != null && pyOptimized != null && pyUseOptimized.toBoolean() && (SC_OPTIM_JS.equals(pyOptimized) || SC_OPTIM_BOTH.equals(pyOptimized)))
          {
            mHasStaticContentJSOptimization = true;
          }

        }
      }
      mHasStaticContentJSOptimizationEval = false;
    }
    return mHasStaticContentJSOptimization;
  }

  @Override
  public boolean isIncludeAccessibleStyles()
  {
    return  mTools.getUIEngine().getWhenEvaluator().evaluate("IncludeAccessibleStyles");
  }

  @Override
  public boolean isMemoryDiagnosticsEnabled(){
    return mTools.getUIEngine().getWhenEvaluator().evaluate("pyEnableMemoryDiagnostics");
  }

  @Override
  public String getSkeletonStream(String skeletonName)
  {
    // A null or blank name falls back to pyDefaultSkeleton.
    if (StringUtils.isBlank(skeletonName))
    {
      skeletonName = "pyDefaultSkeleton";
    }

    // The name is set as the skeletonName parameter of the current stream before the
    // pzHarnessSkeletonWrapper fragment is rendered and its output returned.
    mTools.putParamValue("skeletonName", skeletonName);
    StringMap keys = new HashStringMap();
    keys.putString("pxObjClass", "RULE-HTML-FRAGMENT");
    keys.putString("pyStreamName", "pzHarnessSkeletonWrapper");
    return mTools.getStream(keys, null);
  }

  @Override
  public boolean isRecordEventMode()
  {
    // Same once-only evaluation pattern through the thread's public API, using the recordEvent
    // when rule.
    if(mIsRecordEventEval)
    {
      ParameterPage param = new ParameterPage();
      param.putString("pyBlockName", "recordEvent");
      mIsRecordEventMode = ThreadContainer.get().getPublicAPI().evaluateWhen(param);
      mIsRecordEventEval = false;
    }
    return mIsRecordEventMode;
  }

}
