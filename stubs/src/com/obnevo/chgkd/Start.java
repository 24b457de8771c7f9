/*
 * The start: stands in for the device that hosts the app, which is Robolectric here. It sets a
 * media info provider in place of the device's player, starts the question server's stand-in
 * (stubs.QuestionServer) and points DBUtil.mDownloadURL at it, launches MainScreen by its
 * launcher intent and prints what the screen shows. It then plays the steps given in -Dsteps,
 * separated by ";", as a player would, printing the screen after each:
 *   tap LABEL        touches the view that shows LABEL, or the view with that id (ratingTouchPanel)
 *   enter TEXT       types TEXT into the field on screen and presses the keyboard's done key
 *   wait SECONDS     lets the app run that long: typing, the clock, the server's replies
 *   back             presses the Back key
 *   rotate           recreates the screen as turning the device does
 *   server down|up   stops or restarts the question server
 *   network off|on   takes the device's network away or gives it back
 */
package com.obnevo.chgkd;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obnevo.chgkd.stubs.QuestionServer;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class Start {
	final List<ActivityController<? extends Activity>> mStack = new ArrayList<ActivityController<? extends Activity>>();
	QuestionServer mServer;

	@Test
	public void run() throws Exception {
		boot();
		show("start");
		for (String step : System.getProperty("steps", "").split(";")) {
			if (!step.isBlank()) {
				step(step.trim());
				show(step.trim());
			}
		}
		mServer.stop();
	}

	/** Starts the server's stand-in and the app, as the device does when the player opens it. */
	void boot() throws Exception {
		device();
		mServer = new QuestionServer(new File(System.getProperty("stubs.dir", "stubs")));
		DBUtil.mDownloadURL = mServer.start();
		Application app = RuntimeEnvironment.getApplication();
		launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
	}

	/** The activity on top, or null once the app is closed. */
	Activity screen() {
		return mStack.isEmpty() ? null : mStack.get(mStack.size() - 1).get();
	}

	/** Lets the app run until done says so, at most the given seconds; false if it never did. */
	static boolean waitFor(BooleanSupplier done, double seconds) throws InterruptedException {
		for (long end = SystemClock.uptimeMillis() + (long) (seconds * 1000); SystemClock.uptimeMillis() < end;) {
			if (done.getAsBoolean())
				return true;
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		}
		return done.getAsBoolean();
	}

	/** The device's side: a player for the sounds, and the network up. */
	static void device() {
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		network(true);
	}

	static void network(boolean on) {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(on ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED) : null);
	}

	void step(String step) throws Exception {
		String arg = step.contains(" ") ? step.substring(step.indexOf(' ') + 1).trim() : "";
		switch (step.split(" ")[0]) {
		case "tap":
			tap(find(top(), arg));
			break;
		case "enter":
			EditText field = (EditText) find(top(), EditText.class.getName());
			field.setText(arg);
			field.onEditorAction(EditorInfo.IME_ACTION_DONE);
			break;
		case "wait":
			waitFor(() -> false, Double.parseDouble(arg));
			break;
		case "back":
			screen().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			screen().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
			break;
		case "rotate":
			mStack.get(mStack.size() - 1).recreate();
			break;
		case "server":
			if (arg.equals("down"))
				mServer.stop();
			else
				DBUtil.mDownloadURL = mServer.start();
			break;
		case "network":
			network(arg.equals("on"));
			break;
		default:
			throw new IllegalArgumentException("unknown step: " + step);
		}
		settle();
	}

	/** Runs what the step left queued and follows the activities that it started or finished. */
	void settle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		ActivityController<? extends Activity> top = mStack.get(mStack.size() - 1);
		boolean finishing = top.get().isFinishing();
		if (finishing) {
			top.pause().stop().destroy();
			mStack.remove(top);
		}
		else if (started != null)
			top.pause().stop();
		if (started != null)
			launch(started);
		else if (finishing && !mStack.isEmpty())
			mStack.get(mStack.size() - 1).restart().resume();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@SuppressWarnings("unchecked")
	void launch(Intent intent) {
		try {
			Class<? extends Activity> screen = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
			mStack.add(Robolectric.buildActivity(screen, intent).setup());
		}
		catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The window on top: the last dialog still showing, else the top activity's. */
	View top() {
		List<Dialog> dialogs = ShadowDialog.getShownDialogs();
		for (int i = dialogs.size() - 1; i >= 0; i--)
			if (dialogs.get(i).isShowing())
				return dialogs.get(i).getWindow().getDecorView();
		return screen() == null ? null : screen().getWindow().getDecorView();
	}

	/** The shown view whose text or id name is label, or the first one of that class. */
	static View find(View v, String label) {
		if (v == null || v.getVisibility() != View.VISIBLE)
			return null;
		if (v instanceof TextView && label.contentEquals(((TextView) v).getText()) || label.equals(idName(v))
				|| label.equals(v.getClass().getName()))
			return v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View found = find(((ViewGroup) v).getChildAt(i), label);
				if (found != null)
					return found;
			}
		return null;
	}

	/** A finger's touch at the middle of the view, sent through its window as the screen does. */
	static void tap(View v) {
		if (v == null)
			throw new IllegalArgumentException("nothing on screen to tap");
		int[] at = new int[2];
		v.getLocationInWindow(at);
		float x = at[0] + v.getWidth() / 2f, y = at[1] + v.getHeight() / 2f;
		long now = SystemClock.uptimeMillis();
		v.getRootView().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		v.getRootView().dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
	}

	static String idName(View v) {
		try {
			return v.getId() > 0 ? v.getResources().getResourceEntryName(v.getId()) : null;
		}
		catch (RuntimeException e) {
			return null;
		}
	}

	void show(String step) {
		System.out.println("> " + step);
		if (mStack.isEmpty()) {
			System.out.println("  (the app is closed)");
			return;
		}
		System.out.println("  [" + screen().getClass().getSimpleName() + "]"
				+ sound("theme", MainScreen.mp) + sound("volchok", GameScreen.mpStart) + sound("tra", GameScreen.mpTrata));
		print(top(), "  ");
	}

	static String sound(String name, MediaPlayer mp) {
		try {
			return (mp != null && mp.isPlaying()) ? " sound: " + name : "";
		}
		catch (IllegalStateException e) {
			return "";
		}
	}

	/** Each shown text on a line; a horizontal row of texts on one line. */
	static void print(View v, String indent) {
		if (v == null || v.getVisibility() != View.VISIBLE)
			return;
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			if (g instanceof LinearLayout && ((LinearLayout) g).getOrientation() == LinearLayout.HORIZONTAL && texts(g)) {
				StringBuilder line = new StringBuilder();
				for (int i = 0; i < g.getChildCount(); i++)
					if (g.getChildAt(i).getVisibility() == View.VISIBLE)
						line.append(label(g.getChildAt(i))).append("  ");
				if (!line.toString().isBlank())
					System.out.println(indent + line.toString().trim());
				return;
			}
			for (int i = 0; i < g.getChildCount(); i++)
				print(g.getChildAt(i), indent);
		}
		else if ((v instanceof TextView || v instanceof ImageView && v.isClickable()) && !label(v).isEmpty())
			System.out.println(indent + label(v).replace("\n", "\n" + indent));
	}

	static boolean texts(ViewGroup g) {
		for (int i = 0; i < g.getChildCount(); i++)
			if (g.getChildAt(i) instanceof ViewGroup)
				return false;
		return true;
	}

	static String label(View v) {
		String text = (v instanceof TextView) ? ((TextView) v).getText().toString() : "";
		if (v instanceof EditText)
			text = "field: " + text + (((EditText) v).getHint() != null ? " (" + ((EditText) v).getHint() + ")" : "");
		else if (v instanceof Checkable)
			text = (((Checkable) v).isChecked() ? "[x] " : "[ ] ") + text;
		else if (v instanceof ImageView)
			text = "[" + idName(v) + "]";
		else if (v instanceof Button)
			text = "[" + text + "]";
		return text.isEmpty() || v.isEnabled() ? text : text + " (disabled)";
	}
}
