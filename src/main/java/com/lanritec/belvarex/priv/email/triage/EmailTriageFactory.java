/*
 * Provides one shared email triage factory. On the first request it loads a concrete subclass by
 * its fully qualified class name through reflection and caches it in a static field. Callers get
 * it through getInstance and then ask it to create a Router.
 */
package com.lanritec.belvarex.priv.email.triage;

import com.lanritec.belvarex.priv.LogHelper;

/**
 * Factory to generate all the email related objects.
 */
public abstract class EmailTriageFactory
{
  public static final String COPYRIGHT = "Copyright (c) 2018 Example Vendor Ltd.";
  public static final String VERSION = com.lanritec.belvarex.priv.ModuleVersion.register("$Id: EmailTriageFactory.java 0 2019-10-10 14:59:45Z - $");

  private static final LogHelper oLog = new LogHelper(EmailTriageFactory.class);
  /**
   * Cached shared instance. It stays null until a load succeeds, and synchronized getInstance
   * guards both the check and the assignment.
   */
  private static EmailTriageFactory instance = null;

  /**
   * Returns an instance of this factory.
   */
  public static synchronized EmailTriageFactory getInstance() throws EmailTriageException
  {
    if (instance == null)
    {
      try
      {
        // If the class is missing, cannot be built, or does not extend this factory, the failure
        // is logged and wrapped. Instance then stays null, so the next call tries again.
        instance = (EmailTriageFactory) Class.forName("com.lanritec.belvarex.integration.email.triage.internal.DefaultEmailTriageFactory").newInstance();
      }
      catch (Exception oException)
      {
        oLog.error("Can't create email triage factory", oException);
        throw new EmailTriageException("Can't create email triage factory", oException);
      }
    }
    return instance;
  }

  /**
   * Creates a router.
   */
  public abstract Router createRouter();
}
