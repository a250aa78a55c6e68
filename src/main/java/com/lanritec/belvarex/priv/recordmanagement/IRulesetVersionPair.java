package com.lanritec.belvarex.priv.recordmanagement;

/**
 * API for the ruleset-version pair for save as.
 * <p/>
 *
 */
public interface IRulesetVersionPair {

    /**
     * Get the ruleset
     *
     * @return A ruleset for this save as.
     */
    public String getRuleset();

    /**
     * Get the verison
     *
     * @return A version for this save as.
     */
    public String getVersion();

    /**
     * Is the pair valid
     *
     * @return A success/failure for this save as.
     */
    public boolean isValid();

}
