package com.lanritec.belvarex.internal.bootstrap.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

/**
 * This class provides a synthesized collection of first class delegation rules.
 */
public class PRAppLoaderDelegator {

  private static final String VERSION = "$Id:$"; // $NON-NLS-1$

  private static final String DELEGATE_CLASSES_PREFIX = "delegate.classes.prefix";
  private static final String PREFIX_SEPARATOR = ",";

  private static String[] staticPrefixes = {"java.", "javax.mail.", "javax.servlet.", "javax.activation.", "javax.sql.rowset.", "javax.transaction.", // $NON-NLS-1$ $NON-NLS-2$ $NON-NLS-3$ $NON-NLS-4$ $NON-NLS-5$ $NON-NLS-6$ $NON-NLS-7$
      "javax.jms.", "javax.management.j2ee.", "sun.", "com.sun.",  // $NON-NLS-1$ $NON-NLS-2$ $NON-NLS-3$ $NON-NLS-4$
      "com.lanritec.belvarex.bootstrap.interfaces.", "com.lanritec.belvarex.etier.interfaces.",  // $NON-NLS-1$ $NON-NLS-2$
      "com.lanritec.belvarex.pub.services.", "org.jcp.xml.", "org.slf4j." }; // $NON-NLS-1$ $NON-NLS-2$ $NON-NLS-3$

  private static String[] explicitlyAllowedClasses = {"com.lanritec.belvarex.pub.services."
      + "jsr94.PRuleServiceProviderImpl" };

  private List<String> delegateFirstClassPrefixes = collectDelegateFirstClassPrefixes();
  private List<String> delegatedResourcePrefixes = collectDelegatedResourcePrefixes();

  private static PRAppLoaderDelegator instance = null;

  /**
   * Collects all delegate first class prefixes from the static set of class prefixes as well as from the system
   * property {@value #DELEGATE_CLASSES_PREFIX}
   *
   * @return The list of delegate first class prefixes.
   */
  private List<String> collectDelegateFirstClassPrefixes() {
    // The static prefixes come first, and custom ones from the system property are appended; the
    // property is read once, when the instance is built. A value such as "org.acme.,com.foo." adds
    // two prefixes, and a blank entry between commas would match every name.
    List<String> classPrefixes = new ArrayList<>(Arrays.asList(staticPrefixes));
    String customDelegateFirstClassPrefixes = System.getProperty(DELEGATE_CLASSES_PREFIX);
    if (customDelegateFirstClassPrefixes != null && !customDelegateFirstClassPrefixes.isEmpty()) {
      classPrefixes.addAll(Arrays.asList(customDelegateFirstClassPrefixes.split(PREFIX_SEPARATOR)));
    }
    return classPrefixes;
  }

  /**
   * Collects prefixes for resource delegation. The collected prefixes are slash forms of the collected class name
   * prefixes.
   *
   * @return The list of resource prefixes
   */
  private List<String> collectDelegatedResourcePrefixes() {
    // Depends on delegateFirstClassPrefixes having been set, so the field initializers must stay
    // in this order; e.g. "javax.mail." becomes "javax/mail/".
    return delegateFirstClassPrefixes.stream().map(prefix -> prefix.replace(".", "/")).collect(Collectors.toList());
  }

  /**
   * Static accessor for singleton instance
   *
   * @return Instance this <link>PRAppLoaderDelegator</link> class as a singleton object
   */
  public static PRAppLoaderDelegator getInstance() {
    // The check and the assignment are not synchronized, so concurrent first calls may each build
    // an instance, each reading the system property on its own.
    if (instance == null) {
      instance = new PRAppLoaderDelegator();
    }
    return instance;

  }

  /**
   * Check against given class if it matches to any delegate first style. In case of matching, delegation rule would
   * apply in terms of finding class.
   *
   * @param name the name of the class to check.
   * @return boolean <b>true</b> if this class matches to delegate first style else returns <b>false</b>.
   */
  public boolean isDelegationRequiredForClass(String name) {
    if (name == null) {
      return false;
    }

    // Explicitly allowed classes are never delegated, even if they match a
    // delegating prefix.
    for (String className : explicitlyAllowedClasses) {
      // Only an exact match exempts a class, so nested or sibling classes under the same prefix
      // are still delegated.
      if (className.equals(name)) { // Whole name is important to satisfy.
        return false;
      }
    }

    // Check for each prefix class if it is matching to given class
    for (String prefix : delegateFirstClassPrefixes) {
      // Plain prefix matching, so "java." matches "java.lang.String" but not "javax.foo".
      if (name.startsWith(prefix)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Check against given resource if it matches to any delegate first style resource prefix. In case of matching,
   * delegation rule would apply in terms of finding resource.
   *
   * @param name the name of the resource to check.
   * @return boolean <b>true</b> if this resource matches to delegate first resource prefix else returns <b>false</b>.
   */
  public boolean isDelegationRequiredForResource(String name) {
    // Check for each resource prefix if it is matching to given resource
    if (name == null) {
      return false;
    }

    // Resource names are matched against the slash forms, e.g. "java/util/x.properties" matches
    // "java/".
    return delegatedResourcePrefixes.stream().anyMatch(name::startsWith);
  }

  /**
   * Returns a string array of class prefixes
   *
   * @return Array containing the class prefixes
   */
  public String[] getDelegateFirstClassPrefixes() {
    // Returns a fresh array each call, so callers cannot alter the internal list through it.
    return delegateFirstClassPrefixes.toArray(new String[delegateFirstClassPrefixes.size()]);
  }
}
