package com.lanritec.belvarex.session.internal.mgmt.authentication;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;
import com.lanritec.belvarex.session.external.mgmt.authentication.IAuthenticationInterface;
import com.lanritec.belvarex.session.external.mgmt.authentication.ISecurityPolicy;

/**
 * This class is the base for any derived authentication scheme classes. It supplies defaults for
 * the pre- and post-authentication entry points, which simply succeed, and for the auth service page.
 */
public abstract class AuthenticationScheme implements IAuthenticationScheme
{
// *** VERSION is a variable that is updated by the source control system with the latest
// *** version number information
   @SuppressWarnings("all")
   private static final String VERSION = ModuleVersion.register("$Id: SchemePRExtAssign.java 190293 2016-05-02 09:45:25Z jsmith $");
   /**
    * Diagnostics logger for this scheme; nothing in this base class writes to it.
    */
   private static final LogHelper oLog = new LogHelper(AuthenticationScheme.class);


// *** If this scheme requires an auth service other than "Default" to be used locate here.
   protected ClipboardPage mAuthServicePage = null;

   /**
    * Default pre-authentication hook: always reports SUCCESS, so a scheme that does not override
    * it never blocks login at this stage.
    */
   @Override
   public ISecurityPolicy.PolicyState performPreAuthentication(
// *** Your personal thread for this session
      IPRThread prThread,
// *** Authentication controller holding access to the secured immutable request abstraction and secured state objects
      Authentication authentication,
// *** HTTP operation handlers
      IAuthenticationInterface aHttpAuthHandler)
   {
      return ISecurityPolicy.PolicyState.SUCCESS;
   }

   /**
    * Default post-authentication hook: always reports SUCCESS; subclasses override it to enforce
    * post-login policies.
    */
   @Override
   public ISecurityPolicy.PolicyState performPostAuthentication(
// *** Your personal thread for this session
      IPRThread prThread,
// *** Authentication controller holding access to the secured immutable request abstraction and secured state objects
      Authentication authentication,
// *** HTTP operation handlers
      IAuthenticationInterface aHttpAuthHandler)
   {

      return ISecurityPolicy.PolicyState.SUCCESS;
   }

   /**
    * Intentionally empty; schemes that use a non-default auth service override this to fill in
    * their properties.
    */
   @Override
   public void mapAuthServiceProperties(IPRThread prThread)
   {

   }

   @Override
   public ClipboardPage getAuthServicePage()
   {
      // Null unless a subclass has assigned the field, in which case callers fall back to the
      // "Default" auth service.
      return mAuthServicePage;
   }
}
