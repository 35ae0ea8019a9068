/*
 * Checks the player end to end through MediaPlayerActivity, each test starting from a fresh
 * process-wide player opened by setUp with no sound id. Tracks are identified by the DataSource
 * that Robolectric's MediaPlayer shadow loaded, which DecoderStandIn.install names by asset path.
 * Notification buttons are pressed by broadcasting their action and draining the main looper, and
 * a track end is reached by advancing the looper by that track's registered duration. Only the
 * first sound gets a title tag, so the second shows an empty title and the notification's fallback
 * text.
 */
package com.pelneria.topskinforminecraft;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelneria.topskinforminecraft.activities.MediaPlayerActivity;
import com.pelneria.topskinforminecraft.mediaplayer.MusicPlayer;
import com.pelneria.topskinforminecraft.mediaplayer.MusicPlayerHelper;

import decoder.DecoderStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCloseGuard;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;

/**
 * The player's jobs, each started as the app starts: the screen built by Robolectric, the
 * notification's buttons pressed as broadcasts of their actions, the screen's by clicks.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaPlayerActivityTest {
	
	/**
	 * The names install's descriptor transform yields for the two shipped sounds, so track()
	 * compares equal to them.
	 */
	private static final DataSource FIRST = DataSource.toDataSource("sounds/placeholder1.wav");
	
	private static final DataSource SECOND = DataSource.toDataSource("sounds/placeholder2.wav");
	
	private Application app;
	
	private ShadowNotificationManager notifications;
	
	private MediaPlayerActivity activity;
	
	private MusicPlayer player;
	
	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		DecoderStandIn.install(app);
		// Only FIRST gets a title tag; the tests on SECOND rely on it having none.
		ShadowMediaMetadataRetriever.addMetadata(FIRST, MediaMetadataRetriever.METADATA_KEY_TITLE, "Creeper");
		notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
		open(null);
	}
	
	/**
	 * Opens the screen as a fresh process would: MusicPlayerHelper's player is static and would
	 * outlive the test before.
	 */
	private void open(String soundId) throws Exception {
		// MusicPlayerHelper's field is private, so it is reached by reflection and made
		// accessible.
		Field musicPlayer = MusicPlayerHelper.class.getDeclaredField("musicPlayer");
		musicPlayer.setAccessible(true);
		// For a static field the target is null; setting it to null makes onCreate take its
		// first-open path.
		musicPlayer.set(null, null);
		// A null soundId puts a null extra, which the activity treats as no sound id.
		reopen(new Intent(app, MediaPlayerActivity.class).putExtra(MediaPlayerActivity.EXTRA_SOUND_ID, soundId));
	}
	
	private void reopen(Intent intent) {
		// setup() runs the lifecycle through resume, so onCreate has built or reattached to the
		// player before it is read back.
		activity = Robolectric.buildActivity(MediaPlayerActivity.class, intent).setup().get();
		player = MusicPlayerHelper.getMusicPlayer();
	}
	
	private void press(String action) {
		app.sendBroadcast(new Intent(action));
		// The broadcast is delivered on the main looper; without idle() the receiver has not run
		// when the test asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}
	
	private void finishTrack() {
		// Advances the looper clock by the current track's registered length, so that track
		// reaches its end.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(shadowOf(player).getMediaInfo().duration));
	}
	
	private String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}
	
	private DataSource track() {
		return shadowOf(player).getDataSource();
	}
	
	private View notificationView() {
		// Reads the notification with id 0 and inflates its expanded RemoteViews into views.
		return notifications.getNotification(0).bigContentView.apply(app, new FrameLayout(app));
	}
	
	/**
	 * Descriptors that the player opened and left open, as CloseGuard records them.
	 */
	private long leftOpenByThePlayer() {
		// Each CloseGuard error carries the stack of the call that opened the resource; counting
		// only those with a MusicPlayer frame ignores descriptors opened elsewhere.
		return ShadowCloseGuard.getErrors().stream().filter(opened -> Arrays.stream(opened.getStackTrace())
				.anyMatch(frame -> frame.getClassName().equals(MusicPlayer.class.getName()))).count();
	}
	
	private int notificationPlayImage() {
		return shadowOf(((ImageView) notificationView().findViewById(R.id.notificationPlay)).getDrawable()).getCreatedFromResId();
	}
	
	@Test
	public void openingPlaysTheFirstSoundAndShowsItsName() {
		assertEquals(FIRST, track());
		assertTrue(player.isPlaying());
		Notification notification = notifications.getNotification(0);
		assertEquals("Now playing:", notification.extras.getString(Notification.EXTRA_TITLE));
		// Unknown artist appears because FIRST was given a title but no artist.
		assertEquals("Unknown artist - Creeper", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals("Creeper", text(R.id.playerTitle));
		assertEquals("Pause", text(R.id.playerPlay));
		assertEquals(0, leftOpenByThePlayer());
	}
	
	@Test
	public void launchingIntentNamesTheSoundAndAnUnknownIdPlaysTheFirst() throws Exception {
		// open resets the static player each time, so each call runs the first-open path with a
		// new id.
		open("placeholder2.wav");
		assertEquals(SECOND, track());
		assertTrue(player.isPlaying());
		// SECOND has no title tag, so the notification shows its fallback text.
		assertEquals("Unknown track", ((TextView) notificationView().findViewById(R.id.notificationTitle)).getText().toString());
		open("no-such-sound");
		assertEquals(FIRST, track());
		assertTrue(player.isPlaying());
	}
	
	@Test
	public void notificationPlayButtonPausesAndResumes() {
		press(MusicPlayer.WIDGET_BUTTON);
		assertFalse(player.isPlaying());
		assertEquals("Play", text(R.id.playerPlay));
		assertEquals(R.drawable.play_button_bg, notificationPlayImage());
		press(MusicPlayer.WIDGET_BUTTON);
		assertTrue(player.isPlaying());
		assertEquals("Pause", text(R.id.playerPlay));
		assertEquals(R.drawable.pause_button_bg, notificationPlayImage());
	}
	
	@Test
	public void notificationNextAndBackWrapAtBothEnds() {
		press(MusicPlayer.WIDGET_BUTTON_NEXT);
		assertEquals(SECOND, track());
		assertTrue(player.isPlaying());
		// Empty rather than a hint: getText reads the view's own text, which the missing tag
		// leaves empty.
		assertEquals("", text(R.id.playerTitle));
		press(MusicPlayer.WIDGET_BUTTON_NEXT);
		assertEquals(FIRST, track());
		// Back from the first sound wraps to the last, which with two sounds is SECOND.
		press(MusicPlayer.WIDGET_BUTTON_BACK);
		assertEquals(SECOND, track());
		press(MusicPlayer.WIDGET_BUTTON_BACK);
		assertEquals(FIRST, track());
		assertEquals(0, leftOpenByThePlayer());
	}
	
	@Test
	public void notificationCloseButtonPausesAndRemovesTheNotification() {
		press(MusicPlayer.WIDGET_BUTTON_CLOSE);
		assertFalse(player.isPlaying());
		assertEquals(0, notifications.size());
		assertEquals("Play", text(R.id.playerPlay));
	}
	
	@Test
	public void withoutRepeatTheNextTrackPlaysAndAfterTheLastTheFirstWaits() {
		finishTrack();
		assertEquals(SECOND, track());
		assertTrue(player.isPlaying());
		// With no repeat mode set, the end of the last track moves to the first sound but leaves
		// it paused.
		finishTrack();
		assertEquals(FIRST, track());
		assertFalse(player.isPlaying());
		assertEquals("Play", text(R.id.playerPlay));
	}
	
	@Test
	public void repeatAllPlaysTheFirstAgainAfterTheLast() {
		player.setRepeateMode(MusicPlayer.REPEATE_ALL);
		finishTrack();
		finishTrack();
		assertEquals(FIRST, track());
		assertTrue(player.isPlaying());
	}
	
	@Test
	public void repeatOneLoopsTheLastTrack() {
		player.setRepeateMode(MusicPlayer.SINGLE_TRACK_REPEATE);
		// Moving to the last sound first shows the loop on SECOND, where ending without repeat
		// would go to FIRST and pause.
		player.next();
		finishTrack();
		assertEquals(SECOND, track());
		assertTrue(player.isPlaying());
	}
	
	@Test
	public void shuffleMakesNextBackAndTrackEndJumpToARandomTrack() {
		player.enableShuffleRepeate(true);
		// Bit 1: the track stayed, bit 2: it changed; without shuffle, two tracks always change.
		int[] seen = new int[3];
		// Each of next, back and track end gets 30 tries; each must both keep and change the track
		// at least once.
		for(int i = 0; i < 90; i++) {
			DataSource before = track();
			if(i % 3 == 0) player.next();
			else if(i % 3 == 1) player.back();
			else finishTrack();
			// OR-ing records both outcomes, so 3 means the action was seen to keep and to change
			// the track.
			seen[i % 3] |= track().equals(before) ? 1 : 2;
			assertTrue(player.isPlaying());
		}
		assertArrayEquals(new int[] {3, 3, 3}, seen);
	}
	
	@Test
	public void screenControlsPlayPauseRepeatAndShuffle() {
		// performClick calls onClick at once, so no looper idle is needed before asserting.
		activity.findViewById(R.id.playerPlay).performClick();
		assertFalse(player.isPlaying());
		assertEquals("Play", text(R.id.playerPlay));
		activity.findViewById(R.id.playerPlay).performClick();
		assertTrue(player.isPlaying());
		// A new player starts with repeat off.
		assertEquals("Repeat: off", text(R.id.playerRepeat));
		activity.findViewById(R.id.playerRepeat).performClick();
		assertEquals(MusicPlayer.SINGLE_TRACK_REPEATE, player.getRepeateMode());
		assertEquals("Repeat: one", text(R.id.playerRepeat));
		activity.findViewById(R.id.playerRepeat).performClick();
		assertEquals("Repeat: all", text(R.id.playerRepeat));
		// The third click wraps past all back to off.
		activity.findViewById(R.id.playerRepeat).performClick();
		assertEquals(MusicPlayer.NO_REPEATE, player.getRepeateMode());
		activity.findViewById(R.id.playerShuffle).performClick();
		assertTrue(player.isShuffleEnabled());
		assertEquals("Shuffle: on", text(R.id.playerShuffle));
	}
	
	@Test
	public void tappingTheNotificationReopensTheScreenOnTheRunningPlayer() {
		MusicPlayer running = player;
		press(MusicPlayer.WIDGET_BUTTON_NEXT);
		// getSavedIntent gives the Intent inside the notification's PendingIntent, so the screen
		// is rebuilt as a tap would without clearing the static player.
		reopen(shadowOf(notifications.getNotification(0).contentIntent).getSavedIntent());
		assertSame(running, player);
		assertEquals(SECOND, track());
		assertTrue(player.isPlaying());
		// The Play text is read from the new activity, showing that state callbacks now reach it.
		press(MusicPlayer.WIDGET_BUTTON);
		assertEquals("Play", text(R.id.playerPlay));
	}
	
	@Test
	public void stopMusicPlayerStopsAndClearsTheNotification() {
		MusicPlayerHelper.stopMusicPlayer();
		assertFalse(player.isPlaying());
		assertEquals(0, notifications.size());
	}
	
	@Test
	public void replacingOrReleasingThePlayerUnregistersItsReceiver() {
		// Counts the receivers registered while the setUp player is live.
		int registered = shadowOf(app).getRegisteredReceivers().size();
		MusicPlayerHelper.initMusicPlayer(app);
		// Replacing the player leaves the count unchanged: the old player's receiver is gone when
		// the new one's is added.
		assertEquals(registered, shadowOf(app).getRegisteredReceivers().size());
		MusicPlayerHelper.getMusicPlayer().release();
		// release drops the current player's receiver, one fewer than before.
		assertEquals(registered - 1, shadowOf(app).getRegisteredReceivers().size());
	}
}
