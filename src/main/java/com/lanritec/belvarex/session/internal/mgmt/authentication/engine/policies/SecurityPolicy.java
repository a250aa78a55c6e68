package com.lanritec.belvarex.session.internal.mgmt.authentication.engine.policies;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.session.external.mgmt.authentication.IAuthenticateHTTP;
import com.lanritec.belvarex.session.external.mgmt.authentication.IAuthentication;
import com.lanritec.belvarex.session.external.mgmt.authentication.IAuthenticationInterface;
import com.lanritec.belvarex.session.external.mgmt.authentication.ISecurityPolicy;

/**
 * Base for policies linked into a singly linked chain through the next-policy reference. The
 * defaults validate to true and execute to SUCCESS.
 */
public abstract class SecurityPolicy implements ISecurityPolicy{
	
  private static final String VERSION = ModuleVersion.register("$Id: SecurityPolicy.java 206968 2016-08-04 21:18:49Z JordanExample $");
  private IAuthenticateHTTP hbHandle;
  private String sUserName;
  private String sPassword;
  private static final LogHelper oLog = new LogHelper(SecurityPolicy.class);

  
  private ISecurityPolicy.SecurityPolicyType mSecurityPolicyType;
  
  private ISecurityPolicy mNextSecurityPolicy = null;

  /**
   *<p>
   * Used for determining the type of authentication scheme.
   * </p>
   * 
   * @return the auth type of the configured security policy type. 
   * Policy implemenation is supposed to override this and return the respective value. 
   * 
   */
  @Override
  public String getAuthType() 
  {
    // Throws NullPointerException, because no code shown here ever assigns the type field.
    return mSecurityPolicyType.getAuthType();
  }

  
  public SecurityPolicy() {
    
  }
  
  /**
   *<p>
   * Called for every new Policy within the security policy handler.
   * </p>
   * 
   * @return Boolean based on the success of the validation operation. 
   * Policy implemenation is supposed to override this to add specific implementations.
   * 
   */
  @Override
  public Boolean validate()
  {
   // Authentication Policy classes to implement their respective validation logics here.
    return true;
  }

  
  /**
   *<p>
   * Called for every new Policy within the security policy handler.
   * </p>
   * 
   * @return PolicyState based on the success/failure of the execution
   * Policy implementation is supposed to override this to add specific implementations.
   * 
   */
  @Override
  public PolicyState execute(IAuthentication authentication,ClipboardPage authServicePage,IAuthenticationInterface aHttpAuthHandler) 
  {
    return PolicyState.SUCCESS;
  }


  /*
   * Accesses the next security policy in the active list of policies
   */
  @Override
  public ISecurityPolicy getNextPolicy() 
  {
    // Returns null at the end of the chain.
    return mNextSecurityPolicy;
  }
  
  
  /*
   * Sets the next security policy in the list
   */
  @Override
  public void setNextPolicy(ISecurityPolicy nextSecurityPolicy) 
  {
    // Passing null marks this policy as the last in the chain. Linking back to an earlier policy
    // would make a walk using isNextPolicyAvailable loop forever.
    this.mNextSecurityPolicy = nextSecurityPolicy;
  }
  
  
  /*
   * Checks if the current policy has a next set of policy. Called at the end of execution  
   * of each policy to check for further policies
   */
  @Override
  public boolean isNextPolicyAvailable() 
  {
    return mNextSecurityPolicy != null;
  }
}
