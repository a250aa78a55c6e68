/*
 * Runs one pass over the engine's pools and caches: every factory gets an acquire followed by a
 * release, StringPool gets adds and lookups, PropertyReferencePool gets one lookup, and
 * StringUtils gets case conversions. nCount is bumped after each step and never depends on what a
 * call returns, so a pass that finishes returns 37, while any exception leaves execute() without a
 * count. sTest is appended to the built strings so their contents vary with the clock, while a few
 * fixed literals are used more than once.
 */
package com.lanritec.belvarex.engine.factory;

import com.lanritec.ibm.icu.util.GregorianCalendar;
import com.lanritec.ibm.icu.util.TimeZone;
import com.lanritec.belvarex.engine.clipboard.PropertyReferencePool;
import com.lanritec.belvarex.engine.context.PRStackFrameImpl;
import com.lanritec.belvarex.engine.context.PRThreadImpl;
import com.lanritec.belvarex.priv.factory.ByteArrayFactory;
import com.lanritec.belvarex.priv.factory.CharArrayFactory;
import com.lanritec.belvarex.priv.factory.GregorianCalendarFactory;
import com.lanritec.belvarex.priv.factory.IntArrayFactory;
import com.lanritec.belvarex.priv.factory.ObjectArrayFactory;
import com.lanritec.belvarex.priv.factory.StackFactory;
import com.lanritec.belvarex.priv.factory.StringBufferFactory;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.util.PRDateTimeUtils;
import com.lanritec.belvarex.util.collections.StringPool;

import java.util.Stack;

/**
 * FactoryAndPoolPerfTest: small test that exercises the pools and factories.  This test isn't exhaustive.
 */
public class FactoryAndPoolPerfTest
{
  public static int execute()
  {
    // Keeps only the remainder modulo 1000000 of the time value, which bounds how many characters
    // sTest adds to each built string below.
    String sTest = Long.toString(PRDateTimeUtils.getCurrentTimeUnique() % 1000000);
    int nCount = 0;

    GregorianCalendar cal = GregorianCalendarFactory.acquire(TimeZone.getDefault());
    GregorianCalendarFactory.release(cal);
    ++nCount;

    Stack stk;
    stk = StackFactory.acquire();
    StackFactory.release(stk);
    ++nCount;

    byte[] bytes;
    bytes = ByteArrayFactory.acquire();
    ByteArrayFactory.release(bytes);
    ++nCount;
    // Sized acquires sit beside the default ones so both the no-argument and the sized path of
    // each array factory run.
    bytes = ByteArrayFactory.acquire(500);
    ByteArrayFactory.release(bytes);
    ++nCount;

    char[] chars;
    chars = CharArrayFactory.acquire();
    CharArrayFactory.release(chars);
    ++nCount;
    chars = CharArrayFactory.acquire(1050);
    CharArrayFactory.release(chars);
    ++nCount;
    chars = CharArrayFactory.acquire(35000);
    CharArrayFactory.release(chars);
    ++nCount;

    int[] ints;
    ints = IntArrayFactory.acquire();
    IntArrayFactory.release(ints);
    ++nCount;
    ints = IntArrayFactory.acquire(20);
    IntArrayFactory.release(ints);
    ++nCount;

    Object[] objects;
    objects = ObjectArrayFactory.acquire();
    ObjectArrayFactory.release(objects);
    ++nCount;

    StringBuffer sb;
    sb = StringBufferFactory.acquire();
    StringBufferFactory.release(sb);
    ++nCount;

    StringPool.add(sTest);
    // Looks up the value just added, which exercises a pool hit; the lookup of a fixed literal
    // further down covers a miss.
    StringPool.get(sTest);
    ++nCount;

    // Test both a String and a StringBuffer
    sb = StringBufferFactory.acquire(16);
    // "Medium" plus sTest is at most 13 characters, within the 16 requested.
    sb.append("Medium").append(sTest);
    String sResult = StringPool.add(sb);
    StringPool.get(sResult);
    ++nCount;

    StringBufferFactory.release(sb);
    ++nCount;

    sb = StringBufferFactory.acquire(32);
    sb.append("LongerTestString").append(sTest);

    // Here the buffer is turned into a string by exchangeForString; unlike the add(sb) cases, this
    // method makes no release call for sb afterward.
    sResult = StringBufferFactory.exchangeForString(sb);
    ++nCount;

    StringPool.add(sResult);
    StringPool.get(sResult);
    ++nCount;

    sb = StringBufferFactory.acquire(65);
    // 35 letters plus sTest stays under the 65 requested; the requested sizes step through 16, 32,
    // 65, 128 and 1500 with texts sized to match.
    sb.append("MoreThanThirtyTwoCharactersLongHere").append(sTest);

    sResult = StringPool.add(sb);
    // The buffer is released only after add(sb) has built sResult from it.
    StringBufferFactory.release(sb);
    ++nCount;
    StringPool.get(sResult);
    ++nCount;

    sb = StringBufferFactory.acquire(128);
    sb.append("AtLeastSixtyFourCharactersLongHereAtLeastSixtyFourCharactersLongHere").append(sTest);

    sResult = StringBufferFactory.exchangeForString(sb);
    ++nCount;

    StringPool.add(sResult);
    StringPool.get(sResult);
    ++nCount;

    sb = StringBufferFactory.acquire(1500);
    // Four copies of a 45-letter string give 180 characters plus sTest, past 128 and under the
    // 1500 requested.
    sb.append("OneHundredTwentyEightCharactersOrMoreLongHere"
        + "OneHundredTwentyEightCharactersOrMoreLongHere"
        + "OneHundredTwentyEightCharactersOrMoreLongHere"
        + "OneHundredTwentyEightCharactersOrMoreLongHere")
        .append(sTest);

    sResult = StringPool.add(sb); // add() also returns string created from the buffer
    StringBufferFactory.release(sb);
    ++nCount;
    StringPool.get(sResult);
    ++nCount;

    StringPool.get("this string isn't in the pool");
    ++nCount;

    // The cast requires the current thread object to be a PRThreadImpl; any other type throws
    // ClassCastException here.
    PRThreadImpl thrd = (PRThreadImpl)ThreadContainer.get();

    // Five frames are taken and released one after another on the same thread, each under a
    // different name.
    PRStackFrameImpl frm = StackFrameFactory.acquire(thrd, "test1");
    StackFrameFactory.release(frm);
    ++nCount;
    frm = StackFrameFactory.acquire(thrd, "test2");
    StackFrameFactory.release(frm);
    ++nCount;
    frm = StackFrameFactory.acquire(thrd, "test3");
    StackFrameFactory.release(frm);
    ++nCount;
    frm = StackFrameFactory.acquire(thrd, "test4");
    StackFrameFactory.release(frm);
    ++nCount;
    frm = StackFrameFactory.acquire(thrd, "test5");
    StackFrameFactory.release(frm);
    ++nCount;

    // Test property reference pool.
    PropertyReferencePool.get(".PageName.PropName(1).Prop");
    ++nCount;

    // Now test case conversion in StringUtils
    sb = StringBufferFactory.acquire(256);
    sb.append("uNiQuE").append(sTest);
    // sTest2 joins a mixed-case prefix with sTest, so one conversion runs on a value that varies
    // with the clock, while the literal below is converted four times in a row.
    String sTest2 = StringBufferFactory.exchangeForString(sb);
    ++nCount;
    // Every case conversion here passes null as the first argument and discards the result.
    StringUtils.toUpperCase(null, sTest2);
    ++nCount;
    StringUtils.toUpperCase(null, "commonToAllTests");
    ++nCount;
    StringUtils.toUpperCase(null, "commonToAllTests");
    ++nCount;
    StringUtils.toUpperCase(null, "commonToAllTests");
    ++nCount;
    StringUtils.toUpperCase(null, "commonToAllTests");
    ++nCount;
    StringUtils.toLowerCase(null, sTest2);
    ++nCount;
    StringUtils.toLowerCase(null, "commonToAllTests");
    ++nCount;

    return nCount;
  }
}
