/*
 * A message-driven JMS listener with the same layout as PRAsyncBoot: each container callback
 * passes AppServerBridgeToPega.invokeMethod the descriptor, a method index, this bean and the
 * arguments, and only the class name in row 0 differs. The bean has no fields beyond its static
 * constants.
 */
package com.lanritec.belvarex.internal.etier.mdb;

import com.lanritec.belvarex.boot.internal.extbridge.AppServerBridgeToPega;

import javax.ejb.MessageDrivenBean;
import javax.ejb.MessageDrivenContext;
import javax.jms.Message;
import javax.jms.MessageListener;

public class PRJMSListenerBoot implements MessageDrivenBean, MessageListener
{

   private static final String          VERSION                 = "$Id: PRJMSListenerBoot.java 0 2024-03-15 20:51:47Z - $";

   /**
    * PRAsyncBoot uses the same serialVersionUID value, which does no harm because the ID is only
    * compared for one class at a time.
    */
   static final long                    serialVersionUID        = 1605070119251920001L;
   
   /**
    * A zero-length array has no slots to change, so one shared instance serves every call with no
    * arguments.
    */
   private static final                 Object[]             gEmptyArgs              = new Object[ 0 ];

   private static final                 Object[][]           gDescriptor             = 
   {
      { "com.lanritec.belvarex.session.internal.engineinterface.etier.mdb.PRJMSListener",
        PRJMSListenerBoot.class
      },
      { "ejbCreate",
         new Class[] { }
      },
      { "ejbRemove",
         new Class[] { }
      },
      { "setMessageDrivenContext",
         new Class[] { MessageDrivenContext.class }
      },
      { "onMessage",
         new Class[] { Message.class }
      }
   };
   
   private static final                 int                  gEjbCreateMethod        = 0;
   private static final                 int                  gEjbRemoveMethod        = 1;
   private static final                 int                  gSetMessageDrivenContextMethod 
                                                                                     = 2;
   private static final                 int                  gOnMessageMethod        = 3;

public PRJMSListenerBoot() 
{}

public void ejbCreate()
{
   AppServerBridgeToPega.invokeMethod( gDescriptor, gEjbCreateMethod, this, gEmptyArgs );
}

public void ejbRemove()
{
   AppServerBridgeToPega.invokeMethod( gDescriptor, gEjbRemoveMethod, this, gEmptyArgs );
}

public void setMessageDrivenContext( MessageDrivenContext ctx )
{
   // The context goes into a one-element array whose slot matches the MessageDrivenContext
   // parameter type listed in row 3 of the descriptor.
   AppServerBridgeToPega.invokeMethod( gDescriptor, gSetMessageDrivenContextMethod, this, new Object[] { ctx } );
}

public void onMessage( Message inMessage )
{
   AppServerBridgeToPega.invokeMethod( gDescriptor, gOnMessageMethod, this, new Object[] { inMessage } );
}

}
