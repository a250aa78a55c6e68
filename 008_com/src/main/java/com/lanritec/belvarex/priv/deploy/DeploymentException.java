/*
 * Carries a deployment failure as a PRException, optionally with the progress snapshot reached
 * when the failure happened.
 */
package com.lanritec.belvarex.priv.deploy;

import com.google.common.base.Optional;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRException;

public class DeploymentException extends PRException
{
	private static final long serialVersionUID = 1L;
	private static final String VERSION = ModuleVersion.register("$Id:$");
	private static final LogHelper oLog = new LogHelper(DeploymentException.class);
	
	/**
	 * Set only by the three-argument constructor and null after every other one.
	 */
	private DeploymentProgress progress;
	
	public DeploymentException(Throwable t)
	{
		// The cause's message becomes this exception's message, so it is null when the cause has
		// none.
		super(t.getMessage(), t);
	}
	
	public DeploymentException(String sMessage, Throwable t)
	{
		super(sMessage, t);
	}
	
  public DeploymentException(String sMessage, Throwable t, DeploymentProgress progress)
  {
    super(sMessage, t);
    this.progress = progress;
  }
		
	public DeploymentException(String sMessage)
	{
		super(sMessage);
	}
	
  public Optional<DeploymentProgress> getProgress() {
    // Wraps the possibly null progress, so callers get an absent Optional instead of null when no
    // snapshot was given.
    return Optional.fromNullable(progress);
  }
}
