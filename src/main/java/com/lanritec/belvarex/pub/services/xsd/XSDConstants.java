package com.lanritec.belvarex.pub.services.xsd;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.HashSet;
import java.util.Set;

/**
 * Constants for XSD related namespace URIs, component kinds, attribute names
 * and values, and built-in type names.
 */
public final class XSDConstants
{
/**
 * VERSION is evaluated during this class's static initialization, before the static block that
 * fills FACET_NAMES.
 */
final public static String       VERSION = ModuleVersion.register("$Id: XSDConstants.java 0 2019-10-10 14:59:56Z - $");
final public static String       COPYRIGHT = "Copyright (c) 2008  Pegasystems Inc.";

/** The XML namespace URI.
 */
final public static String       URI_XML_1998 =
      "http://www.w3.org/XML/1998/namespace";

/** The 1999 XSD namespace URI.
 */
final public static String       URI_XSD_1999 =
      "http://www.w3.org/1999/XMLSchema";

/** The 2000 XSD namespace URI.
 */
final public static String       URI_XSD_2000 =
      "http://www.w3.org/2000/XMLSchema";

/** The 2001 XSD namespace URI.
 */
final public static String       URI_XSD_2001 =
      "http://www.w3.org/2001/XMLSchema";

/** The XSD instance namespace URI.
 */
final public static String       URI_XSI_2001 =
      "http://www.w3.org/2001/XMLSchema-instance";

/** The SOAP 1.1 Encoding namespace URI.
 */
final public static String       URI_SOAP_ENC =
      "http://schemas.xmlsoap.org/soap/encoding/";

/** The WSDL namespace URI.
 */
final public static String       URI_WSDL =
      "http://schemas.xmlsoap.org/wsdl/";

/** Model group type of a group reference.
 */
final public static String       MODEL_GROUP_TYPE_GROUP =
      "group";
/** Model group type of an all model group.
 */
final public static String       MODEL_GROUP_TYPE_ALL =
      "all";
/** Model group type of a choice model group.
 */
final public static String       MODEL_GROUP_TYPE_CHOICE =
      "choice";
/** Model group type of a sequence model group.
 */
final public static String       MODEL_GROUP_TYPE_SEQUENCE =
      "sequence";

/** Complex type content of an empty type.
 */
final public static String       COMPLEX_TYPE_CONTENT_EMPTY =
      "empty";
/** Complex type content of a simple type.
 */
final public static String       COMPLEX_TYPE_CONTENT_SIMPLE =
      "simple";
/** Complex type content of element-only type.
 */
final public static String       COMPLEX_TYPE_CONTENT_ELEMENT =
      "element";
/** Complex type content of a mixed content type.
 */
final public static String       COMPLEX_TYPE_CONTENT_MIXED =
      "mixed";

/** Derivation type indicating that there is no derivation.
 */
final public static String       DERIVATION_TYPE_NONE =
      "none";
/** Derivation type of a type derived by extension from another type.
 */
final public static String       DERIVATION_TYPE_EXTENSION =
      "extension";
/** Derivation type of a type derived by restriction from another type.
 */
final public static String       DERIVATION_TYPE_RESTRICTION =
      "restriction";
/** Derivation type of a type derived as a list type with another type.
 */
final public static String       DERIVATION_TYPE_LIST =
      "list";
/** Derivation type of a type derived as a union type based upon other types.
 */
final public static String       DERIVATION_TYPE_UNION =
      "union";

/** A restriction using an enumeration facet value.
 */
final public static String       RESTRICTION_FACET_ENUMERATION =
      "enumeration";
/** A restriction using a whiteSpace facet value.
 */
final public static String       RESTRICTION_FACET_WHITESPACE =
      "whiteSpace";
/** A restriction using a length facet value.
 */
final public static String       RESTRICTION_FACET_LENGTH =
      "length";
/** A restriction using a minimum length facet value.
 */
final public static String       RESTRICTION_FACET_MINLENGTH =
      "minLength";
/** A restriction using a maximum length facet value.
 */
final public static String       RESTRICTION_FACET_MAXLENGTH =
      "maxLength";
/** A restriction using a pattern (regex) facet value.
 */
final public static String       RESTRICTION_FACET_PATTERN =
      "pattern";
/** A restriction using a minimum-inclusive (range) facet value.
 */
final public static String       RESTRICTION_FACET_MININCLUSIVE =
      "minInclusive";
/** A restriction using a maximum-inclusive (range) facet value.
 */
final public static String       RESTRICTION_FACET_MAXINCLUSIVE =
      "maxInclusive";
/** A restriction using a minimum-exclusive (range) facet value.
 */
final public static String       RESTRICTION_FACET_MINEXCLUSIVE =
      "minExclusive";
/** A restriction using a maximum-exclusive (range) facet value.
 */
final public static String       RESTRICTION_FACET_MAXEXCLUSIVE =
      "maxExclusive";
/** A restriction using a total digits facet value.
 */
final public static String       RESTRICTION_FACET_TOTALDIGITS =
      "totalDigits";
/** A restriction using a fraction digits facet value.
 */
final public static String       RESTRICTION_FACET_FRACTIONDIGITS =
      "fractionDigits";

/**
 * Empty when created; filled once by the static block at the end of the class. Private, so
 * isFacetName is the only way to read it.
 */
final static private Set<String>       FACET_NAMES = new HashSet<> ();

/**
 * Returns true if the given name is one of the restriction facet names.
 */
public static boolean
isFacetName (String aFacetName)
{
    // A null name yields false rather than a lookup on the set. The match is case-sensitive, so
    // "MaxLength" is not a facet but "maxLength" is.
    return aFacetName != null && FACET_NAMES.contains (aFacetName);
}

/** The XSD identity constraint tag value for a "unique" type.
 */
public final static String      IDENTITY_CONSTRAINT_UNIQUE =
      "unique";
/** The XSD identity constraint tag value for a "key" type.
 */
public final static String      IDENTITY_CONSTRAINT_KEY =
      "key";
/** The XSD identity constraint tag value for a "keyref" type.
 */
public final static String      IDENTITY_CONSTRAINT_KEYREF =
      "keyref";

/** The "form" attribute value of a local element or attribute to indicate
 * that the component does not have a qualified namespace URI.
 */
public final static String      FORM_VALUE_UNQUALIFIED =
      "unqualified";
/** The "form" attribute value of a local element or attribute to indicate
 * that the component has a qualified namespace URI.
 */
public final static String      FORM_VALUE_QUALIFIED =
      "qualified";
/** The Attribute name for the values returned by getFormValue().
 */
public final static String      FORM_ATTR_QUALIFIED =
      "form";

/** The block-attribute value indicating that all derivation of a schema
 * item is prohibited.
 */
public final static String      BLOCK_VALUE_ALL =
      "#all";
/** The block-attribute value indicating that the derivation of a schema
 * item by extension is prohibited.
 */
public final static String      BLOCK_VALUE_EXTENSION =
      "extension";
/** The block-attribute value indicating that the derivation of a schema
 * item by restriction is prohibited.
 */
public final static String      BLOCK_VALUE_RESTRICTION =
      "restriction";
/** The block-attribute value indicating that the derivation of a schema
 * item by substitution is prohibited.
 */
public final static String      BLOCK_VALUE_SUBSTITUTION =
      "substitution";

/** The final-attribute value indicating that all derivation of a schema
 * item is prohibited.
 */
public final static String      FINAL_VALUE_ALL =
      "#all";
/** The final-attribute value indicating that the derivation of a schema
 * item by extension is prohibited.
 */
public final static String      FINAL_VALUE_EXTENSION =
      "extension";
/** The final-attribute value indicating that the derivation of a schema
 * item by restriction is prohibited.
 */
public final static String      FINAL_VALUE_RESTRICTION =
      "restriction";
/** The final-attribute value indicating that the derivation of a schema
 * item as a list type is prohibited.
 */
public final static String      FINAL_VALUE_LIST =
      "list";
/** The final-attribute value indicating that the derivation of a schema
 * item as a union type is prohibited.
 */
public final static String      FINAL_VALUE_UNION =
      "union";

/** Attribute "use" value of optional, for attributes.
 */
public final static String      USE_VALUE_OPTIONAL =
      "optional";
/** Attribute "use" value of required, for attributes.
 */
public final static String      USE_VALUE_REQUIRED =
      "required";
/** Name of the "use" attribute of an "attribute" element.
 */
public final static String      USE_ATTR_REQUIRED =
      "use";
/** Attribute "use" value "prohibited".
 */
public final static String      USE_VALUE_PROHIBITED =
      "prohibited";

/** Namespace attribute value for any namespace URI.
 */
public final static String      NAMESPACE_VALUE_ANY =
      "##any";
/** Namespace attribute value for all but the target namespace URI.
 */
public final static String      NAMESPACE_VALUE_OTHER =
      "##other";
/** Namespace attribute value to indicate the target name space.
 */
public final static String      NAMESPACE_VALUE_TARGET_NAMESPACE =
      "##targetNamespace";
/** Namespace attribute value to indicate no namespace (unqualified).
 */
public final static String      NAMESPACE_VALUE_LOCAL =
      "##local";

/** Process Contents attribute value of "strict".
 */
public final static String      PROCESS_CONTENTS_VALUE_STRICT =
      "strict";
/** Process Contents attribute value of "lax".
 */
public final static String      PROCESS_CONTENTS_VALUE_LAX =
      "lax";
/** Process Contents attribute value of "skip".
 */
public final static String      PROCESS_CONTENTS_VALUE_SKIP =
      "skip";

/** Name of the "minOccurs" attribute.
 */
public final static String      ATTR_MIN_OCCURS =
      "minOccurs";
/** Name of the "maxOccurs" attribute.
 */
public final static String      ATTR_MAX_OCCURS =
      "maxOccurs";
/** Name of the "nillable" attribute.
 */
public final static String      ATTR_NILLABLE =
      "nillable";
/** Value of the "maxOccurs" attribute of "unbounded".
 */
public final static String      MAX_OCCURS_VALUE_UNBOUNDED =
      "unbounded";
/** int value of MAX_OCCURS_VALUE_UNBOUNDED equivalent.
 */
public final static int      MAX_OCCURS_INT_VALUE_UNBOUNDED =
      2147483647;

/** "true" boolean value as a string.
 */
public final static String   BOOLEAN_VALUE_TRUE =
      "true";
/** "false" boolean value as a string.
 */
public final static String   BOOLEAN_VALUE_FALSE =
      "false";
/** "1" boolean value as a string.
 */
public final static String   BOOLEAN_VALUE_1 =
      "1";
/** "0" boolean value as a string.
 */
public final static String   BOOLEAN_VALUE_0 =
      "0";

/** Name of built-in type anyType
 */
public final static String       XSD_TYPE_ANYTYPE =
      "anyType";
/** Name of built-in type anySimpleType
 */
public final static String       XSD_TYPE_ANYSIMPLETYPE =
      "anySimpleType";
/** Name of built-in type string
 */
public final static String       XSD_TYPE_STRING =
      "string";
/** Name of built-in type normalizedString
 */
public final static String       XSD_TYPE_NORMALIZEDSTRING =
      "normalizedString";
/** Name of built-in type token
 */
public final static String       XSD_TYPE_TOKEN =
      "token";
/** Name of built-in type language
 */
public final static String       XSD_TYPE_LANGUAGE =
      "language";
/** Name of built-in type Name
 */
public final static String       XSD_TYPE_NAME =
      "Name";
/** Name of built-in type NCName
 */
public final static String       XSD_TYPE_NCNAME =
      "NCName";
/** Name of built-in type NMTOKEN
 */
public final static String       XSD_TYPE_NMTOKEN =
      "NMTOKEN";
/** Name of built-in type NMTOKENS
 */
public final static String       XSD_TYPE_NMTOKENS =
      "NMTOKENS";
/** Name of built-in type ID
 */
public final static String       XSD_TYPE_ID =
      "ID";
/** Name of built-in type IDREF
 */
public final static String       XSD_TYPE_IDREF =
      "IDREF";
/** Name of built-in type IDREFS
 */
public final static String       XSD_TYPE_IDREFS =
      "IDREFS";
/** Name of built-in type ENTITY
 */
public final static String       XSD_TYPE_ENTITY =
      "ENTITY";
/** Name of built-in type ENTITIES
 */
public final static String       XSD_TYPE_ENTITIES =
      "ENTITIES";
/** Name of built-in type NOTATION
 */
public final static String       XSD_TYPE_NOTATION =
      "NOTATION";
/** Name of built-in type QName
 */
public final static String       XSD_TYPE_QNAME =
      "QName";
/** Name of built-in type anyURI
 */
public final static String       XSD_TYPE_ANYURI =
      "anyURI";
/** Name of built-in type duration
 */
public final static String       XSD_TYPE_DURATION =
      "duration";
/** Name of built-in type gYear
 */
public final static String       XSD_TYPE_GYEAR =
      "gYear";
/** Name of built-in type gYearMonth
 */
public final static String       XSD_TYPE_GYEARMONTH =
      "gYearMonth";
/** Name of built-in type gMonth
 */
public final static String       XSD_TYPE_GMONTH =
      "gMonth";
/** Name of built-in type gMonthDay
 */
public final static String       XSD_TYPE_GMONTHDAY =
      "gMonthDay";
/** Name of built-in type gDay
 */
public final static String       XSD_TYPE_GDAY =
      "gDay";
/** Name of built-in type byte
 */
public final static String       XSD_TYPE_BYTE =
      "byte";
/** Name of built-in type int
 */
public final static String       XSD_TYPE_INT =
      "int";
/** Name of built-in type short
 */
public final static String       XSD_TYPE_SHORT =
      "short";
/** Name of built-in type long
 */
public final static String       XSD_TYPE_LONG =
      "long";
/** Name of built-in type unsignedByte
 */
public final static String       XSD_TYPE_UNSIGNEDBYTE =
      "unsignedByte";
/** Name of built-in type unsignedInt
 */
public final static String       XSD_TYPE_UNSIGNEDINT =
      "unsignedInt";
/** Name of built-in type unsignedShort
 */
public final static String       XSD_TYPE_UNSIGNEDSHORT =
      "unsignedShort";
/** Name of built-in type unsignedLong
 */
public final static String       XSD_TYPE_UNSIGNEDLONG =
      "unsignedLong";
/** Name of built-in type integer
 */
public final static String       XSD_TYPE_INTEGER =
      "integer";
/** Name of built-in type negativeInteger
 */
public final static String       XSD_TYPE_NEGATIVEINTEGER =
      "negativeInteger";
/** Name of built-in type positiveInteger
 */
public final static String       XSD_TYPE_POSITIVEINTEGER =
      "positiveInteger";
/** Name of built-in type nonNegativeInteger
 */
public final static String       XSD_TYPE_NONNEGATIVEINTEGER =
      "nonNegativeInteger";
/** Name of built-in type nonPositiveInteger
 */
public final static String       XSD_TYPE_NONPOSITIVEINTEGER =
      "nonPositiveInteger";
/** Name of built-in type decimal
 */
public final static String       XSD_TYPE_DECIMAL =
      "decimal";
/** Name of built-in type float
 */
public final static String       XSD_TYPE_FLOAT =
      "float";
/** Name of built-in type double
 */
public final static String       XSD_TYPE_DOUBLE =
      "double";
/** Name of built-in type boolean
 */
public final static String       XSD_TYPE_BOOLEAN =
      "boolean";
/** Name of built-in type date
 */
public final static String       XSD_TYPE_DATE =
      "date";
/** Name of built-in type dateTime
 */
public final static String       XSD_TYPE_DATETIME =
      "dateTime";
/** Name of built-in type time
 */
public final static String       XSD_TYPE_TIME =
      "time";
/** Name of built-in type base64Binary
 */
public final static String       XSD_TYPE_BASE64BINARY =
      "base64Binary";
/** Name of built-in type hexBinary
 */
public final static String       XSD_TYPE_HEXBINARY =
      "hexBinary";
/** Name of type Type
 */
public final static String       XSD_TYPE_TYPE =
      "Type";
/** Name of type base
 */
public final static String       XSD_TYPE_BASE =
      "base";
/** Name of "type" attribute with element.
 */
public final static String   XSD_ATTR_TYPE =
      "type";

/**
 * Static initializers run in textual order, so FACET_NAMES already exists here. All the facet
 * constants are compile-time literals, so they are available too.
 */
static
{
    // All twelve RESTRICTION_FACET_ names are added; a new facet constant must be added here as
    // well, or isFacetName will reject it.
    FACET_NAMES.add (RESTRICTION_FACET_ENUMERATION);
    FACET_NAMES.add (RESTRICTION_FACET_PATTERN);
    FACET_NAMES.add (RESTRICTION_FACET_WHITESPACE);
    FACET_NAMES.add (RESTRICTION_FACET_LENGTH);
    FACET_NAMES.add (RESTRICTION_FACET_MINLENGTH);
    FACET_NAMES.add (RESTRICTION_FACET_MAXLENGTH);
    FACET_NAMES.add (RESTRICTION_FACET_MININCLUSIVE);
    FACET_NAMES.add (RESTRICTION_FACET_MAXINCLUSIVE);
    FACET_NAMES.add (RESTRICTION_FACET_MINEXCLUSIVE);
    FACET_NAMES.add (RESTRICTION_FACET_MAXEXCLUSIVE);
    FACET_NAMES.add (RESTRICTION_FACET_TOTALDIGITS);
    FACET_NAMES.add (RESTRICTION_FACET_FRACTIONDIGITS);
}

}
