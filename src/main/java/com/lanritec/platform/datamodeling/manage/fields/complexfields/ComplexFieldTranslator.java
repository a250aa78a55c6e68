package com.lanritec.platform.datamodeling.manage.fields.complexfields;

import com.google.inject.Inject;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.datamodeling.manage.fields.IPegaFieldContainer;
import com.lanritec.platform.datamodeling.manage.fields.IPegaFieldTranslator;
import com.lanritec.platform.datamodeling.manage.fields.PegaFieldContainer;
import com.lanritec.platform.datamodeling.manage.fields.PegaFieldTranslator;
import com.lanritec.platform.datamodeling.manage.mapvalues.MapValuesToPage;
import com.lanritec.platform.datamodeling.manage.mapvalues.complex.MapComplexValuesToField;
import com.lanritec.platform.datamodeling.manage.mapvalues.complex.MapComplexValuesToProperty;

import java.time.Instant;

/**
 * Handles mapping of complex properties between Pega properties and Field nodes.
 */
public class ComplexFieldTranslator implements IPegaFieldTranslator {

	/**
	 * Registered once per class load; the value itself is never read here.
	 */
	private static final String VERSION = ModuleVersion.register("$Id:$");
	private final MapValuesToPage complexToField;
	private final MapValuesToPage complexToProp;
	private final IPegaFieldTranslator pegaFieldTranslator;
	
	/**
	 * Constructor
	 * @param complexToField - Class that handles mapping a complex Pega property to a Field node.
	 * @param complexToProp - Class that handles mapping a Complex Field node to a Pega property.
	 * @param pegaFieldTranslator - Class responsible for recursing the tree depending on scenario.
	 */
	@Inject
	public ComplexFieldTranslator(MapComplexValuesToField complexToField, MapComplexValuesToProperty complexToProp, PegaFieldTranslator pegaFieldTranslator) {
		this.complexToField = complexToField;
		this.complexToProp = complexToProp;
		this.pegaFieldTranslator = pegaFieldTranslator;
	}
	
	/* (non-Javadoc)
	 * @see com.lanritec.platform.datamodeling.manage.fields.IPegaFieldTranslator#translateToFieldPage(com.lanritec.platform.datamodeling.manage.fields.IPegaFieldContainer)
	 */
	@Override
	public void translateToFieldPage(IPegaFieldContainer container) {
		
		// The parent translator runs first, so the complex mapper works on a container the parent
		// has already filled in; reversing the order would let the parent overwrite the complex
		// values.
		this.getParentTranslator().translateToFieldPage(container);
		// The property name is read from the property page on the way to a field page; the same
		// text is used for start and end so the two log entries pair up.
		Instant start = PegaFieldContainer.logStartTime("Translate complex values to field: " + container.getPropertyPage().getString("pyPropertyName"));
		this.complexToField.processMap(container);
		PegaFieldContainer.calculateExecutionTime(start, "Translate complex values to field: " + container.getPropertyPage().getString("pyPropertyName"));
		
	}

	/* (non-Javadoc)
	 * @see com.lanritec.platform.datamodeling.manage.fields.IPegaFieldTranslator#translateToProperty(com.lanritec.platform.datamodeling.manage.fields.IPegaFieldContainer)
	 */
	@Override
	public void translateToProperty(IPegaFieldContainer container) {
		// Pass-through to parent's processing
		this.getParentTranslator().translateToProperty(container);
		
		Instant start = PegaFieldContainer.logStartTime("Translate complex values to property: " + container.getFieldPage().getString("pyPropertyName"));
		// Both the Field-to-property mapper and the getter below return this same instance, so
		// callers walking the chain get the mapper used here.
		this.complexToProp.processMap(container);
		PegaFieldContainer.calculateExecutionTime(start, "Translate complex values to property: " + container.getFieldPage().getString("pyPropertyName"));

	}
	

	/* (non-Javadoc)
	 * @see com.lanritec.platform.datamodeling.manage.fields.IPegaFieldTranslator#objectClassExtension(com.lanritec.platform.datamodeling.manage.fields.IPegaFieldContainer)
	 */
	@Override
	public String objectClassExtension(IPegaFieldContainer container) {
		
		// Each level appends its own suffix to the parent's, so a page field yields the parent's
		// extension plus "-Complex-Page".
		return this.getParentTranslator().objectClassExtension(container) + "-Complex";
		
	}

	/* (non-Javadoc)
	 * @see com.lanritec.platform.datamodeling.manage.fields.IPegaFieldTranslator#standardObjectClass(com.lanritec.platform.datamodeling.manage.fields.IPegaFieldContainer)
	 */
	@Override
	public String standardObjectClass(IPegaFieldContainer container) {
		// Kept in step with objectClassExtension: both add the same "-Complex" suffix to the
		// parent's result.
		return this.getParentTranslator().standardObjectClass(container) + "-Complex";
	}

	/**
	 * Gets the parent translator.
	 */
	@Override
	public IPegaFieldTranslator getParentTranslator() {
		// This is the only link up the chain; every translate and class-name call delegates here
		// before adding its own step.
		return this.pegaFieldTranslator;
	}

	/**
	 * Gets the Map that handles complex field to property mapping.
	 */
	@Override
	public MapValuesToPage getMapValuesToProperty() {
		// Returns the Field-to-property mapper only; the Field-direction mapper has no getter.
		return this.complexToProp;
	}


}
