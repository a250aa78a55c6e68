/*
 * Turns a parsed property reference into an IL expression by walking its members from a given page
 * expression, building one field access per member. Members before the rightmost prefix index are
 * typed from the dictionary and a pages-and-classes lookup. The member at that index and all later
 * ones are also aligned to each member's calculated target class. Members with selectors become
 * indexed accesses, and selector expressions are compiled through the delegate transformer.
 * Finally the chain may be turned into a field address, wrapped for page-like targets, or handed
 * to the type-convert factory.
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
    /**
     * Used only at the end of transformPageRead, for references that are not assignment targets.
     */
    private final ILTypeConvertFactory typeConvertFactory;
    private final AssemblyContext ctxt;
    private final ILPageDirectory pageDirectory;
    /**
     * Record whose pzForEachSubscript field serves as the selector for a "<current>" subscript
     * inside a property-group repeat.
     */
    private final ILReference param;
	/**
	 * Compiles selector expressions (selector types 5 and 6) back into IL nodes, with the same
	 * context and level.
	 */
	private final ILTransformer delegate;

    public PageReferenceTransformer(ILTypeConvertFactory typeConvertFactory, AssemblyContext ctxt,
                                    ILPageDirectory pageDirectory, ILReference param, ILTransformer delegate) {
        this.typeConvertFactory = typeConvertFactory;
        this.ctxt = ctxt;
        this.pageDirectory = pageDirectory;
        this.param = param;
        this.delegate = delegate;
    }

    /**
     * 1. Handle swatch cell app-combo usage by adding a cell wrapper.<br>
     * 2. Issue convert if needed when last field has a calculated target class. <br>
     */
    public ILExpression transformPageRead(final ILExpression page, final PRReferenceNodeInfo el, int level) {
        // For member idx, the first idx + 1 names are passed as its prefix path to the
        // pages-and-classes lookup.
        List<PRNodeInfo> members = el.getElementInfo();
        List<String> names = el.getReferenceList();

        ILExpression last = page;
        int lastIndexOfPrefix = el.getRightmostPrefixTypeIndex();
        int idx;
        // Walking starts at index 1 from the given page, so member 0 is never transformed here.
        // With 4 members and a rightmost prefix index of 2, this loop handles only idx 1 (prefix
        // names 0..1). Member 2 is then handled by the block below, and member 3 by the last loop
        // as the final member.
        for (idx = 1, oLog.debug("**Before calculateWithoutEL ForLoop** lastIndexOfPrefix: %s", String.valueOf(lastIndexOfPrefix)); idx < lastIndexOfPrefix; ++idx) {
        	logLastInfo(last, "Before","calculateWithoutEL idx: " + String.valueOf(idx) + " lastIndexOfPrefix: " + String.valueOf(lastIndexOfPrefix));
            last = calculateWithoutEL(last, (PRSuffixNodeInfo) members.get(idx), names.subList(0, idx + 1), el, level);
            logLastInfo(last, "After", "calculateWithoutEL idx: " + String.valueOf(idx) + " lastIndexOfPrefix: " + String.valueOf(lastIndexOfPrefix));
        }
        
        // Runs only when the first loop stopped exactly at the rightmost prefix index, i.e. that
        // index is at least 1. The post-increment moves idx past this member, so the isLast test
        // checks whether that next index equals the member count, and the loop below resumes after it.
        if (lastIndexOfPrefix == idx) {
            last = calculateWithEL(last, (PRSuffixNodeInfo) members.get(idx++), ILPageRecordType.createAnyType(ctxt.getDictionary()), el, idx == members.size(), level);
        }
        
        for (oLog.debug("**Before calculateWithEL ForLoop** Current idx: %s members size: %s", String.valueOf(idx), String.valueOf(members.size())); idx < members.size(); idx++) {
            boolean isLast = idx == members.size() - 1;
            PRSuffixNodeInfo suffix = (PRSuffixNodeInfo) members.get(idx);
            // Only the final member falls back to TEXT when it has no calculated class.
            // Intermediate members fall back to the any-page type so that the next member can
            // still be resolved against it as a record.
            ILType defaultType = (isLast && (suffix.getCalculatedType() == null)) ? ILScalar.TEXT : ILPageRecordType.createAnyType(ctxt.getDictionary());
            logLastInfo(last, "Before","calculateWithEL idx: " + String.valueOf(idx) + " Member size: " + String.valueOf(members.size()));
            last = calculateWithEL(last, suffix, defaultType, el, isLast, level);
            logLastInfo(last, "After", "calculateWithEL idx: " + String.valueOf(idx) + " Member size: " + String.valueOf(members.size()));
        }
        
        // A finished reference that is read, rather than used as an assignment source, is turned
        // into an address of its last field or indexed access.
        if (!el.isAssignmentSource() && el.isTopMostExpression()) {
            // Tries to transform ILFieldAccess
        	// Tries to transform ILIndexedAccess
            ILExpression clipboardPropertySource = last.accept(new DefaultActionNodeVisitor<ILExpression>() {
                @Override
                protected ILExpression handle(ILNode node) {
                    // Any other node kind yields null, which leaves last unchanged at the check
                    // below.
                    return null;
                }

                @Override
                public ILExpression visit(ILFieldAccess ilFieldAccess) {
                    // Assignment targets rebuild the access with the forced property-reference
                    // read hint. Other reads wrap the existing access as it is.
                    if (el.isAssignmentTarget()) {
                        return new ILFieldAddress(new ILFieldAccess(ilFieldAccess.getType(), ilFieldAccess.getRecord(),
                                ilFieldAccess.getName(), ilFieldAccess.isChecked(), ILExpression.CompilerHints.FORCE_READ_VIA_PROP_REF));

                    } else {
                        return new ILFieldAddress(
                                ilFieldAccess
                        );
                    }
                }

                @Override
                public ILExpression visit(ILIndexedAccess ilIndexedAccess) {
                    return new ILFieldAddress(
                            ilIndexedAccess
                    );
                }
            });
            if (clipboardPropertySource != null) {
                last = clipboardPropertySource;
            }
        }
        // A result that is still page-typed is wrapped or rejected, unless the conversion is
        // RC_ClipboardPage, which falls through to the ordinary conversion below.
        if (last.getType() instanceof ILPageRecordType && !"RC_ClipboardPage".equals(el.getConversionName())) {
            if (el.getPromotedPegaType().isPageLike() || el.getPromotedPegaType().equals(TypeCodesPegaImpl.CLIPBOARD_PROPERTY)) {
                // this swatch cellWrapper approach only applies when the target type is a page-like or clipboard property type
                return last.accept(new CellWrapper());
            } else {
                throw new SemanticAnalysisException(String.format("Unable to convert a Page property to %s", el.getPromotedPegaType().getName()));
            }
        }
        // Assignment targets skip the type conversion and keep the raw access chain.
        if (el.isAssignmentTarget()) {
            return last;
        }
        return typeConvertFactory.convertIfNeeded(el, last, ctxt.getDictionary(), pageDirectory);
    }
    
	private static void logLastInfo(ILExpression last, String beforeOrAfter, String methodCalled) {
		// Nothing is logged when last is null.
		if (last != null) {
			oLog.debug("*** %s %s method call ***", beforeOrAfter, methodCalled);
			oLog.debug("Last: %s", last.toString());
		}
	}

    private ILExpression calculateWithEL(ILExpression last, PRSuffixNodeInfo suffix, ILType defaultType, final PRReferenceNodeInfo el, boolean isLast, int level) {
        // A linked property is accepted here only as the final member. calculateWithoutEL rejects
        // it in every position.
        if (suffix.isLinkedReference() && !isLast) {
            throw new UnsupportedOperationException("Unsupported linked property: " + suffix.getText());
        }

        ILExpression next = calculateExpressionForSuffixUsingDictionary(last, suffix, defaultType, el, level);

        ClassInfo elClassType = suffix.getCalculatedType();
        // Without a calculated class, the dictionary-derived type is kept unchanged.
        if (elClassType != null) {
            final ILType elTypeWithoutMode = ILPageRecordType.safeCreate(ctxt.getDictionary(),
                                                                          elClassType);
            // if the suffix is of type PageList, and the calculated target class is group still we have to return a list
            ILType elType  = next.getType().accept(new ExceptionThrowingTypeVisitor<ILType>() {
                @Override
                public ILType visit(ILPageRecordType pageRecordType) {
                    return elTypeWithoutMode;
                }

                @Override
                public ILType visit(ILListType listRecordType) {
                    return ILListType.LIST.construct(Arrays.asList(ILTypeVariable.typeVar(elTypeWithoutMode, "X")));
                }

                @Override
                public ILType visit(ILGroupType groupRecordType) {
                    return ILGroupType.GROUP.construct(Arrays.asList(ILTypeVariable.typeVar(elTypeWithoutMode, "X")));
                }

                @Override
                public ILType visit(ILScalar scalar) {
                    return scalar;
                }
            });
            // A convert node is added only when the aligned type differs, so a field already typed
            // as the target class is returned bare.
            if (!next.getType().equals(elType)) {
                next = new ILTypeConvert(elType, next);
            }
        }

        return next;
    }

    private ILExpression calculateWithoutEL(ILExpression last, PRSuffixNodeInfo suffix, List<String> prefix, final PRReferenceNodeInfo el, int level) {
        if (suffix.isLinkedReference()) {
            throw new UnsupportedOperationException("Unsupported linked property: " + suffix.getText());
        }

        // Prefix members have no typed default, so an unresolved property falls back to the
        // any-page type.
        ILExpression next = calculateExpressionForSuffixUsingDictionary(last, suffix, ILPageRecordType.createAnyType(ctxt.getDictionary()), el, level);

        PageDescriptor pagesAndClassesDescriptor = ctxt.detectPageInPagesAndClasses(prefix);
        // The converted type is applied only when the lookup reports match type 'E' with a
        // non-blank class name. Otherwise the dictionary type stands.
        if (pagesAndClassesDescriptor.getMatchType() == 'E') {
            String pacName = pagesAndClassesDescriptor.getClassName();
            if (!StringUtils.isBlank(pacName)) {
                ILType pacType = ILPageRecordType.safeCreate(ctxt.getDictionary(), pacName);
                if (!next.getType().equals(pacType)) {
                    next = new ILTypeConvert(pacType, next);
                }
            }
        }
        return next;
    }

    private ILExpression calculateExpressionForSuffixUsingDictionary(ILExpression last, PRSuffixNodeInfo suffix, ILType defaultType, PRReferenceNodeInfo el, int level) {
        // The subscript is stripped so that only the bare property name is resolved in the
        // dictionary. A selector type of 0 means the member has no subscript.
        String propertyName = PropertyReference.removeSubscript(suffix.getText());
        boolean hasSelector = suffix.getSelectorType() != 0;
        ILType dictionaryType = calculateDictionaryType(last, propertyName, defaultType, hasSelector);

        ILExpression next = null;
        // Only the top-most expression of an assignment target carries the forced
        // property-reference read hint on its field accesses.
        if (el.isAssignmentTarget() && el.isTopMostExpression()) {
            next = new ILFieldAccess(dictionaryType, last, new ILIdentifierText(propertyName),
                    el.isUseIfPresent(), ILExpression.CompilerHints.FORCE_READ_VIA_PROP_REF);
        } else {
            next = new ILFieldAccess(dictionaryType, last, new ILIdentifierText(propertyName),
                    el.isUseIfPresent());
        }

        // When there is a selector, the field access becomes the collection that the indexed
        // access selects from.
        if (hasSelector) {
            next = createIndexedAccess(next, suffix, level);
        }
        return next;
    }

    private ILType calculateDictionaryType(ILExpression last, String propertyName, ILType typeIfUnknown, boolean hasSelector) {
        // The cast requires that the previous expression be page-typed. A non-page type here would
        // fail with ClassCastException.
        ILType dictionaryType = ((ILPageRecordType) last.getType()).resolve(propertyName);
        // An unknown property takes the caller's default type, but only when it has no selector.
        // With a selector the key type cannot be known, so analysis fails.
        if (dictionaryType == null) {
            dictionaryType = typeIfUnknown;
            if (hasSelector) {
                SemanticAnalysisException semanticAnalysisException = new SemanticAnalysisException("Could not resolve type of " + propertyName);
                String ruleName = "";
                // The rule name appears in the warning only when the FUA instance and its manager
                // are present; otherwise it is left empty.
                if (ctxt.getFUAInstance() != null && ctxt.getFUAInstance().getManager() != null) {
                    ruleName = ctxt.getFUAInstance().getManager().getJavaName();
                }
                oLog.warnForced("Could not resolve type in expression: %s, for Property: %s, IL Expression: %s \nThis is likely caused by an incorrect Data Model in rule: %s", ctxt.getExpression(), propertyName, last.toString(), ruleName);
                oLog.debug("StackTrace for diagnosis: ", semanticAnalysisException);
                throw semanticAnalysisException;
            }
        }
        return dictionaryType;
    }

    private ILIndexedAccess createIndexedAccess(ILExpression collectionField, PRSuffixNodeInfo suffix, int level) {
        ILType collectionFieldType = collectionField.getType();
        // Only collection types have a key type, and that key type drives how the selector is
        // built.
        if (!(collectionFieldType instanceof ILCollectionType)) {
            throw new SemanticAnalysisException("Unable to perform an indexed access on the non-collection type " + collectionFieldType);
        }
        ILType collectionKeyType = ((ILCollectionType) collectionFieldType).getKeyType();

        ILExpression selector = calculateSelector(collectionKeyType, suffix, level);
        // Insert (5) and expression (6) selectors mark the access with matching compiler hints.
        // Types 1 to 4 get a plain indexed access.
        if (suffix.getSelectorType() == 5) {
            return new ILIndexedAccess(collectionField, selector, ILExpression.CompilerHints.SELECTOR_INSERT);
        } else if (suffix.getSelectorType() == 6) {
            return new ILIndexedAccess(collectionField, selector, ILExpression.CompilerHints.SELECTOR_EXPRESSION);
        } else {
            return new ILIndexedAccess(collectionField, selector);
        }
    }

    private ILExpression calculateSelector(ILType keyType, PRSuffixNodeInfo suffix, int level) {
        // Selector codes: 1 is an empty selector, 2 to 4 are literal text subscripts, 5 inserts at
        // a computed offset, and 6 is an arbitrary expression. Any other code, including 0,
        // reaches the exception at the end.
        switch (suffix.getSelectorType()) {
            case 1:
                return new ILSpecialSelector(keyType, ILSpecialSelector.Selector.EMPTY, null);
            case 2:
            case 3:
            case 4:
                String text = suffix.getSelectorText();
                if ("<current>".equals(text)) {
                    String repeatType = suffix.getRepeatTypeForCurrent();

                    if (repeatType == null) {
                        return new ILSpecialSelector(keyType, ILSpecialSelector.Selector.CURRENT, null);
                    }

                    // Inside a page, repeat, property-list or embedded iteration, "<current>" is
                    // the loop counter. Inside a property group it is param's pzForEachSubscript
                    // field. Any other repeat type, or none, gives the generic CURRENT selector.
                    switch (repeatType) {
                        case "page":
                        case "repeat":
                        case "propertylist":
                        case "embedded":
                            return new ILReference(new LegacyReferenceResolver(keyType, "forEachCounter"));
                        case "propertygroup":
                            return new ILFieldAccess(keyType, param, new ILIdentifierText("pzForEachSubscript"), false);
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
                        // For example, the text "3" becomes the integer constant 3.
                        return ILConstant.create(Integer.valueOf(text));
                    } catch (NumberFormatException ex) {
                        // A non-numeric subscript is accepted only when it starts with "<insert>",
                        // and then it is kept as a text constant.
                        if (text.startsWith("<insert>")) {
                            return ILConstant.create(text);
                        }
                        throw new IllegalStateException("Selector value is not an integer and it is not <insert>");
                    }
                } else if (keyType == ILScalar.TEXT) {
                    // Text keys have their surrounding quotes removed before becoming a constant.
                    return ILConstant.create(StringUtils.unquote(text));
                } else {
                    throw new IllegalStateException("Unexpected collection key type");
                }

            case 5:
                // The offset is compiled at the same level and converted to the collection's key
                // type before it is wrapped in the INSERT selector.
                ILExpression offset = (ILExpression) delegate.processNode(ctxt, suffix.getSelectorExpression(), level);
                if (!keyType.equals(offset.getType())) {
                    offset = new ILTypeConvert(keyType, offset);
                }
                return new ILSpecialSelector(keyType, ILSpecialSelector.Selector.INSERT, offset);
            case 6:
                ILExpression selector = (ILExpression) delegate.processNode(ctxt, suffix.getSelectorExpression(), level);
                return convertIfNeeded(keyType, selector);
        }
        throw new IllegalArgumentException("This method should only be invoked for suffixes with selectors");
    }

    private ILExpression convertIfNeeded(ILType keyType, ILExpression selector) {
        // A convert node is added only on a type mismatch, so a selector that already has the key
        // type is returned unchanged.
        if (!selector.getType().equals(keyType)) {
            selector = new ILTypeConvert(keyType, selector);
        }
        return selector;
    }
}
