/*
 * Contract for setting up key caches for a thread, with a separate system CDK cache, and for
 * reacting to changes delivered either as a clipboard page or as a map of changed values.
 */
package com.lanritec.belvarex.exec.internal.crypto.dataencryption.keys.cache;

import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

public interface IKeyCacheManager
{
	public void initializeCache(PRThread thread);
	
	public abstract void noteChange(ClipboardPage sourcePage, IPRThread thread);

	public abstract void pulseChange(StringMap changedValuesMap, IPRThread prThread);

	public void initializeSystemCDKCache(PRThread thread);
	
}
