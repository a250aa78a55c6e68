/*
 * Stores a string under a name through the tools API's save-value store when the tag starts. The
 * starting text comes from a literal value, from a reference, or, when neither is set but a
 * prepend or append attribute is, from the value already saved under that name. A prepend then
 * goes in front and an append goes after. References are resolved by getViaReference, which tries
 * reserved string references, then nested this(...) references against the active property, then
 * plain properties. cleanForReuse resets every attribute so a reused instance carries nothing
 * over.
 */
package com.lanritec.belvarex.jsptags;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.util.StringUtils;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.tagext.TagSupport;

public class SaveTag extends PegaTagSupport {

    private static final String VERSION = ModuleVersion.register("$Id: SaveTag.java 99841 2014-07-31 16:59:29Z DeveloperB $");
    private static final long serialVersionUID = -8254111887386094742L;

    private static final LogHelper oLog = new LogHelper(SaveTag.class);

    /**
     * Key under which the combined result is saved; doStartTag refuses to run without it.
     */
    private String mName;

    /**
     * Literal starting value; when mRef is also set, the reference wins.
     */
    private String mValue;
    private String mAppend;
    private String mPrepend;
    private String mAppendRef;
    private String mPrependRef;
    private String mRef;

    public void setName(String aName) {
        mName = aName;
    }

    public String getName() {
        return mName;
    }

    public void setValue(String aValue) {
        mValue = aValue;
    }

    public String getValue() {
        return mValue;
    }

    public void setAppend(String aAppend) {
        mAppend = aAppend;
    }

    public String getAppend() {
        return mAppend;
    }

    public void setPrepend(String aPrepend) {
        mPrepend = aPrepend;
    }

    public String getPrepend() {
        return mPrepend;
    }

    public void setAppendRef(String aAppendRef) {
        mAppendRef = aAppendRef;
    }

    public String getAppendRef() {
        return mAppendRef;
    }

    public void setPrependRef(String aPrependRef) {
        mPrependRef = aPrependRef;
    }

    public String getPrependRef() {
        return mPrependRef;
    }

    public void setRef(String aRef) {
        mRef = aRef;
    }

    public String getRef() {
        return mRef;
    }

    @Override
    public void cleanForReuse() {
        mName = null;
        mValue = null;
        mAppend = null;
        mPrepend = null;
        mAppendRef = null;
        mPrependRef = null;
        mRef = null;
    }

    /**
     * True when an explicit starting value is given, either literal or by reference.
     */
    private boolean anyValue() {
        return (mValue != null) || (mRef != null);
    }

    private boolean anyAppend() {
        return (mAppend != null) || (mAppendRef != null);
    }

    private boolean anyPrepend() {
        return (mPrepend != null) || (mPrependRef != null);
    }

    public int doStartTag() throws JspException {
        if (oLog.isDebugEnabled()) {
            oLog.debug("Saving " + getName() + " as " + getValue());
        }
        // Fails before anything is read or saved, so a missing name never leaves a partial update.
        if (getName() == null) {
            throw new JspTagException("Property name is null.  Unable to save " + getValue());
        }

        String startValue = "";

        // With only prepend or append attributes, the tag edits the existing saved value, so
        // repeated tags accumulate: saved "ab" plus append "c" becomes "abc". With no attributes
        // at all, it throws.
        if (!anyValue()) {
            if (anyAppend() || anyPrepend()) {
                startValue = getToolsAPI().getSaveValue(getName());
            } else {
                throw new JspTagException("The save tag requires use of at least one of the following attributes: " + "value, ref, append appendref, prepend, prependref.");
            }
        } else {
            // Reference takes precedence over the literal value.
            if (getRef() != null) {
                startValue = getViaReference(getRef());
            } else {
                startValue = getValue();
            }
        }

        String saveValue = null;
        // The reference form wins over the literal one here too. Prepend is applied first: prepend
        // "a", value "b" and append "c" give "abc".
        if (anyPrepend()) {
          if (getPrependRef() != null) {
              startValue = StringUtils.concat(0, getViaReference(getPrependRef()), startValue);
          } else {
              startValue = StringUtils.concat(0, getPrepend(), startValue);
          }
        }

        saveValue = startValue;
        // Append is applied to the already prepended text; without any append attribute the
        // prepended start value is saved as is.
        if (anyAppend()) {
          if (getAppendRef() != null) {
              saveValue = StringUtils.concat(0, startValue, getViaReference(getAppendRef()));
          } else {
              saveValue = StringUtils.concat(0, startValue, getAppend());
         }
        }

        // The body is skipped, so content inside the tag is never evaluated.
        getToolsAPI().putSaveValue(getName(), saveValue);
        return TagSupport.SKIP_BODY;
    }

    private String getViaReference(String aReference) throws JspTagException {
        String saveValue = null;

        byte refType;

        // Reserved string references are checked before nested and plain property references.
        if ((refType = getStreamTools().isReservedStringRef(aReference)) != -1) {
                saveValue = getStreamTools().getStringValue(aReference, getToolsAPI(), refType);
        } else {
            ClipboardProperty temp = null;
            if ((refType = getStreamTools().isNestedThis(aReference)) != -1) {
                // this(test).blah.jnkfta
                // Can't sniff the parent if there is no parent
                if (getToolsAPI().getActive() == null) {
                        // A nested this(...) reference is resolved relative to the active
                        // property, so it fails when there is none.
                        throw new JspTagException(aReference + " must be referenced from within a forEach tag.  Unable to reference value");
                } else {
                    temp = getStreamTools().getNestedProperty(aReference, getToolsAPI(), refType);
                    saveValue = temp.getStringValue();
                }
            } else {
                // plain property reference; only scalar values are used
                temp = getToolsAPI().getIfPresent(aReference);
                // A missing or non-scalar property yields an empty string instead of an error.
                if ((temp == null) || (!temp.isScalar())) {
                    saveValue = "";
                } else {
                    saveValue = temp.getStringValue();
                }

            }
        }
        return saveValue;
    }

    /**
     * Nothing is done at the end; the rest of the page is evaluated.
     */
    public int doEndTag() {
        return TagSupport.EVAL_PAGE;
    }
}
