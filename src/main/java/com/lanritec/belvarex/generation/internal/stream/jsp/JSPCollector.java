package com.lanritec.belvarex.generation.internal.stream.jsp;

import com.lanritec.belvarex.generation.internal.stream.StreamBuilderAssembler;
import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Compiler phase that collects information about the page.
 * 
 */
final class JSPCollector {

  private static final String VERSION = ModuleVersion
      .register("$Id: JSPCollector.java 69724 2013-09-24 19:19:02Z DevUserA $");
  private static final String COPYRIGHT = "Copyright (c) 2007  Example Vendor";

  /**
   * Visitor that scans the page for information of interest to set
   * compile-time flags.
   */
  static class CollectVisitor extends JSPNode.Visitor {

    /**
     * Flag for whether the visitor has seen any scripting elements.
     */
    private boolean mScriptingElementSeen = false;

    /**
     * Flag for whether the visitor has seen an <code>include</code> action.
     */
    private boolean mIncludeActionSeen = false;

    /**
     * Flag for whether the visitor has seen a <code>setProperty</code>
     * action.
     */
    private boolean mSetPropertySeen = false;

    /**
     * Flag for whether the visitor has seen a <code>useBean</code> action.
     */
    private boolean mUseBeanSeen = false;

    /**
     * Maximum number of nested custom tag elements that are open at the same
     * time.
     */
    private int mMaxTagNesting = 0;

    /** Current number of nested tag elements that are open at the same time. */
    private int mCurrentTagNesting = 0;

    /** Flag for whether the visitor has seen any scripting variables. */
    private boolean mHasScriptingVars = false;

    /** The StreamBuilder that is being built. */
    private final StreamBuilderAssembler mAssembler;

    /**
     * Creates a new visitor for use with the given generator.
     * 
     * @param aAssembler the generator to use to accumulate info on
     *            PRStreamBuilders
     */
    CollectVisitor(StreamBuilderAssembler aAssembler) {
      mAssembler = aAssembler;
    }

    /**
     * After visiting a page, notifies the pageInfo of any results.
     * 
     * @param pageInfo the JSPPageInfo to update
     */
    void updatePageInfo(JSPPageInfo pageInfo) {
      // Only the maximum nesting and the scripting flag reach the page info. The other flags are
      // kept per custom tag. Call this after the whole page has been visited.
      pageInfo.setMaxTagNesting(mMaxTagNesting);
      pageInfo.setHasScripts(mScriptingElementSeen);
    }

    /**
     * Visits a ParamAction element of the page.
     * 
     * @param aNode the ParamAction node
     */
    @Override
    void visit(JSPNode.ParamAction aNode) {
      // getValue() is used without a null check, so every ParamAction is expected to have a value.
      if (aNode.getValue().isExpression()) {
        mScriptingElementSeen = true;
      }
    }

    /**
     * Visits an IncludeAction element of the page.
     * 
     * @param aNode the IncludeAction node
     * @throws JSPException if anything goes wrong
     */
    @Override
    void visit(JSPNode.IncludeAction aNode) throws JSPException {
      if (aNode.getPage().isExpression()) {
        mScriptingElementSeen = true;
      }
      // This is set whether or not the page attribute is an expression.
      mIncludeActionSeen = true;
      visitBody(aNode);
    }

    /**
     * Visits a ForwardAction element of the page.
     * 
     * @param aNode the ForwardAction node
     * @throws JSPException if anything goes wrong
     */
    @Override
    void visit(JSPNode.ForwardAction aNode) throws JSPException {
      if (aNode.getPage().isExpression()) {
        mScriptingElementSeen = true;
      }
      visitBody(aNode);
    }

    /**
     * Visits a SetProperty element of the page.
     * 
     * @param aNode the SetProperty node
     */
    @Override
    void visit(JSPNode.SetProperty aNode) {
      if (aNode.getValue() != null && aNode.getValue().isExpression()) {
        mScriptingElementSeen = true;
      }
      mSetPropertySeen = true;
    }

    /**
     * Visits a UseBean element of the page.
     * 
     * @param aNode the UseBean node
     * @throws JSPException if anything goes wrong
     */
    @Override
    void visit(JSPNode.UseBean aNode) throws JSPException {
      if (aNode.getBeanName() != null && aNode.getBeanName().isExpression()) {
        mScriptingElementSeen = true;
      }
      mUseBeanSeen = true;
      visitBody(aNode);
    }

    /**
     * Visits a PlugIn element of the page.
     * 
     * @param aNode the PlugIn node
     * @throws JSPException if anything goes wrong
     */
    @Override
    void visit(JSPNode.PlugIn aNode) throws JSPException {
      if (aNode.getHeight() != null && aNode.getHeight().isExpression()) {
        mScriptingElementSeen = true;
      }
      if (aNode.getWidth() != null && aNode.getWidth().isExpression()) {
        mScriptingElementSeen = true;
      }
      visitBody(aNode);
    }

    /**
     * Visits a CustomTag element of the page.
     * 
     * @param aNode the CustomTag node
     * @throws JSPException if anything goes wrong
     */
    @Override
    void visit(JSPNode.CustomTag aNode) throws JSPException {

      // Depth counts only custom tags. Three custom tags nested inside each other give a maximum
      // of 3, even when other elements sit between them.
      mCurrentTagNesting++;
      if (mCurrentTagNesting > mMaxTagNesting) {
        mMaxTagNesting = mCurrentTagNesting;
      }

      // Each outer flag is saved and cleared, so the flags set on this tag describe only its own
      // attributes and body. Nested custom tags repeat this save-and-clear through recursion.
      boolean scriptingElementSeenSave = mScriptingElementSeen;
      mScriptingElementSeen = false;

      boolean useBeanSeenSave = mUseBeanSeen;
      mUseBeanSeen = false;

      boolean includeActionSeenSave = mIncludeActionSeen;
      mIncludeActionSeen = false;

      boolean setPropertySeenSave = mSetPropertySeen;
      mSetPropertySeen = false;

      boolean hasScriptingVarsSave = mHasScriptingVars;
      mHasScriptingVars = false;

      JSPNode.JSPAttribute[] attrs = aNode.getJspAttributes();
      for (int i = 0; i < attrs.length; i++) {
        if (attrs[i].isExpression()) {
          mScriptingElementSeen = true;
        }

        // Every attribute is scanned for stream-definition references, whether or not it is an
        // expression.
        this.findStreamTagsInAttribute(attrs[i]);
      }

      visitBody(aNode);

      // A tag has scripting variables if its body had any, or if it declares variable info or at
      // least one tag variable itself.
      if (!mHasScriptingVars) {
        mHasScriptingVars =
            (aNode.getVarInfo() != null || (aNode.getTagVariableInfos() != null && aNode
                .getTagVariableInfos().length > 0));
      }

      // These setters must run before the merge below. Otherwise a tag would inherit flags from
      // elements outside it.
      aNode.setScriptless(!mScriptingElementSeen);
      aNode.setHasUseBean(mUseBeanSeen);
      aNode.setHasIncludeAction(mIncludeActionSeen);
      aNode.setHasSetProperty(mSetPropertySeen);
      aNode.setHasScriptingVars(mHasScriptingVars);

      // The tag's findings are ORed back into the saved outer values, so a scriptlet deep inside
      // also marks every enclosing tag and the page. For example, outer false and inner true gives
      // outer true.
      mScriptingElementSeen = mScriptingElementSeen || scriptingElementSeenSave;
      mUseBeanSeen = mUseBeanSeen || useBeanSeenSave;
      mSetPropertySeen = mSetPropertySeen || setPropertySeenSave;
      mIncludeActionSeen = mIncludeActionSeen || includeActionSeenSave;
      mHasScriptingVars = mHasScriptingVars || hasScriptingVarsSave;

      // Restores the depth so that sibling tags are counted at the same level.
      mCurrentTagNesting--;
    }

    /**
     * Visits a Declaration element of the page.
     * 
     * @param aNode the Declaration node
     */
    @Override
    void visit(JSPNode.Declaration aNode) {
      // Declarations, expressions and scriptlets always make the enclosing custom tag
      // non-scriptless.
      mScriptingElementSeen = true;
    }

    /**
     * Visits an Expression element of the page.
     * 
     * @param aNode the Expression node
     */
    @Override
    void visit(JSPNode.Expression aNode) {
      mScriptingElementSeen = true;
    }

    /**
     * Visits a Scriptlet element of the page.
     * 
     * @param aNode the Scriptlet node
     */
    @Override
    void visit(JSPNode.Scriptlet aNode) {
      mScriptingElementSeen = true;
    }

    /**
     * Matches "$stream-definition" case-insensitively at each '$' and adds the text between the
     * next '(' and the next ')'. For example, "x $Stream-Definition(foo) y" adds "foo". Text
     * between the name and '(' is not checked.
     */
    private void findStreamTagsInAttribute(JSPNode.JSPAttribute aAttr) {

      // match on "$ [case-insens] stream-definition (...)
      String attr = aAttr.getValue();

      final String streamDefinition = "$stream-definition";
      int streamDefLen = streamDefinition.length();

      int nextTag = attr.indexOf("$");
      while (nextTag >= 0) {
        if (attr.regionMatches(true, nextTag, streamDefinition, 0, streamDefLen)) {
          // match
          int leftParens = attr.indexOf('(', nextTag);
          int rightParens = attr.indexOf(')', nextTag);

          // A ')' found before the '(' adds nothing. Empty parentheses add an empty string.
          if (leftParens >= 0 && rightParens >= 1 && rightParens > leftParens) {
            // the right parens, if present, must come after the left parens
            mAssembler.addStreamProperty(attr.substring(leftParens + 1, rightParens));
          }

        }
        // Searching resumes one character past the current '$', so every reference in one
        // attribute is found.
        nextTag = attr.indexOf("$", nextTag + 1);
      }
    }

  }

  /**
   * Traverses the JSP page nodes and gathers results from the visitor to update
   * aCompiler.
   * 
   * @param aCompiler the compiler to update
   * @param aPage the JSP page nodes
   * @throws JSPException if anything goes wrong
   */
  static void collect(JSPCompiler aCompiler, JSPNode.Nodes aPage) throws JSPException {
    // A new visitor is used for each page, because its flags and nesting counters are never reset.
    CollectVisitor collectVisitor =
        new CollectVisitor(aCompiler.getAssembler());
    aPage.visit(collectVisitor);
    collectVisitor.updatePageInfo(aCompiler.getPageInfo());
  }
}
