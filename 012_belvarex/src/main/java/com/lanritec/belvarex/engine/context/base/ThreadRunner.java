/*
 * Queues activity requests in three lists, numbered 0 to 2 and held by the superclass, and runs
 * them in order on this thread. The appendActivity overloads and prependActivity wrap their
 * arguments in an ActivityQueueElement and add it to one list. runActivitiesAlt drains the lists
 * through pullQueueElement, which takes from the lowest-numbered list that is not empty, and hands
 * each element to one Executable as an activity, an HTML stream or an action. After the loop,
 * whether it ends normally or by an exception, it removes thread pages named "locate…", pops the
 * executable and clears the lists and the declarative context. The status and context accessors
 * all read the Executable set through updateContext.
 */
package com.lanritec.belvarex.engine.context.base;

import com.lanritec.belvarex.engine.context.ProcessingStatusImpl;
import com.lanritec.belvarex.engine.pal.PALDuration;
import com.lanritec.belvarex.engine.pal.PALImpl;
import com.lanritec.belvarex.engine.pal.PALStatistic;
import com.lanritec.belvarex.engine.runtime.Executable;
import com.lanritec.belvarex.nativeutil.ProfileAgent;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.context.DumpContextError;
import com.lanritec.belvarex.pub.PRRuntimeError;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.InvalidParameterException;
import com.lanritec.belvarex.pub.context.ProcessingStatus;
import com.lanritec.belvarex.pub.runtime.ActivityTerminateException;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.runtime.RuleGenerationException;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;

import java.util.Iterator;
import java.util.List;

/**
 * Encapsulates the code for interpreting a queue of activities.
 */
public abstract class ThreadRunner extends ThreadPassivation
{

  public static final String VERSION = ModuleVersion.register ( "$Id: ThreadRunner.java,v 1.6 2006/04/26 21:10:52 jsmith Exp $" ) ;
  public final static String COPYRIGHT = "Copyright (c) 2005  Example Corp." ;

  private static final LogHelper oLog = new LogHelper( ThreadRunner.class );

  /**
   * Only list 0 is checked, so elements queued only in list 1 or 2 still give false.
   */
  public boolean haveActivityQueue()
  {
    return mActivityLists[ 0 ].size() != 0 ;
  }

  /**
   * Builds an element with the default rule class "Rule-Obj-Activity" and no other pages or
   * statistic. An index outside 0..2 throws after the element is built, so nothing is queued.
   */
  public final void appendActivity ( int aWhichList , String aClassName , String aActivityName , ClipboardPage aPrimaryPage , ParameterPage aParamPage )
  {
    ActivityQueueElement theActivity = new ActivityQueueElement( aClassName , aActivityName , aPrimaryPage , aParamPage ) ;

    if( aWhichList >= 0  &&  aWhichList <= 2 )
    {
      mActivityLists[ aWhichList ].add( theActivity );
    }
    else
    {
      throw new RuntimeException( "Invalid Activity Queue" ) ;
    }

  }

  public final void appendActivity ( int aWhichList ,
                                     String aClassName ,
                                     String aActivityName ,
                                     ClipboardPage aPrimaryPage ,
                                     ParameterPage aParamPage ,
                                     List aOtherPages ,
                                     PALStatistic aPALDurationStatistic )
  {
    // A null statistic means the activity is not timed. Any other type is rejected before anything
    // is queued, because runActivitiesAlt casts the statistic's value to PALDuration.
    if ( aPALDurationStatistic != null
         && aPALDurationStatistic.getType() != PALStatistic.Type.oDuration )
    {
      throw new InvalidParameterException ( "PRThreadImpl.appendActivity(): aPALTimer must be a Duration statistic" ) ;
    }

    ActivityQueueElement theActivity = new ActivityQueueElement (aClassName,
                                                                 aActivityName, 
                                                                 aPrimaryPage, 
                                                                 aParamPage,
                                                                 aOtherPages,
                                                                 aPALDurationStatistic) ;

    if( aWhichList >= 0  &&  aWhichList <= 2 )
    {
      mActivityLists[ aWhichList ].add( theActivity );
    }
    else
    {
      throw new RuntimeException( "Invalid Activity Queue" ) ;
    }

  }

  /**
   * This is the only overload that sets the rule class, which decides in runActivitiesAlt whether
   * the element runs as an activity, a stream or an action.
   */
  public final void appendActivity ( int aWhichList ,
                                     String aActivityRuleClass,
                                     String aClassName ,
                                     String aActivityName ,
                                     ClipboardPage aPrimaryPage ,
                                     ParameterPage aParamPage )
  {
    ActivityQueueElement theActivity = new ActivityQueueElement( aActivityRuleClass,
                                                                 aClassName , 
                                                                 aActivityName , 
                                                                 aPrimaryPage , 
                                                                 aParamPage ) ;

    if( aWhichList >= 0  &&  aWhichList <= 2 )
    {
      mActivityLists[ aWhichList ].add( theActivity );
    }
    else
    {
      throw new RuntimeException( "Invalid Activity Queue" ) ;
    }

  }

  /**
   *
   * prependActivity()
   * Pushes an activity queue element onto the front of the queue.
   * 
   */
  public final void prependActivity ( int aWhichList , String aClassName , String aActivityName , ClipboardPage aPrimaryPage , ParameterPage aParamPage )
  {
    ActivityQueueElement theActivity = new ActivityQueueElement( aClassName, aActivityName , aPrimaryPage , aParamPage ) ;

    if( aWhichList >= 0  &&  aWhichList <= 2 )
    {
      // Index 0 makes the element run before everything already in this list, but still after any
      // element in a lower-numbered list.
      mActivityLists[ aWhichList ].add( 0 , theActivity );
    }
    else
    {
      throw new RuntimeException( "Invalid Activity Queue" ) ;
    }

  }


  /****
   *
   * runActivities()
   * Executes the queue of activities stored in mActivityLists;
   * clears out the mActivityLists when done
   *  
   */
  public final void runActivities()
  {
    // The trace list is cleared once per run. Calling runActivitiesAlt directly keeps the existing
    // entries.
    mRequestor.clearTraceList();
    runActivitiesAlt();
  }

  public final void runActivitiesAlt()
  {
    if ( oLog.isDebugEnabled() )
    {
      oLog.debug( "Running activities.");
    }

    // One Executable serves every element of this run and is popped once, in the inner finally.
    Executable selExecutable = Executable.getInitial( mThisImpl );

    try
    {
      ProfileAgent.startProfiling( "runActivities" );
      ActivityQueueElement aqe = null;

      try
      {
        // The lists are checked again on each pass, so elements queued while an element executes
        // are run by this same loop.
        while ( ( aqe = pullQueueElement() ) != null )
        {
          boolean isStream = "Rule-Obj-HTML".equals( aqe.mActivityRuleClass );

          String streamClass = aqe.getClassName();

          String primaryPageClass = (aqe.getPrimaryPage() != null) ? aqe.getPrimaryPage().getClassName() :
                                    "";

          // An empty or null class name falls back to the primary page's class. For example, with
          // no class name and a primary page of class X the class is X; with no page either it is
          // "".
          streamClass = (streamClass != null && streamClass.length() != 0) ? streamClass :
                        primaryPageClass;
          
          String streamActivityName = aqe.getActivityName();

          StringMap pars = new HashStringMap();
          pars.putString( "pxObjClass", aqe.mActivityRuleClass );
          
          // A stream is named only by the activity name. Activities and actions are named by class
          // plus activity name.
          if ( isStream )
          {
            pars.putString( "pyStreamName" , streamActivityName );
          }
          else 
          {
            pars.putString( "pyClassName", streamClass );
            pars.putString( "pyActivityName", streamActivityName );
          }

          ClipboardPage primaryPage = aqe.getPrimaryPage();

          ParameterPage parameterPage = aqe.getParameterPage();

          //copy the other pages of the queue element onto the thread
          List otherPagesList = aqe.getOtherPages();

          if( ( otherPagesList != null ) )
          {
            Iterator otherPagesIter = otherPagesList.iterator();
            while ( otherPagesIter.hasNext() ) {

              ClipboardPage origPage = (ClipboardPage)otherPagesIter.next();
              // A page with the same name is created on the thread and given the queued page's
              // content. These pages stay after the run unless their names start with "locate".
              ClipboardPage threadPage = createPage( "" , origPage.getName() );
              threadPage.replace( origPage );
            }
          }

          //if no declarative context set then copy carrier Page context
          if( mDeclarativeContext.isEmpty() &&  pageExists( "pyDeclarativeContext" ) )
          {
            // This runs only when the context is empty. Because the loop clears the context after
            // each element, the page is pushed again for every element while it exists.
            mDeclarativeContext.pushContext( getPage( "pyDeclarativeContext" ) );
          }

          PALDuration activityTimer = null;
          PALImpl pal = null;
          PALStatistic palStat = null;

          pal = (PALImpl)mRequestor.getPAL();
          palStat = aqe.getPALStatistic();
          // Timing starts only when the element carries a statistic, and it is stopped in the
          // finally block, so an element that throws is timed too.
          if ( palStat != null )
          {
            activityTimer = (PALDuration)pal.getStatVal( palStat );
            activityTimer.startRecursiveTiming();
          }

          try
          {
            // Dispatch goes by rule class: exactly "Rule-Obj-Activity" goes to doActivity,
            // "Rule-Obj-HTML" is rendered as a stream, and any other class, including null set
            // through the rule-class overload, goes to doAction.
            if ( aqe.mActivityRuleClass.equals( "Rule-Obj-Activity" ) )
            {
              selExecutable.doActivity( pars, primaryPage, parameterPage );
            }
            else if ( isStream )
            {
              String pyHTMLFrame = "";
              // "pyTargetFrame" wins over "pzFromFrame". With neither, an empty frame name is
              // written.
              if ( parameterPage.containsKey( "pyTargetFrame" ) )
              {
                pyHTMLFrame = parameterPage.getString( "pyTargetFrame" );
              }
              else if ( parameterPage.containsKey( "pzFromFrame" ) )
              {
                pyHTMLFrame = parameterPage.getString( "pzFromFrame" );
              }
              mThreadPage.putString( "pyHTMLFrame", pyHTMLFrame );

              //push stack frame so that still in the parentContext of streamRule
              //that's used by alternate streams
              selExecutable.pushStackFrame( "PRServlet" , parameterPage , primaryPage , true , false );

              // The stream text is not returned. It is left on the thread page under
              // "pxHTMLStream", next to the frame name in "pyHTMLFrame".
              String streamTxt = selExecutable.getStream( pars , primaryPage );

              mThreadPage.putString( "pxHTMLStream", streamTxt );
            }
            else
            {
              selExecutable.doAction( pars, primaryPage, parameterPage );
            }
          }
          catch ( ActivityTerminateException ate )
          {
            // Termination is only logged, not rethrown. The step status is still updated for
            // non-stream elements, and the loop goes on to the next element.
            if ( oLog.isInfoEnabled() )
            {
              String actSignature = streamClass + "\t" + streamActivityName;
              oLog.info( "Execution of " +
                         ( isStream ? "stream " : "activity " ) +
                         actSignature + " was terminated.", ate );
            }
          }
          /**
           * Ensure that we dont execute a post-step method when the stream failed to generate
           */
          catch (RuleGenerationException rge)
          {
              if ( oLog.isInfoEnabled() )
              {
                String actSignature = streamClass + "\t" + streamActivityName;
                oLog.info( "Execution of " +
                           ( isStream ? "stream " : "activity " ) +
                           actSignature + " was aborted due to rule generation error."  , 
                           rge);
              }
              // Rethrowing skips the status update and ends the loop. The outer finally still
              // clears the lists, so elements still queued are dropped.
              throw rge;    // Serious error, dont continue
          }
          catch ( DumpContextError dcErr )
          {
            // Logs the requestor page XML before passing the error on unchanged.
            oLog.error("Context Dumpt in runActivitiesAlt(): Requestor Page = "+ mRequestorPage.getXML() );
            throw dcErr;
          }
          catch ( Throwable th )
          {
            if ( oLog.isInfoEnabled() )
            {
              String actSignature = streamClass + "\t" + streamActivityName;
              oLog.info( "Execution of " +
                         ( isStream ? "stream " : "activity " ) +
                         actSignature + " was aborted due to thrown event.", th );
            }
            // Every other failure is wrapped in PRRuntimeError and ends the run, with the same
            // clean-up as a rule generation error.
            throw new PRRuntimeError( th );
          }
          finally
          {
            if ( palStat != null )
            {
              activityTimer.stopTiming();
            }
          }

          if ( !isStream )
          {
            // Reached only after normal completion or termination. Streams never update the step
            // status.
            ProcessingStatusImpl myProcStatus = (ProcessingStatusImpl) getStepStatus();
            myProcStatus.updateMethodStatus();
          }

          // clear the declarative context at the completion of an action. It should only apply to
          // the current action.
          mDeclarativeContext.clear();
        }
      }
      finally
      {
        // mThreadPages may be null or empty, in which case no page removal is attempted.
        if ( mThreadPages != null && mThreadPages.size() != 0 )
        {

          // Remove locate pages when all activities in the list are finished running. 
    
          //make a copy since list will be modified
          Object [] arrPages = mThreadPages.values().toArray();
    
          // The loop walks an array copy because removeFromClipboard changes mThreadPages while it
          // runs.
          for (int i=0; i<arrPages.length; i++)
          {
            ClipboardPage aPage = (ClipboardPage)arrPages[i];
            // only "locate*" pages in the threadpages that *should* be removed
            if((aPage.getName()).startsWith("locate")){
              aPage.removeFromClipboard();
            }
          }
        }

        // Matches the getInitial call that opened this run.
        selExecutable.pop();

        // On an exception this drops any elements that had not yet been pulled.
        clearActivityLists();

        // Needed for the exception path, where the clear at the end of the loop body is skipped.
        mDeclarativeContext.clear();
      }
    }
    finally
    {
      // Profiling stops even when the run throws. getInitial runs before this try, so a failure
      // there leaves profiling unstarted.
      ProfileAgent.stopProfiling( "runActivities" );
    }
    if ( oLog.isDebugEnabled() )
    {
      oLog.debug( "Activity run completed." );
    }

  }

  /*
   * Pulls the next ActivityQueueElement from the ActivityLists.
   */
  public final ActivityQueueElement pullQueueElement()
  {
    // Lists are drained in order 0, 1, 2, and each is first-in first-out; null tells
    // runActivitiesAlt to stop.
    if( !mActivityLists[ 0 ].isEmpty() )
    {
      return (ActivityQueueElement)mActivityLists[ 0 ].remove( 0 ) ;
    }
    else if( !mActivityLists[ 1 ].isEmpty() )
    {
      return (ActivityQueueElement)mActivityLists[ 1 ].remove( 0 ) ;
    }
    else if( !mActivityLists[ 2 ].isEmpty() )
    {
      return (ActivityQueueElement)mActivityLists[ 2 ].remove( 0 ) ;
    }
    else
    {
      return null ;
    }
  }

  /**
   * Inner class holding one queued request; it is created only through the ThreadRunner queueing
   * methods.
   */
  public class ActivityQueueElement
  {
    /**
     * The no-argument constructor is private, so elements can only be built through the three
     * constructors that take a class, an activity name and pages.
     */
    private ActivityQueueElement() {}

    ActivityQueueElement( String aClassName ,
                          String aActivityName ,
                          ClipboardPage aPrimaryPage ,
                          ParameterPage aParamPage )
    {
      mClassName = aClassName ;
      mActivityName = aActivityName ;
      mPrimaryPage = aPrimaryPage ;
      mParameterPage = aParamPage ;

    }

    /**
     * Only this constructor sets other pages and a statistic. The others leave both null, so
     * runActivitiesAlt copies no pages and starts no timer for them.
     */
    ActivityQueueElement( String aClassName ,
                          String aActivityName ,
                          ClipboardPage aPrimaryPage ,
                          ParameterPage aParamPage ,
                          List aOtherPages ,                                     
                          PALStatistic aPALDurationStatistic )
    {
      mClassName = aClassName ;
      mActivityName = aActivityName ;
      mPrimaryPage = aPrimaryPage ;
      mParameterPage = aParamPage ;
      mPALDurationStatistic = aPALDurationStatistic ;
      mOtherPages = aOtherPages ;
    }

    ActivityQueueElement( String aActivityRuleClass,
                          String aClassName ,
                          String aActivityName ,
                          ClipboardPage aPrimaryPage ,
                          ParameterPage aParamPage )
    {
    // Overrides the "Rule-Obj-Activity" default that the other constructors keep.
    mActivityRuleClass = aActivityRuleClass;
    mClassName = aClassName ;
    mActivityName = aActivityName ;
    mPrimaryPage = aPrimaryPage ;
    mParameterPage = aParamPage ;

    }

    public PALStatistic getPALStatistic()
    {
      return mPALDurationStatistic;
    }

    // rule-class of the activity to execute
    String mActivityRuleClass = "Rule-Obj-Activity";

    String mClassName ;

    String mActivityName ;

    ClipboardPage mPrimaryPage ;

    ParameterPage mParameterPage ;

    public String getActivityRuleClass()
    {
      return mActivityRuleClass;
    }

    public String getClassName()
    {
      return mClassName;
    }

    public String getActivityName()
    {
      return mActivityName;
    }

    public ClipboardPage getPrimaryPage()
    {
      return mPrimaryPage;
    }

    public ParameterPage getParameterPage()
    {
      return mParameterPage;
    }

    /**
     * Each entry is cast to ClipboardPage when runActivitiesAlt copies it onto the thread.
     */
    List mOtherPages;

    public List getOtherPages()
    {
      return mOtherPages;
    }

    PALStatistic mPALDurationStatistic ;
  }

  /****
   *
   * getActivityStatus()
   * Gets activity status.
   * 
   */
  public final ProcessingStatus getActivityStatus()
  {

    // Returns null until updateContext has set an Executable.
    if ( mExecutable == null )
    {
      return null ;
    }
    else
    {
      return mExecutable.getActivityStatus();
    }
  }

  /****
   *
   * getStepStatus()
   * Gets step status.
   * 
   */
  public final ProcessingStatus getStepStatus()
  {

    // Returns null, like getActivityStatus, when no Executable is set. runActivitiesAlt casts the
    // result to ProcessingStatusImpl.
    if ( mExecutable == null )
    {
      return null ;
    }
    else
    {
      return mExecutable.getStepStatus();
    }
  }

  public final Executable retrieveContext()
  {
    return mExecutable;
  }

  public final PublicAPI getPublicAPI()
  {
    // A null executable gives null, because casting null succeeds. A non-null executable that is
    // not a PublicAPI throws ClassCastException.
    return (PublicAPI) mExecutable;
  }
    
  /****
   *
   * updateContext
   * updates the mExecutable context
   * 
   * 
   */
  public final void updateContext ( Executable aExecutable )
  {
     mExecutable = aExecutable;
     // Page aliases are discarded only when the context is reset to null.
     if ( mExecutable == null )
       mPageAliases.clear();
  }
}
