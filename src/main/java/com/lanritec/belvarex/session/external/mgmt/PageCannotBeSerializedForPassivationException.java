package com.lanritec.belvarex.session.external.mgmt;

import com.lanritec.belvarex.data.external.clipboard.ClipboardPageAPI;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.List;

/**
   * This exception is thrown when a page cannot be serialized for passivation
   *
   *
   */
  public class PageCannotBeSerializedForPassivationException extends Exception
  {
    /**
     * Source version identifier, registered with ModuleVersion.
     */
    private static final String VERSION = ModuleVersion.register("$Id: PageCannotBeSerializedForPassivationException.java 161930 2015-11-05 15:27:12Z UserFoxtrot $");
    /**
     * This exception is Serializable through Exception. Keep the serialVersionUID fixed so
     * serialized instances stay compatible.
     */
    static private final long serialVersionUID = 1;

    /**
     * Constructor
     *
     * @param thread the thread that is being passivated
     * @param sPageName String name of the page that cannot be serialized
     * @param fParam passivation options to see if result should be serialized
     */
    public PageCannotBeSerializedForPassivationException( IPRThread thread, String sPageName, ClipboardPageAPI.GetStreamFormParameter fParam )
    {
      // The descriptions of the items that could not be serialized come from fParam. If that list
      // is empty, the message falls back to the generic wording.
      this( thread, sPageName, fParam.mRequestorId, fParam.getUnserializableJavaObjectMessages(), null );
    }

    /**
     * Constructor
     *
     * @param thread the thread that is being passivated
     * @param sPageName String name of the page that cannot be serialized
     * @param fParam passivation options to see if result should be serialized
     * @param e an Exception with information about what could not be serialized
     */
    public PageCannotBeSerializedForPassivationException( IPRThread thread, String sPageName, ClipboardPageAPI.GetStreamFormParameter fParam, Exception e )
    {
      this( thread, sPageName, fParam.mRequestorId, fParam.getUnserializableJavaObjectMessages(), e );
    }

    /**
     * Constructor
     *
     * @param thread the thread that is being passivated
     * @param sPageName String name of the page that cannot be serialized
     * @param sRequestorID String name of the requestor for the Thread
     */
    public PageCannotBeSerializedForPassivationException ( IPRThread thread, String sPageName, String sRequestorID  )
    {
      // Without a list of items, the message reports an unexpected serialization error.
      this(thread, sPageName, sRequestorID, null, null);
    }

    /**
     * Constructor
     *
     * @param thread the thread that is being passivated
     * @param sPageName String name of the page that cannot be serialized
     * @param sRequestorID String name of the requestor for the Thread
     * @param e an Exception with information about what could not be serialized 
     */
    public PageCannotBeSerializedForPassivationException ( IPRThread thread, String sPageName, String sRequestorID, Exception e  )
    {
      this(thread, sPageName, sRequestorID, null, e);
    }

    /**
     * Constructor
     *
     * @param sThreadName String name of the thread that is being passivated
     * @param sPageName String name of the page that cannot be serialized
     * @param sRequestorID String name of the requestor for the thread
     * @param e an Exception with information about what could not be serialized 
     */
    public PageCannotBeSerializedForPassivationException( String sThreadName, String sPageName, String sRequestorID, Exception e )
    {
      this( sThreadName, sPageName, sRequestorID, null, e );
    }

    /**
     * Constructor
     *
     * @param thread the thread that is being passivated
     * @param sPageName String name of the page that cannot be serialized
     * @param sRequestorID String name of the requestor for the Thread
     * @param asUnserializableObjects strings describing items which could not be serialized
     * @param e an Exception with information about what could not be serialized
     */
    public PageCannotBeSerializedForPassivationException( IPRThread thread, String sPageName, String sRequestorID, List<String> asUnserializableObjects, Exception e )
    {
      // Only the thread's name goes into the message. The thread must be non-null, or this throws
      // before the message is built.
      this( thread.getName(), sPageName, sRequestorID, asUnserializableObjects, e );
    }

    /**
     * Constructor
     *
     * @param sThreadName String name of the thread that is being passivated
     * @param sPageName String name of the page that cannot be serialized
     * @param sRequestorID String name of the requestor for the thread
     * @param asUnserializableObjects strings describing items which could not be serialized
     * @param e an Exception with information about what could not be serialized
     */
    public PageCannotBeSerializedForPassivationException( String sThreadName, String sPageName, String sRequestorID, List<String> asUnserializableObjects, Exception e )
    {
      // The message is built from two parts: page, thread and requestor, then either the list of
      // items that could not be serialized or the generic text. For example: "Unable to passivate
      // page 'P' on thread 'T' in requestor 'R'. The following items were not serializable: [a,
      // b]."
      super( String.format( "Unable to passivate page '%s' on thread '%s' in requestor '%s'. ", sPageName, sThreadName, sRequestorID )
             + ( asUnserializableObjects != null && !asUnserializableObjects.isEmpty()
                 ? ( "The following items were not serializable: " + asUnserializableObjects )
                 : "There was an unexpected error during serialization" )
             + ".", e );
    }
  }
