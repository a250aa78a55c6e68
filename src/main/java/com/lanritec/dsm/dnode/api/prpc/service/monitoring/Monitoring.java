/*
 * Holds a snapshot of a monitoring clipboard page as its class name and JSON text, so it can be
 * serialized and later rebuilt through a PublicAPI as a new page with the same class and content.
 */
package com.lanritec.dsm.dnode.api.prpc.service.monitoring;

import com.google.common.base.MoreObjects;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.InvalidStreamError;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

import java.io.Serializable;

public class Monitoring implements Serializable {

	private static final long serialVersionUID = 2011072195371981321L;

	private final String monitoringClass;

	private final String json;

	public Monitoring(final ClipboardPage monitoringPage) {
		this.monitoringClass = monitoringPage.getClassName();
		this.json = monitoringPage.getJSON(false);
	}

	public ClipboardPage getMonitoringPage(PublicAPI tools) {
		ClipboardPage monitoring = tools.createPage(this.monitoringClass, "");
		try {
			monitoring.adoptJSONObject(this.json);
		} catch (InvalidStreamError e1) {
			e1.printStackTrace();
		}
		return monitoring;
	}

	@Override
	public String toString() {
		return MoreObjects.toStringHelper(this)
				.add("monitoring", json)
				.toString();
	}

}
