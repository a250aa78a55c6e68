/*
 * Checks listView and chart custom tags while a stream is being built and lets them through to the
 * default handling at runtime. handleTag reads the assembler's runtime flag; otherwise it
 * dispatches on the tag's short name to a validator that inspects each attribute and reports
 * problems through addMessage. Every attribute check follows one pattern: JSP expressions are
 * skipped, the value is classified by getStreamTools().isReservedStringRef, a result of -1 is
 * handled as a plain literal and matched against allowed words, codes 14 and 15 pass as parameter
 * or Save references, and any other code is reported. When the class, name and owner all resolve
 * to literals, the validator opens the referenced rule through the assembler and checks settings
 * on the returned page.
 */
package com.lanritec.belvarex.generation.internal.stream.taghandler.widget;

import com.lanritec.belvarex.generation.internal.stream.DefaultTagHandler;
import com.lanritec.belvarex.generation.internal.stream.StreamBuilderAssembler;
import com.lanritec.belvarex.generation.internal.stream.jsp.JSPException;
import com.lanritec.belvarex.generation.internal.stream.jsp.JSPGenerator;
import com.lanritec.belvarex.generation.internal.stream.jsp.JSPNode;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.generator.PageDescriptor;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;

/**
 * implements the listView and chart tag handlers
 */

public class ListViewAndChartTagHandler extends DefaultTagHandler {

  private static final LogHelper oLog = new LogHelper(
      ListViewAndChartTagHandler.class);

  /**
   * Registers the source id string with ModuleVersion once, when the class is loaded.
   */
  private static final String VERSION = ModuleVersion
      .register("$Id: ListViewAndChartTagHandler.java 43614 2013-01-14 16:39:36Z JDoe $"); 

  /** Local list of the tagnames recognized */
  private final String[] oTagNames = { "listView", "chart" }; 

  /** @see ITagHandler#getTagNames() */
  @Override
  public String[] getTagNames() {
    // Returns the field's own array rather than a copy, so a caller that writes into it changes
    // the names this handler reports.
    return oTagNames;
  }

  private static final String sAttributeName = "name"; 

  // --------------------------------------------------------------------
  // Constructors
  // --------------------------------------------------------------------

  public ListViewAndChartTagHandler(StreamBuilderAssembler aAssembler) {
    super(aAssembler);
  }

  // ---------------------------------------------------------------------
  // Helper methods for validating tag attribute values
  // ---------------------------------------------------------------------

  private void validateListView(JSPNode.CustomTag aElement) {
    // Validate tag attributes
    String name = aElement.getAttributeVal( "name" ); 
    // Each attribute is read once up front; a null result is treated as "attribute not set" by
    // every check below.
    String className = aElement.getAttributeVal( "className" ); 
    String owner = aElement.getAttributeVal( "owner" ); 
    String header = aElement.getAttributeVal( "header" ); 
    String maxRecords = aElement.getAttributeVal( "maxRecords" ); 
    String action = aElement.getAttributeVal( "action" ); 
    String removePages = aElement.getAttributeVal( "removePages" ); 
    String includeStyles = aElement.getAttributeVal( "includeStyles" ); 

    // constants for validating attribute values
    final String REMOVEPAGES_NONE = "none"; 
    // These words are compared with equalsIgnoreCase, so "ALL" or "ListView" are accepted as well.
    final String REMOVEPAGES_ALL = "all"; 
    final String REMOVEPAGES_DEF = "listview"; 
    final String ACTION_REFRESH = "refresh"; 
    final String ACTION_REUSE = "reuse"; 
    final String INCLUDESTYLES_NONE = "none"; 
    final String INCLUDESTYLES_ALL = "all"; 
    final String INCLUDESTYLES_LISTVIEW = "listview"; 

    // validate removePages attribute
    String strRemovePages = "";
    // strRemovePages starts as an empty string and keeps that value when the attribute is absent
    // or an expression. This lets the selectable ListView check at the end call equalsIgnoreCase
    // on it without a null test, and an empty value never matches "all" or "listview".
    if ((removePages != null) && !isJSPExpression(removePages)) {
      strRemovePages = removePages;
      if ((strRemovePages != null) && (strRemovePages.length() > 0)) {
        // A result of -1 is handled as a literal value. 14 and 15 are the reference kinds accepted
        // here, and every other code gets the same message as a bad literal.
        byte attType = getStreamTools().isReservedStringRef(strRemovePages);

        // For example, "None" passes while "pages" is reported.
        if (attType == -1) {
          if (!strRemovePages.equalsIgnoreCase(REMOVEPAGES_ALL)
              && !strRemovePages.equalsIgnoreCase(REMOVEPAGES_NONE)
              && !strRemovePages.equalsIgnoreCase(REMOVEPAGES_DEF)) {
            addMessage( "listView", 
                        "invalid value for removePages. Use \"all\", \"listview\", \"none\", a parameter reference or a Save reference"
                                );
          }
        } else if ((attType != 14)
            && (attType != 15)) {
          // A reserved reference of a kind other than 14 or 15 is rejected even though it is not a
          // literal.
          addMessage( "listView", 
                      "invalid value for removePages. Use \"all\", \"listview\", \"none\", a parameter reference or a Save reference"
                              );
        }
      }
    }

    // includeStyles accepts the same three words as removePages, but its value is only checked and
    // is not kept for later use.
    if ((includeStyles != null) && !isJSPExpression(includeStyles)) {
      String strIncludeStyles = includeStyles;
      if ((strIncludeStyles != null) && (strIncludeStyles.length() > 0)) {
        byte attType = getStreamTools()
            .isReservedStringRef(strIncludeStyles);

        if (attType == -1) {
          if (!strIncludeStyles.equalsIgnoreCase(INCLUDESTYLES_ALL)
              && !strIncludeStyles.equalsIgnoreCase(INCLUDESTYLES_NONE)
              && !strIncludeStyles.equalsIgnoreCase(INCLUDESTYLES_LISTVIEW)) {
            addMessage( "listView", 
                        "invalid value for includeStyles. Use \"all\", \"listview\", \"none\", a parameter reference or a Save reference"
                                );
          }
        } else if ((attType != 14)
            && (attType != 15)) {
          addMessage( "listView", 
                      "invalid value for includeStyles. Use \"all\", \"listview\", \"none\", a parameter reference or a Save reference"
                              );
        }
      }
    }

    // validate action attribute
    if ((action != null) && !isJSPExpression(action)) {
      String strActionValue = action;
      if ((strActionValue != null) && (strActionValue.length() > 0)) {
        byte attType = getStreamTools()
            .isReservedStringRef(strActionValue);

        // Only "refresh" and "reuse" are valid literals for action, in any letter case.
        if (attType == -1) {
          if (!strActionValue.equalsIgnoreCase(ACTION_REFRESH)
              && !strActionValue.equalsIgnoreCase(ACTION_REUSE)) {
            addMessage( "listView", 
                        "invalid value for action. Use \"refresh\", \"reuse\", a parameter reference or a Save reference"
                                );
          }
        } else if ((attType != 14)
            && (attType != 15)) {
          addMessage( "listView", 
                      "invalid value for action. Use \"refresh\", \"reuse\", a parameter reference or a Save reference" 
                              );
        }
      }
    }

    // validate maxRecords attribute
    if (maxRecords != null && !isJSPExpression(maxRecords)) {
      String strMaxRecords = maxRecords;
      if ((strMaxRecords != null) && (strMaxRecords.length() > 0)) {
        byte attType = getStreamTools()
            .isReservedStringRef(strMaxRecords);

        // Any string that Integer.parseInt accepts passes, including "0" and "-5". "10.5" fails,
        // and so does "99999999999" because it is out of int range; both produce the maxRecords
        // message.
        if (attType == -1) {
          try {
            Integer.parseInt(strMaxRecords);
          } catch (NumberFormatException nfe) {
            addMessage( "listView", 
                        "invalid value for maxRecords. Use a number, a parameter reference or a Save reference" 
                                );
          }
        } else if ((attType != 14)
            && (attType != 15)) {
          addMessage( "listView", 
                      "invalid value for maxRecords. Use a number, a parameter reference or a Save reference" 
                              );
        }
      }
    }
    
    // validate header attribute
    if (header != null && !isJSPExpression(header) ) {
      String strHeaderValue = header;

      if ((strHeaderValue != null) && (strHeaderValue.length() > 0)) {
        byte attType = getStreamTools()
            .isReservedStringRef(strHeaderValue);

        // header literals must be "true" or "false" in any case, so "TRUE" passes and "yes" is
        // reported.
        if (attType == -1) {
          if (!strHeaderValue.equalsIgnoreCase("true")
              && !strHeaderValue.equalsIgnoreCase("false")) {
            addMessage( "listView", 
                        "invalid value for header. Use \"true\", \"false\", a parameter reference or a Save reference" 
                                );
          }
        } else if ((attType != 14)
            && (attType != 15)) {
          addMessage( "listView", 
                      "invalid value for header. Use \"true\", \"false\", a parameter reference or a Save reference" 
                              );
        }
      }
    }

    // validate className and open ListView rule if available
    boolean bOpenListView = false;
    // This block decides which class to look up and whether a lookup is possible at all. A literal
    // className enables the lookup. A 14 or 15 reference leaves it off because the class is only
    // known at runtime. A className that is an empty string disables the lookup and does not fall
    // back to the context.
    String strClassNameValue = null;
    if (className != null && !isJSPExpression(className) ) {
      strClassNameValue = className;
      if ((strClassNameValue != null) && (strClassNameValue.length() > 0)) {
        byte attType = getStreamTools()
            .isReservedStringRef(strClassNameValue);

        if (attType == -1) {
          bOpenListView = true;
        } else if ((attType != 14)
            && (attType != 15)) {
          addMessage( "listView", 
                      "invalid value for className. Use a literal string, a parameter reference or a Save reference"
                              );
        }
      }
      // if className attribute is not set -- need to check in context
    } else {
      // With no className attribute, the class is taken from the assembler's active object, but
      // only when that object is a PageDescriptor. A non-null active object of any other type
      // leaves the lookup off.
      if (getAssembler().getActive() != null) {
        if (getAssembler().getActive() instanceof PageDescriptor) {
          // If the active thing is a page descriptor extract className
          // from it and then try to open the LV.
          strClassNameValue = (( PageDescriptor ) getAssembler().getActive()).getClassName();
          if (strClassNameValue != null) {
            bOpenListView = true;
          }
        }
      } else {
        // local ref should default to PageDescriptor on Step Page
        PageDescriptor stepPage = getAssembler().getStepPage();
        // With no active object, the step page's class is used; a missing step page or a null
        // class name leaves the lookup off.
        strClassNameValue = stepPage != null ? stepPage.getClassName()
            : null;

        // should be PageDescriptor
        if (strClassNameValue != null) {
          bOpenListView = true;
        }
      }
    }

    // validate name - would be good to verify that name meets the length/legal char requirements
    String strNameValue = name;
    // The name is examined only while a lookup is still planned. A literal name keeps the lookup.
    // A 14 or 15 reference turns it off without a message because its value cannot be known yet.
    // Any other code is reported and also turns the lookup off.
    if (!isJSPExpression(strNameValue) && bOpenListView) {
      byte attType = getStreamTools()
          .isReservedStringRef(strNameValue);

      if (attType == -1) {
        // for named lists - would be good to do more extensive testing
      } else if ((attType != 14)
          && (attType != 15)) {
        addMessage( "listView", 
                    "invalid value for className. Use a literal string, a parameter reference or a Save reference"
                            );
        bOpenListView = false;
      } else {
        bOpenListView = false;
      }
    }

    // validate owner
    String strOwnerValue = null;
    // A literal owner is used as the lookup key as given. Any reserved reference turns the lookup
    // off, and codes other than 14 and 15 are also reported.
    if (owner != null && !isJSPExpression(owner) ) {
      strOwnerValue = owner;
      if ((strOwnerValue != null) && (strOwnerValue.length() > 0)) {
        byte attType = getStreamTools()
            .isReservedStringRef(strOwnerValue);

        if (attType != -1) {
          if ((attType != 14)
              && (attType != 15)) {
            addMessage( "listView", 
                        "invalid value for owner. Use a literal string, a parameter reference or a Save reference"
                                );
            bOpenListView = false;
          } else {
            // if it's an attribute or save ref - can't be checked yet
            bOpenListView = false;
          }
        }
      } else {
        // An empty owner attribute is treated the same as an absent one and becomes "ALL".
        strOwnerValue = "ALL";
      }
      // if attribute was not set set it to ALL
    } else {
      strOwnerValue = "ALL";
    }

    // test that we can find the list view
    if (bOpenListView) {
      // The four keys identify one Rule-Obj-ListView instance by class, stream name and owner; for
      // example, an absent owner yields pyOwner "ALL".
      StringMap keys = new HashStringMap();

      keys.putString( "pxObjClass", "Rule-Obj-ListView");
      keys.putString( "pyClassName", strClassNameValue); 
      keys.putString( "pyStreamName", strNameValue); 
      keys.putString( "pyOwner", strOwnerValue); 

      ClipboardPage instance = null;
      try {
        // If openRule throws, instance stays null, so the caller gets the exception message and
        // then the "Unable to locate" message below as well.
        instance = getAssembler().openRule( keys, false); 
      } catch (DatabaseException aErr) {
        addMessage(
                    aElement.getShortName(),
                    "DBException occured while opening a ListView with keys "  + keys.toString() 
                        + " ex: " + aErr.getMessage() ); 
      }

      // The opened rule must have .pyEmbeddedListView set to true, and a selectable ListView that
      // copies to a content page must not be combined with a literal removePages of "all" or
      // "listview".
      if (instance != null) {
        // must be embedded
        if (!instance.getBoolean(".pyEmbeddedListView")) { 
          addMessage( aElement.getShortName(), "ListView with the given keys " + keys.toString()
              + " must be an embedded ListView"); 
        }
        // if ListView is selectable with "copy to Content Page" option and removePages is all or listview report an error
        if (instance.getBoolean(".pySeleactableLVEnabled") 
                   && instance.getPage(".pySelectableLVParams").getString("pySelectableCopyTo").equalsIgnoreCase("ContentPage") 
                   && (strRemovePages.equalsIgnoreCase(REMOVEPAGES_ALL) || strRemovePages.equalsIgnoreCase(REMOVEPAGES_DEF)))
           addMessage("listView", " can't set removePages attribute to \"all\" or \"listview\" and use a selectable ListView with \"copy to content\" option");
      } else {
        // This point is reached both when no rule matches the keys and after a DatabaseException.
        addMessage( aElement.getShortName(),
            "Unable to locate a ListView with the given keys " + keys.toString()); 
      }
    }
  }
  
  /**
   * Validates a chart tag in the same way as validateListView. height and width accept any
   * literal, timeout must parse as an int, and action must be refresh or reuse. When the class,
   * name and owner resolve to literals, it opens the Rule-Obj-SummaryView rule and requires its
   * chart output type to be interactive.
   */
  private void validateChart(JSPNode.CustomTag aElement) {
    
    String name = aElement.getAttributeVal( "name" ); 
    String className = aElement.getAttributeVal( "className" ); 
    String owner = aElement.getAttributeVal( "owner" ); 
    String action = aElement.getAttributeVal( "action" ); 
    String height = aElement.getAttributeVal( "height" ); 
    String width = aElement.getAttributeVal( "width" ); 
    String timeout = aElement.getAttributeVal( "timeout" ); 

    // constants for validating attribute values
    final String ACTION_REFRESH = "refresh"; 
    // Compared with equalsIgnoreCase, like the listView action words.
    final String ACTION_REUSE = "reuse"; 

    // validate height attribute
    if (height != null && !isJSPExpression(height) ) {
      String strHeight = height;
      if ((strHeight != null) && (strHeight.length() > 0)) {
        byte attType = getStreamTools().isReservedStringRef(strHeight);

        // Any literal passes unchecked, so both "200px" and "abc" are accepted; only reserved
        // references other than 14 and 15 are reported.
        if (attType == -1) {
          // Not sure how to check this. For the time being not checking
        } else if ((attType == 14)
            || (attType == 15)) {
          // parameter or Save reference is accepted
        } else {
          addMessage( "chart", 
                    "invalid value for height. Use a literal (ex: 200px), a parameter reference or a Save reference"
                            );
        }
      }
    }

    // validate width attribute
    if (width != null && !isJSPExpression(width)) {
      String strWidth = width;
      if ((strWidth != null) && (strWidth.length() > 0)) {
        // width follows exactly the same rule as height.
        byte attType = getStreamTools().isReservedStringRef(strWidth);

        if (attType == -1) {
          // Not sure how to check this. For the time being not checking
        } else if ((attType == 14)
            || (attType == 15)) {
          // parameter or Save reference is accepted
        } else {
          addMessage( "chart", 
                    "invalid value for width. Use a literal (ex: 200px), a parameter reference or a Save reference"
                              );
        }
      }
    }

    // validate timeout attribute
    if (timeout != null && !isJSPExpression(timeout)) {
      String strTimeout = timeout;
      if ((strTimeout != null) && (strTimeout.length() > 0)) {
        byte attType = getStreamTools().isReservedStringRef(strTimeout);

        // timeout uses the same parse rule as maxRecords: "30" passes, while "30s" or a value
        // beyond int range is reported.
        if (attType == -1) {
          try {
            Integer.parseInt(strTimeout);
          } catch (NumberFormatException nfe) {
            addMessage( "chart", 
                        "invalid value for timeout. Use a number, a parameter reference or a Save reference"
                                );
          }
        } else if ((attType == 14)
            || (attType == 15)) {
          // parameter or Save reference is accepted
        } else {
          addMessage( "chart", 
                      "invalid value for timeout. Use a number, a parameter reference or a Save reference"
                              );
        }
      }
    }

    // validate action attribute
    if ((action != null) && !isJSPExpression(action)) {
      String strActionValue = action;
      if ((strActionValue != null) && (strActionValue.length() > 0)) {
        byte attType = getStreamTools()
            .isReservedStringRef(strActionValue);

        if (attType == -1) {
          if (!strActionValue.equalsIgnoreCase(ACTION_REFRESH)
              && !strActionValue.equalsIgnoreCase(ACTION_REUSE)) {
            addMessage( "chart", 
                        "invalid value for action. Use \"refresh\", \"reuse\", a parameter reference or a Save reference"
                                );
          }
        } else if ((attType != 14)
            && (attType != 15)) {
          addMessage( "chart", 
                      "invalid value for action. Use \"refresh\", \"reuse\", a parameter reference or a Save reference"
                              );
        }
      }
    }

    // validate className and open SummaryView rule if available
    boolean bOpenSummaryView = false;
    String strClassNameValue = null;
    // The class is resolved exactly as in validateListView: a literal attribute, then an active
    // PageDescriptor, then the step page.
    if (className != null && !isJSPExpression(className)) {
      strClassNameValue = className;
      if ((strClassNameValue != null) && (strClassNameValue.length() > 0)) {
        byte attType = getStreamTools()
            .isReservedStringRef(strClassNameValue);

        if (attType == -1) {
          bOpenSummaryView = true;
        } else if ((attType != 14)
            && (attType != 15)) {
          addMessage( "chart", 
                      "invalid value for className. Use a literal string, a parameter reference or a Save reference"
                              );
        }
      }
      // if className attribute is not set -- need to check in context
    } else {
      if (getAssembler().getActive() != null) {
        if (getAssembler().getActive() instanceof PageDescriptor) {
          // If the active thing is a page descriptor extract className
          // from it and then try to open the SummaryView.
          strClassNameValue = (( PageDescriptor ) getAssembler().getActive()).getClassName();
          if (strClassNameValue != null) {
            bOpenSummaryView = true;
          }
        }
      } else {
        // local ref should default to PageDescriptor on Step Page
        PageDescriptor stepPage = getAssembler().getStepPage();
        strClassNameValue = stepPage != null ? stepPage.getClassName()
            : null;

        // should be PageDescriptor
        if (strClassNameValue != null) {
          bOpenSummaryView = true;
        }
      }
    }

    // validate name - would be good to verify that name meets the length/legal char requirements
    String strNameValue = name;

    // As for listView, a 14 or 15 name reference cancels the rule lookup silently, while other
    // reserved codes are reported and also cancel it.
    if (!isJSPExpression(strNameValue) && bOpenSummaryView) {
      byte attType = getStreamTools()
          .isReservedStringRef(strNameValue);

      if (attType == -1) {
        // for named lists - would be good to do more extensive testing
      } else if ((attType != 14)
          && (attType != 15)) {
        addMessage( "chart", 
                    "invalid value for className. Use a literal string, a parameter reference or a Save reference"
                            );
        bOpenSummaryView = false;
      } else {
        bOpenSummaryView = false;
      }
    }

    // validate owner
    String strOwnerValue = null;
    // Owner handling matches listView; absent or empty becomes "ALL", and any reference disables
    // the lookup.
    if (owner != null && !isJSPExpression(owner)) {
      strOwnerValue = owner;
      if ((strOwnerValue != null) && (strOwnerValue.length() > 0)) {
        byte attType = getStreamTools()
            .isReservedStringRef(strOwnerValue);

        if (attType != -1) {
          if ((attType != 14)
              && (attType != 15)) {
            addMessage( "chart", 
                        "invalid value for owner. Use a literal string, a parameter reference or a Save reference" 
                                );
            bOpenSummaryView = false;
          } else {
            // if it's an attribute or save ref - can't be checked yet
            bOpenSummaryView = false;
          }
        }
      } else {
        strOwnerValue = "ALL";
      }
      // if attribute was not set set it to ALL
    } else {
      strOwnerValue = "ALL";
    }

    // test that we can find the summary view
    if (bOpenSummaryView) {
      // Same key layout as the ListView lookup, but the object class is Rule-Obj-SummaryView.
      StringMap keys = new HashStringMap();

      keys.putString( "pxObjClass", "Rule-Obj-SummaryView"); 
      keys.putString( "pyClassName", strClassNameValue); 
      keys.putString( "pyStreamName", strNameValue); 
      keys.putString( "pyOwner", strOwnerValue); 

      ClipboardPage instance = null;
      try {
        // Unlike the ListView lookup, this call passes true as the second argument. A
        // DatabaseException here also leads to the "Unable to locate" message.
        instance = getAssembler().openRule( keys, true); 
      } catch (DatabaseException aErr) {
        addMessage(
                    aElement.getShortName(),
                    "DBException occured while opening a SummaryView with keys "  + keys.toString() 
                        + " ex: " + aErr.getMessage() ); 
      }

      // The output type is compared case-insensitively, so "Interactive" passes.
      if (instance != null) {
        // must include an interactive chart
        if (!instance.getString(".pyGraph.pyChartOutputType").equalsIgnoreCase("interactive")) { 
          addMessage( aElement.getShortName(), "SummaryView with the given keys " + keys.toString()
              + " must include an interactive chart"); 
        }
      } else {
        addMessage( aElement.getShortName(),
            "Unable to locate a SummaryView with the given keys " + keys.toString()); 
      }
    }
  }

  /**
   * Checks viewMode, headerPageName and name for a summary view body tag. Unlike the two
   * validators above, it does not skip JSP expressions, so every non-null value is classified by
   * isReservedStringRef.
   */
  private void validateSummaryViewBody(JSPNode.CustomTag aElement) {
    
    String name = aElement.getAttributeVal( "name" ); 
    String headerPageName = aElement.getAttributeVal( "headerPageName" ); 
    String viewMode = aElement.getAttributeVal( "viewMode" ); 

    final String VIEWMODE_HTML = "html"; 
    final String VIEWMODE_EXPORT = "export"; 

    // validate viewMode attribute
    String strViewModeValue = null;
    // A non-empty viewMode literal must be "html" or "export" in any case; a reserved code other
    // than 14 or 15 gets a separate message.
    if (viewMode != null) {
      strViewModeValue = viewMode;
      if ((strViewModeValue != null) && (strViewModeValue.length() > 0)) {
        byte attType = getStreamTools()
            .isReservedStringRef(strViewModeValue);

        if (attType == -1) {
          if (!strViewModeValue.equalsIgnoreCase(VIEWMODE_HTML)
              && !strViewModeValue.equalsIgnoreCase(VIEWMODE_EXPORT)) {
            addMessage( "summaryviewbody", 
                        "invalid value for viewMode. Use \"html\", \"export\", a parameter reference or a Save reference"
                                );
          }
        } else {
          if ((attType != 14)
              && (attType != 15)) {
            addMessage( "summaryviewbody", 
                        "invalid value for viewMode. Use a literal string, a parameter reference or a Save reference"
                                );
          }
        }
      }
    }
    
    // validate headerPageName attribute
    String strHeaderPageNameValue = null;
    if (headerPageName != null) {
      strHeaderPageNameValue = headerPageName;
      if ((strHeaderPageNameValue != null)
          && (strHeaderPageNameValue.length() > 0)) {
        byte attType = getStreamTools()
            .isReservedStringRef(strHeaderPageNameValue);
        // Only codes 14 and 15 pass for headerPageName, so any value classified as -1 is reported
        // as well.
        if ((attType != 14)
            && (attType != 15)) {
          addMessage( "summaryviewbody", 
                      "invalid value for headerPageName. Use a literal string, a parameter reference or a Save reference"
                              );
        }
      }
    }
    
    // validate name
    String strNameValue = name;
    
    // name is classified without a null or empty check, and only codes 14 and 15 avoid the
    // message.
    byte attType = getStreamTools().isReservedStringRef(strNameValue);
    if ((attType != 14)
        && (attType != 15)) {
      addMessage( "summaryviewbody", 
                  "invalid value for name. Use a literal string, a parameter reference or a Save reference"
                          );
    }
    
  }

  // ---------------------------------------------------------------------
  // Other helper methods
  // ---------------------------------------------------------------------

  /**
   * @see DefaultTagHandler#handleTag(JSPNode.CustomTag, JSPGenerator.GenerateVisitor)
   */
  @Override
  public void handleTag( JSPNode.CustomTag aTag, JSPGenerator.GenerateVisitor aVisitor)
    throws JSPException {
        // For runtime we really just pass through the code.
    
    if (getAssembler().isRuntime()) {
        // Continue with normal processing if this is the runtime
        super.handleTag(aTag, aVisitor);
    } else {
        // At design time only listView and chart are checked, and super.handleTag is not called on
        // this path, so the default processing runs only at runtime.
        String tagName = aTag.getShortName();
    
        // The match ignores case, so "ListView" is dispatched too; any other tag name returns
        // without a check.
        if (tagName.equalsIgnoreCase("listView")) 
          validateListView(aTag);
        else if (tagName.equalsIgnoreCase("chart"))
          validateChart(aTag);
    }
        
    
  }
}
