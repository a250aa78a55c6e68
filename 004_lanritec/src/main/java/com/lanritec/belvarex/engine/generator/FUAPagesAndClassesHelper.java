package com.lanritec.belvarex.engine.generator;

import com.lanritec.belvarex.config.Settings;
import com.lanritec.belvarex.engine.clipboard.PropertyReference;
import com.lanritec.belvarex.engine.database.RuleResolver;
import com.lanritec.belvarex.engine.dictionary.ClassInfoImpl;
import com.lanritec.belvarex.engine.dictionary.PropertyInfoPublic;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBufferFactory;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.dictionary.ClassInfo;
import com.lanritec.belvarex.pub.dictionary.Dictionary;
import com.lanritec.belvarex.pub.dictionary.ImmutablePropertyInfo;
import com.lanritec.belvarex.pub.generator.FirstUseAssembler;
import com.lanritec.belvarex.pub.generator.PageDescriptor;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class FUAPagesAndClassesHelper
{

  public static final String COPYRIGHT = "Copyright (c) 2003  Example Corp.";
  public static final String VERSION = ModuleVersion.register("$Id: FUAPagesAndClassesHelper.java,v 1.28.16.1 2007/05/09 18:28:09 jdoe Exp $");

  public FUAPagesAndClassesHelper()
  {

  }
// --- Return values for match type.

  public static final char MATCH_NOT_FOUND = 'N';
  public static final char MATCH_PREFIX    = 'P';
  public static final char MATCH_EXACT     = 'E';

  /**
   * Lower-cased, trimmed class names that count as symbolic or unresolved: the empty name plus
   * "$class", "$any" and "$none". A page or embedded class in this list stops the class walk in
   * getPropertyCandidatesFiltered.
   */
  private static final ArrayList oGuessedClassList;

  /**
   * Shared unmodifiable empty result, so callers get a non-null list but can never add to it.
   */
  private static final List oEmptyList;


  // ---------------------------------------------------------------------------
  /**
   * Tries to detect what page and class would ordinarily be associated with an
   * unqualified reference supplied as a list/array of String items.  The best
   * guess possible, given the same PagesAndClasses data maintained by the
   * generator for generating Java source, is returned at the end of the
   * call in the form of a regular PageDescriptor.
   *
   * @param aFUA
   * @param aReference
   * @return {@link com.lanritec.belvarex.pub.generator.PageDescriptor PageDescriptor}
   * @see com.lanritec.belvarex.pub.generator.PageDescriptor
   */

  public static PageDescriptor detectPageInPagesAndClasses( FirstUseAssembler aFUA, List aReference )
  {
    return detectPageInPagesAndClasses( aFUA, aReference, null );
  }


  // ---------------------------------------------------------------------------
  /**
   * Tries to detect what page and class would ordinarily be associated with an
   * unqualified reference supplied as a PropertyReference.
   *
   * @param aFUA
   * @param aReference
   * @return {@link com.lanritec.belvarex.pub.generator.PageDescriptor PageDescriptor}
   * @see com.lanritec.belvarex.pub.generator.PageDescriptor
   */

  public static PageDescriptor detectPageInPagesAndClasses( FirstUseAssembler aFUA, PropertyReference aReference )
  {
    return detectPageInPagesAndClasses( aFUA, null, aReference );
  }


  // ---------------------------------------------------------------------------


  private static PageDescriptor detectPageInPagesAndClasses( FirstUseAssembler aFUA, List aReference, PropertyReference aBasic )
  {
    // Exactly one form of the reference must be supplied; both or neither throws.
    if ( ( aReference == null && aBasic == null ) ||
         ( aReference != null && aBasic != null ) )
      throw new PRRuntimeException( "InvalidParameters - exactly one of aReference or aBasic must be specified" );

    String              pageName            = "";
    String              theClass            = "";
    char                matchType           = MATCH_NOT_FOUND;
    int                 matchCountFromPagesAndClasses = 0;
    PageDescriptor      result              = null;

    // The cast assumes every FirstUseAssembler passed in is an FUAInstance; any other
    // implementation fails here with a ClassCastException.
    FUAInstance.PageClassLists normalizedLists = ( (FUAInstance) aFUA ).getNormalizePagesAndClasses();
    List                pageNameList        = normalizedLists.getPageNames();

    if ( pageNameList.size() > 0 )
    {
      List                pageClassList       = normalizedLists.getPageClasses();
      StringBuffer        refBuilder          = StringBufferFactory.acquire( 256 );
      // The reference is grown one component at a time, e.g. "A", then "A.B(1)", then "A.B(1).C",
      // and each prefix is matched against the page names.
      int                 numberOfComponents  = aReference == null ? aBasic.size() : aReference.size();
      int                 idx, refLength, useNameLength;
      String              subscript, useName;
      boolean             foundOnThisPass;
      Iterator            itr;
      int                 pageIdx;

      for ( idx = 0 ; idx < numberOfComponents ; idx++ )
      {
        if ( idx != 0 )
          refBuilder.append( '.' );

        if ( aReference != null )
          refBuilder.append( (String) aReference.get( idx ) );
        else
        {
          refBuilder.append( aBasic.getNodeName( idx ) );
          subscript = aBasic.getSubscriptString( idx );
          if ( subscript.length() > 0 )
            refBuilder.append( '(' ).append( subscript ).append( ')' );
        }

        // The prefix is normalized the same way as the page names, so the startsWith and length
        // tests below compare like with like.
        pageName    = FUAInstance.normalizePageReference( refBuilder.substring( 0, refBuilder.length() ) );
        refLength   = pageName.length();

        foundOnThisPass = false;
        pageIdx = -1;

        itr = pageNameList.iterator();

        while ( itr.hasNext() )
        {
          pageIdx++;

          useName = (String) itr.next();
          useNameLength = useName.length();

          // Blank page names are skipped because every string starts with "", which would match
          // every prefix.
          if ( useNameLength <= 0 )
            continue;


          if ( useName.startsWith( pageName ) )
          {
            foundOnThisPass = true;
            // Equal length after startsWith means an exact name match. Longer page names only show
            // that some deeper entry may exist, so the loop carries on to the next component.
            if ( useNameLength == refLength )
            {
              // EXACT only when every component is covered. An entry that matches a leading part
              // gives PREFIX, and the number of matched components is recorded as the index of the
              // last one.
              if ( idx == numberOfComponents - 1 )
                matchType = MATCH_EXACT;
              else
                matchType = MATCH_PREFIX;

              theClass = (String) pageClassList.get( pageIdx );
              matchCountFromPagesAndClasses = idx;



			  // For a declarative rule whose reference starts at "Top", the rule's own class
			  // replaces the class listed for Top, but only when that class is defined and is
			  // neither the listed class nor one of its ancestors.
			  if (gUseBug4773)
			  {
				  if (useName.equals("Top") && pageName.equals("Top")
						  && aFUA.isDeclarativeRule())
				  {
					  String tlc = aFUA.getDefinition().getString("pyClassName");
					  ClassInfo ci = aFUA.getDictionary().getClassInfo(tlc);
					  if (ci != null && !theClass.equals(tlc)
							  && !ci.isAncestorOf(theClass))
					  {
						  theClass = tlc;
					  }
				  }
			  }
            }
            else
            {
              // A page name that is exactly the prefix plus "()" is treated as a match for a list
              // or group page used without a subscript, e.g. prefix "Items" (5 chars) against
              // entry "Items()" (7 chars).
              if ( !useName.endsWith( "()" ) || refLength != (useNameLength - 2) )
                continue;

              // pageName gets "()" added in place, so the next component is appended to the
              // unsuffixed builder while the descriptor carries the suffixed name.
              pageName = new StringBuffer().append( pageName ).append( "()" ).toString();
              refLength += 2;

              if ( useNameLength != refLength )
                continue;

              if ( idx == numberOfComponents - 1 )
                matchType = MATCH_EXACT;
              else
                matchType = MATCH_PREFIX;

              theClass = (String) pageClassList.get( pageIdx );
              matchCountFromPagesAndClasses = idx;
            }

            break;
          }
          else if ( pageName.endsWith( "()" ) && useNameLength == (refLength - 2) )
          {
            useName = new StringBuffer().append( useName ).append( "()" ).toString();
            useNameLength += 2;

            if ( useName.startsWith( pageName ) )
            {
              foundOnThisPass = true;

              if ( useNameLength != refLength )
                continue;

              if ( idx == numberOfComponents - 1 )
               matchType = MATCH_EXACT;
              else
               matchType = MATCH_PREFIX;

              theClass = (String) pageClassList.get( pageIdx );
              matchCountFromPagesAndClasses = idx;

              break;
            }
          }
        }

        // When no page name starts with this prefix, no longer prefix can match either, so the
        // scan stops and the last recorded match stands.
        if ( !foundOnThisPass )
          break;
      }

      StringBufferFactory.release( refBuilder );
    }

    // Fallback for the built-in process, thread and requestor pages when nothing in pages and
    // classes matched. These are reported as PREFIX with zero matched segments.
    if ( theClass.length() == 0 )
    {
      String leftmostName = null;
      if ( aReference != null )
        leftmostName = (String) aReference.get( 0 );
      else
        leftmostName = aBasic.getNodeName( 0 );

      if ( "pxProcess".equals( leftmostName ) )
      {
        theClass = "Code-Pega-Process";
        matchType = MATCH_PREFIX;
      }
      else if ( "pxThread".equals( leftmostName ) )
      {
        theClass = "Code-Pega-Thread";
        matchType = MATCH_PREFIX;
      }
      else if ( "pxRequestor".equals( leftmostName ) )
      {
        theClass = "Code-Pega-Requestor";
        matchType = MATCH_PREFIX;
      }
    }

    // The page name is the last prefix tried, not necessarily the matched one; when nothing
    // matched it is empty.
    result = new FUAManager.PageDescr( pageName, theClass, true, false );
    ( (FUAManager.PageDescr) result ).mMatchType     = matchType;
    ( (FUAManager.PageDescr) result ).mMatchSegments = matchCountFromPagesAndClasses;
    return result;
  }

/**
 * Read once when the class loads. It is on by default and turns on the Top-level class
 * substitution above.
 */
private static final boolean gUseBug4773 = Settings.getAsBoolean("/Compatibility/CheckForTopLevelClassMismatch", true);






  // ---------------------------------------------------------------------------
  /**
   *  Returns the candidate properties for a given unqualified PropertyReference.
   *  No attempt to filter out those that are out of scope.
   *
   *  @param aFUA
   *  @param aReference
   *
   *  @return List the candidate property rules, or null if the reference has fewer than two components
   */

  public static List getPropertyCandidates( FirstUseAssembler aFUA, PropertyReference aReference )
  {
    // A reference with a single component has no page part to work from, so null is returned and
    // not an empty list.
    if ( aReference == null || aReference.size() <= 1 )
      return null;

    String                              targetPropertyName  = aReference.getNodeName( aReference.size() - 1 );
    StringMap                           keys                = new HashStringMap();
    List<ClipboardPage>                 candidateProperties;

    keys.put( "pxObjClass"    , "Rule-Obj-Property" );
    keys.put( "pyPropertyName", targetPropertyName    );

    // Every Rule-Obj-Property with this name in any class is a candidate. Filtering is left to
    // getPropertyCandidatesFiltered.
    candidateProperties = RuleResolver.getRulesForName( keys, aFUA.getDatabase() );

    int numCandidates   = candidateProperties.size();

    // An empty lookup result is replaced by the shared unmodifiable empty list.
    if ( numCandidates == 0 )
      candidateProperties = oEmptyList;

    return candidateProperties;
  }


  // ---------------------------------------------------------------------------
  /**  Like {@link #getPropertyCandidates getPropertyCandidates},
  *    but attempts to filter the result list if possible.
  *
  *    <p>This method depends heavily on the page/class detection mechanism,
  *    so every time we change the way detection is done,
  *    this method must be reviewed.
  *
  *  @param aFUA
  *  @param aReference
  *
  *  @return List the candidate property rules that remain in scope, or null if the reference has fewer than two components
  */

  public static List getPropertyCandidatesFiltered( FirstUseAssembler aFUA, PropertyReference aReference )
  {
    List candidateProperties = getPropertyCandidates( aFUA, aReference );

    if ( candidateProperties == null )
      return null;
    else
    {
      ImmutablePropertyInfo     propertyInfo          = null;
      ClassInfoImpl             classInfo             = null;
      PropertyInfoPublic        targetPropertyInfo    = null;
      ClassInfoImpl             targetClassInfo       = null;
      int                       numCandidates         = candidateProperties.size();

      if ( numCandidates == 0 )
        return oEmptyList;

      // A single candidate defined on @baseclass applies to every class, so no filtering is
      // needed.
      if ( numCandidates == 1 )
      {
        ClipboardPage oneCandidate = (ClipboardPage)candidateProperties.get( 0 );
        String candidateClass = oneCandidate.getString("pyClassName") ;
        if ( "@baseclass".equals( candidateClass ) )
          return candidateProperties;
      }

      String              pageName          = aReference.getTopLevelPageName();
      String              pageClassName     = null;
      Dictionary          dictionary        = null;
      String              nextName;
      int                 numberOfComponents;
      int                 matchCountFromPagesAndClasses = 1;
      boolean             symbolicClass = false;
      boolean             isRelativeReference = false;
      boolean  haveDerivedClass = false;
      PageDescriptor      pageDescriptor = null;

      // Examine the reference to determine which page it belongs to
      // and what the starting class is.  Note that symbolically
      // typed pages are treated as not found.  That keeps Guesses
      // from being taken on symbolically-typed refs when no definitive
      // entry exists in pages & classes.


       pageDescriptor = aFUA.getPageDescriptor( pageName, false );

      // pageClassName is always null at this point, so haveDerivedClass never becomes true.
      if ( pageDescriptor != null )
        pageClassName = pageDescriptor.getClassName();
      else if ( pageClassName != null )
        haveDerivedClass = true;



      // A missing or blank page class falls back to @baseclass. A symbolic class skips the class
      // walk, so only @baseclass candidates survive.
      if ( pageClassName != null && pageClassName.length() > 0 )
      {
        if ( oGuessedClassList.contains( StringUtils.toLowerCase( null, pageClassName.trim() ) ) )
          symbolicClass = true;
      }
      else
        pageClassName = "@baseclass";


      // ------------------------------------------------------------------------
      //    At this point, the top-level page has been identified and
      //  its class name is in pageClassName.  If subpages were used in
      //  the path to the reference, then that will be factored in now.
      // ------------------------------------------------------------------------

      dictionary          = aFUA.getDictionary();
      propertyInfo        = null;
      numberOfComponents  = aReference.size();

      // For now, simply set matchCountFromPagesAndClasses = 1 and force
      // traversal of any subpages that was captured by the full path.

      matchCountFromPagesAndClasses = 1;

      // An empty top-level page name marks a relative reference. It is only walked when the page
      // has a descriptor, and is never looked up in pages and classes.
      if (pageName.trim().length() == 0 )
        isRelativeReference = true;

      pageLookup: {

      // For absolute references, search pages and classes to see if the
      // name used in the reference is listed there.

      if ( isRelativeReference )
      {
        if (pageDescriptor == null &&  !haveDerivedClass)
          break pageLookup;
      }
      else
      {

        PageDescriptor result = detectPageInPagesAndClasses( aFUA, aReference );
        char               matchType           = result.getMatchType();

        if (matchType != FUAPagesAndClassesHelper.MATCH_NOT_FOUND)
        {
          pageClassName = result.getClassName();

          // The walk starts at the first component after the matched page, e.g. a match ending at
          // index 1 starts the walk at component 2.
          matchCountFromPagesAndClasses = result.getMatchSegments() + 1;


          if ( oGuessedClassList.contains( StringUtils.toLowerCase( null, pageClassName.trim() ) ) )
            symbolicClass = true;
          else
            symbolicClass = false;
        }
      }

      if (!symbolicClass)
      {
        boolean             isModeList;
        boolean             isModeGroup;
        char                mode = 0;
        String              embeddedPageClass;

        // This is the class of either the top-level page (if
        // matchCountFromPagesAndClasses is 1), or a subpage, if
        // matchCountFromPagesAndClasses is greater.  Either way, it is
        // the class whose properties should be matched against.  The
        // page part of the reference itself is no longer relevant.

        classInfo = (ClassInfoImpl) dictionary.getClassInfo( pageClassName );

        if ( classInfo == null )
          break pageLookup;  // page class is not defined

        // Each step must resolve the component as a property of the current class. Any mismatch
        // leaves no target, and then only @baseclass candidates are kept.
        for ( int i = matchCountFromPagesAndClasses ; i < numberOfComponents ; i++ )
        {
          isModeList  = false;
          isModeGroup = false;
          nextName    = aReference.getNodeName( i );

          if ( nextName == null )
            break;

          Object selector = aReference.getSubscript( i );

          if ( selector instanceof Integer )
            isModeList = true;
          else
          {
            if ( ((String) selector).length() > 0 )
              isModeGroup = true;
          }

          propertyInfo = ( classInfo.getImmutablePropertyInfo( nextName, false ) );

          if ( propertyInfo == null )
            break;

          mode = propertyInfo.getMode();
          embeddedPageClass = propertyInfo.getEmbeddedPageClass();

          // A subscript must agree with the property mode: a string subscript needs a group, an
          // integer needs a list. Lower-case modes are accepted here but are not followed into
          // embedded classes below.
          if ( ( isModeGroup && ( mode != 'G' && mode != 'g' ) ) ||
               ( isModeList  && ( mode != 'L' && mode != 'l' ) ) )
            break;

          if ( mode == 'S' || mode == 'L' || mode == 'G' )
          {
            classInfo = (ClassInfoImpl) dictionary.getClassInfo( embeddedPageClass );

            if ( classInfo != null )
            {
              // An embedded page with a concrete class before the last component continues the
              // walk in that embedded class; a symbolic class ends the walk.
              if ( i != numberOfComponents - 1 )
              {
                if ( oGuessedClassList.contains( StringUtils.toLowerCase( null, embeddedPageClass.trim() ) ) )
                  break;
              }
            }
            else
              break;  // couldn't find embedded page class
          }
          else
          {
            // A scalar property counts as the target only when it is the final component; a scalar
            // in the middle of the path ends the walk with no target.
            if ( i == numberOfComponents - 1 )
            {
              targetPropertyInfo = (PropertyInfoPublic) propertyInfo;
              targetClassInfo = classInfo;
            }
            break;
          }
        }
      }

      } // --- End of labeled block

      String checkClass = null;

      if ( targetPropertyInfo == null || targetClassInfo == null )
        checkClass = null;
      else
        checkClass = targetPropertyInfo.getClassName();

      Iterator itr = candidateProperties.iterator();
      while ( itr.hasNext() )
      {

        ClipboardPage oneCandidate = (ClipboardPage)itr.next();
        String candidateClass = oneCandidate.getString("pyClassName") ;
        boolean removeCandidate = false;

        if ( checkClass == null )
        {
          if ( !"@baseclass".equals( candidateClass ) )
            removeCandidate = true;
        }
        else
        {
          // A candidate is kept when it is defined on the target property's class, or when the
          // target's class is a parent or child of the candidate's class.
          if ( !( checkClass.equals( candidateClass ) ||
               targetClassInfo.isParentOf( candidateClass ) ||
               targetClassInfo.isChildOf( candidateClass ) ) )
          {
            removeCandidate = true;
          }
        }

        // The removal goes through the iterator, which changes the list returned by the rule
        // lookup. The shared empty list never gets here because the method returns early when
        // there are no candidates.
        if ( removeCandidate )
          itr.remove();

      }

      if ( candidateProperties.size() == 0 )
        candidateProperties = oEmptyList;
      else if ( targetPropertyInfo != null )
      {
        // The target property's definition is recorded as used only when some candidate survives.
        ClipboardPage propertyDefinition = targetPropertyInfo.getDefinition();
        if ( propertyDefinition != null )
          aFUA.noteInstanceUsed( propertyDefinition );
      }
    }

    return candidateProperties;
  }

  private static final LogHelper oLog = new LogHelper(FUAPagesAndClassesHelper.class);

  static
  {
    oGuessedClassList = new ArrayList( 4 );
    oGuessedClassList.add( "" );
    oGuessedClassList.add( "$class" );
    oGuessedClassList.add( "$any"   );
    oGuessedClassList.add( "$none"  );

    oEmptyList = Collections.unmodifiableList( new ArrayList<ClipboardPage>( 0 ) );
  }

}
