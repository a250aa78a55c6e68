package com.lanritec.belvarex.data.internal.compare;

import com.lanritec.belvarex.priv.context.PegaThread;

class DeclarativeControllerImpl implements DeclarativeController
{
	PegaThread thread;
	
	DeclarativeControllerImpl(PegaThread thread)
	{
		this.thread = thread;
	}
	
	@Override
	public void enableDeclaratives()
	{
        //  Restore clipboard declarative processing
        thread.restoreClipboardDeclarativeProcessing();

	}

	@Override
	public void disableDeclaratives()
	{
        // Disable declaratives so we won't get triggered post-get side-effects during clipboard modificaitons
	    thread.disableClipboardDeclarativeProcessing();

	}


}
