/*
 * Derives a class's label, its metadata type and whether it counts as abstract from its
 * definition.
 */
package com.lanritec.platform.indexer.internal.publication.flow.transformation.behavior;

import com.lanritec.belvarex.data.external.dictionary.EngineClassDefinition;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.database.ClassDefinition;

public class ClassInfoBehavior {

    private static final String VERSION = ModuleVersion.register("$Id: $");

    public String selectLabel(ClassDefinition classDefinition) {
        // Only engine definitions supply a label; any other definition falls back to its name.
        if (classDefinition instanceof EngineClassDefinition.I) {
            return ((EngineClassDefinition.I) classDefinition).getLabel();
        }
        return classDefinition.getName();
    }

    public String selectMetadataType(EngineClassDefinition.I classDefinition) {
        // The checks run in order, so a work class whose name starts with Embed- is still a
        // CaseClass.
        if (classDefinition.isWork()) {
            return  "CaseClass";
        } else if (classDefinition.isRule()) {
            return "RuleClass";
        } else if (classDefinition.getName().startsWith("Embed-")) {
            return "EmbedClass";
        } else {
            return  "DataClass";
        }
    }

    public boolean determineAbstract(ClassDefinition classDefinition) {
        // A concrete class with no key properties still counts as abstract.
        return !classDefinition.isConcrete() || classDefinition.getKeyPropertyList().isEmpty() ;
    }
}
