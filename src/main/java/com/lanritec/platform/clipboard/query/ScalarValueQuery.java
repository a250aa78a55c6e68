package com.lanritec.platform.clipboard.query;

import com.lanritec.ibm.icu.math.BigDecimal;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

import java.util.Date;

/**
 * A ScalarValueQuery acts as a resolver, resolving a clipboard page to the value of a property nested deep
 * within or reference by the page. Rule-obj-method call will only be made as needed during the query's initial
 * exec.
 *
 */
public interface ScalarValueQuery {

  /**
   * Registered with ModuleVersion when the interface is initialised.
   */
  public static final String VERSION = ModuleVersion.register("$Id:$");

  public static final String COPYRIGHT = "Copyright (c) 2016  Pegasystems Inc.";

  /**
   * Attempts to retrieve the clipboard property from the context passed to the query and converts the value to an <code>int</code>.
   * <p>
   * The <code>ClipboardPage</code> parameter must be an implementor of the <code>ClipboardPageAPI</code>.
   * The scalar value can only be retrieved from a top level single value clipboard property or a local or global variable, hence the
   * page object passed won't be retrieved from a group or list qualifier.
   *
   * @deprecated
   * Resolves page using the current thread requestor.
   *
   * @param page either the focal page for resolving a top property, or local context.
   * @param type the data type of the property.
   * @param params runtime parameters for executing BINJ methods.
   * @return the <code>int</code> value of the top level property on the passed page.
   *
   * @throws UndeclaredThrowableException if an InvocationTargetException is being thrown by a method being invoked
   * @throws RuntimeException if an IllegalAccessException is being thrown by a MethodHandle method invocation
   */
  @Deprecated
  public int resolveToInt(ClipboardPage page, char type, Object... params);

  /**
   * Attempts to retrieve the clipboard property from the context passed to the query and converts the value to an <code>int</code>.
   * <p>
   * The <code>ClipboardPage</code> parameter must be an implementor of the <code>ClipboardPageAPI</code>.
   * The scalar value can only be retrieved from a top level single value clipboard property or a local or global variable, hence the
   * page object passed won't be retrieved from a group or list qualifier.
   *
   * @param aContext If type is 'P' it is the requestor onto which will be get or create the context, else it is not used.
   * @param page the focal page for resolving a top property or local context.
   * @param type the data type of the property.
   * @param params runtime parameters for executing BINJ methods.
   * @return the <code>int</code> value of the top level property on the passed page.
   *
   * @throws UndeclaredThrowableException if an InvocationTargetException is being thrown by a method being invoked
   * @throws RuntimeException if an IllegalAccessException is being thrown by a MethodHandle method invocation
   */
  public int resolveToInt(@Deprecated PublicAPI aContext, ClipboardPage page, char type, Object... params);

  /**
   * Attempts to retrieve the clipboard property from the context passed to the query and converts the value to a <code>double</code>.
   * <p>
   * The <code>ClipboardPage</code> parameter must be an implementor of the <code>ClipboardPageAPI</code>.
   * The scalar value can only be retrieved from a top level single value clipboard property or a local or global variable, hence the
   * page object passed won't be retrieved from a group or list qualifier.
   *
   * @deprecated
   * Resolves page using the current thread requestor.
   *
   * @param page either the focal page for resolving a top property, or local context.
   * @param type the data type of the property.
   * @param params runtime parameters for executing BINJ methods.
   * @return the <code>double</code> value of the top level property on the passed page.
   *
   * @throws UndeclaredThrowableException if an InvocationTargetException is being thrown by a method being invoked
   * @throws RuntimeException if an IllegalAccessException is being thrown by a MethodHandle method invocation
   */
  @Deprecated
  public double resolveToDouble(ClipboardPage page, char type, Object... params);

  /**
   * Attempts to retrieve the clipboard property from the context passed to the query and converts the value to a <code>double</code>.
   * <p>
   * The <code>ClipboardPage</code> parameter must be an implementor of the <code>ClipboardPageAPI</code>.
   * The scalar value can only be retrieved from a top level single value clipboard property or a local or global variable, hence the
   * page object passed won't be retrieved from a group or list qualifier.
   *
   * @param aContext If type is 'P' it is the requestor onto which will be get or create the context, else it is not used.
   * @param page the focal page for resolving a top property or local context.
   * @param type the data type of the property.
   * @param params runtime parameters for executing BINJ methods.
   * @return the <code>double</code> value of the top level property on the passed page.
   *
   * @throws UndeclaredThrowableException if an InvocationTargetException is being thrown by a method being invoked
   * @throws RuntimeException if an IllegalAccessException is being thrown by a MethodHandle method invocation
   */
  public double resolveToDouble(@Deprecated PublicAPI aContext, ClipboardPage page, char type, Object... params);

  /**
   * Attempts to retrieve the clipboard property from the context passed to the query and converts the value to a <code>boolean</code>.
   * <p>
   * The <code>ClipboardPage</code> parameter must be an implementor of the <code>ClipboardPageAPI</code>.
   * The scalar value can only be retrieved from a top level single value clipboard property or a local or global variable, hence the
   * page object passed won't be retrieved from a group or list qualifier.
   *
   * @deprecated
   * Resolves page using the current thread requestor.
   *
   * @param page either the focal page for resolving a top property, or local context.
   * @param type the data type of the property.
   * @param params runtime parameters for executing BINJ methods.
   * @return the <code>boolean</code> value of the top level property on the passed page.
   *
   * @throws UndeclaredThrowableException if an InvocationTargetException is being thrown by a method being invoked
   * @throws RuntimeException if an IllegalAccessException is being thrown by a MethodHandle method invocation
   */
  @Deprecated
  public boolean resolveToBoolean(ClipboardPage page, char type, Object... params);

  /**
   * Attempts to retrieve the clipboard property from the context passed to the query and converts the value to a <code>boolean</code>.
   * <p>
   * The <code>ClipboardPage</code> parameter must be an implementor of the <code>ClipboardPageAPI</code>.
   * The scalar value can only be retrieved from a top level single value clipboard property or a local or global variable, hence the
   * page object passed won't be retrieved from a group or list qualifier.
   *
   * @param aContext If type is 'P' it is the requestor onto which will be get or create the context, else it is not used.
   * @param page the focal page for resolving a top property or local context.
   * @param type the data type of the property.
   * @param params runtime parameters for executing BINJ methods.
   * @return the <code>boolean</code> value of the top level property on the passed page.
   *
   * @throws UndeclaredThrowableException if an InvocationTargetException is being thrown by a method being invoked
   * @throws RuntimeException if an IllegalAccessException is being thrown by a MethodHandle method invocation
   */
  public boolean resolveToBoolean(@Deprecated PublicAPI aContext, ClipboardPage page, char type, Object... params);

  /**
   * Attempts to retrieve the clipboard property from the context passed to the query and converts the value to a <code>BigDecimal</code>.
   * <p>
   * The <code>ClipboardPage</code> parameter must be an implementor of the <code>ClipboardPageAPI</code>.
   * The scalar value can only be retrieved from a top level single value clipboard property or a local or global variable, hence the
   * page object passed won't be retrieved from a group or list qualifier.
   *
   * @deprecated
   * Resolves page using the current thread requestor.
   *
   * @param page the focal page.
   * @param type the data type of the property.
   * @param params runtime parameters.
   * @return the <code>BigDecimal</code> value of the top level property on the passed page.
   * <p>Actually returns the internal <code>com.lanritec.ibm.icu.math.BigDecimal</code> implementation, for performance reasons.
   *
   * @throws UndeclaredThrowableException if an InvocationTargetException is being thrown by a method being invoked
   * @throws RuntimeException if an IllegalAccessException is being thrown by a MethodHandle method invocation
   */
  @Deprecated
  public BigDecimal resolveToBigDecimal(ClipboardPage page, char type, Object... params);

  /**
   * Attempts to retrieve the clipboard property from the context passed to the query and converts the value to a <code>BigDecimal</code>.
   * <p>
   * The <code>ClipboardPage</code> parameter must be an implementor of the <code>ClipboardPageAPI</code>.
   * The scalar value can only be retrieved from a top level single value clipboard property or a local or global variable, hence the
   * page object passed won't be retrieved from a group or list qualifier.
   *
   * @param aContext If type is 'P' it is the requestor onto which will be get or create the context, else it is not used.
   * @param page the focal page.
   * @param type the data type of the property.
   * @param params runtime parameters.
   * @return the <code>BigDecimal</code> value of the top level property on the passed page.
   * <p>Actually returns the internal <code>com.lanritec.ibm.icu.math.BigDecimal</code> implementation, for performance reasons.
   *
   * @throws UndeclaredThrowableException if an InvocationTargetException is being thrown by a method being invoked
   * @throws RuntimeException if an IllegalAccessException is being thrown by a MethodHandle method invocation
   */
  public BigDecimal resolveToBigDecimal(@Deprecated PublicAPI aContext, ClipboardPage page, char type, Object... params);

  /**
   * Attempts to retrieve the clipboard property from the context passed to the query and converts the value to a <code>String</code>.
   * <p>
   * The <code>ClipboardPage</code> parameter must be an implementor of the <code>ClipboardPageAPI</code>.
   * The scalar value can only be retrieved from a top level single value clipboard property or a local or global variable, hence the
   * page object passed won't be retrieved from a group or list qualifier.
   *
   * @deprecated
   * Resolves page using the current thread requestor.
   *
   * @param page either the focal page for resolving a top property, or local context.
   * @param type the data type of the property.
   * @param params runtime parameters for executing BINJ methods.
   * @return the <code>String</code> value of the top level property on the passed page.
   *
   * @throws UndeclaredThrowableException if an InvocationTargetException is being thrown by a method being invoked
   * @throws RuntimeException if an IllegalAccessException is being thrown by a MethodHandle method invocation
   */
  @Deprecated
  public String resolveToString(ClipboardPage page, char type, Object... params);

  /**
   * Attempts to retrieve the clipboard property from the context passed to the query and converts the value to a <code>String</code>.
   * <p>
   * The <code>ClipboardPage</code> parameter must be an implementor of the <code>ClipboardPageAPI</code>.
   * The scalar value can only be retrieved from a top level single value clipboard property or a local or global variable, hence the
   * page object passed won't be retrieved from a group or list qualifier.
   *
   * @param aContext If type is 'P' it is the requestor onto which will be get or create the context, else it is not used.
   * @param page the focal page for resolving a top property or local context.
   * @param type the data type of the property.
   * @param params runtime parameters for executing BINJ methods.
   * @return the <code>String</code> value of the top level property on the passed page.
   *
   * @throws UndeclaredThrowableException if an InvocationTargetException is being thrown by a method being invoked
   * @throws RuntimeException if an IllegalAccessException is being thrown by a MethodHandle method invocation
   */
  public String resolveToString(@Deprecated PublicAPI aContext, ClipboardPage page, char type, Object... params);

  /**
   * Attempts to retrieve the clipboard property from the context passed to the query and converts the value to a <code>Date</code>.
   * <p>
   * The <code>ClipboardPage</code> parameter must be an implementor of the <code>ClipboardPageAPI</code>.
   * The scalar value can only be retrieved from a top level single value clipboard property or a local or global variable, hence the
   * page object passed won't be retrieved from a group or list qualifier.
   *
   * @deprecated
   * Resolves page using the current thread requestor.
   *
   * @param page either the focal page for resolving a top property, or local context.
   * @param type the data type of the property.
   * @param params runtime parameters for executing BINJ methods.
   * @return the <code>Date</code> value of the top level property on the passed page.
   *
   * @throws UndeclaredThrowableException if an InvocationTargetException is being thrown by a method being invoked
   * @throws RuntimeException if an IllegalAccessException is being thrown by a MethodHandle method invocation
   */
  @Deprecated
  public Date resolveToDate(ClipboardPage page, char type, Object... params);

  /**
   * Attempts to retrieve the clipboard property from the context passed to the query and converts the value to a <code>Date</code>.
   * <p>
   * The <code>ClipboardPage</code> parameter must be an implementor of the <code>ClipboardPageAPI</code>.
   * The scalar value can only be retrieved from a top level single value clipboard property or a local or global variable, hence the
   * page object passed won't be retrieved from a group or list qualifier.
   *
   * @param aContext If type is 'P' it is the requestor onto which will be get or create the context, else it is not used.
   * @param page either the focal page for resolving a top property, or local context.
   * @param type the data type of the property.
   * @param params runtime parameters for executing BINJ methods.
   * @return the <code>Date</code> value of the top level property on the passed page.
   *
   * @throws UndeclaredThrowableException if an InvocationTargetException is being thrown by a method being invoked
   * @throws RuntimeException if an IllegalAccessException is being thrown by a MethodHandle method invocation
   */
  public Date resolveToDate(@Deprecated PublicAPI aContext, ClipboardPage page, char type, Object... params);

}
