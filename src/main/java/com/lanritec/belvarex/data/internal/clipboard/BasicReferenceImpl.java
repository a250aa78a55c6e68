package com.lanritec.belvarex.data.internal.clipboard;

import com.lanritec.belvarex.data.external.clipboard.BasicReference;
import com.lanritec.belvarex.data.external.clipboard.PropertyReference;
import com.lanritec.belvarex.data.external.clipboard.PropertyReferencePool;
import com.lanritec.belvarex.data.internal.clipboard.directstream.BadReferenceException;
import com.lanritec.belvarex.data.internal.clipboard.directstream.PropertyReferenceUtilities;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.pub.clipboard.InvalidReferenceException;

/**
 * This class contains property reference parsing routines.
 *
 */

public class BasicReferenceImpl implements BasicReference.I
  {
  /**
   * Registers this file's version string with ModuleVersion when the class is loaded.
   */
  private static final String VERSION = ModuleVersion.register("$Id: BasicReferenceImpl.java 163646 2015-11-17 08:34:30Z jdoe $");

  private static final LogHelper oLog = new LogHelper(BasicReferenceImpl.class);

  // define values for "pseudo mode".
  //
  public static final int PSEUDOMODE_PAGE   = 1;
  public static final int PSEUDOMODE_SCALAR = 2;
  public static final int PSEUDOMODE_LIST   = 3;  //* Substep is a page list
  public static final int PSEUDOMODE_GROUP  = 4;  //* Substep is a page group

  public static final String   sNavigationalTop = "Top";

  public static final String   sNavigationalParent = "Parent";

  ////////////////////////////////////////////////////////////////////////////
  // Entry handle format and characters
  ////////////////////////////////////////////////////////////////////////////
  /** by convention, this char is used before other special chars and means "Special handling of the next character" */
  public static final char cEntryHandleIntroducerChar = '$';
  /** sequence of Introducer and this char = "Switch from Property to Page mode" and always used at the start of handles */
  public static final char cEntryHandlePageChar = 'P';
  /** sequence of Introducer and this char = "Switch from Page to Property mode" */
  public static final char cEntryHandlePropertyChar = 'p';
  /** sequence of Introducer and this char = "Reference to and array subscript." */
  public static final char cEntryHandleGroupChar = 'g';
  /** sequence of Introducer and this char = "Reference to an array unsubscripted." */
  public static final char cEntryHandleListChar = 'l';

  /**
   * Two-character separators built from the introducer plus a mode char, e.g. "$P" and "$p".
   * entryHandle2Reference searches for the "$p" form.
   */
  public static final String cEntryHandlePageSep     = String.valueOf(cEntryHandleIntroducerChar) + cEntryHandlePageChar;
  public static final String cEntryHandlePropertySep = String.valueOf(cEntryHandleIntroducerChar) + cEntryHandlePropertyChar;
  public static final String cEntryHandleGroupSep    = String.valueOf(cEntryHandleIntroducerChar) + cEntryHandleGroupChar;
  public static final String cEntryHandleListSep     = String.valueOf(cEntryHandleIntroducerChar) + cEntryHandleListChar;

  BasicReferenceImpl()
  {
  }

  /**
   * Checks whether the specified string is a valid pega identifier. (same rules as Java, but with Unicode tables as well.)
   */
  public static final boolean isValidIdentifier(String aIdentifier)
    {
    boolean valid = false;

    if (aIdentifier != null && aIdentifier.length() >= 1 && Character.isUnicodeIdentifierStart(aIdentifier.charAt(0)))
      {
      valid = true;
      int limit = aIdentifier.length();

      // Walks the string backwards from the last char down to index 0. Index 0 is checked again as
      // an identifier part, which every identifier-start char also passes. p % 10 is always 0..9
      // while p > 0, so one case always runs, and every case does the same test. Scanning stops at
      // the first failing char.
      for (int inThisPass = 0, p = limit; valid && p > 0; )
        {
        inThisPass = p % 10;
        char c = ' ';

        switch (inThisPass)
          {
          case 0:
            c = aIdentifier.charAt(--p);
            valid &= Character.isUnicodeIdentifierPart(c);
            break;
          case 1:
            c = aIdentifier.charAt(--p);
            valid &= Character.isUnicodeIdentifierPart(c);
            break;
          case 2:
            c = aIdentifier.charAt(--p);
            valid &= Character.isUnicodeIdentifierPart(c);
            break;
          case 3:
            c = aIdentifier.charAt(--p);
            valid &= Character.isUnicodeIdentifierPart(c);
            break;
          case 4:
            c = aIdentifier.charAt(--p);
            valid &= Character.isUnicodeIdentifierPart(c);
            break;
          case 5:
            c = aIdentifier.charAt(--p);
            valid &= Character.isUnicodeIdentifierPart(c);
            break;
          case 6:
            c = aIdentifier.charAt(--p);
            valid &= Character.isUnicodeIdentifierPart(c);
            break;
          case 7:
            c = aIdentifier.charAt(--p);
            valid &= Character.isUnicodeIdentifierPart(c);
            break;
          case 8:
            c = aIdentifier.charAt(--p);
            valid &= Character.isUnicodeIdentifierPart(c);
            break;
          case 9:
            c = aIdentifier.charAt(--p);
            valid &= Character.isUnicodeIdentifierPart(c);
            break;
          }
        }
      }
    return valid;
    }

  //
  // Following method is a copy of the above routine, except for the Java identifier checks
  //
  /**
   * Checks whether the specified string is a valid Java identifier.
   */
  public static final boolean isValidJavaIdentifier(String aIdentifier)
    {
    boolean valid = false;

    if (aIdentifier != null && aIdentifier.length() >= 1 && Character.isJavaIdentifierStart(aIdentifier.charAt(0)))
      {
      valid = true;
      int limit = aIdentifier.length();

      for (int inThisPass = 0, p = limit; valid && p > 0; )
        {
        inThisPass = p % 10;
        char c = ' ';

        switch (inThisPass)
          {
          case 0:
            c = aIdentifier.charAt(--p);
            valid &= Character.isJavaIdentifierPart(c);
            break;
          case 1:
            c = aIdentifier.charAt(--p);
            valid &= Character.isJavaIdentifierPart(c);
            break;
          case 2:
            c = aIdentifier.charAt(--p);
            valid &= Character.isJavaIdentifierPart(c);
            break;
          case 3:
            c = aIdentifier.charAt(--p);
            valid &= Character.isJavaIdentifierPart(c);
            break;
          case 4:
            c = aIdentifier.charAt(--p);
            valid &= Character.isJavaIdentifierPart(c);
            break;
          case 5:
            c = aIdentifier.charAt(--p);
            valid &= Character.isJavaIdentifierPart(c);
            break;
          case 6:
            c = aIdentifier.charAt(--p);
            valid &= Character.isJavaIdentifierPart(c);
            break;
          case 7:
            c = aIdentifier.charAt(--p);
            valid &= Character.isJavaIdentifierPart(c);
            break;
          case 8:
            c = aIdentifier.charAt(--p);
            valid &= Character.isJavaIdentifierPart(c);
            break;
          case 9:
            c = aIdentifier.charAt(--p);
            valid &= Character.isJavaIdentifierPart(c);
            break;
          }
        }
      }
    return valid;
    }

  public static final boolean isValidListSubscript(String aSubscript)
    {
    boolean isValid = false;

    if (aSubscript != null)
      {
      // List subscripts must be symbolic or an index, the opposite of group subscripts.
      isValid = PropertyReferenceUtilities.isSymbolic(aSubscript) || PropertyReferenceUtilities.isIndex(aSubscript);
      }
    return isValid;
    }

  public static final boolean isValidGroupSubscript(String aSubscript)
    {
    boolean isValid = false;

    if (aSubscript != null)
      {
      // Group subscripts are free-form names: anything that is neither symbolic nor an index, with
      // "<current>" the one symbolic form allowed.
      isValid = aSubscript.equalsIgnoreCase("<current>") || (!PropertyReferenceUtilities.isSymbolic(aSubscript) && !PropertyReferenceUtilities.isIndex(aSubscript));
      }
    return isValid;
    }

  /**
   * Checks whether the specified string starts with "px" or "pz", i.e. is a reserved or "special" property name.
   */
  public static final boolean reservedOrSpecialPropertyName(String aName)
    {
    if (aName != null)
      {
      return aName.regionMatches(true, 0, "px", 0, 2) || aName.regionMatches(true, 0, "pz", 0, 2);
      }
    return false;
    }

  /**
   * Checks whether the specified string violates Pega requirements for reserved or "special" page names.
   *
   * @param aName String to check
   * @return boolean if true, the string violates requirements.
   */
  public static final boolean reservedPageName(String aName)
    {
    // Empty or null never counts as reserved. Any name starting with '$' does, matching the entry
    // handle introducer.
    if (aName != null && aName.length() != 0)
      {
      switch (aName.charAt(0))
        {
        case 'P':
        case 'p':
          return (aName.regionMatches(true, 1, "x", 0, 1) || // px..., pz...
                  aName.regionMatches(true, 1, "z", 0, 1) ||
                  aName.regionMatches(true, 0, "prompt", 0, 6) || // prompt
                  aName.equalsIgnoreCase("primary") || // primary
                  aName.equalsIgnoreCase("param") || // param
                  aName.equalsIgnoreCase("parent"));   // parent
        case 'T':
        case 't':
          return aName.equalsIgnoreCase("top");    // top
        case 'S':
        case 's':
          return aName.equalsIgnoreCase("steppage");   // steppage
        case 'M':
        case 'm':
          return aName.equalsIgnoreCase("mysteppage"); // mysteppage
        case 'l':
        case 'L':
          return aName.equalsIgnoreCase("local");      // local
        case '<':
          return aName.equalsIgnoreCase("<current>"); // <CURRENT> or <current>
        default:
          return aName.charAt(0) == '$';               // any name starting with '$'
        }
      }
    return false;
    }

  public static final boolean symbolicPageName(String aName)
    {
    if (aName != null)
      {
      return (aName.regionMatches(true, 0, "prompt", 0, 6) || // prompt
              aName.equalsIgnoreCase("primary") || // primary
              aName.equalsIgnoreCase("param") || // param
              aName.equalsIgnoreCase("top") || // top
              aName.equalsIgnoreCase("parent") || // parent
              aName.equalsIgnoreCase("steppage") || // steppage
              aName.equalsIgnoreCase("mysteppage") || // mysteppage
              aName.equalsIgnoreCase("<current>") || // <CURRENT> or <current>
              aName.equalsIgnoreCase("local"));   // local
      }
    return false;
    }

  /**
   * Checks whether the specified string is a valid pega page name (letters, digits and '_', leading char must be alphabetic)
   */
  public static final boolean validPageName(String aName)
    {
    boolean valid = false;

    // Only letters, digits and '_' are allowed, with a letter first. The scan runs backwards like
    // isValidIdentifier's.
    if (aName != null && aName.length() >= 1 && Character.isLetter(aName.charAt(0)))
      {
      valid = true;
      int limit = aName.length();

      for (int inThisPass = 0, p = limit; valid && p > 0; )
        {
        inThisPass = p % 10;
        char c = ' ';

        switch (inThisPass)
          {
          case 0:
            c = aName.charAt(--p);
            valid &= Character.isLetterOrDigit(c) || c == '_';
            break;
          case 1:
            c = aName.charAt(--p);
            valid &= Character.isLetterOrDigit(c) || c == '_';
            break;
          case 2:
            c = aName.charAt(--p);
            valid &= Character.isLetterOrDigit(c) || c == '_';
            break;
          case 3:
            c = aName.charAt(--p);
            valid &= Character.isLetterOrDigit(c) || c == '_';
            break;
          case 4:
            c = aName.charAt(--p);
            valid &= Character.isLetterOrDigit(c) || c == '_';
            break;
          case 5:
            c = aName.charAt(--p);
            valid &= Character.isLetterOrDigit(c) || c == '_';
            break;
          case 6:
            c = aName.charAt(--p);
            valid &= Character.isLetterOrDigit(c) || c == '_';
            break;
          case 7:
            c = aName.charAt(--p);
            valid &= Character.isLetterOrDigit(c) || c == '_';
            break;
          case 8:
            c = aName.charAt(--p);
            valid &= Character.isLetterOrDigit(c) || c == '_';
            break;
          case 9:
            c = aName.charAt(--p);
            valid &= Character.isLetterOrDigit(c) || c == '_';
            break;
          }
        }
      }
    return valid;
    }

  //
  // ///////////////////////////////////////////////////////////////////////////
  // Entry Handle routines
  // ///////////////////////////////////////////////////////////////////////////
  //
  /**
   * Checks whether the supplied String is an Entry Handle. An Entry handle always begins with '$'.
   */
  public static final boolean isEntryHandle(String aReference)
    {
    // Throws NullPointerException on null; entryHandle2Reference and isSimpleReference check for
    // null before calling. True only when '$' is the first char.
    return (aReference.indexOf(cEntryHandleIntroducerChar) == 0);
    }

  /**
   * Converts "Entry Handle" forms of a reference to regular references.
   */
  public static final String entryHandle2Reference(String aReference)
  {
    if (aReference == null || aReference.length() == 0 || !isEntryHandle(aReference))
    {
      return aReference;
    }

    // convert from "entry handle" format to a reference
    // Initially, there is always a page name context. 
    // Then, we could get a page, a list, a group, or a property. Note that properties can be indexed.
    
    int len = aReference.length();
    int pos = aReference.indexOf(cEntryHandlePropertySep);
    if (pos < 0)
    { //* Assume this is a property
      // Without a "$p" there is no page/property split, so the input comes back as is.
      return aReference;
    }

    String entryHandleToReference = "";

    StringBuilder result = null;
    StringBuilder temp = null;
    try
    {
      result = StringBuilderFactory.acquire(512);
      temp = StringBuilderFactory.acquire(512);

      char c = ' ';
      //* Start with '.' for separator
      char sep = '.';
      boolean done = false;
      //* true when previous token is a subscript
      boolean hadSubscript = false;
      // Drops the leading "$P" and keeps the page name up to the first "$p". For "$PMyPage$pProp",
      // pos is 8, so the page is "MyPage" and result starts as "MyPage.".
      result.append(aReference.substring(2, pos)).append(sep); // Everything between the leading $P and the first $p
      // With the pre-increment in the loop, scanning resumes just past the "$p" pair.
      pos++;

      // Worked example: "$PMyPage$pItems$l3$pName" becomes "MyPage.Items(3).Name". "$l" or "$g"
      // opens "(", the next "$p" closes it with ")", and the following name gets a '.'.
      while (!done)
      {
        // Running off the end of the string leaves the loop and flushes the pending token below.
        if (++pos < len)
        {
          c = aReference.charAt(pos);
          //
          // first check for the start of an embedded property (the only non-trial delimiters are
          // $g,$l,or$p
          //
          if (c == cEntryHandleIntroducerChar)
          {
            // Reads the char after '$'. A '$' as the very last char reads past the end and throws
            // StringIndexOutOfBoundsException.
            c = aReference.charAt(++pos); //* advance over the $
            switch (c)
            {
              case cEntryHandleGroupChar:
              case cEntryHandleListChar:
                // the last name should start an indexed page (pPage(number)). Set it as
                // current token append preceding page
                //* append page
                result.append(temp).append("(");
                //* clear buffer
                temp.setLength(1);
                temp.setLength(0);
                //* use () subscripts
                sep = ')';
                continue;
              case cEntryHandlePropertyChar:
                // append preceding page
                //* append page (or embedded property) -- use separator if necessary
                result.append(temp).append(sep);
                //* Remember loop whether or not this was a subscripted property
                hadSubscript = (sep == ')');
                //* clear buffer
                temp.setLength(1);
                temp.setLength(0);
                //* Use '.' subscripts for properties
                sep = '.';
                continue;
              default:
                // Any other character following the introducer is taken literally
                if (hadSubscript)
                {
                  //* Need to separate this from a preceding ')'
                  hadSubscript = false;
                  result.append('.');
                }
                temp.append(c);
                continue;
            }
          }
          else if (c == '[')
          {
            // Square brackets in a handle become angle brackets, the symbolic subscript form, e.g.
            // "[LAST]" becomes "<LAST>".
            temp.append('<');
            continue;
          }
          else if (c == ']')
          {
            temp.append('>');
            continue;
          }
          else
          { // everything else just gets appended to the current string
            if (hadSubscript)
            {
              //* Need to separate this from a preceding ')'
              hadSubscript = false;
              result.append('.');
            }
            temp.append(c);
            continue;
          }
        }
        // append the current token
        if (temp.length() > 0)
        {
          result.append(temp);
          // A trailing subscript still needs its ')'. A trailing property gets no separator,
          // because '.' only goes between tokens.
          if (sep != '.')
          {
            result.append(sep);
          }
        }
        done = true;
      }
    }
    finally
    {
      // Runs even on exception, so the pooled builders always go back to the factory. result is
      // handed over in exchange for its string content.
      entryHandleToReference = StringBuilderFactory.exchangeForString(result);
      StringBuilderFactory.release(temp);
    }

    return entryHandleToReference;
  }

  /**
   * This routine removes the first property (e.g., "pxProperty") from
   * the supplied property reference (if any), and returns the remainder.
   *
   * @param aReference Pega.INET DataManagement reference
   * @return remaining Pega.INET DataManagement reference
   */
  public static final String removeFirstProperty(String aReference)
  {
    // find the first '.'
    int firstPeriodPos = aReference.indexOf('.');
    // "Page.A.B" returns ".B" (the remainder keeps its leading '.'). "Page.A" and "Page" return
    // "".
    if (firstPeriodPos < 0)
    {
      return ""; // Subproperty does not exist
    }
    // find the second '.'
    int secondPeriodPos = aReference.indexOf('.', firstPeriodPos + 1);
    if (secondPeriodPos < 0)
    {
      return ""; // Subproperty does not exist
    }

    return aReference.substring(secondPeriodPos);
  }

  /**
   * This routine returns the first subscript enclosed by parentheses, (excluding the parentheses).
   *
   * @param aReference Pega.INET DataManagement reference
   * @return first parenthesized subscript (if any)
   */
  public static final String getFirstSubscript(String aReference)
  {
    // find the first '('
    int start = aReference.indexOf('(');
    if (start < 0)
    {
      return null;
    }

    // Check whether this subscript is embedded in the first unsubscripted property
    int firstPeriod = aReference.indexOf('.');
    int secondPeriod = -1;
    // A trailing lone '.' leaves secondPeriod at -1, so any '(' still counts.
    if ((firstPeriod >= 0) && (firstPeriod < (aReference.length() - 1)))
    {
      secondPeriod = aReference.indexOf('.', firstPeriod + 1);
    }

    // A '(' beyond the second period belongs to a later property, not the first. ".A.B(1)" returns
    // null, while "P.L(3).X" returns "3".
    if ((secondPeriod != -1) && (start > secondPeriod))
    {
      return null;
    }

    // find the corresponding ')'
    start++;
    // Stops at the first ')', so a nested subscript such as "(a(1))" yields "a(1".
    int end = aReference.indexOf(")", start);
    if (end < 0)
    {
      return null;
    }

    // return string inside parentheses
    return aReference.substring(start, end);
  }

  /**
   * Converts a string, possibly containing a list index, into an int.
   */
  static final int stringToIndex(String aString)
  {
    try
    {
      return Integer.parseInt(aString);
    }
    catch (NumberFormatException e)
    {
      // Rewraps the parse failure as an InvalidReferenceException that carries the offending text.
      throw new InvalidReferenceException(aString, "list subscript is not an integer");
    }
  }

  /**
   * True if the step page or index ends with a symbolic index
   *
   * @param aString The substep page or step name
   * @return boolean true if the step name or page ends with a symbolic index
   */
  static final boolean hasSymbolicIndex(String aString)
  {
    int stringLen = aString.length();
    if (stringLen == 0)
    {
      return false;
    }
    // Check that last digit is number
    int i = stringLen - 1;
    // A symbolic index looks like "<name>" followed by digits, e.g. "Page<x>12". The last char
    // must be a digit.
    if (!Character.isDigit(aString.charAt(i)))
    {
      return false;
    }
    // Back up to first non digit
    i--;
    // Backs up over the digits; then the char before them must be '>'.
    for (; (i > 2) && Character.isDigit(aString.charAt(i)); i--)
    {
    }
    // If it's a '>', it's a symbolic subscript
    return (aString.charAt(i) == '>');
  }

  /**
   * True if the step page or name contains a symbolic subscript
   *
   * @param aString The substep page or step name
   * @return boolean true if the step name or page contains a '<'
   */
  static final boolean hasSymbolicSubscript(String aString)
  {
    return aString.indexOf('<') >= 0;
  }

  /**
   * Returns symbolic index from step page or name
   *
   * @param aString The substep page or step name
   * @return int a symbolic index from step page or name
   * @exception NumberFormatException aString is ill-formed
   */
  static final int getSymbolicIndex(String aString) throws NumberFormatException
  {
    // Parses the digits after the last '>', e.g. "Page<x>12" gives 12. With no '>', the whole
    // string is parsed, and anything non-numeric throws NumberFormatException.
    int indexBegin = aString.lastIndexOf('>');
    return Integer.parseInt(aString.substring(indexBegin + 1));
  }

  /**
   * True if the property or page is a simple name (i.e. contains no '.', '(' or '$')
   */
  public static final boolean isAtomicName(String aName)
  {
    return aName.indexOf('.') == -1 && aName.indexOf('(') == -1 && aName.indexOf('$') == -1;
  }
  // //////////////////////////////////////////////////////////////////////////
  // method to check for relative references
  // //////////////////////////////////////////////////////////////////////////

  /**
   * boolean. True if this refers to a property relative to current step (i.e., reference starts with '.' or has no '.')
   *
   * @return true if this is relative to the current step
   */
  public static final boolean isRelative(String aReference)
  {
    if (aReference == null || aReference.length() == 0)
    {
      return false;
    }
    else
    {
      int dotPosition = aReference.indexOf('.');
      // No '.' at all counts as relative too, since a bare name refers to a property of the
      // current step.
      return dotPosition == 0 || dotPosition == -1;
    }
  }

  /**
   * Removes trailing spaces.
   */
  public static final String trimTrailingSpaces(String aString)
  {
    int pos = aString.length() - 1;

    if (pos < 0)
    {
      return aString;
    }

    // Strings without a trailing space come back as the same instance, with no copy made.
    if (aString.charAt(pos) != ' ')
    {
      return aString;
    }

    while (--pos > 0)
    {
      if (aString.charAt(pos) == ' ')
      {
      }
      else
      {
        break;
      }
    }

    return aString.substring(0, pos + 1);
  }

  //
  //
  // *************************************************************
  // **************************** WRAPPERS ***********************
  // *************************************************************
  //
  //

  public static final String removeSubscript(String aReference)
  {
    return PropertyReferenceUtilities.removeSubscript(aReference, StorageStreamCommonImpl.getEnvAdapter());
  }

  public static final String getNameIfAtomic(String aName)
  {
    return PropertyReferenceUtilities.getNameIfAtomic(aName);
  }

  public static final boolean isSimpleReference(String aReference)
  {
    if (aReference == null || aReference.length() == 0 || isEntryHandle(aReference))
    {
      return false;
    }

    // A period in the middle of a reference means it is compound.
    // A leading period followed by a second period is compound too.
    int pos = aReference.indexOf(".");
    // "A.B" is compound. ".A" is simple, and ".A.B" is compound (checked below).
    if (pos > 0)
    {
      return false;
    }
    else if (pos == 0)
    {
      int secondPeriod = aReference.indexOf('.', pos + 1);
      if (secondPeriod >= 0)
      {
        return false;
      }
    }

    return true;
  }

  public static final String getFirstProperty(String aReference)
  {
    return getFirstProperty(aReference, true);
  }

  public static class StaticHelper implements BasicReference.StaticI
  {
    public boolean isAtomicName(String aName)
    {
      return BasicReferenceImpl.isAtomicName(aName);
    }

    public boolean validPageName(String aName)
    {
      return BasicReferenceImpl.validPageName(aName);
    }

    public boolean isValidIdentifier(String aIdentifier)
    {
      return BasicReferenceImpl.isValidIdentifier(aIdentifier);
    }

    public boolean isEntryHandle(String aReference)
    {
      return BasicReferenceImpl.isEntryHandle(aReference);
    }

    public String entryHandle2Reference(String aReference)
    {
      return BasicReferenceImpl.entryHandle2Reference(aReference);
    }

    public String getFirstProperty(String aReference)
    {
      return BasicReferenceImpl.getFirstProperty(aReference);
    }

    public String getFirstSubscript(String aReference)
    {
      return BasicReferenceImpl.getFirstSubscript(aReference);
    }

    public String getLastProperty(String aReference)
    {
      try
      {
        return PropertyReferenceUtilities.getLastProperty(aReference, StorageStreamCommonImpl.getEnvAdapter());
      }
      catch (BadReferenceException ex)
      {
        throw new InvalidReferenceException(ex.getRef(), ex.getReason(), ex);
      }
    }

    public String getFirstPage(String aReference)
    {
      return BasicReferenceImpl.getFirstPage(aReference);
    }

    public String getNameIfAtomic(String aName)
    {
      return BasicReferenceImpl.getNameIfAtomic(aName);
    }

    public boolean isSimpleReference(String aReference)
    {
      return BasicReferenceImpl.isSimpleReference(aReference);
    }

    public boolean isValidJavaIdentifier(String aIdentifier)
    {
      return BasicReferenceImpl.isValidJavaIdentifier(aIdentifier);
    }

    public boolean isValidGroupSubscript(String aSubscript)
    {
      return BasicReferenceImpl.isValidGroupSubscript(aSubscript);
    }

    public boolean isValidListSubscript(String aSubscript)
    {
      return BasicReferenceImpl.isValidListSubscript(aSubscript);
    }

    public String addSubscript(String aReference, String aSubscript)
    {
      return BasicReferenceImpl.addSubscript(aReference, aSubscript);
    }

    public boolean reservedPageName(String aName)
    {
      return BasicReferenceImpl.reservedPageName(aName);
    }

    public boolean reservedOrSpecialPropertyName(String aName)
    {
      return BasicReferenceImpl.reservedOrSpecialPropertyName(aName);
    }

    public boolean isRelative(String aReference)
    {
      return BasicReferenceImpl.isRelative(aReference);
    }

    public String removeSubscript(String aReference)
    {
      return BasicReferenceImpl.removeSubscript(aReference);
    }

    public boolean symbolicPageName(String aName)
    {
      return BasicReferenceImpl.symbolicPageName(aName);
    }

    public String normalizePageReference(String aName)
    {
      return BasicReferenceImpl.normalizePageReference(aName);
    }

    public PropertyReference.I getNormalizedPageReference(String aName)
    {
      return BasicReferenceImpl.getNormalizedPageReference(aName);
    }

    public String removeDeclarativePageParameters(String aName)
    {
      return BasicReferenceImpl.removeDeclarativePageParameters(aName);
    }

    public String getLastProperty(String aReference, boolean aTruncateSubscript, boolean aReturnSubscriptAsProperty)
    {
      try
      {
        return PropertyReferenceUtilities.getLastProperty(aReference, aTruncateSubscript, aReturnSubscriptAsProperty, StorageStreamCommonImpl.getEnvAdapter());
      }
      catch (BadReferenceException ex)
      {
        throw new InvalidReferenceException(ex.getRef(), ex.getReason(), ex);
      }
    }


  }

  public static final String getFirstProperty(String aReference, boolean aTruncateSubscript)
  {
    if (aReference == null)
    {
      // Null and empty references both give "" rather than throwing.
      return ""; // reference must not be empty
    }

    // first find the subproperty, i.e. the one between the first two periods
    int length = aReference.length();
    if (length == 0)
    {
      return ""; // reference must not be empty
    }

    int startAt = aReference.indexOf('.');
    int period;
    if (startAt < 0)
    {
      startAt = 0;
      period = length;
    }
    else
    {
      int firstParen = aReference.indexOf('(');
      // A '(' before the first '.' means the reference starts with a subscripted page. "Page(1).X"
      // then yields "Page" instead of "X".
      if (firstParen != -1 && firstParen < startAt)
      {
        period = startAt;
        startAt = 0;
      }
      else
      {
        // Otherwise the first property lies between the first two periods. ".Prop(2).X" gives
        // startAt 1 and period 8.
        startAt++;
        period = aReference.indexOf('.', startAt);
        if (period < 0)
        {
          period = length;
        }
      }
    }

    // Now find any index, trailing spaces plus corresponding ws
    // Remove any trailing spaces
    int endAt = -1;
    if (aTruncateSubscript)
    {
      // Cuts at the last '(' before the next period, so ".Prop(2).X" gives "Prop". With
      // aTruncateSubscript false, the result is "Prop(2)".
      endAt = aReference.lastIndexOf('(', period - 1);
    }
    if (endAt < 0 && period > 0)
    {
      endAt = period;
    }

    // Trailing spaces before the subscript or period are dropped, e.g. ".Prop (2)" gives "Prop".
    while (endAt > startAt && aReference.charAt(endAt - 1) == ' ')
    {
      endAt--;
    }

    if (endAt > startAt)
    {
      // When the whole input is the property, the same instance is returned, with no substring
      // made.
      if (startAt == 0 && endAt == length)
      {
        return aReference;
      }
      return aReference.substring(startAt, endAt);
    }
    return ""; // Subproperty does not exist
  }

  /**
   * Creates a new reference which is identical to the original one, but adds an integer subscript to the last
   * property.
   */
  public static final String addSubscript(String aReference, int aIndex)
  {
    final StringBuilder buff = StringBuilderFactory.acquire();
    buff.append(aReference).append('(').append(Integer.toString(aIndex)).append(')');
    String result = StringBuilderFactory.exchangeForString(buff);
    return result;
  }

  public static final String addSubscript(String aReference, String aSubscript)
  {
    final StringBuilder buff = StringBuilderFactory.acquire(256);
    buff.append(aReference).append('(').append(aSubscript).append(')');
    String result = StringBuilderFactory.exchangeForString(buff);
    return result;
  }

  /**
   * Creates a new reference which is identical to this one, but with a new property added after any existing ones.
   */
  public static final String addProperty(String aReference, String aProperty)
  {
    final StringBuilder buff = StringBuilderFactory.acquire();
    buff.append(aReference).append('.').append(aProperty);
    String result = StringBuilderFactory.exchangeForString(buff);
    return result;
  }

  /**
   * Returns the first page name in the specified name, or "" is not a qualified name (e.g. is "myPage(1)") .
   */
  public static final String getFirstPage(String aReference)
  {
    String result = "";
    if (aReference != null && aReference.length() != 0)
    {
      int endAt = aReference.indexOf('.');
      int firstParen = aReference.indexOf('(');
      // a subscript before the first period means the first page is subscripted
      if (endAt >= 0 && (firstParen == -1 || firstParen >= endAt))
      {
        result = aReference.substring(0, endAt);
      }
    }
    return result;
  }

  /**
   * Removes all embedded spaces
   */
  static int removeEmbeddedSpaces(char[] aSourceArray, int aSourceLen)
  {
    int numSpaces = 0;
    // Compacts in place: each non-space char moves left by the number of spaces seen so far. "a b
    // " with length 4 becomes "ab" with 2 returned. Slots past the new length keep their old
    // chars.
    for (int i = 0; i < aSourceLen; i += 1)
    {
      if (aSourceArray[i] == ' ')
      {
        numSpaces += 1;
      }
      else if (numSpaces > 0) // Have to strip out embedded or trailing whitespace
      { // Remove spaces by overwriting with following non-whitespace
        aSourceArray[i - numSpaces] = aSourceArray[i];
      }
    }
    // This is the final length
    int newArrayLength = aSourceLen - numSpaces;
    return newArrayLength;
  }

  //
  // ///////////////////////////////////////////////////////////////////////////
  // Routines to support page name resolution
  // ///////////////////////////////////////////////////////////////////////////
  //
  public static String normalizePageReference(String aName)
  {
    PropertyReference.I ref = getNormalizedPageReference(aName);
    if (ref == null)
    {
      return "";
    }
    else
    {
      return ref.toString();
    }
  }

  protected static PropertyReference.I getNormalizedPageReference(String aName)
  {
    if (aName == null || aName.length() == 0)
    {
      return null;
    }

    StringBuilder fixedName = StringBuilderFactory.acquire(aName.length());
    // Look for subscripts in the name otherwise just append the name
    if (aName.indexOf('(') >= 0 || aName.indexOf('[') >= 0)
    {
      // Remove '[...]' sequences
      char[] charArray = removeDeclarativePageParameters(aName).toCharArray();
      int length = charArray.length;
      boolean inSubscript = false;
      // parenCount tracks nesting, so only the outermost ')' ends a subscript and emits "()".
      int parenCount = 0;
      char curChar = '?';
      for (int curIndex = 0; curIndex < length; curIndex++)
      {
        curChar = charArray[curIndex];
        if (curChar == '(')
        {
          parenCount += 1;
          inSubscript = true;
        }
        else if (curChar == ')')
        {
          if (inSubscript)
          {
            parenCount -= 1;
            if (parenCount == 0)
            {
              inSubscript = false;
              // Found the end of a subscript; replace it with empty parentheses
              fixedName.append("()");
            }
          }
          else
          {
            // We are not in a subscript and found a ')'.
            fixedName.append(curChar);
          }
        }
        else
        {
          if (inSubscript == false)
          {
            fixedName.append(curChar);
          }
        }
      }
    }
    else
    {
      fixedName.append(aName);
    }
    try
    {
      String value = fixedName.substring(0, fixedName.length());
      // The builder is released before the pool lookup, so a failing lookup cannot leave it
      // unreleased.
      StringBuilderFactory.release(fixedName);
      // An invalid reference makes this method return null, and normalizePageReference turns that
      // into "".
      return PropertyReferencePool.get(value, true);
    }
    catch (InvalidReferenceException ire)
    {
      // not a valid reference
    }
    return null;
  }

  //
  // ****************************************************************************************
  // ******** Methods to remove the declarative page parameter definition in a page name ********
  // ****************************************************************************************
  //
  public static String removeDeclarativePageParameters(String aName)
  {
    // Unlike most helpers here, null comes back as "" rather than null.
    if (aName == null || aName.length() == 0)
    {
      return "";
    }
    // if no declarative parameters are found then send back the same
    if (aName.indexOf('[') < 0)
    {
      // Names without '[' come back as the same instance.
      return aName;
    }
    // Remove any parts of the name that represent
    // declarative page parameters
    StringBuilder fixedName = StringBuilderFactory.acquire(aName.length());
    char[] charArray = aName.toCharArray();
    int length = charArray.length;
    boolean inBracket = false;
    int bracketCount = 0;
    char curChar = '?';
    for (int curIndex = 0; curIndex < length; curIndex++)
    {
      curChar = charArray[curIndex];
      if (curChar == '[')
      {
        bracketCount += 1;
        inBracket = true;
      }
      else if (curChar == ']')
      {
        if (inBracket)
        {
          bracketCount -= 1;
          if (bracketCount == 0)
          {
            inBracket = false;
          }
        }
        else
        {
          // We are not in a subscript and found a ']'.
          fixedName.append(curChar);
        }
      }
      else
      {
        if (inBracket == false)
        {
          // append the character
          fixedName.append(curChar);
        }
      }
    }
    String value = fixedName.substring(0, fixedName.length());
    StringBuilderFactory.release(fixedName);
    return value;
  }

}
