/*
 * Shows the one process-wide MusicPlayer held by MusicPlayerHelper and drives it from three
 * buttons. onCreate finds the views, then either builds the player (sounds from assets/sounds,
 * this activity as listener, init with the intent's sound id) or only re-registers as listener on
 * the player that already exists. Each click and each onTrackChanged call goes through showPlayer,
 * which rereads title, artist, play state, repeat mode and shuffle from the player, so the screen
 * keeps no state of its own.
 */
package com.pelneria.topskinforminecraft.activities;

import android.app.Activity;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.pelneria.topskinforminecraft.R;
import com.pelneria.topskinforminecraft.db.tables.items.Sound;
import com.pelneria.topskinforminecraft.mediaplayer.MusicPlayer;
import com.pelneria.topskinforminecraft.mediaplayer.MusicPlayerHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The player screen. On first open it builds the process-wide player from the sounds in
 * assets/sounds/ and starts it; reopened, it shows and drives the player that is already there.
 */
public class MediaPlayerActivity extends Activity implements MusicPlayer.MusicPlayerListener, View.OnClickListener {

	/**
	 * Sound id of the track to start with; without it the first sound plays.
	 */
	public static final String EXTRA_SOUND_ID = "com.pelneria.topskinforminecraft.SOUND_ID";
	
	/**
	 * Asset folder listed by loadSounds; a Sound's value is this folder, a slash and the file
	 * name, e.g. sounds/a.wav.
	 */
	private static final String SOUNDS_DIR = "sounds";
	
	private MusicPlayer musicPlayer;
	
	private TextView title;
	
	private TextView artist;
	
	private Button play;
	
	private Button repeat;
	
	private Button shuffle;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_media_player);
		title = (TextView) findViewById(R.id.playerTitle);
		artist = (TextView) findViewById(R.id.playerArtist);
		play = (Button) findViewById(R.id.playerPlay);
		repeat = (Button) findViewById(R.id.playerRepeat);
		shuffle = (Button) findViewById(R.id.playerShuffle);
		play.setOnClickListener(this);
		repeat.setOnClickListener(this);
		shuffle.setOnClickListener(this);
		
		// The player outlives this activity, so a reopened screen finds it non-null and neither
		// reloads the sounds nor restarts playback.
		musicPlayer = MusicPlayerHelper.getMusicPlayer();
		if(musicPlayer == null) {
			MusicPlayerHelper.initMusicPlayer(getApplicationContext());
			musicPlayer = MusicPlayerHelper.getMusicPlayer();
			musicPlayer.setSounds(loadSounds());
			musicPlayer.setMusicPlayerListener(this);
			// With no files in assets/sounds, init is skipped and showPlayer shows the no-sounds
			// text with every button disabled.
			if(!musicPlayer.isEmpty()) {
				try {
					// A null extra starts the first sound; an id that matches no sound also starts
					// the first, as the tests check.
					musicPlayer.init(getIntent().getStringExtra(EXTRA_SOUND_ID));
				} catch (IOException e) {
					// The failure is only logged; the screen still opens and shows whatever the
					// player holds.
					e.printStackTrace();
				}
			}
		} else {
			// Re-registers so the running player's callbacks reach this new activity instance.
			musicPlayer.setMusicPlayerListener(this);
		}
		showPlayer();
	}
	
	/**
	 * One Sound per file in assets/sounds/: its file name is the id, its asset path the value.
	 */
	private List<Sound> loadSounds() {
		List<Sound> sounds = new ArrayList<Sound>();
		try {
			// The listing's order becomes the order of the sound list; an IOException leaves the
			// sounds added so far, possibly none.
			for(String file : getAssets().list(SOUNDS_DIR)) {
				sounds.add(new Sound(file, SOUNDS_DIR + "/" + file));
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return sounds;
	}
	
	private void showPlayer() {
		if(musicPlayer.isEmpty()) {
			title.setText(R.string.no_sounds);
			play.setEnabled(false);
			repeat.setEnabled(false);
			shuffle.setEnabled(false);
			return;
		}
		// A missing tag leaves the text empty, so the layout's hint shows instead.
		MediaMetadataRetriever mmr = musicPlayer.getMediaMetadataRetriever();
		title.setText(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE));
		artist.setText(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST));
		// onStateChanged takes a paused flag, so the playing flag is negated: playing shows Pause.
		onStateChanged(!musicPlayer.isPlaying());
		// The repeat mode indexes repeat_modes directly, so that array needs one label per mode
		// from 0 up to REPEATE_ALL, in mode order.
		repeat.setText(getResources().getStringArray(R.array.repeat_modes)[musicPlayer.getRepeateMode()]);
		shuffle.setText(musicPlayer.isShuffleEnabled() ? R.string.shuffle_on : R.string.shuffle_off);
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()) {
			case R.id.playerPlay: {
				if(musicPlayer.isPlaying())
					musicPlayer.stopPlay();
				else musicPlayer.startPlay();
				break;
			}
			case R.id.playerRepeat: {
				// Steps to the next mode and wraps from REPEATE_ALL back to 0; the screen test
				// walks off, one, all, off.
				musicPlayer.setRepeateMode((musicPlayer.getRepeateMode() + 1) % (MusicPlayer.REPEATE_ALL + 1));
				break;
			}
			case R.id.playerShuffle: {
				musicPlayer.enableShuffleRepeate(!musicPlayer.isShuffleEnabled());
				break;
			}
		}
		// Repaints from the player rather than from the clicked button, so the labels match the
		// player after any change.
		showPlayer();
	}
	
	@Override
	public void onTrackChanged() {
		showPlayer();
	}
	
	@Override
	public void onStateChanged(boolean paused) {
		play.setText(paused ? R.string.play : R.string.pause);
	}
}
