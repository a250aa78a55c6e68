package com.lanritec.belvarex.priv;

import com.lanritec.belvarex.priv.factory.StringBuilderFactory;

import java.util.ArrayList;

/**
 * This is the ModuleVersion class.
 * ------------------------------------------------------------------------
 *
 * The ModuleVersion is designed to be used to register source code version
 * information of modules on a lightweight basis.
 *
 * The registered information can be reported as text or returned in XML
 * for remote querying.
 */

public class ModuleVersion
{

  // ---------------
  // ---- DATA -----
  // ---------------

  public static final String FIELD_UNKNOWN =
    "unknown";


  /**
   * Initial capacity of the registry list only; more modules can register, the list grows past
   * this size.
   */
  private static final int
    APPROX_COUNT_OF_MODULES = 2000;


  /**
   * Shared by every register call and never cleared; this list is not synchronized, and readers
   * copy it with toArray before walking it.
   */
  private static final ArrayList
    gRegisteredInstances = new ArrayList(APPROX_COUNT_OF_MODULES);


  /**
   * Declared after gRegisteredInstances, so the list already exists when this static initializer
   * calls register.
   */
  private static final String
    VERSION = register("$Id: ModuleVersion.java 40574 2012-11-30 18:39:25Z AlexMorgan $");


  // ----------------------
  // ---- CONSTRUCTORS ----
  // ----------------------

  private ModuleVersion() {}  // prevent instantiation


  // ---------------------
  // ---- APPLICATION ----
  // ---------------------

  /**
   * Registers the version string of a module.
   *
   * @return the registered module id
   */

  public static String register(String aModuleId)
  {
    // Duplicates and null are kept as given; a null entry makes the String casts and indexOf calls
    // in later methods throw.
    gRegisteredInstances.add(aModuleId);

    return aModuleId;
  } /* #register */


  public static String report()
  {
    return report(null);
  } /* #report */


  public static String report(String aModule)
  {
    // Works on a snapshot copy, so entries added during the report are not shown.
    Object[]
      list             = gRegisteredInstances.toArray();
    int
      len              = list.length;
    StringBuilder
      buf              = StringBuilderFactory.acquire(len * 80);
    buf.append("\nBelvaRex System Registered Module");
    if (aModule == null || aModule.length() == 0) {
      buf.append("\n - reporting all " + len + " entries.");
      // An empty filter is treated like null, so it lists every entry rather than matching
      // nothing.
      aModule = null;
    } else {
      buf.append(" Query\n - report all entries matching: '")
         .append(aModule);
    } /* end of if/then */

    // In the match-all case this emits a stray quote after the count line; only the query branch
    // opens a quote.
    buf.append("'\n\n");
    // p numbers only the printed matches, so numbering stays dense, 1, 2, 3, even when entries are
    // skipped.
    for (int i = 0, p = 1; i < len; i++) {
      // If we want to show all clear the aModule
      // else if it is not null and we have a matching name, show it
      if ((aModule == null) || (((String)(list[i])).indexOf(aModule) > -1)) {
        buf.append(p++)
           .append(": ")
           .append(list[i])
           .append('\n');
      } /* end of if - match found */

    } /* end of for */
    return StringBuilderFactory.exchangeForString(buf);
  } /* #report */


  private static StringBuilder appendNode(StringBuilder aBuffer, String aName, int aIndex, Object aValue)
  {
    aBuffer.append('<')
           .append(aName);
    // A negative index leaves out the REPEATINGINDEX attribute.
    if (aIndex > -1) {
      aBuffer.append(" REPEATINGINDEX=\"")
             .append(aIndex)
             .append("\"");
    } /* end of if */

    // The value is written as is, without XML escaping.
    aBuffer.append(">")
           .append(aValue)
           .append("</")
           .append(aName)
           .append(">\n");
    return aBuffer;
  } /* #appendNode */


  private static StringBuilder openNode(StringBuilder aBuffer, String aName, String aRepeatType)
  {
    aBuffer.append('<')
           .append(aName);
    if (aRepeatType != null) {
      aBuffer.append(" REPEATINGTYPE=\"")
             .append(aRepeatType)
             .append("\"");
    } /* end of if */

    aBuffer.append(">\n");
    return aBuffer;
  } /* #openNode */


  private static StringBuilder closeNode(StringBuilder aBuffer, String aName)
  {
    aBuffer.append("</")
           .append(aName)
           .append(">\n");
    return aBuffer;
  } /* #closeNode */


  /**
   * @return the XML structure for this container.
   */

  public static String getXML()
  {
    Object[]
      list             = gRegisteredInstances.toArray();
    int
      len              = list.length;
    StringBuilder
      buf              = StringBuilderFactory.acquire(len * 80);

    openNode(buf, "pyModules", "PropertyList");
    for (int i = 0, p = 1; i < len; i++) {
      // Row indexes are 1-based, the first row being REPEATINGINDEX="1".
      appendNode(buf, "rowdata", p++, list[i]);
    } /* end of for */

    closeNode(buf, "pyModules");
    return StringBuilderFactory.exchangeForString(buf);
  } /* #getXML */


  /**
   * @return true if the string was found
   */

  public static boolean has(String aModule)
  {
    Object[]
      list             = gRegisteredInstances.toArray();
    int
      len              = list.length;

    while (--len > -1 && !((list[len]).equals(aModule)));
    return (len > -1);
  } /* end of method #has */


  /**
   * @return true if the string was found
   */

  public static boolean query(String aModule)
  {
    Object[]
      list             = gRegisteredInstances.toArray();
    int
      len              = list.length;

    while (--len > -1 && ((String)list[len]).indexOf(aModule) == -1);
    return (len > -1);
  } /* end of method #query */


  public static String getModuleString(int aIndex)
  {
    // Range check returns null instead of throwing for an out-of-range index.
    if ((aIndex > -1) && (aIndex < gRegisteredInstances.size())) {
      return ((String)gRegisteredInstances.get(aIndex));
    } /* end of if - make sure aIndex is sane */

    return null;
  } /* #getModuleString */


  /**
   * @return null if there is no entry at aEntry otherwise the "unknown" string
   * will be returned in the worst case where the parse fails.
   */

  public static String parse(int aEntry, int aField)
  {
    String
      entry            = getModuleString(aEntry);

    return (entry == null) ? null : parse(entry, aField);
  } /* #parse */


  /**
   * @return "unknown" if the string param is so flawed the parse cannot
   * be performed.
   */

  public static String parse(String aEntry, int aField)
  {
    final String
      NOT_FOUND        = FIELD_UNKNOWN;

    // Fields are found by spaces: the module starts after the first space, the version after ",v"
    // or else after the next space. For "$Id: A.java 12 2012-01-01 ..." field 1 is "A.java", field
    // 2 "12".
    int
      startOfModule    = aEntry.indexOf(' ') + 1,
      startOfVersion   = aEntry.indexOf(",v", (startOfModule + 1)),
      endOfModule;

    // Without ",v", and with no following space, indexOf gives -1 and startOfVersion becomes 0,
    // which sends fields 1 and 2 to "unknown".
    if (startOfVersion == -1) {
      startOfVersion   = aEntry.indexOf(" ",  (startOfModule + 1));
      startOfVersion   = startOfVersion + 1;
      endOfModule      = startOfVersion - 1;
    } else {
      endOfModule      = startOfVersion;
      startOfVersion   = startOfVersion + 3;
    } /* end of if/then/else */

    int
      startOfDateTime  = aEntry.indexOf(' ', (startOfVersion + 2)) + 1,
      start            = -1,
      end              = -1;

    switch (aField) {
      case 1:
        start          = startOfModule;
        end            = endOfModule;
        break;

      case 2:
        start          = startOfVersion;
        end            = startOfDateTime - 1;
        break;

      case 3:
        start          = startOfDateTime;
        // The date field is a fixed 19 characters, as in "2012-11-30 18:39:25".
        end            = startOfDateTime + 19;
        break;

      default:
        // Start 0 fails the start > 0 check below, so any other field number always returns
        // "unknown".
        start          = 0;
        end            = aEntry.length() - 1;
        break;
    }   /* end of switch */

    // substring end is exclusive, so end may equal the length.
    if (start > 0 && end >= 0 && end >= start && end <= aEntry.length()) {
      return aEntry.substring(start, end);
    } /* end of if */

    return NOT_FOUND;
  } /* #parse */


  /**
   * @return a copy of the registered module strings.
   */

  public static Object[] getArray()
  {
    Object[]
      x                = gRegisteredInstances.toArray();

    // The array from toArray is already new; cloning gives a further shallow copy.
    return x.clone();
  } /* end of #getArray */


  /**
   * Prints the report of all registered modules.
   */

  public static void main(String[] args)
  {
    System.out.println(report());
  } /* end of method #main */


  /**
   * Scans the registered modules for the last entry of the given class.
   *
   * @param aClassName is expected to be the fully qualified class name
   * @return a String[3] with format
   *         0: module (source file) name
   *         1: version number
   *         2: date and time of the entry
   *
   *         if no entry is found, each element is filled with "unknown"
   */

  public static String[] getMVRForClass(String aClassName)
  {
    final String
      SPACE            = " ";

    // Only the simple name is kept; "a.b.Foo" becomes " Foo.java", with the leading space so
    // "MyFoo.java" does not match.
    aClassName         = aClassName.substring(aClassName.lastIndexOf('.') + 1);
    aClassName         = new StringBuilder(aClassName.length() + 6)
                                      .append(SPACE)
                                      .append(aClassName)
                                      .append(".java")
                                      .toString();

    Object[]
      list             = ModuleVersion.getArray();

    // Searches newest first, so the most recently registered matching entry wins.
    for (int i = list.length - 1; i >= 0; i--) {
      if (((String)list[i]).indexOf(aClassName) > -1) {
        return new String[] {
                              parse((String)list[i], 1),
                              parse((String)list[i], 2),
                              parse((String)list[i], 3)
                            };
      }
    }

    return new String []  {
                            FIELD_UNKNOWN,
                            FIELD_UNKNOWN,
                            FIELD_UNKNOWN
                          };
  } /* end of method #getMVRForClass(String) */


} /* end of class ModuleVersion */
