/*
 * Builds an IL expression for a property reference that starts from a page and runs through a
 * chain of suffixes, stepping one field access at a time over page record types. transformPageRead
 * walks the members from index 1. Members before the right-most prefix type go through
 * calculateWithoutEL, which may cast to a class found in pages-and-classes. The prefix member and
 * every later one go through calculateWithEL, which casts to the suffix's calculated class. Both
 * build each step with calculateExpressionForSuffixUsingDictionary, adding an indexed access when
 * the suffix has a selector and handing selector sub-expressions back to the delegate
 * ILTransformer.
 */
package com.lanritec.belvarex.generation.internal.assembly.il;

import com.lanritec.belvarex.data.external.clipboard.PropertyReference;
import com.lanritec.belvarex.generation.internal.assembly.antlr3.AssemblyContext;
import com.lanritec.belvarex.generation.internal.assembly.antlr3.PRNodeInfo;
import com.lanritec.belvarex.generation.internal.assembly.antlr3.PRReferenceNodeInfo;
import com.lanritec.belvarex.generation.internal.assembly.antlr3.PRSuffixNodeInfo;
import com.lanritec.belvarex.generation.internal.assembly.antlr3.TypeCodesPegaImpl;
import com.lanritec.belvarex.generation.internal.assembly.il.nodes.ILTypeConvertFactory;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.dictionary.ClassInfo;
import com.lanritec.belvarex.pub.generator.PageDescriptor;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.platform.codegeneration.il.DefaultActionNodeVisitor;
import com.lanritec.platform.codegeneration.il.SemanticAnalysisException;
import com.lanritec.platform.codegeneration.il.nodes.ILConstant;
import com.lanritec.platform.codegeneration.il.nodes.ILExpression;
import com.lanritec.platform.codegeneration.il.nodes.ILFieldAccess;
import com.lanritec.platform.codegeneration.il.nodes.ILFieldAddress;
import com.lanritec.platform.codegeneration.il.nodes.ILIdentifierText;
import com.lanritec.platform.codegeneration.il.nodes.ILIndexedAccess;
import com.lanritec.platform.codegeneration.il.nodes.ILNode;
import com.lanritec.platform.codegeneration.il.nodes.ILPageDirectory;
import com.lanritec.platform.codegeneration.il.nodes.ILReference;
import com.lanritec.platform.codegeneration.il.nodes.ILSpecialSelector;
import com.lanritec.platform.codegeneration.il.nodes.ILTypeConvert;
import com.lanritec.platform.codegeneration.il.nodes.references.LegacyReferenceResolver;
import com.lanritec.platform.codegeneration.il.types.ExceptionThrowingTypeVisitor;
import com.lanritec.platform.codegeneration.il.types.ILCollectionType;
import com.lanritec.platform.codegeneration.il.types.ILGroupType;
import com.lanritec.platform.codegeneration.il.types.ILListType;
import com.lanritec.platform.codegeneration.il.types.ILScalar;
import com.lanritec.platform.codegeneration.il.types.ILType;
import com.lanritec.platform.codegeneration.il.types.ILTypeVariable;
import com.lanritec.platform.codegeneration.il.types.records.ILPageRecordType;

import java.util.Arrays;
import java.util.List;

public class PageReferenceTransformer {
	private static final LogHelper oLog = new LogHelper(PageReferenceTransformer.class);
    private final ILTypeConvertFactory typeConvertFactory;
    private final AssemblyContext ctxt;
    private final ILPageDirectory pageDirectory;
    /**
     * Record that the "propertygroup" form of a <current> selector reads pzForEachSubscript from.
     */
    private final ILReference param;
    /**
     * Turns selector sub-expressions (selector types 5 and 6) into IL, at the same level passed to
     * transformPageRead.
     */
    private final ILTransformer delegate;

    public PageReferenceTransformer(ILTypeConvertFactory typeConvertFactory, AssemblyContext ctxt, ILPageDirectory pageDirectory, ILReference param, ILTransformer delegate) {
        this.typeConvertFactory = typeConvertFactory;
        this.ctxt = ctxt;
        this.pageDirectory = pageDirectory;
        this.param = param;
        this.delegate = delegate;
    }

    /**
     * The page argument stands in for member 0, which is never processed here, so traversal starts
     * at index 1 and each step's result becomes the record for the next. The result then goes
     * through three final steps: a top-level read may become a field address, a page-typed result
     * is wrapped or rejected, and a result that is not an assignment target is converted to the
     * promoted type.
     */
    public ILExpression transformPageRead(ILExpression page, final PRReferenceNodeInfo el, int level) {
        List<PRNodeInfo> members = el.getElementInfo();
        List<String> names = el.getReferenceList();

        ILExpression last = page;

        int idx = 1;

        int lastIndexOfPrefix = el.getRightmostPrefixTypeIndex();

 
        // index loop on each idx until reaching the index stored in the right-most prefix type
        oLog.debug("**Before calculateWithoutEL ForLoop** lastIndexOfPrefix: %s", String.valueOf(lastIndexOfPrefix));
        // Example: with lastIndexOfPrefix 3 and five members, members 1 and 2 go through
        // calculateWithoutEL, member 3 through the branch below, and member 4 through the second
        // loop as the last one. If lastIndexOfPrefix is below 1, neither this loop nor the branch
        // runs, and every member goes to the second loop.
        for (; idx < lastIndexOfPrefix; idx++) { 
        	logLastInfo(last,"Before","calculateWithoutEL idx: " + String.valueOf(idx) + " lastIndexOfPrefix: " + String.valueOf(lastIndexOfPrefix));
            // The sublist is the reference path up to and including this member;
            // calculateWithoutEL looks it up in pages-and-classes.
            last = calculateWithoutEL(last, (PRSuffixNodeInfo) members.get(idx), names.subList(0, idx + 1), el, level);
            logLastInfo(last,"After","calculateWithoutEL idx: " + String.valueOf(idx) + " lastIndexOfPrefix: " + String.valueOf(lastIndexOfPrefix));

        }
        if (lastIndexOfPrefix == idx) {
//        	If the right-most prefix is at the index we stopped, process it with calculateWithEL;
//        	the other for loop below handles any remaining members by comparing idx to the members.size()
//        	idx is already past this member when the last-member test is evaluated, so it is last when idx equals the size.
            last = calculateWithEL(last, (PRSuffixNodeInfo) members.get(idx++), ILPageRecordType.createAnyType(ctxt.getDictionary()), el, idx == members.size(), level);
        }

        oLog.debug("**Before calculateWithEL ForLoop** Current idx: %s members size: %s", String.valueOf(idx), String.valueOf(members.size()));
        for (; idx < members.size(); idx++) {
            boolean isLast = (idx == members.size() - 1);
            PRSuffixNodeInfo suffix = (PRSuffixNodeInfo) members.get(idx);
            // Only a last suffix with no calculated class falls back to TEXT when its property
            // can't be resolved. Intermediate suffixes fall back to an any-page record so that the
            // next step's resolve, which casts the record type to ILPageRecordType, still works.
            ILType defaultType = (isLast && suffix.getCalculatedType() == null) ? ILScalar.TEXT : ILPageRecordType.createAnyType(ctxt.getDictionary());
            logLastInfo(last,"Before", "calculateWithEL idx: " + String.valueOf(idx) + " Member size: " + String.valueOf(members.size()));
            last = calculateWithEL(last, suffix, defaultType, el, isLast, level);
            logLastInfo(last,"After", "calculateWithEL idx: " + String.valueOf(idx) + " Member size: " + String.valueOf(members.size()));
        }

        // Only a top-level expression that is not an assignment source is rewritten. A final field
        // or indexed access becomes its address, and for an assignment target the field access is
        // rebuilt with FORCE_READ_VIA_PROP_REF. Any other node returns null from handle and leaves
        // last unchanged.
        if (!el.isAssignmentSource() && el.isTopMostExpression()) {
            ILExpression clipboardPropertySource = last.accept(new DefaultActionNodeVisitor<ILExpression>() {
                protected ILExpression handle(ILNode node) {
                    return null;
                }

                public ILExpression visit(ILFieldAccess ilFieldAccess) {
                    if (el.isAssignmentTarget()) {
                        return new ILFieldAddress(
                            new ILFieldAccess(ilFieldAccess.getType(), ilFieldAccess.getRecord(), ilFieldAccess.getName(), ilFieldAccess.isChecked(),
                                new ILExpression.CompilerHints[]{ILExpression.CompilerHints.FORCE_READ_VIA_PROP_REF}));
                    } else {
                        return new ILFieldAddress(ilFieldAccess);
                    }
                }

                public ILExpression visit(ILIndexedAccess ilIndexedAccess) {
                    return new ILFieldAddress(ilIndexedAccess);
                }
            });

            if (clipboardPropertySource != null) {
                last = clipboardPropertySource;
            }
        }

        // This check runs before the assignment-target return below, so page-typed assignment
        // targets must pass it too. Unless the conversion name is RC_ClipboardPage, a page result
        // is accepted only when promoted to a page-like type or a clipboard property.
        if (last.getType() instanceof ILPageRecordType && !("RC_ClipboardPage".equals(el.getConversionName()))) {
            if (el.getPromotedPegaType().isPageLike() || el.getPromotedPegaType().equals(TypeCodesPegaImpl.CLIPBOARD_PROPERTY)) {
                return last.accept(new CellWrapper());
            }
            throw new SemanticAnalysisException(String.format("Unable to convert a Page property to %s", new Object[]{el.getPromotedPegaType().getName()}));
        }

        // Assignment targets are returned without conversion to the promoted type.
        if (el.isAssignmentTarget()) {
            return last;
        }

        return typeConvertFactory.convertIfNeeded(el, last, ctxt.getDictionary(), pageDirectory);
    }
    
    /**
     * Writes the debug lines only when last is non-null.
     */
    private static void logLastInfo(ILExpression last, String BeforeOrAfter,  String methodCalled) {
    	if ( last != null ) {
    		oLog.debug("*** %s %s method call ***", BeforeOrAfter, methodCalled );
    		oLog.debug("Last: %s", last.toString());
    	}
    }

    /**
     * A linked reference is accepted only as the last member. When the suffix has a calculated
     * class, the access is retyped to that class in the same shape: a page record becomes that
     * record, a list or group becomes a list or group of it, and a scalar stays as it is.
     */
    private ILExpression calculateWithEL(ILExpression last, PRSuffixNodeInfo suffix, ILType defaultType, PRReferenceNodeInfo el, boolean isLast, int level) {
        if (suffix.isLinkedReference()) {
            if (!isLast) {
                throw new UnsupportedOperationException("Unsupported linked property: " + suffix.getText());
            }
        }

        ILExpression next = calculateExpressionForSuffixUsingDictionary(last, suffix, defaultType, el, level);

        ClassInfo elClassType = suffix.getCalculatedType();

        if (elClassType != null) {
            final ILType elTypeWithoutMode = ILPageRecordType.safeCreate(ctxt.getDictionary(), elClassType);

            ILType elType = next.getType().accept(new ExceptionThrowingTypeVisitor<ILType>() {
                public ILType visit(ILPageRecordType pageRecordType) {
                    return elTypeWithoutMode;
                }

                public ILType visit(ILListType listRecordType) {
                    return ILListType.LIST.construct(Arrays.asList(new ILTypeVariable[]{ILTypeVariable.typeVar(elTypeWithoutMode, "X")}));
                }

                public ILType visit(ILGroupType groupRecordType) {
                    return ILGroupType.GROUP.construct(Arrays.asList(new ILTypeVariable[]{ILTypeVariable.typeVar(elTypeWithoutMode, "X")}));
                }

                public ILType visit(ILScalar scalar) {
                    return scalar;
                }
            });
            // A conversion is added only when the type actually differs, so an access that already
            // has the class's type stays bare.
            if (!(next.getType()).equals(elType)) {
                next = new ILTypeConvert(elType, next, new ILExpression.CompilerHints[0]);
            }
        }

        return next;
    }

    /**
     * A linked reference is rejected at any position here. After the access is built, the path so
     * far is looked up in pages-and-classes, and only a match of type 'E' with a non-blank class
     * name casts the access to that class.
     */
    private ILExpression calculateWithoutEL(ILExpression last, PRSuffixNodeInfo suffix, List<String> prefix, PRReferenceNodeInfo el, int level) {
        if (suffix.isLinkedReference()) {
            throw new UnsupportedOperationException("Unsupported linked property: " + suffix.getText());
        }

        ILExpression next = calculateExpressionForSuffixUsingDictionary(last, suffix, ILPageRecordType.createAnyType(ctxt.getDictionary()), el, level);

        PageDescriptor pagesAndClassesDescriptor = ctxt.detectPageInPagesAndClasses(prefix);
        if(pagesAndClassesDescriptor.getMatchType() == 'E') {
			String pacName = pagesAndClassesDescriptor.getClassName();
			// Only do further work if in fact we were able to identify a particular class: 
			if (!StringUtils.isBlank(pacName)) {
				ILType pacType = ILPageRecordType.safeCreate(ctxt.getDictionary(), pacName); 
				if (!next.getType().equals(pacType)) {
					next = new ILTypeConvert(pacType, next, new ILExpression.CompilerHints[0]);
				}
			}
        }
        return next;
    }

    /**
     * The field name is the suffix text without its subscript. A selector type of 0 means there is
     * no selector, so only the field access is built. For a top-level assignment target, the
     * access carries FORCE_READ_VIA_PROP_REF.
     */
    private ILExpression calculateExpressionForSuffixUsingDictionary(ILExpression last, PRSuffixNodeInfo suffix, ILType defaultType, PRReferenceNodeInfo el, int level) {
        String propertyName = PropertyReference.removeSubscript(suffix.getText());

        boolean hasSelector = suffix.getSelectorType() != 0;

        ILType dictionaryType = calculateDictionaryType(last, propertyName, defaultType, hasSelector);
        
        ILExpression next = null;
        if (el.isAssignmentTarget() && el.isTopMostExpression()) {  
        	next = new ILFieldAccess(dictionaryType, last, new ILIdentifierText(propertyName), el.isUseIfPresent(), new ILExpression.CompilerHints[]{ILExpression.CompilerHints.FORCE_READ_VIA_PROP_REF});
        }
        else {
        	next = new ILFieldAccess(dictionaryType, last, new ILIdentifierText(propertyName), el.isUseIfPresent(), new ILExpression.CompilerHints[0]);
        }
        
        
        if (hasSelector) {
            next = createIndexedAccess(next, suffix, level);
        }

        return next;
    }

    /**
     * Casts last's type to ILPageRecordType, so the caller must supply a page-record-typed
     * expression at every step. An unknown property takes typeIfUnknown, unless a selector
     * follows. In that case a collection key type is needed, so the method logs a forced warning
     * and throws. The rule name in the warning stays empty when no instance or manager is
     * available.
     */
    private ILType calculateDictionaryType(ILExpression last, String propertyName, ILType typeIfUnknown, boolean hasSelector) {
        ILType dictionaryType = ((ILPageRecordType) last.getType()).resolve(propertyName);

        if (dictionaryType == null) {
            dictionaryType = typeIfUnknown;
            if (hasSelector) {
                SemanticAnalysisException semanticAnalysisException = new SemanticAnalysisException("Could not resolve type of " + propertyName);
                
                String ruleName = "";
                if( ctxt.getFUAInstance() != null && ctxt.getFUAInstance().getManager() != null ) {
	                ruleName = ctxt.getFUAInstance().getManager().getJavaName();
                }
                oLog.warnForced("Could not resolve type in expression: %s, for Property: %s, IL Expression: %s \nThis is likely caused by an incorrect Data Model in rule: %s", ctxt.getExpression(), propertyName, last.toString(), ruleName );
				// The exception is built before it is thrown so that its stack trace can go into
				// the debug log first.
				oLog.debug("StackTrace for diagnosis: ", semanticAnalysisException);
				
                throw semanticAnalysisException;
            }
        }

        return dictionaryType;
    }

    /**
     * The field must have a collection type because its key type decides how the selector is
     * built. Selector types 5 and 6 add the SELECTOR_INSERT and SELECTOR_EXPRESSION hints
     * respectively.
     */
    private ILIndexedAccess createIndexedAccess(ILExpression collectionField, PRSuffixNodeInfo suffix, int level) {
        ILType collectionFieldType = collectionField.getType();

        if (!(collectionFieldType instanceof ILCollectionType)) {
            throw new SemanticAnalysisException("Unable to perform an indexed access on the non-collection type " + collectionFieldType);
        }

        ILType collectionKeyType = ((ILCollectionType) collectionFieldType).getKeyType();

        ILExpression selector = calculateSelector(collectionKeyType, suffix, level);

        if (suffix.getSelectorType() == 5) {
            return new ILIndexedAccess(collectionField, selector, new ILExpression.CompilerHints[]{ILExpression.CompilerHints.SELECTOR_INSERT});
        } else if (suffix.getSelectorType() == 6) {
            return new ILIndexedAccess(collectionField, selector, new ILExpression.CompilerHints[]{ILExpression.CompilerHints.SELECTOR_EXPRESSION});
        } else {
            return new ILIndexedAccess(collectionField, selector);
        }
    }

    /**
     * Selector type 1 gives an empty selector, and types 2 to 4 are read from the selector text.
     * Type 5 inserts at an offset converted to the key type, and type 6 is any expression
     * converted to the key type.
     */
    private ILExpression calculateSelector(ILType keyType, PRSuffixNodeInfo suffix, int level) {
        switch (suffix.getSelectorType()) {
            case 1:
                return new ILSpecialSelector(keyType, ILSpecialSelector.Selector.EMPTY, null);
            case 2:
            case 3:
            case 4:
                String text = suffix.getSelectorText();
                // With no repeat type, <current> stays a CURRENT selector. Embedded, page,
                // property-list and repeat contexts resolve to the forEachCounter reference, and a
                // property group reads pzForEachSubscript from param. Any other repeat type falls
                // back to CURRENT.
                if ("<current>".equals(text)) {
                    String repeatType = suffix.getRepeatTypeForCurrent();
                    if (repeatType == null) {
                        return new ILSpecialSelector(keyType, ILSpecialSelector.Selector.CURRENT, null);
                    }
                    switch (repeatType) {
                        case "embedded":
                        case "page":
                        case "propertylist":
                        case "repeat":
                            return new ILReference(new LegacyReferenceResolver(keyType, "forEachCounter"));
                        case "propertygroup":
                            return new ILFieldAccess(keyType, this.param, new ILIdentifierText("pzForEachSubscript"), false, new ILExpression.CompilerHints[0]);
                        default:
                            return new ILSpecialSelector(keyType, ILSpecialSelector.Selector.CURRENT, null);
                    }

                } else if ("<append>".equals(text)) {
                    return new ILSpecialSelector(keyType, ILSpecialSelector.Selector.APPEND, null);
                } else if ("<prepend>".equals(text)) {
                    return new ILSpecialSelector(keyType, ILSpecialSelector.Selector.PREPEND, null);
                } else if ("<last>".equals(text)) {
                    return new ILSpecialSelector(keyType, ILSpecialSelector.Selector.LAST, null);
                } else if (keyType == ILScalar.INTEGER) {
                    try {
                        return ILConstant.create(Integer.valueOf(text));
                    } catch (NumberFormatException ex) {
                        if (text.startsWith("<insert>")) {
                            return ILConstant.create(text);
                        }
                        throw new IllegalStateException("Selector value is not an integer and it is not <insert>");
                    }
                } else if (keyType == ILScalar.TEXT) {
                    // Text keys are unquoted before they become a constant.
                    return ILConstant.create(StringUtils.unquote(text));
                } else {
                    throw new IllegalStateException("Unexpected collection key type");
                }
            case 5:
                // The offset expression is built by the delegate and converted to the key type
                // when its type differs.
                ILExpression offset = (ILExpression) delegate.processNode(ctxt, suffix.getSelectorExpression(), level);
                if (!keyType.equals(offset.getType())) {
                    offset = new ILTypeConvert(keyType, offset, new ILExpression.CompilerHints[0]);
                }

                return new ILSpecialSelector(keyType, ILSpecialSelector.Selector.INSERT, offset);
            case 6:
                ILExpression selector = (ILExpression) delegate.processNode(ctxt, suffix.getSelectorExpression(), level);
                return convertIfNeeded(keyType, selector);
            default:
                throw new IllegalArgumentException("This method should only be invoked for suffixes with selectors");
        }
    }

    /**
     * Wraps the selector in a conversion only when its type differs from the key type.
     */
    private ILExpression convertIfNeeded(ILType keyType, ILExpression selector) {
        if (!(selector.getType()).equals(keyType)) {
            selector = new ILTypeConvert(keyType, selector, new ILExpression.CompilerHints[0]);
        }

        return selector;
    }
}
