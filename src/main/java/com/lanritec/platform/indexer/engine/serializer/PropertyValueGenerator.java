package com.lanritec.platform.indexer.engine.serializer;

import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.platform.indexer.engine.model.IndexableProperty;

/**
 * Generate the property value of a selected pyIndexedValue key in a given clipboard page
 *
 */
public interface PropertyValueGenerator {
    /**
     * Constant version marker; implementations are identified by getGeneratorName, which becomes
     * the pyValue key.
     */
    String VERSION = "$Id:$";

    /**
     * @return the name of this property generator, used as pyValue property key
     */
    String getGeneratorName();

    /**
     * @param property the indexable property to lookup
     * @param clipboard the source clipboard used to generate the value
     * @return the generated value
     */
    Object generateValue( IndexableProperty property, ClipboardPage clipboard );
}
