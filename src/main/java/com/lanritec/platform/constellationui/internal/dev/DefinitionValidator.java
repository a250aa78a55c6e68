/*
 * validate declares the checked javax.xml.bind ValidationException but, for any definition and
 * rule object name, throws the unchecked UnsupportedOperationException, so a caller that catches
 * only ValidationException lets it through.
 */
package com.lanritec.platform.constellationui.internal.dev;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.constellationui.dev.IDefinitionValidator;
import java.util.List;
import javax.xml.bind.ValidationException;

/**
 * Validates a component definition. ConstellationUIImpl passes one to RuleComponentUtil; what it checks
 * was not shipped in any part, so validate throws UnsupportedOperationException.
 */
public class DefinitionValidator implements IDefinitionValidator {
    /**
     * Static and final, so it is set once when the class loads, through ModuleVersion.register.
     */
    private static final String VERSION = ModuleVersion.register("$Id:$");

    @Override
    public List<String> validate(String definition, String ruleObjectName) throws ValidationException {
        throw new UnsupportedOperationException("DefinitionValidator.validate: not shipped");
    }
}
