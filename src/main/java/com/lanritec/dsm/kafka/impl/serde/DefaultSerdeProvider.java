/*
 * Supplies the default serde, whatever JsonSerde.create() returns; the private constructor keeps
 * the class from being instantiated.
 */
package com.lanritec.dsm.kafka.impl.serde;

import com.lanritec.dsm.kafka.api.serde.JsonSerde;
import com.lanritec.platform.kafka.serde.PegaSerde;

public class DefaultSerdeProvider {

    private DefaultSerdeProvider() {
    }

    public static PegaSerde provide() {
        return JsonSerde.create();
    }

}
