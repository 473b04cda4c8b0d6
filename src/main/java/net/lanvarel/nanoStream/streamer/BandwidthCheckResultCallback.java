package net.lanvarel.nanoStream.streamer;

import net.stream.rtmp.jni.BandwidthCheckResult;

/**
 * Receives the result of BandwidthCheck.runBandwidthCheck, on the check's background thread.
 */
public interface BandwidthCheckResultCallback {

    void finished(BandwidthCheckResult result);
}
