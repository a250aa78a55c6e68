package com.lanritec.platform.datamodeling.manage.fields.complexfields.pagefields;

import com.google.inject.Inject;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.datamodeling.manage.fields.IPegaFieldContainer;
import com.lanritec.platform.datamodeling.manage.fields.IPegaFieldTranslator;
import com.lanritec.platform.datamodeling.manage.fields.complexfields.ComplexFieldTranslator;
import com.lanritec.platform.datamodeling.manage.mapvalues.MapValuesToPage;

/**
 * Handles mapping of complex page properties between Pega properties and Field nodes.
 */
public class PageFieldTranslator implements IPegaFieldTranslator {

	private static final String VERSION = ModuleVersion.register("$Id:$");
	private final IPegaFieldTranslator complexTranslator;
	
	/**
	 * Constructor.
	 * @param complexTranslator - Pega Complex Translator.
	 */
	@Inject
	public PageFieldTranslator(ComplexFieldTranslator complexTranslator) {
		this.complexTranslator = complexTranslator;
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

		// pass-through parent's processing
		this.getParentTranslator().translateToFieldPage(container);

	}

	/* (non-Javadoc)
	 * @see com.lanritec.platform.datamodeling.manage.fields.IPegaFieldTranslator#translateToProperty(com.lanritec.platform.datamodeling.manage.fields.IPegaFieldContainer)
	 */
	@Override
	public void translateToProperty(IPegaFieldContainer container) {

		// pass-through parent's processing
		this.getParentTranslator().translateToProperty(container);

	}

	/* (non-Javadoc)
	 * @see com.lanritec.platform.datamodeling.manage.fields.IPegaFieldTranslator#objectClassExtension(com.lanritec.platform.datamodeling.manage.fields.IPegaFieldContainer)
	 */
	@Override
	public String objectClassExtension(IPegaFieldContainer container) {
		
		// This level adds "-Page" after the complex level's "-Complex" suffix; attachment and
		// location translators stack their own suffixes on top of it.
		return this.getParentTranslator().objectClassExtension(container) + "-Page";
		
	}

	/* (non-Javadoc)
	 * @see com.lanritec.platform.datamodeling.manage.fields.IPegaFieldTranslator#standardObjectClass(com.lanritec.platform.datamodeling.manage.fields.IPegaFieldContainer)
	 */
	@Override
	public String standardObjectClass(IPegaFieldContainer container) {
		return this.getParentTranslator().standardObjectClass(container) + "-Page";
	}

	/**
	 * Gets the parent translator.
	 */
	@Override
	public IPegaFieldTranslator getParentTranslator() {
		// The page translator is itself the parent of the attachment and location translators.
		return this.complexTranslator;
	}

	/**
	 * Page fields have no mapper of their own.
	 */
	@Override
	public MapValuesToPage getMapValuesToProperty() {
		// there is no need to map as Page has nothing to do
		return null;
	}


}
