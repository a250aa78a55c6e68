/*
 * Translates date and time fields by passing all page translation to the scalar parent. Class
 * names end in "-" plus the property page's pyStringType rather than a fixed suffix.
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

/*
 * This class contains the conversion handling for Data-DateTime/Time/etc. class instances and their Pega equivalents
 */
public class TimeFieldTranslator implements IPegaFieldTranslator {
	private static final String VERSION = ModuleVersion.register("$Id:$");
	private static final Map<String, String> controlToClassMap;
	
	private final ScalarFieldTranslator scalarTranslator;
	
	@Inject
	public TimeFieldTranslator(ScalarFieldTranslator scalarTranslator) {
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
		String suffix = "";
		ScalarFieldTranslator scalarFieldTranslator = (ScalarFieldTranslator)getParentTranslator();
		// The returned suffix is discarded; the call runs only so the container gets flagged. An
		// unmapped control is flagged as custom, while pxDateTime (any case) sets no flag.
		scalarFieldTranslator.getClassSuffix(getControlToClassMap(), suffix, container);
		// This replaces the empty default. For example, a pyStringType of "Date" gives the parent
		// extension + "-Date", which then goes through the Data-Fields override check.
		suffix = container.getPropertyPage().getString("pyStringType");
		
		return scalarFieldTranslator.getAlternativeClass(scalarFieldTranslator.objectClassExtension(container) + "-" + suffix, container);
	}

	@Override
	public String standardObjectClass(IPegaFieldContainer container) {
		String suffix = container.getPropertyPage().getString("pyStringType");
		
		return getParentTranslator().standardObjectClass(container) + "-" + suffix;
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
		// The "StandardConfig" value is never appended, because objectClassExtension ignores the
		// lookup result. Only whether pxDateTime matches has any effect.
		Map<String, String> ctc = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);  

		ctc.put("pxDateTime", "StandardConfig");		
		
		controlToClassMap = Collections.unmodifiableMap(ctc);
	}
}
