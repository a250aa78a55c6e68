/*
 * A visitor that accepts every declarative cache manager and hands each one to
 * DescribeUtilsImpl.access$000, together with a jar stream and a writer that all tenants share.
 */
package com.lanritec.belvarex.exec.internal.declare.infengine.cbi;

import com.lanritec.belvarex.exec.external.declare.infengine.cbi.DeclarativeCacheManager;
import com.lanritec.belvarex.exec.external.declare.infengine.cbi.DeclarativePropertyChecker;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.jar.JarOutputStream;

/**
 * The operation by which DescribeUtilsImpl.dumpToReport writes, in a multi-tenant environment,
 * the report of each tenant's declarative cache manager into its own tenant folder of the jar.
 */
class DescribeUtilsImplClosure2 implements DeclarativeCacheManager.ConditionalOperation
{
  private final DescribeUtilsImpl mOwner;
  private final JarOutputStream mJarStream;
  private final PrintWriter mWriter;

  DescribeUtilsImplClosure2(DescribeUtilsImpl aOwner, JarOutputStream aJarStream, PrintWriter aWriter)
  {
    mOwner = aOwner;
    mJarStream = aJarStream;
    mWriter = aWriter;
  }

  public boolean qualifies(DeclarativeCacheManager aTarget)
  {
    return true;
  }

  public void action(DeclarativeCacheManager aTarget)
  {
    try
    {
      // The target is cast to DeclarativePropertyChecker, so a manager that does not implement it
      // fails with ClassCastException.
      DescribeUtilsImpl.access$000(mOwner, mJarStream, mWriter, (DeclarativePropertyChecker) aTarget, true);
    }
    catch (IOException e)
    {
      // The IOException is logged with the tenant name and not rethrown, so action returns
      // normally and the failure does not reach the caller.
      DescribeUtilsImpl.access$100().error("Unable to write the declarative report of tenant " + ((DeclarativeCacheManagerImpl) aTarget).getTenantName(), e);
    }
  }
}
