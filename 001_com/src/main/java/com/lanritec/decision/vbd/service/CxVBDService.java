package com.lanritec.decision.vbd.service;

import com.lanritec.decision.dedo.ra.Proposition;
import com.lanritec.decision.dedo.ra.PropositionAttribute;
import com.lanritec.decision.dedo.ra.PropositionAttributeDefinition;
import com.lanritec.decision.dedo.ra.PropositionType;
import com.lanritec.decision.vbd.queryservice.View;

import java.util.Date;
import java.util.HashMap;

/** VBD Service.
 * VBD services for seeding data.
 *
 */

public interface CxVBDService
{

	/** Set the planning start date. Reference date for VBD to base planning on.
	 *
	 * @param startDate reference date
	 */
	void setStartDate(Date startDate);

	/** get the service version.
	 *
	 * @return service version.
	 */
	String getVersion();

	/**
	 * @return result string
	 */
	String ping();

    /**
     * Retrieves Views for a specified user
     * 
     * @param myNT Username
     * @return Available Views for the user
     */
    View[] getUserViews(String myNT);

    /**
     * Deploys one or multiple propositions
     * 
     * @param classPath
     *          Proposition type to deploy
     * @param myPropositionAttributeDefinitions
     *          Array of proposition attribute definitions
     * @param myPropositions
     *          Array of propositions
     * @param myStaticProperties
     *          Static Properties
     * @param timeStamp
     *          time stamp associated with the propositions
     */
    void deployPropositions(PropositionType classPath,
        PropositionAttributeDefinition[] myPropositionAttributeDefinitions,
        Proposition[] myPropositions, HashMap<String, PropositionAttribute> myStaticProperties, Date timeStamp);
}
