/*
 * Translates attachment properties in both directions. Each translation first hands the container
 * to the injected page translator, which passes it on to the complex translator. It then runs an
 * attachment mapper on the same container and logs the time that step took. So the parent chain
 * always changes the container before the attachment mapping sees it. Class names are built the
 * same way: the parent chain's result gets "-Attachment" added to it.
 */
package com.lanritec.platform.datamodeling.manage.fields.complexfields.pagefields;

import com.google.inject.Inject;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.datamodeling.manage.fields.IPegaFieldContainer;
import com.lanritec.platform.datamodeling.manage.fields.IPegaFieldTranslator;
import com.lanritec.platform.datamodeling.manage.fields.PegaFieldContainer;
import com.lanritec.platform.datamodeling.manage.mapvalues.MapValuesToPage;
import com.lanritec.platform.datamodeling.manage.mapvalues.complex.page.MapAttachmentValuesToField;
import com.lanritec.platform.datamodeling.manage.mapvalues.complex.page.MapAttachmentValuesToProperty;

import java.time.Instant;

/**
 * Handles mapping of attachment properties between Pega properties and Field nodes.
 */
public class AttachmentFieldTranslator implements IPegaFieldTranslator {

	private static final String VERSION = ModuleVersion.register("$Id:$");
	/**
	 * Used only in the field direction. It works on the container after the parent chain has
	 * processed it.
	 */
	private final MapValuesToPage attachToField;
	/**
	 * Runs in the property direction and is also what getMapValuesToProperty hands out.
	 */
	private final MapValuesToPage attachToProp;
	/**
	 * Typed as the interface, so every call goes through getParentTranslator rather than through
	 * page-specific methods.
	 */
	private final IPegaFieldTranslator pageTranslator;
	
	/**
	 * Constructor
	 * @param attachToField - Class that converts embedded attachments to field nodes.
	 * @param attachToProp - Class that converts attachment nodes to Pega property objects.
	 * @param pageTranslator - Pega Page translator.
	 */
	@Inject
	public AttachmentFieldTranslator(MapAttachmentValuesToField attachToField, MapAttachmentValuesToProperty attachToProp, PageFieldTranslator pageTranslator) {
		this.attachToField = attachToField;
		this.attachToProp = attachToProp;
		this.pageTranslator = pageTranslator;
	}
	
	/* (non-Javadoc)
	 * @see com.lanritec.platform.datamodeling.manage.fields.IPegaFieldTranslator#translateToFieldPage(com.lanritec.platform.datamodeling.manage.fields.IPegaFieldContainer)
	 */
	@Override
	public void translateToFieldPage(IPegaFieldContainer container) {

		// Pass-through to parent's processing
		this.getParentTranslator().translateToFieldPage(container);
		
		// The timing label takes the name from the property page. In this direction that page is
		// what the container is built around.
		Instant start = PegaFieldContainer.logStartTime("Translate attachment values to field: " + container.getPropertyPage().getString("pyPropertyName"));
		this.attachToField.processMap(container);
		PegaFieldContainer.calculateExecutionTime(start, "Translate attachment values to field: " + container.getPropertyPage().getString("pyPropertyName"));

	}

	/* (non-Javadoc)
	 * @see com.lanritec.platform.datamodeling.manage.fields.IPegaFieldTranslator#translateToProperty(com.lanritec.platform.datamodeling.manage.fields.IPegaFieldContainer)
	 */
	@Override
	public void translateToProperty(IPegaFieldContainer container) {

		// Pass-through to Parent's processing
		this.getParentTranslator().translateToProperty(container);
		
		// In this direction the label name comes from the field page instead.
		Instant start = PegaFieldContainer.logStartTime("Translate attachment values to property: " + container.getFieldPage().getString("pyPropertyName"));
		this.attachToProp.processMap(container);
		PegaFieldContainer.calculateExecutionTime(start, "Translate attachment values to property: " + container.getFieldPage().getString("pyPropertyName"));

	}
	

	/* (non-Javadoc)
	 * @see com.lanritec.platform.datamodeling.manage.fields.IPegaFieldTranslator#objectClassExtension(com.lanritec.platform.datamodeling.manage.fields.IPegaFieldContainer)
	 */
	@Override
	public String objectClassExtension(IPegaFieldContainer container) {
		
		// The suffix follows the parent chain's suffixes. With the page translator adding "-Page"
		// after the complex translator's "-Complex", the result ends in
		// "-Complex-Page-Attachment".
		return this.getParentTranslator().objectClassExtension(container) + "-Attachment";
		
	}

	/* (non-Javadoc)
	 * @see com.lanritec.platform.datamodeling.manage.fields.IPegaFieldTranslator#standardObjectClass(com.lanritec.platform.datamodeling.manage.fields.IPegaFieldContainer)
	 */
	@Override
	public String standardObjectClass(IPegaFieldContainer container) {
		return this.getParentTranslator().standardObjectClass(container) + "-Attachment";
	}

	/**
	 * Gets the parent translator.
	 */
	@Override
	public IPegaFieldTranslator getParentTranslator() {
		return this.pageTranslator;
	}

	/**
	 * Gets the mapper that converts attachment values to property objects.
	 */
	@Override
	public MapValuesToPage getMapValuesToProperty() {
		// Unlike the page and location translators, which return null here, this returns a real
		// mapper.
		return this.attachToProp;
	}


}
