/*
 * Adjusts the first filter on .pxObjClass for CQL by making its comparison case-sensitive. When
 * that filter's value comes from a parameter, it also restores the parameter's class name to the
 * spelling in its class definition.
 */
package com.lanritec.belvarex.data.internal.rd.resolve;

import com.lanritec.belvarex.data.external.rd.model.ReportContent;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.database.sqlgen.model.Filter;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.database.ClassDefinition;
import com.lanritec.belvarex.pub.runtime.ParameterPage;

public class CqlPostFilterResolver implements Resolver {

	private static final String VERSION = ModuleVersion.register("$Id:$");

	@Override
	public void resolve(ReportContent content, ParameterPage paramPage, PRThread thread) {
		adaptObjClassFiltering(content, paramPage, thread);
	}

	private void adaptObjClassFiltering(ReportContent content, ParameterPage paramPage, PRThread thread) {
		for (Filter filter : content.getFilterInfo().getFilters()) {
			if (".pxObjClass".equals(filter.getLeftOperand().getName())) {
				filter.setCaseInsensitive(false);
				final String name = filter.getRightOperand().getName();

				// Every "Param." is removed from the name, so "Param.ClassName" becomes the
				// parameter key "ClassName".
				if (name != null && name.contains("Param.")) {
					recoverClassName(name.replace("Param.", ""), paramPage, thread);
				}

				// Only the first .pxObjClass filter is handled, and any later filters are left
				// unchanged.
				return;
			}
		}
	}

	@Override
	public String getName() {
		return "CqlPostFilter";
	}

	// Replaces an all upper case class name parameter with the class name as defined
	private void recoverClassName(String propertyName, ParameterPage paramPage, PRThread thread) {
		if (paramPage.containsKey(propertyName)) {
			String className = paramPage.get(propertyName).toString();
			String classNameUpper = className.toUpperCase();
			// Only values that are entirely uppercase are looked up. A mixed-case value is left
			// unchanged.
			if (classNameUpper.equals(className)) {
				ClassDefinition classDef = thread.getDatabase().getClassDef(className);
				// When no class definition is found, the parameter keeps its uppercase value.
				if (classDef != null) {
					paramPage.putString(propertyName, classDef.getName());
				}
			}
		}
	}
}
