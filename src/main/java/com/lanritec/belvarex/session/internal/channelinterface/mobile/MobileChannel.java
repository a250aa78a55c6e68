/*
 * Serves mobile channel requests from a mobile application page, which openMobileApplication loads
 * by a URL-decoded channel id as the record's nested pzMobileApp page. Registration creates a
 * confidential and then a public OAuth2 client registration. Each one is skipped when the page
 * already names an existing registration, and new names, plus the confidential secret, are written
 * back onto the page. Preview calls load that page, resolve an OIDC configuration and leave the
 * JSON to preview factories. A missing channel gets a 404 JSON reply. Channel configuration reads
 * the layout and, for non-legacy layouts, walks the navigation rule to gather native list data
 * sources.
 */
package com.lanritec.belvarex.session.internal.channelinterface.mobile;

import com.google.gson.JsonObject;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.runtime.mobile.IConfiguration;
import com.lanritec.belvarex.priv.runtime.mobile.IMobileChannel;
import com.lanritec.belvarex.priv.runtime.mobile.IMobileChannelConfiguration;
import com.lanritec.belvarex.priv.runtime.mobile.MobileClientRegistrationException;
import com.lanritec.belvarex.priv.runtime.mobile.MobilePreviewResponse;
import com.lanritec.belvarex.priv.runtime.mobile.NativeListDataSource;
import com.lanritec.belvarex.priv.runtime.mobile.navigation.INavigationManager;
import com.lanritec.belvarex.priv.runtime.mobile.portal.IMobilePortalGenerator;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.internal.channelinterface.mobile.authentication.ConfidentialOAuth2ClientRegistration;
import com.lanritec.belvarex.session.internal.channelinterface.mobile.authentication.CredentialOperatorForNoLogin;
import com.lanritec.belvarex.session.internal.channelinterface.mobile.authentication.OAuth2ClientRegistration;
import com.lanritec.belvarex.session.internal.channelinterface.mobile.authentication.PublicOAuth2ClientRegistration;
import com.lanritec.belvarex.session.internal.channelinterface.mobile.navigation.NavigationManager;
import com.lanritec.belvarex.session.internal.channelinterface.mobile.portal.MobilePortalGenerator;
import com.lanritec.belvarex.session.internal.channelinterface.mobile.preview.FontsResponseFactory;
import com.lanritec.belvarex.session.internal.channelinterface.mobile.preview.PreviewConfigurationFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.http.HttpStatus;
import org.apache.http.entity.ContentType;

public class MobileChannel implements IMobileChannel
{
  private static final String VERSION = "$Id: MobileChannel.java Jane Doe $";
  private static final LogHelper oLog = new LogHelper(MobileChannel.class);

  /**
   * Property names on the mobile application page; the two registration-name properties and the
   * client secret are written by the create methods below and read back by removal, configuration
   * and preview.
   */
  static final String CHANNEL_NAME_PROPERTY = "pyMobileAppName";
  static final String CONFIDENTIAL_CLIENT_REGISTRATION_PROPERTY = "pzMobileClientRegistrationName";
  static final String PUBLIC_CLIENT_REGISTRATION_PROPERTY = "pzMobileClientPreviewRegistrationName";
  static final String CLIENT_SECRET_PROPERTY = "pzClientSecret";
  static final String ACCESS_GROUP = "pyAccessGroup";

  /**
   * Value of pyAuthenticationType that switches registration and preview into no-login behaviour.
   */
  private static final String NO_LOGIN_AUTHENTICATION_TYPE = "no_login";
  /**
   * Application id passed to getConfiguration for no-login previews, in place of a caller-supplied
   * id.
   */
  private static final String MOBILE_PREVIEW_REDIRECT_URI_APP_ID = "com.lanritec";

  @Override
  public void createClientRegistration(PegaAPI tools, ClipboardPage currentMobileApplicationPage, String id)
      throws MobileClientRegistrationException
  {
    // The confidential registration goes first; if it throws, the exception propagates and the
    // public registration is never attempted.
    createConfidentialClientRegistration(currentMobileApplicationPage, tools, id);
    createPublicClientRegistration(currentMobileApplicationPage, tools, id);
  }

  @Override
  public void removeClientRegistration(PegaAPI tools, ClipboardPage mobileApplicationPage)
  {
    // Both registrations are addressed by the names stored on the page during
    // createClientRegistration; the confidential one is removed before the public one.
    new ConfidentialOAuth2ClientRegistration(tools, mobileApplicationPage.getString(CONFIDENTIAL_CLIENT_REGISTRATION_PROPERTY)).remove();
    new PublicOAuth2ClientRegistration(tools, mobileApplicationPage.getString(PUBLIC_CLIENT_REGISTRATION_PROPERTY)).remove();
  }

  @Override
  public IConfiguration getConfiguration(PegaAPI tools, ClipboardPage mobileApplicationPage, String applicationId)
      throws MobileClientRegistrationException
  {
    String clientRegistrationName = mobileApplicationPage.getString(CONFIDENTIAL_CLIENT_REGISTRATION_PROPERTY);
    ConfidentialOAuth2ClientRegistration confidentialOAuth2ClientRegistration = new ConfidentialOAuth2ClientRegistration(tools, clientRegistrationName);

    // The client secret stored on the page and the given applicationId go to the confidential
    // registration, and any MobileClientRegistrationException reaches the caller.
    return confidentialOAuth2ClientRegistration.retrieveConfiguration(mobileApplicationPage.getString(CLIENT_SECRET_PROPERTY), applicationId);
  }

  @Override
  public MobilePreviewResponse getMobilePreviewConfiguration(PegaAPI tools, String channelId)
  {
    ClipboardPage mobileApplicationPage = openMobileApplication(tools, channelId);

    if (mobileApplicationPage == null)
      return previewConfigurationNotFoundResponse();

    // A failed registration lookup is only logged; the preview still answers 200 and the factory
    // receives a null configuration.
    IConfiguration oidcConfiguration = null;
    try
    {
      oidcConfiguration = getPreviewConfiguration(tools, mobileApplicationPage);
    }
    catch (MobileClientRegistrationException e)
    {
      oLog.warn("Cannot retrieve client registration for application preview", e);
    }
    return new MobilePreviewResponse(
        HttpStatus.SC_OK,
        new PreviewConfigurationFactory(tools, mobileApplicationPage, oidcConfiguration, channelId).getAsJson(),
        ContentType.APPLICATION_JSON.getMimeType()
    );
  }

  @Override
  public MobilePreviewResponse getMobilePreviewFonts(PegaAPI tools, String channelId, List<String> fonts)
  {
    ClipboardPage mobileApplicationPage = openMobileApplication(tools, channelId);
    if (mobileApplicationPage == null)
      return previewConfigurationNotFoundResponse();

    // Font resolution and the full response, status included, are left to the factory once the
    // channel is found.
    return new FontsResponseFactory(tools, mobileApplicationPage).resolveFonts(fonts);
  }

  @Override
  public INavigationManager getNativeNavigationManager(PublicAPI tools)
  {
    // A new manager is built on every call; nothing is kept on this channel.
    return new NavigationManager(tools);
  }

  @Override
  public IMobilePortalGenerator getMobilePortalGenerator(PublicAPI tools)
  {
    // As with the navigation manager, each call yields a new generator.
    return new MobilePortalGenerator(tools);
  }

  @Override
  public IMobileChannelConfiguration getMobileChannelConfiguration(PegaAPI tools, String channelId)
  {
    // Stays null for a blank id or an unknown channel, so callers must handle a null result.
    MobileChannelConfiguration mobileChannelConfiguration = null;
    if (!StringUtils.isBlank(channelId))
    {
      ClipboardPage mobileApp = this.openMobileApplication(tools, channelId);
      if (mobileApp != null)
      {
        // Only the exact value "legacy" selects the legacy layout; a null or any other layout type
        // counts as a native layout.
        ClipboardPage layout = mobileApp.getProperty("pzLayout").getPageValue();

        String layoutType = layout.getString("pyMobileLayoutType");
        boolean isLegacyLayout = "legacy".equals(layoutType);

        mobileChannelConfiguration =
          new MobileChannelConfiguration(
          mobileApp.getString("pySelectedPortal"), mobileApp
          .getString(ACCESS_GROUP), channelId, mobileApp
          .getBoolean("pyEnableOfflineMode"), isLegacyLayout, mobileApp
          .getPage("pyOfflineData"), mobileApp
          .getString("pzApplicationHandle"));

        // Navigation rule names and native list sources are set only for native layouts; legacy
        // configurations leave them unset.
        if (!(isLegacyLayout)) {
          String navRuleClass = layout.getString("pyNativeNavigationClass");
          String navRuleName = layout.getString("pyNativeNavigationName");
          mobileChannelConfiguration.setNavigationRuleClass(navRuleClass);
          mobileChannelConfiguration.setNavigationRuleName(navRuleName);
          mobileChannelConfiguration.setNativeListsDataSources(getNativeListsDataSources(tools, navRuleClass, navRuleName));
        }
      }
    }

    return mobileChannelConfiguration;
  }

  @Override
  public Map<String, String> createOperatorForNoLoginMode(PegaAPI tools, String channelId)
  {
    // Failures come back in this map under "error" instead of being thrown; success fills
    // "username" and "password".
    Map<String, String> response = new HashMap<String, String>();
    final ClipboardPage mobileApp = openMobileApplication(tools, channelId);

    if (mobileApp == null)
    {
      response.put("error", "Mobile Channel with such identifier doesn't exist.");
      return response;
    }

    // The checks run in order: channel exists, channel uses no-login authentication, then caller
    // privilege; the first failing check decides the message.
    if (!NO_LOGIN_AUTHENTICATION_TYPE.equals(mobileApp.getString("pyAuthenticationType")))
    {
      response.put("error", "Mobile Channel with such identifier is not configured to use no-login mode.");
      return response;
    }

    // The privilege is checked against the "Data-Mobile-" class with no extra argument.
    if (!tools.getAuthorizationHandle().havePrivilege(tools, "pzCanCreateNoLoginOperator", "Data-Mobile-", null))
    {
      response.put("error", "User does not have privilege to create operator for no-login mode.");
      return response;
    }

    // Operator id and password are independent random UUIDs; the returned username is whatever
    // create yields, not necessarily this id.
    String operatorId = UUID.randomUUID().toString();
    String password = UUID.randomUUID().toString();
    String accessGroup = mobileApp.getString(ACCESS_GROUP);
    String channelName = mobileApp.getString(CHANNEL_NAME_PROPERTY);
    try
    {
      CredentialOperatorForNoLogin operator = new CredentialOperatorForNoLogin(tools, channelName, operatorId, password);
      // If create throws, neither username nor password is added, so the map then holds only
      // "error".
      response.put("username", operator.create(true, accessGroup));
      response.put("password", password);
    }
    catch (MobileClientRegistrationException e)
    {
      response.put("error", "Couldn't create operator for no-login mobile mode.");
      oLog.error("Couldn't create operator for no-login mobile mode: ", e);
    }
    return response;
  }

  IConfiguration getPreviewConfiguration(PegaAPI tools, ClipboardPage mobileApplicationPage) throws MobileClientRegistrationException
  {
    String clientRegistrationName = mobileApplicationPage.getString(PUBLIC_CLIENT_REGISTRATION_PROPERTY);
    // In no-login mode the preview uses the confidential registration through getConfiguration
    // with the fixed preview app id; otherwise it uses the public registration named on the page.
    boolean noLoginMode = NO_LOGIN_AUTHENTICATION_TYPE.equals(mobileApplicationPage.getString("pyAuthenticationType"));
    if (noLoginMode)
    {
      return this.getConfiguration(tools, mobileApplicationPage, MOBILE_PREVIEW_REDIRECT_URI_APP_ID);
    }
    PublicOAuth2ClientRegistration publicOAuth2ClientRegistration = new PublicOAuth2ClientRegistration(tools, clientRegistrationName);
    return publicOAuth2ClientRegistration.retrieveConfiguration();
  }

  @Override
  public ClipboardPage openMobileApplication(PegaAPI tools, String channelId)
  {
    try
    {
      // The channel id arrives URL-encoded and is decoded into the database key. A
      // DatabaseException yields null just like a missing record, so callers cannot tell the two
      // apart.
      String key = StringUtils.decodeURL(channelId);
      ClipboardPage oRulePage = tools.getDatabase().open(key, false);

      if (oRulePage == null)
        return null;

      return oRulePage.getPage("pzMobileApp");
    }
    catch (DatabaseException oException)
    {
    }
    return null;
  }

  private void createPublicClientRegistration(ClipboardPage mobileApplicationPage, PegaAPI tools, String id) throws MobileClientRegistrationException
  {
    String channelName = mobileApplicationPage.getString(CHANNEL_NAME_PROPERTY);

    // check if exists
    String savedClientRegistrationName = mobileApplicationPage.getString(PUBLIC_CLIENT_REGISTRATION_PROPERTY);

    // An existing public registration is left untouched and the page is not modified.
    if (OAuth2ClientRegistration.exists(tools, savedClientRegistrationName))
    {
      oLog.debug("Client registration for channel " + channelName + " already exists (" + savedClientRegistrationName + ")");
      return;
    }

    // create OAuth2 registration
    OAuth2ClientRegistration registrationManager = new PublicOAuth2ClientRegistration(tools, channelName, id);
    // After creation, the registration name is stored on the page, so a later call finds it
    // through exists and skips creation.
    registrationManager.create();

    // store reference to OAuth2 registration
    mobileApplicationPage.putString(PUBLIC_CLIENT_REGISTRATION_PROPERTY, registrationManager.registrationName);
    oLog.debug("Client registration " + registrationManager.registrationName + " for channel " + channelName + " has been created");
  }

  private void createConfidentialClientRegistration(ClipboardPage mobileApplicationPage, PegaAPI tools, String id) throws MobileClientRegistrationException
  {
    String channelName = mobileApplicationPage.getString(CHANNEL_NAME_PROPERTY);
    boolean noLoginMode = NO_LOGIN_AUTHENTICATION_TYPE.equals(mobileApplicationPage.getString("pyAuthenticationType"));

    // check if exists
    String savedClientRegistrationName = mobileApplicationPage.getString(CONFIDENTIAL_CLIENT_REGISTRATION_PROPERTY);

    // For an existing confidential registration only the no-login flag is refreshed; the stored
    // name and secret on the page stay as they are.
    if (OAuth2ClientRegistration.exists(tools, savedClientRegistrationName))
    {
      oLog.debug("Client registration for channel " + channelName + " already exists (" + savedClientRegistrationName + ")");
      ConfidentialOAuth2ClientRegistration existingRegistration = new ConfidentialOAuth2ClientRegistration(tools, savedClientRegistrationName);
      existingRegistration.setNoLoginMode(noLoginMode);
      return;
    }

    // create OAuth2 registration
    ConfidentialOAuth2ClientRegistration registrationManager =
      new ConfidentialOAuth2ClientRegistration(tools, channelName, id);
    // create returns the client secret, which is stored on the page beside the registration name
    // so getConfiguration can pass it back later.
    String clientSecret = registrationManager.create();
    registrationManager.setNoLoginMode(noLoginMode);

    // store reference to OAuth2 registration
    mobileApplicationPage.putString(CONFIDENTIAL_CLIENT_REGISTRATION_PROPERTY, registrationManager.registrationName);
    mobileApplicationPage.putString(CLIENT_SECRET_PROPERTY, clientSecret);
    oLog.debug("Client registration " + registrationManager.registrationName + " for channel " + channelName + " has been created");
  }

  /**
   * Body is a JSON object with a single "error" field, sent with status 404.
   */
  private MobilePreviewResponse previewConfigurationNotFoundResponse()
  {
    JsonObject error = new JsonObject();
    error.addProperty("error", "Mobile Channel configuration not found");
    return new MobilePreviewResponse(HttpStatus.SC_NOT_FOUND, error.toString(),
        ContentType.APPLICATION_JSON.getMimeType());
  }

  private List<NativeListDataSource> getNativeListsDataSources(PegaAPI tools,
      String navRuleClass, String navRuleName) {
    // Sources go into a HashSet so equal ones collapse under the type's equality, and the returned
    // list therefore has no defined order.
    Set<NativeListDataSource> dataSources = new HashSet<NativeListDataSource>();
    for (ClipboardPage listKey : getNativeListsKeys(tools, navRuleClass, navRuleName)) {
      try {
        // A key with no record is skipped, and a DatabaseException is logged while the loop
        // continues with the next key.
        ClipboardPage list = tools.getDatabase().open(listKey, false);
        if (list != null) {
          dataSources.add(createNativeListDataSource(list));
        }
      } catch (DatabaseException e) {
        oLog.warn("Failed to open a 'RULE-MOBILE-VIEW-LIST' with the name '" + navRuleName + "' that applies to '" + navRuleClass + "'.", e);
      }
    }
    return new ArrayList<NativeListDataSource>(dataSources);
  }

  private List<ClipboardPage> getNativeListsKeys(PegaAPI tools,
      String navRuleClass, String navRuleName) {
    // Keys are gathered in a set so that keys equal under ClipboardPage equality are opened only
    // once.
    Set<ClipboardPage> componentKeys = new HashSet<ClipboardPage>();
    ClipboardPage navRule = openNavigationRule(tools, navRuleClass, navRuleName);
    if (navRule != null) {
      // Walks every element's pyBehaviors; only behaviors whose pyAction is "showMobileView"
      // contribute their pyActionAPI.pyComponentKeys page. An unopenable rule gives an empty list.
      for (Iterator elementsIterator = navRule.getProperty("pyElements").iterator(); elementsIterator.hasNext(); ) { ClipboardProperty elementProp = (ClipboardProperty)elementsIterator.next();
        ClipboardPage elementPage = elementProp.getPageValue();
        for (Iterator behaviorsIterator = elementPage.getProperty("pyBehaviors").iterator(); behaviorsIterator.hasNext(); ) { ClipboardProperty behaviorProp = (ClipboardProperty)behaviorsIterator.next();
          ClipboardPage behaviorPage = behaviorProp.getPageValue();
          if (behaviorPage.getString("pyAction").equals("showMobileView")) {
            ClipboardPage actionApiPage = behaviorPage.getPage("pyActionAPI");
            componentKeys.add(actionApiPage.getPage("pyComponentKeys"));
          }
        }
      }
    }
    return new ArrayList<ClipboardPage>(componentKeys);
  }

  private ClipboardPage openNavigationRule(PegaAPI tools, String navRuleClass, String navRuleName)
  {
    try {
      // A navigation rule is keyed by its class and by pyPurpose, which carries the rule name.
      StringMap keyMap = new HashStringMap();
      keyMap.putString("pxObjClass", "Rule-Navigation");
      keyMap.putString("pyClassName", navRuleClass);
      keyMap.putString("pyPurpose", navRuleName);
      return tools.getDatabase().open(keyMap, false);
    } catch (DatabaseException e) {
      oLog.warn("Failed to open a 'RULE-NAVIGATION' with the name '" + navRuleName + "' that applies to '" + navRuleClass + "'.", e);
    }
    return null;
  }

  private NativeListDataSource createNativeListDataSource(ClipboardPage listPage) {
    NativeListDataSource source = new NativeListDataSource();
    source.setInsKey(listPage.getString("pzInsKey"));
    source.setName(listPage.getString("pyDataSource"));

    // Title, status and icon store property references with a leading dot, which is stripped, e.g.
    // ".pyLabel" becomes "pyLabel".
    source.setTitle(removeFirstDot(listPage.getPage("pyTitleContent").getString("pySourceProperty")));
    source.setStatus(removeFirstDot(listPage.getPage("pyStatusContent").getString("pySourceProperty")));
    source.setIcon(removeFirstDot(listPage.getPage("pyIconContent").getString("pySourceProperty")));

    List<String> descList = new ArrayList<String>();
    // Description entries keep their list order in the resulting array, each with its leading dot
    // stripped.
    for (Iterator descIterator = listPage.getProperty("pyDescriptionContent").iterator(); descIterator.hasNext(); ) { ClipboardProperty prop = (ClipboardProperty)descIterator.next();
      ClipboardPage desc = prop.getPageValue();
      descList.add(removeFirstDot(desc.getString("pySourceProperty")));
    }
    source.setDescription(descList.toArray(new String[descList.size()]));
    return source;
  }

  private String removeFirstDot(String property)
  {
    // Only one leading dot is removed: ".a.b" becomes "a.b", while "a.b" is returned unchanged.
    return property.replaceFirst("^\\.", "");
  }
}
