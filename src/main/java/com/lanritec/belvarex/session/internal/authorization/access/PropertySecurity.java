/*
 * Answers whether the current operator may perform an operation on a property, either for one
 * property or for a list of properties. Both public entry points lead into the private haveAccess.
 * It needs the requestor thread bound to the current thread for its PublicAPI, and asks the ABAC
 * engine singleton whether the property is secured. Only when it is does it evaluate the class
 * policies against the holding page. The single instance is reached through getInstance.
 */
package com.lanritec.belvarex.session.internal.authorization.access;

import com.lanritec.belvarex.priv.IPropertySecurity;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.security.PropertySecurityInfo;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Property-level access of the current operator, through the attribute based access control
 * engine: a property that no access policy of the class secures for the operation is open; a
 * secured property is open only when the policies of the class allow the operation on the page
 * that holds it (without a page there is nothing the policies could allow).
 */
public class PropertySecurity implements IPropertySecurity
{
  private static final String VERSION = ModuleVersion.register("$Id: PropertySecurity.java $");
  private static final LogHelper oLog = new LogHelper(PropertySecurity.class);

  private static final PropertySecurity gInstance = new PropertySecurity();

  public static PropertySecurity getInstance()
  {
    return gInstance;
  }

  @Override
  public boolean haveAccess(String aClass, String aProperty, String aOperation) throws DatabaseException
  {
    // No page is passed, so a secured property is always refused on this path.
    return haveAccess(aClass, aProperty, aOperation, null);
  }

  @Override
  public List<Boolean> checkSecurityPropertyInfoList(List<PropertySecurityInfo> aList, String aOperation) throws DatabaseException
  {
    // Returns one Boolean per entry, in list order; aList must not be null.
    List<Boolean> result = new ArrayList<Boolean>(aList.size());
    for (PropertySecurityInfo info : aList)
    {
      result.add(Boolean.valueOf(haveAccess(info.getClassName(), info.getPropertyName(), aOperation, info.getPrimaryPage())));
    }
    return result;
  }

  private boolean haveAccess(String aClass, String aProperty, String aOperation, ClipboardPage aPage)
  {
    // A missing class, property or operation is answered as open, before any thread or engine
    // lookup.
    if (StringUtils.isBlank(aClass) || StringUtils.isBlank(aProperty) || StringUtils.isBlank(aOperation))
    {
      return true;
    }
    PRThread thread = ThreadContainer.get();
    if (thread == null)
    {
      // The check needs the thread's PublicAPI, so a call outside a requestor thread fails with an
      // exception instead of returning an answer.
      throw new IllegalStateException("Property access of " + aClass + aProperty + " checked outside a requestor thread");
    }
    PublicAPI tools = thread.getPublicAPI();
    // The cast requires the engine singleton to be the ABAC implementation.
    ABACSecurityPolicyEngineImpl engine = (ABACSecurityPolicyEngineImpl) ABACSecurityPolicyEngineImpl.getInstance();
    if (!engine.isPropertySecuredInSystem(aClass, aProperty, aOperation, tools))
    {
      return true;
    }
    if (aPage == null)
    {
      if (oLog.isDebugEnabled())
      {
        oLog.debug("No page to evaluate the access policies of secured property " + aClass + aProperty);
      }
      return false;
    }
    return engine.evaluateSecurityPolicy(aClass, aOperation, aPage, tools, aPage);
  }
}
