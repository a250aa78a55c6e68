/*
 * Scans parsed Java source for code that keeps a reference to a requestor or thread page, or to a
 * page found through tools.findPage, and reports each case. With fixup on, it also splices guard
 * statements into the syntax tree. The PMD visitor drives the walk: block, statement, declaration
 * and assignment visits push markers on mTrackingStack and nodes on the local and assignment
 * stacks, and the marker on top decides how each primary expression is classified. Values assigned
 * to block locals and Object fields are kept in two maps, so a variable can be followed through a
 * chain of assignments back to its source. Findings are queued per block with their 1-based
 * statement position. When the block visit ends, rewriteCode drains the queue, reports violations
 * and, with fixup on, inserts guard code and appends the rewritten block text to the static
 * fixedCode.
 */
package com.lanritec.belvarex.exec.internal.util.pmd;

import net.sourceforge.pmd.AbstractJavaRule;
import net.sourceforge.pmd.Report;
import net.sourceforge.pmd.RuleContext;
import net.sourceforge.pmd.ast.ASTArgumentList;
import net.sourceforge.pmd.ast.ASTAssignmentOperator;
import net.sourceforge.pmd.ast.ASTBlock;
import net.sourceforge.pmd.ast.ASTBlockStatement;
import net.sourceforge.pmd.ast.ASTClassOrInterfaceType;
import net.sourceforge.pmd.ast.ASTExpression;
import net.sourceforge.pmd.ast.ASTFieldDeclaration;
import net.sourceforge.pmd.ast.ASTLiteral;
import net.sourceforge.pmd.ast.ASTLocalVariableDeclaration;
import net.sourceforge.pmd.ast.ASTName;
import net.sourceforge.pmd.ast.ASTPrimaryExpression;
import net.sourceforge.pmd.ast.ASTPrimaryPrefix;
import net.sourceforge.pmd.ast.ASTPrimarySuffix;
import net.sourceforge.pmd.ast.ASTReferenceType;
import net.sourceforge.pmd.ast.ASTStatementExpression;
import net.sourceforge.pmd.ast.ASTType;
import net.sourceforge.pmd.ast.ASTVariableDeclarator;
import net.sourceforge.pmd.ast.ASTVariableDeclaratorId;
import net.sourceforge.pmd.ast.ASTVariableInitializer;
import net.sourceforge.pmd.ast.Node;
import net.sourceforge.pmd.ast.SimpleJavaNode;
import net.sourceforge.pmd.ast.SimpleNode;
import net.sourceforge.pmd.ast.Token;
import com.lanritec.belvarex.generation.external.assembly.rewrite.CodeFragment;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRRequestor;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

/**
 * Keeps per-walk state in instance stacks and maps, so an instance analyses one source at a time;
 * the two static builders are shared by every instance.
 */
public class DetectPageReferenceToLocalVariableRewriteRule extends AbstractJavaRule
{
    public static final String VERSION = ModuleVersion.register("$Id: DetectPageReferenceToLocalVariableRewriteRule.java 0 2019-10-10 14:59:04Z - $");
    
    public static final String REFER_TO_UPGRADE_DOCUMENTATION = " Refer to upgrade documentation for better alternatives.";
    /**
     * Constant for Direct assignment of a page reference to a local variable detected.
     */
    public static final String DIRECT_PAGE_REFERENCE_TO_LOCAL_VARIABLE_FOUND = "Direct assignment of a page reference to a local variable is found in the rule's java code.";
    
    /**
     * Proposed text sent with the fixup when a plain, non-requestor finding is rewritten.
     */
    private static final String CODE_WRITTEN_TO_FAIL_AT_RUNTIME = "Code written to fail at Runtime";
    
    /**
     * Message of the PRRuntimeException thrown by every guard snippet that rewriteCode inserts.
     */
    private static final String REFERENCE_PATTERN_IS_NOT_ALLOWED = "Reference Pattern is not allowed" ;
    
    /**
     * Passed as the violation message for plain findings when fixup is off; the text is reported
     * as it stands.
     */
    private static final String UNSUPPORTED_PAGE_REFERENCE_FOUND_MESSAGE = "UnsupportedPageReferenceFoundMessage";
    /**
     * Violation message for requestor page findings when fixup is off.
     */
    private static final String PAGE_REFERENCE_FOUND_MESSAGE = "Page Reference pattern found. This could potentially cause problems when Multi Threading feature is enabled.";

    
    /**
     * Generated variable names that are not treated as user local variables.
     */
    private static final List<String> mSystemGeneratedVariables = Arrays.asList("myStepPage","tools","pega");
    
    private static final List<String> mTypesToBeFollowed = Arrays.asList("PRThread","ClipboardPage","Object");
    
    /**
     * Names of fields declared with resolved type Object, filled by the field-declaration visit;
     * assignments to these names are tracked like block locals.
     */
    private List<String> mActivityLocalVariables = new ArrayList<String>();
    
    /**
     * Context markers blockStatement, localVariable or expressionStatement; only the top is read,
     * and expressionStatement may be popped early once a finding is queued.
     */
    private Stack<String> mTrackingStack = new Stack<String>();
    
    /**
     * Holds the ASTType of a local declaration of a followed type, then its
     * ASTVariableInitializer; emptied once the initializer's first primary expression is recorded,
     * or when the declarator has no initializer.
     */
    private Stack<Object> mLocalTrackingStack = new Stack<Object>();
    
    /**
     * Left-hand primary expression of the current assignment, then its operator; the right-hand
     * side is classified only while the operator is on top.
     */
    private Stack<Object> mAssignmentTrackingStack = new Stack<Object>();
    
    /**
     * Locals by name, with the last expression assigned and the statement position of that
     * assignment; the map is never cleared, so names persist across blocks and a later declaration
     * with the same name replaces the record.
     */
    private Map<String, LocalVariableDetails> mLocalVaribalesInABlock = new HashMap<String, LocalVariableDetails>();
    
    /**
     * Last expression assigned to a name that is not a tracked local, keyed by the left-hand name;
     * chain walks consult it along with the locals.
     */
    private Map<String, LocalVariableDetails> mActivityLevelLocalVariableValues = new HashMap<String, LocalVariableDetails>();
    
    /**
     * Findings of the current block in discovery order; visit(ASTBlock) sets the enclosing block's
     * findings aside while a nested block is walked.
     */
    private Stack<PatternData> mParamInsStatck = new Stack<PatternData>();
    
    /**
     * One entry per statement visited in the current block; the top holds the 1-based position of
     * the latest statement and is what getPosition returns.
     */
    private Stack<Integer> mBlockStmtOrder = new Stack<Integer>();
    
    /**
     * Block whose children are being visited; LocalVariableDetails records it, so a stored
     * position is used as an anchor only inside the same block.
     */
    private ASTBlock mCurrentBlock;
    
    /**
     * Marks findings that get the lock-count guard instead of the plain guard; a null type means
     * the plain case.
     */
    private static enum PatternType
    {
        RequestorPageReference;
    }
    
    /**
     * When true, rewriteCode inserts guard statements and reports fixups; when false it only
     * reports messages.
     */
    private boolean mDoFixup = false;
    
    /**
     * Source text of every matched expression, appended by
     * establishPatternFoundUsingLocalVariable; static, so all instances append to the same
     * builder.
     */
    public static StringBuilder codePattern = new StringBuilder(1024);
    /**
     * Block text after each insertion, appended by insertChild with the enclosing braces stripped.
     */
    public static StringBuilder fixedCode = new StringBuilder(1024);


    public DetectPageReferenceToLocalVariableRewriteRule()
    {
        super();
        // Creating any instance replaces both shared builders, which drops the text collected by
        // earlier instances.
        codePattern = new StringBuilder(1024);
        fixedCode = new StringBuilder(1024);
    }
    
    public DetectPageReferenceToLocalVariableRewriteRule(boolean doFixup)
    {
        // Runs the default constructor first, so the shared builders are reset before the flag is
        // set.
        this();
        mDoFixup = doFixup;
    }
    
    /**
     * Literal tokens and code fragments that are matched against source text; toString gives the
     * literal.
     */
    public static enum PatternsAndTokens {
        ASSIGNMENT("="),
        SEMI_COLON(";"),
        NOT_INITIALIZED("<NOT INITIALIZED>"),
        GET_PAGE("getPage"),
        GET_THREAD("getThread"),
        OBJECT_TYPE("Object"),
        TOOLS_PUT_PARAM_VALUE("tools.putParamValue"),
        TOOLS_GET_PARAMETER_PAGE("tools.getParameterPage()"),
        PARAMETER_PAGE("ParameterPage"),
        BALANK(" "),
        PRTHREAD("PRThread"),
        CLIPBORAD_PAGE("ClipboardPage");
        
        private final String value;
        
        private PatternsAndTokens(String value) {
            this.value = value;
        }
        
        /**
         * Compares with the literal, not the constant name; a null argument yields false instead
         * of an exception.
         */
        public boolean equalsName(String otherValue) {
            return otherValue == null ? false : value.equals(otherValue);
        }
        
        @Override
        public String toString() {
            return value;
        }

    }

    
    /**
     * One queued finding: the comment statement built for it, its statement position, the assigned
     * variable and value text, and an optional anchor position.
     */
    static class PatternData
    {
        private ASTBlockStatement mNewBlockStmt;
        private int mInsertionIndex;
        private String mVariable;
        private String mValue;
        private PatternType mPatternType;
        /**
         * -1 means no anchor, in which case rewriteCode uses the finding's own position.
         */
        private int mLocalVaribaleIndex;
        
        public PatternData(ASTBlockStatement newBlockStmt, int insertionIndex, String variableName, String aValue)
        {
            mNewBlockStmt = newBlockStmt;
            mInsertionIndex = insertionIndex;
            mVariable = variableName;
            mValue = aValue;
            mLocalVaribaleIndex = -1;
        }

        public int getLocalVaribaleIndex()
        {
            return mLocalVaribaleIndex;
        }

        public void setLocalVaribaleIndex(int aLocalVaribaleIndex)
        {
            this.mLocalVaribaleIndex = aLocalVaribaleIndex;
        }

        public PatternType getPatternType()
        {
            return mPatternType;
        }

        public void setPatternType(PatternType mPatternType)
        {
            this.mPatternType = mPatternType;
        }

        public ASTBlockStatement getBlockStmt()
        {
            return mNewBlockStmt;
        }

        public int getInsertionIndex()
        {
            return mInsertionIndex;
        }

        public String getVariable()
        {
            return mVariable;
        }
        

        public String getValue()
        {
            return mValue;
        }
    }
    
    /**
     * Per-variable record; as an inner class it reads the rule's current block when it is created.
     */
    class LocalVariableDetails
    {
        private String mExpression;
        private int mPositionInBlock;
        private String mType;
        /**
         * Set from the enclosing rule's mCurrentBlock at construction.
         */
        private ASTBlock mBlock = mCurrentBlock;
        
        
        public LocalVariableDetails(String aExpression, String aType,int aPosition)
        {
            this.mExpression = aExpression;
            this.mPositionInBlock = aPosition;
            this.mType = aType;
        }

        public String getExpression()
        {
            return mExpression;
        }

        public void setExpression(String aExpression)
        {
            this.mExpression = aExpression;
        }

        public int getPositionInBlock()
        {
            return mPositionInBlock;
        }

        /**
         * Also updates the block, so the position and block always describe the same assignment.
         */
        public void setPositionInBlock(int aPosition)
        {
            this.mPositionInBlock = aPosition;
            this.mBlock = mCurrentBlock;
        }

        public String getType()
        {
            return mType;
        }
    }
    
    /**
     * Returns true unconditionally.
     */
    public static boolean isEnabled() {
        return true;
    }
    
    public String getName() {
        return DetectPageReferenceToLocalVariableRewriteRule.class.getSimpleName();
    }

    @Override
    public String getMessage() {
        // Joins a fixed prefix, the detection text and the documentation hint.
        return "Multi Threading feature Compatibility check:" + DIRECT_PAGE_REFERENCE_TO_LOCAL_VARIABLE_FOUND + REFER_TO_UPGRADE_DOCUMENTATION;
        
    }

    /**
     * Text-only prefilter on a code fragment. It is true when an Object-typed local looks
     * assigned, when the parameter page is obtained or created, or when tools.putParamValue is
     * called.
     */
    public boolean isPossiblyApplicableTo(CodeFragment aCodeFragment)
    {
        boolean isMatched = isPossiblyLocalVariableAssignment(aCodeFragment);
        if (isMatched)
        {
            return true;
        }
        
        isMatched = isPossiblyParameterPageAssignment(aCodeFragment);
        if (isMatched)
        {
            return true;
        }
        
        return false;
    }

    /**
     * Both checks match plain substrings of the fragment's code.
     */
    private boolean isPossiblyParameterPageAssignment(CodeFragment aCodeFragment)
    {
        String code = aCodeFragment.getCode();
        if (isParameterPageExplicitlyUsed(code))
        {
            return true;
        }
        if (code.contains(PatternsAndTokens.TOOLS_PUT_PARAM_VALUE.toString()))
        {
            return true;
        }
        return false;
    }

    /**
     * Matches exactly these two textual forms; other spellings, such as a space inside the
     * parentheses, do not match.
     */
    private boolean isParameterPageExplicitlyUsed(String aCode)
    {
        if (aCode.contains(PatternsAndTokens.TOOLS_GET_PARAMETER_PAGE.toString()) || aCode.contains("new ParameterPage()"))
        {
            return true;
        }
        return false;
    }

    /**
     * For each non-generated variable of type Object, looks at the text from its first use up to
     * the next semicolon and checks for an "=" after the name. When no semicolon follows that
     * first use, the text runs to the end of the fragment.
     */
    private boolean isPossiblyLocalVariableAssignment(CodeFragment aCodeFragment)
    {
        Map<String, String> variableTypeMap = aCodeFragment.getVariableNameTypeMap();
        Set<String> localVariablesNames = variableTypeMap.keySet();
        for (String localVariable: localVariablesNames)
        {
            String type = variableTypeMap.get(localVariable);
            if (PatternsAndTokens.OBJECT_TYPE.toString().equals(type))
            {
                if (! mSystemGeneratedVariables.contains(localVariable))
                {
                    String code = aCodeFragment.getCode();
                    if (code.contains(localVariable))
                    {
                        // Only the first textual occurrence of the name is examined, even when it
                        // sits inside a longer identifier or a string.
                        int indexOfLocalVariableUses = code.indexOf(localVariable);
                        int indexOfSemiColon = code.indexOf(PatternsAndTokens.SEMI_COLON.toString(), indexOfLocalVariableUses);
                        String codeAssignment = code.substring(indexOfLocalVariableUses, indexOfSemiColon < 0 ? code.length() : indexOfSemiColon);
                        // The search starts past the name's length, which skips the name itself.
                        // For code obj = tools.findPage("A"); and variable obj, the slice is obj =
                        // tools.findPage("A"), and the "=" at index 4 makes the method return
                        // true.
                        int indxOfAssignment = codeAssignment.indexOf(PatternsAndTokens.ASSIGNMENT.toString(), localVariable.length());
                        if (indxOfAssignment > -1)
                        {
                            return true;
                        }
                    }
                } 
            }
        }
        return false;
    }
    
    /**
     * Walks a block with a fresh statement counter and finding queue, rewrites the block if any
     * finding was queued, then restores the enclosing block's state.
     */
    public Object visit ( ASTBlock block, Object data )
    {
        mTrackingStack.push("blockStatement");
        // Saved so that, on return from a nested block, the outer block becomes current again.
        ASTBlock enclosingBlock = mCurrentBlock;
        mCurrentBlock = block;
        Stack<Integer> temp = new Stack<Integer>();
        Stack<PatternData> tempParamStack = new Stack<PatternData>();
        // Moving empties the member stacks, so numbering restarts at 1 in this block and its
        // findings stay apart from the outer block's. Each move reverses the order, so moving back
        // reverses it again.
        moveStack(mBlockStmtOrder,temp);
        moveStack(mParamInsStatck,tempParamStack);
        Object obj = block.childrenAccept(this, data);
        // Findings are handled after all of the block's statements have been seen, so their
        // positions refer to this block's children.
        boolean stateChanged = hasNewPatternIdentified();
        if(stateChanged)
        {
            rewriteCode(block,data);
        }
        // The saved entries are pushed back on top in their original order; rewriteCode has
        // already drained the finding queue, so the outer findings land on an empty queue.
        moveStack(temp,mBlockStmtOrder);
        moveStack(tempParamStack,mParamInsStatck);
        mCurrentBlock = enclosingBlock;
        mTrackingStack.pop();
        return obj;
    }

    /**
     * True when the current block queued at least one finding.
     */
    private boolean hasNewPatternIdentified()
    {
        if(mParamInsStatck != null)
        {
            return !mParamInsStatck.isEmpty();
        }
        else
        {
            return false;
        }
    }

    /**
     * Pops every element of the source onto the destination, which reverses the order; a null
     * argument makes it a no-op.
     */
    private void moveStack(Stack aSource, Stack aDestination)
    {
        if(aSource != null && aDestination != null)
        {
            while(!aSource.isEmpty())
            {
               aDestination.push(aSource.pop()); 
            }
            
        }
    }
    
    /**
     * Inside a local declaration, pushes types worth following: resolved ClipboardPage, Object,
     * ParameterPage, PRRequestor or PRThread, or, when the type did not resolve, a class name
     * whose text contains one of those names.
     */
    @Override
    public Object visit(ASTType node, Object data)
    {
        String stackElement = (String) peek(mTrackingStack);
        if (stackElement != null)
        {
            if ("localVariable".equals(stackElement))
            {
                Class typeOfLocalVariable = node.getType();
                if (typeOfLocalVariable != null)
                {
                    if (typeOfLocalVariable == ClipboardPage.class || typeOfLocalVariable == Object.class || typeOfLocalVariable == ParameterPage.class|| typeOfLocalVariable == PRRequestor.class ||  typeOfLocalVariable == PRThread.class)
                    {
                        mLocalTrackingStack.push(node);
                    }

                }
                else
                {
                    ASTReferenceType astRefType = node.getFirstChildOfType(ASTReferenceType.class);
                    if (astRefType != null)
                    {
                        // Unresolved types fall back to their source text; containment is used, so
                        // qualified names such as java.lang.Object also match.
                        String expression = getStringForNode( (SimpleNode) astRefType.getFirstChildOfType(ASTClassOrInterfaceType.class));
                        if ( !StringUtils.isBlank(expression) && (expression.contains(PatternsAndTokens.PRTHREAD.toString()) || 
                                                            expression.contains(PatternsAndTokens.CLIPBORAD_PAGE.toString())|| expression.contains(PatternsAndTokens.OBJECT_TYPE.toString()) || expression.contains(PatternsAndTokens.PARAMETER_PAGE.toString()) || expression.contains("PRRequestor")))
                        {
                            mLocalTrackingStack.push(node);
                        }
                    }
                }
            }
        }       
        return super.visit(node, data);
    }
    
    /**
     * Records each declared variable of a followed type with NOT_INITIALIZED, its type name and
     * the current position, and pushes its initializer so the first primary expression inside can
     * store the real value.
     */
    @Override
    public Object visit(ASTVariableDeclarator node,Object data)
    {
        Object top = peek(mLocalTrackingStack);
        if (top != null && top instanceof ASTType)
        {
            ASTVariableDeclaratorId name = node.getFirstChildOfType(ASTVariableDeclaratorId.class);
            if (name != null)
            {
                String localVariableName = getStringForNode(name);
                ASTVariableInitializer initialized = node.getFirstChildOfType(ASTVariableInitializer.class);
                if (initialized != null)
                {
                    // The ASTType stays beneath the initializer on the stack;
                    // handleLocalVaribaleDeclaration clears both.
                    mLocalTrackingStack.push(initialized);
                }
                
                else
                {
                    // With no initializer, the tracking stack is emptied before the record below
                    // is stored.
                    clearAll(mLocalTrackingStack);
                }
                ASTType typeNode = (ASTType)top; 
                String typeString = null; 
                // A resolved class gives its simple name, e.g. ParameterPage; otherwise the type's
                // source text is stored, and isParameterPageUsed compares that text exactly.
                Class typeOfLocalVariable = typeNode.getType();
                if (typeOfLocalVariable != null)
                {
                    typeString = typeOfLocalVariable.getSimpleName();
                }
                else 
                {
                    typeString = getStringForNode((ASTType) top);
                }
                LocalVariableDetails localVariable = new LocalVariableDetails(PatternsAndTokens.NOT_INITIALIZED.toString(), typeString,getPosition());
                mLocalVaribalesInABlock.put(localVariableName, localVariable);
            }
         }
        return super.visit(node, data);
    }
    
    /**
     * Marks the declaration context, so ASTType and primary-expression visits inside it take the
     * declaration path; the marker is popped after the children.
     */
    public Object visit(ASTLocalVariableDeclaration localVariable, Object data)
    {
        mTrackingStack.push("localVariable");
        Object obj = localVariable.childrenAccept(this, data);
        mTrackingStack.pop();
        return obj;
    }
    
    /**
     * Drains the block's findings and reports a violation for each; with fixup on it also inserts
     * guard code. Requestor page findings get lock-count snapshots around their anchor statement,
     * plus a check after it that throws when the count grew. Other findings get a throw guarded by
     * the multi-thread check.
     */
    private void rewriteCode(ASTBlock block, Object data)
    {
        boolean addDeclaration = false;
        List<Integer> alreadySeen = new ArrayList<Integer>();
        // Names of the two int variables declared at the top of the block whenever a snapshot pair
        // is inserted.
        String currentCountVariableName = "currentCount_pattern_71_id"; 
        String newCountVariableName = "newCount_pattern_71_id";
        List<Integer> indexList = new ArrayList<Integer>();
        // Popping returns findings in reverse discovery order, so later statements are handled
        // before earlier ones.
        while (!mParamInsStatck.isEmpty())
        {
            PatternData paramInsData = mParamInsStatck.pop();
            int patternIndex = paramInsData.getInsertionIndex();
            if (paramInsData.getPatternType() == PatternType.RequestorPageReference)
            {
                int insertAt = paramInsData.getLocalVaribaleIndex();
                // Without an anchor from the same block, the finding's own statement position
                // serves as the anchor.
                insertAt = (insertAt < 0) ? patternIndex :insertAt;
                  // At most one snapshot pair is inserted per anchor, even when several findings
                  // share it.
                  if (!alreadySeen.contains(insertAt))
                  {
                      StringBuilder currLockCountCode = new StringBuilder();
                      StringBuilder newLockCountCode = new StringBuilder();
                    currLockCountCode
                    .append("if(tools.getRequestor().isMultiThreadRequestor()){\n");
                    currLockCountCode
                    .append( "\t" + currentCountVariableName +" = tools.getRequestor().getSharedPageLocksHeld();\n");
                    currLockCountCode.append("}");
                    
                    newLockCountCode
                    .append("if(tools.getRequestor().isMultiThreadRequestor()){\n");
                    newLockCountCode
                    .append( "\t" + newCountVariableName +"= tools.getRequestor().getSharedPageLocksHeld();\n");
                    newLockCountCode.append("}");
                    // Positions are 1-based and children 0-based. For an anchor at statement 3
                    // (child 2), the current-count snapshot goes to child 2, before the statement,
                    // which moves to child 3; the new-count snapshot then goes to child 4, right
                    // after it. An anchor of 1 is clamped to child 0.
                    insertChild(block, calculateIndex(insertAt-1 <= 0? 0: insertAt-1,indexList), getFoundPattern(currLockCountCode.toString()));
                    insertChild(block, calculateIndex(insertAt+1,indexList),getFoundPattern(newLockCountCode.toString()));
                    // Triggers the declaration insert after the loop.
                    addDeclaration = true;
                    alreadySeen.add(new Integer(insertAt));
                  }
                  StringBuilder ifConditionCode = new StringBuilder();
                  ifConditionCode.append("if(tools.getRequestor().isMultiThreadRequestor()){\n");
                  // Throws when the number of shared page locks held rose between the two
                  // snapshots.
                  ifConditionCode.append("\tif(" + newCountVariableName + ">" + currentCountVariableName + "){\n");
                  ifConditionCode.append("\t\t throw new PRRuntimeException(\"" + REFERENCE_PATTERN_IS_NOT_ALLOWED + "\");\n");
                  ifConditionCode.append("\t}\n");
                  ifConditionCode.append("}\n");
                  ifConditionCode.append("//found requestor pattern");
                  if(mDoFixup)
                  {
                      // For a finding at statement 3 with no separate anchor, the snapshots occupy
                      // children 2 and 4 and the statement is child 3, so patternIndex+2 = 5
                      // places the check just after the new-count snapshot.
                      insertChild(block, calculateIndex(patternIndex+2,indexList),getFoundPattern(ifConditionCode.toString()));
                      // Reported on the block's parent node, with the block's text as it stands
                      // after insertion and the inserted check as the proposed text.
                      addViolationWithFixupHint(data, (SimpleNode)block.jjtGetParent(),getStringForNode(block),ifConditionCode.toString());
                  } 
                  else
                  {
                      addViolationWithMessage(data,(SimpleNode)block.jjtGetParent(),PAGE_REFERENCE_FOUND_MESSAGE);
                  }
            }
            else
            {
                StringBuilder code = new StringBuilder();
                code.append("//found pattern \n");
                code.append("if(tools.getRequestor().isMultiThreadRequestor()){\n");
                code.append("\t\t throw new PRRuntimeException(\"" + REFERENCE_PATTERN_IS_NOT_ALLOWED ) ;
                code.append( "\");\n");
                code.append("}\n");
                if(mDoFixup)
                {
                    // Using the 1-based position as the child index places the guard right after
                    // the matched statement: statement 3 is child 2, so the guard becomes child 3.
                    insertChild(block,calculateIndex(patternIndex,indexList),getFoundPattern(code.toString()));
                    
                    addViolationWithFixupHint(data, (SimpleNode)block.jjtGetParent(),getStringForNode(block),CODE_WRITTEN_TO_FAIL_AT_RUNTIME);
                }
                else
                {
                    addViolationWithMessage(data,(SimpleNode)block.jjtGetParent(),UNSUPPORTED_PAGE_REFERENCE_FOUND_MESSAGE);
                }
            }
        }
        if(addDeclaration)
        {
            StringBuilder decs = new StringBuilder();
            decs.append("int " + currentCountVariableName+" = 0;\n");
            decs.append("int " +newCountVariableName+" = 0;\n");
            // Inserted last, at child 0, so that the positions used above are not shifted before
            // they are applied.
            insertChild(block,0,getFoundPattern(decs.toString()));
        }
    }
    private int calculateIndex(int aActualIndex, List<Integer> aIndexList)
    {
        return aActualIndex;
    }
    /**
     * Inserts a statement into the block's child list and splices its single token into the token
     * chain, so token-based printing of the block includes the new text.
     */
    private void insertChild(ASTBlock ablock, int insertAt, ASTBlockStatement aBlockStatement)
    {
        // jjtAddChild replaces the child at the index: the children from there on move up first.
        for (int idx = ablock.jjtGetNumChildren(); idx > insertAt; idx--)
            ablock.jjtAddChild(ablock.jjtGetChild(idx - 1), idx);
        // Shifting from the end copies each child before it is overwritten. With three children
        // and insertAt 1, child 2 moves to 3 and child 1 to 2, then the new statement takes 1.
        ablock.jjtAddChild(aBlockStatement,insertAt);
        
        SimpleJavaNode prevBlockStmt = null;
        // At child 0 there is no previous statement, so the token goes right after the block's
        // opening token.
        if( insertAt == 0)
        {
            prevBlockStmt = ablock;
            aBlockStatement.jjtGetLastToken().next = prevBlockStmt.jjtGetFirstToken().next;
            // Copies the special tokens (whitespace and comments) in front of the following token,
            // so the inserted text gets the same leading layout.
            aBlockStatement.jjtGetFirstToken().specialToken = aBlockStatement.jjtGetLastToken().next.specialToken;
            prevBlockStmt.jjtGetFirstToken().next = aBlockStatement.jjtGetFirstToken();
        }
        else
        {
        prevBlockStmt = (SimpleJavaNode)ablock.jjtGetChild(insertAt-1) ;
        // Otherwise the token goes after the previous statement's last token.
        aBlockStatement.jjtGetLastToken().next = prevBlockStmt.jjtGetLastToken().next;
        aBlockStatement.jjtGetFirstToken().specialToken = aBlockStatement.jjtGetLastToken().next.specialToken;
        prevBlockStmt.jjtGetLastToken().next = aBlockStatement.jjtGetFirstToken();
        }
        String fixedBlock = getStringForNode(ablock);
        // Cuts everything up to the first "{" plus one more character, and everything from the
        // last "}" on, leaving the block's body.
        fixedBlock = fixedBlock.substring(fixedBlock.indexOf("{") + 2);
        fixedBlock = fixedBlock.substring(0, fixedBlock.lastIndexOf("}"));
        fixedCode.append(fixedBlock);
        
    }

    private ASTBlockStatement getFoundPattern(String aCommentText)
    {
        // Builds a statement node whose first and last token is a single token holding the given
        // text, so that text is printed verbatim wherever the node is spliced in; the value 72
        // serves as both node id and token kind.
        ASTBlockStatement astBlockStatement = new ASTBlockStatement(72);
        Token newtoken = new Token(72, aCommentText);
        astBlockStatement.jjtSetFirstToken(newtoken);
        astBlockStatement.jjtSetLastToken(newtoken);
        return astBlockStatement;
    }
    
    /**
     * Numbers statements within the current block: the first gets 1 and each later one the
     * previous top plus one. The third statement pushes 3, which getPosition returns for
     * everything inside it.
     */
    @Override
    public Object visit(ASTBlockStatement aBlockStmt, Object data)
    {
        Integer prevStmtOrder = (Integer) peek(mBlockStmtOrder);
        int i = 1;
        if (prevStmtOrder != null)
        {
            i = prevStmtOrder.intValue(); 
            i++;
        }
        mBlockStmtOrder.push(new Integer(i));
        return super.visit(aBlockStmt, data);
    }
      /**
       * Records the operator only when the left-hand expression was pushed first, i.e. when the
       * left side is a tracked name; the operator on top then marks the next primary expression as
       * the right-hand side.
       */
      @Override
      public Object visit(ASTAssignmentOperator assignmentNode, Object data)
      {
          if(isRunningInExpressionStmt())
          {
              //we can be in Expression assignment statement
              Object lastExpression = peek(mAssignmentTrackingStack);
              if (lastExpression instanceof ASTPrimaryExpression)
              {
                  mAssignmentTrackingStack.push(assignmentNode);
              }
          }
          return super.visit(assignmentNode, data);
      }

      /**
       * Dispatches on the top context marker: assignments, local declarations, or any other
       * expression, such as a call statement.
       */
      @Override
      public Object visit(ASTPrimaryExpression primaryExpression, Object data) 
      {
          ASTPrimaryPrefix primaryPrifix = primaryExpression.getFirstChildOfType(ASTPrimaryPrefix.class) ;
          if ( primaryPrifix != null )
          {
              if (isRunningInExpressionStmt())
              {
                  handleExpressionStmt(primaryExpression, primaryPrifix, data);
              } else if (isRunningInLocalVariableDeclaration())
              {
                  handleLocalVaribaleDeclaration(primaryExpression, primaryPrifix);
              } else
              {
                  handlePrimaryExpression(primaryExpression,data);
              }
          }
          return super.visit(primaryExpression, data);
      }


    /**
     * Returns the source text of the argument at the given zero-based index; that child must be an
     * ASTExpression.
     */
    private String getVariableNameFromArguments(ASTArgumentList arguments, int index)
    {
        String result = null;
        ASTExpression expression = (ASTExpression) arguments.jjtGetChild(index);
        result = getStringForNode(expression);
        return result;
    }
    
    /**
     * Handles expressions outside assignments and declarations, mainly calls that put a value into
     * a parameter page. The value text is checked against the reference patterns in order, and the
     * first match queues a finding.
     */
    private void handlePrimaryExpression(ASTPrimaryExpression aPrimaryExpression, Object data)
    {
        ASTPrimaryPrefix primaryPrifix = aPrimaryExpression.getFirstChildOfType(ASTPrimaryPrefix.class);
        Token firstToken = primaryPrifix.jjtGetFirstToken();
        String variableNameOrExpression = isParameterPageUsed(aPrimaryExpression, primaryPrifix, firstToken);
        String localVariableName = null;
        if (variableNameOrExpression != null) 
        {
            if(isDirectReferenceToRequestorOrThreadPage(variableNameOrExpression))
            {
                // A getPage call on a requestor or thread expression passed directly, e.g.
                // tools.getRequestor().getPage("X").
                establishPatternFound(aPrimaryExpression, firstToken.image, variableNameOrExpression, null,data);
            }
            else if (isLocalVariableReferencePattern(aPrimaryExpression, variableNameOrExpression, PatternsAndTokens.GET_PAGE.toString()))
            {
                // The same test applied through assignment chains; the expression marker is
                // cleared afterwards.
                establishPatternFound(aPrimaryExpression, firstToken.image, variableNameOrExpression,null,data);
                clearExpressionStmt();
            }
            else if (isDirectReferencePatternOfToolsFindPageAPI(variableNameOrExpression))
            {
                // A tools.findPage result passed directly becomes a requestor finding with no
                // anchor.
                establishPatternFound(aPrimaryExpression, firstToken.image, variableNameOrExpression,PatternType.RequestorPageReference,data);
            }
            else if( (localVariableName = isIndirectRequestorPageReferenceThroughToolsApi(variableNameOrExpression)) != null)
            {
                // A variable whose chain leads to a tools.findPage result; the returned name is
                // used to look up the anchor position.
                establishPatternFoundUsingLocalVariable(aPrimaryExpression,firstToken.image,variableNameOrExpression,PatternType.RequestorPageReference,localVariableName,data);                
            }
        }
    }

    
    
    /**
     * True when the text after the last dot starts with findPage and the text before it ends with
     * tools; tools.findPage("A") splits into tools and findPage("A").
     */
    private boolean isDirectReferencePatternOfToolsFindPageAPI( String aVariableNameOrExpression )
    {
        int lastExpression = aVariableNameOrExpression.lastIndexOf(".");
        if(lastExpression >= 0 && lastExpression < aVariableNameOrExpression.length())
        {
            String before = aVariableNameOrExpression.substring(0, lastExpression);
            String after = aVariableNameOrExpression.substring(lastExpression + 1);
            return before.endsWith("tools") && after.startsWith("findPage");
        }
        return  false;
    }

    /**
     * Returns the value being stored into a parameter page, or null. It handles two cases: a
     * put-style call on a local declared as ParameterPage, and any call whose prefix text contains
     * tools.putParamValue.
     */
    private String isParameterPageUsed(ASTPrimaryExpression aPrimaryExpression, ASTPrimaryPrefix primaryPrifix,
            Token firstToken)
    {
        if (mLocalVaribalesInABlock.containsKey(firstToken.image))
        {
            LocalVariableDetails localVariable = mLocalVaribalesInABlock.get(firstToken.image);
            //do check for parameter page usages
            if(PatternsAndTokens.PARAMETER_PAGE.toString().equals(localVariable.getType()))
            {//if we find putParam/putObject then we can start tracing from there else do same as var.
                Token lastToken = primaryPrifix.jjtGetLastToken();
                // Matching "put" also covers putObject and putParamValue, so any method whose name
                // contains put qualifies.
                if(lastToken.image.contains("putObject") || lastToken.image.contains("putParamValue") || lastToken.image.contains("put"))
                {//get the last of the arguement [something such as tools.Param/tools.put("test",Parm)]
                   return getLastArgumentsOfCall(aPrimaryExpression);
                }
            }
        }
        else if(getStringForNode(primaryPrifix).contains("tools.putParamValue"))
        {
            return getLastArgumentsOfCall(aPrimaryExpression);
        }
        
        
        return null;
    }

    /**
     * Reads the last argument of a call whose suffix has more than one argument; for
     * tools.putParamValue("Key", pg) it returns pg, and a single-argument call gives null.
     */
    private String getLastArgumentsOfCall(ASTPrimaryExpression aPrimaryExpression)
    {
      //get the last of the arguement [something such as tools.Param/tools.put("test",Parm)]
        if(aPrimaryExpression.jjtGetNumChildren() > 1 && aPrimaryExpression.jjtGetChild(1) instanceof ASTPrimarySuffix)
        {
            ASTPrimarySuffix primarySuffix = (ASTPrimarySuffix) aPrimaryExpression.jjtGetChild(1);
            if( primarySuffix != null && primarySuffix.isArguments() && primarySuffix.getArgumentCount() > 1)
            {
                ASTArgumentList argList = primarySuffix.getFirstChildOfType(ASTArgumentList.class);
                if (argList != null)
                {
                    String variableNameOrExpression = getVariableNameFromArguments(argList,primarySuffix.getArgumentCount() - 1); 
                    return variableNameOrExpression;
                }
          }
      }
        return null;
    }
    
    /**
     * Stores a declared variable's value from the first primary expression seen in its
     * initializer: the literal text for literals, otherwise the whole expression text. For Object
     * p = tools.findPage("A"), the stored value is tools.findPage("A").
     */
    private void handleLocalVaribaleDeclaration(ASTPrimaryExpression primaryExpression, ASTPrimaryPrefix primaryPrifix)
    {
        Object top = peek(mLocalTrackingStack);
        if (top != null && top instanceof ASTVariableInitializer)
        {
            ASTVariableInitializer initializer = (ASTVariableInitializer)top;
            ASTVariableDeclarator astVariableDeclarator =initializer.getFirstParentOfType(ASTVariableDeclarator.class);
            if(astVariableDeclarator != null)
            {
                ASTVariableDeclaratorId astVariableDeclaratorID = astVariableDeclarator.getFirstChildOfType(ASTVariableDeclaratorId.class);
                if(astVariableDeclaratorID != null)
                {
                    // The last token of the declarator id is the variable name, matching the key
                    // used by visit(ASTVariableDeclarator).
                    String name = astVariableDeclaratorID.jjtGetLastToken().image;
                    String value = "";
                    Node node = primaryPrifix.jjtGetNumChildren() > 0 ? primaryPrifix.jjtGetChild(0) : null;
                    if (node != null && node instanceof ASTLiteral)
                    {
                        value = getStringForNode(primaryPrifix);
                    }
                    else
                    {
                        value = getStringForNode(primaryExpression);
                    }
                    LocalVariableDetails localVariable = mLocalVaribalesInABlock.get(name);
                    if( localVariable != null)
                    {
                        localVariable.setExpression(value);
                        localVariable.setPositionInBlock(getPosition());
                    }
                    else
                    {
                        // For a declarator not recorded earlier, the record is created with a null
                        // type, so the ParameterPage check never applies to it.
                        localVariable = new LocalVariableDetails(value,null,getPosition());
                        mLocalVaribalesInABlock.put(name, localVariable);
                    }
                }
            }
            // Emptied so that later primary expressions of the same initializer do not overwrite
            // the value.
            clearAll(mLocalTrackingStack);
        }
    }

    /**
     * Handles the parts of an assignment statement in visit order. With an empty assignment stack,
     * the left side is pushed if it names a tracked local or an Object field. Once the operator is
     * on top, the right side is classified. Only names and literals are considered; other prefixes
     * return early.
     */
    private void handleExpressionStmt(ASTPrimaryExpression primaryExpression,ASTPrimaryPrefix primaryPrifix, Object data)
    {
        String localVariableName = null;
        Token token = null;
        ASTName name = primaryPrifix.getFirstChildOfType(ASTName.class);
        if(name != null)
        {
            // The last token of a dotted name, e.g. findPage for tools.findPage, becomes the value
            // token.
            token = name.jjtGetLastToken();
        }
        else
        {
            //check if we have a string literal
            ASTLiteral literal = primaryPrifix.getFirstChildOfType(ASTLiteral.class);
            if(literal == null)
            {
                return;
            }
            token = literal.jjtGetLastToken();
        }
        
        Object top = peek(mAssignmentTrackingStack);
        if (top == null)
        {
            if (isLocalScopedVariableUsed(token) || isActivityLevelLocalVariableUsed(token))
            {
                mAssignmentTrackingStack.push(primaryExpression);
            }
        }
        else if (top instanceof ASTAssignmentOperator)
        {
            String variableName = getLeftHandOperandName();
            String localValue = token.image; 
            // Assignments to block locals only update the recorded value and handle null resets;
            // they never queue a finding here.
            if (mLocalVaribalesInABlock.containsKey(variableName))
            {
                processLocalVariableAssignment(primaryExpression, variableName, token);
                clearAll(mAssignmentTrackingStack);
            }
            else if (isDirectReferencePattern(primaryExpression))
            {
                establishPatternFound(primaryExpression, variableName,
                                    localValue,null,data);
                clearExpressionStmt();
                // Remembers the assigned expression under the left-hand name, so later uses of
                // that name can be followed back to it.
                LocalVariableDetails details = new LocalVariableDetails(getStringForNode(primaryExpression), null, getPosition());
                mActivityLevelLocalVariableValues.put(variableName, details);
            }
            else if (isLocalVariableReferencePattern(primaryExpression, token.image, PatternsAndTokens.GET_PAGE.toString()))
            {
                establishPatternFound(primaryExpression, variableName,
                                    localValue,null,data);
                clearExpressionStmt();
                LocalVariableDetails details = new LocalVariableDetails(getStringForNode(primaryExpression), null, getPosition());
                mActivityLevelLocalVariableValues.put(variableName, details);
            }
            else if (isLocalVariableAssignedToNull(primaryExpression,token) )
            {
                // Assigning null withdraws this block's queued findings whose variable or value is
                // this name.
                removeIfPatternWasIdentifiedBefore(variableName,localValue);
                clearAll(mAssignmentTrackingStack);
            }
            else if ( isDirectRequestorPageReferenceThroughToolsApi(primaryExpression))
            {
                establishPatternFound(primaryExpression, variableName,
                                    localValue,PatternType.RequestorPageReference, data);
            clearExpressionStmt();
                LocalVariableDetails details = new LocalVariableDetails(getStringForNode(primaryExpression), null, getPosition());
                mActivityLevelLocalVariableValues.put(variableName, details);
            }
            else if ((localVariableName = isIndirectRequestorPageReferenceThroughToolsApi(primaryExpression)) != null)
            {
                establishPatternFoundUsingLocalVariable(primaryExpression,variableName,
                                                        localValue,PatternType.RequestorPageReference,localVariableName,
                                                        data);
                clearExpressionStmt();
                LocalVariableDetails details = new LocalVariableDetails(getStringForNode(primaryExpression), null, getPosition());
                mActivityLevelLocalVariableValues.put(variableName, details);
            }
            else
            {
                // Any other right side is still recorded, so a later assignment that replaces the
                // reference breaks the chain.
                LocalVariableDetails details = new LocalVariableDetails(getStringForNode(primaryExpression), null, getPosition());
                mActivityLevelLocalVariableValues.put(variableName, details);
                clearAll(mAssignmentTrackingStack);
            }
        }
    }
    
    /**
     * Pops the expression marker only when it is on top; after a finding, the rest of the
     * statement's primary expressions then take the general path.
     */
    private void clearExpressionStmt()
    {
        String expression = (String) peek(mTrackingStack);
        if (expression != null && "expressionStatement".equalsIgnoreCase(expression))
        {
            mTrackingStack.pop();
        }
        
    }
    
    /**
     * Builds the text from this expression's own prefix and suffixes and tests it as a direct
     * tools.findPage call.
     */
    private boolean isDirectRequestorPageReferenceThroughToolsApi( ASTPrimaryExpression primaryExpression )
    {
        String expression = getPrefixNodeString(primaryExpression) + getSuffixNodeString(primaryExpression);
        return expression != null ? isDirectReferencePatternOfToolsFindPageAPI(expression) : false;
    }

    private String isIndirectRequestorPageReferenceThroughToolsApi( ASTPrimaryExpression primaryExpression )
    {
        String variableName = getStringForNode(primaryExpression);
        return isIndirectRequestorPageReferenceThroughToolsApi(variableName);
    }
    
    /**
     * Follows assignments from a name, each step replacing the name with its recorded expression,
     * and returns the name whose expression is a tools.findPage call, or null. For a =
     * tools.findPage("X"); b = a; a walk starting at b moves to a and returns a. The step count is
     * capped by the total number of records, so a cycle such as a = b; b = a ends.
     */
    private String isIndirectRequestorPageReferenceThroughToolsApi(String aVriableName)
    {
        String pattern = null;
        String value = aVriableName;
        for (int count =0;count < mLocalVaribalesInABlock.size()+mActivityLevelLocalVariableValues.size();count++)
        {
                value = value.trim();
                if( !mLocalVaribalesInABlock.containsKey(value) && !mActivityLevelLocalVariableValues.containsKey(value))
                {
                    break;
                }
                pattern = null;
                LocalVariableDetails localVariableDetails = mLocalVaribalesInABlock.get(value);
                if (localVariableDetails != null) 
                {
                  pattern = localVariableDetails.getExpression();
                } else
                {
                  localVariableDetails = mActivityLevelLocalVariableValues.get(value);
                  if (localVariableDetails != null)
                  {
                     pattern = localVariableDetails.getExpression();
                  }
                }
                
                if (pattern == null)
                {
                    break;
                }
                if(isDirectReferencePatternOfToolsFindPageAPI(pattern))
                {
                    return value;
                }
                value = pattern;
        }
        return null;
    }
    
    /**
     * Removes queued findings whose variable or value equals the name, ignoring case, and keeps
     * the rest in their original order; the finally block puts the kept ones back even if a step
     * throws.
     */
    private void removeIfPatternWasIdentifiedBefore(String variableName, String value)
    {
        Stack<PatternData> temp = new Stack<PatternData>();
        try
        {
            while (!mParamInsStatck.isEmpty()) 
            {
                PatternData parameter = mParamInsStatck.pop();
                if (!variableName.equalsIgnoreCase(parameter.getVariable()) 
                        && !variableName.equalsIgnoreCase(parameter.getValue())) 
                {
                    temp.push(parameter);
                }
            }
        } finally
        {
            while (!temp.isEmpty()) 
            {
                mParamInsStatck.push(temp.pop());
            }
        }
    }
    
    /**
     * Acts only on a null value. It drops findings whose value is the name, or whose value leads
     * through block-local assignments to an expression equal to the name: with b = a recorded and
     * a finding on value b, nulling a removes it.
     */
    private void removeIfPatternWasIdentifiedBeforeForLocalScopedVar(String variableName, String value)
    {
        Stack<PatternData> temp = new Stack<PatternData>();
        try
        {
            if ("null".equalsIgnoreCase(value.trim()))
            {
                while (!mParamInsStatck.isEmpty()) 
                {
                    boolean add = true;
                    PatternData parameter = mParamInsStatck.pop();
                    String identifiedPatternVarOrExpression = parameter.getValue();
                    if (!variableName.equalsIgnoreCase(identifiedPatternVarOrExpression)) 
                    {
                        int count = 0;
                        String varOrExpression;
                        String varName = identifiedPatternVarOrExpression;
                        // Capped by the number of locals, so a cycle of assignments ends.
                        while (count < mLocalVaribalesInABlock.size() && mLocalVaribalesInABlock.containsKey(varName))
                        {
                            LocalVariableDetails details = mLocalVaribalesInABlock.get(varName);
                            varOrExpression = details.getExpression();
                            if (variableName.trim().equalsIgnoreCase(varOrExpression))
                            {
                                add = false;
                                break;
                            }
                            varName = varOrExpression;
                            count++;
                        }
                    } else
                    {
                        add = false;
                    }
                    if (add)
                    {
                        temp.push(parameter);
                    }
                }
            }
        }finally
        {
            while (!temp.isEmpty()) 
            {
                mParamInsStatck.push(temp.pop());
            }
        }
    }

    /**
     * True only for a null token, compared ignoring case.
     */
    private boolean isLocalVariableAssignedToNull(ASTPrimaryExpression primaryExpression, Token token)
    {
        if ("null".equalsIgnoreCase(token.image))
        {
                return true;
        }
        return false;
    }

    /**
     * True when an Object field is set to null, or when the variable's chain of block-local values
     * contains "null" anywhere in its text.
     */
    private boolean isLocalVariableReferenceAssignedToNull(ASTPrimaryExpression primaryExpression,String variable, Token token)
    {
        if (mActivityLocalVariables.contains(variable)&&  "null".equals(token.image))
        {
                return true;
        }
        else
        {
            String value = variable;
            // The loop always runs size times; when the current name has no record, the value
            // stays unchanged until the count runs out.
            for (int count =0;count < mLocalVaribalesInABlock.size();count++)
            {
                if( mLocalVaribalesInABlock.containsKey(value))
                {
                    LocalVariableDetails localVariableDetails = mLocalVaribalesInABlock.get(value);
                    String pattern = localVariableDetails.getExpression();
                    if(pattern.contains("null"))
                    {
                        return true;
                    }
                    value = pattern;
                }
            }
            return false;
        }
    }
    
    /**
     * Stores the right-hand text and current position for a local, then, if the value makes the
     * reference null, withdraws the findings tied to it.
     */
    private void processLocalVariableAssignment(ASTPrimaryExpression primaryExpression, String localVariableName, Token token)
    {
        String expression = getPrefixNodeString(primaryExpression) +  getSuffixNodeString(primaryExpression);
        LocalVariableDetails localVariable = mLocalVaribalesInABlock.get(localVariableName);
        if (localVariable != null)
        {
            localVariable.setExpression(expression);
            localVariable.setPositionInBlock(getPosition());
        }
        else
        {
            localVariable = new LocalVariableDetails(expression, null, getPosition());
            mLocalVaribalesInABlock.put(localVariableName, localVariable);
        }
        if (isLocalVariableReferenceAssignedToNull(primaryExpression, localVariableName, token))
        {
            removeIfPatternWasIdentifiedBeforeForLocalScopedVar(localVariableName, token.image);
            clearAll(mAssignmentTrackingStack);
        }
    }
    

    /**
     * Joins the text of the prefixes whose nearest ASTPrimaryExpression ancestor is this one,
     * leaving out prefixes of nested expressions.
     */
    private String getPrefixNodeString(ASTPrimaryExpression primaryExpression)
    {
        List<ASTPrimaryPrefix> prefix =  new ArrayList<ASTPrimaryPrefix>();
        primaryExpression.findChildrenOfType(ASTPrimaryPrefix.class,prefix,false);
        
        String prefixString="";
        if (prefix != null && prefix.size() > 0)
        {
            for (ASTPrimaryPrefix astPrimaryPrefix : prefix)
            {
                ASTPrimaryExpression parent = astPrimaryPrefix.getFirstParentOfType(
                        ASTPrimaryExpression.class);
                if (parent == primaryExpression)
                {
                    prefixString = prefixString + getStringForNode(astPrimaryPrefix);
                }
            }
        }
        return prefixString;
    }

    /**
     * Joins the text of the suffixes collected under the expression; together with the prefix this
     * gives, e.g., tools.findPage plus ("A").
     */
    private String getSuffixNodeString(ASTPrimaryExpression primaryExpression)
    {
        List<ASTPrimarySuffix> suffix =  new ArrayList<ASTPrimarySuffix>();
        primaryExpression.findChildrenOfType(ASTPrimarySuffix.class, suffix, false);
        
        String prefixString="";
        if (suffix != null && suffix.size() > 0)
        {
            for (ASTPrimarySuffix astPrimarySuffix : suffix)
            {
                prefixString = prefixString + getStringForNode(astPrimarySuffix);
            }
        }
        return prefixString;
    }

    /**
     * Rebuilds source text from the token chain between the node's first and last tokens,
     * including whitespace and comments held as special tokens, then trims it. Returns null for a
     * null node or one without a first token. Statements spliced into the chain are printed too.
     */
    private String getStringForNode(SimpleNode node) 
    { 
        Token  tok = node != null ? ((SimpleJavaNode) node).jjtGetFirstToken() : null;
        if (tok == null)
        {
            return null;
        }
        StringBuilder mBuilder = new StringBuilder();
        for (; tok != null; tok = tok.next) 
        {
            followSpecialTokens(mBuilder, tok);
            mBuilder.append(tok.image);
            if (tok == ((SimpleJavaNode) node).jjtGetLastToken())
                break;
        }
        return mBuilder.toString().trim(); 
    }
    
    /**
     * Special tokens are linked backwards from a token; inserting each at the front of the list
     * puts them back in source order.
     */
    private void followSpecialTokens(StringBuilder builder, Token tok){
      List<Token> specials = new LinkedList<Token>();
        for(;(tok = tok.specialToken) != null;specials.add(0,tok));
        Iterator<? extends Token> specialsItor = specials.iterator();
        while(specialsItor.hasNext()){
            builder.append(specialsItor.next().image);
        }
    }

    /**
     * Finds the assignment's left-hand name without consuming the stack: entries are popped until
     * a primary expression with a name appears, then all popped entries are pushed back. Returns
     * that name's last token, or null.
     */
    private String getLeftHandOperandName()
    {
        Stack<Object> tempStack = new Stack<Object>();
        try
        {
            while (!mAssignmentTrackingStack.empty())
            {
                Object obj = mAssignmentTrackingStack.pop();
                if (obj != null)
                {
                    tempStack.push(obj);
                    if (obj instanceof ASTPrimaryExpression) 
                    {
                        ASTPrimaryExpression primaryExpression = (ASTPrimaryExpression) obj;
                        ASTPrimaryPrefix primaryPrifix =primaryExpression
                            .getFirstChildOfType(ASTPrimaryPrefix.class);
                        if (primaryPrifix != null) 
                        {
                            ASTName name = primaryPrifix.getFirstChildOfType(ASTName.class);
                            if (name != null) 
                            {
                                Token token = name.jjtGetLastToken();
                                return token.image;
                            }
                        }

                    } 
                }
            }
        } finally
        {
            while (!tempStack.isEmpty())
            {
                mAssignmentTrackingStack.push(tempStack.pop());
            }
        }
        return null;
    }

    /**
     * True when the token names a variable recorded from a declaration or local assignment.
     */
    private boolean isLocalScopedVariableUsed(Token token)
    {
        if (mLocalVaribalesInABlock.containsKey(token.image))
        {
            return true;
        }
        return false;
    }
    
    /**
     * Follows the chain of recorded values from a name and returns true as soon as a value is a
     * getPage call on a requestor or thread expression; the walk is capped like the other chain
     * walks.
     */
    private boolean isLocalVariableReferencePattern(ASTPrimaryExpression aPrimaryExpression, String aValue, String aPattern)
    {
        String pattern = null;
        String value = aValue;
        for (int count = 0; count < mLocalVaribalesInABlock.size() + mActivityLevelLocalVariableValues.size(); count++)
        {
            value = value.trim();
            if (!mLocalVaribalesInABlock.containsKey(value) && !mActivityLevelLocalVariableValues.containsKey(value))
            {
                break;
            }
            pattern = null;
            LocalVariableDetails localVariableDetails = mLocalVaribalesInABlock.get(value);
            if (localVariableDetails != null)
            {
                pattern = localVariableDetails.getExpression();
            } else
            {
                localVariableDetails = mActivityLevelLocalVariableValues.get(value);
                if (localVariableDetails != null)
                {
                    pattern = localVariableDetails.getExpression();
                }
            }
            if (pattern == null)
            {
                break;
            }
            if (isDirectReferenceToRequestorOrThreadPage(pattern))
            {
                return true;
            }
            value = pattern;
        }
        return false;
    }
    
    /**
     * Marks only simple assignments: three children, namely left side, operator and right side.
     * Compound operators also yield an ASTAssignmentOperator. The marker is removed afterwards if
     * it is still on top.
     */
    public Object visit(ASTStatementExpression stmtExpression,Object data)
    {
        if ((stmtExpression.jjtGetNumChildren() == 3) && 
            stmtExpression.getFirstChildOfType(ASTAssignmentOperator.class) != null)
        {
            mTrackingStack.push("expressionStatement");
        }
        Object  obj = stmtExpression.childrenAccept(this, data);
        clearExpressionStmt();
	return obj;
    }
    
    private void establishPatternFound(SimpleNode simpleNode, String aVariable, String aValue, PatternType aPatternType, Object data)
    {
        establishPatternFoundUsingLocalVariable(simpleNode, aVariable, aValue, aPatternType, null, data);
    }
    
    /**
     * Queues a pattern at the current statement position. Requestor page patterns also carry the
     * position where their local variable was assigned in this block, which is later used as the insertion
     * anchor. Assignment tracking is reset and the matched source is appended to the shared static
     * codePattern.
     */
    private void establishPatternFoundUsingLocalVariable(SimpleNode simpleNode, String aVariable, String aValue, PatternType aPatternType, String aLocalVariableName, Object data)
    {
        ASTBlockStatement astBlockStatement = null;
        String comment = "//found pattern";
        if (aPatternType != PatternType.RequestorPageReference)
        {
             astBlockStatement = getFoundPattern(comment);
             int position = getPosition();
             PatternData paramInsData = new PatternData(astBlockStatement, position, aVariable, aValue);
             mParamInsStatck.push(paramInsData);
        }
        else
        {
            astBlockStatement =getFoundPattern(comment);
            int position = getPosition();
            PatternData paramInsData = new PatternData(astBlockStatement, position, aVariable, aValue);
            paramInsData.setPatternType(aPatternType);
            if (aLocalVariableName != null)
            {
                LocalVariableDetails localVariableDetails = mLocalVaribalesInABlock.get(aLocalVariableName);
                if(localVariableDetails == null)
                {
                    localVariableDetails = mActivityLevelLocalVariableValues.get(aLocalVariableName);
                }
                // A stored position is used as the anchor only when it was recorded in the block
                // now being visited, because positions are relative to a block.
                if(localVariableDetails != null && localVariableDetails.mBlock == mCurrentBlock)
                {
                    paramInsData.setLocalVaribaleIndex(localVariableDetails.getPositionInBlock());
                }
            }
            mParamInsStatck.push(paramInsData);
          
        }
        // Each finding ends tracking of the current assignment.
        clearAll(mAssignmentTrackingStack);
        codePattern.append(getStringForNode(simpleNode)); 
    }

    /**
     * Reports a violation that carries a proposed fixup, built from the node's span and the
     * original and proposed text, when the context holds the source-text attribute. Also sets the
     * context attribute pageRefPatternFound to true.
     */
    private void addViolationWithFixupHint(Object data, SimpleNode node, String aOriginalImage, String aFixedImage)
    {
        RuleContext ctx  = null;
        if( data instanceof RuleContext)
        {
            ctx = (RuleContext)data;
        }
        else
        {
            System.out.println(data.getClass().getSimpleName());
        }
        
        PreUpgradeRuleAnalyzer.PMDProposedFixup fixup = null;
        String code = (String)ctx.getAttribute("PegaJASource");
        if (code != null)
        {
          fixup = new PreUpgradeRuleAnalyzer.PMDProposedFixup();
          fixup.mBeginLine = node.getBeginLine();
          fixup.mBeginColumn = node.getBeginColumn();
          fixup.mEndLine = node.getEndLine();
          fixup.mEndColumn = node.getEndColumn();
          fixup.mOriginalText = aOriginalImage;
          fixup.mProposedText = aFixedImage;
        }
        
        Report report = ctx.getReport();
        ctx.setAttribute("pageRefPatternFound", true);
        report.addRuleViolation(new PreUpgradeRuleAnalyzer.PMDRuleViolationWithFixup(this, ctx, node, fixup));
    }
    
        
    /**
     * Position of the statement being visited in the current block, or 1 when no statement has
     * been numbered yet.
     */
    private int getPosition()
    {
        int position =1;
        Integer blockStmtOrder = (Integer) peek(mBlockStmtOrder);
        if (blockStmtOrder != null)
        {
                position = blockStmtOrder;
        }
        return position; 
    }
    
    /**
     * Records the names of fields declared with resolved type Object, so assignments to them are
     * tracked, then visits the declaration's children.
     */
    public Object visit(ASTFieldDeclaration node, Object data)
    {
        Class type = node.getType();
        if (type == Object.class)
        {
            String variableName = node.getVariableName();
            mActivityLocalVariables.add(variableName);
        }
        Object obj = node.childrenAccept(this,data);
        return obj;
    }
    
    private boolean isActivityLevelLocalVariableUsed(Token token)
    {
        return mActivityLocalVariables.contains(token.image);
    }
    
    
    /**
     * Pops until empty; a null stack is ignored.
     */
    private void clearAll(Stack stack)
    {
        if(stack != null)
        {
            while (!stack.isEmpty())
            {
                stack.pop();
            }
        }
    }
    
    private boolean isRunningInLocalVariableDeclaration()
    {
        String expression = (String) peek(mTrackingStack);
        if (null != expression)
        {
            return "localVariable".equals(expression);
        }
        return false;
    }

    private boolean isRunningInExpressionStmt()
    {
        String expression = (String) peek(mTrackingStack);
        if (null != expression)
        {
            return "expressionStatement".equals(expression);
        }
        return false;
    }
    
    /**
     * Null-tolerant peek: returns null for a null or empty stack instead of throwing
     * EmptyStackException.
     */
    private Object peek(Stack<? extends Object> stack)
    {
        if (stack ==null )
        {
            return null;
        }
        return (stack.size() > 0 ? stack.peek() : null);
    }
    
    
    /**
     * True for text ending in a getPage call whose receiver is a requestor or thread expression,
     * written directly as in tools.getRequestor().getPage("X"), or reached through recorded
     * values: after r = tools.getRequestor(), r.getPage("X") matches by following r.
     */
    public boolean isDirectReferenceToRequestorOrThreadPage(String aExpression)
    {
        if( aExpression !=null)
        {
            int lastExpression = aExpression.lastIndexOf(".");
            
            if(lastExpression >= 0 && lastExpression < aExpression.length())
            {
                String after = aExpression.substring(lastExpression+1);
                if(after.startsWith(PatternsAndTokens.GET_PAGE.toString()))
                {
                    int indexOfGetPage = aExpression.lastIndexOf("."+PatternsAndTokens.GET_PAGE.toString());
                    String expressionOrVariable = aExpression.substring(0,indexOfGetPage);
                    if (isRequestorOrThreadExpression(expressionOrVariable))
                    {
                        return true;
                    }
                    //check for possible variable
                    String variableName = getActualVariableName(expressionOrVariable);
                    //check if it is local variable or instance variable 
                    String pattern = null;
                    int count = 0;
                    String value = variableName;
                    while (count < mLocalVaribalesInABlock.size() + mActivityLevelLocalVariableValues.size())
                    {
                        value = value.trim();
                        if (!mLocalVaribalesInABlock.containsKey(value) && !mActivityLevelLocalVariableValues.containsKey(value))
                        {
                            break;
                        }
                        pattern = null;
                        LocalVariableDetails localVariableDetails = mLocalVaribalesInABlock.get(value);
                        if (localVariableDetails != null)
                        {
                            pattern = localVariableDetails.getExpression();
                        } else
                        {
                            localVariableDetails = mActivityLevelLocalVariableValues.get(value);
                            if (localVariableDetails != null)
                            {
                                pattern = localVariableDetails.getExpression();
                            }
                        }
                        if (pattern == null)
                        {
                            break;
                        }
                        if (isRequestorOrThreadExpression(pattern))
                        {
                            return true;
                        }
                        value = pattern;
                        count++;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Looks only at the text after the last dot: true if it ends with getRequestor() or is a
     * getThread call with arguments. Text without a dot, or ending in a dot, gives false;
     * tools.getThread("x") is true and tools.getThread() is false.
     */
    private boolean isRequestorOrThreadExpression(String aExpression)
    {
        boolean isExpression = aExpression.indexOf(".") >= 0;
        if (isExpression && !aExpression.endsWith("."))
        {
          int indexOfGetPage = aExpression.lastIndexOf(".");
          String expressionOrVariable = aExpression;
          if (indexOfGetPage >= 0)
          {
              expressionOrVariable = aExpression.substring(indexOfGetPage + 1);
          }
          if (expressionOrVariable.endsWith("getRequestor()"))
          {
              return true;
          }
          if (isGetThreadCallWithArgs(expressionOrVariable))
          {
              return true;
          }
        }
        return false;
    }

    /**
     * Returns the text between the last two closing parentheses, e.g. r for ((PRRequestor)r). With
     * a single closing parenthesis it returns everything before it, and text lacking either
     * parenthesis is returned as is.
     */
    private String getActualVariableName(String aExpressionOrVariable)
    {
        if ((aExpressionOrVariable.contains("(")) && (aExpressionOrVariable.contains(")")))
        {
            int open = aExpressionOrVariable.lastIndexOf(")");
            int close = aExpressionOrVariable.substring(0, open).lastIndexOf(")");
            String variableName = aExpressionOrVariable.substring(close + 1, open);
            return variableName;
        }
        return aExpressionOrVariable;
    }
    
    /**
     * Arguments are present when the first ")" lies more than one character after the first "(":
     * for getThread("x") the gap is 4, for getThread() it is 1.
     */
    private boolean isGetThreadCallWithArgs(String aLastExpression)
    {
        if (aLastExpression != null)
        {
            if (aLastExpression.startsWith("getThread"))
            {
                int open = aLastExpression.indexOf("(");
                int close = aLastExpression.indexOf(")");
                if (close - open > 1)
                {
                    return true;
                }
            }
        }
        return false;
    }
    
    /**
     * Tests the expression's own prefix and suffix text as a direct requestor or thread page
     * reference.
     */
    private boolean isDirectReferencePattern(ASTPrimaryExpression primaryExpression)
    {
        String expression = getPrefixNodeString(primaryExpression)+ getSuffixNodeString(primaryExpression);
        return isDirectReferenceToRequestorOrThreadPage(expression);
    }
}
