/*
 * Turns one class page of the published model into a property bag, recursing through embedded page
 * properties. The constructor fetches the class's full-text exclusions once from the scan.
 * createRootPropertyBag starts at the class page's pxResults, and readProperty builds each
 * property, recording every page reference on the scan as it goes. Referenced non-embedded classes
 * take their keys from the scan's flat key definitions, so those must already be in the scan.
 */
package com.lanritec.platform.indexer.internal.engine.model.parser;

import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.platform.indexer.engine.model.IndexableProperty;
import com.lanritec.platform.indexer.engine.model.IndexablePropertyBag;
import com.lanritec.platform.indexer.engine.model.PlatformType;
import com.lanritec.platform.indexer.engine.model.ReferencedClass;

import java.util.List;

/**
 * Builds the property structure of one published class page (its property pages in pxResults)
 * with the references resolved: an embedded page property carries the structure of the properties
 * nested in it, a page property that refers to other instances carries the keys of the referenced
 * class (from the flat pass of the scan). Every page property is recorded on the scan, so classes
 * only ever embedded can be told apart. Properties the class excludes from full text search are
 * marked so.
 */
class ClassModelReferenceResolver {

    private final DataModelScan scan;
    private final ClipboardProperty classModel;
    private final List<String> ftsExcludedProperties;

    ClassModelReferenceResolver(DataModelScan scan, ClipboardProperty classModel) {
        this.scan = scan;
        this.classModel = classModel;
        // Read once per resolver and looked up by the class page's pyClassName.
        this.ftsExcludedProperties = scan.fetchFTSExcludedProperties(classModel.getProperty("pyClassName").getStringValue());
    }

    IndexablePropertyBag.Builder createRootPropertyBag() {
        return createPropertyBag(classModel.getPageValue().getProperty("pxResults"), true);
    }

    /**
     * A missing property list, or a property that is not a list, gives an empty bag instead of
     * failing.
     */
    private IndexablePropertyBag.Builder createPropertyBag(ClipboardProperty propertyList, boolean root) {
        IndexablePropertyBag.Builder bag = new IndexablePropertyBag.Builder();
        if (null != propertyList && propertyList.isList()) {
            for (ClipboardProperty propertyModel : (Iterable<ClipboardProperty>) propertyList) {
                bag.property(readProperty(propertyModel.getPageValue(), root));
            }
        }
        return bag;
    }

    private IndexableProperty readProperty(ClipboardPage propertyModel, boolean root) {
        String name = propertyModel.getString("pyPropertyName");
        PlatformType platformType = ParsingUtilities.readPlatformType(
                propertyModel.getString("pyPropertyType"), propertyModel.getString("pyPropertyMode"));

        // Exclusions apply only at the root. A listed name is not searchable there, while the same
        // name nested in an embedded page stays searchable. Boolean.parseBoolean gives false for a
        // missing value and for anything but "true" in any case.
        IndexableProperty.Builder property = IndexableProperty.create(name)
                .platformType(platformType)
                .fullTextSearchable(!(root && ftsExcludedProperties.contains(name)))
                .indexWholePhrase(Boolean.parseBoolean(propertyModel.getString("pyIndexWholePhrase")));

        if (propertyModel.containsKey("pyGeneratorName")) {
            property.generatorName(propertyModel.getString("pyGeneratorName"));
        }

        if (propertyModel.containsKey("pyPageClass")) {
            String pageClass = propertyModel.getString("pyPageClass");
            boolean embedded = Boolean.parseBoolean(propertyModel.getString("pyIsEmbedded"));
            // Recorded for embedded and referenced pages alike, before either branch runs.
            scan.markAsEmbed(new ClassReference(pageClass, embedded));
            // An embedded page takes this property page's own nested pxResults, read with root
            // false so that no exclusions apply.
            if (embedded) {
                property.referencedClass(ReferencedClass.embedded(pageClass))
                        .associatedBag(createPropertyBag(propertyModel.getProperty("pxResults"), false));
            } else {
                // A class with no flat key definition still gets an entity reference, with an
                // empty bag.
                IndexablePropertyBag.Builder keys = scan.findFlatKeyDefinition(pageClass);
                property.referencedClass(ReferencedClass.entity(pageClass))
                        .associatedBag(null != keys ? keys : new IndexablePropertyBag.Builder());
            }
        }
        return property.build();
    }
}
