/*
 * Collects facts about page and property reads and writes across a tree of parsed expression
 * nodes, then uses them to split statement blocks into sub-blocks and share page variables. The
 * overloaded processNode visitors walk the tree, and the instance fields carry state between
 * calls. The block visitor drives the work: for each assignment it clears the per-statement state,
 * and the assignment visitor points mPageUsage at the source-side or target-side map before
 * visiting each side. The reference visitor records into whichever map is current and sets flags.
 * The block visitor then reads those flags to decide where sub-blocks begin and end, and ends by
 * assigning page variables.
 */
package com.lanritec.belvarex.generation.internal.assembly.antlr4;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.generation.internal.assembly.antlr3.AssemblyContext;
import com.lanritec.belvarex.generation.internal.assembly.antlr3.PRAssignmentNodeInfo;
import com.lanritec.belvarex.generation.internal.assembly.antlr3.PRBlockNodeInfo;
import com.lanritec.belvarex.generation.internal.assembly.antlr3.PRConstantNodeInfo;
import com.lanritec.belvarex.generation.internal.assembly.antlr3.PRErrorNodeInfo;
import com.lanritec.belvarex.generation.internal.assembly.antlr3.PRExpressionNodeInfo;
import com.lanritec.belvarex.generation.internal.assembly.antlr3.PRFunctionNodeInfo;
import com.lanritec.belvarex.generation.internal.assembly.antlr3.PRNodeInfo;
import com.lanritec.belvarex.generation.internal.assembly.antlr3.PROperatorNodeInfo;
import com.lanritec.belvarex.generation.internal.assembly.antlr3.PRPageNodeInfo;
import com.lanritec.belvarex.generation.internal.assembly.antlr3.PRReferenceNodeInfo;
import com.lanritec.belvarex.generation.internal.assembly.antlr3.PRSuffixNodeInfo;
import com.lanritec.belvarex.generation.internal.assembly.antlr3.TypeCodesJavaImpl;
import com.lanritec.belvarex.generation.internal.assembly.antlr3.TypeCodesPegaImpl;
import com.lanritec.belvarex.generation.internal.assembly.antlr3.codegen.CodeGenStrategy7xPR;
import com.lanritec.belvarex.generation.internal.assembly.jspwhen.PRKeywordNodeInfo;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Every processNode overload returns the node it was given; all changes are made in place through
 * setters on the nodes.
 */
public class Antlr4Optimization extends AbstractPRNodeVisitor<AssemblyContext, PRNodeInfo>
{
  private static final String VERSION = ModuleVersion.register("$Id: Antlr4Optimization.java 59793 2013-06-19 16:56:20Z DevUserA $");
  private static final LogHelper oLog = new LogHelper( Antlr4Optimization.class);

  /**
   * Maps a page prefix to the reference nodes found on the target side (first field) or the source
   * side (second field) of assignments. Both maps are created anew for each multi-statement block
   * and later handed to that block.
   */
  private Map<String, List<PRReferenceNodeInfo>> mLHSPageUsage = null;
  private Map<String, List<PRReferenceNodeInfo>> mRHSPageUsage = null;
  /**
   * Maps a property name to the target references set in the current run of statements since the
   * last boundary; reads of these names set mUsesLHSProperty.
   */
  private Map<String, List<PRReferenceNodeInfo>> mLHSPropertySet = null;
  /**
   * Maps a property name to the non-target references read by the current assignment only; the
   * block visitor clears it before each assignment.
   */
  private Map<String, List<PRReferenceNodeInfo>> mPropertyUsage = null;
  /**
   * Points at the target-side or source-side map while an assignment side is visited; null at all
   * other times, which turns page recording off.
   */
  private Map<String, List<PRReferenceNodeInfo>> mPageUsage = null;
  /**
   * Holds the last assignment-target reference that has a property name, and that property's name;
   * later targets overwrite earlier ones.
   */
  private PRReferenceNodeInfo mLHSSet = null;
  private String mLHSPropName = null;
  /**
   * ORed from isDeclarativeTarget over every reference of the current assignment.
   */
  private boolean mUsesDeclarativeInput = false;
  private boolean mUsesDeclarativePage = false;
  /**
   * Set when a function call has no intrinsic implementation; reset only when the next assignment
   * starts, so the block visitor can still read it after the assignment returns.
   */
  private boolean mUsesRUFunction = false;
  private boolean mUsesLHSProperty = false;
  /**
   * Overwritten by each reference visited, so after an assignment it holds the value of the last
   * target-side reference to finish.
   */
  private boolean mLHSIsDeclarativeSource = false;
  private boolean mLHSIsParam = false;

  /**
   * Returns whatever the processNode overload for the root node returns.
   */
  public PRNodeInfo applyOptimizations(AssemblyContext aContext, PRNodeInfo aNode, int aLevel)
  {
    PRNodeInfo returnNode = processNode(aContext, aNode, aLevel);
    return returnNode;
  }

  @Override
  public PRNodeInfo processNode(AssemblyContext aContext, PRConstantNodeInfo aNode, int aLevel)
  {
    return aNode;
  }

  @Override
  public PRNodeInfo processNode(AssemblyContext aContext, PRExpressionNodeInfo aNode, int aLevel)
  {
    // Process the entire, single operand:
    processNode(aContext, aNode.getSourceNode(), aLevel + 1);
    return aNode;
  }

  @Override
  public PRNodeInfo processNode(AssemblyContext aContext, PRFunctionNodeInfo aNode, int aLevel)
  {
    // Unqualified lazy functions (if/and/or) skip the intrinsic lookup; their arguments are still processed.
    String functionNameLC = aNode.getFunctionName().toLowerCase();
    // Intrinsic lookup runs for a qualified call or for any name other than if/and/or. For
    // example, an unqualified "IF" lowercases to "if" and skips the lookup, while the same name
    // with a rule set or library goes through it.
    String ruleSet = aNode.getRuleSet();
    String nameSpace = aNode.getLibrary();
    boolean processTypePromotions = true;
    if ((ruleSet != null) || (nameSpace != null)
        || (!functionNameLC.equals("if") && !functionNameLC.equals("and") && !functionNameLC.equals("or")))
    {
      // A call with no intrinsic implementation sets mUsesRUFunction, which the block visitor
      // turns into a statement isolated in its own sub-block.
      IIntrinsicFunction intrinsic = aNode.getIntrinsicImplementation();
      if (intrinsic != null)
      {
        PRNodeInfo rewrite = aNode.getIntrinsicRewrite();
        if (rewrite != null)
        {
          // The rewrite is visited in place of the arguments; clearing the flag keeps the original
          // actual parameters from being visited.
          processNode(aContext, rewrite, aLevel + 1);
          processTypePromotions = false;
        }
        else
        {
          // When the intrinsic declines standard promotion, the arguments are not visited, so
          // references inside them are never recorded.
          processTypePromotions = intrinsic.useStandardTypePromotion();
        }
      }
      else
      {
        mUsesRUFunction = true;
      }
    }

   if (processTypePromotions)
   { 
       for (PRNodeInfo oneArg : aNode.getActualParameters())
       {
         processNode(aContext, oneArg, aLevel + 1);
       }
   }
  
    return aNode;
  }

  @Override
  public PRNodeInfo processNode(AssemblyContext aContext, PROperatorNodeInfo aNode, int aLevel)
  {
    // Assumes operands fill in from the first: a non-null third operand means ternary, a non-null
    // second means binary.
    if (aNode.getOperand3() != null)
    {
      processNode(aContext, aNode.getOperand1(), aLevel + 1);
      processNode(aContext, aNode.getOperand2(), aLevel + 1);
      processNode(aContext, aNode.getOperand3(), aLevel + 1);
    }
    else if (aNode.getOperand2() != null)
    {
      processNode(aContext, aNode.getOperand1(), aLevel + 1);
      processNode(aContext, aNode.getOperand2(), aLevel + 1);
    }
    else if (aNode.getOperand1() != null)
    {
      PRNodeInfo operand1 = aNode.getOperand1();
      processNode(aContext, operand1, aLevel + 1);
    }

    return aNode;
  }

  @Override
  public PRNodeInfo processNode(AssemblyContext aContext, PRPageNodeInfo aNode, int aLevel)
  {
    // Nothing is recorded for page nodes; page usage comes from the prefix of a reference.
    return aNode;
  }

  @Override
  public PRNodeInfo processNode(AssemblyContext aContext, PRReferenceNodeInfo aNode, int aLevel)
  {
    // Precondition: the element list is non-empty and element 0 is a reference node, otherwise
    // get(0) or the cast throws.
    List<PRNodeInfo> infoList = aNode.getElementInfo();
    int infoListSize = infoList.size();
   // prefix node is always the page node in reference node
   PRReferenceNodeInfo prefixNode = (PRReferenceNodeInfo) infoList.get(0);

   String prefixText = prefixNode.getText(); 
   if (!"<current>".equals(prefixText)) {

     // A "param" prefix in any case never counts as page usage; only an assignment target sets
     // mLHSIsParam.
     if ("param".equalsIgnoreCase(prefixText)) {  // not likely
          if (aNode.isAssignmentTarget()) { 
            mLHSIsParam = true;
          }
        } 
        else {
          //  when mPageUsage is null we are not processing a block node.                    
         
          String prefixTextLC = prefixText.toLowerCase();     
          // Keyword pages (looked up lowercased), "local", "param" and data page names (checked
          // with the original case) are skipped, as is every reference seen while mPageUsage is
          // null.
          boolean recordPageUsage =
                  mPageUsage != null 
                  && prefixText != null 
                  && prefixText.length() > 0
                  && !CodeGenStrategy7xPR.oPrefixNameForKeywordPageMapPR.containsKey(prefixTextLC) 
                  && !"local".equals(prefixTextLC) 
                  && !"param".equals(prefixTextLC) // should not get here, but just in case
                  && !PREngineProvider.getExec().getDeclarativePageDirectory().isDataPageName(prefixText);

          // Keys are case-sensitive. For example, two references on "Work" end up as one
          // two-element list, but "work" gets a separate key.
          if (recordPageUsage) {           
              List<PRReferenceNodeInfo> pageUsers = mPageUsage.get(prefixText);
              if (pageUsers == null) {
                pageUsers = new ArrayList<PRReferenceNodeInfo>();
                pageUsers.add(aNode);
                mPageUsage.put(prefixText, pageUsers);            
              }
              else {
                pageUsers.add(aNode);
              }           
          }
          // Pages prefixed with "Declare_" count as declarative page usage.
          if (prefixText.startsWith("Declare_")) {
            mUsesDeclarativePage = true;
          }
        }
      }   

    // A reference made of the prefix alone has no property, so only page usage applies to it.
    if (infoListSize > 1) {
      // Records the reference either as the LHS assignment target or in mPropertyUsage.
      
      String propName = aNode.getPropertyName();
      if (propName != null && propName.length() > 0) {
          // The target is not added to mPropertyUsage; the block visitor moves it into
          // mLHSPropertySet once the assignment has been processed.
          if (aNode.isAssignmentTarget()) {
              mLHSSet = aNode;  // Record the top-level element
              mLHSPropName = propName;
          }
          else {
              // Both maps exist only once a multi-statement block has been visited.
              if (mPropertyUsage != null && mLHSPropertySet != null) {
                List<PRReferenceNodeInfo> propUsers = mPropertyUsage.get(propName);
                if (propUsers == null) {
                    propUsers = new ArrayList<PRReferenceNodeInfo>();
                    propUsers.add(aNode);
                    mPropertyUsage.put(propName, propUsers);            
                  }
                  else {
                    propUsers.add(aNode);
                  }   
                // Example: with no boundary between them, ".A = 1" leaves A in mLHSPropertySet, so
                // the later ".B = .A" reads A and sets this flag.
                if (mLHSPropertySet.containsKey(propName)) {
                  mUsesLHSProperty = true;
                }            
              }
          }
      }
      
      // Suffix elements are visited after the property is recorded, so references inside selector
      // expressions are recorded as well.
      for (int idx = 0; idx < infoListSize; idx++) {
          PRNodeInfo info = infoList.get(idx);
          if (info instanceof PRSuffixNodeInfo) {
             PRSuffixNodeInfo suffix = (PRSuffixNodeInfo)info;
             processNode(aContext, suffix, aLevel + 1);
          }
      }      
    }
  
    mUsesDeclarativeInput |= aNode.isDeclarativeTarget();      
    // Assigned after the suffix loop, so the outer reference's value replaces any value left by
    // its selector expressions.
    mLHSIsDeclarativeSource = aNode.isDeclarativeSource(); 
    
    return aNode;
  }

  @Override
  public PRNodeInfo processNode(AssemblyContext aContext, PRSuffixNodeInfo aNode, int aLevel)
  {
    // The selector expression is fetched for every selector type but is used only in the two cases
    // below.
    int suffixType = aNode.getSelectorType();
    PRNodeInfo exprNode = aNode.getSelectorExpression();

    // Only AID-insert (5) and expression (6) selectors carry an expression to process
    switch (suffixType)
    {
      case 5 :
        processNode(aContext, exprNode, aLevel + 1);
      break;
      case 6 :
        processNode(aContext, exprNode, aLevel + 1);
      break;
    }

    return aNode;
  }

  @Override
  public PRNodeInfo processNode(AssemblyContext aContext, PRAssignmentNodeInfo aNode, int aLevel)
  { 
     PRNodeInfo lhs = aNode.getTargetReference();
     PRNodeInfo rhs = aNode.getSourceExpression();

          // Process the RHS
          mPageUsage = mRHSPageUsage; 
          // These flags are cleared before the source side so that they describe only this
          // assignment.
          mUsesDeclarativeInput = false;  // Placed here only so it is initialized correctly in optimization run    
          mUsesDeclarativePage = false;  // Ditto
          mUsesLHSProperty = false;
          mUsesRUFunction = false;
          // The source side is visited first, so its references go into mRHSPageUsage, and a read
          // of a property set earlier in the run raises mUsesLHSProperty.
          processNode(aContext, rhs, aLevel + 1);
          
          // Process the LHS
          mPageUsage = mLHSPageUsage;
          mLHSSet = null;           // We set these in processReference on LHS
          mLHSPropName = null;
          mLHSIsDeclarativeSource = false;
          mLHSIsParam = false;
                  
          // The target reference sets mLHSSet, mLHSPropName and mLHSIsParam; any non-target
          // references in its selectors are recorded as property reads.
          processNode(aContext, lhs, aLevel + 1);
          
          // check if convertible
          if (lhs.getPegaType() == TypeCodesPegaImpl.DATETIME && rhs.getPegaType() == TypeCodesPegaImpl.DATETIME
              && rhs.getJavaType() == TypeCodesJavaImpl.STRING
              && rhs.getPromotedJavaType() == TypeCodesJavaImpl.BIG_DECIMAL)
          {
            // Not a param or local, then remove any dateTimeToString
            PRReferenceNodeInfo refNode = null;
            // The target may be a bare reference or an expression that wraps one; in any other
            // shape refNode stays null and nothing is changed.
            if(lhs instanceof PRReferenceNodeInfo) {
              refNode = (PRReferenceNodeInfo)lhs;
            } else if(lhs instanceof PRExpressionNodeInfo) {
              if(((PRExpressionNodeInfo) lhs).getSourceNode() instanceof PRReferenceNodeInfo) {
                refNode = (PRReferenceNodeInfo)((PRExpressionNodeInfo) lhs).getSourceNode();
              }
            }
            
            if (refNode != null) {
              // Compared without regard to case, so only targets outside local and param pages
              // lose their conversion.
              PRReferenceNodeInfo prefixNode = (PRReferenceNodeInfo) refNode.getElementInfo().get(0);
              String prefixString = prefixNode.getText(); 
              if (!("local".equalsIgnoreCase(prefixString)) 
                  && !("param".equalsIgnoreCase(prefixString)))
              {
                // The removal of conversion and changing the type may be "one too many levels" deep.
                PRNodeInfo convertNode = rhs; 
                // Walks down through expression wrappers until it reaches the first node with a
                // conversion, clears that conversion, and sets the promoted type on the outer rhs.
                // Example: Expression, then Expression with a conversion, then Reference: the
                // outer node has none, so the walk steps down, clears the inner one and stops. A
                // non-expression node without a conversion ends the walk with no change.
                while (convertNode != null)   {
                  if (convertNode.getConversionName() != null)
                  {
                    convertNode.setConversionName(null);
                    rhs.setPromotedJavaType(TypeCodesJavaImpl.STRING);
                    break;
                  }
                  else { 
                    if (!(convertNode instanceof PRExpressionNodeInfo))
                    {
                      break;
                    }
                    convertNode = ((PRExpressionNodeInfo) convertNode).getSourceNode();                                            
                  }
                }
              }
            }
          }
          
          // If tests for marking a block for an optimization boundary:
          aNode.setUsesDeclarativeInput(mUsesDeclarativeInput); 
          // These flags are copied onto the assignment, where the block visitor reads them when it
          // tests for boundaries.
          aNode.setUsesDeclarativePage(mUsesDeclarativePage);
          aNode.setUsesPropertyPreviouslySetInBlock(mUsesLHSProperty);
          // With mPageUsage null, references visited outside an assignment are not recorded as
          // page usage.
          mPageUsage = null;
          mUsesDeclarativeInput = false;
          mUsesDeclarativePage = false;
          mUsesLHSProperty = false;  // Reset only after marking assignment, used in block tests for boundary
    return aNode;
  }

  @Override
  public PRNodeInfo processNode(AssemblyContext aContext, PRBlockNodeInfo aNode, int aLevel)
  {
    // A null or empty body is left untouched, and a single statement is processed without
    // splitting.
    List<PRNodeInfo> bodyStatements = aNode.getBlockBody();
    if ((bodyStatements != null) && (bodyStatements.size() > 0))
    {
      if (bodyStatements.size() > 1)
      {
        List<PRNodeInfo> subBlockList = new ArrayList<PRNodeInfo>();
        // Track property sets and references at global level:
        Map<String, List<PRReferenceNodeInfo>> blockLHSPropertySet = new HashMap<String, List<PRReferenceNodeInfo>>();
        Map<String, List<PRReferenceNodeInfo>> blockPropertyUsage = new HashMap<String, List<PRReferenceNodeInfo>>();

        // Page variables are shared across the whole block only when it holds more than one
        // assignment.
        int numAssignments = 0;
        // create reference node vs var list maps
        mLHSPageUsage = new HashMap<String, List<PRReferenceNodeInfo>>();
        // Created fresh for each multi-statement block, so usage from an earlier block is not
        // counted here.
        mRHSPageUsage = new HashMap<String, List<PRReferenceNodeInfo>>();
        mLHSPropertySet = new HashMap<String, List<PRReferenceNodeInfo>>();
        mPropertyUsage = new HashMap<String, List<PRReferenceNodeInfo>>();

        // These flags collect target-side facts for the current run and are cleared at each
        // boundary.
        boolean blockSetsDeclarativeSource = false; // Track if a current ru can be a target
        boolean blockSetsParameter = false;
        
        // Set when the current statement gets a sub-block of its own.
        boolean isSingletonBlock = false; 
        int numStmts = bodyStatements.size();
        // Index of the first statement in the current run that has not yet been placed in a
        // sub-block.
        int beginOptBlock = 0;

        for (int idx = 0; idx < numStmts; idx++)
        {
          boolean isBoundary = false;
          PRNodeInfo stmt = bodyStatements.get(idx); 
          
          if (stmt instanceof PRAssignmentNodeInfo)
          {
            numAssignments++;
            PRAssignmentNodeInfo astmt = null;
          
            // Clearing here keeps mPropertyUsage limited to this statement's reads before they are
            // merged into the block totals.
            mPropertyUsage.clear(); 
            mLHSSet = null;
            mLHSPropName = null;
            astmt = (PRAssignmentNodeInfo) stmt;

            processNode(aContext, astmt, aLevel + 1);
          
            // Add the assignment to the new optimization sub-block:
            isBoundary = isSingletonBlock = mUsesRUFunction
                                     || (blockSetsDeclarativeSource && astmt.usesDeclarativeInput())
                                     ;            
            // A call with no intrinsic implementation, or declarative input read after the run set
            // a declarative source, isolates the statement. Reading a "Declare_" page after the
            // run set a param, or the assignment's own boundary flag, only ends the run.
            isBoundary |= blockSetsParameter && astmt.usesDeclarativePage();          
            isBoundary |= astmt.isOptimizationBoundary();            
          }
          else
          {
            // A statement that is not an assignment always ends the run, and its target fields are
            // cleared so nothing carries into the next run.
            processNode(aContext, stmt, aLevel + 1);
            mLHSSet = null;
            mLHSPropName = null;
            isBoundary = true;
          }
          
          if (isBoundary) {              
              // Example: for S0, S1, S2 where S2 is a boundary, idx 2 is past 0, so S0 and S1
              // become a sub-block and the new run starts at S2.
              if (idx > beginOptBlock) {
                List<PRNodeInfo> subBody = bodyStatements.subList(beginOptBlock, idx);    
                PRBlockNodeInfo subBlock = com.lanritec.belvarex.generation.internal.assembly.antlr3.PRBlockNodeInfo.getInstance(aNode.getSourceContextName(), aNode.getTargetContextName(), subBody);
                // Copies are needed because the block maps are cleared right after this step.
                subBlock.setLHSPropertySet(new HashMap<String, List<PRReferenceNodeInfo>>(blockLHSPropertySet));
                subBlock.setPropertyUsage(new HashMap<String, List<PRReferenceNodeInfo>>(blockPropertyUsage));                                      
                subBlockList.add(subBlock); 
                beginOptBlock = idx;                
                // Clearing this stops reads in the new run from matching properties set before the
                // boundary.
                mLHSPropertySet.clear();
              }
              else if (idx == beginOptBlock) {                
                // A boundary at the start of a run, such as idx 0, has no statements before it and
                // is always wrapped alone.
                isSingletonBlock = true;                
              }

              // Reset local variables since block using them is ending.
              blockLHSPropertySet.clear();
              blockPropertyUsage.clear();
              blockSetsDeclarativeSource = false;
              blockSetsParameter = false;
             
              // Handle the property marked with isBoundary:
              if (mLHSSet != null) {     
                List<PRReferenceNodeInfo> propUsers = new ArrayList<PRReferenceNodeInfo>(); 
                propUsers.add(mLHSSet);
                mLHSPropertySet.put(mLHSPropName, propUsers);          
              }                                   
              if (isSingletonBlock) {                
                // Wrap the boundary statement alone in its own sub-block.
                List<PRNodeInfo> subBody = bodyStatements.subList(idx, idx+1);    
                PRBlockNodeInfo subBlock = com.lanritec.belvarex.generation.internal.assembly.antlr3.PRBlockNodeInfo.getInstance(aNode.getSourceContextName(), aNode.getTargetContextName(), subBody);
                subBlock.setLHSPropertySet(new HashMap<String, List<PRReferenceNodeInfo>>(mLHSPropertySet));
                subBlock.setPropertyUsage(new HashMap<String, List<PRReferenceNodeInfo>>(blockPropertyUsage)); 
                subBlockList.add(subBlock);
                // The run starts after the isolated statement, so the next boundary compares
                // against that position.
                beginOptBlock = idx+1;                                                                          
                mLHSPropertySet.clear();                                                                 
              }
          }
          else {    
            // Cumulate the property sets from the current block, so they
            //  can applied at the block optimization level later.                        
            if (mLHSSet != null) {              
              // Targets from a statement that is not a boundary add to the run's set map, grouped
              // by property name.
              List<PRReferenceNodeInfo> propUsers = mLHSPropertySet.get(mLHSPropName);
              if (propUsers == null) {
                propUsers = new ArrayList<PRReferenceNodeInfo>();
                propUsers.add(mLHSSet);
                mLHSPropertySet.put(mLHSPropName, propUsers);
              }
              else {
                propUsers.add(mLHSSet);
              }
            }          
            
            // Cumulate the property uses from the current block
            mergeLists(blockLHSPropertySet, mLHSPropertySet);
            // Because mPropertyUsage was cleared before this statement, each read is merged into
            // the block totals once.
            mergeLists(blockPropertyUsage, mPropertyUsage);            
          }
          // Local "state" variables
          // Global but does not cumulate a list just combine boolean.  Reference list is not required.
          blockSetsDeclarativeSource |= mLHSIsDeclarativeSource;
          // These run after the boundary reset, so a boundary statement's declarative source or
          // param target counts toward the following run.
          blockSetsParameter |= mLHSIsParam;
          
        } // end for statements loop   

        PRBlockNodeInfo subBlock = null;
        // beginOptBlock is above zero only if at least one sub-block was made; the statements that
        // remain form the last one.
        if (beginOptBlock > 0) {
          // clear bodyStatements and replace by subBlockList
          // create a subBlock from beginOptBlock to last statement and add to new list
          List<PRNodeInfo> subBody = bodyStatements.subList(beginOptBlock, numStmts);              
          subBlock = PRBlockNodeInfo.getInstance(aNode.getSourceContextName(), aNode.getTargetContextName(), subBody);          
          subBlockList.add(subBlock);                                  
          // The body now holds only sub-blocks, and the original statements can be reached only
          // through them.
          aNode.setBlockBody(subBlockList);
        }
        else {                
          // With no split, the block is its own only sub-block; node != aNode is then false, so it
          // does not get a second page-variable pass.
          subBlockList.add(aNode);
          subBlock = aNode;
        }
        
        // The last run receives the live maps rather than copies, since nothing clears them after
        // the loop.
        subBlock.setLHSPropertySet(blockLHSPropertySet);
        subBlock.setPropertyUsage(blockPropertyUsage);
        
        // Page usage covers every assignment in the block, whatever the split.
        aNode.setLHSPageUsage(mLHSPageUsage);
        aNode.setRHSPageUsage(mRHSPageUsage);

        if (numAssignments > 1) {       
          optimizePageVariables(aContext, aNode);
        }
        // Every entry is a block, so the cast holds; each sub-block other than aNode gets its own
        // page-variable pass.
        for(PRNodeInfo node: subBlockList){
          optimizeOneBlock(aContext, (PRBlockNodeInfo)node, node != aNode);
        }
      }
      else
      { // Handle a single-statement block simply by processing the statement:        
        // No per-block maps are created here, so the statement is processed against the field
        // values already present.
        for (PRNodeInfo stmt : bodyStatements)
        {
            processNode(aContext, stmt, aLevel + 1);
        }
      }
    }

    return aNode;
  }

  @Override
  public PRNodeInfo processNode(AssemblyContext aContext, PRErrorNodeInfo aNode, int aLevel)
  {
    // Error and keyword nodes record no usage.
    return aNode;
  }

  @Override
  public PRNodeInfo processNode(AssemblyContext aContext, PRKeywordNodeInfo aNode, int aLevel)
  {
    return aNode;
  }

  /*  Optimize page variables of a sub-block with more than one statement */
  private void optimizeOneBlock(AssemblyContext aContext, PRBlockNodeInfo aNode, boolean aOptPageVars)
  {
    // Sub-blocks with zero or one statement, and calls made with aOptPageVars false, are left
    // untouched.
    List<PRNodeInfo> bodyStatements = aNode.getBlockBody();
    if ((bodyStatements != null) && (bodyStatements.size() > 1))
    {
      if (aOptPageVars) {
        optimizePageVariables(aContext, aNode); 
      }
    }
    // No need to optimize page variables when there is a single statement.
  }

  /*
   * Assigns a shared page variable to every page referenced more than once in the block.
   */
  private void optimizePageVariables(AssemblyContext aContext, PRBlockNodeInfo aNode)
  {
    // With no recorded page usage on either side, the block's variable map is left as it is.
    if ((aNode.getLHSPageUsage() == null || aNode.getLHSPageUsage().size() == 0)
         && (aNode.getRHSPageUsage() == null || aNode.getRHSPageUsage().size() == 0)) 
    {
      return;
    }

    // A TreeMap keeps the entries sorted by variable name.
    Map<String, String> varToPageMap = new TreeMap<String, String>();
    Map<String, List<PRReferenceNodeInfo>> pagesUsed = new HashMap<String, List<PRReferenceNodeInfo>>();

    // Merging into a fresh map combines both sides without changing the block's own maps. Example:
    // "Work" used once as a target and once as a source merges to two users and gets a variable.
    mergeLists(pagesUsed, aNode.getLHSPageUsage());
    mergeLists(pagesUsed, aNode.getRHSPageUsage());
    
    Set<String> pages = pagesUsed.keySet();
    for (String name : pages) {
      List<PRReferenceNodeInfo> users = pagesUsed.get(name);
      
      if (users.size() > 1) {
        // Each page with two or more users gets its own ID from the context.
        String pageVar = aContext.getUniqueID("pzPage_");      
        varToPageMap.put(pageVar, name);        
        for (PRReferenceNodeInfo ref : users) {
          // Every reference to the page gets the same variable name, so they can share one lookup.
          ref.setPageVarName(pageVar);
        }
      }
    }
    
    // The map is stored only if at least one page qualified.
    if (varToPageMap.size() > 0) {
      aNode.setVarToPageMap(varToPageMap);      
    }
  }
  /**
   * Appends each source list to the target list under the same key; duplicates are kept. A new key
   * gets a copied list, so later appends to the target never change the source. A null or empty
   * source does nothing.
   */
  private void mergeLists(Map<String, List<PRReferenceNodeInfo>> aTarget, Map<String, List<PRReferenceNodeInfo>> aSource){
    if (aSource == null || aSource.size() == 0) {
      return;
    }       
    Set<String> newPages = aSource.keySet();
    for (String key : newPages) {
      List<PRReferenceNodeInfo> users = aTarget.get(key);
      if (users == null) {                  
        aTarget.put(key, new ArrayList<PRReferenceNodeInfo>(aSource.get(key)));
      }
      else {                   
        users.addAll(aSource.get(key));
      }        
    }
  }
}
