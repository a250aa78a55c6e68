/*
 * Resolves a parsed reference, given as a list of segment strings whose first element names a page
 * or keyword, into a PRReferenceNodeInfo that carries class name, mode, type codes and property
 * metadata for the translator. getReferenceInfo dispatches on the first segment. param and local
 * names are typed from the assembler's parameter pages, and this and tools become public-API
 * references. Every other first segment is resolved to a starting page class, and getPropertyInfo
 * then walks the remaining segments through the dictionary. postProcessNodeInfo adjusts the mode
 * for selectors and, in declarative contexts, records one DeclarativeReference per path prefix
 * through createDeclarativeReference. Problems are reported as warnings and errors on the
 * TranslatorContext rather than thrown, and the only shared state is two static lists that are
 * filled once in the static initializer and never changed afterwards.
 */
package com.lanritec.belvarex.engine.translator;

import com.lanritec.belvarex.engine.clipboard.PropertyReference;
import com.lanritec.belvarex.engine.clipboard.PropertyReferencePool;
import com.lanritec.belvarex.engine.dictionary.ClassInfoImpl;
import com.lanritec.belvarex.engine.dictionary.DictionaryCache;
import com.lanritec.belvarex.engine.dictionary.DictionaryImpl;
import com.lanritec.belvarex.engine.generator.FUAInstance;
import com.lanritec.belvarex.engine.generator.FUAPagesAndClassesHelper;
import com.lanritec.belvarex.engine.translator.antlr.AntlrFactory;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBufferFactory;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.dictionary.ClassInfo;
import com.lanritec.belvarex.pub.dictionary.Dictionary;
import com.lanritec.belvarex.pub.dictionary.ImmutablePropertyInfo;
import com.lanritec.belvarex.pub.generator.DeclarativeReference;
import com.lanritec.belvarex.pub.generator.FirstUseAssembler;
import com.lanritec.belvarex.pub.generator.PageDescriptor;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.StringTokenizer;

/**
 * Provides utility methods for looking up references.
 */
public class PRNodeUtil {

  // keywords.
  /**
   * Constant: Current.
   */
  private static final String CURRENT = "<current>";

  /**
   * Constant: Append.
   */
  private static final String APPEND = "<append>";

  /**
   * Constant: Prepend.
   */
  private static final String PREPEND = "<prepend>";

  /**
   * Constant: Last.
   */
  private static final String LAST = "<last>";

  /**
   * revision information.
   */
  public static final String VERSION = ModuleVersion.register("$Id: PRNodeUtil.java,v 1.80 2006/06/05 20:54:19 devuser Exp $");

  /**
   * copyright string.
   */
  public static final String COPYRIGHT = "Copyright (c) 2003  Example Vendor";

  /**
   * Logging category.
   */
  private static final LogHelper oLog = new LogHelper(PRNodeUtil.class);

  /**
   * A list of selector keywords.
   */
  private static final ArrayList oSelectorKeyWords = new ArrayList(4);
  /**
   * A list of class names that make the property mode be non-evaluated text.
   */
  private static final ArrayList oGuessedClassList;

  static {
    // Holds the four selector keywords in the same angle-bracket form that the CURRENT constant is
    // matched against in getReferenceInfo.
    oSelectorKeyWords.add(CURRENT);
    oSelectorKeyWords.add(APPEND);
    oSelectorKeyWords.add(PREPEND);
    oSelectorKeyWords.add(LAST);

    // Entries are lowercase because every lookup trims and lowercases the class name first. A
    // class in this list is treated as symbolic: references into it resolve to text nodes instead
    // of being walked through the dictionary or warned about as unknown properties.
    oGuessedClassList = new ArrayList(4);
    oGuessedClassList.add("");
    oGuessedClassList.add("$class");
    oGuessedClassList.add("$any");
    oGuessedClassList.add("$none");
  }

  /**
   * Private constructor.
   */
  private PRNodeUtil() {
  }

  /**
   * Get information about a reference.
   * 
   * @param aReference
   *            list of reference segments (strings)
   * @param aContext
   *            the TranslatorContext
   * 
   * @return information about reference
   */
  public static PRReferenceNodeInfo getReferenceInfo(List aReference,
      TranslatorContext aContext) {
    // The assembler from the context supplies the parameters, page descriptors, dictionary and
    // declarative state used by every branch below.
    FirstUseAssembler aFua = aContext.getFUA();

    // A null or empty segment list cannot name anything, so it yields null instead of a node info,
    // and callers must handle that null.
    if ((aReference == null) || (aReference.size() == 0)) {
      oLog.warn("Failed to lookup empty reference");
      return null;
    }
    PRReferenceNodeInfo aPRReferenceNodeInfo = null;
    boolean haveDerivedClass = false;
    String pageName = null;
    // The first segment selects the strategy. param, local, the current keyword, primary and the
    // step-page names are matched ignoring case, while this, tools, top and parent must match
    // exactly.
    pageName = (String) aReference.get(0);
    if (pageName.equalsIgnoreCase("param")
        || pageName.equalsIgnoreCase("local")) {
      // For param and local references the second segment is the parameter name, and any deeper
      // segments are not examined.
      String param = aReference.get(1).toString();
      ClipboardProperty clipboardPropertyPageList = null;
      if (pageName.equalsIgnoreCase("param")) {
        // Each element of the parameter list holds an embedded page. The first page whose name
        // field equals the parameter name exactly, with case significant, supplies the declared
        // type string.
        clipboardPropertyPageList = aFua.getParameters();
        if (clipboardPropertyPageList != null) {
          Iterator pli = clipboardPropertyPageList.iterator();
          while (pli.hasNext()) {
            ClipboardProperty clipProp = (ClipboardProperty) pli.next();
            ClipboardPage cp = clipProp.getPageValue();
            if (!cp.getString("pyParametersParamName").equals(param)) {
              continue;
            }

            String typeString = cp.getString("pyParametersParamType");
            aPRReferenceNodeInfo = getParamNodeInfo(typeString);
            if (oLog.isDebugEnabled()) {
              oLog.debug("Param Type Info for " + param + " is:"
                  + typeString);
              oLog.debug("Param Info for " + param + " is:"
                  + aPRReferenceNodeInfo.toString());
            }
            break;
          }

          // No matching parameter, or a match whose type is null so that getParamNodeInfo returned
          // null, defaults to a String-typed parameter.
          if (aPRReferenceNodeInfo == null) {
            aPRReferenceNodeInfo = getParamNodeInfo("String");
          }
        } else {
          // With no parameter definitions at all, every param reference is typed as a String.
          aPRReferenceNodeInfo = getParamNodeInfo("String");
          if (oLog.isDebugEnabled()) {
            oLog.debug("Param Info for " + param + "is:"
                + aPRReferenceNodeInfo.toString());
          }
        }

        // The property name is the bare parameter name; for example, the segments param and Count
        // give property name Count.
        aPRReferenceNodeInfo.setPropertyName(param);
      } else if (pageName.equalsIgnoreCase("local")) {
        // Mirrors the param branch, but reads the local variable definitions and types the match
        // with getLocalNodeInfo.
        clipboardPropertyPageList = aFua.getLocalParameters();
        if (clipboardPropertyPageList != null) {
          Iterator pli = clipboardPropertyPageList.iterator();
          while (pli.hasNext()) {
            ClipboardProperty clipProp = (ClipboardProperty) pli.next();
            ClipboardPage cp = clipProp.getPageValue();
            if (!cp.getString("pyParametersParamName").equals(param)) {
              continue;
            }

            String typeString = cp.getString("pyParametersParamType");
            aPRReferenceNodeInfo = getLocalNodeInfo(typeString);
            if (oLog.isDebugEnabled()) {
              oLog.debug("Local Param Info for " + param + "is:"
                  + aPRReferenceNodeInfo.toString());
            }
            break;
          }

          // As for parameters, an unmatched or untyped local name falls back to String types.
          if (aPRReferenceNodeInfo == null) {
            aPRReferenceNodeInfo = getLocalNodeInfo("String");
          }
        } else {
          aPRReferenceNodeInfo = getLocalNodeInfo("String");
          if (oLog.isDebugEnabled()) {
            oLog.debug("Local Param Info for " + param + "is:"
                + aPRReferenceNodeInfo.toString());
          }
        }

        aPRReferenceNodeInfo.setPropertyName(param);
      }
    } else if ((pageName.equals("this"))
               || (pageName.equals("tools"))) {
      /*
       * the "this" and "tools" references are treated as public API
       * references.
       */
      aPRReferenceNodeInfo = PRReferenceNodeInfo.getInstance();
      // this and tools get mode 'J' and the public-API type code, and no dictionary lookup is made
      // for their later segments.
      aPRReferenceNodeInfo
        .setMode('J');
      aPRReferenceNodeInfo
        .setTypesFromPegaType(TypeCodesPega.PUBLIC_API);
    } else {
      /*
       * At this point, we are either Clipboard, Clipboard nodes or references
       * within them "Clipboard" node has 3 possible types
       * <current>,<primary> and <mystepppage>
       */
      aPRReferenceNodeInfo = PRReferenceNodeInfo.getInstance();
      // Every clipboard-style reference starts with the property-reference value form;
      // postProcessNodeInfo checks for this value form before it records declarative references.
      aPRReferenceNodeInfo.setValueForm(TypeCodesValueForm.VFORM_PEGA_PROPERTY_REFERENCE);
      PageDescriptor pageDescriptor = null;
      String pageClassName = null;

      /*
       * Flag to say whether we should report a warning about failing to find a
       * PageDescriptor for pageName.
       */
      boolean reportUnknownPage = false;

      // The current keyword is resolved entirely in this branch and returns early, without walking
      // later segments or calling postProcessNodeInfo.
      if (pageName.equalsIgnoreCase(CURRENT)) {
        // In a declarative rule that has a target, the node takes the target's class and types,
        // and the repeat-type logic below is skipped.
        if (aContext.getFUA().isDeclarativeRule()) {
          // ok, we are in a declarative rule, see if we are in the context of a
          // target property.
          GeneratedCode targetCode = ((FUAInstance) aContext
            .getFUA()).getDeclarativeTarget();
          if (targetCode != null) {
            // yup. it has a target.
            aPRReferenceNodeInfo.setClassName(targetCode
              .getClassInfo().getClassName());
            aPRReferenceNodeInfo.setJavaType(targetCode
              .getTSJavaType());
            aPRReferenceNodeInfo.setPegaType(targetCode
              .getTSPegaType());

            return aPRReferenceNodeInfo;
          }
        }
        // Otherwise the class is the @baseclass placeholder, and the types come from the kind of
        // repeat being generated.
        aPRReferenceNodeInfo.setClassName("@baseclass");
        String repeatType = ((FUAInstance) aContext.getFUA())
          .getCurrentRepeatType();
        // embedded and page repeats make the node an included page with mode 'S'. propertylist and
        // propertygroup give a text clipboard property with mode 's', and repeat gives integer
        // types. Unknown repeat kinds, or no repeat at all, default to a text property.
        if (repeatType != null) {
          if ("embedded".equals(repeatType)) {
            aPRReferenceNodeInfo
              .setPegaType(TypeCodesPega.INCLUDED_PAGE);
            aPRReferenceNodeInfo.setJavaType(TypeCodesJava.CLIPBOARD_PAGE);
            aPRReferenceNodeInfo.setMode('S');
          } else if ("page".equals(repeatType)) {
            aPRReferenceNodeInfo
              .setPegaType(TypeCodesPega.INCLUDED_PAGE);
            aPRReferenceNodeInfo.setJavaType(TypeCodesJava.CLIPBOARD_PAGE);
            aPRReferenceNodeInfo.setMode('S');
          } else if ("propertylist".equals(repeatType)) {
            aPRReferenceNodeInfo.setPegaType(TypeCodesPega.TEXT);
            aPRReferenceNodeInfo
              .setJavaType(TypeCodesJava.CLIPBOARD_PROPERTY);
            aPRReferenceNodeInfo.setMode('s');
          } else if ("propertygroup".equals(repeatType)) {
            aPRReferenceNodeInfo.setPegaType(TypeCodesPega.TEXT);
            aPRReferenceNodeInfo
              .setJavaType(TypeCodesJava.CLIPBOARD_PROPERTY);
            aPRReferenceNodeInfo.setMode('s');
          } else if ("repeat".equals(repeatType)) {
            aPRReferenceNodeInfo.setPegaType(TypeCodesPega.INTEGER);
            aPRReferenceNodeInfo.setJavaType(TypeCodesJava.INT);
            aPRReferenceNodeInfo.setMode('s');
          } else {
            // default as string.Dont error for this
            aPRReferenceNodeInfo.setPegaType(TypeCodesPega.TEXT);
            aPRReferenceNodeInfo
              .setJavaType(TypeCodesJava.CLIPBOARD_PROPERTY);
            aPRReferenceNodeInfo.setMode('s');
          }
        } else {
          aPRReferenceNodeInfo.setPegaType(TypeCodesPega.TEXT);
          aPRReferenceNodeInfo
            .setJavaType(TypeCodesJava.CLIPBOARD_PROPERTY);
          aPRReferenceNodeInfo.setMode('s');
        }
        return aPRReferenceNodeInfo;
      } else if (pageName.equalsIgnoreCase("primary")
              || pageName.equalsIgnoreCase("PrImArYpAgE")) {
        // This branch and the ones after it set either pageDescriptor or pageClassName, and the
        // code after them combines the two to pick the starting class.
        pageDescriptor = aFua.getPrimaryDescriptor();
      } else if (pageName.equalsIgnoreCase("mysteppage")
              || pageName.equalsIgnoreCase("steppage")) {
        // Get the current task page descriptor
        pageDescriptor = aFua.getPageDescriptor("", true);
      } else if (pageName.equals("top")) {
        // top takes the class defined for the primary page rather than a descriptor, so
        // haveDerivedClass becomes true further down.
        pageClassName = aFua.getBuilder().getDefinedPrimaryPageClass();
      } else if (pageName.equals("parent")) {
        // this in declarative only. if it outside, then we will error it.
        String declarativeContext = ((FUAInstance) aFua)
          .getDeclarativePageContext();
        // parent needs the declarative page context. findParentClassFromPageContext walks that
        // context from the top class, and without a context an error is added and the class later
        // falls back to @baseclass.
        if ((declarativeContext != null)
            && (declarativeContext.length() > 0)) {
          pageClassName = findParentClassFromPageContext(aFua,
            declarativeContext);
        } else {
          String msgDescr = "FUAInstance-ParentWithDeclarativeOnly";
          aContext.addError(msgDescr);
        }
      } else {
        // Get a page descriptor for the page with the given name
        pageDescriptor = aFua.getPageDescriptor(pageName, false);
        // Only these named, non-keyword pages can trigger the unknown-page error when neither a
        // descriptor nor a class is found.
        reportUnknownPage = true;

        // For names starting with locate, only the first segment is checked against
        // pages-and-classes, and a match type of 'N' adds an error naming the page.
        if (pageName.startsWith("locate")) {
          PageDescriptor result = FUAPagesAndClassesHelper
            .detectPageInPagesAndClasses(aFua, aReference.subList(0,
                1));
          char matchType = result.getMatchType();
          if (matchType == 'N') {
            String msgDescr = "FUAInstance-DefineLocatePageName\t"
                              + pageName;
            aContext.addError(msgDescr);
          }
        }
      }

      // A descriptor's class takes precedence. A class found without a descriptor, from top or
      // parent, is flagged as derived so the relative-reference branch does not treat the page as
      // unknown.
      if (pageDescriptor != null) {
        pageClassName = pageDescriptor.getClassName();
      } else if (pageClassName != null) {
        haveDerivedClass = true;
      }
      if ((pageClassName != null) && (pageClassName.length() > 0)) {
        // A symbolic starting class types the page itself as text with mode 's'.
        if (oGuessedClassList.contains(StringUtils.toLowerCase(
            null, pageClassName.trim()))) {
          aPRReferenceNodeInfo.setClassName(pageClassName);
          aPRReferenceNodeInfo.setMode('s');
          aPRReferenceNodeInfo.setTypesFromPegaType(TypeCodesPega.TEXT);
        }
      } else {
        // A missing or empty class falls back to @baseclass, so the dictionary lookups that follow
        // always get a class name.
        pageClassName = "@baseclass";
      }
      aPRReferenceNodeInfo.setClassName(pageClassName);

      // matchCountFromPagesAndClasses is the index of the first segment that getPropertyInfo
      // examines. It stays 1, which skips the page name, unless pages-and-classes matched more
      // segments.
      int numberOfComponents = aReference.size();
      int matchCountFromPagesAndClasses = 1;
      // A bare page name such as the single segment primary is itself a page, so it is typed as an
      // included page with mode 'S' before any walk.
      if (numberOfComponents == 1) {
        aPRReferenceNodeInfo.setMode('S');
        aPRReferenceNodeInfo.setTypesFromPegaType(TypeCodesPega.INCLUDED_PAGE);
      }

      // Lookup the class name
      boolean isRelativeReference = false;
      // A first segment that trims to nothing marks a reference relative to the current page.
      if (pageName.trim().length() == 0) {
        isRelativeReference = true; // this is a relative reference
      }

      // Relative references skip the pages-and-classes lookup unless the context forces it; named
      // pages always go through that lookup.
      if (isRelativeReference && !aContext.getForcePAndCLookup()) {
        // relative reference without a pages and classes lookup
        if ((pageDescriptor == null) && !haveDerivedClass) {
          if (reportUnknownPage) {
            if (oLog.isWarnEnabled()) {
              oLog
                .warn("PegaEL-InvalidExpression\tUnable to get page descriptor for \""
                      + pageName + "\"");
            }
            String msgDescr = "FUAInstance-UnknownPageName\t"
                              + pageName;
            aContext.addError(msgDescr);
          }

          // arbitrary clipboard page.
          if (isPxResults(aReference)) {
            aPRReferenceNodeInfo.setMode('L');
            aPRReferenceNodeInfo
              .setTypesFromPegaType(TypeCodesPega.CLIPBOARD_PROPERTY);
          } else {
            aPRReferenceNodeInfo.setMode('s');
            aPRReferenceNodeInfo.setTypesFromPegaType(TypeCodesPega.TEXT);
          }
          pageClassName = "@baseclass";
          aPRReferenceNodeInfo.setClassName(pageClassName);
          return aPRReferenceNodeInfo;
        }
      } else {
        // detectPageInPagesAndClasses gets the whole reference and reports how many segments it
        // matched. The property walk resumes after them; for example, getMatchSegments() of 1
        // makes it start at index 2.
        PageDescriptor result = FUAPagesAndClassesHelper
          .detectPageInPagesAndClasses(aFua, aReference);
        char matchType = result.getMatchType();
        if (matchType != 'N') {
          int startIndex = 1;
          matchCountFromPagesAndClasses = result.getMatchSegments() + 1;
          char mode = 'S';
          // With match type 'E', more segments and a known descriptor, a trial walk from segment 1
          // with error reporting off supplies the mode of the resolved property.
          if ((matchType == 'E')
              && (numberOfComponents > startIndex) && (pageDescriptor != null)) {
            // there are more segments here, so can use the property name
            // lookup
            startIndex = 1;
            PRReferenceNodeInfo tempNodeInfo = getPropertyInfo(aContext,
              aReference, startIndex, pageClassName, PRReferenceNodeInfo
                .getInstance(), false);
            if (tempNodeInfo != null) {
              mode = tempNodeInfo.getMode();
              ClassInfo classInfo = tempNodeInfo.getClassInfo();
              if (classInfo != null) {
                // A resolved mode other than S, L or G is reported as a message on the rule's
                // pages-and-classes definition, not on the translator context.
                if ((mode != 'S') && (mode != 'L') && (mode != 'G')) {
                  // a non-page property cannot be overridden in Pages & Classes
                  StringBuffer errMsg = StringBufferFactory
                    .acquire(256);
                  errMsg.append("PegaEL-InvalidExpression\t").append(
                    result.getPageName()).append(
                    " is defined as a non-page property and "
                      + "cannot be overriden in ").append(
                    " Pages & Classes.");
                  aFua.getDefinition().addMessage(
                    StringBufferFactory.exchangeForString(errMsg),
                    "pyPagesAndClasses");

                }
              }
              // The trial node info is handed back to AntlrFactory once its mode has been read, so
              // it must not be used after this point.
              AntlrFactory.freeNodeInfo(tempNodeInfo);

              // A trailing pxResults forces mode 'L' whether or not the trial walk succeeded.
              if (isPxResults(aReference)) {
                mode = 'L';
              }
            } else {
              // we need to force special casing for pxResults
              if (isPxResults(aReference)) {
                // this is likely a code pair. Force mode to L
                mode = 'L';
              }
            }
          }
          // correct the class name
          pageClassName = result.getClassName();
          // The class reported by pages-and-classes replaces the descriptor's class for the rest
          // of the walk.
          aPRReferenceNodeInfo.setClassName(pageClassName);
          // The cache key is a mode prefix followed by the class. For example, mode 'G' with class
          // MyClass looks up G?NMyClass, and every mode other than G or L uses the S prefix.
          String entryCodeToUse = "S?N";
          switch (mode) {
          case 'G':
            entryCodeToUse = "G?N";
            break;
          case 'L':
            entryCodeToUse = "L?N";
            break;
          default:
          }

          ImmutablePropertyInfo standInPropInfo = DictionaryCache.getPropertyInfo(entryCodeToUse + pageClassName);
          // The cached dictionary entry for that key is attached to the page node, together with
          // the chosen mode and the included-page types.
          aPRReferenceNodeInfo.setPropertyInfo(standInPropInfo);
          aPRReferenceNodeInfo.setMode(mode);
          aPRReferenceNodeInfo
            .setTypesFromPegaType(TypeCodesPega.INCLUDED_PAGE);
          if (oGuessedClassList.contains(StringUtils
            .toLowerCase(null, pageClassName.trim()))) {
            // it looked like a symbol class
          }
          // Flags the node when the page name is also a parameter declared with type page.
          if (isPageParameter(aFua, pageName)) {
            aPRReferenceNodeInfo.setPageParam(true);
          }

        }
      }

      // Clipboard references that did not return earlier finish here. The property walk starts at
      // matchCountFromPagesAndClasses with errors reported, and its result, which may be null,
      // replaces the node info.
      aPRReferenceNodeInfo = getPropertyInfo(aContext, aReference,
        matchCountFromPagesAndClasses, pageClassName,
        aPRReferenceNodeInfo, true);
    }
    if (oLog.isDebugEnabled()) {
      oLog.debug(aPRReferenceNodeInfo);
    }
    return aPRReferenceNodeInfo;
  }

  /**
   * Resolve a method call.
   * 
   * @param aNodeInfo
   *            info about the method call (function name, parameter count, and
   *            reference)
   * @param aFua
   *            firstuseassembler
   * 
   * @return info about the method call
   */
  public static PRFunctionNodeInfo resolveMethodCall(
      PRFunctionNodeInfo aNodeInfo, FirstUseAssembler aFua) {
    // Delegates entirely to RUFReferenceHelper.
    return RUFReferenceHelper.resolveMethodCall(aNodeInfo, aFua);
  }

  /**
   * Helper for getting information about reference to parameter.
   */
  private static PRReferenceNodeInfo getParamNodeInfo(String aTypeString) {
    PRReferenceNodeInfo prReferenceNodeInfo = null;

    // A null type string yields null, which getReferenceInfo treats as no usable definition and
    // replaces with a String default.
    if (aTypeString == null) {
      return null;
    }

    prReferenceNodeInfo = PRReferenceNodeInfo.getInstance();
    // The node's types are derived from the declared parameter type string.
    prReferenceNodeInfo.setTypesForParamDefinition(aTypeString);

    return prReferenceNodeInfo;
  }

  /**
   * Helper for getting information about reference to a local parameter.
   */
  private static PRReferenceNodeInfo getLocalNodeInfo(String aTypeString) {
    PRReferenceNodeInfo prReferenceNodeInfo = null;

    // Same null contract as getParamNodeInfo, so the caller's String fallback applies here too.
    if (aTypeString == null) {
      return null;
    }

    prReferenceNodeInfo = PRReferenceNodeInfo.getInstance();

    // Local variables use their own type mapping, separate from the one for parameters.
    prReferenceNodeInfo.setTypesForLocalDefinition(aTypeString);

    return prReferenceNodeInfo;
  }

  /**
   * Given a list of strings and an expression string, add the expression string
   * to the end of the strings and return the list.
   * 
   * @param aErrorList
   * @param aExpStr
   * @return the list of strings with the expression string appended.
   */
  public static List appendExpressionStringToErrorMessages(Collection aErrorList,
      String aExpStr) {
    // The input is copied into a new list, so the caller's collection is not altered. Each element
    // must be a String and becomes the message, a tab, then the expression; for example, M with
    // expression .X gives M, a tab, and .X. Empty input gives an empty list.
    ArrayList errorList = new ArrayList(aErrorList);
    StringBuffer errorMsg = null;
    for (int i = 0; i < errorList.size(); i++) {
      errorMsg = new StringBuffer((String) errorList.get(i));
      errorMsg.append('\t').append(aExpStr);
      errorList.set(i, errorMsg.toString());
    }
    return errorList;
  }

  /**
   * Find the parent class of the property
   *
   * @param aFua
   * @param pageContext
   * @return class name for the parent page
   */
  private static String findParentClassFromPageContext(FirstUseAssembler aFua,
      String pageContext) {
    // Needs both the primary page class and a non-empty context. If either is missing, or the top
    // class is unknown to the dictionary, null is returned and the caller falls back to
    // @baseclass.
    String topClass = aFua.getBuilder().getDefinedPrimaryPageClass();
    if ((topClass == null) || (pageContext == null)
        || (pageContext.length() == 0)) {
      return null;
    }
    Dictionary dictionary = aFua.getDictionary();
    ClassInfoImpl classInfo = (ClassInfoImpl) dictionary
      .getClassInfo(topClass);
    if (classInfo == null) {
      return null;
    }

    // StringTokenizer drops empty tokens, so a leading or doubled dot adds no segment.
    StringTokenizer st = new StringTokenizer(pageContext, ".");
    ArrayList listOfTokens = new ArrayList();
    if (pageContext.trim().indexOf(".") == 0) {
      // use fall back?
    }
    while (st.hasMoreTokens()) {
      listOfTokens.add(st.nextToken());
    }
    String theClassName = classInfo.getClassName();
    // Walks every token except the last, which names the property inside the parent page. For
    // example, context Order.Items(1).Price walks Order and then Items, and returns the embedded
    // class of Items.
    for (int i = 0; i < listOfTokens.size() - 1; i++) {
      // An earlier failed lookup has nulled classInfo, which ends the walk here with a null
      // result.
      if (classInfo == null) {
        theClassName = null;
      } else {
        theClassName = classInfo.getClassName();
      }

      if (theClassName == null) {
        break;
      }

      String nextName = listOfTokens.get(i).toString();
      if (nextName == null) {
        theClassName = null;
        continue;
      }

      // Strips a trailing subscript such as (1) so that the bare property name is looked up.
      int indexOfParen = nextName.lastIndexOf("(");
      if (indexOfParen != -1) {
        // remove the selector
        nextName = nextName.substring(0, indexOfParen);
      }
      nextName = nextName.trim();
      if (nextName.length() <= 0) {
        theClassName = null;
        continue;
      }

      ImmutablePropertyInfo propertyInfo = classInfo
        .getImmutablePropertyInfo(nextName, true);
      // An unknown property nulls both the class info and the result, so the next pass breaks out
      // of the loop.
      if (propertyInfo == null) {
        classInfo = null;
        theClassName = null;
        continue;
      }

      // For a non-page property classInfo is left as it was. A later token is then looked up in
      // the same class, while a last walked token leaves the result null.
      theClassName = propertyInfo.getEmbeddedPageClass();
      if (theClassName == null) {
        // not a page of any kind
      } else {
        classInfo = (ClassInfoImpl) dictionary
          .getClassInfo(theClassName);
      }
    }

    return theClassName;
  }

  /**
   * Create a declarative reference from the given node info.
   *
   * @param aPRReferenceNodeInfo
   *            metadata describing reference
   * @param aContext
   */
  private static void createDeclarativeReference(FirstUseAssembler aFUA,
      List aReference, PRReferenceNodeInfo aPRReferenceNodeInfo,
      TranslatorContext aContext) {
    // Declarative references are only recorded while the rule is being edited.
    if (!(aFUA.isEditing())) {
      return;
    }

    // create a declarative reference.
    StringBuffer refBuilder = StringBufferFactory.acquire(64); // for the full
                                                              // reference
    DeclarativeReference oneRef = null; // for each full java reference

    // theClassName starts as the class of the rule being defined and advances segment by segment
    // in the loop below.
    String declContext = ((FUAInstance) aFUA)
      .getDeclarativePageContext();
    String theClassName = aFUA.getDefinition()
      .getString("pyClassName");
    boolean usesContext = true;
    // Each branch builds a dotted path in refBuilder. For top, parent and named pages the first
    // segment is replaced in place with an empty one, which appendAReference then skips, so the
    // caller's list is modified.
    if (((String) aReference.get(0)).equalsIgnoreCase("top")) {
      aReference.remove(0);
      aReference.add(0, "");
      appendAReference(refBuilder, aReference);
    } else if (((String) aReference.get(0)).equalsIgnoreCase("parent")) {
      aReference.remove(0);
      aReference.add(0, "");
      // parent with no declarative context adds an error quoting at most the first two segments
      // and records nothing.
      if ((declContext == null) || (declContext.length() <= 0)) {
        String theReference = (String) aReference.get(0);
        if (aReference.size() > 1) {
          theReference = theReference + "."
                         + (String) aReference.get(1);
        }
        aContext
          .addError("InvalidReference\t"
                    + theReference
                    + "\tCannot use parent on top-level reference");
        return;
      }

      // The declarative context is shortened by one element with subReference and prefixed to the
      // remaining segments.
      PropertyReference br = PropertyReferencePool.get(
        declContext, true);
      PropertyReference newBr = br.subReference(0, br.size() - 1);
      refBuilder.append(newBr.toString());
      refBuilder.append('.');
      appendAReference(refBuilder, aReference);
    } else if (((String) aReference.get(0)).length() > 1) {
      // could be a secondary page
      String pageName = (String) aReference.get(0);
      List tempList = new LinkedList();
      tempList.add(pageName);
      // A named page must be found in pages-and-classes, otherwise nothing is recorded. When it is
      // found, its class starts the walk and usesContext is false because the path does not hang
      // off the declarative context.
      PageDescriptor result = FUAPagesAndClassesHelper
        .detectPageInPagesAndClasses(aFUA, tempList);
      char matchType = result.getMatchType();
      if (matchType == 'N') {
        return;
      }
      theClassName = result.getClassName();
      aReference.remove(0);
      aReference.add(0, "");
      appendAReference(refBuilder, aReference);
      usesContext = false;
    } else {
      // relative
      if ((declContext != null) && (declContext.length() > 0)) {
        refBuilder.append(declContext);
        refBuilder.append('.');
      }
      appendAReference(refBuilder, aReference);
    }

    // we have the expanded reference.
    StringBuffer partialRef = StringBufferFactory.acquire(64);
    // One DeclarativeReference is added per path prefix. For A.B.C, the paths .A, .A.B and .A.B.C
    // are recorded with leaf properties A, B and C.
    StringTokenizer st = new StringTokenizer(refBuilder.toString(),
      ".");
    while (st.hasMoreTokens()) {
      String theSegment = st.nextToken();
      partialRef.append(".").append(theSegment);
      oneRef = buildDeclarativeReference(aPRReferenceNodeInfo,
        theClassName, partialRef, theSegment);
      oneRef.mUsesContext = usesContext;
      aContext.addDeclarativeReference(oneRef);
      // set up for the next iteration.
      ClassInfo ci = aFUA.getDictionary().getClassInfo(theClassName);
      // The next class defaults to the node's final class. It is replaced by the embedded class
      // when the segment is a page, page-list or page-group property of the current class.
      theClassName = aPRReferenceNodeInfo.getClassName();
      if (ci != null) {
        ImmutablePropertyInfo pi = ((ClassInfoImpl) ci)
          .getImmutablePropertyInfo(theSegment, true);
        if (pi != null) {
          if ((pi.isModePage()) || (pi.isModePageGroup())
              || (pi.isModePageList())) {
            theClassName = pi.getEmbeddedPageClass();
          }
        }
      }
    }
    // Returns both pooled buffers to StringBufferFactory.
    StringBufferFactory.release(partialRef);
    StringBufferFactory.release(refBuilder);
    return;
  }

  /**
   * Concatenate a full reference.
   *
   * @param aRefBuilder
   *            where to put the text
   * @param aReference
   *            the reference.
   */
  private static void appendAReference(StringBuffer aRefBuilder,
      List aReference) {
    String ref;
    // Empty segments are skipped, and a dot follows each non-empty segment that is not last; for
    // example, the segments empty, A, B give A.B.
    for (int i = 0; i < aReference.size(); i++) {
      ref = (String) aReference.get(i);
      if (ref.length() > 0) {
        aRefBuilder.append((String) aReference.get(i));
        if (i < (aReference.size() - 1)) {
          aRefBuilder.append('.');
        }
      }
    }
  }

  /**
   * Create a declarative reference.
   *
   * @param aPRReferenceNodeInfo
   * @param aClassName
   * @param aRefBuilder
   * @param aLeafProperty
   */
  private static DeclarativeReference buildDeclarativeReference(
      PRReferenceNodeInfo aPRReferenceNodeInfo, String aClassName,
      StringBuffer aRefBuilder, String aLeafProperty) {
    DeclarativeReference oneRef = new DeclarativeReference();
    // mFullDesignatedClassPath keeps the path exactly as built, while mDesignatedClassPath holds
    // the form produced by FUAInstance.normalizePageReference. The caller sets mUsesContext.
    oneRef.mFullDesignatedClassPath = aRefBuilder.toString();
    oneRef
      .mDesignatedClassPath = FUAInstance
        .normalizePageReference(aRefBuilder.toString());
    oneRef.mDesignatedProperty = aLeafProperty;
    oneRef.mDesignatedClass = aClassName;
    return oneRef;
  }

  /**
   * Check whether the given page name is a parameter page.
   * 
   * @param aFUA
   *            First use assembler
   * @param aPageName
   *            parameter name
   * @return true if this parameter is of type "page"
   */
  private static boolean isPageParameter(FirstUseAssembler aFUA,
      String aPageName) {
    // True only when a parameter with exactly this name has a type of page, compared ignoring
    // case; a missing parameter list gives false.
    boolean isPageParameter = false;
    ClipboardProperty parameterPageList = aFUA.getParameters();
    if (parameterPageList != null) {
      Iterator pli = parameterPageList.iterator();
      while (pli.hasNext()) {
        ClipboardProperty clipProp = (ClipboardProperty) pli.next();
        ClipboardPage cp = clipProp.getPageValue();
        if (cp.getString("pyParametersParamName").equals(aPageName)) {
          String typeString = cp.getString("pyParametersParamType");
          if (typeString.equalsIgnoreCase("page")) {
            isPageParameter = true;
            break;
          }
        }
      }
    }
    return isPageParameter;
  }

  /**
   * Lookup properties.
   * 
   * @param aContext
   *            the generator context
   * @param aReference
   *            the reference to look up
   * @param aStartIndex
   *            the segment index to start with
   * @param aPageClassName
   *            the name of the class to start with
   * @param aPRReferenceNodeInfo
   *            Node info.
   * @return the node info for the property, or null if the property couldn't be
   *         resolved
   */
  private static PRReferenceNodeInfo getPropertyInfo(TranslatorContext aContext,
      List aReference, int aStartIndex, String aPageClassName,
      PRReferenceNodeInfo aPRReferenceNodeInfo, boolean aFlagErrors) {
    String attribName, nextName;
    ImmutablePropertyInfo propertyInfo = null;
    int numberOfComponents = aReference.size();

    FirstUseAssembler fuaInstance = aContext.getFUA();
    Dictionary dictionary = fuaInstance.getDictionary();
    boolean isSelectorPresent = false;
    // Declarative rules allow wildcard property lookups. The same flag relaxes the list subscript
    // check and makes postProcessNodeInfo record declarative references.
    boolean isDeclarativeRuleSoPermitWildCards = fuaInstance
      .isDeclarativeRule();
    boolean hasEmptySelector = false;
    boolean symbolicClass = false;
    String pageClassName = aPageClassName;
    // A symbolic starting class turns unknown segments into text nodes instead of warnings.
    if (oGuessedClassList.contains(StringUtils.toLowerCase(null, pageClassName
      .trim()))) {
      symbolicClass = true; // won't know about beans (classes) that are used
    }
    // classInfo tracks the walk, and each page-like segment replaces it with the class of its
    // embedded page.
    ClassInfoImpl classInfo = (ClassInfoImpl) dictionary
      .getClassInfo(pageClassName);
    // Segments from aStartIndex onward are resolved in order. Page-like segments descend into
    // their embedded class, and the last segment's property fills the node.
    for (int i = aStartIndex; i < numberOfComponents; i++) {
      nextName = aReference.get(i).toString();
      if (nextName == null) {
        continue;
      }
      // A parenthesis marks a selector. The text between the last opening parenthesis and the
      // final character is tested for emptiness, so Items() has an empty selector.
      // hasEmptySelector stays set for the rest of the walk, while isSelectorPresent reflects only
      // the latest segment.
      int indexOfParen = nextName.lastIndexOf("(");
      // now, make sure we are not a simple name with a selector, where the
      // selector could be CURRENT
      attribName = null;
      isSelectorPresent = false;
      if (indexOfParen >= 0) {
        isSelectorPresent = true;
        String selectorString = nextName.substring(indexOfParen + 1,
          nextName.length() - 1);
        if ((selectorString == null) || (selectorString.length() == 0)) {
          hasEmptySelector = true;
        }
        // The whole segment, selector included, is used as the lookup name.
        attribName = nextName;
      } else {
        attribName = nextName;
      }
      // Remembers which class supplied the property, because the thread-dictionary fallback may
      // replace it.
      ClassInfo propertyFromClass = classInfo;
      propertyInfo = classInfo.getImmutablePropertyInfo(attribName,
        isDeclarativeRuleSoPermitWildCards);
      String checkClass = classInfo.getClassName();

      // When the rule's dictionary lacks the property, an editing session also searches the
      // thread's dictionary. A hit there is used but warns that the property lives in another
      // ruleset; a miss warns of an unknown property.
      if ((propertyInfo == null) && !symbolicClass) {
        String definedClass = null;
        if (fuaInstance.isEditing()) {
          // search the thread's dictionary for a matching property
          Dictionary userDictionary = fuaInstance.getThread()
            .getDictionary();
          ClassInfoImpl userClassInfo = (ClassInfoImpl) userDictionary
            .getClassInfo(checkClass);
          ImmutablePropertyInfo checkPropertyInfo = null;
          String definedRuleSet = "";
          String definedRuleSetVersion = "";
          if (userClassInfo != null) {
            checkPropertyInfo = userClassInfo.getImmutablePropertyInfo(
              attribName, isDeclarativeRuleSoPermitWildCards);
            if (checkPropertyInfo != null) {
              ClipboardPage propDef = userClassInfo
                .getPropertyDefinition(attribName);
              definedClass = propDef.getString("pyClassName");
              definedRuleSet = propDef.getString("pyRuleSet");
              definedRuleSetVersion = propDef
                .getString("pyRuleSetVersion");
            }

          }
          if (definedClass != null) {
            if (aFlagErrors) {
              aContext.addWarning("Validate-ReferencesWrongRuleset\t"
                                  + attribName
                                  + "\t (found property "
                                  + definedClass + '.' + attribName
                                  + " in " + definedRuleSet + ':'
                                  + definedRuleSetVersion + ')');
            }
            propertyInfo = checkPropertyInfo;
            propertyFromClass = userClassInfo;
          } else {
            if (aFlagErrors) {
              aContext.addWarning("UnknownProperty\t" + checkClass
                                  + '.' + attribName);
            }
          }
        }
        if (oLog.isDebugEnabled()) {
          oLog.debug("Found an invalid reference - " + aReference);
        }
        // A property found in neither dictionary ends the walk with defaults based on the class
        // that was searched.
        if (propertyInfo == null) {
          setDefaults(aPRReferenceNodeInfo, aReference, checkClass);
          break;
        }
      }
      if (propertyInfo != null) {
        // With error reporting on, the property is looked up again without its subscript. This
        // warns when no definition exists, or when the defined name differs only in case.
        if (aFlagErrors) {
          // Check if we have the actual property first
          String attribNameOnly = PropertyReference
            .removeSubscript(attribName);
          ImmutablePropertyInfo pi = classInfo
            .getImmutablePropertyInfo(attribNameOnly);
          if (pi == null) {
            // unknown property definition
            aContext.addWarning("PropertyDefNotFound\t"
                                + checkClass + "\t" + attribName);
          } else {
            String definedPropertyName = ((DictionaryImpl) dictionary)
              .getDefinedPropertyName(classInfo.getClassName(),
                attribNameOnly);
            if (!definedPropertyName.equals(attribNameOnly)) {
              aContext.addWarning("PropertyCaseMismatch\t"
                                  + checkClass + "\t" + attribName
                                  + "\t" + definedPropertyName);
            }
          }
        }

        char mode = propertyInfo.getMode();
        char type = propertyInfo.getType();
        String javaObjClass = propertyInfo.getJavaObjectClass();
        String embeddedPageClass = propertyInfo.getEmbeddedPageClass();
        String entryCode = propertyInfo.getEntryCode();

        /*
         * now, we need to differentiate between list/groups and page lists
         */
        if ((mode == 'S') || (mode == 'L') || (mode == 'G')) {
          // A list or group that is not the last segment needs a subscript, and it must be
          // non-empty unless wildcards are allowed.
          if (aFlagErrors
              && ((mode == 'L') || (mode == 'G'))
              && !((isSelectorPresent) && (!hasEmptySelector || isDeclarativeRuleSoPermitWildCards))
              && (i + 1 != numberOfComponents)) {
            aContext
              .addError("PegaEL-InvalidExpression\tList/group property reference "
                        + attribName
                        + " is missing a valid subscript "
                        + "value and cannot reference an embedded property.");
          }
          classInfo = (ClassInfoImpl) dictionary
            .getClassInfo(embeddedPageClass);
          // An embedded class unknown to the dictionary makes the whole lookup return null, so
          // postProcessNodeInfo is skipped.
          if (classInfo == null) {
            return null;
          }
          // Reaching a symbolic embedded class before the last segment ends the walk with a text
          // node in the class the walk started from.
          if ((i != numberOfComponents - 1)
              && oGuessedClassList.contains(StringUtils.toLowerCase(
                null, embeddedPageClass.trim()))) {
            // this is an IJ mode, and we have recursed inside of it.
            aPRReferenceNodeInfo.setClassName(pageClassName);
            aPRReferenceNodeInfo.setMode('s');
            aPRReferenceNodeInfo.setTypesFromPegaType(TypeCodesPega.TEXT);
            break;
          }
          // The class name is updated at every page-like step, but property details are only set
          // for the last segment.
          aPRReferenceNodeInfo.setClassName(embeddedPageClass);
          if (i == numberOfComponents - 1) {
            aPRReferenceNodeInfo.setPropertyInfo(propertyInfo);
            aPRReferenceNodeInfo.setPropertyName(attribName);
            aPRReferenceNodeInfo.setClassInfo(propertyFromClass);
            aPRReferenceNodeInfo.setMode(mode);
            aPRReferenceNodeInfo.setTypesFromPegaType(TypeCodesPega
              .getFromPropertyInfoType(type));
            aPRReferenceNodeInfo.setJavaObjectClass(javaObjClass);
            aPRReferenceNodeInfo.setEntryCode(entryCode);
          }
        } else {
          // A non-page property cannot be followed by more segments, so the lookup returns null.
          if (i != numberOfComponents - 1) {
            // we have hit a terminating all
            return null;
          }
          aPRReferenceNodeInfo.setPropertyInfo(propertyInfo);
          aPRReferenceNodeInfo.setClassInfo(propertyFromClass);
          aPRReferenceNodeInfo.setPropertyName(attribName);
          aPRReferenceNodeInfo.setMode(mode);
          aPRReferenceNodeInfo.setTypesFromPegaType(TypeCodesPega
            .getFromPropertyInfoType(type));
          aPRReferenceNodeInfo.setJavaObjectClass(javaObjClass);
          aPRReferenceNodeInfo.setEntryCode(entryCode);
        }
        // continue, in case of recursive properties
      } else {
        // Under a symbolic class an unknown segment ends the walk as a text node, without any
        // warning.
        if (symbolicClass) {
          // okay, adjust for the class that we were passed and that we have
          // recursed into.
          aPRReferenceNodeInfo.setClassName(pageClassName);
          aPRReferenceNodeInfo.setMode('s');
          aPRReferenceNodeInfo.setTypesFromPegaType(TypeCodesPega.TEXT);

          break;
        }
      }
    }

    // Runs after every exit from the loop except the null returns.
    postProcessNodeInfo(aContext, aPRReferenceNodeInfo, aReference,
      isSelectorPresent, hasEmptySelector,
      isDeclarativeRuleSoPermitWildCards);
    return aPRReferenceNodeInfo;
  }

  private static void postProcessNodeInfo(TranslatorContext aContext,
      PRReferenceNodeInfo aPRReferenceNodeInfo, List aReference,
      boolean aIsSelectorPresent, boolean aHasEmptySelector,
      boolean aIsDeclarativeRuleSoPermitWildCards) {
    FirstUseAssembler aFUA = aContext.getFUA();
    // internal or included page
    if ((aPRReferenceNodeInfo != null)
        && aPRReferenceNodeInfo.getPegaType().isPageLike()) {
      // Any page-like type code is collapsed into the included-page type.
      aPRReferenceNodeInfo.setTypesFromPegaType(TypeCodesPega.INCLUDED_PAGE);
    }

    if (aPRReferenceNodeInfo != null) {
      // Notes the property as used in its supplying class, but only when a class info was set on
      // the node.
      ClassInfo classInfo = aPRReferenceNodeInfo.getClassInfo();
      if (classInfo != null) {
        ((FUAInstance) aFUA).notePropertyUsed(classInfo
          .getClassName(), aPRReferenceNodeInfo
          .getPropertyName());
      }

      // we have resolved the property info, handle selectors from here on.
      // if the node is not a selector, we have a CLIPBOARD_PROPERTY_COLLECTION
      // if the referenceMode is not L/G, we have a clipboard property and
      // value.
      //

      char referenceMode = aPRReferenceNodeInfo.getMode();
      // Without a selector, list, group and the other collection modes, in either case, get the
      // clipboard-property Java type. With a selector the mode changes: l and g to s, o and O to
      // J, u and U to ?, and L and G to S.
      if (!aIsSelectorPresent
          && ((referenceMode == 'L') || (referenceMode == 'G')
              || (referenceMode == 'g')
              || (referenceMode == 'l')
              || (referenceMode == 'O')
              || (referenceMode == 'o')
              || (referenceMode == 'U') || (referenceMode == 'u'))) {
        aPRReferenceNodeInfo
          .setJavaType(TypeCodesJava.CLIPBOARD_PROPERTY);
      } else if (aIsSelectorPresent) {
        // there is a selector, so change mode to be s when it is not an
        // embedded page property, when there was no selector.
        if ((referenceMode == 'l') || (referenceMode == 'g')) {
          aPRReferenceNodeInfo.setMode('s');
        } else if ((referenceMode == 'o') || (referenceMode == 'O')) {
          aPRReferenceNodeInfo.setMode('J');
        } else if ((referenceMode == 'u') || (referenceMode == 'U')) {
          aPRReferenceNodeInfo.setMode('?');
        } else if ((referenceMode == 'L') || (referenceMode == 'G')) {
          aPRReferenceNodeInfo.setMode('S');
        }
      }

      // Declarative rules record references for property-reference nodes. An empty selector
      // anywhere in the walk then turns the node into a plain-value property collection.
      if (aIsDeclarativeRuleSoPermitWildCards) {
        if (aPRReferenceNodeInfo.getValueForm() == TypeCodesValueForm.VFORM_PEGA_PROPERTY_REFERENCE) {
          createDeclarativeReference(aFUA, aReference, aPRReferenceNodeInfo,
            aContext);
        }
        if (aHasEmptySelector) {
          // set the mode to something that does not force one of k types
          aPRReferenceNodeInfo
            .setTypesFromPegaType(TypeCodesPega.CLIPBOARD_PROPERTY_COLLECTION);
          aPRReferenceNodeInfo
            .setValueForm(TypeCodesValueForm.VFORM_VALUE);
        }
      } else if (aContext.getFUA().isDeclarativeInvoked()) {
        // Rules invoked declaratively also record references, but skip the empty-selector
        // adjustment.
        if (aPRReferenceNodeInfo.getValueForm() == TypeCodesValueForm.VFORM_PEGA_PROPERTY_REFERENCE) {
          createDeclarativeReference(aFUA, aReference, aPRReferenceNodeInfo,
            aContext);
        }
      }
    }
  }

  /**
   * Indicate if the last segment of the reference is pxResults.
   * 
   * @param aReference
   *            the list of reference segments
   * @return true if the last segment is pxResults, false otherwise
   */
  private static boolean isPxResults(List aReference) {
    // Compares the last segment exactly, with case significant, so the list must not be empty.
    return aReference.get(aReference.size() - 1).equals("pxResults");
  }

  private static void setDefaults(PRReferenceNodeInfo aPRReferenceNodeInfo,
      List aReference, String aClassName) {
    if (aPRReferenceNodeInfo == null) {
      return;
    }

    // A trailing pxResults gives a list-mode included page; anything else becomes a text node with
    // mode 's'. Both cases keep the class that was being searched.
    if (isPxResults(aReference)) {
      aPRReferenceNodeInfo.setClassName(aClassName);
      aPRReferenceNodeInfo.setMode('L');
      aPRReferenceNodeInfo.setTypesFromPegaType(TypeCodesPega.INCLUDED_PAGE);
    } else {
      aPRReferenceNodeInfo.setClassName(aClassName);
      aPRReferenceNodeInfo.setMode('s');
      aPRReferenceNodeInfo.setTypesFromPegaType(TypeCodesPega.TEXT);
    }
  }

}
