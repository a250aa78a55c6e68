/*
 * Presentation that carries a list of published inputs, stored by reference exactly as given to
 * the setter.
 */
package com.lanritec.belvarex.priv.desktop.reporting.chart.config;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.Collections;
import java.util.List;

public class SomariaPresentation extends Presentation
{
	public static final String VERSION = ModuleVersion.register("$Id: SomariaPresentation.java 0 2019-10-10 14:59:44Z - $"); //$NON-NLS-1$

	List<PublishedInput> publishedInputs;

	public void setPublishedInputs(List<PublishedInput> publishedInputs)
	{
		this.publishedInputs = publishedInputs;
	}

	/**
	 * Never returns null: an unset list comes back as an immutable empty list, so callers can
	 * always iterate but must not add to the result.
	 */
	public List<PublishedInput> getPublishedInputs()
	{
		if (publishedInputs == null)
		{
			return Collections.emptyList();
		}
		return publishedInputs;
	}
}
