/*
 * Returns the XSL stylesheet text that turns an extract's class tree XML into an XML Schema. It
 * prefers a file named by the setting extract/schema/xsl/path and otherwise uses the stylesheet
 * built into oTransform. getXslt is the only entry point, and it reads the setting and the file
 * afresh on each call, so nothing is cached and a changed file or setting takes effect on the next
 * call. A failed read, or a read that returns null, leaves the built-in text in place, and the
 * cause is logged only at debug level. The built-in stylesheet walks pagedata, pyTree and
 * pyTreeNodes, emits one xs:element per rowdata sorted by pyName, and picks each element's shape
 * from pyUserData/pyType.
 */
package com.lanritec.belvarex.data.internal.access;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.internal.store.AutoCommitTransaction;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.io.File;

/**
 * Supplies the XSL transform that turns an extract class tree into an XML schema.
 */
public class TransformFinder
{
  /**
   * Hands this file's revision keyword string to ModuleVersion.register during class
   * initialization and keeps what it returns; nothing else in this class reads VERSION.
   */
  private static final String VERSION = ModuleVersion.register("$Id: TransformFinder.java 207177 2016-08-05 15:57:06Z DevUser $");
  
  /**
   * The log identifier.
   */
  private static final LogHelper oLog = new LogHelper(AutoCommitTransaction.class);
  
  /**
   * Resolves the stylesheet in three steps: read the path setting, try to load that file, and fall
   * back to oTransform when the path is null or empty, the load returns null, or the load throws.
   * Static fields are initialized in textual order before any call can run, so oTransform already
   * holds the built-in text here. A non-null file text is returned as read, with no check that it
   * is well-formed XSLT, so an empty file yields an empty string rather than the default.
   */
  public static String getXslt() {
    // Passing an empty string as the fallback makes an unset key behave like an empty value. The
    // check below also treats a null result the same way, so both cases go straight to the
    // built-in stylesheet without touching the file system.
    String lPath = PREngineProvider.getExec().getSettings().getSetting("extract/schema/xsl/path", "");
    // Starts from the built-in stylesheet. For a row whose pyType is Class, it emits the top
    // element, named from pyUserData/pyPageClass while the class_name parameter keeps its default
    // and from class_name otherwise. That element contains an optional header and footer and an
    // unbounded item element with a required id attribute. Inside item it adds pxObjClass when
    // addObjClass is yes, pzTenantName when addTenantName is yes, and pzInsKey when
    // is_pzinskey_present is no. It also adds a Classes element when hasChildren is yes and a
    // rule-info comment when rule_name is not undefined.
    String lXslt = oTransform; // default value if no external or if external is bad
    // Both conditions are needed: the null test comes first so that length() is never called on
    // null, and an empty path would otherwise name no usable file.
    if ((lPath != null) && (lPath.length() != 0)) { // path is provided
      // The whole read sits inside the try, so a missing or unreadable file, or any failure while
      // reaching the platform's file utilities, only costs the external stylesheet and never
      // reaches the caller.
      try {
        // java.io.File resolves a relative path against the process working directory, so a
        // relative setting depends on where the process was started.
        File lFile = new File(lPath);
        // The file's whole content replaces the default in lXslt, which is why the null check
        // below has to put oTransform back rather than simply leave the variable alone.
        lXslt = PREngineProvider.getExec().getOSFileUtils().copyToString(lFile, null);
        // Only null counts as a failed read here. Any other text, including a blank one or one
        // that is not a stylesheet, goes to the caller unchanged.
        if (lXslt == null) {
          // Restores the built-in text. Its scalar rows get a type from convert-type. For example,
          // a row with pyName Count and pyType Integer becomes an xs:element with name Count, type
          // xs:integer, minOccurs 0 and nillable true. Text, Password, Identifier and similar
          // types map to xs:string; Decimal, Double and Amount map to xs:decimal; Date maps to
          // xs:date; Date Time and DateTime map to xs:dateTime; TrueFalse and True-False map to
          // xs:boolean. TimeOfDay maps to xs:string, and any unlisted type also falls back to
          // xs:string.
          lXslt = oTransform; // use default
        }
      } catch (Exception lExc) {
        // If there is an error reading external, then we will leave default in place.
        if (oLog.isDebugEnabled()) {
          // The isDebugEnabled guard means the message string is built only when debug logging is
          // on. The exception is passed along so its stack trace reaches the log, while the caller
          // sees only the fallback to the built-in stylesheet.
          oLog.debug("Couldn't obtain external xsl from path: " + lPath, lExc);
        }
      }
    }
    // Returns either the external file text or the built-in stylesheet. In the built-in one, Page
    // rows become optional complex elements that recurse into their child nodes. PageList and
    // PageGroup rows also become unbounded, with a required subscript attribute of type xs:int and
    // xs:string respectively. StringList and StringGroup rows become string-valued elements
    // carrying the same kind of subscript. maybe-add-nillable marks numeric, date, time, boolean
    // and string-list or string-group elements as nillable. A final template matching text() drops
    // stray text nodes, so only the generated schema markup reaches the output.
    return lXslt;
  }
  
  // Default
  private static String oTransform = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
    "\n" +
    "<xsl:stylesheet version=\"1.0\"\n" +
    "xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\"\n" +
    "xmlns:fo=\"http://www.w3.org/1999/XSL/Format\"\n" +
    "xmlns:xs=\"http://www.w3.org/2001/XMLSchema\"\n" +
    "xmlns:xalan=\"http://xml.apache.org/xalan\">\n" +
    "\n" +
    "<xsl:output method=\"xml\" indent=\"yes\" xalan:indent-amount=\"2\" />\n" +
    "\n" +
    "<!-- override class from xml source with Transformer.setParameter(\"class_name\", \"TopLevelClass\") -->\n" +
    "<xsl:param name=\"class_name\" select=\"'taken from Extract'\"/> <!-- default will use class name from XML source -->\n" +
    "<xsl:param name=\"rule_name\" select=\"'undefined'\" /> \n" +
    "<xsl:param name=\"ruleset_name\" /> \n" +
    "<xsl:param name=\"ruleset_version\" /> \n" +
    "<xsl:param name=\"extract_time\" /> \n" +
    "<xsl:param name=\"is_pzinskey_present\" /> \n" +
    "<xsl:param name=\"addObjClass\" /> \n" +
    "<xsl:param name=\"hasChildren\" /> \n" +
    "<xsl:param name=\"addTenantName\" /> \n" +
    "\n" +
    "<xsl:template match=\"/\">\n" +
    "<xsl:apply-templates select=\"pagedata\" />\n" +
    "</xsl:template>\n" +
    "\n" +
    "<xsl:template match=\"pagedata\">\n" +
    "<xsl:apply-templates select=\"pyTree\" />\n" +
    "</xsl:template>\n" +
    "\n" +
    "<xsl:template match=\"pyTree\">\n" +
    "<xs:schema>\n" +
    "<xsl:apply-templates select=\"pyTreeNodes\" />\n" +
    "</xs:schema>\n" +
    "</xsl:template>\n" +
    "\n" +
    "<xsl:template match=\"pyTreeNodes\">\n" +
    "<xsl:apply-templates select=\"rowdata\">\n" +
    "<xsl:sort select=\"pyName\"/>\n" +
    "</xsl:apply-templates>\n" +
    "</xsl:template>\n" +
    "\n" +
    "<xsl:template match=\"rowdata\">\n" +
    "<!--\t<user-type><xsl:value-of select=\"pyUserData/pyType\"/></user-type> debugging -->\n" +
    "<xsl:choose>\n" +
    "<xsl:when test=\"pyUserData/pyType='Class'\"><!-- " +
    " top level element is class's pyPageClass -->\n" +
    "<xsl:comment><xsl:text>Class </xsl:text><xsl:value-of select=\"$class_name\"/><xsl:text> </xsl:text></xsl:comment>\n" +
    "<xsl:if test=\"$hasChildren='yes'\">\n" +
    "<xs:element name=\"Classes\">\n" +
    "</xs:element>\n" +
    "</xsl:if>\n" +
    "<xsl:if test=\"$rule_name!='undefined'\">\n" +
    "<xsl:comment>\n" +
    "<xsl:text>Rule name: </xsl:text><xsl:value-of select=\"$rule_name\"/>\n" +
    "<xsl:text>, Ruleset name: </xsl:text><xsl:value-of select=\"$ruleset_name\"/>\n" +
    "<xsl:text>, Ruleset version: </xsl:text><xsl:value-of select=\"$ruleset_version\"/>\n" +
    "<xsl:text>, Extract start time: </xsl:text><xsl:value-of select=\"$extract_time\"/>\n" +
    "</xsl:comment>\n" +
    "</xsl:if>\n" +
    "<xsl:element name=\"xs:element\">\n" +
    "<xsl:attribute name=\"name\">\n" +
    "<xsl:choose>\n" +
    "<xsl:when test=\"$class_name='taken from Extract'\"><!-- default case -->\n" +
    "<xsl:value-of select=\"pyUserData/pyPageClass\" /> <!-- name from XML source -->\n" +
    "</xsl:when>\n" +
    "<xsl:otherwise>\n" +
    "<xsl:value-of select=\"$class_name\"/> <!-- name passed in from Java, Transformer.setParameter -->\n" +
    "</xsl:otherwise>\n" +
    "</xsl:choose>\n" +
    "</xsl:attribute>\n" +
    "<xs:complexType>\n" +
    "<xs:sequence>\n" +
    "<xs:element name=\"header\" minOccurs=\"0\">\n" +
    "<xs:complexType>\n" +
    "<xs:attribute name=\"rulename\" type=\"xs:string\" use=\"required\"/>\n" +
    "<xs:attribute name=\"rulesetname\" type=\"xs:string\" use=\"required\"/>\n" +
    "<xs:attribute name=\"rulesetversion\" type=\"xs:string\" use=\"required\"/>\n" +
    "<xs:attribute name=\"extractstarttime\" type=\"xs:string\" use=\"required\"/>\n" +
    "</xs:complexType>\n" +
    "</xs:element>\n" +
    "<xs:element name=\"item\" minOccurs=\"0\" maxOccurs=\"unbounded\">\n" +
    "<xs:complexType>\n" +
    "<xs:sequence>\n" +
    "<xsl:if test=\"$addObjClass='yes'\">\n" +
    "<xs:element name=\"pxObjClass\" type=\"xs:string\" minOccurs=\"0\" /><!-- sort? -->\n" +
    "</xsl:if>\n" +
    "<xsl:apply-templates\n" +
    "select=\"pyTreeNodes\" />\n" +
    "<xsl:if test=\"$addTenantName='yes'\">\n" +
    "<xs:element  minOccurs=\"0\" type=\"xs:string\" name=\"pzTenantName\" /><!-- sort? -->\n" +
    "</xsl:if>\n" +
    "<xsl:if test=\"$is_pzinskey_present='no'\">\n" +
    "<xs:element name=\"pzInsKey\" type=\"xs:string\" minOccurs=\"0\" /><!-- sort? -->\n" +
    "</xsl:if>\n" +
    "</xs:sequence>\n" +
    "<xs:attribute name=\"id\"\ttype=\"xs:string\" use=\"required\" />\n" +
    "</xs:complexType>\n" +
    "</xs:element>\n" +
    "<xs:element name=\"footer\" minOccurs=\"0\">\n" +
    "<xs:complexType>\n" +
    "<xs:attribute name=\"rowsextracted\" type=\"xs:integer\" use=\"required\"/>\n" +
    "<xs:attribute name=\"rowswitherrors\" type=\"xs:integer\" use=\"required\"/>\n" +
    "</xs:complexType>\n" +
    "</xs:element>\n" +
    "</xs:sequence>\n" +
    "</xs:complexType>\n" +
    "</xsl:element>\n" +
    "</xsl:when>\n" +
    "\n" +
    "<xsl:when test=\"pyUserData/pyType='Page'\">\n" +
    "<xsl:comment>Page page class: <xsl:value-of select=\"pyUserData/pyPageClass\" />\n" +
    "</xsl:comment>\n" +
    "<xsl:element name=\"xs:element\">\n" +
    "<xsl:attribute name=\"name\">\n" +
    "<xsl:value-of select=\"pyName\" />\n" +
    "</xsl:attribute>\n" +
    "<xsl:attribute name=\"minOccurs\">0</xsl:attribute>\n" +
    "<xs:complexType>\n" +
    "<xs:sequence>\n" +
    "<xsl:apply-templates select=\"pyTreeNodes\" />\n" +
    "</xs:sequence>\n" +
    "</xs:complexType>\n" +
    "</xsl:element>\n" +
    "</xsl:when>\n" +
    "\n" +
    "<xsl:when test=\"pyUserData/pyType='PageList'\">\n" +
    "<xsl:comment>Page List page class: <xsl:value-of select=\"pyUserData/pyPageClass\" />\n" +
    "</xsl:comment>\n" +
    "<xsl:element name=\"xs:element\"><!-- xsl element to make xs element w/attr select -->\n" +
    "<xsl:attribute name=\"name\">\n" +
    "<xsl:value-of select=\"pyName\" />\n" +
    "</xsl:attribute>\n" +
    "<xsl:attribute name=\"minOccurs\">0</xsl:attribute>\n" +
    "<xsl:attribute name=\"maxOccurs\">unbounded</xsl:attribute>\n" +
    "<xs:complexType>\n" +
    "<xs:sequence>\n" +
    "<xsl:apply-templates select=\"pyTreeNodes\" />\n" +
    "</xs:sequence>\n" +
    "<xs:attribute name=\"subscript\" type=\"xs:int\" use=\"required\"/>\n" +
    "</xs:complexType>\n" +
    "</xsl:element>\n" +
    "</xsl:when>\n" +
    "\n" +
    "<xsl:when test=\"pyUserData/pyType='PageGroup'\">\n" +
    "<xsl:comment>Page Group page class:\t<xsl:value-of select=\"pyUserData/pyPageClass\" />\n" +
    "</xsl:comment>\n" +
    "<xsl:element name=\"xs:element\">\n" +
    "<xsl:attribute name=\"name\">\n" +
    "<xsl:value-of select=\"pyName\" />\n" +
    "</xsl:attribute>\n" +
    "<xsl:attribute name=\"minOccurs\">0</xsl:attribute>\n" +
    "<xsl:attribute name=\"maxOccurs\">unbounded</xsl:attribute>\n" +
    "<xs:complexType>\n" +
    "<xs:sequence>\n" +
    "<xsl:apply-templates select=\"pyTreeNodes\" />\n" +
    "</xs:sequence>\n" +
    "<xs:attribute name=\"subscript\" type=\"xs:string\" use=\"required\"/>\n" +
    "</xs:complexType>\n" +
    "</xsl:element>\n" +
    "</xsl:when>\n" +
    "\n" +
    "<xsl:when test=\"pyUserData/pyType='StringGroup'\">\n" +
    "<xsl:comment>String Group</xsl:comment><!-- default makes key the tag -->\n" +
    "<xsl:element name=\"xs:element\">\n" +
    "<xsl:attribute name=\"name\">\n" +
    "<xsl:value-of select=\"pyName\" />\n" +
    "</xsl:attribute>\n" +
    "<xsl:attribute name=\"minOccurs\">0</xsl:attribute>\n" +
    "<xsl:attribute name=\"maxOccurs\">unbounded</xsl:attribute>\n" +
    "<xsl:call-template name=\"maybe-add-nillable\">\n" +
    "<xsl:with-param name=\"type\"\n" +
    "select=\"pyUserData/pyType\" />\n" +
    "</xsl:call-template>\n" +
    "<xs:complexType>\n" +
    "<xs:simpleContent>\n" +
    "<xs:extension base=\"xs:string\">\n" +
    "<xs:attribute name=\"subscript\" type=\"xs:string\" use=\"required\"/>\n" +
    "</xs:extension>\n" +
    "</xs:simpleContent>\n" +
    "</xs:complexType>\n" +
    "</xsl:element>\n" +
    "</xsl:when>\n" +
    "\n" +
    "<xsl:when test=\"pyUserData/pyType='StringList'\">\n" +
    "<xsl:comment>String List</xsl:comment><!-- no container, tag is string list name -->\n" +
    "<xsl:element name=\"xs:element\">\n" +
    "<xsl:attribute name=\"name\">\n" +
    "<xsl:value-of select=\"pyName\" />\n" +
    "</xsl:attribute>\n" +
    "<xsl:attribute name=\"minOccurs\">0</xsl:attribute>\n" +
    "<xsl:attribute name=\"maxOccurs\">unbounded</xsl:attribute>\n" +
    "<xsl:call-template name=\"maybe-add-nillable\">\n" +
    "<xsl:with-param name=\"type\"\n" +
    "select=\"pyUserData/pyType\" />\n" +
    "</xsl:call-template>\n" +
    "<xs:complexType>\n" +
    "<xs:simpleContent>\n" +
    "<xs:extension base=\"xs:string\">\n" +
    "<xs:attribute name=\"subscript\" type=\"xs:int\" use=\"required\"/>\n" +
    "</xs:extension>\n" +
    "</xs:simpleContent>\n" +
    "</xs:complexType>\n" +
    "</xsl:element>\n" +
    "</xsl:when>\n" +
    "\n" +
    "<xsl:otherwise>\n" +
    "<!-- otherwise type=\"a simple type\"/ -->\n" +
    "<xsl:element name=\"xs:element\">\n" +
    "<xsl:attribute name=\"name\"><xsl:value-of\n" +
    "select=\"pyName\" />\n" +
    "</xsl:attribute>\n" +
    "<xsl:attribute name=\"type\">\n" +
    "<xsl:call-template name=\"convert-type\">\n" +
    "<xsl:with-param name=\"type\"\n" +
    "select=\"pyUserData/pyType\" />\n" +
    "</xsl:call-template>\n" +
    "</xsl:attribute>\n" +
    "<xsl:attribute name=\"minOccurs\">0</xsl:attribute>\n" +
    "<xsl:call-template name=\"maybe-add-nillable\">\n" +
    "<xsl:with-param name=\"type\"\n" +
    "select=\"pyUserData/pyType\" />\n" +
    "</xsl:call-template>\n" +
    "</xsl:element>\n" +
    "</xsl:otherwise>\n" +
    "</xsl:choose>\n" +
    "</xsl:template>\n" +
    "\n" +
    "<!-- convert-type converts pega type names to xsd primitive types\n" +
    "same mapping as in getXDS()\n" +
    "{Decimal, Double, Amount} -> decimal\n" +
    "{Text, Free Form, TextEncrypted, Id String, Password, Identifier} -> string\n" +
    "{Integer} -> integer\n" +
    "{Date Time} -> dateTime\n" +
    "{TimeOfDay} -> time\n" +
    "{True-False} -> boolean\n" +
    "{*} -> string?\n" +
    "-->\n" +
    "<xsl:template name=\"convert-type\">\n" +
    "<xsl:param name=\"type\" />\n" +
    "<xsl:choose>\n" +
    "<xsl:when\n" +
    "test=\"$type='Text' or $type='Free Form' or\n" +
    "$type='TextEncrypted' or $type='Id String' or\n" +
    "$type='Password' or $type='Identifier'\">\n" +
    "<xsl:text>xs:string</xsl:text>\n" +
    "</xsl:when>\n" +
    "<xsl:when\n" +
    "test=\"$type='Decimal' or $type='Double' or\n" +
    "$type='Amount'\">\n" +
    "<xsl:text>xs:decimal</xsl:text>\n" +
    "</xsl:when>\n" +
    "<xsl:when test=\"$type='Integer'\"><!-- TYPE_NUMBER also has type name Integer -->\n" +
    "<xsl:text>xs:integer</xsl:text><!-- arbitrary length, no decimal, leading +/- ok -->\n" +
    "</xsl:when>\n" +
    "<xsl:when test=\"$type='Date'\"><!-- Date -> string TODO is this correct? -->\n" +
    "<xsl:text>xs:date</xsl:text>\n" +
    "</xsl:when>\n" +
    "<xsl:when test=\"$type='Date Time'\"><!-- Date Time -> dateTime -->\n" +
    "<xsl:text>xs:dateTime</xsl:text>\n" +
    "</xsl:when>\n" +
    "<xsl:when test=\"$type='DateTime'\"><!-- DateTime no space in the xml! -> dateTime -->\n" +
    "<xsl:text>xs:dateTime</xsl:text>\n" +
    "</xsl:when>\n" +
    "<xsl:when test=\"$type='TimeOfDay'\"><!-- TimeOfDay -> time -->\n" +
    "<xsl:text>xs:string</xsl:text>\n" +
    "</xsl:when>\n" +
    "<xsl:when test=\"$type='TrueFalse'\"><!-- TrueFalse -> boolean TODO no hyphen between TrueFalse -->\n" +
    "<xsl:text>xs:boolean</xsl:text>\n" +
    "</xsl:when>\n" +
    "<xsl:when test=\"$type='True-False'\"><!-- True-False -> boolean TODO remove? -->\n" +
    "<xsl:text>xs:boolean</xsl:text>\n" +
    "</xsl:when>\n" +
  "<xsl:otherwise>\n" +
    "<xsl:text>xs:string</xsl:text><!-- default is string -->\n" +
    "</xsl:otherwise>\n" +
    "</xsl:choose>\n" +
    "</xsl:template>\n" +
    "\n" +
    "<!-- adds a nillable attribute to the element for certain types corresponding to PropertyInfo.TYPE_\n" +
    "AMOUNT, DATE, DATETIME, DECIMAL, DOUBLE, NUMBER (== INTEGER), TIME_OF_DAY, TRUEFALSE\n" +
    "see BIXXMLStream, which outputs a corresponding xsi:nil=\"true\" if the property is empty\n" +
    "-->\n" +
    "<xsl:template name=\"maybe-add-nillable\">\n" +
    "<xsl:param name=\"type\" />\n" +
    "<xsl:choose>\n" +
    "<xsl:when\n" +
    "test=\"$type='Decimal' or $type='Double' or\n" +
    "$type='Amount'\">\n" +
    "<xsl:attribute name=\"nillable\">true</xsl:attribute>\n" +
    "</xsl:when>\n" +
    "<xsl:when test=\"$type='Integer'\"><!-- TYPE_NUMBER also has type name Integer -->\n" +
    "<xsl:attribute name=\"nillable\">true</xsl:attribute>\n" +
    "</xsl:when>\n" +
    "<xsl:when test=\"$type='Date'\"><!-- Date -> string TODO is this correct? -->\n" +
    "<xsl:attribute name=\"nillable\">true</xsl:attribute>\n" +
    "</xsl:when>\n" +
    "<xsl:when test=\"$type='Date Time'\"><!-- Date Time -> dateTime -->\n" +
    "<xsl:attribute name=\"nillable\">true</xsl:attribute>\n" +
    "</xsl:when>\n" +
    "<xsl:when test=\"$type='DateTime'\"><!-- DateTime no space in the xml! -> dateTime -->\n" +
    "<xsl:attribute name=\"nillable\">true</xsl:attribute>\n" +
    "</xsl:when>\n" +
    "<xsl:when test=\"$type='TimeOfDay'\"><!-- TimeOfDay -> time -->\n" +
    "<xsl:attribute name=\"nillable\">true</xsl:attribute>\n" +
    "</xsl:when>\n" +
    "<xsl:when test=\"$type='TrueFalse'\"><!-- TrueFalse -> boolean TODO no hyphen between TrueFalse -->\n" +
    "<xsl:attribute name=\"nillable\">true</xsl:attribute>\n" +
    "</xsl:when>\n" +
    "<xsl:when test=\"$type='True-False'\"><!-- True-False -> boolean TODO remove? -->\n" +
    "<xsl:attribute name=\"nillable\">true</xsl:attribute>\n" +
    "</xsl:when>\n" +
    "<xsl:when test=\"$type='StringList'\"><!-- StringList -> StringList -->\n" +
    "<xsl:attribute name=\"nillable\">true</xsl:attribute>\n" +
    "</xsl:when>\n" +
    "<xsl:when test=\"$type='StringGroup'\"><!-- StringGroup -> StringGroup -->\n" +
    "<xsl:attribute name=\"nillable\">true</xsl:attribute>\n" +
    "</xsl:when>\n" +
    "<xsl:otherwise/>\n" +
    "</xsl:choose>\n" +
    "</xsl:template>\n" +
  "\n" +
  "<xsl:template match=\"text()\" />\n" +
    "\n" +
    "</xsl:stylesheet>\n";
}
