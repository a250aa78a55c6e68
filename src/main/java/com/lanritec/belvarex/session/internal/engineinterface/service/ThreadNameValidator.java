package com.lanritec.belvarex.session.internal.engineinterface.service;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;

class ThreadNameValidator{


	private static final String VERSION = com.lanritec.belvarex.priv.ModuleVersion.register("$Id: ThreadNameValidator.java 40574 2012-11-30 18:39:25Z DevUserB $");

    private static final com.lanritec.belvarex.priv.LogHelper oLog =
        new com.lanritec.belvarex.priv.LogHelper(ThreadNameValidator.class);

    private final String mValidatingRegEx;

    private final boolean mErrorOnInvalidThreadName;

    /**
     * Created eagerly at class load, so both settings are read once and later changes need a
     * restart.
     */
    private static final ThreadNameValidator gInstance = new ThreadNameValidator();

    public static final ThreadNameValidator getInstance(){
        return gInstance;
    }

    private ThreadNameValidator(){
    	 mErrorOnInvalidThreadName = com.lanritec.belvarex.common.PREngineProvider.getExec().getSettings().getAsBoolean("/initialization/ErrorOnInvalidThreadName", true);
    	 
        oLog.info("/initialization/ErrorOnInvalidThreadName set to " + mErrorOnInvalidThreadName);

        String additionalValidCharacters = com.lanritec.belvarex.common.PREngineProvider.getExec().getSettings().getSetting("/initialization/AdditionalValidCharactersInThreadNames");
        oLog.debug("/initialization/AdditionalValidCharactersInThreadNames set to " + additionalValidCharacters);
        Set<String> additionalCharacterSet = parseAdditionalValidCharactersOption(additionalValidCharacters);
        // The regex is fixed at construction; isThreadNameValid(String) always uses it.
        mValidatingRegEx = buildWhitelistRegex(new ArrayList<String>(additionalCharacterSet));
        oLog.info("validating regex: " + mValidatingRegEx);
    }

    /*
     * This should be a semicolon delimited list of characters that the caller wants to allow in thread names
     * in addition to the default ones. Each value must be a single character or a single URL encoded
     * character (%xx); any other value is dropped. A literal ; can be allowed by giving ;;;.
     *
     * Note that this string will be treated as part of a character class [..] in a regex string, so certain
     * characters are escaped when the regex is built.
     *
     * Sample input: @;^;\;## adds @, ^, and \ as valid characters and drops '##'.
     *
     * @param aSemiColonDelimitedList
     * @return set of *valid* character options. No blank strings will be in this set.
     */
    Set<String> parseAdditionalValidCharactersOption(String aSemiColonDelimitedList){
        Set<String> additionalCharacterSet = new HashSet<String>();
        if(aSemiColonDelimitedList != null){

        	// A semicolon is also the delimiter, so ";;;" is the only way to allow it; the
        	// tokenizer never yields ";" as a token.
        	if(aSemiColonDelimitedList.indexOf(";;;") >=0)
        	{
        		additionalCharacterSet.add(";");
    		}
    		 StringTokenizer tokenizer = new StringTokenizer(aSemiColonDelimitedList, ";");
            while (tokenizer.hasMoreTokens()) {
                String nextToken = tokenizer.nextToken();
                boolean acceptChar = false;
                // A one-character value is accepted as a literal; a three-character value only if
                // it is % followed by two hex digits. Any other length is dropped.
                if(nextToken.length()==1){
                    // just one unencoded char. Allow it.
                    acceptChar = true;
                }else if(nextToken.length()==3){
                    // could be a URL encoded char.
                    acceptChar = nextToken.matches("%[A-Fa-f0-9]{2}");
                }
                if(acceptChar){
                    additionalCharacterSet.add(nextToken);
                } else {
                    oLog.info("dropping unrecognized char: '" + nextToken +"'. Values between semicolons must be a single char or a single URL encoded char.");
                }
            }
        }
        return additionalCharacterSet;
    }

    /**
     * @param aRegexToUse regex to match the thread name against. If null the instance's regex is used.
     */
    boolean isThreadNameValid(String aThreadName, String aRegexToUse)
    {
        if(aThreadName!=null)
        {
            // String.matches needs the whole name to match, so one disallowed character makes the
            // name invalid.
            return  aThreadName.matches(aRegexToUse == null ? mValidatingRegEx : aRegexToUse);
        }
        // A null name is always invalid.
        return false;
    }

    public boolean isThreadNameValid(String aThreadName){
        return isThreadNameValid(aThreadName, mValidatingRegEx);
    }

    public boolean shouldReturnErrorForInvalidThreadName(){
        return mErrorOnInvalidThreadName;
    }

    String buildWhitelistRegex(List<String> aAllowedCharacters){
        List<String> encodedCharsToAllow = new ArrayList<String>();
        StringBuilder regexBuf = com.lanritec.belvarex.priv.factory.StringBuilderFactory.acquire();
        // Base class: word characters, space, slash, ampersand, hyphen and dollar.
        regexBuf.append("([\\w /&\\-\\$");
        for(String allowedChar : aAllowedCharacters){
            if(allowedChar.length() == 1){
                // need to escape
                if(allowedChar.matches("[\\[\\\\\\^\\$\\.\\|\\?\\*\\+\\(\\)\\{\\}]")){
                    allowedChar = "\\" + allowedChar;
                }
                regexBuf.append(allowedChar);
            } else {
                // should be in the form of %xx
                encodedCharsToAllow.add(allowedChar);
            }
        }
        // "%20" is always allowed, and each %xx value becomes its own alternative because it
        // cannot sit inside a character class.
        regexBuf.append("]|(%20)");
        if(encodedCharsToAllow.size() > 0){
            for(String allowedEncodedChar : encodedCharsToAllow){
                regexBuf.append("|(").append(allowedEncodedChar).append(")");
            }
        }
        // Example: with "@" and "%2F" the result is ([\w /&\-\$@]|(%20)|(%2F))*; the trailing *
        // lets an empty name match.
        regexBuf.append(")*");
        return com.lanritec.belvarex.priv.factory.StringBuilderFactory.exchangeForString(regexBuf);
    }
}
