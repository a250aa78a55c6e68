/*
 * Produces the class-group value for an indexed instance. It uses the pyClassGroup already on the
 * page, falls back to asking the class-info facade for the group of the page's pxObjClass, and
 * yields null when the page has no class.
 */
package com.lanritec.platform.indexer.internal.storage.srs.serializer;

import com.google.common.base.Strings;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.platform.indexer.engine.model.IndexableProperty;
import com.lanritec.platform.indexer.engine.serializer.PropertyValueGenerator;
import com.lanritec.platform.indexer.infrastructure.facade.ClassInfoFacade;

import javax.inject.Inject;

public class ClassGroupGenerator
implements PropertyValueGenerator {
    private static final String VERSION = ModuleVersion.register("$Id:$");
    private final ClassInfoFacade classInfoFacade;

    @Inject
    public ClassGroupGenerator(ClassInfoFacade classInfoFacade) {
        this.classInfoFacade = classInfoFacade;
    }

    @Override
    public String getGeneratorName() {
        return "ClassGroupGenerator";
    }

    @Override
    public Object generateValue(IndexableProperty property, ClipboardPage clipboardPage) {
        String appliesToClass = clipboardPage.getStringIfPresent("pxObjClass");
        // Without a class there is nothing to look the group up by, so no value is produced.
        if (Strings.isNullOrEmpty(appliesToClass)) {
            return null;
        }
        String classGroup = clipboardPage.getStringIfPresent("pyClassGroup");
        // The facade is consulted only when the page lacks its own class group, so a value stored
        // on the page always wins.
        if (Strings.isNullOrEmpty(classGroup)) {
            classGroup = this.classInfoFacade.fetchClassGroup(appliesToClass);
        }
        return classGroup;
    }
}
