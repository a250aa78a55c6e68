/*
 * Defines put-all merge strategies as shared singleton instances and maps a numeric put-all option
 * to one of them. Each of the four nested classes returns a fixed PUTALL_OPERATION from
 * getMergeOperation and ignores the mode character. Each also returns a two-argument merge
 * function whose body is empty.
 */
package com.lanritec.belvarex.data.external.clipboard;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.InvalidParameterException;

public interface MergeStrategy
{
	public static final String	VERSION		= ModuleVersion.register("$Id:$");

	/**
	 * The strategy classes hold no fields, so one instance of each can be shared by all callers
	 * and compared by identity.
	 */
	public static final MergeStrategy		KEEPNEW		= new KeepNew();
	public static final MergeStrategy		KEEPOLD		= new KeepOld();
	public static final MergeStrategy		MODEL			= new Model();
	public static final MergeStrategy 	MERGE			= new Merge();

	public enum PUTALL_OPERATION { OVERRIDE, KEEPOLD, MERGE, MODEL, CUSTOM }
	
	public PUTALL_OPERATION getMergeOperation(char mode);
	public MergeFunction getMergeFunction();
	
	/**
	 * Maps option bytes 0 to 3 onto the shared constants; for example, 2 yields MODEL and 1 yields
	 * KEEPNEW. Any other value, including a negative byte, throws InvalidParameterException, so a
	 * caller never receives null.
	 */
	static public MergeStrategy convertToStrategy(byte aPutAllOption)
	{
		MergeStrategy aStrategy;
  	switch(aPutAllOption)
  	{
  		case 0: // keep old
  		aStrategy = KEEPOLD;
			break;

  		case 1: // keep new
  		aStrategy = KEEPNEW;
			break;

  		case 2: // model
  		aStrategy = MODEL;
  		break;
  			
  		case 3: // merge
  		aStrategy = MERGE;
  		break;
  			
			default:
				throw new InvalidParameterException("aPutAllOption", "", "putAll(Map, byte)", "must be PUTALL_KEEPOLD, PUTALL_KEEPNEW, PUTALL_MODEL or PUTALL_MERGE.  page: ");
  	}
  	return aStrategy;   	
	}
	
	class KeepNew implements MergeStrategy
	{	
		public PUTALL_OPERATION getMergeOperation(char mode)
			{
				return PUTALL_OPERATION.OVERRIDE;
			}
		public MergeFunction getMergeFunction()
			{
				return (sourceProp, targetProp) -> {};
			}
		}
	
	class KeepOld implements MergeStrategy 
	{
		public PUTALL_OPERATION getMergeOperation(char mode)
			{
				return PUTALL_OPERATION.KEEPOLD;
			}
		public MergeFunction getMergeFunction()
			{
				return (sourceProp, targetProp) -> {};
			}
		}
		
	class Model implements MergeStrategy 
	{
		public PUTALL_OPERATION getMergeOperation(char mode)
			{
				return PUTALL_OPERATION.MODEL;
			}
		public MergeFunction getMergeFunction()
			{
				return (sourceProp, targetProp) -> {};
			}
		}
	
	class Merge implements MergeStrategy
	{		
		public PUTALL_OPERATION getMergeOperation(char mode)
			{
				return PUTALL_OPERATION.MERGE;
			}
		public MergeFunction getMergeFunction()
			{
				return (sourceProp, targetProp) -> {};
			}
		}
}
