/*
 * Creates, edits and deletes the rule records behind a web channel: a portal rule and, for the
 * classic UI, a harness and a section, all keyed by one generated name. Create and update validate
 * a temporary app view page, fill the rule pages through configureWebChannel, then pass them to
 * save. save commits section, harness and portal in that order and deletes the earlier ones when a
 * later one fails. A flag set on the access group page before save decides whether a user-portal
 * entry is added or only the app view name is repopulated. The Constellation paths write only a
 * portal marked as next-gen UI.
 */
package com.lanritec.belvarex.session.internal.channelinterface;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.database.PegaDatabase;
import com.lanritec.belvarex.priv.runtime.IWebChannel;
import com.lanritec.belvarex.pub.PRException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.runtime.RuleGenerationException;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;

import java.util.Iterator;

/**
 * This class will be used to generate, update, remove channels.
 */


public class WebChannel implements IWebChannel
{

  /**
   * Clipboard property names read from and written to the temporary app view, harness, section,
   * portal and access group pages; the same keys are used both when copying values and when
   * building database lookup maps.
   */
  public static final String APPVIEW_NAME = "pyAppViewName";
  public static final String DESCRIPTION = "pyDescription";
  public static final String PORTAL_LAYOUT = "pyPortalLayout";
  public static final String PREVIEW_IMAGE = "pyPreviewImage";
  public static final String SELECTED_APPVIEW_CLASS = "pySelectedAppViewClass";
  public static final String SELECTED_APPVIEW_TEMPLATE = "pySelectedAppViewTemplate";

  /**
   * Each of these app view section properties holds the name of a section; configureWebChannel
   * copies them onto the portal and into the include of the harness region whose container type
   * matches.
   */
  public static final String APPVIEW_HEADER_SECTION = "pyAppViewHeaderSection";
  public static final String APPVIEW_LEFT_SECTION = "pyAppViewLeftSection";
  public static final String APPVIEW_RIGHT_SECTION = "pyAppViewRightSection";
  public static final String APPVIEW_FOOTER_SECTION = "pyAppViewFooterSection";
  public static final String APPVIEW_PAGEVIEW_SECTION = "pyAppViewPageViewSection";
  public static final String NAVIGATION_PAGES = "pyNavigationPages";
  public static final String PRIMARY_NAV_PAGES = "pyPrimaryNavPages";
  public static final String CASETYPES_AVAILABLE_TO_CREATE = "pyCaseTypesAvailableToCreate";
  public static final String CATEGORY = "pyCategory";
  public static final String DESKTOP_TYPE = "pyDesktopType";

  public static final String INCLUDE = "pyInclude";
  public static final String SECTIONS = "pySections";
  public static final String SECTION_BODY = "pySectionBody";

  public static final String LABEL = "pyLabel";
  public static final String USAGE = "pyUsage";
  public static final String DEFAULT = "pyDefault";
  public static final String APPVIEW = "appview";
  public static final String PORTAL = "Portal";
  public static final String DEFAULT_USER_PORTAL = "pyPortal";
  public static final String USER_PORTALS = "pyUserPortals";
  public static final String CLASS_NAME = "pyClassName";
  public static final String ACTIVITY_NAME = "pyActivityName";
  public static final String OBJ_CLASS = "pxObjClass";
  public static final String STREAM_NAME = "pyStreamName";
  public static final String OWNER = "pyOwner";
  public static final String HARNESS_CLASS = "pyHarnessClass";

  /**
   * Values stored under pxObjClass in the key maps passed to the database, so that each open,
   * findHandle or delete targets one rule type.
   */
  public static final String RULE_PORTAL = "Rule-Portal";
  public static final String RULE_HTML_HARNESS = "Rule-HTML-Harness";
  public static final String RULE_HTML_SECTION = "Rule-HTML-Section";
  public static final String BASECLASS = "@baseclass";
  public static final String EMBED_PORTALLAYOUT = "Embed-PortalLayout";
  public static final String PRE_APPVIEW_DELETE = "pyBeforeDeleteAppView";
  public static final String POST_APPVIEW_DELETE = "pyAfterDeleteAppView";
  public static final String DATA_ACCESSGROUP = "Data-Admin-Operator-AccessGroup";
  public static final String ACCESSGROUP = "pyAccessGroup";
  public static final String DATA_PORTAL = "Data-Portal";
  public static final String PAGEVIEW_HARNESS_DC = "pyPageViewHarnessDC";
  public static final String TEMP_SECTION = "TempSection";
  public static final String ORIGAPPVIEWEDIT = "OrigAppViewEdit";
  public static final String INS_KEY="pzInsKey";
  public static final String CONTAINER_TYPE="pyContainerType";
  public static final String  DISPLAY_MODE="pyDisplayMode";
  public static final String HTML_VERSION="pyHTMLVersion";
  public static final String PORTAL_PAGES = "pyPortalPages";

  public static final String TEMP_TRUEFALSE= "pyTempTrueFalse";
  /**
   * Written into the usage, description and label of every generated section, harness and portal,
   * so these rules carry the same marker text.
   */
  public static final String GENERATED_FOR_APPVIEW  = "Generated for portal interface";
  public static final String PEGA_RULES_UTILITIES = "pega_rules_utilities";
  /**
   * Signature string passed to invokeLibraryRuntime; the four arguments are rule type, class, name
   * and an empty string, in that order.
   */
  public static final String PXRECORDEXISTS = "pxRecordExists--(String,String,String,String)";

  public static final String VIEW_NAME = "pyViewName";
  public static final String VIEW_CLASS = "pyViewClass";
  public static final String RULE_NAME = "pyRuleName";
  public static final String IS_NEXTGENUI = "pyIsNextGenUI";

  /**
   * Shared logger; failures that are caught rather than rethrown, such as hook activity errors,
   * rule handles that cannot be found and rolled-back saves, are only logged here.
   */
  private static final LogHelper oLog = new LogHelper(WebChannel.class);

  /**
   * This function creates a web channel object through webchannel rule
   * @param tools
   * @param tempAppView
   * @param tempHarness
   * @param accessGroup
   * @param uiClassname
   * @throws PRException
   */
  @Override
  public void createWebChannel(PublicAPI tools, ClipboardPage tempAppView, ClipboardPage tempHarness, ClipboardPage accessGroup, String uiClassname) throws PRException
  {
    // The name is resolved first, because it becomes the section stream name, the harness stream
    // name and the portal owner, which ties the three rules together.
    String ruleName = getNewRuleNameIfRecordDoesNotExist(tools, tempAppView);
    // A blank UI class falls back to Data-Portal, which is then used as the harness class, the
    // portal class and the class of the replacement app view page.
    if (uiClassname.isEmpty())
    {
      uiClassname = DATA_PORTAL;
    }
    // An empty name means getNewRuleNameIfRecordDoesNotExist found a clash or could not supply a
    // name. Nothing is created, and a second message is added on the name field.
    if (ruleName.isEmpty())
    {
        setMessageKeyAndClearActivityStatus(tools, tempAppView, APPVIEW_NAME, "pzNameMustStartWithAlphabet");
    }
    else if (validateWebChannel(tools, tempAppView) && !ruleName.isEmpty())
    {
      String appviewName = tempAppView.getString(APPVIEW_NAME);
      // Starts from the page-view template section in the selected app view class when it exists,
      // or from an empty section page; the template's stream name is then overwritten with the new
      // rule name.
      ClipboardPage newSection  = workAreaDBOperation(PAGEVIEW_HARNESS_DC, tempAppView, tools);
      ClipboardPage origAppViewEdit = tools.createPage(uiClassname, ORIGAPPVIEWEDIT);
      // Seeds the section reference on the edit page; save overwrites it with the app view's
      // page-view section once all three rules are committed.
      origAppViewEdit.putString(APPVIEW_PAGEVIEW_SECTION,"RULE-HTML-HARNESS");
      newSection.putString(STREAM_NAME, ruleName);
      newSection.putString(CATEGORY,"appview,container");
      newSection.putString(USAGE,GENERATED_FOR_APPVIEW);
      newSection.putString(DESCRIPTION,GENERATED_FOR_APPVIEW);
      newSection.putString(LABEL,appviewName);
      
      ClipboardPage newHarness = tools.createPage(RULE_HTML_HARNESS, "NewHarness");
      // Model defaults are applied before any fields are set, so the explicit values below take
      // precedence over the model.
      tools.applyModel(newHarness, null, DEFAULT);
      newHarness.putString(STREAM_NAME, ruleName);
      newHarness.putString(CLASS_NAME, uiClassname);
      newHarness.putString(CATEGORY,"appview");
      newHarness.putString(USAGE,GENERATED_FOR_APPVIEW);
      newHarness.putString(DESCRIPTION,GENERATED_FOR_APPVIEW);
      newHarness.putString(LABEL, appviewName);
      newHarness.putString("pyExpressionCalculation", "true");
      newHarness.putString("pyPortalInlineClass", tempHarness.getString("pyPortalInlineClass"));
      // Script bundles and layout mode are copied from the template harness as whole properties
      // rather than as strings, so list and page values come across too.
      newHarness.getProperty("pyScriptsAndBundles").setValue((ClipboardProperty) tempHarness.getProperty("pyScriptsAndBundles"));
      newHarness.getProperty("pyPortalLayoutMode").setValue((ClipboardProperty) tempHarness.getProperty("pyPortalLayoutMode"));

      ClipboardPage newPortal = tools.createPage(RULE_PORTAL, "NewPortal");
      tools.applyModel(newPortal, null, DEFAULT);
      newPortal.putString(OWNER, ruleName);
      newPortal.putString(CLASS_NAME, uiClassname);
      newPortal.putString(RULE_NAME, ruleName);
      newPortal.putString(USAGE,GENERATED_FOR_APPVIEW);
      newPortal.putString(DESCRIPTION,tempAppView.getString(DESCRIPTION));
      newPortal.putString(LABEL, GENERATED_FOR_APPVIEW);
      newPortal.putString(CATEGORY,"appview");
      
      // Portal pages are indexed from 1. Entry 1 is pointed at the new harness by class and name,
      // which is how the portal finds the harness it renders.
      newPortal.getProperty(PORTAL_PAGES).getPageValue(1).putString(HARNESS_CLASS, uiClassname);
      newPortal.getProperty(PORTAL_PAGES).getPageValue(1).putString("pyHarnessName", ruleName);
      
      configureWebChannel(tools, tempAppView, newPortal, newHarness, origAppViewEdit, tempHarness, newSection);
      // "true" makes save call updateAccessGroup and add a user-portal entry for the new channel;
      // the flag is removed from the page after use.
      accessGroup.putString(TEMP_TRUEFALSE,"true");
      save(tools, newPortal, newHarness, newSection, origAppViewEdit, tempAppView, accessGroup);
      
      // The page is swapped only when save left no messages on it, so after a failure the user
      // still sees the entered values together with the errors.
      if (!tempAppView.hasMessages())
      {
        //replace the current tempAppView with the target class of the update
        ClipboardPage tmpPortal = tools.createPage(uiClassname,"");
        tmpPortal.putAll(newPortal, (byte)0);
        tempAppView.replace(tmpPortal);
      }
      //execute the activity to create a tracking action
      ParameterPage newParamsPage = new ParameterPage();
      // The tracking action is queued whether or not the save succeeded; it runs against no step
      // page and gets its action name only from the parameters.
      newParamsPage.putParamValue("actionName", "pzSaveAppView");
      StringMap activityMap = new HashStringMap();
      activityMap.putString(CLASS_NAME, BASECLASS);
      activityMap.putString(ACTIVITY_NAME, "pxQueueTrackAction");
      tools.doActivity(activityMap, null, newParamsPage);
    }
  }
  
  /**
   * This function updates the details of the web channel object
   * @param tools
   * @param tempAppView
   * @param tempHarness
   * @param accessGroup
   * @param uiClassname
   * @throws PRException
   */
  @Override
  public void updateWebChannel(PublicAPI tools, ClipboardPage tempAppView, ClipboardPage tempHarness, ClipboardPage accessGroup, String uiClassname) throws PRException
  {
    // Validation failures leave messages on tempAppView, and then no record is opened or changed.
    if (validateWebChannel(tools, tempAppView))
    {
      //fetch the existing records to the clipboard
      String owner = tempAppView.getString(OWNER);
      String appviewName = tempAppView.getString(APPVIEW_NAME);
      StringMap portalRuleKeyMap = new HashStringMap();
      portalRuleKeyMap.put(OWNER, owner);
      portalRuleKeyMap.put(OBJ_CLASS, RULE_PORTAL);
      // The existing portal is looked up by owner; the app view's owner value is also used as the
      // harness and section stream name below.
      ClipboardPage newPortal = tools.getDatabase().open(portalRuleKeyMap, false);
      newPortal.putString(LABEL, appviewName);      
      StringMap harnessRuleKeyMap = new HashStringMap();
      harnessRuleKeyMap.put(STREAM_NAME, owner);
      // The first portal page records the harness class currently in use; it is compared with
      // uiClassname to decide whether the rules must move to another class.
      ClipboardPage portalPage = newPortal.getProperty(PORTAL_PAGES).getPageValue(1);
      PegaDatabase db = (PegaDatabase) tools.getDatabase();
      // May be null when no edit page is on the clipboard; save only uses this page after a null
      // check.
      ClipboardPage origAppViewEdit = tools.findPage("OrigAppViewEdit");
      String existingHarnessClass = portalPage.getString(HARNESS_CLASS);
      ClipboardPage newSection  = workAreaDBOperation(owner, tempAppView, tools);
      // An empty stream name is taken to mean no existing section was opened under the owner's
      // name, so the page-view template is used and given the owner's name, as on creation.
      if (newSection.getString(STREAM_NAME).isEmpty())
      {
          newSection  = workAreaDBOperation(PAGEVIEW_HARNESS_DC, tempAppView, tools);
          origAppViewEdit = tools.createPage(uiClassname, ORIGAPPVIEWEDIT);
          origAppViewEdit.putString(APPVIEW_PAGEVIEW_SECTION,"RULE-HTML-HARNESS");
          newSection.putString(STREAM_NAME, owner);
          newSection.putString(CATEGORY,"appview,container");
          newSection.putString(USAGE,GENERATED_FOR_APPVIEW);
          newSection.putString(DESCRIPTION,GENERATED_FOR_APPVIEW);
      }
      newSection.putString(LABEL,appviewName);

      ClipboardPage newHarness;
      // When the UI class has changed, the harness is opened under its old class and the harness,
      // section and portal reference are moved to the new class. The old harness and section are
      // queued for deletion so that only copies in the new class remain.
      if (!existingHarnessClass.equals(uiClassname))
      {
        harnessRuleKeyMap.put(CLASS_NAME, existingHarnessClass);
        harnessRuleKeyMap.put(OBJ_CLASS, RULE_HTML_HARNESS);
        newHarness = db.open(harnessRuleKeyMap, false);
        //re-class the harness, section and portal page
        newHarness.putString(CLASS_NAME, uiClassname);
        newSection.putString(CLASS_NAME, uiClassname);
        portalPage.putString(HARNESS_CLASS, uiClassname);
        deleteRule(db, RULE_HTML_HARNESS, existingHarnessClass, owner);
        deleteRule(db, RULE_HTML_SECTION, existingHarnessClass, owner);
      }
      else
      {
        // Without a class change, the harness is opened in the app view's selected class instead
        // of the class recorded on the portal page.
        harnessRuleKeyMap.put(CLASS_NAME, tempAppView.getString(SELECTED_APPVIEW_CLASS));
        harnessRuleKeyMap.put(OBJ_CLASS, RULE_HTML_HARNESS);
        newHarness = db.open(harnessRuleKeyMap, false);
      }
      newHarness.putString(LABEL,appviewName);

      configureWebChannel(tools, tempAppView, newPortal, newHarness, origAppViewEdit, tempHarness, newSection);
      // "false" sends save down the branch that only repopulates the app view name and description
      // on the access group, instead of adding a user-portal entry.
      accessGroup.putString(TEMP_TRUEFALSE,"false");
      save(tools, newPortal, newHarness, newSection, origAppViewEdit, tempAppView, accessGroup);
    }
  }

  /**
   * This function checks the validation of various fields in the channel
   * @param tools
   * @param tempAppView
   * @return
   */
  public boolean validateWebChannel(PublicAPI tools, ClipboardPage tempAppView)
  {
    //strip the profile name of whitespace
    String appViewName = tempAppView.getString(APPVIEW_NAME).replace(" ", "");
    String description = tempAppView.getString(DESCRIPTION);

    Boolean isValidDescription = true;
    Boolean isValidAppviewName = true;


    // Both fields are checked even if the first fails, so the user sees every blank-field message
    // at once; each message comes from setMessageKeyAndClearActivityStatus, which returns false.
    if ("".equals(description))
    {
      isValidDescription = setMessageKeyAndClearActivityStatus(tools, tempAppView, DESCRIPTION, "Value cannot be blank");
    }
    if ("".equals(appViewName))
    {
      isValidAppviewName = setMessageKeyAndClearActivityStatus(tools, tempAppView, APPVIEW_NAME, "Value cannot be blank");
    }

    // Messages already on the page from earlier steps, such as a name clash, also make validation
    // fail even when both fields are filled.
    return (isValidAppviewName && isValidDescription && !tempAppView.hasMessages());
  }
  
  
  /**
   * Returns a unique rule name from the app view name and class, or an empty string when a
   * section, harness or portal with that name already exists in that class. The existence checks
   * run in that order and stop at the first hit; a hit also adds an issue message to the name
   * field.
   */
  public String getNewRuleNameIfRecordDoesNotExist(PublicAPI tools, ClipboardPage tempAppView)
  {
    String appviewName = tempAppView.getString(APPVIEW_NAME);
    String appviewClass = tempAppView.getString(CLASS_NAME);
    String ruleName = "";
    String name = (String) ((PegaAPI) tools).invokeLibraryRuntime(PEGA_RULES_UTILITIES, "pzGetUniqueUIRuleName--(String,String,String)", new Object[]{appviewName, appviewClass, RULE_HTML_SECTION});
    
    Boolean ruleExists = (Boolean) ((PegaAPI) tools).invokeLibraryRuntime(PEGA_RULES_UTILITIES, PXRECORDEXISTS, new Object[]{RULE_HTML_SECTION, appviewClass, name, ""});
    
    // Each later lookup runs only while no record has been found yet, so at most three library
    // calls are made.
    if (!ruleExists)
    {
      ruleExists = (Boolean) ((PegaAPI) tools).invokeLibraryRuntime(PEGA_RULES_UTILITIES, PXRECORDEXISTS, new Object[]{RULE_HTML_HARNESS, appviewClass, name, ""});
    }
    if (!ruleExists)
    {
      ruleExists = (Boolean) ((PegaAPI) tools).invokeLibraryRuntime(PEGA_RULES_UTILITIES, PXRECORDEXISTS, new Object[]{RULE_PORTAL, appviewClass, name, ""});
    }
    if (ruleExists)
    {
      setMessageKeyAndClearActivityStatus(tools, tempAppView, APPVIEW_NAME, "pzIssueCreatingAppView");
    }
    else
    {
      ruleName = name;
    }

    return ruleName;
  } 
  
  /**
   * update Constellation portal
   * @param tools
   * @param tempAppView
   * @throws PRException
   */
  @Override
  public void updateConstellationPortal(PublicAPI tools, ClipboardPage tempAppView) throws PRException
  {
    // Edits an existing Constellation portal in place. There is no harness, section or access
    // group step, and failures are reported by throwing instead of through save.
    if (validateWebChannel(tools, tempAppView))
    {
      // fetch the existing portal and edit
      StringMap portalRuleKeyMap = new HashStringMap();
      portalRuleKeyMap.put(OWNER, tempAppView.getString(OWNER));
      portalRuleKeyMap.put(OBJ_CLASS, RULE_PORTAL);
      ClipboardPage newPortal = tools.getDatabase().open(portalRuleKeyMap, false);
      newPortal.putString(APPVIEW_NAME, tempAppView.getString(APPVIEW_NAME));
      newPortal.putString(LABEL, tempAppView.getString(APPVIEW_NAME));
      newPortal.putString(DESCRIPTION, tempAppView.getString(DESCRIPTION));
      // Primary navigation pages and creatable case types are copied as whole properties,
      // replacing whatever list the stored portal held.
      newPortal.getProperty(PRIMARY_NAV_PAGES).setValue((ClipboardProperty) tempAppView.getProperty(PRIMARY_NAV_PAGES));
      newPortal.getProperty(CASETYPES_AVAILABLE_TO_CREATE).setValue((ClipboardProperty) tempAppView.getProperty(CASETYPES_AVAILABLE_TO_CREATE));
      setHeaderTextAndLogo(tempAppView, newPortal);
      StringMap activityMap = new HashStringMap();
      activityMap.putString(CLASS_NAME, BASECLASS);
      activityMap.putString(ACTIVITY_NAME, "pxUpdateRecord");
      ParameterPage paramPageForUpdateAPI = new ParameterPage();
      paramPageForUpdateAPI.putString("Commit", "true");
      boolean portalSaveFailed = false;
      // An exception from the update activity is only logged; success is then judged only by
      // whether the portal page has messages.
      try
      {
        tools.doActivity(activityMap, newPortal, paramPageForUpdateAPI);
      }
      catch (Exception e)
      {
        oLog.error("Caught error while attempting to update portal: " + e.getMessage());
      }
      portalSaveFailed = newPortal.hasMessages();
      // On failure the portal's messages are moved to tempAppView for display, the activity status
      // is cleared, and a RuleGenerationException is thrown with the portal handle, leaving the
      // caller to deal with it.
      if (portalSaveFailed)
      {
        tempAppView.addMessages(newPortal);
        tools.getActivityStatus().clear();
        throw new RuleGenerationException("Portal " + newPortal.getString(INS_KEY));
      }
    }

  }

  /**
   * generate a basic valid constellation portal
   *
   * @param tools
   * @param tempAppView
   * @param accessGroup
   * @param uiClassname
   */

  @Override
  public void generateConstellationPortal(PublicAPI tools, ClipboardPage tempAppView, ClipboardPage accessGroup, String uiClassname) throws PRException
    {
      // Same name resolution and class fallback as createWebChannel, but only a portal rule is
      // built.
      String ruleName = getNewRuleNameIfRecordDoesNotExist(tools, tempAppView);
      if (uiClassname.isEmpty())
      {
        uiClassname = DATA_PORTAL;
      }
      if (ruleName.isEmpty())
      {
          setMessageKeyAndClearActivityStatus(tools, tempAppView, APPVIEW_NAME, "pzNameMustStartWithAlphabet");
      }
      else if (validateWebChannel(tools, tempAppView) && !ruleName.isEmpty())
      {
        ClipboardPage newPortal = tools.createPage(RULE_PORTAL, "NewPortal");
        tools.applyModel(newPortal, null, DEFAULT);
        newPortal.putString(OWNER, ruleName);
        newPortal.putString(CLASS_NAME, uiClassname);
        newPortal.putString(RULE_NAME, ruleName);
        newPortal.putString(USAGE,GENERATED_FOR_APPVIEW);
        newPortal.putString(DESCRIPTION,tempAppView.getString(DESCRIPTION));
        newPortal.putString(LABEL, GENERATED_FOR_APPVIEW);
        newPortal.putString(CATEGORY,"appview");
        // The view fields and the next-gen UI flag mark this as a Constellation portal; save
        // checks that flag to skip the harness and section steps.
        newPortal.putString(VIEW_NAME, "pzWebChannelInterfaceShell");
        newPortal.putString(VIEW_CLASS, DATA_PORTAL);
        newPortal.putString(IS_NEXTGENUI, "true");
        newPortal.getProperty(PRIMARY_NAV_PAGES).setValue((ClipboardProperty) tempAppView.getProperty(PRIMARY_NAV_PAGES));
        newPortal.getProperty(CASETYPES_AVAILABLE_TO_CREATE).setValue((ClipboardProperty) tempAppView.getProperty(CASETYPES_AVAILABLE_TO_CREATE));
        newPortal.putString(APPVIEW_NAME, tempAppView.getString(APPVIEW_NAME));
        // This second write of the label replaces the marker text set a few lines earlier, so the
        // stored label is the app view name.
        newPortal.putString(LABEL, tempAppView.getString(APPVIEW_NAME));
        newPortal.putString(DESCRIPTION, tempAppView.getString(DESCRIPTION));
        newPortal.putString(SELECTED_APPVIEW_CLASS, tempAppView.getString(SELECTED_APPVIEW_CLASS));
        newPortal.putString(SELECTED_APPVIEW_TEMPLATE, tempAppView.getString(SELECTED_APPVIEW_TEMPLATE));
        setHeaderTextAndLogo(tempAppView, newPortal);

        accessGroup.putString(TEMP_TRUEFALSE, "true");
        // Harness, section and edit page are passed as null. This works only because the next-gen
        // UI flag set above makes save skip every use of them.
        save(tools, newPortal, null, null, null, tempAppView, accessGroup);

         if (!tempAppView.hasMessages())
         {
           //replace the current tempAppView with the target class of the update
           ClipboardPage tmpPortal = tools.createPage(uiClassname,"");
           tmpPortal.putAll(newPortal, (byte)0);
           tempAppView.replace(tmpPortal);
         }
         //execute the activity to create a tracking action
         ParameterPage newParamsPage = new ParameterPage();
         newParamsPage.putParamValue("actionName", "pzSaveAppView");
         StringMap activityMap = new HashStringMap();
         activityMap.putString(CLASS_NAME, BASECLASS);
         activityMap.putString(ACTIVITY_NAME, "pxQueueTrackAction");
         tools.doActivity(activityMap, null, newParamsPage);
           }
      }

  /**
   * Adds a message to the given property and clears the activity status
   *
   * @param tools
   * @param tempAppView
   * @param propForMesg
   * @param mesg
   * @return always false
   */
  private boolean setMessageKeyAndClearActivityStatus(PublicAPI tools, ClipboardPage tempAppView, String propForMesg, String mesg)
  {
    tempAppView.getProperty(propForMesg).addMessage(mesg, "pyMessageLabel");
    tools.getActivityStatus().clear();
    return false;
  }

  /**
   *
   * @param tools
   * @param tempAppView
   * @param newPortal
   * @param newHarness
   * @param origAppViewEdit
   * @param tempHarness
   * @param newSection
   */
  public void configureWebChannel(PublicAPI tools, ClipboardPage tempAppView, ClipboardPage newPortal, ClipboardPage newHarness, ClipboardPage origAppViewEdit, ClipboardPage tempHarness, ClipboardPage newSection) throws DatabaseException
  {
    newPortal.putString(APPVIEW_NAME, tempAppView.getString(APPVIEW_NAME));
    newPortal.putString(LABEL, tempAppView.getString(APPVIEW_NAME));
    newPortal.putString(DESCRIPTION, tempAppView.getString(DESCRIPTION));
    newPortal.putString(PREVIEW_IMAGE, tempHarness.getString(PREVIEW_IMAGE));
    newPortal.putString(APPVIEW_FOOTER_SECTION, tempAppView.getString(APPVIEW_FOOTER_SECTION));
    newPortal.putString(APPVIEW_HEADER_SECTION, tempAppView.getString(APPVIEW_HEADER_SECTION));
    newPortal.putString(APPVIEW_LEFT_SECTION, tempAppView.getString(APPVIEW_LEFT_SECTION));
    newPortal.putString(APPVIEW_RIGHT_SECTION, tempAppView.getString(APPVIEW_RIGHT_SECTION));
    newPortal.putString(APPVIEW_PAGEVIEW_SECTION, tempAppView.getString(APPVIEW_PAGEVIEW_SECTION));
    newPortal.putString (SELECTED_APPVIEW_CLASS, tempAppView.getString(SELECTED_APPVIEW_CLASS));
    newPortal.putString (SELECTED_APPVIEW_TEMPLATE, tempAppView.getString(SELECTED_APPVIEW_TEMPLATE));
    newPortal.getProperty(CASETYPES_AVAILABLE_TO_CREATE).setValue((ClipboardProperty) tempAppView.getProperty(CASETYPES_AVAILABLE_TO_CREATE));
    setHeaderTextAndLogo(tempAppView, newPortal);
    // With dynamic navigation the navigation list is copied onto the portal; otherwise the
    // property is removed, so the portal carries no stale navigation entries.
    if (tempAppView.getBoolean("pyIsUsingDynamicNav"))
    {
      newPortal.getProperty(NAVIGATION_PAGES).setValue((ClipboardProperty) tempAppView.getProperty(NAVIGATION_PAGES));
    }
    else
    {
      newPortal.remove(NAVIGATION_PAGES);
    }

    // The template harness's regions are copied first; the loop below edits the copy on
    // newHarness, not the template.
    newHarness.getProperty(SECTIONS).setValue((ClipboardProperty) tempHarness.getProperty(SECTIONS));
    newHarness.putString("pyScreenLayoutType", tempHarness.getString("pyScreenLayoutType"));
    newHarness.putString("pyClientValidation", tempHarness.getString("pyClientValidation"));
    newHarness.putString(DISPLAY_MODE, tempHarness.getString(DISPLAY_MODE));
    newHarness.putString("pyHistoryObject", tempHarness.getString("pyHistoryObject"));
    newHarness.putString(HTML_VERSION, tempHarness.getString(HTML_VERSION));
    newHarness.putString("pyLayoutType", tempHarness.getString("pyLayoutType"));
    newHarness.putString("pyReloadForm", tempHarness.getString("pyReloadForm"));
    newHarness.putString("pyShowContainerIcons", tempHarness.getString("pyShowContainerIcons"));
    newHarness.getProperty("pyFooterActions").setValue((ClipboardProperty) tempHarness.getProperty("pyFooterActions"));
    newHarness.getProperty("pyHeaderActions").setValue((ClipboardProperty) tempHarness.getProperty("pyHeaderActions"));
    ClipboardProperty pySections  =  newHarness.getProperty(SECTIONS);
    // Clipboard lists are 1-based, so the loop runs from 1 to size. For example, a region of type
    // LEFT gets the app view's left section as the include of its first body entry. Regions of
    // other, unlisted types are left as copied.
    for(int i =1 ;i <= pySections.size(); i++)
    {
      String containerType = pySections.getPageValue(i).getString(CONTAINER_TYPE);
      if ("RIGHT".equals(containerType))
      {
        pySections.getPageValue(i).getProperty(SECTION_BODY).getPageValue(1).putString(INCLUDE, tempAppView.getString(APPVIEW_RIGHT_SECTION));
      }
      else if ("BOTTOM".equals(containerType))
      {
        pySections.getPageValue(i).getProperty(SECTION_BODY).getPageValue(1).putString(INCLUDE, tempAppView.getString(APPVIEW_FOOTER_SECTION));
      }
      else  if ("LEFT".equals(containerType))
      {
        pySections.getPageValue(i).getProperty(SECTION_BODY).getPageValue(1).putString(INCLUDE, tempAppView.getString(APPVIEW_LEFT_SECTION));
      }
      else  if ("TOP".equals(containerType))
      {
        pySections.getPageValue(i).getProperty(SECTION_BODY).getPageValue(1).putString(INCLUDE, tempAppView.getString(APPVIEW_HEADER_SECTION));
      }
      else if ("CENTER".equals(containerType))
      {
        configureWebChannelWorkArea(tools, tempAppView, origAppViewEdit, newSection, pySections.getPageValue(i));
      }
    }
  }

  /**
   *
   * @param tools
   * @param tempAppView
   * @param origAppViewEdit
   * @param newSection
   * @param harnessSection
   */
  public void configureWebChannelWorkArea(PublicAPI tools, ClipboardPage tempAppView, ClipboardPage origAppViewEdit, ClipboardPage newSection, ClipboardPage harnessSection) throws DatabaseException
  {
    ClipboardPage tempPageView = tools.createPage("Rule-Obj-HTML", "TempPageView");
    // The page created here under the name TempSection stays on the clipboard even when the
    // variable is replaced below; save removes it later through cleanupPages.
    ClipboardPage tempSection = tools.createPage(RULE_HTML_SECTION, "TempSection");
    ClipboardProperty tempNavigationPages = tempAppView.getIfPresent(NAVIGATION_PAGES);
    
    if (tempNavigationPages != null)
    {
      // The template is read again so newSection gets the template layout even when it was opened
      // from an existing section.
      tempSection = workAreaDBOperation(PAGEVIEW_HARNESS_DC, tempAppView, tools);
      newSection.getProperty(SECTIONS).setValue((ClipboardProperty) tempSection.getProperty(SECTIONS));
      // Separators are skipped when choosing what the work area shows. When the list holds only
      // separator entries, this name is null and null is written as the include.
      String streamName = getFirstValidStreamName(tempAppView);
      newSection.getProperty(SECTIONS).getPageValue(1).getProperty(SECTION_BODY).getPageValue(1).putString(INCLUDE,streamName);
      newSection.putString(DISPLAY_MODE,tempSection.getString(DISPLAY_MODE));
      newSection.putString("pzIndexCount",tempSection.getString("pzIndexCount"));
      newSection.putString("pyCircumstanceTemplate",tempSection.getString("pyCircumstanceTemplate"));
      newSection.putString(HTML_VERSION,tempSection.getString(HTML_VERSION));
      newSection.putString(CONTAINER_TYPE,tempSection.getString(CONTAINER_TYPE));
      newSection.putString("pyTemplateDisplayText",tempSection.getString("pyTemplateDisplayText"));
      newSection.putString("pzSectionParamPageSection",tempSection.getString("pzSectionParamPageSection"));
      newSection.putString("pyAdvParamPageSection",tempSection.getString("pyAdvParamPageSection"));
      newSection.putString("pzSectionParamPageClass",tempSection.getString("pzSectionParamPageClass"));
      newSection.putString("pyTemplate",tempSection.getString("pyTemplate"));
      newSection.putString("pyIsUsingDesignTemplate",tempSection.getString("pyIsUsingDesignTemplate"));
      newSection.putString("pyParameterSetFlag",tempSection.getString("pyParameterSetFlag"));
      newSection.getProperty("pzSectionParamPageDefaults").setValue((ClipboardProperty) tempSection.getProperty("pzSectionParamPageDefaults"));
      newSection.getProperty("pyDefaultButton").setValue((ClipboardProperty) tempSection.getProperty("pyDefaultButton"));
      newSection.getProperty("pyParameters").setValue((ClipboardProperty) tempSection.getProperty("pyParameters"));
      newSection.getProperty("pyCustomFields").setValue((ClipboardProperty) tempSection.getProperty("pyCustomFields"));
      newSection.getProperty("pyPagesAndClasses").setValue((ClipboardProperty) tempSection.getProperty("pyPagesAndClasses"));
    }
    // Runs on both paths: the harness region always names newSection's stream name. That name was
    // set by the caller before configureWebChannel was called.
    harnessSection.getProperty(SECTION_BODY).getPageValue(1).putString(INCLUDE, newSection.getString(STREAM_NAME));
    // The temporary page-view page is removed on both paths.
    tempPageView.removeFromClipboard();
  }

  /**
   * Opens the section with the given stream name in the selected app view class,
   * or creates a new section page if none exists
   *
   * @param streamName
   * @param tempAppView
   * @param tools
   * @return
   */
  public ClipboardPage workAreaDBOperation(String streamName, ClipboardPage tempAppView, PublicAPI tools) throws DatabaseException
  {
    ClipboardPage tempSection = null;
    String selectedClass = tempAppView.getString(SELECTED_APPVIEW_CLASS);
    StringMap ruleKeyMap = new HashStringMap();
    ruleKeyMap.put(STREAM_NAME, streamName);
    ruleKeyMap.put(CLASS_NAME, selectedClass);
    ruleKeyMap.put(OBJ_CLASS, RULE_HTML_SECTION);
    tempSection = tools.getDatabase().open(ruleKeyMap, false);
    if (tempSection == null)
    {
      tempSection  = tools.createPage(RULE_HTML_SECTION, "NewSection");
    }
    else
    {
        // The opened section is stamped with the selected class; callers that move it to another
        // class overwrite this afterwards.
        tempSection.putString(CLASS_NAME, selectedClass);
    }
    return tempSection;
  }

  /**
   *
   * @param tools
   * @param portal
   * @param harness
   * @param section
   * @param origAppViewEdit
   * @param tempAppView
   * @param accessGroup
   */
  public void save(PublicAPI tools, ClipboardPage portal, ClipboardPage harness, ClipboardPage section, ClipboardPage origAppViewEdit, ClipboardPage tempAppView, ClipboardPage accessGroup) throws DatabaseException
  {
    PegaDatabase db = (PegaDatabase) tools.getDatabase();
    StringMap activityMap = new HashStringMap();
    activityMap.putString(CLASS_NAME, BASECLASS);
    activityMap.putString(ACTIVITY_NAME, "pxUpdateRecord");
    ParameterPage paramPage = new ParameterPage();
    paramPage.putString("Commit", "true");
    try
    {
      // For next-gen UI portals the section and harness are skipped, and so are the cleanup
      // deletes later, which is why those arguments may be null on that path.
      if (!"true".equals(portal.getString(IS_NEXTGENUI)))
      {
        tools.doActivity(activityMap, section, paramPage);
        boolean sectionSaveFailed = section.hasMessages();
        if (sectionSaveFailed)
        {
          //if there is an exception throw error
          tempAppView.addMessages(section);
          // Thrown so that control goes to the catch below, which rolls back and clears status;
          // the error reaches the user only through the messages copied onto tempAppView.
          throw new RuleGenerationException("Section " + section.getString(INS_KEY));
        }
        tools.doActivity(activityMap, harness, paramPage);
        boolean harnessSaveFailed = harness.hasMessages();
        if (harnessSaveFailed)
        {
          //delete section if harness save failed
          deleteRuleImmediately(db, RULE_HTML_SECTION, section.getString(CLASS_NAME), section.getString(STREAM_NAME));
          // capture error to display
          tempAppView.addMessages(harness);
          throw new RuleGenerationException("Harness " + harness.getString(INS_KEY));
        }
      }
      tools.doActivity(activityMap, portal, paramPage);
      boolean portalSaveFailed = portal.hasMessages();
      if (portalSaveFailed)
      {
        if (!"true".equals(portal.getString(IS_NEXTGENUI)))
        {
          deleteRuleImmediately(db, RULE_HTML_HARNESS, harness.getString(CLASS_NAME), harness.getString(STREAM_NAME));
          deleteRuleImmediately(db, RULE_HTML_SECTION, section.getString(CLASS_NAME), section.getString(STREAM_NAME));
        }
        tempAppView.addMessages(portal);
        throw new RuleGenerationException("Portal " + portal.getString(INS_KEY));
      }
      // The reference on the edit page is updated only after all rules are saved, so a failed save
      // leaves the original reference unchanged.
      if (origAppViewEdit != null && !"true".equals(portal.getString(IS_NEXTGENUI)))
      {
        // update the section ref
        origAppViewEdit.putString(APPVIEW_PAGEVIEW_SECTION, tempAppView.getString(APPVIEW_PAGEVIEW_SECTION));
      }
      // The flag set by the caller picks the branch: "true" adds or updates a user-portal entry
      // and saves the access group, and "false" only repopulates the app view name with the
      // description.
      if (accessGroup.getBoolean(TEMP_TRUEFALSE))
      {
         updateAccessGroup(tools, tempAppView, portal, accessGroup);
      }
      else
      {
        invokePopulateAppViewName(tools, accessGroup, tempAppView.getString(DESCRIPTION));
      }
      // The temporary flag is removed once used; it is not removed on the error path.
      accessGroup.remove(TEMP_TRUEFALSE);
      cleanupPages(tools, "TempAccessGroup", "TempPortal", "TempSection");
    }
    catch (RuleGenerationException e)
    {
      oLog.error("Exception saving web view rule into the DB: " + e);
      // All rule-save failures end here: the transaction is rolled back and the status cleared.
      // Callers find out about the failure from the messages on tempAppView.
      tools.getDatabase().rollback();
      // clear the messages/status
      tools.getActivityStatus().clear();
    }
  }

  /**
   *
   * @param tools
   * @param tempAppView
   * @param newPortal
   * @param accessGroup
   */
  public void updateAccessGroup(PublicAPI tools, ClipboardPage tempAppView , ClipboardPage newPortal, ClipboardPage accessGroup) throws DatabaseException
  {
    // The user-portals list is edited in place on the access group page, then the page is saved
    // directly to the database.
    ClipboardProperty userPortals  = accessGroup.getProperty(USER_PORTALS);
    invokePopulateAppViewName(tools, accessGroup);
    // A blank instance key on the app view means it was never saved, so a new entry is appended;
    // otherwise entries whose layout matches the portal owner are updated. That match is
    // case-sensitive.
    if("".equals(tempAppView.getString(INS_KEY)))
    {
      ClipboardPage newUserPortal = tools.createPage(EMBED_PORTALLAYOUT, "");
      newUserPortal.putString(APPVIEW_NAME, newPortal.getString(APPVIEW_NAME));
      newUserPortal.putString(PORTAL_LAYOUT, newPortal.getString(OWNER));
      newUserPortal.putString(PREVIEW_IMAGE, newPortal.getString(PREVIEW_IMAGE));
      newUserPortal.putString(DESKTOP_TYPE, newPortal.getString(DESKTOP_TYPE));
      newUserPortal.putString(CATEGORY, newPortal.getString(CATEGORY));
      newUserPortal.putString(DESCRIPTION, newPortal.getString(DESCRIPTION));
      userPortals.add(newUserPortal);
    }
    else
    {
      for(int i =1 ;i <= userPortals.size(); i++)
      {
        if(newPortal.getString(OWNER).equals(userPortals.getPageValue(i).getString(PORTAL_LAYOUT)))
        {
          userPortals.getPageValue(i).putString(APPVIEW_NAME, tempAppView.getString(APPVIEW_NAME));
          userPortals.getPageValue(i).putString(LABEL, tempAppView.getString(LABEL));
          userPortals.getPageValue(i).putString(DESCRIPTION, tempAppView.getString(DESCRIPTION));
        }
      }
    }
    // Model defaults are applied after the list has been edited and before the save, so the saved
    // record includes both.
    tools.applyModel(accessGroup, null, "pxDefaultUpdateProperties");
    // keep the thread's current portal across the access group save
    ClipboardPage currThreadPage = tools.findPage("pxThread");
    // The current portal is read before the save and written back after it, so anything the save
    // changes in that value on the thread page is undone.
    String currPoral = currThreadPage.getString("pxPortal");
    tools.getDatabase().save(accessGroup, false, false);
    currThreadPage.putString("pxPortal", currPoral);
  }

  /**
   * Deletes the web channel portal rule and its harness and section from the db
   *
   * @param tools
   * @param appViewName
   * @param accessGroupName
   */
  @Override
  public void deleteWebChannel(PublicAPI tools, String appViewName, String accessGroupName) throws DatabaseException
  {
    PegaDatabase db = (PegaDatabase) tools.getDatabase();
    try
    {
      // Temp pages from an open editor are removed first, so no stale copies of the rules being
      // deleted stay on the clipboard.
      cleanupPages(tools, "TempPortal", "TempHarness", "TempSection", "TempAccessGroup");
      // The before-delete hook runs through runActivity, which logs and swallows its errors, so a
      // failing hook does not stop the deletion.
      this.runActivity(tools, EMBED_PORTALLAYOUT, PRE_APPVIEW_DELETE, null);
      StringMap ruleKeyMap = new HashStringMap();
      ruleKeyMap.put(OBJ_CLASS, RULE_PORTAL);
      ruleKeyMap.put(OWNER, appViewName);
      String portalInsKeyLocal = db.findHandle(ruleKeyMap);
      // The portal delete is only queued. The harness and section deletes and the access group
      // save are queued as well, and all of them take effect together at the commit below.
      db.deleteDeferred(portalInsKeyLocal, false, false, false, null);
      // Only the selected app view class is read, because the harness and section are stored in
      // that class under the app view name.
      ClipboardPage portalPage = db.openSelectedColumns(ruleKeyMap, new String[]{SELECTED_APPVIEW_CLASS}, false);
      deleteRule(db, RULE_HTML_HARNESS, portalPage.getString(SELECTED_APPVIEW_CLASS), appViewName);
      deleteRule(db, RULE_HTML_SECTION, portalPage.getString(SELECTED_APPVIEW_CLASS), appViewName);
      // remove the specified app view from the accessgroup layouts
      ruleKeyMap.put(OBJ_CLASS, DATA_ACCESSGROUP);
      ruleKeyMap.put(ACCESSGROUP, accessGroupName);
      ClipboardPage agPage =  db.open(ruleKeyMap, false);
      ClipboardProperty userPortals  = agPage.getProperty(USER_PORTALS);
      // Only the first entry whose layout matches the name, ignoring case, is removed; the loop
      // stops right after, so the shifted indices are never visited.
      for(int i =1 ;i <= userPortals.size(); i++)
      {
        ClipboardPage userPortalPage = userPortals.getPageValue(i);
        if(userPortalPage.getString(PORTAL_LAYOUT).equalsIgnoreCase(appViewName))
        {
          userPortals.remove(i);
          break;
        }
      }
      invokePopulateAppViewName(tools, agPage);
      tools.applyModel(agPage, null, "pxDefaultUpdateProperties");
      // save access group with save deferred
      db.saveDeferred(agPage, false, false);
      this.runActivity(tools, EMBED_PORTALLAYOUT, POST_APPVIEW_DELETE, null);
      db.commit();
      // clear out the pzChannelClass in settings
      ClipboardPage appSettings = tools.findPage("D_pzAppSettings");
      // Clearing the channel class in the app settings happens after the commit, so it does not
      // run if any database step failed.
      appSettings.putString("pzChannelClass", "");
    }
    catch (DatabaseException e)
    {
      // ensure that we do a DB rollback
      oLog.error("Exception deleting appView. Rolling back", e);
      // The original exception is rethrown after a successful rollback; if the rollback itself
      // fails, that later exception is thrown in its place.
      try
      {
        db.rollback();
        throw e;
      }
      catch (DatabaseException e1)
      {
        oLog.error("Exception rolling back while deleting appView", e1);
        throw e1;
      }
    }
  }

  /**
   *
   * @param tools
   * @param portalLayout
   */
  @Override
  public void openWebChannelForEdit(PublicAPI tools, String portalLayout) throws DatabaseException
  {
    // fetch the existing records
    StringMap portalRuleKeyMap = new HashStringMap();
    portalRuleKeyMap.put(OWNER, portalLayout);
    portalRuleKeyMap.put(OBJ_CLASS, RULE_PORTAL);
    ClipboardPage tempPortal = tools.getDatabase().open(portalRuleKeyMap, false);
    ClipboardPage tempAppView = tools.createPage(DATA_PORTAL, "TempAppView");
    tempAppView.putAll(tempPortal);
    String pageviewSection = tempAppView.getString(APPVIEW_PAGEVIEW_SECTION);
    // strip out the '#' suffix
    int rightMostIndex = pageviewSection.lastIndexOf('#');
    if (rightMostIndex != -1)
    {
      String correctedPageViewRef = pageviewSection.substring(0, rightMostIndex).trim();
      tempAppView.putString(APPVIEW_PAGEVIEW_SECTION, correctedPageViewRef);
    }
    ClipboardPage tempHarness = tools.createPage(RULE_HTML_HARNESS, "TempHarness");
    StringMap harnessRuleKeyMap = new HashStringMap();
    String appviewTemplate = tempAppView.getString(SELECTED_APPVIEW_TEMPLATE);
    String appviewClass = tempAppView.getString(SELECTED_APPVIEW_CLASS);
    // if blank, take them from the selected portal page
    if ("".equals(appviewTemplate) || "".equals(appviewClass))
    {
      ClipboardProperty temp = tempAppView.getProperty(PORTAL_PAGES);
      if (null != temp && temp.isList())
      {
        Iterator iter = temp.iterator();
        while (iter.hasNext())
        {
          ClipboardPage portalPage = ((ClipboardProperty) iter.next()).getPageValue();
          if (null != portalPage && portalPage.getBoolean("pySelected"))
          {
            appviewClass = portalPage.getString(HARNESS_CLASS);
            appviewTemplate = portalPage.getString("pyHarnessName");
            break;
          }
        }
      }
    }
    harnessRuleKeyMap.put(STREAM_NAME, appviewTemplate);
    harnessRuleKeyMap.put(CLASS_NAME, appviewClass);
    harnessRuleKeyMap.put(OBJ_CLASS, RULE_HTML_HARNESS);
    ClipboardPage myTempHarness = tools.getDatabase().open(harnessRuleKeyMap, false);
    tempHarness.putAll(myTempHarness);
    ClipboardProperty navPages = tempAppView.getIfPresent(NAVIGATION_PAGES);
    if (null != navPages && navPages.isList())
    {
      Iterator<ClipboardProperty> navPageIter = navPages.iterator();
      int count = 0;
      int itemsRemoved = 0;
      while(navPageIter.hasNext())
      {
        count++;
        ClipboardPage navPageItem = (navPageIter.next()).getPageValue();
        String navItemHandle = null;
        StringMap harnessKeyMap = new HashStringMap();
        String seperatorHarness = navPageItem.getString(RULE_NAME);
        harnessKeyMap.put(OBJ_CLASS, RULE_HTML_HARNESS);
        // This branch is taken only when the rule name is the separator marker; such entries are
        // relabelled and never checked against the database.
        if (!seperatorHarness.isEmpty() && (seperatorHarness.isEmpty() || "__PEGA__SEPARATOR__".equals(seperatorHarness)))
        {         
          if (!seperatorHarness.isEmpty() && "__PEGA__SEPARATOR__".equals(seperatorHarness))
              navPageItem.putString(LABEL, "Separator");
        }
        else
        {
          // drop navigation entries whose harness no longer exists
          harnessKeyMap.put(STREAM_NAME, navPageItem.getString(STREAM_NAME));
          harnessKeyMap.put(CLASS_NAME, navPageItem.getString(CLASS_NAME));
          navItemHandle = tools.getDatabase().findHandle(harnessKeyMap);
          if (navItemHandle == null)
          {
            // The list shrinks with each removal, so the current item's position is count minus
            // the items already removed. For example, with four entries and the second missing,
            // the second is removed at index 2, and the third, now at index 2, is checked with
            // count 3 and itemsRemoved 1.
            navPages.remove(count - itemsRemoved);
            itemsRemoved++;
          }
        }
      }
    }
  }

  /**
   *
   * @param db
   * @param objClass
   * @param className
   * @param streamName
   */
  public void deleteRule(PegaDatabase db, String objClass, String className, String streamName) throws DatabaseException
  {
    StringMap ruleKeyMap = new HashStringMap();
    ruleKeyMap.putString(OBJ_CLASS, objClass);
    ruleKeyMap.putString(CLASS_NAME, className);
    ruleKeyMap.putString(STREAM_NAME, streamName);
    // A null handle means no record matches the three keys; this is logged, not thrown.
    String insKeyLocal = db.findHandle(ruleKeyMap);
    if (insKeyLocal == null)
    {
      oLog.error(String.format("Unable to delete rule: %s %s %s, ins handle is empty.",  objClass, className, streamName));
      return;
    }
    db.deleteDeferred(insKeyLocal, false, false, false, null);
  }

  /**
   * delete the rule immediately instead of deferred
   *
   * @param db
   * @param objClass
   * @param className
   * @param streamName
   * @throws DatabaseException
   */
  public void deleteRuleImmediately(PegaDatabase db, String objClass, String className, String streamName) throws DatabaseException
  {
    StringMap ruleKeyMap = new HashStringMap();
    ruleKeyMap.put(OBJ_CLASS, objClass);
    ruleKeyMap.put(CLASS_NAME, className);
    ruleKeyMap.put(STREAM_NAME, streamName);
    String insKeyLocal = db.findHandle(ruleKeyMap);
    if (insKeyLocal == null)
    {
      oLog.error(String.format("Unable to delete rule: %s %s %s, ins handle is empty.",  objClass, className, streamName));
      return;
    }
    db.delete(insKeyLocal, false, false, false, null);
  }

  /**
   * Clean up passed in pages if they are on the clipboard
   *
   * @param tools
   * @param names
   */
  private void cleanupPages(PublicAPI tools, String... names)
  {
    for (int i = 0; i < names.length; i++)
    {
      ClipboardPage cp = tools.findPage(names[i]);
      if (cp != null)
      {
        cp.removeFromClipboard();
      }
    }

  }

  /**
   * Get the first valid stream name from the pyNavigationPages list.
   *
   * @param tempAppView
   * @return
   */
  private String getFirstValidStreamName(ClipboardPage tempAppView)
  {
    String streamName = null;
        ClipboardProperty navPages = tempAppView.getProperty(NAVIGATION_PAGES);
    if (null != navPages && navPages.isList())
    {
          Iterator<ClipboardProperty> navPageIter = navPages.iterator();
      while(navPageIter.hasNext())
      {
        ClipboardPage navPageItem = (navPageIter.next()).getPageValue();
        String separatorHarness = navPageItem.getString(RULE_NAME);
        if (separatorHarness.isEmpty() || (!separatorHarness.isEmpty() && !"__PEGA__SEPARATOR__".equals(separatorHarness)))
        {
          streamName = navPageItem.getString(STREAM_NAME);
          break;
        }
      }
    }
    return streamName;
  }

  /**
   * Run pzPopulateAppViewName on the given page without saving
   *
   * @param tools
   * @param stepPage
   */
  private void invokePopulateAppViewName(PublicAPI tools, ClipboardPage stepPage)
  {
    StringMap accessGroupUpdateActivityMap = new HashStringMap();
    accessGroupUpdateActivityMap.putString(CLASS_NAME, DATA_ACCESSGROUP);
    accessGroupUpdateActivityMap.putString(ACTIVITY_NAME, "pzPopulateAppViewName");
    ParameterPage newParameterPage = new ParameterPage();
    newParameterPage.putString("skipSave", "true");
    tools.doActivity(accessGroupUpdateActivityMap, stepPage, newParameterPage );
  }

  /**
   * Run pzPopulateAppViewName on the given page without saving, passing a description
   *
   * @param tools
   * @param stepPage
   * @param description
   */
  private void invokePopulateAppViewName(PublicAPI tools, ClipboardPage stepPage, String description)
  {
    StringMap accessGroupUpdateActivityMap = new HashStringMap();
    accessGroupUpdateActivityMap.putString(CLASS_NAME, DATA_ACCESSGROUP);
    accessGroupUpdateActivityMap.putString(ACTIVITY_NAME, "pzPopulateAppViewName");
    ParameterPage newParameterPage = new ParameterPage();
    newParameterPage.putString("skipSave", "true");
    newParameterPage.putString("description", description);
    tools.doActivity(accessGroupUpdateActivityMap, stepPage, newParameterPage );
  }

  /**
   * Copy header text, display option and logo from temporary appview page to the actual
   * portal rule page
   *
   * @param tempAppView
   * @param newPortal
   */
  private void setHeaderTextAndLogo(ClipboardPage tempAppView, ClipboardPage newPortal)
  {
    newPortal.getProperty("pyHeaderText").setValue((ClipboardProperty) tempAppView.getProperty("pyHeaderText"));
    newPortal.getProperty("pyDisplayOption").setValue((ClipboardProperty) tempAppView.getProperty("pyDisplayOption"));
    newPortal.getProperty("pyImage").setValue((ClipboardProperty) tempAppView.getProperty("pyImage"));
  }

  /**
   * run the named activity on the clipboard page
   *
   * @param activityName
   */
  private void runActivity(PublicAPI tools, String className, String activityName, ClipboardPage stepPage)
  {
    StringMap activityMap = new HashStringMap();
    try
    {
      activityMap.putString(CLASS_NAME, className);
      activityMap.putString(ACTIVITY_NAME, activityName);
      tools.doActivity(activityMap, stepPage, null);
    }
    catch (Exception e)
    {
      oLog.error("Exception running " + activityName + " activity: ", e);
    }
  }

  /**
   * The method will delete a record from portal pyNavigationPages and save
   * Stream name and Class name are used to uniquely identify the page
   *
   * @param tools
   * @param pageName
   * @param pageClassName
   * @param pyOwner
   */
  @Override
  public void removePageFromDynamicNavigation(PublicAPI tools, String pageName, String pageClassName, String pyOwner) throws DatabaseException
  {
    PegaDatabase db = (PegaDatabase) tools.getDatabase();
    StringMap ruleKeyMap = new HashStringMap();
    ruleKeyMap.put(OBJ_CLASS, RULE_PORTAL);
    ruleKeyMap.put(OWNER, pyOwner);
    try
    {
      ClipboardPage tempPortalForDynamicNav = db.open(ruleKeyMap, false);
      if (tempPortalForDynamicNav != null)
      {
        ClipboardProperty pageRef = tempPortalForDynamicNav.getIfPresent(NAVIGATION_PAGES);
        if (pageRef != null)
        {
          Iterator myPageList = pageRef.iterator();

          while (myPageList.hasNext())
          {
            ClipboardProperty currPageNav = (ClipboardProperty) myPageList.next();
            ClipboardPage thisStepPage = currPageNav.getPageValue();
            // Each matching entry is removed and the portal saved at once, so several matches mean
            // several saves of the same portal.
            if (pageName.equalsIgnoreCase(thisStepPage.getString(STREAM_NAME)) && pageClassName.equalsIgnoreCase(thisStepPage.getString(CLASS_NAME)))
            {
              currPageNav.removeFromClipboard();

              db.save(tempPortalForDynamicNav, false, false, true);
            }
          }
        }
      }
    }
    catch (DatabaseException e)
    {
      // ensure that we do a DB rollback
      oLog.error("Exception opening and saving portal. Rolling back", e);
      // As in deleteWebChannel, the original error is rethrown after rollback, or the rollback's
      // own error if that fails.
      try
      {
        db.rollback();
        throw e;
      }
      catch (DatabaseException e1)
      {
        oLog.error("Exception rolling back while opening and saving portal", e1);
        throw e1;
      }
    }
  }
}
