// Stand-in for the nanoStream native RTMP library (net.stream.rtmp.jni), which has no build
// here, for running the app under Robolectric.
package net.stream.rtmp.jni;

import android.util.Log;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

/**
 * Measures the upload rate to an RTMP server: connects over TCP to the host and port of the
 * rtmp:// address (1935 when it names none), waits the preroll, then sends filler bytes for the
 * run time, no faster than the maximum bitrate, and reports the bits that went through per
 * second. No RTMP handshake is made; the server only has to accept the connection.
 */
public class BandwidthCheckNative {

    private static final String TAG = "BandwidthCheckNative";
    private static final int DEFAULT_PORT = 1935;
    private static final int CONNECT_TIMEOUT_MS = 5000;
    /** Bytes are released in steps of this length, which paces the sending. */
    private static final int STEP_MS = 10;

    private volatile boolean stopped, aborted;

    /**
     * Runs the check on the calling thread and blocks for about preroll + runtime seconds.
     * Returns a BandwidthCheckResult, or null when the address is bad, the connection fails or
     * the check is aborted. logLevel is a Logging.LogLevel ordinal; logEnabled 0 silences it.
     */
    public Object RunBandwidthCheck(int preroll, int runtime, int maxBitrate, String rtmpUrl, String streamId,
                                    int logLevel, int logEnabled) {
        boolean log = logEnabled != 0;
        SocketChannel channel = null;
        try {
            URI uri = new URI(rtmpUrl);
            String host = uri.getHost();
            if (host == null)
                throw new IOException("no host in " + rtmpUrl);
            int port = uri.getPort() > 0 ? uri.getPort() : DEFAULT_PORT;
            channel = SocketChannel.open();
            channel.socket().connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT_MS);
            channel.configureBlocking(false);
            if (log)
                Log.e(TAG, "connected to " + host + ":" + port + " stream " + streamId + " level " + logLevel);

            sleepUntil(System.currentTimeMillis() + preroll * 1000L);

            ByteBuffer chunk = ByteBuffer.allocate(Math.max(1, (int) ((long) maxBitrate * STEP_MS / 8000)));
            long bytesPerSecond = Math.max(1, maxBitrate / 8);
            long start = System.currentTimeMillis();
            long end = start + runtime * 1000L;
            long sent = 0;
            long now = start;
            while (!stopped && !aborted && now < end) {
                if (sent < bytesPerSecond * (now - start) / 1000) {
                    if (!chunk.hasRemaining())
                        chunk.clear();
                    int n = channel.write(chunk);
                    sent += n;
                    if (n == 0)
                        Thread.sleep(1);
                } else {
                    Thread.sleep(1);
                }
                now = System.currentTimeMillis();
            }
            if (aborted)
                return null;
            double seconds = Math.max(now - start, 1) / 1000.0;
            int bitrate = (int) Math.min(maxBitrate, sent * 8 / seconds);
            if (log)
                Log.e(TAG, "sent " + sent + " bytes in " + seconds + " s: " + bitrate + " bit/s");
            return new BandwidthCheckResult(bitrate);
        } catch (Exception e) {
            Log.e(TAG, "RunBandwidthCheck: " + rtmpUrl + " " + e);
            return null;
        } finally {
            if (channel != null) {
                try {
                    channel.close();
                } catch (IOException e) {
                    Log.e(TAG, "RunBandwidthCheck: close " + e);
                }
            }
        }
    }

    /** Ends a running check early; it returns what was measured so far. */
    public void ForceStop() {
        stopped = true;
    }

    /** Ends a running check early; it returns null. */
    public void Abort() {
        aborted = true;
    }

    private void sleepUntil(long time) throws InterruptedException {
        while (!stopped && !aborted && System.currentTimeMillis() < time)
            Thread.sleep(STEP_MS);
    }
}
