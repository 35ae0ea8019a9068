/*
 * Runs the app's launch path under Robolectric and prints, as text, what the launcher screen and
 * each posted notification show. start looks up the launcher activity through the package manager,
 * builds it through its lifecycle, then hands the content view and each notification's expanded
 * view to print. print recurses through view groups and prints one line per TextView and per
 * ImageView.
 */
package com.pelneria.topskinforminecraft;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import decoder.DecoderStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's start, not a test: Robolectric plays the phone, opens the launcher activity with the
 * shipped sounds and prints what the screen and the "Now playing:" notification show.
 * Run it with: mvn -q test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
	
	@Test
	public void start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Must run before the activity is built: it registers each sound's length with
		// Robolectric's MediaPlayer, so playback can open the asset data sources.
		DecoderStandIn.install(app);
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// The component names the class as a string; asSubclass throws ClassCastException if it is
		// not an Activity.
		Class<? extends Activity> screen = Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
		// setup() runs create, start and resume, so onCreate's playback and notification have
		// happened by the next line.
		Activity activity = Robolectric.buildActivity(screen, launcher).setup().get();
		System.out.println("Screen:");
		print(activity.findViewById(android.R.id.content));
		for(Notification notification : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
			System.out.println("Notification: " + notification.extras.get(Notification.EXTRA_TITLE) + " " + notification.extras.get(Notification.EXTRA_TEXT));
			// bigContentView is a RemoteViews; apply inflates it into real views that print can
			// walk.
			print(notification.bigContentView.apply(app, new FrameLayout(app)));
		}
	}
	
	private static void print(View view) {
		if(view instanceof ViewGroup) {
			for(int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
		} else if(view instanceof TextView) {
			TextView text = (TextView) view;
			// An empty TextView prints its hint instead, as the screen would show it.
			System.out.println("  " + (text.length() > 0 ? text.getText() : text.getHint()));
		} else if(view instanceof ImageView) {
			// The shadow records which drawable resource the image was created from; its entry
			// name is printed in brackets.
			int image = shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId();
			System.out.println("  [" + view.getResources().getResourceEntryName(image) + "]");
		}
	}
}
