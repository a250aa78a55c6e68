/*
 * Walks a tree that has already been parsed, checking each node's token type with the inherited
 * match call and attaching translation info to the nodes from the bottom up. caller_expression is
 * the entry point. expression dispatches on its child's type to a function invocation, a
 * reference, a unary expression, a constant or an operator subtree, and these call back into
 * expression for nested operands. Each rule consumes one subtree and leaves the node that follows
 * it in the inherited _retTree field; once the node's children carry their info, the rule builds
 * the node's own info from theirs. The context captured on the first expression call and the
 * nesting counter are shared instance state, so one analyzer should walk one tree at a time.
 */
package com.lanritec.belvarex.engine.translator;

import com.lanritec.antlr.NoViableAltException;
import com.lanritec.antlr.RecognitionException;
import com.lanritec.antlr.TreeParser;
import com.lanritec.antlr.collections.AST;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.factory.StringBufferFactory;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements the token-type constants so that case labels can use names such as REFERENCE. The
 * bare numbers passed to match elsewhere are positions in _tokenNames; for example, 9 is
 * "REFERENCE" and 19 is "CONSTANT".
 */
public class SemanticAnalyzer extends TreeParser implements PegaELTokenTypes
{
    /** Log-instance */
    private static final LogHelper oLog = new LogHelper(SemanticAnalyzer.semanticAnalyzerClass == null ? (SemanticAnalyzer.semanticAnalyzerClass = classForName("com.lanritec.belvarex.engine.translator.SemanticAnalyzer")) : SemanticAnalyzer.semanticAnalyzerClass);

    /**
     * Context for the whole walk. expression stores the first non-null context it receives and
     * never replaces it, and every other rule reads this field rather than a parameter. Nested
     * expression calls pass null, so they keep the outer context.
     */
    protected TranslatorContext oContext = null;
    
    /**
     * Current nesting depth of expression calls. It is 1 while the outermost EXPRESSION node is
     * being finished, which is how that node is told it is the top level.
     */
    protected int aCounterLevelOfNode = 0;
    
	/**
	 * Gives the inherited tokenNames field the static table below, so token codes can be looked up
	 * by name.
	 */
	public SemanticAnalyzer()
    {
        tokenNames = _tokenNames;
    }

	/**
	 * Top-level entry for one EXPRESSION subtree; the context given here becomes oContext if none
	 * is set yet. A RecognitionException is reported rather than rethrown, and the walk then moves
	 * on to the next sibling.
	 */
	public final void caller_expression(AST _t, TranslatorContext aContext)
                       throws RecognitionException
    {
        try
        {
            expression(_t, aContext, false);
            // Every rule reports the node after the subtree it consumed through _retTree, and the
            // caller reads it back straight after the call.
            _t = _retTree;
        }
        catch (RecognitionException ex)
        {
            reportError(ex);
            if (_t != null)
                _t = _t.getNextSibling();
        }
        // Publishes the position after this expression, so whoever called caller_expression can
        // continue from there.
        _retTree = _t;
    }

	/**
	 * Handles an EXPRESSION node with exactly one child, dispatches on that child's type, then
	 * wraps the child's info in expression info on the EXPRESSION node itself. isFunctionParam is
	 * passed only to reference, so a property read as a function argument can be treated
	 * differently. aContext supplies the expected result type, and only the first non-null one
	 * becomes oContext.
	 */
	public final void expression(AST _t, TranslatorContext aContext, boolean isFunctionParam)
                 throws RecognitionException
    {
        // Keeps the EXPRESSION node so its info can be set after _t has moved on. The ASTNULL
        // sentinel is turned into null here.
        AST object_in = _t;
        if(_t == ASTNULL) object_in = null;
        try
        {
            // Only the first call with a non-null context sets it. For example,
            // caller_expression(tree, ctx) stores ctx, and the inner calls from unary_expression,
            // operator_rooted_tree and parameters pass null, so ctx is still used for their error
            // and helper calls.
            if( oContext == null )
                oContext = aContext;
            
            // Counted on entry, so the outermost call sees 1 when it reaches getInstance below and
            // a nested operand sees 2 or more.
            aCounterLevelOfNode++;
            
            AST expressionRoot = _t;
            // 4 is the EXPRESSION code. A mismatch throws, and the throw is handled by the catch
            // at the end of this method.
            match(_t, 4);
            _t = _t.getFirstChild();
            // A missing child is replaced by ASTNULL so getType can be called; its type matches no
            // case and so reaches the default branch.
            if( _t == null)
                _t = ASTNULL;
            // Each branch leaves its info on the child node, which is read back below through
            // object_in.getFirstChild().
            switch (_t.getType())
            {
                case NORMAL_FUNCTION_INVOCATION :
                case NAMESPACE_QUALIFIED_FUNCTION_INVOCATION :
                case DEPRECATED_METHOD_INVOCATION :
                    function(_t);
                    _t = _retTree;
                    break;

                case REFERENCE:
                     reference(_t, null, isFunctionParam);
                     _t = _retTree;
                     break;
                case UNARY_EXPRESSION:
                     unary_expression(_t);
                     _t = _retTree;
                     break;
                case CONSTANT:
                    constant(_t);
                    _t = _retTree;
                    break;

                // All operator-rooted shapes go to one rule, including ASSIGN with one operand and
                // QUESTION with three.
                case ASSIGN:
                case EQUAL_IGNORE_CASE:
                case NOT_EQUAL:
                case NOT_EQUAL_CARET:
                case NOT_EQUAL_ANGULAR:
                case EQUAL:
                case LT:
                case GT:
                case LE:
                case GE:
                case PLUS:
                case MINUS:
                case STAR:
                case DIV:
                case MOD:
                case LNOT:
                case QUESTION:
                case LOR:
                case LAND:
                    operator_rooted_tree(_t);
                    _t = _retTree;
                    break;

                // Any other child type is not a valid expression body. The exception is caught
                // below and reported.
                default :
                    throw new NoViableAltException(_t);
            }
            // Rewinds to the EXPRESSION node and steps to its sibling, because the child rule only
            // moved within the subtree. Returning the sibling lets parameters find the next
            // argument.
            _t = expressionRoot;
            _t = _t.getNextSibling();
            {
                // make the concatenated Java string of this expression node
                PRAbstractSyntaxTree aChildNode = (PRAbstractSyntaxTree)object_in.getFirstChild();
                // The dispatched rule has set this info on the same child node.
                PRNodeInfo aChildNodeInfo = aChildNode.getPRNodeInfo();
                
                // The second argument is true only for the outermost expression. The expected type
                // comes from this call's own aContext and is null when a nested caller passes
                // none.
                PRExpressionNodeInfo aExpressionNodeInfo = PRExpressionNodeInfo.getInstance( aChildNodeInfo, aCounterLevelOfNode == 1, aContext == null ? null : aContext.getExpectedTypeInfo(), oContext );
                
                ((PRAbstractSyntaxTree)object_in).setPRNodeInfo(aExpressionNodeInfo);
                aChildNode.setPRNodeInfo(aChildNodeInfo);
            }
                // Restores the depth on the way out, so a sibling expression at the same level
                // sees the same count.
                aCounterLevelOfNode--;
        }
        catch (RecognitionException ex)
        {
            // Reports the failure and skips the node it happened on, so the walk can continue.
            reportError(ex);
            if (_t != null)
                _t = _t.getNextSibling();
        }
        // On success this is the EXPRESSION node's sibling; after a failure it is the sibling of
        // the node that failed.
        _retTree = _t;
    }

	/**
	 * Handles a REFERENCE node whose two children are PREFIX and SUFFIX. aRefList collects the
	 * name pieces of the whole reference: when the prefix is itself a reference, the same list is
	 * handed down so that its pieces land in the same list. The combined info comes from
	 * AntlrHelper.processReference.
	 */
	public final void reference(AST _t, List aRefList, boolean isFunctionParam)
                   throws RecognitionException
    {
        AST reference_AST_in = _t;
        if(_t == ASTNULL) reference_AST_in = null;
        AST aPrefixNode = null;
        AST aSuffixNode = null;
        try
        {
            // The outermost reference creates the list; nested references receive it from prefix.
            if( aRefList == null )
                aRefList = new ArrayList();
                
            AST referenceRoot = _t;
            // 9 is the REFERENCE code.
            match(_t, 9);
            _t = _t.getFirstChild();
            // The prefix node is captured before prefix() moves _t, because its info is read after
            // both children have run.
            aPrefixNode = _t;
            if(_t == ASTNULL) aPrefixNode = null;
            // prefix() adds its piece to aRefList first, so the list holds the prefix's entries
            // before suffix() adds its own.
            prefix(_t, aRefList, isFunctionParam);
            _t = _retTree;
            // prefix leaves _retTree at its sibling, which is the SUFFIX node.
            aSuffixNode = _t;
            if(_t == ASTNULL) aSuffixNode = null;
            suffix(_t, aRefList, isFunctionParam);
            _t = _retTree;
            _t = referenceRoot;
            _t = _t.getNextSibling();
            
            // Both children have been processed, so both carry reference info to combine.
            PRReferenceNodeInfo aPrefixNodeInfo = ((PRAbstractSyntaxTree)aPrefixNode).getPRReferenceNodeInfo();
            PRReferenceNodeInfo aSuffixNodeInfo = ((PRAbstractSyntaxTree)aSuffixNode).getPRReferenceNodeInfo();
            
            // The helper combines prefix and suffix with the node text, the parameter flag, the
            // collected pieces and the context.
            PRReferenceNodeInfo aRefNodeInfo = AntlrHelper.processReference( aPrefixNodeInfo, aSuffixNodeInfo, reference_AST_in.getText(), isFunctionParam, aRefList, oContext );
            
            ((PRAbstractSyntaxTree)reference_AST_in).setPRNodeInfo( aRefNodeInfo );
            
            // Page parameter marking runs only when the node's text is exactly "REFERENCE"; a
            // reference node with any other text skips it.
            if( ((AST) reference_AST_in).getText().equals("REFERENCE")) {
                    aRefList = null;
                AntlrHelper.markPageParamNodes( (PRAbstractSyntaxTree)reference_AST_in );
                }
        }
        catch (RecognitionException ex)
        {
            reportError(ex);
            if (_t != null)
                _t = _t.getNextSibling();
        }
        _retTree = _t;
    }

	/**
	 * Handles the node types that are rooted at an operator, in three shapes: ASSIGN has one
	 * operand child, QUESTION has three EXPRESSION children, and each other listed operator has
	 * two operand children. The shape is remembered in aUnaryOperator or aTernaryOperator, and the
	 * text-building branch below picks the matching layout.
	 */
	public final void operator_rooted_tree(AST _t)
                           throws RecognitionException
    {
        AST operator_rooted_tree_AST_in = _t;
        if(_t == ASTNULL) operator_rooted_tree_AST_in = null;
        AST aTernaryOperator = null;
        AST aUnaryOperator = null;
        try
        {
            // Turns a null node into ASTNULL so the switch falls to default rather than failing on
            // getType.
            if(_t == null)
                _t = ASTNULL;
            switch (_t.getType())
            {
                case LOR :
                case LAND :
                case EQUAL_IGNORE_CASE :
                case NOT_EQUAL :
                case NOT_EQUAL_CARET :
                case NOT_EQUAL_ANGULAR :
                case EQUAL :
                case LT :
                case GT :
                case LE :
                case GE :
                case PLUS :
                case MINUS :
                case STAR :
                case DIV :
                case MOD :
                case LNOT :
                {
                    // The root is kept so the walk can return to its sibling after the operands.
                    AST operatorRoot = _t;
                    // the node's own type selected this case, so it is matched against itself
                    match(_t, _t.getType());
                    _t = _t.getFirstChild();
                    // Left operand first, then the right, in tree order. Operands are bare nodes,
                    // not EXPRESSION wrappers, so they go through
                    // operand_of_the_operator_rooted_tree.
                    operand_of_the_operator_rooted_tree(_t);
                    _t = _retTree;
                    operand_of_the_operator_rooted_tree(_t);
                    _t = _retTree;
                    // Resumes after the whole operator subtree rather than after the second
                    // operand.
                    _t = operatorRoot;
                    _t = _t.getNextSibling();
                } // end case 32: LOR...
                break;

                case ASSIGN :
                {
                    AST operatorRoot = _t;
                    // Marks the one-operand ASSIGN shape for the branch that builds the text.
                    aUnaryOperator = _t;
                    if(_t == ASTNULL) aUnaryOperator = null;
                    // 24 is the ASSIGN code.
                    match(_t, 24);
                    _t = _t.getFirstChild();
                    operand_of_the_operator_rooted_tree(_t);
                    _t = _retTree;
                    _t = operatorRoot;
                    _t = _t.getNextSibling();
                } // end case 24: ASSIGN...
                break;

                case QUESTION:
                     {
                            AST operatorRoot = _t;
                            // Marks the three-operand shape for the branch that builds the text.
                            aTernaryOperator = _t;
                            if(_t == ASTNULL) aTernaryOperator = null;
                            // 30 is the QUESTION code.
                            match(_t, 30);
                            _t = _t.getFirstChild();
                            // Condition, true value and false value are each full EXPRESSION nodes
                            // and are walked with a null context, so oContext stays the outer one.
                            expression(_t, null, false);
                            _t = _retTree;
                            expression(_t, null, false);
                            _t = _retTree;
                            expression(_t, null, false);
                            _t = _retTree;
                            _t = operatorRoot;
                            _t = _t.getNextSibling();
                    }// end case 30: QUESTION..
                    break;
                default :
                    throw new NoViableAltException(_t);
            }
            // At most one flag can be set, because each case sets only its own. If neither is set,
            // the node has two operands.
            if( aTernaryOperator != null){
                {
                    PRAbstractSyntaxTree aFirstOperand = (PRAbstractSyntaxTree)operator_rooted_tree_AST_in.getFirstChild();
                    PRNodeInfo aFirstOperandNodeInfo = aFirstOperand.getPRNodeInfo();
                    
                    PRAbstractSyntaxTree aSecondOperand = (PRAbstractSyntaxTree)aFirstOperand.getNextSibling();
                    PRNodeInfo aSecondOperandNodeInfo = aSecondOperand.getPRNodeInfo();
                    
                    PRAbstractSyntaxTree aThirdOperand = (PRAbstractSyntaxTree)aSecondOperand.getNextSibling();
                    // The three children are the three EXPRESSION nodes that expression() has just
                    // annotated.
                    PRNodeInfo aThirdOperandNodeInfo = aThirdOperand.getPRNodeInfo();
                      // make java string of this operation
                    String operationText= StringUtils.concat(0, "( ( ", aFirstOperandNodeInfo.getText(), " )", operator_rooted_tree_AST_in.getText(), " ", aSecondOperandNodeInfo.getText(), ":", aThirdOperandNodeInfo.getText(), " )");
                                        
                    // For operand texts a, b and c and an operator node text of "?", the pieces
                    // joined above read "( ( a )? b:c )". The three operand infos and that text
                    // make up the operator info.
                    PROperatorNodeInfo aOperatorNodeInfo = PROperatorNodeInfo.getInstance( aFirstOperandNodeInfo, aSecondOperandNodeInfo, aThirdOperandNodeInfo, operationText, oContext);

                    ((PRAbstractSyntaxTree)operator_rooted_tree_AST_in).setPRNodeInfo(aOperatorNodeInfo);
               }
            }
            else if( aUnaryOperator != null){
                {
                    // In the ASSIGN shape the operand's own info object is reused. Its text is
                    // overwritten and the same object becomes this node's info, so the operand and
                    // the operator node then share one info object.
                    PRAbstractSyntaxTree operand = (PRAbstractSyntaxTree)operator_rooted_tree_AST_in.getFirstChild();
                    PRNodeInfo operandNodeInfo = operand.getPRNodeInfo();
                    
                      // make java string of this operation
                    String operationText= StringUtils.concat(0, operator_rooted_tree_AST_in.getText(), " (", operandNodeInfo.getText(), " )");

                    // For an operator text "=" and an operand text "x", the pieces give "= (x )".
                    operandNodeInfo.setText(operationText);

                    ((PRAbstractSyntaxTree)operator_rooted_tree_AST_in).setPRNodeInfo(operandNodeInfo);
                }
            }
            else{
                {
                    // First and second operand children of the two-operand shape.
                    PRAbstractSyntaxTree aFirstOperand = (PRAbstractSyntaxTree)operator_rooted_tree_AST_in.getFirstChild();
                    PRNodeInfo aFirstOperandNodeInfo = aFirstOperand.getPRNodeInfo();
                    
                    PRAbstractSyntaxTree aSecondOperand = (PRAbstractSyntaxTree)operator_rooted_tree_AST_in.getFirstChild().getNextSibling();
                    PRNodeInfo aSecondOperandNodeInfo = aSecondOperand.getPRNodeInfo();
                    
                      // make java string of this operation
                    String operationText= StringUtils.concat(0, "( ", aFirstOperandNodeInfo.getText(), " ", operator_rooted_tree_AST_in.getText(), " ", aSecondOperandNodeInfo.getText(), " )");
                                        
                    // For operands a and b and the text "+", the pieces read "( a + b )". The raw
                    // operator text is also passed separately to getInstance.
                    PROperatorNodeInfo aOperatorNodeInfo = PROperatorNodeInfo.getInstance( aFirstOperandNodeInfo, aSecondOperandNodeInfo, operationText, operator_rooted_tree_AST_in.getText(), oContext);

                    ((PRAbstractSyntaxTree)operator_rooted_tree_AST_in).setPRNodeInfo(aOperatorNodeInfo);
                }
            }// End of if/else else..
        } //End of try....
        catch (RecognitionException ex)
        {
            // Reports the failure and skips the node it happened on; no info is set on the
            // operator node.
            reportError(ex);
            if (_t != null)
                _t = _t.getNextSibling();
        }
        _retTree = _t;
    }

	/**
	 * Handles a CONSTANT node with one literal child. The child's token type chooses a constant
	 * form, and the info is built from that form, the literal node and its text.
	 */
	public final void constant(AST _t)
                   throws RecognitionException
    {
        AST constant_AST_in = _t;
        if(_t == ASTNULL) constant_AST_in = null;

        TypeCodesConstantForm aConstantForm=null;
     
        try
        {
            AST constantRoot = _t;
            // 19 is the CONSTANT code.
            match(_t, 19);
            _t = _t.getFirstChild();
            // An empty CONSTANT becomes ASTNULL and reaches the default branch.
            if(_t == null)
                _t = ASTNULL;
            switch (_t.getType())
            {
                // 20 is UNQUOTED_STRING. Each case matches the same type it was selected on and
                // records the form.
                case UNQUOTED_STRING :
                    match(_t, 20);
                    _t = _t.getNextSibling();
                    aConstantForm = TypeCodesConstantForm.UNQUOTED_STRING;
                    break;
                // 21 is the "true" keyword token, whose table name includes its quotes.
                case 21 : // "true"
                    match(_t, 21);
                    _t = _t.getNextSibling();
                    aConstantForm = TypeCodesConstantForm.TRUE;
                    break;

                // 22 is the "false" keyword token.
                case 22: // "false"
                        match(_t, 22);
                        _t = _t.getNextSibling();
                        aConstantForm = TypeCodesConstantForm.FALSE;
                        break;
                // A plain NUMBER (55) is taken to have the INTEGER form; the float, long and
                // double literal tokens have forms of their own.
                case NUMBER:
                        match(_t, 55);
                        _t = _t.getNextSibling();
                        aConstantForm = TypeCodesConstantForm.INTEGER;
                        break;

                case CHAR_LITERAL:
                        match(_t, 56);
                        _t = _t.getNextSibling();
                        aConstantForm = TypeCodesConstantForm.CHAR_LITERAL;
                        break;

                case STRING_LITERAL:
                        match(_t, 57);
                        _t = _t.getNextSibling();
                        aConstantForm = TypeCodesConstantForm.QUOTED_STRING;
                        break;
                case NUM_FLOAT:
                        match(_t, 58);
                        _t = _t.getNextSibling();
                        aConstantForm = TypeCodesConstantForm.FLOAT;
                        break;
                case NUM_LONG:

                        match(_t, 59);
                        _t = _t.getNextSibling();
                        aConstantForm = TypeCodesConstantForm.LONG;
                        break;
                case NUM_DOUBLE:

                        match(_t, 60);
                        _t = _t.getNextSibling();
                        aConstantForm = TypeCodesConstantForm.DOUBLE;
                        break;

                case DATETIME:
                        match(_t, 61);
                        _t = _t.getNextSibling();
                        aConstantForm = TypeCodesConstantForm.DATETIME;
                        break;
    
                // Any other child type is not a valid literal.
                default :
                    throw new NoViableAltException(_t);
            }
            
            {
                
                // The literal node is passed together with its text, both read from the CONSTANT
                // node's first child.
                PRConstantNodeInfo aConstantNodeInfo = PRConstantNodeInfo.getInstance( aConstantForm, ((AST)constant_AST_in).getFirstChild(), ((AST)constant_AST_in).getFirstChild().getText());
                                
                ((PRAbstractSyntaxTree)constant_AST_in).setPRNodeInfo(aConstantNodeInfo);
            }
                // Returns after the CONSTANT node, not after the literal, so the caller continues
                // with the constant's sibling.
                _t = constantRoot;
                _t = _t.getNextSibling();
        }
        catch (RecognitionException ex)
        {
            reportError(ex);
            if (_t != null)
                _t = _t.getNextSibling();
        }
        _retTree = _t;
    }

	/**
	 * Dispatches to one of three invocation rules. It builds no info itself: each invocation rule
	 * sets the info on this same node, and the caller then reads it from there.
	 */
	public final void function(AST _t)
                throws RecognitionException
    {
        try
        {
            if(_t == null)
                _t = ASTNULL;
            switch (_t.getType())
            {
                case NORMAL_FUNCTION_INVOCATION :
                    normal_invocation(_t);
                    _t = _retTree;
                    break;
                case NAMESPACE_QUALIFIED_FUNCTION_INVOCATION :
                    namespace_qualified_invocation(_t);
                    _t = _retTree;
                    break;

                case DEPRECATED_METHOD_INVOCATION:
                    deprecated_invocation(_t);
                    _t = _retTree;
                    break;

                default :
                    throw new NoViableAltException(_t);
            }
        }
        catch (RecognitionException ex)
        {
            reportError(ex);
            if (_t != null)
                _t = _t.getNextSibling();
        }
        _retTree = _t;
    }

	/**
	 * Handles UNARY_EXPRESSION: an operator child (LNOT, PLUS or MINUS) followed by an EXPRESSION
	 * operand. It builds the text from the operator and the operand, then type-checks. Not
	 * requires a TRUEFALSE operand, and plus or minus require one of five numeric type codes. A
	 * mismatch is added to oContext as an error rather than thrown, so the walk carries on.
	 */
	public final void unary_expression(AST _t)
                           throws RecognitionException
    {
        AST aNotOperator=null;
        AST unary_expression_AST_in = _t;
        if(_t == ASTNULL) unary_expression_AST_in = null;
            try
            {
                AST unaryRoot = _t;
                // 18 is the UNARY_EXPRESSION code.
                match(_t, 18);
                _t = _t.getFirstChild();
                if(_t == null)
                    _t = ASTNULL;
                switch (_t.getType())
                {
                    case LNOT :
                        // Only logical not is remembered, because it alone needs a boolean
                        // operand.
                        aNotOperator = _t;
                        match(_t, 48);
                        _t = _t.getNextSibling();
                        break;
        
                    case PLUS :
                        match(_t, 43);
                        _t = _t.getNextSibling();
                        break;

                    case MINUS :
                        match(_t, 44);
                        _t = _t.getNextSibling();
                        break;

                    default :
                        throw new NoViableAltException(_t);
                }
                // The operand is the operator node's sibling and is walked as a nested expression
                // with a null context.
                expression(_t, null, false);
                _t = _retTree;
                _t = unaryRoot;
                _t = _t.getNextSibling();
                {
                     // The second child is the operand's EXPRESSION node, whose info expression()
                     // has just set.
                     PRAbstractSyntaxTree child_expression_node = (PRAbstractSyntaxTree)unary_expression_AST_in.getFirstChild().getNextSibling();
                     PRExpressionNodeInfo aChildNodeInfo = (PRExpressionNodeInfo)child_expression_node.getPRNodeInfo();
                     // A property reference used under a unary operator is switched to the plain
                     // value form. This changes the child's info object in place before it is
                     // wrapped.
                     if( aChildNodeInfo.getValueForm() == TypeCodesValueForm.VFORM_PEGA_PROPERTY_REFERENCE) 
                           aChildNodeInfo.setValueForm( TypeCodesValueForm.VFORM_VALUE );                  
                     // The operator's text is followed directly by the operand's text, with no
                     // separator argument between them, so "-" and "x" give "-x".
                     String theText = StringUtils.concat(0, unary_expression_AST_in.getFirstChild().getText(), ((PRExpressionNodeInfo)child_expression_node.getPRNodeInfo()).getText());
                     
                     // The new info wraps the child's info with the combined text.
                     PRExpressionNodeInfo aExpressionNodeInfo = PRExpressionNodeInfo.getInstance(aChildNodeInfo ,theText);
                     
                     ((PRAbstractSyntaxTree)unary_expression_AST_in).setPRNodeInfo(aExpressionNodeInfo);      
                     //Check if the unary operation matches the operand type
                     if(aNotOperator != null && aChildNodeInfo.getPegaType()!=TypeCodesPega.TRUEFALSE){
                                // Logical not on a type other than TRUEFALSE. The message is a
                                // tag, a tab, then "error: ", the expression text and the reason.
                                oContext
                                .addError(new StringBuffer()
                                        .append("PegaEL-InvalidExpression")
                                        .append('\t')
                                        .append("error: ")
                                        .append(aExpressionNodeInfo.getText())
                                        .append(" not correctly formed, TYPE BOOLEAN is required ")
                                        .toString());
                   }else if(aNotOperator == null && aChildNodeInfo.getPegaType()!=TypeCodesPega.INTEGER && aChildNodeInfo.getPegaType()!=TypeCodesPega.DECIMAL && aChildNodeInfo.getPegaType()!=TypeCodesPega.DOUBLE && aChildNodeInfo.getPegaType()!=TypeCodesPega.LONG && aChildNodeInfo.getPegaType()!=TypeCodesPega.AMOUNT){
                                // Reached only for plus or minus, when the operand is not INTEGER,
                                // DECIMAL, DOUBLE, LONG or AMOUNT.
                                oContext
                                .addError(new StringBuffer()
                                        .append("PegaEL-InvalidExpression")
                                        .append('\t')
                                        .append("error: ")
                                        .append(aExpressionNodeInfo.getText())
                                        .append(" not correctly formed, TYPE NUMERIC is required ")
                                        .toString());
              
                      }
                                    
                }
            }
            catch (RecognitionException ex)
            {
                reportError(ex);
                if (_t != null)
                    _t = _t.getNextSibling();
            }
            _retTree = _t;
    }

	/**
	 * Handles NORMAL_FUNCTION_INVOCATION: a FUNCTION_NAME child, then an EXPRESSION_LIST of
	 * arguments. The arguments are walked first as function parameters. Their processed nodes are
	 * then bundled into a list and a text, and function info is built with the "@" marker and no
	 * ruleset or library. AntlrHelper.processMethodCall has the final say on the info.
	 */
	public final void normal_invocation(AST _t)
                        throws RecognitionException
    {
        AST normal_invocation_AST_in = _t;
        if(_t == ASTNULL) normal_invocation_AST_in = null;
        AST aFunctionName = null;
        AST aParameter = null;
        
        try
        {
            AST invocationRoot = _t;
            // 6 is the NORMAL_FUNCTION_INVOCATION code.
            match(_t, 6);
            _t = _t.getFirstChild();
            aFunctionName = _t;
            match(_t, FUNCTION_NAME);
            _t = _t.getNextSibling();
            // The parameter list node is kept, because its first child is read again after the
            // arguments are annotated.
            aParameter = _t;
            if(_t == ASTNULL) aParameter = null;
            // true marks every argument expression as a function parameter, which reaches
            // reference() through expression().
            parameters(_t, true);
            _t = _retTree;
            _t = invocationRoot;
            _t = _t.getNextSibling();
            {
                
                // The buffer comes from a pool with room for 512 characters and must be given back
                // below.
                List aParameterList = new ArrayList();
                StringBuffer aParameterStr = StringBufferFactory.acquire(512);

                // The first argument's EXPRESSION node is what the helper starts from to fill the
                // list and the text.
                PRAbstractSyntaxTree aNthParameter = (PRAbstractSyntaxTree)aParameter.getFirstChild(); 
                AntlrHelper.bundleFunctionParameters( aNthParameter, aParameterList, aParameterStr );
                // The function name is the text of the FUNCTION_NAME node's first child, not of
                // the FUNCTION_NAME node itself.
                PRFunctionNodeInfo aFunctionNodeInfo = PRFunctionNodeInfo.getInstance( "@", null, null, aFunctionName.getFirstChild().getText(), aParameterStr, aParameterList);

                // The buffer goes back to the pool here, so code after this line must not use
                // aParameterStr.
                StringBufferFactory.release(aParameterStr);
                
                // The helper may return a different info object, so the result replaces the local
                // before it is attached to the node.
                aFunctionNodeInfo = AntlrHelper.processMethodCall( aFunctionNodeInfo, (PRAbstractSyntaxTree)aParameter.getFirstChild(), oContext );

                ((PRAbstractSyntaxTree)normal_invocation_AST_in).setPRNodeInfo(aFunctionNodeInfo);
            }
        }
        catch (RecognitionException ex)
        {
            reportError(ex);
            if (_t != null)
                _t = _t.getNextSibling();
        }
        _retTree = _t;
    }

	/**
	 * Handles NAMESPACE_QUALIFIED_FUNCTION_INVOCATION: NAMESPACE, FUNCTION_NAME and
	 * EXPRESSION_LIST children. It works like normal_invocation, except that a ruleset name and a
	 * library name are read out of the namespace subtree and passed to the function info.
	 */
	public final void namespace_qualified_invocation(AST _t)
                                 throws RecognitionException
    {
        
        AST namespace_qualified_invocation_AST_in = _t;
        if(_t == ASTNULL) namespace_qualified_invocation_AST_in = null;
        AST aNamespace = null;
        AST aFunctionName = null;
        AST aParameter = null;
        
        try
        {
            AST invocationRoot = _t;
            match(_t, NAMESPACE_QUALIFIED_FUNCTION_INVOCATION);
            _t = _t.getFirstChild();
            aNamespace = _t;
            match(_t, NAMESPACE);
            _t = _t.getNextSibling();
            aFunctionName = _t;
            match(_t, FUNCTION_NAME);
            _t = _t.getNextSibling();
            aParameter = _t;
            if(_t == ASTNULL) aParameter = null;
            // Arguments are walked before any info is read, so each EXPRESSION already carries its
            // info when it is bundled.
            parameters(_t, true);
            _t = _retTree;
            _t = invocationRoot;
            _t = _t.getNextSibling();
            
            {
                
                String rulesetName = null;
                String library = null;

                // The ruleset text is the grandchild under the namespace's first child. It stays
                // null when that child has no child.
                if( aNamespace.getFirstChild().getFirstChild() != null ) {
                    rulesetName = aNamespace.getFirstChild().getFirstChild().getText();
                }
                // The library text is the child of the namespace's second child. It stays null
                // when that child has no child.
                if( aNamespace.getFirstChild().getNextSibling().getFirstChild() != null ) {
                    library = aNamespace.getFirstChild().getNextSibling().getFirstChild().getText();
                }
                
                List aParameterList = new ArrayList();
                StringBuffer aParameterStr = StringBufferFactory.acquire(512);
                
                PRAbstractSyntaxTree aNthParameter = (PRAbstractSyntaxTree)aParameter.getFirstChild(); 
                AntlrHelper.bundleFunctionParameters( aNthParameter, aParameterList, aParameterStr );
                
                // Same "@" marker as the plain invocation, now with the namespace parts.
                PRFunctionNodeInfo aFunctionNodeInfo = PRFunctionNodeInfo.getInstance( "@", rulesetName, library, aFunctionName.getFirstChild().getText(), aParameterStr, aParameterList);
                
                StringBufferFactory.release(aParameterStr);
                
                // As in normal_invocation, the helper's returned info replaces the one built
                // above.
                aFunctionNodeInfo = AntlrHelper.processMethodCall( aFunctionNodeInfo, (PRAbstractSyntaxTree)aParameter.getFirstChild(), oContext );
                
                ((PRAbstractSyntaxTree)namespace_qualified_invocation_AST_in).setPRNodeInfo(aFunctionNodeInfo);
            }
        }
        catch (RecognitionException ex)
        {
            reportError(ex);
            if (_t != null)
                _t = _t.getNextSibling();
        }
        _retTree = _t;
    }

	/**
	 * Handles DEPRECATED_METHOD_INVOCATION with the same child layout and namespace reading as
	 * namespace_qualified_invocation. The only difference is the "Lib" marker given to the
	 * function info in place of "@".
	 */
	public final void deprecated_invocation(AST _t)
                        throws RecognitionException
    {
        AST deprecated_invocation_AST_in = _t;
        if(_t == ASTNULL) deprecated_invocation_AST_in = null;
        AST aNamespace = null;
        AST aFunctionName = null;
        AST aParameter = null;
    
        try
        {
            AST invocationRoot = _t;
            match(_t, DEPRECATED_METHOD_INVOCATION);
            _t = _t.getFirstChild();
            aNamespace = _t;
            // 8 is the NAMESPACE code.
            match(_t, 8);
            _t = _t.getNextSibling();
            aFunctionName = _t;
            // 14 is the FUNCTION_NAME code.
            match(_t, 14);
            _t = _t.getNextSibling();
            aParameter = _t;
            if(_t == ASTNULL) aParameter = null;
            parameters(_t, true);
            _t = _retTree;
            _t = invocationRoot;
            _t = _t.getNextSibling();
            {
                
                String rulesetName = null;
                String library = null;
                // Ruleset and library are each optional and stay null when the namespace parts
                // have no child.
                if( aNamespace.getFirstChild().getFirstChild() != null )
                    rulesetName = aNamespace.getFirstChild().getFirstChild().getText();
                if( aNamespace.getFirstChild().getNextSibling().getFirstChild() != null )
                    library = aNamespace.getFirstChild().getNextSibling().getFirstChild().getText();

                List aParameterList = new ArrayList();
                StringBuffer aParameterStr = StringBufferFactory.acquire(512);
                
                PRAbstractSyntaxTree aNthParameter = (PRAbstractSyntaxTree)aParameter.getFirstChild(); 
                AntlrHelper.bundleFunctionParameters( aNthParameter, aParameterList, aParameterStr );
                
                // The "Lib" marker is what sets this invocation apart from the namespace-qualified
                // form.
                PRFunctionNodeInfo aFunctionNodeInfo = PRFunctionNodeInfo.getInstance( "Lib", rulesetName, library, aFunctionName.getFirstChild().getText(), aParameterStr, aParameterList);
                

                // The pooled buffer is returned right after getInstance and is not touched again.
                StringBufferFactory.release(aParameterStr);

                aFunctionNodeInfo = AntlrHelper.processMethodCall( aFunctionNodeInfo, (PRAbstractSyntaxTree)aParameter.getFirstChild(), oContext );
                
                ((PRAbstractSyntaxTree)deprecated_invocation_AST_in).setPRNodeInfo(aFunctionNodeInfo);
            }
        }
        catch (RecognitionException ex)
        {
            reportError(ex);
            if (_t != null)
                _t = _t.getNextSibling();
        }
        _retTree = _t;
    }

	/**
	 * Handles an EXPRESSION_LIST by walking consecutive EXPRESSION children until the first child
	 * that is not one. An empty list works: its null first child becomes ASTNULL, fails the type
	 * test, and ends the loop at once.
	 */
	public final void parameters(AST _t, boolean isFunctionParam)
                     throws RecognitionException
    {
        
        try
        {
            AST parametersRoot = _t;
            match(_t, EXPRESSION_LIST);
            _t = _t.getFirstChild();
            // Each pass consumes one EXPRESSION. expression() returns that EXPRESSION's sibling,
            // which is the next argument or the end of the list.
            do
            {
                if(_t == null)
                    _t = ASTNULL;
                // Only EXPRESSION children are arguments; anything else ends the list.
                if (_t.getType() == EXPRESSION)
                {

                    expression(_t, null, isFunctionParam);
                    _t = _retTree;
                    // go back to do...while to process the next expression if there is one
                } else
                {
                    // Leaves with the list node's sibling, not the node that ended the loop.
                    _t = parametersRoot;
                    _t = _t.getNextSibling();
                    break;
                }
            } while (true);
        }
        catch (RecognitionException ex)
        {
            reportError(ex);
            if (_t != null)
                _t = _t.getNextSibling();
        }
        _retTree = _t;
    }

	/**
	 * Handles a PREFIX node with no child or one child: an IDENT, a nested REFERENCE, or an
	 * angular identifier that starts at an LT node. Apart from the nested reference, each form
	 * adds one string to aRefList and makes reference info from it. A nested reference has already
	 * added its pieces through the shared list, so its info is reused as it stands.
	 */
	public final void prefix(AST _t, List aRefList, boolean isFunctionParam)
                 throws RecognitionException
    {
        AST prefix_AST_in = _t;
        if(_t == ASTNULL) prefix_AST_in = null;
            AST Prefix = null;
            AST reference=null;
       AST obj_angularIdenPrefix = null;
        
        try
        {
            AST prefixRoot = _t;
            // 11 is the PREFIX code.
            match(_t, 11);
            _t = _t.getFirstChild();
            if( _t == null)
                _t = ASTNULL;
            switch (_t.getType())
            {
                // An empty PREFIX: its null child became ASTNULL, whose type code 3 lands here.
                case 3: // NULL_TREE_LOOKAHEAD
                    break;
                case IDENT:
                    Prefix = _t;
                    match(_t, IDENT);
                    _t = _t.getNextSibling();
                    break;
                case REFERENCE:
                    // The nested REFERENCE node is remembered so its info can be reused below.
                    reference = _t == ASTNULL ? null : _t;
                    reference(_t, aRefList, isFunctionParam);
                    _t = _retTree;
                    break;
                case LT: 
                    // angular_bracketed_identifier rewrites this LT node's text into the joined
                    // identifier, which is read at the angular branch below.
                    obj_angularIdenPrefix = _t;
                    angular_bracketed_identifier(_t);
                    _t = _retTree;
                    break;

                default :
                    throw new NoViableAltException(_t);
            }
            _t = prefixRoot;
            _t = _t.getNextSibling();

            {
                // build the node info of this prefix
                PRReferenceNodeInfo aPrefixNodeInfo = null;
                String aPrefixStr=null;
                // For example, an IDENT with the text "Customer" adds "Customer" to the list and
                // becomes the prefix info.
                if( Prefix != null) {
                    aPrefixStr = Prefix.getText();
                    aRefList.add(aPrefixStr);
                    aPrefixNodeInfo = PRReferenceNodeInfo.getInstance(aPrefixStr);
                    }
                else if ( obj_angularIdenPrefix != null){
                     // By now this holds the whole bracketed text, such as "<Name>", not just "<".
                     aPrefixStr = obj_angularIdenPrefix.getText();
                    aRefList.add(aPrefixStr);
                    aPrefixNodeInfo = PRReferenceNodeInfo.getInstance(aPrefixStr);  
                    }
                else if( reference != null ) 
                    aPrefixNodeInfo = ((PRAbstractSyntaxTree)reference).getPRReferenceNodeInfo();
                else{
                    // An empty prefix still adds one entry, an empty string, to the list.
                    aRefList.add("");
                    aPrefixNodeInfo = PRReferenceNodeInfo.getInstance("");
                    }
           ((PRAbstractSyntaxTree)prefix_AST_in).setPRNodeInfo(aPrefixNodeInfo);
           }
            
        }
        catch (RecognitionException ex)
        {
            reportError(ex);
            if (_t != null)
                _t = _t.getNextSibling();
        }
        _retTree = _t;
    }
    
	/**
	 * Handles a SUFFIX node. It either holds a single IDENT, or an optional NAME followed by an
	 * optional SELECTOR. A selector may be empty, or hold an EXPRESSION, an angular identifier
	 * optionally followed by an EXPRESSION, or a CONSTANT. Each part that is found is recorded and
	 * the rest stay null, and AntlrHelper.processSuffix turns that combination into the suffix
	 * info.
	 */
	public final void suffix(AST _t, List aRefList, boolean isFunctionParam)
                 throws RecognitionException
    {
        
        AST suffix_AST_in = _t;
        if(_t == ASTNULL) suffix_AST_in = null;
        
        AST aName = null;
        AST aSelectorExpression = null;
        AST aAngularIdentifier = null;
        AST aAngularExpression = null;
        AST aConstant = null;
        AST aIdent = null;
        
        try
        {
            // Logs at debug level each time a suffix is matched.
            oLog.debug("Matching suffix");
            AST suffixRoot = _t;
            match(_t, SUFFIX);
            _t = _t.getFirstChild();
            if(_t == null)
                _t = ASTNULL;
            // NAME, SELECTOR and an empty suffix share one path, because each of them begins the
            // optional-name, optional-selector sequence.
            switch (_t.getType())
            {
                case NAME:
                case SELECTOR:
                case 3: // NULL_TREE_LOOKAHEAD
                    // optional name
                    if(_t == null)
                        _t = ASTNULL;
                    // A SELECTOR or an empty node leaves _t unchanged, so the selector switch
                    // below still sees it.
                    switch (_t.getType())
                    {
                        case 3:
                        case SELECTOR:
                            break;

                        case NAME:
                            aName = _t;
                            // 13 is the NAME code.
                            match(_t, 13);
                            _t = _t.getNextSibling();
                            break;

                        default :
                            throw new NoViableAltException(_t);
                    }
                    // optional selector
                    if(_t == null)
                        _t = ASTNULL;
                    // After an optional name, the suffix either ends here (3) or continues with a
                    // SELECTOR.
                    switch (_t.getType())
                    {
                        case 3:
                            break;

                        case SELECTOR:
                        {
                            // The selector root is kept so the walk can leave from its sibling
                            // after reading its content.
                            AST selectorRoot = _t;
                            match(_t, SELECTOR);
                            _t = _t.getFirstChild();
                            if(_t == null)
                                _t = ASTNULL;
                            
                            // The selector's content decides the branch; an empty selector records
                            // nothing.
                            switch (_t.getType())
                            {
                                case 3:
                                    break;

                                case EXPRESSION:
                                     {
                                        // The index expression is recorded so processSuffix can
                                        // read its info.
                                        aSelectorExpression = _t == ASTNULL ? null : _t;
                                        expression(_t, null, isFunctionParam);
                                        _t = _retTree;
                                    }
                                    break;

                                case LT:
                                     {
                                       // The angular identifier is spread over three sibling
                                       // nodes, LT, IDENT and GT. It is consumed as a whole and
                                       // returns the node after GT.
                                       aAngularIdentifier = _t == ASTNULL ? null : _t;
                                        angular_bracketed_identifier(_t);
                                        _t = _retTree;
                                        
                                        //after the angular bracketed identifier there may be an expression
                                        
                                            if(_t == null)
                                                _t = ASTNULL;
                                                
                                             // After the bracketed identifier, only an EXPRESSION
                                             // or the end of the selector is allowed.
                                             switch (_t.getType())
                                            {
                                                case 3:
                                                    break;

                                               case EXPRESSION:
                                                {
                                                    // Recorded in a separate slot from a plain selector
                                                    // expression, so the helper can tell the two forms
                                                    // apart.
                                                    aAngularExpression = _t == ASTNULL ? null : _t;
                                                    expression(_t, null, isFunctionParam);
                                                    _t = _retTree;
                                                }
                                                break;

                                                default :
                                                    throw new NoViableAltException(_t);
                                            }
                                        
                                    }
                                    break;

                                case CONSTANT:
                                     {
                                        // A literal selector is recorded, and constant() attaches
                                        // its info.
                                        aConstant = _t == ASTNULL ? null : _t;
                                        constant(_t);
                                        _t = _retTree;
                                    }
                                    break;

                                default :
                                    throw new NoViableAltException(_t);
                            }
                            // Returns to the SELECTOR so the suffix walk continues after it.
                            _t = selectorRoot;
                            _t = _t.getNextSibling();
                        }
                        break;

                        default :
                            throw new NoViableAltException(_t);
                    }
                    break;

                // A lone IDENT is the other top-level form; it cannot be combined with NAME or
                // SELECTOR.
                case IDENT:
                    aIdent = _t;
                    match(_t, IDENT);
                    _t = _t.getNextSibling();
                    break;

                default :
                    throw new NoViableAltException(_t);
            }
            // Leaves with the SUFFIX node's sibling.
            _t = suffixRoot;
            _t = _t.getNextSibling();
            
            // At most these six captured nodes describe the suffix; every part that was not found
            // is passed as null.
            PRReferenceNodeInfo aSuffixNodeInfo = AntlrHelper.processSuffix( (AST)aName, (AST)aConstant, (AST)aSelectorExpression, (AST)aIdent, (AST)aAngularIdentifier, (AST)aAngularExpression, aRefList, oContext);
            
            ((PRAbstractSyntaxTree)suffix_AST_in).setPRNodeInfo(aSuffixNodeInfo);
        }
        catch (RecognitionException ex)
        {
            reportError(ex);
            if (_t != null)
                _t = _t.getNextSibling();
        }
        _retTree = _t;
    }
    
	/**
	 * Consumes LT, IDENT and GT as three siblings, not as a subtree. Their trimmed texts are
	 * joined into the LT node's text, and the IDENT and GT texts are set to empty, so the LT node
	 * alone carries the identifier. For example, texts "<", " Name " and ">" give "<Name>" on the
	 * LT node and empty text on the other two.
	 */
	public final void angular_bracketed_identifier(AST _t) throws RecognitionException {
        AST angular_bracketed_identifier_AST_in = _t;
        if(_t == ASTNULL) angular_bracketed_identifier_AST_in = null;
        AST lt=null, id=null, gt=null;
        
        try {
            // Each node is captured before matching, because the texts are joined only after all
            // three have matched.
            lt = _t;
            match(_t, LT);
            _t = _t.getNextSibling();
            id = _t;
            match(_t, IDENT);
            _t = _t.getNextSibling();
            gt = _t;
            match(_t, GT);
            _t = _t.getNextSibling();
            
            // Pooled buffer with room for 128 characters, later turned into the final text.
            StringBuffer aid =  StringBufferFactory.acquire(128);
            aid.append(lt.getText().trim());
            if( id != null ) {
                aid.append( id.getText().trim() );
                id.setText( "" );
                }
            if(gt != null) {
                aid.append( gt.getText().trim() );                
                gt.setText( "" ); 
                }
            // The joined text replaces the LT node's text, which is what prefix reads and what the
            // LT node carries for processSuffix.
            angular_bracketed_identifier_AST_in.setText(StringBufferFactory.exchangeForString(aid));
        }//end of try..
        catch (RecognitionException ex)
        {
            reportError(ex);
            if (_t != null)
                _t = _t.getNextSibling();
        }
        _retTree = _t;
    }
    
	/**
	 * Handles one operand of an operator subtree: it dispatches to the matching rule, then forces
	 * a form that is not value-like into VFORM_VALUE, so the operator works on values. Every
	 * dispatched rule sets its info on this same node, which is why the info can be read straight
	 * from it. References here are walked with a fresh name list and as non-parameters.
	 */
	public final void operand_of_the_operator_rooted_tree(AST _t)
                           throws RecognitionException
    {
        AST operand_of_the_operator_rooted_tree_AST_in = _t;
        if(_t == ASTNULL) operand_of_the_operator_rooted_tree_AST_in = null;
        try
        {
            if(_t == null)
                _t = ASTNULL;
            switch (_t.getType())
            {
                case NORMAL_FUNCTION_INVOCATION:
                case NAMESPACE_QUALIFIED_FUNCTION_INVOCATION:
                case DEPRECATED_METHOD_INVOCATION:
                    function(_t);
                    _t = _retTree;
                    break;
                case REFERENCE:
                     reference(_t, null, false);
                     _t = _retTree;
                     break;
                case UNARY_EXPRESSION:
                    unary_expression(_t);
                    _t = _retTree;
                    break;
                case LOR:
                case LAND:
                case EQUAL_IGNORE_CASE:
                case NOT_EQUAL:
                case NOT_EQUAL_CARET:
                case NOT_EQUAL_ANGULAR:
                case EQUAL:
                case LT:
                case GT:
                case LE:
                case GE:
                case PLUS:
                case MINUS:
                case STAR:
                case DIV:
                case MOD:
                case LNOT:
                case ASSIGN:
                case QUESTION:
                     operator_rooted_tree(_t);
                     _t = _retTree;
                     break;
                case CONSTANT:
                     constant(_t);
                     _t = _retTree;
                     break;
                default :
                    throw new NoViableAltException(_t);
            }
            {
                
                // The info the dispatched rule has just attached to this operand node.
                PRNodeInfo operandNodeInfo = ((PRAbstractSyntaxTree)operand_of_the_operator_rooted_tree_AST_in).getPRNodeInfo();
                
                TypeCodesValueForm aValueForm = operandNodeInfo.getValueForm();
                // For example, a form that is not value-like becomes VFORM_VALUE, while a form
                // that is already value-like is kept as it is.
                if (!aValueForm.isValueLike())
                    operandNodeInfo.setValueForm(TypeCodesValueForm.VFORM_VALUE);
            }
            
        }
        
        catch (RecognitionException ex)
        {
            reportError(ex);
            if (_t != null)
                _t = _t.getNextSibling();
        }
        _retTree = _t;
    }
    
	/**
	 * Token names indexed by token code, e.g. 4 is "EXPRESSION", 19 is "CONSTANT" and 48 is
	 * "LNOT". The numbers passed to match in this class are these indices.
	 */
	public static final String _tokenNames[];
    /**
     * Cached Class used when oLog is initialized. That initializer runs first and finds this field
     * null, so it fills it through classForName.
     */
    static Class semanticAnalyzerClass;
    
	/**
	 * Runs after the oLog initializer, since static initializers run in textual order.
	 */
	static
    {
        _tokenNames = (new String[] {
            "<0>", "EOF", "<2>", "NULL_TREE_LOOKAHEAD", "EXPRESSION", "EXPRESSION_LIST", "NORMAL_FUNCTION_INVOCATION", "NAMESPACE_QUALIFIED_FUNCTION_INVOCATION", "NAMESPACE", "REFERENCE",
            "SELECTOR", "PREFIX", "SUFFIX", "NAME", "FUNCTION_NAME", "RULESET", "LIBRARY", "DEPRECATED_METHOD_INVOCATION", "UNARY_EXPRESSION", "CONSTANT",
            "UNQUOTED_STRING", "\"true\"", "\"false\"", "COMMA", "ASSIGN", "PLUS_ASSIGN", "MINUS_ASSIGN", "STAR_ASSIGN", "DIV_ASSIGN", "MOD_ASSIGN",
            "QUESTION", "COLON", "LOR", "LAND", "EQUAL_IGNORE_CASE", "NOT_EQUAL", "NOT_EQUAL_CARET", "NOT_EQUAL_ANGULAR", "EQUAL", "LT",
            "GT", "LE", "GE", "PLUS", "MINUS", "STAR", "DIV", "MOD", "LNOT",
            "LPAREN", "RPAREN", "AT", "IDENT", "LIB", "DOT", "NUMBER", "CHAR_LITERAL", "STRING_LITERAL", "NUM_FLOAT",
            "NUM_LONG", "NUM_DOUBLE", "DATETIME", "LBRACK", "RBRACK", "LCURLY", "RCURLY", "SEMI", "WS", "ESC",
            "EXPONENT", "FLOAT_SUFFIX"
        });
    }
    
    
	/**
	 * Loads a class by name and turns the checked ClassNotFoundException into
	 * NoClassDefFoundError, an unchecked Error that the static field initializer can let pass.
	 */
	static Class classForName(String s)
    {
        try
        {
            return Class.forName(s);
        }
        catch (ClassNotFoundException classNotFoundException)
        {
            throw new NoClassDefFoundError(classNotFoundException.getMessage());
        }
    }
}
