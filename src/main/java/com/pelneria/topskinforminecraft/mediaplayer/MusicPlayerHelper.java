package com.pelneria.topskinforminecraft.mediaplayer;

import android.content.Context;

/**
 * Holds one process-wide MusicPlayer; initMusicPlayer must run before the getter or stop are used.
 */
public class MusicPlayerHelper {

	private static MusicPlayer musicPlayer;
	
	public static void initMusicPlayer(Context context) {
		// Calling this again releases the old player, which unregisters its receiver, and builds a
		// new one.
		if(musicPlayer != null) musicPlayer.release();
		musicPlayer = new MusicPlayer(context);
	}
	
	public static MusicPlayer getMusicPlayer() {
		return musicPlayer;
	}
	
	public static void stopMusicPlayer() {
		musicPlayer.stop();
	}
}
