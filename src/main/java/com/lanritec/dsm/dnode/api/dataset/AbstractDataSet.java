package com.lanritec.dsm.dnode.api.dataset;

import com.lanritec.dsm.dnode.api.AbstractOperational;

/**
 * Abstract class on which we can relay operational methods. Checkout {@see AbstractOperational} for more details. 
 * 
 * 
 */
public abstract class AbstractDataSet extends AbstractOperational implements DataSet {

}
