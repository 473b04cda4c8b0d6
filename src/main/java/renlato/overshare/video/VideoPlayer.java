/*
 * Controls playback on a VideoView the caller passes in. playVideo builds a MediaController from
 * the stored context, points it at the view, then plays the parsed URI. stopVideo and pauseVideo
 * forward to the view.
 */
package renlato.overshare.video;

import android.content.Context;
import android.net.Uri;
import android.widget.MediaController;
import android.widget.VideoView;

public class VideoPlayer {

	private Context context;

	public VideoPlayer (Context context) {
		this.context = context;
	}
	
	/**
	 * Playing a video in a VideoView.
	 */
	public void playVideo(VideoView video, String uri) {
	
		// Each call makes a new controller that is anchored to, and drives, the same view.
		MediaController mediaController = new MediaController(context);
		mediaController.setAnchorView(video);
		mediaController.setMediaPlayer(video);
		video.setMediaController(mediaController);
		
		video.setVideoURI(Uri.parse(uri));
        video.start();
	 
	}
	
	/**
	 * Stops the video playback.
	 */
	public void stopVideo(VideoView video) {
		video.stopPlayback();
	}
	
	/**
	 * Pauses the video playback.
	 */
	public void pauseVideo(VideoView video) {
		video.pause();
	}
	
	/**
	 * Does nothing.
	 */
	public void resetVideo(VideoView video) {
		
	}
}
