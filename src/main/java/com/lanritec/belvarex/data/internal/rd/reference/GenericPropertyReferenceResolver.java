/*
 * Resolves a report property reference such as ".Name" or "Prefix.Name" into a PropertyReference
 * with class, property, column name, column type and property type, or returns null when the
 * reference is not one this resolver handles. resolve splits the reference and looks up the
 * database column. When no column is found or the class is unknown, it falls back to the link,
 * stream and subreport resolvers held in fields. A link match rewrites the reference and the
 * lookup is repeated on the new form; stream and subreport matches are returned directly.
 */
package com.lanritec.belvarex.data.internal.rd.reference;

import com.lanritec.belvarex.data.external.rd.constants.DatabaseType;
import com.lanritec.belvarex.data.external.rd.model.ReportContent;
import com.lanritec.belvarex.data.internal.rd.utils.CommonUtils;
import com.lanritec.belvarex.data.internal.rd.utils.ResolverUtils;
import com.lanritec.belvarex.data.internal.rd.utils.ValidationUtils;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.database.sqlgen.constants.ColumnType;
import com.lanritec.belvarex.priv.database.sqlgen.constants.PropertyType;
import com.lanritec.belvarex.priv.database.sqlgen.constants.ReferenceType;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.dictionary.ImmutablePropertyInfo;

public class GenericPropertyReferenceResolver implements PropertyReferenceResolver {

    private static final String VERSION = ModuleVersion.register("$Id: GenericPropertyReferenceResolver.java 200579 2016-06-27 09:55:33Z jdoe $");
    static final LogHelper oLog = new LogHelper(GenericPropertyReferenceResolver.class);
    private static final GenericPropertyReferenceResolver INSTANCE = new GenericPropertyReferenceResolver();
    /**
     * Collaborators default to their singletons; the setters below replace them on the shared
     * instance, affecting every caller of getInstance.
     */
    private PropertyReferenceResolver linkResolver = LinkPropertyReferenceResolver.getInstance();
    private PropertyReferenceResolver streamResolver = StreamPropertyReferenceResolver.getInstance();
    private PropertyReferenceResolver subReportResolver = SubReportPropertyReferenceResolver.getInstance();

    private GenericPropertyReferenceResolver() {
    }

    public static PropertyReferenceResolver getInstance() {
        return INSTANCE;
    }
  
    @Override
    public PropertyReference resolve(String reference, String contextClassName, ReportContent content, PRThread thread) {
    	if (!ValidationUtils.isSupportedReference(reference)) {
    		return null;
    	}
    	String className, columnName = null;
    	String propertyName, prefix;
    	
    	// Example: with base table prefix "A", both ".Name" and "A.Name" resolve against
    	// contextClassName with property "Name". Any other prefix is mapped through the report's
    	// pages and classes, and a null class leads to the subreport or fallback path.
    	PrefixPropertyClass ppc = getPrefixPropertyAndClass(reference, contextClassName, content);
    	prefix = ppc.getPrefix();
    	className = ppc.getClassName();
    	propertyName = ppc.getPropertyName();
    	    	
    	// bigHammer selects the link/stream fallback. embeddedOptimized marks a dotted property
    	// that still maps to a column, which later lets a missing dictionary entry pass.
    	boolean bigHammer = false;
		boolean linkReference = false;
		boolean embeddedOptimized = false;
		// Direct lookup is tried only for a known class when the content has no subreport-from
		// value; here the column result alone decides the path: null means fallback, non-null
		// means standard.
		if (className != null && content.getSubreportFrom() == null) {
			if (isParanthesesInReference(propertyName) || isDotInReference(propertyName)) {
				bigHammer = true;
			}
			
			columnName = getColumnNameForProperty(className, propertyName, reference, thread, content);

			if (columnName == null) {
				bigHammer = true;
			} else {
				bigHammer = false;
				if (isDotInReference(propertyName)) {
					embeddedOptimized = true;
				}
			}
		} else {
			// A prefix naming a subreport, in either the report's subreports or its subreport-from
			// value, hands the whole reference to the subreport resolver.
			if (ValidationUtils.isSubReportPrefix(prefix,content.getSubreports()) || ValidationUtils.isSubReportPrefix(prefix,content.getSubreportFrom()))
				return subReportResolver.resolve(reference, contextClassName, content, thread);
			else
				bigHammer = true;
		}
    	
    	String newReference = reference;
		if (bigHammer) {
			// A link match builds a new reference from the link's prefix and property. It gets a
			// stream check, then the same split and column lookup, with the original reference
			// kept for error messages.
			PropertyReference linkRef = linkResolver.resolve(reference, contextClassName, content, thread);

			if (linkRef != null) {
				linkReference = true;
				newReference = linkRef.getPrefix() + linkRef.getPropertyName();
				PropertyReference streamRef = streamResolver.resolve(newReference, contextClassName, content, thread);
				if (streamRef != null)
					return streamRef;
				
				PrefixPropertyClass newPPC = getPrefixPropertyAndClass(newReference, contextClassName, content);
				prefix = newPPC.getPrefix();
				className = newPPC.getClassName();
				propertyName = newPPC.getPropertyName();
				columnName = getColumnNameForProperty(className, propertyName, reference, thread, content);
			} else {
				// Without a link, literals and plain property references end with null; anything
				// else is offered to the stream resolver.
				ReferenceType refType = CommonUtils.getReferenceType(reference, content);
				if (refType == ReferenceType.LITERAL || refType == ReferenceType.PROPERTY)
					return null;
				
				PropertyReference streamRef = streamResolver.resolve(reference, contextClassName, content, thread);
				if (streamRef != null) {
					return streamRef;
				}
			}
		}
		
		// A null class returns null here. A fallback with a class but no link or stream match also
		// arrives here, with a null column name.
		if (className != null) {
			ReferenceType refType = CommonUtils.getReferenceType(newReference, content);
			if (refType == ReferenceType.LITERAL || refType == ReferenceType.PROPERTY) {
	            return null;
			}

	        ImmutablePropertyInfo propertyInfo = null;

			// For SOURCE_BIX content the report's ruleset dictionary is asked first; the thread
			// dictionary is the fallback and otherwise the only source.
			if ("SOURCE_BIX".equals(content.getBasicInfo().getContentSource())) {
	            propertyInfo = content.getBasicInfo().getRulesetContext().getDictionary().getImmutablePropertyInfo(className, propertyName);
	        }

	        if (propertyInfo == null) {
	            propertyInfo = thread.getDictionary().getImmutablePropertyInfo(className, propertyName);
	        }
	        
			// A missing dictionary entry is tolerated only for a dotted property that already
			// mapped to a column.
			if(!embeddedOptimized && propertyInfo == null){
	            String msg = thread.getPublicAPI().getLocalizedTextForParameterizedString(
	            		"pxRequestor.pyMessageLabel", "\t[Rule-Obj-Report-Definition.pyMessageLabel]pzPropertyDoesnotExist"+ "\t" + propertyName + "\t" + className);

	            ValidationUtils.throwInvalidReferenceException(reference, msg, null, content);
	        }

	        // This dictionary lookup takes the property name with a leading dot, unlike the
	        // lookups above.
	        String propertyType = thread.getDictionary().fromDefinition(className, "." + propertyName, "pyStringType");
			
			ColumnType colType = getColumnType(reference, className, propertyName, content, thread);

			BasePropertyReference.Type type = linkReference ? BasePropertyReference.Type.LINK : BasePropertyReference.Type.STANDARD;

			return new PropertyReference.Builder().reference(newReference).prefix(prefix).className(className)
					.propertyName(propertyName).propertyType(PropertyType.enumOf(propertyType)).columnName(columnName).columnType(colType)
					.type(type).build();
		} else
			return null;
    }
    
    /**
     * On SQL Server the numeric SQL type is mapped together with the database type name; other
     * databases map a data type value directly. With an alternate database, the lookups use its
     * database and schema names. A DatabaseException becomes an invalid reference error carrying
     * that exception as cause.
     */
    private ColumnType getColumnType(String reference, String className, String propertyName, ReportContent content, PRThread thread) {
      ColumnType columnType = null;
      try {
        if(content.getBasicInfo().getDatabaseType() ==  DatabaseType.SQLSERVER){
          int sqlType;
          
          if(content.getBasicInfo().useAlternateDB()){
            sqlType = thread.getDatabase().getColumnSQLTypeForPropertyFromReportDB(className,propertyName, content.getBasicInfo().getDatabaseName(), content.getBasicInfo().getSchemaName());
          }else{
            sqlType = thread.getDatabase().getColumnSQLTypeForProperty(className, propertyName);
          }
          
          columnType = ColumnType.enumOf(sqlType,content.getBasicInfo().getDatabaseType().asString());
        }else if(content.getBasicInfo().useAlternateDB()){
          columnType = ColumnType.enumOf(thread.getDatabase().getColumnDataTypeForPropertyFromReportDB(className,propertyName, content.getBasicInfo().getDatabaseName(), content.getBasicInfo().getSchemaName()));
        }else{
            columnType = ColumnType.enumOf(thread.getDatabase().getColumnDataTypeForProperty(className, propertyName));
        }
      } catch (DatabaseException ex) {
        String msg = thread.getPublicAPI().getLocalizedTextForParameterizedString(
            "pxRequestor.pyMessageLabel", "\t[Rule-Obj-Report-Definition.pyMessageLabel]pzColumnInfoNotFound"+
            "\t" + propertyName+"\t"+className);

        ValidationUtils.throwInvalidReferenceException(reference, msg, ex, content);
      }
      return columnType;
    }
    
    /**
     * Each setter changes the shared singleton, so later resolve calls from every caller use the
     * replacement.
     */
    public void setLinkPropertyReferenceResolver(PropertyReferenceResolver linkResolver) {
        this.linkResolver = linkResolver;
    }

    public void setStreamPropertyReferenceResolver(PropertyReferenceResolver streamResolver) {
        this.streamResolver = streamResolver;
    }
    
    public void setSubReportPropertyReferenceResolver(PropertyReferenceResolver subReportResolver) {
		this.subReportResolver = subReportResolver;
	}

	private static boolean isParanthesesInReference(String propertyReference) {
    	if(propertyReference.contains("(") || propertyReference.contains(")")) {
    		return true;
    	}
    	return false;
    }
    
    private static boolean isDotInReference(String propertyReference) {
    	return propertyReference.contains(".");
    }
      
    /**
     * Splits at the first dot only, so "P.Addr.City" gives prefix "P" and property "Addr.City".
     * The class lookup uses the raw prefix, but the returned prefix is the hashed form from
     * ResolverUtils.
     */
    private static PrefixPropertyClass getPrefixPropertyAndClass(String reference, String contextClassName, ReportContent content) {
    	String className, prefix, propertyName;
    	int indexOfDot = reference.indexOf(".");
    	
    	if(indexOfDot == 0) {
            prefix = content.getBasicInfo().getBaseTablePrefix();
            className = contextClassName;
            propertyName = reference.substring(1);
    	} else {
    		prefix = reference.substring(0, indexOfDot);
    		
    		if (prefix.equals(content.getBasicInfo().getBaseTablePrefix())) {
                className = contextClassName;
            } else {
                className = CommonUtils.getClassNameForPrefix(prefix, content.getPagesAndClasses());
            }
    		propertyName = reference.substring(indexOfDot + 1);
    	}
    	
    	prefix = ResolverUtils.getHashedPrefix(content, prefix);
    	return new PrefixPropertyClass(prefix, propertyName, className);
    }
    
    /**
     * resolve treats a null result as no column and takes the fallback path. A DatabaseException
     * is reported with its cause, not the exception itself as in getColumnType.
     */
    private static String getColumnNameForProperty(String className, String propertyName, String reference, PRThread thread, ReportContent content) {
        String columnName = null;
        try{ 	
        	columnName = thread.getDatabase().getColumnForProperty(className, propertyName);
        } catch (DatabaseException ex) {
            String msg = thread.getPublicAPI().getLocalizedTextForParameterizedString(
                    "pxRequestor.pyMessageLabel", "\t[Rule-Obj-Report-Definition.pyMessageLabel]pzColumnInfoNotFound"+
                    "\t" + propertyName+"\t"+className );
            ValidationUtils.throwInvalidReferenceException(reference, msg, ex.getCause(),content);            
        }
        return columnName;
    }
    
    /**
     * Immutable triple from one split, letting resolve redo the split after a link rewrite.
     */
    private static final class PrefixPropertyClass {
    	public final String prefix;
    	public final String propertyName;
    	public final String className;
    	
		public PrefixPropertyClass(String prefix, String propertyName, String className) {
			super();
			this.prefix = prefix;
			this.propertyName = propertyName;
			this.className = className;
		}

		public String getPrefix() {
			return prefix;
		}

		public String getPropertyName() {
			return propertyName;
		}

		public String getClassName() {
			return className;
		}
    }
}
