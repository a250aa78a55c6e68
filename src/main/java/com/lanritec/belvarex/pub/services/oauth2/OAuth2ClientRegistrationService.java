package com.lanritec.belvarex.pub.services.oauth2;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

/**
 * Registers OAuth 2.0 clients and manages their secrets, either through clipboard pages or
 * serialized client data strings.
 */
public interface OAuth2ClientRegistrationService {

	 public static final String VERSION = ModuleVersion.register("$Id: OAuth2ClientRegistrationService.java 0 2019-10-10 14:59:56Z - $");
	 
	/**
	 * method for client registration
	 * 
	 * @param pubAPI
     *            The public api to use 
     * @param clpg
     *            The clipboard page that the service expects the act on 
	 * 
	 * 
	 * @return The clipboard page containing the results of client registration
	 */
	 public ClipboardPage registerClient(PublicAPI pubAPI, ClipboardPage clpg);
	 
	 /**
	  * regenerates the Client Secret and returns the Clipboard having the Client Secet.
	  * Client Id will not be given as an input to the method, it will be kept in the input clipboard page.
	  * 
	  * @param publicAPI
	  *          The public api to use 
	  * @param clpg
	  * 		The clipboard that has the Client Id.
	  * @return
	  * 		The clipboard will be returned which holds the regenerated Client Secret
	  */
	 public ClipboardPage regenerateClientSecret(PublicAPI publicAPI, ClipboardPage clpg);
	 
	 /**
	  * Computes the hash of the Client Secret in the input clipboard page and returns the page.
	  * @param cpg
	  * 		The page which is having Client Secret Input
	  * @return
	  * 		The output Clipboard Page with the Client Secret hash.
	  */
	 public ClipboardPage computeClientSecretHash(ClipboardPage cpg);
	 
	 /**
	  * This api can be used to register a client
	  * 
	  * @param prThread
	  * @param paramClientData
	  * 			the client data to register
	  * 
	  * @return
	  * 		the registration result as a string
	  */
	 public String registerClient(PRThread prThread, String paramClientData);
	 
	 /**
	  * Mobile counterpart of registerClient(PRThread, String); it takes the same thread and client
	  * data string.
	  */
	 public String registerMobileClient(PRThread prThread, String paramClientData);
}
