/*
 * Stand-in for com.wintertree.ssce.PropSpellingSession of the commercial spelling checker
 * library, which no registry serves. Holds the session properties and lexicons.
 */
package com.wintertree.ssce;

import java.util.Properties;

public class PropSpellingSession {
    private final Properties properties;
    private Lexicon[] lexicons = new Lexicon[0];

    public PropSpellingSession(Properties aProperties) {
        properties = aProperties;
    }

    public void setLexicons(Lexicon[] aLexicons) {
        lexicons = aLexicons == null ? new Lexicon[0] : aLexicons;
    }
}
