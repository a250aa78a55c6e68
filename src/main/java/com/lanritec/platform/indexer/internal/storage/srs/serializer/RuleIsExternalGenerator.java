/*
 * Supplies the "is external" flag for rule instances, always returning false whatever the page
 * contains.
 */
package com.lanritec.platform.indexer.internal.storage.srs.serializer;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.platform.indexer.engine.model.IndexableProperty;
import com.lanritec.platform.indexer.engine.serializer.PropertyValueGenerator;

public class RuleIsExternalGenerator
implements PropertyValueGenerator {
    private static final String VERSION = ModuleVersion.register("$Id:$");

    @Override
    public String getGeneratorName() {
        return "RuleIsExternalGenerator";
    }

    @Override
    public Object generateValue(IndexableProperty property, ClipboardPage clipboardPage) {
        // Returns Boolean false rather than null, so rule instances always carry a definite flag.
        return false;
    }
}
