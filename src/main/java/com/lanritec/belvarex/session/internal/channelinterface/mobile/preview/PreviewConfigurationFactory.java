/*
 * Builds the JSON text for one mobile channel preview from values it reads afresh on each call, so
 * the result reflects the pages as they stand at that moment. The constructor stores the platform
 * API, the mobile application page, an optional OpenID Connect configuration and the channel id.
 * getAsJson takes the flat fields and an optional layout object from the application page, and
 * builds the server address from the current requestor page. The oidc object is added only when a
 * configuration was passed in.
 */
package com.lanritec.belvarex.session.internal.channelinterface.mobile.preview;

import com.google.gson.JsonObject;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.runtime.mobile.IConfiguration;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;

/**
 * The configuration a mobile preview client loads for a channel: the channel, its application,
 * portal, access group, layout and offline mode, and, when the channel has a preview client
 * registration, the OpenID Connect settings to sign in with (never the client secret).
 */
public class PreviewConfigurationFactory
{
  private static final String VERSION = ModuleVersion.register("$Id: PreviewConfigurationFactory.java $");

  private final PegaAPI mTools;
  private final ClipboardPage mMobileApplication;
  private final IConfiguration mOidcConfiguration;
  private final String mChannelId;

  /**
   * aOidcConfiguration may be null, which leaves the oidc member out of the JSON. aTools and
   * aMobileApplication are dereferenced in getAsJson without checks, so they must not be null.
   */
  public PreviewConfigurationFactory(PegaAPI aTools, ClipboardPage aMobileApplication, IConfiguration aOidcConfiguration, String aChannelId)
  {
    mTools = aTools;
    mMobileApplication = aMobileApplication;
    mOidcConfiguration = aOidcConfiguration;
    mChannelId = aChannelId;
  }

  public String getAsJson()
  {
    JsonObject json = new JsonObject();
    json.addProperty("channelId", mChannelId);
    json.addProperty("name", mMobileApplication.getString("pyMobileAppName"));
    json.addProperty("portal", mMobileApplication.getString("pySelectedPortal"));
    json.addProperty("accessGroup", mMobileApplication.getString("pyAccessGroup"));
    json.addProperty("authenticationType", mMobileApplication.getString("pyAuthenticationType"));
    json.addProperty("offline", mMobileApplication.getBoolean("pyEnableOfflineMode"));
    // The layout member appears only when this yields a property; a null result leaves it out
    // instead of creating an empty layout. When the property is there, its page value supplies the
    // layout type, navigation class and navigation name.
    ClipboardProperty layout = mMobileApplication.getIfPresent("pzLayout");
    if (layout != null)
    {
      ClipboardPage layoutPage = layout.getPageValue();
      JsonObject layoutJson = new JsonObject();
      layoutJson.addProperty("type", layoutPage.getString("pyMobileLayoutType"));
      layoutJson.addProperty("navigationClass", layoutPage.getString("pyNativeNavigationClass"));
      layoutJson.addProperty("navigationName", layoutPage.getString("pyNativeNavigationName"));
      json.add("layout", layoutJson);
    }
    ClipboardPage requestor = mTools.getRequestor().getRequestorPage();
    json.addProperty("server", requestor.getString("pxReqScheme") + "://" + requestor.getString("pxReqServer")
        + ":" + requestor.getString("pxReqServerPort") + requestor.getString("pxReqContextURI"));
    // Each oidc field is copied one for one from an IConfiguration getter. grantType comes from
    // getGrandType.
    if (mOidcConfiguration != null)
    {
      JsonObject oidc = new JsonObject();
      oidc.addProperty("type", mOidcConfiguration.getType());
      oidc.addProperty("grantType", mOidcConfiguration.getGrandType());
      oidc.addProperty("servletName", mOidcConfiguration.getServletName());
      oidc.addProperty("clientId", mOidcConfiguration.getClientId());
      oidc.addProperty("authorizationEndpoint", mOidcConfiguration.getAuthorizationEndpoint());
      oidc.addProperty("tokenEndpoint", mOidcConfiguration.getTokenEndpoint());
      oidc.addProperty("tokenRevocationEndpoint", mOidcConfiguration.getTokenRevocationEndpoint());
      oidc.addProperty("userInfoEndpoint", mOidcConfiguration.getUserInfoEndpoint());
      oidc.addProperty("redirectUri", mOidcConfiguration.getRedirectUri());
      oidc.addProperty("scope", mOidcConfiguration.getScope());
      json.add("oidc", oidc);
    }
    return json.toString();
  }
}
