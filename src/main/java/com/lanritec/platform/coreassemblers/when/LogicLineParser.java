package com.lanritec.platform.coreassemblers.when;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * This interface presents common functions that logic line parser should have
 */

@Deprecated
public interface LogicLineParser {
    String VERSION = ModuleVersion.register("$Id:$");

    // whether full unicode alphanumerics are allowed in names
    boolean USE_FULL_UNICODE_ALPHANUMERICS = false;

    /**
     * Check logicLine pyLogic String and return a LogicLineResult
     *
     * @param pyLogic logic input
     * @return LogicLineResult
     */
    LogicLineResult parseExpression(String pyLogic);

    /**
     * Returns whether a condition label is an acceptable name; WhenParserHelper calls it after its
     * own character check.
     */
    boolean validateLabel(String label);
}
