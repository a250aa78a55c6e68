package com.lanritec.belvarex.data.external.access;

/**
 * Constants of the column population jobs (filling a newly exposed column from the instances'
 * streams).
 */
public final class ColPopulationConstants
{
  private ColPopulationConstants()
  {
  }

  /** The states of a population job, as stored in the job instance's pyStatus. */
  public enum JobStatus
  {
    NEW("New"),
    INPROGRESS("InProgress"),
    COMPLETE("Complete"),
    INCOMPLETE("Incomplete"),
    TIMEDOUT("TimedOut"),
    CANCEL("Cancel");

    private final String mValue;

    private JobStatus(String aValue)
    {
      mValue = aValue;
    }

    /** The value stored in pyStatus. */
    public String getValue()
    {
      return mValue;
    }
  }
}
