/*
 * The start of the Unity bridge. Unity is not here, so this example does the engine's part and no
 * more: it starts the stand-in servers, launches WemeManagerActivity, initializes the SDK and the
 * bridge, and then plays a requests file (one request a line, see stubs/requests.txt):
 *   sync <request JSON>       WemeManager.requestSyncBroker, its reply printed
 *   async <request JSON>      WemeManager.requestAsyncBroker, waits for its UnitySendMessage
 *   kakaotalk <account JSON>  what the KakaoTalk stand-in answers to the next login
 *                             ({"access_token", "refresh_token", "user", "app_friends_info", "friends_info"})
 *   notify on | notify off    WemeManager.setEnableNotification (waits for the first update) / removeNotification
 * It prints every request and every UnitySendMessage, answers the activities started for a result
 * as the device would, and hands a successful Kakao login's authData to AuthService as a game's
 * script would. Run: mvn -q test -Dtest=UnityHostExample -Drequests=stubs/requests.txt
 */
package com.valdaria.standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.kakao.api.Kakao;
import com.unity3d.player.UnityPlayer;
import com.valdaria.weme.WmAuthData;
import com.valdaria.weme.WmCommonTypes;
import com.valdaria.weme.WmConfiguration;
import com.valdaria.weme.WmCore;
import com.valdaria.weme.WmError;
import com.valdaria.weme.auth.AuthService;
import com.valdaria.weme.util.JSONUtil;
import com.valdaria.wememanager.KakaoInterfaceBrokerRegstry;
import com.valdaria.wememanager.WemeManager;
import com.valdaria.wememanager.WemeManagerActivity;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
    private static final String BROKER = "BrokerListener|onResponse|";
    private static final String GATE = "GateListener|onGateInfo|";

    private Activity activity;
    private JSONObject kakaoTalkAccount;
    private int printed;

    @Test
    public void run() throws Exception {
        StandIns.start();
        activity = Robolectric.buildActivity(WemeManagerActivity.class).setup().get();
        AtomicReference<WmError> initResult = new AtomicReference<>();
        WmCore.initialize(activity, new WmConfiguration(WmCommonTypes.WmServerZone.WM_SERVER_ZONE_KR_BETA,
                "standin", "1.0.0", "standin.domain", "GOOGLE"), initResult::set);
        waitFor(() -> initResult.get() != null);
        System.out.println("WmCore.initialize: " + initResult.get());
        KakaoInterfaceBrokerRegstry.initialize();
        WemeManager.initialize();

        for (String line : Files.readAllLines(Paths.get(System.getProperty("requests", "stubs/requests.txt")))) {
            if (line.isBlank() || line.startsWith("#")) {
                continue;
            }
            System.out.println("> " + line);
            String[] parts = line.trim().split(" ", 2);
            String arg = parts.length > 1 ? parts[1] : "";
            if (parts[0].equals("sync")) {
                System.out.println("< " + WemeManager.requestSyncBroker(activity, arg));
            } else if (parts[0].equals("async")) {
                int before = count(BROKER);
                WemeManager.requestAsyncBroker(activity, arg, "BrokerListener", "onResponse");
                waitFor(() -> count(BROKER) > before);
                signInAfterKakaoLogin(messages(BROKER).get(before));
            } else if (parts[0].equals("kakaotalk")) {
                kakaoTalkAccount = new JSONObject(arg);
            } else if (line.trim().equals("notify on")) {
                int before = count(GATE);
                WemeManager.setEnableNotification("GateListener", "onGateInfo");
                waitFor(() -> count(GATE) > before);
            } else if (line.trim().equals("notify off")) {
                WemeManager.removeNotification();
            } else {
                System.out.println("? unknown line");
            }
        }
    }

    /** As a game's script would: a successful Kakao login's authData signs the SDK in. */
    @SuppressWarnings("unchecked")
    private void signInAfterKakaoLogin(String reply) {
        Map<String, Object> response = JSONUtil.jsonStringToMap(reply);
        Map<String, Object> result = (Map<String, Object>) response.get("result");
        if ("kakao://login".equals(response.get("uri")) && ((Number) result.get("code")).intValue() == 0) {
            AuthService.setAuthData(WmAuthData.createAuthData((Map<String, String>) response.get("authData")));
            System.out.println("AuthService.setAuthData: " + response.get("authData"));
        }
    }

    /** Runs the main looper, prints new UnitySendMessages and plays the device until cond holds. */
    private void waitFor(BooleanSupplier cond) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            answerStartedActivity();
            List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag(UnityPlayer.TAG);
            for (; printed < logs.size(); printed++) {
                System.out.println("UnitySendMessage " + logs.get(printed).msg);
            }
            if (cond.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                System.out.println("! no answer in 20 s");
                return;
            }
            Thread.sleep(10);
        }
    }

    /** The device: the KakaoTalk app answers a login with the account given last, else cancels. */
    private void answerStartedActivity() {
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        if (started == null) {
            return;
        }
        Intent data = new Intent();
        int resultCode = Activity.RESULT_CANCELED;
        if (Kakao.ACTION_LOGIN.equals(started.intent.getAction()) && kakaoTalkAccount != null) {
            data.putExtra(Kakao.EXTRA_ACCESS_TOKEN, kakaoTalkAccount.optString("access_token"));
            data.putExtra(Kakao.EXTRA_REFRESH_TOKEN, kakaoTalkAccount.optString("refresh_token"));
            data.putExtra(Kakao.EXTRA_ACCOUNT, kakaoTalkAccount.toString());
            resultCode = Activity.RESULT_OK;
            kakaoTalkAccount = null;
        }
        System.out.println("device: " + started.intent.getAction() + " answers " + (resultCode == Activity.RESULT_OK ? "OK" : "CANCELED"));
        shadowOf(activity).receiveResult(started.intent, resultCode, data);
    }

    private static List<String> messages(String prefix) {
        return ShadowLog.getLogsForTag(UnityPlayer.TAG).stream().filter(l -> l.msg.startsWith(prefix))
                .map(l -> l.msg.substring(prefix.length())).toList();
    }

    private static int count(String prefix) {
        return messages(prefix).size();
    }
}
