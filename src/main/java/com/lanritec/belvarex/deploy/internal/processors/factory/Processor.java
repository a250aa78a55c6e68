/*
 * Single-method contract for carrying out one deployment request; ProcessorFactory supplies its
 * implementations as method references.
 */
package com.lanritec.belvarex.deploy.internal.processors.factory;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRException;
import com.lanritec.belvarex.pub.reqres.RequestIN;
import com.lanritec.belvarex.pub.reqres.ResponseOUT;

/** Carries out a deployment request and answers it. */
public interface Processor
{
    String VERSION = ModuleVersion.register("$Id:$");

    ResponseOUT process(RequestIN request) throws PRException;
}
