/*
 * Base for append-style actions: it reads the target and source property references from the
 * action definition and emits code that resolves the target to a page-list property.
 * generateTargetCode either emits a block that fails at runtime when the target is blank, or
 * translates the target expression inside a TARGET step scope. In the second case it declares a
 * local property variable and, for a page-list target, assigns it and records its name in a new
 * action context on the assembler.
 */
package com.lanritec.belvarex.exec.internal.rules.actions;

import com.lanritec.belvarex.exec.internal.rules.AssemblerHelperImpl;
import com.lanritec.belvarex.exec.internal.rules.ModelAssembler;
import com.lanritec.belvarex.exec.internal.rules.ModelAssemblerActionContext;
import com.lanritec.belvarex.generation.external.assembly.translator.GeneratedCode;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;

public abstract class AbstractAppendAction extends AbstractAction {
    public static final String VERSION = ModuleVersion.register("$Id: AbstractAppendAction.java 0 2019-10-10 14:59:01Z - $");
    protected Relation mRelation;
    /**
     * Field initializers run after the superclass constructor, so mPage is already set when these
     * run.
     */
    protected ClipboardProperty mTargetPropRef = this.mPage.getProperty("pyPropertiesName");
    protected ClipboardProperty mSourcePropRef = this.mPage.getProperty("pyPropertiesValue");
    protected GeneratedCode targetGeneratedCode;
    protected String targetPropRefVar;
    protected boolean targetIsPageList;

    public Relation getRelation() {
        return this.mRelation;
    }

    public AbstractAppendAction(ModelAssembler aAAssembler, ClipboardPage aAPage, String aActionIndex, Action aParentAction) {
        super(aAAssembler, aAPage, aActionIndex, aParentAction);
    }

    public boolean generateTargetCode(String aActionName) {
        String targetPropStringValue = this.mTargetPropRef.getStringValue();
        // A blank target still yields compilable code: the emitted block throws when executed, and
        // returning false signals that no target variable was declared.
        if (targetPropStringValue.length() == 0) {
            if (this.mAssembler.isEditing()) {
                this.mTargetPropRef.addMessage("\t[Rule-Obj-Model.pyMessageLabel]InvalidTarget-MayNotBeBlank");
            }

            String errorMessage = "Target property cannot be blank.  Details: Invalid value for target property passed to " + aActionName + " action";
            this.mAssembler.addCode("{\n/*").append(errorMessage).append("*/\ncom.pega.belvarex.priv.FUAUtil.throwUnresolvedAssemblyError(\"").append(errorMessage).append("\");\n}");
            return false;
        } else {
            GeneratedCode targetType = this.mAssembler.createGeneratedCode();
            targetType.setJavaType(this.mAssembler.getJavaTypeCodeClipboardProperty());
            targetType.setUseIfPresent(false);
            targetType.setGeneratedType(1);
            // The scope is popped only when the push reports that it actually added one.
            boolean doPop = this.mAssembler.pushScopeAsStep("TARGET", true);

            try {
                this.targetGeneratedCode = (GeneratedCode) this.mAssembler.translateExpression(targetPropStringValue, this.mTargetPropRef, targetType, false);
            } finally {
                if (doPop) {
                    this.mAssembler.popStepPage();
                }

            }

            // At runtime the page-list check is skipped and the target is assumed to be a page
            // list; otherwise the translated expression must validate as a PAGE_LIST.
            this.targetIsPageList = this.mAssembler.isRuntime() || this.mAssembler.verifyAndValidatePageListOrGroupExpression(this.targetGeneratedCode, this.mTargetPropRef, new AssemblerHelperImpl.ActualTypeOfExpectedPageListOrGroupExpression[]{AssemblerHelperImpl.ActualTypeOfExpectedPageListOrGroupExpression.PAGE_LIST});
            this.targetPropRefVar = this.mAssembler.getUniqueID("targetProperty");
            this.mAssembler.addCode("// Acquire reference to the target property; we append to this list\n");
            this.mAssembler.addCode("ClipboardProperty ").append(this.targetPropRefVar).append(" = null;\n");
            // When the target is not a page list, the variable stays null and no action context is
            // set, yet the method still returns true.
            if (this.targetIsPageList) {
                this.mAssembler.addCode(this.targetGeneratedCode.getPrimary());
                this.mAssembler.addCode(this.targetPropRefVar).append(" = ").append(this.targetGeneratedCode.getTertiary()).append(";\n");
                ModelAssemblerActionContext actionContext = new ModelAssemblerActionContext();
                actionContext.setGeneratedTargetRef(this.targetPropRefVar);
                this.mAssembler.setActionContext(actionContext);
            }

            return true;
        }
    }

    /**
     * How the appended page relates to its source; APPEND_AND_MAP_TO treats only NEW_PAGE as
     * unguarded control flow.
     */
    public static enum Relation {
        NEW_PAGE,
        EXISTING_PAGE,
        EXISTING_PAGE_LIST,
        CURRENT_SOURCE_PAGE;

        private Relation() {
        }
    }
}
