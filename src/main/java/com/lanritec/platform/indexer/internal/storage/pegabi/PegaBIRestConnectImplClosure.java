/*
 * Gson TypeToken whose captured type is Map<String, Object>, so a JSON object is read into a map
 * from field name to value.
 */
package com.lanritec.platform.indexer.internal.storage.pegabi;

import com.google.gson.reflect.TypeToken;

import java.util.Map;

/**
 * The type a Pega BI JSON response is read into: an object of named values.
 */
class PegaBIRestConnectImplClosure extends TypeToken<Map<String, Object>> {

    PegaBIRestConnectImplClosure(PegaBIRestConnectImpl connect) {
    }
}
