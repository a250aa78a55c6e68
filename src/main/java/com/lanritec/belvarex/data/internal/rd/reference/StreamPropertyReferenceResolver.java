/*
 * Resolves a dot-notation reference to a property kept in a class's stream rather than in its own
 * column, and returns it as a STREAM-type PropertyReference. resolve first fixes the starting
 * prefix and class: the base table prefix for a relative reference, otherwise the first token
 * looked up through its hashed prefix. isValidClassForReference then rejects properties that map
 * to a column and checks that the table has a stream. The remaining tokens are walked through
 * embedded pages to exactly one scalar property, whose type gives the column type. Validation
 * errors go through ValidationUtils.throwInvalidReferenceException, and the token loop stops after
 * each one.
 */
package com.lanritec.belvarex.data.internal.rd.reference;

import com.lanritec.belvarex.data.external.rd.constants.DatabaseType;
import com.lanritec.belvarex.data.external.rd.model.ReportContent;
import com.lanritec.belvarex.data.internal.rd.utils.CommonUtils;
import com.lanritec.belvarex.data.internal.rd.utils.DatabaseUtils;
import com.lanritec.belvarex.data.internal.rd.utils.PrefixClass;
import com.lanritec.belvarex.data.internal.rd.utils.ResolverUtils;
import com.lanritec.belvarex.data.internal.rd.utils.ValidationUtils;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.database.sqlgen.constants.ColumnType;
import com.lanritec.belvarex.priv.database.sqlgen.constants.PropertyType;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.database.ClassDefinition;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.dictionary.ClassInfo;
import com.lanritec.belvarex.pub.dictionary.ImmutablePropertyInfo;

import java.util.StringTokenizer;

public class StreamPropertyReferenceResolver implements
		PropertyReferenceResolver {
	private static final String VERSION = ModuleVersion.register("$Id: StreamPropertyReferenceResolver.java 190067 2016-04-29 13:23:10Z JohnSample $");

	/**
	 * The logger
	 */
	static final LogHelper oLog;
	static {
		oLog = new LogHelper(StreamPropertyReferenceResolver.class);
	}

	/**
	 * The class holds only static fields, so this single shared instance keeps no per-call state;
	 * everything resolve needs lives in its locals.
	 */
	private static final StreamPropertyReferenceResolver INSTANCE = new StreamPropertyReferenceResolver();

	private StreamPropertyReferenceResolver() {
	}

	public static StreamPropertyReferenceResolver getInstance() {
		return INSTANCE;
	}

	@Override
	public PropertyReference resolve(String reference, String className,
			ReportContent content, PRThread thread) {
		// Unsupported references give null rather than a reported error.
		if (!ValidationUtils.isSupportedReference(reference)) {
			return null;
		}

		// Set only after the class check passes; the token loop runs only while it is true.
		boolean isValidUnexposedProperty = false;

		PropertyReference.Builder refBuilder = new PropertyReference.Builder();
		refBuilder.reference(reference);
		refBuilder.type(BasePropertyReference.Type.STREAM);

		// StringTokenizer drops empty tokens, so ".Addr.City" yields "Addr", "City". For a
		// relative reference the first token is already a property; otherwise the else branch
		// consumes it as the prefix.
		StringTokenizer tokenizer = new StringTokenizer(reference, ".");

		String prefix;
		String prefixClass;
		if (reference.charAt(0) == '.') {
			prefixClass = className;
			prefix = content.getBasicInfo().getBaseTablePrefix();
		} else {
			prefix = tokenizer.nextToken();
			// The raw first token is replaced by its hashed form before the prefix type and class
			// are looked up.
			prefix = ResolverUtils.getHashedPrefix(content, prefix);
			PrefixClass pc = CommonUtils.getPrefixTypeAndClass(prefix, content);
			if (pc == null) {
				return null;
			}
			
			// Stream Property reference can be present only on the base table or when there is a linked class.
			switch(pc.getPrefixType()) {
			// Only these three prefix types carry a class that stream properties can be read from.
			case KLASS:
			case ASSOCIATION:
			case LINK:
				prefixClass = pc.getClassName();
				break;
			// Any other prefix type, such as an index or sub-report prefix, ends resolution with
			// null.
			default:
				return null; // Not a valid case.
			}
		}
		// The prefix is recorded before the class check, though the builder is discarded if that
		// check fails.
		refBuilder.prefix(prefix);
		
		// A false result means the property has a real column, and the method falls through to
		// return null at the end.
		if (isValidClassForReference(prefixClass, reference, thread, content)) {
			isValidUnexposedProperty = true;

			// Encrypted class instances are rejected unless secured properties info is present
			if (isClassInstancesEncrypted(prefixClass, thread) && content.getFilterInfo().getSecuredPropertiesInfo().isEmpty() )
			{
					// A class whose stream is encrypted is rejected only when the filter carries
					// no secured properties info.
					String msg = thread.getPublicAPI()
							.getLocalizedTextForParameterizedString(
									"pxRequestor.pyMessageLabel",
									"\t[Rule-Obj-Report-Definition.pyMessageLabel]pzClassInstancesEncrypted\t"
											+ prefixClass);
					ValidationUtils.throwInvalidReferenceException(reference,
							msg, null, content);
			}

			
			// Everything after the first dot becomes the property name: "Acct.Addr.City" gives
			// "Addr.City", and ".Addr.City" gives "Addr.City" because the dot sits at index 0.
			refBuilder.propertyName(reference.substring(reference.indexOf(".") + 1));
			refBuilder.className(prefixClass);
			//Check for property only once. if existed not allowed.
			boolean foundScalarProperty = false;
			String propType = null;
			ImmutablePropertyInfo propInfo = null;
			
			// NOTE: Prefix has already been handled so we pass over it
			while (tokenizer.hasMoreTokens() && isValidUnexposedProperty) {
				String curToken = tokenizer.nextToken();
				
				// A scalar must be the last token: in "Acct.Name.X", where Name is scalar,
				// reaching X raises pzFoundScalarRef.
				if(foundScalarProperty) {
					String msg = thread.getPublicAPI()
							.getLocalizedTextForParameterizedString(
									"pxRequestor.pyMessageLabel",
									"\t[Rule-Obj-Report-Definition.pyMessageLabel]pzFoundScalarRef\t"
											+ curToken);
					ValidationUtils.throwInvalidReferenceException(reference, msg,
							null, content);
					break;
				}
				
				String propNameWithoutIndex = curToken;
				String index = "";

				// If the current token is a duplicate reference use
				// "pzDuplicateParantheses" as validation message
				if (ValidationUtils.isDuplicateParentheses(curToken)) {
					String msg = thread.getPublicAPI()
							.getLocalizedTextForParameterizedString(
									"pxRequestor.pyMessageLabel",
									"\t[Rule-Obj-Report-Definition.pyMessageLabel]pzDuplicateParantheses\t"
											+ curToken);
					ValidationUtils.throwInvalidReferenceException(reference, msg,
							null, content);
					break;
				}

				// Fetched on every pass because prefixClass changes each time the walk enters an
				// embedded page.
				ClassInfo classInfo = thread.getPublicAPI().getDictionary()
						.getClassInfo(prefixClass);
				if (classInfo == null) {
					String msg = thread.getPublicAPI()
							.getLocalizedTextForParameterizedString(
									"pxRequestor.pyMessageLabel",
									"\t[Rule-Obj-Report-Definition.pyMessageLabel]pzClassDoesnotExist\t"
											+ prefixClass);
					ValidationUtils.throwInvalidReferenceException(reference, msg,
							null, content);
					break;
				}

				// Go to class info for property details (no subproperties)

				int openBraceIndex = curToken.indexOf("(");
				int closeBraceIndex = curToken.indexOf(")");

				// The index is split off only when both parentheses are present: "Items(2)" gives
				// name "Items" and index "2", while "Items(2" stays whole.
				if (openBraceIndex != -1 && closeBraceIndex != -1) {
					propNameWithoutIndex = curToken.substring(0, openBraceIndex);
					index = curToken.substring(openBraceIndex + 1,
							closeBraceIndex);
				}

				propInfo = classInfo
						.getImmutablePropertyInfo(propNameWithoutIndex);

				if (propInfo == null) {
					// ERROR for missing property.
					String msg = thread.getPublicAPI()
							.getLocalizedTextForParameterizedString(
									"pxRequestor.pyMessageLabel",
									"\t[Rule-Obj-Report-Definition.pyMessageLabel]pzPropertyDoesnotExist\t"
											+ prefixClass + "\t"
											+ propNameWithoutIndex);
					ValidationUtils.throwInvalidReferenceException(reference, msg,
							null, content);
					break;
				}

				// The three index checks use one message text and differ only in the
				// ValidationUtils test applied to the index and property mode.
				if (ValidationUtils.isEmptyIndexForReference(index, propInfo)) {
					// ERROR for invalid index.
					String msg = thread.getPublicAPI()
							.getLocalizedTextForParameterizedString(
									"pxRequestor.pyMessageLabel",
									"\t[Rule-Obj-Report-Definition.pyMessageLabel]pzStreamReferenceMisngIndex\t");
					ValidationUtils.throwInvalidReferenceException(reference, msg,
							null, content);
					break;
				}
				if (ValidationUtils.isInvalidIndexForListReference(index,
						propInfo)) {
					// ERROR for missing index.
					String msg = thread.getPublicAPI()
							.getLocalizedTextForParameterizedString(
									"pxRequestor.pyMessageLabel",
									"\t[Rule-Obj-Report-Definition.pyMessageLabel]pzStreamReferenceMisngIndex\t");
					ValidationUtils.throwInvalidReferenceException(reference, msg,
							null, content);
					break;
				}

				if (ValidationUtils.isInvalidIndexForGroupReference(index,
						propInfo)) {
					// ERROR for missing index.
					String msg = thread.getPublicAPI()
							.getLocalizedTextForParameterizedString(
									"pxRequestor.pyMessageLabel",
									"\t[Rule-Obj-Report-Definition.pyMessageLabel]pzStreamReferenceMisngIndex\t");
					ValidationUtils.throwInvalidReferenceException(reference, msg,
							null, content);
					break;
				}

				if (propInfo.isModePage() || propInfo.isModePageList()
						|| propInfo.isModePageGroup()) {
					// Page, page list and page group properties move the walk into the embedded
					// page's class for the next token.
					prefixClass = propInfo.getEmbeddedPageClass();
				} else {
					// The whole token, index included, is passed for the pyStringType lookup, not
					// propNameWithoutIndex.
					propType = CommonUtils.getPropertyField(prefixClass, curToken, "pyStringType",
							thread);
					
					foundScalarProperty = true;
					refBuilder.propertyType(PropertyType.enumOf(propType));
				}

			} // end while
			
			// propInfo holds the last property looked up; it is null when no property token
			// followed the prefix, and then null is returned.
			if (propInfo != null) {
				if (propInfo.isModePage() || propInfo.isModePageList()
						|| propInfo.isModePageGroup()) {
					// report definitions should always resolve to a scalar field
					// property.
					// If its an embedded page silently return.
					return null;
				}

				// The column type is derived from the scalar's property type and the report's
				// database type.
				ColumnType columnType = getColumnTypeForStreamProperty(
						PropertyType.enumOf(propType), content.getBasicInfo().getDatabaseType());
				refBuilder.columnType(columnType);

				if (isValidUnexposedProperty) {
					return refBuilder.build();
				}
			}
		} // end if class

		return null;
	}

	/**
	 * Returns false only when the property already has a column. External-table, missing-stream
	 * and database errors are reported through ValidationUtils, after which the method still
	 * returns true.
	 */
	private static boolean isValidClassForReference(String className,
			String reference, PRThread thread, ReportContent content) {
		ClassDefinition classDef;
		try {
			// The substring keeps the leading dot: "Acct.Addr.City" is looked up as ".Addr.City",
			// and a relative ".Addr.City" is passed whole.
			String columnName = thread.getDatabase().getColumnForProperty(
					className,
					reference.substring(reference.indexOf(".")));
			if(columnName != null)
			{
				return false;
			}
			classDef = thread.getDatabase().getClassDef(className);
			boolean isMappedToExternalTable = classDef
					.isMappedToExternalTable();
			if (isMappedToExternalTable) {
				// stream properties are not supported on external tables
				String msg = thread
						.getPublicAPI()
						.getLocalizedTextForParameterizedString(
								"pxRequestor.pyMessageLabel",
								"\t[Rule-Obj-Report-Definition.pyMessageLabel]pzUnexpPropinExtTable\t");
				ValidationUtils.throwInvalidReferenceException(reference, msg,
						null, content);
			} else if (!classDef.getTable().hasStream()) {
				String msg = thread
						.getPublicAPI()
						.getLocalizedTextForParameterizedString(
								"pxRequestor.pyMessageLabel",
								"\t[Rule-Obj-Report-Definition.pyMessageLabel]pzNoBlobcolForClass\t"
										+ className);
				ValidationUtils.throwInvalidReferenceException(reference, msg,
						null, content);
			}

		} catch (DatabaseException ex) {
			String msg = thread.getPublicAPI()
					.getLocalizedTextForParameterizedString(
							"pxRequestor.pyMessageLabel",
							"\t[Rule-Obj-Report-Definition.pyMessageLabel]pzColumnInfoNotFound\t"
									+ reference + "\t" + className);
			ValidationUtils.throwInvalidReferenceException(reference, msg, null,
					content);
		}
		return true;
	}

	private static boolean isClassInstancesEncrypted(String className,
			PRThread thread) {
		// Reads the pyEncryptBLOB setting from the class definition; only a case-insensitive
		// "true" counts as encrypted.
		String isEncrypted = thread.getPublicAPI().getDictionary()
				.getClassInfo(className).fromDefinition("pyEncryptBLOB");
		return isEncrypted.equalsIgnoreCase("true");
	}

	private static ColumnType getColumnTypeForStreamProperty(
			PropertyType propertyType, DatabaseType databaseType) {
		// A DATETIME stored in the stream is mapped as TEXT, so it gets the database's text column
		// type rather than a date-time one.
		if (propertyType == PropertyType.DATETIME) {
			return DatabaseUtils.getColumnTypeForPegaType(databaseType,
					PropertyType.TEXT);
		}

		return DatabaseUtils.getColumnTypeForPegaType(databaseType,
				propertyType);
	}
}
