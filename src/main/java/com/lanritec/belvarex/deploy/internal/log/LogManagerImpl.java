package com.lanritec.belvarex.deploy.internal.log;

import com.google.common.base.Strings;
import com.lanritec.belvarex.deploy.internal.util.BundleLog;
import com.lanritec.belvarex.deploy.internal.util.IMgmtLog;
import com.lanritec.belvarex.deploy.internal.util.MoveLog;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.deploy.DeploymentProgress;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.database.DatabaseException;

import java.io.IOException;
import java.io.ObjectInputStream;

/**
 * Default implementation of the log Manager interface.
 * 
 * This class assumes that their is one instance of the move log that ALL
 * process background manager are working from.
 * 
 */
public class LogManagerImpl implements LogManager
{

  @SuppressWarnings("hiding")
  private static final long serialVersionUID = 1L;

  @SuppressWarnings("hiding")
  private static final String VERSION = ModuleVersion.register("$Id:$");

  private static final LogHelper oLog = new LogHelper(LogManagerImpl.class);

  /**
   * Reference to the overall log ( The parent log);
   */
  private transient MoveLog overallLog;

  /**
   * Most current movement progress.
   * 
   * This variable uses volatile which means that setting and getting values
   * from this object is considered an atomic operation.
   */
  private volatile DeploymentProgress lastKnownProgress;

  /**
   * key to the MoveLog that this manager instance is supposed to be getting
   * instance.
   * 
   * This is set from the MoveLog object that is passed into the constructor.
   */
  private final String moveLogKey;

  /**
   * Null until startDetailLogging runs.
   */
  private ImportLogHelper impLoghelper;

  /**
   * constructor for the log manager
   * 
   * @param log
   *          registered movelog that this manage is coordinating.
   */
  public LogManagerImpl(MoveLog log)
  {
    this.overallLog = log;
    // The key is read once here, and deserialization relies on it to reopen the same move log.
    moveLogKey = overallLog.getLogPage().getString("pzInsKey");
    initCurrentProgress();
  }

  @Override
  public IMgmtLog createLogForSingleProcess()
  {
    SingleArchiveLog theNewLog = new SingleArchiveLog(this);
    return theNewLog;
  }

  @Override
  public DeploymentProgress getProgress()
  {
    return lastKnownProgress;
  }

  /**
   * Last writer wins. Any single-archive log calling in replaces the shared progress.
   */
  @Override
  public void notify(DeploymentProgress aProgress)
  {
    lastKnownProgress = aProgress;
  }

  @Override
  public BundleLog getOverallLog()
  {
    return overallLog;
  }

  /**
   * initialize progress for this move. Use this getting new progress ids.
   * 
   */
  @Override
  public void initCurrentProgress()
  {
    this.lastKnownProgress = new InitalProgressWithLogKey(this.moveLogKey);

  }

  /**
   * readOject method to control how object is deserialized.
   * 
   * @param in
   *          object input stream
   * @throws IOException
   *           potentially thrown for i/o issues.
   * @throws ClassNotFoundException
   *           for issued when creating objects.
   */
  private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
  {
    // The transient overall log comes back null from the stream and must be rebuilt.
    in.defaultReadObject();
    PRThread thread = ThreadContainer.get();
    // Without a thread context or a key, a MoveLog with no page is used instead of failing.
    if (thread != null && !Strings.isNullOrEmpty(this.moveLogKey)) {
      try {
        this.overallLog = new MoveLog(thread.getDatabase().open(this.moveLogKey, false));
      } catch (DatabaseException e) {
        this.overallLog = new MoveLog(null);
        oLog.error("Unable to find an existing MoveLog with key " + this.moveLogKey, e);
      }
    } else {
      this.overallLog = new MoveLog(null);
    }
  }

  /**
   * A version of the default ip progress that returns a log desired key
   */
  private static class InitalProgressWithLogKey extends DeploymentProgress.InitialDeploymentProgress
  {

    @SuppressWarnings("hiding")
    private static final long serialVersionUID = 1L;

    private final String logKey;

    public InitalProgressWithLogKey(String logKey)
    {
      this.logKey = logKey;
    }

    @Override
    public String getMoveLogHandle()
    {
      return logKey;
    }

  }

  /**
   * (non-Javadoc)
   * 
   * @see com.lanritec.belvarex.deploy.internal.log.LogManager#startDetailLogging(java.lang.String)
   */
  @Override
  public void startDetailLogging(String logAppenderPrefix)
  {
    impLoghelper = new ImportLogHelper(logAppenderPrefix);
    impLoghelper.enableDetailLog();
  }

  /**
   * (non-Javadoc)
   * 
   * @see com.lanritec.belvarex.deploy.internal.log.LogManager#endDetailLogging()
   */
  @Override
  public void endDetailLogging()
  {
    impLoghelper.disableDetailLog();

    // The detail output is copied into the move log as a Base64 string and saved, after the
    // appender is closed.
    this.overallLog.setLogStream(impLoghelper.getLogContentAsBase64StringDefaultOnError());
    this.overallLog.save(ThreadContainer.get().getDatabase());

  }

}
