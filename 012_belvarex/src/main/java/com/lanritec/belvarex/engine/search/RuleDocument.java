package com.lanritec.belvarex.engine.search;

import com.lanritec.apache.lucene.document.Document;
import com.lanritec.apache.lucene.document.Field;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBufferFactory;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.util.PRDateTimeUtils;

import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Generates Lucene Documents for the rule or work page handed. Documents
 * contain all string searchable data from all embedded pages and lists in
 * <code>ClipboardPage</code>.
 */
public class RuleDocument {
    //***** Public
    public static final String COPYRIGHT = "Copyright (c) 2003  Example Corp.";

    public static final String VERSION =
      ModuleVersion.register(
        "$Id: RuleDocument.java,v 1.10 2006/04/26 21:10:42 devuser Exp $");

    private static final LogHelper oLog =
      new LogHelper(RuleDocument.class);
  /**
   * Catch-all unstored field that holds the text of every indexed property.
   */
  protected static final String DEFAULT_FIELD = "contents";
  //Names of the keyword fields added to each document
  protected static final String INSKEY_FIELD = "inskey";
  protected static final String INSNAME_FIELD = "insname";
  protected static final String INSCLASS_FIELD = "insobjclass";
  protected static final String INSAPPLIES_TO_FIELD = "insappliesto";
  protected static final String INSUPDATED_BY_FIELD = "insupdatedby";
  protected static final String INSUPDATED_ON_FIELD = "insupdatedOn";
  protected static final String RULESET_FIELD = "insruleset";
  protected static final String RULESET_VERSION_FIELD = "insrulesetver";
  protected static final String RULE_AVAILABLE_FIELD = "insruleavailable";
  protected static final String WORK_ID_FIELD = "workid";
  protected static final String WORK_LABEL_FIELD = "worklabel";
  protected static final String WORK_STATUS_FIELD = "workstatus";
  protected static final String WORK_ORIGINATOR_FIELD = "workcreator";
  protected static final String WORK_CREATED_ON_FIELD = "workcreatedon";
  /**
   * ASCII unit separator, a control character that should not occur in normal property text.
   */
  protected static final char PROPERTY_DELIMITER = (char) 31;


  //Names of the properties that should not be indexed
  private static final Set gStopFields;

  //***** Constructors **

  private RuleDocument() {
    super();
  }

  /**
   * Generates a Lucene <code>Document</code> for the rule/work page handed,
   * containing all string searchable data from the page and all its embedded pages and
   * lists. Adds aStopFields to the names of properties that should not be indexed.
   * @param aPage the page to index
   * @return Returns the <code>Document</code> generated from the
   *         <code>ClipboardPage</code> tree.
   */
  static Document getDocument(ClipboardPage aPage, String[] aStopFields) {
    // Additions are permanent and affect every later document, not only this one.
    if (aStopFields != null && aStopFields.length > 0) {
      setAdditionalStopFields(aStopFields);
    }
    return getDocument(aPage);
  }

  /**
   * Generates a Lucene <code>Document</code> for the rule/work page handed,
   * containing all string searchable data from the page and all its embedded pages and
   * lists.
   * @param aPage the page to index
   * @return Returns the <code>Document</code> generated from the
   *         <code>ClipboardPage</code> tree.
   */
  static Document getDocument(ClipboardPage aPage) {
    Document theDoc = new Document();

    String pxObjClass = aPage.getString("pxObjClass");
    // The rule type decides which key fields are added first; 2 is work, 3 is data, anything else
    // is a rule.
    int ruleType     = RuleIndexer.getRuleType(pxObjClass);
    switch(ruleType) {
      case 2: // work
        getWorkDocument(aPage, theDoc);
        break;
      case 3: // data
        getDataDocument(aPage, theDoc);
        break;
      default: getRuleDocument(aPage, theDoc);
    }

    // Create the buffers containing all string searchable data.
    // See indexPage for details
    StringBuffer allText = StringBufferFactory.acquire(4096);
    // Filled but never added to the document; only allText is stored.
    StringBuffer allTextWithPropertyNames = StringBufferFactory.acquire(4096);
    indexPage(theDoc, aPage, allText, allTextWithPropertyNames);

    // Unstored: it can be searched but cannot be read back from the index.
    theDoc.add(Field.UnStored(DEFAULT_FIELD,
        StringBufferFactory.exchangeForString(allText)));

    return theDoc;
  }

  /**
   * Indexes all properties in a certain <code>ClipboardPage</code> tree. All string
   * searchable data is contained in the string buffers handed to the method.
   * @param aDocument Document where the property name is added as an unstored field
   * @param aPage the page to index
   * @param aBuffer StringBuffer that gets the property value added (if appropriate) for
   * non-stored searches.
   * @param aBufferWithPropNames StringBuffer that is only passed on to the nested calls.
   */
  public static void indexPage(Document aDocument, ClipboardPage aPage,
      StringBuffer aBuffer, StringBuffer aBufferWithPropNames) {

    Iterator it = aPage.entrySet().iterator();
    ClipboardProperty item = null;
    String name = null;
    String value = null;

    while (it.hasNext()) {
      value = null;
      item = (ClipboardProperty)((Map.Entry)it.next()).getValue();
      name = item.getName();

      // Binary file sources are skipped only on Rule-File-Binary pages; other pages still index
      // pyFileSource.
      if (gStopFields.contains(name) ||
          (name.equals("pyFileSource") && "Rule-File-Binary".equals(aPage.getString("pxObjClass")))) {
        continue;
      }

      char theMode = item.getMode();

      switch (theMode) {
        case 'S': // embedded page
          // Recurses into embedded pages, so very deep nesting means deep recursion.
          indexPage(aDocument, item.getPageValue(), aBuffer, aBufferWithPropNames);
          break;
        case 'G': // page group
        case 'L': // page list
          {
          Iterator itr = item.iterator();
          ClipboardPage listPage = null;
          while (itr.hasNext()) {
            listPage = ((ClipboardProperty)(itr.next())).getPageValue();
            indexPage(aDocument, listPage, aBuffer, aBufferWithPropNames);
          }
          break;
          }
        case 'g': // value group
        case 'l': // value list
          {
          Iterator itr = item.iterator();
          // Each list item is prefixed with a space, so for items "a" and "b" the field value is "
          // a b". Empty items add nothing.
          StringBuffer listBuffer = StringBufferFactory.acquire(256);
          while (itr.hasNext()) {
            value = ((ClipboardProperty)(itr.next())).getStringValue();
            if (value.length() > 0) {
              listBuffer.append(' ').append(value);
            }
          }
          String listString = StringBufferFactory.exchangeForString(listBuffer);
          // A list with no non-empty items adds no field.
          if (listString.length() > 0) {
            aDocument.add(Field.UnStored(name, listString));
            aBuffer.append(listString);
          }
          break;
          }
        case 's': // single value
          value = item.getStringValue();
          // Assumes getStringValue does not return null; the later null check comes too late to
          // protect this call.
          if (value.length() > 0) {
            aDocument.add(Field.UnStored(name, value));
          }
          if (value != null && value.length() > 0) {
            aBuffer.append(' ').append(value);
          }
          break;
        default: // do nothing
      }
    }
  }

  /**
   * Adds additional mandatory fields containing data for the rule
   * @param aPageToIndex the rule page to extract the values from
   * @param aDoc the document to add the additional fields for
   */
  static void getRuleDocument(ClipboardPage aPageToIndex, Document aDoc) {
    String oneValue = aPageToIndex.getString("pzInsKey");
    aDoc.add(Field.Keyword(INSKEY_FIELD, oneValue));

    oneValue = aPageToIndex.getString("pxInsName");
    aDoc.add(Field.Keyword(INSNAME_FIELD, oneValue));

    ClipboardProperty oneProp = aPageToIndex.getIfPresent("pyRuleSet");
    if (oneProp != null) {
      oneValue = oneProp.getStringValue();
      aDoc.add(Field.Keyword(RULESET_FIELD, oneValue));
    }

    oneProp = aPageToIndex.getIfPresent("pyRuleSetVersion");
    if (oneProp != null) {
      oneValue = oneProp.getStringValue();
      aDoc.add(Field.Keyword(RULESET_VERSION_FIELD, oneValue));
    }

    oneProp = aPageToIndex.getIfPresent("pxObjClass");
    if (oneProp != null) {
      oneValue = oneProp.getStringValue();
      aDoc.add(Field.Keyword(INSCLASS_FIELD, oneValue));
    }

    oneProp = aPageToIndex.getIfPresent("pyClassName");
    if (oneProp != null) {
      oneValue = oneProp.getStringValue();
      aDoc.add(Field.Keyword(INSAPPLIES_TO_FIELD, oneValue));
    }

    oneProp = aPageToIndex.getIfPresent("pyRuleAvailable");
    if (oneProp != null) {
      oneValue = oneProp.getStringValue();
      // if the rule is checked out, add the userid
      String instanceLockedBy = aPageToIndex.getString("pxInstanceLockedBy");
      // A checked-out rule records its locker, for example "Available" and "jdoe@acme" gives
      // "Available-jdoe".
      if (instanceLockedBy.length() != 0) {
        oneValue += "-" +
          ((instanceLockedBy.indexOf("@") != -1)
            ? instanceLockedBy.substring(0, instanceLockedBy.indexOf('@'))
            : instanceLockedBy);
      }
      aDoc.add(Field.Keyword(RULE_AVAILABLE_FIELD, oneValue));
    }

    oneProp = aPageToIndex.getIfPresent("pxUpdateOperator");
    if (oneProp != null) {
      oneValue = oneProp.getStringValue();
      // The domain part after '@' is dropped, so "jdoe@acme" is stored as "jdoe".
      if (oneValue.indexOf("@") != -1) {
        oneValue = oneValue.substring(0, oneValue.indexOf('@'));
      }
      aDoc.add(Field.Keyword(INSUPDATED_BY_FIELD, oneValue));
    }

    oneProp = aPageToIndex.getIfPresent("pxUpdateDateTime");
    // A property that exists but is empty is skipped so that parsing is not tried on it.
    if ((oneProp != null) && (oneProp.size() > 0)) {
      oneValue = oneProp.getStringValue();
      Date updatedOn = PRDateTimeUtils.getInstance().parseDateTimeString(oneValue);
      // Date.toString is in the JVM's default time zone, so the stored text depends on the
      // server's settings.
      aDoc.add(Field.Keyword(INSUPDATED_ON_FIELD, updatedOn.toString()));
    }
  }

  /**
   * Adds additional mandatory fields containing work related data
   * @param aPageToIndex the work object to index
   * @param aDoc the document to add the additional fields for
   */
  static void getWorkDocument(ClipboardPage aPageToIndex, Document aDoc) {
    String oneValue;

    String pzInsKey = aPageToIndex.getString("pzInsKey");
    aDoc.add(Field.Keyword(INSKEY_FIELD, pzInsKey));

    oneValue = aPageToIndex.getStringIfPresent("pyID");
    if (oneValue != null) {
      aDoc.add(Field.Keyword(WORK_ID_FIELD, oneValue));
    }

    oneValue = aPageToIndex.getStringIfPresent("pyLabel");
    if (oneValue != null) {
      aDoc.add(Field.Keyword(WORK_LABEL_FIELD, oneValue));
    }

    oneValue = aPageToIndex.getStringIfPresent("pyStatusWork");
    if (oneValue != null) {
      aDoc.add(Field.Keyword(WORK_STATUS_FIELD, oneValue));
    }

    oneValue = aPageToIndex.getStringIfPresent("pxObjClass");
    if (oneValue != null) {
      aDoc.add(Field.Keyword(INSCLASS_FIELD, oneValue));
    }

    oneValue = aPageToIndex.getStringIfPresent("pyOrigUserID");
    if (oneValue != null) {
      aDoc.add(Field.Keyword(WORK_ORIGINATOR_FIELD, oneValue));
    }

    oneValue = aPageToIndex.getStringIfPresent("pxCreateDateTime");
    if(oneValue != null) {
      Date createdOn = PRDateTimeUtils.getInstance().parseDateTimeString(oneValue);
      aDoc.add(Field.Keyword(WORK_CREATED_ON_FIELD, createdOn.toString()));
    }

    // Fields are pxUpdateOpName and pxUpdateDateTime
    oneValue = aPageToIndex.getStringIfPresent("pxUpdateOpName");
    if (oneValue != null) {
      aDoc.add(Field.Keyword(INSUPDATED_BY_FIELD, oneValue));
    }

    oneValue = aPageToIndex.getStringIfPresent("pxUpdateDateTime");
    // Empty strings are skipped before parsing, as in the rule branch.
    if (oneValue != null && oneValue.length() > 0) {
      Date updatedOn = PRDateTimeUtils.getInstance().parseDateTimeString(oneValue);
      aDoc.add(Field.Keyword(INSUPDATED_ON_FIELD, updatedOn.toString()));
    }
  }

  /**
   * Adds additional mandatory fields containing data for a data object
   * @param aPageToIndex the rule page to extract the values from
   * @param aDoc the document to add the additional fields for
   */
  static void getDataDocument(ClipboardPage aPageToIndex, Document aDoc) {
    // Data objects get the same key fields as rules.
    getRuleDocument(aPageToIndex, aDoc);
  }

  /**
   * Adds the given property names to the default stop fields
   * @param aStopFields the array containing the additional stop fields
   */
  private static final void setAdditionalStopFields(String[] aStopFields) {
    for (int i = 0; i < aStopFields.length; i++) {
      // Changes the shared HashSet without any locking.
      gStopFields.add(aStopFields[i]);
    }
  }

  static {
    //Initialize the stopField list
    gStopFields = new HashSet();
    // These properties are never indexed on any page or at any depth.
    gStopFields.add("pyJavaStream"); //Not user readable property
    gStopFields.add("pyTaskStatusXml");
    gStopFields.add("pyXmlForHtml");
    gStopFields.add("pyXMLSignature");
    gStopFields.add("pzStatus");
    gStopFields.add("pyVisioBinary");
  }
}
