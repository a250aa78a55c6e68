/*
 * Passes each data page request, with its name, ifPresent flag and parameter pairs, straight to
 * PegaAPI findDataPage and returns that page.
 */
package com.lanritec.belvarex.data.internal.compare;

import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;

class DataPageProviderImpl implements DataPageProvider
{
	PegaAPI tools;
	
	DataPageProviderImpl(PegaAPI tools)
	{
		this.tools = tools;
	}
	
	@Override
	public ClipboardPage getDataPage( String pageName, boolean ifPresent, String ... params )
	{
		return tools.findDataPage( pageName, ifPresent, params );
	}
}
