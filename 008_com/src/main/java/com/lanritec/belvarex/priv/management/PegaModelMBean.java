package com.lanritec.belvarex.priv.management;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

import javax.management.AttributeNotFoundException;
import javax.management.MBeanException;
import javax.management.ReflectionException;
import javax.management.RuntimeOperationsException;
import javax.management.modelmbean.ModelMBeanInfoSupport;
import javax.management.modelmbean.RequiredModelMBean;

/**
 * RequiredModelMBean that checks MBeanSecurity before every attribute read and operation call.
 * Denials are returned as values rather than thrown.
 */
public class PegaModelMBean extends RequiredModelMBean
{
  private static final LogHelper   oLog = new LogHelper(PegaModelMBean.class);
  public static final String       COPYRIGHT = "Copyright (c) 2006  Example Software Corp.";
  public static final String       VERSION   = ModuleVersion.register("$Id: PegaModelMBean.java,v 1.1 2006/06/06 19:39:20 devuser2 Exp $");
  /**
   * Resolved lazily on first access, because the model info is only set after construction.
   */
  private String                   className = null;

  /**
   * Constructs a PegaModelMBean with an empty management interface.
   */
  public PegaModelMBean() throws MBeanException, RuntimeOperationsException
  {
    // Nothing to do beyond the parent constructor.
  }

  /**
   * Constructs a PegaModelMBean using the specified ModelMBeanInfo for its management interface.
   *
   * @param info The ModelMBeanInfo object to be used by the model MBean. Not null.
   */
  public PegaModelMBean(ModelMBeanInfoSupport info) throws MBeanException, RuntimeOperationsException
  {
    super(info);
  }

  /**
   * Obtains the value of a specific attribute of the ModelMBean, if the MBean security configuration allows it.
   *
   * @param attr A String specifying the name of the attribute whose value is to be retrieved. Cannot be null.
   * @return The value of the retrieved attribute, or a security error if access is denied.
   */
  public Object getAttribute(String attr) throws AttributeNotFoundException, MBeanException,
                     ReflectionException
  {
    if (className == null)
    {
      initClassName();
    }

    if (MBeanSecurity.verify(className, attr))
    {
      return(super.getAttribute(attr));
    }

    // The error message is returned as the attribute value, so a client sees a string instead of
    // an exception.
    return(MBeanSecurity.buildSecurityError(className, attr));
  }

  private void initClassName()
  {
    className = getMBeanInfo().getClassName();
  }

  /**
   * Invokes an operation on the managed resource, if the MBean security configuration allows it.
   *
   * @param operation The name of the operation to be invoked.
   * @param arguments An array containing the arguments to be set when the operation is invoked.
   * @param signature An array containing the signature of the operation. The string must be a valid Java type.
   * @return The object returned by the operation, an error if the invocation failed, or a security error if access is denied.
   */

  public Object invoke(String operation, Object[] arguments, String[] signature) throws MBeanException,
                     ReflectionException
  {
    if (className == null)
    {
      initClassName();
    }

    if (MBeanSecurity.verify(className, operation, signature))
    {
      try
      {
        return(super.invoke(operation, arguments, signature));
      }
      catch (Exception e)
      {
        // Every failure inside the invocation is turned into a returned value, so MBeanException
        // is never thrown from this path.
        return(ManagementAPIHelper.processFatalException("Exception encountered while invoking MBean.", e));
      }
    }
    else
    {
      return(MBeanSecurity.buildSecurityError(className, operation, signature));
    }
  }
}
