/*
 * Turns the mapping tree of a parse-XML rule, read from the rule's clipboard definition, into Java
 * source handed to an Assembler: static XmlIndexCollection fields filled through XmlIndex.Builder
 * calls, plus static maps for type and element substitution. performAssembly drives the work: it
 * builds a tree of PageNode contexts from the dictionary, creates the helper, calls initialize,
 * runs process over the rule's tree nodes, then calls appendSubstitutions and emits each page
 * component. process walks the rule tree recursively, keeping the current XML node path on
 * nodeContexts and the current page context on pageContexts. It fills pageInfoMap with one
 * ComplexNode per page context, each holding one Node per mapped property, and emit then walks the
 * PageNode tree and looks each context up in that map. An unsupported setting, a failed dictionary
 * lookup or a thrown error sets 'assemblyFailed' to 'true' in the result map.
 */
package com.lanritec.belvarex.integration.engine.internal.mapping.xml;

import com.lanritec.belvarex.generation.external.assembly.Assembler;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.dictionary.ImmutablePropertyInfo;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

public class ParseXmlObjectAssemblyHelper{
  
	  private static final String VERSION = ModuleVersion.register("$Id: ParseXmlObjectAssemblyHelper.java 187243 2016-04-13 08:53:26Z jdoe $");

	  protected static final LogHelper oLog = new LogHelper( ParseXmlObjectAssemblyHelper.class );
	  /**
	   * Node path segments are joined by this separator. The Java literal holds two backslash
	   * characters, so a path written inside a quoted string of the generated source reads as one
	   * backslash there. A node key is name{namespace}, built from the two braces below; parent
	   * Order{urn:a} and child Item{urn:a} give Order{urn:a}\\Item{urn:a}.
	   */
	  private static final String DELIMITER = "\\\\";   
	  private static final String DELIMITER2 = "{";   
	  private static final String DELIMITER2_END = "}";   
	  /**
	   * These are static, so every instance shares them. The rule constructor sets them from
	   * pyRuleName and they only feed debug messages. They keep their last values when a rule name
	   * does not split into exactly two parts.
	   */
	  private static String parseRuleName = "";
	  private static String parseRuleURI = "pyDefault";  
	   // node is represented as nodename + delimiter2 + nodenamespace + delimiter2_end
	    //from UI top to bottom in Parse rule tree,each node traversed is pushed into Stack and popped 
	    // from stack if branch is being traversed back to reach to some known node 
	    private Stack<String> nodeContexts=null; 
	 
	    // map which will contain key as parameter name
	    //value as node path the parameter is mapped from.
	    private HashMap<String, String> paramInfoMap=new HashMap<String, String>();

	    // a simple collection to store all the properties and init pages
	    // configured in rule to avoid overwriting in case duplicate property is configured across multiple nodes  
	    private Set<String> configuredProperties=null;
	    
	    /**
	     * The top of this stack is the context that relative page and value properties in process
	     * resolve against. initialize pushes the root context, and process pushes and pops one
	     * entry around each node that maps a page property.
	     */
	    private Stack<String> pageContexts=null;
	    private Stack<String> repeatElementContext=null;
	    // element subsititution node
	    private String elementSubstitutionNode=null;
	    // comma separated list of substitutable nodes
	    private String substitutable=null;
	    // a map used to check node(page,repeting,type sub,element substitution info)
	    private HashMap<String,ComplexNode> pageInfoMap=null;
	    // flag if dictionary look up fails return to 7.0 model
	    private boolean isDictionaryLookUpFailed=false;
	    // a set of elements to be substituted
	    private Set<String> elementSubstitutableSet=null;
	    
	    // strores node and their element substitutable types/classes
	    private HashMap<String,String> elementSubMap=new HashMap<String,String>();
	    // strores node and their type substitutable types/classes
	    private HashMap<String,String> typeSubMap=new HashMap<String,String>();
	    // store all the node paths for which element substitutions are configured
	    private HashMap<String, String> nodePathsForelementSubMap=new HashMap<String, String>();
	    // store all the node paths for which node list element substitutions are configured
	    private HashMap<String, String> nodeListElementSubs=new HashMap<String, String>();
	    // store all the node paths for which node list type substitutions are configured
	    private HashMap<String, String> nodeListTypeSubs= new HashMap<String, String>();
	    // store all the node paths for which type substitutions are configured
	    private HashMap<String, String> nodePathsForTypeSubMap=new HashMap<String, String>();
	    
	    /**
	     * Supplies the rule definition, the property dictionary and unique ids, and receives every
	     * block of generated code.
	     */
	    private Assembler assembler=null;
	    
	    /**
	     * Context trees keyed by page name. The empty key holds the tree rooted at '.', and each
	     * pyPagesAndClasses entry gets its own tree under its page name. process picks a tree from
	     * the first segment of a named page context, and performAssembly emits one index
	     * collection per entry.
	     */
	    HashMap<String,PageComponent> pageComponents=null;
	    
	    /**
	     * During emit, the top holds the page context path of the page node being emitted. It is
	     * built the same way as the pageInfoMap keys, so emit can find each node's ComplexNode.
	     */
	    private Stack<String> contextPathStack=null; 
	    
	    private static boolean isApplyConfiguredWithSamePageContext=false;  
	    
	    /**
	     * Prefix passed to assembler.getUniqueID to name generated fields and methods.
	     */
	    private static final String REFERENCE_PREFIX  = "index"; 
	     // map between named page and their reference index
	    private HashMap<String,String> namedPageIndexMap=new HashMap<String, String>();
	    // list of nodes configured literal
	    private HashSet<String> literalXMLSet=new HashSet<String>();
	    // any type
	    private HashSet<String> anyTypeSet=new HashSet<String>();
	    
	    /**
	     * These accessors return the live fields, which performAssembly puts into its result map.
	     */
	    public HashSet<String> getAnyTypeSet() {
			return anyTypeSet;
		}
		public void setAnyTypeSet(HashSet<String> anyTypeSet) {
			this.anyTypeSet = anyTypeSet;
		}
	    public HashSet<String> getLiteralXMLSet() {
			return literalXMLSet;
		}
		public HashMap<String, String> getNamedPageIndexMap() {
			return namedPageIndexMap;
		}
	
	    /**
	     * Only performAssembly's temporary instance is built this way. It leaves every collection
	     * null and only carries the dictionary failure flag out of constructContextTree.
	     */
	    private ParseXmlObjectAssemblyHelper()  {}   
	    
	   // constructor
	    
	    private ParseXmlObjectAssemblyHelper(Assembler assembler,PageNode root, HashMap<String,PageNode> nodeMap) {
	    	// pyRuleName is split on single spaces. Only an exactly two-part name updates the
	    	// static values used in log messages, with the first part as URI and the second as
	    	// name.
	    	String[] rule = assembler.getDefinition().getString("pyRuleName").split(" ");
	    	if(rule.length==2){
	    	parseRuleName = rule[1];
	    	parseRuleURI = rule[0] ;
	    	}
	    	configuredProperties=new HashSet<String>();
	    	nodeContexts=new Stack<String>();
	    	contextPathStack=new Stack<String>();
	    	pageInfoMap=new HashMap<String,ComplexNode>();
	    	pageContexts=new Stack<String>();
	    	repeatElementContext=new Stack<String>();
	    	this.assembler=assembler; 
	    	pageComponents=new HashMap<String, PageComponent>();
	    	// The main tree goes under the empty key only when its root is the '.' page.
	    	// performAssembly passes a named page root instead when the rule's root page property
	    	// does not start with a dot.
	    	if(root.context!=null&&root.context.equals(".")){
	    	 pageComponents.put("", new PageComponent(root,nodeMap));
	    	}
	    	// Each pyPagesAndClasses row with a non-blank page name and class becomes its own
	    	// component. Clipboard lists are 1-based, hence i+1.
	    	ClipboardProperty pagesAndClasses = assembler.getDefinition().getProperty("pyPagesAndClasses");
	        if(pagesAndClasses!=null){
	        	 int size = pagesAndClasses.size();
	             for(int i=0;i<size;i++){
	           	   ClipboardPage page = pagesAndClasses.getPageValue(i+1);
	           	   if(page!=null){
	                  String pageName = page.getStringIfPresent("pyPagesAndClassesPage");
	                  String pageClass = page.getStringIfPresent("pyPagesAndClassesClass");
	                  if(pageName!=null){
	             	     if(pageClass!=null){
	             	          if(pageName.trim().length()>0&&pageClass.trim().length()>0){
	             	        	  // A node already in the main tree under this page name is
	             	        	  // reused, and its class and mode are overwritten in place, so
	             	        	  // the main tree sees the same values. Mode 'S' is also what
	             	        	  // performAssembly gives the main root.
	             	        	  PageNode rootNode=nodeMap.get(pageName);
	                         	   if(rootNode==null)
	                         	    rootNode=new PageNode(pageName);
	                         	   rootNode.contextClass=pageClass;
	                         	    rootNode.mode='S';
	                         	    HashMap<String,PageNode> nodeMapForNamedPage=new HashMap<String,PageNode>();
	                         	    nodeMapForNamedPage.put(pageName, rootNode);
	                         	    pageComponents.put(pageName,new PageComponent(rootNode,nodeMapForNamedPage));
	                         	    constructContextTree(assembler, pageName, nodeMapForNamedPage, rootNode, assembler.getDefinition().getString("pyClassName"), true,this);
	             	          }
	             	     }
	                  }
	                  
	           	   }
	          }
	        }
	     }
	    
	   /**
	    * Returns the PageNode for contextRoot, creating and linking any missing nodes along a
	    * dotted path. nodeMap keys grow one segment at a time. Under root '.', '.Customer.Address'
	    * splits into '', 'Customer' and 'Address', so the keys are '.', '..Customer' and
	    * '..Customer.Address'. For the named page 'Pg.Address' the keys are 'Pg' and 'Pg.Address'.
	    * A single segment creates a detached node whose class and mode come from that property's
	    * dictionary entry on currentContextClass.
	    */
	   private static PageNode constructContextTree(Assembler assembler,String contextRoot,HashMap<String,PageNode> nodeMap,PageNode root,String currentContextClassName,boolean isNamedPage,ParseXmlObjectAssemblyHelper helper){
		   if(!nodeMap.containsKey(contextRoot)){
		    if(contextRoot.contains(".")){
		     String[] pages=contextRoot.split("\\.");
		     PageNode currentContextRoot=root;
		     PageNode target=null;
		     String context="";
		     for(int i=0;i<pages.length;i++){
		    	 // An empty segment from a leading dot moves to the '.' root only while nothing
		    	 // has been walked yet. Empty segments later in the path are skipped.
		    	 if(pages[i].trim().length()==0){
		    		if(context.length()==0){
		    			target=nodeMap.get(".");
		    			currentContextRoot=target;
	    				context=context+".";
		    		 }
		    	 }
		    	 else{
		    		String contextPage=pages[i];
		    		// For a named page, the first segment is the page name itself and becomes the
		    		// key without a leading dot. Clearing the flag makes later segments append
		    		// with a dot.
		    		if(isNamedPage){
		    			context=contextPage;
		    			isNamedPage=false;
		    		}
		    		else
		    			context=context+"."+contextPage;
		    		if(nodeMap.containsKey(context))
				    		target=nodeMap.get(context);
				    	else{
				    		// A missing segment is created by the single-segment case using the
				    		// class of the node reached so far. It is then stored under the
				    		// accumulated key and linked as a child, so emit will visit it.
				    		target=constructContextTree(assembler, contextPage, nodeMap, currentContextRoot,currentContextRoot.contextClass,false,helper);
				    		nodeMap.put(context, target);
				    		currentContextRoot.addChild(target);
				    	}
		    		 currentContextRoot=target;
		    	 }
		     }
		     return target;
		}
		    else{
		    	// Single-segment case. If an earlier lookup already failed, the lookup is skipped,
		    	// the mode stays '?' and no class is set.
		    	PageNode node=new PageNode(contextRoot);
		    	char mode='?';
		    	if(!helper.isDictionaryLookUpFailed)
		    	try{
		    	ImmutablePropertyInfo propertyInfo= assembler.getDictionary().getImmutablePropertyInfo(currentContextClassName, contextRoot);
		    	if(propertyInfo!=null){
		    	node.contextClass=propertyInfo.getEmbeddedPageClass();
		    	mode=propertyInfo.getMode();
		    	}
		        else{
		        	if(oLog.isDebugEnabled())
		        		oLog.debug("Due to some dictionary look up operations 7.1 assembler is not able to handle the assembly for the parse xml rule "+parseRuleName+" "+parseRuleURI+".");
		        	// The failure is only recorded on the helper. Callers read
		        	// isDictionaryLookUpFailed afterwards and abandon the assembly.
		        	helper.isDictionaryLookUpFailed=true;
		        }
		    	node.contextClass=propertyInfo.getEmbeddedPageClass();
		    	}
		    	catch(Exception ex){
		    		if(oLog.isDebugEnabled())
	        		   oLog.debug("Due to some dictionary look up operations 7.1 assembler is not able to handle the assembly for the parse xml rule "+parseRuleName+" "+parseRuleURI+".");
		          helper.isDictionaryLookUpFailed=true;   
		    	}
		    	node.mode=mode;
		    	return node;
		    }
	    }
	   // A contextRoot already in nodeMap is returned as is, with no dictionary lookup.
	   return nodeMap.get(contextRoot);
	 }
	 
	   /**
	    * Registers the root page context and the type and element
	    * substitutions configured on the rule.
	    **/
			
	    public void initialize(String rootNode,String rootNameSpace,String rootPageContext){
	    // This must run before any process call. The root context pushed here is what the first
	    // process calls resolve against, and the ComplexNode registered under it receives the root
	    // page's text mappings.
	    pageContexts.push(rootPageContext);
	  	HashMap<String,Node> children=new HashMap<String,Node>();
	    pageInfoMap.put(rootPageContext, new ComplexNode(rootNode,rootNameSpace,children));
	    ClipboardPage aRulePage = assembler.getDefinition(); 
	    // Rule-level type substitutions are keyed '@name{namespace}', with quotes stripped from
	    // the namespace; XSD name Address in urn:a gives '@Address{urn:a}'. process falls back to
	    // these when a node lists none of its own.
	    ClipboardProperty typeList=aRulePage.getProperty("pyTypeSubstitutions");
	    int subCount=typeList.size();
	    for ( int i=1; i <= subCount; i++ ){
	    	ClipboardPage subPage=typeList.getPageValue(i);
	    	String subNS=subPage.getString("pyNamespaceURI");
	    	subNS=StringUtils.stripQuotes(subNS);
	    	String subName=subPage.getString("pyXSDName");
	    	String className=subPage.getString("pySubstituteClassName");
	    	typeSubMap.put("@"+subName+DELIMITER2+subNS+DELIMITER2_END, className);
	    }
	    // Element substitutions use the same key without the '@', such as 'Address{urn:a}'.
	    // process adds the parent node path in front when a node falls back to them.
	    ClipboardProperty elementList=aRulePage.getProperty("pyElementSubstitutions");
	    subCount=elementList.size();
	    for ( int i=1; i <= subCount; i++ ){
	    	ClipboardPage subPage=elementList.getPageValue(i);
	    	String subNS=subPage.getString("pyNamespaceURI");
	    	subNS=StringUtils.stripQuotes(subNS);
	    	String subName=subPage.getString("pyXSDName");
	    	String className=subPage.getString("pySubstituteClassName");
	    	elementSubMap.put(subName+DELIMITER2+subNS+DELIMITER2_END, className);
	    }
	 }
	  		
 public void exit(){
	    	
	    }
	 
 /**
  * Performs the assembly of the parse rule into runnable code.
  * @param assembler
  * @return result map; "assemblyFailed" is "true" when the legacy assembler has to be used
  */
	 public static Map performAssembly(Assembler assembler){
		
		
		 // 'assemblyFailed' starts as 'false'. It becomes 'true' on any unsupported configuration,
		 // failed dictionary lookup or Throwable. On success the map also carries 'id',
		 // 'NamedPageMap', 'ParamPageMap', 'LiteralMap' and 'AnyTypeSet'.
		 Map<String, Object> resultMap = new HashMap<String, Object>(); // Result
																		// Map
		 boolean isNewAssemblyStatusGood=true;
		 resultMap.put("assemblyFailed", "false");
		try{
		 // The rule tree has a single root node, the first entry of .pyTree.pyTreeNodes. Its
		 // children are processed below.
		 ClipboardPage aRulePage = assembler.getDefinition().getProperty(".pyTree.pyTreeNodes").getPageValue(1); 
		 ClipboardPage data = aRulePage.getPage("pyUserData");

		 String rootContext=".";

		 String pgCtxStr = data.getString("pyMappedPageProperty");
		 boolean isComplexPropertyConfigured=false;
		 // A root page property replaces '.' as the root context. It also makes the emit loop
		 // start the main tree from an empty path instead of '.'.
		 if(pgCtxStr.length()>0)
	    	{
	    	 rootContext=pgCtxStr;
	    	 isComplexPropertyConfigured=true;
	    	}
		String rootNodeName=data.getString("pyNodeName");
		 String rootNameSpace=data.getString("pyNodeNamespaceURI");
		 rootNameSpace=StringUtils.stripQuotes(rootNameSpace);
		 String xmlNodeContextClass = data.getString("pyContextClass").trim().intern();
		 HashMap<String,PageNode> nodeMap=new HashMap<String,PageNode>();
		 String reference=".";
		  // reference is the key of the root PageNode. It is '.' for a dotted context; otherwise
		  // it is the named page up to its first dot, so 'Pg.Items' gives 'Pg' and 'Pg' stays
		  // 'Pg'.
		  if(!rootContext.startsWith(".")){
			  if(rootContext.indexOf(".")>0)
			   	   reference=rootContext.substring(0,rootContext.indexOf("."));
			     else
			    	 reference=rootContext;
		  }
		 	      ClipboardProperty childrenNodes = aRulePage.getProperty("pyTreeNodes");
				  int size = childrenNodes.size();
				  // a page context configured at the root without child nodes is not supported
	    	        boolean isInvalidConfiguration=(!pgCtxStr.equals("")&(size==0))?true:false; 
	    	        if(isInvalidConfiguration){
	    	    	throw new RuntimeException("Unsupported configuration, switching to legacy assembler");
	    	        }
			      // The root page gets the rule's class and mode 'S'. constructContextTree
			      // resolves deeper segments starting from this class.
			      PageNode root=new PageNode(reference);
				  root.contextClass=assembler.getDefinition().getString("pyClassName");
				  root.mode='S';
				  nodeMap.put(reference, root);
				  // constructs the context tree, completely independent of parse rule
				  ParseXmlObjectAssemblyHelper tempHelperInstance=new ParseXmlObjectAssemblyHelper();
				  // The tree is built before the real helper exists because that helper's
				  // constructor needs root and nodeMap. The no-argument instance only collects the
				  // dictionary failure flag, which is copied over two lines later.
				  constructContextTree(assembler, rootContext, nodeMap, root,assembler.getDefinition().getString("pyClassName"),false,tempHelperInstance);
				  ParseXmlObjectAssemblyHelper helper = new ParseXmlObjectAssemblyHelper(assembler,root,nodeMap);
				  helper.isDictionaryLookUpFailed = tempHelperInstance.isDictionaryLookUpFailed;
				  // initialize must come before the process calls so that pageContexts has the
				  // root context on top.
				  helper.initialize(rootNodeName, rootNameSpace, rootContext);   	  
	              for ( int i=1; i <= size; i++ ){
		
					// nodeContexts is still empty here, so each top-level child's node path starts
					// with its own name{namespace}, not the root's. Each child starts with an
					// empty repeating context.
					isNewAssemblyStatusGood=helper.process(childrenNodes.getPageValue(i),"",xmlNodeContextClass,true); 
					// a failed dictionary lookup stops the processing and switches to the legacy assembler
					if (helper.isDictionaryLookUpFailed == true) {
						isNewAssemblyStatusGood = false;
					}
	              if(isNewAssemblyStatusGood==false)
	               	break;
	               }
	              
	              // A value property on the root itself is processed from a copy whose name and
	              // namespace are blanked, so its node path is '{}'. process then skips the
	              // children already handled above, and emit writes that path as an empty string.
	              // Working on a copy leaves the rule page unchanged.
	              if (isNewAssemblyStatusGood && aRulePage.getPage("pyUserData").getString("pyMappedValueProperty").length() > 0) {
	  				ClipboardPage rootPage = aRulePage.copy();
	  				rootPage.getPage("pyUserData").putString("pyNodeNamespaceURI",
	  						"");
	  				rootPage.getPage("pyUserData").putString("pyNodeName", "");
	  				isNewAssemblyStatusGood = helper.process(rootPage, "",
	  						xmlNodeContextClass, false);

	  			}
	              // Substitution code is added to the generated code first. The element mappings
	              // emitted next refer to the typeSubs, elementSubs, nodeListTypeSubs and
	              // nodeListElementSubs fields it declares.
	              if(isNewAssemblyStatusGood){
	            	  // emit the type and element substitution maps
					
	            		helper.appendSubstitutions();
						
			              String id = null;
						  String rootID=null;
						 
						  StringBuilder codeBuffer =  StringBuilderFactory.acquire( 1024 );
						 
						  // Each page component yields one generated index collection with its own
						  // unique id. Iteration follows HashMap order, so the order of the
						  // generated blocks is not fixed.
						  Iterator<String> iterator=helper.pageComponents.keySet().iterator();
						  while(iterator.hasNext()){
							  helper.contextPathStack.clear();
							  String pageName=iterator.next();
							  id=helper.assembler.getUniqueID(REFERENCE_PREFIX);
							  PageComponent component=helper.pageComponents.get(pageName);
							  // For the main tree, the start path must match the pageInfoMap keys
							  // built by process. With the default root '.', child contexts look
							  // like '..Customer'. With a root page property such as '.Order',
							  // they look like '.Order.Customer', which emit rebuilds from an
							  // empty start as '' + '.' + 'Order'.
							  if(pageName.equals("")){
							  if(isComplexPropertyConfigured)
								  helper.contextPathStack.push("");
							  else  
							  helper.contextPathStack.push(".");
							  helper.emit(component.root,id,codeBuffer);
							   rootID=id;
							  }
							  else{
								  helper.contextPathStack.push(pageName);
								  helper.emit(component.root,id,codeBuffer);
								  // Each named page is recorded with its collection's id; the main
								  // tree's id is returned as 'id'.
								  helper.namedPageIndexMap.put(pageName, id);
					        	  }
						  }
							StringBuilderFactory.release( codeBuffer );
				 			helper.exit();
				 			resultMap.put("id", rootID);
				 			resultMap.put("NamedPageMap", helper.getNamedPageIndexMap());
				 			resultMap.put("ParamPageMap", helper.paramInfoMap);
				 			resultMap.put("LiteralMap", helper.getLiteralXMLSet());
				 			resultMap.put("AnyTypeSet", helper.getAnyTypeSet());
				 			
				 			return resultMap;           	  
	              }
	              else{
	            	  // aseembly failed, switch to legacy mode
	            	 resultMap.put("assemblyFailed", "true"); 
					 return resultMap;
	            	  }	  
		 	      
		 }
		 catch(Throwable ex){
			// Any error, including the unsupported-configuration exception above, ends in this
			// fallback result instead of propagating.
			resultMap.put("assemblyFailed", "true");
			 if(oLog.isDebugEnabled())
			    	oLog.debug("Problem occured during assembly of current parse xml rule "+parseRuleName+" "+parseRuleURI+" with 7.1 assembler");
		 }
		 return resultMap;
	 }
	 
	 /**
	  * Runs only when at least one node uses type substitution. It writes static Map fields for
	  * '<subtype>Subs' and nodeListTypeSubs plus one static block that fills both, and returns the
	  * contents of codeBuffer. It is called with subtype 'type', which matches the 'typeSubs' name
	  * that createTypeSubsMap writes.
	  */
	 private String createTypeSubstitutionMap(String subtype,StringBuilder codeBuffer){
		int sizeOfSubstitutionMap = nodeListTypeSubs.size();	
		if(sizeOfSubstitutionMap > 0){
		    codeBuffer.append("\nprivate static Map "+subtype+"Subs;");
		    codeBuffer.append("\nprivate static Map nodeListTypeSubs;");
	        codeBuffer.append("\n// Store class substitution info in a map\n");
		    StringBuilder codeBuf = new StringBuilder(1024);
			Iterator<String> iterator=nodeListTypeSubs.keySet().iterator();
			//Begin static block
			codeBuf.append("static {\n");
			
			//Initialize typeSubs map
			codeBuf.append(subtype);
			codeBuf.append("Subs = new ConcurrentHashMapWithNullSupport();\n");
			codeBuf.append("nodeListTypeSubs= new ConcurrentHashMapWithNullSupport();\n");
			// Each entry maps a substituted type key to its class, producing a line such as
			// typeSubs.put("@Address{urn:a}", "MyClass").
			createTypeSubsMap(codeBuf);
			// addSubtitutionData consumes exactly one key per call, so this loop is what drains
			// the iterator.
			while (iterator.hasNext()){
				addSubtitutionData(iterator, codeBuf,subtype);
			}
			//End static block
			codeBuf.append("}\n\n\n");
			codeBuffer.append(codeBuf.toString());
		}
		return codeBuffer.toString();
	 
	 }
   private void addSubtitutionData(Iterator<String> iterator, StringBuilder codeBuf,String subtype) {

		String nodePath=iterator.next();
		if(nodePath!=null){
			codeBuf.append("nodeListTypeSubs.put(\"");
			codeBuf.append(nodePath);
			
			codeBuf.append("\", ");
			codeBuf.append("\"");
			codeBuf.append(nodeListTypeSubs.get(nodePath));
			codeBuf.append("\");\n");
		
		}
	}
	/**
	 * Keys are the substituted type keys collected by createSubstitutableString. All nodes using
	 * type substitution share this one map, so a key configured twice keeps the last class put.
	 */
	private void createTypeSubsMap(StringBuilder codeBuf){
		Iterator<String> typeIterator=nodePathsForTypeSubMap.keySet().iterator();
		while(typeIterator.hasNext()){
			String typeName=typeIterator.next();
			codeBuf.append("typeSubs.put(\"");
			codeBuf.append(typeName);
			codeBuf.append("\", ");
			codeBuf.append("\"");
			codeBuf.append(nodePathsForTypeSubMap.get(typeName));
			codeBuf.append("\");\n");
			
			
		}
	
	}
	 /**
	  * A map block is generated only for a kind that has at least one node-level list, and each
	  * kind gets a fresh buffer so the type and element code stay separate strings. The set and
	  * node fields declared below are always added, initialised to null, whether or not any
	  * substitution exists.
	  */
	 public void appendSubstitutions(){
		 StringBuilder codeBuffer =  new StringBuilder(1024);
		 String typeSubcontent="";
		 String elementSubcontent="";
		 String[] subTypes={"type","element"};
		for(int i=0;i<subTypes.length;i++){
		 if(subTypes[i].equals("type") && nodeListTypeSubs.size() >0){
			 codeBuffer = new StringBuilder(1024);
		     typeSubcontent=createTypeSubstitutionMap(subTypes[i],codeBuffer);  
		 }else if(subTypes[i].equals("element") && nodeListElementSubs.size()>0){
			 codeBuffer = new StringBuilder(1024);
			 elementSubcontent=createElementSubstitutionMap(subTypes[i],codeBuffer);
		 }
		}
		// The declarations reach the assembler before the type and element blocks. An empty string
		// is passed for a kind that produced no code.
		StringBuilder tempBuilder = StringBuilderFactory.acquire( 100);	
		// Store element substitution info in a set
		tempBuilder.append("\n// Store element substitution info in a set\n");
		tempBuilder.append("\nprivate static Set elementSubstitutableSet = null;");
		// Node details in the parse rule where element substitution is configured
		tempBuilder.append("\n\n// node details in the parse rule where element substitution is configured.\n");
		tempBuilder.append("private static String nodeConfiguredForElementSubstitution = null;\n");
		// append to runnable object
		assembler.addCode(StringBuilderFactory.exchangeForString(tempBuilder));
		(assembler).addCode(typeSubcontent);
		(assembler).addCode(elementSubcontent);
		
	 }
     /**
      * Produces up to two separate static blocks. The first fills nodeListElementSubs, keyed by
      * element substitution node path. The second fills '<subtype>Subs' from
      * nodePathsForelementSubMap. Each block, with its field declaration, appears only when it has
      * at least one entry.
      */
     private String createElementSubstitutionMap(String subtype, StringBuilder codeBuffer){
		
		
		Iterator<String> iterator=nodeListElementSubs.keySet().iterator();
		StringBuilder codeBuf = new StringBuilder(1024);
		
		while(iterator.hasNext()){
			String nodePath=iterator.next();
			codeBuf.append("nodeListElementSubs.put(\"");	
			codeBuf.append(nodePath);
			codeBuf.append("\", ");	
			codeBuf.append("\"");
			codeBuf.append(nodeListElementSubs.get(nodePath));
			codeBuf.append("\");\n");
			
		}
		String subCode = codeBuf.toString();
		if(subCode.length()>0){
			codeBuffer.append("\nprivate static Map nodeListElementSubs;");
			codeBuffer.append("\n// Store class substitution info in a map\n");
			codeBuffer.append("static {\n");
			codeBuffer.append("nodeListElementSubs = new ConcurrentHashMapWithNullSupport();\n");
			codeBuffer.append(subCode);
			codeBuffer.append("}\n");
		}
		// The buffer is replaced so the second block holds only the elementSubs entries.
		codeBuf = new StringBuilder(1024);
		Iterator<String> iteratorNode = nodePathsForelementSubMap.keySet().iterator();
		while (iteratorNode.hasNext()) {
			String nodePath = iteratorNode.next();
			codeBuf.append(subtype);
			codeBuf.append("Subs.put(\"");
			codeBuf.append(nodePath);
			codeBuf.append("\", ");
			codeBuf.append("\"");
			codeBuf.append(nodePathsForelementSubMap.get(nodePath));
			codeBuf.append("\");\n");		
		}
		subCode = codeBuf.toString();
		if(subCode.length()>0){
			codeBuffer.append("\nprivate static Map "+subtype+"Subs;");
			codeBuffer.append("\n// Store class substitution info in a map\n");
			codeBuffer.append("static {\n");
			codeBuffer.append(subtype);
			codeBuffer.append("Subs = new ConcurrentHashMapWithNullSupport();\n");
			codeBuffer.append(subCode);
			codeBuffer.append("}\n");
		    }
		return codeBuffer.toString();
}
	
	 
	// emit the runnable java object code for parse rule configuration
	 public void emit(PageNode root,String index,StringBuilder expr){
		 
			 // For one page node, generates a static XmlIndexCollection field named by index, a
			 // create method that builds it through XmlIndex.Builder, and a chain of
			 // createSingleNode methods. Each mapping closes the current method after a call to a
			 // new one and then opens that new method, and the brace after the loop closes the
			 // last one. Child pages are emitted recursively, and their code reaches the assembler
			 // before this node's code.
			 if(root!=null){
			 	// The caller must first push this node's page context path. It selects the
			 	// ComplexNode whose text children are written below.
			 	String context=contextPathStack.peek();
			 	String parseRuleComponent1=null;
		    	String parseRuleComponent2=null;
		    	String contextClass=null;
			    PageNode temp=root.child;
			    StringBuilder tempExpr=new StringBuilder();
			    tempExpr.append("\nprivate static final XmlIndexCollection ").append(index).append(" = create").append(index).append("();\n");
			    tempExpr.append("private static XmlIndexCollection create").append(index).append("() {\n");
			    tempExpr.append("Builder builder = new XmlIndex.Builder();\n");
			    String tempIndex=assembler.getUniqueID(REFERENCE_PREFIX);
			    // The first chain method's id has its first character upper-cased and the rest
			    // lower-cased, unlike the ids of later links.
			    tempIndex=tempIndex.substring(0, 1).toUpperCase()+tempIndex.substring(1).toLowerCase();
			    tempExpr.append("createSingleNode"+tempIndex+"(builder);\n");
			    tempExpr.append("return builder.build();\n");
			    tempExpr.append("}\n");
			    
			    
			    tempExpr.append("private static void createSingleNode"+tempIndex+"(Builder builder){\n");
			    
			// Text mappings for this page context come from its ComplexNode. Without one, only the
			// child pages are written.
			if(pageInfoMap.containsKey(context)){
			 HashMap<String,Node> map=pageInfoMap.get(context).children;
			 Set<String> childKeys=map.keySet();
			 for(String key : childKeys){
				Node textNode=map.get(key);
				String nodePath=textNode.getNodePath();
				String tempIndex2=assembler.getUniqueID(REFERENCE_PREFIX);
				
				// Each text mapping gets its own link in the chain: call the next method, close
				// the current one, open the next.
				tempExpr.append("createSingleNode"+tempIndex2+"(builder);\n");
				tempExpr.append("}");
				tempExpr.append("private static void createSingleNode"+tempIndex2+"(Builder builder){\n");
				if(textNode!=null&&textNode.isArrayElement){
		        tempExpr.append("\nif(oLog.isDebugEnabled()){\n");
		        tempExpr.append("oLog.debug(\"Node name has been transformed to item as represents SOAP encoding arrays.\");\n}\n");
				}
				tempExpr.append("builder");
				String defaultValue=textNode.getDefaultValue();
				// '{}' is the path of the root value mapping whose name and namespace were
				// blanked, and it is written as an empty path.
				if(nodePath.equals(DELIMITER2+DELIMITER2_END))
					nodePath="";
				// addTextValueMapping takes, in order: property name, namespace, node name, node
				// path list, repeat info, literal flag, default value, repeating flag, date flag,
				// type char, mode char, param flag, multiple-node flag, any-type flag and
				// overridden-class flag.
				tempExpr.append(".addTextValueMapping(\"").append(key).append("\", \"").append(textNode.getNameSpace()).append("\", ")
				.append("\"").append(textNode.getNodeName()).append("\", \"").append(nodePath).append("\", \"");
				if (textNode.getRepeatInfo() != null
						&& !textNode.getRepeatInfo().equals("")) {
					tempExpr.append(textNode.getRepeatInfo());
				}
				tempExpr.append("\",");
				tempExpr.append(textNode.isLiteral()).append(", \"");
				if(defaultValue!=null&&defaultValue.length()>0)
				tempExpr.append(defaultValue);
				tempExpr.append("\", ");
				tempExpr.append(textNode.configuredForRepeatingNode);
				tempExpr.append(",").append(textNode.hasDateType);
				tempExpr.append(",'").append(textNode.type).append("'");
				tempExpr.append(",'").append(textNode.mode).append("'"); 
				tempExpr.append(",").append(textNode.isParam());
				tempExpr.append(",").append(textNode.isConfiguredAtMultipleNodes());
				if(textNode.isAnyType())
					tempExpr.append(",").append(textNode.isAnyType());
				else 	
				   tempExpr.append(",").append(false);
				if(textNode.isOverridenClass())
				   tempExpr.append(",").append(textNode.isOverridenClass());
				else
					 tempExpr.append(",").append(false);
				tempExpr.append(");\n");
				
			 }
			}
			 
			while(temp != null ){
				// The child's context path is this context plus '.' plus its segment, matching the
				// keys built by process, such as '..Customer' under '.'. It stays pushed during
				// the recursive emit below.
				contextPathStack.push(context+"."+temp.context);
				String id=assembler.getUniqueID(REFERENCE_PREFIX);
				
				tempExpr.append("createSingleNode"+id+"(builder);\n");
				tempExpr.append("}");
				tempExpr.append("private static void createSingleNode"+id+"(Builder builder){\n");
				
				tempExpr.append("builder");
				    // A child page without a ComplexNode, such as a segment created only on the
				    // way to a deeper context, still gets an element mapping. It has an empty
				    // name, namespace and path, and uses its PageNode's class.
				    ComplexNode cNode=pageInfoMap.get(context+"."+temp.context);
				    parseRuleComponent1=null;
				    parseRuleComponent2=null;
				    contextClass=null;
				    if(cNode!=null){
					    parseRuleComponent1=cNode.parseRuleKey1;
					    parseRuleComponent2=cNode.parseRuleKey2;
					    contextClass=cNode.contextClass;
					    
				    }
					// When this child has no ComplexNode or no context class there, the class
					// of its page node is used.
					if(contextClass==null)
						contextClass=temp.contextClass;
					String path="";
					String nodeName="";
					String nameSpaceStr="";
							
					if(cNode!=null){
						if(cNode.getNodePath()!=null)
						  path=cNode.getNodePath();
						if(cNode.getNodeName()!=null)
							nodeName=cNode.getNodeName();
					   if(cNode.getNameSpace()!=null)
						  nameSpaceStr=cNode.getNameSpace();
					}
				// The id is written without quotes because it names the static field that the
				// recursive emit for this child defines. This is how the parent's builder refers
				// to the child's collection.
				tempExpr.append(".addElementMapping(\"").append(temp.context)
				.append("\", \"").append(nodeName).append("\", ").append(id)
				.append(", \"").append(nameSpaceStr)
						.append("\", \"").append(path).append("\"");
					// Rule keys and the substitution arguments are written only for a page with an
					// apply rule. A single rule is two quoted keys. Several rules on the same page
					// context are one quoted string of 'key1,key2,path' entries separated by ';'.
					if(parseRuleComponent1!=null&&parseRuleComponent2!=null){
						if (!cNode.isMultipleApplyRuleSamePageContext()) {
							tempExpr.append(", \"").append(parseRuleComponent1)
									.append("\", \"").append(parseRuleComponent2)
									.append("\"");
						}else{
							tempExpr.append(", \"").append(cNode.getParseRuleKeys())
							               .append("\"");
						}
							
							// Concatenating a null String gives the text 'null', so the generated
							// call receives a null argument for each absent map or path.
							if(cNode.isTypeSub)
								tempExpr.append(", typeSubs");
							else 
								tempExpr.append(","+(String)null);
							
							if(cNode.isElementSub())
								tempExpr.append(", elementSubs");
							else 
								tempExpr.append(","+(String)null);
							
							if(cNode.isTypeSub)
								tempExpr.append(", nodeListTypeSubs");
							else 
								tempExpr.append(","+(String)null);
							
							if(cNode.isElementSub())
								tempExpr.append(", nodeListElementSubs");
							else 
								tempExpr.append(","+(String)null);
							
							if(cNode.nodePath!=null){
							  tempExpr.append(",\"").append(cNode.nodePath).append("\"");
							}else{
								tempExpr.append(","+(String)null);
							}
					 }
					// getRepeatingInfo returns an empty string rather than null when no repeating
					// context was recorded, so any existing ComplexNode writes a quoted value
					// here.
					if(cNode!=null&&cNode.getRepeatingInfo()!=null)
						tempExpr.append(", \"").append(cNode.getRepeatingInfo()).append("\"");
					else
						tempExpr.append(","+(String)null);
					 // The mode written is the PageNode's dictionary mode, such as 'G' for a
					 // group.
					 tempExpr.append("," + "'");
					 tempExpr.append(temp.mode);
					 tempExpr.append("'" + ",");
					tempExpr.append("\"").append(contextClass).append("\",");
					// In both branches the group subscript is followed by the multiple-apply flag,
					// which is false when the child has no ComplexNode.
					if (cNode != null && cNode.getGroupSubscript() != null) {
						tempExpr.append("\"");
						tempExpr.append(cNode.getGroupSubscript());
						tempExpr.append("\",").append(
								cNode.isMultipleApplyRuleSamePageContext());
					} else {
						tempExpr.append(((String) null) + "");
						if (cNode != null)
							tempExpr.append(",").append(
									cNode.isMultipleApplyRuleSamePageContext());
						else
							tempExpr.append(",").append(false);
					}
					if (cNode!=null&&cNode.isOverridenClass())
						tempExpr.append(",").append(cNode.isOverridenClass())
								.append(");\n");
					else
						tempExpr.append(",").append(false).append(");\n");
				 // The recursion happens before this child's path is popped, which keeps
				 // contextPathStack in step with the depth of the tree.
				 emit(temp,id,expr);
			 	contextPathStack.pop();
			 	temp = temp.next;
			 }
			 tempExpr.append("}");
			 expr.append(tempExpr);
			 // The same block has already been appended to expr and is then handed to the
			 // assembler as a string.
			 String code=StringBuilderFactory.exchangeForString(tempExpr);
				assembler.addCode(code);
		 	}	
	 
	 }
	 
	/**
	 * Walks one rule tree node and its descendants, returning false as soon as anything is
	 * unsupported or a dictionary lookup fails; the caller then drops the assembly.
	 * repeatingContext is the comma-separated list of repeating ancestors that map a page. A false
	 * dntSkipRoot stops the node path from being nested under the current top of nodeContexts.
	 */
	public boolean process(ClipboardPage treeNode,String repeatingContext,String parentContextClass,boolean dntSkipRoot){
		
		    if(treeNode != null){
	        
		    ClipboardPage data = treeNode.getPage("pyUserData"); 
	        String valPropStr = data.getString("pyMappedValueProperty");
	        String pgCtxStr = data.getString("pyMappedPageProperty");
	        String nodeNameStr = data.getString("pyNodeName"); 
	        String overrideClass=data.getString("pyOverrideClass");
	        ClipboardProperty substitutions = data.getIfPresent("pySubstitutions");
			// A subscript of (1) in either property is not supported and ends the assembly.
			if (pgCtxStr.contains("(1)") || valPropStr.contains("(1)")) { 
				//if top repeating node has been configured at property and page property
				// it is not supported in 7.1
				return false;
			}
			if (pgCtxStr.contains("(1)") || valPropStr.contains("(1)")) { 
				// if custom subscript is configured and inner repeating node it is not supported 
				return false;
			} 
			boolean isArrayElement=false;
			// Inside a SOAP-encoded array, where the parent's pyIsSOAPArray is true, each element
			// is mapped under the name 'item' and flagged. emit then writes a debug line into its
			// mapping.
			if(treeNode.getParentPage()!=null){
			ClipboardPage parentPage=treeNode.getParentPage();
			if(parentPage!=null)
			{
				ClipboardPage parentData = parentPage.getPage("pyUserData");
				if(parentData!=null && parentData.getString("pyIsSOAPArray")!=null && parentData.getString("pyIsSOAPArray").equalsIgnoreCase("true"))
				{
					nodeNameStr="item";
					isArrayElement=true;
				}
		    }
		 }
	   // namespace
	    String nodeNameSpace=data.getString("pyNodeNamespaceURI");
	    nodeNameSpace=StringUtils.stripQuotes(nodeNameSpace);
		String mappingMode=data.getString("pyMappingMode");
		String xmlNodeContextClass = data.getString("pyContextClass").trim().intern();
		String substitutionMode = data.getString("pySubstitutionMode");
		String isGroupSubscript = data.getString("pyIsGroupSubscript");
		String defaultValue = data.getString("pyDefaultValue");
		String rootNodeContext="";
		// rootNodeContext is the parent's node path. It stays empty for a top-level node, because
		// the stack is still empty, and also when dntSkipRoot is false.
		if(nodeContexts.size()!=0&&dntSkipRoot)
			rootNodeContext=nodeContexts.peek();
	    String nodeType = data.getString("pyNodeType");   
	    
	    
	    if(rootNodeContext.equals("")){
	    	// This node's path stays on nodeContexts while its children run and is popped at the
	    	// end, so each child builds on it: 'Order{urn:a}' and then
	    	// 'Order{urn:a}\\Item{urn:a}'.
	    	nodeContexts.push(nodeNameStr+DELIMITER2+nodeNameSpace+DELIMITER2_END);
	    }
	    else{
	    	nodeContexts.push(rootNodeContext+DELIMITER+nodeNameStr+DELIMITER2+nodeNameSpace+DELIMITER2_END);
	    }
	    // Literal nodes are recorded by name{namespace} only, not by full path.
	    if(mappingMode.equals("literal"))
	    	literalXMLSet.add(nodeNameStr+DELIMITER2+nodeNameSpace+DELIMITER2_END);
		
	    
	    // Only repeating nodes that map a page extend the repeating context passed to descendants:
	    // '' becomes 'Items{urn:a}', then 'Items{urn:a},Item{urn:a}'.
	    if(data.getString("pyIsRepeating").equals("true") && pgCtxStr.length()>0){
	    	repeatingContext = repeatingContext.equals("")?nodeNameStr+DELIMITER2+nodeNameSpace+DELIMITER2_END:repeatingContext+","+nodeNameStr+DELIMITER2+nodeNameSpace+DELIMITER2_END;
		 }
	
	    // Value mapping branch. A value property not handled by an apply rule becomes a text Node
	    // under the ComplexNode of its page context.
	    if(valPropStr.length()>0&&!mappingMode.equals("rule")){
			 // For 'param.' or 'Param.', the index moves past the six-character prefix. A property
			 // that starts with 'param.' in any case records parameter name to current node path,
			 // so 'param.CustId' maps 'CustId'.
			 int index=valPropStr.indexOf("param.");
			    if(index==-1)
			     index=valPropStr.indexOf("Param.");
			    if(index!=-1)
			    index+="param.".length();
			    if(valPropStr.toLowerCase().startsWith("param."))
			    paramInfoMap.put(valPropStr.substring(index), nodeContexts.peek());
			    String pageContext="";
			    String propertyName = null;
			    // A non-blank page property that does not start with '.' names a page and is used
			    // on its own. Otherwise it is appended to the current context, so '.' plus
			    // '.Customer' gives '..Customer'. The context is pushed only when a page property
			    // is given, matching the pop after the children.
			    boolean isNamePageContext=!pgCtxStr.startsWith(".")&&!pgCtxStr.trim().equals("");
			    if(!isNamePageContext)
			      pageContext=pageContexts.peek();
			     if(pgCtxStr.length()>0){
			    	 // resolution to the named page is done by the constructContextTree method.
			    	 pageContext=pageContext+pgCtxStr;
			    	 pageContexts.push(pageContext);
			    }
			    isNamePageContext=!pageContext.startsWith(".")&&!pageContext.trim().equals("");
			    // Splitting the value property: '.Customer.Name' under '.' gives page context
			    // '..Customer' and property 'Name'. '.Name' keeps the context and gives 'Name',
			    // 'param.X' gives 'X', and anything else is used whole.
			    if ((valPropStr.lastIndexOf('.') > 0)&&!valPropStr.toLowerCase().startsWith("param.")) {
					index = valPropStr.lastIndexOf('.');
					pageContext = pageContext + valPropStr.substring(0, index);
					propertyName = valPropStr.substring(index + 1);
				} else if ((propertyName == null) && (valPropStr.charAt(0) == '.')&&!valPropStr.toLowerCase().startsWith("param.")) {
					propertyName = valPropStr.substring(1);
				} else if((valPropStr.lastIndexOf('.') > 0)&&valPropStr.toLowerCase().startsWith("param")){
				    index=valPropStr.indexOf("param.");
				    if(index==-1)
				     index=valPropStr.indexOf("Param.");
				    if(index!=-1)
				     index+="param.".length();
				    propertyName=valPropStr.substring(index);
				}else {
					propertyName = valPropStr;
				}
				// no info about name page or local variable page for pagecontext.
				// pattern match creates a page and stores at pageinfoMap
				
				
		   
			    PageComponent page=null;
				// The context tree is chosen by page name: the main tree for a dotted context,
				// otherwise the tree registered under the part before the first dot.
				if(!isNamePageContext)
		    	  page =pageComponents.get("");
	            else{
	            	int index_=pageContext.indexOf(".");
	    			String pageName=pageContext;
	    			if(index_>0){
	     		      pageName=pageContext.substring(0, index_);
	    			}
	    			 page=pageComponents.get(pageName);
	    		}
				// Resolving the context creates any missing PageNodes and runs the dictionary
				// lookups that give them class and mode. A pyOverrideClass replaces the class that
				// the property lookup below uses.
				PageNode currentNode=constructContextTree(assembler,pageContext, page.nodeMap, page.root,page.root.contextClass,isNamePageContext,this); 
			    if(overrideClass.length()>0){
			    	currentNode.contextClass=overrideClass;
			    }
				
				// propertyReference detects a property mapped from more than one node, for example
				// '..Customer.Name' seen twice. The result goes onto the Node as its multiple-node
				// flag.
				String propertyReference=pageContext+"."+propertyName;
				boolean isConfiguredAtMultipleNodes=false;
				if(!configuredProperties.contains(propertyReference))
				 configuredProperties.add(propertyReference);
				else{
					isConfiguredAtMultipleNodes=true;
				}
			    // If no entry exists under the page context, a dotted context is retried with one
			    // more leading dot before a new ComplexNode is created. A new entry records this
			    // node's path; an existing one records it only when a page property is mapped
			    // here.
			    ComplexNode pageNode=pageInfoMap.get(pageContext);
			    if(pageNode==null && !isNamePageContext)
			    	pageNode=pageInfoMap.get("."+pageContext);
			    if(pageNode==null){
		    	ComplexNode cmplxNode=new ComplexNode(nodeNameStr,nodeNameSpace);
				pageInfoMap.put(pageContext, cmplxNode);
				pageNode=cmplxNode;
				if(!rootNodeContext.equals(""))
		    	pageNode.constuctNodePath(rootNodeContext+DELIMITER+nodeNameStr+DELIMITER2+nodeNameSpace+DELIMITER2_END,repeatingContext);
		    	else
			    pageNode.constuctNodePath(nodeNameStr+DELIMITER2+nodeNameSpace+DELIMITER2_END,repeatingContext);
			    }
			    else if(pgCtxStr.length()>0){
		    	  if(!rootNodeContext.equals(""))
		      	    	pageNode.constuctNodePath(rootNodeContext+DELIMITER+nodeNameStr+DELIMITER2+nodeNameSpace+DELIMITER2_END,repeatingContext);
		      		    else
		  			    pageNode.constuctNodePath(nodeNameStr+DELIMITER2+nodeNameSpace+DELIMITER2_END,repeatingContext);
		    
			    }
			    // The XML node's context class is stored only when this node maps a page.
			    if(!pgCtxStr.equals(""))
			        pageNode.contextClass=xmlNodeContextClass;
			     // For a group page ('G'), the subscript is the last segment of the value property
			     // when pyIsGroupSubscript is true. Otherwise it is the node name, but only when a
			     // page property is set.
			     if(currentNode!=null&&currentNode.mode=='G'){
			    	 // the property name or the node name becomes the group subscript
			    	 if(isGroupSubscript.equalsIgnoreCase("true")){
			    		 pageNode.setGroupSubscript(valPropStr.substring(valPropStr.lastIndexOf(".")+1));
			    	 }
			    	 else if(pgCtxStr.length()>0){
			    	 pageNode.setGroupSubscript(nodeNameStr);
			    	}
			    }
			    if (nodeNameStr.equalsIgnoreCase("_any_")) {
					pageNode.setAnyType(true);
					anyTypeSet.add(nodeNameStr);
				}	
			    if(overrideClass.length()>0)
			    	pageNode.setOverridenClass(true);
			    HashMap<String,Node> childMap=pageNode.children;
			    // Attributes get an '@' prefix here, after the ComplexNode is set up, so the text
			    // node's name and path carry it, as in 'Order{urn:a}\\@id{}'.
			    if (nodeType.equalsIgnoreCase("attribute")) {
					nodeNameStr = "@" + nodeNameStr;
				}
			    Node textNode=null;
			    char mode='?';
			    char type='U';
			    // Mode and type come from the dictionary entry for the property's last segment on
			    // the resolved class. Params skip the lookup and keep mode '?' and type 'U'. A
			    // missing entry, an exception or an earlier failure in the walk ends the assembly
			    // here.
			    if(!isDictionaryLookUpFailed&&!valPropStr.toLowerCase().startsWith("param."))
			     try{
			    	ImmutablePropertyInfo propertyInfo= assembler.getDictionary().getImmutablePropertyInfo(currentNode.contextClass, valPropStr.substring(valPropStr.lastIndexOf(".")+1));
			    	if(propertyInfo!=null)	{
			    	 mode=propertyInfo.getMode();
			    	 type=propertyInfo.getType();
			    	}
			    	 else
			    		isDictionaryLookUpFailed=true; 	
			    	}
			         catch(Exception ex){
				       isDictionaryLookUpFailed=true;
				     }
			     if(isDictionaryLookUpFailed){
			    	 if(oLog.isDebugEnabled())
			        		oLog.debug("Due to some dictionary look up operations 7.1 assembler is not able to handle the assembly for the parse xml rule "+parseRuleName+" "+parseRuleURI+".");
			       return false;
			     }	
				String nodePath;
				if(rootNodeContext.equals(""))
			    	nodePath=nodeNameStr+DELIMITER2+nodeNameSpace+DELIMITER2_END;
				else
			     	nodePath=rootNodeContext+DELIMITER+nodeNameStr+DELIMITER2+nodeNameSpace+DELIMITER2_END;
			    // A property mapped again on the same page context reuses its Node and appends
			    // this path, giving a list such as 'A{x},B{x}'. Otherwise the constructor is
			    // chosen by default value first, then by a 'param' prefix.
			    textNode=childMap.get(propertyName);
			    
			    if(textNode==null){
			    	if(!defaultValue.equals(""))
			    	   textNode=new Node(nodeNameStr,nodeNameSpace,nodePath,defaultValue,mode,type);
			    	else if(valPropStr.toLowerCase().startsWith("param"))
			    	 textNode=new Node(nodeNameStr,true,nodeNameSpace,nodePath,mode,type);
			    	else
			    		textNode=new Node(nodeNameStr,nodeNameSpace,nodePath,mode,type); 	
			    }
			    else{
			    	  textNode.addToNodePathList(nodePath);
			    }
			    textNode.isArrayElement=isArrayElement;
			    // An XSD base type of date or dateTime sets the date flag and overrides the
			    // dictionary type with 'D' or 'M'.
			    if (data.getString("pyXSDBaseType").equalsIgnoreCase("date")) {
					textNode.hasDateType = true;
					textNode.type='D';
				}
				else if (data.getString("pyXSDBaseType").equalsIgnoreCase("dateTime")) {
					textNode.hasDateType  = true;
					textNode.type='M';
				}
				if(data.getString("pyIsRepeating").equals("true"))
					textNode.configuredForRepeatingNode=true;
				
				if(nodeNameStr.equalsIgnoreCase("_any_")){
					anyTypeSet.add(nodeNameStr);
					textNode.setAnyType(true);
				}
				if(overrideClass.length()>0)
					textNode.setOverridenClass(true);
				
				if(mappingMode.equals("literal"))
					textNode.setLiteral(true);
			    
			    // Every call from this class passes a non-null repeating context, so each mapping
			    // appends its context to the Node's list.
			    if(repeatingContext!=null)
				    	textNode.addToRepeteInfoList(repeatingContext);
				// The flag reflects only the latest mapping of this property.
				textNode.setConfiguredAtMultipleNodes(isConfiguredAtMultipleNodes);
			    childMap.put(propertyName, textNode);
			    
				ClipboardProperty nodes=treeNode.getProperty("pyTreeNodes");
				 // Children are skipped for the blanked root copy, whose path is '{}', because
				 // performAssembly has already processed them.
				 if(!nodePath.equals(DELIMITER2+DELIMITER2_END)){
				  for(int i=1;i<=nodes.size();i++){
					  boolean isStatusGood=process(nodes.getPageValue(i),repeatingContext,xmlNodeContextClass,true);
					  if(isStatusGood==false)
						  return false;
				   }
				 }
				 if(pgCtxStr.length()>0)
				 pageContexts.pop();
			}
			else if(pgCtxStr.length()>0 || (mappingMode.equals("rule")&&pgCtxStr.length()==0)){
				// A custom subscript is cut off the page property and kept, so '.Items(Key)' gives
				// '.Items' and 'Key'. A group page uses it as its subscript.
				int subscriptStartIndex=pgCtxStr.indexOf("(");
				String customSubscriptValue=null;
				if(subscriptStartIndex>=0)
				{
				 int subscriptEndIndex=pgCtxStr.indexOf(")");
			     customSubscriptValue=pgCtxStr.substring(subscriptStartIndex+1, subscriptEndIndex);
				 pgCtxStr=pgCtxStr.substring(0, subscriptStartIndex);
				}
				String pageContext="";
				boolean isNamePageContext=!pgCtxStr.startsWith(".")&&!pgCtxStr.trim().equals("");
				if(!isNamePageContext)
				 pageContext=(String) pageContexts.peek()+pgCtxStr;
				else
				 pageContext=pageContext+pgCtxStr;
				isNamePageContext=!pageContext.startsWith(".")&&!pageContext.trim().equals("");
				pageContexts.push(pageContext);
				PageComponent page=null;
			    if(pageContext.startsWith("."))
			      page =pageComponents.get("");
		        else{
		        	int index_=pageContext.indexOf(".");
		 			String pageName=pageContext;
		 			if(index_>0){
		  		      pageName=pageContext.substring(0, index_);
		 			}
		 			 page=pageComponents.get(pageName);
		 		}
			    PageNode pageNode=constructContextTree(assembler,pageContext, page.nodeMap, page.root,page.root.contextClass,isNamePageContext,this); 
			    if(overrideClass.length()>0){
			    	pageNode.contextClass=overrideClass;
			    }
				// A page context seen before is marked as configured again. If it already has rule
				// keys, it is also marked as holding several apply rules.
				ComplexNode complexNode=pageInfoMap.get(pageContext);
				if(complexNode==null){
		    	ComplexNode cmplxNode=new ComplexNode(nodeNameStr,nodeNameSpace);
		    	 pageInfoMap.put(pageContext,cmplxNode);
		    	 complexNode=cmplxNode;
				}
				else{
					complexNode.alreadyConfigured=true;
					if(complexNode.parseRuleKey1!=null&&complexNode.parseRuleKey2!=null )
						complexNode.hasMultipleApplyRuleSamePageContext=true;
				}
				// donot support overriding property at multiple nodes as configured at single page context
				if (overrideClass.length() > 0) {
					complexNode.setOverridenClass(true);
				}
				// A group page takes the custom subscript when one was given, otherwise the node
				// name.
				if(pageNode!=null&&pageNode.mode=='G'){
					if (customSubscriptValue != null) {
						complexNode.setGroupSubscript(customSubscriptValue);
					} else	
						complexNode.setGroupSubscript(nodeNameStr);
					    complexNode.nodeName=nodeNameStr;
				}
				// The node path is recorded only when this node sets no value property or is
				// literal.
				if(!rootNodeContext.equals("")&&(valPropStr.equals("")||mappingMode.equals("literal")))
				    complexNode.constuctNodePath(rootNodeContext+DELIMITER+nodeNameStr+DELIMITER2+nodeNameSpace+DELIMITER2_END,repeatingContext); 
				else if(rootNodeContext.equals("")&&(valPropStr.equals("")||mappingMode.equals("literal"))){
					complexNode.constuctNodePath(nodeNameStr+DELIMITER2+nodeNameSpace+DELIMITER2_END,repeatingContext);
				}
              // check if substitutionMode is set to type
				if (!complexNode.isTypeSub && substitutionMode.equals("type")) {
					complexNode.isTypeSub = true;
					String node="";
					if(rootNodeContext.equals(""))
					node=nodeNameStr+DELIMITER2+nodeNameSpace+DELIMITER2_END;
					else
					node=rootNodeContext+DELIMITER+nodeNameStr+DELIMITER2+nodeNameSpace+DELIMITER2_END;
				     // substitutable is reset before createSubstitutableString starts appending to
				     // it.
				     substitutable="";
						if (substitutions!=null&&substitutions.size()>0&&!substitutions.getPageValue(1).getString("pyXSDName").isEmpty()) {
							int subCount = substitutions.size();
							for (int i = 1; i <= subCount; i++) {
								ClipboardPage subPage = substitutions.getPageValue(i);
								String subNS = subPage.getString("pyNamespaceURI");
								subNS = StringUtils.stripQuotes(subNS);
								String subName = subPage.getString("pyXSDName");
								String className = subPage
										.getString("pySubstituteClassName");
								String nodeT = "@" + subName + DELIMITER2 + subNS
										+ DELIMITER2_END;
								substitutable= createSubstitutableString(nodeT,className,nodePathsForTypeSubMap);
							}
						} else {
							// fall back to the type substitutions configured on the rule
							Iterator<String> iterator = typeSubMap.keySet()
									.iterator();
							while (iterator.hasNext()) {
								nodeType = iterator.next();
								String className = typeSubMap.get(nodeType);
								substitutable= createSubstitutableString(nodeType,className,nodePathsForTypeSubMap);
							}
						}
				nodeListTypeSubs.put(node, substitutable);
				
						    
				} // check if substitutionMode is set to element
				// Element substitution is set up the same way, except each substituted element key
				// gets the parent path in front when there is one, as in
				// 'Order{urn:a}\\Address{urn:a}'.
				if (!complexNode.isElementSub && substitutionMode.equals("element")) {
					complexNode.isElementSub = true;
					if (elementSubstitutableSet == null) {
						elementSubstitutableSet = new HashSet<String>();
					}
					if (rootNodeContext.equals(""))
						elementSubstitutionNode = nodeNameStr + DELIMITER2
								+ nodeNameSpace + DELIMITER2_END;
					else
						elementSubstitutionNode = rootNodeContext + DELIMITER
								+ nodeNameStr + DELIMITER2 + nodeNameSpace
								+ DELIMITER2_END;
					substitutable = "";

					if (substitutions!=null&&substitutions.size()>0&&!substitutions.getPageValue(1).getString("pyXSDName").isEmpty()) {
						int subCount = substitutions.size();
						for (int i = 1; i <= subCount; i++) {
							ClipboardPage subPage = substitutions.getPageValue(i);
							String subNS = subPage.getString("pyNamespaceURI");
							subNS = StringUtils.stripQuotes(subNS);
							String subName = subPage.getString("pyXSDName");
							String className = subPage.getString("pySubstituteClassName");
							String node = subName + DELIMITER2 + subNS + DELIMITER2_END;
							if (!rootNodeContext.equals("")) {
								node = rootNodeContext + DELIMITER + node;
							}
							substitutable= createSubstitutableString(node, className,nodePathsForelementSubMap);
						}
					} else {
						// fall back to the element substitutions configured on the rule
						Iterator<String> iterator = elementSubMap.keySet()
								.iterator();
						while (iterator.hasNext()) {
							String node = iterator.next();
							String className = elementSubMap.get(node);
							if (!rootNodeContext.equals("")) {
								node = rootNodeContext + DELIMITER + node;
							}
							substitutable= createSubstitutableString(node, className,nodePathsForelementSubMap);
						}
					}
					
					nodeListElementSubs.put(elementSubstitutionNode,
							substitutable);
				}

				// The class from pyContextClass replaces any value set earlier on this
				// ComplexNode.
				if (complexNode != null) {
					complexNode.contextClass = data.getString("pyContextClass");
				}
				// Apply rule with both keys set; an empty page property ends the assembly. The
				// first rule on a page stores its keys and 'key1,key2,nodePath'. Each later rule
				// appends ';key1,key2,nodePath' and marks several rules, so emit writes the
				// combined string, such as 'A,B,Order{x}\\Item{x};C,D,Order{x}\\Line{x}'.
				if (mappingMode.equals("rule")
						&& !data.getString("pyComponentRuleKey2").equals("")
						&& !data.getString("pyComponentRuleKey1").equals("")) {
					if (pgCtxStr.equals(""))
						return false;
					if (complexNode.parseRuleKey1 == null
							&& complexNode.parseRuleKey2 == null) {
						if (complexNode.isAlreadyConfigured()) {
							complexNode.hasMultipleApplyRuleSamePageContext = true;
						}

						complexNode.parseRuleKey1 = data
								.getString("pyComponentRuleKey1");
						complexNode.parseRuleKey2 = data
								.getString("pyComponentRuleKey2");
						if (!rootNodeContext.equals(""))
							complexNode.parseRuleKeys = complexNode.parseRuleKey1
									+ ","
									+ complexNode.parseRuleKey2
									+ ","
									+ rootNodeContext
									+ DELIMITER
									+ nodeNameStr
									+ DELIMITER2
									+ nodeNameSpace
									+ DELIMITER2_END;
						else
							complexNode.parseRuleKeys = complexNode.parseRuleKey1
									+ ","
									+ complexNode.parseRuleKey2
									+ ","
									+ nodeNameStr
									+ DELIMITER2
									+ nodeNameSpace
									+ DELIMITER2_END;
						complexNode.nodeName = nodeNameStr;
						complexNode.nameSpace = nodeNameSpace;
						// An apply rule on a whole named page, one whose context has no dot, is
						// not supported and ends the assembly.
						if (isNamePageContext) {
							if(!pageContext.contains(".")){
								if (oLog.isDebugEnabled())
									oLog.debug("\"named page configured for apply rule\" is not supported in 7.1 assembly for the parse xml rule "
											+ parseRuleName
											+ " "
											+ parseRuleURI
											+ ".");
								return false;
							}	
						}
					} else {
						complexNode.hasMultipleApplyRuleSamePageContext = true;
						complexNode.parseRuleKey1 = data
								.getString("pyComponentRuleKey1");
						complexNode.parseRuleKey2 = data
								.getString("pyComponentRuleKey2");
						if (!rootNodeContext.equals(""))
							complexNode.parseRuleKeys = complexNode.parseRuleKeys
									+ ";"
									+ complexNode.parseRuleKey1
									+ ","
									+ complexNode.parseRuleKey2
									+ ","
									+ rootNodeContext
									+ DELIMITER
									+ nodeNameStr
									+ DELIMITER2
									+ nodeNameSpace
									+ DELIMITER2_END;
						else
							complexNode.parseRuleKeys = complexNode.parseRuleKeys
									+ ";"
									+ complexNode.parseRuleKey1
									+ ","
									+ complexNode.parseRuleKey2
									+ ","
									+ nodeNameStr
									+ DELIMITER2
									+ nodeNameSpace
									+ DELIMITER2_END;
						complexNode.nodeName = nodeNameStr;
						complexNode.nameSpace = nodeNameSpace;

						if (isNamePageContext) {
							if (!pageContext.contains(".")) {
								if (oLog.isDebugEnabled())
									oLog.debug("\"named page configured for apply rule\" is not supported in 7.1 assembly for the parse xml rule "
											+ parseRuleName
											+ " "
											+ parseRuleURI
											+ ".");
								return false;
							}
						}
					}
					
				}
				
				if(repeatingContext!=null)
			    	complexNode.setRepeatInfo(repeatingContext);
				// Children inherit this node's context class. The page context is popped after
				// them, so siblings resolve against the parent's context.
				ClipboardProperty nodes=treeNode.getProperty("pyTreeNodes");
				for(int i=1;i<=nodes.size();i++){
					boolean isStatusGood=process(nodes.getPageValue(i),repeatingContext,xmlNodeContextClass,true);
					if(isStatusGood==false)
						return false;
			    }
				pageContexts.pop();
			}
			else{
				
				// A node that maps neither a value nor a page only groups its children, which are
				// processed with the same repeating context.
				ClipboardProperty nodes=treeNode.getProperty("pyTreeNodes");
				for( int i=1; i <= nodes.size(); i++ ){
					boolean isStatusGood=process(nodes.getPageValue(i),repeatingContext,xmlNodeContextClass,true);
					if(isStatusGood==false)
						return false;
				}
			}
			    // This pop is reached only on the successful path; every early false return ends
			    // the whole assembly.
			    nodeContexts.pop();
	     	}
		   return true;
		}	
	    
	 /**
	  * Appends node to the shared comma-separated substitutable list and records its class in the
	  * given map, where a later identical key overwrites it. Callers reset substitutable to an
	  * empty string first; two calls then give 'A{x},B{x}'.
	  */
	 private String createSubstitutableString(String node,String className,HashMap nodePathsForSubMap){
			if(!substitutable.isEmpty()){
				substitutable += ",";
			}
			substitutable += node;
			nodePathsForSubMap.put(node, className);
			return substitutable;
		}
    
    
 /**
  * One text value mapping, stored in a ComplexNode's children under its property name. Node paths
  * and repeat info are comma-separated lists that grow each time the same property is mapped
  * again. Type and mode are single characters that emit writes as char literals: type 'U' by
  * default, 'D' for date and 'M' for dateTime.
  */
 public class Node{
	   
		String repeatInfo=null;
		String defaultValue="";
		boolean hasDateType=false;
		boolean isParam=false;
	    String nodeName;
	    String nameSpace;
	    String nodePath;
	    // set when the node is configured as a repeating node
	    boolean configuredForRepeatingNode=false;
	    // if same property is configured at multiple nodes and configured only in one page context
	    // multpleNode flag is set true
	    boolean configuredAtMultipleNodes=false;    
	    char type='U';
	    boolean isArrayElement=false;
		boolean literal=false;
		boolean isAnyType=false;
		boolean isOverridenClass=false;
		/**
		 * Constructors that take no mode leave this at the char default of zero.
		 */
		char mode;
		
		public boolean isOverridenClass() {
			return isOverridenClass;
		}
		public void setOverridenClass(boolean isOverridenClass) {
			this.isOverridenClass = isOverridenClass;
		}
		public boolean isAnyType() {
			return isAnyType;
		}
		public void setAnyType(boolean isAnyType) {
			this.isAnyType = isAnyType;
		}
		public Node(String nodeName,String nameSpace,String nodePath){
	    	this.nodeName=nodeName;
	    	this.nameSpace=nameSpace;
	    	this.nodePath=nodePath;
	    	
	    }
		
	    public Node(String nodeName, String nameSpace, String nodePath, char mode,char type) {
				this.nodeName = nodeName;
				this.nameSpace = nameSpace;
				this.nodePath = nodePath;
				this.mode = mode;
				this.type=type;
		}
	    public Node(String nodeName, boolean isParam, String nameSpace, String nodePath, char mode,char type) {
			this.nodeName = nodeName;
			this.nameSpace = nameSpace;
			this.nodePath = nodePath;
			this.mode = mode;
			this.isParam = isParam;
			this.type=type;
		}
	    public Node(String nodeName, String nameSpace, String nodePath,String defaultVal, char mode,char type) {
			this.nodeName = nodeName;
			this.nameSpace = nameSpace;
			this.nodePath = nodePath;
			this.mode = mode;
			this.defaultValue=defaultVal;
			this.type=type;
	    }
		public Node(String nodeName,String nameSpace){
	    	this.nodeName=nodeName;
	    	this.nameSpace=nameSpace;
	    	
	    }
		public boolean isParam() {
			return isParam;
		}
	
		public String getDefaultValue() {
			return defaultValue;
		}
		
		public boolean isLiteral() {
			return literal;
		}
	
		public void setLiteral(boolean literal) {
			this.literal = literal;
		}
		
		public String getRepeatInfo() {
			return repeatInfo;
		}	
		public void setRepeatInfo(String repeatInfo) {
			this.repeatInfo = repeatInfo;
		}
		public String getNodePath() {
			return nodePath;
		}
	    public String getNodeName() {
			return nodeName;
		}
	    public String getNameSpace() {
			return nameSpace;
		}
		public boolean isConfiguredAtMultipleNodes() {
			return configuredAtMultipleNodes;
		}
	    
	    public void setConfiguredAtMultipleNodes(boolean isConfiguredAtMultipleNodes) {
			this.configuredAtMultipleNodes = isConfiguredAtMultipleNodes;
		}
	    /**
	     * Appends with a comma and no duplicate check, unlike ComplexNode.constuctNodePath.
	     */
	    public void addToNodePathList(String nodePath){
	    	if(this.nodePath==null)
	    		this.nodePath=nodePath;
	    	else{
	    		this.nodePath+=","+nodePath;
	    	}
	    	
	    }
	    /**
	     * Repeat info grows the same way: 'A{x}' and then 'A{x},B{x}'.
	     */
	    public void addToRepeteInfoList(String repeteInfo){
	    	if(this.repeatInfo==null)
	    		this.repeatInfo=repeteInfo;
	    	else{
	    		this.repeatInfo+=","+repeteInfo;
	    	}
	    }
	}
	
	/**
	 * A mapped page context. It holds its text Nodes by property name, the node paths mapped to
	 * it, apply rule keys, substitution flags, group subscript and repeating contexts, and emit
	 * reads all of these to write an addElementMapping call.
	 */
	public class ComplexNode extends Node {

		/**
		 * The map passed by initialize is stored directly, so the root ComplexNode uses the map
		 * that initialize created.
		 */
		HashMap<String, Node> children = null;
		boolean isTypeSub = false;
		boolean isElementSub = false;
		String parseRuleKey1 = null;
		String parseRuleKey2 = null;
		String contextClass = null;
		String parseRuleKeys = null;
		boolean hasMultipleApplyRuleSamePageContext = false;
		boolean alreadyConfigured = false;
		/**
		 * Separator for repeatingElements, which starts empty and gains '^' plus each new
		 * repeating context.
		 */
		private static final String REPEATINGELEMENTDELIMITER = "^";
		String repeatingElements = "";
		String groupSubscript = null;

		public ComplexNode(String nodeName, String nameSpace) {
			super(nodeName, nameSpace);
			this.children = new HashMap<String, Node>();
		}

		public ComplexNode(String nodeName, String nameSpace, HashMap children) {
			super(nodeName, nameSpace);
			this.children = children;
		}

		public ComplexNode(String nodeName, String nameSpace,
				String parseRuleKey1, String parseRuleKey2) {
			super(nodeName, nameSpace);
			this.children = new HashMap<String, Node>();
			this.parseRuleKey1 = parseRuleKey1;
			this.parseRuleKey2 = parseRuleKey2;
		}

		public ComplexNode(String nodeName, String nameSpace,
				HashMap children, String parseRuleKey1, String parseRuleKey2) {
			super(nodeName, nameSpace);
			this.children = children;
			this.parseRuleKey1 = parseRuleKey1;
			this.parseRuleKey2 = parseRuleKey2;

		}

		/**
		 * Adds a path unless that text already occurs anywhere in the list.
		 */
		public void constuctNodePath(String nodePath) {
			if (this.nodePath == null)
				this.nodePath = nodePath;
			else if (!this.nodePath.contains(nodePath))
				this.nodePath += "," + nodePath;
		}

		/**
		 * Returns everything after the first '^', so '^A{x}^B{y}' gives 'A{x}^B{y}'. With nothing
		 * recorded, indexOf gives -1 and the result is ''.
		 */
		public String getRepeatingInfo() {
			return repeatingElements.substring(repeatingElements
					.indexOf(REPEATINGELEMENTDELIMITER) + 1);
		}

		public boolean isTypeSub() {
			return isTypeSub;
		}

		public boolean isElementSub() {
			return isElementSub;
		}

		public String getParseRuleKey1() {
			return parseRuleKey1;
		}

		public String getParseRuleKey2() {
			return parseRuleKey2;
		}

		public String getParseRuleKeys() {
			return parseRuleKeys;
		}

		public boolean isMultipleApplyRuleSamePageContext() {
			return hasMultipleApplyRuleSamePageContext;
		}

		public boolean isAlreadyConfigured() {
			return alreadyConfigured;
		}

		public String getGroupSubscript() {
			return groupSubscript;
		}

		public void setGroupSubscript(String groupSubscript) {
			this.groupSubscript = groupSubscript;
		}

		/**
		 * The empty repeating context of non-repeating nodes is always contained in
		 * repeatingElements, so only non-empty contexts are added, each once; 'A{x}' turns '' into
		 * '^A{x}'.
		 */
		public void constuctNodePath(String nodePath, String repeatingString) {
			if (this.nodePath == null) {
				this.nodePath = nodePath;
			} else {
				if (!this.nodePath.contains(nodePath)) {
					this.nodePath += "," + nodePath;
				}
			}
			if (!repeatingElements.contains(repeatingString))
				repeatingElements += REPEATINGELEMENTDELIMITER
						+ repeatingString;

		}

	}		
 
}
