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
 * Handles mapping of complex page group properties between Pega properties and Field nodes.
 */
public class PageGroupFieldTranslator implements IPegaFieldTranslator {

	private static final String VERSION = ModuleVersion.register("$Id:$");
	/**
	 * Shared by both class-name methods so they always add the same suffix.
	 */
	private static final String DASH_PAGEGROUP = "-PageGroup";
	private final MapValuesToPage listToField;
	private final MapValuesToPage listToProp;
	private final IPegaFieldTranslator complexTranslator;
	
	/**
	 * Constructor.
	 * @param listToField - Class that maps Pega PageGroup properties to Field nodes.
	 * @param listToProp - Class that maps PageGroup Field nodes to PageGroup properties.
	 * @param complexTranslator - Class responsible for recursing the tree depending on scenario.
	 */
	@Inject
	public PageGroupFieldTranslator(MapListValuesToField listToField, MapListValuesToProperty listToProp, ComplexFieldTranslator complexTranslator) {
		// The mapper types are the list mappers, so page groups and lists share mapping logic.
		this.listToField = listToField;
		this.listToProp = listToProp;
		this.complexTranslator = complexTranslator;
	}
	
	/* (non-Javadoc)
	 * @see com.lanritec.platform.datamodeling.manage.fields.IPegaFieldTranslator#translateToFieldPage(com.lanritec.platform.datamodeling.manage.fields.IPegaFieldContainer)
	 */
	@Override
	public void translateToFieldPage(IPegaFieldContainer container) {

		// Pass-through to Parent's processing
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

		// Pass-through to Parent's processing
		this.getParentTranslator().translateToProperty(container);
		
		// The same log text as the list translator appears here, so log lines alone do not tell
		// list and page-group runs apart.
		Instant start = PegaFieldContainer.logStartTime("Translate list values to property: " + container.getFieldPage().getString("pyPropertyName"));
		this.listToProp.processMap(container);
		PegaFieldContainer.calculateExecutionTime(start, "Translate list values to property: " + container.getFieldPage().getString("pyPropertyName"));
		
	}
	

	/* (non-Javadoc)
	 * @see com.lanritec.platform.datamodeling.manage.fields.IPegaFieldTranslator#objectClassExtension(com.lanritec.platform.datamodeling.manage.fields.IPegaFieldContainer)
	 */
	@Override
	public String objectClassExtension(IPegaFieldContainer container) {
		
		// Stacks on the complex level, giving the parent's extension plus "-Complex-PageGroup".
		return this.getParentTranslator().objectClassExtension(container) + DASH_PAGEGROUP;
		
	}

	/* (non-Javadoc)
	 * @see com.lanritec.platform.datamodeling.manage.fields.IPegaFieldTranslator#standardObjectClass(com.lanritec.platform.datamodeling.manage.fields.IPegaFieldContainer)
	 */
	@Override
	public String standardObjectClass(IPegaFieldContainer container) {
		return this.getParentTranslator().standardObjectClass(container) + DASH_PAGEGROUP;
	}

	/**
	 * Gets the parent translator.
	 */
	@Override
	public IPegaFieldTranslator getParentTranslator() {
		// The parent is the complex translator, bypassing the page level.
		return this.complexTranslator;
	}

	/**
	 * Gets the Map used to convert field nodes to page group properties.
	 */
	@Override
	public MapValuesToPage getMapValuesToProperty() {
		return this.listToProp;
	}


}
