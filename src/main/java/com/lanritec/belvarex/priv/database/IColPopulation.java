/*
 * Declares the scheduling of population work for a class. There are four property-level overloads,
 * two whole-class overloads, and calls to run a job, check whether scheduling is allowed, cancel a
 * job and count instances. The property overloads differ by adding column names, a lower and upper
 * date window with ExposeFilter conditions, or an all-schemas flag. Every scheduling and run
 * method returns a boolean and declares ColumnPopulationException, while the check, cancel and
 * count methods declare nothing.
 */
package com.lanritec.belvarex.priv.database;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.database.ColumnPopulationException;

import java.util.Date;
import java.util.List;
import java.util.Set;

public interface IColPopulation {

	public static final String COPYRIGHT = "Copyright (c) 2011  Example Corp."; //$NON-NLS-1$

	public static final String VERSION = ModuleVersion.register("$Id: IColPopulation.java 0 2019-10-10 14:59:42Z - $"); //$NON-NLS-1$

	public boolean schedulePopulationForProperties( String aClassToBePopulated, Set<String> aPropertyNamesList,
													String aPopulateSchema,String aMode,  Date aScheduleDate )  throws ColumnPopulationException ;

    /**
     * The second argument here is a List of column names, placed before the property Set that
     * every other overload takes second.
     */
    public boolean schedulePopulationForProperties( String aClassToBePopulated, List<String> aColnames, Set<String> aPropertyNamesList,
                                                    String aPopulateSchema,String aMode,  Date aScheduleDate )  throws ColumnPopulationException ;
    
    
    /**
     * Each ExposeFilter supplies a SQL condition and its bind values. For example,
     * MaxCommitDateTimeFilter renders pxCommitDateTime < ? with one Timestamp value.
     */
    public boolean schedulePopulationForProperties( String aClassToBePopulated, Set<String> aPropertyNamesList,
			String aPopulateSchema,String aMode, Date aLowerBoundaryDate, Date aUpperBoundaryDate, List<ExposeFilter> aFilterList )  throws ColumnPopulationException ;

	public boolean schedulePopulationForProperties( String aClassToBePopulated, Set<String> aPropertyNamesList,
			String aPopulateSchema,String aMode, Date aLowerBoundaryDate, Date aUpperBoundaryDate, List<ExposeFilter> aFilterList, boolean bAllSchemas )  throws ColumnPopulationException ;
        
	public boolean schedulePopulation( String aClassToBePopulated, String aPopulateSchema, String aMode, Date aScheduleDate, boolean autoPopulateJob ) throws ColumnPopulationException ;

	public boolean schedulePopulation( String aClassToBePopulated, String aPopulateSchema, String aMode, Date aScheduleDate, boolean autoPopulateJob, boolean obeyFireDrill ) throws ColumnPopulationException ;


	public boolean populateJob(String className) throws ColumnPopulationException;

	public boolean isSchedulingAllowedForClass( String className, Date aCurrentTime);

	public boolean cancelPopulationJob(String aClassToBePopulated) ;
	
	public int getInstancesCount(String aClassName);
}
