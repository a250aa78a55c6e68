package com.lanritec.belvarex.data.external.dictionary;

/**
 * Holds the cache bridge contract: a class info hands out CacheBridgeAPI.I so its cached entry
 * can be dropped without exposing the class info itself; CacheBridge implements it.
 */
public interface CacheBridgeAPI
{
    interface I
    {
        /**
         * Drops the class info the bridge refers to.
         */
        void clear();
    }
}
