/*
 * Validates clipboard property values against a property definition's mode and type, rewrites
 * accepted values into canonical form, checks them against table edits, and converts stored values
 * to and from localized display text. The public validate methods first reconcile a mismatched
 * property to this definition and then call validateData. validateData dispatches by mode to
 * validateStringProperty, validatePageProperty or validateJavaObjectProperty, and string checks
 * run validateStringPropertyEditAndTypeOnly followed by validateAgainstTable. Each validator works
 * in two forms: with a property it adds messages to it and sets its valid bit, and without one it
 * appends messages to a caller's list. Class-key display lookups are cached in two static
 * collections that noteChange invalidates.
 */
package com.lanritec.belvarex.engine.dictionary;

import com.lanritec.ibm.icu.math.BigDecimal;
import com.lanritec.ibm.icu.util.Currency;
import com.lanritec.belvarex.crypto.PRCryptoImpl;
import com.lanritec.belvarex.engine.clipboard.ClipboardObject;
import com.lanritec.belvarex.engine.clipboard.ClipboardPageAPI;
import com.lanritec.belvarex.engine.clipboard.ClipboardPageFactory;
import com.lanritec.belvarex.engine.clipboard.ClipboardPropertyAPI;
import com.lanritec.belvarex.engine.clipboard.ClipboardUtilities;
import com.lanritec.belvarex.engine.context.MessageEvaluator;
import com.lanritec.belvarex.engine.context.PRThreadImpl;
import com.lanritec.belvarex.engine.database.ClassDefinitionImpl;
import com.lanritec.belvarex.engine.database.DatabaseImpl;
import com.lanritec.belvarex.engine.generator.RuleDependencyInformation;
import com.lanritec.belvarex.engine.runtime.Executable;
import com.lanritec.belvarex.priv.FUAUtil;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBufferFactory;
import com.lanritec.belvarex.pub.PRRuntimeError;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.PageDirectory;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.crypto.IPRCrypto;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.dictionary.ClassInfo;
import com.lanritec.belvarex.pub.dictionary.ImmutablePropertyInfo;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.PRDateFormat;
import com.lanritec.belvarex.pub.util.PRNumberFormat;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.util.collections.StringPool;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Property definition information used to validate, localize and
 * standardize clipboard property values.
 */
public class PropertyInfoImpl extends PropertyInfoBase implements ImmutablePropertyInfo {

    /** Copyright notice */
    public static final String COPYRIGHT = "Copyright (c) 2003  Example Corp.";

    /** Revision id */
    public static final String VERSION = ModuleVersion.register("$Id: PropertyInfoImpl.java,v 1.115 2007/03/27 14:46:40 devuser Exp $");

    /** Log file output  */
    private static final LogHelper oLog = new LogHelper(PropertyInfoImpl.class);

    /** the localized text cache */

    private static HashMap gLocalizedTextCache = new HashMap();
    /**
     * Holds the table class names that currently have entries in gLocalizedTextCache. The outer
     * map of that cache is keyed by encoded ruleset list, and its inner maps are keyed by
     * "table|inheritance=..|field=..|value=..". noteChange checks this set, so a change to a class
     * that was never cached needs no scan. Locks are taken in the order gLocalizedTextCache, then
     * an inner map, then this set, and new code must keep that order.
     */
    private static HashSet gLocalizedTextCacheClasses = new HashSet();

    /** the one globally accessable reference to the object
     *  that represents null (i.e. the field value does not exist).
     */

    protected static final Object oFieldValueNotFound = new Object();

    /**
     * Creates an instance of <code>PropertyInfoImpl</code>
     * from a delivered code.
     * @param  aEntryCode	a valid data type/mode entry code
     */

    PropertyInfoImpl (String aEntryCode) {
        // Builds a definition from an entry code. reconcilePropertyToDefinition creates a
        // temporary one from the code "S?N" when a property's parent is a plain page.
        super(aEntryCode);
    }

    /**
     * Creates an instance of <code>PropertyInfoImpl</code>
     * as a clone of the one passed in.
     * @param  aSource	a PropertyInfoImpl instance to be cloned
     */

    PropertyInfoImpl (PropertyInfoImpl aSource) {
        // Copies an existing definition. The copy is made by the PropertyInfoBase constructor,
        // because this class declares no instance fields of its own.
        super(aSource);
    }

    /**
     * validate a Java object property
     * @param aPropInfo PropertyInfo object to use in validation rather than
     * the default from the clipboard property.
     *        If aPropInfo is null, the property's own PropertyInfo is used.
     * @param aProperty ClipboardProperty to validate.
     * @return true if the property holds an object of the required class
     */
    private static boolean validateJavaObjectProperty(PropertyInfoImpl aPropInfo, ClipboardProperty aProperty) {

        // An empty property is accepted without a class check, so the object value below is only
        // read when one is present.
        if (!aProperty.isEmpty()) {
            // validate the classname
            String requiredClass;
            if (aPropInfo == null) {
                // With no override, the required class comes from the definition attached to the
                // property itself. An empty result turns the check off.
                requiredClass = ((ClipboardPropertyAPI)aProperty).getPropertyInfo().getJavaObjectClass();
            }
            else {
                requiredClass = aPropInfo.getJavaObjectClass();
            }

            if (requiredClass.length() > 0){

                // A required name that contains a period is compared with the full runtime class
                // name; otherwise the runtime name is first cut after its last period. For
                // example, a java.util.Date value matches a required class of "Date" or
                // "java.util.Date", but not "util.Date".
                boolean reqClassIsQualifiedName = (requiredClass.indexOf('.') >= 0);

                Object value = aProperty.getObjectValue();
                String actualClass = value.getClass().getName();
                int lastPeriod = actualClass.lastIndexOf(".");
                if (lastPeriod >= 0 && !reqClassIsQualifiedName) {
                    // not fully qualified class name.  remove
                    // package information
                    actualClass = StringPool.add(actualClass,lastPeriod + 1);
                }

                if (!requiredClass.equals(actualClass)) {
                    // Messages are tab-separated: the message key followed by its parameters, here
                    // the actual class and then the required class. This method sets no valid bit;
                    // validateData sets the bit of the property it was given.
                    aProperty.addMessage("InvalidJavaObjectClass" + "\t" +
                                         actualClass + "\t" + requiredClass);
                    return false;
                }

            }
        }
        return true ;
    }

    /**
     * Validates one string value by type, length, edit-validate rule and table edit, and reports
     * the combined result. With aProperty set, the class and property names are taken from it and
     * its own value replaces aValue. With aProperty null, aPropInfo, aValue and aRawMessageList
     * are required, and the passed names are used for the dictionary lookups. aPropDefinition,
     * when given, spares the dictionary lookup for the edit-validate rule and is passed on to the
     * table check.
     */
    static boolean validateStringProperty(PropertyInfoImpl aPropInfo,
                                     ClipboardProperty aProperty,
                                     String aClassName,
                                     String aPropertyName,
                                     String aValue,
                                     List   aRawMessageList,
                                     ClipboardPage aPropDefinition) {

        boolean valid = true;
        boolean noProperty = (aProperty == null);

        if (noProperty == false) {
            // if the property is attached to a page, and the page
            // belongs to a class
            ClipboardPage parentPage = aProperty.getParentPage();
            if (parentPage != null) {
                // The page's class replaces any class name that was passed in, so callers that
                // pass null names for list elements still get class-specific edit and table rules.
                aClassName = ((ClipboardPageAPI) parentPage).getClassName();
            }

            aPropertyName  = DictionaryImpl.getDictionaryName(aProperty);
        }

        // get the edit validation rule from the property definition
        String editValidate = "";
        if (aPropDefinition != null) {
            // An explicit definition page wins. Otherwise the rule name comes from the default
            // dictionary, but only when a class name is known; with neither, editValidate stays
            // empty and the edit-validate step is skipped.
            editValidate = aPropDefinition.getString("pyEditValidate");
        }
        else if (aClassName != null) {
            editValidate = DictionaryImpl.gDefaultInstance.getEditValidate(aClassName, aPropertyName);
        }

        // find the right max length
        int maxLength = -1;
        if (noProperty == false) {
            maxLength = ((ClipboardPropertyAPI) aProperty).getPropertyInfo().getMaxLength();
        }
        if (aPropInfo != null) {
            maxLength = aPropInfo.mMaxLength;
        }

        //now do the basic validation
        valid = validateStringPropertyEditAndTypeOnly( aProperty,
                aPropInfo,
                aClassName,
                aPropertyName,
                aValue,
                aRawMessageList,
                maxLength,
                editValidate);

        // validate against the table if the property has a table edit
        if (aPropInfo != null) {

            // Whether a table edit applies is read from the property's own definition when a
            // property is attached, and from aPropInfo otherwise. The check itself always runs
            // through aPropInfo.validateAgainstTable.
            if ( (noProperty == false && ((ClipboardPropertyAPI) aProperty).getPropertyInfo().hasTableEdit()) ||
                 (noProperty == true  && aPropInfo.hasTableEdit() == true) ) {
                boolean validValue = aPropInfo.validateAgainstTable(aProperty, aClassName, aPropertyName, aValue, aRawMessageList, aPropDefinition);
                if (!validValue)
                    valid = false;
            }
        }

        // if there is a property to update, set its valid bit
        if (noProperty == false ) {
            // The valid bit was already set inside validateStringPropertyEditAndTypeOnly. Setting
            // it again here folds in the table result, so a value that passes its type check but
            // is missing from the table ends up invalid.
            if (valid) {
                ((ClipboardPropertyAPI) aProperty).setAsValid();
            }
            else {
                ((ClipboardPropertyAPI) aProperty).setAsInvalid();
            }
        }

        return valid;
    }



    /**
     * Checks a value against its type and rewrites it to canonical form when a property is
     * attached. It then applies the length limit for the identifier, rule-name and Id-string
     * types, runs the edit-validate rule named by aEditValidate, and one-way encrypts a new
     * password. Types with no case here, and 'P', pass the type step unchanged. aEditValidate must
     * not be null; an empty string skips that step.
     */
    static boolean validateStringPropertyEditAndTypeOnly(ClipboardProperty aProperty,
                                                    PropertyInfoImpl aPropInfo,
                                                    String aClassName,
                                                    String aPropertyName,
                                                    String aValue,
                                                    List   aRawMessageList,
                                                    int aMaxLength,
                                                    String aEditValidate ) {
        boolean valid = true;
        boolean checkLength = false;
        char theType = ' ';

        boolean noProperty = (aProperty == null);
        // The attached property's current string value always replaces aValue, so aValue only
        // matters when aProperty is null.
        if (noProperty == false) {
            aValue = aProperty.getStringValue();
        }

        // The type comes from aPropInfo only when there is no property. An attached property is
        // checked against its own type through checkType.
        if (noProperty) {
            theType = aPropInfo.mType;
        }
        else {
            theType = ((ClipboardPropertyAPI) aProperty).checkType();
        }

        switch (theType) {

        // A 'B' property is retyped to 'S' and then falls through into the 'S' case, so both are
        // validated and normalized the same way.
        case 'B':
            // first convert the value to "S" type. This way the value
            // can be formalized as "true" or "false" below.
            if (noProperty == false)
                ((ClipboardPropertyAPI) aProperty).setType('S');

        // Accepted spellings are "true" and "false" in any case, plus "Y", "1" and "-1" for true
        // and "N" and "0" for false. On an attached property all of them are rewritten to
        // lowercase "true" or "false". For example, "TRUE" becomes "true" and "N" becomes "false",
        // while "y" and "yes" are rejected with InvalidTrueFalseValue.
        case 'S':        // true/false
            // for true/false
            if (aValue.equals("true") || aValue.equals("false")) {
                valid = true;
            }
            // special check for Y, 1, and N, 0, and -1
            else if (aValue.equals("Y") || aValue.equals("1") ||
                     aValue.equals("-1")) {
                valid = true;
                if (noProperty == false)
                    aProperty.setValue("true");
            }
            else if (aValue.equals("N") || aValue.equals("0")) {
                valid = true;
                if (noProperty == false)
                    aProperty.setValue("false");
            }
            // same thing for case insensitive true/false
            else if (aValue.equalsIgnoreCase("true") ||
                     aValue.equalsIgnoreCase("false")) {
                valid = true;
                if (noProperty == false)
                    aProperty.setValue(StringUtils.toLowerCase(null, aValue));
            }
            else {
                valid = false;
                String message = "InvalidTrueFalseValue\t" + aValue;
                if (noProperty)
                    aRawMessageList.add(message);
                else
                    aProperty.addMessage(message);
            }
            break;

        // An amount is either a bare number or "<currency>:<number>". For "USD:12.5" on a property
        // with no precision, pos is 3 and the number part is "12.5". If that part parses and "USD"
        // passes isValidIdString, digits comes from the currency default of 2, and the property is
        // rewritten to "USD:12.50". A bare amount keeps the property's own precision.
        case 'A':  // amount
            int pos = aValue.indexOf(":");
            boolean ex = false;
            try {
                // parse out the currency from the amount which is
                // of the form <iso>:<value>.  just check it out.
                String currencyPart = null;

                // parse out the amount part of the property
                String numberPart;
                if (pos == -1)
                    numberPart = aValue;
                else
                    numberPart = aValue.substring(pos+1);

                // check to see if the amount part is a valid number
                // if the string cannot be parsed properly, a number format
                // exception will throw and valid will be set to false.
                BigDecimal theValue = FUAUtil.parseBigDecimal(numberPart);

                // if it has a currency part, check that the currency is valid.
                if (pos > -1 && pos < aValue.length()) {
                    currencyPart = aValue.substring(0, pos);
                    valid = PropertyInfoPublic.isValidIdString(currencyPart);
                }

                // The value is written back only when the currency part passed. A precision of -1
                // is replaced by the currency's default digits only when a currency part exists.
                if (valid && noProperty == false) {
                    // valid set a valid value back into the property using
                    // the precision of the property, defaulting the precision
                    // to the default value for the currency.
                    int digits = aProperty.getDecimalPrecision();
                    if (currencyPart != null && digits == -1) {
                        // no digits, naked amount
                        Currency theCurrency = PRNumberFormat.getCurrency(null, currencyPart);
                        digits = theCurrency.getDefaultFractionDigits();
                    }

                    // format(-1, digits) leaves the integer part in its default form and rounds
                    // the fraction to the given number of places.
                    numberPart = theValue.format(-1, digits);

                    if (pos == -1) {
                        // naked amount
                        aProperty.setValue(numberPart);
                    }
                    else {
                        // amount:value
                        aProperty.setValue(currencyPart + ':' + numberPart);
                    }
                }
            }
            catch (NumberFormatException exception) {
                valid = false;
                ex = true;
            }

            // The message tells which part failed. A NumberFormatException from parsing means the
            // number was bad; otherwise the currency part was not an identifier. The second
            // message reads aValue up to pos, and it is only reached when a currency part was
            // present.
            if (!valid) {
                String message;
                if (ex) {
                    // numeric part of amount not a number
                    message = "AmountValueBadFormat\t" + aValue;
                }
                else {
                    message = "AmountUnitsNotIdentifier\t" + aValue.substring(0, pos);
                }
                if (noProperty)
                    aRawMessageList.add(message);
                else
                    aProperty.addMessage(message);
            }

            break;

        // Time of day is parsed in GMT and rewritten through formatInternalTime, so every accepted
        // input format is stored in one internal form. Any exception from the parser counts as a
        // failure. An empty value is marked invalid without a message, although validateData never
        // passes empty values here.
        case 'C':        // time of day
            if (aValue != null  &&  aValue.length () > 0) {
                Date temp = null;

                try {
                    temp = PRDateFormat.parseAsTime(null, "GMT", null, aValue);
                }
                catch (Exception aException) {
                    temp = null;
                }

                if (temp == null) {
                    valid = false;
                    String message = "InvalidTimeOfDayValue\t" + aValue;
                    if (noProperty)
                        aRawMessageList.add(message);
                    else
                        aProperty.addMessage(message);
                }
                else {
                    valid = true;
                    // change the property value to the canonical representation
                    if (noProperty == false) {
                        aProperty.setValue(PRDateFormat.formatInternalTime(temp)); // temp != null by conditional above
                    }
                }
            }
            else {
                valid = false;
            }
            break;

        // Dates follow the same pattern as times: they are parsed in GMT and rewritten through
        // formatInternalDate.
        case 'D':        // date
            if (aValue != null  &&  aValue.length () > 0) {
                Date temp = null;

                try {
                    temp = PRDateFormat.parseAsDate(null, "GMT", null, aValue);
                }
                catch (Exception aException) {
                    temp = null;
                }

                if (temp == null) {
                    valid = false;
                    String message = "InvalidDateValue\t" + aValue;
                    if (noProperty)
                        aRawMessageList.add(message);
                    else
                        aProperty.addMessage(message);
                }
                else {
                    valid = true;
                    // set the property to the formated date
                    if (noProperty == false) {
                        aProperty.setValue(PRDateFormat.formatInternalDate(temp)); // temp != null by conditional above
                    }
                }
            }
            else {
                valid = false;
            }
            break;

        // A double is only checked with Double.parseDouble and is never rewritten, so inputs such
        // as "1e3" or "NaN" are accepted and stored as typed.
        case 'E':        // double
            try {
                Double.parseDouble(aValue);
            }
            catch (NumberFormatException aException) {
                String message = "DoubleValueBadFormat\t" + aValue;
                if (noProperty)
                    aRawMessageList.add(message);
                else
                    aProperty.addMessage(message);
                valid = false;
            }
            break;

        // Identifiers are checked for their characters by isValidDictionaryIdentifier, and then,
        // through checkLength, against the maximum length.
        case 'I':        // Dictionary Class identifier
            valid = PropertyInfoPublic.isValidDictionaryIdentifier(aValue);
            if (!valid) {
                valid = false;
                String message = "InvalidDictionaryIdentifierCharacters\t" + aValue;
                if (noProperty)
                    aRawMessageList.add(message);
                else
                    aProperty.addMessage(message);
            }

            checkLength = true;
            break;

        // Timestamps are parsed without a time zone argument, unlike dates and times, and are
        // stored through formatInternalDateTime.
        case 'M':        // time stamp
            if (aValue != null  &&  aValue.length () > 0) {
                Date temp = null;

                try {
                    temp = PRDateFormat.parseAsDateTime(null, null, null, aValue);
                }
                catch (Exception aException) {
                    temp = null;
                }

                if (temp == null) {
                    valid = false;
                    String message = "InvalidDateTimeValue\t" + aValue;
                    if (noProperty)
                        aRawMessageList.add(message);
                    else
                        aProperty.addMessage(message);
                }
                else {
                    valid = true;
                    // set the property to the formated date and time
                    if (noProperty == false) {
                        aProperty.setValue(PRDateFormat.formatInternalDateTime(temp)); // temp != null by conditional above
                    }
                }
            }
            else {
                valid = false;
            }
            break;

        // Integers must fit Integer.parseInt, so "3000000000" fails with IntegerValueBadFormat
        // even though it is a whole number. The value is not rewritten.
        case 'N':        // integer
            try {
                Integer.parseInt(aValue);
            }
            catch (NumberFormatException aException) {
                valid = false;
                String message = "IntegerValueBadFormat\t" + aValue;
                if (noProperty)
                    aRawMessageList.add(message);
                else
                    aProperty.addMessage(message);
            }
            break;

        // Decimals are checked by constructing an ICU BigDecimal, and the value keeps its typed
        // form. Rounding to a precision is done in adjustValue, not here.
        case 'R':        // decimal
            try {
                new BigDecimal(aValue);
            }
            catch (NumberFormatException aException) {
                valid = false;
                String message = "DecimalValueBadFormat\t" + aValue;
                if (noProperty)
                    aRawMessageList.add(message);
                else
                    aProperty.addMessage(message);
            }
            break;

        // Rule names get no character check, only the length check below.
        case 'T':        // Rule Name
            checkLength = true;
            break;

        case 'i':        // Id String
            valid = PropertyInfoPublic.isValidIdString(aValue);
            if (!valid) {
                valid = false;
                String message = "InvalidIdStringCharacters\t" + aValue;
                if (noProperty)
                    aRawMessageList.add(message);
                else
                    aProperty.addMessage(message);
            }

            checkLength = true;
            break;

        // Passwords skip the type step. Their encryption happens after the edit-validate step.
        case 'P':        // Password
            break;
        }

        // When there is no property, or when the property's maximum length equals aMaxLength, a
        // value longer than a positive aMaxLength is rejected. When the two limits differ, a value
        // that fits copies aMaxLength onto the property, and a value that is too long also copies
        // it before the message is added. For example, with aMaxLength 10 and a property limit of
        // 32, "abc" sets the property limit to 10, and a 12-character value is rejected with
        // StringTooLong. A limit of 0 or -1 rejects nothing.
        if (checkLength) {

            // check for the case where the drop down value is > the widget max length
            boolean propEntryCodeLengthSameAsDefinition = (noProperty ||
                                                            (aMaxLength == aProperty.getMaxLength()));

            if ( (propEntryCodeLengthSameAsDefinition == true) ||
                    (aMaxLength != 0 && aValue.length() > aMaxLength) ) {
                // oops, the value is too big
                if (0 < aMaxLength && aMaxLength < aValue.length()) {
                    if (propEntryCodeLengthSameAsDefinition == false) {
                        ((ClipboardPropertyAPI) aProperty).setMaxLength(aMaxLength);
                    }
                    // The message quotes the value and then gives the limit, for example
                    // StringTooLong, a tab, the quoted value, a tab and 10. Values over 200
                    // characters are cut to their first 200 characters followed by "...".
                    StringBuffer buff = StringBufferFactory.acquire();
                    buff.append("StringTooLong\t\"");
                    if (aValue.length() > 200)
                        buff.append(aValue.substring(0, 200)).append("...");
                    else
                        buff.append(aValue);
                    buff.append("\"\t").append(aMaxLength);
                    String message = StringBufferFactory.exchangeForString(buff);
                    if (noProperty)
                        aRawMessageList.add(message);
                    else
                        aProperty.addMessage(message);
                    valid = false;
                }
            }
            else {
                // the value fits; take over the definition's max length
                ((ClipboardPropertyAPI) aProperty).setMaxLength(aMaxLength);
            }
        }

        // The edit-validate rule only runs when the current thread has a context. Without a
        // property, a page is acquired from ClipboardPageFactory with pxObjClass set to
        // aClassName, and a property holding aValue is made on it so the rule has something to
        // inspect. noProperty stays true, so messages still go to aRawMessageList and no valid bit
        // is set.
        if (aEditValidate.length() > 0) {
            PRThreadImpl thisThread = (PRThreadImpl)ThreadContainer.get();
            if (thisThread != null) {
                if (noProperty) {
                    // no property to work off of, create an orphan "fake"
                    ClipboardPage parentPage = ClipboardPageFactory.acquire();
                    parentPage.putString("pxObjClass", aClassName);
                    aProperty = parentPage.getProperty(aPropertyName);
                    ((ClipboardPropertyAPI) aProperty).setValueOverride(aValue, false, false, false, false);
                }

                Executable tools = Executable.getInstance(thisThread);
                try {

                    // The message count is taken before the rule runs. The generic
                    // PropertyInfo-EditValidate message is then added only when the rule itself
                    // left no message on the property.
                    int msgCount = aProperty.getMessageCount();
                    if (tools.editValidate(aProperty, aEditValidate) == false) {
                        valid = false;
                        String message = "PropertyInfo-EditValidate\t" + aEditValidate;
                        if (noProperty) {
                            aRawMessageList.add(message);
                        } else {
                            // add the message only if none added by editValidate
                            if (msgCount == aProperty.getMessageCount()) {
                                aProperty.addMessage(message);
                            }
                        }
                    }
                } finally {
                    // pop runs in finally, so the Executable obtained above is popped even when
                    // editValidate throws.
                    tools.pop();
                }
            }
        }

        // A valid new password is replaced by its one-way encryption.
        // setValueWithoutClearingMessages keeps any messages added above. Values whose first
        // character is a tab are left unchanged.
        if (valid && noProperty == false) {
            // check for case that this UI generated value is in fact a new password
            if (((ClipboardPropertyAPI) aProperty).checkType() == 'P' && aValue.charAt(0) != '\t') {
                IPRCrypto crypto = PRCryptoImpl.getInstance();
                // set the value without clearing the validation errors that we just worked so hard to get
                ((ClipboardPropertyAPI) aProperty).setValueWithoutClearingMessages(crypto.encryptOneWay(aValue));
            }
        }


        // if there is a property to update, set its valid bit
        if (noProperty == false ) {
            // Sets the bit from the combined type, length and edit-validate result.
            // validateStringProperty overwrites it once the table result is known.
            if (valid) {
                ((ClipboardPropertyAPI) aProperty).setAsValid();
            }
            else {
                ((ClipboardPropertyAPI) aProperty).setAsInvalid();
            }
        }

        return valid;
    }


    /**
     * Finds the class that a page property must hold, named by the definition's detail. When
     * aPropInfo is given and there is no detail, pyPageClass on the property definition decides:
     * "$ANY" maps to the class "+", "$UNDEFINED" maps to "?", and any other setting gives null,
     * meaning no class spec. The result is looked up in the dictionary of the property's thread.
     */
    private static ClassInfo getClassSpec(PropertyInfoImpl aPropInfo, ClipboardProperty aProperty) {

        String reqClass;

        if (aPropInfo != null) {
            reqClass = aPropInfo.getDetail();
        }
        else {
            reqClass = ((ClipboardPropertyAPI) aProperty).getPropertyInfo().getDetail();
        }

        if (aPropInfo != null && (reqClass == null || reqClass.length() == 0)) {
            // no class in the definition, derive one from the page class setting
            ClipboardPage propDef = DictionaryImpl.getDictionary().getPropertyDefinition(aProperty);
            String pageClass = propDef.getString("pyPageClass");
            if ("$ANY".equals(pageClass)) {
                reqClass = "+";
            }
            else if ("$UNDEFINED".equals(pageClass)) {
                reqClass = "?";
            }
            else {
                return null;
            }
        }

        return((ClipboardPropertyAPI) aProperty).getThread().getDictionary().getClassInfo(reqClass);
    }

    /**
     * Checks that an embedded page's class fits the class spec and, if it does, validates the page
     * contents with the page's own ClassInfo. A page of the spec's class or of a descendant
     * passes, and so does any class when the spec is undefined. A page without a class passes only
     * when the spec is null or undefined. The valid bit is set on aProperty itself.
     */
    private static boolean validatePageProperty (
            ClipboardProperty aProperty,
            ClassInfo aClassSpec,
            boolean aForceExpand) {

        ClipboardPage thePage = aProperty.getPageValue();
        String pageClass = thePage.getClassName();

        boolean valid = true ;

        if (pageClass != null && pageClass.length() != 0) {

            // thisClass is resolved under the same owner as aClassSpec, and it stays null when
            // aClassSpec is null; that case is rejected just below, before thisClass is used.
            ClassInfo thisClass = aClassSpec == null ? null : ClassInfoImpl.get(((ClassInfoImpl) aClassSpec).getOwner(),pageClass);

            if (aClassSpec == null) {
                aProperty.addMessage("EmbeddedPageDefinitionRequiresClassless"+'\t'+pageClass);
                valid = false;
            }
            else {
                // make sure that this page value is compatable with the embedded
                // page definition
                if (aClassSpec != thisClass  &&
                        !aClassSpec.isUndefined () &&
                        !aClassSpec.getClassName ().equals (pageClass) &&
                        !aClassSpec.isAncestorOf(pageClass) ) {
                    aProperty.addMessage(
                            "EmbeddedPageRequiresThisClass" +
                            '\t' +
                            aClassSpec.getClassName () +
                            '\t' +
                            pageClass);
                    valid = false;

                    aClassSpec = thisClass;
                }
            }

            if (valid) {
                // The embedded page's own properties are validated through thisClass.validate,
                // with aForceExpand passed on. This runs only after the class check passed.
                if (thisClass.validate (thePage, aForceExpand) == false) {
                    valid = false;
                }
            }
        }
        else {
            if (aClassSpec != null && !aClassSpec.isUndefined ()) {
                aProperty.addMessage("EmbeddedPageRequiresClass");
                valid = false;
            }
        }

        if (valid) {
            ((ClipboardPropertyAPI) aProperty).setAsValid();
        }
        else {
            ((ClipboardPropertyAPI) aProperty).setAsInvalid();
        }

        return valid;
    }


    /**
     * Validates by the mode of the property or, when there is no property, by the mode of
     * aPropInfo. Modes 'r' and 'y', type 'J' and empty values are accepted at once. String scalars
     * go to validateStringProperty. Aggregate modes walk their elements, give each the scalar form
     * of aPropInfo, and validate the non-empty elements one by one, failing if any one fails.
     * Page, Java object and object modes need a property; without one they report BadPropertyMode
     * into aRawMessageList.
     */
    static boolean validateData (PropertyInfoImpl aPropInfo,
                                     ClipboardProperty aProperty,
                                     String aClassName,
                                     String aPropertyName,
                                     String aValue,
                                     List   aRawMessageList,
                                     boolean aForceExpand ) {
        char propMode;
        char propType;
        boolean valid = true;
        boolean noProperty = (aProperty == null);

        if (noProperty) {
            propMode = aPropInfo.getMode();
            propType = aPropInfo.getType();
        }
        else {
            propMode = ((ClipboardPropertyAPI) aProperty).checkMode();
            propType = ((ClipboardPropertyAPI) aProperty).checkType();
            // Filling aPropInfo here means the helpers below receive a definition even when the
            // caller passed none.
            if (aPropInfo == null)
                aPropInfo = ((ClipboardPropertyAPI) aProperty).getPropertyInfo();
        }

        // these modes and this type are not validated
        if (propMode == 'r' || propMode == 'y' || propType == 'J')
            return valid;

        // do not validate empty values, can't have any bad format with no value
        if ((noProperty  &&  aValue.length () == 0) ||
                (noProperty == false  &&  aProperty.isEmpty () == true)) {
            // Empty values have nothing to check, so they are valid. Unlike the other paths, this
            // return leaves the property's valid bit untouched.
            return valid;
        }

        // badMode marks a mode that needs an attached property but was called with a value only.
        // It is reported after the switch.
        boolean badMode = false;

        switch (propMode) {
        case 's':        // String scalar
            if (!validateStringProperty(aPropInfo, aProperty,
                                        aClassName,
                                        aPropertyName,
                                        aValue,
                                        aRawMessageList,
                                        null ) ) {
                valid = false;
            }

            break;

        // Each element of an object list or object group gets the scalar form of the definition
        // before its class is checked. The check uses aPropInfo, so the required class is the Java
        // object class of the aggregate definition.
        case 'O':         // all typed dynamic object lists -- change PropertyInfo to the given type
        case 'o':        // typed dynamic object -- change propertyInfo to given type
            if (noProperty) {
                badMode = true;
            }
            else {
                Iterator iter = aProperty.iterator();
                while(iter.hasNext()) {
                    ClipboardProperty prop = (ClipboardProperty)iter.next();
                    ((ClipboardPropertyAPI) prop).setPropertyInfo( (PropertyInfoImpl) convertAggregateModeToScalar(aPropInfo));
                    if (prop.isEmpty() == false  && !validateJavaObjectProperty(aPropInfo, prop)) {
                        valid = false;

                    }
                }
            }
            break;

        case 'J':        // Java object
            if (noProperty) {
                badMode = true;
            }
            else if (!validateJavaObjectProperty(aPropInfo, aProperty)) {
                valid = false;

            }
            break;

        // Without a property, a group or list definition validates aValue as a single string. With
        // a property, each element gets the scalar definition and is validated with null names and
        // no definition page, so its class and name come from the element itself.
        case 'g':        // String Group
        case 'l':        // String List
            if (noProperty)  {
                if (!validateStringProperty(aPropInfo, aProperty,
                                            aClassName,
                                            aPropertyName,
                                            aValue,
                                            aRawMessageList,
                                            null)) {
                    valid = false;
                }
                break;
            }
            else {
                Iterator iter = aProperty.iterator();
                while(iter.hasNext()) {
                    ClipboardProperty prop = (ClipboardProperty)iter.next();
                    ((ClipboardPropertyAPI) prop).setPropertyInfo( (PropertyInfoImpl) convertAggregateModeToScalar(aPropInfo));
                    if (prop.isEmpty() == false  &&
                            !validateStringProperty(aPropInfo, prop,
                                                null,
                                                null,
                                                null,
                                                null,
                                                null)) {
                        valid = false;
                    }
                }
            }
            break;

        // Page groups and page lists of type '!' are skipped, like the scalar page case below. The
        // class spec is computed once and shared by all elements, and validatePageProperty sets
        // each element's own valid bit.
        case 'G':        // Scalar Page Grouping Property
        case 'L':        // Page List Property (scalar or aggregate)
            if (noProperty) {
                badMode = true;
            }
            else if (propType != '!')
            {
                ClassInfo classSpec = getClassSpec(aPropInfo, aProperty);

                Iterator iter = aProperty.iterator();
                while(iter.hasNext()) {
                    ClipboardProperty prop = (ClipboardProperty)iter.next();
                    ((ClipboardPropertyAPI) prop).setPropertyInfo( (PropertyInfoImpl) convertAggregateModeToScalar(aPropInfo));
                    if (prop.isEmpty() == false &&
                            !validatePageProperty(prop, classSpec, aForceExpand)) {
                        valid = false;

                    }
                }
            }
            break;

        case 'S':        // Scalar Page Property
            if (noProperty) {
                badMode = true;
            }
            else  if (propType != '!' &&  // allow undefined properties to slide
                    !validatePageProperty(aProperty, getClassSpec(aPropInfo, aProperty), aForceExpand)) {
                valid = false;

            }
            break;

        // Any other mode cannot be validated here, so the property is flagged incompatible and
        // reported as invalid.
        default:        // not a string property.. can't handle
            if (noProperty == false) {
                ((ClipboardPropertyAPI) aProperty).setAsIncompatible();
            }
            valid = false;
            break;

        }

        // The message carries the property name, the literal "String" and the definition's mode
        // name, separated by tabs.
        if (noProperty  &&  badMode) {
            StringBuffer buff = StringBufferFactory.acquire ();
            buff.append ("BadPropertyMode");
            buff.append ('\t');
            buff.append (aPropertyName);
            buff.append ('\t');
            buff.append ("String");
            buff.append ('\t');
            buff.append (aPropInfo.getModeName ());
            aRawMessageList.add (StringBufferFactory.exchangeForString (buff));
            valid = false;
        }

        // For an aggregate this bit covers the whole property. String and page elements already
        // received their own bits from the helpers.
        if (noProperty == false) {
            if (valid) {
                ((ClipboardPropertyAPI) aProperty).setAsValid();
            }
            else {
                ((ClipboardPropertyAPI) aProperty).setAsInvalid();
            }
        }

        return valid;
    }

    /**
     * Localizes the property's current string value through the two-argument form.
     */
    public String getLocalizedText(ClipboardProperty aProperty) {
        return getLocalizedText(aProperty, aProperty.getStringValue());
    }


    /**
     * Looks the text up in the dictionary by the property's dictionary name and its parent page's
     * class, passing the parent page along. The property must be attached to a page, because the
     * page's class name is read.
     */
    public String getLocalizedText(ClipboardProperty aProperty, String aString) {
        ClipboardPage parentPage = aProperty.getParentPage();
        return DictionaryImpl.getDictionary().getLocalizedText(aString, 
                DictionaryImpl.getDictionaryName(aProperty), parentPage.getClassName(), parentPage, null);
    }

    /**
     * Reads the named entry of the definition's pyQualifier property, for example the pyCurrency
     * qualifier used by getDecimalPrecision.
     */
    public static String getQualifier(String aQualifierName, ClipboardPage aPropDef) {

        // retrieve the required qualifier from the property definition
        return aPropDef.getProperty("pyQualifier").getStringValue(aQualifierName);

    }

    /**
     * Tests whether the definition's pyQualifier page has an entry with the given name.
     */
    public static boolean hasQualifier(String aQualifierName, ClipboardPage aPropDef) {

        // check the qualifiers attached to the property definition for the
        //  presence of the named qualifier
        return aPropDef.getPage("pyQualifier").containsKey(aQualifierName);

    }

    /**
     * Follows a qualifier whose value names another property: that value is used as a reference on
     * aParentPage and resolved with getIfPresent. A null or empty qualifier returns null.
     */
    public static ClipboardProperty getPropertyViaQualifier(ClipboardPage aPropDef,
            ClipboardPage aParentPage,
            String aQualifierName) {

        // retrieve the required qualifier from the property definition
        String reference = getQualifier(aQualifierName, aPropDef);
        if (reference != null && reference.length () != 0) {

            // if found, follow it
            ClipboardProperty value = aParentPage.getIfPresent(reference);

            return value;
        }

        return null;
    }


    /**
     * Turns a stored value into display text for string scalars, string groups and string lists;
     * any other mode gives an empty string. Dates, times and timestamps are reformatted with
     * tab-prefixed default patterns, numbers with the default number formats, and rule-list and
     * class-list values are resolved through message rules or the table option. A value that fails
     * to parse is logged and returned unchanged, and every other type is returned unchanged.
     */
    String getLocalizedText(String aString, String aClassName, String aPropName, ClipboardPage aParentPage, String aTableOption, String aFieldName, RuleDependencyInformation aDepInfo) {

        String localizedString;
        char propertyMode = mMode;
        char propertyType = mType;

        if ((propertyMode != 's') &&
                (propertyMode != 'g') &&
                (propertyMode != 'l'))
        {
            return "";
        }

        switch (propertyType) {

        // Time, date and timestamp all parse the stored value with parseInternalDate. Only the
        // pattern name differs, and for timestamps no time zone is passed.
        case 'C': // time of day

            Date parseDate =
                PRDateFormat.parseInternalDate(aString);

            if (parseDate != null) {
                localizedString = PRDateFormat.format(null, "GMT", "\ttime_default", parseDate);
            } else {
                oLog.error("Date Format not supported: " + aString);
                localizedString = aString;
            }


            break;

        case 'D': // date

            parseDate =
                PRDateFormat.parseInternalDate(aString);

            if (parseDate != null) {
                localizedString = PRDateFormat.format(null, "GMT", "\tdate_default", parseDate);
            } else {
                oLog.error("Date Format not supported: " + aString);
                localizedString = aString;
            }

            break;

        case 'M': // time stamp

            parseDate =
                PRDateFormat.parseInternalDate(aString);

            if (parseDate != null) {
                localizedString = PRDateFormat.format(null, null, "\tdatetime_default", parseDate);
            } else {
                oLog.error("DateTime Format not supported: " + aString);
                localizedString = aString;
            }

            break;

        // Double and decimal share one branch. The stored value is parsed as a BigDecimal and
        // formatted with the precision from getDecimalPrecision, which takes currency qualifiers
        // on aParentPage into account.
        case 'E': // double
        case 'R': // decimal

            try {
                // use decimal_default if the value has Decimal property type
                localizedString =
                    PRNumberFormat.format(
                        null,
                        "\tdecimal_default",
                        false,
                        null,
                        getDecimalPrecision(aClassName, aPropName, aParentPage),
                        PRNumberFormat.parseLocalizedAsBigDecimal(null, aString));

            } catch (NumberFormatException e) {
                oLog.error(
                    "NumberFormatException: " + aString + " is not a valid Decimal");
                localizedString = aString;
            }

            break;

        // Integers are parsed with parseLocalizedAsInteger. A parse failure falls back to the raw
        // string and logs an error.
        case 'N': // integer
            try {
                // use integer_default if the value has Integer property type
                localizedString =
                    PRNumberFormat.format(
                        null,
                        "\tinteger_default",
                        false,
                        null,
                        PRNumberFormat.parseLocalizedAsInteger(null, aString));
            } catch (NumberFormatException e) {
                oLog.error(
                    "NumberFormatException: "
                        + aString
                        + " is not a valid Integer");
                localizedString = aString;
            }

            break;

        // Amounts use the currency default pattern and a constant precision argument of -2 instead
        // of the property's precision. A parse failure returns the raw string.
        case 'A': // amount
            try {
                // use currency_default if the value has Amount property type
                localizedString =
                    PRNumberFormat.format(
                        null,
                        "\tcurrency_default",
                        false,
                        null,
                        -2,
                        PRNumberFormat.parseLocalizedAsBigDecimal(null, aString));
            } catch (NumberFormatException e) {
                localizedString = aString;
                oLog.error(
                    "NumberFormatException: " + aString + " is not a valid amount");
            }

            break;

        case 'T':	// rule list
		case 'I':	// class list
            // A value that begins with a tab and "[" and contains "]" is already a message
            // reference, so it is evaluated directly.
            if (aString.regionMatches(0, "\t[", 0, 2)
                && aString.indexOf(']') > -1) {
                MessageEvaluator msgEval = new MessageEvaluator(ThreadContainer.get());
                localizedString = msgEval.getRuleMessage(aString,aDepInfo);
            }
            else if (aString.regionMatches(0, "\\t[", 0, 3)
                && aString.indexOf(']') > -1) {
                // The same reference written with a literal backslash and "t" has those two
                // characters replaced by a real tab before evaluation, so typed text in that form
                // behaves like the tab form.
                aString = StringUtils.concat(
                    0,
                    "\t",
                    aString.substring(2));
                MessageEvaluator msgEval = new MessageEvaluator(ThreadContainer.get());
                localizedString = msgEval.getRuleMessage(aString,aDepInfo);
            }
            else if ((aTableOption != null) && (aTableOption.length() > 0)) {

                // When a table option is set, the lookup goes through getLocalizedTextForTextType.
                localizedString = getLocalizedTextForTextType(aString, aTableOption, aClassName, aPropName, aFieldName, aDepInfo);
            }
            else {
                //looking up by property-name
                MessageEvaluator msgEval = new MessageEvaluator(ThreadContainer.get());
                // Otherwise the value is first looked up as a property-qualified reference. For
                // example, "Open" on property Status of class Data-X becomes a tab followed by
                // "[Data-X.Status]Open". A result equal to the plain value, ignoring case and
                // surrounding whitespace, triggers an unqualified lookup, whose result is kept
                // unless it starts with "**".
                localizedString = msgEval.getRuleMessage(StringUtils.concat(
                    0,
                    "\t[",
                    aClassName,
                    ".",
                    aPropName,
                    "]",
                    aString
                    ),aDepInfo);

                //note that message evaluator returns aString when no rule is found
                if (aString.trim().equalsIgnoreCase(localizedString.trim())) {

                    //unqualified lookup
                    String tempLocalizedString = msgEval.getRuleMessage(aString,aDepInfo);
                    //a result beginning with "**" means no unqualified translation was found
                    if (!tempLocalizedString.regionMatches(0, "**", 0, 2)) {
                        localizedString = tempLocalizedString;
                    }
                }
                else {
                    // A qualified result that starts with "**" also falls back to the unqualified
                    // lookup, and that result is used as it is.
                    if (localizedString.regionMatches(0, "**", 0, 2)) {
                        //no resource with the "[property]messagekey" format was found.
                        //do unqualified lookup
                        localizedString = msgEval.getRuleMessage(aString,aDepInfo);
                    }
                }
		    }

            break;

        case 'i': // Id String
            localizedString = aString;
            break;

        case 's': // unicode string
            localizedString = aString;
            break;

        default:
            localizedString = aString;
        }

        return localizedString;
    }

    /**
     * Maps a stored table value to display text according to aTableOption. Local lists are not
     * localized, prompt lists use the definition's pyLocalizedValue, and field values and class
     * keys go through getFieldOrClassKeyValue and its cache. Remote lists open the table instance
     * from the database and return the table's own spelling of a case-insensitive match. A missing
     * remote instance or an empty table property throws PRRuntimeException; every other miss
     * returns aString.
     */
    private String getLocalizedTextForTextType(String aString, String aTableOption, String aParentClassName, String aPropName, String aFieldName, RuleDependencyInformation aDepInfo){
        if (!(aTableOption.length() > 0)) {
            //table property is empty
            return aString;
        }

        // check which table option we should use
        if ("LocalList".equals(aTableOption)) {
            // local list values are not localized

        } else if ("PromptList".equals(aTableOption)) {

            // Each prompt entry pairs a pyStandardValue with a pyLocalizedValue. The first exact
            // match is used, and an empty localized value falls back to aString.
            ClipboardProperty theTable = DictionaryImpl.getDictionary().getPropertyDefinition(aParentClassName, aPropName).getProperty("pyPromptTableList");

			for (Iterator it = theTable.iterator(); it.hasNext();) {
				ClipboardPage promptPage = ((ClipboardProperty) it.next())
					.getPageValue();
				String entry =
					promptPage.getString("pyStandardValue");

				if (
					aString.equals(
						entry)) {
					String localizedString =
						promptPage.getString(
							"pyLocalizedValue");
					return localizedString.equals("")
						? aString
						: localizedString;
				}
            }
			return aString;

        } else {
            // remote list / field value /  class key edit
            DatabaseImpl db = (DatabaseImpl) ThreadContainer.get().getDatabase();
            // Field values always use the Rule-Obj-FieldValue class, while class keys take their
            // table class from the definition's pyTableClass.
            if ("FieldValue".equals(aTableOption) || "ClassKeyValue".equals(aTableOption)) {
                String tableClassName;

                if ("FieldValue".equals(aTableOption)) {
                    tableClassName = "Rule-Obj-FieldValue";
                }else{ //ClassKeyValue
                	tableClassName = DictionaryImpl.getDictionary().getPropertyDefinition(aParentClassName, aPropName).getString("pyTableClass");
                }

                return getFieldOrClassKeyValue(tableClassName, aParentClassName, aFieldName, aString, aDepInfo);
            }else if ("RemoteList".equals(aTableOption)) {

                // The lookup page holds pxObjClass plus one entry per pyTableKeys row, keyed by
                // pyKeyCaption with pyKeyValue as the value, and the result of db.open replaces
                // it. tableClassKeyString collects the key values for the error messages.
                ClipboardPage lookup = ThreadContainer.get().getPage("");
                ClipboardPage propDef = DictionaryImpl.getDictionary().getPropertyDefinition(aParentClassName, aPropName);
                String tableClassName = propDef.getString("pyTableClass");
                lookup.putString("pxObjClass", tableClassName);
                ClipboardPage keySpec = null;
                ClipboardProperty tableClassKeys = propDef.getProperty("pyTableKeys");
                int keyCount = tableClassKeys.size();
                String tableClassKeyString = "\"";

                for (int idx = 1; idx <= keyCount; idx++) {
                    keySpec = tableClassKeys.getPageValue(idx);
                    tableClassKeyString += (tableClassKeyString.length() == 0 ? "" : "/") + keySpec.getString("pyKeyValue");
                    lookup.putString(keySpec.getString("pyKeyCaption"), keySpec.getString("pyKeyValue"));
                }

                boolean found = false;

                try {
                    lookup = db.open(
                            lookup,
                            ((DictionaryImpl) ThreadContainer.get().getDictionary()).getRulesetList(),
                            false);
                    found = true;
                } catch (DatabaseException e) {
                    found = false;
                }

                if (!found) {
                    throw new PRRuntimeException("RemoteListValidationFailed-InstanceNotFound" +
                            '\t' + tableClassName + '\t' + tableClassKeyString + '\"');
                }

                String tableName = propDef.getString("pyTableAggregate");
                ClipboardProperty theTable = lookup.getProperty(tableName);
                ClipboardPage page = null;

                // An empty aggregate property on the instance is treated as a missing table and
                // also throws.
                if (theTable.isEmpty()) {
                    throw new PRRuntimeException("RemoteListValidationFailed-TablePropertyNotFound" +
                            '\t' + tableClassName + '\t' + tableClassKeyString + '\t' + tableName);
                }

                int pageCount;
                Iterator it = theTable.iterator();
                String value;
                Object item;
                String tableProperty = propDef.getString("pyTableProperty");

                // Page lists and page groups are matched on the pyTableProperty field. A string
                // group with a table property stops when the group has an entry of that name,
                // leaving aString as the result; otherwise it matches entry names and returns the
                // entry's value. A string group without a table property falls through to the
                // string-list match.
                switch (((ClipboardPropertyAPI) theTable).checkMode()) {
                case 'L':
                case 'G':
                    pageCount = theTable.size();

                    for (int i = 1; i <= pageCount; i++) {
                        page = theTable.getPageValue(i);
                        if (page.getString(tableProperty).equalsIgnoreCase(aString)) {
                            return page.getString(tableProperty);
                        }
                    }
                    break;

                case 'g':
                    // the table aggregate is a String Group
                    if (tableProperty != null && !"".equals(tableProperty)) {
                        if (theTable.getPageValue().containsKey(tableProperty)) {
                            break;
                        }
                        // match the string group entry names
                        ClipboardProperty item2 = null;

                        while (it.hasNext()) {
                            item2 = (ClipboardProperty) it.next();

                            if (aString.equalsIgnoreCase(item2.getName())) {
                                return item2.getStringValue();
                            }
                        }
                        break;
                    }
                    // no table property: match against the string values

                case 'l':
                    // List elements can come back from the iterator as properties or as plain
                    // strings, so both are handled, and the table's spelling is returned.
                    value = null;
                    while (it.hasNext()) {
                        item = it.next();
                        if (item instanceof ClipboardProperty) {
                            value = ((ClipboardProperty) item).getStringValue();
                        } else {
                            value = (String) item;
                        }

                        if (aString.equalsIgnoreCase(value)) {
                            return value;
                        }
                    }
                    break;
                }
            } //RemoteList
        } //FieldKeyValue/RemoteList

        return aString;
    }


    /**
     * @param aPage page whose class has changed
     */
    public static void noteChange(ClipboardPage aPage) {
        // Invalidates the cache by the class of the changed page.
        noteChange(aPage.getString("pxObjClass"));
    }

    /**
     * A changed property rule or class rule can change any cached lookup, so both caches are
     * emptied. For any other class, only the cache keys that begin with that class name are
     * removed, and only if the class was recorded as cached.
     */
    public static void noteChange(String aClass) {
        if (aClass.equals("Rule-Obj-Property") ||
                aClass.equals("Rule-Obj-Class")) {
//          it might be that our dictionary properties have changed
            synchronized (gLocalizedTextCacheClasses) {
                gLocalizedTextCacheClasses.clear();
            }
            synchronized (gLocalizedTextCache) {
                gLocalizedTextCache.clear();
            }
        }
        else {
//          some record has changed
            boolean cached;
            synchronized (gLocalizedTextCacheClasses) {
                cached = gLocalizedTextCacheClasses.contains(aClass);
            }
            if (cached == true) {
//              it exists -- delete all records on the field value cache for this table class
                synchronized (gLocalizedTextCache) {
                    // iterate through each ruleset list hash map and delete the relevant records.
                    for (Iterator cacheIter = gLocalizedTextCache.values().iterator(); cacheIter.hasNext(); ) {
                        // Each inner map belongs to one ruleset list, and its keys start with the
                        // table class, so startsWith finds every lookup of the changed class.
                        // Removing through the key-set iterator also removes the map entry.
                        HashMap rulesetMap = (HashMap)(cacheIter.next());
                        for (Iterator rulesetIter = rulesetMap.keySet().iterator(); rulesetIter.hasNext(); ) {
                            String cacheKey = (String) rulesetIter.next();
                            if (cacheKey.startsWith(aClass)) {
                                rulesetIter.remove();
                            }
                        }
                    }
                    synchronized (gLocalizedTextCacheClasses) {
                        gLocalizedTextCacheClasses.remove(aClass);
                    }
                }
            }
        }
    }


    /* answer the field value or class key for a given key value pair
     * retrieved from the database or the cache
     *
     * @param aTableClassName the name that shall be represented by the 'pxObjClass' property
     * @param aParentClassName the value of the inheritance class key
     * @param aFieldName the field name of the field value we want to lookup
     * @param aString the key value for the desired table instance we want to retrieve
     */
    private String getFieldOrClassKeyValue(String aTableClassName,	String aParentClassName, String aFieldName,	String aString, RuleDependencyInformation aDepInfo) {
    	if(aTableClassName.equals("Rule-Obj-FieldValue")){
            String localizedValue = null;
            //here we handle FieldValues
            if ((aTableClassName != null && aTableClassName.length() > 0) &&
                    (aFieldName != null && aFieldName.length() > 0) &&
                    (aString != null && aString.length() > 0)) {

                    localizedValue = DictionaryCache.getLocalizedValue(aParentClassName, aFieldName, aString, aDepInfo);
            }

            // without a localized value, answer aString
            if (localizedValue == null || localizedValue.length() == 0 ) {
                localizedValue = aString;
            }
            return localizedValue;
        }else{
        	//this code block takes care of Class Key Values
        	String encodedRulesetList = ThreadContainer.get().getRequestor().getEncodedRuleSetList();
            // The cache is split by the requestor's encoded ruleset list, because the database
            // lookup below resolves against the ruleset list.
            HashMap localizedTextMap = null;

            // The map for a ruleset list is created under the outer lock, so concurrent callers
            // share one map.
            synchronized (gLocalizedTextCache) {
                localizedTextMap = (HashMap) gLocalizedTextCache.get(encodedRulesetList);

                if (localizedTextMap == null) {
                    localizedTextMap = new HashMap();
                    gLocalizedTextCache.put(encodedRulesetList, localizedTextMap);
                }
            }

            ClassDefinitionImpl tableClass = (ClassDefinitionImpl) ThreadContainer.get().getDatabase().
                                         getClassDef(aTableClassName);
            
        	String inheritanceKeyName = null;
            String inheritanceKeyValue = null;
            String fieldKeyName = null;
            String fieldKeyValue = null;
            String valueKeyName = null;
            String valueKeyValue = null;
             
        	// When the table class uses inheritance, the first key property is the inheritance
        	// key. A field key is taken next only if at least one more key remains after it, and
        	// the final key holds the value. With inheritance and 3 keys all three are used; with
        	// inheritance and 2 keys there is no field key. Without inheritance, 2 keys give a
        	// field key and a value key, and 1 key gives only a value key. Inheritance with a
        	// single key throws PRRuntimeException.
        	int definedTableKeys = tableClass.getKeyPropertyList().size();
            Iterator it = tableClass.getKeyPropertyList().iterator();			
            int keyCount = 0;
            
            if (tableClass.usesInheritance()) {
                inheritanceKeyName = (String) it.next();
                inheritanceKeyValue = aParentClassName == null ? "" : aParentClassName;
                keyCount++;
            }
            
            if(++keyCount < definedTableKeys){
            	if(it.hasNext()){
            		fieldKeyName = (String) it.next();
            		fieldKeyValue = aFieldName == null ? "" : aFieldName;
            	}
            }
                        
            if (it.hasNext()) {
                valueKeyName = (String) it.next();
                valueKeyValue = aString == null ? "" : aString;
            } else {
                throw new PRRuntimeException("table class for class keys edit has too few keys : " +
                                             aTableClassName);
            }
            
            // An example cache key is "Cls|Inh=Data-X|Fld=Status|Val=Open". Unused parts leave
            // empty slots, so a one-key class gives "Cls|||Val=Open". LocalizationCacheInfoEntry
            // parses this layout back, and noteChange matches on its prefix.
            StringBuffer buff = StringBufferFactory.acquire(128);

            //the cache per ruleset list is a nested hash map keyed by
            //<table class>|<inheritance key>=<value>|<field key>=<value>|<value key>=<value>
            buff.append(aTableClassName).append('|');

            if (inheritanceKeyName != null)
                buff.append(inheritanceKeyName).append('=').append(inheritanceKeyValue);
            
            buff.append('|');
            
            if(fieldKeyName !=null)
            	buff.append(fieldKeyName).append('=').append(fieldKeyValue);
            
            buff.append('|');

            buff.append(valueKeyName).append('=').append(valueKeyValue);
            
            String cacheKey = StringBufferFactory.exchangeForString(buff);

            String localizedCacheValue = null;
            
            // The database lookup runs while this ruleset list's map is locked, so concurrent
            // lookups under the same ruleset list wait for it.
            synchronized (localizedTextMap) {
                Object cacheValue = localizedTextMap.get(cacheKey);

                // The sentinel marks a key that was already looked up and not found, so the
                // database call is not repeated. localizedCacheValue then stays null and the key
                // value is returned.
                if (cacheValue != oFieldValueNotFound) {

                    localizedCacheValue = (String) cacheValue;
                    // A plain null means the key was never looked up. The database keys mirror the
                    // parts of the cache key, and a DatabaseException is logged and treated like a
                    // missing instance.
                    if (localizedCacheValue == null) {
                        //look in the database
                        StringMap keys = new HashStringMap();
                        keys.putString("pxObjClass", aTableClassName);
                        if(inheritanceKeyName != null){
                        	keys.putString(inheritanceKeyName, inheritanceKeyValue);
                        }
                        if(fieldKeyName != null){
                        	keys.putString(fieldKeyName, fieldKeyValue);
                        }
                        keys.putString(valueKeyName, valueKeyValue);
                        DatabaseImpl db = (DatabaseImpl) ThreadContainer.get().getDatabase();
                        ClipboardPage results = null;

                        try {
                            results = db.open(keys,
                                              ((DictionaryImpl) ThreadContainer.get().getDictionary()).getRulesetList(),
                                              false);
                        } catch (DatabaseException e) {
                            oLog.error("database exception during class key lookup: " + e.getMessage());
                            e.printStackTrace();
                        }

                        if (results != null) {
                            localizedCacheValue = results.
                                        getString("pyLocalizedValue");
                        }
                    }

                    // Hits and misses are both stored, and the table class is recorded so that
                    // noteChange can purge its entries later. A cache hit simply stores the same
                    // value again.
                    if (localizedCacheValue != null) {
                        localizedTextMap.put(cacheKey, localizedCacheValue);
                    } else {
                        localizedTextMap.put(cacheKey, oFieldValueNotFound);
                    }
                    
                    synchronized (gLocalizedTextCacheClasses) {
                        gLocalizedTextCacheClasses.add(aTableClassName);
                    }
                }
            }

            // An empty localized value also falls back to the key value.
            if (localizedCacheValue == null || localizedCacheValue.length() == 0) {
                localizedCacheValue = valueKeyValue;
            }

            return localizedCacheValue;        	
    	}
    }
    
    /**
     * Converts display text typed by a user back into the stored form for string scalars, the
     * reverse of getLocalizedText; any other mode gives an empty string. Dates and numbers are
     * formatted with the constant en_US locale. Rule-list and class-list values are mapped through
     * the table option named by the first character of pyTableOption. Remote-list problems are
     * added as messages on aProperty instead of being thrown, and a page-list match also writes
     * the table's spelling into aProperty.
     */
    public String getStandardText(ClipboardProperty aProperty, String aValue) {

        DatabaseImpl db = (DatabaseImpl) ThreadContainer.get().getDatabase();
        ClipboardProperty theTable = null;
        ClipboardPage lookup = null;
        String tableName, tableProperty;
        String tableClassName = null;
        String tableClassKeyString = "";
        String value, strPropertyValue = "";
        ClipboardPage page;
        ClipboardProperty item;
        Iterator it = null;
        boolean found = false;
        int pageCount, keyCount = 0;
        char propertyMode;
        char propertyType;
        String target = aValue;

        ClipboardPage propDef = DictionaryImpl.getDictionary().getPropertyDefinition(aProperty);

        propertyMode = aProperty.getMode();
        propertyType = aProperty.getType();

        if (propertyMode == 's') {
            switch (propertyType) {

            case 'C':        // time of day
                Date parseDate =
                    PRDateFormat.parseInternalDate(target);

                if (parseDate != null) {
                    strPropertyValue =
                        PRDateFormat.format(
                            "en_US",
                            "GMT",
                            "\ttime_default",
                            parseDate);
                } else {
                    oLog.error(
                        "Date Format not supported: " + target);
                    strPropertyValue = target;
                }
                break;

            case 'D':        // date
                parseDate = PRDateFormat.parseInternalDate(target);

                if (parseDate != null) {
                    // use date_default if the value has Date property type
                    strPropertyValue =
                        PRDateFormat.format(
                            "en_US",
                            "GMT",
                            "\tdate_default",
                            parseDate);
                } else {
                    oLog.error("Date Format not supported: " + target);
                    strPropertyValue = target;
                }
                break;

            case 'M':        // time stamp
                parseDate = PRDateFormat.parseInternalDate(target);
                if (parseDate != null) {
                    strPropertyValue =
                        PRDateFormat.format(
                            "en_US",
                            null,
                            "\tdatetime_default",
                            parseDate);
                } else {
                    oLog.error(
                        "DateTime Format not supported: " + target);
                    strPropertyValue = target;
                }
                break;

            case 'E':        // double
            case 'R':        // decimal
                try {
                    // use decimal_default if the value has Decimal property type
                    strPropertyValue =
                        PRNumberFormat.format(
                            "en_US",
                            "\tdecimal_default",
                            false,
                            null,
                            aProperty.getDecimalPrecision(),
                            PRNumberFormat.parseLocalizedAsBigDecimal(null, target));

                } catch (NumberFormatException e) {
                    oLog.error(
                        "NumberFormatException: "
                            + target
                            + " is not a valid Decimal");
                    strPropertyValue = target;
                }
                break;

            case 'N':	// integer
                try {
                    // use integer_default if the value has Integer property type
                    strPropertyValue =
                        PRNumberFormat.format(
                            "en_US",
                            "\tinteger_default",
                            false,
                            null,
                            PRNumberFormat.parseLocalizedAsInteger(null, target));
                } catch (NumberFormatException e) {
                    oLog.error(
                        "NumberFormatException: "
                            + target
                            + " is not a valid Integer");
                    strPropertyValue = target;
                }
                break;

            case 'A':        // amount
                try {
                    // use currency_default if the value has Amount property type
                    strPropertyValue =
                        PRNumberFormat.format(
                            "en_US",
                            "\tcurrency_default",
                            false,
                            null,
                            -2,
                            PRNumberFormat.parseLocalizedAsBigDecimal(null, target));
                } catch (NumberFormatException e) {
                    strPropertyValue = target;
                    oLog.error(
                        "NumberFormatException: "
                            + target
                            + " is not a valid amount");
                }
                break;

            case 'T':        // rule list
            case 'I':
                // check which table option we should use
                String tableEditOption = propDef.getString("pyTableOption");

                // The first character of pyTableOption picks the mapping: 'P' for a prompt list,
                // 'C' for a class key, 'F' for a field value, 'L' for a local list and 'R' for a
                // remote list. An empty option clears the table-edit flag on the property and
                // returns the text unchanged.
                if (tableEditOption.length() > 0) {

                    switch (tableEditOption.charAt(0)) {
                    case 'P':
                        // A prompt entry whose pyLocalizedValue equals the text gives its
                        // pyStandardValue, or the text itself when that standard value is empty.
                        // No match returns the text.
                        theTable = propDef.getProperty("pyPromptTableList");

                        for (it = theTable.iterator(); it.hasNext();) {
                            item = (ClipboardProperty) it.next();
                            ClipboardPage promptPage = item.getPageValue();

                            String entry = promptPage.getString("pyLocalizedValue");

                            if (target.equals(entry)) {
                                strPropertyValue =
                                    promptPage.getString("pyStandardValue");

                                if (strPropertyValue.equals("")) {
                                    strPropertyValue = entry;
                                }
                            }
                        }

                        if (strPropertyValue.equals("")) {
                            strPropertyValue = target;
                        }
                        break;

                    case 'C':
                    	// For class keys, only a pyTableClass of Rule-Obj-FieldValue, in any case,
                    	// is mapped, and it is mapped the same way as field values below. Any
                    	// other table class returns the text unchanged.
                    	PublicAPI tools = ThreadContainer.get().getPublicAPI();
                        tableClassName = propDef.getString("pyTableClass");
                        if(tableClassName.equalsIgnoreCase("Rule-Obj-FieldValue")){
                            ClipboardPage dbPage = tools.createPage("Code-Pega-List" , "");

                            try {
                                dbPage.putString("pyObjClass", "Rule-Obj-FieldValue");
                                dbPage.putString("pyFieldName", aProperty.getName());

                                tools.getDatabase().list(dbPage, false);

                                ClipboardProperty prop, list = dbPage.getProperty("pxResults");

                                if (list != null) {
                                    for (Iterator itr = list.iterator();
                                            itr.hasNext(); ) {
                                        prop = (ClipboardProperty) itr.next();
                                        page = prop.getPageValue();

                                        String localizedValue =
                                            page.getString("pyLocalizedValue");

                                        if (localizedValue.equals(target)) {
                                            strPropertyValue =
                                                page.getString("pyFieldValue");
                                            break;
                                        }
                                    }
                                }
                            }
                            catch (DatabaseException ex) {
                                oLog.error("Database exception during listing Rule-Obj-FieldValue instances: " + ex.getMessage());
                                strPropertyValue = aProperty.getStringValue();
                            }

                        }

                        if (strPropertyValue.equals("")) {
                            strPropertyValue = target;
                        }
                        break;

                    case 'F':

                        tools = ThreadContainer.get().getPublicAPI();
                        // Lists the field value instances whose pyFieldName is the property's
                        // name, and returns the pyFieldValue of the first one whose
                        // pyLocalizedValue equals the text. A DatabaseException falls back to the
                        // property's current value, and no match falls back to the text.
                        ClipboardPage dbPage = tools.createPage("Code-Pega-List" , "");

                        try {
                            dbPage.putString("pyObjClass", "Rule-Obj-FieldValue");
                            dbPage.putString("pyFieldName", aProperty.getName());

                            tools.getDatabase().list(dbPage, false);

                            ClipboardProperty prop, list = dbPage.getProperty("pxResults");

                            if (list != null) {
                                for (Iterator itr = list.iterator();
                                        itr.hasNext(); ) {
                                    prop = (ClipboardProperty) itr.next();
                                    page = prop.getPageValue();

                                    String localizedValue =
                                        page.getString("pyLocalizedValue");

                                    if (localizedValue.equals(target)) {
                                        strPropertyValue =
                                            page.getString("pyFieldValue");
                                        break;
                                    }
                                }
                            }
                        }
                        catch (DatabaseException ex1) {
                            oLog.error("Database exception during listing Rule-Obj-FieldValue instances: " + ex1.getMessage());
                            strPropertyValue = aProperty.getStringValue();
                        }

                        if (strPropertyValue.equals("")) {
                            strPropertyValue = target;
                        }

                        break;

                    case 'L':
                        strPropertyValue = target;
                        break;

                    case 'R':
                        // The remote table instance is opened from pyTableKeys in the same way as
                        // in getLocalizedTextForTextType. Page lists and page groups compare
                        // pyTableProperty case-insensitively, while string lists prefer an exact
                        // match and otherwise take a case-insensitive one.
                        lookup = ThreadContainer.get().getPage("");
                        tableClassName = propDef.getString("pyTableClass");
                        lookup.putString("pxObjClass", tableClassName);
                        ClipboardPage keySpec = null;
                        ClipboardProperty tableClassKeys = propDef.getProperty("pyTableKeys");
                        keyCount = tableClassKeys.size();
                        tableClassKeyString = "\"";

                        for (int idx = 1; idx <= keyCount; idx++) {
                            keySpec = tableClassKeys.getPageValue(idx);
                            tableClassKeyString += (tableClassKeyString.length() == 0 ? "" : "/")
                                    + keySpec.getString("pyKeyValue");
                            lookup.putString(keySpec.getString("pyKeyCaption"), keySpec
                                    .getString("pyKeyValue"));
                        }

                        try {
                            lookup = db.open(lookup, ((DictionaryImpl) ThreadContainer.get().getDictionary()).getRulesetList(),
                                    false);
                            found = true;
                        } catch (DatabaseException e) {
                            found = false;
                        }

                        if (!found) {
                            aProperty.addMessage("RemoteListValidationFailed-InstanceNotFound" +
                                                 '\t' + tableClassName + '\t' + tableClassKeyString + '\"');
                        }else{


                        tableName = propDef.getString("pyTableAggregate");

                        theTable = lookup.getProperty(tableName);
                        page = null;

                        if (theTable.isEmpty()) {
                            aProperty.addMessage("RemoteListValidationFailed-TablePropertyNotFound" +
                                                 '\t' + tableClassName + '\t' + tableClassKeyString + '\t' + tableName);
                        } else {
                            it = theTable.iterator();
                            tableProperty = propDef.getString("pyTableProperty");

                            switch (((ClipboardPropertyAPI) theTable).checkMode()) {

                            case 'g':
                                // the table aggregate is a String Group
                                if (tableProperty != null && !"".equals(tableProperty)) {
                                    // For a string group with a table property, entry names are
                                    // matched. An exact match keeps strPropertyValue empty, so the
                                    // text is used, while a case-insensitive match returns the
                                    // entry's own name. Without a table property the group falls
                                    // through to the string-list match.
                                    if (!theTable.getPageValue().containsKey(tableProperty)) {
                                        // the entries specified in the string group are enterable, but have to be complete;
                                        // we only check for case insensitive matches here
                                        item = null;

                                        while (it.hasNext()) {
                                            item = (ClipboardProperty) it.next();

                                            if (target.equals(item.getName())) {
                                                break;
                                            }
                                            else if (target.equalsIgnoreCase(item.getName())) {
                                                strPropertyValue = item.getName();
                                                break;
                                            }
                                        }

                                        if (strPropertyValue.equals("")) {
                                            strPropertyValue = target;
                                        }
                                    }

                                    break;
                                }
                                // no table property: match against the string values

                            case 'l':
                                value = null;

                                while (it.hasNext()) {
                                    Object listItem = it.next();

                                    if (listItem instanceof ClipboardProperty) {
                                        value = ((ClipboardProperty) listItem).getStringValue();
                                    } else {
                                        value = (String) listItem;
                                    }

                                    if (target.equals(value)) {
                                        strPropertyValue = target;
                                        break;
                                    }else if (target.equalsIgnoreCase(value)) {
                                        strPropertyValue = value;
                                        break;
                                    }
                                }

                                if (strPropertyValue.equals("")) {
                                    strPropertyValue = target;
                                }
                                break;

                            case 'G':
                            case 'L':

                                pageCount = theTable.size();

                                for (int i = 1; i <= pageCount; i++) {
                                    page = theTable.getPageValue(i);

                                    if (page.getString(tableProperty).equalsIgnoreCase(target)) {
                                        ((ClipboardPropertyAPI) aProperty).setValueWithoutClearingMessages(page.
                                                getString(tableProperty));
                                        strPropertyValue = page.getString(tableProperty);
                                        break;
                                    }
                                }

                                if (strPropertyValue.equals("")) {
                                    strPropertyValue = target;
                                }
                                break;
                            }

                        }

                      }
                        break;
                    }
                }
                else {
                    // there is no table option enabled, reset the table info bit
                    PropertyInfoImpl propChar = ((ClipboardPropertyAPI) aProperty).getPropertyInfo();
                    ((ClipboardPropertyAPI) aProperty).setPropertyInfo(propChar.changeTableEdit(false));
                    if (oLog.isDebugEnabled()) {
                        oLog.debug("property \"" + aProperty.getName() + "\" had a table type, but the property definition has no table edit option.  resetting table edit attribute to false");
                    }
                    strPropertyValue = target;
                }
                break;

            default:
                strPropertyValue = target;
            }
        }

        return strPropertyValue;
    }

    /**
     * Validates a property that is not an element of a list or group.
     */
    public final boolean validate(ClipboardProperty aProperty, boolean aForceExpand) {
        return validate(aProperty, aForceExpand, false);
    }

    /**
     * perform editing operations on the property to see whether or not
     * the value content is consistant with the delivered property definition.
     * A property whose mode does not match the definition is reconciled to
     * the definition where possible.
     * @param aProperty Property to validate
     * @param aForceExpand if true, expand the property stream before validating
     * @param aIsListOrGroupElement if true, compare against the scalar form of the definition mode
     * @return valid
     */
    public final boolean validate(ClipboardProperty aProperty, 
                                    boolean aForceExpand,
                                    boolean aIsListOrGroupElement ) {
        // aOption is always 2, so a mode or type mismatch is always handed to
        // reconcilePropertyToDefinition first and is only reported when that fails.
        int aOption = 2;

        if (aForceExpand) {
            ((ClipboardPropertyAPI) aProperty).expandStream();
        }

        char propMode = ((ClipboardPropertyAPI) aProperty).checkMode();
        char defMode = getMode();
        if(aIsListOrGroupElement){
        // An element of a list or group is compared with the scalar form of this definition's
        // mode.
        defMode = convertAggregateModeToScalar(defMode);
        }
        char propType = ((ClipboardPropertyAPI) aProperty).checkType();
        char defType = getType();

        // attempt to reconcile the property to the definition
        if (propMode != defMode) {
            if (aOption != 2 ||
                    !reconcilePropertyToDefinition(aProperty, propMode)) {
                aProperty.addMessage("BadPropertyMode" + '\t' + aProperty.getName() +
                                     '\t' + aProperty.getModeName() + '\t' + getModeName());
                return false;
            } else {
                propMode = ((ClipboardPropertyAPI) aProperty).checkMode();
            }
        }

        // A property type of '?' skips the type check. Two mixes are accepted without reconciling:
        // a decimal 'R' property under an amount 'A' definition, and an integer 'N' property under
        // an amount or decimal definition. For example, a property typed 'N' against a definition
        // typed 'R' goes straight to validateData.
        if (propType != '?' && propType != defType) {
            boolean thisMixOk = false;

            switch (propType) {
            case 'R':
                thisMixOk = (defType == 'A');
                break;

            case 'N':
                thisMixOk = (defType == 'A') || (defType == 'R');
                break;
            }

            if (!thisMixOk) {
                // attempt to reconcile the property to the definition (bad type)
                if (aOption != 2 ||
                        !reconcilePropertyToDefinition(aProperty, propMode)) {
                    aProperty.addMessage("BadPropertyType" + '\t' + aProperty.getName() +
                                         '\t' + aProperty.getTypeName() + '\t' + getTypeName());
                    return false;
                } else {
                    propType = ((ClipboardPropertyAPI) aProperty).checkType();
                }
            }
        }

        // validateData reads mode and type from the property again, so it uses the values
        // reconciled above.
        return validateData(this, aProperty, null, null, null, null, aForceExpand);
    }

    /**
     * Validate the data aValue is the correct type and mode of the property aPropertyName in the class aClassName.
     * @param aClassName Classname that contains the property to validate
     * @param aPropertyName Name of the property to validate the value against
     * @param aValue the value to validate against the property definition in the class
     * @return error message key, or null if validation was successful
     */
    public final String validate(String aClassName, String aPropertyName, String aValue) {
        // Validates a value with no property. Messages collect in msgList, and a failure returns
        // them joined by ClipboardUtilities.messageListToString; success returns null.
        List msgList = new ArrayList();
        boolean isValid = validateData(this, null, aClassName, aPropertyName, aValue, msgList, false);
        if (isValid) {
            return null;
        }
        else {
            return ClipboardUtilities.messageListToString(msgList, true);
        }
    }


    /**
     * validate a property's value against a table (list, prompt list,
     * remote list, field value, class key)
     * @param aProperty Property to validate
     * @return true if validate
     */
    boolean validateAgainstTable(ClipboardProperty aProperty, String aClassName, String aPropertyName, String aValue, List aRawMessageList, ClipboardPage aPropertyDefinition) {

        // Checks a value against the table edit named by the property definition's pyTableOption:
        // prompt list 'P', local list 'L', field value 'F', class key 'C' or remote list 'R'. A
        // case-insensitive match rewrites an attached property to the table's own spelling without
        // clearing its messages. A missing definition, a definition used for localization and a
        // definition without a table option all pass. An option starting with any other letter
        // leaves valid false and adds no message.
        int keyCount = 0;
        boolean valid = false;
        boolean found = false;
        DatabaseImpl db = (DatabaseImpl) ThreadContainer.get().getDatabase();
        ClassDefinitionImpl tableClass = null;
        ClipboardProperty theTable = null;
        ClipboardPage lookup = null;
        String tableName, tableProperty;
        String tableClassName = null;
        String tableClassKeyString = "";
        String value, keyProp = null;
        Object item;
        ClipboardPage page;
        Iterator it = null;

        boolean noProperty = (aProperty == null);
        String target, className, propName;
        if (noProperty) {
            target = aValue;
            className = aClassName;
            propName = aPropertyName;
        }
        else {
            // For an attached property, the value, class and name come from the property and its
            // parent, and the passed ones are ignored.
            target = aProperty.getStringValue();
            className = DictionaryImpl.getParentClassName(aProperty);
            propName  = DictionaryImpl.getDictionaryName(aProperty);
        }

        // if no property definition was passed in, look it up
        ClipboardPage propDef = aPropertyDefinition;
        if (propDef == null) {
            propDef = DictionaryImpl.getDictionary().getPropertyDefinition(className, propName);
        }

        // without a property definition there is no table to validate against
        if (propDef == null) {
            return true;
        }

        // check if the table is used for localization
        String localization = propDef.getString("pyUseForLocalization");
        // A definition whose pyUseForLocalization is "true", in any case, only localizes values,
        // so the value is not checked here.
        if (!localization.equalsIgnoreCase("true")) {
            // check for table usage
            String tableEditOption = propDef.getString("pyTableOption");

            // An empty table option means the property's table-edit flag is stale. The flag is
            // cleared so that validateStringProperty no longer calls this method for the property.
            if (tableEditOption.length() <= 0) {
                // there is no table option enabled
                // reset the table info bit
                if (noProperty == false) {
                    PropertyInfoImpl propChar = ((ClipboardPropertyAPI) aProperty).getPropertyInfo();
                    ((ClipboardPropertyAPI) aProperty).setPropertyInfo(propChar.changeTableEdit(false));
                    if (oLog.isDebugEnabled()) {
                        oLog.debug("property \"" + aProperty.getName() + "\" had a table type, but the property definition has no table edit option.  resetting table edit attribute to false");
                    }
                }
                return true;
            }

            // Prepare to check list
            switch (tableEditOption.charAt(0)) {

            // Prompt entries are matched on pyStandardValue. For "open" against an entry "Open",
            // target becomes "Open" and the property is set to it. The ValueNotInPromptList
            // message carries the value and the property name.
            case 'P':        // prompt list stored in the PropertyDefinition instance

                // Now check if value exists in list
                theTable = propDef.getProperty("pyPromptTableList");
                for (it = theTable.iterator(); it.hasNext(); ) {
                    item = it.next();
                    ClipboardPage promptPage = ((ClipboardProperty) item).getPageValue();
                    String entry = promptPage.getString("pyStandardValue");

                    if (target.equals(entry)) {
                        valid = true;
                        break;
                    }
                    else if (target.equalsIgnoreCase(entry)) {

                        target = entry;

                        if (noProperty == false) {
                            ((ClipboardPropertyAPI) aProperty).setValueWithoutClearingMessages(entry);
                        }

                        valid = true;
                        break;
                    }
                }

                if (valid == false) {
                    String message = "ValueNotInPromptList" + '\t' + target + '\t' + propName;

                    if (noProperty) {
                        aRawMessageList.add(message);
                    }
                    else {
                        aProperty.addMessage(message);
                    }
                }

                break;

            // Local lists work like prompt lists, but compare the plain strings in pyTableList.
            case 'L':        // string list stored in the PropertyDefinition instance

                // Now check if value exists in list
                theTable = propDef.getProperty("pyTableList");

                for (it = theTable.iterator(); it.hasNext(); ) {
                    String entry = ((ClipboardProperty) it.next()).getStringValue() ;
                    if (target.equals(entry)) {
                        valid = true;
                        break;
                    }
                    else if (target.equalsIgnoreCase(entry)) {

                        target = entry;

                        if (noProperty == false) {
                            ((ClipboardPropertyAPI) aProperty).setValueWithoutClearingMessages(target);
                        }

                        valid = true;
                        break;
                    }
                }

                if (valid == false) {
                    String message = "ValueNotInLocalList" + '\t' + target + '\t' + propName;

                    if (noProperty) {
                        aRawMessageList.add(message);
                    }
                    else {
                        aProperty.addMessage(message);
                    }
                }

                break;

            // For field values, the inheritance key takes pyFieldClass or, if that is empty, the
            // class name. The middle key takes pyFieldName or aPropertyName, and the last key
            // takes the value. For class Data-X, field Status and value Open, tableClassKeyString
            // becomes "Data-X/Status/Open" for the failure message. Which keys exist follows the
            // same counting rule as in getFieldOrClassKeyValue.
            case 'F':        // field value, or name-value pair

                tableClassName = "Rule-Obj-FieldValue";

                tableClass = (ClassDefinitionImpl) ThreadContainer.get().getDatabase().getClassDef(tableClassName);

                // open the row to check for the existence of the field value
                HashStringMap hsmKeys = new HashStringMap();
                hsmKeys.putString("pxObjClass", tableClassName);

                int tableKeys = tableClass.getKeyPropertyList().size();
                it = tableClass.getKeyPropertyList().iterator();

                keyProp = null;

                if (tableClass.usesInheritance()) {
                    String key;
                    keyProp = (String) it.next();
                    key = propDef.getString("pyFieldClass");

                    if (key.length() == 0) {
                        key = className;
                    }
                    hsmKeys.putString(keyProp, key);

                    tableClassKeyString = StringUtils.concat(0, key, "/");

                    keyCount++;
                }

                if (++keyCount < tableKeys) {
                    if (it.hasNext()) {
                        String key;
                        keyProp = (String) it.next();
                        key = propDef.getString("pyFieldName");

                        if (key.length() == 0) {
                            key = aPropertyName;
                        }

                        hsmKeys.putString(keyProp, key);

                        tableClassKeyString = StringUtils.concat(0, tableClassKeyString, key, "/");
                    }
                }

                if (it.hasNext()) {
                    keyProp = (String) it.next();
                    hsmKeys.putString(keyProp, target);

                    tableClassKeyString = StringUtils.concat(0, tableClassKeyString, target);
                } else {
                    throw new PRRuntimeException("table class for class keys edit has too few keys.  property: " + propName);
                }

                try {
                    lookup = db.open(hsmKeys,
                                        ((DictionaryImpl) ThreadContainer.get().getDictionary()).getRulesetList(),
                                        false);

                    // found is true only when db.open returns an instance. A DatabaseException is
                    // logged and counts as not found.
                    if (lookup != null) {
                        found = true;
                    }
                } catch (DatabaseException e) {
                    oLog.error("database exception during Rule-Obj-FieldValue lookup: " + e.getMessage());
                    e.printStackTrace();
                    found = false;
                }

                // A found instance supplies the stored value of the last key, so the property
                // takes the database's spelling of the key.
                if (found) {
                    valid = true;

//                   also returns the property key value so already looked-up key value returned to the user
                    if (noProperty == false) {
                        ((ClipboardPropertyAPI) aProperty).setValueWithoutClearingMessages(lookup.getString(keyProp));
                    }
                }

                if (valid == false) {
                    String message = StringUtils.concat(0, "ClassKeyValidationFailed-InstanceNotFound\t", tableClassName, "\t", tableClassKeyString);

                    if (noProperty) {
                        aRawMessageList.add(message);
                    } else {
                        aProperty.addMessage(message);
                    }
                }

                break;

            // Class keys use pyTableClass. The inheritance key takes the property's class, the
            // middle key takes pyTableSelector, and the last key takes the value.
            case 'C':        // class key

                hsmKeys = new HashStringMap();
                tableClassName = propDef.getString("pyTableClass");

                tableClass = (ClassDefinitionImpl) ThreadContainer.get().getDatabase().getClassDef(tableClassName);

                // open the row to check for the existence of the intance
                hsmKeys.putString("pxObjClass", tableClassName);

                int definedTableKeys = tableClass.getKeyPropertyList().size();
                it = tableClass.getKeyPropertyList().iterator();

                keyProp = null;

                if (tableClass.usesInheritance()) {
                    String keyValue;
                    keyProp = (String) it.next();
                    keyValue = className;
                    hsmKeys.putString(keyProp, keyValue);
                    tableClassKeyString = StringUtils.concat(0, keyValue, "/");

                    keyCount++;
                }

                if (++keyCount < definedTableKeys) {
                    if (it.hasNext()) {
                        String keyValue;
                        keyProp = (String) it.next();
                        keyValue = propDef.getString("pyTableSelector");
                        hsmKeys.putString(keyProp, keyValue);

                        tableClassKeyString = StringUtils.concat(0, tableClassKeyString, keyValue, "/");
                    }
                }

                if (it.hasNext()) {
                    keyProp = (String) it.next();
                    hsmKeys.putString(keyProp, target);

                    tableClassKeyString = StringUtils.concat(0, tableClassKeyString, target);
                }
                else {
                    throw new PRRuntimeException("table class for class keys edit has too few keys.  property: " + propName);
                }

                try {
                    lookup = db.open(hsmKeys,
                                    ((DictionaryImpl) ThreadContainer.get().getDictionary()).getRulesetList(),
                                    false);

                    if (lookup != null) {
                        found = true;
                    }
                }
                catch (DatabaseException e) {
                    oLog.error("database exception during class key lookup: " + e.getMessage());
                    e.printStackTrace();
                    found = false;
                }

                if (found) {
                    valid = true;
//                  also returns the property key value so already looked-up key value returned to the user
                    if (noProperty == false) {
                        ((ClipboardPropertyAPI) aProperty).setValueWithoutClearingMessages(lookup.getString(keyProp));
                    }
                }

                if (valid == false) {
                    String message = StringUtils.concat(0, "ClassKeyValidationFailed-InstanceNotFound\t", tableClassName, "\t", tableClassKeyString);

                    if (noProperty) {
                        aRawMessageList.add(message);
                    }
                    else {
                        aProperty.addMessage(message);
                    }
                }

                break;

             // Remote lists open the instance named by pyTableKeys and then search its
             // pyTableAggregate property using pyTableProperty. The break statements inside the
             // not-found branches end case 'R' early.
             case 'R':	// remote list stored in a database instance

                hsmKeys = new HashStringMap();
                tableClassName = propDef.getString("pyTableClass");
                hsmKeys.putString("pxObjClass", tableClassName);
                ClipboardPage keySpec = null;
                ClipboardProperty tableClassKeys = propDef.getProperty("pyTableKeys");
                keyCount = tableClassKeys.size();
                tableClassKeyString = "\"";

                // iterate thru the keys and build up the keymap to get the correct table instance

                for (int idx = 1; idx <= keyCount; idx++) {
                    keySpec = tableClassKeys.getPageValue(idx);
                    tableClassKeyString += (tableClassKeyString.length() == 0 ? "" : "/") + keySpec.getString("pyKeyValue");

                    String sTableKeyPropName = keySpec.getString("pyKeyCaption");
                    
                    // A caption written with a leading period, such as ".pyLabel", is used without
                    // the period, so both spellings address the same key.
                    if (sTableKeyPropName.length() > 0 && sTableKeyPropName.charAt(0) == '.') {
                    	sTableKeyPropName = StringPool.add(sTableKeyPropName, 1);
                    }

                    hsmKeys.putString(sTableKeyPropName, keySpec.getString("pyKeyValue"));
                }

                try {
                    lookup = db.open(hsmKeys, ((DictionaryImpl) ThreadContainer.get().getDictionary()).getRulesetList(), false);
                    if (lookup != null) {
                        found = true;
                    }
                } catch (DatabaseException e) {
                    found = false;
                }

                if (!found) {
                    // not found is an error
                    valid = false;
                    String message = StringUtils.concat(0, "RemoteListValidationFailed-InstanceNotFound\t", tableClassName, "\t", tableClassKeyString, "\"");

                    if (noProperty) {
                            aRawMessageList.add(message);  
                    }
                    else {
                            aProperty.addMessage(message);
                    }
                    // stop here jumping out of case 'R'
                    break;
                }

                tableName = propDef.getString("pyTableAggregate");

                theTable =  lookup.getProperty(tableName);

                page = null;

                if (theTable.isEmpty()) {
                    valid = false;
                    String message = StringUtils.concat(0, "RemoteListValidationFailed-TablePropertyNotFound\t", tableClassName, "\t", tableClassKeyString, "\t", tableName);
                    if (noProperty) {
                        aRawMessageList.add(message);  
                    }
                    else {
                        aProperty.addMessage(message);
                    }
                    break; // break out of case 'R'
                }

                // got the table property

                it = theTable.iterator();
                tableProperty =  propDef.getString("pyTableProperty");

                // Page lists and page groups match pyTableProperty case-insensitively and copy the
                // table's spelling into the property. The message key has "List" or "Group"
                // appended directly to RemoteListValidationFailed-NoMatchInPage.
                switch (((ClipboardPropertyAPI) theTable).checkMode())
                {

                    case 'G':
                    case 'L':

                        int pageCount = theTable.size();

                        for (int i = 1; i <= pageCount; i++ )
                        {
                            page = theTable.getPageValue(i);
                            if (page.getString(tableProperty).equalsIgnoreCase(target))
                            {
                                if (noProperty == false)
                                {
                                    ((ClipboardPropertyAPI) aProperty).setValueWithoutClearingMessages(page.getString(tableProperty));
                                }
                                valid = true;
                                break;
                            }
                        }

                        if (valid == false)
                        {
                            String message = StringUtils.concat(0,
                                    "RemoteListValidationFailed-NoMatchInPage" ,
                                    ((ClipboardPropertyAPI) theTable).checkMode() == 'L'?"List":"Group",
                                    "\t",   tableClassName,
                                    "\t",   tableClassKeyString,
                                    "\t",   tableName,
                                    "\t",   target );

                            if (noProperty) {
                                aRawMessageList.add(message);
                            }
                            else {
                                aProperty.addMessage(message);
                            }
                        }

                        break;


                    // A string group with a table property passes when the group has an entry of
                    // that name, and otherwise matches entry names. A string group without a table
                    // property falls through to the string-list match. A table mode with no case
                    // here leaves valid false and adds no message.
                    case 'g':
                        // the table aggregate is a String Group
                        if (tableProperty != null && !"".equals(tableProperty)) {

                            if (theTable.getPageValue().containsKey(tableProperty))
                            {
                                valid = true;
                                break;
                            }

                            // the entries in the string group are enterable, but have to be complete; only check for case insenstive matches here
                            ClipboardProperty item2 = null;
                            while (it.hasNext()) {
                                item2 = (ClipboardProperty) it.next();

                                if (target.equals(item2.getName())) {
                                    valid = true;
                                    break;
                                }
                                else if (target.equalsIgnoreCase(item2.getName())) {
                                    if (noProperty == false)
                                    {
                                        ((ClipboardPropertyAPI) aProperty).setValueWithoutClearingMessages(item2.getName());
                                    }

                                    valid = true;
                                    break;
                                }
                            }

                            if (valid == false)
                            {
                                String message = StringUtils.concat(0,
                                        "RemoteListValidationFailed-NoMatchOnStringGroupName" ,
                                        "\t",   tableClassName,
                                        "\t",   tableClassKeyString,
                                        "\t",   tableName,
                                        "\t",   target );

                                if (noProperty) {
                                    aRawMessageList.add(message);
                                }
                                else {
                                    aProperty.addMessage(message);
                                }
                            }

                            break;
                        }
                        // no table property: match against the string values


                    case 'l':
                    // String lists, and mode 'y', compare element values, trying an exact match
                    // before a case-insensitive one. Elements can be properties or plain strings.
                    case 'y':
                        value = null;
                        while (it.hasNext()) {
                            item = it.next();

                            if (item instanceof ClipboardProperty) {
                                value = ((ClipboardProperty) item).getStringValue();
                            }
                            else {
                                value = (String) item;
                            }

                            if (target.equals(value)) {
                                valid = true;
                                break;
                            }
                            else if (target.equalsIgnoreCase(value)) {
                                if (noProperty == false) {
                                    ((ClipboardPropertyAPI) aProperty).setValueWithoutClearingMessages(value);
                                }
                                valid = true;
                                break;
                            }
                        }

                        if (!valid) {
                            String message = StringUtils.concat(0,
                                    "RemoteListValidationFailed-NoMatchWithinString" ,
                                    (theTable.isList() ? "List" : "Group"),
                                    "\t",   tableClassName,
                                    "\t",   tableClassKeyString,
                                    "\t",   tableName,
                                    "\t",   target );

                            if (noProperty) {
                                aRawMessageList.add(message);
                            }
                            else {
                                aProperty.addMessage(message);
                            }
                        }

                        break;
                }

                break;

            }
        }
        else {
            valid = true;
        }

        return valid;
    }


    /**
     * reconcilePropertyToDefinitions
     * @param aProperty Property to reconcile
     * @return true if reconcile was successful, false if not
     */
    private boolean reconcilePropertyToDefinition(ClipboardProperty aProperty, char aMode) {

        boolean valid = true;

        // does the property have a entry code stuffed into it
        String attr = ((ClipboardPropertyAPI) aProperty).getAttribute();
        // parseAttribute runs before the code search, so the attribute is applied even when no
        // entry code matches.
        if (attr != null && attr.length() > 0) {
            ((ClipboardPropertyAPI) aProperty).parseAttribute(attr);

            // search for the code, needs to match expanded code
            int start = attr.indexOf("@Z:");
            if (start > -1) {
                start += 3;

                StringBuffer code = StringBufferFactory.acquire(attr.length() - start);
                code.append(attr.substring(start, attr.length()));

                // The code runs from just after "@Z:" up to the next colon; for "@Z:abc:" it is
                // "abc". A colon right at the start of the code skips the comparison.
                int end = code.indexOf(":");
                if (end > 0) {

                    // mode/type match?  then the reference is correct
                    if (code.substring(0, end).equals(getEntryCode())) {
                        StringBufferFactory.release(code);
                        return valid;
                    }
                    else if (aProperty.getType() == '?') {
                        // set the mode to the expected ones
                        StringBufferFactory.release(code);

                        // change the property if it is a simple property.  lists
                        // we must purly change the child properties.

                        if (((ClipboardPropertyAPI) aProperty).checkMode() == 's') {

                            ((ClipboardPropertyAPI) aProperty).parseAttribute(StringUtils.concat(0, "@Z:", getEntryCode(), ":"));
                            return valid;
                        }
                    }
                }
            } // code match
        } // attribute is acceptable

        // redefine property information
        ClipboardPage parentPage = null;
        ClipboardProperty parentProperty = null;
        ClipboardObject parent = ((ClipboardObject) aProperty).getParent();
        // A page whose own parent is a group property is treated as a group element, so the
        // group's definition applies instead of a page definition. A parent that is a page
        // directory, or any other kind of parent, leaves both fields null and leads to the throw
        // below.
        if (parent instanceof ClipboardPage) {

            // check for an aggregate
            ClipboardObject grandParent = parent.getParent();
            if (grandParent instanceof ClipboardProperty && ((ClipboardProperty) grandParent).isGroup()) {
                // the property is part of a group aggregate
                parentProperty = (ClipboardPropertyAPI) grandParent;
            }
            else {
                parentPage = (ClipboardPage) parent;
            }

            parent = null;
        }
        else if (parent instanceof ClipboardProperty) {
            parentProperty = (ClipboardPropertyAPI) parent;
            parent = null;
        }
        else if (parent instanceof PageDirectory) {
            // direct page ... assume class reference here
            parent = null;
        }

        PropertyInfoImpl chars = null;
        if (parentPage != null) {
            // create ephemoral pseudo-parent definition for a page
            chars = new PropertyInfoImpl("S?N");
        }
        else if (parentProperty != null) {
            chars = ((ClipboardPropertyAPI) parentProperty).getPropertyInfo();
        }
        else {
            // no parent to take a definition from
            throw new PRRuntimeError("Quote from Sam: \"This is BAD!\"");
        }

        // determine if parent is an aggregate in order to convert the
        // parent definition to a page definition
        switch (chars.getMode()) {
        // Aggregate definitions become their scalar element forms: string groups and string lists
        // become 's', and page groups and page lists become 'S'.
        case 'g':        // String Group
        case 'l':        // String List
            // convert others to string page referencing code
            chars = chars.changeMode('s');
            break;

        case 'G':        // Scalar Page Grouping Property
        case 'L':        // Page List Property (scalar or aggregate)
            chars = chars.changeMode('S');
            break;

        // For a scalar page definition, the parent's class decides. An empty pxObjClass gives this
        // definition with mode 's' and a blank type, a class name longer than one character keeps
        // this definition, and anything else gives mode blank with type '?'. With a parent
        // property, a detail class counts as named and an empty detail as neither.
        case 'S':        // Scalar Page Property
            boolean isClassless = false;
            boolean isNamedClass = true;
            if (parentPage != null) {
                String myClass = parentPage.getString("pxObjClass");
                isClassless = (myClass.length() == 0);
                isNamedClass = (myClass.length() > 1);
            }
            else {
                String myClass = chars.getDetail();
                if (myClass == null || myClass.length() == 0) {
                    isClassless = false;
                    isNamedClass = false;
                }
                else {
                    isClassless = false;
                    isNamedClass = true;
                }
            }

            if (isClassless) {
                // convert Scalar element to simple string page for a property so it can be typed
                chars = changeMode('s');
                chars = chars.changeType(' ');
            }
            else if (isNamedClass) {
                // use the property info as-is -- the class reference will be fixed
                chars = this;
            }
            else {
                // parent page is neither a named class, nor a classless page.  thus, this
                // could be a page list or a single page.  change to undefined page
                chars = changeMode(' ');
                chars = chars.changeType('?');
            }
            break;
        }

        // compare modes.  if the mode doesnt match, and the property is not empty
        // reject this non-matching property as a reference definition.
        if (chars.getMode() != ((ClipboardPropertyAPI) aProperty).checkMode()
                && !aProperty.isEmpty()) {
            // A non-empty property whose mode still differs from the derived definition is
            // rejected. An empty property takes the definition regardless of mode.
            return false;
        }

        // update the property info on the child property cheaply.
        ((ClipboardPropertyAPI) aProperty).setPropertyInfo(chars);

        return valid;
    }
    
    /**
     * Copies every cached class-key lookup into a new LocalizationCacheInfoEntry. It holds the
     * outer cache lock and each ruleset map's lock in turn, so the returned list is a snapshot
     * that later cache changes do not alter.
     */
    public static Collection getLocalizationCacheDump() {
        Collection cacheDump = new java.util.ArrayList();
        synchronized (gLocalizedTextCache) {
            for (Iterator i = gLocalizedTextCache.entrySet().iterator(); i.hasNext() ;) {
                Map.Entry mapEntry = (Map.Entry)i.next();
                String rulesetHash = (String)mapEntry.getKey();
                Map localizedTextMap = (Map) mapEntry.getValue();
                synchronized (localizedTextMap) {
                    for (Iterator j = localizedTextMap.entrySet().iterator(); j.hasNext() ;) {
                         Map.Entry oneLocalization = (Map.Entry)j.next();
                         String key = (String)oneLocalization.getKey();
                         Object localizedString = oneLocalization.getValue();
                         cacheDump.add(new LocalizationCacheInfoEntry(rulesetHash, key, localizedString));
                    }
                }
            }
        }
        return cacheDump;
    }
    
    /**
     * Given Clipboard Page, property and the property definition,the property data needs to be
     * adjusted/rounded to proper precision and formatted for encryption.
     *
     * @param aOriginalValue Input value
     * @param aParentPage Clipboard page
     * @param aRuntimeQualifierMap Map containing the runtime qualifiers
     * @param aPropName Property name
     */
    public Object adjustValue(Object aOriginalValue,
                              ClipboardPage aParentPage,
                              String aPropName,
                              HashStringMap aRuntimeQualifierMap) {
        // round decimal values to the decimal precision of the property;
        // encrypt values of encrypted text properties.
        Object adjustedValue = aOriginalValue;
        // Only string-mode values are adjusted. Other modes, and string types other than decimal
        // and encrypted text, return aOriginalValue unchanged.
        if (isModeString()) {
            if (hasTypeDecimal()) {
                // The precision takes the runtime qualifiers in aRuntimeQualifierMap into account,
                // and -1 means none applies, so the value is left alone. For example, "3.14159"
                // with a precision of 2 becomes "3.14". Any exception, including one from casting
                // a non-string value, leaves the value as it was.
                int dp = getDecimalPrecision(aParentPage.getClassName(), aPropName, aParentPage, aRuntimeQualifierMap);
                if (dp > -1) {
                    // round the property value to the given precision
                    try {
                        BigDecimal bdValue = new BigDecimal((String)aOriginalValue);
                        adjustedValue = bdValue.format(-1, dp);
                    }
                    catch (Exception ex) {
                        // do not change the value if we get here.
                        ;
                    }
                }
            }
            else if (hasTypeTextEncrypted()) {
                // user may pass in plain text.  encrypt the raw data.
                String temp = (String)aOriginalValue;
                // Empty text is kept as it is; non-empty text is replaced by the result of
                // encryptPropertyValue.
                if (temp.length() <= 0) {
                    // an empty value is kept as is
                } else {
                    adjustedValue = PRCryptoImpl.getInstance().encryptPropertyValue(temp);
                }
            }
        }
        return adjustedValue;
    }
 
    /**
     * Determine the correct number of decimal precision digits to use in
     * displaying, parsing or rounding this property.
     *
     * @param aClassName class name of the runtime page that holds the property to adjust
     * @param aPropertyName Property name of the property  to work on
     * @param aParentPage Parent page of the runtime property to adjust
     * @return the number of decimal precision digits
     */
    public int getDecimalPrecision(String aClassName, String aPropertyName, ClipboardPage aParentPage) {
        // Same as the four-argument form, without runtime qualifiers.
        return getDecimalPrecision(aClassName, aPropertyName, aParentPage, null);
    }

    /**
     * Determine the correct number of decimal precision digits to use in
     * displaying, parsing or rounding this property.
     *
     * @param aClassName class name of the runtime page that holds the property to adjust
     * @param aPropertyName Property name of the property  to work on
     * @param aParentPage Parent page of the runtime property to adjust
     * @param aRuntimeQualifierMap Map containing the runtime qualifiers
     * @return the number of decimal precision digits
     */
    private int getDecimalPrecision(String aClassName,
                                    String aPropertyName,
                                    ClipboardPage aParentPage,
                                    HashStringMap aRuntimeQualifierMap) {

        // Precision is chosen in this order. With no thread context, the definition's precision is
        // used. If the definition has a pyCurrency qualifier, the currency comes from the
        // qualified property on aParentPage, then from the requestor page's pyBaseCurrency, then
        // from the locale. Otherwise a runtime map decides by its pyCurrency or
        // pyDecimalPrecision, and with no map the definition's precision is used.
        PRThread theThread = ThreadContainer.get();
        if (theThread == null) {
            // no thread to work with.  return definition
            return getDecimalPrecision();
        }

        // -1 until a precision has been determined
        int decimalPrecision = -1;

        // if the property has a currency qualifier, determine the currency to follow
        if (theThread.getDictionary().hasQualifier(aClassName, aPropertyName, "pyCurrency")) {

            // fetch the property definition
            ClipboardPage propDef = ((DictionaryImpl)theThread.getDictionary()).getPropertyDefinition(aClassName, aPropertyName);

            // retrieve the currency via the qualifier
            String strCurrencyQualifier = "";
            if (aParentPage != null) {
                ClipboardProperty qualifierProp = getPropertyViaQualifier(propDef, aParentPage, "pyCurrency");
                if (qualifierProp != null) {
                    strCurrencyQualifier = qualifierProp.getStringValue();
                }
            }
            
            // from the currency value, determine the precision
            if (!strCurrencyQualifier.equals("")) {
                // A non-empty qualifier value is used on its own. If it yields no currency, the
                // base currency is not tried, and the locale's currency decides.
                Currency curr = Currency.getInstance(strCurrencyQualifier);
                if (curr != null) {
                    decimalPrecision = curr.getDefaultFractionDigits();
                }
            }
            // if there is a base currency property, that supercedes the running locale
            else {
                ClipboardPage requestorPage = theThread.getRequestorPage();
                // fetch the base currency
                String strBaseCurrency = requestorPage.getString("pyBaseCurrency");
                if (strBaseCurrency.length() > 0) {
                    Currency curr = Currency.getInstance(strBaseCurrency);
                    if (curr != null) {
                        decimalPrecision = curr.getDefaultFractionDigits();
                    }
                }                
            }
            
            // The locale's currency is the last fallback, so a currency-qualified property gets a
            // currency's default digits, for example 2 for USD or 0 for JPY.
            if (decimalPrecision == -1) {
                // nothing found, default to the currency of the locale
                Currency curr = PRNumberFormat.getCurrencyByLocale(PRNumberFormat.getLocale(0, null));
                decimalPrecision = curr.getDefaultFractionDigits();                
            }
            return decimalPrecision;
        }

        // check the currency or decimal precision on the fly
        if (aRuntimeQualifierMap != null) {
            // With a runtime map, pyCurrency wins over pyDecimalPrecision, and a map holding
            // neither gives -1 even if the definition has a precision. A pyDecimalPrecision of "3"
            // gives 3, while a non-numeric one throws NumberFormatException from Integer.parseInt.
            if (aRuntimeQualifierMap.containsKey("pyCurrency")) {
                Currency curr = Currency.getInstance(aRuntimeQualifierMap.getString("pyCurrency"));
                if (curr != null) {
                    decimalPrecision = curr.getDefaultFractionDigits();
                }
            }
            else if (aRuntimeQualifierMap.containsKey("pyDecimalPrecision")) {
                decimalPrecision = Integer.parseInt(aRuntimeQualifierMap.getString("pyDecimalPrecision"));
            }
            return decimalPrecision;
        }

        // decimal precision is by the definition.
        return getDecimalPrecision();
    }

    
    /**
     * Describes one entry of the class-key localization cache for getLocalizationCacheDump, with
     * the cache key split back into its parts.
     */
    public static class LocalizationCacheInfoEntry {
        public String rulesetHash;
        public String fullKey;
        public String tableClass;
        public String inheritanceClass;
        public String fieldName;
        public String theString;
        /**
         * The localized text, or an empty string when the entry records a value that was looked up
         * and not found.
         */
        public String localString;
        
        /**
         * Parses the key layout built in getFieldOrClassKeyValue,
         * "table|inheritance=value|field=value|valuekey=value". The table class is the text before
         * the first bar, and each other part is the text after the first '=' in its slot, or empty
         * when the slot has none. For "Cls|||Val=Open" the table class is "Cls", the inheritance
         * class and field name are empty, and theString is "Open".
         */
        public LocalizationCacheInfoEntry(String aRulesetHash, String aKey, Object aLocalString) {
            rulesetHash = aRulesetHash;
            localString = aLocalString != oFieldValueNotFound ? (String)aLocalString : "";
            fullKey = aKey;
            int firstBarPos = aKey.indexOf('|');
            tableClass = aKey.substring(0, firstBarPos);
            int secondBarPos = aKey.indexOf('|', firstBarPos+1);
            int equalsSignPos = aKey.indexOf('=', firstBarPos+1);
            inheritanceClass = (equalsSignPos != -1 && equalsSignPos < secondBarPos) ? aKey.substring(equalsSignPos+1, secondBarPos) : "";
            int thirdBarPos = aKey.indexOf('|', secondBarPos+1);
            equalsSignPos = aKey.indexOf('=', secondBarPos+1);
            fieldName = (equalsSignPos != -1 && equalsSignPos < thirdBarPos) ? aKey.substring(equalsSignPos+1, thirdBarPos) : "";
            equalsSignPos = aKey.indexOf('=', thirdBarPos+1);
            theString = equalsSignPos != -1 ? aKey.substring(equalsSignPos+1) : "";
        }
        
    }

}
