/*
 * Maps a rank to an integer score that shrinks as the rank grows. invoke unboxes the first
 * argument as an Integer and returns the score.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.runtime.Function;

public class UrgencyDistribution_020101_9200884257054954575 extends urgencycalculations_20180604t083445440_urgencycalculations implements Function {
    private static final LogHelper oLog = new LogHelper(urgencycalculations_20180604t083445440_urgencycalculations.class);

    public Object invoke(Object[] aArgs) throws Exception {

        int pzReturnValue = UrgencyDistribution02_01_01(((Integer) aArgs[0]).intValue());
        return pzReturnValue;
    }

    /**
     * The int 100 is divided by a double, so the quotient is fractional before ceil rounds up:
     * rank 1 gives 100, rank 8 gives 50, and rank 27 gives 33.33, which becomes 34. Rank 0 divides
     * by 0.0, giving Infinity, which the int cast turns into Integer.MAX_VALUE; a negative rank
     * gives a negative score, e.g. -8 gives -50.
     */
    public static final int UrgencyDistribution02_01_01(int rank) {
        // Urgency falls off with the cube root of the rank
        return (int) Math.ceil(100 / Math.cbrt(rank));
    }

    private static final String pzMetadataString[] = { "UrgencyDistribution", "RULE-UTILITY-FUNCTION URGENCYCALCULATIONS URGENCYDISTRIBUTION--(INT) #20190710T084306.531 GMT", "02-01-01", "20190710T084306.531 GMT", "UrgencyCalculations_20180604T083445440", "Final" };

    public final String[] pzGetMetaData() {
        return pzMetadataString;
    }

    public static String[] getRuleSetForUnqualifiedVersion() { return new String[] { pzMetadataString[4], pzMetadataString[2] }; }

}
