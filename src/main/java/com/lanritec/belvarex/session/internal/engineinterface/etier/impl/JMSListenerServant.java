package com.lanritec.belvarex.session.internal.engineinterface.etier.impl;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.integration.engine.external.services.listener.ServiceListenerBase;
import com.lanritec.belvarex.integration.engine.internal.services.listener.ListenerStateManagerImpl;
import com.lanritec.belvarex.internal.etier.interfaces.EngineServant;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.GenericPoolable;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.external.mgmt.IPRNode;

import java.util.Map;

import javax.jms.Message;

/**
 * Implementation class for handing JMS MDB Listener messages.
 */
public class JMSListenerServant implements EngineServant, GenericPoolable
{
  public static final String COPYRIGHT =
    "Copyright (c) 2005  Example Software Co.";

  public static final String VERSION =
    ModuleVersion.register("$Id: JMSListenerServant.java,v 1.6 2006/04/26 21:10:35 devuser Exp $");

  public static final LogHelper oLog = new LogHelper(JMSListenerServant.class);

  /** The default pool size for instances of this class */
  public final static int POOL_DEFAULT_SIZE = 100;
  /** The pool limit size for instances of this class */
  public final static int POOL_LIMIT_SIZE = 200;  // allow 2x bursting

  static final long serialVersionUID = 1605070119251920000L;

  public void cleanForReuse()
  {
  }


  /**
   * invoke the JMS MDB Listener Servant function.
   * Possible functions: "init" to return the listener ID for the named listener
   *                     "invoke" to take the passed-in Message and run it ONCE through a runOnce
   *                              call on the passed-in listener ID
   */
  public Object[] invoke( Object[] input, Map aInfo )
  {

    Object[] returnValues = null;

    // input[0] must be the function name; a null name throws a NullPointerException on a usable
    // node.
    String function = (String)input[0];
    String listenerID = null;
    String listenerName = null;

    IPRNode theNode = (IPRNode) PREngineProvider.getSession().getNodeContainer();
    if (theNode != null && theNode.isUsable() )
    {

      // "init" expects input[1] to be the listener name and returns a one-element array with the
      // found id.
      if ( function.equals( "init" ) )
      {
        listenerName = (String)input[1];
        listenerID = ListenerStateManagerImpl.getInstance().findListener( "Data-Admin-Connect-JMSMDBListener", listenerName );
        returnValues = new Object[1];
        returnValues[0] = listenerID;
      }
      else if ( function.equals( "invoke" ) )
      {
        // "invoke" expects input[1] to be an id from a prior "init" and input[2] the JMS Message;
        // it returns null.
        listenerID = (String)input[1];
        Message msg = (Message)input[2];

        // Based on the listener ID passed in by the initial call,
        // get the listener object.
        ServiceListenerBase ls = ListenerStateManagerImpl.getInstance().getListener( listenerID );

        // Check for failure
        if ( ls == null )
        {
          // An id that no longer maps to a listener, for example one from before a restart, fails
          // the message here.
          throw new PRRuntimeException("Failed to find JMS MDB Listener " + listenerID);
        } // end failure to find a listener

        // We have the listener, now invoke its runOnce.
        ls.runOnce( msg );

      } // end function: invoke
      else
      {
        throw new PRRuntimeException( "Unknown function: " + function );
      }
    }
    else

    {
      // Both names are always still null on this branch, so the log always shows "unknown" for
      // them.
      if (listenerName == null)
      {
        listenerName = "unknown";
      }
      if (listenerID == null)
      {
        listenerID = "unknown";
      }
      // The function name is joined without a space before "for", so the log reads e.g. "initfor
      // JMS Listener".
      oLog.error( StringUtils.concat( 0,
        "BelvaRex unavailable, discarding function "
          + function
          + "for JMS Listener, name=",
        listenerName,
        " with id=",
        listenerID ));
    }
    // Null for "invoke" and for an unusable node; only "init" returns an array.
    return returnValues;
  }
} // end JMSListenerServant
