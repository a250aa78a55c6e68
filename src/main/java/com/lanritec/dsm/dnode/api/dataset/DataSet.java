package com.lanritec.dsm.dnode.api.dataset;

import com.lanritec.dsm.dnode.api.Operational;

/**
 * This interface is tag interface to distinguish the object as a part of data set access / management capability available within the DSM flow. 
 * 
 * 
 */
public interface DataSet extends Operational{

}
