/*
 * Declares a package-private method that compares two clipboard pages under a map of options.
 */
package com.lanritec.belvarex.data.external.clipboard;

import com.lanritec.belvarex.pub.clipboard.ClipboardPage;

import java.util.Map;

interface StaticI
{
	public Object comparePagesStub(ClipboardPage aFirstPage, ClipboardPage aSecondPage,
			Map aOptions);
}
