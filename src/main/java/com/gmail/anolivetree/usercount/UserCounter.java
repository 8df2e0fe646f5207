/*
 * Reports launch, push and review-dialog events to a user-count server by building a GET URL that
 * carries a persistent device id and fetching it on a background thread. getUUID supplies that id.
 * It checks SharedPreferences first, then a text file on external storage, and only then makes a
 * random UUID, which it saves to both places. The id can therefore be restored from the file after
 * the preferences are cleared. Both send methods turn an enum into query values and hand the URL
 * to accessAsync, and any failure is only logged, so callers never learn the outcome.
 */
package com.gmail.anolivetree.usercount;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.gmail.anolivetree.appoption.AppOption;
import com.gmail.anolivetree.util.Logger;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Locale;
import java.util.UUID;

public class UserCounter {
	/**
	 * Preference key, in the "PREF" file, under which the device id is cached.
	 */
	private static final String KEY_UUID = "SN_KEY_UUID";

	/**
	 * Event reported by sendToServerAsync; each constant maps to one act value.
	 */
	public enum UserCountType {
		NormalLaunch,	//  “通常起動”をカウント
		LaunchedFromNotification,	//“プッシュ通知からの起動”をカウント
		PushReceived	//"プッシュ受信"をカウント
	}

	/**
	 * Returns at once and never throws. otherAppUrl is appended raw after an '&', so it must
	 * already be an encoded query fragment such as "k=v".
	 */
	public void sendToServerAsync(String uuid, @NonNull UserCountType userCountType, @Nullable String otherAppUrl) {
		try {
			//act=start,startpush,push
			String act;
			switch (userCountType) {
				case LaunchedFromNotification:
					act = "startpush";
					break;
				case PushReceived:
					act = "push";
					break;
				case NormalLaunch:
				// A constant without its own case is reported as a normal launch.
				default:
					act = "start";
					break;
			}

			// Example: uid "ab-1" with NormalLaunch gives base?uid=ab-1&act=start&ver=..., with
			// the uid and ver values URL-encoded.
			String urlStr = String.format(Locale.US,
					AppOption.sourceNextUserCountUri + "?uid=%s&act=" + act + "&ver=%s",
					URLEncoder.encode(uuid, "UTF-8"),
					URLEncoder.encode("2.6.3.00", "UTF-8"));
			if (otherAppUrl != null) {
				urlStr += "&" + otherAppUrl;
			}
			accessAsync(urlStr);

		} catch (Exception e) {
			Logger.e("IM", "exception", e);
		}

	}

	/**
	 * Starts a new thread per call, so several events can be in flight at once. Nothing is
	 * returned or called back.
	 */
	private void accessAsync(final String urlStr) {
		Thread th = new Thread(new Runnable() {

			@Override
			public void run() {
				HttpURLConnection http = null;
				try {
					Logger.i("IM", "rturl=" + urlStr);
					URL url = new URL(urlStr);
					http = (HttpURLConnection)url.openConnection();
					// Asking for the input stream sends the request. The body is then read to end
					// of stream into bout, which nothing else uses.
					InputStream is = http.getInputStream();
					byte[] buf = new byte[8192];
					ByteArrayOutputStream bout = new ByteArrayOutputStream();
					while (true) {
						int len = is.read(buf);
						if (len == -1) {
							break;
						}
						bout.write(buf, 0, len);
					}
				}
				catch (Exception e) {
					Logger.e("IM", "exception", e);
				}
				finally {
					// Runs after failures too, whenever openConnection got as far as returning a
					// connection.
					if (http != null) {
						http.disconnect();
					}
				}

			}
		});
		th.start();
	}

	/**
	 * Review-dialog outcome reported by sendReviewActionToServerAsync.
	 */
	public enum ReviewAction {
		ReviewNowClicked,	//「今すぐ評価する」をクリック
		ReviewLaterClicked,	//「あとで評価する」をクリック
		ReviewCancelled,	//ユーザが「×」でキャンセルした場合
	}

	/**
	 * The dontShowAgainChecked flag is sent only along with a button choice, so a cancel sends
	 * neither btn nor cb.
	 */
	public void sendReviewActionToServerAsync(String uuid, ReviewAction action, boolean dontShowAgainChecked) {
		try {
			//act=ratebtn,ratecancel（b1=今すぐ評価する、b2=あとで評価する）（cb=1ON,0OFF）
			String act, btn;
			switch (action) {
				case ReviewNowClicked:
					act = "ratebtn";
					btn = "b1";
					break;
				case ReviewLaterClicked:
					act = "ratebtn";
					btn = "b2";
					break;
				case ReviewCancelled:
					act = "ratecancel";
					btn = null;
					break;
				default:
					act = "ratebtn";
					btn = "b1";
					break;
			}

			// Example: ReviewLaterClicked with the box checked ends in
			// ...&act=ratebtn&ver=...&btn=b2&cb=1, while ReviewCancelled stops at &ver=....
			String urlStr = String.format(Locale.US,
					AppOption.sourceNextUserCountUri + "?uid=%s&act=" + act + "&ver=%s",
					URLEncoder.encode(uuid, "UTF-8"),
					URLEncoder.encode("2.6.3.00", "UTF-8"));

			if (btn != null) {
				urlStr += "&btn=" + btn;
				if (dontShowAgainChecked) {
					urlStr += "&cb=1";
				} else {
					urlStr += "&cb=0";
				}
			}
			accessAsync(urlStr);

		} catch (Exception e) {
			Logger.e("IM", "exception", e);
		}

	}

	/**
	 * An id found only in the file is copied back into preferences, so later calls skip the file
	 * read.
	 */
	public String getUUID(Context ctx) {
		String uuid = getUUIDFromPref(ctx);
		if (uuid == null) {
			uuid = getUUIDFromExternalStorage(ctx);
			if (uuid != null) {
				storeUUIDToPref(ctx, uuid);
			} else {
				uuid = UUID.randomUUID().toString();
				storeUUIDToPref(ctx, uuid);
				storeUUIDToExternalStorage(ctx, uuid);
			}
		}
		return uuid;
	}

	private String getUUIDFromPref(Context ctx) {
		SharedPreferences sp = ctx.getSharedPreferences("PREF", Context.MODE_PRIVATE);
		return sp.getString(KEY_UUID, null);
	}

	/**
	 * Returns the file's first line, or null if the file is missing or unreadable or any exception
	 * occurs. An empty file also gives null.
	 */
	private String getUUIDFromExternalStorage(Context ctx) {
		File file = getUUIDFile(ctx);
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new FileReader(file));
			return reader.readLine();
		}
		catch (Exception e) {
			return null;
		}
		finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
				}
			}
		}
	}

	/**
	 * The path includes the package name, so each app gets its own uuid.txt under the external
	 * storage root.
	 */
	private File getUUIDFile(Context ctx) {
		final String appPackageName = ctx.getApplicationInfo().packageName;

		File sdcardDir = Environment.getExternalStorageDirectory();
		return new File(sdcardDir.getAbsolutePath() + "/EXAMPLEVENDOR/" + appPackageName + "/files/uuid.txt");
	}

	private void storeUUIDToPref(Context ctx, String uuid) {
		SharedPreferences sp = ctx.getSharedPreferences("PREF", Context.MODE_PRIVATE);
		// commit writes synchronously, so the id is stored before getUUID returns.
		sp.edit().putString(KEY_UUID, uuid).commit();
	}

	private void storeUUIDToExternalStorage(Context ctx, String uuid) {
		File file = getUUIDFile(ctx);
		FileOutputStream fout = null;

		try {
			// Missing parent directories are created. Any failure here or in writing is swallowed,
			// leaving the preference copy as the only one.
			file.getParentFile().mkdirs();
			fout = new FileOutputStream(file);
			fout.write(uuid.getBytes());
		}
		catch (Exception e) {
		}
		finally {
			if (fout != null) {
				try {
					fout.close();
				} catch (IOException e) {
				}
			}
		}
	}


}
