/*
 * ReadOnlyGeneratedCode fixes its Java type, rules type, mode and variable requirement at
 * construction; the setters it overrides throw IllegalAccessError. This keeps the shared
 * expected-type instances in GeneratedCodeImpl from being changed through those setters, while
 * every read goes to the inherited getters.
 */
package com.lanritec.belvarex.generation.internal.assembly.translator;

import com.lanritec.belvarex.generation.external.assembly.FUAManager;
import com.lanritec.belvarex.generation.external.assembly.translator.TypeCodesJava;
import com.lanritec.belvarex.generation.external.assembly.translator.TypeCodesPega;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.dictionary.ClassInfo;
import com.lanritec.belvarex.pub.dictionary.ImmutablePropertyInfo;

import java.util.List;

class ReadOnlyGeneratedCode extends GeneratedCodeImpl {

    private static final String VERSION = ModuleVersion.register("$Id: ReadOnlyGeneratedCode.java 39718 2012-11-19 02:57:30Z devusertwo $");

    /**
     * Leaves every field at the GeneratedCodeImpl defaults; GeneratedCodeImpl uses it for its
     * LHS-for-property-set and code-block instances.
     */
    protected ReadOnlyGeneratedCode() {}

    public ReadOnlyGeneratedCode(String aJavaType, char aPegaType,
            char aMode, int aGeneratedType, boolean aMustHaveVariable) {
        // The parent constructor assigns the fields directly, not through setters, so building an
        // instance does not hit the throwing overrides below.
        super(aJavaType, aPegaType, aMode, aGeneratedType, aMustHaveVariable);
    }

    @Override
    public void setErrorMessages(List aErrorMessages) {
        // IllegalAccessError is an Error, not an Exception, so a catch of Exception around a
        // setter call will not stop it from spreading.
        throw new IllegalAccessError();
    }

    @Override
    public void setGeneratedType(int aGeneratedType) {
        throw new IllegalAccessError();
    }

    @Override
    public void setJavaType(String aJavaType) {
        throw new IllegalAccessError();
    }

    @Override
    public void setMode(char aMode) {
        throw new IllegalAccessError();
    }

    @Override
    public void setPegaType(char aPegaType) {
        throw new IllegalAccessError();
    }

    @Override
    public void setPegaType(String aPegaType) {
        throw new IllegalAccessError();
    }

    @Override
    public void setDiagnosticPrimary(StringBuffer aPrimary) {
        throw new IllegalAccessError();
    }

    @Override
    public void setMustHaveVariable(boolean aValue) {
        throw new IllegalAccessError();
    }

    @Override
    public void setHasUnresolvedAssemblyError(boolean aValue) {
        throw new IllegalAccessError();
    }

    @Override
    public void setDeclarativeReferences(List aList) {
        throw new IllegalAccessError();
    }

    @Override
    public void setRefNameOnly(boolean aValue) {
        throw new IllegalAccessError();
    }

    @Override
    public void setUseIfPresent(boolean aUseIfPresent) {
        throw new IllegalAccessError();
    }

    @Override
    public void setForcePAndCLookup(boolean aForcePAndCLookup) {
        throw new IllegalAccessError();
    }

    @Override
    public void setIgnoredByDeclaratives(boolean aIgnoredByDeclaratives) {
        throw new IllegalAccessError();
    }

    @Override
    public void setIgnoredByAutoPopulate(boolean aIgnored) {
        throw new IllegalAccessError();
    }

    @Override
    public void setJavaType(TypeCodesJava aJavaType) {
        throw new IllegalAccessError();
    }

    @Override
    public void setPegaType(TypeCodesPega aPegaType) {
        throw new IllegalAccessError();
    }

    @Override
    public void setPrimary(StringBuffer aPrimary, FUAManager aFUAManager) {
        // Throws before any field changes, so a failed call leaves the shared buffer, diagnostic
        // text and FUAManager just as they were.
        throw new IllegalAccessError();
    }

    @Override
    public void setSecondary(String aSecondary) {
        throw new IllegalAccessError();
    }

    @Override
    public void setTertiary(StringBuffer aTertiary, FUAManager aFUAManager) {
        throw new IllegalAccessError();
    }

    @Override
    public void setPropInfo(ImmutablePropertyInfo aPropInfo) {
        throw new IllegalAccessError();
    }

    @Override
    public void setClassInfo(ClassInfo aClassInfo) {
        throw new IllegalAccessError();
    }

    @Override
    public void setPropName(String aPropName) {
        throw new IllegalAccessError();
    }

    @Override
    public void setIgnoredByDeclarativesOnGet(boolean aValue) {
        throw new IllegalAccessError();
    }

    @Override
    public void setIgnoredByDeclarativesOnSet(boolean aValue) {
        throw new IllegalAccessError();
    }

    @Override
    public void setDeclarativePropertiesUsed(List aDeclarativePropertiesUsed) {
        throw new IllegalAccessError();
    }

}
