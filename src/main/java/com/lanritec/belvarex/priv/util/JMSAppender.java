/*
 * Forwards log4j events to a JMS queue. append collects any attached throwable as text, one line
 * per stack entry, and passes it with the formatted message to sendJMSMessage. sendJMSMessage
 * looks up the connection factory and the queue by their JNDI names, sends one map message and
 * closes what it opened. The two names and the debug flag are set through bean setters before
 * events arrive. Each event opens and closes its own connection, session and sender.
 */
package com.lanritec.belvarex.priv.util;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.helpers.LogLog;
import org.apache.log4j.spi.LoggingEvent;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBufferFactory;

import javax.jms.MapMessage;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.QueueSender;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.naming.Context;
import javax.naming.InitialContext;

/**
 *
 * 	A JMSAppender that sends messages to a JMS queue from which other
 * 	receivers can read those messages.
 * 
 *
 */
public class JMSAppender
  extends AppenderSkeleton
{
  public final static String COPYRIGHT = "Copyright (c) 2003  Example Software Corp.";
  public static final String VERSION   = ModuleVersion.register("$Id: JMSAppender.java,v 1.3 2006/04/26 21:06:19 devuser3 Exp $");


    /**
     * When true, dbg writes progress notes through log4j's internal LogLog debug output.
     */
    private boolean mDebug = false;
    private boolean mExceptionsOnly = false;
    /**
     * JNDI names passed to the two lookups in sendJMSMessage.
     */
    private String  mQueueConnectionFactory = null;
    private String  mQueueName              = null;

    protected void append(LoggingEvent aEvent)
    {
      try
      {
        String exceptionText = null;
        if ( aEvent.getThrowableInformation() != null )
        {
          String[] xDetails = aEvent.getThrowableStrRep();
          final int xdLength = xDetails.length;
          // Reserves 128 characters per stack line, so 10 lines reserve 1280. The buffer comes
          // from the factory and is handed back through exchangeForString, which yields the text.
          StringBuffer sb = StringBufferFactory.acquire( xdLength*128 );
          for (int i = 0; i < xdLength; i++)
          {
            sb.append(xDetails[i]);
            // Every stack line is followed by a newline, so the text also ends with one.
            sb.append("\n");
          }
          exceptionText = StringBufferFactory.exchangeForString( sb );
        }
        // layout is used when set; since requiresLayout() returns false, an appender with no layout
        // sends the rendered message instead.
        sendJMSMessage( layout != null ? layout.format(aEvent) : aEvent.getRenderedMessage(), exceptionText );
      }
      catch (Exception e)
      {
        // catch any exception so as not to disrupt the application.
        LogLog.error("JMSAppender '"+name+"': Encountered error while trying to log event: "+e.toString(), e);
      }
    }

    /**
     * There is nothing to release here because sendJMSMessage closes its connection after each
     * message.
     */
    public void close()
    {
      dbg("JMSAppender.close() (complete)");
    }

    public boolean requiresLayout()
    {
      return false;
    }

    private void sendJMSMessage(String aMessageText, String aExceptionText)
      throws Exception
    {
      dbg("JMSAppender.sendJMSMessage() sending message...");
      QueueConnectionFactory  queueConnectionFactory = null;
      QueueConnection         queueConnection        = null;
      QueueSession            queueSession           = null;
      QueueSender             queueSender            = null;
      Queue                   queue                  = null;
      try
      {
        Context ctx = new InitialContext();
        queueConnectionFactory = (QueueConnectionFactory)ctx.lookup( mQueueConnectionFactory );
        queueConnection        = queueConnectionFactory.createQueueConnection();
        queue                  = (Queue)ctx.lookup( mQueueName );
        // The session is not transacted and uses auto-acknowledge, so the send needs no commit.
        queueSession = queueConnection.createQueueSession(false,Session.AUTO_ACKNOWLEDGE);
        queueSender = queueSession.createSender( queue );
        MapMessage message = queueSession.createMapMessage();
        // The map has two entries, keyed Message and Exception. Exception holds null when the
        // event carried no throwable.
        message.setString("Message", aMessageText);
        message.setString("Exception", aExceptionText);
        queueSender.send( message );
        dbg("JMSAppender.sendJMSMessage() (message sent)");
      }
      finally
      {
        // Resources are closed in reverse order of creation. The null checks skip any that were
        // never created because an earlier step threw. The exception still reaches append, which
        // reports it through LogLog.
        if ( queueSender != null )
        {
          queueSender.close();
        }
        if (queueSession != null)
        {
          queueSession.close();
        }
        if ( queueConnection != null )
        {
          queueConnection.close();
        }
        queueConnectionFactory = null;
        dbg("JMSAppender.sendJMSMessage() sending message... (complete)");
      }
    }

    public String getQueueConnectionFactory()
    {
      return mQueueConnectionFactory;
    }

    public void setQueueConnectionFactory(String queueConnectionFactory)
    {
      this.mQueueConnectionFactory = queueConnectionFactory;
    }

    public String getQueueName()
    {
      return mQueueName;
    }

    public void setQueueName(String queueName)
    {
      this.mQueueName = queueName;
    }

    public boolean isDebug()
    {
      return mDebug;
    }

    public void setDebug(boolean debug)
    {
      this.mDebug = debug;
    }

    /**
     * All debug output in this class goes through here, so it is silent unless debug was set.
     */
    private void dbg(String aDebugInfo)
    {
      if (mDebug)
      {
        LogLog.debug(aDebugInfo);
      }
    }


    public boolean isExceptionsOnly()
    {
      return mExceptionsOnly;
    }

    public void setExceptionsOnly(boolean exceptionsOnly)
    {
      mExceptionsOnly = exceptionsOnly;
    }

  static final long serialVersionUID = 160507011920000L;
}
