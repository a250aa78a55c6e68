/*
 * Wraps a base field translator and adds mappings for unsupported values on top of it. Each
 * translation direction first delegates to the wrapped translator and then runs its own
 * unsupported-value mapper, timing that step with PegaFieldContainer's log helpers. Because
 * processMap stops applying entries once the field page has messages, a message left by the parent
 * step suppresses the unsupported mapping. Both class-name methods take the parent's result and
 * append "-Unsupported", so a parent result of "Base" becomes "Base-Unsupported".
 */
package com.lanritec.platform.datamodeling.manage.fields.unsupportedfields;

import com.google.inject.Inject;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.datamodeling.manage.fields.IPegaFieldContainer;
import com.lanritec.platform.datamodeling.manage.fields.IPegaFieldTranslator;
import com.lanritec.platform.datamodeling.manage.fields.PegaFieldContainer;
import com.lanritec.platform.datamodeling.manage.fields.PegaFieldTranslator;
import com.lanritec.platform.datamodeling.manage.mapvalues.MapValuesToPage;
import com.lanritec.platform.datamodeling.manage.mapvalues.unsupported.MapUnsupportedValuesToField;
import com.lanritec.platform.datamodeling.manage.mapvalues.unsupported.MapUnsupportedValuesToProperty;

import java.time.Instant;

/**
 * Extension of the default field translator
 *
 *
 */
public class UnsupportedFieldTranslator implements IPegaFieldTranslator
{

	private static final String VERSION = ModuleVersion.register("$Id:$");
	private static final String DASH_UNSUPPORTED = "-Unsupported";

	/**
	 * The wrapped translator. Every override reaches it only through getParentTranslator.
	 */
	private final IPegaFieldTranslator fieldTranslator;
	private final MapValuesToPage unsupportedToField;
	private final MapValuesToPage unsupportedToProp;

	/**
	 * Guice supplies the concrete mapper and translator classes, and they are held under their
	 * general types.
	 */
	@Inject
	public UnsupportedFieldTranslator(MapUnsupportedValuesToField unsupportedToField,
									  MapUnsupportedValuesToProperty unsupportedToProp,
									  PegaFieldTranslator fieldTranslator)
	{
		this.unsupportedToField = unsupportedToField;
		this.unsupportedToProp = unsupportedToProp;
		this.fieldTranslator = fieldTranslator;
	}

	@Override
	public void translateToFieldPage(IPegaFieldContainer container)
	{
		getParentTranslator().translateToFieldPage(container); // First, run parent mappings

		// Run unsupported mappings
		Instant start = PegaFieldContainer.logStartTime("Translate unsupported values to field: " + container.getPropertyPage().getString("pyPropertyName"));
		// processMap returns without doing anything when the container or its tools is null.
		unsupportedToField.processMap(container);
		PegaFieldContainer.calculateExecutionTime(start, "Translate unsupported values to field: " + container.getPropertyPage().getString("pyPropertyName"));
	}

	@Override
	public void translateToProperty(IPegaFieldContainer container)
	{
		// First, run parent mappings
		getParentTranslator().translateToProperty(container);

		// In this direction the property name comes from the field page, which is the page the
		// values are copied from.
		Instant start = PegaFieldContainer.logStartTime("Translate unsupported values to property: " + container.getFieldPage().getString("pyPropertyName"));
		unsupportedToProp.processMap(container);
		PegaFieldContainer.calculateExecutionTime(start, "Translate unsupported values to property: " + container.getFieldPage().getString("pyPropertyName"));
	}

	@Override
	public String objectClassExtension(IPegaFieldContainer container)
	{
		// The parent's value is used as-is and the suffix is appended, so a null from the parent
		// would give "null-Unsupported".
		return getParentTranslator().objectClassExtension(container) + DASH_UNSUPPORTED;
	}

	@Override
	public String standardObjectClass(IPegaFieldContainer container)
	{
		return getParentTranslator().standardObjectClass(container) + DASH_UNSUPPORTED;
	}

	@Override
	public IPegaFieldTranslator getParentTranslator()
	{
		return fieldTranslator;
	}

	/**
	 * Returns the unsupported property mapper, not the parent's mapper.
	 */
	@Override
	public MapValuesToPage getMapValuesToProperty()
	{
		return unsupportedToProp;
	}
}
