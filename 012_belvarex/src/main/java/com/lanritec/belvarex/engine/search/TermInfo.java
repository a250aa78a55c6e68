/*
 * Pairs a Lucene index Term with its document frequency, as a plain package-private holder.
 */
package com.lanritec.belvarex.engine.search;

import com.lanritec.apache.lucene.index.Term;

final class TermInfo {
    /** The Term whose frequency is being reported */
    Term term;

    /** The frequency of the term */
    int docFreq;

    TermInfo(Term t, int df) {
        term = t;
        docFreq = df;
    }
}
