/*
 * Hands this node's engine settings and the request's path to IndexDirectoryUtils.getUsableSpace,
 * and returns that response as it is.
 */
package com.lanritec.platform.pegasearch.clustermanager.internal.remote;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.pub.session.Job;
import com.lanritec.platform.pegasearch.internal.util.IndexDirectoryUtils;

/**
 * Runs on the node named in the request and measures the usable space of the requested path there;
 * a relative path is resolved against that node's temp directory.
 */
public class NodeUsableSpaceJob implements Job<NodeUsableSpaceRequest, NodeUsableSpaceResponse> {

    @Override
    public NodeUsableSpaceResponse execute(NodeUsableSpaceRequest request) {
        // The settings are read on the node that runs the job, so the measured space belongs to
        // that node's disk, not the sender's.
        return IndexDirectoryUtils.getUsableSpace(PREngineProvider.getExec().getSettings(), request.getFilePath());
    }
}
