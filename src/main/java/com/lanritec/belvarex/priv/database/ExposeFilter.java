package com.lanritec.belvarex.priv.database;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.io.Serializable;
import java.util.List;

/**
 * Extra filter that renders a SQL condition together with its bind values.
 * 
 */
public interface ExposeFilter extends Serializable {
	public static final String COPYRIGHT = "Copyright (c) 2016  Example Corp."; //$NON-NLS-1$

	public static final String VERSION = ModuleVersion.register("$Id: ExposeFilter.java 0 2019-10-10 14:59:42Z - $"); //$NON-NLS-1$

	/**
	 * The rendered condition and the list from getValues must stay in step: one value per bind
	 * placeholder, in placeholder order.
	 */
	public String render();

	public List<Object> getValues();

}
