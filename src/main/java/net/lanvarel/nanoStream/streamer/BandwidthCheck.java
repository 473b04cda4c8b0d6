/*
 * Runs a bandwidth check off the main thread: an AsyncTask drives a native checker and hands any
 * result to the caller's callback. The callback and the checker live in static fields, so a new
 * run replaces the previous one's. forceStop and abort reach only the latest checker.
 */
package net.lanvarel.nanoStream.streamer;

import android.os.AsyncTask;

import net.stream.rtmp.jni.BandwidthCheckNative;
import net.stream.rtmp.jni.BandwidthCheckResult;

public class BandwidthCheck {

    //variables
    private static BandwidthCheckResultCallback callback = null;
    private static BandwidthCheckNative nativeCheck = null;

    //methods
    public static void runBandwidthCheck( BandwidthCheckSettings checkSettings, BandwidthCheckResultCallback callback )
    {
        BandwidthCheck.callback = callback;
        BandwidthCheckTask task = new BandwidthCheckTask();
        task.execute(checkSettings);
    }

    public static void forceStop()
    {
        // Stays null until a task's background work starts, so an early call does nothing.
        if ( nativeCheck != null )
            nativeCheck.ForceStop();
    }

    public static void abort()
    {
        if ( nativeCheck != null )
            nativeCheck.Abort();
    }

    //inner classes
    static final class BandwidthCheckTask extends AsyncTask<BandwidthCheckSettings, Void, Void>
    {
        @Override
        protected final Void doInBackground( BandwidthCheckSettings... params )
        {
            BandwidthCheckSettings settings = params[0];
            nativeCheck = new BandwidthCheckNative();
            BandwidthCheckResult result = (BandwidthCheckResult) nativeCheck.RunBandwidthCheck(settings.getPrerollSeconds(), settings.getRunTimeSeconds(), settings.getMaxBitrate(),
                    settings.getRtmpUrl(), settings.getStreamId(), settings.getLogLevel().ordinal(), settings.isLogEnabled());
            // The callback runs on the background thread. On a null result it is skipped, and the
            // caller gets no notice.
            if ( result != null )
                callback.finished(result);

            return null;
        }
    }
}
