package com.lanritec.belvarex.generation.internal.stream.taghandler;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.util.StringUtils;

/**
 *
 * Class to encapsulate the code associated with boolean directives.
 *
 *
 */
public class BooleanDirective implements IBooleanPart
{
    private static final String VERSION = ModuleVersion.register("$Id: BooleanDirective.java 113561 2014-11-20 08:56:33Z TaylorWest $");

    private static final LogHelper Log = new LogHelper(BooleanDirective.class);

    public static final BooleanDirective MODE_INPUT = new BooleanDirective("tools.useModeInput()");

    public static final BooleanDirective MODE_DISPLAY = new BooleanDirective("(!tools.useModeInput())");

    public static final BooleanDirective INPUT_ENABLED = new BooleanDirective("tools.hasInputEnabled()");

    private final String mGeneratedJava;

    /**
     *
     * General factory method for type directives
     *
     */
    static IScalarPart createTypeDirective(String aRemainder)
    {
        // aRemainder is appended as-is and must name a PropertyInfo constant, or the generated
        // Java will not compile.
        return new BooleanDirective(StringUtils.concat(0, "tools.getActive().getType() == PropertyInfo.", aRemainder));
    }

    /**
     *
     * parse the argument to isPresent out of the string and then generate the java to match.
     *
     */
    static IScalarPart createIsPresentDirective(String aInput)
    {
        // first strip out the "isPresent(" at the beginning and the ")" at the end
        int nStartParen = aInput.indexOf('(');
        // This uses the first ')' in the input, so a lookup name that itself contains ')' is cut
        // short. If there is no ')', the substring call throws.
        int nEndParen = aInput.indexOf(')');

        // we know we want everything in between
        String sLookupName = aInput.substring(nStartParen + 1, nEndParen);

        // sLookupName is inserted into a Java string literal without escaping, so quotes in it
        // break the generated code.
        return new BooleanDirective("tools.getStepPage().getIfPresent(\"" + sLookupName + "\" , true) != null");
    }

    static IScalarPart createHasValueDirective(String aInput)
    {
        // first strip out the "hasValue(" at the beginning and the ")" at the end
        int nStartParen = aInput.indexOf('(');
        int nEndParen = aInput.indexOf(')');

        // we know we want everything in between
        String sLookupName = aInput.substring(nStartParen + 1, nEndParen);

        // The generated code calls getIfPresent twice: once for the null check and again for
        // isEmpty.
        return new BooleanDirective("tools.getStepPage().getIfPresent(\"" + sLookupName
                + "\")!=null && !tools.getStepPage().getIfPresent(\"" + sLookupName + "\").isEmpty()");
    }

    /**
     *
     * Constructor ... private 'cause we want the default singletons to be created here.
     *
     */
    private BooleanDirective(String aGeneratedJava)
    {
        mGeneratedJava = aGeneratedJava;
    }

    /**
     *
     * Public method that will return the Java for a boolean directive
     *
     */
    public String getJava()
    {
        return mGeneratedJava;
    }
}
