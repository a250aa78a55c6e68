package com.lanritec.platform.datamodeling.manage.fields.complexfields.listfields;

import com.google.inject.Inject;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.datamodeling.manage.fields.IPegaFieldContainer;
import com.lanritec.platform.datamodeling.manage.fields.IPegaFieldTranslator;
import com.lanritec.platform.datamodeling.manage.fields.PegaFieldContainer;
import com.lanritec.platform.datamodeling.manage.fields.complexfields.ComplexFieldTranslator;
import com.lanritec.platform.datamodeling.manage.mapvalues.MapValuesToPage;
import com.lanritec.platform.datamodeling.manage.mapvalues.complex.list.MapListValuesToField;
import com.lanritec.platform.datamodeling.manage.mapvalues.complex.list.MapListValuesToProperty;

import java.time.Instant;

/**
 * Handles mapping of complex list properties between Pega properties and Field nodes.
 */
public class ListFieldTranslator implements IPegaFieldTranslator {

	private static final String VERSION = ModuleVersion.register("$Id:$");
	/**
	 * Shared by both class-name methods so the two suffixes cannot drift apart.
	 */
	private static final String DASH_LIST = "-List";
	private final MapValuesToPage listToField;
	private final MapValuesToPage listToProp;
	private final IPegaFieldTranslator complexTranslator;
	
	/**
	 * Constructor.
	 * @param listToField - Class that maps Page list properties to Field nodes.
	 * @param listToProp - Class that maps List Field nodes to property objects.
	 * @param complexTranslator - Class responsible for recursing the tree depending on scenario.
	 */
	@Inject
	public ListFieldTranslator(MapListValuesToField listToField, MapListValuesToProperty listToProp, ComplexFieldTranslator complexTranslator) {
		this.listToField = listToField;
		this.listToProp = listToProp;
		this.complexTranslator = complexTranslator;
	}
	
	/* (non-Javadoc)
	 * @see com.lanritec.platform.datamodeling.manage.fields.IPegaFieldTranslator#translateToFieldPage(com.lanritec.platform.datamodeling.manage.fields.IPegaFieldContainer)
	 */
	@Override
	public void translateToFieldPage(IPegaFieldContainer container) {

		// Pass-through to parent's processing
		this.getParentTranslator().translateToFieldPage(container);
		
		Instant start = PegaFieldContainer.logStartTime("Translate list values to field: " + container.getPropertyPage().getString("pyPropertyName"));
		this.listToField.processMap(container);
		PegaFieldContainer.calculateExecutionTime(start, "Translate list values to field: " + container.getPropertyPage().getString("pyPropertyName"));

	}

	/* (non-Javadoc)
	 * @see com.lanritec.platform.datamodeling.manage.fields.IPegaFieldTranslator#translateToProperty(com.lanritec.platform.datamodeling.manage.fields.IPegaFieldContainer)
	 */
	@Override
	public void translateToProperty(IPegaFieldContainer container) {

		// Pass-through to parent's processing
		this.getParentTranslator().translateToProperty(container);
		
		// In this direction the name is taken from the field page, since that is the source being
		// mapped.
		Instant start = PegaFieldContainer.logStartTime("Translate list values to property: " + container.getFieldPage().getString("pyPropertyName"));
		this.listToProp.processMap(container);
		PegaFieldContainer.calculateExecutionTime(start, "Translate list values to property: " + container.getFieldPage().getString("pyPropertyName"));
		
	}
	

	/* (non-Javadoc)
	 * @see com.lanritec.platform.datamodeling.manage.fields.IPegaFieldTranslator#objectClassExtension(com.lanritec.platform.datamodeling.manage.fields.IPegaFieldContainer)
	 */
	@Override
	public String objectClassExtension(IPegaFieldContainer container) {
		// The suffix stacks on the complex level, giving the parent's extension plus
		// "-Complex-List".
		return this.getParentTranslator().objectClassExtension(container) + DASH_LIST;
	}

	/* (non-Javadoc)
	 * @see com.lanritec.platform.datamodeling.manage.fields.IPegaFieldTranslator#standardObjectClass(com.lanritec.platform.datamodeling.manage.fields.IPegaFieldContainer)
	 */
	@Override
	public String standardObjectClass(IPegaFieldContainer container) {
		return this.getParentTranslator().standardObjectClass(container) + DASH_LIST;
	}

	/**
	 * Gets the parent translator.
	 */
	@Override
	public IPegaFieldTranslator getParentTranslator() {
		// The parent is the complex translator directly, not the page translator, so list fields
		// carry no "-Page" suffix.
		return this.complexTranslator;
	}

	/**
	 * Gets the Map that converts list field nodes to property objects.
	 */
	@Override
	public MapValuesToPage getMapValuesToProperty() {
		// Callers that need the list mapping back to a property use this instance.
		return this.listToProp;
	}


}
