/*
 * A message-driven bean whose container callbacks each call AppServerBridgeToPega.invokeMethod
 * with a static descriptor table, a method index, the bean itself and the call's arguments. The
 * bean holds no state of its own. Under the EJB lifecycle the container sets the context, then
 * calls ejbCreate, then onMessage once per message, and ejbRemove last.
 */
package com.lanritec.belvarex.internal.etier.mdb;

import com.lanritec.belvarex.boot.internal.extbridge.AppServerBridgeToPega;

import javax.ejb.MessageDrivenBean;
import javax.ejb.MessageDrivenContext;
import javax.jms.Message;
import javax.jms.MessageListener;

public class PRAsyncBoot implements MessageDrivenBean, MessageListener
{
   private static final String          VERSION                 = "$Id: PRAsyncBoot.java 0 2024-03-15 20:51:47Z - $";

   static final long                    serialVersionUID        = 1605070119251920001L;
   
   private static final                 Object[]             gEmptyArgs              = new Object[ 0 ];

   /**
    * Row 0 pairs a target class name with this class; each later row gives a method name and its
    * parameter types, matching the public methods below.
    */
   private static final                 Object[][]           gDescriptor             = 
   {
      { "com.lanritec.belvarex.session.internal.engineinterface.etier.mdb.PRAsync",
        PRAsyncBoot.class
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
   
   /**
    * The indices count method rows from zero, so index 0 is row 1; a new method needs both a row
    * and an index, added in the same order.
    */
   private static final                 int                  gEjbCreateMethod        = 0;
   private static final                 int                  gEjbRemoveMethod        = 1;
   private static final                 int                  gSetMessageDrivenContextMethod 
                                                                                     = 2;
   private static final                 int                  gOnMessageMethod        = 3;

public PRAsyncBoot() 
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
   AppServerBridgeToPega.invokeMethod( gDescriptor, gSetMessageDrivenContextMethod, this, new Object[] { ctx } );
}

public void onMessage( Message inMessage )
{
   AppServerBridgeToPega.invokeMethod( gDescriptor, gOnMessageMethod, this, new Object[] { inMessage } );
}

}
