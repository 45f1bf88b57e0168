package com.valdaria.wememanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.kakao.api.Kakao;
import com.valdaria.weme.TestSupport;
import com.valdaria.weme.util.JSONUtil;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class KakaoBridgeTest {
    /**
     * The clientId 900001 comes back later as kakaoClientId in the login reply's authData.
     */
    private static final String INIT = "{\"uri\":\"kakao://init\",\"params\":{\"clientId\":\"900001\",\"clientSecret\":\"secret\"}}";
    private static final String IS_AUTHORIZED = "{\"uri\":\"kakao://isAuthorized\"}";
    private static final String LOGIN = "{\"uri\":\"kakao://login\",\"requestId\":\"1\"}";
    private static final String LOCALUSER = "{\"uri\":\"kakao://localuser\",\"requestId\":\"2\"}";
    /**
     * User ids are JSON numbers here; the tests check that they reach Unity as text.
     */
    private static final String ACCOUNT = "{\"user\":{\"user_id\":1234567},\"app_friends_info\":[{\"user_id\":2345678}],"
            + "\"friends_info\":[{\"user_id\":3456789}]}";
    /**
     * A static counter gives each async request its own game object name, so each reply is matched
     * to its request even when one test logs several replies.
     */
    private static int requests;

    private Activity activity;

    @Before
    public void setUp() throws Exception {
        // the bridge keeps one Kakao client per process; each test starts without one
        Field kakao = KakaoManager.class.getDeclaredField("kakao");
        // The field is private and static, so it is cleared by reflection; otherwise tokens from
        // an earlier test would carry over into the authorization checks.
        kakao.setAccessible(true);
        kakao.set(null, null);
        KakaoInterfaceBrokerRegstry.kakao = null;
        activity = Robolectric.buildActivity(WemeManagerActivity.class).setup().get();
        KakaoInterfaceBrokerRegstry.initialize();
    }

    static Map<String, Object> sync(Activity activity, String request) {
        return JSONUtil.jsonStringToMap(WemeManager.requestSyncBroker(activity, request));
    }

    /** Sends an async request; returns the game object its reply goes to. */
    static String send(Activity activity, String request) {
        // Pre-increment, so the first object name is "Test1".
        String object = "Test" + (++requests);
        WemeManager.requestAsyncBroker(activity, request, object, "onReply");
        return object;
    }

    /** Waits for the reply Unity receives at the game object. */
    static Map<String, Object> await(String object) throws Exception {
        // Runs the looper until a reply for this object and method is logged; only the first
        // matching reply is parsed.
        TestSupport.idleUntil(() -> messages(object + "|onReply|").size() > 0);
        return JSONUtil.jsonStringToMap(messages(object + "|onReply|").get(0));
    }

    static Map<String, Object> async(Activity activity, String request) throws Exception {
        return await(send(activity, request));
    }

    static List<String> messages(String prefix) {
        // Stream.toList needs Java 16 or later; log order is kept, and the prefix is cut off so
        // the rest is the reply JSON.
        return ShadowLog.getLogsForTag("UnityPlayer").stream().filter(item -> item.msg.startsWith(prefix))
                .map(item -> item.msg.substring(prefix.length())).toList();
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> result(Map<String, Object> reply) {
        return (Map<String, Object>) reply.get("result");
    }

    static long code(Map<String, Object> reply) {
        // The reply is read through Number because the parser may give Integer or Long; the tests
        // compare with long values such as 0L.
        return ((Number) result(reply).get("code")).longValue();
    }

    /** Logs in without tokens: KakaoTalk's answer comes back through WemeManagerActivity.onActivityResult. */
    private Map<String, Object> login(int resultCode) throws Exception {
        return login(resultCode, ACCOUNT);
    }

    private Map<String, Object> login(int resultCode, String account) throws Exception {
        String object = send(activity, LOGIN);
        // A one-element array lets the lambda store the started intent, since a captured local
        // must be effectively final.
        ShadowActivity.IntentForResult[] started = new ShadowActivity.IntentForResult[1];
        // Waits until the bridge has started KakaoTalk for a result.
        TestSupport.idleUntil(() -> (started[0] = shadowOf(activity).getNextStartedActivityForResult()) != null);
        Intent answer = new Intent().putExtra(Kakao.EXTRA_ACCESS_TOKEN, "kakao-at").putExtra(Kakao.EXTRA_REFRESH_TOKEN, "kakao-rt")
                .putExtra(Kakao.EXTRA_ACCOUNT, account);
        // receiveResult delivers the answer to the activity's onActivityResult with the started
        // intent's request code, which is how the bridge passes it on to the Kakao client.
        shadowOf(activity).receiveResult(started[0].intent, resultCode, answer);
        return await(object);
    }

    @Test
    public void initAndSyncInterfaces() throws Exception {
        // Init without params fails with its own code, and with clientId and clientSecret it
        // succeeds.
        assertEquals(268435470L, code(sync(activity, "{\"uri\":\"kakao://init\"}")));
        assertEquals(0L, code(sync(activity, INIT)));
        // without credentials the earlier client is kept
        assertEquals(0L, code(sync(activity, "{\"uri\":\"kakao://init\",\"params\":{\"clientId\":\"\"}}")));
        // The reply holds a JSON boolean, so it is compared with false, not with text.
        assertEquals(false, sync(activity, IS_AUTHORIZED).get("authorized"));
        assertEquals("1.2.4", sync(activity, "{\"uri\":\"kakao://sdkVersion\"}").get("kKASdkVer"));

        // An async reply echoes the request's requestId, here "5", next to the result code.
        Map<String, Object> payment = async(activity, "{\"uri\":\"kakao://payment\",\"requestId\":\"5\"}");
        assertEquals("5", payment.get("requestId"));
        assertEquals(268435459L, code(payment));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void loginThroughKakaoTalk() throws Exception {
        sync(activity, INIT);
        // A cancelled KakaoTalk answer reaches Unity as an error in Kakao's "KAErrorDomain".
        assertEquals("KAErrorDomain", result(login(Activity.RESULT_CANCELED)).get("domain"));

        Map<String, Object> reply = login(Activity.RESULT_OK);
        assertEquals("kakao://login", reply.get("uri"));
        assertEquals(0L, code(reply));
        Map<String, Object> authData = (Map<String, Object>) reply.get("authData");
        assertEquals("kakao", authData.get("authProvider"));
        // The numeric user_id 1234567 from ACCOUNT arrives as the string "1234567".
        assertEquals("1234567", authData.get("kakaoUserId"));
        assertEquals("900001", authData.get("kakaoClientId"));
        assertEquals("1.2.4", authData.get("kakaoSdkVer"));
        assertEquals("kakao-at", authData.get("accessToken"));
        assertEquals(true, sync(activity, IS_AUTHORIZED).get("authorized"));

        // already authorized: answered from the local user without KakaoTalk
        assertEquals(authData, async(activity, LOGIN).get("authData"));
        // No second started intent, so this login did not go to KakaoTalk.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void accountInterfaces() throws Exception {
        sync(activity, INIT);
        login(Activity.RESULT_OK);
        // numeric user ids reach Unity as text
        assertEquals("1234567", ((Map<String, Object>) async(activity, LOCALUSER).get("localuser")).get("user_id"));
        Map<String, Object> friends = (Map<String, Object>) async(activity, "{\"uri\":\"kakao://friends\",\"requestId\":\"3\"}").get("friends");
        // Friend ids in both lists also arrive as text.
        assertEquals("2345678", ((List<Map<String, Object>>) friends.get("app_friends_info")).get(0).get("user_id"));
        assertEquals("3456789", ((List<Map<String, Object>>) friends.get("friends_info")).get(0).get("user_id"));

        // The friendId given here is in app_friends_info, so sending succeeds.
        assertEquals(0L, code(async(activity, "{\"uri\":\"kakao://sendMessage\",\"requestId\":\"4\","
                + "\"params\":{\"friendId\":\"2345678\",\"message\":\"hi\",\"executeUrl\":\"app://run\"}}")));
        Map<String, Object> noFriend = async(activity, "{\"uri\":\"kakao://sendMessage\",\"requestId\":\"4\",\"params\":{\"message\":\"hi\"}}");
        // A request without friendId gets the bridge's own "invalid parameter" error, not Kakao's
        // unknown friend error.
        assertEquals(268435458L, code(noFriend));
        assertEquals("invalid parameter", result(noFriend).get("message"));
    }

    @Test
    public void logoutAndUnregister() throws Exception {
        sync(activity, INIT);
        login(Activity.RESULT_OK);
        assertEquals(0L, code(async(activity, "{\"uri\":\"kakao://logout\",\"requestId\":\"6\"}")));
        // Logout clears the tokens, so isAuthorized turns false and localuser fails in Kakao's
        // domain.
        assertEquals(false, sync(activity, IS_AUTHORIZED).get("authorized"));
        assertEquals("KAErrorDomain", result(async(activity, LOCALUSER)).get("domain"));

        // an account without friends outside the game: the reply leaves that list out
        login(Activity.RESULT_OK, "{\"user\":{\"user_id\":1234567},\"app_friends_info\":[{\"user_id\":2345678}]}");
        Map<String, Object> friends = async(activity, "{\"uri\":\"kakao://friends\",\"requestId\":\"3\"}");
        assertEquals(0L, code(friends));
        // The friends reply has no friends_info key at all, not an empty list.
        assertFalse(((Map<?, ?>) friends.get("friends")).containsKey("friends_info"));
        assertEquals(0L, code(async(activity, "{\"uri\":\"kakao://unregister\",\"requestId\":\"7\"}")));
        // Unregister also leaves the client unauthorized.
        assertEquals(false, sync(activity, IS_AUTHORIZED).get("authorized"));
    }
}
