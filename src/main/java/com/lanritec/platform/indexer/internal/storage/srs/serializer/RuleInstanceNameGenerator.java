/*
 * Derives a rule's display name from pyRuleName by removing a leading applies-to class name
 * followed by a space. The prefix is not removed for instances of class Rule-Obj-Class.
 */
package com.lanritec.platform.indexer.internal.storage.srs.serializer;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.platform.indexer.engine.model.IndexableProperty;
import com.lanritec.platform.indexer.engine.serializer.PropertyValueGenerator;

public class RuleInstanceNameGenerator
implements PropertyValueGenerator {
    private static final String VERSION = ModuleVersion.register("$Id:$");

    @Override
    public String getGeneratorName() {
        return "RuleInstanceNameGenerator";
    }

    @Override
    public Object generateValue(IndexableProperty property, ClipboardPage clipboardPage) {
        String name = clipboardPage.getString("pyRuleName");
        String instanceClass = clipboardPage.getString("pxObjClass");
        String appliesToClass = clipboardPage.getStringIfPresent("pyClassName");
        String itemClass = "";
        // For Rule-Obj-Class, or when pyClassName is absent, itemClass stays empty, so only a name
        // that starts with a space is affected below.
        if (null != appliesToClass && !instanceClass.equals("Rule-Obj-Class")) {
            itemClass = appliesToClass;
        }
        if (name.startsWith(itemClass + " ")) {
            // Example: pyClassName "Work-A" and name "Work-A Review" give "Review"; with an empty
            // itemClass this only trims the name.
            name = name.substring(itemClass.length()).trim();
        }
        return name;
    }
}
