package com.lanritec.belvarex.engine.context;

import com.lanritec.belvarex.config.Settings;
import com.lanritec.belvarex.engine.runtime.Executable;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRRuntimeError;
import com.lanritec.belvarex.pub.context.Engine;
import com.lanritec.belvarex.pub.context.PRNode;
import com.lanritec.belvarex.pub.context.PRRequestor;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

import java.util.Iterator;
import java.util.Map;

public class EngineImpl implements Engine
{

  /** Copyright statement. */
  public static final String COPYRIGHT = "Copyright (c) 2003  Example Corp.";

  /** Version number. */
  public static final String VERSION
    = ModuleVersion.register("$Id: EngineImpl.java,v 1.14 2006/04/26 21:10:55 dev1 Exp $");

  /** The one and only instance of this class. */
  private static EngineImpl mEngineHandle = null;

  // Static-initializer that initializes the only instance of this class
  static
  {
    // The singleton is created once when the class loads, so getInstance never returns null and
    // needs no lock.
    mEngineHandle = new EngineImpl();
  }

  /**
   * Start the Rules Engine with default options (extract libraries, no agents, no settings).
   * @return the current Engine status
   */
  @Override
  public int startEngine()
  {
    return startEngine(true, false, null);
  }


  /**
   * Start the Rules Engine; return number representing start-up status of Engine.
   * Returns 1 when started, 0 when it was already running, -1 on failure.
   * @param aExtractLibraries boolean indicating whether to extract libraries (for java plugins)
   * @param aStartAgents boolean indicating whether to start agents
   * @param aRMSettings settings to apply before starting; null values are skipped
   * @return the current status of the Engine
   */

  @Override
  public int startEngine(boolean aExtractLibraries, boolean aStartAgents, Map aRMSettings)
  {
    // Settings are applied before the running-node check, so they take effect even when the call
    // then returns 0 or -1.
    if (aRMSettings != null)
    {
      Iterator itr = aRMSettings.keySet().iterator();
      while(itr.hasNext())
      {
        String key = (String) itr.next();
        String value = (String) aRMSettings.get(key);
        // A null value leaves the existing setting untouched; it neither clears nor resets it.
        if (value != null)
        {
          Settings.setSetting(key, value);
        }
      }
    }
    PRNodeImpl nodeEngine = null;
    nodeEngine = (PRNodeImpl)PREnvironment.getNodeContainer();
    // An existing node that is not usable is reported as a failure; no second start is attempted
    // over it.
    if (nodeEngine != null)
    {
      if (nodeEngine.isUsable())
      {
        // Already started
        return 0;
      }
      return -1;
    }

    try
    {
      // Set the flags to agree with requested input parms
      int initOptions = 0;
      // Each requested option sets its own bit in initOptions; with both true the flags are
      // 0x80000000 | 0x8000000, i.e. 0x88000000.
      if (aExtractLibraries)
      {
        initOptions |= 0x80000000;
      }
      if (aStartAgents)
      {
        initOptions |= 0x8000000;
      }

      // Start it
      PREnvironment.getThreadAndInitialize(initOptions);
      // The node is read again after initialization, because the earlier read returned null.
      nodeEngine = (PRNodeImpl)PREnvironment.getNodeContainer();
    }
    catch (PRRuntimeError prrEx)
    {
      System.out.println("Unable to Start BelvaRex: " + prrEx.getMessage());
      prrEx.printStackTrace();
      // A start-up error is printed and turned into -1, so callers see a status code instead of
      // the exception.
      return -1;
    }
    // Initialization can finish without throwing and still leave an unusable node; that also
    // counts as -1.
    if (! nodeEngine.isUsable())
    {
      return -1;
    }

    return 1;
  }


  /**
   * Return the current instance of this Engine implementation class.
   * @return the current Engine instance
   */
  public static Engine getInstance()
  {
    return mEngineHandle;
  }


  /**
   * Return a reference to the currently running <code>PRNode</code>.
   * @return the current node
   */
  @Override
  public PRNode getNode()
  {
    return PREnvironment.getNodeContainer();
  }


  /**
   * Create a new requestor for accessing rules from a batch program.
   * @param aTimeout number of minutes for how long the requestor can be
   * idle before being auto-deleted.
   * The minimum timeout is 60 minutes.
   * @return the new requestor
   */
  @Override
  public PRRequestor createBatchRequestor(int aTimeout /* minutes */)
  {
    PRRequestorImpl theRequestor = (PRRequestorImpl)PREnvironment.borrowRequestor("BATCH");
    // The idle timeout is raised to at least 60 minutes; a request of 10 gives 60, a request of 90
    // keeps 90.
    theRequestor.setDeleteTimeout(Math.max(60 /* minutes */, aTimeout));
    return theRequestor;
  }


  /**
   * Get or create a named thread of the requestor and make it the requestor's processing thread.
   * @param  aRequestor caller's requestor instance.
   * @param  aName      name of the thread.
   * @return Working thread handle
   */
  @Override
  public PRThread setCurrentThread(PRRequestor aRequestor,
                                   String       aName)
  {
    // The requestor becomes the thread's processing owner, so later work on this requestor runs in
    // this named thread.
    PRThreadImpl theThread = (PRThreadImpl)((PRRequestorImpl)aRequestor).getOrCreateThread(aName);
    ((PRRequestorImpl)aRequestor).setProcessingThread(theThread);
    return theThread;
  }


  /**
   * Obtain the interface reference needed by the caller to perform an Executable operation.
   * @param  aThread        thread in which Executable is executing
   * @param  aMustBeInitial true to retrieve the initial Executable of the thread,
   *                        false to retrieve an Executable instance for the thread.
   * @return a reference to the interface needed to perform an Executable operation
   */
  @Override
  public PublicAPI getExecutable(PRThread aThread,
                                 boolean  aMustBeInitial)
  {
    Executable theExecutable = null;

    // Chooses between the thread's initial Executable and a per-thread instance; the result is
    // returned as PublicAPI.
    if (aMustBeInitial)
      theExecutable = Executable.getInitial((PRThreadImpl)aThread);
    else
      theExecutable = Executable.getInstance((PRThreadImpl)aThread);

    return theExecutable;
  }

}
