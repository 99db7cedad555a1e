package com.tellevan.ageofmodernwars;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsSpinner;
import android.widget.AdapterView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.tellevan.strategylibrary.Defines;
import com.tellevan.strategylibrary.PostedSpinnerSelection;
import com.tellevan.strategylibrary.PreparedTextures;

import org.andengine.engine.Engine;
import org.andengine.engine.camera.Camera;
import org.andengine.engine.camera.SmoothCamera;
import org.andengine.entity.IEntity;
import org.andengine.entity.sprite.Sprite;
import org.andengine.entity.sprite.TiledSprite;
import org.andengine.entity.sprite.batch.SpriteBatch;
import org.andengine.entity.text.Text;
import org.andengine.opengl.texture.region.ITextureRegion;
import org.andengine.ui.activity.BaseGameActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.List;

import standin.server.GameServer;

/**
 * The start command (README "Start command"): the program in its host with the server stand-in,
 * driven by steps read from the file -Dsteps names (else standard input). Not a test: surefire runs
 * it only when named (-Dtest=StartCommand). It plays Android's part only: starts activities as
 * they ask, keeps the back stack, answers permission requests, passes key and touch events, lets time pass.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = PostedSpinnerSelection.class)
public class StartCommand {
	final PrintStream out = System.out;
	final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
	final List<Integer> requestCodes = new ArrayList<>();
	String lastToast;
	/** The request code of the latest outside activity started for a result (a file picker), which `pick` answers. */
	int pickCode = -1;

	@Test
	public void run() throws Exception {
		// A server already running (aos.server.url given) is used as it is, else one is started here.
		GameServer server = System.getProperty("aos.server.url") == null ? GameServer.shared() : null;
		try {
			Context c = RuntimeEnvironment.getApplication();
			// the device's storage: this machine's directory AOS_STORAGE when set (files put there as onto a phone's)
			if (System.getenv("AOS_STORAGE") != null) ShadowEnvironment.setExternalStorageDirectory(new File(System.getenv("AOS_STORAGE")).getAbsoluteFile().toPath());
			// Android installs only signed packages; the server judges the signature's hash.
			shadowOf(c.getPackageManager()).getInternalMutablePackageInfo(c.getPackageName()).signatures = new Signature[]{new Signature("0a0b0c")};
			Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(c, SplashScreen.class);
			push(Robolectric.buildActivity(SplashScreen.class, launch), -1);
			out.println("== start");
			settle(60);
			print();
			String steps = System.getProperty("steps");
			BufferedReader in = new BufferedReader(steps == null || steps.isEmpty() ? new InputStreamReader(System.in) : new FileReader(steps));
			for (String line; (line = in.readLine()) != null; ) {
				line = line.trim();
				if (line.isEmpty() || line.startsWith("#")) continue;
				if (stack.isEmpty()) break;
				out.println("== " + line);
				try {
					step(line);
				} catch (Throwable e) {
					out.println("!! " + line + ": " + e);
					StackTraceElement[] t = e.getStackTrace();
					for (int i = 0; i < Math.min(t.length, 12) && !(e instanceof IllegalArgumentException); i++) out.println("\tat " + t[i]);
				}
				print();
			}
		} finally {
			if (server != null) server.stop();
		}
	}

	Activity top() {
		return stack.get(stack.size() - 1).get();
	}

	/** One step: click ID|TEXT, longclick ID|TEXT, type ID TEXT (a rating bar: its stars), select ID|TEXT > ITEM, back, tap ROW COL, drag ROW COL ROW COL, hud X Y, tick SECONDS, wait SECONDS, png FILE, pick FILE. */
	void step(String line) throws Exception {
		String[] w = line.split("\\s+", 2);
		String arg = w.length > 1 ? w[1] : "";
		switch (w[0]) {
			case "click": click(find(arg)); break;
			case "longclick": longClick(find(arg)); break;
			case "type": {
				String[] a = arg.split("\\s+", 2);
				View v = find(a[0]);
				if (v instanceof RatingBar) ((RatingBar) v).setRating(Float.parseFloat(a[1]));
				else ((TextView) v).setText(a.length > 1 ? a[1] : "");
				break;
			}
			case "select": {
				String[] a = arg.split("\\s*>\\s*", 2);
				View v = find(a[0]);
				while (!(v instanceof AbsSpinner)) v = (View) v.getParent();
				AbsSpinner sp = (AbsSpinner) v;
				int i = sp.getCount() - 1;
				while (i >= 0 && !texts(sp.getAdapter().getDropDownView(i, null, sp)).contains("\"" + a[1] + "\"")) i--;
				if (i < 0) throw new IllegalArgumentException("no item " + a[1]);
				sp.setSelection(i);
				break;
			}
			case "back": {
				Dialog d = topDialog();
				for (int action : new int[]{KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
					KeyEvent k = new KeyEvent(action, KeyEvent.KEYCODE_BACK);
					if (d != null) d.dispatchKeyEvent(k); else top().dispatchKeyEvent(k);
				}
				break;
			}
			case "tap": {
				String[] a = arg.split("\\s+");
				tap(Integer.parseInt(a[0]), Integer.parseInt(a[1]));
				break;
			}
			case "drag": {
				// a finger down on the first tile, moved tile by tile along the line, up on the last
				String[] a = arg.split("\\s+");
				int r0 = Integer.parseInt(a[0]), c0 = Integer.parseInt(a[1]), r1 = Integer.parseInt(a[2]), c1 = Integer.parseInt(a[3]);
				int n = Math.max(1, Math.max(Math.abs(r1 - r0), Math.abs(c1 - c0)));
				Engine e = engine();
				long t = SystemClock.uptimeMillis();
				for (int i = 0; i <= n + 1; i++) {
					int k = Math.min(i, n);
					float[] xy = e.getCamera().getSurfaceCoordinatesFromSceneCoordinates((c0 + (c1 - c0) * k / (float) n + 0.5f) * Defines.MAP_TILE_PIXELS, (r0 + (r1 - r0) * k / (float) n + 0.5f) * Defines.MAP_TILE_PIXELS);
					e.onTouch(top().getWindow().getDecorView(), MotionEvent.obtain(t, SystemClock.uptimeMillis(), i == 0 ? MotionEvent.ACTION_DOWN : i > n ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE, xy[0], xy[1], 0));
					e.tick(0);
				}
				break;
			}
			case "hud": {
				String[] a = arg.split("\\s+");
				Engine e = engine();
				touch(e, Float.parseFloat(a[0]) / e.getCamera().getWidthRaw() * e.getCamera().getSurfaceWidth(), Float.parseFloat(a[1]) / e.getCamera().getHeightRaw() * e.getCamera().getSurfaceHeight());
				break;
			}
			case "tick": {
				Engine e = engine();
				for (float t = Float.parseFloat(arg); t > 0; t -= 0.05f) {
					if (e != null) e.tick(Math.min(t, 0.05f));
					shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
				}
				break;
			}
			case "wait": Thread.sleep((long) (Float.parseFloat(arg) * 1000)); settle(Float.parseFloat(arg)); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis((long) (Float.parseFloat(arg) * 1000))); break;
			case "png": png(arg); break;
			case "pick": shadowOf(top()).callOnActivityResult(pickCode, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(Environment.getExternalStorageDirectory(), arg)))); break;
			default: throw new IllegalArgumentException("unknown step");
		}
		settle(30);
	}

	/** A view of the open dialog, else of the activity, by id name or by text. */
	View find(String key) throws Exception {
		Dialog d = topDialog();
		View root = popup() != null ? popup() : d != null ? d.getWindow().getDecorView() : top().getWindow().getDecorView();
		List<View> views = new ArrayList<>();
		collect(root, views);
		for (View v : views) if (key.equals(idName(v))) return v;
		for (View v : views) if (shows(v, key)) return v;
		// a list or grid row out of sight is scrolled to first, as a finger would
		for (View v : views) {
			if (!(v instanceof android.widget.AbsListView) || ((android.widget.AbsListView) v).getAdapter() == null) continue;
			android.widget.AbsListView l = (android.widget.AbsListView) v;
			for (int i = 0; i < l.getCount(); i++) if (texts(l.getAdapter().getView(i, null, l)).replace('\u00A0', ' ').toLowerCase().contains("\"" + key.toLowerCase() + "\"")) {
				l.setSelection(i);
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
				views.clear();
				collect(root, views);
				for (View r : views) if (shows(r, key)) return r;
			}
		}
		throw new IllegalArgumentException("no visible view " + key);
	}

	/** Whether a text view shows the step's text (its non-breaking spaces match the step's spaces). */
	static boolean shows(View v, String key) {
		return v instanceof TextView && key.equalsIgnoreCase(((TextView) v).getText().toString().replace('\u00A0', ' ').trim());
	}

	/** The texts a view shows, each in quotes. */
	static String texts(View v) {
		if (v instanceof TextView) return "\"" + ((TextView) v).getText() + "\"";
		String s = "";
		if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) s += texts(((ViewGroup) v).getChildAt(i));
		return s;
	}

	/** Clicks the view, or its clickable parent; a row of a list is clicked as a list item (a spinner opens its list). */
	void click(View v) {
		for (View p = v; p != null; p = p.getParent() instanceof View ? (View) p.getParent() : null) {
			if (p.getParent() instanceof AdapterView && !(p.getParent() instanceof android.widget.Spinner) && !p.isClickable()) {
				AdapterView<?> list = (AdapterView<?>) p.getParent();
				int pos = list.getPositionForView(p);
				list.performItemClick(p, pos, list.getItemIdAtPosition(pos));
				return;
			}
			if (p.isClickable()) {
				if (p.isEnabled()) p.performClick();
				return;
			}
		}
		v.performClick();
	}

	/** A long press on the view; a row of a list is long-pressed as a list item. */
	void longClick(View v) {
		for (View p = v; p != null; p = p.getParent() instanceof View ? (View) p.getParent() : null) {
			if (p.getParent() instanceof AdapterView && ((AdapterView<?>) p.getParent()).getOnItemLongClickListener() != null) {
				AdapterView<?> list = (AdapterView<?>) p.getParent();
				int pos = list.getPositionForView(p);
				list.getOnItemLongClickListener().onItemLongClick(list, p, pos, list.getItemIdAtPosition(pos));
				return;
			}
			if (p.isLongClickable()) {
				p.performLongClick();
				return;
			}
		}
	}

	/** A finger down and up on the centre of a map tile, on the game screen's surface. */
	void tap(int row, int col) {
		Engine e = engine();
		float x = (col + 0.5f) * Defines.MAP_TILE_PIXELS, y = (row + 0.5f) * Defines.MAP_TILE_PIXELS;
		// a tile out of sight is scrolled to, as a finger would
		Camera cam = e.getCamera();
		if (cam instanceof SmoothCamera && (x < cam.getXMin() || x > cam.getXMax() || y < cam.getYMin() || y > cam.getYMax())) ((SmoothCamera) cam).setCenterDirect(x, y);
		float[] xy = cam.getSurfaceCoordinatesFromSceneCoordinates(x, y);
		touch(e, xy[0], xy[1]);
	}

	/** A finger down and up at a surface point (the HUD gets it first, then the scene). */
	void touch(Engine e, float... xy) {
		long t = SystemClock.uptimeMillis();
		for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
			MotionEvent m = MotionEvent.obtain(t, SystemClock.uptimeMillis(), action, xy[0], xy[1], 0);
			e.onTouch(top().getWindow().getDecorView(), m);
			e.tick(0);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
	}

	Engine engine() {
		return top() instanceof BaseGameActivity ? ((BaseGameActivity) top()).getEngine() : null;
	}

	/**
	 * Runs the main looper and the engine's queued work, waits (up to the seconds given) for the
	 * app's background threads, and starts or finishes activities as they asked.
	 */
	void settle(float seconds) throws Exception {
		long end = System.currentTimeMillis() + (long) (seconds * 1000);
		int quiet = 0;
		Thread busy = null;
		while (!stack.isEmpty() && System.currentTimeMillis() < end && quiet < 3) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			if (engine() != null) engine().tick(0);
			ShadowActivity.IntentForResult next = shadowOf(top()).getNextStartedActivityForResult();
			busy = next != null ? Thread.currentThread() : busyThread();
			if (next != null) start(next.intent, next.requestCode);
			for (int i = stack.size() - 1; i >= 0; i--) if (stack.get(i).get().isFinishing()) pop(i);
			quiet = busy != null ? 0 : quiet + 1;
			Thread.sleep(busy != null ? 50 : 20);
		}
		if (busy != null && busy != Thread.currentThread()) out.println("(still busy after " + seconds + " s: thread " + busy.getName() + " in " + appFrame(busy.getStackTrace()) + ")");
	}

	/** A thread other than this one that runs (or sleeps for a time in) the app's code, else null; one that waits with no end is idle. */
	static Thread busyThread() {
		for (java.util.Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet()) {
			if (t.getKey() != Thread.currentThread() && t.getKey().getState() != Thread.State.WAITING && appFrame(t.getValue()) != null) return t.getKey();
		}
		return null;
	}

	static StackTraceElement appFrame(StackTraceElement[] frames) {
		for (StackTraceElement f : frames) {
			if (f.getClassName().startsWith("com.tellevan.") || f.getClassName().startsWith("com.library.zts.")) return f;
		}
		return null;
	}

	@SuppressWarnings("unchecked")
	void start(Intent intent, int requestCode) throws Exception {
		if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction())) {
			answerPermissions(intent);
			return;
		}
		if (intent.getComponent() == null) {
			// a chooser's mail: its attachment
			Intent mail = intent.hasExtra(Intent.EXTRA_INTENT) ? intent.getParcelableExtra(Intent.EXTRA_INTENT) : intent;
			out.println("(opens outside the program: " + intent + " " + intent.getDataString() + (mail.hasExtra(Intent.EXTRA_STREAM) ? " attached: " + mail.getExtras().get(Intent.EXTRA_STREAM) : "") + ")");
			if (requestCode >= 0) pickCode = requestCode;
			return;
		}
		Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
			for (int i = 0; i < stack.size(); i++) {
				if (stack.get(i).get().getClass() == cls) {
					while (stack.size() > i) pop(stack.size() - 1);
					break;
				}
			}
		}
		push(Robolectric.buildActivity(cls, intent), requestCode);
	}

	/**
	 * Android's permission dialog, answered by a user who allows what the manifest declares (Android
	 * denies the rest); the top activity, which asked, gets the answer as from that dialog.
	 */
	void answerPermissions(Intent request) throws Exception {
		String[] names = request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
		List<String> declared = Arrays.asList(top().getPackageManager().getPackageInfo(top().getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
		int[] results = new int[names.length];
		for (int i = 0; i < names.length; i++) {
			boolean allowed = declared.contains(names[i]);
			if (allowed) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(names[i]);
			results[i] = allowed ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
			out.println("(permission asked: " + names[i] + " -> " + (allowed ? "allowed" : "denied") + ")");
		}
		shadowOf(top()).receiveResult(request, Activity.RESULT_OK, new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names).putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
	}

	void push(ActivityController<? extends Activity> next, int requestCode) {
		if (!stack.isEmpty()) stack.get(stack.size() - 1).pause();
		stack.add(next);
		requestCodes.add(requestCode);
		next.setup();
		if (stack.size() > 1) stack.get(stack.size() - 2).saveInstanceState(new android.os.Bundle()).stop();
	}

	/** Finishes the activity at the index; when it was on top, the one below comes back (with its result). */
	void pop(int i) {
		ActivityController<? extends Activity> gone = stack.remove(i);
		int requestCode = requestCodes.remove(i);
		boolean wasTop = i == stack.size();
		if (wasTop) gone.pause();
		if (wasTop && !stack.isEmpty()) {
			ActivityController<? extends Activity> back = stack.get(stack.size() - 1);
			if (requestCode >= 0) {
				ShadowActivity s = shadowOf(gone.get());
				shadowOf(back.get()).callOnActivityResult(requestCode, s.getResultCode(), s.getResultIntent());
			}
			back.restart().resume();
		}
		(wasTop ? gone.stop() : gone).destroy();
	}

	/** A dialog shows over its own activity only (one left open under a screen started from it stays behind that screen). */
	boolean onTop(Dialog d) {
		Context c = d.getContext();
		while (!(c instanceof Activity) && c instanceof android.content.ContextWrapper) c = ((android.content.ContextWrapper) c).getBaseContext();
		return !(c instanceof Activity) || c == top();
	}

	/** The open popup window (a spinner's drop-down list), else null. */
	static View popup() throws Exception {
		Object wm = Class.forName("android.view.WindowManagerGlobal").getMethod("getInstance").invoke(null);
		java.lang.reflect.Field f = wm.getClass().getDeclaredField("mViews");
		f.setAccessible(true);
		View top = null;
		for (View v : (List<View>) f.get(wm)) if (v.getClass().getName().contains("Popup") && v.isShown()) top = v;
		return top;
	}

	/**
	 * A dialog on the screen: showing, not of an activity that is gone (Android removes the windows
	 * of one), and over the top activity (a dialog of an activity below it is out of sight).
	 */
	boolean shown(Dialog d) {
		android.content.Context c = d.getContext();
		while (!(c instanceof Activity) && c instanceof android.content.ContextWrapper) c = ((android.content.ContextWrapper) c).getBaseContext();
		return d.isShowing() && (d.getOwnerActivity() == null || !d.getOwnerActivity().isDestroyed()) && (!(c instanceof Activity) || c == top());
	}

	Dialog topDialog() {
		Dialog top = null;
		for (Dialog d : ShadowDialog.getShownDialogs()) if (shown(d) && onTop(d)) top = d;
		return top;
	}

	/** Prints the activity, the open dialogs, the visible views and, on the game screen, the scene. */
	void print() throws Exception {
		if (stack.isEmpty()) {
			out.println("no activity (the program ended)");
			return;
		}
		StringBuilder s = new StringBuilder();
		for (ActivityController<? extends Activity> a : stack) s.append(a.get().getClass().getSimpleName()).append(' ');
		out.println("activity: " + top().getClass().getName() + "   (back stack: " + s.toString().trim() + ")");
		String toast = ShadowToast.getTextOfLatestToast();
		if (toast != null && !toast.equals(lastToast)) out.println("toast: " + toast);
		lastToast = toast;
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (!shown(d) || !onTop(d)) continue;
			CharSequence title = shadowOf(d).getTitle();
			out.println("dialog " + d.getClass().getSimpleName() + (title != null && title.length() > 0 ? " \"" + title + "\"" : "") + ":");
			printViews(d.getWindow().getDecorView());
		}
		if (popup() != null) {
			out.println("popup:");
			printViews(popup());
		}
		out.println("views:");
		printViews(top().getWindow().getDecorView());
		Engine e = engine();
		if (e != null && e.getScene() != null) {
			IdentityHashMap<ITextureRegion, String> names = new IdentityHashMap<>();
			for (int i = 0; i < PreparedTextures.textures.size(); i++) {
				PreparedTextures.PreparedTextureHolder h = PreparedTextures.textures.valueAt(i);
				if (h.getTextureIfLoaded() != null) names.put(h.getTextureIfLoaded(), h.imgName);
				if (h.coloredTextures != null) for (ITextureRegion r : h.coloredTextures.values()) names.put(r, h.imgName);
			}
			out.println("scene:");
			printEntity(e.getScene(), names, true);
			if (e.getCamera().getHUD() != null) {
				out.println("hud:");
				printEntity(e.getCamera().getHUD(), names, false);
			}
		}
	}

	static void collect(View v, List<View> views) {
		if (!v.isShown()) return;
		views.add(v);
		if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), views);
	}

	void printViews(View root) {
		List<View> views = new ArrayList<>();
		collect(root, views);
		for (View v : views) {
			String id = idName(v);
			CharSequence text = v instanceof TextView ? ((TextView) v).getText() : v instanceof android.webkit.WebView ? webText((android.webkit.WebView) v) : null;
			if (id == null && (text == null || text.length() == 0)) continue;
			out.println("  " + v.getClass().getSimpleName() + (id != null ? " " + id : "") + (text != null && text.length() > 0 ? " \"" + text.toString().replace("\n", "\\n") + "\"" : "") + (v.isEnabled() ? "" : " (disabled)"));
		}
	}

	/** A web view's URL; for a page given by loadDataWithBaseURL, the base URL and the page's text without tags, shortened (by loadData, the text). */
	static String webText(android.webkit.WebView w) {
		org.robolectric.shadows.ShadowWebView.LoadDataWithBaseURL d = shadowOf(w).getLastLoadDataWithBaseURL();
		org.robolectric.shadows.ShadowWebView.LoadData p = shadowOf(w).getLastLoadData();
		if (shadowOf(w).getLastLoadedUrl() != null || d == null && p == null) return shadowOf(w).getLastLoadedUrl();
		String t = (d != null ? d.data : p.data).replaceAll("<[^>]*>", " ").replaceAll("\\s+", " ").trim();
		return (d != null ? d.baseUrl + " " : "") + (t.length() > 300 ? t.substring(0, 300) + "..." : t);
	}

	static String idName(View v) {
		if (v.getId() == View.NO_ID) return null;
		try {
			return v.getResources().getResourceEntryName(v.getId());
		} catch (Exception e) {
			return null;
		}
	}

	/** Texts and sprites (tile row,col on the map, else the position) with their texture's image name. */
	void printEntity(IEntity en, IdentityHashMap<ITextureRegion, String> names, boolean onMap) {
		for (int i = 0; i < en.getChildCount(); i++) {
			IEntity c = en.getChildByIndex(i);
			if (!c.isVisible()) continue;
			// a mirrored sprite (a unit facing left) has its left edge at its local width
			float[] xy = c.convertLocalToSceneCoordinates(c instanceof Sprite && c.getScaleX() < 0 ? ((Sprite) c).getWidth() : 0, 0);
			String where = onMap ? " tile " + (int) Math.floor(xy[1] / Defines.MAP_TILE_PIXELS) + "," + (int) Math.floor(xy[0] / Defines.MAP_TILE_PIXELS)
					: " at " + (int) xy[0] + "," + (int) xy[1];
			if (c instanceof Text) out.println("  text \"" + ((Text) c).getText() + "\"" + where);
			else if (c instanceof Sprite) out.println("  sprite " + names.get(((Sprite) c).getTextureRegion()) + where
					+ (c instanceof TiledSprite ? " frame " + ((TiledSprite) c).getCurrentTileIndex() : ""));
			else if (c instanceof SpriteBatch) out.println("  batch of " + ((SpriteBatch) c).getSpritesSubmitted() + " " + (((SpriteBatch) c).getSpritesSubmitted() > 0 ? names.get(((SpriteBatch) c).getRegion(0)) : ""));
			printEntity(c, names, onMap);
		}
	}

	/** Saves the activity's drawn view (or the open dialog's) as a PNG. */
	void png(String file) throws Exception {
		Dialog d = topDialog();
		View v = d != null ? d.getWindow().getDecorView() : top().getWindow().getDecorView();
		Bitmap b = Bitmap.createBitmap(Math.max(1, v.getWidth()), Math.max(1, v.getHeight()), Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(b));
		try (FileOutputStream f = new FileOutputStream(file)) {
			b.compress(Bitmap.CompressFormat.PNG, 100, f);
		}
		out.println("saved " + file + " (" + b.getWidth() + "x" + b.getHeight() + ")");
	}
}
