/*
 * Picks and builds the ID generator service for the current call. getIdGenerator asks findType for
 * a generator type, then calls that enum constant's getIDGenerator with the same settings and
 * cluster. findType checks the calling thread's session context first and then a boolean setting,
 * so the choice can differ from call to call and from thread to thread. Of the three types, only
 * the in-memory one passes the settings and cluster into the service it builds.
 */
package com.lanritec.belvarex.data.internal.access.idgenerator;

import com.lanritec.belvarex.data.internal.access.InMemoryIDGeneratorServiceImpl;
import com.lanritec.belvarex.exec.external.basic.config.Settings;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.context.PRCluster;
import com.lanritec.belvarex.pub.context.PRSessionContext;
import com.lanritec.belvarex.pub.context.ThreadInEtier;

public class IDGeneratorFactory
{
  private static final String VERSION = ModuleVersion.register("$Id$");
  private static LogHelper logger;

  public IDGeneratorFactory()
  {
  }

  public static IDGeneratorService getIdGenerator(Settings aSetting, PRCluster prCluster)
  {
    // A null aSetting throws NullPointerException unless the session asks for bean IDs, because
    // only that path never reads the settings.
    return findType(aSetting, prCluster).getIDGenerator(aSetting, prCluster);
  }

  /**
   * The bean generator is chosen first; otherwise the old-generator setting picks the old or in-memory type.
   */
  private static IdGenType findType(Settings aSetting, PRCluster prCluster) {
    if (isGettingUniqueIDFromBean()) {
      return IdGenType.BEAN_ID_GENERATOR;
    }
    if (shouldUseOldIdGenerator(aSetting)) {
      return IdGenType.OLD_ID_GENERATOR;
    }
    return IdGenType.IN_MEMORY_ID_GENERATOR;
  }

  private static boolean isGettingUniqueIDFromBean()
  {
    // Outside a session context the bean route is never taken.
    PRSessionContext prContext = ThreadInEtier.getSession();
    if (prContext != null) {
      return prContext.isGettingUniqueIDFromBean();
    }
    return false;
  }

  private static boolean shouldUseOldIdGenerator(Settings aSetting)
  {
    // A missing setting reads as false, so when no session asks for bean IDs, the in-memory
    // generator is the default.
    return aSetting.getAsBoolean("pega/sequenceid/useOldOOTBIDGenerator", false);
  }

  static
  {
    logger = new LogHelper(IDGeneratorFactory.class);
  }

  static enum IdGenType
  {
    /**
     * Each constant builds a new service instance on every call; nothing is cached.
     */
    IN_MEMORY_ID_GENERATOR
    {
      public IDGeneratorService getIDGenerator(Settings aSetting, PRCluster prCluster)
      {
        return new InMemoryIDGeneratorServiceImpl(prCluster, new IdGeneratorPersistentServiceImpl(), aSetting);
      }
    },
    OLD_ID_GENERATOR
    {
      public IDGeneratorService getIDGenerator(Settings aSetting, PRCluster prCluster)
      {
        return new OldIDGeneratorServiceImpl(new IdGeneratorPersistentServiceImpl());
      }
    },
    BEAN_ID_GENERATOR
    {
      public IDGeneratorService getIDGenerator(Settings aSetting, PRCluster prCluster)
      {
        return new BeanIdGeneratorServiceImpl();
      }
    };

    /**
     * A new constant must implement this, and findType must also return it, or it is never chosen.
     */
    public abstract IDGeneratorService getIDGenerator(Settings aSetting, PRCluster prCluster);
  }
}
