package com.lanritec.platform.executionengine.vtable.asm;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.platform.executionengine.vtable.dao.ResultCollector;
import com.lanritec.platform.executionengine.vtable.dao.VirtualTableCacheDataAccessor;

/* ------------------
  The collector is designed to process the input data and provide a single correct result. The integer mTries is
  incremented whenever an entry is added, so it is possible to detect that more than one entry was returned by the
  query. Only the first entry is read; if more than one entry was added, collect() returns null.
 */
@Deprecated
public class CacheDataToClassNameMapper implements ResultCollector<VirtualTableCacheDataAccessor, String>
{
  private static final String VERSION = ModuleVersion.register("$Id:$");
  private static final LogHelper oLog = new LogHelper(CacheDataToClassNameMapper.class);
  private String mClassName = null;
  private int mTries = 0;

  public void add(VirtualTableCacheDataAccessor aInput)
  {
    // Only the first added entry is read, but every call still increments mTries, so collect() can
    // tell when the query returned more than one row.
    if ( mTries++ == 0 )
    {
      try
      {
        String clazz =  aInput.getJavaClassName();
        String pkg = aInput.getJavaPackage();

        // A name is built only when both parts are present; otherwise mClassName stays null and
        // collect() returns null.
        if ( clazz != null && pkg != null )
        {
          mClassName = StringUtils.concat(0, pkg, ".", clazz);
        }
      }
      catch (Exception e)
      {
        // A failure to read the names is logged only at debug level and leaves mClassName null, so
        // a row that cannot be read looks the same as no usable row.
        if (oLog.isDebugEnabled())
        {
          oLog.debug("Error while reading package/class names on load", e);
        }
      }
    }
  }

  public String collect()
  {
    String name = null;
    // Exactly one entry yields a name. Zero entries, or two or more, yield null, so a duplicate
    // row is never resolved to an arbitrary class.
    if ( mTries == 1 )
    {
      name = mClassName;
    }
    return name; // null is OK!
  }

  public String empty()
  {
    return null;
  }

}
