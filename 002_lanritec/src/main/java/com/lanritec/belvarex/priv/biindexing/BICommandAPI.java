/*
 * Declares commands that start or cancel batch indexing, either for a whole application identified
 * by appId or for one entity class within it, plus two deprecated methods that take an entity's
 * capabilities and index field mapping or an app's API class and REST path.
 */
package com.lanritec.belvarex.priv.biindexing;

import com.google.common.collect.BiMap;

public interface BICommandAPI
{
    String COPYRIGHT = "Copyright (c) 2019  Pegasystems Inc.";

    String VERSION = "$Id: BICommandAPI.java 0 2019-10-10 14:59:41Z - $";

    public void cancelAppBatchIndexing(String appId);

    public void cancelEntityBatchIndexing(String appId, String className);

    public void startEntityBatchIndexing(String appId, String className);

    public void startAppBatchIndexing(String appId);

    @Deprecated
    public void tempAddIndexableEntity(String appId, String entityName, String capabilities, BiMap<String, String> indexFields);

    @Deprecated
    public void tempAddIndexableApp(String appId, String publicApiClass, String restApiPath);
}
