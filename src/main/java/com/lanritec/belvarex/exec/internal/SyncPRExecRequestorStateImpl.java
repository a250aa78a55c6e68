/*
 * Wraps a PRExecRequestorStateImpl and passes every call straight through to it, so this class
 * holds no exec state of its own beyond what its superclass keeps. The delegate is built once in
 * the constructor from the same requestor and passivated context, and each later call reaches it
 * unchanged. Most methods are synchronized on this wrapper, so two of them called through one
 * wrapper never run at once. The lifecycle calls (activate, clearForReuse, clearForDisposal,
 * passivate) and setDeclarativesEnabled take no lock and run on the delegate directly.
 */
package com.lanritec.belvarex.exec.internal;

import com.lanritec.belvarex.exec.external.PRExecRequestorState;
import com.lanritec.belvarex.exec.external.declare.infengine.pages.DeclarativePageDefinition;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.session.external.mgmt.IPRRequestor;
import com.lanritec.belvarex.session.external.mgmt.PRRequestorStateImpl;

import java.util.Map;

public class SyncPRExecRequestorStateImpl extends PRRequestorStateImpl implements PRExecRequestorState {

    public static final String VERSION = ModuleVersion.register("$Id: SyncPRExecRequestorStateImpl.java 0 2019-10-10 14:58:58Z - $");

    /**
     * Target of every call in this class; it is assigned only in the constructor, so all calls
     * after construction reach the same delegate.
     */
    private PRExecRequestorState mBasePRExecRequestorState;

    public SyncPRExecRequestorStateImpl(IPRRequestor aRequestor, Map aPassivatedContext)
    {
      super(aRequestor);
      // The superclass gets only the requestor, while the delegate also gets the passivated
      // context, so restored state is held by the delegate.
      mBasePRExecRequestorState = new PRExecRequestorStateImpl(aRequestor, aPassivatedContext);
      
    }

    @Override
    public void activate(Map aPassivatedContext)
    {
      mBasePRExecRequestorState.activate(aPassivatedContext);
    }

    @Override
    public final void clearForReuse()
    {
      mBasePRExecRequestorState.clearForReuse();
    }

    @Override
    public final void clearForDisposal()
    {
      mBasePRExecRequestorState.clearForDisposal();
    }

    @Override
    public final Map passivate()
    {
      return mBasePRExecRequestorState.passivate();
    }
    
    @Override
    public final synchronized void setSuppressShowMethod(boolean suppressShowMethod)
    {
      mBasePRExecRequestorState.setSuppressShowMethod(suppressShowMethod);
    } // setSuppressShowMethod

    /* (non-Javadoc)
     * @see com.lanritec.belvarex.exec.external.PRExecRequestorState#isSuppressShowMethod()
     */
    @Override
    public final synchronized boolean isSuppressShowMethod()
    {
      return mBasePRExecRequestorState.isSuppressShowMethod();
    } // isSuppressShowMethod
    

    @Override
    public synchronized void startRecording(ClipboardPage aRecordingPage)
    {
      mBasePRExecRequestorState.startRecording(aRecordingPage);
    } // startRecording


    @Override
    public synchronized ClipboardPage getSnapshot(ClipboardPage aNewRecordingPage)
    {
      return mBasePRExecRequestorState.getSnapshot(aNewRecordingPage);
    } // getSnapshot

    /* (non-Javadoc)
     * @see com.lanritec.belvarex.exec.external.PRExecRequestorState#stopRecording()
     */
    @Override
    public synchronized ClipboardPage stopRecording()
    {
      return mBasePRExecRequestorState.stopRecording();
    } // stopRecording

    /* (non-Javadoc)
     * @see com.lanritec.belvarex.exec.external.PRExecRequestorState#isRecording()
     */
    @Override
    public synchronized boolean isRecording()
    {
      return mBasePRExecRequestorState.isRecording();
    } // isRecording

    /* (non-Javadoc)
     * @see com.lanritec.belvarex.exec.external.PRExecRequestorState#addInputs(java.lang.String, java.lang.String)
     */
    @Override
    public synchronized void addInputs(String aPropertyName, String aPropertyValue)
    {
      mBasePRExecRequestorState.addInputs(aPropertyName, aPropertyValue);
    } // addInputs

    /* (non-Javadoc)
     * @see com.lanritec.belvarex.exec.external.PRExecRequestorState#addCommittedPage(java.lang.String, com.lanritec.belvarex.pub.clipboard.ClipboardPage)
     */
    @Override
    public synchronized void addCommittedPage(String aDBOperation, ClipboardPage aCommittedPage)
    {
      mBasePRExecRequestorState.addCommittedPage(aDBOperation, aCommittedPage);
    } // addCommittedPage


    @Override
    public synchronized boolean areDeclarativesEnabled() 
    {
      return mBasePRExecRequestorState.areDeclarativesEnabled();
    } // areDeclarativesEnabled
    
    
    /* (non-Javadoc)
     * @see com.lanritec.belvarex.exec.external.PRExecRequestorState#setDeclarativesEnabled(boolean)
     */
    @Override
    public boolean setDeclarativesEnabled(boolean aDeclarativesEnabled)
    {
      return mBasePRExecRequestorState.setDeclarativesEnabled(aDeclarativesEnabled);
    } // setDeclarativesEnabled


   	@Override
   	public synchronized Map getDataContentKey(String key) {
   		return mBasePRExecRequestorState.getDataContentKey(key);
   	}

   	@Override
   	public synchronized Map removeDataContentKey(String key) {
   		return mBasePRExecRequestorState.removeDataContentKey(key);
   	}

   	@Override
   	public synchronized void putDataContentKey(String aKey, Map aValue) {
   		mBasePRExecRequestorState.putDataContentKey(aKey,aValue);
   		
   	}


	@Override
	public synchronized DeclarativePageDefinition  getDataPageDefinition(String aDPName, PRThread aThread) {
		return mBasePRExecRequestorState.getDataPageDefinition(aDPName, aThread);
	}


}
