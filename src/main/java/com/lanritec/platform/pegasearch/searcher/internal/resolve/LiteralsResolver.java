/*
 * A single-method step that resolves literals; it is returned by the reference step and runs after
 * it.
 */
package com.lanritec.platform.pegasearch.searcher.internal.resolve;

interface LiteralsResolver {

    void resolveLiterals();

}
