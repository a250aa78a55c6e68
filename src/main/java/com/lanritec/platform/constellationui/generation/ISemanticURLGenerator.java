/*
 * Declares operations that add page and case URLs to a clipboard page from URI data, build a
 * routing table from a context map and look up an application's URL alias.
 */
package com.lanritec.platform.constellationui.generation;

import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;

import java.util.Map;

public interface ISemanticURLGenerator {
	public ClipboardPage addPageUrl( ClipboardPage inputPage, ClipboardPage uriData );
	public ClipboardPage addCaseUrls( ClipboardPage inputPage, ClipboardPage uriData );
	public String getRoutingTable(Map<String, String> context) ;
	public String getApplicationURLAlias( String application ) throws PRRuntimeException;
}
