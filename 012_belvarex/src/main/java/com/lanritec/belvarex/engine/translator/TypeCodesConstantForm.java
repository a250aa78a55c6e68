package com.lanritec.belvarex.engine.translator;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * TypeCodesConstantForm describes the "form" (rendition) of a constant,
 * pairing the constant's name with its Pega type and its Java type.
 * Used strictly in compilation!
 */
public class TypeCodesConstantForm
{
    public static final String COPYRIGHT =
        "Copyright (c) 2003  Example Corp.";
    /** Version. */
    public static final String VERSION = ModuleVersion.register("$Id: TypeCodesConstantForm.java,v 1.4 2006/04/26 21:10:39 devuser Exp $");

    /**
     * Built before the constants below because static fields initialize in source order.
     */
    private static final LogHelper oLog = new LogHelper(TypeCodesConstantForm.class);

    /**
     * Constant: integer - corresponds to java int
     */
    public static final TypeCodesConstantForm INTEGER =
        new TypeCodesConstantForm("integer", TypeCodesPega.INTEGER, TypeCodesJava.INT);
    /**
     * Constant: long - corresponds to java long
     */
    public static final TypeCodesConstantForm LONG =
            new TypeCodesConstantForm("long", TypeCodesPega.INTEGER, TypeCodesJava.LONG);
    /**
     * Constant: float -- mapped to java double
     */
    public static final TypeCodesConstantForm FLOAT =
        new TypeCodesConstantForm("float", TypeCodesPega.DECIMAL, TypeCodesJava.DOUBLE);
    /**
     * Constant: double -- corresponds to java double
     */
    public static final TypeCodesConstantForm DOUBLE =
        new TypeCodesConstantForm("double", TypeCodesPega.DECIMAL, TypeCodesJava.DOUBLE);
    /**
     * Constant: char literal -- corresponds to java char
     */
    public static final TypeCodesConstantForm CHAR_LITERAL =
        new TypeCodesConstantForm("char", TypeCodesPega.TEXT, TypeCodesJava.CHAR);
    /**
     * Constant: quoted string -- corresponds to java String
     */
    public static final TypeCodesConstantForm QUOTED_STRING =
        new TypeCodesConstantForm("quotedString", TypeCodesPega.TEXT, TypeCodesJava.STRING);
    /**
     * Constant: unquoted string -- corresponds to java String
     */
    public static final TypeCodesConstantForm UNQUOTED_STRING =
        new TypeCodesConstantForm("unquotedString", TypeCodesPega.TEXT, TypeCodesJava.STRING);
    /**
     * Constant: datetime -- represented as a java String
     */
    public static final TypeCodesConstantForm DATETIME =
        new TypeCodesConstantForm("datetime", TypeCodesPega.DATETIME, TypeCodesJava.STRING);

    /**
     * Constant: true -- scalar boolean
     */
    public static final TypeCodesConstantForm TRUE =
        new TypeCodesConstantForm("true", TypeCodesPega.TRUEFALSE, TypeCodesJava.BOOLEAN);
    /**
     * Constant: false -- scalar boolean
     */
    public static final TypeCodesConstantForm FALSE =
        new TypeCodesConstantForm("false", TypeCodesPega.TRUEFALSE, TypeCodesJava.BOOLEAN);
     // -------------------------------------------------------------------------
    private final String mName;
    private final TypeCodesPega mPegaType;
    private final TypeCodesJava mJavaType;


    // -------------------------------------------------------------------------
    private TypeCodesConstantForm() {
        // This private no-argument constructor leaves all fields null, so toString() on such an
        // instance would throw; only the named constants are created.
        mName = null;
        mPegaType = null;
        mJavaType = null;
    }
    // -------------------------------------------------------------------------
    private TypeCodesConstantForm(String aName, TypeCodesPega aPegaType, TypeCodesJava aJavaType) {
        mName = aName;
        mPegaType = aPegaType;
        mJavaType = aJavaType;
    }
    // -------------------------------------------------------------------------
    public final String getName() {
        return mName;
    }
    // -------------------------------------------------------------------------
    public final TypeCodesPega getPegaType() {
        return mPegaType;
    }
    // -------------------------------------------------------------------------
    public final TypeCodesJava getJavaType() {
        return mJavaType;
    }
    // -------------------------------------------------------------------------
    public final String toString() {
        // Assumes both types are non-null, which holds for every constant above.
        StringBuffer oBuf = new StringBuffer();
        oBuf.append("(constant ");
        oBuf.append(mName);
        oBuf.append(", PegaType: ");
        oBuf.append(mPegaType.getName());
        oBuf.append(", JavaType: ");
        oBuf.append(mJavaType.getName());
        oBuf.append(")");
        return oBuf.toString();
    }
    // -------------------------------------------------------------------------


}
