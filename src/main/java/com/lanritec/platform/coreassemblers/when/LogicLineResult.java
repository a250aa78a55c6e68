package com.lanritec.platform.coreassemblers.when;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.List;

/**
 * A result contains a list of labels and a list of tokens
 */

@Deprecated
public final class LogicLineResult {
    private static final String VERSION = ModuleVersion.register("$Id:$");
    private List<String> labels;
    private List<String> tokens;

    /**
     * Both lists are stored as given; no copy is made.
     */
    public LogicLineResult(List<String> labels, List<String> tokens) {
        this.labels = labels;
        this.tokens = tokens;
    }

    public List<String> getLabels() {
        return labels;
    }

    public List<String> getTokens() {
        return tokens;
    }
}
