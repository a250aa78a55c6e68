package com.lanritec.belvarex.session.internal.mgmt.authentication;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.session.concurrent.RestrictRequestorException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.external.mgmt.authentication.IAuthentication;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * This class is responsible for creating, registering and getting the AuthenticationScheme instances
 */
public class SchemeRegistryFactoryImpl implements SchemeRegistryFactory
{

  private static final String VERSION = ModuleVersion.register("$Id: $");

  static final LogHelper oLog = new LogHelper(SchemeRegistryFactoryImpl.class);

  /**
   * Static and shared by every factory instance; a ConcurrentHashMap does not accept null keys or
   * values, so a null scheme name or scheme fails on put.
   */
  static final Map<String, IAuthenticationScheme> gAuthenticationSchemeMap = new ConcurrentHashMap<String, IAuthenticationScheme>();

  /**
   * Creates a scheme based on the requestor type and then register the same against the name
   * @param aAuthentication - parent Authentication instance
   * @param aInitParams - Initial parameters read from authentication service instance
   * @return - IAuthenticationScheme object
   */
  public IAuthenticationScheme createAndRegisterScheme(IAuthentication aAuthentication, Map<String, String> aInitParams)
  {
    IAuthenticationScheme scheme = createScheme(aAuthentication, aInitParams);
    // The registry key comes from the scheme itself, so two schemes that report the same unique
    // name replace each other and the last one registered wins.
    registerScheme(scheme.getUniqueSchemeName(), scheme);
    return scheme;
  }

  /**
   * Creates a scheme based on the requestor type - Constellation or not
   * @param aAuthentication - parent Authentication instance
   * @param aInitParams - Initial parameters read from authentication service instance
   * @return - IAuthenticationScheme object
   */
  public IAuthenticationScheme createScheme(IAuthentication aAuthentication, Map<String, String> aInitParams)
  {
    IAuthenticationScheme scheme = null;

    ClipboardPage requestorPage = aAuthentication.getRequestor().getRequestorPage();
    // The Constellation check is made before looking at the authentication type, so a
    // Constellation requestor never reaches initializeScheme.
    boolean isConstellationApplication = requestorPage.getBoolean("pyIsConstellationApplication");
    if (isConstellationApplication)
    {
      // Only PRBasic, PegaAuthentication, a blank type or null parameters are accepted here; any
      // other type stops the request instead of falling back.
      if (!isConstellationSupportedAuthenticationType(aInitParams)){
        String urlWithAlias = requestorPage.getString("pxReqContextURI")+"/app/"+requestorPage.getString("pxReqAppAliasName");
        oLog.error(String.format("The application has been upgraded to use a new URL - use the following url: %s. Contact your administrator to ensure an appropriate authentication is configured.", urlWithAlias));

        throw new RestrictRequestorException(String.format("The application has been upgraded to use a new URL - use the following url: %s. Contact your administrator to ensure an appropriate authentication is configured.", urlWithAlias), null, true, true);
      }
      scheme = SchemePRSPA.getInstance(aAuthentication, aInitParams, this);
    }
    else
    {
      scheme = initializeScheme(aAuthentication,aInitParams);
    }
    return scheme;
  }

  /**
   * The type is compared ignoring case, so "prbasic" passes here even though initializeScheme
   * matches PRBasic case-sensitively.
   */
  protected boolean isConstellationSupportedAuthenticationType (Map<String, String> aInitParams){

    if (aInitParams == null){
      oLog.debug("Init parameters are empty so constellation application can be launched");
      return true;
    }
    String authType = aInitParams.get("AuthenticationType");
    if (StringUtils.isBlank(authType))
    {
      oLog.debug("Auth type from init parameter is blank so constellation application can be launched");
      return true;
    }else{
      oLog.debug("Auth type from init parameter is "+authType);
    }
    if (
            !authType.equalsIgnoreCase("PRBasic")
            && !authType.equalsIgnoreCase("PegaAuthentication")
            ){
      return false;
    }else{
      oLog.debug("Auth type from init parameter is "+authType +" so constellation application can be launched");
      return true;
    }
  }

  /**
   * private method used to initialize scheme instances based on authentication type
   * @param aAuthentication - parent Authentication instance
   * @param aInitParams - Initial parameters read from authentication service instance
   * @return - IAuthenticationScheme object
   */
  private IAuthenticationScheme initializeScheme(IAuthentication aAuthentication, Map<String, String> aInitParams)
  {

    String sAuthType = "";
    String sAuthService = null;
    IAuthenticationScheme scheme = null;
    if (aInitParams != null)
    {
      sAuthService = aInitParams.get("AuthService");
      sAuthType =  aInitParams.get("AuthenticationType");
    }

    // A null or empty type becomes PRBasic, so null parameters also produce a basic scheme.
    if (sAuthType == null || sAuthType.length() == 0)
    {
      sAuthType = "PRBasic";
    }

    if (sAuthType.equalsIgnoreCase("J2EEContext"))
    {
      scheme = SchemeJ2EEContext.getInstance();
    }
    else
    if (sAuthType.equalsIgnoreCase("PRSecuredBasic"))
    {
      scheme = SchemePRSecuredBasic.getInstance(aInitParams, this);
    }
    else
    if (sAuthType.equalsIgnoreCase("PRExtAssign"))
    {
      scheme = SchemePRExtAssign.getInstance();
    }
    else
    if (sAuthType.equalsIgnoreCase("PRCustom"))
    {
      scheme = SchemePRCustom.getInstance(aAuthentication, sAuthService, aInitParams, this);
    }
    else
    if (sAuthType.equalsIgnoreCase("PRExternal"))
    {
      scheme = SchemePRExternal.getInstance(aAuthentication, sAuthService, this);
    }
    else if (sAuthType.equals("PRBasic"))
    {
      scheme = SchemePRBasic.getInstance();
    }
    else if (sAuthType.equals("PegaAuthentication"))
    {
      scheme = SchemePRAuth.getInstance(aAuthentication, aInitParams, this);
    }
    else
    {
      //unrecognized authentication scheme provided
      oLog.error(StringUtils.concat(0, "Unrecognized authentication scheme \"", sAuthType, "\", using \"PRBasic\""));
      scheme = SchemePRBasic.getInstance();
    }
    return scheme;
  }

	/**
	 * Register the Scheme against its name
     * @param aUniqueSchemeName -  unique name of the scheme
	 * @param aScheme - scheme instance
	 */
	public void registerScheme(String aUniqueSchemeName, IAuthenticationScheme aScheme)
	{
		gAuthenticationSchemeMap.put(aUniqueSchemeName, aScheme);
	}

	/**
	 * This method is used to get a Scheme by name
	 * @param aName - unique name of the scheme
	 * @return IAuthenticationScheme - instance
	 */
	public IAuthenticationScheme getScheme(String aName)
	{
		// Null or empty names return null without touching the map, whose get would throw on a
		// null key.
		if (aName == null || aName.length() == 0)
		{
			return(null);
		}

		return gAuthenticationSchemeMap.get(aName);
	}

	/**
	 * Removes all registered schemes from the registry.
	 */
	public void forceClearRegistry()
	{
		// Clears the registry for every factory instance, since the map is static.
		gAuthenticationSchemeMap.clear();
	}
}
