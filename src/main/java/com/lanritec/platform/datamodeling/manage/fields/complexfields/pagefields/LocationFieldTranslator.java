package com.lanritec.platform.datamodeling.manage.fields.complexfields.pagefields;

import com.google.inject.Inject;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.datamodeling.manage.fields.IPegaFieldContainer;
import com.lanritec.platform.datamodeling.manage.fields.IPegaFieldTranslator;
import com.lanritec.platform.datamodeling.manage.mapvalues.MapValuesToPage;

/**
 * Handles mapping of location properties between Pega properties and Field nodes.
 */
public class LocationFieldTranslator implements IPegaFieldTranslator {

	private static final String VERSION = ModuleVersion.register("$Id:$");
	private final IPegaFieldTranslator pageTranslator;

	/**
	 * Constructor
	 * @param pageTranslator - Pega Page translator.
	 */
	@Inject
	public LocationFieldTranslator(PageFieldTranslator pageTranslator) {
		this.pageTranslator = pageTranslator;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.lanritec.platform.datamodeling.manage.fields.IPegaFieldTranslator#
	 * translateToFieldPage(com.lanritec.platform.datamodeling.manage.fields.
	 * IPegaFieldContainer)
	 */
	@Override
	public void translateToFieldPage(IPegaFieldContainer container) {

		// Pass-through to parent's processing
		this.getParentTranslator().translateToFieldPage(container);

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.lanritec.platform.datamodeling.manage.fields.IPegaFieldTranslator#
	 * translateToProperty(com.lanritec.platform.datamodeling.manage.fields.
	 * IPegaFieldContainer)
	 */
	@Override
	public void translateToProperty(IPegaFieldContainer container) {

		// Pass-through to Parent's processing
		this.getParentTranslator().translateToProperty(container);

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.lanritec.platform.datamodeling.manage.fields.IPegaFieldTranslator#
	 * objectClassExtension(com.lanritec.platform.datamodeling.manage.fields.
	 * IPegaFieldContainer)
	 */
	@Override
	public String objectClassExtension(IPegaFieldContainer container) {

		// The result is the parent's extension plus "-Complex-Page-Location".
		return this.getParentTranslator().objectClassExtension(container) + "-Location";

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.lanritec.platform.datamodeling.manage.fields.IPegaFieldTranslator#
	 * standardObjectClass(com.lanritec.platform.datamodeling.manage.fields.
	 * IPegaFieldContainer)
	 */
	@Override
	public String standardObjectClass(IPegaFieldContainer container) {
		return this.getParentTranslator().standardObjectClass(container) + "-Location";
	}

	/**
	 * Gets the parent translator.
	 */
	@Override
	public IPegaFieldTranslator getParentTranslator() {
		// The parent is the page translator, so calls go through the page level before reaching
		// the complex level.
		return this.pageTranslator;
	}

	/**
	 * Location fields have no mapper of their own.
	 * 
	 * @return null
	 */
	@Override
	public MapValuesToPage getMapValuesToProperty() {
		// there is no need to map as Location has nothing to do
		return null;
	}

}
