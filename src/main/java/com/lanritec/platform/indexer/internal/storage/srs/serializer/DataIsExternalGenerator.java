/*
 * Produces the "is external" flag for a data instance by asking the class-info facade about the
 * page's pxObjClass. A page with a missing or empty class yields false without calling the facade.
 */
package com.lanritec.platform.indexer.internal.storage.srs.serializer;

import com.google.common.base.Strings;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.platform.indexer.engine.model.IndexableProperty;
import com.lanritec.platform.indexer.engine.serializer.PropertyValueGenerator;
import com.lanritec.platform.indexer.infrastructure.facade.ClassInfoFacade;

import javax.inject.Inject;

public class DataIsExternalGenerator
implements PropertyValueGenerator {
    private static final String VERSION = ModuleVersion.register("$Id:$");
    private final ClassInfoFacade classInfoFacade;

    @Inject
    public DataIsExternalGenerator(ClassInfoFacade classInfoFacade) {
        this.classInfoFacade = classInfoFacade;
    }

    @Override
    public String getGeneratorName() {
        return "DataIsExternalGenerator";
    }

    @Override
    public Object generateValue(IndexableProperty property, ClipboardPage clipboardPage) {
        String appliesToClass = clipboardPage.getStringIfPresent("pxObjClass");
        if (Strings.isNullOrEmpty(appliesToClass)) {
            // Returns a Boolean rather than null, so every indexed data instance gets a definite
            // flag.
            return false;
        }
        return this.classInfoFacade.isExternal(appliesToClass);
    }
}
