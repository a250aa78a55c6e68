/*
 * Serves as the stream-assembly helper handed to generation code: nearly every method forwards to
 * the StreamBuilderAssembler given to the constructor, or to that assembler's code buffer, so
 * callers reach definition access, page tracking, expression translation and code emission through
 * one object. Its own logic is parsing and checking parameter references through the inner
 * ParameterReference, the extension-rule inlining check, a few string tests and the JSP-needed
 * flags. Generators for layouts, control templates, control utilities, UI assembly and rule
 * assembly are built on first request and then reused for the life of this object. Validation
 * messages are attached to the pySourceStream property of the assembler's definition page.
 */
package com.lanritec.belvarex.generation.internal.stream;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.clipboard.PropertyReference;
import com.lanritec.belvarex.generation.external.assembly.Assembler;
import com.lanritec.belvarex.generation.external.stream.runtime.StreamTools;
import com.lanritec.belvarex.generation.internal.assembly.FUAInstance;
import com.lanritec.belvarex.generation.internal.assembly.RuleAssembly;
import com.lanritec.belvarex.generation.internal.assembly.jspwhen.ProcessWhenExpression;
import com.lanritec.belvarex.generation.internal.stream.autostreams.BinaryFileRefAssembly;
import com.lanritec.belvarex.generation.internal.stream.autostreams.IncludeStreamAssembly;
import com.lanritec.belvarex.generation.internal.stream.autostreams.StaticContentAssembly;
import com.lanritec.belvarex.generation.internal.stream.controls.ControlGeneratorUtilitiesImpl;
import com.lanritec.belvarex.generation.internal.stream.controls.ControlTemplateGeneratorImpl;
import com.lanritec.belvarex.generation.internal.stream.grid.AbstractTableAssembly;
import com.lanritec.belvarex.generation.internal.stream.layout.LayoutGeneratorImpl;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.pub.PRException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.database.BadClassDefinitionException;
import com.lanritec.belvarex.pub.database.BadInputException;
import com.lanritec.belvarex.pub.database.BadInstanceDataException;
import com.lanritec.belvarex.pub.database.ConfigurationException;
import com.lanritec.belvarex.pub.database.Database;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.database.MultipleCircumstancePropertiesException;
import com.lanritec.belvarex.pub.database.MultipleRuleVersionException;
import com.lanritec.belvarex.pub.database.RulesetContext;
import com.lanritec.belvarex.pub.dictionary.ClassInfo;
import com.lanritec.belvarex.pub.dictionary.Dictionary;
import com.lanritec.belvarex.pub.generator.CodeGenerator;
import com.lanritec.belvarex.pub.generator.ExpressionMap;
import com.lanritec.belvarex.pub.generator.FirstUseAssembler;
import com.lanritec.belvarex.pub.generator.FirstUseAssemblerException;
import com.lanritec.belvarex.pub.generator.GenericAssembler;
import com.lanritec.belvarex.pub.generator.IAssemblyStreamSupport;
import com.lanritec.belvarex.pub.generator.ICodeBuffer;
import com.lanritec.belvarex.pub.generator.IControlGenertorUtilities;
import com.lanritec.belvarex.pub.generator.IControlTemplateGenerator;
import com.lanritec.belvarex.pub.generator.IGeneratedMethod;
import com.lanritec.belvarex.pub.generator.IGridTemplateMetaDataGenerator;
import com.lanritec.belvarex.pub.generator.ILayoutGenerator;
import com.lanritec.belvarex.pub.generator.IMethod;
import com.lanritec.belvarex.pub.generator.IRuleAssembly;
import com.lanritec.belvarex.pub.generator.IStaticContentAssembly;
import com.lanritec.belvarex.pub.generator.IUIAssembly;
import com.lanritec.belvarex.pub.generator.JavaGenerator;
import com.lanritec.belvarex.pub.generator.PageDescriptor;
import com.lanritec.belvarex.pub.generator.StringExpression;
import com.lanritec.belvarex.pub.util.StringMap;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Holds little state of its own: the lazily built generators and two JSP flags. Everything else is
 * read from or written to the wrapped assembler, so two supports built over the same assembler see
 * the same definition, pages and code buffer.
 */
public class AssemblyStreamSupport implements IAssemblyStreamSupport{

  
/**
 * The assembler that every delegating method forwards to. It is set once in the constructor and
 * returned as is by getAssembler.
 */
protected final StreamBuilderAssembler mBaseAssembler;
  
  /*BEGIN-NOLOGGING*/
  private static final String VERSION = ModuleVersion.register("$Id: AssemblyStreamSupport.java 203713 2016-07-15 09:32:11Z devuser $");
  private static final LogHelper oLog = new LogHelper(AssemblyStreamSupport.class);
  /*END-NOLOGGING*/
 
  protected final StreamTools mStreamTools;

  //Layout page generator Impl
  private ControlTemplateGeneratorImpl ctrlTmpltGenerator = null;
  /**
   * Each generator field stays null until its getter is first called. The page passed on that
   * first call is the one the cached instance keeps, and pages passed on later calls are ignored.
   */
  private ControlGeneratorUtilitiesImpl ctrlGeneratorUtilites = null;
  private LayoutGeneratorImpl layoutTmpltGenerator = null;
  private IRuleAssembly ruleAssembly = null;   
  protected IUIAssembly uiAssembly = null;   

  /**
   * Set by setUsesJSP and setUsesNoJSP and never cleared in this class; isJSPCompilerNeeded
   * combines the two.
   */
  private boolean mUsesJSPSet = false ;
  private boolean mUsesNoJSPSet = false;

  /**
   * Kind of one dot-separated part, chosen by position and parentheses. A plain last part is
   * oScalar and a plain inner part is oPage. With parentheses, a last part is oValListOrGoup and
   * an inner part is oPageListOrGroup.
   */
  private static enum ParameterNodeType
  {
    oScalar,
    oValListOrGoup,
    oPage,
    oPageListOrGroup,
  }
  
  /**
   * One parsed part of a parameter reference. The subscript is null for plain parts and for every
   * part of a declaration.
   */
  private class ParameterNode
  {
    final ParameterNodeType mType;
    final String mName;
    final String mSubscript;
    ParameterNode( final ParameterNodeType aType, final String aName, final String aSubscript )
    {
      mType = aType;
      mName = aName;
      mSubscript = aSubscript;
    }
  }

  /**
   * Carries a parse error from ParameterReference. checkParamRef turns its message into a rule
   * message instead of letting it propagate.
   */
  private class StreamException extends PRException
  {
    static final long serialVersionUID = 160507011920000L;

    StreamException( final String aMsg, final Throwable aEx )
    {
      // Passes 0 as the code and null as the third argument, so only the message and the cause are
      // kept.
      super( 0, aMsg, null, aEx );
    }
  }

  /**
   * Parses a parameter reference or declaration into a list of nodes, throwing StreamException at
   * the first rule broken. Once built, the object offers a canonical text form, a simple-scalar
   * test and matching of a declaration against a reference.
   */
  protected class ParameterReference
  {
    /**
     * Nodes in the order of the dot-separated parts. A leading empty part adds no node.
     */
    private final List<ParameterNode> mNodes;
    /**
     * Decides how parentheses are read: a declaration allows only empty "()", while a reference
     * needs a valid subscript inside them.
     */
    final boolean mIsDeclaration;
    
    /**
     * With aStartsWithParam the text must begin with "Param." in any case. Without it, the text is
     * parsed as it stands, so "x" is accepted but "a.b" is rejected because a complex reference
     * must start with a dot.
     */
    ParameterReference( String aRef, final boolean aStartsWithParam, final boolean aIsDeclaration ) throws StreamException
    {
      mIsDeclaration = aIsDeclaration;
      // Outer whitespace is dropped before any check, so " Param.x " parses like "Param.x". Inner
      // spaces are rejected later in getNode.
      aRef = aRef.trim();
      // Keeps the trimmed text before the prefix is cut, so the trailing-dot message quotes what
      // the caller wrote.
      final String originalRef = aRef;
      if ( aRef.length() == 0 )
        throw new StreamException( "An empty parameter reference is invalid", null );
      if ( aStartsWithParam )
      {
        // The bare prefix has nothing after it to parse.
        if ( aRef.equalsIgnoreCase( "PARAM." ) )
          throw new StreamException( "The parameter reference \"" + aRef + "\" is invalid", null );
        // The length test rules out anything no longer than the prefix. The region test compares
        // the first six characters ignoring case, so "param.x" passes and "Parm.x" fails.
        if ( aRef.length() <= ("PARAM.").length() || !aRef.regionMatches( true, 0, "PARAM.", 0, ("PARAM.").length() ) )
          throw new StreamException( "The parameter reference \"" + aRef + "\" is invalid as it does not start with \"Param.\"", null );
        // Drops the first five characters and keeps the dot, so the rest parses as a complex
        // reference. "Param.a.b" becomes ".a.b" and "Param.x" becomes ".x".
        aRef = aRef.substring( ("PARAM.").length() - 1 );
      }
      // This test has to come before the split. String.split drops trailing empty strings, so "a."
      // would split to just "a" and slip through.
      if ( aRef.endsWith( "." ) )
        throw new StreamException( "The parameter reference \"" + originalRef + "\" is invalid as it ends with a dot", null );
      // The character class makes the dot literal; a bare "." would be a regex wildcard.
      final String parts[] = aRef.split( "[.]" );
      mNodes = new ArrayList<ParameterNode>( parts.length );
      // Parts are handled in order, and each one's index is passed along because its node type and
      // the leading-dot rule depend on its position.
      for ( int partIdx = 0; partIdx < parts.length; partIdx++ )
        getNode( aRef, parts, partIdx );
    }

    @SuppressWarnings("boxing")
    private void getNode( final String aRef, final String aAllParts[], final int aThisPartIdx ) throws StreamException
    {
      // Compares the length before and after trimming to find spaces next to a dot. In ".a. b" the
      // part " b" shrinks from 2 to 1, so the reference fails.
      String thisPart = aAllParts[aThisPartIdx];
      final int length = thisPart.length();
      thisPart = thisPart.trim();
      if ( thisPart.length() != length )
        throw new StreamException( "The parameter reference \"" + aRef + "\" is invalid as it has embedded spaces around \"" + thisPart + "\"", null );
      // An empty first part is the leading dot of a complex reference and adds no node. An empty
      // later part means two dots in a row.
      if ( thisPart.length() == 0 )
      {
        if ( aThisPartIdx == 0 )
          return;
        if ( aThisPartIdx == aAllParts.length - 1 )
          throw new StreamException( "The parameter reference \"" + aRef + "\" is invalid as it ends with a dot", null );
        throw new StreamException( "The parameter reference \"" + aRef + "\" is invalid as it has two dots in a row", null );
      }
      // A non-empty first part followed by more parts means the text did not start with a dot. For
      // "a.b" the parts are "a" and "b", which is rejected here.
      if ( aThisPartIdx == 0 && aAllParts.length > 1 )
        throw new StreamException( "The parameter reference \"" + aRef + "\" is invalid as it is complex but does not start with a dot", null );
      // Allows at most one '(' and one ')', both or neither, with ')' after '('. "a)(" has '(' at
      // 2 and ')' at 1, so it fails the order test below.
      final int leftIdx = thisPart.indexOf( '(' );
      if ( leftIdx > -1 && thisPart.lastIndexOf( '(' ) != leftIdx )
        throw new StreamException( "The parameter reference \"" + aRef + "\" is invalid as it has more than one left parenthesis", null );
      final int rightIdx = thisPart.indexOf( ')' );
      if ( rightIdx > -1 && thisPart.lastIndexOf( ')' ) != rightIdx )
        throw new StreamException( "The parameter reference \"" + aRef + "\" is invalid as it has more than one right parenthesis", null );
      if ( (leftIdx == -1 && rightIdx > -1) || (leftIdx > -1 && rightIdx == -1) )
        throw new StreamException( "The parameter reference \"" + aRef + "\" is invalid as it does not have balanced parentheses", null );
      if ( leftIdx > -1 && rightIdx < leftIdx )
        throw new StreamException( "The parameter reference \"" + aRef + "\" is invalid as it does not have balanced parentheses", null );
      // Being last decides scalar versus page, and value list versus page list.
      final boolean lastPart = aThisPartIdx == aAllParts.length - 1;
      if ( leftIdx == -1 )
      {
        mNodes.add( new ParameterNode( lastPart ? ParameterNodeType.oScalar : ParameterNodeType.oPage, thisPart, null ) );
        return;
      }
      // Only the text before '(' is checked as a Java identifier; for "a(1)" that is "a".
      final String name = thisPart.substring( 0, leftIdx );
      if ( !PropertyReference.isValidJavaIdentifier( name ) )
        throw new StreamException( "The parameter reference \"" + aRef + "\" is invalid as it contains the illegal name \"" + name + "\"", null );
      // The text between the parentheses; for "a(1)" it is "1".
      String subscript = thisPart.substring( leftIdx + 1, rightIdx );
      // A declaration part may only use empty parentheses, which mark it as a list or group with a
      // null subscript. Any subscript text is an error.
      if ( mIsDeclaration )
      {
        if ( subscript.length() == 0 )
        {
          mNodes.add( new ParameterNode( lastPart ? ParameterNodeType.oValListOrGoup : ParameterNodeType.oPageListOrGroup, name, null ) );
          return;
        }
        throw new StreamException( "The parameter declaration \"" + aRef + "\" is invalid as one of its parts contains a subscript \"" + subscript + "\"", null );
      }
      // A reference needs a subscript, and it must not have spaces around it. "a( 1)" fails
      // because " 1" shrinks when trimmed.
      if ( subscript.length() == 0 )
        throw new StreamException( "The parameter declaration \"" + aRef + "\" is invalid as it has an empty subscript", null );
      final int subscriptLength = subscript.length();
      subscript = subscript.trim();
      if ( subscript.length() != subscriptLength )
        throw new StreamException( "The parameter reference \"" + aRef + "\" is invalid as it contains spaces around subscript \"" + subscript + "\"", null );
      // The subscript must pass PropertyReference's list or group test; either one is enough.
      if ( !PropertyReference.isValidListSubscript( subscript ) && !PropertyReference.isValidGroupSubscript( subscript ) )
        throw new StreamException( "The parameter reference \"" + aRef + "\" is invalid as it contains the illegal subscript \"" + subscript + "\"", null );
      mNodes.add( new ParameterNode( lastPart ? ParameterNodeType.oValListOrGoup : ParameterNodeType.oPageListOrGroup, name, subscript ) );
    }

    /**
     * True only for a single plain last part, as in "Param.x". "Param.x(1)" and "Param.a.b" are
     * not simple.
     */
    boolean isSimple()
    {
      if ( mNodes.size() == 1 )
        return( mNodes.get(0).mType == ParameterNodeType.oScalar );
      return false;
    }
    
    /**
     * Rebuilds the text from the nodes: a leading dot only when there are two or more nodes, dots
     * between names, and parentheses on list or group nodes. For a reference, "Param.a(2).b" gives
     * ".a(2).b" and "Param.x" gives "x". A declaration keeps the parentheses empty, as in
     * ".a().b".
     */
    String getCanonicalForm()
    {
      final StringBuilder rep = StringBuilderFactory.acquire();
      if ( mNodes.size() > 1 )
        rep.append( "." );
      for ( ParameterNode node : mNodes )
      {
        // Uses identity with the first node to leave out the separator before the first name.
        if ( node != mNodes.get( 0 ) )
          rep.append( "." );
        rep.append( node.mName );
        if ( node.mType == ParameterNodeType.oValListOrGoup || node.mType == ParameterNodeType.oPageListOrGroup )
        {
          rep.append( "(" );
          if ( !mIsDeclaration )
            rep.append( node.mSubscript );
          rep.append( ")" );
        }
      }
      // The builder taken from StringBuilderFactory is handed back here in exchange for the
      // finished text.
      return StringBuilderFactory.exchangeForString( rep );
    }
    
    /**
     * Compares a declaration with a reference node by node, by type and case-sensitive name,
     * ignoring subscripts. So ".a().b" matches ".a(3).b" but not ".a.b", because there the first
     * node is oPage, not oPageListOrGroup.
     */
    boolean doesReferenceMatch( final ParameterReference aOther )
    {
      // Only a declaration can be the receiver; calling this on a reference throws.
      if ( !mIsDeclaration )
        throw new IllegalStateException();
      if ( mNodes.size() != aOther.mNodes.size() )
        return false;
      for ( int nodeIdx = 0; nodeIdx < mNodes.size(); nodeIdx++ )
      {
        final ParameterNode declaredNode = mNodes.get( nodeIdx );
        final ParameterNode refNode = aOther.mNodes.get( nodeIdx );
        if ( declaredNode.mType != refNode.mType || !declaredNode.mName.equals( refNode.mName ) )
          return false;
      }
      return true;
    }
    
    /**
     * Tests the first node's name against a fixed reserved prefix, with or without a leading dot.
     */
    boolean isSpecialPega()
    {
      final String firstNodeName = mNodes.get(0).mName;
      return firstNodeName.startsWith( "pega_" ) || firstNodeName.startsWith( ".pega_" );
    }
  }

  
  /**
   * The caller becomes the target of all delegation. Stream tools come from the engine provider
   * once, not on each use.
   */
  public AssemblyStreamSupport( StreamBuilderAssembler aCaller )
  {
    mStreamTools = PREngineProvider.getGen().getStreamTools();
    mBaseAssembler = aCaller;
  }

  /**
   * The methods from here on mostly pass straight through to the wrapped assembler with the same
   * arguments, so their behaviour, exceptions and null handling are the assembler's.
   */
  public boolean isRuntime()
  {
    return mBaseAssembler.isRuntime();
  }

  public boolean isEditing()
  {
    return mBaseAssembler.isEditing();
  }

  public boolean isILEditing()
  {
    return mBaseAssembler.isILEditing();
  }

  public boolean isPrimary()
  {
    return mBaseAssembler.isPrimary();
  }
  
  public boolean isEmbedded()
  {
    return mBaseAssembler.isEmbedded();
  }

  public GenericAssembler getBuilder()
  {
    return mBaseAssembler.getBuilder();
  }

  public JavaGenerator getJavaBuilder()
  {
    return mBaseAssembler.getJavaBuilder();
  }

  public FirstUseAssembler getCaller()
  {
    return mBaseAssembler.getCaller();
  }

  public Database getDatabase()
  {
    return mBaseAssembler.getDatabase();
  }

  public StringMap getKeys()
  {
    return mBaseAssembler.getKeys();
  }

  public String getIdentification()
  {
    return mBaseAssembler.getIdentification();
  }

  public void setOverrideDefinition( ClipboardPage aDef )
  {
    mBaseAssembler.setOverrideDefinition( aDef );
  }

  public void resetDefaultDefinition()
  {
    mBaseAssembler.resetDefaultDefinition();
  }

  public ClipboardPage getDefinition()
  {
    return mBaseAssembler.getDefinition();
  }

  public String getMethodName()
  {
    return mBaseAssembler.getMethodName();
  }

  public String getUniqueID( String aPrefix )
  {
    return mBaseAssembler.getUniqueID( aPrefix );
  }

  public void addImport( String aImport ){
	  mBaseAssembler.addImport(aImport);
  }
  
  public void noteInstanceUsed( StringMap aKeys, PageDescriptor pageDesc ){
	  mBaseAssembler.noteInstanceUsed(aKeys,pageDesc);
  }
  
  /**
   * Same as the two-argument form with no page descriptor.
   */
  public void noteInstanceUsed(StringMap aKeys)
  {
    noteInstanceUsed( aKeys, null );
  }
  
  public void notePropertyUsed( String aClassName, String aPropertyName ){
	  mBaseAssembler.notePropertyUsed(aClassName, aPropertyName);
  }

  public void notePropertyUsed( String aClassName, String aPropertyName, PageDescriptor aPageDesc ){
	  mBaseAssembler.notePropertyUsed(aClassName, aPropertyName,aPageDesc);
  }
  
  /**
   * The String forms return the StringBuffer that the assembler returns. The ExpressionMap forms
   * return nothing and may throw FirstUseAssemblerException.
   */
  public StringBuffer addCode( String aCode ){
	  return mBaseAssembler.addCode(aCode);
  }
  
  public StringBuffer addToSupport( String aCode ) {
    return mBaseAssembler.addToSupport(aCode);
  }
  
  public void addCode( ExpressionMap aKeys ) throws FirstUseAssemblerException {
	  mBaseAssembler.addCode(aKeys);
  }
  
  public void addCode( ExpressionMap aKeys, String aAspect ) throws FirstUseAssemblerException {
	  mBaseAssembler.addCode(aKeys,aAspect);
  }
  
  public void addCode( ExpressionMap aKeys, String aAspect,PageDescriptor aPageDesc )
      throws FirstUseAssemblerException {
	  mBaseAssembler.addCode(aKeys,aAspect,aPageDesc);
  }
  
  public void addToSupport( ExpressionMap aKeys ) throws FirstUseAssemblerException {
	  mBaseAssembler.addToSupport(aKeys);
  }
  
  public void addToSupport( ExpressionMap aKeys, String aAspect )
      throws FirstUseAssemblerException {
	  mBaseAssembler.addToSupport(aKeys,aAspect);
  }
  
  public PageDescriptor getStepPage()
  {
    return mBaseAssembler.getStepPage();
  }

  public PageDescriptor getPageDescriptor(String aPageName, boolean aFlagMissing){
    return mBaseAssembler.getPageDescriptor(aPageName, aFlagMissing);
  }

  /**
   * Stores a page descriptor for the given page name and class name.
   * @param aPageName
   * @param aClassName
   */
  public void addKnownPageDescriptor(String aPageName, String aClassName) {
    mBaseAssembler.addKnownPageDescriptor(aPageName, aClassName);
  }
  
  public PageDescriptor getPrimaryDescriptor()
  {
	  return mBaseAssembler.getPrimaryDescriptor();
  }
  
  public void pushStepPage(String aPageName, boolean aNewPrimary)
  {
	  mBaseAssembler.pushStepPage(aPageName, aNewPrimary);
  }
  
  public void pushStepPage(String aPageName, String aClassName, boolean aIsExact, boolean aNewPrimary){
	  mBaseAssembler.pushStepPage(aPageName, aClassName, aIsExact, aNewPrimary);
  }
  
  public String getClassForPage(String aPage, boolean aIsPrimaryReference)
  {
    return mBaseAssembler.getClassForPage( aPage, aIsPrimaryReference );
  }

  public void popStepPage()
  {
    mBaseAssembler.popStepPage();
  }

  public ClipboardPage getRuleBasis()
  {
    return mBaseAssembler.getRuleBasis();
  }
  
  public boolean haveRuleBasis()
  {
    return mBaseAssembler.haveRuleBasis();
  }
  
  public StringExpression newStringExpression()
  {
    return mBaseAssembler.newStringExpression();
  }
  
  public StringExpression newStringExpression( StringExpression aOriginal )
  {
    return mBaseAssembler.newStringExpression( aOriginal );
  }
  
  public StringExpression newStringExpression( String aInitial, boolean aIsLiteral )
  {
    return mBaseAssembler.newStringExpression( aInitial, aIsLiteral );
  }
  
  public Dictionary getDictionary()
  {
    return mBaseAssembler.getDictionary();
  }
  
  public RulesetContext getEditContext()
  {
    return mBaseAssembler.getEditContext();
  }

  public String getJavaName()
  {
    return mBaseAssembler.getJavaName();
  }

  public ClipboardProperty getLocalParameters(){
	  return mBaseAssembler.getLocalParameters();
  }
  
  public ClipboardProperty getParameters(){
	  return mBaseAssembler.getParameters();
  }
  
  public PRThread getThread(){
	  return mBaseAssembler.getThread();
  }
  
  public void noteClassDependence(String aClassName) {
    mBaseAssembler.noteClassDependence(aClassName);
  }

  public CodeGenerator getCodeGenerator() {
    return mBaseAssembler.getCodeGenerator();
  }
  
  public CodeGenerator getStringCodeGenerator() {
    return mBaseAssembler.getStringCodeGenerator();
  }
  
  public CodeGenerator getStringWithVariableCodeGenerator() {
    return  mBaseAssembler.getStringWithVariableCodeGenerator();
  }
  
  public CodeGenerator getBooleanCodeGenerator() {
	  return mBaseAssembler.getBooleanCodeGenerator();
  }
  
  public CodeGenerator getBooleanWithVariableCodeGenerator() {
    return mBaseAssembler.getBooleanWithVariableCodeGenerator();
  }
  
  public String getJavaTypeForPegaType(char aPegaType) {
    return mBaseAssembler.getJavaTypeForPegaType(aPegaType);
  }
  
  public CodeGenerator getJavaForExpression(final String aExpression, final ClipboardProperty aProp,final CodeGenerator aExpectedType,final boolean aProcessBlank) {
    return mBaseAssembler.getJavaForExpression(aExpression, aProp,aExpectedType,aProcessBlank);
  }
  
  public  CodeGenerator getJavaForExpression(final String aExpression, final ClipboardProperty aProp,final CodeGenerator aExpectedType,final boolean aProcessBlank, final boolean aSupportLinkedReference) {
    return mBaseAssembler.getJavaForExpression(aExpression, aProp,aExpectedType,aProcessBlank, aSupportLinkedReference);
  }

  public CodeGenerator translateExpression(final String aExpression, final ClipboardProperty aProp,
      final CodeGenerator aExpectedType, final boolean aProcessBlank) {
    return mBaseAssembler.translateExpression(aExpression, aProp, aExpectedType, aProcessBlank);
  }

  public CodeGenerator translateExpression(String strExpr, ClipboardProperty ctxtProp,
      CodeGenerator javaExpTypInfo, boolean isBlankExpresion, boolean shouldTreatLinkedPropAsPageRef) {
    return mBaseAssembler.translateExpression(strExpr, ctxtProp, javaExpTypInfo, isBlankExpresion,
        shouldTreatLinkedPropAsPageRef);
  }
  
  public String translateCodeBlock(String aCode, Map<String, ClipboardPage> actionPagesForErrorMessages,boolean aSupportLinkedReference, List<String> aErrorList) {
    return mBaseAssembler.translateCodeBlock(aCode, actionPagesForErrorMessages, aSupportLinkedReference, aErrorList);
  }

  public String preprocessExpression(String aExpression) {
    return mBaseAssembler.preprocessExpression(aExpression);
  }

  public String preprocessExpression(String expression, CodeGenerator aExpectedTypeInfo, List aErrorList) {
    return mBaseAssembler.preprocessExpression(expression, aExpectedTypeInfo, aErrorList);
  }
  
  public boolean addErrorMessages(final ClipboardProperty aProp, final CodeGenerator aGenCode) {
    return mBaseAssembler.addErrorMessages(aProp, aGenCode);
  }
  
  /**
   * Declares the assembler's database exceptions, so callers such as canInlineIfExtensionRule must
   * catch them.
   */
  public ClipboardPage openRule(StringMap aKeyPage, boolean aForceDBOpen) throws BadClassDefinitionException,
      ConfigurationException, MultipleCircumstancePropertiesException, MultipleRuleVersionException,
      BadInputException, BadInstanceDataException, DatabaseException {
    return mBaseAssembler.openRule(aKeyPage, aForceDBOpen);
  }
  
  public boolean isDeclarativeRule(){
	  return mBaseAssembler.isDeclarativeRule();
  }

  public void setDeclarativeInvoked(boolean aIsDeclarativeInvoked){
	  mBaseAssembler.setDeclarativeInvoked(aIsDeclarativeInvoked);
  }
  
  public boolean isDeclarativeInvoked(){
	  return mBaseAssembler.isDeclarativeInvoked();
  }

  public void setDeclarativeRule(boolean aIsDeclarativeRule){
	  mBaseAssembler.setDeclarativeRule(aIsDeclarativeRule);
  }

  public boolean isMyStepPageChecked(){
	  return mBaseAssembler.isMyStepPageChecked();
  }

  public void setMyStepPageChecked(boolean aMyStepPageChecked){
	  mBaseAssembler.setMyStepPageChecked(aMyStepPageChecked);
  }
  
  public String generateJavaForPropertySet(final ClipboardProperty aLHS, final ClipboardProperty aRHS){
    return mBaseAssembler.generateJavaForPropertySet(aLHS, aRHS);
  }
  
  /**
   * Goes through the engine's assembler helper rather than the wrapped assembler. The builder is
   * cast to Assembler, and the helper always gets false and null for its third and fourth
   * arguments.
   */
  public String[] generateStepPageReference(final ClipboardProperty theProp, final String aVarName, final boolean aIfPresent)
  {
    return PREngineProvider.getExec().getAssemblerHelper().generateStepPageReference( (Assembler)( mBaseAssembler.getBuilder() ), theProp, false, null, aVarName, aIfPresent);
  }

  public List getWhenChangeDeclarativeReferences() {
    return mBaseAssembler.getWhenChangeDeclarativeReferences();
  }

  public List getWillChangeDeclarativeReferences() {
    return mBaseAssembler.getWillChangeDeclarativeReferences();
  }

  public void setWhenChangeDeclarativeReferences(List aWhenChangeRefs) {
    mBaseAssembler.setWhenChangeDeclarativeReferences(aWhenChangeRefs);
  }

  public void setWillChangeDeclarativeReferences(List aWillChangeRefs) {
    mBaseAssembler.setWillChangeDeclarativeReferences(aWillChangeRefs);
    
  }

  public void focusOnSupport() {
    mBaseAssembler.focusOnSupport();
    
  }

  public void restoreFocus() {
    mBaseAssembler.restoreFocus();
    
  }
  
  public boolean checkWhenInstance( String aStepPPageClass, String aPageClass, String aWhenName, ClipboardProperty aWhenRef ) {
    return mBaseAssembler.checkWhenInstance(aStepPPageClass, aPageClass, aWhenName, aWhenRef);
  }

  public boolean checkModelInstance( String aStepPPageClass, String aPageClass, String aModelName, ClipboardProperty aModelRef ) {
    return mBaseAssembler.checkModelInstance(aStepPPageClass, aPageClass, aModelName, aModelRef);
  }

  /**
   * Parses the text as a reference that must start with "Param.". A failure posts the parse
   * message through addMessage and returns false. The parsed object is only used to validate and
   * is then discarded.
   */
  public boolean checkParamRef(final String aParamRef)
  {
    try
    {
      new ParameterReference( aParamRef, true, false );
    }
    catch ( StreamException ex )
    {
      addMessage( ex.getMessage() );
      return false;
    }
    return true;
  }

  public CodeGenerator getCodeGeneratorInstance() {
    return mBaseAssembler.getCodeGeneratorInstance();
  }

  public void setCurrentRepeatType(String currentRepeatType) {
    mBaseAssembler.setCurrentRepeatType(currentRepeatType);
  }

  public IMethod addMethod(String aProposedName) {
    return mBaseAssembler.addMethod(aProposedName);
  }

  public IGeneratedMethod createMethod(String aProposedName, boolean aCaptureAddCode) {
    return mBaseAssembler.createMethod(aProposedName, aCaptureAddCode);
  }
  
  public IGeneratedMethod createMethod(String aProposedName, boolean aCaptureAddCode, String aInsKey) {
    return mBaseAssembler.createMethod(aProposedName, aCaptureAddCode, aInsKey);
  }

  public String getMethodNameForKey( String aInsKey )
  {
	  return mBaseAssembler.getMethodNameForKey(aInsKey);
  }
  
  public void summarizeGeneratedMethods( String aIdentifier )
  {
	  mBaseAssembler.summarizeGeneratedMethods(aIdentifier);
  }
  

  /**
   * Joins the parts with tabs, so ("a","b") becomes "a\tb", and attaches the result to the
   * pySourceStream property of the current definition. With no parts, an empty message is
   * attached.
   */
  public void addMessage( String ... aMessage )
  {
    final StringBuilder msg = StringBuilderFactory.acquire();
    for ( String msgPart : aMessage )
    {
      if ( msg.length() > 0 )
        msg.append( "\t" );
      msg.append( msgPart );
    }
    mBaseAssembler.getDefinition().getProperty( "pySourceStream" ).addMessage( StringBuilderFactory.exchangeForString( msg ) );
  }
  
  /**
   * Returns null when nothing blocks inlining, otherwise the reason text. The check runs only when
   * keys are given and the assembly cache reports that inlining of extension rules is disabled.
   * With doDbOpen the rule is opened from the keys, and a database failure becomes the returned
   * reason. Without it the keys object must itself be the rule page. A rule whose pyMethodStatus
   * equals "Extension" in any case blocks inlining.
   */
  public String canInlineIfExtensionRule(StringMap akeys, boolean doDbOpen)
  {
    if ( akeys != null && PREngineProvider.getGen().getAssemblyCache().isInlineExtensionRulesDisabled()) {
      ClipboardPage instance = null;
      if (doDbOpen ) {
        try {
          instance = getAssembler().openRule(akeys, false);
        }
        catch ( DatabaseException dbEx ) {
          return "Database Error while performing JSP inlining" +  dbEx.getMessage();
        }
      }
      else {
        instance = (ClipboardPage) akeys;
      }
      if (instance != null && instance.getString("pyMethodStatus").equalsIgnoreCase("Extension") ) {
        if(FUAInstance.oLogExtensionPointInlining.isInfoEnabled()){
          
          String key;
          // For logging, a page gives its pzInsKey; other key maps fall back to toString.
          if(akeys instanceof ClipboardPage){
            key = akeys.getString("pzInsKey");
          }else{
            key = akeys.toString();
          }
          FUAInstance.oLogExtensionPointInlining.info("skipping inlining for extension rule " + key + " while assembling " + getAssembler().getDefinition().getString("pzInsKey"));
        }
        return "Could not inline \"" + akeys + "\" because it is defined as an extension rule.";
      }
    }
    return null;
  }
  
  
  public StreamTools getStreamTools()
  {
    return mStreamTools;
  }
  
  /**
   * Null-safe. "<%=x%>" is true; text missing either delimiter, or with a delimiter only inside,
   * is false.
   */
  public static boolean isJSPExpression( String aVal )
  {
    return (aVal != null) && (aVal.startsWith( "<%=" ) && aVal.endsWith( "%>" ));
  }
  
  public StreamBuilderAssembler getAssembler()
  {
    return mBaseAssembler;
  }
  
  /**
   * Looks the page up without flagging it as missing and returns null when it is unknown.
   */
  public String getClassForPageName( final String aPageName )
  {
    PageDescriptor page = mBaseAssembler.getPageDescriptor( aPageName, false );
    if ( page == null )
      return null;
    return page.getClassName();
  }

  /**
   * Null when there is no step page; otherwise the dictionary's class info for the step page's
   * class name.
   */
  public ClassInfo getCurrentStepPageClass()
  {
    PageDescriptor stepPage = mBaseAssembler.getStepPage();
    if ( stepPage == null )
      return null;
    return mBaseAssembler.getDictionary().getClassInfo( stepPage.getClassName() );
  }

  /**
   * Returns false for text that starts with "$" other than "$THIS" or "$THIS." (in any case), and
   * for text starting with "Param." in any case. So "$abc" and "param.y" are false, while
   * "$this.x" and "foo" are true. The value must not be null.
   */
  public boolean isProperty( final String aValue )
  {
    if ( (aValue.startsWith( "$" ) && !aValue.regionMatches( true, 0, "$THIS.", 0, ("$THIS.").length() ) && !aValue.equalsIgnoreCase( "$THIS" ))
        || aValue.regionMatches( true, 0, "PARAM.", 0, ("PARAM.").length() ) )
      return false;
    return true;
  }

  /**
   * The stream tools report -1 for a string that is not reserved, and anything else counts as
   * reserved.
   */
  public boolean isReserved( final String aValue )
  {
    return getStreamTools().isReservedStringRef( aValue ) != -1;
  }
  
  /**
   * Each emit or indent call fetches the assembler's current code buffer anew and returns what
   * that buffer call returns. The support never holds a buffer of its own.
   */
  public ICodeBuffer setIndentLevel( final int aLevel )
  {
    return mBaseAssembler.getCodeBuffer().setIndentLevel( aLevel );
  }

  public ICodeBuffer setIndentContent( final String aIndentContent )
  {
    return mBaseAssembler.getCodeBuffer().setIndentContent( aIndentContent );
  }

  public ICodeBuffer increaseIndent()
  {
    return mBaseAssembler.getCodeBuffer().increaseIndent();
  }
  
  public ICodeBuffer increaseIndent( final int aLevels )
  {
    return mBaseAssembler.getCodeBuffer().increaseIndent( aLevels );
  }
  
  public ICodeBuffer decreaseIndent()
  {
    return mBaseAssembler.getCodeBuffer().decreaseIndent();
  }
  
  public ICodeBuffer decreaseIndent( final int aLevels )
  {
    return mBaseAssembler.getCodeBuffer().decreaseIndent( aLevels );
  }
  
  public ICodeBuffer emit( final String aContent )
  {
    return mBaseAssembler.getCodeBuffer().emit( aContent );
  }

  public ICodeBuffer emitln( final String aContent )
  {
    return mBaseAssembler.getCodeBuffer().emitln( aContent );
  }

  public ICodeBuffer emitEscaped( final String aContent )
  {
    return mBaseAssembler.getCodeBuffer().emitEscaped( aContent );
  }

  public ICodeBuffer emitEscapedln( final String aContent )
  {
    return mBaseAssembler.getCodeBuffer().emitEscapedln( aContent );
  }

  public ICodeBuffer emitCSF( final String aContent )
  {
    return mBaseAssembler.getCodeBuffer().emitCSF( aContent );
  }

  public ICodeBuffer emitCSFln( final String aContent )
  {
    return mBaseAssembler.getCodeBuffer().emitCSFln( aContent );
  }

  /**
   * The AS-suffixed calls form a second, parallel set of indent and emit operations on the same
   * buffer.
   */
  public ICodeBuffer setIndentLevelAS( final int aLevel )
  {
    return mBaseAssembler.getCodeBuffer().setIndentLevelAS( aLevel );
  }

  public ICodeBuffer setIndentContentAS( final String aIndentContent )
  {
    return mBaseAssembler.getCodeBuffer().setIndentContentAS( aIndentContent );
  }

  public ICodeBuffer increaseIndentAS()
  {
    return mBaseAssembler.getCodeBuffer().increaseIndentAS();
  }
  
  public ICodeBuffer increaseIndentAS( final int aLevels )
  {
    return mBaseAssembler.getCodeBuffer().increaseIndentAS( aLevels );
  }
  
  public ICodeBuffer decreaseIndentAS()
  {
    return mBaseAssembler.getCodeBuffer().decreaseIndentAS();
  }
  
  public ICodeBuffer decreaseIndentAS( final int aLevels )
  {
    return mBaseAssembler.getCodeBuffer().decreaseIndentAS( aLevels );
  }
  
  public ICodeBuffer emitAS( final String aContent )
  {
    return mBaseAssembler.getCodeBuffer().emitAS( aContent );
  }

  public ICodeBuffer emitASln( final String aContent )
  {
    return mBaseAssembler.getCodeBuffer().emitASln( aContent );
  }

  public ICodeBuffer emitASconst( final String aContent )
  {
    return mBaseAssembler.getCodeBuffer().emitASconst( aContent );
  }

  public ICodeBuffer emitASconstln( final String aContent )
  {
    return mBaseAssembler.getCodeBuffer().emitASconstln( aContent );
  }

  public ICodeBuffer emitASraw( final String aContent )
  {
    return mBaseAssembler.getCodeBuffer().emitASraw( aContent );
  }

  public ICodeBuffer emitAScsf( final String aContent )
  {
    return mBaseAssembler.getCodeBuffer().emitAScsf( aContent );
  }

  public void setUsesJSP()
  {
    mUsesJSPSet =true;
  }

  public void setUsesNoJSP()
  {
    mUsesNoJSPSet =true;
  }

  /**
   * True when JSP use was noted, or when no-JSP was never noted. Calling only setUsesNoJSP makes
   * it false, and a later setUsesJSP makes it true again.
   */
  public boolean isJSPCompilerNeeded()
  {
    return mUsesJSPSet || (mUsesNoJSPSet == false);
  }

  /**
   * The two-name overload hands both file names to the assembly. The others pass one name, with
   * bKeepCase defaulting to false.
   */
  public void getBinaryFileRef( final StringBuffer aOutput, final String aApp, final String aFileName )
  {
    BinaryFileRefAssembly.assembleAndValidate( this, aOutput, aApp, aFileName, false );
  }

  public void getBinaryFileRef( final StringBuffer aOutput, final String aApp, final String aFileName, boolean bKeepCase )
  {
    BinaryFileRefAssembly.assembleAndValidate( this, aOutput, aApp, aFileName, bKeepCase );
  }

  public void getBinaryFileRef(final StringBuffer aOutput, final String aApp, final String aPrimaryFileName, final String aAlternateFileName)
  {
    BinaryFileRefAssembly.assembleAndValidate( this, aOutput, aApp, aPrimaryFileName, aAlternateFileName );
  }

  /**
   * Validation may write the name into aOutput or leave a reason in the local buffer. When a
   * reason is left, a pzAuto.getBinaryFileRefName(...) call with the quoted app and file name is
   * appended, so the name is resolved when the stream runs.
   */
  public void getBinaryFileRefName( final StringBuffer aOutput, final String aApp, final String aFileName )
  {
    StringBuffer noInlineReason = new StringBuffer("");
    BinaryFileRefAssembly.validateAndGetName( this, aOutput, noInlineReason, aApp, aFileName );

    if(noInlineReason.length()>0){
      aOutput.append("pzAuto.getBinaryFileRefName(\"").append(aApp).append("\", \"").append(aFileName).append("\")");
    }
  }

  /**
   * Same fallback as the two-name version, with the alternate path added as a third quoted
   * argument.
   */
  public void getBinaryFileRefName(final StringBuffer aOutput, final String aApp, final String aPrimaryFileName, final String alternatePath)
  {
    StringBuffer noInlineReason = new StringBuffer("");
    BinaryFileRefAssembly.validateAndGetName( this, aOutput, noInlineReason, aApp, aPrimaryFileName, alternatePath );
    if(noInlineReason.length()>0){
      aOutput.append("pzAuto.getBinaryFileRefName(\"").append(aApp).append("\", \"").append(aPrimaryFileName).append("\", \"").append(alternatePath).append("\")");
    }
  }

  /**
   * Names the stream directly with no reference, and passes the caller's inline flag through.
   */
  public void includeStream( String aName, String aInputMode, String aType, boolean aInline, String aOnlyOnceName )
  {
    IncludeStreamAssembly.assembleAndValidate( this, aName, null, aInputMode, aType, aInline, aOnlyOnceName );
  }
  
  /**
   * Names the stream through a reference instead of a name, and always passes false for inlining.
   */
  public void includeStreamRef( String aNameRef, String aInputMode, String aType, String aOnlyOnceName )
  {
    IncludeStreamAssembly.assembleAndValidate( this, null, aNameRef, aInputMode, aType, false, aOnlyOnceName );
  }

  /**
   * The overloads differ only in whether an id and the sysgen flag are supplied; sysgen defaults
   * to false, and the fourth constructor argument is always false.
   */
  public IStaticContentAssembly getStaticAssemblyBlock(String aType, StringBuffer aOutput)
  {
    return new StaticContentAssembly(this, aType, aOutput,false, false);
  }

  public IStaticContentAssembly getStaticAssemblyBlock(String aType, StringBuffer aOutput,String aId){
      return new StaticContentAssembly(this, aType, aOutput, false, aId, false);
  }
    
  public IStaticContentAssembly getStaticAssemblyBlock(final String aType, final StringBuffer aOutput, final boolean aIsSysgen){
    return new StaticContentAssembly(this, aType, aOutput, false, aIsSysgen);
  }

public IStaticContentAssembly getStaticAssemblyBlock(final String aType, final StringBuffer aOutput, final String aId, final boolean aIsSysgen){
  return new StaticContentAssembly(this, aType, aOutput, false, aId, aIsSysgen);
}

public PageDescriptor createPageDescriptor(String aPageName, String aClassName, boolean aIsExact, boolean aIsParameter){
  return mBaseAssembler.createPageDescriptor(aPageName, aClassName, aIsExact, aIsParameter);
}

public PageDescriptor createPageDescriptor(String aPageName, String aClassName, boolean aIsExact, boolean aIsParameter, boolean aIsPrimaryPageForAssembly){
  return mBaseAssembler.createPageDescriptor(aPageName, aClassName, aIsExact, aIsParameter, aIsPrimaryPageForAssembly);
}


public boolean getInThunkGeneration(){
  return mBaseAssembler.getInThunkGeneration();
}

  /**
   * Passes a null errors buffer.
   */
  public void generateJSPFragment(String aSource){
    generateJSPFragment(aSource,null);
  }
  
  public void generateJSPFragment(String aSource, StringBuffer aErrors){
    mBaseAssembler.generateJSPFragment(aSource, aErrors);
  }
  public boolean noInlining() {
    
    return mBaseAssembler.noInlining();
  }
  
  /**
   * When-expression checks and code come from ProcessWhenExpression, with this support passed as
   * the context.
   */
  public boolean validateWhen( ClipboardProperty aPropForMessages, String aExpression ) {
    
    return ProcessWhenExpression.validateWhen(this, aPropForMessages, aExpression);
  }
  
  public boolean validateWhen( ClipboardProperty aPropForMessages, String aExpression, String aUseClassName ) {
    
    return ProcessWhenExpression.validateWhen(this, aPropForMessages, aExpression, aUseClassName);
  }
  
  public String getStreamWhenExpressionCode( ClipboardProperty aPropForMessages, String aExpression ) {
    
    return ProcessWhenExpression.getStreamWhenExpressionCode(this, aPropForMessages, aExpression);
  }

	/**
	 * The first caller's page is used to build the generator; later calls return the same instance
	 * whatever page they pass.
	 */
	public ILayoutGenerator getLayoutGenerator(ClipboardPage aPyGenJava) {
		if (layoutTmpltGenerator == null) {
			layoutTmpltGenerator = new LayoutGeneratorImpl(this, aPyGenJava);
		}
		return layoutTmpltGenerator;
	}

	public IControlTemplateGenerator getControlTemplateGenerator(ClipboardPage aPyGenJava) {
		if (ctrlTmpltGenerator == null) {
			ctrlTmpltGenerator = new ControlTemplateGeneratorImpl(this, aPyGenJava);
		}
		return ctrlTmpltGenerator;
	}
	
	 public IControlGenertorUtilities getControlGenertorUtilities(ClipboardPage aPyGenJava) {
			if (ctrlGeneratorUtilites == null) {
				ctrlGeneratorUtilites = new ControlGeneratorUtilitiesImpl(this, aPyGenJava);
			}
			return ctrlGeneratorUtilites;
		}
	/**
	 * The UI element argument is ignored, so every element shares the single cached control
	 * template generator.
	 */
	@Override
	public IControlTemplateGenerator getControlTemplateGenerator(ClipboardPage aPyGenJava, String aUiElement) {
		return getControlTemplateGenerator(aPyGenJava);
	}

	/**
	 * Not cached here; every call goes to AbstractTableAssembly's factory with this support and
	 * both pages.
	 */
	public IGridTemplateMetaDataGenerator getGridTemplateMetaDataGenerator(
			ClipboardPage aPyGenJava, ClipboardPage sectionDesignPage) {
		return (AbstractTableAssembly.getTemplateGridAssembly(this, aPyGenJava, sectionDesignPage));
	}

	/**
	 * Built once with this support and reused on later calls.
	 */
	@Override
	public IUIAssembly getUIAssembly() {
		if(uiAssembly == null)
			uiAssembly = new UIAssembly(this);
		return uiAssembly;
	}

	/**
	 * This three-argument form always throws UnsupportedOperationException.
	 */
	public Object translateExpression(String aExpression,
			ClipboardProperty aProp, CodeGenerator aExpectedType)
			throws Exception {
		throw new UnsupportedOperationException("Unsupported operation - translate expression");
	}

	/**
	 * Built once with this support and reused on later calls, like the UI assembly.
	 */
	@Override
	public IRuleAssembly getRuleAssembly() {
		if (ruleAssembly == null) {
			ruleAssembly = new RuleAssembly(this);
		}
		return ruleAssembly;
	}

}
