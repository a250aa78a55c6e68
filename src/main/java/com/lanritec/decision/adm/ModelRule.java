/*
 * Wraps a stored adaptive model rule page and gives it identity by configuration: equality, hash
 * code and text all come from the purpose and class read fresh from the page on each call.
 */
package com.lanritec.decision.adm;

import com.lanritec.decision.adm.client.ConfigurationId;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;

/**
 * An adaptive model rule (Rule-Decision-AdaptiveModel) as stored: its page, identified by the
 * purpose and the class it applies to.
 */
public final class ModelRule {

    private final ClipboardPage page;

    private ModelRule(ClipboardPage page) {
        this.page = page;
    }

    public static ModelRule from(ClipboardPage rulePage) {
        return new ModelRule(rulePage);
    }

    /**
     * The rule's page itself, so that changes made to it are saved with the rule.
     */
    public ClipboardPage getPage() {
        return page;
    }

    public ConfigurationId getConfigurationId() {
        return new ConfigurationId(page.getStringIfPresent("pyPurpose"), page.getStringIfPresent("pyClassName"));
    }

    @Override
    public boolean equals(Object o) {
        // Two rules with the same purpose and class are equal even when their pages differ;
        // changing either property on the page changes the hash code, so a rule kept in a hash set
        // is then not found there.
        return o instanceof ModelRule && getConfigurationId().equals(((ModelRule) o).getConfigurationId());
    }

    @Override
    public int hashCode() {
        return getConfigurationId().hashCode();
    }

    @Override
    public String toString() {
        return "ModelRule{" + getConfigurationId() + '}';
    }
}
