/*
 * A MediaPlayer subclass that plays a list of Sound entries from the app's assets and keeps an
 * index into that list. When a track ends, the next track is chosen by shuffle or by the repeat
 * mode. Each load reads the title, artist and cover art into one reused RemoteViews, and start()
 * posts that as an ongoing notification. Buttons in the notification send broadcasts to the static
 * SwitchButtonListener, which calls back into the player. The static started flag is shared
 * between the player and that receiver. Call setSounds and setMusicPlayerListener before init,
 * because next, back, pause and completion call the listener without a null check.
 */
package com.pelneria.topskinforminecraft.mediaplayer;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.text.TextUtils;
import android.util.Log;
import android.widget.RemoteViews;

import com.pelneria.topskinforminecraft.R;
import com.pelneria.topskinforminecraft.activities.MediaPlayerActivity;
import com.pelneria.topskinforminecraft.db.tables.items.Sound;
import com.pelneria.topskinforminecraft.interfaces.OnButtonsClickListener;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class MusicPlayer extends MediaPlayer implements MediaPlayer.OnCompletionListener, OnButtonsClickListener{

	/**
	 * Index into sounds. selectSound, next, back and onCompletion move it, and loadTrack and init
	 * read it.
	 */
	private int currentSound;
	
	/**
	 * Must be non-empty before init, next, back or completion: sounds.get(0) and random.nextInt(0)
	 * both throw on an empty list.
	 */
	private List<Sound> sounds;
	
	/**
	 * Repeat modes for repeateMode. setRepeateMode turns on setLooping only for
	 * SINGLE_TRACK_REPEATE.
	 */
	public static final int NO_REPEATE = 0;
	
	public static final int SINGLE_TRACK_REPEATE = 1;
	
	public static final int REPEATE_ALL = 2;
	
	/**
	 * Broadcast actions attached to the notification buttons and matched in
	 * SwitchButtonListener.onReceive.
	 */
	public static final String WIDGET_BUTTON = "com.pelneria.topskinforminecraft.WIDGET_BUTTON";
	
	public static final String WIDGET_BUTTON_NEXT = "com.pelneria.topskinforminecraft.WIDGET_BUTTON_NEXT";
	
	public static final String WIDGET_BUTTON_BACK = "com.pelneria.topskinforminecraft.WIDGET_BUTTON_BACK";
	
	public static final String WIDGET_BUTTON_CLOSE = "com.pelneria.topskinforminecraft.WIDGET_BUTTON_CLOSE";
	
	private NotificationManager mNotificationManager;
	
	/**
	 * True while playback should be running. loadTrack restarts playback only when it is set, and
	 * the static receiver reads it to choose between stopPlay and startPlay.
	 */
	private static boolean started = false;
	
	private final Context context;
	
	private int repeateMode = NO_REPEATE;
	
	private MusicPlayerListener musicPlayerListener;
	
	/**
	 * When enabled, this takes priority over the repeat order for every mode except
	 * SINGLE_TRACK_REPEATE.
	 */
	public boolean shuffleEnabled = false;
	
	private Random random;
	
	/**
	 * One expanded notification layout, reused across tracks. loadTrack and init rewrite its cover
	 * and text, and addNotification16 attaches it.
	 */
	private RemoteViews view;
	
	/**
	 * Opens MediaPlayerActivity with its parent stack, so Back from the activity leads to its
	 * parent.
	 */
	private PendingIntent resultPendingIntent;
	
	/**
	 * Built only by addNotification16. startPlay and stopPlay re-post this same object after
	 * changing its play icon.
	 */
	private Notification musicNotification;
	
	private MediaMetadataRetriever mmr;
	
	private String name;
	
	private String track;
	
	private String artist;
	
	/**
	 * Registered in the constructor and unregistered in release.
	 */
	private SwitchButtonListener notificationButtonsReceiver;
	
	public MusicPlayer(Context context) {
		currentSound = 0;
		random = new Random();
		this.context = context;
		mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		sounds = new ArrayList<Sound>();
		setLooping(false);
		setOnCompletionListener(this);
		notificationButtonsReceiver = new SwitchButtonListener();
		// The listener is static, so button callbacks go to the player built most recently.
		SwitchButtonListener.setListener(this);
		context.registerReceiver(notificationButtonsReceiver, new IntentFilter());

		
		Intent resultIntent = new Intent(context, MediaPlayerActivity.class);
		TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
		stackBuilder.addParentStack(MediaPlayerActivity.class);
		stackBuilder.addNextIntent(resultIntent);
		resultPendingIntent =
		        stackBuilder.getPendingIntent(
		            0,
		            PendingIntent.FLAG_UPDATE_CURRENT
		        );
		
		view = new RemoteViews(context.getPackageName(), R.layout.player_notification);
	}
	
	@Override
	public void onCompletion(MediaPlayer mediaPlayer) {
		// Here setLooping(true) repeats the track, so nothing is advanced.
		if(repeateMode == SINGLE_TRACK_REPEATE) {
			return;
		}
		if(shuffleEnabled) {
			// A random pick can land on the same track again.
			currentSound = random.nextInt(sounds.size());
			try {
				loadTrack();
				musicPlayerListener.onTrackChanged();
			} catch (IOException e) {
				e.printStackTrace();
			}
		} else 
		switch(repeateMode) {
			case NO_REPEATE: {
				// Example: with 3 sounds, finishing index 2 wraps to 0 and clears started, so
				// loadTrack prepares the first track without playing it.
				if(currentSound < sounds.size() - 1) {
					currentSound++;
					try {
						loadTrack();
						// Inside the try, so the listener is not told when loading throws.
						musicPlayerListener.onTrackChanged();
					} catch (IOException e) {
						e.printStackTrace();
					}
				} else {
					currentSound = 0;
					started = false;
					try {
						loadTrack();
						musicPlayerListener.onTrackChanged();
					} catch (IOException e) {
						e.printStackTrace();
					}	
				}
				break;
			}
			// Same as NO_REPEATE, except started stays true, so the wrap to index 0 keeps playing.
			case REPEATE_ALL: {
				if(currentSound < sounds.size() - 1) {
					currentSound++;
					try {
						loadTrack();
						musicPlayerListener.onTrackChanged();
					} catch (IOException e) {
						e.printStackTrace();
					}
				} else {
					currentSound = 0;
					try {
						loadTrack();
						musicPlayerListener.onTrackChanged();
					} catch (IOException e) {
						e.printStackTrace();
					}	
				}
				break;
			}
		}
	}
	
	public void setSounds(List<Sound> list) {
		// Keeps currentSound, which can then be past the end of a shorter list.
		sounds = list;
 	}
	
	public boolean isEmpty() {
		return sounds.size() == 0;
	}
	
	private void selectSound(String id) {
		// The first matching id wins. If nothing matches, currentSound is left unchanged.
		for(int i = 0; i < sounds.size(); i++) {
			if(sounds.get(i).getSoundId().equals(id)) {
				currentSound = i;
				break;
			}
		}
	}
	
	private void loadTrack() throws IOException {
		// The Sound value is used as an asset path.
		AssetFileDescriptor afd = context.getAssets().openFd(sounds.get(currentSound).getValue());
		// The previous track's retriever is done with; the new one stays for
		// getMediaMetadataRetriever().
		if(mmr != null) mmr.release();
		mmr = new MediaMetadataRetriever();
        mmr.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        track = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
    	artist = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);

    	// Returns the player to its idle state. setDataSource on a player that is already prepared
    	// or playing throws IllegalStateException.
    	reset();
		setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
		// Closed after setDataSource and the retriever have read the descriptor.
		afd.close();
		// Synchronous, so the track is ready when this returns.
		prepare();
		// Fills in placeholders before track and artist are written into the view.
		setName();
        byte[] artBytes =  mmr.getEmbeddedPicture();
        if (artBytes != null) {
            InputStream is = new ByteArrayInputStream(mmr.getEmbeddedPicture());
            Bitmap bm = BitmapFactory.decodeStream(is);
            view.setImageViewBitmap(R.id.notificationCover, bm);
        } else {
            // Used when the file has no embedded picture.
            view.setImageViewResource(R.id.notificationCover, R.drawable.music_disk);
        }
        view.setTextViewText(R.id.notificationTitle, track);
        view.setTextViewText(R.id.notificationArtist, artist);
		// start() also re-posts the notification with the new text.
		if(started)start();
	}
	
	/**
	 * An empty sound id keeps the current index; unlike loadTrack, this does not call reset(), so it
	 * expects a player with no data source yet.
	 */
	public void init(String soundId) throws IOException {
		if(!TextUtils.isEmpty(soundId))
		selectSound(soundId);
		// Same metadata steps as loadTrack, but setDataSource follows without a reset().
		AssetFileDescriptor afd = context.getAssets().openFd(sounds.get(currentSound).getValue());
        mmr = new MediaMetadataRetriever();
        mmr.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        track = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
    	artist = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
		byte[] artBytes =  mmr.getEmbeddedPicture();
        if (artBytes != null) {
            InputStream is = new ByteArrayInputStream(mmr.getEmbeddedPicture());
            Bitmap bm = BitmapFactory.decodeStream(is);
            view.setImageViewBitmap(R.id.notificationCover, bm);
        } else {
            view.setImageViewResource(R.id.notificationCover, R.drawable.music_disk);
        }
		setName();
        view.setTextViewText(R.id.notificationTitle, track);
        view.setTextViewText(R.id.notificationArtist, artist);
		setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
		afd.close();
		prepare();
		setVolume(1.0f,  1.0f);
		// Unlike loadTrack, this always starts playback.
		start();
	}
	
	/**
	 * Null before the first init.
	 */
	public MediaMetadataRetriever getMediaMetadataRetriever() {
		return mmr;
	}
	
	public void setMusicPlayerListener(MusicPlayerListener musicPlayerListener) {
		this.musicPlayerListener = musicPlayerListener;
	}
	
	
	/**
	 * Example: a null artist with the track "Song" gives "Unknown artist - Song".
	 */
	public void setName() {
		if(TextUtils.isEmpty(artist))
			artist = "Unknown artist";
		if(TextUtils.isEmpty(track)) {
			track = "Unknown track";
		}
		name = artist + " - " + track;
	}
	
	/**
	 * Any other value loops like NO_REPEATE. However, the switch in onCompletion has no default,
	 * so with shuffle off an unknown mode does nothing when a track ends.
	 */
	public void setRepeateMode(int repeateMode) {
		this.repeateMode = repeateMode;
		switch(repeateMode) {
			case SINGLE_TRACK_REPEATE: {
				setLooping(true);
				break;
			}
			case REPEATE_ALL: {
				setLooping(false);
				break;
			}
			default: {
				setLooping(false);
				break;
			}
		}
	}
	
	public void enableShuffleRepeate(boolean enable) {
		shuffleEnabled = enable;
	}
	
	public boolean isShuffleEnabled() {
		return shuffleEnabled;
	}
	
	public int getRepeateMode() {
		return repeateMode;
	}

	@Override
	public void start() {
		super.start();
		// Below API 16, the notification has no custom view and no buttons.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            addNotification();
          }else {
        	  addNotification16();
          }
		started = true;
	}
	
	public static class SwitchButtonListener extends BroadcastReceiver {

		private static OnButtonsClickListener clickListener;
		
		private static void setListener(OnButtonsClickListener clickListener) {
			SwitchButtonListener.clickListener = clickListener;
		}
		
		@Override
		public void onReceive(Context context, Intent intent) {
			// The toggle button uses the shared started flag to choose between pausing and
			// resuming.
			if(intent.getAction().equals(WIDGET_BUTTON)) {
				if(started) {
					if(clickListener != null) clickListener.stopPlay();
				}
				else if(clickListener != null) clickListener.startPlay();
			} else if(intent.getAction().equals(WIDGET_BUTTON_NEXT)){
				if(clickListener != null) clickListener.next();
			} else if(intent.getAction().equals(WIDGET_BUTTON_BACK)){	
				if(clickListener != null) clickListener.back();
			} else if(intent.getAction().equals(WIDGET_BUTTON_CLOSE)) {
				// The close button maps to pause(), which also cancels every notification.
				if(clickListener != null) clickListener.pause();
			}
			Log.d("BUTTON_INTENT", intent.getAction());
 		}
	}
	
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	private void addNotification16() {
		Intent intent = new Intent(WIDGET_BUTTON);
		
		// Each of the four intents has a different action, so the four PendingIntents stay
		// distinct even with request code 0.
		PendingIntent pIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
		view.setOnClickPendingIntent(R.id.notificationPlay, pIntent);

		Intent nextIntent = new Intent(WIDGET_BUTTON_NEXT);
		pIntent = PendingIntent.getBroadcast(context, 0, nextIntent, 0);
		view.setOnClickPendingIntent(R.id.notificationNext, pIntent);
		
		Intent closeIntent = new Intent(WIDGET_BUTTON_CLOSE);
		pIntent = PendingIntent.getBroadcast(context, 0, closeIntent, 0);
		view.setOnClickPendingIntent(R.id.notificationClose, pIntent);
		
		Intent backIntent = new Intent(WIDGET_BUTTON_BACK);
		pIntent = PendingIntent.getBroadcast(context, 0, backIntent, 0);
		view.setOnClickPendingIntent(R.id.notificationBack, pIntent);

		musicNotification = new NotificationCompat.Builder(context).
		        setSmallIcon(R.drawable.player)
		        .setContentTitle("Now playing:")
				.setTicker(name)
				.setContentText(name)
				.setContentIntent(resultPendingIntent)
				.setOngoing(true)
				.build();
		// Called from start, so the button shows pause while playing.
		view.setImageViewResource(R.id.notificationPlay, R.drawable.pause_button_bg);
		musicNotification.bigContentView = view;
		// Id 0 is also used by addNotification, so every post replaces the one before.
		mNotificationManager.notify(0, musicNotification);
	}
	
	private void addNotification() {
		
		mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		NotificationCompat.Builder mBuilder =
		        new NotificationCompat.Builder(context)
		        .setSmallIcon(R.drawable.player)
		        .setContentTitle("Now playing:")
		        .setContentText(name)
				.setOngoing(true);
		
		mBuilder.setContentIntent(resultPendingIntent);
		mNotificationManager.notify(0, mBuilder.build());
	}

	@Override
	public void release() {
		// Unregisters before releasing the native player.
		context.unregisterReceiver(notificationButtonsReceiver);
		super.release();
	}

	@Override 
	public void stop() {
		// Removes every notification this app has posted, not only id 0.
		mNotificationManager.cancelAll();
		super.stop();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			// The icon is reset now so that the next post shows play.
			view.setImageViewResource(R.id.notificationPlay, R.drawable.play_button_bg);
		}
		started = false;
	}

	@Override
	public void pause() {
		mNotificationManager.cancelAll();
		super.pause();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			view.setImageViewResource(R.id.notificationPlay, R.drawable.play_button_bg);
		}
		// Also tells the listener that playback is paused.
		musicPlayerListener.onStateChanged(true);
		started = false;
	}
	
	public interface MusicPlayerListener {
		
		public void onTrackChanged();
		
		public void onStateChanged(boolean paused);
	}

	@Override
	public void next() {
		if(shuffleEnabled) {
			// Example without shuffle: with 3 sounds, index 2 wraps to 0.
			currentSound = random.nextInt(sounds.size());
		} else {
			if(currentSound < sounds.size() - 1)
				currentSound++;
			else currentSound = 0;
		}
		try {
			loadTrack();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Called even when loadTrack threw.
		musicPlayerListener.onTrackChanged();
	}

	@Override
	public void back() {
		if(shuffleEnabled) {
			currentSound = random.nextInt(sounds.size());
		} else {
			if(currentSound > 0)
				currentSound--;
			else currentSound = sounds.size() - 1;
		}
		try {
			loadTrack();
		} catch (IOException e) {
			e.printStackTrace();
		}
		musicPlayerListener.onTrackChanged();
	}

	@Override
	public void startPlay() {
		// Calls super.start() so the notification is not rebuilt. Instead, the stored
		// musicNotification is re-posted with the pause icon.
		super.start();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			view.setImageViewResource(R.id.notificationPlay, R.drawable.pause_button_bg);
			mNotificationManager.notify(0, musicNotification);
		}
		musicPlayerListener.onStateChanged(false);
		started = true;
	}

	@Override
	public void stopPlay() {
		// Unlike pause(), this keeps the notification and only switches its icon to play.
		super.pause();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			view.setImageViewResource(R.id.notificationPlay, R.drawable.play_button_bg);
			mNotificationManager.notify(0, musicNotification);
		}
		musicPlayerListener.onStateChanged(true);
		started = false;
	}
	
	
}
