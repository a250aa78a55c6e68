/*
 * Logs a visitor in through an external assignment. An HTTP request carries a pzSignature whose
 * digest keys an Assign-External record, and that record names a model operator whose record is
 * loaded and adjusted to become the operator page for this login. authenticateOperator stores the
 * assignment page on the thread and the digest on the Authentication parameter page under private
 * reference names. onAuthenticationSuccess must run afterwards to take both back, remove them and
 * queue the Assign-External ProcessAssignment activity. On failure the request is rewritten into a
 * guest DenyExternal stream, and the single instance registers itself with Authentication when the
 * class is initialised.
 */
package com.lanritec.belvarex.authentication;

import com.lanritec.belvarex.crypto.PRCryptoImpl;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.crypto.IPRCrypto;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.services.HttpAPI;
import com.lanritec.belvarex.util.PRCryptoUtils;
import com.lanritec.belvarex.util.PRDateTimeUtils;

import java.security.SecureRandom;

public class SchemePRExtAssign implements IAuthenticationScheme
  {
    /**
     * Declared before the static block, and static initialisers run in source order, so the
     * instance already exists when the block registers it.
     */
    private static final SchemePRExtAssign oImplementation = new SchemePRExtAssign();
    private static final LogHelper oLog = new LogHelper(SchemePRExtAssign.class);

    // reference names where we can stash info for later use
    private static final String oSignatureReference = "printernal_TempDigestedSignature";
    /**
     * oSignatureReference names an entry on the parameter page and oExtAssignReference a page on
     * the thread. authenticateOperator writes both and onAuthenticationSuccess reads and removes
     * them.
     */
    private static final String oExtAssignReference = "printernal_TempAssignmentPage";
    // reference name we use to mark that we are running a temp param page because we didn't receive one
    private static final String oTempParamPage = "printernal_TempParamPage";

    private SchemePRExtAssign()
      {
      }

    /**
     * Runs once at class initialisation, so any static access such as getInstance is enough to
     * register the scheme.
     */
    static
      {
        Authentication.setAuthenticationScheme(oImplementation.getUniqueSchemeName(), oImplementation);
      }

    public String getUniqueSchemeName()
      {
        return "<< BelvaRex External Assignment >>";
      }

    public static final SchemePRExtAssign getInstance()
      {
        return oImplementation;
      }

    public void onAuthenticationSuccess(Authentication aAuth, IAuthenticationInterface aInterface, boolean aTimedOut)
      {
        aAuth.setIsExternalAssignment();

        // The page is removed from the thread at once. The local reference is what carries it into
        // the queued activity.
        ClipboardPage cpAssignExternal = aAuth.getThread().getPage(oExtAssignReference);
        aAuth.getThread().removePage(oExtAssignReference);

        // The digest is read before its entry is removed, then used both as the stored assignment
        // signature and as the InsHandle parameter.
        String sDigestedSignature = aAuth.mParameterPage.getString(oSignatureReference);
        aAuth.mParameterPage.remove(oSignatureReference);
        aAuth.setExternalAssignmentSignature(sDigestedSignature);

        // The marker is present only when authenticateOperator had to create the parameter page.
        // In that case the page is set back to null. A parameter page supplied by the caller is
        // kept, minus the signature entry.
        if (aAuth.mParameterPage.containsKey(oTempParamPage))
          aAuth.mParameterPage = null;

        // ProcessAssignment receives the work page name and the digested signature as InsHandle,
        // and runs against the assignment page read above.
        ParameterPage pp = new ParameterPage();
        pp.putString("workPage", "pyWorkPage");
        pp.putString("InsHandle", sDigestedSignature);

        aAuth.getThread().appendActivity(
                0,
                "Assign-External",
                "ProcessAssignment",
                cpAssignExternal,
                pp);
      }

    public ClipboardPage authenticateOperator(Authentication aAuth, IAuthenticationInterface aInterface, boolean aTimedOut)
      {
        if (aInterface instanceof IAuthenticateHTTP)
          {
            // Timed-out sessions are always denied here, matching supportsPegaTimeout returning
            // false.
            if (aTimedOut)
              {
                aAuth.noteAuthenticationFailure("Authentication after timeout is not supported");
                return null;
              }

            String sSignatureParameter =
                ((IAuthenticateHTTP) aInterface).getRequestParameter("pzSignature");
            // A missing or empty signature falls to the else branch and is denied.
            if (sSignatureParameter != null && !sSignatureParameter.equals("") )
              {
                HashStringMap hsmInstanceKeys = new HashStringMap();
                // Only the digest of the signature is used as the pySignature key. Together with
                // the class name it selects the Assign-External record.
                String sDigestedSignature = PRCryptoUtils.digestString(sSignatureParameter);
                hsmInstanceKeys.putString("pySignature", sDigestedSignature);
                hsmInstanceKeys.putString("pxObjClass", "Assign-External");
                ClipboardPage cpAssignExternal = aAuth.getThread().createPage("Assign-External", "newAssignPage");

                try
                  {
                    // A DatabaseException is only logged. The login is denied below only when
                    // cpAssignExternal ends up null.
                    cpAssignExternal = aAuth.getThread().getDatabase().open(hsmInstanceKeys, false);
                  }
                catch (DatabaseException dbEx)
                  {
                    oLog.error("Problem reading Assign-External instance", dbEx);
                  }

                if (cpAssignExternal == null)
                  {
                    aAuth.noteAuthenticationFailure("External Assignment login denied, failed to open Assign-External instance.");
                    return null;
                  }

                String sExpiration = cpAssignExternal.getString("pyExpiration");
                // A result of zero or more denies the login as expired. Only a negative difference
                // lets it proceed.
                if (PRDateTimeUtils.getInstance().dateTimeDifference(sExpiration, "", "") >= 0)
                  {
                    aAuth.noteAuthenticationFailure("External Assignment login denied, external assignment expired.");
                    return null;
                  }

                // pyOperatorModel names the operator record to load. pyUserIdentifier and
                // pyUserName supply the identity written onto that record's page.
                boolean createOpID = cpAssignExternal.getBoolean("pyCreateOperatorInstance");
                String sOperatorId = cpAssignExternal.getString("pyOperatorModel");
                String sUserId = cpAssignExternal.getString("pyUserIdentifier");
                String sUserName = cpAssignExternal.getString("pyUserName");

                // The attempted name is the assignment's user identifier, not the model
                // operator's.
                aAuth.setAttemptedUserName(sUserId);

                // The key map is reused, so it is cleared of the signature keys before the
                // operator lookup is built.
                hsmInstanceKeys.clear();
                hsmInstanceKeys.putString("pyUserIdentifier", sOperatorId);
                hsmInstanceKeys.putString("pxObjClass", "Data-Admin-Operator-ID");
                ClipboardPage cpOperatorID = null;
                try
                  {
                    cpOperatorID = aAuth.getThread().getDatabase().open(hsmInstanceKeys, false);
                  }
                catch (DatabaseException dbEx)
                  {
                    oLog.error("Problem reading external assignment operator instance", dbEx);
                  }

                if (cpOperatorID == null)
                  {
                    aAuth.noteAuthenticationFailure("External Assignment login denied, invalid operator Id.");
                    return null;
                  }

                // Only these identity fields are overwritten. Every other value on the loaded
                // model operator page is used as loaded.
                cpOperatorID.putString("pyUserIdentifier", sUserId);
                cpOperatorID.putString("pyUserName", sUserName);

                // extAssignFlag is added only when the assignment does not ask for an operator
                // instance to be created.
                if(!createOpID)
                  cpOperatorID.putString("extAssignFlag", "This is a flag to prevent operator id instance creation");

                IPRCrypto crypto = PRCryptoImpl.getInstance();
                // unguessable password for the temporary operator
                String sCheckPassword = crypto.encryptOneWay(String.valueOf(new SecureRandom().nextLong()));
                // A random long is one-way encrypted and stored as pyPwdCurrent, replacing the
                // loaded value on this page.
                cpOperatorID.putString("pyPwdCurrent", sCheckPassword);

                // A missing parameter page is created and tagged with oTempParamPage, so that
                // onAuthenticationSuccess can discard it again.
                if (aAuth.mParameterPage == null)
                  {
                    aAuth.mParameterPage = new ParameterPage();
                    aAuth.mParameterPage.putString(oTempParamPage, "true");
                  }
                // Both stored values must be in place before the operator page is returned,
                // because onAuthenticationSuccess reads them back.
                aAuth.mParameterPage.putString(oSignatureReference, sDigestedSignature);
                aAuth.getThread().putPage(oExtAssignReference, cpAssignExternal);

                return cpOperatorID;
              }
            else
              {
                // this is an HTTP request and no signature was provided
                aAuth.noteAuthenticationFailure("Blank or invalid assignment signature");
                return null;
              }

          }
        else
          {
            // we are not HTTP so have no clue what to do with these credentials.
            // so we bail immediately
            aAuth.noteAuthenticationFailure("External Assignments are not not supported in non-HTTP interfaces");
            return null;
          }
      }

    /**
     * Returns false, consistent with authenticateOperator denying every timed-out attempt.
     */
    public boolean supportsPegaTimeout()
      {
        return false;
      }

    public int getFailedLoginBias(boolean aTimedOut)
      {
        return 0;
      }

    public void onAuthenticationFailure(Authentication aAuth, IAuthenticationInterface aInterface, boolean aTimedOut)
      {
        // The HTTP interface is cast to HttpAPI, so it must be one here. The rewrite drops
        // pyActivity and routes the request to the DenyExternal stream as a guest.
        if (aInterface instanceof IAuthenticateHTTP)
          {
            ((HttpAPI) aInterface).removeRequestParameter("pyActivity");
            ((HttpAPI) aInterface).setRequestParameter("pyStream", "DenyExternal");
            ((HttpAPI) aInterface).setRequestParameter("pzAuth", "guest");
          }
      }

    public void onPresentAuthentication(Authentication aAuth)
      {
        // nothing to present for this scheme
      }

    public boolean isPriviledgedAuthActivity(String aName)
      {
        return false;
      }

    /**
     * @return  true if this is an HTTP request and the pzSignature parameter is not empty, or the pzSUS
     * parameter is not empty and the session has timed out.
     */
    public boolean isAuthenticatable(Authentication aAuth, IAuthenticationInterface aInterface, boolean aTimedOut)
      {
        // A non-empty pzSignature is enough. pzSUS counts only when the session has timed out, and
        // it is checked only for being non-empty, since authenticateOperator never reads it.
        if (aInterface instanceof IAuthenticateHTTP)
          {
            String sSignatureParameter = 
              ((IAuthenticateHTTP) aInterface).getRequestParameter("pzSignature");
            if (sSignatureParameter != null && !sSignatureParameter.equals("")) 
                return true;
            sSignatureParameter = ((IAuthenticateHTTP) aInterface).getRequestParameter("pzSUS");
            if (sSignatureParameter != null && !sSignatureParameter.equals("")
                   && aAuth.hasTimedOut())
              return true;
          }
        return false;
      }

    public static final String COPYRIGHT = "Copyright (c) 2005  Acme Software Corp.";
    /**
     * Registers the id string with ModuleVersion during class initialisation.
     */
    public static final String VERSION = ModuleVersion.register("$Id: SchemePRExtAssign.java,v 1.13 2007/04/13 13:42:24 asmith Exp $");
  }
