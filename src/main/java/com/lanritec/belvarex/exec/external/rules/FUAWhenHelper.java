/*
 * Declares generator operations that work on an Assembler: one derives a Map from a property rule,
 * one takes an existing Map and a parameter list and returns a Map, and one checks these against a
 * property rule, returning a boolean.
 */
package com.lanritec.belvarex.exec.external.rules;

import com.lanritec.belvarex.generation.external.assembly.Assembler;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;

import java.util.List;
import java.util.Map;

public interface FUAWhenHelper
{
    /**
     * Set once, when the interface is initialised, to whatever ModuleVersion.register returns for
     * this Id string.
     */
    public static final String VERSION = com.lanritec.belvarex.priv.ModuleVersion.register("$Id: FUAWhenHelper.java 28680 2012-06-04 11:39:03Z AlexSmith $");

    public Map generateConditionExpressionMap(ClipboardProperty aPageRule, Assembler aAssembler);
    
    public Map generateJavaForWhen(Map aExistingMap, List aReferencedParams, Assembler aAssembler, boolean onBuild);
    
    public boolean compareLabelsInLogicLine(Map aExistingMap, List aRefParams, Assembler aAssembler, ClipboardProperty aPagePage);
}
