package com.lanritec.belvarex.data.internal.compare;

import com.lanritec.belvarex.pub.clipboard.ClipboardPage;

interface DataPageProvider
{
	
	/**
	 * Returns the data page specified by pageName, passing the parameters named in the ranged array
	 * Example: getDataPage("D_pyCurrencyISOCodes", false, "pyISOCode", "USD");
	 */
	public ClipboardPage getDataPage( String pageName, boolean ifPresent, String ... params );

}
