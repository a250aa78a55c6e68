/*
 * Declares the per-cell runtime. Cells are opened with beginCell or beginCellWhen and closed with
 * endCell by reference. Helpers cover custom style, error labels and messages, images, inspector
 * data, test IDs and client validation attributes.
 */
package com.lanritec.belvarex.priv.runtime;

import com.lanritec.belvarex.priv.ModuleVersion;

public interface ICellRuntime {

	/** Constant: VERSION */
	public static final String VERSION = ModuleVersion.register("$Id: ICellRuntime.java 0 2019-10-10 14:59:49Z - $");

	/**
	 * Builds a style string from a read-only flag, name, style expression and parameters.
	 */
	public String getCustomStyle(boolean aReadOnly, String aName,
			String aStylesExpr, String aParameters);

	public String getLabelForError(String aID, String aMsg);

	public void includeImage(String aPropertyName, String aClassName,
			boolean aIsContext);

	/**
	 * Exposes the control runtime, also reachable through IAutoStreamRuntime.getControl.
	 */
	public IControlRuntime getControl();

	public String getTestIdIfEnabled(String aTestID);
	
	public String getTestIdIfEnabled(String aTestID, boolean aEmptyOnly);
	
	/**
	 * Three overloads add a label, then a type, to the reference and class.
	 */
	public String getInspectorData(String aReference, String aClass);

	public String getInspectorData(String aReference, String aLabel,
			String aClass);

	public String getInspectorData(String aReference, String aLabel,
			String aType, String aClass);

	public String getInspectorDataDynamic(String aPropertyName,
			String aMode);

	public String getInspectorDataDynamic(String aPropertyName,
			String aMode, String aPath);

	public void clean();

	public void beginCell(String aReference, String aLabel,
			String aClass, String aMode, String aLayout,
			boolean aDisplayOnly, String aTabIndex);

	public void endCell(String aReference);

	/**
	 * setCellDefaultValue and setCellDefaultValueWhen each take an Object; the When variant adds a
	 * when rule and class.
	 */
	public void setCellDefaultValue(boolean aVal1, String aVal2, String aVal3,
			Object aValue);

	/**
	 * Takes a when rule and class plus a render flag, where beginCell takes label, class, mode and
	 * a display-only flag.
	 */
	public void beginCellWhen(String aTabIndex, String aReference,
			String aWhen, String aWhenClass, String aLayout,
			boolean aRender, String aParameters);

	public void setCellDefaultValueWhen(boolean aRender, String aReference,
			String aWhenRule, String aWhenClass, Object aParameters);
	
	public String getErrorMessagesHTML(String aLabel, String aAppend);
	
	public String getClientValidationAttributes(String aIsControlEditable, String aReference, String aLayout, String aDisplayValue);
}
