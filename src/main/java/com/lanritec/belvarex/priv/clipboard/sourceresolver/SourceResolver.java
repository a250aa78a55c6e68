package com.lanritec.belvarex.priv.clipboard.sourceresolver;

import java.io.IOException;

/**
 * Implements basic interface for storing and retrieving java source files.
 */
public interface SourceResolver {

    /**
     * Stores one java source.
     * @return a key that can be used by the caller to retrieve the source from this store
     * in the future.
     */
    String storeSource(String className, byte[] javaSource)throws IOException;

    /**
     * Retrieves the source from the store given the key returned from
     * storeSource().
     */
    byte[] readSource(String keyForSource)throws IOException;

    /**
     * Deletes the given source from the store.
     */
    void deleteSource(String keyForSource)throws IOException;

}
