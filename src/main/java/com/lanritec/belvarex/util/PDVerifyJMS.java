package com.lanritec.belvarex.util;

import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.QueueSender;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.jms.TextMessage;

/**
 * Sends one test text message to the given queue. A failure to connect or send is described in
 * the returned text, which is otherwise empty.
 */
public class PDVerifyJMS {
	public String checkPegaJMS( QueueConnectionFactory aQCF, Queue aQueue )
	{
		StringBuffer sb = new StringBuffer();
		
			QueueConnection  qConn = null;
			QueueSession     qSess = null;
			QueueSender      qSndr = null;
			TextMessage qTxtMsg = null;
		
			try {
				qConn = aQCF.createQueueConnection();
				qSess = qConn.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
				qSndr = qSess.createSender( aQueue );
				
				qTxtMsg = qSess.createTextMessage();
				qTxtMsg.setText("PDVerify: Test Message");
				
				qSndr.send( qTxtMsg );
				
				
			} catch (Exception e) {
				sb.append(e.toString());
				
			} finally
			{
				// Closing the connection also closes the session and sender created from it.
				if( qConn != null )
				{
					try {
						qConn.close();
					} catch (JMSException e) {
						
					}
				}
			}
		
		
		return sb.toString();
	}
}
