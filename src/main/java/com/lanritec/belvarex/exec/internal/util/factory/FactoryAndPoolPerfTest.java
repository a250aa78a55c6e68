/*
 * Runs one pass over the shared object pools. Each factory gets an acquire followed by a release,
 * some at several sizes, then there is a property-reference lookup and a series of upper- and
 * lower-case conversions. The string-builder steps append a time-based suffix, so their contents
 * vary between calls. Two of those steps hand the builder back through exchangeForString instead
 * of release. A plain counter goes up after each step and is returned, so a caller can check that
 * the pass ran to the end.
 */
package com.lanritec.belvarex.exec.internal.util.factory;

import com.lanritec.ibm.icu.util.GregorianCalendar;
import com.lanritec.ibm.icu.util.TimeZone;
import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.clipboard.PropertyReferencePool;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.ByteArrayFactory;
import com.lanritec.belvarex.priv.factory.CharArrayFactory;
import com.lanritec.belvarex.priv.factory.GregorianCalendarFactory;
import com.lanritec.belvarex.priv.factory.IntArrayFactory;
import com.lanritec.belvarex.priv.factory.ObjectArrayFactory;
import com.lanritec.belvarex.priv.factory.StackFactory;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.util.Stack;

public class FactoryAndPoolPerfTest 
{
    public static final String VERSION = ModuleVersion.register("$Id: FactoryAndPoolPerfTest.java 0 2019-10-10 14:59:04Z - $");
    
    /** 
    * Exercises each factory and pool once.
    * 
    * @return the number of steps run
    **/
	public static int execute()
    {
		// Keeps only the low six digits of the unique current time, e.g. 1234567890123 % 1000000
		// gives 890123, so the suffix adds at most six characters to each string below.
		String aTimeBasedString=Long.toString((PREngineProvider.getExec().getDateTimeUtils().getCurrentTimeUnique())%1000000L);
        // Step counter. One full pass leaves it at 26, since the medium builder block counts as
        // two steps.
        int aPlaceHolder = 0;
        	
        /*** GC CALENDARS *************************************************************/
        GregorianCalendar    aGCal = GregorianCalendarFactory.acquire (TimeZone.getDefault());
        GregorianCalendarFactory.release(aGCal);
        aPlaceHolder++;
        
        
        /*** STACKS   *****************************************************************/
        Stack aStack = StackFactory.acquire();
        StackFactory.release(aStack);
        aPlaceHolder++;
        
        /*** BYTE ARRAYS  ***********************************************************/
        byte[] aByteArray=ByteArrayFactory.acquire();
        ByteArrayFactory.release(aByteArray);
        aPlaceHolder++;
        // The second call uses the sized overload, so both acquire forms of the byte factory are
        // exercised.
        aByteArray=ByteArrayFactory.acquire(500);
        ByteArrayFactory.release(aByteArray);
        aPlaceHolder++;
        
        /*** CHAR ARRAYS  ***********************************************************/
        char[] aCharArray=CharArrayFactory.acquire();
        CharArrayFactory.release(aCharArray);
        aPlaceHolder++;
        // Char arrays are taken at three sizes: the default, 1050 and 35000.
        aCharArray=CharArrayFactory.acquire(1050);
        CharArrayFactory.release(aCharArray);
        aPlaceHolder++;
        aCharArray=CharArrayFactory.acquire(35000);
        CharArrayFactory.release(aCharArray);
        aPlaceHolder++;
        
        /*** INT ARRAYS  ***********************************************************/
        int[] aIntArray=IntArrayFactory.acquire();
        IntArrayFactory.release(aIntArray);
        aPlaceHolder++;
        aIntArray=IntArrayFactory.acquire(20);
        IntArrayFactory.release(aIntArray);
        aPlaceHolder++;
        
        /** OBJECT ARRAY ***********************************************************/
        Object[] aObjArray= ObjectArrayFactory.acquire();
        ObjectArrayFactory.release(aObjArray);
        aPlaceHolder++;

    	
        /** STRING BUFFERS   **********************************************************/
    	//No Size
        StringBuilder aFoo=StringBuilderFactory.acquire();
        StringBuilderFactory.release(aFoo);
        aPlaceHolder++;
        
    	//Capacity of Medium Pool.    
    	StringBuilder aMediumTestLenSb1=StringBuilderFactory.acquire(16);
    	// "Medium" plus the suffix is at most 12 characters, which fits the 16 requested.
    	aMediumTestLenSb1.append("Medium"+aTimeBasedString);
    	String aMediumString1=aMediumTestLenSb1.toString();
    	// This block counts twice, once after toString and once after release.
    	aPlaceHolder++;
    	StringBuilderFactory.release(aMediumTestLenSb1);
    	aPlaceHolder++;
    	
    	//"Longer size
    	StringBuilder aLongeTestLenSb=StringBuilderFactory.acquire(32);
    	aLongeTestLenSb.append("LongerTestString"+aTimeBasedString);
    	// No release follows for a builder given to exchangeForString, unlike the builders read
    	// with toString.
    	String aLongerTestLenSbString=StringBuilderFactory.exchangeForString(aLongeTestLenSb);
    	aPlaceHolder++;
    	
    	//"Bigger than first pool
    	StringBuilder aBigTestLenSb=StringBuilderFactory.acquire(65);
    	// The 35-character literal plus the suffix reaches at most 41 characters, under the 65
    	// requested.
    	aBigTestLenSb.append("MoreThanThirtyTwoCharactersLongHere"+aTimeBasedString);
    	String aBigTestLenString=aBigTestLenSb.toString();
    	StringBuilderFactory.release(aBigTestLenSb);
    	aPlaceHolder++;
    	
    	//Bigger than second pool
    	StringBuilder aBiggerTestLenSb=StringBuilderFactory.acquire(128);
    	// The literal is 68 characters, so with the suffix it is at most 74, within the 128
    	// requested.
    	aBiggerTestLenSb.append("AtLeastSixtyFourCharactersLongHereAtLeastSixtyFourCharactersLongHere"+aTimeBasedString);
    	String aBiggerTestLenString=StringBuilderFactory.exchangeForString(aBiggerTestLenSb);
    	aPlaceHolder++;
    	
    	//Something bigger
    	StringBuilder aEvenBiggerTestLenSb=StringBuilderFactory.acquire(1500);
    	// The literal repeats a 45-character phrase four times, giving 180 characters plus the
    	// suffix, well under the 1500 requested.
    	aEvenBiggerTestLenSb.append("OneHundredTwentyEightCharactersOrMoreLongHereOneHundredTwentyEightCharactersOrMoreLongHereOneHundredTwentyEightCharactersOrMoreLongHereOneHundredTwentyEightCharactersOrMoreLongHere"+aTimeBasedString);
    	String aEvenBiggerTestLenString=aEvenBiggerTestLenSb.toString();
    	StringBuilderFactory.release(aEvenBiggerTestLenSb);
    	aPlaceHolder++;
    	
    	/** SPECIAL POOLS *******************************************************/
    	PropertyReferencePool.get(".PageName.PropName(1).Prop");
    	// The returned reference is discarded; only the lookup itself counts as a step.
    	aPlaceHolder++;
    	
    	
    	/** CASE CONVERSION **********************************************************/
    	StringBuilder aSB=StringBuilderFactory.acquire(256);
    	aSB.append("uNiQuE"+aTimeBasedString);
    	String aStringToTest=StringBuilderFactory.exchangeForString(aSB);
    	aPlaceHolder++;
    	
    	StringUtils.toUpperCase(null,aStringToTest);
    	aPlaceHolder++;
    	// The same literal is converted four times, each counted as its own step, and the results
    	// are discarded.
    	StringUtils.toUpperCase(null,"commonToAllTests");
    	aPlaceHolder++;
    	StringUtils.toUpperCase(null,"commonToAllTests");
        aPlaceHolder++;
        StringUtils.toUpperCase(null,"commonToAllTests");
        aPlaceHolder++;
        StringUtils.toUpperCase(null,"commonToAllTests");
        aPlaceHolder++;
        
    	StringUtils.toLowerCase(null,aStringToTest);
    	aPlaceHolder++;
    	
    	StringUtils.toLowerCase(null,"commonToAllTests");
    	aPlaceHolder++;
    	
    	return aPlaceHolder;
    	
	}

	
}
