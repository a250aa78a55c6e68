package com.lanritec.belvarex.generation.internal.stream.jsp;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRRuntimeException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Internal class for accumulating information about the program variables that
 * correspond to JSP beans.
 * 
 */
final class JSPBeanRepository {

  private static final String VERSION = ModuleVersion
      .register("$Id: JSPBeanRepository.java 69724 2013-09-24 19:19:02Z DevUserA $");
  private static final String COPYRIGHT = "Copyright (c) 2007  Example Vendor";

  /**
   * The classloader for loading classes based on the class names that are
   * defined by this JSP, so that the right kinds of variables can be defined in
   * the PRStream.
   */
  final ClassLoader mLoader;

  /** A List of the page-scope variables. */
  final List mPageBeans;

  /** A List of the session-scope variables. */
  final List mSessionBeans;

  /** A List of the application-scope variables. */
  final List mAppBeans;

  /** A List of the request-scope variables. */
  final List mRequestBeans;

  /** A map from variable name to variable type. */
  final Map<String, String> mBeanTypes;

  /**
   * Creates a new <code>JSPBeanRepository</code> object.
   * 
   * @param aLoader The classloader to use to load PRStream classes based on
   *            class names in the JSP
   *            <code>&lt;useBean&gt;, &lt;getProperty&gt;, and &lt;setProperty&gt;</code>
   *            elements.
   */
  JSPBeanRepository(ClassLoader aLoader) {
    // Each scope keeps its names in insertion order and does not reject duplicates, so adding the
    // same name twice to one scope stores it twice. The capacity of 11 is only a starting size.
    mPageBeans = new ArrayList(11);
    mSessionBeans = new ArrayList(11);
    mAppBeans = new ArrayList(11);
    mRequestBeans = new ArrayList(11);
    // One type map serves all four scopes, so a name added in a second scope replaces the type
    // recorded for it by the first, and getBeanType returns the later type.
    mBeanTypes = new HashMap();
    mLoader = aLoader;
  }

  private boolean checkPageBean(String aBean)
  {
      return mPageBeans.contains(aBean);
  }
  
  private boolean checkSessionBean(String aBean)
  {
      return mSessionBeans.contains(aBean);
  }
  
  private boolean checkApplicationBean(String aBean)
  {
      return mAppBeans.contains(aBean);
  }
  
  private boolean checkRequestBean(String aBean)
  {
      return mRequestBeans.contains(aBean);
  }

  /**
   * Determines if a variable with the specified name has been defined in any
   * scope.
   * 
   * @param aBean The name to look up.
   * @return true if the name was found, otherwise false.
   */
  boolean checkVariable(String aBean) {
    // Scopes are checked in the order page, session, request, application, stopping at the first
    // hit. The result is only true or false, so the order affects cost, not the answer.
    return (
              checkPageBean(aBean) 
            || checkSessionBean(aBean) 
            || checkRequestBean(aBean) 
            || checkApplicationBean(aBean) 
           ) ;
  }

  /**
   * Gets the type of the specified variable, as a java Class.class instance.
   * 
   * @param aBean The name of the variable to look up.
   * @return The type, as a Class.class object.
   */
  Class getBeanType(String aBean) {
    try {
      // The stored string must be a class name as Class.getName() returns it. A class the loader
      // cannot find surfaces as an unchecked PRRuntimeException, not as JSPException.
      return mLoader.loadClass(mBeanTypes.get(aBean));
    } catch (ClassNotFoundException ex) {
      throw new PRRuntimeException(ex);
    }
  }

  /**
   * Associates a bean name with its class.
   * 
   * @param aBean The name of the bean.
   * @param aType The name of the bean's class to associate.
   * @throws JSPException if anything goes wrong
   */
  private void putBeanType(String aBean, String aType) throws JSPException {
    try {
      // Any failure from the map is rethrown as JSPException, so callers deal with one checked
      // type.
      mBeanTypes.put(aBean, aType);
    } catch (Exception ex) {
      throw new JSPException(ex);
    }
  }

  /**
   * Adds a bean with the specified name and Class to the map of application
   * beans for the current translation unit.
   * 
   * @param aBean The name to associate with the bean
   * @param aType The java class of the bean, in the form that getName() would
   *            return
   * @throws JSPException
   */
  void addApplicationBean(String aBean, String aType) throws JSPException {
    // The name is added to the scope list before its type is stored. If putBeanType throws, the
    // name stays in the list with no type recorded.
    mAppBeans.add(aBean);
    putBeanType(aBean, aType);
  }

  /**
   * Adds a bean with the specified name and Class to the map of page beans for
   * the current translation unit.
   * 
   * @param aBean The name to associate with the bean.
   * @param aType The java class of the bean, in the form that getName() would
   *            return.
   * @throws JSPException
   */
  void addPageBean(String aBean, String aType) throws JSPException {
    mPageBeans.add(aBean);
    putBeanType(aBean, aType);
  }

  /**
   * Adds a bean with the specified name and Class to the map of session beans
   * for the current translation unit.
   * 
   * @param aBean The name to associate with the bean.
   * @param aType The java class of the bean, in the form that getName() would
   *            return.
   * @throws JSPException
   */
  void addSessionBean(String aBean, String aType) throws JSPException {
    mSessionBeans.add(aBean);
    putBeanType(aBean, aType);
  }

  /**
   * Adds a bean with the specified name and Class to the map of request beans
   * for the current translation unit.
   * 
   * @param aBean The name to associate with the bean.
   * @param aType The java class of the bean, in the form that getName() would
   *            return.
   * @throws JSPException
   */
  void addRequestBean(String aBean, String aType) throws JSPException {
    mRequestBeans.add(aBean);
    putBeanType(aBean, aType);
  }
}
