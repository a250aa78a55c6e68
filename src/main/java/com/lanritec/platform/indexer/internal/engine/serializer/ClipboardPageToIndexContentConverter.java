package com.lanritec.platform.indexer.internal.engine.serializer;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.platform.indexer.engine.error.exception.IndexerException;
import com.lanritec.platform.indexer.engine.model.IndexableEntity;
import com.lanritec.platform.indexer.engine.model.IndexableGroup;
import com.lanritec.platform.indexer.engine.model.reference.ReferenceResolver;
import com.lanritec.platform.indexer.engine.model.reference.ReferenceResolverFactory;
import com.lanritec.platform.search.dispatcher.ExternalStorageService;
import com.lanritec.platform.search.indexer.IndexContent;

import java.util.Map;

import javax.inject.Inject;

import org.json.simple.JSONObject;

/**
 * Generates IndexContent from passed pages and additional information
 */
public class ClipboardPageToIndexContentConverter {
	private static final String VERSION = ModuleVersion.register("$Id:$");
	private final Map<ExternalStorageService, ClipboardPropertyToValueConverter> clipboardPropertyToValueConverters;
	final GeneratorLauncher generatorLauncher;
	final Map<ExternalStorageService, UnstructuredDataConverter> unstructuredDataConverter;
	private final Map<ExternalStorageService, ReferenceResolverFactory> selectorGenerator;

	@Inject
	public ClipboardPageToIndexContentConverter(
			GeneratorLauncher generatorLauncher,
			Map<ExternalStorageService, ClipboardPropertyToValueConverter> clipboardPropertyToValueConverters,
			Map<ExternalStorageService, UnstructuredDataConverter> unstructuredDataConverter,
			Map<ExternalStorageService, ReferenceResolverFactory> selectorGenerator) {
		this.clipboardPropertyToValueConverters = clipboardPropertyToValueConverters;
		this.generatorLauncher = generatorLauncher;
		this.unstructuredDataConverter = unstructuredDataConverter;
		this.selectorGenerator = selectorGenerator;
	}

	/**
	 * Create IndexContent from passed clipboard page
	 *
	 * @param clipboardPage
	 * @param entity
	 * @return IndexContent
	 */
	public IndexContent toIndexContent(ClipboardPage clipboardPage, IndexableEntity entity) {
		// Both lookups are by the entity's storage type, and a missing converter or resolver
		// throws before any JSON is built.
		final ClipboardPropertyToValueConverter converter = getConverter(entity.getExternalStorageType());
		final ReferenceResolver selector = createSelector(entity.getExternalStorageType(), entity.getIndexableGroup());
		final JsonConverter jsonConverter = new JsonConverter(this, selector, converter);
		final JSONObject json = jsonConverter.toJson(clipboardPage, entity);
		// The document id is the page's pzInsKey, and the type comes from the entity name.
		final IndexContent indexContent = new IndexContent(json, entity.getEntityName(),
				clipboardPage.getString("pzInsKey"));
		indexContent.setGroupName(entity.getGroupName());

		return indexContent;
	}
	
	/**
	 * Gets the converter from a storage type and checks the availability of an instance.
	 *
	 * @param externalStorageType The type of storage
	 * @return An instance of {@link ClipboardPropertyToValueConverter}
	 */
	private ClipboardPropertyToValueConverter getConverter(ExternalStorageService externalStorageType) {
		ClipboardPropertyToValueConverter converter = clipboardPropertyToValueConverters.get(externalStorageType);
		if (null == converter) {
			throw new IndexerException(String.format("ClipboardPropertyToValueConverter not provided for external storage with prefix: %s", externalStorageType.getPrefix()));
		}

		return converter;
	}

	/**
	 * Creates an instance of {@link ReferenceResolver} from a storage type and an {@link IndexableGroup} instance.
	 *
	 * @param indexableGroup	The indexable group.
	 * @param externalStorageType		The external storage type
	 * @return An instance of {@link ReferenceResolver}
	 */
	private ReferenceResolver createSelector(ExternalStorageService externalStorageType, IndexableGroup indexableGroup) {
		final ReferenceResolverFactory selectorFactory = selectorGenerator.get(externalStorageType);
		// Both a missing factory and a factory that returns null fall through to the same
		// IllegalStateException.
		if (null != selectorFactory) {
			ReferenceResolver selector = selectorFactory.create(indexableGroup);
			if (null != selector) {
				return selector;
			}
		}
		throw new IllegalStateException(String.format("Internal error: %s cannot be created for external storage with prefix: %s",
				ReferenceResolver.class.getSimpleName(), externalStorageType.getPrefix()));
	}
}
