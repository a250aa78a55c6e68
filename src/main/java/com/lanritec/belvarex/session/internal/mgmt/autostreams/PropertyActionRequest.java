/*
 * An ActionRequest for property actions, created for a harness id with the superclass flag set to
 * true. Because the request is shared, getID throws instead of returning an id, and the id suffix
 * names only the harness, e.g. harness "H1" gives "{Prop AR for H1}". Parameter registrations are
 * logged at debug level and then passed unchanged to the superclass.
 */
package com.lanritec.belvarex.session.internal.mgmt.autostreams;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

public class PropertyActionRequest extends ActionRequest {
    private static final String VERSION = ModuleVersion.register("$Id: PropertyActionRequest.java 105622 2014-09-18 17:10:02Z DevAuthorB $");

    private static final long serialVersionUID = 1762382465336435949L;
	private static final LogHelper oLog = new LogHelper(PropertyActionRequest.class);

	public PropertyActionRequest(String aHarnessId) {
		super(aHarnessId,true);
	}

    @Deprecated
    @Override
    public String getID() {
        // Callers must not use an id from this request; the suffix from getIdSuffixString
        // identifies it instead.
        throw new RuntimeException("Property action request is shared, do not call getID");
    }

	protected String getIdSuffixString() {
		StringBuilder sb = new StringBuilder();
		return sb.append("{Prop AR for ").append(getHarnessId()).append("}").toString();
	}

	@Override
	public void registerFixedParameter(String aParamName,String aParamValue) {
		oLog.debug("Property Register Fixed "+aParamName+" "+aParamValue);
		super.registerFixedParameter(aParamName,aParamValue);
	}

	@Override
	public String registerEnumeratedParameter(String aParamName,Object aEnumeratedParameterInfoList) {
		oLog.debug("Property Register Enumerated "+aParamName+" "+aEnumeratedParameterInfoList);
		return super.registerEnumeratedParameter(aParamName,aEnumeratedParameterInfoList);
	}
}
