/*
 * Assembles the Java source for one rule instance, identified by a rule class and its key values,
 * and then compiles it. A shared FUAManager holds the output buffers, imports, known pages,
 * step-page stack and mode flags. Every instance started from another (an embedded one) reuses its
 * caller's manager, so all of them write into one generated class. getClassSource drives the work:
 * getRules loads the candidate definitions, getCode has the JavaGenerator builder emit the method
 * and wraps it in imports and a class header, and compileClass turns the source into a class. In
 * runtime mode all candidate versions become an if/else chain that is chosen at run time; in
 * editing mode a single definition is assembled.
 */
package com.lanritec.belvarex.engine.generator;

import com.lanritec.belvarex.engine.clipboard.PropertyReference;
import com.lanritec.belvarex.engine.clipboard.PropertyReferencePool;
import com.lanritec.belvarex.engine.context.PREnvironment;
import com.lanritec.belvarex.engine.context.PRNodeImpl;
import com.lanritec.belvarex.engine.database.ClassDefinitionImpl;
import com.lanritec.belvarex.engine.database.RuleCandidate;
import com.lanritec.belvarex.engine.database.RuleChooserImpl;
import com.lanritec.belvarex.engine.database.RulesetContextImpl;
import com.lanritec.belvarex.engine.pal.PALCount;
import com.lanritec.belvarex.engine.pal.PALDuration;
import com.lanritec.belvarex.engine.pal.PALStatistic;
import com.lanritec.belvarex.engine.runtime.Executable;
import com.lanritec.belvarex.engine.translator.FUAJavaGenerateHelper;
import com.lanritec.belvarex.engine.translator.GeneratedCode;
import com.lanritec.belvarex.engine.translator.PRPreprocessor;
import com.lanritec.belvarex.engine.translator.TypeCodesPega;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBufferFactory;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.clipboard.InvalidReferenceException;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.database.BadClassDefinitionException;
import com.lanritec.belvarex.pub.database.BadInputException;
import com.lanritec.belvarex.pub.database.BadInstanceDataException;
import com.lanritec.belvarex.pub.database.ConfigurationException;
import com.lanritec.belvarex.pub.database.Database;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.database.MultipleCircumstancePropertiesException;
import com.lanritec.belvarex.pub.database.MultipleRuleVersionException;
import com.lanritec.belvarex.pub.database.RulesetContext;
import com.lanritec.belvarex.pub.dictionary.Dictionary;
import com.lanritec.belvarex.pub.generator.CodeGenerator;
import com.lanritec.belvarex.pub.generator.ExpressionMap;
import com.lanritec.belvarex.pub.generator.FirstUseAssembler;
import com.lanritec.belvarex.pub.generator.FirstUseAssemblerException;
import com.lanritec.belvarex.pub.generator.JavaGenerator;
import com.lanritec.belvarex.pub.generator.PageDescriptor;
import com.lanritec.belvarex.pub.generator.RuleNotFoundException;
import com.lanritec.belvarex.pub.generator.StringExpression;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.util.PRCodeConstants;
import com.lanritec.belvarex.util.PRCompiler;
import com.lanritec.belvarex.util.PRDateTimeUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;

public class FUAInstance
  implements FirstUseAssembler
{

  public static final String COPYRIGHT = "Copyright (c) 2003  Example Corp.";
  public static final String VERSION = ModuleVersion.register("$Id: FUAInstance.java,v 1.143 2007/03/20 22:26:13 devuser Exp $");
  private static final LogHelper oLog = new LogHelper(com.lanritec.belvarex.engine.generator.FUAInstance.class);
  /**
   * Taken from the node container once, when the class is loaded, and shared by every instance.
   */
  protected static final PRCompiler oCompiler = ((PRNodeImpl)PREnvironment.getNodeContainer()).getCompiler();
  /**
   * Shared with every embedded instance created from this one; holds the runtime flag, database,
   * thread, code buffers and page tables.
   */
  FUAManager mManager;
  /**
   * The instance that embedded this one; null for a primary instance, and cleared by finishCtor.
   */
  FUAInstance mFromFUA;
  JavaGenerator mBuilder;
  ClassDefinitionImpl mClass;
  StringMap mKeys;
  /**
   * Filled lazily by getKeyValues in the order of the class's key properties, with missing keys
   * stored as empty strings; every name-building method fills it on first use.
   */
  String mKeyValues[];
  Map mStreamProperties;
  Map mPropertyDefinitions;
  Map mLocalizedStrings;
  String mAspect;
  /**
   * Holds RuleCandidate objects in runtime mode and clipboard pages in editing mode;
   * mDefiningPages runs parallel to it and caches the page each runtime candidate resolves to.
   */
  Object mDefinitions[];
  ClipboardPage mDefiningPages[];
  /**
   * Stays 401 until setVersion parses a pyJavaGenerateAPIVersion value; getCode takes the JSP path
   * only when it is above 401.
   */
  int mRuleAPIVersion;
  /**
   * Slot of mDefinitions that getDefinition reads; assemble walks it through every candidate and
   * leaves it on the default one.
   */
  int mIndex;
  /**
   * getMethodName builds a name only while this is set and returns null otherwise.
   */
  boolean mInAccess;
  boolean mIsDeclarativeRule;
  boolean mIsDeclarativeInvoked;
  private List mWhenChangeList;
  private List mWillChangeList;
  boolean mIsLocatePageSupported;
  String mLocatePageMethodName;
  String mDeclarativePageContext;
  GeneratedCode mDeclarativeTarget;
  boolean mIsMyStepPageChecked;
  /**
   * Built on the first call of getNormalizePagesAndClasses and reused afterwards, so later edits
   * to the definition's page table are not seen.
   */
  private PageClassLists mNormalizedPagesAndClasses;
  protected boolean mInlining;
  private String mCurrentRepeatType;

  /**
   * Primary instance: only the manager is set and the caller stays null, so isPrimary is true.
   */
  FUAInstance(FUAManager aManager)
  {
    mRuleAPIVersion = 401;
    mIndex = 0;
    mIsDeclarativeRule = false;
    mIsDeclarativeInvoked = false;
    mWhenChangeList = null;
    mWillChangeList = null;
    mIsLocatePageSupported = false;
    mLocatePageMethodName = null;
    mDeclarativePageContext = null;
    mDeclarativeTarget = null;
    mIsMyStepPageChecked = true;
    mNormalizedPagesAndClasses = null;
    mInlining = false;
    mCurrentRepeatType = null;
    mManager = aManager;
  }

  /**
   * Embedded instance that shares the caller's manager and aspect; with a null caller, mManager,
   * mFromFUA and mAspect are all left unset.
   */
  protected FUAInstance(FUAInstance aFromFUA)
  {
    mRuleAPIVersion = 401;
    mIndex = 0;
    mIsDeclarativeRule = false;
    mIsDeclarativeInvoked = false;
    mWhenChangeList = null;
    mWillChangeList = null;
    mIsLocatePageSupported = false;
    mLocatePageMethodName = null;
    mDeclarativePageContext = null;
    mDeclarativeTarget = null;
    mIsMyStepPageChecked = true;
    mNormalizedPagesAndClasses = null;
    mInlining = false;
    mCurrentRepeatType = null;
    if(aFromFUA != null)
    {
      mManager = aFromFUA.mManager;
      mFromFUA = aFromFUA;
      mAspect = aFromFUA.mAspect;
    }
  }

  public final ClassDefinitionImpl getDefiningClass()
  {
    return mClass;
  }

  public boolean isRuntime()
  {
    return mManager.mRuntime;
  }

  public boolean isEditing()
  {
    return !mManager.mRuntime;
  }

  public boolean isPrimary()
  {
    return mFromFUA == null;
  }

  public boolean isEmbedded()
  {
    return mFromFUA != null;
  }

  public JavaGenerator getBuilder()
  {
    return mBuilder;
  }

  public FirstUseAssembler getCaller()
  {
    return mFromFUA;
  }

  public Database getDatabase()
  {
    return mManager.mDatabase;
  }

  public StringMap getKeys()
  {
    return mKeys;
  }

  String getAspect()
  {
    return mAspect;
  }

  /**
   * Class name, then a tab before the first key and a dot before each later key: class "Rule-X"
   * with keys A and B gives "Rule-X\tA.B". The RuleNotFound, NoDefault and similar messages use
   * this text.
   */
  public String getIdentification()
  {
    if(mKeyValues == null)
      getKeyValues();
    StringBuffer ident = StringBufferFactory.acquire(100);
    ident.append(mClass.getName());
    char delim = '\t';
    for(int idx = 0; idx < mKeyValues.length; idx++)
    {
      ident.append(delim).append(mKeyValues[idx]);
      delim = '.';
    }

    return StringBufferFactory.exchangeForString(ident);
  }

  /**
   * Joins the class name, every key and the aspect with underscores, then turns each '-' into '_':
   * class "Rule-X", keys A and B and aspect Y give "Rule_X_A_B_Y".
   */
  public String getTempJavaName()
  {
    if(mKeyValues == null)
      getKeyValues();
    StringBuffer ident = StringBufferFactory.acquire(100);
    ident.append(mClass.getName());
    char delim = '_';
    for(int idx = 0; idx < mKeyValues.length; idx++)
      ident.append(delim).append(mKeyValues[idx]);

    ident.append(delim).append(mAspect);
    StringUtils.replace(ident, '-', '_');
    return StringBufferFactory.exchangeForString(ident);
  }

  /**
   * In runtime mode the candidate at mIndex is turned into a page through the thread on first use
   * and cached in mDefiningPages, so repeated calls do not reload it. Slots that already hold a
   * page are cached as they are. In editing mode the stored page at mIndex is returned directly.
   * Callers that need a particular version must set mIndex first, as getRules and assemble do.
   */
  public ClipboardPage getDefinition()
  {
    if(mManager.mRuntime)
    {
      ClipboardPage thePage = mDefiningPages[mIndex];
      if(thePage == null)
      {
        if(mDefinitions[mIndex] instanceof RuleCandidate)
          thePage = ((RuleCandidate)mDefinitions[mIndex]).getPage(mManager.mThread);
        else
          thePage = (ClipboardPage)mDefinitions[mIndex];
        mDefiningPages[mIndex] = thePage;
      }
      return thePage;
    } else
    {
      return (ClipboardPage)mDefinitions[mIndex];
    }
  }

  /**
   * Uses the same lazy resolution as getDefinition, but on a fixed slot whatever mIndex holds: the
   * last definition in runtime mode and the first in editing mode. getPageDescriptor uses it for
   * parameter lookups and missing-page messages.
   */
  protected ClipboardPage getDefinition0()
  {
    if(mManager.mRuntime)
    {
      ClipboardPage thePage = mDefiningPages[mDefinitions.length - 1];
      if(thePage == null)
      {
        if(mDefinitions[mDefinitions.length - 1] instanceof RuleCandidate)
          thePage = ((RuleCandidate)mDefinitions[mDefinitions.length - 1]).getPage(mManager.mThread);
        else
          thePage = (ClipboardPage)mDefinitions[mDefinitions.length - 1];
        mDefiningPages[mDefinitions.length - 1] = thePage;
      }
      return thePage;
    } else
    {
      return (ClipboardPage)mDefinitions[0];
    }
  }

  /**
   * Drops the pattern parent's name from the front of the class name, lowercases the rest and maps
   * '-' to '_', then strips leading characters that cannot start a Java identifier, such as
   * digits. With parent "A-B" and class "A-B-2Cd", the remainder "-2Cd" becomes "_2cd", which
   * already starts validly and is kept.
   */
  public String getPackageQualifierName()
  {
    int sClassParentLength = getDefiningClass().getPatternParent().getName().length();
    String sPackageName = StringUtils.toLowerCase(null, getDefiningClass().getName().substring(sClassParentLength)).replace('-', '_');
    for(; !Character.isJavaIdentifierStart(sPackageName.charAt(0)); sPackageName = sPackageName.substring(1));
    return sPackageName;
  }

  /**
   * A "Rule-Obj-" or "Rule-" prefix is cut so that its final hyphen stays. Class "Rule-Obj-When",
   * keys A and B and aspect X give "-When_A_B_X", which the manager's namespace then makes unique.
   */
  public String getMethodName()
  {
    String methodName = null;
    if(mInAccess)
    {
      if(mKeyValues == null)
        getKeyValues();
      String className = mClass.getName();
      if(className.regionMatches(true, 0, "Rule-Obj-", 0, 9))
        className = className.substring(8);
      else
      if(className.regionMatches(true, 0, "Rule-", 0, 5))
        className = className.substring(4);
      StringBuffer ident = StringBufferFactory.acquire(128);
      ident.append(className);
      for(int idx = 0; idx < mKeyValues.length; idx++)
        ident.append('_').append(mKeyValues[idx]);

      ident.append('_').append(mAspect);
      methodName = mManager.mNameSpace.getUnique(ident.substring(0, ident.length()));
      StringBufferFactory.release(ident);
    }
    return methodName;
  }

  /**
   * The namespace belongs to the shared manager, so names stay unique across every instance
   * writing into the same generated class.
   */
  public String getUniqueID(String aPrefix)
  {
    return mManager.mNameSpace.getUnique(aPrefix);
  }

  public void addImport(String aImport)
  {
    mManager.addImport(aImport, false);
  }

  public void noteInstanceUsed(StringMap aKeys)
  {
    mManager.noteInstanceUsed(aKeys, null);
  }

  public void noteInstanceUsed(RuleDependencyInformation aMetaData)
  {
    mManager.noteInstanceUsed(aMetaData);
  }

  public void notePropertyUsed(String aClassName, String aPropertyName)
  {
    mManager.notePropertyUsed(aClassName, aPropertyName);
  }

  public StringBuffer addCode(String aCode)
  {
    return mManager.addCode(aCode);
  }

  public StringBuffer addToSupport(String aCode)
  {
    return mManager.addToSupport(aCode);
  }

  public void addCode(ExpressionMap aKeys)
    throws FirstUseAssemblerException
  {
    // The true flag is what separates this from addToSupport(ExpressionMap), which passes false
    // for the same keys.
    mManager.addCode(this, aKeys, null, true);
  }

  public void addCode(ExpressionMap aKeys, String aAspect)
    throws FirstUseAssemblerException
  {
    mManager.addCode(this, aKeys, aAspect, true);
  }

  public void addToSupport(ExpressionMap aKeys)
    throws FirstUseAssemblerException
  {
    mManager.addCode(this, aKeys, null, false);
  }

  public void addToSupport(ExpressionMap aKeys, String aAspect)
    throws FirstUseAssemblerException
  {
    mManager.addCode(this, aKeys, aAspect, false);
  }

  public void generateUsedRuleSet()
  {
    mManager.generateUsedRuleSet();
  }

  public PageDescriptor getStepPage()
  {
    return mManager.getStepPage();
  }

  /**
   * Resolves a page name to a descriptor that carries its class. An empty name means the step
   * page, then the primary page, and failing both an unnamed descriptor with the builder's defined
   * primary class. Other names are normalized and then looked up in turn: the shared mKnownPages
   * cache, three built-in names, the rule's pages-and-classes table, and in runtime mode the live
   * thread.
   */
  public PageDescriptor getPageDescriptor(String aPageName, boolean aFlagMissing)
  {
    FUAManager.PageDescr result;
    if(aPageName == null || aPageName.length() == 0)
    {
      result = (FUAManager.PageDescr)mManager.getStepPage();
      if(result == null || result.getClassName() == null || result.getClassName().length() == 0)
      {
        result = (FUAManager.PageDescr)mManager.getPrimaryPage();
        if(result == null || result.getClassName() == null || result.getClassName().length() == 0)
        {
          // Reached only when neither the step page nor the primary page has a class; this
          // fallback is returned directly and is not cached.
          String useClass = mBuilder.getDefinedPrimaryPageClass();
          if(oLog.isDebugEnabled())
            System.out.println((new StringBuffer()).append("<<<*>>>failed to get a class for an assumed-to-be unallocated page, using: ").append(useClass).toString());
          result = new FUAManager.PageDescr("", useClass, false, false);
        }
      }
      return result;
    }
    // Subscripts are collapsed first, so "Items(3)" and "Items(4)" share one cache entry.
    String pageName = normalizePageReference(aPageName);
    result = (FUAManager.PageDescr)mManager.mKnownPages.get(pageName);
    if(result == null)
      if(pageName.equals("pxThread"))
        result = new FUAManager.PageDescr(pageName, "Code-Pega-Thread", true, false);
      else
      if(pageName.equals("pxRequestor"))
        result = new FUAManager.PageDescr(pageName, "Code-Pega-Requestor", true, false);
      else
      if(pageName.equals("pxProcess"))
      {
        result = new FUAManager.PageDescr(pageName, "Code-Pega-Process", true, false);
      } else
      {
        PageClassLists normalizedLists = getNormalizePagesAndClasses();
        List pageNameList = normalizedLists.getPageNames();
        if(pageNameList.size() > 0)
        {
          List pageClassList = normalizedLists.getPageClasses();
          // With table entries "Order" and "Order.Items()", the reference "Order.Items().Price"
          // takes the class of "Order.Items()" (13 characters) and is not exact, because the
          // reference is longer. A reference of just "Order" would match exactly and stop the
          // scan.
          int longestMatch = -1;
          int refLength = pageName.length();
          String theClass = null;
          boolean isExact = false;
          boolean isParameter = false;
          int pageIdx = -1;
          String useName;
          // pick the longest declared page name that prefixes the reference
          for(Iterator itr = pageNameList.iterator(); itr.hasNext();)
          {
            pageIdx++;
            useName = (String)itr.next();
            int useNameLength = useName.length();
            if(useNameLength > 0 && pageName.startsWith(useName) && useNameLength > longestMatch)
            {
              theClass = (String)pageClassList.get(pageIdx);
              longestMatch = useNameLength;
              if(longestMatch == refLength)
              {
                isExact = true;
                break;
              }
            }
          }

          if(theClass != null)
          {
            // A page counts as a parameter only when the match is exact and normalization left the
            // name unchanged. The rule's parameter list is then scanned for an entry with this
            // name whose type is "page", ignoring case.
            if(isExact && pageName.equals(aPageName))
            {
              String paramName = mBuilder.getParametersName();
              if(paramName != null && paramName.length() > 0)
              {
                ClipboardProperty paramList = getDefinition0().getIfPresent(paramName);
                if(paramList != null)
                {
                  for(Iterator pli = paramList.iterator(); pli.hasNext();)
                  {
                    ClipboardPage cp = ((ClipboardProperty)pli.next()).getPageValue();
                    if(cp.getString("pyParametersParamName").equals(pageName) && cp.getString("pyParametersParamType").equalsIgnoreCase("page"))
                      isParameter = true;
                  }

                }
              }
            }
            if(isExact)
              result = new FUAManager.PageDescr(pageName, theClass, false, isParameter);
            else
            {
              result = new FUAManager.PageDescr(pageName, theClass, isExact, isParameter);
              result.mIsExact = false;
            }
          }
        }
      }
    // In runtime mode an unresolved name is looked up on the live thread. If it is absent there, a
    // descriptor with a null class is still made, so past this point a runtime result is never
    // null.
    if(result == null && mManager.mRuntime)
      if(mManager.mThread.pageExists(pageName))
      {
        ClipboardPage thisPage = mManager.mThread.getPage(pageName);
        result = new FUAManager.PageDescr(pageName, thisPage.getClassName(), true, false);
      } else
      {
        result = new FUAManager.PageDescr(pageName, null, false, false);
      }
    // Only editing mode reaches here with a null result. The unknown name is added as a message to
    // the definition when aFlagMissing asks for it, and null is returned without caching.
    if(result == null)
    {
      if(aFlagMissing)
      {
        String msgDescr = (new StringBuffer()).append("FUAInstance-UnknownPageName\t").append(pageName).toString();
        getDefinition0().addMessage(msgDescr);
      }
    } else
    {
      // Every non-null result is cached, including a runtime one with a null class, so later
      // lookups of the same normalized name return it directly.
      mManager.mKnownPages.put(pageName, result);
    }
    // A descriptor that reports an exact class is also recorded by page name in mUsedPages.
    if(result != null && result.isExactClass())
      mManager.mUsedPages.put(result.getPageName(), result.getClassName());
    return result;
  }

  /**
   * Registers a simple page name with a literal class. Quotes are stripped first. Blank names,
   * page or class names containing a dot, and classes starting with '$' are ignored silently.
   * Otherwise any cached descriptor for that name is overwritten.
   */
  public void addKnownPageDescriptor(String aPageName, String aClassName)
  {
    if(aPageName == null || aClassName == null)
      return;
    aPageName = StringUtils.unquote(aPageName);
    aClassName = StringUtils.unquote(aClassName);
    if(aPageName.length() == 0 || aClassName.length() == 0)
      return;
    if(aPageName.indexOf('.') >= 0)
      return;
    if(aClassName.indexOf('.') >= 0)
      return;
    if(aClassName.charAt(0) == '$')
    {
      return;
    } else
    {
      PageDescriptor result = new FUAManager.PageDescr(aPageName, aClassName, true, false);
      mManager.mKnownPages.put(aPageName, result);
      return;
    }
  }

  static PropertyReference getNormalizedPageReference(String aName)
  {
    PropertyReference retVal;
    // Null or empty input gives null, as does a collapsed name that the pool rejects as a
    // reference.
    if(aName == null || aName.length() == 0)
      return null;
    StringBuffer fixedName = StringBufferFactory.acquire(aName.length());
    if(aName.indexOf('(') < 0)
    {
      fixedName.append(aName);
    } else
    {
      // collapse every subscript to "()"
      char charArray[] = aName.toCharArray();
      int length = charArray.length;
      // parenCount tracks nesting, so "A(B(1)).C" becomes "A().C"; a ')' outside any subscript is
      // dropped.
      boolean inSubscript = false;
      int parenCount = 0;
      char curChar = 63;
      int curIndex = 0;
      do
      {
        if(curIndex >= length)
          break;
        curChar = charArray[curIndex];
        if(curChar == '(')
        {
          parenCount++;
          inSubscript = true;
        } else
        if(curChar == ')')
        {
          if(inSubscript && --parenCount == 0)
          {
            inSubscript = false;
            fixedName.append("()");
          }
        } else
        if(!inSubscript)
          fixedName.append(curChar);
        curIndex++;
      } while(true);
    }
    try
    {
      String value = fixedName.substring(0, fixedName.length());
      // The buffer goes back to the factory before the pool lookup, so it is returned even when
      // the lookup throws.
      StringBufferFactory.release(fixedName);
      retVal = PropertyReferencePool.get(value, true);
    }
    catch(InvalidReferenceException ire)
    {
      retVal = null;
    }
    return retVal;
  }

  /**
   * Text form of getNormalizedPageReference; unusable names become the empty string, which
   * getNormalizePagesAndClasses skips.
   */
  public static String normalizePageReference(String aName)
  {
    PropertyReference ref = getNormalizedPageReference(aName);
    if(ref == null)
      return "";
    else
      return ref.toString();
  }

  /**
   * Builds two parallel lists from the pages-and-classes table of the definition that mIndex
   * selects at the first call: the normalized page name at index i and its class at the same
   * index. Entries whose name normalizes to empty are skipped. The empty lists are cached even
   * when the builder names no table or the definition lacks it.
   */
  public PageClassLists getNormalizePagesAndClasses()
  {
    if(mNormalizedPagesAndClasses != null)
      return mNormalizedPagesAndClasses;
    List pageNames = new ArrayList();
    List pageClasses = new ArrayList();
    mNormalizedPagesAndClasses = new PageClassLists(pageNames, pageClasses);
    String pageTable = mBuilder.getPagesAndClassesName();
    if(pageTable == null || pageTable.length() == 0)
      return mNormalizedPagesAndClasses;
    ClipboardProperty pagesAndClasses = getDefinition().getIfPresent(pageTable);
    if(pagesAndClasses == null)
      return mNormalizedPagesAndClasses;
    Iterator li = pagesAndClasses.iterator();
    do
    {
      if(!li.hasNext())
        break;
      ClipboardProperty pageEntry = (ClipboardProperty)li.next();
      ClipboardPage thisPage = pageEntry.getPageValue();
      String thisName = thisPage.getString("pyPagesAndClassesPage");
      String useName = normalizePageReference(thisName);
      String theClass = thisPage.getString("pyPagesAndClassesClass");
      if(useName.length() > 0)
      {
        pageNames.add(useName);
        pageClasses.add(theClass);
        // A name starting with '.' is added a second time with the "PrImArYpAgE" marker in front,
        // so a reference written with that marker finds the same class.
        if(useName.startsWith("."))
        {
          pageNames.add((new StringBuffer()).append("PrImArYpAgE").append(useName).toString());
          pageClasses.add(theClass);
        }
      }
    } while(true);
    return mNormalizedPagesAndClasses;
  }

  /**
   * When the manager has no primary page, falls back to an unnamed descriptor with the builder's
   * defined primary class. Unlike getPageDescriptor, it does not check that the manager's class is
   * non-blank.
   */
  public PageDescriptor getPrimaryDescriptor()
  {
    PageDescriptor result = mManager.getPrimaryPage();
    if(result == null)
    {
      String useClass = mBuilder.getDefinedPrimaryPageClass();
      if(oLog.isDebugEnabled())
        System.out.println((new StringBuffer()).append("<<<*>>>failed to get a class for primary page, using: ").append(useClass).toString());
      result = new FUAManager.PageDescr("", useClass, false, false);
    }
    return result;
  }

  /**
   * A null name pushes a descriptor with no name or class. An empty name pushes the current step
   * page again. Any other name is resolved through getPageDescriptor, which reports unknown names
   * on the definition.
   */
  public void pushStepPage(String aPageName, boolean aNewPrimary)
  {
    PageDescriptor stepPage;
    if(aPageName == null)
      stepPage = new FUAManager.PageDescr(null, null, false, false);
    else
    if(aPageName.length() == 0)
      stepPage = mManager.getStepPage();
    else
      stepPage = getPageDescriptor(aPageName, true);
    mManager.pushStepPage(stepPage, aNewPrimary);
  }

  /**
   * The pushed descriptor always has an empty name. Only a non-empty name without a dot is also
   * stored in mKnownPages, so later lookups of that name resolve to aClassName.
   */
  public void pushStepPage(String aPageName, String aClassName, boolean aIsExact, boolean aNewPrimary)
  {
    PageDescriptor stepPage = new FUAManager.PageDescr("", aClassName, aIsExact, false);
    mManager.pushStepPage(stepPage, aNewPrimary);
    if(aPageName != null && aPageName.length() > 0 && aPageName.indexOf('.') == -1)
    {
      PageDescriptor newPage = new FUAManager.PageDescr(aPageName, aClassName, aIsExact, false);
      mManager.mKnownPages.put(aPageName, newPage);
    }
  }

  public void popStepPage()
  {
    mManager.popStepPage();
  }

  /**
   * Only an editing-mode primary instance with at least two definitions has a basis, taken from
   * the second slot; every other case gives null.
   */
  public ClipboardPage getRuleBasis()
  {
    if(!mManager.mRuntime && mFromFUA == null && mDefinitions.length > 1)
      return (ClipboardPage)mDefinitions[1];
    else
      return null;
  }

  public boolean haveRuleBasis()
  {
    // Same conditions as getRuleBasis, plus a non-null second slot.
    return !mManager.mRuntime && mFromFUA == null && mDefinitions.length > 1 && mDefinitions[1] != null;
  }

  public StringExpression newStringExpression()
  {
    return new StringExprImpl(mManager);
  }

  public StringExpression newStringExpression(StringExpression aOriginal)
  {
    StringExprImpl newSE = new StringExprImpl(mManager);
    newSE.append(aOriginal);
    return newSE;
  }

  /**
   * aIsLiteral decides whether aInitial is appended as literal text or as an expression to
   * translate.
   */
  public StringExpression newStringExpression(String aInitial, boolean aIsLiteral)
  {
    StringExprImpl newSE = new StringExprImpl(mManager);
    if(aIsLiteral)
      newSE.appendString(aInitial);
    else
      newSE.appendExpression(aInitial);
    return newSE;
  }

  /**
   * Initializes the shared manager with the executing context, then detaches from the caller, so
   * afterwards isPrimary is true and isEmbedded is false.
   */
  public void finishCtor(Executable aContext)
  {
    mManager.initialize(aContext);
    mFromFUA = null;
  }

  /**
   * Keys are read in the order of the class's key property list, so every name built from
   * mKeyValues keeps that order. A missing key becomes "" rather than null.
   */
  private void getKeyValues()
  {
    List keyList = mClass.getKeyPropertyList();
    mKeyValues = new String[keyList.size()];
    Iterator keyFields = keyList.iterator();
    for(int idx = 0; idx < mKeyValues.length; idx++)
    {
      mKeyValues[idx] = mKeys.getString((String)keyFields.next());
      if(mKeyValues[idx] == null)
        mKeyValues[idx] = "";
    }

  }

  /**
   * Class name, keys and aspect separated by tabs, with "Default" when no aspect is set: class
   * "Rule-X", keys A and B and no aspect give "Rule-X\tA\tB\tDefault". The buffer is not from the
   * factory, so the caller owns it.
   */
  public StringBuffer getCacheKey()
  {
    if(mKeyValues == null)
      getKeyValues();
    StringBuffer ident = new StringBuffer(100);
    ident.append(mClass.getName());
    for(int idx = 0; idx < mKeyValues.length; idx++)
      ident.append('\t').append(mKeyValues[idx]);

    ident.append("\t").append(mAspect != null ? mAspect : "Default");
    return ident;
  }

  /**
   * Aspect (or "Default") first, then each key after a tab: aspect Y and keys A and B give
   * "Y\tA\tB". The caller owns the returned buffer.
   */
  public StringBuffer getRootJavaClassName()
  {
    StringBuffer ident = new StringBuffer(100);
    ident.append(mAspect != null ? mAspect : "Default");
    if(mKeyValues == null)
      getKeyValues();
    for(int idx = 0; idx < mKeyValues.length; idx++)
      ident.append('\t').append(mKeyValues[idx]);

    return ident;
  }

  /**
   * Builds the logger name that addClassHeader writes into the generated class. For a class that
   * uses inheritance, the first key is moved to the end. Parts are joined with '\0'; afterwards
   * each '\0' becomes '.' and every other character that is not legal inside a Java identifier
   * becomes '_', so a dot inside a key turns into '_'. Class "Rule-Obj-When" with inheritance,
   * keys "Work-" and "IsOpen" and no aspect gives "Rule_Obj_When.IsOpen.Work_".
   */
  public String getLogHelperKey()
  {
    if(mKeyValues == null)
      getKeyValues();
    String theClassName = mClass.getName();
    StringBuffer ident = StringBufferFactory.acquire(theClassName.length() + 128);
    ident.append(theClassName);
    int idx = 0;
    String suffix = null;
    if(mClass.usesInheritance())
    {
      suffix = mKeyValues[0];
      idx = 1;
    }
    for(; idx < mKeyValues.length; idx++)
      ident.append('\0').append(mKeyValues[idx]);

    if(suffix != null)
      ident.append('\0').append(suffix);
    if(mAspect != null)
      ident.append('\0').append(mAspect);
    int len = ident.length();
    for(int pos = 0; pos < len; pos++)
      if(ident.charAt(pos) == 0)
        ident.setCharAt(pos, '.');
      else
      if(!Character.isJavaIdentifierPart(ident.charAt(pos)))
        ident.setCharAt(pos, '_');

    return StringBufferFactory.exchangeForString(ident);
  }

  public void assemble()
  {
    String pageTable = mBuilder.getPagesAndClassesName();
    // Editing mode has one definition, whose body is emitted for slot 0 after the prompted-page
    // checks, with no chooser and no branches.
    if(!mManager.mRuntime)
    {
      if(pageTable != null && pageTable.length() > 0)
        checkPromptedPages(pageTable);
      mBuilder.methodBody(0);
      return;
    }
    // A qualified last candidate means there is no unqualified fallback, so the chain must end
    // with an else branch that reports NoDefault.
    boolean missingDefault = ((RuleCandidate)mDefinitions[mDefinitions.length - 1]).isQualified();
    int defaultIdx = -1;
    String chooserVar = getUniqueID("ruleChooser");
    boolean isOnly = false;
    // A single unqualified candidate needs no run-time choice: no chooser is created, and its body
    // sits in a bare block.
    if(mDefinitions.length <= 1 && !missingDefault)
      isOnly = true;
    else
      generateCodeToCreateRuleChooser(chooserVar);
    boolean firstIfClause = true;
    // Worked case: two candidates, the first qualified and the second not, produce "if
    // (chooser.ruleApplies(...)) {" with the first body, then "} else {" with the second body,
    // then the closing "}". With only qualified candidates, each later one gets "} else if (...)"
    // and the chain ends with "} else {" reporting NoDefault.
    for(mIndex = 0; mIndex < mDefinitions.length; mIndex++)
    {
      boolean isLast = mIndex + 1 == mDefinitions.length;
      RuleCandidate candidate = (RuleCandidate)mDefinitions[mIndex];
      Collection duplicates = null;
      if(!isLast)
      {
        // Following candidates that the chooser ranks as good as this one are gathered into
        // duplicates and mIndex skips past them. The group then becomes one branch that reports
        // MultipleDefaultRules instead of a body.
        for(int nextCandidateIdx = mIndex + 1; nextCandidateIdx < mDefinitions.length; nextCandidateIdx++)
        {
          RuleCandidate possibleDuplicate = (RuleCandidate)mDefinitions[nextCandidateIdx];
          if(!RuleChooserImpl.rulesAreAsGood(candidate, possibleDuplicate))
            break;
          if(duplicates == null)
            duplicates = new ArrayList();
          duplicates.add(possibleDuplicate);
          mIndex++;
        }

      }
      String circumstanceVal = null;
      String circumstanceDateProperty = null;
      Date circumstanceDate = null;
      Date startDate = null;
      Date endDate = null;
      circumstanceVal = candidate.getCircumstanceVal();
      circumstanceDateProperty = candidate.getCircumstanceDateProperty();
      circumstanceDate = candidate.getCircumstanceDate();
      startDate = candidate.getStartDate();
      endDate = candidate.getEndDate();
      // mIndex may already point at the last duplicate of a group here, so the count in this
      // generated comment reflects that slot.
      addCode("/* handling ").append(mIndex + 1).append(" of ").append(mDefinitions.length).append(" definitions").append(isLast ? " (isLast) " : " ").append(isOnly ? " (isOnly) " : " ").append("*/\n");

      String circumstanceProperty= candidate.getCircumstanceProperty();
      if(!isOnly || missingDefault)
      {
        String ifString;
        if(firstIfClause)
        {
          ifString = "if";
          firstIfClause = false;
        } else
        if(isLast && !missingDefault)
          ifString = "} else ";
        else
          ifString = "} else if";
        addCode(ifString);
        // Every branch except an unconditioned last one tests, at run time, the candidate's
        // circumstance property and value, circumstance date property and date, and start and end
        // dates. Absent values are written as the literal null, and present ones as quoted Java
        // strings.
        if(!isLast || missingDefault)
        {
          String circumstancePropertyString = circumstanceProperty == null ? "null" :
                        StringUtils.concat(0, "\"", circumstanceProperty, "\"");
          String circumstanceValString = circumstanceVal == null ? "null" :
            StringUtils.concat(0, "\"",
            		StringUtils.escapeIntoJavaString(StringUtils.unquote(circumstanceVal)), "\"");
          String circumstanceDatePropertyString = circumstanceDateProperty == null ? "null" :
            StringUtils.concat(0, "\"", circumstanceDateProperty, "\"");
          String circumstanceDateString = circumstanceDate == null ? "null" :
            StringUtils.concat(0, "\"", PRDateTimeUtils.getInstance().formatDateTimeStamp(circumstanceDate), "\"");
          String startDateString = startDate == null ? "null" :
            StringUtils.concat(0, "\"", PRDateTimeUtils.getInstance().formatDateTimeStamp(startDate), "\"");
          String endDateString = endDate == null ? "null" :
            StringUtils.concat(0, "\"", PRDateTimeUtils.getInstance().formatDateTimeStamp(endDate), "\"");
          addCode(" (").append(chooserVar).append(".ruleApplies(new RuleCharacteristics(").append(circumstancePropertyString).append(", ").append(circumstanceValString).append(", ").append(circumstanceDatePropertyString).append(", ").append(circumstanceDateString).append(", ").append(startDateString).append(", ").append(endDateString).append(
              ", ").append("tools))) ");
        }
      }
      addCode("{\n");
      if(duplicates == null)
      {
        addCode("/* Instance ").append(candidate).append(" */\n");
        // A blocked candidate gets a branch that reports its handle instead of a body.
        if(candidate.getAvailability().equals("Blocked"))
          mBuilder.methodAbsent(StringUtils.concat(0, "FUAInstance-Blocked\t", candidate.getHandle()));
        else
        {
          if(pageTable != null && pageTable.length() > 0)
            checkPromptedPages(pageTable);
          // methodBody receives the slot, and getDefinition reads the same mIndex, so the body is
          // generated from this candidate's page.
          mBuilder.methodBody(mIndex);
        }
      } else
      {
        addCode("/*\n").append("* There are duplicate Rule versions:\t");
        addCode("\n*\t").append(candidate);
        for(Iterator duplicateIter = duplicates.iterator(); duplicateIter.hasNext(); addCode("\n*\t").append(duplicateIter.next()));
        addCode("\n*/");
        mBuilder.methodAbsent(StringUtils.concat(0, "FUAInstance-MultipleDefaultRules\t", getIdentification()));
      }
      // A candidate with no circumstance value, circumstance date, start date or end date is
      // unqualified; the last such slot is remembered.
      if(circumstanceVal == null && circumstanceDate == null && startDate == null && endDate == null)
        defaultIdx = mIndex;
    }

    if(missingDefault)
    {
      addCode("} else {\n");
      mBuilder.methodAbsent(StringUtils.concat(0, "FUAInstance-NoDefault\t", getIdentification()));
    }
    addCode("}\n");
    // Leaves mIndex on the remembered unqualified slot, or on the last slot if there is none, so
    // getDefinition calls after assemble (such as in getCode) read that version.
    mIndex = defaultIdx;
    if(mIndex == -1)
      mIndex = mDefinitions.length - 1;
  }

  /**
   * Emits run-time code that takes the thread's rule date override, or the current date when there
   * is none, and asks the database for a chooser for that date; the branches built by assemble
   * call ruleApplies on it.
   */
  private void generateCodeToCreateRuleChooser(String aChooserVar)
  {
    addImport("com.lanritec.belvarex.priv.context.PegaThread");
    String dateVar = getUniqueID("ruleResolutionDate");
    String threadVar = getUniqueID("thread");
    addCode("final PegaThread ").append(threadVar).append(" = (PegaThread) pega.getThread();\n");
    addCode("Date ").append(dateVar).append(" = ").append(threadVar).append(".getRuleDateOverride();\n");
    addCode("if (").append(dateVar).append(" == null) {\n");
    addCode("\t").append(dateVar).append(" = new Date();\n");
    addCode("}\n");
    addCode("final RuleChooser ").append(aChooserVar).append(" = ((PegaDatabase) tools.getDatabase()).getRuleChooser(").append(dateVar).append(", tools.getThread());\n");
  }

  public Map getLocalizedStrings()
  {
    return mLocalizedStrings;
  }

  public void setLocalizedStrings(Map aLocalizedStrings)
  {
    mLocalizedStrings = aLocalizedStrings;
  }

  public Map getPropertyDefinitions()
  {
    return mPropertyDefinitions;
  }

  public void setPropertyDefinitions(Map aPropertyDefinitions)
  {
    mPropertyDefinitions = aPropertyDefinitions;
  }

  public Map getStreamProperties()
  {
    return mStreamProperties;
  }

  public void setStreamProperties(Map aStreamProperties)
  {
    mStreamProperties = aStreamProperties;
  }

  /**
   * Writes a static map filled with every stream property, key and value quoted as stored, plus a
   * public getter. When the map is null, only a getter without a modifier that returns null is
   * written.
   */
  public String writeStreamProperties()
  {
    String value = "";
    StringBuffer genJava = StringBufferFactory.acquire(40960);
    if(mStreamProperties != null)
    {
      genJava.append("private static final Map oStreamProperties = new HashMap();\n").append("\tstatic {\n");
      for(Iterator iter = mStreamProperties.keySet().iterator(); iter.hasNext();)
      {
        String property = (String)iter.next();
        String propValue = (String)mStreamProperties.get(property);
        genJava.append((new StringBuffer()).append("\t\toStreamProperties.put(\"").append(property).append("\",\"").append(propValue).append("\");\n").toString());
      }

      genJava.append("\t}\n\n\tpublic Map getStreamProperties() {\n\t\treturn oStreamProperties;\n\t}\n\n");
    } else
    {
      genJava.append("Map getStreamProperties() {\n\treturn null;\n\t}\n\n");
    }
    value = genJava.substring(0, genJava.length());
    StringBufferFactory.release(genJava);
    return value;
  }

  public String writeLocalizedStrings()
  {
    StringBuffer genJava = StringBufferFactory.acquire(51200);
    if(mLocalizedStrings != null)
    {
      genJava.append("private static final Map oLocalizedStrings = new HashMap();\n").append("\tstatic {\n");
      for(Iterator iter = mLocalizedStrings.keySet().iterator(); iter.hasNext();)
      {
        String key = (String)iter.next();
        StringBuffer localizedString = StringBufferFactory.acquire();
        localizedString.append(mLocalizedStrings.get(key));
        // double every single backslash so it survives as a Java string literal
        int pos = 0;
        do
        {
          if((pos = StringUtils.indexOf(localizedString, '\\', pos)) <= -1)
            break;
          // "a\b" gets a second backslash at the found position and pos moves past both; a pair
          // that is already doubled is skipped as a whole, so it stays as it is.
          if(pos == localizedString.length() - 1 || localizedString.charAt(pos + 1) != '\\')
            localizedString.insert(pos, '\\');
          pos += 2;
        } while(true);
        genJava.append((new StringBuffer()).append("\t\toLocalizedStrings.put(\"").append(key).append("\",\"").append(StringBufferFactory.exchangeForString(localizedString)).append("\");\n").toString());
      }

      genJava.append("\t}\n\n\tpublic Map getLocalizedStrings() {\n\t\treturn oLocalizedStrings;\n\t}\n\n");
    } else
    {
      genJava.append("Map getLocalizedStrings() {\n\treturn null;\n\t}\n\n");
    }
    return StringBufferFactory.exchangeForString(genJava);
  }

  /**
   * Same shape as writeStreamProperties, but each definition is inserted without quotes, so it
   * must already be a Java expression.
   */
  public String writePropertyDefinitions()
  {
    StringBuffer genJava = StringBufferFactory.acquire(40960);
    if(mPropertyDefinitions != null)
    {
      genJava.append("private static final Map oPropertyDefinitions = new HashMap();\n").append("\tstatic {\n");
      for(Iterator iter = mPropertyDefinitions.keySet().iterator(); iter.hasNext();)
      {
        String property = (String)iter.next();
        String definition = (String)mPropertyDefinitions.get(property);
        genJava.append((new StringBuffer()).append("\t\toPropertyDefinitions.put(\"").append(property).append("\",").append(definition).append(");\n").toString());
      }

      genJava.append("\t}\n\n\tpublic Map getPropertyDefinitions() {\n\t\treturn oPropertyDefinitions;\n\t}\n\n");
    } else
    {
      genJava.append("Map getPropertyDefinitions() {\n\treturn null;\n\t}\n\n");
    }
    return StringBufferFactory.exchangeForString(genJava);
  }

  public final void getClassName(String aStepClass)
    throws FirstUseAssemblerException
  {
    String specClass = mKeys.getString("pyClassName");
    if(specClass == null || specClass.length() == 0)
    {
      if(aStepClass != null && aStepClass.length() != 0)
        specClass = aStepClass;
      else
        specClass = "@baseclass";
      mKeys.putString("pyClassName", specClass);
    } else
    if(aStepClass != null && aStepClass.length() != 0)
    {
      ClassDefinitionImpl pageClass = ClassDefinitionImpl.getClass(aStepClass);
      if(!pageClass.isInstanceOf(specClass) && oLog.isWarnEnabled())
      {
        String theMessage = (new StringBuffer()).append(mKeys.toString()).append(": rule expecting step page of class \"").append(specClass).append("\" but was passed step page of class \"").append(aStepClass).append("\"").toString();
        if(oLog.isInfoEnabled())
        {
          Throwable theTrace = new Throwable("stack trace");
          oLog.warn(theMessage, theTrace);
        } else
        {
          oLog.warn(theMessage);
        }
      }
    }
  }

  // converts a version such as "04-02" or "4-2" into a number such as 402
  public static int getIntVersionNumber(String aStringVersionNumber)
    throws NumberFormatException
  {
    // Traces: "4-2" loses its hyphen and gains a leading zero ("042"), then a zero at index 2
    // gives "0402"; "04-02" only loses its hyphen; a single "4" becomes "0400"; "05-01-10" becomes
    // "0501-10" and is cut to four characters, giving 501. A non-numeric result lets
    // NumberFormatException escape, and the buffer is still released in finally.
    StringBuffer v = StringBufferFactory.acquire(8);
    v.append(aStringVersionNumber);
    if(v.length() < 2)
    {
      v.insert(0, '0');
      v.append("00");
    }
    if(v.charAt(1) == '-')
    {
      v.deleteCharAt(1);
      v.insert(0, '0');
      if(v.length() < 4 || v.charAt(3) == '-')
        v.insert(2, '0');
    }
    if(v.length() > 2 && v.charAt(2) == '-')
      v.deleteCharAt(2);
    if(v.length() > 3 && v.charAt(3) == '-')
    {
      v.deleteCharAt(3);
      v.insert(2, '0');
    }
    if(v.length() > 4)
      v.setLength(4);
    try
    {
      int intValueOfV = Integer.parseInt(v.toString());
      return intValueOfV;
    }
    finally
    {
      StringBufferFactory.release(v);
    }
  }

  /**
   * A "Rule-Obj-JSP" rule without a version gets "04-02" written into its page. A missing or blank
   * version returns 401 without touching mRuleAPIVersion, and an unparsable one is logged and the
   * previous value is returned.
   */
  protected int setVersion(ClipboardPage aPage)
  {
    String version = aPage.getStringIfPresent("pyJavaGenerateAPIVersion");
    if(version == null && mClass.getName().equals("Rule-Obj-JSP"))
    {
      aPage.putString("pyJavaGenerateAPIVersion", "04-02");
      version = "04-02";
    }
    if(version == null || version.length() <= 0)
      return 401;
    try
    {
      mRuleAPIVersion = getIntVersionNumber(version);
    }
    catch(NumberFormatException nfe)
    {
      oLog.error((new StringBuffer()).append("Invalid value for pyJavaGenerateAPIVersion (").append(version).append(") in rule: ").append(getIdentification()).append(", specifically: ").append(aPage.getString("pzInsKey")).toString());
    }
    return mRuleAPIVersion;
  }

  /**
   * Other builders use only the first candidate's version. For a stream builder, setVersion runs
   * on every candidate, so mRuleAPIVersion ends on the last one, and any version that differs from
   * the first throws StreamBuilderAssembler-TypeMismatch.
   */
  protected int setVersion(ClipboardPage aCandidates[])
    throws FirstUseAssemblerException
  {
    int version = setVersion(aCandidates[0]);
    if(mBuilder instanceof StreamBuilderAssembler)
    {
      for(int candidateIdx = 1; candidateIdx < aCandidates.length; candidateIdx++)
        if(version != setVersion(aCandidates[candidateIdx]))
          throw new FirstUseAssemblerException((new StringBuffer()).append("StreamBuilderAssembler-TypeMismatch\t").append(getIdentification()).toString());
    }
    return version;
  }

  /**
   * Runtime mode loads every version of the keyed rule and resolves each one to a page so the
   * manager notes it as used. It then resets mIndex to 0 and sets the API version from the pages.
   * Editing mode opens one page from the edit context. Every path that returns without a
   * definition falls through to RuleNotFoundException, except editing mode without an edit
   * context, which returns with mDefinitions unset.
   */
  public final void getRules()
    throws FirstUseAssemblerException
  {
    try
    {
      if(mManager.mRuntime)
      {
        Collection definitions = mManager.mDatabase.openAllVersions(mKeys);
        if(!definitions.isEmpty())
        {
          mDefinitions = definitions.toArray();
          mDefiningPages = new ClipboardPage[mDefinitions.length];
          // getDefinition reads mIndex, so the loop walks it through every slot to fill
          // mDefiningPages.
          mIndex = 0;
          do
          {
            if(mIndex >= mDefinitions.length)
              break;
            ClipboardPage oneDef = getDefinition();
            if(oneDef != null)
              mManager.noteInstanceUsed(oneDef, mClass);
            mIndex++;
          } while(true);
          mIndex = 0;
          ClipboardPage oneDef;
          oneDef = mDefiningPages[0];
          // A null first page is treated like no rule at all and ends in RuleNotFoundException.
          if(oneDef != null)
          {
            setVersion(mDefiningPages);
            return;
          }
        }
      } else
      {
        if(mManager.mEditContext == null)
          return;
        ClipboardPage sample;
        sample = mManager.mEditContext.open(mKeys);
        if(sample != null)
        {
          mManager.noteInstanceUsed(sample, mClass);
          mDefinitions = (new Object[] {
            sample
          });
          return;
        }
      }
    }
    catch(DatabaseException aErr)
    {
      // Database errors are logged in runtime mode; in editing mode they go onto the calling
      // instance's definition. Either way, RuleNotFoundException follows.
      if(mManager.mRuntime)
        oLog.error(aErr.getMessage());
      else
        mFromFUA.getDefinition().addMessage(aErr.getMessage());
    }
    StringBuffer msgDescr;
    msgDescr = StringBufferFactory.acquire(200);
    msgDescr.append("FUAInstance-RuleNotFound\t");
    msgDescr.append(getIdentification());
    throw new RuleNotFoundException(StringBufferFactory.exchangeForString(msgDescr));
  }

  public String getCode(StringBuffer aCode)
    throws FirstUseAssemblerException
  {
    if(mRuleAPIVersion > 401 && (mBuilder instanceof StreamBuilderAssembler))
      return ((StreamBuilderAssembler)mBuilder).getJSPCode(aCode);
    mBuilder.methodHeader();
    if(mManager.mRuntime)
      assemble();
    else
    {
      String pageTable = mBuilder.getPagesAndClassesName();
      if(pageTable != null && pageTable.length() > 0)
        checkPromptedPages(pageTable);
      mBuilder.methodBody(0);
    }
    mBuilder.methodFinish();
    mManager.generateUsedRuleSet();
    addCode(mManager.getRuleListDiagnostic());
    // getDefinition here reads the slot that assemble left in mIndex.
    addCode(mManager.getAppliesToClassName(getDefinition().getStringIfPresent("pyClassName")));
    addCode(mManager.getCodeToReturnAspect(mAspect));
    addClassContext(aCode);
    addClassHeader(aCode);
    aCode.append(mManager.getAndReleaseCode());
    aCode.append(mManager.getAndReleaseSupport());
    aCode.append("}\n");
    // Any "com.ibm.icu." reference in the generated source is rewritten to "com.lanritec.ibm.icu.".
    if(aCode.indexOf("com.ibm.icu.") >= 0)
    {
      String aCodeTemp = aCode.toString();
      aCode.setLength(0);
      aCode.append(aCodeTemp.replaceAll("com.ibm.icu.", "com.lanritec.ibm.icu."));
    }
    return mManager.mJavaName;
  }

  /**
   * For each table entry in "Prompt" mode, emits run-time code that finds the page and throws if
   * it is missing or its class does not descend from the declared class. The type is written just
   * before the variable name, so the first emitted assignment also declares the variable, and
   * later entries reuse it. It is set to null at the end. With no prompted entry, nothing is
   * emitted.
   */
  void checkPromptedPages(String aPageTable)
  {
    Iterator iter = getDefinition().getProperty(aPageTable).iterator();
    String pageVar = null;
    do
    {
      if(!iter.hasNext())
        break;
      ClipboardProperty pageEntry = (ClipboardProperty)iter.next();
      ClipboardPage pageSpec = pageEntry.getPageValue();
      if("Prompt".equals(pageSpec.getString("pyPagesAndClassesMode")))
      {
        if(pageVar == null)
        {
          addCode("\n// verify prompted pages\n").append("ClipboardPage  ");
          pageVar = getUniqueID("promptedPage");
        }
        String pageName = pageSpec.getString("pyPagesAndClassesPage");
        String className = pageSpec.getString("pyPagesAndClassesClass");
        addCode(pageVar).append(" = tools.findPage(\"").append(pageName).append("\");\n").append("if (").append(pageVar).append(" == null) {\n").append("\tthrow new PRRuntimeError(\"FUAInstance-PromptPageMissing\\t").append(pageName).append("\");\n").append("} else if (! tools.getDatabase().getClassDef(\"").append(className).append("\").isAncestorOf(").append(pageVar).append(".getClassName())) {\n").append(
            "\tthrow new PRRuntimeError(\"FUAInstance-PromptPageWrongClass\\t").append(pageName).append("\\t").append(className).append("\\t\" + ").append(pageVar).append(".getClassName());\n").append("}\n");
      }
    } while(true);
    if(pageVar != null)
      addCode(pageVar).append(" = null;\n\n");
  }

  /**
   * A package whose set is null is imported with a wildcard: its key is followed directly by '*',
   * so keys carry their own trailing dot. Otherwise each class in the sorted set is imported, in
   * sorted order.
   */
  public void addClassContext(StringBuffer aCode)
  {
    aCode.append(PRCodeConstants.sCopyright);
    for(Iterator packages = mManager.mImports.entrySet().iterator(); packages.hasNext();)
    {
      java.util.Map.Entry pkg = (java.util.Map.Entry)packages.next();
      if(pkg.getValue() == null)
      {
        aCode.append("import ").append(pkg.getKey()).append("*;\n");
      } else
      {
        for(Iterator classes = ((SortedSet)pkg.getValue()).iterator(); classes.hasNext(); aCode.append("import ").append(pkg.getKey()).append(classes.next()).append(";\n"));
      }
    }

  }

  /**
   * Opens the class body and writes the constructor, including the builder's constructor body if
   * there is one; getCode appends the class's closing brace. The constructor stores the same
   * context in both tools and pega.
   */
  public void addClassHeader(StringBuffer aCode)
  {
    aCode.append("public class ").append(mManager.mJavaName).append(" implements ").append(mBuilder.getInterfaceName()).append(" {\n");
    aCode.append("\tprivate static final LogHelper  oLog = new LogHelper(\"").append(getLogHelperKey()).append("\");\n");
    aCode.append("\tpublic final PublicAPI  tools;\n");
    aCode.append("\tprivate final PegaAPI  pega;\n");
    aCode.append("\tpublic ").append(mManager.mJavaName).append("(PegaAPI aContext) {\n");
    aCode.append("\t\ttools = aContext;\n");
    aCode.append("\t\tpega = aContext;\n");
    String ruleSpecificInitLogic = mBuilder.getConstructorBody();
    if(ruleSpecificInitLogic != null)
      aCode.append(ruleSpecificInitLogic);
    aCode.append("\t}\n");
  }

  public String getClassSource(StringBuffer code)
    throws FirstUseAssemblerException
  {
    // code must be supplied by the caller, because getCode appends the whole class to it.
    if(code == null)
      throw new RuntimeException("failed to allocate code buffer before calling getClassSource!");
    String className = null;
    // getRules runs outside the try, so RuleNotFoundException reaches the caller unwrapped;
    // failures inside getCode are logged and wrapped as AssembleFailed.
    getRules();
    StringBuffer log = StringBufferFactory.acquire(1024);
    try
    {
      PALDuration palJavaAssembleTime = (PALDuration)mManager.getPALStat(PALStatistic.oJavaAssembleTime);
      PALDuration palJavaAssembleHLTime = (PALDuration)mManager.getPALStat(PALStatistic.oJavaAssembleHLTime);
      PALCount palJavaAssembleCount = (PALCount)mManager.getPALStat(PALStatistic.oJavaAssembleCount);
      // The counter is incremented before work starts, so it counts attempts rather than
      // successes; both timers are stopped in finally even on failure.
      palJavaAssembleCount.increment();
      palJavaAssembleTime.startRecursiveTiming();
      palJavaAssembleHLTime.startRecursiveTiming();
      try
      {
        className = getCode(code);
      }
      finally
      {
        palJavaAssembleHLTime.stopTiming();
        palJavaAssembleTime.stopTiming();
      }
    }
    catch(Exception e)
    {
      oLog.error((new StringBuffer()).append(className).append(" buildCode threw Exception").toString(), e);
      throw new FirstUseAssemblerException((new StringBuffer()).append("FUAInstance-AssembleFailed\t").append(className).append("\t").append(log).toString(), e);
    }
    finally
    {
      StringBufferFactory.release(log, false);
    }
    return className;
  }

  public void compileClass(String className, String codeString)
    throws FirstUseAssemblerException
  {
    int classSourceSize = -1;
    String msg = null;
    PALDuration palCompileTime = (PALDuration)mManager.getPALStat(PALStatistic.oJavaCompileTime);
    StringBuffer log = StringBufferFactory.acquire(1024);
    try
    {
      ((PALCount)mManager.getPALStat(PALStatistic.oJavaCompileCount)).increment();
      palCompileTime.startTiming();
      try
      {
        // The compiler writes its messages into log, which becomes msg. Any result other than 0
        // logs msg at info level, and -1, which is also set when compile throws, raises
        // CompileFailed carrying that log.
        classSourceSize = oCompiler.compile(className, codeString, log);
      }
      finally
      {
        palCompileTime.stopTiming();
      }
    }
    catch(Exception aErr)
    {
      oLog.error(StringUtils.concat(0, className, " compileClass threw Exception"), aErr);
      classSourceSize = -1;
    }
    finally
    {
      msg = StringBufferFactory.exchangeForString(log);
      log = null;
    }
    if(classSourceSize != 0)
      oLog.info(msg);
    if(classSourceSize == -1)
      throw new FirstUseAssemblerException(StringUtils.concat(0, "FUAInstance-CompileFailed\t", className, "\t", msg));
    else
      return;
  }

  public Dictionary getDictionary()
  {
    return mManager.mDictionary;
  }

  public RulesetContext getEditContext()
  {
    return mManager.mEditContext;
  }

  public String getJavaName()
  {
    return mManager.mJavaName;
  }

  /**
   * Returns null when the builder names no local-parameters property or the current definition
   * lacks it; getParameters does the same for the parameters property.
   */
  public ClipboardProperty getLocalParameters()
  {
    String theName = mBuilder.getLocalParametersName();
    if(theName == null || theName.length() == 0)
      return null;
    else
      return getDefinition().getIfPresent(theName);
  }

  public ClipboardProperty getParameters()
  {
    String theName = mBuilder.getParametersName();
    if(theName == null || theName.length() == 0)
      return null;
    else
      return getDefinition().getIfPresent(theName);
  }

  public PRThread getThread()
  {
    return mManager.mThread;
  }

  public void noteClassDependence(String aClassName)
  {
    mManager.noteClassDependence(aClassName);
  }

  /**
   * Returns a new generator on each call, unlike the typed getters below, which return instances
   * from GeneratedCode's static factory methods.
   */
  public CodeGenerator getCodeGenerator()
  {
    return new GeneratedCode();
  }

  public CodeGenerator getStringCodeGenerator()
  {
    return GeneratedCode.getStringTypeInstance();
  }

  public CodeGenerator getStringWithVariableCodeGenerator()
  {
    return GeneratedCode.getStringTypeWithVariableInstance();
  }

  public CodeGenerator getBooleanCodeGenerator()
  {
    return GeneratedCode.getBooleanTypeInstance();
  }

  public CodeGenerator getBooleanWithVariableCodeGenerator()
  {
    return GeneratedCode.getBooleanTypeWithVariableInstance();
  }

  /**
   * Maps a one-character property type code to the name of the matching Java type.
   */
  public String getJavaTypeForPegaType(char aPegaType)
  {
    return TypeCodesPega.getFromPropertyInfoType(aPegaType).getJavaType().getName();
  }

  public CodeGenerator getJavaForExpression(String aExpression, ClipboardProperty aProp, CodeGenerator aExpectedType, boolean aProcessBlank)
  {
    return FUAJavaGenerateHelper.getJavaForExpression(aExpression, aProp, (GeneratedCode)aExpectedType, this, aProcessBlank);
  }

  public CodeGenerator translateExpression(String aExpression, ClipboardProperty aProp, CodeGenerator aExpectedType, boolean aProcessBlank)
  {
    return FUAJavaGenerateHelper.translateExpression(aExpression, aProp, (GeneratedCode)aExpectedType, this, aProcessBlank);
  }

  public String preprocessExpression(String aExpression)
  {
    List infoList = new ArrayList();
    // Preprocessing notes are logged at info level, and the preprocessed text is returned even
    // when notes exist.
    String processedExpression = PRPreprocessor.preProcess(aExpression, null, infoList);
    if(infoList.size() != 0)
    {
      for(int i = 0; i < infoList.size(); i++)
        oLog.info(infoList.get(i));

    }
    return processedExpression;
  }

  /**
   * Returns true only when aProp is given and the generated code carries at least one error, each
   * of which is added to aProp as a message.
   */
  public boolean addErrorMessages(ClipboardProperty aProp, CodeGenerator aGenCode)
  {
    if(aGenCode == null)
      return false;
    boolean haveErrors = false;
    List errorMessages = aGenCode.getErrorMessages();
    if(aProp != null && errorMessages != null && errorMessages.size() != 0)
    {
      String errMsg;
      for(Iterator errMsgIterator = errorMessages.iterator(); errMsgIterator.hasNext(); aProp.addMessage(errMsg))
        errMsg = (String)errMsgIterator.next();

      haveErrors = true;
    }
    return haveErrors;
  }

  public ClipboardPage openRule(StringMap aKeyPage, boolean aForceDBOpen)
    throws BadClassDefinitionException, ConfigurationException, MultipleCircumstancePropertiesException, MultipleRuleVersionException, BadInputException, BadInstanceDataException, DatabaseException
  {
    // Editing mode reads the default version from the edit context unless aForceDBOpen asks for
    // the database; runtime mode always uses the database.
    if(isEditing() && !aForceDBOpen)
      return ((RulesetContextImpl)getEditContext()).openDefault(aKeyPage);
    else
      return getDatabase().openDefault(aKeyPage, false);
  }

  public boolean isDeclarativeRule()
  {
    return mIsDeclarativeRule;
  }

  public void setDeclarativeInvoked(boolean aIsDeclarativeInvoked)
  {
    mIsDeclarativeInvoked = aIsDeclarativeInvoked;
  }

  public boolean isDeclarativeInvoked()
  {
    return mIsDeclarativeInvoked;
  }

  public void setDeclarativeRule(boolean aIsDeclarativeRule)
  {
    mIsDeclarativeRule = aIsDeclarativeRule;
  }

  public String getDeclarativePageContext()
  {
    return mDeclarativePageContext;
  }

  public void setDeclarativePageContext(String aDeclarativePageContext)
  {
    mDeclarativePageContext = aDeclarativePageContext;
  }

  public boolean getLocatePageSupported()
  {
    return mIsLocatePageSupported;
  }

  public void setLocatePageSupported(boolean aIsLocatePageSupported)
  {
    mIsLocatePageSupported = aIsLocatePageSupported;
  }

  public String getLocatePageMethodName()
  {
    return mLocatePageMethodName;
  }

  /**
   * The name is stored only when the pages-and-classes table has a page whose name starts with
   * "locate". Otherwise support is switched off, and any earlier name is kept but ignored by
   * generateLocatePageCode.
   */
  public void setLocatePageMethodName(String aLocatePageMethodName)
  {
    if(!isLocateMethodRequired())
    {
      mIsLocatePageSupported = false;
    } else
    {
      mIsLocatePageSupported = true;
      mLocatePageMethodName = aLocatePageMethodName;
    }
  }

  /**
   * Writes a page-lookup method into the support stream and restores focus on every path that
   * returns. With aGenerateDefault, the method only delegates to findPage. Otherwise each table
   * entry whose page name starts with "locate" adds a branch on aName. When the page is missing or
   * its locate expression is false, the entry's locate activity runs on the primary page and the
   * page is looked up again, throwing if it is still absent. Other names fall back to findPage.
   */
  public void generateLocatePageCode(ClipboardProperty aPAndCProperty, boolean aGenerateDefault)
  {
    if(!mIsLocatePageSupported || mLocatePageMethodName == null)
      return;
    // With no table and no request for the default method, nothing is written at all.
    if(aPAndCProperty == null && !aGenerateDefault)
      return;
    mManager.focusOnSupport();
    addCode("\npublic ClipboardPage ").append(mLocatePageMethodName).append("(String aName, boolean aIfPresent) {\n");
    if(aGenerateDefault)
    {
      addCode("return tools.findPage(aName, aIfPresent);\n").append("} // end of locatePage method\n\n");
      mManager.restoreFocus();
      return;
    }
    addCode("ClipboardPage usePage = null;\n").append("ClipboardPage myStepPage = tools.getStepPage();\n").append("ClipboardPage originalStepPage = myStepPage;\n").append("String pageClass = null;\n").append("boolean evaluationResult = false;\n").append("if (aName == null || aName.length() == 0) {\n").append("// return a new empty page\n").append("return tools.findPage(\"\", aIfPresent);\n").append("} //  end if (aName == null || aName.length() == 0)\n ").append("try {\n").append("myStepPage = tools.findPage(aName, true);\n").append("boolean isPagePresent = (myStepPage != null);\n");
    Iterator pAndCPropertyIterator = aPAndCProperty.iterator();
    boolean isFirstLocatePage = true;
    do
    {
      if(!pAndCPropertyIterator.hasNext())
        break;
      ClipboardProperty stepPandCProperty = (ClipboardProperty)pAndCPropertyIterator.next();
      ClipboardPage stepPandCPage = stepPandCProperty.getPageValue();
      String locatePageName = stepPandCPage.getString("pyPagesAndClassesPage");
      String locatePageClass = stepPandCPage.getString("pyPagesAndClassesClass");
      GeneratedCode evaluationResultGenCode = null;
      if(locatePageName != null && locatePageName.startsWith("locate"))
      {
        if(isFirstLocatePage)
        {
          isFirstLocatePage = false;
          addCode("if (");
        } else
        {
          addCode(" else if (");
        }
        addCode("aName.equals(\"").append(locatePageName).append("\")) {\n").append("pageClass = \"").append(locatePageClass).append("\";\n");
        addCode("if (isPagePresent) {");
        String locatePageEvaluateExpression = stepPandCPage.getString("pyLocatePageExpression");
        ClipboardProperty stepPProperty = stepPandCPage.getProperty("pyLocatePageExpression");
        evaluationResultGenCode = FUAJavaGenerateHelper.translateExpression(locatePageEvaluateExpression, stepPProperty, GeneratedCode.getBooleanTypeInstance(), this, false);
        addCode(evaluationResultGenCode.getPrimary()).append("evaluationResult = ").append(evaluationResultGenCode.getTertiary()).append(";\n");
        addCode("} else {\n").append("// ").append(locatePageName).append(" is missing; force activity to execute\n").append("evaluationResult = false;\n").append("} // end if(isPagePresent)\n");
        addCode("if (!evaluationResult) {\n").append("myStepPage = tools.getPrimaryPage();\n").append("// invoke the activity\n");
        String activityClass = null;
        String activityName = null;
        ClipboardProperty locateActivityProperty = stepPandCPage.getProperty("pyLocatePageActivity");
        String locateActivityRef = stepPandCPage.getString("pyLocatePageActivity");
        if(locateActivityRef == null || locateActivityRef.trim().length() == 0)
        {
          locateActivityProperty.addMessage("Rule-Message:Locate Activity cannot be blank");
        } else
        {
          // A reference such as "Data-X.LoadIt" splits at the first dot into class and activity
          // name; a bare name uses the rule's own pyClassName.
          if(locateActivityRef.indexOf('.') != -1)
          {
            activityClass = locateActivityRef.substring(0, locateActivityRef.indexOf('.')).trim();
            activityName = locateActivityRef.substring(locateActivityRef.indexOf('.') + 1).trim();
          } else
          {
            activityClass = getDefinition().getString("pyClassName");
            activityName = locateActivityRef.trim();
          }
          ClipboardPage locateActivityDef = ActivityUtilityMethods.checkActivityInstance(activityClass, null, activityName, locateActivityProperty, this);
          ActivityUtilityMethods.processScalarParameters(locateActivityDef, true, mManager.getPrimaryCode(), stepPandCPage.getProperty("pyLocatePageActivityParameters"), null, this);
          // The activity call is written when the activity could not be checked (null) or is of
          // LOCATE type, ignoring case. Any other type adds a rule message, and the generated code
          // logs and throws at run time.
          if(locateActivityDef == null || locateActivityDef.getString("pyActivityType").equalsIgnoreCase("LOCATE"))
          {
            addCode("HashStringMap params = new HashStringMap();\n").append("params.putString(\"pxObjClass\", \"Rule-Obj-Activity\");\n").append("params.putString(\"pyClassName\", \"").append(activityClass).append("\");\n").append("params.putString(\"pyActivityName\", \"").append(activityName).append("\");\n\n").append("tools.doActivity(params, myStepPage, newParamsPage);\n");
          } else
          {
            locateActivityProperty.addMessage("Invalid Activity type: Activities used to load locate pages MUST be of type Locate");
            addCode("// Activity is not of type \"Locate\"\n").append("oLog.error(\"Activity \\\"").append(locateActivityRef).append("\\\" is not of type \\\"Locate\\\"\");\n").append("com.lanritec.belvarex.priv.FUAUtil.throwUnresolvedAssemblyError(\"Activity \\\"").append(locateActivityRef).append("\\\" is not of type \\\"Locate\\\"\");\n");
          }
        }
        addCode("} // end if(!evaluationResult)\n");
        addCode("usePage = tools.findPage(aName, true);\n");
        addCode("if (usePage == null) {\n").append("// locate activity was executed but the page is still missing\n").append("oLog.error(\"Could not locate Page \" + aName + \" after executing activity\");\n").append("throw new PRRuntimeException(\"Rule-Message:Locate page not loaded\");\n").append("}\n");
        addCode("}");
      }
    } while(true);
    // Without any locate entry no if chain was opened, so no else branch is written.
    if(!isFirstLocatePage)
    {
      addCode(" else {\n").append("usePage = tools.findPage(aName, aIfPresent);\n").append("}\n");
    } else
    {
      addCode("\n");
    }
    // A page of the matched class is created only when it is still missing, a class was matched
    // and aIfPresent is false.
    addCode("if ((usePage == null) && (pageClass != null) && !aIfPresent) {\n").append("usePage = tools.createPage(pageClass, aName);\n").append("}\n");
    // The generated finally block restores the step page variable that the locate branches change.
    addCode("} finally {\n").append("// reset myStepPage to its original value\n").append("myStepPage = originalStepPage;\n").append("}\n").append("return usePage;\n").append("} // end of locatePage method\n\n");
    mManager.restoreFocus();
  }

  public CodeGenerator getStringTypeInstance()
  {
    return GeneratedCode.getStringTypeInstance();
  }

  public CodeGenerator getBooleanTypeInstance()
  {
    return GeneratedCode.getBooleanTypeInstance();
  }

  public CodeGenerator getBooleanTypeWithVariableInstance()
  {
    return GeneratedCode.getBooleanTypeWithVariableInstance();
  }

  /**
   * Scans the pages-and-classes table for a page name starting with "locate"; returns false when
   * the builder names no table.
   */
  public boolean isLocateMethodRequired()
  {
    String pAndCName = mBuilder.getPagesAndClassesName();
    if(pAndCName == null)
      return false;
    ClipboardProperty aPAndCProperty = getDefinition().getProperty(pAndCName);
    Iterator pAndCPropertyIterator = aPAndCProperty.iterator();
    boolean isLocateMethodRequired = false;
    do
    {
      if(!pAndCPropertyIterator.hasNext())
        break;
      ClipboardProperty stepPandCProperty = (ClipboardProperty)pAndCPropertyIterator.next();
      ClipboardPage stepPandCPage = stepPandCProperty.getPageValue();
      String locatePageName = stepPandCPage.getString("pyPagesAndClassesPage");
      if(locatePageName.startsWith("locate"))
      {
        isLocateMethodRequired = true;
        break;
      }
    } while(true);
    return isLocateMethodRequired;
  }

  public boolean isMyStepPageChecked()
  {
    return mIsMyStepPageChecked;
  }

  public void setMyStepPageChecked(boolean aMyStepPageChecked)
  {
    mIsMyStepPageChecked = aMyStepPageChecked;
  }

  public void setDeclarativeTarget(GeneratedCode aCode)
  {
    mDeclarativeTarget = aCode;
  }

  public GeneratedCode getDeclarativeTarget()
  {
    return mDeclarativeTarget;
  }

  public String generateJavaForPropertySet(ClipboardProperty aLHS, ClipboardProperty aRHS)
  {
    return FUAModelHelper.generateJavaForPropertySet(aLHS, aRHS, this);
  }

  public List getWhenChangeDeclarativeReferences()
  {
    return mWhenChangeList;
  }

  public List getWillChangeDeclarativeReferences()
  {
    return mWillChangeList;
  }

  public void setWhenChangeDeclarativeReferences(List aWhenChangeRefs)
  {
    mWhenChangeList = aWhenChangeRefs;
  }

  public void setWillChangeDeclarativeReferences(List aWillChangeRefs)
  {
    mWillChangeList = aWillChangeRefs;
  }

  public void focusOnSupport()
  {
    mManager.focusOnSupport();
  }

  public void restoreFocus()
  {
    mManager.restoreFocus();
  }

  public boolean checkWhenInstance(String aStepPPageClass, String aPageClass, String aWhenName, ClipboardProperty aWhenRef)
  {
    return FUAHelper.checkWhenInstance(this, aStepPPageClass, aPageClass, aWhenName, aWhenRef);
  }

  public boolean checkModelInstance(String aStepPPageClass, String aPageClass, String aModelName, ClipboardProperty aModelRef)
  {
    return FUAHelper.checkModelInstance(this, aStepPPageClass, aPageClass, aModelName, aModelRef);
  }

  public CodeGenerator getCodeGeneratorInstance()
  {
    return new GeneratedCode();
  }

  public void generateInit()
  {
    // Inlined code gets no separate init and destroy methods.
    if(!mInlining)
      addCode("\tpublic void fuaInit() {\n\t}\n\n");
  }

  public void generateDestroy()
  {
    if(!mInlining)
      addCode("\tpublic void fuaDestroy() {\n\t}\n\n");
  }

  public String getCurrentRepeatType()
  {
    return mCurrentRepeatType;
  }

  public void setCurrentRepeatType(String currentRepeatType)
  {
    // Stored trimmed and lowercased; null and blank both clear it.
    if(currentRepeatType == null)
    {
      mCurrentRepeatType = null;
    } else
    {
      mCurrentRepeatType = StringUtils.toLowerCase(null, currentRepeatType.trim());
      if(mCurrentRepeatType.length() == 0)
        mCurrentRepeatType = null;
    }
  }

  public String getClassForKnownPage(String aPageName)
  {
    // Looks only in the shared mKnownPages cache, without the resolution that getPageDescriptor
    // performs.
    FUAManager.PageDescr pdRef = (FUAManager.PageDescr)mManager.mKnownPages.get(aPageName);
    if(pdRef == null)
      return null;
    else
      return pdRef.mClassName;
  }

  public void pushActive(Object o)
  {
    mManager.pushActive(o);
  }

  public Object getActive()
  {
    return mManager.getActive();
  }

  public Object popActive()
  {
    return mManager.popActive();
  }


  /**
   * Two parallel lists: the page name at an index pairs with the class at the same index, which
   * getPageDescriptor relies on when it reads the class at the matched name's position.
   */
  public static class PageClassLists
  {

    List mPageNames;
    List mPageClasses;

    private PageClassLists()
    {
    }

    public PageClassLists(List aPageNames, List aClassNames)
    {
      mPageNames = aPageNames;
      mPageClasses = aClassNames;
    }

    public List getPageNames()
    {
      return mPageNames;
    }

    public List getPageClasses()
    {
      return mPageClasses;
    }
  }

}
