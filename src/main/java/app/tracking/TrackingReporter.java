/*
 * Reports app launches and review-prompt answers to the server at AppConfig.commonUrl as HTTP GET
 * requests. getUuid gives a per-install ID kept both in the "PREF" preferences and in a uuid.txt
 * file under the app's files directory, so either copy can restore the other. sendLaunchEvent and
 * sendReviewEvent build a query string with that ID, an action code and a fixed version string,
 * then hand it to fetchUrl, which runs the request on a new thread. Failures are only logged
 * through DebugLog and never reach the caller.
 */
package app.tracking;

import android.content.Context;
import android.content.SharedPreferences;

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

import app.stats.DebugLog;
import config.AppConfig;
import feature.DefaultFeatureHooks;

/**
 * HTTP 트래킹 전송 report 클래스
 */
public class TrackingReporter {

    /**
     * Starts one new thread per call and returns at once; the response body is read to the end
     * into a buffer that is then dropped, so only the request itself matters, and any error is
     * logged while the connection is still disconnected in finally.
     */
    private void fetchUrl(final String url) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection conn = null;
                try {
                    DebugLog.info("IM", "rturl=" + url);
                    URL urlObj = new URL(url);
                    conn = (HttpURLConnection)urlObj.openConnection();
                    InputStream ins = conn.getInputStream();
                    byte[] buf = new byte[8192];
                    ByteArrayOutputStream bout = new ByteArrayOutputStream();
                    while (true) {
                        int n = ins.read(buf);
                        if (n == -1) {
                            break;
                        }
                        bout.write(buf, 0, n);
                    }
                } catch (Exception ex) {
                    DebugLog.error("IM", "exception", ex);
                } finally {
                    if (conn != null) {
                        conn.disconnect();
                    }
                }
            }
        });
        thread.start();
    }

    private File uuidFile(Context context) {
        return new File(context.getFilesDir(), "uuid.txt");
    }

    private String readUuidFile(Context context) {
        File f = uuidFile(context);
        BufferedReader rd = null;
        try {
            rd = new BufferedReader(new FileReader(f));
            // Only the first line is read; a missing file throws and an empty file reads null, and
            // either way null makes getUuid create a new ID.
            return rd.readLine();
        } catch (Exception ex) {
            return null;
        } finally {
            if (rd != null) {
                try {
                    rd.close();
                } catch (IOException iex) {}
            }
        }
    }

    private String loadUuidPref(Context context) {
        SharedPreferences p = context.getSharedPreferences("PREF", Context.MODE_PRIVATE);
        return p.getString("SN_KEY_UUID", null);
    }

    private void writeUuidFile(Context context, String uuid) {
        File f = uuidFile(context);
        FileOutputStream fout = null;
        try {
            // Exceptions here are swallowed, so a failed write leaves only the preference copy;
            // the ID is written with no line break, which suits readUuidFile reading one line.
            f.getParentFile().mkdirs();
            fout = new FileOutputStream(f);
            fout.write(uuid.getBytes());
        } catch (Exception ex) {
        } finally {
            if (fout != null) {
                try {
                    fout.close();
                } catch (IOException ex) {}
            }
        }
    }

    private void saveUuidPref(Context context, String uuid) {
        SharedPreferences p = context.getSharedPreferences("PREF", Context.MODE_PRIVATE);
        p.edit().putString("SN_KEY_UUID", uuid).apply();
    }

    /**
     * Lookup order matters: preferences first, then the file, and only when both are absent a
     * random UUID, which is stored in both places. Example: if the preference entry is gone but
     * uuid.txt still holds an ID, that file value is copied back into preferences and returned, so
     * the ID stays the same.
     */
    public String getUuid(Context context) {
        // 1. pref
        String uuid = loadUuidPref(context);
        if (uuid != null) {
            return uuid;
        }
        // 2. file
        uuid = readUuidFile(context);
        if (uuid != null) {
            saveUuidPref(context, uuid); // pref쪽은 없어졌었던 것이므로 복구
            return uuid;
        }
        // 3. create
        uuid = UUID.randomUUID().toString();
        saveUuidPref(context, uuid);
        writeUuidFile(context, uuid);
        return uuid;
    }

    /**
     * 앱 실행 이벤트 전송
     * @param context context
     * @param uuid uuid
     * @param launchSource 실행원인
     * @param extraQuery 추가로 붙일 쿼리 파라미터 (null이면 생략)
     */
    public void sendLaunchEvent(Context context, String uuid, LaunchSource launchSource, String extraQuery) {
        try {
            String act;
            // A null launchSource makes this switch throw, and the catch below only logs it, so
            // nothing is sent.
            switch (launchSource) {
                case LaunchedFromNotification:
                    act = "startpush";
                    break;
                case PushReceived:
                    act = "push";
                    break;
                case NormalLaunch:
                default:
                    act = "start";
                    break;
            }
            // Only uid and ver are URL-encoded; the act code comes from the switch above. Example:
            // NormalLaunch gives commonUrl?uid=<encoded id>&act=start&ver=<encoded version>.
            String rturl = String.format(Locale.US, AppConfig.commonUrl + "?uid=%s&act=" + act + "&ver=%s",
                    URLEncoder.encode(uuid, "UTF-8"),
                    URLEncoder.encode("2.11.1.01", "UTF-8")
            );
            // extraQuery is appended as given after "&". Callers must pass key=value text that is already
            // encoded.
            if (extraQuery != null) {
                rturl += "&" + extraQuery;
            }
            DefaultFeatureHooks featureHooks = new DefaultFeatureHooks();
            String label = featureHooks.getLabel(context);
            // The label from DefaultFeatureHooks is appended as returned, without encoding, and
            // only when it is not null.
            if (label != null) {
                rturl += "&uid2=" + label;
            }
            fetchUrl(rturl);
        } catch (Exception ex) {
            DebugLog.error("IM", "exception", ex);
        }
    }

    /**
     * 리뷰 알림 상태 전송
     * @param uuid uuid
     * @param action 리뷰 응답
     * @param dontAskAgain true면 cb=1, false면 cb=0으로 전송
     */
    public void sendReviewEvent(String uuid, ReviewAction action, boolean dontAskAgain) {
        try {
            String act = "ratebtn";
            String btn = null;
            // ReviewCancelled only changes act to ratecancel and leaves btn null, so a cancel
            // request carries neither btn nor cb; the two click actions keep act=ratebtn.
            switch (action) {
                case ReviewNowClicked:
                    btn = "b1";
                    break;
                case ReviewLaterClicked:
                    btn = "b2";
                    break;
                case ReviewCancelled:
                    act = "ratecancel";
                    break;
            }

            String rturl = String.format(Locale.US, AppConfig.commonUrl + "?uid=%s&act=" + act + "&ver=%s",
                    URLEncoder.encode(uuid, "UTF-8"),
                    URLEncoder.encode("2.11.1.01", "UTF-8")
            );
            if (btn != null) {
                rturl += "&btn=" + btn;
                // dontAskAgain true sends cb=1, false sends cb=0.
                if (dontAskAgain) {
                    rturl += "&cb=1";
                } else {
                    rturl += "&cb=0";
                }
            }
            fetchUrl(rturl);
        } catch (Exception ex) {
            DebugLog.error("IM", "exception", ex);
        }
    }

    /**
     * 실행원인
     */
    public enum LaunchSource {
        NormalLaunch,
        LaunchedFromNotification,
        PushReceived
    }

    /**
     * 리뷰버튼 선택
     */
    public enum ReviewAction {
        ReviewNowClicked, ReviewLaterClicked, ReviewCancelled
    }
}
