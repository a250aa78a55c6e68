/*
 * Opens and caches OpenCMIS sessions for the repository that the connector page names, and answers
 * repository listings and connectivity tests. Endpoint, binding and repository are read from the
 * page on every call through getStringIndirect. getSessionParameters combines them with the
 * authentication profile's user name and password into the map that both listing and session
 * creation pass to a new SessionFactory. getSession keeps one session per repository id under the
 * object's lock. CMISTreeBuilder and the connectivity test both go through it.
 */
package com.lanritec.belvarex.integration.engine.internal.connect.cmis;

import com.lanritec.belvarex.integration.config.internal.connect.ConnectorBaseImpl;
import com.lanritec.belvarex.integration.engine.internal.IntegrationUtils;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.util.ConnectorUtilsPriv;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.services.ConnectorException;
import com.lanritec.platform.integrationcore.config.NameBasedAuthConfiguration;
import org.apache.chemistry.opencmis.client.api.Repository;
import org.apache.chemistry.opencmis.client.api.Session;
import org.apache.chemistry.opencmis.client.api.SessionFactory;
import org.apache.chemistry.opencmis.client.runtime.SessionFactoryImpl;
import org.apache.chemistry.opencmis.commons.SessionParameter;
import org.apache.chemistry.opencmis.commons.enums.BindingType;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Connector to a CMIS content repository server, through Apache Chemistry OpenCMIS. The connector
 * page (a Connect-CMIS rule or a CMIS server record) gives the endpoint, the binding and the
 * authentication profile; sessions are opened per repository and kept for the connector's life,
 * so a cached connector browses without signing in again.
 */
public class CMISConnector extends ConnectorBaseImpl implements ICMISConnector
{
  private static final String VERSION = ModuleVersion.register("$Id: CMISConnector.java $");
  private static final LogHelper oLog = new LogHelper(CMISConnector.class);

  public static final String CONNECTOR_CLASS = "Rule-Connect-CMIS";
  /** Property of the connector page naming the server's service document / endpoint URL. */
  public static final String PY_ENDPOINT_URI = "pyEndpointURI";
  /** Property naming the CMIS binding: AtomPub, Browser or WebServices. */
  public static final String PY_PROTOCOL = "pyProtocol";
  /** Property naming the repository the connector works on. */
  public static final String PY_REPOSITORY_ID = "pyRepositoryID";

  /**
   * Keyed by repository id; a blank or null id stands for the server's first repository. The plain
   * HashMap is only touched inside the synchronized getSession. Entries are never removed here, so
   * a later change of endpoint or credentials on the page does not affect an id that is already
   * cached.
   */
  private final Map<String, Session> mSessions = new HashMap<String, Session>();

  public CMISConnector(ConnectorUtilsPriv aConnUtils, ClipboardPage aConnClip) throws ConnectorException
  {
    super(aConnUtils, aConnClip);
  }

  public String getPegaConnectorClass()
  {
    return CONNECTOR_CLASS;
  }

  public String getPageClass()
  {
    return mConnector.getClassName();
  }

  public ICMISTreeBuilder getCMISTreeBuilder()
  {
    // A new builder is made on each call, but every builder shares this connector and so its
    // session cache.
    return new CMISTreeBuilder(this);
  }

  /**
   * The repositories the server offers, id to name, reached through the given binding (or the
   * connector page's binding when none is given).
   */
  public Map<String, String> getCMISRepositories(String aBinding)
  {
    // A LinkedHashMap keeps the repositories in the order the server lists them.
    Map<String, String> repositories = new LinkedHashMap<String, String>();
    List<Repository> list;
    try
    {
      // No repository id is passed, so the listing covers every repository the credentials reach.
      // aBinding overrides the page's protocol for this listing only.
      list = newSessionFactory().getRepositories(getSessionParameters(aBinding, null));
    }
    catch (RuntimeException ex)
    {
      // ConnectorException is unchecked, so a missing endpoint raised inside getSessionParameters
      // is caught here as well and wrapped again with this message in front.
      throw new ConnectorException("Could not list the repositories of CMIS server " + getEndpointURI() + ": " + ex.getMessage(), ex);
    }
    // If two repositories share an id, the later one's name replaces the earlier one.
    for (Repository repo : list)
      repositories.put(repo.getId(), repo.getName());
    return repositories;
  }

  /**
   * In a connectivity test, signs in to the server, lists its repositories and opens a session on
   * the connector's repository, each as a step of the results page. Content operations of a
   * Connect-CMIS rule are not held by any part of the program.
   */
  public ClipboardPage invoke(ClipboardPage aPage, Map<String, Object> aParams) throws ConnectorException
  {
    if (!isTestingConnectivity(aPage, aParams))
      throw new ConnectorException("The CMIS operations of " + mConnector.getClassName()
          + " are not part of this build: no part holds the CMIS service operations");

    ClipboardPage stepList = ConnectivityUtils.createStepPage(aPage, "List repositories of CMIS server " + getEndpointURI());
    // Each step is marked failed before its work and passed after it. An exception in between
    // therefore leaves the step recorded as failed on the results page.
    ConnectivityUtils.markStepFailed(stepList);
    Map<String, String> repositories = getCMISRepositories(null);
    ConnectivityUtils.markStepPassed(stepList);

    ClipboardPage stepSession = ConnectivityUtils.createStepPage(aPage, "Open a session on repository " + getRepositoryID());
    ConnectivityUtils.markStepFailed(stepSession);
    // Only a named repository is checked against the listing; with no name, getSession takes the
    // first one. Example: the server lists A and B, and the page names C, so this throws before
    // any session is tried.
    if (IntegrationUtils.hasValue(getRepositoryID()) && !repositories.containsKey(getRepositoryID()))
      throw new ConnectorException("CMIS server " + getEndpointURI() + " has no repository " + getRepositoryID());
    // The returned session is not used here; the call proves a session can be opened and leaves it
    // cached.
    getSession();
    ConnectivityUtils.markStepPassed(stepSession);
    return aPage;
  }

  /** The session on the connector's repository (the server's first one when none is named). */
  public synchronized Session getSession()
  {
    // A null or blank id is used as the map key as it is, so repeated calls without a repository
    // still hit the cache.
    String repoID = getRepositoryID();
    Session session = mSessions.get(repoID);
    if (session != null)
      return session;
    try
    {
      if (IntegrationUtils.hasValue(repoID))
        session = newSessionFactory().createSession(getSessionParameters(null, repoID));
      else
      {
        // With no repository named, the parameters carry no REPOSITORY_ID, and the session is
        // created from the first repository in the server's list.
        List<Repository> list = newSessionFactory().getRepositories(getSessionParameters(null, null));
        if (list.isEmpty())
          throw new ConnectorException("CMIS server " + getEndpointURI() + " offers no repository");
        session = list.get(0).createSession();
      }
    }
    catch (RuntimeException ex)
    {
      // The connector's own exception (for example "offers no repository") is rethrown as it is,
      // so its message is not wrapped twice.
      if (ex instanceof ConnectorException)
        throw ex;
      throw new ConnectorException("Could not open a session on CMIS server " + getEndpointURI() + ": " + ex.getMessage(), ex);
    }
    // The session is stored only after creation succeeds, so a failure caches nothing and the next
    // call tries again.
    mSessions.put(repoID, session);
    return session;
  }

  /**
   * Protected, so a subclass can supply another factory. Each call returns a new factory.
   */
  protected SessionFactory newSessionFactory()
  {
    return SessionFactoryImpl.newInstance();
  }

  public String getEndpointURI()
  {
    // Read from the connector page each time rather than stored, so edits to the page reach later
    // calls. A repository id that is already cached is the exception.
    return getStringIndirect(mConnector, PY_ENDPOINT_URI);
  }

  public String getProtocol()
  {
    return getStringIndirect(mConnector, PY_PROTOCOL);
  }

  public String getProviderName()
  {
    // Reads the provider property whose name ICMISServer defines.
    return getStringIndirect(mConnector, ICMISServer.PY_CMIS_PROVIDER);
  }

  public String getRepositoryID()
  {
    return getStringIndirect(mConnector, PY_REPOSITORY_ID);
  }

  /** Session parameters of the endpoint for the binding, signed in through the authentication profile. */
  Map<String, String> getSessionParameters(String aBinding, String aRepoID)
  {
    String endpoint = getEndpointURI();
    if (!IntegrationUtils.hasValue(endpoint))
      throw new ConnectorException("No CMIS endpoint given on " + mConnector.getClassName());
    // The explicit binding wins when it has a value; otherwise the page's pyProtocol is used.
    // Either name goes through toBindingType, which falls back to AtomPub.
    BindingType binding = toBindingType(IntegrationUtils.hasValue(aBinding) ? aBinding : getProtocol());

    Map<String, String> params = new HashMap<String, String>();
    params.put(SessionParameter.BINDING_TYPE, binding.value());
    // AtomPub and Browser each take the single endpoint URL.
    if (binding == BindingType.ATOMPUB)
      params.put(SessionParameter.ATOMPUB_URL, endpoint);
    else if (binding == BindingType.BROWSER)
      params.put(SessionParameter.BROWSER_URL, endpoint);
    else
    {
      // The web services binding takes one URL per service, all under the endpoint's base.
      String base = endpoint.endsWith("/") ? endpoint : endpoint + "/";
      // Example: an endpoint ending ".../services" becomes the base ".../services/", and the
      // repository service becomes ".../services/RepositoryService?wsdl". An endpoint that already
      // ends in a slash gets no second one.
      params.put(SessionParameter.WEBSERVICES_REPOSITORY_SERVICE, base + "RepositoryService?wsdl");
      params.put(SessionParameter.WEBSERVICES_NAVIGATION_SERVICE, base + "NavigationService?wsdl");
      params.put(SessionParameter.WEBSERVICES_OBJECT_SERVICE, base + "ObjectService?wsdl");
      params.put(SessionParameter.WEBSERVICES_VERSIONING_SERVICE, base + "VersioningService?wsdl");
      params.put(SessionParameter.WEBSERVICES_DISCOVERY_SERVICE, base + "DiscoveryService?wsdl");
      params.put(SessionParameter.WEBSERVICES_RELATIONSHIP_SERVICE, base + "RelationshipService?wsdl");
      params.put(SessionParameter.WEBSERVICES_MULTIFILING_SERVICE, base + "MultiFilingService?wsdl");
      params.put(SessionParameter.WEBSERVICES_POLICY_SERVICE, base + "PolicyService?wsdl");
      params.put(SessionParameter.WEBSERVICES_ACL_SERVICE, base + "ACLService?wsdl");
    }

    // With no profile page, or no name-based configuration on it, USER and PASSWORD stay out of
    // the map.
    ClipboardPage authPage = openAuthProfilePage();
    if (authPage != null)
    {
      NameBasedAuthConfiguration auth = getAuthConfiguration(authPage, mConnector);
      if (auth != null)
      {
        // A null user name or password is left out instead of being put as a null value.
        if (auth.getUserName() != null)
          params.put(SessionParameter.USER, auth.getUserName());
        if (auth.getPassword() != null)
          params.put(SessionParameter.PASSWORD, auth.getPassword());
      }
    }
    // Listing calls pass a null id, so REPOSITORY_ID is set only when a session is opened for a
    // named repository.
    if (IntegrationUtils.hasValue(aRepoID))
      params.put(SessionParameter.REPOSITORY_ID, aRepoID);
    // The debug line logs endpoint, binding and repository only; the user name and password are
    // not logged.
    if (oLog.isDebugEnabled())
      oLog.debug("CMIS session parameters for " + endpoint + ": binding " + binding.value() + ", repository " + aRepoID);
    return params;
  }

  /**
   * Strips every non-letter and compares the rest, ignoring case, with each BindingType's name and
   * value. SOAP and JSON are then accepted as aliases. Example: "Web Services" becomes
   * "WebServices" and matches WEBSERVICES; "SOAP" maps to WEBSERVICES. Null or unmatched text
   * gives ATOMPUB.
   */
  static BindingType toBindingType(String aName)
  {
    if (aName != null)
    {
      String name = aName.replaceAll("[^A-Za-z]", "");
      for (BindingType type : BindingType.values())
      {
        if (type.name().equalsIgnoreCase(name) || type.value().equalsIgnoreCase(name))
          return type;
      }
      if ("SOAP".equalsIgnoreCase(name))
        return BindingType.WEBSERVICES;
      if ("JSON".equalsIgnoreCase(name))
        return BindingType.BROWSER;
    }
    return BindingType.ATOMPUB;
  }
}
