/*
 * Runs a fixed list of class-hierarchy validators against a class definition, through a visitor
 * handed to that definition's accept method. isPropertyTypeChangeAllowed creates one shared
 * result. The anonymous visitor's visit method runs every validator from getValidators, in array
 * order, on the class it is given. The first failure copies its message key into the shared result
 * and makes visit return false; visit returns true only when every validator passed.
 */
package com.lanritec.belvarex.data.internal.dictionary.propertyvalidators;

import com.lanritec.belvarex.data.external.dictionary.EngineClassDefinition;
import com.lanritec.belvarex.exec.external.basic.dictionary.EngineClassDefinitionVisitor;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRThread;

class ClassDefinitionVisitorValidators implements
        PropertyTypeChangeValidator {
    private static final String VERSION = ModuleVersion
            .register("$Id: ClassDefinitionVisitorValidators.java 184678 2016-03-30 21:29:35Z builder2 $");

    /**
     * The ClassDefinition visitor implementation uses following set of validators that uses class hierarchy to perform
     * validation
     */
    private static PropertyTypeChangeValidator[] gClassDefinitionVisitorValidators = new PropertyTypeChangeClassHierarchyValidators[] {
            new ClassKeysValidator(),
            new OptimizedInDescendantClassValidator(),
            new ClassRecordsValidator(),
            new DB2Validator(),
            new ViewValidator()
    };

    /**
     * Non-private and non-final, and the visitor calls it on each visit instead of reading the
     * array directly, so a subclass in this package that overrides it changes the list the visitor
     * runs.
     */
    PropertyTypeChangeValidator[] getValidators() {
        return gClassDefinitionVisitorValidators;
    }

    @Override
    public PropertyTypeChangeValidationResult isPropertyTypeChangeAllowed(
            final ClipboardPage aPropDefinition, EngineClassDefinition.I aClassDef,
            final PRThread aPRThread) {
        // Declared final so the anonymous visitor can write into it. It stays without an error
        // key, meaning success, when no validator fails.
        final PropertyTypeChangeValidationResultImpl result = new PropertyTypeChangeValidationResultImpl();
        aClassDef.accept(new EngineClassDefinitionVisitor() {
            @Override
            public boolean visit(EngineClassDefinition.I aClassDef) {
                // Order decides which message is reported. For example, a property that is a class
                // key of a class that also has stored records gets the class-key message, because
                // ClassKeysValidator comes first.
                for(PropertyTypeChangeValidator validator : getValidators()) {
                    PropertyTypeChangeValidationResult thisResult = validator
                            .isPropertyTypeChangeAllowed(aPropDefinition,
                                    aClassDef, aPRThread);
                    if (!thisResult.isSuccess()) {
                        result.setErrorMessageKey(
                                thisResult.getErrorMessageKeyIfFailure());
                        return false;
                    }
                }
                return true;
            }
        }, true);
        return result;
    }
}
