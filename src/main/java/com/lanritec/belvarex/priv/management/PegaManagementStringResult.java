package com.lanritec.belvarex.priv.management;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

/** Management result that carries a string value.
 */

@SuppressWarnings("nls")
public class PegaManagementStringResult extends PegaManagementResultBase
{
      /**
       * Uses the raw base type; its own result field shadows the base payload.
       */
      private static final long serialVersionUID = 1L;
    public static final String COPYRIGHT = "Copyright (c) 2017  Pegasystems Inc.";
    public static final String VERSION = ModuleVersion.register("$Id: PegaManagementStringResult.java 0 2019-10-10 14:59:46Z - $");
    

    
    /**
     * Logger for this class, separate from the base class logger.
     */
    static final LogHelper oLog = new LogHelper(PegaManagementStringResult.class);

    private String result;
    
    /**
     * Default constructor
     */  
    public PegaManagementStringResult( )
    {
        super( );
    }

    /**
     * Gets the string value contained in this object
     */
    @Override
    public String getResult()
    {
        return this.result;
    }

    /**
     * Sets the string value contained in this object
     */
    public void setResult( String aResult )
    {
        // The full value is logged at debug level.
        oLog.debug( "setResult:%s", aResult );
        this.result = aResult;
    }

}
