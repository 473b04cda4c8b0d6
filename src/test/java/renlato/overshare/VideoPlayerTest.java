/*
 * Checks that VideoPlayer drives a VideoView. playVideo sets the given address and starts
 * playback, then pauseVideo and stopVideo move the view to pause and stop. Robolectric's
 * ShadowVideoView records each state.
 */
package renlato.overshare;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.VideoView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowVideoView;

import renlato.overshare.video.VideoPlayer;

public class VideoPlayerTest extends AppTest {

    @Test
    public void playsPausesAndStops() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        VideoView video = new VideoView(activity);
        VideoPlayer player = new VideoPlayer(activity);
        // Only the uri string handed to the view is checked, because the shadow view just records
        // it.
        String url = "rtmp://127.0.0.1:1935/live/bob02";

        player.playVideo(video, url);
        assertEquals(url, shadowOf(video).getVideoURIString());
        assertEquals(ShadowVideoView.START, shadowOf(video).getCurrentVideoState());
        player.pauseVideo(video);
        assertEquals(ShadowVideoView.PAUSE, shadowOf(video).getCurrentVideoState());
        player.stopVideo(video);
        assertEquals(ShadowVideoView.STOP, shadowOf(video).getCurrentVideoState());
    }
}
