/*
 * Forms the scalar layer between PegaFieldTranslator and the typed translators (Boolean, Picklist,
 * Time). Each translate method runs the parent's translation first and then applies its own scalar
 * value mapper with timing logs. Class names are the parent's plus "-Scalar". Subclass-like
 * translators call getClassPath, or getClassSuffix and then getAlternativeClass, to append a
 * control-specific suffix. getClassSuffix records on the container whether the field is custom or
 * uses an override class, and getAlternativeClass reads that flag, so the suffix must be resolved
 * first.
 */
package com.lanritec.platform.datamodeling.manage.fields.scalarfields;

import com.google.inject.Inject;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.platform.datamodeling.manage.fields.IPegaFieldContainer;
import com.lanritec.platform.datamodeling.manage.fields.IPegaFieldTranslator;
import com.lanritec.platform.datamodeling.manage.fields.PegaFieldContainer;
import com.lanritec.platform.datamodeling.manage.fields.PegaFieldTranslator;
import com.lanritec.platform.datamodeling.manage.mapvalues.MapValuesToPage;
import com.lanritec.platform.datamodeling.manage.mapvalues.scalar.MapScalarValuesToField;
import com.lanritec.platform.datamodeling.manage.mapvalues.scalar.MapScalarValuesToProperty;

import java.time.Instant;
import java.util.Map;

/**
 * This class handles the conversion of Data-Scalar classes into their equivalent Pega format.
 */

public class ScalarFieldTranslator implements IPegaFieldTranslator {
	private static final String VERSION = ModuleVersion.register("$Id:$");
	private static final String DASH_SCALAR = "-Scalar";
	
	private final MapValuesToPage scalarToField;
	private final MapValuesToPage scalarToProp;
	/**
	 * Injected as the concrete PegaFieldTranslator; it is returned by getParentTranslator and
	 * heads every delegation chain here.
	 */
	private final IPegaFieldTranslator fieldTranslator;

	@Inject
	public ScalarFieldTranslator(MapScalarValuesToField scalarToField, MapScalarValuesToProperty scalarToProp, PegaFieldTranslator fieldTranslator) {
		this.scalarToField = scalarToField;
		this.scalarToProp = scalarToProp;
		this.fieldTranslator = fieldTranslator;
	}
	
	@Override
	public void translateToFieldPage(IPegaFieldContainer container) {
		// The parent translation must come before the scalar mapper so the base field values are
		// in place when the scalar values are added.
		getParentTranslator().translateToFieldPage(container);

		final Instant start = PegaFieldContainer.logStartTime("Translate scalar values to field: " + container.getPropertyPage().getString("pyPropertyName"));

		scalarToField.processMap(container);

		PegaFieldContainer.calculateExecutionTime(start, "Translate scalar values to field: " + container.getPropertyPage().getString("pyPropertyName"));
	}

	@Override
	public void translateToProperty(IPegaFieldContainer container) {
		getParentTranslator().translateToProperty(container);
		final Instant start = PegaFieldContainer.logStartTime("Translate scalar values to property: " + container.getFieldPage().getString("pyPropertyName"));

		scalarToProp.processMap(container);

		PegaFieldContainer.calculateExecutionTime(start, "Translate scalar values to property: " + container.getFieldPage().getString("pyPropertyName"));
	}

	@Override
	public String objectClassExtension(IPegaFieldContainer container) {
		return getParentTranslator().objectClassExtension(container) + DASH_SCALAR;
	}

	@Override
	public String standardObjectClass(IPegaFieldContainer container) {
		return getParentTranslator().standardObjectClass(container) + DASH_SCALAR;
	}

	@Override
	public IPegaFieldTranslator getParentTranslator() {
		return fieldTranslator;
	}

	@Override
	public MapValuesToPage getMapValuesToProperty() {
		return scalarToProp;
	}
	
	// If the primary control value was not mapped, use this function to check for backup candidates 
	// in additional controls elements
	String checkAlternateControlOptions(PublicAPI tools, String control) {
		return "";
	}

	public String getClassSuffix(Map<String, String> controlToClassMap, String defaultSuffix, IPegaFieldContainer container) {
		String control = container.getPropertyPage().getString("pyStreamName");
		// A null control skips the lookup, keeping a null key away from maps ordered by
		// String.CASE_INSENSITIVE_ORDER, which could throw on it.
		String classSuffixPath = control == null ? null : controlToClassMap.get(control);
		
		if (classSuffixPath != null)	// Mapping found
			return classSuffixPath;

		// With checkAlternateControlOptions as shown returning "", this is always blank, so an
		// unmapped or null control takes the custom branch.
		String alternateSuffixPath = checkAlternateControlOptions(container.getTools(), control);
		
		// Only one flag is set per call: custom when the default suffix is used, override when an
		// alternate is found. A mapped control sets neither.
		if (StringUtils.isBlank(alternateSuffixPath)) {
			container.flagFieldAsCustom();
			return defaultSuffix;
		}
		else {
			// Special handling for groups with existing data classes for the given control type
			container.flagFieldAsOverrideClass();	
			return alternateSuffixPath;
		}
	}
	
	String getAlternativeClass(String className, IPegaFieldContainer container) {
		if (container.isFieldForOverrideClass()) {
			// Only the first "Pega-Fields" is replaced. For example, "X-Pega-Fields-Y" becomes
			// "X-Data-Fields-Y". The new name is used only if the dictionary knows that class;
			// otherwise the original is kept.
			String newClass = className.replaceFirst("Pega-Fields", "Data-Fields");
			if (container.getTools().getDictionary().getClassInfo(newClass) != null)
				return newClass;
		}
		
		return className;
	}

	public String getClassPath(String prefix, Map<String, String> controlToClassMap, String suffix, IPegaFieldContainer container) {
		// The suffix is resolved before getAlternativeClass because that call sets the override
		// flag the check depends on.
		String classPath = prefix + getClassSuffix(controlToClassMap, suffix, container);
		
		return getAlternativeClass(classPath, container);
	}
}
