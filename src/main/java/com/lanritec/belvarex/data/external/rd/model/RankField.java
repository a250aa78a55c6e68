/*
 * Projection field for ranking that passes its single name to ProjectionField as both constructor
 * arguments.
 */
package com.lanritec.belvarex.data.external.rd.model;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.database.sqlgen.model.ProjectionField;

public class RankField extends ProjectionField {

	private static final String VERSION = ModuleVersion
			.register("$Id: RankField.java 180146 2016-03-07 05:30:18Z JohnRoe $");

	public RankField(String name) {
		super(name, name);
	}
}
