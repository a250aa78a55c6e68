/*
 * Checks that the converter turns a page into index content for one entity. The index name comes
 * from the entity, the document ID from the page's pzInsKey string, and the JSON holds each
 * structure property the page returns. Scalars go through the storage's value converter, list
 * properties become a JSON array of their items in order, and page properties become nested
 * objects built from their associated bag. The value converter, unstructured data converter and
 * reference resolver are each looked up by storage service, so all three maps are keyed with the
 * service the entity's group uses.
 */
package com.lanritec.platform.indexer.internal.engine.serializer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.platform.indexer.engine.model.IndexableEntity;
import com.lanritec.platform.indexer.engine.model.IndexableGroup;
import com.lanritec.platform.indexer.engine.model.IndexableProperty;
import com.lanritec.platform.indexer.engine.model.IndexablePropertyBag;
import com.lanritec.platform.indexer.engine.model.PlatformType;
import com.lanritec.platform.indexer.engine.model.ReferencedClass;
import com.lanritec.platform.indexer.internal.engine.IndexerConstants;
import com.lanritec.platform.indexer.internal.engine.model.reference.NestedReferenceResolver;
import com.lanritec.platform.indexer.internal.infrastructure.facade.PRThreadFacade;
import com.lanritec.platform.search.dispatcher.ExternalStorageService;
import com.lanritec.platform.search.dispatcher.ExternalStorageServiceImpl;
import com.lanritec.platform.search.indexer.IndexContent;

import java.util.Arrays;
import java.util.Collections;
import java.util.Optional;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.junit.Test;

/**
 * An instance's page indexed as the JSON document of its entity: its scalar, value list and
 * embedded page properties as the entity's structure names them, and the unstructured data the
 * storage adds.
 */
public class ClipboardPageToIndexContentConverterTest {

    private static final ExternalStorageService STORAGE = ExternalStorageServiceImpl.SEARCH_SERVICE;

    @Test
    public void pageIsIndexedAsTheJsonOfItsEntity() {
        // The structure holds four properties: a default scalar, a string list, an embedded page
        // whose own bag holds Name, and Missing, which the page never returns, to show absent
        // properties are left out.
        IndexableEntity order = IndexableGroup.create("SALES-APP", "Sales")
                .entity(IndexableEntity.entity("Order", "Sales-Work-Order").structure(new IndexablePropertyBag.Builder()
                        .property(IndexableProperty.create("pyID").build())
                        .property(IndexableProperty.create("Tags").platformType(PlatformType.STRING_LIST).build())
                        .property(IndexableProperty.create("Customer").platformType(PlatformType.PAGE)
                                .referencedClass(ReferencedClass.embedded("Data-Customer"))
                                .associatedBag(new IndexablePropertyBag.Builder()
                                        .property(IndexableProperty.create("Name").build()))
                                .build())
                        .property(IndexableProperty.create("Missing").build())))
                .storageService(STORAGE).build()
                .fetchExistingEntityByName("Order");

        // The embedded customer page answers only Name; the property wrapping it reports isPage so
        // the converter descends into the page value.
        ClipboardPage customer = mock(ClipboardPage.class);
        ClipboardProperty name = scalar("Ada");
        when(customer.getIfPresent("Name")).thenReturn(name);
        ClipboardProperty customerProperty = mock(ClipboardProperty.class);
        when(customerProperty.isPage()).thenReturn(true);
        when(customerProperty.getPageValue()).thenReturn(customer);
        // The list property reports isList and iterates over two scalars, which must come out in
        // the same order.
        ClipboardProperty tags = mock(ClipboardProperty.class);
        when(tags.isList()).thenReturn(true);
        ClipboardProperty urgent = scalar("urgent");
        ClipboardProperty large = scalar("large");
        when(tags.iterator()).thenReturn(Arrays.asList(urgent, large).iterator());

        ClipboardPage page = mock(ClipboardPage.class);
        ClipboardProperty id = scalar("O-17");
        when(page.getIfPresent("pyID")).thenReturn(id);
        when(page.getIfPresent("Tags")).thenReturn(tags);
        when(page.getIfPresent("Customer")).thenReturn(customerProperty);
        // The document ID is read with getString on pzInsKey, not through getIfPresent like the
        // structure properties.
        when(page.getString("pzInsKey")).thenReturn("SALES-WORK-ORDER O-17");

        JSONObject unstructured = new JSONObject();
        unstructured.put("1", "free text");
        // Whatever page, entity and third argument it gets, this converter returns the same
        // object, which must appear under the unstructured data key.
        UnstructuredDataConverter unstructuredConverter = (p, e, c) -> Optional.of(unstructured);
        // Each scalar becomes its string value; the thread facade supplier hands out a bare mock
        // that this test never configures.
        ClipboardPropertyToValueConverter values = ClipboardPropertyToValueConverter
                .builder(ClipboardProperty::getStringValue, () -> mock(PRThreadFacade.class)).build();

        // The generator launcher gets no generators, and every map has exactly one entry under the
        // group's storage service, so each lookup by that service finds its entry.
        ClipboardPageToIndexContentConverter converter = new ClipboardPageToIndexContentConverter(
                new GeneratorLauncher(Collections.emptySet()),
                ImmutableMap.of(STORAGE, values),
                ImmutableMap.of(STORAGE, unstructuredConverter),
                ImmutableMap.of(STORAGE, NestedReferenceResolver.FACTORY));

        IndexContent content = converter.toIndexContent(page, order);

        assertEquals("Order", content.getIndexName());
        assertEquals("SALES-WORK-ORDER O-17", content.getDocId());
        JSONObject json = content.getContent();
        assertEquals("O-17", json.get("pyID"));
        assertEquals(Arrays.asList("urgent", "large"), json.get("Tags"));
        // The type is checked apart from the value, because JSONArray extends ArrayList and the
        // equality check above would also accept a plain list.
        assertEquals(JSONArray.class, json.get("Tags").getClass());
        assertEquals(Collections.singletonMap("Name", "Ada"), json.get("Customer"));
        // getIfPresent on an unstubbed mock returns null, which is how Missing is absent from the
        // page; no key may be written for it.
        assertFalse(json.containsKey("Missing"));
        assertEquals(unstructured, json.get(IndexerConstants.UNSTRUCTURED_DATA));
    }

    /**
     * Mocks a property whose only answer is its string value; isList and isPage keep Mockito's
     * false default, so it is handled as a scalar.
     */
    private static ClipboardProperty scalar(String value) {
        ClipboardProperty property = mock(ClipboardProperty.class);
        when(property.getStringValue()).thenReturn(value);
        return property;
    }
}
