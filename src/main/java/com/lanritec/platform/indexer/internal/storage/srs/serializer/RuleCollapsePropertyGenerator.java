/*
 * Builds a collapse key for a rule instance by joining its pxObjClass and pxInsName with "#". For
 * example, class "A" and name "B" give "A#B", so instances of different classes that share a name
 * get different keys.
 */
package com.lanritec.platform.indexer.internal.storage.srs.serializer;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.platform.indexer.engine.model.IndexableProperty;
import com.lanritec.platform.indexer.engine.serializer.PropertyValueGenerator;

public class RuleCollapsePropertyGenerator
implements PropertyValueGenerator {
    private static final String VERSION = ModuleVersion.register("$Id:$");
    private static final String SEPARATOR = "#";

    @Override
    public String getGeneratorName() {
        return "RuleCollapsePropertyGenerator";
    }

    @Override
    public Object generateValue(IndexableProperty property, ClipboardPage clipboardPage) {
        String instanceClass = clipboardPage.getString("pxObjClass");
        String instanceName = clipboardPage.getString("pxInsName");
        // If either value is null, string concatenation writes "null" into the key rather than
        // failing.
        return instanceClass + SEPARATOR + instanceName;
    }
}
