// Stand-in for the nanoStream native RTMP library (net.stream.rtmp.jni), which has no build
// here, for running the app under Robolectric.
package net.stream.rtmp.jni;

/**
 * What a bandwidth check measured: the average upload rate in bits per second.
 */
public class BandwidthCheckResult {

    private final int averageBitrate;

    public BandwidthCheckResult(int averageBitrate) {
        this.averageBitrate = averageBitrate;
    }

    public int getAverageBitrate() {
        return averageBitrate;
    }
}
