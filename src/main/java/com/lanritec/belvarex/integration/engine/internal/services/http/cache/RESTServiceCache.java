/*
 * Declares a store keyed by URI string that holds a URLTemplateNode, with add, get and remove.
 */
package com.lanritec.belvarex.integration.engine.internal.services.http.cache;

import com.lanritec.belvarex.integration.engine.internal.services.http.URLTemplateNode;

public interface RESTServiceCache {
	
	public void add(String uri, URLTemplateNode node); 
	public URLTemplateNode get(String uri);
	public void remove(String uri);

}
