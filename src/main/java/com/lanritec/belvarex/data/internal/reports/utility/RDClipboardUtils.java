package com.lanritec.belvarex.data.internal.reports.utility;

import com.lanritec.ibm.icu.math.BigDecimal;
import com.lanritec.belvarex.data.internal.reports.Context;
import com.lanritec.belvarex.data.internal.reports.model.PropertyInfo;
import com.lanritec.belvarex.data.internal.reports.model.StandardPropertyInfo;
import com.lanritec.belvarex.data.internal.reports.model.SubreportPropertyInfo;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.clipboard.InvalidReferenceException;
import com.lanritec.belvarex.pub.clipboard.InvalidValueException;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.dictionary.ClassInfo;
import com.lanritec.belvarex.pub.dictionary.ImmutablePropertyInfo;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.util.PRDateFormat;
import com.lanritec.belvarex.pub.util.PRNumberFormat;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.SortedSet;
import java.util.StringTokenizer;
import java.util.TreeSet;
import java.util.regex.Pattern;

/**
* This file contains various utility methods that deal with the clipboard.
*/

public class RDClipboardUtils
{
    private static final String VERSION = ModuleVersion.register( "$Id: RDClipboardUtils.java 163643 2015-11-17 08:20:01Z devuser $" );

  private static final LogHelper oLog = new LogHelper( RDClipboardUtils.class );
  
  private static final String RULE_RESOLVE_FUNCTION = "pr_resolve_rule";
  
  /**
   * Scans info pages for a prefix written plain or in quotes and returns the class of the first
   * match with a non-blank class; no property or no match gives a blank string.
   */
  private static String getClassNameForPrefixInternal(String classPrefix, String prefixName, String propertyName,
                                                             ClipboardProperty infoProperty)
  {
      String strClassName = ""; // Common helper for the getClassNameFor{Link,Join,Association,Index}Prefix functions

      if ( infoProperty != null )
      {
          ClipboardPage infoPage;

          for (Iterator it = infoProperty.iterator(); it.hasNext();) // Parse all the infos...
          { 
              infoPage = ((ClipboardProperty) it.next()).getPageValue(); // Get each info page
              String pageName = infoPage.getString(prefixName); // Get info page's prefix name
                                                                                                                    
              // Compare the prefix passed with the page value in the info (plain or quoted)
              if ( pageName.equals( classPrefix ) || pageName.equals( "\"" + classPrefix + "\"" ))
              {
                  String joinClassName = infoPage.getString(propertyName); // Get the class name for the info
                  if (!joinClassName.equals(""))
                  {
                      strClassName = joinClassName;
                      break;
                  }
              }
          }
      }

      return strClassName;
  } // end of getClassNameForPrefixInternal

  /**
   * Returns the index class name for the given prefix, or a blank string if there is none.
   */
  public static String getClassNameForIndexPrefix(String classPrefix, ClipboardPage topPage)
  {
      // The content page location is tried first, then the source page directly under the top
      // page.
      ClipboardProperty indexInfo = topPage.getIfPresent(".pyContent.pySource.pyIndexInfo");

      if (indexInfo == null)
      {
          indexInfo = topPage.getIfPresent(".pySource.pyIndexInfo");
      }

      return getClassNameForPrefixInternal(classPrefix, "pyPrefix", "pyIndexClassName", indexInfo);
  }

  /**
   * Returns the join class name for the given prefix, or a blank string if there is none.
   */
  public static String getClassNameForJoinPrefix(String classPrefix, ClipboardPage topPage)
  {
      ClipboardProperty joinInfo = topPage.getIfPresent(".pySource.pyJoinInfo");
      if (joinInfo == null)
      {
          joinInfo = topPage.getIfPresent(".pyUI.pySource.pyJoinInfo");
      }

      return getClassNameForPrefixInternal(classPrefix, "pyPrefix", "pyJoinClassName", joinInfo);
  }

  /**
   * Returns the association class name for the given prefix 
   */
  public static String getClassNameForAssociationPrefix(String classPrefix, ClipboardPage topPage)
  {
      ClipboardProperty associationInfo = topPage.getIfPresent(".pyUI.pySource.pyAssociations");
      String strClassName = getClassNameForPrefixInternal(classPrefix, "pyPurpose", "pyAssociatedClass", associationInfo);

      return strClassName;
  }

  public static boolean isSubReportPrefix(String classPrefix, ClipboardPage topPage)
  {
      // Strip the quotes around the prefix
      if(classPrefix.startsWith("\"") && classPrefix.endsWith("\"") && classPrefix.length() > 1)
    	  classPrefix = classPrefix.substring(1, classPrefix.length() - 1);
      
      // A blank prefix never matches a sub report.
      if(classPrefix.length()==0)
    	  return false;
      
      ClipboardProperty subReportInfo = topPage.getIfPresent(".pyContent.pySource.pySubReportInfo"); // Get sub report info from the content page
      if (subReportInfo == null) // If not present on the content page
      {
          subReportInfo = topPage.getIfPresent(".pySource.pySubReportInfo");
      }

      if ( subReportInfo != null )
      {
          ClipboardPage subReportInfoPage;

          for (Iterator it = subReportInfo.iterator(); it.hasNext();) // Parse all the report infos...
          { 
              /* For e.g.	<tagName>pySubReportInfo</tagName> 
                          <content>
                           <propertyReference ordinal="1">pyPrefix</propertyReference>
                          </content>
              */
        	  
              subReportInfoPage = ((ClipboardProperty) it.next()).getPageValue(); // Get each sub report info page
              String subReportPrefix = subReportInfoPage.getString(".pyPrefix"); // Get sub report info page's prefix name
                                                                                                                    
              // Compare the prefix passed with the page value in the report info
              if ( subReportPrefix.equals( classPrefix ) )
              {
                  return true;
              }
          }
      }

      return false;
  } // end of isSubReportPrefix
  
  public static String getClassNameForPrefix( String classPrefix, ClipboardPage topPage )
  {
      String className = "";

      // The first non-blank class for the prefix wins; the system pages are used only when no
      // entry gives a class.
      ClipboardProperty pagesAndClassesProperty = topPage.getProperty( "pyPagesAndClasses" );
      for (Iterator it = pagesAndClassesProperty.iterator(); it.hasNext();)
      {
          /* From declare page/ baseclass/ caller page we can get prefix and class name
          For e.g.	<tagName>pyPagesAndClasses</tagName> 
                      <content>
                       <propertyReference ordinal="1">pyPagesAndClassesClass</propertyReference>
                       <propertyReference ordinal="2">pyPagesAndClassesPage</propertyReference>
                      </content>
          */
          ClipboardProperty propPagesAndClasses = (ClipboardProperty) it.next();
          ClipboardPage pagePagesAndClasses = propPagesAndClasses.getPageValue();

          // Get pagesAndClasses page's prefix name
          String pageName = pagePagesAndClasses.getString( "pyPagesAndClassesPage" ); 

          // Compare the prefix passed with the page value in the pagesAndClasses and the class value should not be blank
          if ( pageName.equals( classPrefix ) && !( pagePagesAndClasses.getString( "pyPagesAndClassesClass" ).equals( "" )) )
          {
              className = pagePagesAndClasses.getString( "pyPagesAndClassesClass" ); // Get the class name pagesAndClasses value 
              break;
           }		
      }

      // Case: className is blank
      if( className.equals( "" ) )
      {
          // System pages
          if( classPrefix.equals( "pxRequestor" ))
              className =  "Code-Pega-Requestor";
          else if( classPrefix.equals( "pxThread" ))
              className =  "Code-Pega-Thread";
          else if( classPrefix.equals( "pxProcess" ))
              className =  "Code-Pega-Process";
      } // end of if

      return className; // Return the className
  } // end of method getClassNameForPrefix

  public static String getClassNameForLinkPrefix(String classPrefix, ClipboardPage topPage)
  {
      // pyReportLinkPropInfo is under the source page
      ClipboardProperty linkInfo = topPage.getIfPresent(".pySource.pyReportLinkPropInfo");
      
      return getClassNameForPrefixInternal(classPrefix, "pyLinkedPrefix", "pyLinkedClass", linkInfo);
  }

  /**
   * Returns a string describing the type of property reference  possible values are 
   * JoinReference, LinkedReference, IndexReference, AssociationReference, PropertyReference, SubReportDirectReference,
   * SubReportColumnReference, Invalid -- if we cannot determine the reference type,
   * StandardReference, SQLFunctionReference
   * @param reference the reference
   * @return the string representing the reference type
   */
  public static String getPropertyReferenceType(String reference, ClipboardPage topPage)
  {
      String isPropertyReference = "";
      // Check if iSPropertyReference
      if(reference.startsWith("@@"))
            return "SQLFunctionReference";
      
      int dotIndex = reference.indexOf(".");
      // With no dot the reference is either a sub report name or unrecognised, which gives a blank
      // string.
      if (dotIndex < 0) 
      {
          if(isSubReportPrefix(reference, topPage))
                  return "SubReportDirectReference";
          
          return isPropertyReference;
      }

      // A leading dot refers to the base class.
      if (dotIndex == 0)	
      {
          return "StandardReference";
      }
      // Get the prefix name
      String prefix = reference.substring(0, reference.indexOf("."));
      
      // If present returns class name for the prefix else a blank string           
      String className = getClassNameForPrefix(prefix, topPage);
      // If present returns association class name for the prefix else a blank string 
      String classNameAssociation = getClassNameForAssociationPrefix(prefix, topPage);
      // If present returns join class name for the prefix else a blank string 
      String classNameJoin = getClassNameForJoinPrefix(prefix, topPage);
      // If present returns index class name for the prefix else a blank string 
      String classNameIndex = getClassNameForIndexPrefix(prefix, topPage);
      // If present returns linked class name for the prefix else a blank string 
      String classNameLinked = getClassNameForLinkPrefix(prefix, topPage);
      
      // A prefix with no pages-and-classes entry is checked only against sub reports; the other
      // lookups count only when a class exists.
      if (className.equals("")) // If pageName class name is blank	 
      {
          // Prefix of sub report inside subreport & Prefix of sub report inside connector
          if(isSubReportPrefix(prefix, topPage))
                  isPropertyReference = "SubReportColumnReference"; // Specifies SubReport Column Reference
            // If class name is blank, sub reports with dot/Invalid reference
          else
              isPropertyReference = "Invalid"; // Specifies its a Invalid reference 
      }
      else
      {
          // When several lookups match, association wins, then join, index and linked.
          if (!classNameAssociation.equals(""))
              isPropertyReference = "AssociationReference"; // Table association property
          else if (!(classNameJoin.equals("")))
              isPropertyReference = "JoinReference"; // Table join property
          else if (!(classNameIndex.equals("")))
              isPropertyReference = "IndexReference"; // Index property 
          else if (!(classNameLinked.equals("")))
              isPropertyReference = "LinkedReference"; // Some linked properties, propertylinkwithjoin etc
          else 
              isPropertyReference = "PropertyReference"; // None of deferred join and association properties
      }

      return isPropertyReference;

  } // end of method getPropertyReferenceType


  /**
   * This function gets the SubReportPropertyInfo object for the given prefix, in the report definition
   * Input: alias.propertyName e.g. T1Alias_1.pxObjClass
   *
   * @param fieldName the prefix.alias reference
   */
  public static SubreportPropertyInfo getSubReportAliasInfo( String fieldName, ClipboardPage topPage, PRThread thread) 
  {
      ClipboardProperty subReportInfo = null; // Input Fields
      // Throws when fieldName has no dot.
      String prefix = fieldName.substring( 0, fieldName.indexOf( "." ));
      SubreportPropertyInfo subReportPropInfo = new SubreportPropertyInfo();// Subreport header, columns list
      
      // Strip the quotes around the sub report prefix, otherwise wrong columns & types
      // may be found when the sub report name is quoted.
      if(prefix.startsWith("\"") && prefix.endsWith("\""))
    	  prefix = prefix.substring(1, prefix.length() - 1);

      String alias = fieldName.substring( fieldName.indexOf( "." ) + 1 );
      
      subReportInfo = topPage.getIfPresent(".pyContent.pySource.pySubReportInfo"); // on content page
      if( subReportInfo == null )
      {
          subReportInfo = topPage.getIfPresent(".pySource.pySubReportInfo"); 
      }

      if( subReportInfo == null )
      {
          return null;
      }
      
      for (Iterator it = subReportInfo.iterator(); it.hasNext();) // Parse all the subreport infos
      {
          ClipboardPage subReportInfoPage = ((ClipboardProperty) it.next()).getPageValue(); // Get each subreport info page
          String subReportPrefix = subReportInfoPage.getString(".pyPrefix"); // Get subreport info page's prefix name
                                                                                                                
          // Compare the prefix passed with the page value in the subreport info
          if (subReportPrefix.equals(prefix))
          {
              // Unprocessed sub reports hold their fields in pyColumns and are matched by pyAlias.
              if( !subReportInfoPage.getBoolean(".pyContent.pyIsProcessed"))
              {
                  //For unprocessed subreports, we do not have pyFields. This data is now in pyColumns.
                  ClipboardProperty aliases = subReportInfoPage.getProperty(".pyColumns"); // from SR output list
	
                  for (Iterator aliasIterator = aliases.iterator(); aliasIterator.hasNext();)
                  {
                      ClipboardPage aliasPage = ((ClipboardProperty) aliasIterator.next()).getPageValue();
            	
                      if( aliasPage.getString(".pyAlias").equalsIgnoreCase( alias ))
                      {
                          subReportPropInfo.setPropertyType(aliasPage.getString(".pyDataType"));

                          String dbTypeForClass = "";
                          try 
                          {
                              dbTypeForClass = RDDatabaseUtils.getDBTypeForClass( topPage.getString( ".pyClassName" ), thread );
                          } 
                          catch (DatabaseException dbe) 
                          {
                              //If the DBType is not found, we proceed with the info we have.
                              topPage.addMessage( dbe.getMessage() );
                          }
            		
                          String dbColumnType = RDDatabaseUtils.getDBColumnType(dbTypeForClass, subReportPropInfo.getPropertyType());
                          subReportPropInfo.setColumnType(dbColumnType);
                          
                          if(aliasPage.getString(".pzPropertyType").equalsIgnoreCase("unexposed"))
                          {
                              subReportPropInfo.setUnexposed(true);
                          } 
                          else
                          {
                               subReportPropInfo.setUnexposed(false);
                          }
			
                          subReportPropInfo.setFieldName(aliasPage.getString(".pyFieldName"));

                          return subReportPropInfo;
                      }
                  }
              } 
              else
              {  
                  ClipboardProperty aliasesProperty = null;

                  // Summary sub reports search aggregate fields first and group-by fields only if
                  // no aggregate matched.
                  if( subReportInfoPage.getBoolean(".pyContent.pxIsSummary") )
                  {
                      // summary report, aggregate
                      boolean bFoundInAgg = false;
                      aliasesProperty = subReportInfoPage.getProperty( ".pyContent.pyFields.pyAggregate" );
                      for( Iterator aliases = aliasesProperty.iterator(); aliases.hasNext();)
                      {
                          ClipboardPage aliasPage  = ((ClipboardProperty) aliases.next()).getPageValue();

                          if( aliasPage.getString(".pxColumnAlias").equalsIgnoreCase( alias )
                                  || (aliasPage.getString(".pxAutoGenColumnAlias").equalsIgnoreCase( alias ) && !alias.equals("")))
                          {
                              subReportPropInfo.setPropertyType(aliasPage.getString("pyDataType"));
                              subReportPropInfo.setColumnType(aliasPage.getString("pyColumnDataType"));

                              subReportPropInfo.setClassName(aliasPage.getString("pyClassOfField"));
                              subReportPropInfo.setPropertyName(aliasPage.getString("pyActualPropertyName"));
                              
                              subReportPropInfo.setPrefix(aliasPage.getString("pySubReportPropertyPrefix"));

                              subReportPropInfo.setColumnAlias(aliasPage.getString("pxColumnAlias"));

                              String isUnexposed  = aliasPage.getString( "pyIsUnexposed" );

                              if( isUnexposed.equalsIgnoreCase( "true" ))
                              {
                                  subReportPropInfo.setUnexposed(true);
                              } 
                              else 
                              {
                                  subReportPropInfo.setUnexposed(false);
                              }

                              bFoundInAgg = true;
                              subReportPropInfo.setFieldName(aliasPage.getString(".pyAggregateField.pyFieldName"));

                              return subReportPropInfo;
                          }
                      }
                      if( !bFoundInAgg )
                      {
                          //else for groupby
                          aliasesProperty = subReportInfoPage.getProperty( ".pyContent.pyFields.pyGroupBy" );

                          for (Iterator aliases = aliasesProperty.iterator(); aliases.hasNext();)
                          {
                              ClipboardPage aliasPage  = ((ClipboardProperty) aliases.next()).getPageValue();

                              if( aliasPage.getString(".pxColumnAlias").equalsIgnoreCase( alias )
                                      || (aliasPage.getString(".pxAutoGenColumnAlias").equalsIgnoreCase( alias ) && !alias.equals("")))
                              {
                                  subReportPropInfo.setPropertyType(aliasPage.getString("pyDataType"));
                                  subReportPropInfo.setColumnType(aliasPage.getString("pyColumnDataType"));
                                  subReportPropInfo.setClassName(aliasPage.getString("pyClassOfField"));

                                  subReportPropInfo.setPropertyName(aliasPage.getString("pyActualPropertyName"));
                                  subReportPropInfo.setPrefix(aliasPage.getString("pySubReportPropertyPrefix"));

                                  subReportPropInfo.setColumnAlias(aliasPage.getString("pxColumnAlias"));

                                  String isUnexposed  = aliasPage.getString( "pyIsUnexposed" );

                                  if( isUnexposed.equalsIgnoreCase( "true" ))
                                  {
                                      subReportPropInfo.setUnexposed(true);
                                  } 
                                  else 
                                  {
                                      subReportPropInfo.setUnexposed(false);
                                  }

                                  subReportPropInfo.setFieldName(aliasPage.getString(".pyGroupByField.pyFieldName"));
                                  return subReportPropInfo;
                              }
                          }
                      }
                  }
                  else if( subReportInfoPage.getBoolean(".pyContent.pyReportContainsRank") )
                  {
                      // pzOuterQueryListFields
                      aliasesProperty = subReportInfoPage.getProperty(".pyContent.pyFields.pzOuterQueryListFields"); // from SR output list
                      for (Iterator aliases = aliasesProperty.iterator(); aliases.hasNext();)
                      {
                          ClipboardPage aliasPage = ((ClipboardProperty) aliases.next()).getPageValue();

                          if( aliasPage.getString(".pxColumnAlias").equalsIgnoreCase( alias )
                                  || (aliasPage.getString(".pxAutoGenColumnAlias").equalsIgnoreCase( alias ) && !alias.equals("")))
                          {
                              subReportPropInfo.setPropertyType(aliasPage.getString("pyDataType"));
                              subReportPropInfo.setColumnType(aliasPage.getString("pyColumnDataType"));

                              subReportPropInfo.setClassName(aliasPage.getString("pyClassOfField"));
                              subReportPropInfo.setPropertyName(aliasPage.getString("pyActualPropertyName"));
                              
                              subReportPropInfo.setPrefix(aliasPage.getString("pySubReportPropertyPrefix"));

                              subReportPropInfo.setColumnAlias(aliasPage.getString("pxColumnAlias"));

                              String isUnexposed  = aliasPage.getString( "pyIsUnexposed" );

                              if( isUnexposed.equalsIgnoreCase( "true" ))
                              {
                                  subReportPropInfo.setUnexposed(true);
                              } 
                              else 
                              {
                                  subReportPropInfo.setUnexposed(false);
                              }

                              subReportPropInfo.setFieldName(aliasPage.getString(".pyFieldName"));
                              return subReportPropInfo;
                          }
                      }
                  }
                  else
                  {
                      // simple list report
                      aliasesProperty = subReportInfoPage.getProperty(".pyContent.pyFields.pyListFields"); // from SR output list
                      for (Iterator aliases = aliasesProperty.iterator(); aliases.hasNext();)
                      {
                          ClipboardPage aliasPage = ((ClipboardProperty) aliases.next()).getPageValue();

                          if( aliasPage.getString(".pxColumnAlias").equalsIgnoreCase( alias )
                                  || (aliasPage.getString(".pxAutoGenColumnAlias").equalsIgnoreCase( alias ) && !alias.equals("")))
                          {
                              subReportPropInfo.setPropertyType(aliasPage.getString("pyDataType"));
                              subReportPropInfo.setColumnType(aliasPage.getString("pyColumnDataType"));

                              subReportPropInfo.setClassName(aliasPage.getString("pyClassOfField"));
                              subReportPropInfo.setPropertyName(aliasPage.getString("pyActualPropertyName"));
                              
                              subReportPropInfo.setPrefix(aliasPage.getString("pySubReportPropertyPrefix"));

                              subReportPropInfo.setColumnAlias(aliasPage.getString("pxColumnAlias"));

                              String isUnexposed  = aliasPage.getString( "pyIsUnexposed" );

                              if( isUnexposed.equalsIgnoreCase( "true" ))
                              {
                                  subReportPropInfo.setUnexposed(true);
                              } 
                              else 
                              {
                                  subReportPropInfo.setUnexposed(false);
                              }

                              subReportPropInfo.setFieldName(aliasPage.getString(".pyFieldName"));
                              return subReportPropInfo;
                          }
                      }
                  }
              }
          }
      }
      // Null is returned when no sub report or column matches, as well as when no info is present.
      return null;
  }
  
  /**
   * This function gets the column name, column type, property type, prefix and class name
   * for the given prefix and property.
   *
   * @param fieldName the property reference, optionally with a prefix
   */
  private static StandardPropertyInfo _getStandardPropInfo(String fieldName, ClipboardPage topPage, PRThread thread, Context context) 
  {
      String fieldPrefix = "";
      String propertyName = "";
      String columnName = "";
      String className = "";
      String columnDataType = "";
      String propertyType = "";
      
      String baseTablePrefix = topPage.getProperty("pyBaseTablePrefix").getStringValue();
      // A leading dot or no dot means the base table prefix and report class; a quoted prefix is
      // unquoted only when it differs from the base prefix.
      if( fieldName.startsWith( "." ) )
      {
          fieldName = fieldName.substring( 1 );

          propertyName = fieldName;

          fieldPrefix = baseTablePrefix;

          className = topPage.getProperty( ".pyClassName" ).getStringValue();

      } 
      else if( fieldName.indexOf( "." ) < 0 )
      {
          propertyName = fieldName;
          fieldPrefix = baseTablePrefix;
          className = topPage.getProperty( ".pyClassName" ).getStringValue();
      }
      else
      {
          int dotIndex = fieldName.indexOf( "." );
          fieldPrefix = fieldName.substring( 0, dotIndex );

          if( fieldPrefix.equals( baseTablePrefix ))
          {
              className = topPage.getString( ".pyClassName" );
              propertyName = fieldName.substring( dotIndex + 1 );
          }
          else
          {
              if(fieldPrefix.startsWith("\"") && fieldPrefix.endsWith("\""))
            	  fieldPrefix = fieldPrefix.substring(1, fieldPrefix.length() - 1);
              
              // A column alias may be used that has no class; className stays blank then
              propertyName = fieldName.substring( dotIndex + 1 );
              className = getClassNameForPrefix( fieldPrefix, topPage );
          }
      }

      // With a blank class no column lookup is done, so the column name stays blank and the prefix
      // column name ends in a dot.
      if ( ! className.equals( "" ) )
      {
          try
          {
              // get the column name for the property
              if (context != null)
              {
                  columnName = RDDatabaseUtils.getColumnForProperty( className, propertyName, context );
              }
              else
              {
                  columnName = RDDatabaseUtils.getColumnForProperty( className, propertyName, thread );
              }

              // A missing column only adds a message; lookup of the type continues.
              if( columnName == null )
              {
                  topPage.addMessage("\"" + propertyName + "\" " + thread.getPublicAPI().getLocalizedTextForString("pxRequestor.pyMessageLabel", "pzPropertyDoesNotExistOrNotExposed") );
              }
              
              if (context != null)
              {
                  columnDataType = RDDatabaseUtils.getColumnDataTypeForProperty( className, propertyName, context );
              }
              else
              {
                  columnDataType = RDDatabaseUtils.getColumnDataTypeForProperty( className, propertyName, thread );
              }
              // The class name is trimmed and the property given a leading dot for the dictionary
              // lookup.
              propertyType = thread.getDictionary().fromDefinition( className.trim(), "." + propertyName, "pyStringType");
          } 
          catch (DatabaseException dbe) 
          {
              topPage.addMessage( dbe.getMessage() );
          } 
          catch (InvalidReferenceException ire)
          {
              topPage.addMessage(ire.getMessage());
              // A bad reference leaves the property type null rather than blank.
              propertyType = null;
          }
      } // end if
      
      StandardPropertyInfo standardPropInfo = new StandardPropertyInfo(); // Input fields; Subreport, Report definition
      standardPropInfo.setClassName(className);
      standardPropInfo.setPrefixColumnName(fieldPrefix + "." + columnName);
      standardPropInfo.setColumnType(columnDataType);
      standardPropInfo.setFieldName(fieldName);
      standardPropInfo.setPropertyType(propertyType);
      standardPropInfo.setPrefix(fieldPrefix);
      standardPropInfo.setColumnName(columnName);
      standardPropInfo.setPropertyName(propertyName);
      ClipboardPage reportDefinitionPage = topPage.getTopLevelPage().getPage("pyReportDefinition");
      // Check the property security of the property used in the report for the current access group
	  
      if(reportDefinitionPage.getString(".pyEnableSecurityCheck").equalsIgnoreCase("true")) 
      {
          try 
	  {		
	    String propToUseForSecurityAPI = RDCommonUtils.propToUseForSecurityAPI(thread.getDictionary().getClassInfo(standardPropInfo.getClassName()), 
	                                                                           standardPropInfo.getPropertyName());

	    // Call API
	    Boolean haveAccess = ((PegaAPI)thread.getPublicAPI()).getPropertySecurity().haveAccess(standardPropInfo.getClassName(), 
	                                                                                               propToUseForSecurityAPI, 
	                                                                                               thread.getPublicAPI().findPage("pxThread").getString(".pxCurrentAccessGroup"));
	    if (!haveAccess)
	    {
		topPage.addMessage(thread.getPublicAPI().getLocalizedTextForString("pxRequestor.pyMessageLabel", "You do not have access to the property [" + standardPropInfo.getPropertyName() + "] on class [" + standardPropInfo.getClassName() + "]"));
	    }
          } 
          catch (DatabaseException dbe) 
          {
              topPage.addMessage( dbe.getMessage() );
          } 
      }
      return standardPropInfo; // Return properties for the prefix and property passed 
  } // end of _getStandardPropInfo method

  public static StandardPropertyInfo getStandardPropInfo(String fieldName, ClipboardPage topPage, PRThread thread)
  {
      return _getStandardPropInfo(fieldName, topPage, thread, null);
  }

  public static StandardPropertyInfo getStandardPropInfo(String fieldName, ClipboardPage topPage, Context context)
  {
      return _getStandardPropInfo(fieldName, topPage, context.getThread(), context);
  }

    /**
     * This method is used to convert the standard date, date time, time of day and numeric formats
     * to locale from which the date is entered using the date time picker.
     * @param property - the property holding the value in standard format
     * @param type - the date/time/decimal/integer - what type of conversion should be done?
     * @return value - the converted date or time or numeric value based on the type.
     */
    public static String convertStandardToLocalizedFormat(ClipboardProperty property, String type)
    {
        // A blank type, a null property or a blank value gives a blank string.
        if( type.equals("") || property == null )
            return "";
        Date theDate = null;
        String connvertedValue = property.getStringValue();
        if( connvertedValue == null || connvertedValue.equals("") ) return "";

        if(type.equalsIgnoreCase("Date"))
        {
            
            // Values the property reports as invalid are not converted and fall through to a blank
            // result.
            if( connvertedValue.length() > 0 && property.hasValidValue() )
            {
                try
                {
                    theDate = PRDateFormat.parseInternalDate(connvertedValue);
                }
                catch(InvalidValueException ive)
                {
                    theDate = null; // If the property value is not valid, do not convert
                    // A parse failure is rethrown; the finally block only returns when a date was
                    // parsed, so the exception is not swallowed.
                    throw ive;
                }
                finally
                {
                    if( theDate != null )
                        return PRDateFormat.format( null, "GMT", "\tdate_default", theDate);
                }
            }
        }
        
        if(type.equalsIgnoreCase("Date Time") || type.equalsIgnoreCase("DateTime"))
        {
            // Date time values in internal format contain a 'T'
            if( connvertedValue.indexOf("T") != -1 && connvertedValue.toLowerCase().indexOf("t") != -1 )
            {

                if( connvertedValue.length() > 0 && property.hasValidValue() )
                {
                    try
                    {
                        // Parse the internal date time string so it can be formatted for the
                        // locale from which the date is entered using the date time picker.
                        theDate = PRDateFormat.parseAsDateTime("en_US","GMT", null,connvertedValue);
                    }
                    catch(InvalidValueException ive)
                    {
                        theDate = null; // If the property value is not valid, do not convert
                        throw ive;
                    }
                    finally
                    {
                        if( theDate != null )
                            return PRDateFormat.format(null, null, "\tdatetime_default", theDate);
                    }
                }

            }
            else
            {
                // Without a 'T' the value is handled as a date
                if( connvertedValue.length() > 0 && property.hasValidValue() )
                {
                    try
                    {
                        theDate = PRDateFormat.parseInternalDate( connvertedValue );
                    }
                    catch(InvalidValueException ive)
                    {
                        theDate = null; // If the property value is not valid, do not convert
                        throw ive;
                    }
                    finally
                    {
                        if( theDate != null )
                            return PRDateFormat.format( null, "GMT", "\tdate_default", theDate);
                    }
                }
            }
        }


        if( type.equalsIgnoreCase("TimeOfDay") )
        {
            if( connvertedValue.length() > 0 && property.hasValidValue() )
            {
                try
                {
                    theDate = PRDateFormat.parseInternalTime( connvertedValue );
                }
                catch(InvalidValueException ive)
                {
                    theDate = null; // If the property value is not valid, do not convert
                    throw ive;
                }
                finally
                {
                    if( theDate != null )
                        return PRDateFormat.format( null, "GMT", "\ttime_default", theDate);
                }
            }
        }

        
        //We use BigDecimal instead of Double because BigDecimal has arbitrary precision.
        if(type.equalsIgnoreCase("Decimal"))
        {
            
            if( connvertedValue.length() > 0 && property.hasValidValue() )
            {
                try
                {
                    BigDecimal value = property.toBigDecimal();
                    // Format using the decimal precision set on the property
                    int decimalPrecision = property.getDecimalPrecision();
                    return PRNumberFormat.format( null, "\tdecimal_default", true, null, decimalPrecision, value );
                }
                catch( Exception e )
                {
                    return "";
                }
            }
             
        }
        
        if(type.equalsIgnoreCase("Double"))
        {
            
            if( connvertedValue.length() > 0 && property.hasValidValue() )
            {
                try
                {
                    double value  = property.toDouble();
                    // Format using the decimal precision set on the property
                    int decimalPrecision = property.getDecimalPrecision();
                    return PRNumberFormat.format( null, "\tdecimal_default", true, null, decimalPrecision, value );
                }                    
                catch( Exception e  )
                {
                    return "";
                }
            }
        }
        
        if( type.equalsIgnoreCase("Integer"))
        {
            
            if( connvertedValue.length() > 0 && property.hasValidValue() )
            {
                try
                {
                    // The integer is widened to double for the formatting call.
                    double value = property.toInteger();
                    return  PRNumberFormat.format( null, "\tinteger_default", true, null, value );
                }
                catch( Exception e  )
                {
                    return "";
                }	
            }	
        }
        
             return "";
    }	
   
   
     /**
      *  Returns the SQL that reads a property value from the pzPVStream column
      */
   
   public static String getSQLForStreamAccess(String prefix, String propNameWithoutPrefix, String propDataType, ClipboardPage contentPage)
    {
    	  String blobSQL = "";
          String schemaName = "";
          String functionName = "pr_read_from_stream";
          // Integer, Decimal and Double use typed readers; every other type reads as text.
          if(propDataType.equalsIgnoreCase("Integer"))
          {
              functionName = "pr_read_int_from_stream";
          }
          if(propDataType.equalsIgnoreCase("Decimal") || propDataType.equalsIgnoreCase("Double"))
          {
              functionName = "pr_read_decimal_from_stream";
          }

          schemaName = contentPage.getString(".pxSchemaName") + ".";
          
          if( prefix.equals("") )
              prefix = contentPage.getString(".pyBaseTablePrefix");
          
          // A prefix is quoted unless it already starts and ends with a quote.
          if( !prefix.startsWith( "\"" ) || !prefix.endsWith( "\"" ) )
              prefix = "\"" + prefix + "\"";
          
          // The value is read from the stream by property name and instance key, e.g. prefix T
          // gives schema.pr_read_from_stream('Prop', "T".pzInsKey, "T".pzPVStream).
          blobSQL = schemaName + functionName + "('" + propNameWithoutPrefix + "', " + prefix + ".pzInsKey, " + prefix + ".pzPVStream)"; 
          
          return blobSQL;
    }

  /**
   * Convert from AND OR () to a token list given a filter logic string and a map of filter
   * logic words to filter indices, whether indices are used and the suffix for the logic words.
   *                                                                                      
   * @param filterLogic        The filter logic                                          
   * @param logicWordSuffix    The suffix appended to each logic word        
   * @param useIndices         True if indices are used; otherwise false.                
   * @param hm                 Map of logic words to filter indices                                          
   * @param filterPage         The filter page                                          
   */
  public static void buildTokenListFromLogic(String filterLogic, String logicWordSuffix, boolean useIndices, Map hm, ClipboardPage filterPage, PRThread thread) 
  {
      ClipboardProperty queryList = filterPage.getProperty(".pyQueryTokenList");
      // The token list is cleared first so tokens from an earlier call are not mixed in.
      queryList.clearValue();  

      String query = filterLogic;

      int spaceIndex = 0;
      int openIndex = 0;
      int closeIndex = 0;
      int minIndex = 0;
      int queryLength = query.length();
      String logicWord = "";

      // Main loop:  Find each operator, constant, property, subscript, index, open parenthesis or close parenthesis and add to queryList
      for (int i = 0; i < queryLength; i++) 
      {
          char c = query.charAt(i);
          if (c == '(') // open parenthesis
          {
              queryList.add("(");
          } 
          else if (c == ')') // close parenthesis --> Report an error when the parenthesis is defined without any expression
          {
              // The list is 1-based, so index size() is the last token added; a ")" right after
              // "(" means an empty group and is reported, though the token is still added.
              if(filterPage.getString(".pyQueryTokenList("+queryList.size()+")").equals("("))
              {
            	  filterPage.addMessage(thread.getPublicAPI().getLocalizedTextForString("pxRequestor.pyMessageLabel", "pzInvalidFilterLogic")); 
              }
        	  queryList.add(")");
          } 
          else if (c != ' ') 
          {
              // if we reach here then it must be a word
              /* Get the index of all the three possible delimeters and compare them to 
               * get the least of them which signifies the end of the word */
              spaceIndex = query.indexOf(' ',i);
              openIndex = query.indexOf('(',i);
              closeIndex = query.indexOf(')',i);

              // variable to store the index of the above three
              if (spaceIndex < 0) 
              {
                  // A missing delimiter is pushed past the end so it never wins the minimum
                  // comparison.
                  spaceIndex = queryLength + 10;
              }
              if (openIndex < 0) 
              {
                  openIndex = queryLength + 10;
              }	
              if (closeIndex < 0) 
              {
                  closeIndex = queryLength + 10;
              }

              if (spaceIndex < openIndex) 
              {
                  if (spaceIndex < closeIndex) 
                  {
                      minIndex = spaceIndex;
                  } 
                  else 
                  {
                      minIndex = closeIndex;
                  }
              } 
              else 
              {
                  if (openIndex < closeIndex) 
                  {
                      minIndex = openIndex;
                  } 
                  else 
                  {
                      minIndex = closeIndex;
                  }
              }
              // All three equal means none was found, so the word runs to the end of the string.
              if(spaceIndex == closeIndex && spaceIndex == openIndex)
                  minIndex = queryLength;

              //Extract the logical word
              logicWord = query.substring(i, minIndex);

              // reset i to the new index
              i = minIndex - 1;

              // If its a AND or OR add as its is
              if (logicWord.equals("AND") || logicWord.equals("OR")) 
              {
                  queryList.add(logicWord);
              } 
              else 
              {
                  // Add the corresponding index if useIndices is true.
                  if (useIndices) 
                  {            
                      // With indices on, a word not in the map adds null to the token list.
                      queryList.add(hm.get(logicWord));
                  } 
                  else 
                  {
                      // Otherwise
                      queryList.add(logicWord + logicWordSuffix); 
                  }
              }
          }
      }
  }
  
  /*Get the content page from the given page*/
  public static ClipboardPage getContentPage(ClipboardPage primaryPage, PRThread thread)
  {
      String reportToDisplay = primaryPage.getString("pyReportContentPageName");
      // A dot after the first character marks an embedded page reference; otherwise the name is a
      // top-level page.
      if (reportToDisplay.indexOf(".") > 0) // Then prefix is also present and the content page is an embedded page 		
      {
          ClipboardProperty usingPage = thread.getPublicAPI().getIfPresent(reportToDisplay);
          if (usingPage != null) 
          {
              return usingPage.getPageValue();
          } 
          else 
          {
              return null;
          }
      }
      else
      {
          return thread.getPublicAPI().findPage(reportToDisplay);
      }
  }
  
  /**
   * Resolves a property reference and returns its value as String. The property reference is
   * relative (PageReference.propertyReference).
   *
   * @param reference the reference
   * @param topPage the page on which messages are added
   * @param thread the current thread
   * @return String value from the property/page
   */
  public static String resolvePropertyReference(String reference, ClipboardPage topPage, PRThread thread)
  {
      // Parsing the reference to extract the <caller/ baseclass page name> and property name
      int dotIndex = reference.indexOf("."); // Index of dot
      String prefix = reference.substring(0, dotIndex); // Get the prefix. <Caller/ Baseclass page reference>
      String filterProp = reference.substring(dotIndex); // Get the filter property. <Property name>

      ClipboardPage pageRef  = thread.getPublicAPI().findPage(prefix); // Get the caller/baseclass page from the clipboard
      // A missing page or one with a blank class gives a blank result with no message.
      if(pageRef == null || pageRef.getClassName().isEmpty())
      {
          oLog.debug(prefix + " page is not present on the clipboard");
          return "";
      }
      
      String propMode = "";
      String propType = "";
      String valListString = "";

      ClipboardProperty propRef = pageRef.getIfPresent(filterProp); // Get the "value list" property present on the caller/baseclass page 
      // A missing property is only logged, and the blank result is returned.
      if(propRef == null)
      {
          oLog.debug(prefix + filterProp +" property is not present on the clipboard");
      }
      else
      {
          propMode = propRef.getModeName(); // Get the property mode
          propType = propRef.getTypeName(); // Get the property type
      
          // In case of a single value property, String value is extracted directly and returned
          if (propMode.equals("String")) 
          {
              valListString = propRef.getStringValue();
          }
          // For a value list/value group property, the non-blank values are returned as a comma separated String,
          // each value placed in double quotes
          else if( (propMode.equals("String List") || propMode.equals("String Group")) && (propType.equals("Text") || propType.equals("Identifier")) )
          {
              String strValProp = "";
              ClipboardProperty valProp = null;
              Iterator iterVal = propRef.iterator();

              if (propMode.equals("String List")) 
              {
                  iterVal = propRef.iterator();
              }
              else if(propMode.equals("String Group"))
              {
                  // For a group the values are taken from the page's values map rather than the
                  // property iterator.
                  iterVal = propRef.getPageValue().values().iterator();
              }	
                            
              while (iterVal.hasNext()) // looping thro all the values in the value list
              {
                  valProp = (ClipboardProperty) iterVal.next();
                  strValProp = valProp.getStringValue();

                  if(strValProp.equals(""))
                      continue;

                  if (valListString.equals(""))
                  {
                      valListString = "\"" + strValProp + "\"";
                  } 
                  else 
                  {
                      valListString = valListString + ",\"" + strValProp + "\"";
                  }
              }
          }
          else 
          {
              oLog.debug("Not a valid property reference");
              if (propMode.equals("String List") || propMode.equals("String Group")) 
              {
                  topPage.addMessage(propRef.getName() + " is not a valid property reference. Text/Identifier types are only supported for ValueList/ValueGroup Property refernces ");
              }
              else
              {
                  topPage.addMessage("Not a valid property reference. The Property " + propRef.getName() + " should be of type Text");
              }
          }
      }
      return valListString;
  }
  
  /**
  * This method checks if the string filter value is multi-valued; if so, the values are stored
  * on the filter page and true is returned.
  *  Ex.1 a, b, c
  *  Ex.2 "a", "b", "", "c"
  *  Ex.3 "a ,,, b ,,, c"
  * @param filterValues original filter value string 
  * @param filterOperation what kind of filter operation is being performed?
  * @param showErrorsforMissingQuotes whether to add a message when not all values are enclosed in double quotes
  * @param filterPage - filter page of the report
  */
  public static boolean parseMultiValuedFilters( String filterValues, String filterOperation, boolean showErrorsforMissingQuotes, ClipboardPage filterPage )
  {
      boolean isMultipleValue = false; 

      // A single value enclosed in double quotes is not multi-valued
      if( filterValues.indexOf( '"' ) == 0 && filterValues.indexOf( '"', 1 ) == filterValues.length()-1 )
              return isMultipleValue;
      
      String[] filteredValues = null;

      String runTimeFilterOperation = "";

      SortedSet<String> sortedValues = new TreeSet<String>();
      
      //This Regular Expression will split the string
      // on ',' if it is outside the two quotes. 
      String commaCondition = ",(?!(?:[^\",]|[^\"],[^\"])+\")";
      Pattern patt = Pattern.compile(commaCondition);
      //Replace the sequence of occurrence of spaces outside the two quotes
      String spacesCondition = "\\s+(?!(?:[^\",]|[^\"],[^\"])+\")";
      
      // The first split keeps spaces; only if it finds no separator are the spaces outside quotes
      // removed and the split tried again.
      filteredValues = patt.split(filterValues);
      if(filteredValues.length > 1)
          isMultipleValue = true;
      else
      {
          String tmpCondValue = filterValues;
          // Removing the space which is outside two quotes.
          tmpCondValue = tmpCondValue.replaceAll(spacesCondition,"");
          // Spliting the values again based on the ','.
          filteredValues = patt.split(tmpCondValue);
          
          if(filteredValues.length > 1)
              isMultipleValue = true;
      }
      
      if( isMultipleValue )
      {
          // Below logic is to merge the sub-values in the case of unnecessary splits
          for ( int i = 0; i < filteredValues.length; i++ )
          {
              // A lone quote left as the next piece means the split cut a quoted value at its
              // inner comma; the comma and quote are put back on the current piece and the next
              // piece is blanked.
              if ( i + 1 < filteredValues.length && filteredValues[i + 1].equals("\"") )
              {
                  if ( !filteredValues[i].endsWith("\"") || filteredValues[i].length() == 1 )
                  {
                      // checking whether the next value is only one double quote or not, if only one double quote is found, then add next value to current value and skip processing the next value, marking the next value as blank
                      filteredValues[i] += ",\"";
                      filteredValues[i + 1] = "";
                  }
              }
          }

          for ( int i = 0; i < filteredValues.length; i++ )
          {
              // Blank pieces, including those blanked by the merge, are skipped rather than
              // rejected.
              if(filteredValues[i].length() > 0)
              {       
                  if(filteredValues[i].startsWith("\"") && filteredValues[i].endsWith("\""))
                  {   
                      String escapedFilterValue = filteredValues[i].substring(1, filteredValues[i].length() - 1);// removing the quotes
                      if(filteredValues[i].contains("\\\""))
                      {
                          //replacement of double quotes
                              escapedFilterValue = escapedFilterValue.replace("\\\"", "\"");
                      }
                      // The TreeSet drops duplicates and sorts the values, so list positions
                      // follow sorted order rather than input order.
                      sortedValues.add( escapedFilterValue );// sorted and without duplicates
                  }
                  else
                  {
                      // One unquoted piece makes the whole value count as not multi-valued, so
                      // false is returned before anything is written to the filter page.
                      if(showErrorsforMissingQuotes)
                          filterPage.addMessage( "Filter Value looks like a Multi-Valued string, but all values are not enclosed in Double Quotes");
                      return false;      
                  }
              }
          }

          // List indexes start at 1 and only advance for values actually written, so skipped blank
          // values leave no gaps.
          int i = 1;
          // For ">" style operations only the smallest value is kept, and for "<" only the
          // largest, so a single comparison covers every value.
          if(filterOperation.startsWith( ">" ))
          {
              filterPage.putString( "pyFilterValueList(" + 1 + ")", sortedValues.first() );
              filterPage.putString( "pyRunTimeFilterOperation", filterOperation);
              filterPage.putString( "pyProcessSubFilters", "false");//ByPassing 
          }
          else if(filterOperation.startsWith( "<" ))
          {
              filterPage.putString( "pyFilterValueList(" + 1 + ")", sortedValues.last() );
              filterPage.putString( "pyRunTimeFilterOperation", filterOperation);
              filterPage.putString( "pyProcessSubFilters", "false");//ByPassing 
          
          }	
          else if(filterOperation.equals( "=" ))
          {
              for(Iterator it = sortedValues.iterator();it.hasNext();)
              {
                  String element = (String)it.next();
                  filterPage.putString("pyFilterValueList("+ i +")", element);
                  i++;
              }
              filterPage.putString("pyRunTimeFilterOperation","IN");
              filterPage.putString("pyProcessSubFilters","false" );
              filterPage.putString("pyProcessInList","true" );
          }
          else if(filterOperation.equals( "!=" ))
          {
              for(Iterator it = sortedValues.iterator();it.hasNext();)
              {
                  String element = (String)it.next();
                  // Prevents empty values
                  if("".equals(element))
                      continue;
                  filterPage.putString("pyFilterValueList("+ i +")", element);
                  i++;
              }
              filterPage.putString("pyRunTimeFilterOperation","NOT IN");
              filterPage.putString("pyProcessSubFilters","false" );
              filterPage.putString("pyProcessInList","true");
          }
          else if(filterOperation.equals( "startswith" ))
          {
              runTimeFilterOperation = "LIKE";
              for(Iterator it = sortedValues.iterator();it.hasNext();)
              {
                  String element = (String)it.next();
                  filterPage.putString("pyFilterValueList("+ i +")", element + "%");
                  i++;
              }
              filterPage.putString("pyRunTimeFilterOperation",runTimeFilterOperation);
              filterPage.putString("pyProcessSubFilters","true" );
          }	
          else if(filterOperation.equals( "notstartswith" ))
          {
              runTimeFilterOperation = "NOT LIKE";
              for(Iterator it = sortedValues.iterator();it.hasNext();)
              {
                  String element = (String)it.next();
                  // Prevents empty values
                  if("".equals(element))
                      continue;
                  filterPage.putString("pyFilterValueList("+ i +")", element + "%");
                  i++;
              }
              filterPage.putString("pyRunTimeFilterOperation",runTimeFilterOperation);
              filterPage.putString("pyProcessSubFilters","true" );
         }	
          else if(filterOperation.equals( "endswith" ))
          {
              runTimeFilterOperation = "LIKE";
              for(Iterator it = sortedValues.iterator();it.hasNext();)
              {
                  String element = (String)it.next();
                  filterPage.putString("pyFilterValueList("+ i +")", "%" + element);
                  i++;
              }
              filterPage.putString("pyRunTimeFilterOperation",runTimeFilterOperation);
              filterPage.putString("pyProcessSubFilters","true" );
          }	
          else if(filterOperation.equals( "notendswith" ))
          {
              runTimeFilterOperation = "NOT LIKE";
              for(Iterator it = sortedValues.iterator();it.hasNext();)
              {
                  String element = (String)it.next();
                  // Prevents empty values
                  if("".equals(element))
                      continue;
                  filterPage.putString("pyFilterValueList("+ i +")", "%" + element);
                  i++;
              }
              filterPage.putString("pyRunTimeFilterOperation",runTimeFilterOperation);
              filterPage.putString("pyProcessSubFilters","true" );
          }
          else if(filterOperation.equals( "contains" ))
          {
              runTimeFilterOperation = "LIKE";
              for(Iterator it = sortedValues.iterator();it.hasNext();)
              {
                  String element = (String)it.next();
                  filterPage.putString("pyFilterValueList("+ i +")", "%" + element + "%");
                  i++;
              }
              filterPage.putString("pyRunTimeFilterOperation",runTimeFilterOperation);
              filterPage.putString("pyProcessSubFilters","true" );
          }	
          else if(filterOperation.equals( "notcontain" ))
          {
              runTimeFilterOperation = "NOT LIKE";
              for(Iterator it = sortedValues.iterator();it.hasNext();)
              {
                  String element = (String)it.next();
                  // Prevents empty values
                  if("".equals(element))
                      continue;
                  filterPage.putString("pyFilterValueList("+ i +")", "%" + element + "%");
                  i++;
              }
              filterPage.putString("pyRunTimeFilterOperation",runTimeFilterOperation);
              filterPage.putString("pyProcessSubFilters","true" );
          }
          else if(filterOperation.equals( "like" ))
          {
              //pattern also passed along with % at the beginning or the end.
              runTimeFilterOperation = "LIKE";
              for(Iterator it = sortedValues.iterator();it.hasNext();)
              {
                  String element = (String)it.next();
                  filterPage.putString("pyFilterValueList("+ i +")", element);
                  i++;
              }
              filterPage.putString("pyRunTimeFilterOperation",runTimeFilterOperation);
              filterPage.putString("pyProcessSubFilters","true" );
          }

          // Build the comma separated filter value shown in the UI
          Iterator it = sortedValues.iterator();
          String filterValueUI = "";
          while (it.hasNext()) {
              String element = (String) it.next();
              if(!"".equals(filterValueUI))
                  filterValueUI = filterValueUI + ", " + element;
              else
                  filterValueUI = element;
          }
          filterPage.putString(".pyFilterValueUI" , filterValueUI);
          
      }	

      return isMultipleValue;	
  } // end of method parseMultiValuedFilters
  
  /**
   * This method builds the filter condition for a multi-valued string filter. 
   * @param fieldName fieldName to be queried into the database
   * @param conditionIndex number of conditions 
   * @param reportToDisplay reportToDisplay
   * @param preparedValuesProp prepared values property that receives the filter values
   * @param page - content page or filter page of the report
   */
  public static int parseMultiValuedFiltersForStringType( String fieldName, int conditionIndex,  String reportToDisplay, ClipboardProperty preparedValuesProp, ClipboardPage page)
  {
   String processSubFilters = page.getProperty(".pyProcessSubFilters").getStringValue();
   String processInList = page.getProperty(".pyProcessInList").getStringValue();
   String caseInsensitive = page.getString(".pyCaseInsensitive");
   String runtimeFilterOperation  = page.getProperty(".pyRunTimeFilterOperation").getStringValue();
   ClipboardProperty filterListValues = page.getProperty(".pyFilterValueList");
   String runTimeFilterValue = "";
   // The IN form produces one parenthesised list of placeholders, e.g. two values give
   // ({R.pyPreparedValues(3)},{R.pyPreparedValues(4)}) when conditionIndex starts at 2.
   if(processInList.equals("true"))
   {
       runTimeFilterValue = "";
       for( int i = 0; i < filterListValues.size(); i++ )
       {
          String listValue = filterListValues.getPropertyValue(i+1).getStringValue() ;
          if(caseInsensitive.equals("true"))
          {
        	  listValue = listValue.toUpperCase();
          }
          if(runTimeFilterValue.equals(""))
          {
              runTimeFilterValue = "({" + reportToDisplay + ".pyPreparedValues(" + (++conditionIndex) + ")}";
          }
          else
          {
              runTimeFilterValue = runTimeFilterValue + "," + "{" + reportToDisplay + ".pyPreparedValues(" + (++conditionIndex) + ")}";
          }
          preparedValuesProp.add(listValue );
       }
       runTimeFilterValue = runTimeFilterValue + ")";
       page.putString(".pyRunTimeFilterValue", runTimeFilterValue);
       page.putString(".pyRunTimeFilterName", fieldName);
   }
   else  
   {
       if(processSubFilters.equals("true"))
       {
           String subFilter = "";
           String subFilterOperand = " OR ";
           // Negated LIKE sub-filters are joined with AND and positive ones with OR, so a row must
           // avoid every pattern or match any one.
           if(runtimeFilterOperation.contains("NOT"))
           {
               subFilterOperand = " AND ";
           }
           // Field and values are both upper-cased so the comparison ignores case on both sides.
           if(caseInsensitive.equals("true"))
           {
        	   fieldName = "UPPER(" + fieldName + ")";
           }
           for( int i = 0; i < filterListValues.size(); i++)
              {
                 String listValue = filterListValues.getPropertyValue(i+1).getStringValue() ;
                 if(caseInsensitive.equals("true"))
                 {
               	  listValue = listValue.toUpperCase();
                 }
                 runTimeFilterValue = "{" + reportToDisplay + ".pyPreparedValues(" + (++conditionIndex) + ")}";
                 if(!subFilter.equals(""))
                 {
                     subFilter = subFilter + subFilterOperand + fieldName + " " + runtimeFilterOperation + " " + runTimeFilterValue;
                 }
                 else
                     subFilter = ( "( " ) + subFilter +" "+ fieldName + " " + runtimeFilterOperation + " " + runTimeFilterValue;
                 preparedValuesProp.add(listValue );
              }
              subFilter = subFilter + " ) ";
              page.putString(".pyRunTimeSubFilters", subFilter );
       }
       else
       {
           //Process the filter value as it is (no splitting is done)
           String listValue = filterListValues.getPropertyValue(1).getStringValue();
           runTimeFilterValue = "{" + reportToDisplay + ".pyPreparedValues(" + (++conditionIndex) + ")}";
           page.putString(".pyRunTimeFilterValue", runTimeFilterValue);
           page.putString(".pyRunTimeFilterName", fieldName);
           preparedValuesProp.add(listValue );
       }
   }	
   // The returned index is the last placeholder number used; callers continue numbering from it.
   return conditionIndex;
}
  
  /**
   * This method validates a multi-valued string filter value; it returns true if the value is
   * not multi-valued or if each of its values is enclosed in double quotes.
   *  Ex.1 a, b, c
   *  Ex.2 "a", "b", "", "c"
   *   
   * @param strPropertyVal original filter value string
   * @param useSpacesRegEx whether to remove the spaces outside the double quotes first
   */
  public static boolean validateMultiValuedFilters( String strPropertyVal, boolean useSpacesRegEx)
  {
      boolean bFound = false;
      try
      {
          // A value with no quote at either end is accepted as a single value without parsing.
          if(!strPropertyVal.startsWith( "\"" ) && !strPropertyVal.endsWith( "\"" ))
          {
              bFound = true;
              return bFound;
          }
          
          String[] filteredValues = null;
          boolean isMultipleValue = false;

          String commaCondition = ",(?!(?:[^\",]|[^\"],[^\"])+\")";
          Pattern patt = Pattern.compile(commaCondition);

          String spacesCondition = "\\s+(?!(?:[^\",]|[^\"],[^\"])+\")";
          
          // Remove spaces outside the double quotes
          if( useSpacesRegEx )
              strPropertyVal = strPropertyVal.replaceAll(spacesCondition,"");
          
          filteredValues = patt.split(strPropertyVal);
          if(filteredValues.length > 1)
              isMultipleValue = true;
          else
          {
              String tmpCondValue = strPropertyVal;
              tmpCondValue = tmpCondValue.replaceAll(spacesCondition,"");
              filteredValues = patt.split(tmpCondValue);

              if(filteredValues.length > 1)
                  isMultipleValue = true;
          }

          if( isMultipleValue )
          {
              // Below logic is to merge the sub-values in the case of unnecessary splits
              for ( int i = 0; i < filteredValues.length; i++ )
              {
                  if ( i + 1 < filteredValues.length && filteredValues[i + 1].equals("\"") )
                  {
                      if ( !filteredValues[i].endsWith("\"") || filteredValues[i].length() == 1 )
                      {
                          // checking whether the next value is only one double quote or not, if only one double quote is found, then add next value to current value and skip processing the next value, marking the next value as blank
                          filteredValues[i] += ",\"";
                          filteredValues[i + 1] = "";
                      }
                  }
              }

              for(int i=0 ; i < filteredValues.length ; i++)
                  {
                      if(filteredValues[i].length() > 0 )
                      {
                          if(filteredValues[i].startsWith( "\"" ) && filteredValues[i].endsWith( "\"" ))
                          {
                              // Inside a quoted piece a quote next to a comma means two quoted
                              // values ran together; such a piece is rejected.
                              String subRegex = "(\",)|(,\")";
                              patt = Pattern.compile(subRegex);
                              String[] listOfString = patt.split(filteredValues[i].substring(1, filteredValues[i].length() - 1));
                              //check more the one substring exists, given each substring should be in double quotes.
                              if(listOfString.length > 1)
                                  bFound = false;
                              else
                                  bFound = true;      
                          }
                          else
                          {
                              bFound = false;
                          }
                      }
                      // Stop at the first value that is not valid
                      if(!bFound)
                          break;
                  }
          }
          else
          {
              bFound = true;
          }
      }
      catch(Exception ex)
      {
          return false;
      }
      return bFound;
  } // end of method validateMultiValuedFilters
	
  /**
   * This function processes the datetime filters
   *             - For any filter q/ any symbolic values  => queries on min and max dates will be generated w/ ANDs
   *             - For edit filters with =/!=             =>  queries on min and max dates will be generated w/ ANDs
   *             - For edit filters with >,>=,<,<=        => there will be a single query with the pyFilterValue
   *             
   * @param fnPropInfo has the details of the property
   * @param reportToDisplay the report to display
   * @param conditionIndex which filter condition?
   * @param preparedValues the prepared values clipboard property
   * @param databaseType e.g. Oracle, Sybase
   * @param filterPage the filter page
   */
  public static int processDateTimeFilters( String value, StandardPropertyInfo fnPropInfo, String reportToDisplay, 
          int conditionIndex, ClipboardProperty preparedValues, String databaseType, ClipboardPage filterPage,
          PRThread thread)
  {
      // get the database column name and column data type from the property info page
      String fieldName = fnPropInfo.getPrefixColumnName();
      String dbColType = fnPropInfo.getColumnType();
      String propertyType = fnPropInfo.getPropertyType();

      String filterOperation = filterPage.getProperty(".pyFilterOperation").getStringValue().toLowerCase();
      String runTimeFilterOperation = filterOperation;
      String runTimeFilterValue = value; 

      filterOperation = filterOperation.toLowerCase();   

      String localeToUse = "";
      String zoneToUse = "";
      // If the thread cannot give a locale or time zone, both fall back to the requestor page
      // settings.
      try
      {
          localeToUse = thread.getLocaleName(0);
          zoneToUse = thread.getTimeZoneName ();
      }
      catch(Exception ilEx)
      {
          localeToUse = thread.getPublicAPI().findPage("pxRequestor").getString("pxReqLocale");
          zoneToUse = thread.getPublicAPI().findPage("pxRequestor").getString("pyUseTimeZone");
      }

      String dateTimeTag = "";

      // A VARCHAR column gets no type tag, so the comparison is on the formatted string rather
      // than a typed date.
      if(dbColType.toUpperCase().indexOf("VARCHAR") >= 0)
      {
          dateTimeTag = "";
      }
      else if( ( (databaseType.equals("DB2UDB") || databaseType.equals("DB2ZOS") ) && propertyType.equals("Date") && dbColType.equalsIgnoreCase("date") ) )
      {
          dateTimeTag = "Date";
      }
      else if(propertyType.equals("Date Time") || propertyType.equals("DateTime"))
      {
          dateTimeTag = "DateTime";
      }
      else if( propertyType.equals("Integer") || propertyType.equals("Double") || propertyType.equals("Decimal") )
      {
          dateTimeTag = propertyType;
      }

      String strStartDate = value;
      String strEndDate = value;
      boolean isNonSymbolicDate = false;
      // Look at the filter value, if it is a symbolic value, then convert it into allowed format accordingly
      if(RDCommonUtils.isSymbolic(value))
      {
          if(propertyType.equalsIgnoreCase("Date"))
          {
              // Get the start date
              strStartDate = RDCommonUtils.getInstance().getStartOrEndDate(value, true, true, thread);
              // Get the End date
              strEndDate = RDCommonUtils.getInstance().getStartOrEndDate(value, false, true, thread);
          }		
          else
          {
                  // Get the start date
              strStartDate = RDCommonUtils.getInstance().getStartOrEndDate(value, true, false, thread);
                  // Get the End date
              strEndDate = RDCommonUtils.getInstance().getStartOrEndDate(value, false, false, thread);
          }
      }
      else // User entered a free form date
      {
          Calendar startCal = Calendar.getInstance();
          Date startDate = null; 
          Date endDate = null;
          if(propertyType.equalsIgnoreCase("Date Time") || propertyType.equalsIgnoreCase("DateTime"))
          {   
              startDate = thread.getDateTimeUtils().parseDateTimeString(value);
              
              // On a value that cannot be parsed a message is added and conditionIndex is returned
              // unchanged, so no placeholder or prepared value is added.
              if (startDate==null)
              {
                  oLog.error(value + " " + thread.getPublicAPI().getLocalizedTextForString("pxRequestor.pyMessageLabel", "pzNotValidFilterValue"));
                  filterPage.addMessage(value + " " + thread.getPublicAPI().getLocalizedTextForString("pxRequestor.pyMessageLabel", "pzNotValidFilterValue"));
                  return conditionIndex;
              }
              // Use the internal date time format
              strStartDate = PRDateFormat.formatInternalDateTime(startDate);
              startCal.setTime(startDate);
              // If the date was entered with seconds
              int sec = startCal.get(Calendar.SECOND);

              // Get the end date: the last millisecond of the entered day, minute or second  
              if(PRDateFormat.isOnlyDateEnteredInDateTimeDataType(value, thread.getLocaleName(0),  thread.getTimeZoneName ()))
              {
            	  //if only date entered, just add a date, time in End date need to be '00:00:00'
            	  startCal.add(Calendar.DATE, 1);
              }
              else {
	              if(sec == 0)
	                  startCal.add(Calendar.MINUTE , 1);		
	              else
	                  startCal.add(Calendar.SECOND , 1);
              }

              // Subtracting one millisecond makes the end inclusive for BETWEEN, e.g. a start of
              // 10:15:00.000 entered without seconds gives an end of 10:15:59.999.
              startCal.add(Calendar.MILLISECOND , -1);
              endDate = startCal.getTime();

              // Use the internal date time format
              strEndDate = PRDateFormat.formatInternalDateTime(endDate);
          }
          else if(propertyType.equalsIgnoreCase("Date"))
          {
              Long lgDate = thread.getDateTimeUtils().parseDateString(value);
              if (lgDate==null)
              {
                  oLog.error(value + " " + thread.getPublicAPI().getLocalizedTextForString("pxRequestor.pyMessageLabel", "pzNotValidFilterValue"));
                  filterPage.addMessage(value + " " + thread.getPublicAPI().getLocalizedTextForString("pxRequestor.pyMessageLabel", "pzNotValidFilterValue"));
                  return conditionIndex;
              }
              // The date string is parsed a second time; lgDate above already holds the same
              // result and has been checked for null.
              startDate = new Date (thread.getDateTimeUtils().parseDateString(value));
              // Format as yyyyMMdd in the current locale and time zone
              strStartDate = PRDateFormat.format(localeToUse,zoneToUse,"yyyyMMdd",startDate);
              strEndDate = strStartDate;
              // Setting this flag makes an "=" or "!=" filter on a plain Date use one prepared
              // value and keep the operation as typed, instead of a BETWEEN range.
              isNonSymbolicDate = true;
          }
          else if(propertyType.equalsIgnoreCase("TimeOfDay"))
          {
              startDate = thread.getDateTimeUtils().parseTimeOfDayString(value);
              
              if (startDate==null)
              {
                  oLog.error(thread.getPublicAPI().getLocalizedTextForString("pxRequestor.pyMessageLabel", "pzNotValidFilterValue"));
                  filterPage.addMessage(value + " " + thread.getPublicAPI().getLocalizedTextForString("pxRequestor.pyMessageLabel", "pzNotValidFilterValue"));
                  return conditionIndex;
              }
              
              // Use the internal time format
              strStartDate = PRDateFormat.formatInternalTime(startDate);
              startCal.setTime(startDate);
              // If the time was entered with seconds
              int sec = startCal.get(Calendar.SECOND);

              // Without seconds, the end time is the last millisecond of the entered minute  
              if(sec == 0)
              {
                  startCal.add(Calendar.MINUTE , 1);		
                  startCal.add(Calendar.MILLISECOND , -1);
              }

              endDate = startCal.getTime();
              // Use the internal time format
              strEndDate = PRDateFormat.formatInternalTime(endDate);
          }
      }

      // For "=" and "!=" every value except a free-form Date becomes a start and end pair, so
      // conditionIndex grows by two and two prepared values are added in that order.
      if( filterOperation.equals("=") || filterOperation.equals("!=") )
      {	
          // Placeholder numbers must match the positions of the values added to preparedValues;
          // increment and add stay paired in the same order.
          runTimeFilterValue = "{" + reportToDisplay + ".pyPreparedValues(" + (++conditionIndex) + ") " + dateTimeTag + "}" ;
          preparedValues.add(strStartDate);
          // A free form Date value is compared with a single condition; otherwise a range is used.
          if(!isNonSymbolicDate)
          {	
	          runTimeFilterValue = runTimeFilterValue + " AND {" +  reportToDisplay + ".pyPreparedValues(" + (++conditionIndex) + ") " + dateTimeTag + "}" ;
	          preparedValues.add(strEndDate);
	          if(filterOperation.equals("="))
	              runTimeFilterOperation = "BETWEEN";
	          else
	              runTimeFilterOperation = "NOT BETWEEN";
          }
      }
      else if( filterOperation.equals("<") || filterOperation.equals(">=")  )
      {
          runTimeFilterValue = "{" + reportToDisplay + ".pyPreparedValues(" + (++conditionIndex) + ") " + dateTimeTag + "}" ;
          preparedValues.add(strStartDate);
      }
      else if( filterOperation.equals("<=")  || filterOperation.equals(">") )
      {
          runTimeFilterValue = "{" + reportToDisplay + ".pyPreparedValues(" + (++conditionIndex) + ") " + dateTimeTag + "}" ;
          preparedValues.add(strEndDate);
      }

      // Set the run time filter operation, value and name in the filter page
      filterPage.putString("pyRunTimeFilterOperation", runTimeFilterOperation);
      filterPage.putString("pyRunTimeFilterValue",  runTimeFilterValue);
      filterPage.putString("pyRunTimeFilterName",  fieldName);	
      filterPage.putString("pyFilterValueUI", filterPage.getString("pyFilterValue"));

      return conditionIndex;
  } // end of method processDateTimeFilters
  
  /**
   * Resolves a parameter reference and returns its value as String. The parameter reference is "param.parameterReference"
   *
   * @param reference the reference
   * @param primaryPage the primaryPage in context
   * @param paramPage the paramPage is context
   * @return String value from the param property/page
   */
  public static String resolveParameterReference(String reference, ClipboardPage primaryPage, ParameterPage paramPage)
  {
      // Parsing the reference to extract the parameter name
      String paramKey = reference.substring(reference.indexOf(".") + 1);
      
      String parmPageParamValue = null;
      String paramValue = "";

      if(paramPage != null)
      {
          parmPageParamValue = paramPage.getString(paramKey);
      }
      
      // The default in pyParameters is used only when the parameter page lacks the key; the last
      // matching name wins.
      if(parmPageParamValue == null)
      {
          ClipboardProperty paramsProp = primaryPage.getProperty(".pyParameters");
          
          Iterator iterParams = paramsProp.iterator();
          ClipboardProperty iterParamPage = null;
          String paramName = "";
          while(iterParams.hasNext())
          {
              iterParamPage = (ClipboardProperty)iterParams.next();
              paramName = iterParamPage.getPageValue().getProperty(".pyParametersParamName").getStringValue();
              
              if(paramName.equalsIgnoreCase(paramKey))
              {
                  paramValue = iterParamPage.getPageValue().getProperty(".pyParametersParamDefaultValue").getStringValue();
              }
          }
      }
      else
          paramValue = parmPageParamValue;
      
      return paramValue;
  }

  public static Map getMapForPageList(String propertyName, ClipboardProperty pageListProperty)
  {
    Iterator pageIterator = pageListProperty.iterator();
    Map hm =  new HashMap();
    int count = 1;
    while (pageIterator.hasNext())
    {
        // Indexes are 1-based strings; a duplicate name keeps the index of its last occurrence.
        hm.put(((ClipboardProperty) pageIterator.next()).getPageValue().getProperty(propertyName).getStringValue(), ""+count++); // This map is used to match up a pageProperty name with its index.
    }	
    return hm;
  } 
  
  public static String getTypeForPropertyReference(String aFilter, ClipboardPage topPage, PRThread thread)
  {
      // Parse the filter.
      String strFilter = "";
      String strTemp = "";
      ClassInfo classInfo = null;
      ImmutablePropertyInfo propInfo = null;
      String strFilterValType = "";
      StringTokenizer tokenizer = new StringTokenizer (aFilter, ".");
      String prefix = tokenizer.nextToken(); // First part of the filter property. Prefix
      String strPrefixClass = getClassNameForPrefix (prefix, topPage); // Get the prefix class
      
      strTemp = prefix;
      while (tokenizer.hasMoreTokens()) {
          strFilter = tokenizer.nextToken();
          strTemp = strTemp+"."+strFilter;
          classInfo = thread.getDictionary().getClassInfo(strPrefixClass);
          propInfo = classInfo.getImmutablePropertyInfo(strFilter);
          
          // Null is returned, unlike the blank string when no scalar property is reached.
          if(propInfo==null)
          {
              oLog.debug(strFilter+" propInfo is null; PropInfo will be null if the subscript is missing in the PageList/PageGroup properties or property is not defined.");
              return null;
          }
          // Page, page list and page group modes step into the embedded class; the first scalar
          // property ends the walk and gives its type.
          char c = propInfo.getMode();
          if( c == 'S' || c == 'L' || c == 'G') 
          {
              prefix = strFilter;
              strPrefixClass = propInfo.getEmbeddedPageClass(); // Class name for the prefix. 
              // For page list inside page list, get the class
              if (strPrefixClass.equals("-") || strPrefixClass.equals("")) 
              {
                  // Replace the last subscript with () and get the class for that prefix
                  String strTempPrefix = strTemp.replaceFirst("(?s)\\([A-Za-z0-9]*\\)(?!.*?\\([A-Za-z0-9]*\\))", "\\(\\)");
                  strPrefixClass = getClassNameForPrefix(strTempPrefix, topPage); // prefix
              }
          }
          else
          {
                  strFilterValType = RDCommonUtils.getPropertyField(strPrefixClass, strFilter, "pyStringType", thread); // To get the type of the property
                  break;
          }
      }
      return strFilterValType;
  } // end of method getTypeForPropertyReference
  
  /**
   * Returns Class & property name for .pzIsValidRuleResolvedInstance 
   * @param fieldName - input string
   * @param topPage - top level page
   */
  public static PropertyInfo getRuleResolvedPropInfo( String fieldName, ClipboardPage topPage ) {
      String baseTablePrefix = topPage.getString( "pyBaseTablePrefix" );
      String fieldPrefix = "";
      String className = "";
      String propertyName = "";
      if( fieldName.startsWith( "." ) )
      {
          fieldName = fieldName.substring( 1 );
          propertyName = fieldName;
          fieldPrefix = baseTablePrefix;
          className = topPage.getString( ".pyClassName" );
      }
      else if( fieldName.indexOf( "." ) < 0 )
      {
          propertyName = fieldName;
          fieldPrefix = baseTablePrefix;
          className = topPage.getString( ".pyClassName" );
      }
      else
      {
          int dotIndex = fieldName.indexOf( "." );
          fieldPrefix = fieldName.substring( 0, dotIndex );
          if( fieldPrefix.equals( baseTablePrefix ))
          {
              className = topPage.getString( ".pyClassName" );
              propertyName = fieldName.substring( dotIndex + 1 );
          }
          else
          {
              if(fieldPrefix.startsWith("\"") && fieldPrefix.endsWith("\""))
                  fieldPrefix = fieldPrefix.substring(1, fieldPrefix.length() - 1);
              
              // A column alias may be used that has no class; className stays blank then
              propertyName = fieldName.substring( dotIndex + 1 );
              className = getClassNameForPrefix( fieldPrefix, topPage );
          }
      }
            
      PropertyInfo propInfo = new PropertyInfo(); // Input fields; Subreport, Report definition
      propInfo.setClassName( className );
      propInfo.setPrefix( fieldPrefix );
      propInfo.setPropertyName( propertyName );
      return propInfo;
  }
  
  /**
   * This function gets the SQL to get the prefixInsKey for the given prefix
   * @param prefix - string
   * @param topPage - top level page
   */
  public static String getSQLForRuleResolvedInsKey( String prefix, ClipboardPage topPage, PRThread thread)
  {
      String accessSQL = "";
      String schemaName = "";
      String baseClassName = topPage.getString(".pyClassName");
      String dbType = topPage.getString(".pyDatabaseType");
      String reportToDisplay = topPage.getString("pyReportContentPageName");
      ClipboardPage contentPage = getContentPage( topPage, thread );
      // Placeholder numbers continue after the prepared values already on the content page.
      int conditionIndex = contentPage.getProperty(".pyPreparedValues").size();
      String preparedValuesPrefix = "{" + reportToDisplay + ".pyPreparedValues(";
      String preparedValuesSuffix = ")}";
      
      String resolveOnClass = topPage.getString(".pyResolveOnClass");
      String ruleSetListHash = thread.getPublicAPI().findPage("pxThread.pxSecuritySnapshot").getString(".pxEncodedNonPersonalRuleSetList");
      // Only SQL Server qualifies the function with the schema name.
      if (dbType.equals("SQLSERVER")) 
      {
          schemaName = topPage.getString(".pxSchemaName") + ".";
      }
      
      if( prefix.equals("") )
          prefix = topPage.getString(".pyBaseTablePrefix");
      
      if( !prefix.startsWith( "\"" ) || !prefix.endsWith( "\"" ) )
          prefix = "\"" + prefix + "\"";
      
      String pvResolveOnClass = "";
      // The resolve-on-class placeholder must be numbered before the ruleset list hash, and the
      // values are added in the same order further down.
      if (!resolveOnClass.equals(""))
      {
          pvResolveOnClass = preparedValuesPrefix + (++conditionIndex) + preparedValuesSuffix;
      }
      String pvRuleSettListHash = preparedValuesPrefix + (++conditionIndex) + preparedValuesSuffix;
      
      if( !dbType.equals("DB2ZOS"))
      {
          String objClassColumn = prefix + ".pxObjClass";
          // call rule resolve function in datbase: pr_resolve_rule(pxInsId, baseClassName, resolveOnClass, rulesetListHash)
          if (baseClassName.equals("Data-Rule-Summary")) 
          {
              objClassColumn = prefix + ".pyClass";
          }

          String resolveOnClassColumn = pvResolveOnClass;
          if (pvResolveOnClass.equals("")) 
          {
              resolveOnClassColumn = prefix + ".pyClassName";
          }

          // For DB2UDB we need to cast parameters types if they don't match.
          if (dbType.equals("DB2UDB")) 
          {
              if (!pvResolveOnClass.equals("")) 
              {
                  resolveOnClassColumn = "CAST(" + resolveOnClassColumn + " AS VARCHAR(64))";
              }

              pvRuleSettListHash = "CAST(" + pvRuleSettListHash + " AS VARCHAR(255))";
          }

          accessSQL = schemaName + RULE_RESOLVE_FUNCTION + "(" + prefix + ".pxInsId, " + objClassColumn + ", " + resolveOnClassColumn + ", " + pvRuleSettListHash + ")";	
      }
      else
      {
          // DB2ZOS builds the resolution inline as one subquery instead of calling the database
          // function.
          accessSQL = getSQLForRuleResolvedInsKeyForZOS( prefix, baseClassName, pvResolveOnClass, pvRuleSettListHash);
      }
      
      // Values are added after the SQL is built but in placeholder order: resolve-on class first,
      // if present, then the hash.
      if(!resolveOnClass.equals(""))
          contentPage.getProperty(".pyPreparedValues").add(resolveOnClass);
      contentPage.getProperty(".pyPreparedValues").add(ruleSetListHash);
      
      return accessSQL;
  }
  
  
  private static String getSQLForRuleResolvedInsKeyForZOS( String prefix, String baseClassName, String pvResolveOnClass, 
          String pvRuleSettListHash)
  {
      /*  This function generates a strong single query to rule resolve an instance on ZOS. 
       * The query would look like:
       
           (
              SELECT pzInsKey FROM 
            (
              SELECT second.pzInsKey AS pzInsKey, first.rank_idx AS firstRank, second.rank_idx AS secondRank, second.pyRuleAvailable AS pyRuleAvailable
              FROM 
              (
                    SELECT rule.pzInsKey, rule.pyRuleAvailable, rule.pyClassName, rule.pyRuleSet, 
                                RANK() OVER (ORDER BY class_ancestor.pxHeight, ruleset_index.pzRuleSetIndex, rule.pyRuleSetVersion DESC) rank_idx 
                                FROM {CLASS:Data-Rule-Summary} rule 
                                INNER JOIN {CLASS:DATA-RULE-CLASSANCESTOR} class_ancestor 
                            ON rule.pyClassName = class_ancestor.pxClassName 
                        INNER JOIN {CLASS:SYSTEM-RULESET-INDEX} ruleset_index 
                    ON rule.pyRuleSet = ruleset_index.pzRulesetName 
                WHERE class_ancestor.pxLeafClassName = 'Code-Pega-List' AND rule.pyClass = "RDTVBEP01AC005R".pxObjClass AND rule.pxInsId = "RDTVBEP01AC005R".pxInsId
                AND rule.pyRuleAvailable != 'No' AND ruleset_index.pzRuleSetListHash = {RulePreparedValues(1)} 
                AND rule.pyCircumstanceType IS NULL AND rule.pyRuleStarts IS NULL AND rule.pyRuleEnds IS NULL 
                    AND ( 
                        ( rule.pzRuleSetVersionMajor IS NULL OR ruleset_index.pzRuleSetVersionMajor = -1 OR rule.pzRuleSetVersionMajor = ruleset_index.pzRuleSetVersionMajor ) 
                        AND ( rule.pzRuleSetVersionMinor IS NULL OR ruleset_index.pzRuleSetVersionMinor = -1 
                        OR rule.pzRuleSetVersionMinor <= ruleset_index.pzRuleSetVersionMinor ) 
                        AND ( 
                        rule.pzRuleSetVersionPatch IS NULL OR ruleset_index.pzRuleSetVersionPatch = -1 OR rule.pzRuleSetVersionMinor < ruleset_index.pzRuleSetVersionMinor OR 
                        ( rule.pzRuleSetVersionMinor = ruleset_index.pzRuleSetVersionMinor AND rule.pzRuleSetVersionPatch <= ruleset_index.pzRuleSetVersionPatch ) 
                        ) 
                    ) 
                ) first 
                RIGHT OUTER JOIN ( SELECT rule.pzInsKey, rule.pyRuleAvailable, rule.pyClassName, rule.pyRuleSet, RANK() OVER (ORDER BY class_ancestor.pxHeight, ruleset_index.pzRuleSetIndex, rule.pyRuleSetVersion DESC) rank_idx FROM {CLASS:Data-Rule-Summary} rule 
                INNER JOIN {CLASS:DATA-RULE-CLASSANCESTOR} class_ancestor ON rule.pyClassName = class_ancestor.pxClassName 
                INNER JOIN {CLASS:SYSTEM-RULESET-INDEX} ruleset_index ON rule.pyRuleSet = ruleset_index.pzRulesetName 
                WHERE class_ancestor.pxLeafClassName = 'Code-Pega-List' AND rule.pyClass = "RDTVBEP01AC005R".pxObjClass AND rule.pxInsId = "RDTVBEP01AC005R".pxInsId 
                AND rule.pyRuleAvailable != 'No' AND ruleset_index.pzRuleSetListHash = {RulePreparedValues(1)} 
                AND rule.pyCircumstanceType IS NULL 
                AND rule.pyRuleStarts IS NULL AND rule.pyRuleEnds IS NULL 
                AND ( 
                    ( rule.pzRuleSetVersionMajor IS NULL OR ruleset_index.pzRuleSetVersionMajor = -1 OR rule.pzRuleSetVersionMajor = ruleset_index.pzRuleSetVersionMajor ) 
                    AND ( rule.pzRuleSetVersionMinor IS NULL OR ruleset_index.pzRuleSetVersionMinor = -1  OR rule.pzRuleSetVersionMinor <= ruleset_index.pzRuleSetVersionMinor ) 
                    AND ( 
                        rule.pzRuleSetVersionPatch IS NULL OR ruleset_index.pzRuleSetVersionPatch = -1 OR rule.pzRuleSetVersionMinor < ruleset_index.pzRuleSetVersionMinor OR 
                        ( rule.pzRuleSetVersionMinor = ruleset_index.pzRuleSetVersionMinor AND rule.pzRuleSetVersionPatch <= ruleset_index.pzRuleSetVersionPatch ) 
                    ) 
                ) 
             ) second ON first.pyClassName = second.pyClassName AND first.pyRuleSet = second.pyRuleSet AND first.pyRuleAvailable = 'Withdrawn' AND first.rank_idx <= second.rank_idx 
             WHERE first.rank_idx IS NULL ORDER BY second.rank_idx FETCH FIRST 1 ROWS ONLY ) resolved_rule WHERE pyRuleAvailable != 'Blocked' )     
               
        */
      
        StringBuilder rankedRules = new StringBuilder();
        rankedRules.append( "SELECT rule.pzInsKey, rule.pyRuleAvailable, rule.pyClassName, rule.pyRuleSet, " )
                            .append( "  RANK() OVER (ORDER BY class_ancestor.pxHeight, ruleset_index.pzRuleSetIndex, rule.pyRuleSetVersion DESC) rank_idx " )
                            .append( "FROM {CLASS:Data-Rule-Summary} rule " )
                            .append( "  INNER JOIN {CLASS:DATA-RULE-CLASSANCESTOR} class_ancestor " )
                            .append( "    ON rule.pyClassName = class_ancestor.pxClassName " )
                            .append( "  INNER JOIN {CLASS:SYSTEM-RULESET-INDEX} ruleset_index " )
                            .append( "    ON rule.pyRuleSet = ruleset_index.pzRulesetName " );
        
        // With no resolve-on class bound, the instance's own pyClassName is used as the leaf
        // class.
        if( pvResolveOnClass.equals( "" ) ) 
        {
          rankedRules.append( " WHERE class_ancestor.pxLeafClassName = " ).append( prefix ).append( ".pyClassName" );
        }
        else
        {
            rankedRules.append( " WHERE class_ancestor.pxLeafClassName = ").append( pvResolveOnClass );
        }
        
        if( baseClassName.equals( "Data-Rule-Summary" ))
        {
            rankedRules.append( " AND rule.pyClass = " ).append( prefix ).append( ".pyClass" );
        }
        else
        {
            rankedRules.append( " AND rule.pyClass = " ).append( prefix ).append( ".pxObjClass" );
        }
        
        rankedRules.append( " AND rule.pxInsId = " ).append( prefix ).append( ".pxInsId" ).append( "  AND rule.pyRuleAvailable != 'No' " )
                            .append( "  AND ruleset_index.pzRuleSetListHash = " ).append( pvRuleSettListHash )
                            .append( "  AND rule.pyCircumstanceType IS NULL " )
                            .append( "  AND rule.pyRuleStarts IS NULL AND rule.pyRuleEnds IS NULL " )
                            .append( "  AND " )
                            .append( "  ( " )
                            .append( "    ( " )
                            .append( "      rule.pzRuleSetVersionMajor IS NULL OR ruleset_index.pzRuleSetVersionMajor = -1 OR " )
                            .append( "      rule.pzRuleSetVersionMajor = ruleset_index.pzRuleSetVersionMajor " )
                            .append( "    ) " )
                            .append( "    AND " )
                            .append( "    ( " )
                            .append( "      rule.pzRuleSetVersionMinor IS NULL OR ruleset_index.pzRuleSetVersionMinor = -1 OR " )
                            .append( "      rule.pzRuleSetVersionMinor <= ruleset_index.pzRuleSetVersionMinor " )
                            .append( "    ) " )
                            .append( "    AND " )
                            .append( "    ( " )
                            .append( "      rule.pzRuleSetVersionPatch IS NULL OR ruleset_index.pzRuleSetVersionPatch = -1 OR " )
                            .append( "      rule.pzRuleSetVersionMinor < ruleset_index.pzRuleSetVersionMinor OR " )
                            .append( "      ( " )
                            .append( "        rule.pzRuleSetVersionMinor = ruleset_index.pzRuleSetVersionMinor " )
                            .append( "        AND " )
                            .append( "        rule.pzRuleSetVersionPatch <= ruleset_index.pzRuleSetVersionPatch " )
                            .append( "      ) " )
                            .append( "    ) " )
                            .append( "  ) " );
        
        String rankedRulesCTE = rankedRules.toString();   
        
      
        // This statement will take the rankedRules CTE and make another CTE which will join against itself to identify the best candidate for policy override (if applicable)
        StringBuilder bestCandidate = new StringBuilder();
        bestCandidate.append( "SELECT second.pzInsKey AS pzInsKey, first.rank_idx AS firstRank, " )
                    .append( "  second.rank_idx AS secondRank, second.pyRuleAvailable AS pyRuleAvailable " )
                    .append( "FROM " )
                    .append( "( " )
                    .append( rankedRulesCTE )
                    .append( ") first " )
                    .append( "RIGHT OUTER JOIN " )
                    .append( "( " )
                    .append( rankedRulesCTE )
                    .append( ") second " )
                    .append( "  ON first.pyClassName = second.pyClassName " )
                    .append( "    AND first.pyRuleSet = second.pyRuleSet " )
                    .append( "    AND first.pyRuleAvailable = 'Withdrawn' " )
                    .append( "    AND first.rank_idx <= second.rank_idx " )
                    .append( "WHERE first.rank_idx IS NULL " )
                    .append( "ORDER BY second.rank_idx " )
                    .append( "FETCH FIRST 1 ROWS ONLY " ); 
        
        StringBuilder ruleResolveQuery = new StringBuilder();
        // This statement will take the bestCandidate CTE and check make sure it is not blocked
        ruleResolveQuery.append( "( SELECT pzInsKey FROM " )
                        .append( "( " )
                        .append( bestCandidate.toString() )
                        .append( ") resolved_rule " )
                        .append( "WHERE pyRuleAvailable != 'Blocked' )" ); 
        
        return ruleResolveQuery.toString();
  }
  
  /**
   * This function checks to see if we should perform rule resolution on data-rule-summary instances
   * @param primaryPage - top level page
   */
  public static boolean isRuleResolutionEnabled( ClipboardPage primaryPage )
  {
      String isRuleResolutionEnabled = primaryPage.getString( ".pyRuleResolveInstances" );
      // Only the text "true", in any case, enables resolution; blank or other values disable it.
      return isRuleResolutionEnabled.equalsIgnoreCase( "true" ) ? true : false;
  }
} // end of RDClipboardUtils class
