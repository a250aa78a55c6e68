/*
 * Record type for a page class taken from the dictionary, plus a root marker that separates the
 * $Any and $None pseudo-types from an ordinary class. Instances come from the safeCreate and
 * createAnyType factories, which turn a null or unnamed class into $Any over the "@baseclass"
 * entry. Resolving a field looks up the property on the page class and converts it by its mode
 * character into a scalar, VALUE, a nested page type, or a group or list of these. Associated
 * embedded pages become ILPageCalculationType instances carrying the data object and parameters
 * that the dictionary records for that property.
 */
package com.lanritec.platform.codegeneration.il.types.records;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.dictionary.ClassInfo;
import com.lanritec.belvarex.pub.dictionary.Dictionary;
import com.lanritec.belvarex.pub.dictionary.ImmutablePropertyInfo;
import com.lanritec.platform.codegeneration.il.types.ILConstantForm;
import com.lanritec.platform.codegeneration.il.types.ILGroupType;
import com.lanritec.platform.codegeneration.il.types.ILListType;
import com.lanritec.platform.codegeneration.il.types.ILRecordType;
import com.lanritec.platform.codegeneration.il.types.ILScalar;
import com.lanritec.platform.codegeneration.il.types.ILType;
import com.lanritec.platform.codegeneration.il.types.ILTypeVariable;
import com.lanritec.platform.codegeneration.il.types.ILTypeVisitor;
import com.lanritec.platform.codegeneration.il.types.ILValueType;

import java.util.Arrays;

public class ILPageRecordType implements ILRecordType {

    private static final String VERSION = ModuleVersion.register("$Id:$");

    /**
     * DOLLAR_ANY and DOLLAR_NONE mark the $Any and $None pseudo-types, and BASECLASS marks a type
     * built from a real page class; their ordinals 0, 1 and 2 feed into hashCode.
     */
    public enum TypeRoot {
        DOLLAR_ANY, DOLLAR_NONE, BASECLASS
    }

    /**
     * Null when no class was given or its class name is empty; resolve then returns null for every
     * field name.
     */
    protected final ClassInfo pageClass;
    protected final TypeRoot typeRoot;
    protected final Dictionary dictionary;

    public static ILPageRecordType createAnyType(Dictionary dictionary) {
        // If the "@baseclass" entry has an empty class name, the constructor stores a null
        // pageClass, but the root still reads DOLLAR_ANY.
        ClassInfo baseclass = dictionary.getClassInfo("@baseclass");
        return new ILPageRecordType(dictionary, baseclass, TypeRoot.DOLLAR_ANY);
    }

    public static ILPageRecordType safeCreate(Dictionary dictionary, /*nullable*/String className) {
        if (className == null) { return createAnyType(dictionary); }
        // Example: "$None" gives root DOLLAR_NONE on the "@baseclass" info, while any other name
        // is looked up in the dictionary and passed to the ClassInfo overload, which falls back to
        // $Any when that lookup gives null or a class with an empty name.
        switch (className) {
            case "$Any":  {
                        return new ILPageRecordType(dictionary,
                                                dictionary.getClassInfo("@baseclass"),
                                                TypeRoot.DOLLAR_ANY);
            }
            case "$None": {
                        return new ILPageRecordType(dictionary,
                                                dictionary.getClassInfo("@baseclass"),
                                                TypeRoot.DOLLAR_NONE);
            }
            default: {
                        return safeCreate(dictionary, dictionary.getClassInfo(className));
            }
        }
    }

  /**
   * Note: pageClass can be null.
   * A null pageClass, or one with an empty class name, yields the $Any type.
   */
  public static ILPageRecordType safeCreate(Dictionary dictionary, /*nullable*/ClassInfo pageClass) {
    // Any other class becomes an ordinary BASECLASS type; getClassName is called here, so it must
    // not return null.
    return pageClass == null || pageClass.getClassName().isEmpty()
           ? createAnyType(dictionary)
           : new ILPageRecordType(dictionary, pageClass, TypeRoot.BASECLASS);
  }

    protected ILPageRecordType(Dictionary dictionary, ClassInfo pageClass, TypeRoot typeRoot) {
        this.dictionary = dictionary;
        // Turns an empty class name into null, so compareFields and hashCode treat it exactly like
        // a missing class.
        this.pageClass = pageClass == null || "".equals(pageClass.getClassName()) ? null : pageClass;
        this.typeRoot = typeRoot;
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> ILConstantForm<T> getConstantForm() {
            return null;
    }

    @Override
    public <V> V accept(ILTypeVisitor<V> visitor) {
        return visitor.visit(this);
    }

    @Override
    public ILType resolve(String name) {
        return resolve(dictionary, pageClass, name);
    }

    public static ILType resolve(Dictionary dictionary, ClassInfo definedOnClass, String name) {
      // Returns null both when there is no class and when the class lacks the property, so callers
      // cannot tell these cases apart.
      if (definedOnClass == null) { return null; }
      ImmutablePropertyInfo property = definedOnClass.getImmutablePropertyInfo(name);
      if (property == null) { return null; }
      return resolve(dictionary, property, definedOnClass, name);
    }

    public static ILType resolve(Dictionary dictionary, ImmutablePropertyInfo property, ClassInfo pageClass, String propName) {
        if (property == null) {
            return null;
        }

        // The mode picks the shape of the result: G, L and S build page types from the embedded
        // page class; g, l, y, r and s build scalars from the property's type character; J, O and
        // o use the untyped VALUE. Modes ' ', '?', 'U', 'u' and any character not listed throw
        // UnsupportedOperationException.
        switch (property.getMode()) {
            case ' ': { throw new UnsupportedOperationException(); }
            case '?': {
                throw new UnsupportedOperationException();
            }
            /** Embedded page or class group */
            case 'G': return ILGroupType.GROUP.construct(
                    Arrays.asList(ILTypeVariable.typeVar(ILPageRecordType.propToPageType(dictionary, property, pageClass, propName), "X")));

            // Mode J resolves to the untyped VALUE, with no wrapper.
            case 'J': return ILValueType.VALUE;
            // A list of page types: the element is a plain page type, or a calculation type when
            // the dictionary marks the property as an association.
            case 'L': return ILListType.LIST.construct(
                    Arrays.asList(ILTypeVariable.typeVar(ILPageRecordType.propToPageType(dictionary, property, pageClass, propName), "X")));

            /** Embedded page class name not provided (flagged with empty string) */
            case 'O': return ILGroupType.GROUP.construct(
                    Arrays.asList(ILTypeVariable.typeVar(ILValueType.VALUE, "X")));

            /** Embedded page or page group with single item */
            case 'S': return propToPageType(dictionary, property, pageClass, propName);
            case 'U': { throw new UnsupportedOperationException(); }
            // A group of scalars, whose element type comes from the property's type character
            // through propTypeToIL.
            case 'g': return ILGroupType.GROUP.construct(
                    Arrays.asList(ILTypeVariable.typeVar(ILPageRecordType.propTypeToIL(property),"X")));
            // A list of scalars built the same way as the g group; mode y below produces the same
            // shape.
            case 'l': return ILListType.LIST.construct(
                    Arrays.asList(ILTypeVariable.typeVar(ILPageRecordType.propTypeToIL(property),"X")));

            /** Neither Java object nor embedded page class name provided */
            case 'o': return ILListType.LIST.construct(
                    Arrays.asList(ILTypeVariable.typeVar(ILValueType.VALUE, "X")));
            // Modes r and s both give the bare scalar with no group or list around it.
            case 'r': return ILPageRecordType.propTypeToIL(property);
            case 's': return ILPageRecordType.propTypeToIL(property);
            case 'u': { throw new UnsupportedOperationException(); }
            case 'y': return ILListType.LIST.construct(
                    Arrays.asList(ILTypeVariable.typeVar(ILPageRecordType.propTypeToIL(property),"X")));
        }

        // Reached for any mode character that the switch does not list.
        throw new UnsupportedOperationException();
    }

    /**
     * definedOnClass must be non-null, because its class name is read for the association check;
     * the public four-argument resolve passes its pageClass straight through.
     */
    private static ILPageRecordType propToPageType(Dictionary dictionary, ImmutablePropertyInfo property, ClassInfo definedOnClass, String propName) {
        ClassInfo pageClass = dictionary.getClassInfo(property.getEmbeddedPageClass());
        
        // Associations become ILPageCalculationType values with AUTOPOPULATE and the BASECLASS
        // root, and the rule name and parameters come from the dictionary; a null parameter map is
        // stored as an empty one.
        if(dictionary.isAssociation(definedOnClass.getClassName(), propName)) {
            return ILPageCalculationType.resolve(ILPageCalculationType.CalculationStrategy.AUTOPOPULATE,
                                                 dictionary,
                                                 pageClass,
                                                 dictionary.getDataObjectUsedIfAny(definedOnClass.getClassName(), propName),
                                                 dictionary.getDataObjectParamsIfAny(definedOnClass.getClassName(), propName));
        }
        return ILPageRecordType.safeCreate(dictionary, pageClass);
    }

    private static ILType propTypeToIL(ImmutablePropertyInfo property) {
        // Maps the property's type character to a scalar: ' ', A, H, I, P, T and i all collapse to
        // TEXT, and '?' gives null instead of failing.
        switch (property.getType()) {
            case ' ':
            case 'A':
            case 'H':
            case 'I':
            case 'P':
            case 'T':
            case 'i': return ILScalar.TEXT;
            case '?': return null;
            case 'C': return ILScalar.TIMEOFDAY;
            case 'D': return ILScalar.DATE;
            case 'E': return ILScalar.DOUBLE;
            case 'M': return ILScalar.DATETIME;
            case 'N': return ILScalar.INTEGER;
            case 'R': return ILScalar.DECIMAL;
            case 'S': return ILScalar.TRUEFALSE;
        }

        // Any type character not matched above is rejected.
        throw new UnsupportedOperationException();
    }

    public ClassInfo getPageClass() {
        return pageClass;
    }

    public TypeRoot getTypeRoot() {
        return typeRoot;
    }

    @Override
    public int hashCode() {
        // Example: with no page class, $Any hashes to 0 and $None to 1; with a class, the root's
        // ordinal is added to the class hash (plus 2 for BASECLASS). This agrees with
        // compareFields, which also compares only class and root.
        if (pageClass!=null) {
            return pageClass.hashCode()+typeRoot.ordinal();
        } else {
            return typeRoot.ordinal();
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) return true;
        if (obj == null) return false;
        // Only ILPageRecordType and its subclasses reach compareFields, so its cast cannot fail;
        // ILPageCalculationType overrides compareFields to add its own fields.
        if (obj instanceof ILPageRecordType) {
          return compareFields(obj);
        } else {
            return false;
        }
    }

    protected boolean compareFields(Object objOther) {
        ILPageRecordType pageTypeOther = (ILPageRecordType)objOther;
        // Two null page classes match; otherwise the classes must be equal by ClassInfo.equals,
        // and in both cases the roots must be identical.
        if (pageClass!=null) {
            if (!pageClass.equals(pageTypeOther.pageClass)) {
                return false;
            }
        } else if (pageTypeOther.pageClass!=null) {
            return false;
        }
        return this.typeRoot == pageTypeOther.typeRoot;
    }

    @Override
    public String toString() {
        return String.format("ILPageRecordType[pageClass=%s, typeRoot=%s]",
                pageClass, typeRoot);
    }
}
