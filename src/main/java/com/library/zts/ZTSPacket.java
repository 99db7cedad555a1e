package com.library.zts;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.tellevan.ztscore.R;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipInputStream;

/**
 * The helper library's toolbox: string and array helpers, Base64-of-GZIP packing (saves and
 * server data), zip and file reading, bitmap helpers, web and help dialogs, a progress dialog
 * with its worker thread, e-mail through the device's mail app, and the crash reporter.
 */
public class ZTSPacket {

	/** Extra text for crash reports (the map being played). */
	public static String CRASH_REPORT_EXTRA_DATA;
	/** The installed crash reporter; null until ErrorReporter.Init ran. */
	public static ErrorReporter errorReporter;

	// ---------- strings, arrays

	/** Equal texts, or both null. */
	public static boolean cmpString(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}

	/** Null or "". */
	public static boolean isStrEmpty(String s) {
		return s == null || s.length() == 0;
	}

	public static void log(String tag, String msg) {
		Log.v(tag, msg);
	}

	public static String strFormat(String format, Object... args) {
		return String.format(format, args);
	}

	/** The string resource with its %1$s-style placeholders filled by args. */
	public static String repStr(Context context, int stringResId, Object... args) {
		return context.getString(stringResId, args);
	}

	/** The template with its %1$s-style placeholders filled by args. */
	public static String repStr(String template, Object... args) {
		return String.format(template, args);
	}

	public static boolean nullSafeEquals(Object a, Object b) {
		return a == null ? b == null : a.equals(b);
	}

	/** Index of value in arr; -1 when absent or arr is null. */
	public static int arrayFind(int[] arr, int value) {
		if (arr != null)
			for (int i = 0; i < arr.length; i++) if (arr[i] == value) return i;
		return -1;
	}

	/** a followed by the values of b that a lacks; a null array counts as empty. */
	public static int[] arrayMergeSafe(int[] a, int[] b) {
		if (a == null) a = new int[0];
		if (b == null) return a;
		int[] out = Arrays.copyOf(a, a.length + b.length);
		int n = a.length;
		for (int v : b) {
			int j = 0;
			while (j < n && out[j] != v) j++;
			if (j == n) out[n++] = v;
		}
		return Arrays.copyOf(out, n);
	}

	public static int[] arrayToIntArray(List<Integer> list) {
		int[] out = new int[list.size()];
		for (int i = 0; i < out.length; i++) out[i] = list.get(i);
		return out;
	}

	// ---------- device and app

	public static boolean isInternetConnected(boolean wifiOnly) {
		return isInternetConnected(ZTSApplication.getContext(), wifiOnly);
	}

	/** True when the active network is connected (and is Wi-Fi, if wifiOnly). */
	public static boolean isInternetConnected(Context context, boolean wifiOnly) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm == null ? null : cm.getActiveNetworkInfo();
		return ni != null && ni.isConnected() && (!wifiOnly || ni.getType() == ConnectivityManager.TYPE_WIFI);
	}

	/** App version, user keys (ZTSConstants.PREF_KEYS_USER_INFO) and device, for mails to the developer. */
	public static String getAppVersionAndUserAndPhoneInfoDataBlock(Context c) {
		StringBuilder sb = new StringBuilder("App: ").append(c.getPackageName());
		try {
			PackageInfo pi = c.getPackageManager().getPackageInfo(c.getPackageName(), 0);
			sb.append(' ').append(pi.versionName).append(" (").append(pi.versionCode).append(')');
		} catch (PackageManager.NameNotFoundException e) {
			sb.append(" (version unknown)");
		}
		sb.append("\nUser:");
		for (String key : ZTSConstants.PREF_KEYS_USER_INFO) sb.append(' ').append(key).append('=').append(Prefs.getString(c, key, null));
		sb.append("\nDevice: ").append(Build.MANUFACTURER).append(' ').append(Build.MODEL)
				.append(", Android ").append(Build.VERSION.RELEASE).append(" (API ").append(Build.VERSION.SDK_INT).append(')')
				.append("\nMemory used: ").append(ZTSMemory.usedMemory()).append(" KB\n");
		return sb.toString();
	}

	/** The last maxLines lines of `logcat -d -v format` (buffer and filterSpec optional), or the failure text. */
	public static String getLogCat(String format, String buffer, String filterSpec, int maxLines) {
		List<String> cmd = new ArrayList<>(Arrays.asList("logcat", "-d", "-v", format, "-t", String.valueOf(maxLines)));
		if (buffer != null) cmd.addAll(Arrays.asList("-b", buffer));
		if (filterSpec != null) cmd.add(filterSpec);
		try {
			return readText(new ProcessBuilder(cmd).redirectErrorStream(true).start().getInputStream());
		} catch (IOException e) {
			return "logcat failed: " + e;
		}
	}

	private static String readText(InputStream is) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		int n;
		try {
			while ((n = is.read(buf)) != -1) bos.write(buf, 0, n);
		} finally {
			is.close();
		}
		return new String(bos.toByteArray(), StandardCharsets.UTF_8);
	}

	// ---------- packing

	/** Same as Serializing.getStringUnzipped. */
	public static String fileGetStringFromB64zip(String b64zip) {
		return Serializing.getStringUnzipped(b64zip);
	}

	/**
	 * Base64 (standard alphabet, no line breaks) of the GZIP of UTF-8 text: the form of saves,
	 * map holders, chat caches and the server's resultData.
	 */
	public static class Serializing {

		/** The packed text, or null when packing fails. */
		public static String getStringZipped(String plain) {
			try {
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				OutputStream gz = new GZIPOutputStream(bos);
				gz.write(plain.getBytes(StandardCharsets.UTF_8));
				gz.close();
				return Base64.encodeToString(bos.toByteArray(), Base64.NO_WRAP);
			} catch (Exception e) {
				Log.e("ZTSPacket", "getStringZipped: " + e);
				return null;
			}
		}

		/** The plain text; throws a RuntimeException when the input is not packed text. */
		public static String getStringUnzipped(String b64zipped) {
			try {
				return readText(Zip.decompressStream(Base64.decode(b64zipped, Base64.DEFAULT)));
			} catch (IOException e) {
				throw new RuntimeException("getStringUnzipped: " + e, e);
			}
		}

		/** A deep copy made through JSON (so transient fields come back empty). */
		public static Object safeCopy(Object o) {
			if (o == null) return null;
			Gson gson = new GsonBuilder().serializeSpecialFloatingPointValues().create();
			return gson.fromJson(gson.toJson(o), o.getClass());
		}

		public static class GsonFactory {
			/** A Gson that writes, of the fields declared in the given classes, only the named ones. */
			public static Gson buildOnlyInclusion(final List<String> fieldNames, final List<Class<?>> classes) {
				return new GsonBuilder().setExclusionStrategies(new ExclusionStrategy() {
					@Override
					public boolean shouldSkipField(FieldAttributes f) {
						return classes.contains(f.getDeclaringClass()) && !fieldNames.contains(f.getName());
					}

					@Override
					public boolean shouldSkipClass(Class<?> clazz) {
						return false;
					}
				}).create();
			}
		}
	}

	public static class Zip {
		/** Stream of the un-GZIPped bytes. */
		public static InputStream decompressStream(byte[] compressed) throws IOException {
			return new GZIPInputStream(new ByteArrayInputStream(compressed));
		}

		public static ZipInputStream getZipInputStream(byte[] zipFileBytes) {
			return new ZipInputStream(new ByteArrayInputStream(zipFileBytes));
		}

		/** UTF-8 content of the first entry; null when there is none or it can't be read. */
		public static String readZipStream(ZipInputStream zis) {
			try {
				return zis.getNextEntry() == null ? null : readText(zis);
			} catch (IOException e) {
				Log.e("ZTSPacket", "readZipStream: " + e);
				return null;
			}
		}
	}

	public static class Files {
		/** UTF-8 text of a file under the external storage root; null when absent or unreadable. */
		public static String readStringFileFromSD(String relPath) {
			File f = new File(Environment.getExternalStorageDirectory(), relPath);
			try {
				return f.exists() ? readText(new FileInputStream(f)) : null;
			} catch (IOException e) {
				return null;
			}
		}

		/** UTF-8 text of a raw resource; null when unreadable. */
		public static String readRawTextFile(Context context, int rawResId) {
			try {
				return readText(context.getResources().openRawResource(rawResId));
			} catch (Exception e) {
				return null;
			}
		}
	}

	public static class imgHandle {
		/** JPEG bytes of the bitmap; none for no bitmap (a failed screen capture is passed on as null). */
		public static byte[] convertToByteArray(Bitmap bitmap) {
			if (bitmap == null) return new byte[0];
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, bos);
			return bos.toByteArray();
		}

		/** A copy at half brightness, alpha kept. */
		public static Bitmap darkenBitMap(Bitmap bitmap) {
			Bitmap out = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
			Paint paint = new Paint();
			paint.setColorFilter(new LightingColorFilter(0xFF808080, 0));
			new Canvas(out).drawBitmap(bitmap, 0, 0, paint);
			return out;
		}

		/** Number of fully transparent rows at the top. */
		public static int getTransparentRowCountOnTop(Bitmap bitmap) {
			int w = bitmap.getWidth();
			int[] row = new int[w];
			for (int y = 0; y < bitmap.getHeight(); y++) {
				bitmap.getPixels(row, 0, w, 0, y, w, 1);
				for (int px : row) if (Color.alpha(px) != 0) return y;
			}
			return bitmap.getHeight();
		}

		/** All bytes of the stream (closed after); null when reading fails. */
		public static byte[] inputStreamToByteArray(InputStream is) {
			try {
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				byte[] buf = new byte[8192];
				int n;
				try {
					while ((n = is.read(buf)) != -1) bos.write(buf, 0, n);
				} finally {
					is.close();
				}
				return bos.toByteArray();
			} catch (IOException e) {
				Log.e("ZTSPacket", "inputStreamToByteArray: " + e);
				return null;
			}
		}
	}

	// ---------- dialogs

	/** Opens the url in the browser. */
	public static void showWebUrl(Activity activity, String url) {
		try {
			activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
		} catch (ActivityNotFoundException e) {
			Log.e("ZTSPacket", "showWebUrl: no browser for " + url);
		}
	}

	/** Shows an HTML asset (e.g. ZTSConstants.ASSET_FILE_HELP) in a DialogWebView; titleResId 0 = no title. */
	public static void showHelpDialog(Activity activity, int titleResId, String assetFile, CustomDialogParams params) {
		new DialogWebView(activity, assetFile, DialogWebView.EContentInputType.ASSET, titleResId, params, null).show();
	}

	/** Theme and layout of a DialogWebView; the layout has R.id.txtTitle, R.id.wvContent and R.id.btClose. */
	public static class CustomDialogParams {
		final int styleRes;
		final int layoutRes;

		public CustomDialogParams(int styleRes, int layoutRes) {
			this.styleRes = styleRes;
			this.layoutRes = layoutRes;
		}
	}

	/** A full-window dialog showing a web page (URL) or an HTML asset (ASSET), with a close button. */
	public static class DialogWebView extends Dialog {
		public enum EContentInputType { URL, ASSET }

		public DialogWebView(Activity activity, String content, EContentInputType type, int titleResId, CustomDialogParams params, DialogInterface.OnDismissListener onClose) {
			super(activity, params.styleRes);
			setContentView(params.layoutRes);
			TextView title = (TextView) findViewById(R.id.txtTitle);
			if (titleResId != 0) title.setText(titleResId);
			else title.setVisibility(View.GONE);
			((WebView) findViewById(R.id.wvContent)).loadUrl(type == EContentInputType.ASSET ? "file:///android_asset/" + content : content);
			findViewById(R.id.btClose).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dismiss();
				}
			});
			setOnDismissListener(onClose);
			getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		}
	}

	/** Called on the UI thread for every ZTSProgressThread.sendMessageToThread. */
	public interface OnThreadHandleMessageListener {
		void onThreadHandleMessage(int max, int progress, boolean isFinished, String progressMsg, String otherDataString);
	}

	/** The work; runs on the ZTSProgressThread. */
	public interface OnThreadRunListener {
		void onThreadRun();
	}

	/**
	 * Shows a non-cancelable ProgressDialog (progressStyle: ProgressDialog.STYLE_SPINNER or
	 * STYLE_HORIZONTAL) and runs r on a ZTSProgressThread, which reports through
	 * ZTSProgressThread.sendMessageToThread; the message with isFinished closes the dialog.
	 */
	public static void progressInit2(Activity activity, OnThreadHandleMessageListener h, OnThreadRunListener r, int progressStyle) {
		ProgressDialog pd = new ProgressDialog(activity);
		pd.setProgressStyle(progressStyle);
		pd.setMessage("");
		pd.setCancelable(false);
		pd.show();
		new ZTSProgressThread(pd, h, r).start();
	}

	public static class ZTSProgressThread extends Thread {
		private final Handler uiHandler = new Handler(Looper.getMainLooper());
		private final ProgressDialog dialog;
		private final OnThreadHandleMessageListener messageListener;
		private final OnThreadRunListener runListener;

		ZTSProgressThread(ProgressDialog dialog, OnThreadHandleMessageListener messageListener, OnThreadRunListener runListener) {
			this.dialog = dialog;
			this.messageListener = messageListener;
			this.runListener = runListener;
		}

		@Override
		public void run() {
			runListener.onThreadRun();
		}

		/** Reports progress of the calling ZTSProgressThread to its dialog and listener; ignored on other threads. */
		public static void sendMessageToThread(final int max, final int progress, final boolean isFinished, final String msg, final String otherData) {
			if (!(Thread.currentThread() instanceof ZTSProgressThread)) return;
			final ZTSProgressThread t = (ZTSProgressThread) Thread.currentThread();
			t.uiHandler.post(new Runnable() {
				@Override
				public void run() {
					t.dialog.setMax(max);
					t.dialog.setProgress(progress);
					t.dialog.setMessage(msg);
					if (isFinished) t.dialog.dismiss();
					if (t.messageListener != null) t.messageListener.onThreadHandleMessage(max, progress, isFinished, msg, otherData);
				}
			});
		}
	}

	// ---------- e-mail through the device's mail app

	public enum ESendAnyEmailTypes {
		Message("message/rfc822");

		final String mimeType;

		ESendAnyEmailTypes(String mimeType) {
			this.mimeType = mimeType;
		}
	}

	/** Files for a mail, as content URIs; text content is written to the cache and shared by the FileProvider "<package>.provider". */
	public static class EmailAttachments {
		final ArrayList<Uri> uris = new ArrayList<>();

		public EmailAttachments(Uri uri) {
			addUri(uri);
		}

		public EmailAttachments(String fileName, String textContent) {
			Context c = ZTSApplication.getContext();
			File dir = new File(c.getCacheDir(), "attachments");
			dir.mkdirs();
			File f = new File(dir, fileName);
			try (OutputStream os = new FileOutputStream(f)) {
				os.write(textContent.getBytes(StandardCharsets.UTF_8));
			} catch (IOException e) {
				throw new RuntimeException("EmailAttachments: " + e, e);
			}
			addUri(FileProvider.getUriForFile(c, c.getPackageName() + ".provider", f));
		}

		public void addUri(Uri uri) {
			uris.add(uri);
		}
	}

	public static void sendAnyEmail(Context c, String[] to, String subject, String body) {
		sendAnyEmail(c, to, subject, body, null, ESendAnyEmailTypes.Message);
	}

	/** Opens a chooser of the mail apps with the mail filled in; to may be null (the user picks). */
	public static void sendAnyEmail(Context c, String[] to, String subject, String body, EmailAttachments attachments, ESendAnyEmailTypes type) {
		boolean multi = attachments != null && attachments.uris.size() > 1;
		Intent i = new Intent(multi ? Intent.ACTION_SEND_MULTIPLE : Intent.ACTION_SEND);
		i.setType(type.mimeType);
		if (to != null) i.putExtra(Intent.EXTRA_EMAIL, to);
		i.putExtra(Intent.EXTRA_SUBJECT, subject);
		i.putExtra(Intent.EXTRA_TEXT, body);
		if (multi) i.putParcelableArrayListExtra(Intent.EXTRA_STREAM, attachments.uris);
		else if (attachments != null && !attachments.uris.isEmpty()) i.putExtra(Intent.EXTRA_STREAM, attachments.uris.get(0));
		i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		Intent chooser = Intent.createChooser(i, subject);
		if (!(c instanceof Activity)) chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			c.startActivity(chooser);
		} catch (ActivityNotFoundException e) {
			Log.e("ZTSPacket", "sendAnyEmail: no mail app");
		}
	}

	// ---------- crash reports

	private static File crashFile(Context c) {
		return new File(c.getFilesDir(), "zts_crash_report.txt");
	}

	/** Mails the stored crash report to ZTSConstants.EMAIL_DEBUG, then deletes it if clearAfterSend. */
	public static void sendDebugMail(Activity activity, boolean clearAfterSend) {
		String report;
		try {
			report = readText(new FileInputStream(crashFile(activity)));
		} catch (IOException e) {
			report = "(no crash report)\n\n" + getAppVersionAndUserAndPhoneInfoDataBlock(activity);
		}
		String[] to = ZTSConstants.EMAIL_DEBUG == null ? null : new String[]{ZTSConstants.EMAIL_DEBUG};
		sendAnyEmail(activity, to, activity.getApplicationInfo().loadLabel(activity.getPackageManager()) + " crash report", report);
		if (clearAfterSend) clearCrashData(activity);
	}

	public static void clearCrashData(Context c) {
		crashFile(c).delete();
	}

	/**
	 * The default uncaught-exception handler once Init ran: appends the crash text to a file in
	 * the app's files dir (mailed on request later), then passes the crash on.
	 */
	public static class ErrorReporter implements Thread.UncaughtExceptionHandler {
		private static ErrorReporter instance;
		/** Whether a stored report also opens the mail chooser at once. */
		public boolean sendEmailImmediatelyOnCrash;
		private Thread.UncaughtExceptionHandler previousHandler;
		private WeakReference<Activity> activityRef = new WeakReference<>(null);

		public static synchronized ErrorReporter getInstance() {
			if (instance == null) instance = new ErrorReporter();
			return instance;
		}

		/** Installs the handler (once) for this activity; true when a stored crash report exists. */
		public boolean Init(Activity activity, boolean sendEmailImmediatelyOnCrash) {
			activityRef = new WeakReference<>(activity);
			this.sendEmailImmediatelyOnCrash = sendEmailImmediatelyOnCrash;
			if (Thread.getDefaultUncaughtExceptionHandler() != this) {
				previousHandler = Thread.getDefaultUncaughtExceptionHandler();
				Thread.setDefaultUncaughtExceptionHandler(this);
			}
			errorReporter = this;
			return crashFile(activity).exists();
		}

		@Override
		public void uncaughtException(Thread thread, Throwable e) {
			uncaughtExceptionCreateText(e, "thread " + thread.getName());
			if (previousHandler != null) previousHandler.uncaughtException(thread, e);
		}

		/** Stores a report of t; also used for errors that are handled but must be reported. */
		public void uncaughtExceptionCreateText(Throwable t, String extraInfo) {
			Context c = ZTSApplication.getContext();
			String text = "----- " + new Date() + "\n" + extraInfo + "\nData: " + CRASH_REPORT_EXTRA_DATA + "\n\n"
					+ Log.getStackTraceString(t) + "\n" + getAppVersionAndUserAndPhoneInfoDataBlock(c) + "\n";
			try (OutputStream os = new FileOutputStream(crashFile(c), true)) {
				os.write(text.getBytes(StandardCharsets.UTF_8));
			} catch (IOException e) {
				Log.e("ErrorReporter", "cannot store the report: " + e);
			}
			Activity a = activityRef.get();
			if (sendEmailImmediatelyOnCrash && a != null) sendDebugMail(a, false);
		}
	}
}
