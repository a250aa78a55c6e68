/*
 * Builds a text report of the servlet environment for the ServletManagement facade. ServletStatus
 * reads values from the WebEnvironment singleton and writes them into one StringBuffer through
 * helpers inherited from ManagementAPIHelper: a Servlet root, a block of container properties, one
 * Parameter entry per initialization parameter and one Attribute entry per context attribute. The
 * helpers are called in nesting order, with initialize first and finish last, and each start call
 * is closed by a matching end call with the same name.
 */
package com.lanritec.belvarex.priv.management.web;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.context.web.WebEnvironment;
import com.lanritec.belvarex.priv.factory.StringBufferFactory;
import com.lanritec.belvarex.priv.management.ManagementAPIHelper;

import java.io.File;
import java.util.Iterator;
import java.util.Map;

public class ServletManagementAPI extends ManagementAPIHelper {
    public static final String COPYRIGHT =
        "Copyright (c) 2005  Pegasystems Inc.";
    public static final String VERSION = ModuleVersion.register("$Id: ServletManagementAPI.java 0 2019-10-10 14:59:46Z - $");
    
    private static final LogHelper oLog =
      new LogHelper(ServletManagementAPI.class);

    private static final String SERVLET                   = "Servlet";
    private static final String SERVLET_CONTEXT_PROPERTIES= "ServletContextProperties";
    private static final String SERVLET_CONTAINER         = "ServletContainer";
    private static final String NAME_AND_VERSION          = "NameAndVersion";
    private static final String SERVLET_API_VERSION       = "ServletAPIVersion";
    private static final String SERVER_ENVIRONMENT        = "ServerEnvironment";
    private static final String REAL_RESOURCE_ROOT_PATH   = "RealResourceRootPath";
    private static final String TEMP_DIR                  = "TemporaryDirectory";
    
    private static final String INITIALIZATION_PARAMETERS = "InitializationParameters";
    private static final String PARAMETER                 = "Parameter";
    
    private static final String SERVLET_CONTEXT_ATTRIBUTES= "ServletContextAttributes";
    private static final String ATTRIBUTE                 = "Attribute";
    /**
     * This is the entrypoint from ServletManagement facade
     */
    public static String ServletStatus(){
        WebEnvironment wenv = WebEnvironment.getInstance();
        // The buffer comes from StringBufferFactory with a starting capacity of 32768 characters
        // and becomes the returned String only through exchangeForString at the end, so every
        // section has to be appended before that call.
        StringBuffer sb = StringBufferFactory.acquire(32768);
  
        initialize(sb,SERVLET);
        
        appendElementStart(sb,SERVLET_CONTEXT_PROPERTIES);
        appendSimpleElement(sb,SERVLET_CONTAINER, wenv.getEnvironmentString("com.lanritec.web.servlet_container"));
        appendSimpleElement(sb,NAME_AND_VERSION, wenv.getEnvironmentString("com.lanritec.web.server_name_and_version"));
        appendSimpleElement(sb,SERVLET_API_VERSION, wenv.getEnvironmentString("com.lanritec.web.servlet_api_version"));
        appendSimpleElement(sb,SERVER_ENVIRONMENT, wenv.getEnvironmentString("com.lanritec.web.server_environment"));
        appendSimpleElement(sb,REAL_RESOURCE_ROOT_PATH, wenv.getEnvironmentString("com.lanritec.web.real_resource_root_path"));
        // The temporary directory is stored as a File object rather than a string, so its path is
        // written through File.toString.
        appendSimpleElement(sb,TEMP_DIR, ((File)wenv.getEnvironmentObject("com.lanritec.web.tempdir")).toString());
        appendElementEnd(sb,SERVLET_CONTEXT_PROPERTIES);
 
        appendElementStart(sb,INITIALIZATION_PARAMETERS);
        // Each key is cast to String, and a value that is not already a string is written through
        // its own toString, so an Integer value 5 becomes the text 5.
        Map map = (Map)wenv.getEnvironmentObject("com.lanritec.web.initialization_parameters");
        Iterator it = map.keySet().iterator();
        while (it.hasNext()) {
            String name = (String)it.next();
            Object o = map.get(name);
            String value;
            if (o instanceof String){
                value = (String)o;
            }
            else{
                value = o.toString();
            }
            // Name and Value are added between appendElementWithAtts and appendElementWithAttsEnd,
            // so attribute calls have to stay inside that pair.
            appendElementWithAtts(sb,PARAMETER);
            appendAttribute(sb,"Name",name);
            appendAttribute(sb,"Value",value);
            appendElementWithAttsEnd(sb);
        }
        appendElementEnd(sb,INITIALIZATION_PARAMETERS);
        
        appendElementStart(sb,SERVLET_CONTEXT_ATTRIBUTES);
        // The same map and iterator variables are reused for the context attributes; unlike
        // initialization parameters, these values get their angle brackets replaced below.
        map = (Map)wenv.getEnvironmentObject("com.lanritec.web.context_attributes");
        it = map.keySet().iterator(); 
        while (it.hasNext()) {
            String name = (String)it.next();
            Object o = map.get(name);
            String value;
            if (o instanceof String){
                value = (String)o;
            }
            else{
                value = o.toString();
            }
          // replace '<' and '>' with '[' and ']' in attribute values
            value = value.replace('<','[');
            // For example, a context value of List<String> is written as List[String], so no angle
            // bracket from a value reaches the report.
            value = value.replace('>',']');
            appendElementWithAtts(sb,ATTRIBUTE);
            appendAttribute(sb,"Name",name);
            appendAttribute(sb,"Value",value);
            appendElementWithAttsEnd(sb);
        }
        appendElementEnd(sb,SERVLET_CONTEXT_ATTRIBUTES);
        
        
        // This closes the Servlet root that initialize opened, and it is given the same name.
        finish(sb,SERVLET);
        return(StringBufferFactory.exchangeForString(sb));
    }  
}
