/*
 * Single search call taking a clipboard page of parameters; being void, it can hand back results
 * only through pages or other state it changes.
 */
package com.lanritec.belvarex.priv.search;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;

public interface SearcherAPI
{
  public static final String COPYRIGHT = "Copyright (c) 2006 Example Vendor Corp.";
  public static final String VERSION = ModuleVersion.register("$Id: SearcherAPI.java 0 2019-10-10 14:59:50Z - $");
  
	public void search(ClipboardPage searchParamsPg);
}
