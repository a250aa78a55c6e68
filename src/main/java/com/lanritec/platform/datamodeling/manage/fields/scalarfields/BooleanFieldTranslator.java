/*
 * Translates checkbox-style boolean fields by handing all page translation to the injected
 * ScalarFieldTranslator and only extending class names. The standard class always gets "-Boolean"
 * appended to the scalar result. The object class extension goes through the parent's
 * getClassPath, which may also flag the container and swap in a Data-Fields class.
 */
package com.lanritec.platform.datamodeling.manage.fields.scalarfields;

import com.google.inject.Inject;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.datamodeling.manage.fields.IPegaFieldContainer;
import com.lanritec.platform.datamodeling.manage.fields.IPegaFieldTranslator;
import com.lanritec.platform.datamodeling.manage.mapvalues.MapValuesToPage;

import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

public class BooleanFieldTranslator implements IPegaFieldTranslator {
	private static final String VERSION = ModuleVersion.register("$Id:$");
	private static final String DASH_BOOLEAN = "-Boolean";
	/**
	 * Keyed by control name (pyStreamName) in case-insensitive order. Its one entry maps
	 * pxCheckbox to the same "-Boolean" used as the default, so the lookup only decides whether
	 * the field is flagged as custom.
	 */
	private static final Map<String, String> controlToClassMap;
	
	private final ScalarFieldTranslator scalarTranslator;
	
	@Inject
	public BooleanFieldTranslator(ScalarFieldTranslator scalarTranslator) {
		this.scalarTranslator = scalarTranslator;
	}

	@Override
	public void translateToFieldPage(IPegaFieldContainer container) {
		getParentTranslator().translateToFieldPage(container);
	}
	
	@Override
	public void translateToProperty(IPegaFieldContainer container) {
		getParentTranslator().translateToProperty(container);
	}

	@Override
	public String objectClassExtension(IPegaFieldContainer container) {
		var prefix = getParentTranslator().objectClassExtension(container);
		
		// The cast holds because the parent is always the injected ScalarFieldTranslator. For
		// example, a parent extension ending in "-Scalar" becomes "...-Scalar-Boolean" whether the
		// control is mapped or not.
		return ((ScalarFieldTranslator)getParentTranslator()).getClassPath(prefix, getControlToClassMap(), DASH_BOOLEAN, container);
	}

	@Override
	public String standardObjectClass(IPegaFieldContainer container) {
		return getParentTranslator().standardObjectClass(container) + DASH_BOOLEAN;
	}

	@Override
	public IPegaFieldTranslator getParentTranslator() {
		return scalarTranslator;
	}

	@Override
	public Map<String, String> getControlToClassMap() {
		return controlToClassMap;
	}

	@Override
	public MapValuesToPage getMapValuesToProperty() {
		return null;
	}	
	
	static {
		Map<String, String> ctc = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);  

		ctc.put("pxCheckbox", DASH_BOOLEAN);		
		
		controlToClassMap = Collections.unmodifiableMap(ctc);
	}
}
