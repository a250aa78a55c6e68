/*
 * Supplies harness-level runtime services to the auto-stream layer, mostly by fetching the current
 * thread's PublicAPI from ThreadContainer on each call rather than holding it. It renders helper
 * markup (the HA crash notice, the security-warning form marker and a canonical link tag). It
 * answers request-shape questions such as AJAX, form submit, design mode and associate requestor.
 * It also keeps the pyActionInfo clipboard page and the portal's pyDisplay data model in step with
 * the harness being shown. updateClipboardModels is the heaviest path: it rewrites stream and
 * primary-page fields on pyActionInfo, republishes them as parameters, then invokes element-model
 * library functions by reflection. The thread-page flags written by setAjaxContainerProperties are
 * what getContainerDataModel checks before descending into nested container pages.
 */
package com.lanritec.belvarex.session.internal.mgmt.autostreams;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.generator.LibrarySupport;
import com.lanritec.belvarex.priv.runtime.IAutoStreamRuntime;
import com.lanritec.belvarex.priv.runtime.IHarnessContainerUIBuilder;
import com.lanritec.belvarex.priv.runtime.IHarnessRuntime;
import com.lanritec.belvarex.priv.runtime.IHarnessUIBuilder;
import com.lanritec.belvarex.priv.runtime.IHarnessWorkAreaUIBuilder;
import com.lanritec.belvarex.priv.runtime.IUIAction;
import com.lanritec.belvarex.priv.runtime.PegaStreamAPI;
import com.lanritec.belvarex.priv.util.StackTrace;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRRequestor;
import com.lanritec.belvarex.pub.context.PRStackFrame;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.runtime.StreamBuilderToolKit;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.external.mgmt.IPRRequestor;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;
import com.lanritec.belvarex.session.internal.simpleurl.SimpleURLService;

import java.util.Iterator;
import java.util.List;

public class HarnessRuntime extends AutoStreamRuleRuntime implements IHarnessRuntime
{

  private static final String VERSION = ModuleVersion.register("$Id: HarnessRuntime.java 149274 2015-08-18 11:23:33Z devuser $");
  protected static final LogHelper oLog = new LogHelper(HarnessRuntime.class);

  /**
   * Root parameter isMDC, when exactly "true", makes setAjaxContainerProperties copy the mdcTarget
   * value onto the thread page.
   */
  private static final String ISMDC = "isMDC";
  private static final String MDCTARGET = "mdcTarget";
  /**
   * Thread-page keys written by setAjaxContainerProperties and read by getContainerDataModel;
   * pzIsACContext is stored as the string "true" and read back with getBoolean.
   */
  private static final String ISACCONTEXT = "pzIsACContext";
  private static final String ACNAME = "pzACName";
  /**
   * A target equal to this makes updateClipboardModels do nothing and makes
   * resetQueryStringRegistration keep existing registrations.
   */
  private static final String POPUP_TARGET = "popup";
  /**
   * Created lazily by getBuilder and then reused on later calls of the same runtime instance.
   */
  private IHarnessUIBuilder harnessBuilder = null;
  private IHarnessContainerUIBuilder harnessContainerBuilder = null;

  /**
   * Returns whatever mAuto.getInpectorDataIfEnabled yields for type "Harness", rule class
   * "Rule-HTML-Harness", the current rule and class names, and no subtype.
   */
  @Override
  public String getInspectorData()
  {
    return mAuto.getInpectorDataIfEnabled("Harness", null, null, mAuto.getRuleName(), "Rule-HTML-Harness", mAuto.getClassName());
  }

  /**
   * Same as the no-argument form, but passes the given subtype through.
   */
  @Override
  public String getInspectorData(String subType)
  {
    return mAuto.getInpectorDataIfEnabled("Harness", subType, null, mAuto.getRuleName(), "Rule-HTML-Harness", mAuto.getClassName());
  }
  
  /**
   * Panel variant passes only the type and subtype; rule name, rule class and class name are all
   * null.
   */
  @Override
  public String getInspectorDataForPanel(String subType){

    return mAuto.getInpectorDataIfEnabled("Panel", subType, null, null, null, null);
  
  }

  @Override
  public String getUsingPageName(String usingPage, ClipboardPage pg_usingPage)
  {
    return super.getUsingPageName(usingPage, pg_usingPage);
  }

  public String getHAMessageStream()
  {
    PublicAPI tools = ((IPRThread) ThreadContainer.get()).getPublicAPI();
    String sectionStream = "";
    if (tools != null)
    {
      HashStringMap keys = new HashStringMap();
      keys.putString("pxObjClass", "Rule-HTML-Section");
      keys.putString("pyStreamName", "pxHAMessage");
      keys.putString("pyClassName", "@baseclass");
      ClipboardPage pg_ha = tools.createPage("@baseclass", "HAMessage");

      sectionStream = tools.getStream(keys, pg_ha);
      pg_ha.removeFromClipboard();
    }
    
    return sectionStream;  
  }

  /**
   * True only when shouldUpdateInCurrentReq is false, that is, for an associate requestor whose
   * thread is not an AJAX container thread.
   */
  @Override
  public boolean shouldSendAssociateReqData()
  {
    return !shouldUpdateInCurrentReq();
  }

  /**
   * Non-associate requestors always update in the current request; associate requestors do so only
   * when the DC instance reports the current thread name as an AJAX container thread.
   */
  @Override
  public boolean shouldUpdateInCurrentReq()
  {
    PublicAPI tools = ((IPRThread) ThreadContainer.get()).getPublicAPI();
    boolean isAssociateRequestor = ((IPRRequestor) tools.getRequestor()).isAssociateRequestor();

    if (!isAssociateRequestor)
    {
      return true;
    }
    String threadName = tools.getThread().getName();
    return ((PegaAPI) tools).getUIEngine().getDCInstance().isAjaxContainerThread(threadName);
  }

  /**
   * When root isMDC is "true", it sets pzIsACContext to "true" and pzACName to the mdcTarget value
   * on the thread page; otherwise the thread page is not touched.
   */
  @Override
  public void setAjaxContainerProperties()
  {
    StreamBuilderToolKit tools = (StreamBuilderToolKit) ((IPRThread) ThreadContainer.get()).getPublicAPI();
    if ("true".equals(tools.getRootParamValue(ISMDC)))
    {
      String acName = tools.getRootParamValue(MDCTARGET);
      tools.getThread().getThreadPage().putString(ISACCONTEXT, "true");
      tools.getThread().getThreadPage().putString(ACNAME, acName);
    }
  }

  /**
   * Starts from the pyDisplay entry keyed by portal name. In an AC context with non-empty parent
   * thread and AC names, it descends to pyMicroDCDisplay keyed by the normalised parent thread,
   * then pyMicroDC keyed by the upper-cased AC name. Example: parent "OpenPortal" and AC name
   * "acMain" select pyMicroDCDisplay(normalised OpenPortal).pyMicroDC(ACMAIN).
   */
  private ClipboardPage getContainerDataModel(String strPortalName, ClipboardPage actionInfo, ClipboardProperty cp_pyDisplay)
  {

    ClipboardPage pg_pyDisplay = null;
    pg_pyDisplay = cp_pyDisplay.getPageValue(strPortalName);

    PublicAPI tools = ((IPRThread) ThreadContainer.get()).getPublicAPI();
    ClipboardPage prThreadPage = tools.getThread().getThreadPage();
    if (prThreadPage != null && prThreadPage.getBoolean(ISACCONTEXT))
    {
      String strParentThread = actionInfo.getString("pyParentThreadName");
      String strACName = prThreadPage.getString(ACNAME);
      if (strParentThread != null && !strParentThread.isEmpty() && strACName != null && !strACName.isEmpty())
      {
        strParentThread = ((PegaAPI) tools).getUIEngine().getDCInstance().getNormalizedThreadName(strParentThread);
        strACName = strACName.toUpperCase();
        pg_pyDisplay = pg_pyDisplay.getProperty("pyMicroDCDisplay").getPageValue(strParentThread);
        pg_pyDisplay = pg_pyDisplay.getProperty("pyMicroDC").getPageValue(strACName);
      }
    }

    // Debug logging only; it reports the chosen page reference or its absence and never changes
    // the returned page.
    if (oLog.isDebugEnabled())
    {
      if (pg_pyDisplay != null)
      {
        oLog.debug("Container data model reference: " + pg_pyDisplay.getReference());
      }
      else
      {
        oLog.debug("Container data model not exists.");
      }
    }
    return pg_pyDisplay;

  }

  /**
   * Syncs pyActionInfo with the harness being rendered and pushes its values into parameters for
   * the element-model functions. Popup targets and the pzLiveComposer harness are skipped
   * entirely. Any exception is logged and swallowed, so updates made before the failure stay in
   * place.
   */
  @Override
  public void updateClipboardModels(StringMap parameters)
  {

    PublicAPI tools = ((IPRThread) ThreadContainer.get()).getPublicAPI();
    String pyHarnessNameForUpdate = parameters.getString("pyHarnessNameForUpdate");
    String pyHarnessShortDesc = parameters.getString("pyHarnessShortDesc");

    if (tools != null)
    {
      try
      {
        ClipboardPage pyActionInfo = tools.findPage("pyActionInfo");
        // The local target parameter wins; the root parameter is used only when the local one is
        // blank.
        String strTarget = tools.getParamValue("target");
        if (StringUtils.isBlank(strTarget))
        {
          strTarget = ((StreamBuilderToolKit) tools).getRootParamValue("target");
        }

        String bRemoteCase = "";
        // isRemoteCase is read from the frame just below the stack root, not from the current
        // frame.
        PRStackFrame stackFrame = tools.getStackFrame().getRootOfStack().getNext();
        StringMap stackFrameParamPage = stackFrame.getParameterPage();

    	IAutoStreamRuntime pzAuto = ((PegaStreamAPI) tools).getAutoStreamRuntime();


        if (stackFrameParamPage != null)
        {
          bRemoteCase = stackFrameParamPage.getString("isRemoteCase");
        }

        String strAction = tools.getParamValue("action");
        String strLiveComposerHarnessName = tools.getParamValue("harnessName");
        // When this 'S' flag is true, the pzFindAndUpdateElement call further down is skipped.
        boolean skipDataModelUpdation = tools.getParamAsBoolean('S', "skipDCDataModelUpdation");

        if (!POPUP_TARGET.equals(strTarget) && !"pzLiveComposer".equals(strLiveComposerHarnessName))
        {
          // With a non-empty action, the stream name becomes the harness to update.
          // pyOldStreamName is filled only while empty, so the first value survives repeated
          // calls. Example: stream A updated to B, then to C, leaves the old name as A.
          if (!"".equals(strAction))
          {
            if (pyActionInfo != null)
            {
              if ("".equals(pyActionInfo.getString("pyOldStreamName")))
              {
                pyActionInfo.putString("pyOldStreamName", pyActionInfo.getString("pyStreamName"));
              }

              pyActionInfo.putString("pyStreamName", pyHarnessNameForUpdate);
            }
          }
          else
          {
            // With an empty action, the portal's container data model is searched for UI elements
            // whose pyElementName matches pyActionInfo's case-insensitively, and their pyIndex is
            // copied over; with several matches, the last one wins.
            if (pyActionInfo != null)
            {
              ClipboardPage pgDecDisplay = tools.findPage("Declare_pyDisplay", true);
              if (pgDecDisplay != null)
              {
                String pyElementName = pyActionInfo.getString("pyElementName");
                String portalThread = pyActionInfo.getString("pyPortalThreadName");

                String portalName = pyActionInfo.getString("pyPortalName");

                // A blank portal name on the OpenPortal thread falls back to pxPortal on that
                // thread's page.
                if ("".equals(portalName) && "OpenPortal".equalsIgnoreCase(portalThread))
                {
                  PRRequestor prRequestor = tools.getRequestor();
                  PRThread prThread = prRequestor.getThread(portalThread);
                  portalName = prThread.getThreadPage().getString("pxPortal");
                }

                ClipboardProperty cp_pyDisplay = pgDecDisplay.getIfPresent("pyDisplay");
                if (cp_pyDisplay != null && !"".equals(portalName))
                {
                  ClipboardPage portal_pyDisplay = getContainerDataModel(portalName, pyActionInfo, cp_pyDisplay);
                  if (portal_pyDisplay != null)
                  {

                    ClipboardProperty pg_pyUIElements = portal_pyDisplay.getIfPresent("pyUIElements");

                    if (pg_pyUIElements != null)
                    {
                      Iterator itr_uiElement = pg_pyUIElements.iterator();
                      while (itr_uiElement.hasNext())
                      {
                        ClipboardPage pg_pyUIElement = ((ClipboardProperty) itr_uiElement.next()).getPageValue();
                        String strElementName = pg_pyUIElement.getString("pyElementName");
                        if (strElementName.equalsIgnoreCase(pyElementName))
                        {
                          pyActionInfo.putString("pyIndex", pg_pyUIElement.getString("pyIndex"));
                        }
                      }
                    }
                  }
                }
              }
            }
          }
          // The block below runs only when pyActionInfo names a portal thread; it updates stream
          // and primary-page details, then calls the element-model functions.
          boolean isAncestor = false;
          if (pyActionInfo != null && !pyActionInfo.getString("pyPortalThreadName").equals(""))
          {
            // Portal-skin primary pages keep their stream name; all others get the same
            // old-name-preserving rename as above.
            if (!"Rule-PortalSkin".equalsIgnoreCase(pyActionInfo.getString("pyPrimaryPageClass")))
            {
              if ("".equals(pyActionInfo.getString("pyOldStreamName")))
              {
                pyActionInfo.putString("pyOldStreamName", pyActionInfo.getString("pyStreamName"));
              }

              pyActionInfo.putString("pyStreamName", pyHarnessNameForUpdate);
            }

            // Reflected isAncestorOf check of the primary page class against "Work-"; when true,
            // pyRecordKey becomes the page's pzInsKey and pyContentType becomes "Work-".
            isAncestor = (Boolean) LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_rules_default", "isAncestorOf--(Activity,String,String)",
                new Object[]   { tools, tools.getPrimaryPage().getClassName(), "Work-" });
            if (isAncestor)
            {
              pyActionInfo.putString("pyRecordKey", tools.getPrimaryPage().getString("pzInsKey"));
              pyActionInfo.putString("pyContentType", "Work-");
            }

            // Old primary page name and class follow the same rule: they are captured once while
            // empty, and the current values are overwritten on every call.
            if ("".equals(pyActionInfo.getString("pyOldPrimaryPageName")))
            {
              pyActionInfo.putString("pyOldPrimaryPageName", pyActionInfo.getString("pyPrimaryPageName"));
            }
            pyActionInfo.putString("pyPrimaryPageName", tools.getPrimaryPage().getName());

            if ("".equals(pyActionInfo.getString("pyOldPrimaryPageClass")))
            {
              pyActionInfo.putString("pyOldPrimaryPageClass", pyActionInfo.getString("pyPrimaryPageClass"));
            }
            pyActionInfo.putString("pyPrimaryPageClass", tools.getPrimaryPage().getClassName());

            // Prefers the primary page's pyClassName and falls back to pxObjClass when it is null
            // or empty.
            String classValue = tools.getPrimaryPage().getString("pyClassName");
            if (classValue == null || "".equals(classValue))
            {
              classValue = tools.getPrimaryPage().getString("pxObjClass");
            }
            pyActionInfo.putString("pyClassName", classValue);

            // HarnessType is copied only when non-empty, so an earlier value is kept; ReadOnly is
            // always overwritten, even with an empty value.
            if (!"".equals(tools.getParamValue("HarnessType")))
            {
              pyActionInfo.putString("HarnessType", tools.getParamValue("HarnessType"));
            }
            pyActionInfo.putString("ReadOnly", tools.getParamValue("ReadOnly"));

            // Unwanted parameters are removed from Page
            ClipboardPage pyTempDisplayParamPage = tools.createPage("", "pyTempDisplayParamPage");
            // The copy on the temporary page loses pyShowSecureFeatureWarnings, while the live
            // parameter page keeps it.
            pyTempDisplayParamPage.putAll(tools.getParameterPage());
            pyTempDisplayParamPage.remove("pyShowSecureFeatureWarnings");
            // Each pyActionInfo field is republished under a parameter name; for example
            // pyTabGroupName becomes dynamicContainerID and pyIndex becomes tabIndex.
            tools.putParamValue("dynamicContainerID", pyActionInfo.getString("pyTabGroupName"));
            tools.putParamValue("contentID", pyActionInfo.getString("pyElementName"));
            tools.putParamValue("threadID", pyActionInfo.getString("pyThreadId"));
            tools.putParamValue("threadFamilyName", pyActionInfo.getString("pyThreadFamily"));
            tools.putParamValue("tabIndex", pyActionInfo.getString("pyIndex"));
            tools.putParamValue("pyStreamName", pyActionInfo.getString("pyStreamName"));
            tools.putParamValue("pzPrimaryHarnessPageName", pyActionInfo.getString("pyPrimaryPageName"));
            tools.putParamValue("pzPrimaryHarnessPageClass", pyActionInfo.getString("pyPrimaryPageClass"));
            tools.putParamValue("portalThread", pyActionInfo.getString("pyPortalThreadName"));
            tools.putParamValue("portalName", pyActionInfo.getString("pyPortalName"));
            tools.putParamValue("pyRecordKey", pyActionInfo.getString("pyRecordKey"));
            tools.putParamValue("pyContentType", pyActionInfo.getString("pyContentType"));

            tools.putParamValue("label", pyActionInfo.getString("pyLabel"));
            tools.putParamValue("className", classValue);
            // elementAction is fixed to OPEN, and label, className and the short description are
            // set before the reflected pzGatherDocumentProperties call.
            tools.putParamValue("elementAction", "OPEN");
            tools.putParamValue("pyHarnessShortDesc", pyHarnessShortDesc);
            LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_uiengine_uielementmodel", "pzGatherDocumentProperties--()", new Object[]   { });

            // The element update runs unless skipDCDataModelUpdation is set or the stack frame
            // flagged a remote case; shouldUpdateInCurrentReq is evaluated here and passed as a
            // parameter.
            if (!skipDataModelUpdation && !"true".equalsIgnoreCase(bRemoteCase))
            {
              tools.putParamValue("shouldUpdateInCurrentReq", shouldUpdateInCurrentReq());
              LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_uiengine_uielementmodel", "pzFindAndUpdateElement--(PublicAPI)",
                  new Object[]   { tools });

            }
          }
          // Sits outside the portal-thread block, so the recents upsert on the primary page runs
          // whenever the popup and live-composer check passes and the runtime is online, or the
          // case is remote.
          if (!pzAuto.isOffline()  || "true".equalsIgnoreCase(bRemoteCase)) 
          {
        	  LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_uiengine_uielementmodel", "pxRecents--(ClipboardPage,String)", new Object[]   { tools.getPrimaryPage(),"upsert" });
          }

          
        }
      }
      catch (Exception e)
      {
        // The full stack trace is logged; callers get no other signal of failure.
        oLog.error("Exception while updating Clipboard Models : " + StackTrace.getStackTrace(e));
      }
    }
  }

  /**
   * Returns the HA section only when the EnableUserNotification setting is "true" in any case, the
   * requestor is not an associate, and the portal's pyDisplay page has pyHANotify "true" and a
   * pyMode other than NoHeader-IFrame.
   */
  @Override
  public String getHAMessage()
  {
    String sectionStream = "";
    try
    {
        String notifyUser = PREngineProvider.getExec().getSystemSettings().getDynamic("Pega-ProcessEngine", "session/ha/crash/EnableUserNotification");
        PublicAPI tools = ((IPRThread) ThreadContainer.get()).getPublicAPI();
        boolean isAssociateRequestor = ((IPRRequestor) tools.getRequestor()).isAssociateRequestor();

        if ("true".equalsIgnoreCase(notifyUser) && !isAssociateRequestor)
        {
          ClipboardPage pg_dec_PyDisplay = tools.findPage("Declare_pyDisplay");
          // The portal name from pxThread.pxPortal is trimmed before being used as the pyDisplay
          // key.
          String portalName = tools.findPage("pxThread").getString("pxPortal").trim();

          ClipboardProperty cp_pyDisplay = pg_dec_PyDisplay.getIfPresent("pyDisplay");

          ClipboardPage tpg_pyDisplay = null;

          if (cp_pyDisplay != null)
          {
            tpg_pyDisplay = cp_pyDisplay.getPageValue(portalName);
            if ((tpg_pyDisplay != null) && (tpg_pyDisplay.getString("pyHANotify").equalsIgnoreCase("true")) && !"NoHeader-IFrame".equalsIgnoreCase(tpg_pyDisplay.getString("pyMode")))
            {
              pg_dec_PyDisplay.getProperty("pyDisplay").getPageValue(portalName).putAll(tpg_pyDisplay, (byte) 1);
              sectionStream = getHAMessageStream();
              // Resetting the flag after rendering makes the notice show once until pyHANotify is
              // set to "true" again.
              tpg_pyDisplay.putString("pyHANotify", "false");
            }
          }

        }
    }
    catch (Exception e)
    {
      // On any failure the error is logged and sectionStream is returned as it stands.
      oLog.error("Exception while including the pxHAMessage section stream : " + StackTrace.getStackTrace(e));
    }

    return sectionStream;
  }

  /**
   * Lazily creates one HarnessUIBuilder and returns that same instance on later calls.
   */
  @Override
  public IHarnessUIBuilder getBuilder()
  {
    if (harnessBuilder == null)
      harnessBuilder = new HarnessUIBuilder();
    
    return harnessBuilder;
  }

  /**
   * Unlike getBuilder, a new container builder is made on each call; getWorkAreaSLBuilder below
   * does the same for its builder.
   */
  @Override
  public IHarnessContainerUIBuilder getContainerBuilder()
  {
      return new HarnessContainerUIBuilder();
  }

  @Override
  public IHarnessWorkAreaUIBuilder getWorkAreaSLBuilder()
  {
    return new HarnessWorkAreaUIBuilder();
  }

  /**
   * Same reflected isAncestorOf check against "Work-" as updateClipboardModels, applied to the
   * current primary page's class.
   */
  private boolean isWorkBoundPrimaryPage()
  {
    PublicAPI tools = ((IPRThread) ThreadContainer.get()).getPublicAPI();
    return (Boolean) LibrarySupport.resolveAndInvokeFunctionViaReflection("pega_rules_default", "isAncestorOf--(Activity,String,String)",
        new Object[]   { tools, tools.getPrimaryPage().getClassName(), "Work-" });
  }

  /**
   * Runs doAction on a Rule-Obj-CaseType key with purpose pyDefault for the primary page's class,
   * passing pyCaseTypePurpose GETADVANCEDSETTINGS. It then reads SEOEnabled from that same
   * parameter page. If the action throws, the error is logged and the flag is still read.
   */
  private boolean isSEOEnabled()
  {
    PublicAPI tools = ((IPRThread) ThreadContainer.get()).getPublicAPI();
    String pxObjClass = tools.getPrimaryPage().getClassName();
    StringMap casetype = new HashStringMap();
    casetype.putString("pxObjClass", "Rule-Obj-CaseType");
    casetype.putString("pyClassName", pxObjClass);
    casetype.putString("pyPurpose", "pyDefault");
    ParameterPage paramsPage = new ParameterPage();
    paramsPage.putString("pyCaseTypePurpose", "GETADVANCEDSETTINGS");
    try
    {
      tools.doAction(casetype, null, paramsPage);
    }
    catch (Exception e)
    {
      oLog.error("isSEOEnabled method: Exception while processing the casetype : " + StackTrace.getStackTrace(e));
    }
    return paramsPage.getAsBoolean("SEOEnabled");
  }
  
  /**
   * Builds a canonical link tag only for Work- primary pages with SEO enabled and a non-empty
   * simple URL; otherwise returns "". A URL u yields <link rel='canonical' href='u' />. The work
   * check runs first, so the case-type action runs only for those pages.
   */
  @Override
  public String getCanonicalElement()
  {
	String linkElememt = "";
    if (isWorkBoundPrimaryPage() && isSEOEnabled())
    {
    	PublicAPI tools = ((IPRThread) ThreadContainer.get()).getPublicAPI();
        String simpleURL =  ((SimpleURLService)tools.getSimpleURLAPI()).getSimpleURLForCanonicalTag(tools.getPrimaryPage());
        if (simpleURL != null && !simpleURL.isEmpty())
        {
        	linkElememt = "<link rel='canonical' href='" + simpleURL + "' />";
        }	
    }
    return linkElememt;
  }

  /**
   * True when the runtime is not offline and either topHarness is "yes" or the requestor is an
   * associate; offline always gives false.
   */
  @Override
  public boolean canRecoverPassivatedData()
  {
    PublicAPI tools = ((IPRThread) ThreadContainer.get()).getPublicAPI();
    IAutoStreamRuntime pzAuto = ((PegaStreamAPI) tools).getAutoStreamRuntime();

    boolean isAssociateRequestor = ((IPRRequestor) tools.getRequestor()).isAssociateRequestor();
    boolean bRecoverWIP = false;
    if (("yes".equals(tools.getParamValue("topHarness")) || isAssociateRequestor) && !pzAuto.isOffline())
    {
      bRecoverWIP = true;
    }
    return bRecoverWIP;
  }

  /**
   * Only the first X-Requested-With value is compared, exactly and case-sensitively, with
   * XMLHttpRequest; a null header list gives false.
   */
  @Override
  public boolean isXMLHttpRequest()
  {
    List requestedWithHeaders = mAuto.getToolsAPI().getHTTPHeaders("X-Requested-With");
    if (requestedWithHeaders != null)
    {
      return "XMLHttpRequest".equals((String) requestedWithHeaders.get(0));
    }
    return false;
  }

  /**
   * Exact match on the first Content-Type value, so a value such as
   * application/x-www-form-urlencoded; charset=UTF-8 gives false; a null header list also gives
   * false.
   */
  @Override
  public boolean isFormSubmit()
  {
    List requestedWithHeaders = mAuto.getToolsAPI().getHTTPHeaders("Content-Type");
    if (requestedWithHeaders != null)
    {
      return "application/x-www-form-urlencoded".equals((String) requestedWithHeaders.get(0));
    }
    return false;
  }

  /**
   * True only when pyPegaDesignMode is exactly "true"; null or any other text gives false.
   */
  @Override
  public boolean isPegaDesignMode()
  {
    PublicAPI tools = ((IPRThread) ThreadContainer.get()).getPublicAPI();
    String isPegaDesignMode = tools.getParamValue("pyPegaDesignMode");

    if (isPegaDesignMode != null)
    {
      return "true".equals(isPegaDesignMode);
    }
    else
    {
      return false;
    }
  }

  /**
   * Clears the thread's query string registrations unless an exempting flag holds. It then
   * attempts to re-register harness actions and the HARNESSDEFAULTS behaviour action, ignoring any
   * exception from that step.
   */
  @Override
  public void resetQueryStringRegistration()
  {
    StreamBuilderToolKit tools = (StreamBuilderToolKit) ((IPRThread) ThreadContainer.get()).getPublicAPI();

    boolean isActivateDocCase = "activate".equals(tools.getRootParamValue("api"));
    boolean isDCSPA = "true".equals(tools.getRootParamValue("isDCSPA"));
    boolean bSkipDCDataModelUpdation = "true".equals(tools.getRootParamValue("skipDCDataModelUpdation"));
    // Center-panel-only generation needs both root api=activate and isDCSPA=true.
    boolean generateOnlyCenterPanel = isActivateDocCase && isDCSPA;
    boolean bIncludeOnlyScriptsAndStyles = tools.getParamAsBoolean('S', "includeOnlyScriptsAndStyles");
    String strTarget = tools.getRootParamValue("target");
    IPRThread prThread = (IPRThread)tools.getThread();
    boolean bSkipResetQueryStringRegistration = tools.getParamAsBoolean('S',"skipResetQueryStringRegistration");
    // A drilldown needs root action reportDefinition (any case) and ReportAction exactly
    // "drilldown".
    boolean bRDDrilldown = "reportDefinition".equalsIgnoreCase(tools.getRootParamValue("action")) && "drilldown".equals(tools.getRootParamValue("ReportAction"));

    // Keep the existing query string registrations for popups, partial
    // generation requests and report definition drilldowns
    if (!POPUP_TARGET.equals(strTarget) && !bSkipResetQueryStringRegistration && !generateOnlyCenterPanel && !bIncludeOnlyScriptsAndStyles && (!bSkipDCDataModelUpdation || !bRDDrilldown))
    {
    	// The last clause of the condition keeps registrations only when skipDCDataModelUpdation
    	// and drilldown both hold; either one alone still resets.
    	prThread.resetQueryStringRegistration();
    }

    try
    {
      PegaAPI pega = (PegaAPI) tools;

      pega.getUIEngine().getDCInstance().registerHarnessActions();

      // A temporary Embed-Control-Mode-Behaviors page carries pyAction HARNESSDEFAULTS and an
      // Embed- pyActionAPI page. The UI engine builds an action from it, registers it, and the
      // page is then removed.
      ClipboardPage behaviorPage = tools.createPage("Embed-Control-Mode-Behaviors", "");
      behaviorPage.putString("pyAction", IUIAction.ActionType.HARNESSDEFAULTS.toString());
      ClipboardPage actionAPI = behaviorPage.getPage(".pyActionAPI");
      actionAPI.putString("pxObjClass", "Embed-");
      IUIAction action = pega.getUIEngine().getUIAction(behaviorPage);
      action.register();
      behaviorPage.removeFromClipboard();
    }
    catch (Exception e)
    {
      // ignore
    }
  }

  /**
   * Always returns the FormErrorMarker_Div, hidden and empty unless root
   * pyShowSecureFeatureWarnings is "true" and the request is not an XMLHttpRequest. In that case
   * the div is shown and wraps the rendered pxSecurityWarning section plus an onload hook script.
   */
  @Override
  public String getFormErrorMarkerDiv()
  {
    // Adds a hidden DIV marking form error.

    PublicAPI tools = ((IPRThread) ThreadContainer.get()).getPublicAPI();
    // Security warnings are rendered only for non-AJAX requests.

    String strpyShowSecureFeatureWarnings = ((StreamBuilderToolKit) tools).getRootParamValue("pyShowSecureFeatureWarnings");
    boolean bShowSecurWarning = "true".equals(strpyShowSecureFeatureWarnings);

    String strFormErrorMarker = "<div id=\"FormErrorMarker_Div\"";
    String strStyle = " style=\"display:none\"";
    String sectionStream = "";

    if (bShowSecurWarning && !isXMLHttpRequest())
    {
      // Only the current parameter is blanked before rendering; the root value read above is left
      // unchanged.
      tools.putParamValue("pyShowSecureFeatureWarnings", "");

      StringMap keys = new HashStringMap();
      keys.putString("pxObjClass", "Rule-HTML-Section");
      keys.putString("pyClassName", "@baseclass");
      keys.putString("pyStreamName", "pxSecurityWarning");

      strStyle = " style=\"display:block\"";
      ClipboardPage pg_SecureWarning = tools.createPage("@baseclass", "HAMessage");
      sectionStream = "<div id=\"security-warnings\" class=\"error-table\" style=\"position:absolute;z-index:10;border:2px solid #E94B35;cursor:pointer\" > <div id=\"security-warnings-body\" style=\"display:none\">";
      // Rendered against a temporary HAMessage page, which is removed afterwards as in
      // getHAMessageStream.
      sectionStream += tools.getStream(keys, pg_SecureWarning);
      sectionStream += "</div> </div>";
      // The script checks each level of pega.u.d.attachOnload before attaching the
      // security-warning listeners.
      sectionStream += "<script>if(window.pega && pega.u && pega.u.d && pega.u.d.attachOnload ){" + "pega.u.d.attachOnload(pega.u.d.addListenersToSecurityWarning);} </script>";
      pg_SecureWarning.removeFromClipboard();

    }

    // Example: with no warning the result is <div id="FormErrorMarker_Div"
    // style="display:none"></div>, with two spaces, because a space is added before a style string
    // that already starts with one.
    strFormErrorMarker = strFormErrorMarker + " " + strStyle + ">" + sectionStream + "</div>";

    return strFormErrorMarker;
  }

}
