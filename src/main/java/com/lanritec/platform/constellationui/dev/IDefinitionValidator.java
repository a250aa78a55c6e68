/*
 * Checks a definition string for a named rule object, returning a list of messages or throwing
 * ValidationException.
 */
package com.lanritec.platform.constellationui.dev;

import java.util.List;

import javax.xml.bind.ValidationException;

public interface IDefinitionValidator {
    public List<String> validate(String definition, String ruleObjectName)
            throws ValidationException;
}
