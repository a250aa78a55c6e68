package com.lanritec.belvarex.exec.internal.basic.dictionary;

import com.lanritec.belvarex.bootstrap.util.VicariousThreadLocal;
import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.exec.external.basic.RulesetList;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.collections.map.ConcurrentMostRecentlyUsedMap;
import com.lanritec.belvarex.priv.factory.SequencedEntry;
import com.lanritec.belvarex.priv.factory.StringBufferFactory;
import com.lanritec.belvarex.pub.util.StringMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CssDigestCache
{
    public static final String COPYRIGHT = "Copyright (c) 2013  Example Corp.";
    private static final LogHelper oLog = new LogHelper(CssDigestCache.class);
    public static final String VERSION = ModuleVersion.register("$Id: CssDigestCache.java 0 2019-10-10 14:58:59Z - $");

    // The guts of the key. Manages arrays of pzInsKeys and pxUpdateDateTimes.
    // The hash code is computed once, in close(), and then reused by the cache.
    private static class Key 
    {
        private ArrayList<String> mHandles = new ArrayList<String>();
        private ArrayList<String> mTimes = new ArrayList<String>();
        
        private int mHashCode = -1;
        
        void add(StringMap aInstanceInfo)
        {
            // Times and handles are appended in step, so index i of each list describes the same
            // instance; calculateDigest relies on this pairing.
            mTimes.add(aInstanceInfo.getString("pxUpdateDateTime"));
            mHandles.add(aInstanceInfo.getString("pzInsKey"));
        }
        void close()
        {
            // Order matters: the same files listed in a different order give a different key and
            // digest.
            mHashCode = mTimes.hashCode() + mHandles.hashCode();
        }
        void clear()
        {
            mHandles.clear();
            mTimes.clear();
            mHashCode = -1;
        }
        Key trim()
        {
            mHandles.trimToSize();
            mTimes.trimToSize();
            return this;
        }
        // Returns the hash code fixed by the last call to close().
        @Override
        public int hashCode() 
        {
            return mHashCode;
        }
        // Keys are equal when they hold the same instance handles with the same update times.
        @Override
        public boolean equals(Object aObj) 
        {
            // Only other Key objects are expected; any other type throws ClassCastException.
            Key incoming = (Key)aObj;
            return mHandles.equals(incoming.mHandles) && mTimes.equals(incoming.mTimes);
        }
        String calculateDigest()
        {
            StringBuffer buffer = StringBufferFactory.acquire(1024);
            
            for(int i = 0; i < mHandles.size(); i++)
            {
                buffer.append(mHandles.get(i));
                buffer.append(mTimes.get(i));
            }
            return PREngineProvider.getExec().getPRCryptoUtils().digestString(StringBufferFactory.exchangeForString(buffer));
        }
    }
    private static class Value implements SequencedEntry 
    {
        volatile long mLastAccessed;
        final String mDigest;
        public Value(String aDigest) 
        {
            mDigest = aDigest;
        }
        public void touch() 
        {
            mLastAccessed = System.currentTimeMillis();
        }
        public long getAccessedTime() 
        {
            return mLastAccessed;
        }
        public boolean dropEntry() 
        {
            // Every entry may be evicted when the size bound of 64 is exceeded.
            return true;
        }
    }
    private VicariousThreadLocal<Key> mKeyCache = new VicariousThreadLocal<Key>()
    {

        @Override
        protected Key initialValue()
        {
            return new Key();
        }
    };
    // Contains cache of digest values, bounded in size.
    private final ConcurrentMostRecentlyUsedMap<Key, Value> mDigestCache = new ConcurrentMostRecentlyUsedMap("CssDigestCache", 64, oLog); 
    
    public String generateSkinCssFileKey(RulesetList rulesetList, List<String> cssFiles, List<String> postCssFiles) 
    {
        // If both are empty, we just return null. If one or the other is empty, we still want to use the algorithms.
        if(cssFiles == null || cssFiles.size() == 0) 
        {
            if(postCssFiles == null || postCssFiles.size() == 0) 
            {
                return null;
            }
        }

        // Created per invocation and reused over all files.
        Map info = new HashMap();
        Key key = mKeyCache.get();
        
        addFilesToKey(rulesetList, key, cssFiles, info);
        addFilesToKey(rulesetList, key, postCssFiles, info);

        // The hash code is computed once here and cached; it must run after every add and before
        // the key is used in the cache, or lookups use a stale or -1 hash.
        key.close();
        Value digest = mDigestCache.get(key);
        
        if(digest == null) 
        {
            digest = new Value(key.calculateDigest());
            // Detach the key from this thread so it can be kept in the cache.
            mKeyCache.remove();
            // trimToSize releases spare list capacity, since this key may live in the cache long
            // after this call.
            mDigestCache.put(key.trim(), digest);
        }
        else 
        {
            // On a hit the thread keeps its key, so it is emptied here for the next call; skipping
            // this would let handles accumulate across calls.
            key.clear();
        }
        
        return digest.mDigest;
    }
    private void addFilesToKey(RulesetList aRulesetList, Key aKey, List<String> aFiles, Map aInfo) 
    {
        if(aFiles != null) 
        {
            for(int i = 0; i < aFiles.size(); i++) 
            {
                // Force it to have extension.
                String fileName = aFiles.get(i);
                if(!fileName.endsWith(".css")) 
                {
                    fileName = fileName + ".css";
                }

                // Clear it out each time.
                aInfo.clear();
                aInfo.put("action_return_instance_properties", "");
                PREngineProvider.getExec().getConclusionCache().getRuleFileInfo("Rule-File-Text", fileName, "webwb", aRulesetList, aInfo, false);
                StringMap instanceInfo = (StringMap) aInfo.get("action_return_instance_properties");
                // Files with no instance info add nothing to the key, so a list with only such
                // files yields the digest of an empty string.
                if(instanceInfo != null)
                {
                    aKey.add(instanceInfo);
                }
            }
        }
    }
}
