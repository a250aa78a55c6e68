/*
 * Resolves textual references to the strings they stand for. Property references are looked up on
 * a clipboard page found through the thread. A plain string property comes back as is. A string
 * list or group comes back as its non-empty values, quoted and comma-joined. A page list or group
 * gives the same for one embedded property of every page. A missing page or property yields the
 * empty string, while unusable modes and types are reported through ValidationUtils.throwException
 * with a localized message. Parameter references are resolved from the parameter page first and
 * then from declared parameter defaults.
 */
package com.lanritec.belvarex.data.internal.rd.service;

import com.google.common.base.Preconditions;
import com.lanritec.belvarex.data.external.rd.model.Parameter;
import com.lanritec.belvarex.data.external.rd.model.ReportContent;
import com.lanritec.belvarex.data.external.service.ClipboardService;
import com.lanritec.belvarex.data.internal.rd.utils.ValidationUtils;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.database.sqlgen.constants.PropertyType;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.util.StringTokenizer;

class DefaultClipboardService implements ClipboardService {

  private static final String VERSION = ModuleVersion.register("$Id:$");

  private static final LogHelper oLog = new LogHelper(DefaultClipboardService.class);

  @Override
  public String resolvePropertyReference(String reference, PRThread thread, ReportContent content) {
    // The first dot-separated token names the page and the rest form the property path. For
    // example, "Pg.Items().Name" gives page "Pg", property ".Items" and embedded property ".Name".
    StringTokenizer tokenizer = new StringTokenizer(reference, ".");
    String prefix = tokenizer.nextToken();
    ClipboardPage pageRef = thread.getPublicAPI().findPage(prefix);
    if (pageRef == null) {
      oLog.debug("Page [" + prefix + "] is not present on the clipboard.");
      return "";
    } else {
      StringBuilder embeddedPropertyBuilder = new StringBuilder();
      StringBuilder sb = new StringBuilder();

      while (tokenizer.hasMoreTokens()) {
        String curToken = tokenizer.nextToken();
        // A token containing "()" ends the property path; only the text before "()" is kept as its
        // last segment.
        int paranIndex = curToken.indexOf("()");
        if (paranIndex > -1) {
          sb.append(".").append(curToken.substring(0, paranIndex));

          // everything after the "()" token addresses a property on each embedded page
          while (tokenizer.hasMoreTokens()) {
            embeddedPropertyBuilder.append('.').append(tokenizer.nextToken());
          }
          break;
        } else {
          sb.append(".").append(curToken);
        }
      }

      String propertyName = sb.toString();
      String embeddedProperty = embeddedPropertyBuilder.toString();
      // The property name keeps its leading dot, as ".Items" in the example above.
      ClipboardProperty propRef = pageRef.getIfPresent(propertyName);
      if (propRef == null) {
        oLog.debug("Property [" + propertyName + "] is not present on page [" + prefix + "] on the clipboard.");
        return "";
      } else {
        PropertyType propMode = PropertyType.enumOf(propRef.getModeName());
        PropertyType propType = PropertyType.enumOf(propRef.getTypeName());
        StringBuilder value = new StringBuilder();
        // A single string value is returned unquoted, while list and group values below are
        // quoted.
        if (propMode.equals(PropertyType.STRING)) {
          value.append(propRef.getStringValue());
        } else if ((propMode == PropertyType.STRING_LIST || propMode == PropertyType.STRING_GROUP)
        && this.isSupportedPropertyType(propType)) {
          // A list is iterated directly and a group through the values of its page value. Empty
          // strings are skipped, so "a", "", "b" yields two quoted entries separated by one comma.
          Iterable<ClipboardProperty> properties = propMode == PropertyType.STRING_LIST ? propRef : propRef.getPageValue().values();
          for (ClipboardProperty valProp : properties) {
            String curVal = valProp.getStringValue();
            if ("".equals(curVal)) {
              continue;
            }

            if (value.length() != 0) {
              value.append(',');
            }
            value.append(StringUtils.quote(curVal));
          }
        } else if (propMode == PropertyType.PAGE_LIST || propMode == PropertyType.PAGE_GROUP) {
          // The embedded property path built from the tokens after "()" is read on each page of
          // the list or group.
          Iterable<ClipboardProperty> properties = propMode == PropertyType.PAGE_LIST ? propRef : propRef.getPageValue().values();
          for (ClipboardProperty valProp : properties) {
            String curVal = null;
            try {
              PropertyType embeddedPropType = PropertyType.enumOf(valProp.getProperty(embeddedProperty).getTypeName());
              // An embedded property whose type is not one of the types accepted by
              // isSupportedPropertyType is reported with its own message key.
              if(!this.isSupportedPropertyType(embeddedPropType)) {
                ValidationUtils.throwException(thread.getPublicAPI().getLocalizedTextForParameterizedString("pxRequestor.pyMessageLabel", "\t[Rule-Obj-Report-Definition.pyMessageLabel]pzInvalidPLPGRef\t" + reference), content);
              }

              curVal = valProp.getProperty(embeddedProperty).getStringValue();
            } catch (Exception ex) {
              // Any exception while reading the embedded property, such as a failed lookup, is
              // reported with the invalid page reference message.
              ValidationUtils.throwException(thread.getPublicAPI().getLocalizedTextForParameterizedString("pxRequestor.pyMessageLabel", "\t[Rule-Obj-Report-Definition.pyMessageLabel]pzInvalidPageRef\t" + reference), content);
            }

            if (!"".equals(curVal)) {
              if (value.length() != 0) {
                value.append(',');
              }
              value.append(StringUtils.quote(curVal));
            }
          }
        } else {
          // This branch covers other modes and string lists or groups of an unsupported type. The
          // message key depends on which of those cases applies.
          ValidationUtils.throwException(thread.getPublicAPI().getLocalizedTextForParameterizedString("pxRequestor.pyMessageLabel", (propMode != PropertyType.STRING_LIST && propMode != PropertyType.STRING_GROUP ? "\t[Rule-Obj-Report-Definition.pyMessageLabel]pzInvalidPropRef\t" : "\t[Rule-Obj-Report-Definition.pyMessageLabel]pzInvalidVLVGRef\t") + reference), content);
        }

        return value.toString();
      }
    }
  }

  @Override
  public String resolveParameterReference(String reference, Iterable<? extends Parameter> parameters, ParameterPage paramPage) {
    Preconditions.checkArgument(reference != null);
    // The name is the text after the first dot; with no dot, indexOf gives -1, so the whole
    // reference is used.
    String name = reference.substring(reference.indexOf(".") + 1);
    String parmPageValue = paramPage == null ? null : paramPage.getString(name);
    // A non-null value on the parameter page wins, even if it is empty.
    if (parmPageValue != null) {
      return parmPageValue;
    }

    for (Parameter p : parameters) {
      // Declared parameters are matched without regard to case; the first match returns its
      // default value, or "" if that default is null.
      if (p.getName().equalsIgnoreCase(name)) {
        return p.getDefaultValue() != null ? p.getDefaultValue() : "";
      }
    }
    return "";
  }

  /**
   * Types listed here are accepted for string-list, string-group and embedded page values; every
   * other type returns false.
   */
  private boolean isSupportedPropertyType(PropertyType propertyType) {
    switch (propertyType) {
      case TEXT:
      case IDENTIFIER:
      case PASSWORD:
      case TEXTENCRYPTED:
      case STRING:
      case DATETIME:
      case DATE:
      case INTEGER:
      case DOUBLE:
      case DECIMAL:
      case NUMBER:
      case TIMEOFDAY:
        return true;
      default:
        return false;
    }
  }
}
