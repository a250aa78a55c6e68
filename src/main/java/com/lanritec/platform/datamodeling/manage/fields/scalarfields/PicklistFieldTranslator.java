/*
 * Translates picklist fields such as dropdowns, autocompletes and radio buttons. In both
 * directions it first runs the full scalar translation on the container and then applies its own
 * picklist value mapper, timing that step with start and end log entries. Class names are built by
 * appending "-Picklist" to the scalar parent's result, with the object class extension also going
 * through the parent's control lookup and override-class check.
 */
package com.lanritec.platform.datamodeling.manage.fields.scalarfields;

import com.google.inject.Inject;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.datamodeling.manage.fields.IPegaFieldContainer;
import com.lanritec.platform.datamodeling.manage.fields.IPegaFieldTranslator;
import com.lanritec.platform.datamodeling.manage.fields.PegaFieldContainer;
import com.lanritec.platform.datamodeling.manage.mapvalues.MapValuesToPage;
import com.lanritec.platform.datamodeling.manage.mapvalues.scalar.MapPicklistValuesToField;
import com.lanritec.platform.datamodeling.manage.mapvalues.scalar.MapPicklistValuesToProperty;

import java.time.Instant;
import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

/*
 * This class contains the conversion handling for picklist fields and their Pega equivalents
 */

public class PicklistFieldTranslator implements IPegaFieldTranslator {
	private static final String VERSION = ModuleVersion.register("$Id:$");
	private static final String DASH_PICKLIST = "-Picklist";
	public static final Map<String, String> controlToClassMap;
	
	/**
	 * picklistToField fills the field page when going toward a field; picklistToProp works in the
	 * opposite direction and is also handed out by getMapValuesToProperty.
	 */
	private final MapValuesToPage picklistToField;
    private final MapValuesToPage picklistToProp;
	private final ScalarFieldTranslator scalarTranslator;

	@Inject
	public PicklistFieldTranslator(MapPicklistValuesToField picklistToField, MapPicklistValuesToProperty picklistToProp
				, ScalarFieldTranslator scalarTranslator) {
		this.picklistToField = picklistToField;
        this.picklistToProp = picklistToProp;
		this.scalarTranslator = scalarTranslator;
	}
	
	@Override
	public void translateToFieldPage(IPegaFieldContainer container) {
		// The scalar chain runs first, so the picklist mapping sees a container the scalar mapper
		// has already filled.
		getParentTranslator().translateToFieldPage(container);

		// Going toward a field, the name comes from the property page; translateToProperty reads
		// it from the field page instead. The label is built the same way twice so the start and
		// end log lines match.
		final Instant start = PegaFieldContainer.logStartTime("Translate picklist values to field: " + container.getPropertyPage().getString("pyPropertyName"));

		picklistToField.processMap(container);

		PegaFieldContainer.calculateExecutionTime(start, "Translate picklist values to field: " + container.getPropertyPage().getString("pyPropertyName"));
	}

	@Override
	public void translateToProperty(IPegaFieldContainer container) {
		getParentTranslator().translateToProperty(container);

		final Instant start = PegaFieldContainer.logStartTime("Translate picklist values to property: " + container.getFieldPage().getString("pyPropertyName"));

		picklistToProp.processMap(container);

		PegaFieldContainer.calculateExecutionTime(start, "Translate picklist values to property: " + container.getFieldPage().getString("pyPropertyName"));
	}

	@Override
	public String objectClassExtension(IPegaFieldContainer container) {
		var prefix = getParentTranslator().objectClassExtension(container);
		ScalarFieldTranslator scalarFieldTranslator = (ScalarFieldTranslator)getParentTranslator();
		
		// For example, a control of "pxRadioButtons" is found in the map and the result is prefix
		// + "-Picklist" with no flag set. An unlisted control also yields "-Picklist", but the
		// container is flagged as custom.
		return scalarFieldTranslator.getClassPath(prefix, getControlToClassMap(), DASH_PICKLIST, container);
	}

	@Override
	public String standardObjectClass(IPegaFieldContainer container) {
		return getParentTranslator().standardObjectClass(container) + DASH_PICKLIST;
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
        return picklistToProp;
    }

    static {
		// All three controls map to the same suffix, and case is ignored, so "PXDROPDOWN" matches
		// too.
		Map<String, String> ctc = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);  

		ctc.put("pxDropdown", DASH_PICKLIST);
		
		ctc.put("pxAutoComplete", DASH_PICKLIST);	
		ctc.put("pxRadioButtons", DASH_PICKLIST);	

		controlToClassMap = Collections.unmodifiableMap(ctc);
	}
}
