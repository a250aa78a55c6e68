/*
 * Extends the loader contract with batch operations over several packages. Uploads can run
 * sequentially from either a list of parameter maps or a ClipboardPage. For the parallel path,
 * preParallelProcessing turns a ClipboardPage into a list of maps, and each map matches the
 * single-map input of uploadInParallel. postParallelProcessing is keyed by run GUID, and
 * precheckAndDecompress takes a file name, stamps to ignore and a step instance.
 */
package com.lanritec.belvarex.priv.database.uploadutility;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.database.DatabaseException;

import java.io.IOException;
import java.util.List;
import java.util.Map;

public interface MultiPackagePegaUploader extends PegaDataUploader
{
    static final String COPYRIGHT = "Copyright (c) 2013 Example Vendor Ltd.";
	static final String VERSION = ModuleVersion.register("$Id: MultiPackagePegaUploader.java 0 2019-10-10 14:59:42Z - $");
	
    public void uploadInSequential(List<Map<String, Object>> parameter) throws DatabaseException, IOException;
    public void uploadInSequential(ClipboardPage parameter) throws DatabaseException, IOException;
    public void uploadInParallel(Map<String, Object> map, boolean isThreadSafeMode) throws DatabaseException, IOException;
    public List<Map<String, Object>> preParallelProcessing(ClipboardPage parameter) throws DatabaseException;
    public void precheckAndDecompress(String fileName, String stampsToIgnore, String stepInstance) throws DatabaseException, IOException;
    public void postParallelProcessing(String runGuid);
}
