/*
 * Reads one element of a named scalar list at an integer index from a page. It exposes two static
 * entry points as method handles: one for Page that returns a Scalar, and one for ClipboardPage
 * that returns a TypeValuePair. The query machinery chains these handles. The ifPresent flag picks
 * a legacy variant that returns null when the list property is absent. The property and if-present
 * variants are created lazily and cached per instance.
 */
package com.lanritec.platform.clipboard.query.internal;

import com.lanritec.belvarex.data.external.clipboard.ClipboardPageAPI;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.platform.clipboard.property.List;
import com.lanritec.platform.clipboard.property.Page;
import com.lanritec.platform.clipboard.property.Scalar;

import java.lang.invoke.MethodHandle;

import static java.lang.invoke.MethodType.methodType;
import static java.util.Objects.isNull;

/**
 * Scalar List operation.
 */
public class ScalarListOperation implements Operation {
    private static final String VERSION = ModuleVersion.register("$Id ScalarListOperation 2018-07-02 $");
    private final MethodHandle reduxListMethodHandle;
    /**
     * Points to processIfPresent or process depending on the constructor flag; the Page handle is
     * always process.
     */
    private final MethodHandle clipboardListPropertyMethodHandle;
    // Cached for reuse.
    private Operation propertyOperation;
    /**
     * Created on first getIfPresentOp call and reused after that.
     */
    private Operation ifPresentOperation = null;

    ScalarListOperation(boolean ifPresent) {
        reduxListMethodHandle = lookUpStaticMethodHandle("process", methodType(Scalar.class, Page.class, String.class, int.class));
        // Both handles share the (page, String, int) shape, so a SCALARLIST step consumes the name
        // and subscript parameters that the builder pushes together.
        clipboardListPropertyMethodHandle = lookUpStaticMethodHandle(ifPresent ? "processIfPresent" : "process", methodType(TypeValuePair.class, ClipboardPage.class, String.class, int.class));
    }

    ScalarListOperation(){
        this(false);
    }

    @Override
    public MethodHandle getReduxMethodHandle() {
        return reduxListMethodHandle;
    }

    @Override
    public MethodHandle getLegacyMethodHandle() {
        return clipboardListPropertyMethodHandle;
    }

    /**
     * A null page or a missing list yields null, so a broken chain propagates null instead of
     * throwing; the index goes straight to list.get.
     */
    public static Scalar process(Page aPage, String key, int index) {
        if(isNull(aPage)) {
            return null;
        }
        List<Scalar<Object>> list = aPage.getScalarList(key);
        return isNull(list) ? null : list.get(index);
    }

    public static TypeValuePair process(ClipboardPage aPage, String key, int index){
        if(isNull(aPage)) {
            return null;
        }
        // The true argument is passed to getProperty on the ClipboardPageAPI view; the element's
        // string value is wrapped with the page and key.
        ClipboardProperty listProperty = ((ClipboardPageAPI) aPage).getProperty(true, key);
        return new TypeValuePair(aPage, key,listProperty.getStringValue(index));
    }
    /**
     * Differs from process only by returning null when the list property is not found.
     */
    public static TypeValuePair processIfPresent(ClipboardPage aPage, String key, int index){
        if(isNull(aPage)) {
            return null;
        }
        ClipboardProperty listProperty = ((ClipboardPageAPI) aPage).getProperty(true, key);
        if (listProperty != null) {
            return new TypeValuePair(aPage, key,listProperty.getStringValue(index));
        }
        return null;
    }

    @Override
    public char type() {
        // Type code 'l' identifies this operation kind.
        return 'l';
    }

    @Override
    public String toString() {
        return "Scalar list";
    }

    @Override
    public Operation asPropertyOperation() {
        // Built once, wrapping this operation, and the same instance is returned on later calls.
        if(isNull(propertyOperation)) {
            propertyOperation = new ListPropertyOperation(this);
        }
        return propertyOperation;
    }

    @Override
    public Operation getIfPresentOp() {
        if(ifPresentOperation == null) {
            ifPresentOperation = new ScalarListOperation(true);
        }
        return ifPresentOperation;
    }
}
