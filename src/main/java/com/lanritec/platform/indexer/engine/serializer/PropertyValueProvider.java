package com.lanritec.platform.indexer.engine.serializer;

import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;

/**
 * Provides the pyValue of a given index property
 */
public interface PropertyValueProvider {
    /**
     * Version marker only. valueOf returns the source from which an indexed property's pyValue is
     * derived.
     */
    String VERSION = "$Id:$";

    /**
     * Provides the source value of an index property
     * @param indexedProperty - index property to lookup
     * @return the pyIndexvalue source
     */
    Object valueOf( ClipboardProperty indexedProperty );
}
