package com.lanritec.belvarex.session.external;

import com.lanritec.belvarex.pub.context.IPRSessionContext;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

/** 
* Helper class for switching requestor threads.
*/
public interface ThreadSwitchHelperForModules {
    /**
     * actionDo and actionOnSwitch select what happens during the switch; isPreventThreadCreation
     * prevents a new thread from being created if none exists.
     */
    public IPRThread switchThread(IPRThread targetPRThread, int actionDo, int actionOnSwitch, boolean isPreventThreadCreation);

    /** 
    * This method resets the thread switching mechanism.
    */
    public void resetThreadContext(IPRThread prThreadInterface, IPRSessionContext sessionContext);

    /** 
    * This method gets the current PRThread.
    */
    public PRThread getCurrentThread();

    /**
    * Call this method to place the specified thread in the current thread slot.
    * This method should only be used when the evaluation stack isn't interrupted.
    */
    public void putThread(PRThread prThreadForCurrentThreadSlot);

    /**
    * EtierSession object (which implements IPRSessionContext) from within which event evaluation will happen.
    * @return the EtierSession object
    */
    public IPRSessionContext getEtierSession();
}
