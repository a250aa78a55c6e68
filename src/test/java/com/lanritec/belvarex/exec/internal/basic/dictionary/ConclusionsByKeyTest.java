package com.lanritec.belvarex.exec.internal.basic.dictionary;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Proxy;

import org.junit.Test;

public class ConclusionsByKeyTest
{
  /** A conclusion type with no stored rows does not stop the types after it from being cleared. */
  @Test
  public void clearAllConclusionsFromDBGoesPastTypeWithNoRows()
  {
    ConclusionsByKey conclusions = new ConclusionsByKey( null, 2 );
    conclusions.mConclusionCachesArray[0] = cacheClearing( 0 );
    conclusions.mConclusionCachesArray[1] = cacheClearing( 3 );
    assertEquals( 3, conclusions.clearALLConclusionsFromDB() );
  }

  private static ConclusionTypeCache cacheClearing ( int aRows )
  {
    return (ConclusionTypeCache) Proxy.newProxyInstance( ConclusionTypeCache.class.getClassLoader(),
        new Class[] { ConclusionTypeCache.class }, (proxy, method, args) -> aRows );
  }
}
