/*
 * Request object for a CHANGESYSTEMNAME request that carries one new system name. The constructor
 * sets the request type and turns on throwExceptionBack, callers then set the name, and validate()
 * requires both a caller type and a name.
 */
package com.lanritec.belvarex.priv.deploy.systemname;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRException;
import com.lanritec.belvarex.pub.reqres.RequestIN;
import com.lanritec.belvarex.pub.util.EmptyUtils;

public class ChangeSystemNameOptions extends RequestIN<String> {

    public final static String VERSION = ModuleVersion
            .register("$Id: ChangeSystemNameOptions.java 0 2019-10-10 14:59:43Z - $");
    
    private String newSystemName;
    
    public ChangeSystemNameOptions() {
        super();
        super.setThrowExceptionBack(true);
        super.setRequestType(RequestType.CHANGESYSTEMNAME);

    }
   
    /**
     * Accessor without the get prefix; returns null until setNewSystemName has been called.
     */
    public String newSystemName() {
        return newSystemName;
    }

    public void setNewSystemName(String newSystemName) {
        this.newSystemName = newSystemName;
    }

    @Override /* reqres.requestin */
    public void validate() throws PRException {
        
        //validation 
        EmptyUtils.validateNotNull(super.getCallerType(), "CallerType is required.");
        // A null or empty name is rejected, while the caller type only has to be non-null.
        EmptyUtils.validateNotNullOrEmpty(newSystemName, "NewSystemName is required.");
        
    }

    @Override /* reqres.requestin */
	public String toString() {
		return "ChangeSystemNameOptions [NewSystemName=" + newSystemName + ", CallerType=" + super.getCallerType() + "]";
	}  
    
}
