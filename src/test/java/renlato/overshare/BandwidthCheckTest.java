/*
 * Drives the streaming library's bandwidth check against a loopback socket. A listening sink that
 * discards all it receives should yield an average bitrate above zero and no higher than the
 * configured maximum. Once that port is closed, the check should yield no result. The check helper
 * blocks on the background executor, so the result is read only after the check's task is done.
 */
package renlato.overshare;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.AsyncTask;

import net.lanvarel.nanoStream.streamer.BandwidthCheck;
import net.lanvarel.nanoStream.streamer.BandwidthCheckResultCallback;
import net.lanvarel.nanoStream.streamer.BandwidthCheckSettings;
import net.stream.rtmp.jni.BandwidthCheckResult;

import org.junit.Test;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class BandwidthCheckTest extends AppTest {

    private static final int MAX_BITRATE = 800000;

    /** Runs a check of one second and waits until its background task is over. */
    private static BandwidthCheckResult check(int port) throws InterruptedException {
        BandwidthCheckSettings settings = new BandwidthCheckSettings();
        settings.setRtmpUrl("rtmp://127.0.0.1:" + port + "/live");
        settings.setStreamId("alice01");
        // No preroll and a one-second run keep each check short.
        settings.setPrerollSec(0);
        settings.setRunTimeSec(1);
        settings.setMqaxBitrate(MAX_BITRATE);
        final BandwidthCheckResult[] result = new BandwidthCheckResult[1];
        BandwidthCheck.runBandwidthCheck(settings, new BandwidthCheckResultCallback() {
            @Override
            public void finished(BandwidthCheckResult r) {
                result[0] = r;
            }
        });
        // The task runs on AsyncTask's serial executor, so this runs after it.
        final CountDownLatch done = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                done.countDown();
            }
        });
        assertTrue(done.await(20, TimeUnit.SECONDS));
        // Stays null when the callback was never given a result.
        return result[0];
    }

    @Test
    public void measuresTheRateToALocalSinkAndCallsNothingWhenRefused() throws Exception {
        // Port 0 picks a free port; the socket is bound to loopback only, with a backlog of one.
        final ServerSocket sink = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        Thread reader = new Thread() {
            @Override
            public void run() {
                try (Socket socket = sink.accept(); InputStream in = socket.getInputStream()) {
                    byte[] buffer = new byte[8192];
                    // Keeps reading until the sender closes, so the sender is never held up by a
                    // full buffer.
                    while (in.read(buffer) >= 0) {
                        // discard
                    }
                } catch (Exception ignored) {
                }
            }
        };
        reader.start();
        BandwidthCheckResult result = check(sink.getLocalPort());
        int rate = result.getAverageBitrate();
        // The message carries the measured rate, so a failure shows the actual value.
        assertTrue(rate + " bit/s", rate > 0 && rate <= MAX_BITRATE);
        reader.join(5000);

        // Nothing listens on the port any more: the connection is refused.
        sink.close();
        // The port is closed, so the connection is refused and no result is expected.
        assertNull(check(sink.getLocalPort()));
    }
}
