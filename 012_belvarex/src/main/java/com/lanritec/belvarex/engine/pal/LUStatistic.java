/*
 * Holds one set of per-unit statistics, with int counters and double elapsed or CPU figures, and
 * combines two such sets field by field. clear() zeroes every field; the constructor and
 * LUStatisticFactory's reuse path both go through it, so a new and a recycled instance start the
 * same. takeDifference turns this instance into the change from itself to a later reading, while
 * add accumulates another reading into it. Both methods treat mProcessCPU apart from the other
 * fields: they copy it from the argument instead of subtracting or summing it. The getters and
 * setters read and write single fields with no checks.
 */
package com.lanritec.belvarex.engine.pal;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Class representing the PAL Statistic object  
 * 
 */
public class LUStatistic
{
  public static final String COPYRIGHT =
    "Copyright (c) 2004  Example Vendor";

  public final static String VERSION = ModuleVersion.register("$Id: LUStatistic.java,v 1.8 2006/05/25 14:24:40 devuser2 Exp $");
  
  /**
   * Count fields are combined with plain int arithmetic in add and takeDifference, so any new
   * counter must be listed in clear, takeDifference and add to stay in step with the rest.
   */
  private int mActivityCount;
  /**
   * Elapsed and CPU fields are doubles and follow the same per-field rules as the int counters.
   */
  private double mCommitElapsed;
  private int mConnectCount;
  private double mConnectElapsed;
  private int mDBInputBytes;
  private int mDBOutputBytes;
  private int mDeclarativeRulesInvokedCount;
  private int mFlowCount;
  private int mInputBytes;
  private int mInteractions;
  private int mJavaCompileCount;
  private int mJavaAssembleCount;
  private double mOtherBrowseElapsed;
  private int mOtherBrowseReturned;
  private int mOtherIOCount;
  private double mOtherIOElapsed;
  private int mOutputBytes;
  /**
   * Unlike every other field, this one is never subtracted or summed: takeDifference and add both
   * overwrite it with the argument's value.
   */
  private double mProcessCPU;
  private int mRuleBrowseReturned;
  private int mRuleCount;
  private double mRuleBrowseElapsed;
  private double mRuleIOElapsed;
  private int mServiceCount;
  private double mTotalReqTime;
  private double mTotalReqCPU;
  

  /**
   * Going through clear keeps one place that defines the starting state, the same state a pooled
   * instance gets back when the factory clears it.
   */
  public LUStatistic()
  {
      clear();
  }
  
  
  /**
   * Sets every one of the twenty-five fields to 0, so after this call getters return 0 and a
   * following add behaves as a plain copy of the argument.
   */
  public void clear()
  {
	mActivityCount = 0;
	mCommitElapsed = 0;
	mConnectCount = 0;
	mConnectElapsed = 0;
	mDBInputBytes = 0;
	mDBOutputBytes = 0;
	mDeclarativeRulesInvokedCount = 0;
	mFlowCount = 0;
	mInputBytes = 0;
	mInteractions = 0;
	mJavaCompileCount = 0;
	mJavaAssembleCount = 0;
	mOtherBrowseElapsed = 0;
	mOtherBrowseReturned = 0;
	mOtherIOCount = 0;
	mOtherIOElapsed = 0;
	mOutputBytes = 0;
	mProcessCPU = 0;
	mRuleBrowseReturned = 0;
	mRuleCount = 0;
	mRuleBrowseElapsed = 0;
	mRuleIOElapsed = 0;
	mServiceCount = 0;
	mTotalReqTime = 0;
	mTotalReqCPU = 0;
  }
  
  
	public int getActivityCount()
	{
		return mActivityCount;
	}

    
	/**
	 * Setters accept any value, including negatives, which takeDifference can also produce when a
	 * later reading is smaller than an earlier one.
	 */
	public void setActivityCount(int activityCount)
	{
		this.mActivityCount = activityCount;
	}
    

	public double getCommitElapsed()
	{
		return mCommitElapsed;
	}
    

	public void setCommitElapsed(double commitElapsed)
	{
		this.mCommitElapsed = commitElapsed;
	}
    

	public int getConnectCount()
	{
		return mConnectCount;
	}
    

	public void setConnectCount(int connectCount)
	{
		this.mConnectCount = connectCount;
	}
    

	public double getConnectElapsed()
	{
		return mConnectElapsed;
	}
    

	public void setConnectElapsed(double connectElapsed)
	{
		this.mConnectElapsed = connectElapsed;
	}
    

	public int getDBInputBytes()
	{
		return mDBInputBytes;
	}
    

	/**
	 * Stores into mDBInputBytes; the parameter name differs from the field but the effect is a
	 * direct assignment.
	 */
	public void setDBInputBytes(int InputBytes)
	{
		this.mDBInputBytes = InputBytes;
	}
    

	public int getDBOutputBytes()
	{
		return mDBOutputBytes;
	}
    

	public void setDBOutputBytes(int OutputBytes)
	{
		this.mDBOutputBytes = OutputBytes;
	}
    

	public int getDeclarativeRulesInvokedCount()
	{
		return mDeclarativeRulesInvokedCount;
	}
    

	public void setDeclarativeRulesInvokedCount(int DeclarativeRulesInvokedCount)
	{
		this.mDeclarativeRulesInvokedCount = DeclarativeRulesInvokedCount;
	}
    

	public int getFlowCount()
	{
		return mFlowCount;
	}
    

	public void setFlowCount(int FlowCount)
	{
		this.mFlowCount = FlowCount;
	}
    

	public int getInputBytes()
	{
		return mInputBytes;
	}
    

	public void setInputBytes(int inputBytes)
	{
		this.mInputBytes = inputBytes;
	}
    

	public int getInteractions()
	{
		return mInteractions;
	}
    

	/**
	 * Direct assignment to mInteractions; no other field changes.
	 */
	public void setInteractions(int Interactionss)
	{
		this.mInteractions = Interactionss;
	}
    

	public int getJavaAssembleCount()
	{
		return mJavaAssembleCount;
	}
    

	public void setJavaAssembleCount(int JavaAssembleCount)
	{
		this.mJavaAssembleCount = JavaAssembleCount;
	}
    

	public int getJavaCompileCount()
	{
		return mJavaCompileCount;
	}
    

	public void setJavaCompileCount(int JavaCompileCount)
	{
		this.mJavaCompileCount = JavaCompileCount;
	}
    

	public double getOtherBrowseElapsed()
	{
		return mOtherBrowseElapsed;
	}
    

	public void setOtherBrowseElapsed(double OtherBrowseElapsed)
	{
		this.mOtherBrowseElapsed = OtherBrowseElapsed;
	}
    

	public int getOtherBrowseReturned()
	{
		return mOtherBrowseReturned;
	}
    

	public void setOtherBrowseReturned(int OtherBrowseReturned)
	{
		this.mOtherBrowseReturned = OtherBrowseReturned;
	}
    

	public int getOtherIOCount()
	{
		return mOtherIOCount;
	}
    

	public void setOtherIOCount(int OtherIOCount)
	{
		this.mOtherIOCount = OtherIOCount;
	}
    

	public double getOtherIOElapsed()
	{
		return mOtherIOElapsed;
	}
    

	public void setOtherIOElapsed(double OtherIOElapsed)
	{
		this.mOtherIOElapsed = OtherIOElapsed;
	}
    

	public int getOutputBytes()
	{
		return mOutputBytes;
	}
    

	public void setOutputBytes(int OutputBytes)
	{
		this.mOutputBytes = OutputBytes;
	}
    

	public double getProcessCPU()
	{
		return mProcessCPU;
	}
    

	/**
	 * Setting this value matters only until the next takeDifference or add, since both replace it
	 * with the argument's value.
	 */
	public void setProcessCPU(double ProcessCPU)
	{
		this.mProcessCPU = ProcessCPU;
	}
    

	public double getRuleBrowseElapsed()
	{
		return mRuleBrowseElapsed;
	}
    

	public void setRuleBrowseElapsed(double RuleBrowseElapsed)
	{
		this.mRuleBrowseElapsed = RuleBrowseElapsed;
	}
    

	public int getRuleBrowseReturned()
	{
		return mRuleBrowseReturned;
	}
    

	public void setRuleBrowseReturned(int RuleBrowseReturned)
	{
		this.mRuleBrowseReturned = RuleBrowseReturned;
	}
    

	public int getRuleCount()
	{
		return mRuleCount;
	}
    

	public void setRuleCount(int RuleCount)
	{
		this.mRuleCount = RuleCount;
	}
    

	public double getRuleIOElapsed()
	{
		return mRuleIOElapsed;
	}
    

	public void setRuleIOElapsed(double RuleIOElapsed)
	{
		this.mRuleIOElapsed = RuleIOElapsed;
	}
    

	public int getServiceCount()
	{
		return mServiceCount;
	}
    

	public void setServiceCount(int ServiceCount)
	{
		this.mServiceCount = ServiceCount;
	}
    

	public double getTotalReqCPU()
	{
		return mTotalReqCPU;
	}
    

	public void setTotalReqCPU(double TotalReqCPU)
	{
		this.mTotalReqCPU = TotalReqCPU;
	}
    

	public double getTotalReqTime()
	{
		return mTotalReqTime;
	}
    

	/**
	 * Last setter; like the others it changes exactly one field.
	 */
	public void setTotalReqTime(double Time)
	{
		this.mTotalReqTime = Time;
	}
    

	/**
	 * Method to calculate the difference: each value becomes the given statistic's value minus this one's.
	 * @param aStatistic the statistic from which this one is subtracted.
	 */
	public void takeDifference(LUStatistic aStatistic)
	{
		// Each line reads only its own field pair, so the order of these assignments does not
		// change the result. The argument is left untouched and this object ends up holding
		// argument minus old value: with this.mActivityCount 5 and the argument's 12, the field
		// becomes 7. Call it on the earlier reading with the later one as argument. A null
		// argument throws NullPointerException on the first line before any field changes. Passing
		// this object itself zeroes every subtracted field.
		mActivityCount = aStatistic.mActivityCount - this.mActivityCount;
		mCommitElapsed = aStatistic.mCommitElapsed - this.mCommitElapsed;
		mConnectCount = aStatistic.mConnectCount - this.mConnectCount;
		mConnectElapsed = aStatistic.mConnectElapsed - this.mConnectElapsed;
		mDBInputBytes = aStatistic.mDBInputBytes - this.mDBInputBytes;
		mDBOutputBytes = aStatistic.mDBOutputBytes - this.mDBOutputBytes;
		mDeclarativeRulesInvokedCount = aStatistic.mDeclarativeRulesInvokedCount - this.mDeclarativeRulesInvokedCount;
		mFlowCount = aStatistic.mFlowCount - this.mFlowCount;
		mInputBytes = aStatistic.mInputBytes - this.mInputBytes;
		mInteractions = aStatistic.mInteractions - this.mInteractions;
		// Assemble and compile counts are listed in the reverse order of their declarations, which
		// is harmless because each line is independent.
		mJavaAssembleCount = aStatistic.mJavaAssembleCount - this.mJavaAssembleCount;
		mJavaCompileCount = aStatistic.mJavaCompileCount - this.mJavaCompileCount;
		mOtherBrowseElapsed = aStatistic.mOtherBrowseElapsed - this.mOtherBrowseElapsed;
		mOtherBrowseReturned = aStatistic.mOtherBrowseReturned - this.mOtherBrowseReturned;
		mOtherIOCount = aStatistic.mOtherIOCount - this.mOtherIOCount;
		mOtherIOElapsed = aStatistic.mOtherIOElapsed - this.mOtherIOElapsed;
		mOutputBytes = aStatistic.mOutputBytes - this.mOutputBytes;
		mRuleBrowseElapsed = aStatistic.mRuleBrowseElapsed - this.mRuleBrowseElapsed;
		mRuleBrowseReturned = aStatistic.mRuleBrowseReturned - this.mRuleBrowseReturned;
		mRuleCount = aStatistic.mRuleCount - this.mRuleCount;
		mRuleIOElapsed = aStatistic.mRuleIOElapsed - this.mRuleIOElapsed;
		mServiceCount = aStatistic.mServiceCount - this.mServiceCount;
		mTotalReqCPU = aStatistic.mTotalReqCPU - this.mTotalReqCPU;
		// mProcessCPU is deliberately absent from these subtractions and is copied from the
		// argument right after this line.
		mTotalReqTime = aStatistic.mTotalReqTime - this.mTotalReqTime;

		//CPU always should end up with the latest one as it from the 'current' snapshot!
		mProcessCPU = aStatistic.mProcessCPU;
	}

    
	/**
	 * Method to add another Statistic to this one.
	 * @param aStatistic the Statistic from which the data has to be added.
	 */
	public void add(LUStatistic aStatistic)
	{
		// Sums each field of the argument into this object, leaving the argument unchanged: with 3
		// here and 4 in the argument, the field becomes 7. Adding several readings in turn gives
		// their running total for every field except mProcessCPU, which ends up equal to the value
		// in the last reading added. Starting from a cleared instance, the first add simply copies
		// the argument.
		mActivityCount = aStatistic.mActivityCount + this.mActivityCount;
		mCommitElapsed = aStatistic.mCommitElapsed + this.mCommitElapsed;
		mConnectCount = aStatistic.mConnectCount + this.mConnectCount;
		mConnectElapsed = aStatistic.mConnectElapsed + this.mConnectElapsed;
		mDBInputBytes = aStatistic.mDBInputBytes + this.mDBInputBytes;
		mDBOutputBytes = aStatistic.mDBOutputBytes + this.mDBOutputBytes;
		mDeclarativeRulesInvokedCount = aStatistic.mDeclarativeRulesInvokedCount + this.mDeclarativeRulesInvokedCount;
		mFlowCount = aStatistic.mFlowCount + this.mFlowCount;
		mInputBytes = aStatistic.mInputBytes + this.mInputBytes;
		mInteractions = aStatistic.mInteractions + this.mInteractions;
		// As in takeDifference, the assemble and compile lines are independent, so their order has
		// no effect.
		mJavaAssembleCount = aStatistic.mJavaAssembleCount + this.mJavaAssembleCount;
		mJavaCompileCount = aStatistic.mJavaCompileCount + this.mJavaCompileCount;
		mOtherBrowseElapsed = aStatistic.mOtherBrowseElapsed + this.mOtherBrowseElapsed;
		mOtherBrowseReturned = aStatistic.mOtherBrowseReturned + this.mOtherBrowseReturned;
		mOtherIOCount = aStatistic.mOtherIOCount + this.mOtherIOCount;
		mOtherIOElapsed = aStatistic.mOtherIOElapsed + this.mOtherIOElapsed;
		mOutputBytes = aStatistic.mOutputBytes + this.mOutputBytes;
		mRuleBrowseElapsed = aStatistic.mRuleBrowseElapsed + this.mRuleBrowseElapsed;
		mRuleBrowseReturned = aStatistic.mRuleBrowseReturned + this.mRuleBrowseReturned;
		mRuleCount = aStatistic.mRuleCount + this.mRuleCount;
		mRuleIOElapsed = aStatistic.mRuleIOElapsed + this.mRuleIOElapsed;
		mServiceCount = aStatistic.mServiceCount + this.mServiceCount;
		mTotalReqCPU = aStatistic.mTotalReqCPU + this.mTotalReqCPU;
		// Last summed field; after this, mProcessCPU is overwritten rather than added, so adding
		// this object to itself doubles every field but leaves the CPU value as it was.
		mTotalReqTime = aStatistic.mTotalReqTime + this.mTotalReqTime;

		//CPU always should end up with the latest one as it from the 'current' snapshot!
		mProcessCPU = aStatistic.mProcessCPU;
	}
	
}
