/*
 * Tracks which requestors a quiescing node has exiled and which are marked for passivation at
 * session end, and decides how HTTP sessions are invalidated, how many identical requests an
 * exiled requestor may repeat, and how long passivation may take. The constructor reads settings
 * for the redirect threshold and the SessionInvalidationMethod, falling back to one that does
 * nothing. Quiesce activities run in two steps: a QuiesceAction binds to a requestor, and the
 * bound object runs the activity only if a QuiesceCondition accepts that requestor. Static
 * predicates pick which requestor types and users quiesce applies to, and a cluster pulse string
 * is parsed to begin or cancel quiesce on the matching node.
 */
package com.lanritec.belvarex.session.internal.mgmt;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.access.EngineDatabase;
import com.lanritec.belvarex.data.external.access.RuleCandidate;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.context.PegaNode;
import com.lanritec.belvarex.priv.database.RuleResolutionCandidates;
import com.lanritec.belvarex.priv.util.SessionInvalidationMethod;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.InvalidParameterException;
import com.lanritec.belvarex.pub.context.PRRequestor;
import com.lanritec.belvarex.pub.context.PRSecurityException;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.session.external.mgmt.IPRNode;
import com.lanritec.belvarex.session.external.mgmt.IPRRequestor;
import com.lanritec.belvarex.session.external.mgmt.IQuiesceManager;
import com.lanritec.belvarex.session.external.mgmt.QuiesceStrategy;
import com.lanritec.belvarex.session.internal.mgmt.base.NodeRequestorMgt;
import com.lanritec.belvarex.util.DoNothingInvalidation;
import com.lanritec.belvarex.util.GenericCookieInvalidator;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This class provides exceptional service in support
 * of the Quiesce process. It stores state about disconnected
 * clients and 'blocks' them from entering the PR system.
 * Also provides utility methods that have to break the layer between
 * engine/external.
 *
 */
public class QuiesceManager implements IQuiesceManager
{
  /**
   * Registering the id string with ModuleVersion happens as a side effect of class initialization.
   */
  private static final String VERSION = ModuleVersion.register("$Id: QuiesceManager.java 194524 2016-05-25 13:22:35Z JaneDoe $");

  static final LogHelper oLog = new LogHelper(QuiesceManager.class);

  // Set in constructor from the settings.
  public SessionInvalidationMethod sessionInvalidationMethod;

  /**
   * List of inactive clients
   */
  private final Map<String, ExiledRequestor> exiledRequestors    = new ConcurrentHashMap<String, ExiledRequestor>( );
  /**
   * Only key presence matters here, since lookups use containsKey and the stored value is always
   * true. Like exiledRequestors, it is a ConcurrentHashMap, so a null requestor ID passed to put,
   * remove or get throws NullPointerException.
   */
  private final Map<String, Boolean> requestorsToPassivateAtSessionEnd   = new ConcurrentHashMap<String, Boolean>( );

  /**
   * Holds only until the constructor replaces it with the maxRedirects setting, which uses the
   * same default of 5.
   */
  int identicalRequestThreshold = 5;


  static final PRNodeImpl gNode;

  /**
   * Runs once at class load, before any instance or static predicate can use gNode, so PRNodeImpl
   * must already be able to return its instance.
   */
  static
  {
    gNode = (PRNodeImpl)PRNodeImpl.getInstance( );
  }

  /**
   * Constructor
   */
  QuiesceManager( )
  {
    // A missing setting yields 5, so an exiled requestor may repeat the same request four times
    // before tooManyExiledRequests returns true.
    identicalRequestThreshold = PREngineProvider.getExec().getSettings().getAsInt( "session/ha/quiesce/maxRedirects", 5 );

    String sessionInvalidationMethodClassName = PREngineProvider.getExec( ).getSettings( ).getSetting( "session/ha/quiesce/customSessionInvalidationMethod" );

    // Reflection failures are rethrown unchecked, so construction fails. On each path that
    // completes normally, the finally block leaves a non-null method, including when the setting
    // is absent or loadInvalidationMethod rejected its value and set the field to null.
    try
    {
      if (sessionInvalidationMethodClassName != null) loadInvalidationMethod(sessionInvalidationMethodClassName);
    }
    catch (ClassNotFoundException e)
    {
      throw new PRRuntimeException(e);
    }
    catch (InstantiationException e)
    {
            throw new PRRuntimeException(e);
    }
    catch (IllegalAccessException e)
    {
      throw new PRRuntimeException(e);
    }
    finally {
      if (sessionInvalidationMethod == null) sessionInvalidationMethod = new DoNothingInvalidation();
    }
  }

  @Override
  public void invalidateSession (HttpServletRequest httpRequest, HttpServletResponse httpResponse)
  {
    // Delegates to whichever strategy the constructor settled on, a DoNothingInvalidation when
    // nothing usable was configured.
    sessionInvalidationMethod.invalidateSession(httpRequest,httpResponse);
  }

  /**
   * Has three outcomes: the literal name configurable-cookie-invalidator builds a
   * GenericCookieInvalidator from a second setting, any other name is loaded by reflection, and
   * every rejection ends with the field set to null. For example, that literal name with
   * cookieToInvalidate set to MYCOOKIE yields GenericCookieInvalidator("MYCOOKIE"), while a
   * missing cookie setting logs an error and leaves null.
   */
  public void loadInvalidationMethod (String sessionInvalidationMethodClassName) throws ClassNotFoundException, InstantiationException, IllegalAccessException
  {
    Class customClass;
    Object customObject;

    if (sessionInvalidationMethodClassName == null)
    {
      IPRNode.quiesceLog.error("You must specify a value for custom session invalidation class. No custom session invalidation method will be used.");
    }
    else if ( sessionInvalidationMethodClassName.equals("configurable-cookie-invalidator"))
    {
      // use generic cookie class....
      String cookieToInvalidate=PREngineProvider.getExec( ).getSettings().getSetting("session/ha/quiesce/cookieToInvalidate");
      // Rejects a missing cookie name and the one name compared here ignoring case, so both fall
      // back to null.
      if (cookieToInvalidate != null && !cookieToInvalidate.equalsIgnoreCase("Pega-RULES"))
      {
        sessionInvalidationMethod = new GenericCookieInvalidator(cookieToInvalidate);
        IPRNode.quiesceLog.infoForced("Session invalidation will be using: "+sessionInvalidationMethodClassName+ " with cookieToInvalidate == "+cookieToInvalidate);
        return;
      }
      else
      {
        IPRNode.quiesceLog.error("You cannot use cookiename \""+cookieToInvalidate+"\" for \"session/ha/quiesce/cookieToInvalidate\"). No custom session invalidation method will be used.");
        sessionInvalidationMethod = null;
      }
    }
    else
    {
      // Class.forName and newInstance need the class on the classpath with an accessible
      // no-argument constructor; their checked exceptions propagate to the constructor, which
      // wraps them.
      customClass = Class.forName(sessionInvalidationMethodClassName);
      customObject = customClass.newInstance();
      // An object of any other type is discarded and control falls through to the null assignment
      // below.
      if (customObject instanceof SessionInvalidationMethod )
      {
        sessionInvalidationMethod = (SessionInvalidationMethod)customObject;
        IPRNode.quiesceLog.infoForced("Session invalidation will be using: "+sessionInvalidationMethodClassName);
        return;
      }
      else
      {
        IPRNode.quiesceLog.error("Custom session invalidation object must be of type SessionInvalidationMethod. No custom session invalidation method will be used.");
      }
    }

    // Reached on every rejection path; the constructor's finally block then swaps the null for
    // DoNothingInvalidation.
    sessionInvalidationMethod=null;
  }

  /**
   * Generic interface for a quiesce event listener.
   *
   */
  public interface QuiesceAction
  {
    /**
     * Only binds the action to a requestor; nothing runs until ifCondition is called on the
     * result.
     */
    QuiesceActionForRequestor withRequestor(PRRequestor aRequestor);
  }

  /**
   * Generic interface for a quiesce action to be run for a given requestor.
   *
   */
  public interface QuiesceActionForRequestor
  {
    /* Run the action if the condition is met. Returns true
     * if the action is run.
     */
    boolean ifCondition(QuiesceCondition aCondition);
  }

  /**
   * Generic interface for a quiesce condition.
   *
   */
  public interface QuiesceCondition
  {
    /**
     * Called once per ifCondition, with the requestor the action was bound to.
     */
    boolean evaluate(PRRequestor aRequestor);
  }

  /**
   * Action that runs the pyPreQuiescePassivation activity for a requestor.
   *
   */
  @Deprecated
  public static QuiesceAction runPreQuiescePassivationActivity = new QuiesceActivityCall("pyPreQuiescePassivation");

  /**
   * Action that runs the pyPostQuiesceActivation activity for a requestor.
   *
   */
  @Deprecated
  public static QuiesceAction runPostQuiesceActivationActivity = new QuiesceActivityCall("pyPostQuiesceActivation");

  /**
   * Holds only the activity name, so one instance can serve many requestors; each withRequestor
   * call returns a fresh per-requestor binding.
   */
  public static class QuiesceActivityCall implements QuiesceAction
  {
    /* The activity to run
     */
    final String theActivity;

    /* Constructor
     */
    QuiesceActivityCall(String activityName)
    {
      theActivity = activityName;
    }

    /** {@inheritDoc} */
    @Override
    public QuiesceActionForRequestor withRequestor(PRRequestor aRequestor)
    {
      return new QuiesceActivityCallForRequestor(aRequestor,theActivity);
    }
  }


  /* This class runs a given activity for a PR requestor that must have an open thread.
   *
   */
  public static class QuiesceActivityCallForRequestor implements QuiesceActionForRequestor
  {
    /* The activity to run
     */
    final String theActivity;

    /* The requestor for which to run it
     */
    final PRRequestor theRequestor;

    /* Constructor
     */
    QuiesceActivityCallForRequestor(PRRequestor aRequestor,String activityName)
    {
      theActivity  = activityName;
      theRequestor = aRequestor;
    }

    /** {@inheritDoc} */
    @Override
    public boolean ifCondition(QuiesceCondition aCondition)
    {
      // A false condition returns false without touching the database or running anything.
      if(aCondition.evaluate(theRequestor))
      {
        try
        {
          // The deprecation check logs its own database errors, so those never stop the activity
          // from running.
          checkDeprecatedActivity();
          // A requestor that is not an IPRRequestor throws ClassCastException here; like any other
          // exception, it is logged below and the method returns false instead of propagating.
          executeQuiesceEventActivity((IPRRequestor) theRequestor, theActivity);

          return true;
        }
        catch(Exception e)
        {
          IPRNode.quiesceLog.error("Error running quiesce activity " + theActivity,e);
        }

      }

      return false;
    }

    @Deprecated
    public void checkDeprecatedActivity()
    {
      // Only the two named activities are inspected; any other name returns before any database
      // access.
      if( !"pyPreQuiescePassivation".equals(theActivity) && !"pyPostQuiesceActivation".equals( theActivity) )
      {
        return ;
      }

      // These keys select the named activity on @baseclass, and openAllVersionsWithStats returns
      // every version candidate for it.
      StringMap keys = new HashStringMap() ;
      keys.putString( "pyActivityName", theActivity ) ;
      keys.putString( "pxObjClass", "Rule-Obj-Activity" ) ;
      keys.putString( "pyClassName", "@baseclass" ) ;

      try
      {
        PRThread theThread = ((IPRRequestor)theRequestor).getThread() ;

        if( theThread == null )
        {
          // Creates a STANDARD thread when the requestor has none, so calling this check can leave
          // the requestor holding a new thread.
          theThread = ((IPRRequestor)theRequestor).getOrCreateThread( "STANDARD" ) ;
        }

        EngineDatabase db = (EngineDatabase)theThread.getDatabase() ;

        RuleResolutionCandidates candidatesObj = db.openAllVersionsWithStats( keys ) ;

        Iterator<RuleCandidate> it = candidatesObj.getCandidates().iterator() ;

        boolean foundAnotherBadActivity = false;

        while( it.hasNext() )
        {
          RuleCandidate can = it.next() ;

          // Only candidates whose ruleset fails isTypePega() are recorded with NodeRequestorMgt.
          if( !can.getRuleset().isTypePega( ) )
          {
            // The warning below is issued at most once per call, and only if
            // addToDeprecatedActivities returned true for at least one candidate.
            if( NodeRequestorMgt.addToDeprecatedActivities( can.getHandle() ) )
            {
              foundAnotherBadActivity = true;
            }
          }
        }

        if( foundAnotherBadActivity )
        {
          NodeRequestorMgt.warnForDeprecatedActivity( );
        }
      }
      catch( DatabaseException e )
      {
        oLog.error( "Could not evaluate activity for possible deprecation " + theActivity, e );
      }
      catch( NullPointerException e )
      {
        // A null met anywhere along the requestor, thread, database or candidate chain is logged
        // here instead of escaping into ifCondition.
        oLog.error( "Could not evaluate activity for possible deprecation " + theActivity, e );
      }
    }
  }



  /**
   * This class validates the requestor before running
   * a given activity.
   */
  @Deprecated
  public static QuiesceCondition ifRunPreQuiescePassivationActivity = new QuiesceCondition(){
    // True if the node is in quiesce state
    @Override
    public boolean evaluate(PRRequestor aRequestor)
    {
      // Ignores the requestor; the result depends only on whether this node is quiescing.
      return gNode.isInQuiesceState( );
    }
  };

  /**
   * Throws unless the current requestor may perform the
   * actions associated with starting or cancelling quiesce.
   */
  public static void validateSecurityAccess()
  {
    // ThreadContainer.get returns null when called outside a runtime thread, which is reported as
    // an illegal state rather than a security failure.
    PRThread thread = ThreadContainer.get( );

    if( thread == null )
    {
      throw new IllegalStateException( "Not running in the context of the BelvaRex runtime" );
    }

    if( !isQuiesceAdmin((IPRRequestor)thread.getRequestor( ) ) )
    {
      throw new PRSecurityException( "You are not allowed to manage Quiesce process" );
    }
  }

  /**
   * This class validates the requestor before running
   * a given activity.
   */
  @Deprecated
  public static QuiesceCondition ifRunPostQuiesceActivationActivity = new QuiesceCondition(){
    // It does not make sense to run the activity
    // for requestors coming from a non-quiesced node.
    @Override
    public boolean evaluate(PRRequestor aRequestor)
    {
       // Always run the activity if this node is quiescing with immediate drain
       if ( gNode.isInQuiesceState() && gNode.getQuiesceDrainStrategyMode() == QuiesceStrategy.immediateDrain) {
          // Under immediate drain on a quiescing node, every requestor qualifies, whatever node it
          // came from.
          return true;
       }

       // Otherwise the requestor must come from another node that was quiescing. For example, on
       // node C a requestor from node A marked as from a quiesced node qualifies, but one that
       // originated on C never does.
       return !((IPRRequestor)aRequestor).getOriginatingNodeId().equals(gNode.getNodeUniqueID()) && ((IPRRequestor)aRequestor).isFromQuiescedNode();
    }
  };

  @Override
  public boolean tooManyExiledRequests( String aRequestorID, String aRequestString )
  {
      // Only requestors added through exileRequestor are present, so any other ID, even one that
      // is valid, is an illegal state.
      ExiledRequestor exiledRequestor = exiledRequestors.get( aRequestorID );
      if ( exiledRequestor == null )
      {
          throw new IllegalStateException( "This method can only be called on exiled requestors." );
      }

      exiledRequestor.noteRequest( aRequestString );

      // After noteRequest records this request, its count is compared with the threshold; with the
      // default of 5, a count of 4 returns false and a count of 5 returns true.
      if ( exiledRequestor.getRequestCountFor( aRequestString ) >= identicalRequestThreshold )
      {
          IPRNode.quiesceLog.info( "Exiled requestor " + aRequestorID + " has reached identical request threshold, will not redirect." );
          return true;
      }
      else
      {
          return false;
      }
  }

  public static boolean isQuiesceAdmin( IPRRequestor aRequestor )
  {
    // Delegates to the requestor's own privilege check; validateSecurityAccess and
    // isNonQuiesceAdmin both go through this method.
    return aRequestor.isQuiesceAdmin( );
  }

  /**
   * This runs a given activity for a PR requestor that must have an open thread.
   * This is not null-safe and may be called from anywhere.
   *
   */
  public static final void executeQuiesceEventActivity(IPRRequestor aRequestor, String activityName)
  {
    // The null check comes before the type filter so a missing requestor fails loudly instead of
    // being silently skipped.
    if (aRequestor == null)
    {
      throw new IllegalArgumentException("aRequestor may not be null");
    }

    // Requestor types that cannot be quiesced return quietly, so callers cannot tell from this
    // method whether the activity ran.
    if ( !isRequestorTypeQuiescable(aRequestor)) return;

    NodeRequestorMgt.executeActivity(aRequestor, activityName);
  }

  /**
   * @see com.lanritec.belvarex.session.external.mgmt.IQuiesceManager#isExiledRequestorListEmpty()
   */
  @Override
  public boolean isExiledRequestorListEmpty()
  {
    return (exiledRequestors.size() == 0);
  }

  /**
   * @see com.lanritec.belvarex.session.external.mgmt.IQuiesceManager#getExiledRequestorListSize()
   */
  @Override
  public int getExiledRequestorListSize()
  {
    return exiledRequestors.size();
  }

  /**
   * @see com.lanritec.belvarex.session.external.mgmt.IQuiesceManager#isRequestorExiled(java.lang.String)
   */
  @Override
  public boolean isRequestorExiled(String aRequestorID)
  {
    // Null and empty IDs return false before the map lookup, which would throw for a null key.
    return (aRequestorID != null && aRequestorID.length() > 0 && null != exiledRequestors.get(aRequestorID));
  }

  /**
   * Add a new requestor on the exiled list
   */
  @Override
  public void exileRequestor(String aRequestorID)
  {
    // Under immediate drain nothing is exiled and only a warning is logged.
    if ( gNode.getQuiesceDrainStrategyMode() != QuiesceStrategy.immediateDrain)
    {
       // Removing the end-of-session mark first keeps an exiled requestor out of both maps at
       // once. Exiling an ID twice replaces its entry with a fresh ExiledRequestor.
       requestorsToPassivateAtSessionEnd.remove(aRequestorID);
       exiledRequestors.put(aRequestorID, new ExiledRequestor(this,aRequestorID));

    }
    else {
      oLog.warn("Attempted to exile requestor for node condfigured for immediate drain");
    }
  }

  public void markRequestorForEndOfSessionPassivation(String aRequestorID) {
    IPRNode.quiesceLog.info("marking requestor " + aRequestorID  + " for end-of-session passivation");
    // Marking the same ID again only overwrites the same true value.
    requestorsToPassivateAtSessionEnd.put(aRequestorID, true);
  }

  public boolean isRequestorMarkedForEndOfSessionPassivation(String aRequestorID){
    return requestorsToPassivateAtSessionEnd.containsKey(aRequestorID);
  }



  /**
   * @see com.lanritec.belvarex.session.external.mgmt.IQuiesceManager#clearExiledRequestorList()
   */
  @Override
  public void clearExiledRequestorList()
  {
    // Afterwards tooManyExiledRequests throws for every ID until requestors are exiled again.
    exiledRequestors.clear();
  }


  /**
   * Clear the list requestors being passivated at end-of-session
   */
  public void clearRequestorsToPassivateAtSessionEndList() {
    // Afterwards isRequestorMarkedForEndOfSessionPassivation returns false for every ID until new
    // marks are added.
    requestorsToPassivateAtSessionEnd.clear();

  }

  /**
   * @see com.lanritec.belvarex.session.external.mgmt.IQuiesceManager#handleQuiesceSystemPulse( java.lang.String )
   */
  @Override
  @SuppressWarnings("boxing")
  public void handleQuiesceSystemPulse( String pulseParameters )
  {

    // Validate supplied parameters looks like: ID=<nodeid>,MD=<mode>,UserId=<user>,ReqID=<requestorid>
    // In actuality, between 2 and 4 parms may be present.

    if ( pulseParameters == null || pulseParameters.length() == 0)
    {
      // An empty pulse is logged and ignored, while a malformed non-empty one throws below.
      IPRNode.quiesceLog.warnForced("Pulse request with bad data encountered in updates list(QREQ clear type: misssing sParameters). Contact your BelvaRex administrator to file a possible bug report.");
      return;
    }

    PegaNode.QreqPulseMode quiesceMode = null;
    String nodeId = "";
    String id = null;
    String mode = null;
    String user = null;
    String requestor = null;

    // For example, ID=n1,MD=x,UserId=u,ReqID=r splits into four parts; fewer than two parts
    // throws, and parts beyond the fourth are ignored.
    String[] splitParams = pulseParameters.split(",");

    if (splitParams != null && splitParams.length > 1) {

       id = splitParams[0];
       mode = splitParams[1];
       if (splitParams.length > 2) {
          user = splitParams[2];
       }
       if (splitParams.length > 3) {
          requestor = splitParams[3];
       }
    }
    else
    {
       throw new InvalidParameterException("Invalid pulse paramateres are being passed during quiesce system pulse" + pulseParameters);
    }

    // Each prefix is stripped only when present; an ID part without ID= leaves nodeId as
    // initialized.
    if (id != null && id.startsWith("ID=")){
       nodeId = id.substring(3);
    }
    if(mode != null && mode.startsWith("MD=")) {
       mode = mode.substring(3);
       // The mode is compared with each enum's minimal representation; a value matching neither
       // leaves quiesceMode null.
       if(mode.equals(PegaNode.QreqPulseMode.begin_quiesce.minimalRepresentation())) {
          quiesceMode = PegaNode.QreqPulseMode.begin_quiesce;
       }
          if(mode.equals(PegaNode.QreqPulseMode.cancel_quiesce.minimalRepresentation())) {
             quiesceMode = PegaNode.QreqPulseMode.cancel_quiesce;
          }
       }
    if(user != null && user.startsWith("UserId=")) {
       user = user.substring(7);
    }
    if(requestor != null && requestor.startsWith("ReqID=")) {
       requestor = requestor.substring(6);
    }

    // Only the node whose unique ID matches, ignoring case, acts on the pulse; every other node
    // ignores it.
    if ( nodeId.equalsIgnoreCase( gNode.getNodeUniqueID()))
    {
       IPRNode.quiesceLog.infoForced("[ Quiesce ] Pulse request to update the QuiesceState of the System to Quiesce " +
             (quiesceMode == PegaNode.QreqPulseMode.cancel_quiesce? "Cancel" : "Start") + " UserID: " + user + " Requestor: "+ requestor );
       // Anything other than cancel_quiesce, including an unrecognised or missing mode, begins
       // quiesce, so MD=zzz starts quiesce on the matching node.
       if (quiesceMode == PegaNode.QreqPulseMode.cancel_quiesce)
       {
          gNode.cancelQuiesce(false);
       }
       else
       {
          gNode.beginQuiesce(false);
       }
    }
  }

  /**
   * Is this requestor quiescable?
   */
  public static boolean isRequestorTypeQuiescable( PRRequestor aRequestor)
  {
    // Requestors flagged as stateless applications are excluded before any type check.
    if (aRequestor instanceof IPRRequestor && ((IPRRequestor)aRequestor).getStatelessAppReqRet()) {
        return false; // don't passivate stateless apps in this config
    }

      return isReqTypeQuiescable(aRequestor.getTypeName());
  }

  public static boolean isRequestorTypeQuiescable( String aRequestorID)
  {

    // Resolves the type from the ID through the session layer, then applies the same type rule as
    // the requestor overload.
    String reqType = PREngineProvider.getSession().getTypeNameFromReqId(aRequestorID);
    return isReqTypeQuiescable(reqType);
  }

  static boolean isReqTypeQuiescable( String aRequestorType)
  {
    // BROWSER and PORTAL always qualify and APP only when the node enables passivation of
    // application requestors, all compared ignoring case. A null type matches none and returns
    // false.
    return "BROWSER".equalsIgnoreCase(aRequestorType) ||
        "PORTAL".equalsIgnoreCase(aRequestorType) ||
        ("APP".equalsIgnoreCase(aRequestorType) && (PRNodeImpl.getInstance().isPassivationOfApplicationRequestorsEnabled()));
  }

  /**
   * Matches logged-in, quiescable requestors that are not quiesce admins.
   */
  public static NodeRequestorMgt.RequestorConditional isNonQuiesceAdmin = new NodeRequestorMgt.RequestorConditional(){
    @Override
    public boolean evaluate(IPRRequestor aRequestor){
      // Checks run from cheapest to most specific: type, stateless flag, a non-empty user name,
      // then the admin privilege.
      if ( !isRequestorTypeQuiescable( aRequestor.getId() ) )
      {
        return false;
      }

      if (aRequestor.getStatelessAppReqRet()) {
        return false;
      }

      String userName = aRequestor.getAuthentication().getUserName();

      if (userName == null || userName.length() == 0){
        return false;
      }

      if (!isQuiesceAdmin(aRequestor)) {
        // The debug line appears only under slow drain, even though the result is the same under
        // every strategy.
        if (IPRNode.quiesceLog.isDebugEnabled() && (gNode.getQuiesceDrainStrategyMode() == QuiesceStrategy.slowDrain))
        {
          IPRNode.quiesceLog.debug("User (" + (aRequestor.getRequestorPage().getString("pyUserIdentifier")) + ") with requestor Id (" + (aRequestor.getId()) + ") is logged in and does not have pxQuiesceAdminControl privilege");
        }
        return true;
      }
      return false;

    }
  };

  /**
   * Matches requestors by type alone, ignoring login and privileges, unlike isNonQuiesceAdmin.
   */
  public static NodeRequestorMgt.RequestorConditional canQuiesceRequestorType =  new NodeRequestorMgt.RequestorConditional()
  {
    @Override
    public boolean evaluate( IPRRequestor aRequestor )
    {
      if (aRequestor.getStatelessAppReqRet()) {
        return false;
      }

      return isReqTypeQuiescable(aRequestor.getTypeName());
    }
  };

  /**
   * Together with TIMEOUT_KEY, identifies the dynamic system setting that
   * updateCurrentQuiesceTimeout reads.
   */
  public static final String TIMEOUT_RS = "Pega-Engine";

  public static final String TIMEOUT_KEY = "session/ha/quiesce/passivationTimeout";

  /**
   * Sentinel meaning the settings gave no passivation timeout, which sends currentTimeoutSetting
   * to the cached system setting.
   */
  public static final int UNSET = Integer.MAX_VALUE;

  static final int defaultTimeout = 20;

  /**
   * Timeout used during passivation. If this property is unset, we fetch it from the system setting.
   */
  public static int passivationTimeout = PREngineProvider.getExec().getSettings().getAsInt(
         TIMEOUT_KEY,  UNSET );

  /**
   * Latest passivation timeout value read from the dynamic system settings.
   */
  public static String currentQuiesceTimeout = null;

  /**
   * currentTimeoutSetting reads only this cached string, so a change to the system setting has no
   * effect until this method runs again.
   */
  public static void updateCurrentQuiesceTimeout( ) {
     currentQuiesceTimeout =
           PREngineProvider.getExec().getSystemSettings().getDynamic(
                 TIMEOUT_RS, TIMEOUT_KEY );
     if ( IPRNode.quiesceLog.isDebugEnabled() )
     {
        IPRNode.quiesceLog.debug( "timeout from system settings: " + currentQuiesceTimeout );
     }
  }

  /**
   * Return the passivation timeout: the configured value, else the system setting,
   * else the default if the system setting is not a valid number.
   */
  public static int currentTimeoutSetting()
  {
    String dssValue = null;
    // A configured passivationTimeout wins outright; for example, 30 returns 30 without reading
    // the cached string.
    int timeout = passivationTimeout;

     if ( timeout == UNSET )
     {
        try
        {
           dssValue = currentQuiesceTimeout;
           // With UNSET, a cached "45" yields 45. A null or non-numeric string throws
           // NumberFormatException, which falls back to 20.
           timeout  = Integer.valueOf( dssValue );

           if (IPRNode.quiesceLog.isDebugEnabled())
           {
              IPRNode.quiesceLog.debug( ">>>  System setting being used for passivation timeout: " + +timeout );
           }
        }
        catch( NumberFormatException e )
        {
           IPRNode.quiesceLog.warn("The desired timeout value of " + dssValue + " is invalid, using the default value of " + defaultTimeout);
           timeout = defaultTimeout;
        }
     }

     return timeout;
  }

}
