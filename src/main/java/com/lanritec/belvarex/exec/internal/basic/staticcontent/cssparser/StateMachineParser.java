/*
 * Parses CSS text one character at a time into a Stylesheet of containers and rules, then writes
 * CSS back out from that model. A caller supplies text and options through the setters and then
 * calls parse, which copies the text into a char array, runs processCss and generates the output;
 * parse drops the text buffer and clearCaches nulls the working fields, so each instance parses
 * one document. While scanning, a stack of State objects tracks open comments, open blocks and
 * pending rtl annotations: a '{' pushes a block carrying the text read so far as its name, and the
 * matching '}' turns it into either a CSSRule or, if another block opened inside it, a Container.
 * In RTL mode, text between the processed markers is kept verbatim and emitted ahead of the
 * generated CSS, the whole wrapped in the same markers.
 */
package com.lanritec.belvarex.exec.internal.basic.staticcontent.cssparser;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.runtime.ICSSParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * State machine based CSS Parser
 */
public class StateMachineParser implements ICSSParser {
	
	// Module Version
    private static final String VERSION = ModuleVersion.register("$Id: StateMachineParser.java 163789 2015-11-17 14:50:02Z JohnDoe $");
    
    /**
     * Prefix that makes a closing block a MEDIA container; it is also a symbol table key.
     */
    private static final String MEDIA = "@media";
    /**
     * In RTL mode, input between this marker and the end marker is copied verbatim rather than
     * parsed, and the output is wrapped in the pair. The start marker is 20 characters long, which
     * is why the '/' case checks the slash plus 19 look-ahead characters and then skips 20.
     */
    private static final String PROCESSED_START_MARKER = "/*AUTOGEN:RTLSTART*/";
    private static final String PROCESSED_END_MARKER = "/*AUTOGEN:RTLEND*/";

    /**
     * Maps exact literal strings to states; lookups build the current character plus a fixed
     * number of following characters, so a key matches only when that whole span is present.
     */
    private Map<String, State.States> symbolTable = new HashMap<String, State.States>();
    private Set<String> donotOptimizeSymbols = new HashSet<String>(); // Do not optimize rules if these symbols are present.
    private List<String> processedContent = new ArrayList<String>();      	// List of Auto generated css blocks.
    private int currentPos = 0; 				// Current parsing cursor position
    private char[] cssContentArr;				// array of character to be parsed
    /**
     * Number of characters in cssContentArr; every index check in the scanner compares against it.
     */
    private int cssLength;

    // Stack to maintain pending states eg: Container to open, rule to close etc.
    private Stack<State> stateStack = new Stack<State>();

    // Stack to maintain pending containers
    private Stack<Container> containerStack = new Stack<Container>();

    // CSS content to be parsed
    private StringBuilder cssContent = new StringBuilder();

    // Properties kept in current property block
    private List<CSSProperty> properties = new ArrayList<CSSProperty>();

    /**
     * Only setMode("rtl") sets this; when false, the rtl annotations and processed markers are
     * read as plain comments.
     */
    private boolean inRTLMode = false;
    private boolean bParseAnnotation = true;
    private boolean forIE9 = false;
    /**
     * Rank handed to the next rule that addRule keeps; it starts at 1 and rises by one per
     * non-empty rule, so ranks follow document order.
     */
    private int currentRank = 1;
    
    /* Holds the RTL replace string(raw string) sent via annotations. Will be nullified once assigned to next property. 
     Annotations are applied only to the next property.
     */
    private String localRTLReplaceString;		
    /**
     * Only passed on to StringifyParams when the CSS is generated.
     */
    private Set selectorSet = null;
  
    private StringBuilder currentToken = new StringBuilder();	// Current CSS name-value pair: background: red
    private CSSProperty currentProp = new CSSProperty();		// Current CSS Property.
    private Stylesheet stylesheet = new Stylesheet();   //place holder for all the containers
    private Container currentContainer = null;  //  current container which holds list of rules.


    @Override
    public void setMode(String mode) {
        // Any other value leaves the current mode unchanged, so RTL mode cannot be switched off
        // through this method.
        if("rtl".equals(mode)) {
            inRTLMode = true;
        }
    }

    @Override
    public void disableAnnotationParsing(){
        bParseAnnotation = false;
    }

    @Override
    public void enableAnnotationParsing(){
        bParseAnnotation = true;
    }

    @Override
    public void appendContent(String content) {
        // Content must be supplied before parse, which reads the buffer once and then drops it.
        cssContent.append(content);
    }

    @Override
    public void setContent(String content) {
        cssContent = new StringBuilder(content);
    }

    @Override
    public void setSelectors(Set selectorSet) {
        this.selectorSet = selectorSet;
    }

    @Override
    public void setForIE9(boolean forIE9) {
        this.forIE9 = forIE9;
    }
    
    /**
     * Parse and convert to CSS string
     * @return CSS string
     */
    @Override
    public String parse() {
        // This first default container, already registered in the stylesheet, receives top-level
        // rules that appear before any container block.
        currentContainer = stylesheet.getNewContainer(Container.Type.DEFAULT);

        cssLength = cssContent.length();
        // The text is copied into a char array for indexed access by the scanner; the buffer is
        // then released, so a second call to parse on this instance has no content to read.
        cssContentArr = new char[cssLength];
        cssContent.getChars(0, cssLength, cssContentArr, 0);
        cssContent = null;
        
        initSymbolTable();
        initDonotOptimizeSymbols();

        processCss();

        StringBuilder finalContent = new StringBuilder();
        // In RTL mode the preserved blocks come first, in input order, followed by the newly
        // generated CSS, regardless of where the preserved blocks sat in the input.
        if(inRTLMode){
        	finalContent.append(PROCESSED_START_MARKER);
        	for (String pC : processedContent) {
                // With IE9 output, each preserved block is passed through injectIE9Delimiter so it
                // is split by selector count.
                if (forIE9) {
                    finalContent.append(injectIE9Delimiter(pC));
                } else {
                    finalContent.append(pC);
                }
        	}
        	finalContent.append(generateCSS());
        	finalContent.append(PROCESSED_END_MARKER);
        }else{
        	finalContent = generateCSS();
        }
        return finalContent.toString();
    }
    
    /**
     * Each regex match is one "selectors{body}" rule, copied as is; the comma-separated selectors
     * are counted across rules, and once the running total exceeds IE9_DELIMITER_COUNT the
     * delimiter is appended after that rule and the count restarts. With one selector per rule,
     * the delimiter follows rule 4001, then rule 8002.
     */
    private String injectIE9Delimiter(String inputCSSText) {
        Pattern rulePattern= Pattern.compile("([^{]*)\\{([^}]*)\\}");
        StringBuilder css = new StringBuilder(2048);
        Matcher matcher = rulePattern.matcher(inputCSSText);
        int numselectors =0;
        while(matcher.find()) {
            css.append(matcher.group(0));
            String listSelectors = matcher.group(1).trim();
            String[] selectors = listSelectors.split(",") ;
            numselectors += selectors.length;
            if(numselectors>StringifyParams.IE9_DELIMITER_COUNT) {
                css.append(StringifyParams.IE9_DELIMITER);
                numselectors=0;
            }
        }

        return css.toString();
    }

    /**
     * Initialize symbol table used for symbol lookup
     */
    private void initSymbolTable() {
        // Both annotation keys are 14 characters long, matching the current '/' plus the 13
        // look-ahead characters tested in processCss.
        symbolTable.put("/*rtl:ignore*/", State.States.RTL_CONVERSION_IGNORE);
        symbolTable.put("/*rtl:replace{", State.States.RTL_CONVERSION_REPLACE_START);
        // Closes an rtl:replace annotation; it is matched only while that annotation is open,
        // otherwise '}' closes a block.
        symbolTable.put("}*/", State.States.RTL_CONVERSION_REPLACE_END);

        symbolTable.put(MEDIA, State.States.AT_MEDIA);

        symbolTable.put("/*", State.States.COMMENT_START);
        symbolTable.put("*/", State.States.COMMENT_END);

    }

    /**
     * Rules whose trimmed name equals an entry here have optimisation disabled in addRule.
     */
    private void initDonotOptimizeSymbols() {
        donotOptimizeSymbols.add("@font-face");
    }

    /**
     * Process CSS using state based processor
     */
    private void processCss() {

        // Each branch leaves currentPos on the last character it consumed, so the increment at the
        // end of the loop moves to the first unread one.
        while (currentPos < cssLength) {
            char c = cssContentArr[currentPos];
            State.States state = State.States.EMPTY;

            switch (c) {

                // Handle Whitespaces
                case ' ':
                    // A run of spaces collapses to one: the loop advances to the last space, and
                    // only that one is appended.
                    while(currentPos+1 < cssLength) {
                        if (cssContentArr[currentPos+1] == ' ') {
                            currentPos++;
                        } else {
                            break;
                        }
                    }
                    handleChar();
                    break;

                // Handle Block start   {
                case '{':
                    handleBlockStartState();
                    break;

                // Handle rules  }
                case '}':
                    // Check for Rtl Replace end  }*/
                    if (inRTLMode) {
                        if (getCurrentState() == State.States.RTL_CONVERSION_REPLACE_START) {
                            state = symbolTable.get(String.valueOf(c) + lookAhead(2));
                            if (state == State.States.RTL_CONVERSION_REPLACE_END) {
                            	stateStack.pop();
                                currentPos += 2;
                                localRTLReplaceString = getCurrentToken();
                                clearCurrentToken();
                                break;
                            }
                        }
                    }
                    handleBlockEndState();
                    break;

                // Handle Property separator
                case ';':
                    handleSemiColonState();
                    break;

                // All possible tokens needing look ahead/behind
                case '/':
                    if (inRTLMode) {
                        // Check for Rtl Ignore starting /*rtl:ignore*/
                        state =  symbolTable.get(String.valueOf(c) + lookAhead(13));
                        // lookAhead returns "" when fewer than 13 characters remain, so the key
                        // cannot match near the end of input.
                        if(state == State.States.RTL_CONVERSION_IGNORE){
                        	stateStack.push(newState(state));
                            // Skipping 13 places currentPos on the closing '/', and the loop
                            // increment moves past it.
                            currentPos+=13;
                            break;
                        }

                        // Check for Rtl Replace starting  /*rtl:replace{
                        state =  symbolTable.get(String.valueOf(c) + lookAhead(13));
                        if(state == State.States.RTL_CONVERSION_REPLACE_START){
                            stateStack.push(newState(state));
                            currentPos+=13;
                            // Text read before the annotation is dropped, so the token holds only
                            // the replacement text.
                            clearCurrentToken();
                            break;
                    	}
                    	
                        // Check for Rtl Processed start marker /*AUTOGEN:RTLSTART*/
                        if ((String.valueOf(c) + lookAhead(19)).equals(PROCESSED_START_MARKER)) {
                            currentPos += 20;
                            handleProcessedMarker();
                            break;
                        }
                    }
                    
                    // handle /*
                    state =  symbolTable.get(String.valueOf(c) + lookAhead());
                    if(state == State.States.COMMENT_START){
                        if(getCurrentState() != State.States.COMMENT_START) {
                            stateStack.push(newState(state));
                            currentPos++;
                        }
                        break;
                    }
                    
                    // Handle //
                    if ((String.valueOf(c) + lookAhead()).equals("//") && !isCurrentState(State.States.COMMENT_START)) {
                        currentPos += 2;
                        
                        char next = cssContentArr[currentPos];
                        while (true) {
                            if (next == '\n' || next == '\r') {
                                break;
                            }
                            currentPos++;
                            if (currentPos >= cssLength) {
                                break;
                            }
                            next = cssContentArr[currentPos];
                        }
                        break;
                    }

                    handleChar();
                    break;

                case '*':
                    // Check for comment end
                    state =  symbolTable.get(String.valueOf(c) + lookAhead());
                    if(state == State.States.COMMENT_END){
                        // The pushed COMMENT_END is popped straight away by handleCommentEnd,
                        // which then pops states down to and including the nearest COMMENT_START.
                        stateStack.push(newState(state));
                        currentPos++;
                        handleCommentEnd();
                        break;
                    }
                    handleChar();
                    break;

                // Line breaks are dropped without adding a space, so only spaces and tabs separate
                // words in the collected text.
                case '\r':
                case '\n':
                    // Ignore
                    break;

                default:
                    handleChar();
                    break;
            }
            currentPos++;
        }
        handleEndOfFile();
    }

    /**
     * Creates new state object for given state
     */
    private State newState(final State.States s){
        State state = new State();
        state.state = s;
        return state;
    }

    /**
     * Creates new container object
     */
    private Container newContainer() {
        return new Container(Container.Type.DEFAULT);
    }

    private boolean isCurrentState(State.States state) {
        return getCurrentState() == state;
    }

    private char getCurrentChar() {
        return cssContentArr[currentPos];
    }


    private String lookAhead() {
        return (currentPos + 1 < cssLength) ? String.valueOf(cssContentArr[currentPos+1]) : "";
    }

    /**
     * Returns the noOfCharacters characters after currentPos, not including the current one, or ""
     * unless all of them exist. For example, at currentPos 5, lookAhead(2) returns the characters
     * at 6 and 7.
     */
    private String lookAhead(int noOfCharacters) {
        if(currentPos + noOfCharacters < cssLength) {

            StringBuilder lookAhead = new StringBuilder();

            for(int i=1 ; i <= noOfCharacters ; i++) {
                lookAhead.append(cssContentArr[currentPos+i]);
            }
            return lookAhead.toString();
        }
        return "";
    }

    private String lookBehind() {
        return (currentPos > 0) ? String.valueOf(cssContentArr[currentPos-1]) : "";
    }


    /**
     * Handle any character which is not a token
     */
    private void handleChar() {
        // Inside a block comment, characters are discarded.
        if(getCurrentState() == State.States.COMMENT_START) {
            return;
        }

        char c = cssContentArr[currentPos];

        currentToken.append(c);

        // Inside an rtl:replace annotation, text is kept raw, without the bracket and quote
        // grouping of handleSpecialChar.
        if(getCurrentState() == State.States.RTL_CONVERSION_REPLACE_START) {
            return;
        }

        handleSpecialChar();
    }

    /**
     * Handle RTL preprocessed content. Skip till processed marker
     */
    private void handleProcessedMarker() {
    	
    	// Copies characters into the token until the 18-character end marker, then stores the
    	// trimmed text as one preserved block; adding 18 steps over the marker.
    	char c = cssContentArr[currentPos];
    	
    	while(currentPos < cssLength){
    		if(c == '/' && (String.valueOf(c) + lookAhead(17)).equals(PROCESSED_END_MARKER)){
    			currentPos+=18;
    			break;
    		}
    		currentToken.append(c);
            currentPos++;
            c = cssContentArr[currentPos];
    	}
    	
    	processedContent.add(getCurrentToken());
    	clearCurrentToken();
    }
    
    /**
     * Handle characters with multiple tokens associated. Eg: url() eg: data-uri which have comment chars
     */
    private void handleSpecialChar() {

        // Brackets and quotes are read in one pass, so any ';', '{', '}' or "//" inside them stays
        // as text; for example, url(data:image/png;base64,AB) stays one piece. For '(' a depth
        // count tracks nesting: in "url(a(b))" it goes 1, 2, 1, 0 and stops at the final ')'. A
        // quoted run ends at the next matching quote character. If input ends first, the method
        // returns with currentPos at cssLength, which ends the main loop.
        char c = cssContentArr[currentPos];
        char endChar = c;
        if (c == '(') {
            int occ = 1;
            while(occ > 0) {
                currentPos++;
                if(currentPos >= cssLength)
                    return;
                c = cssContentArr[currentPos];
                currentToken.append(c);
                if (c == ')') {
                    occ--;
                } else if (c == '(') {
                    occ++;
                }
            }
        } else if(c == '\'' || c == '"') {
            do{
                currentPos++;
                if(currentPos >= cssLength) {
                    return;
                }
                c = cssContentArr[currentPos];

                currentToken.append(c);
            }while(c != endChar);
        }
    }

    /**
     * Received block start char
     */
    private void handleBlockStartState() {
        // Braces inside comments or replacement text are ignored.
        if(getCurrentState() == State.States.COMMENT_START || getCurrentState() == State.States.RTL_CONVERSION_REPLACE_START) {
            return;
        }

        // A '{' inside an open block makes that block a container, such as @media, rather than a
        // plain rule. An rtl:ignore waiting for the new rule sits above that block.
        int blockIndex = stateStack.size() - (isCurrentState(State.States.RTL_CONVERSION_IGNORE) ? 2 : 1);
        if (blockIndex >= 0 && State.States.BLOCK_START == stateStack.get(blockIndex).state) {
            State state = stateStack.get(blockIndex);
            state.isLeaf = false;
        }

        // The trimmed text read since the last boundary becomes the block name, such as "@media
        // print" or "a:hover".
        State state = new State();
        state.token = getCurrentToken();
        state.state = State.States.BLOCK_START;
        stateStack.push(state);

        clearCurrentToken();
    }

    /**
     * Received block end character
     */
    private void handleBlockEndState() {
    	
    	// Pending COLON states are discarded before looking for the block being closed.
    	if(getCurrentState() == State.States.COLON){
    		while (!stateStack.isEmpty() && getCurrentState() == State.States.COLON) {
    			stateStack.pop();
    		}
    	}

    	// An rtl:ignore pushed before a last property with no trailing ';' sits above the block.
    	boolean ignoreLastProperty = inRTLMode && getCurrentState() == State.States.RTL_CONVERSION_IGNORE;
    	if (ignoreLastProperty) {
    		stateStack.pop();
    	}
    	
        // Trace of "@media print { a { color: red } }": the first '{' pushes "@media print", the
        // second marks it non-leaf and pushes "a". The first '}' makes rule a and stores it on the
        // media state, and the second builds the MEDIA container, which the now empty stack sends
        // to the stylesheet.
        if (getCurrentState() == State.States.BLOCK_START) {
            State state = stateStack.pop();

            // A last property with no trailing ';' is still in the token, such as "color:red" in
            // "a{color:red}", and is parsed here the same way handleSemiColonState would parse it.
            if(!getCurrentToken().equals("")) {
                if(updateCurrentProperty()) {
                    if (inRTLMode) {
                        // An rtl:ignore pushed before this property was taken off above the block.
                        if (ignoreLastProperty) {
                            currentProp.setIgnoreRTLConversion(true);
                        }
                        if (localRTLReplaceString != null) {
                            currentProp.setRtlReplacementString(localRTLReplaceString);
                            localRTLReplaceString = null;
                        }
                    }

                    properties.add(currentProp);
                }
                clearCurrentProperty();
                clearCurrentToken();
            }

            // A block that never saw a nested '{' becomes a rule holding the properties gathered
            // since the last rule; a block that did becomes a container holding the rules that
            // addRule stored on its state.
            if (state.isLeaf) {
                // Create Rule and add to previous Container
                CSSRule rule = new CSSRule();
                rule.setName(state.token);
                rule.putProperties(properties);
                addRule(rule);

                clearProperties();
            } else {
                //Rule block
                Container container = newContainer();
                container.putAll(state.rules);
                container.setName(state.token);

                // For example, "@media screen and (max-width:600px)" gives a MEDIA container; any
                // other name keeps the default type.
                if(( state.token !=null) && (state.token.startsWith(MEDIA))) {
                    container.setType(Container.Type.MEDIA);
                }

                // Containers wait on containerStack until the outermost block closes.
                containerStack.push(container);
            }
            
            // When the outermost block closes, the first container popped goes into the stylesheet
            // and each further one is nested inside the one popped before it. A fresh default
            // container is then opened, so later top-level rules are written after this block.
            if (stateStack.isEmpty()) {
            	if(!containerStack.isEmpty()) {
                    Container parent = containerStack.pop();
                    stylesheet.add(parent);

                    while(containerStack.isEmpty() == false) {
                        Container child = containerStack.pop();
                        parent.addContainer(child);
                        parent = child;
                    }
                    currentContainer = stylesheet.getNewContainer(Container.Type.DEFAULT);
            	}
            }
        }
    }

    /**
     * Pops states until a COMMENT_START has been popped, so the comment state and anything pushed
     * after it are cleared.
     */
    private void handleCommentEnd() {

        State top = null;
        while (!stateStack.isEmpty()) {
            top = stateStack.pop();
            if(top.state == State.States.COMMENT_START) {
                break;
            }
        }

        if(top == null) {
            System.out.println("Char "+currentPos+": Missing comment start token");
        }
    }

    // Rules Added to container at parsing time

    private void addRule(CSSRule rule) {

        // Rules that report themselves empty get no rank and are not stored.
        if(rule.isEmpty())
            return;

        rule.setRank(currentRank++);
        rule.setName(rule.getName().trim());

        // The name is trimmed first, so "@font-face " also matches and disables optimisation.
        if (donotOptimizeSymbols.contains(rule.getName())) {
            rule.disableOptimization();
        }

        // Inside an open block the rule belongs to that block, which sits below an rtl:ignore
        // marker placed before the rule. At top level it goes to the current container, which
        // also sees all containers.
        int blockIndex = stateStack.size() - (isCurrentState(State.States.RTL_CONVERSION_IGNORE) ? 2 : 1);
        if(blockIndex >= 0 && State.States.BLOCK_START == stateStack.get(blockIndex).state) {
            // Top state could be scss Block or Media Block.
            State state = stateStack.get(blockIndex);
            state.rules.add(rule);
        } else {
            currentContainer.put(rule, stylesheet.getContainers());
        }

        // An rtl:ignore placed before the rule is back on top once the rule's own block has been
        // popped, so it applies to this rule and is consumed here.
        if (inRTLMode) {
            if (getCurrentState() == State.States.RTL_CONVERSION_IGNORE) {
                rule.setIgnoreRTLConversion(true);
                stateStack.pop();
            }
        }
    }

    private void handleSemiColonState() {
        // A ';' inside comments or replacement text is ignored.
        if(getCurrentState() == State.States.COMMENT_START || getCurrentState() == State.States.RTL_CONVERSION_REPLACE_START) {
            return;
        }

        // Text with no colon is discarded together with the token.
        if(!updateCurrentProperty()) {
            clearCurrentProperty();
            clearCurrentToken();
            return;
        }

        // An rtl:ignore or replacement string read before this property applies only to it and is
        // consumed here.
        if (inRTLMode) {
            if (getCurrentState() == State.States.RTL_CONVERSION_IGNORE) {
                currentProp.setIgnoreRTLConversion(true);
                stateStack.pop();
            }
            if (localRTLReplaceString != null) {
                currentProp.setRtlReplacementString(localRTLReplaceString);
                localRTLReplaceString = null;
            }
        }

        properties.add(currentProp);
        clearCurrentProperty();
        clearCurrentToken();
    }

    private boolean updateCurrentProperty() {

        // Splits at the first colon, so "background:url(a:b)" gives name "background" and value
        // "url(a:b)", both trimmed. When there is no colon, it returns false and changes nothing.
        String token = getCurrentToken();
        int colonIndex = token.indexOf(':');
        if(colonIndex == -1) {
            return false;
        }
        String name  = token.substring(0, colonIndex).trim();
        String value = token.substring(colonIndex+1,token.length()).trim();

        currentProp.setName(name);
        currentProp.setValue(value);

        return true;
    }

    private void handleColonState() {
        State.States cState = getCurrentState();
        if(cState == State.States.COMMENT_START || cState == State.States.RTL_CONVERSION_REPLACE_START) {
            return;
        }

        State state = new State();
        state.state = State.States.COLON;
        state.token = getCurrentToken();
        stateStack.push(state);

        clearCurrentToken();
    }

    private State.States getCurrentState() {
        // Returns EMPTY for an empty stack, so callers can compare without checking its size.
        if (stateStack.isEmpty()) {
            return State.States.EMPTY;
        }
        return stateStack.peek().state;
    }

    private void handleSelector() {
    }

    private void handleProperty() {
    }

    private String getCurrentToken() {
        // The token is trimmed, so a token of only spaces counts as empty.
        return currentToken.toString().trim();
    }

    private void clearCurrentToken() {
        currentToken = new StringBuilder();
    }

    private void clearCurrentProperty() {
        currentProp = new CSSProperty();
    }

    private void handleEndOfFile() {

        // Clear all  caches
        clearCaches();
    }

    private void clearProperties() {
        properties = new ArrayList<CSSProperty>();
    }

    private void clearRules() {
    }


    private Container getOrCreateContainer() {
        if (containerStack.isEmpty()) {
            currentContainer = newContainer();
            containerStack.push(currentContainer);
        }
        return containerStack.peek();
    }

    /**
     * Releases the scanning buffers after processCss; the stylesheet, processedContent and
     * settings stay, so generateCSS can still run afterwards.
     */
    private void clearCaches() {
        currentContainer = null;
        cssContentArr=null;
        currentProp = null;
        currentToken = null;
    }

    /* Holds the CSS generation settings */
    class StringifyParams{
        /**
         * Used by injectIE9Delimiter: a delimiter is appended once more than this many selectors
         * have been counted.
         */
        public static final int IE9_DELIMITER_COUNT = 4000;
        public static final String IE9_DELIMITER = "DELIM_4000";

        /**
         * These fields carry settings into Container.toString; currentSelectorCount starts at 0
         * for each generateCSS call.
         */
        public boolean forIE9 = false;
        public int currentSelectorCount = 0;
        public boolean inRTLMode = false;
        public Set selectorSet = null;

        public StringifyParams(boolean forIE9, int selectorCountIE9Delim, boolean inRTLMode, Set selectorSet){
            this.forIE9 = forIE9;
            this.currentSelectorCount = selectorCountIE9Delim;
            this.inRTLMode = inRTLMode;
            this.selectorSet = selectorSet;
        }
    }

    /**
     * Dump CSS from parsed Containers. Format CSS based on parse params passed in
     * @return generated CSS
     */
    private StringBuilder generateCSS() {

        StringBuilder finalCss = new StringBuilder();

        StringifyParams sp = new StringifyParams(forIE9,0,inRTLMode , selectorSet);

        // Containers are written in the order they were added, each given the same settings
        // object.
        List<Container> containers = stylesheet.getContainers();
        for(Container container: containers) {
            finalCss.append(container.toString(sp));
        }
        return finalCss;
    }
}
