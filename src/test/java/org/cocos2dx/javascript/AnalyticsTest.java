package org.cocos2dx.javascript;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import stubs.server.SdkServer;

/**
 * Analytics: game events sent before init are kept and go as one batch once the config's shushu entry
 * is known, after that each alone with the game's user and its properties; the SDK's init and login events reach
 * the config's SDK report URL. One flow in its own class: both need the first init of this JVM (static SDK state).
 */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {

    @Test
    public void gameEventsAreBatchedUntilInitAndSdkInitAndLoginEventsAreReported() {
        GameHost host = GameHost.start();
        try {
            host.exec("js publicParamsInfo {\"userId\":\"u1\"}");
            host.exec("js shushuEventReport {\"eventName\":\"tutorial\",\"properties\":{\"step\":1}}");
            host.exec("js shushuEventReport {\"eventName\":\"tutorial\",\"properties\":{\"step\":2}}");
            assertTrue(host.server().requests("/shushu/game").isEmpty());

            host.exec("js initPritatixSdk {\"lan\":\"en\"}");
            List<SdkServer.Request> sent = host.server().requests("/shushu/game");
            assertEquals(sent.toString(), 1, sent.size());
            assertEquals("game-demo-app", sent.get(0).param("appid"));
            JsonArray batch = JsonParser.parseString(sent.get(0).param("data_list")).getAsJsonArray();
            assertEquals(2, batch.size());
            for (int i = 0; i < 2; i++) {
                JsonObject e = batch.get(i).getAsJsonObject();
                assertEquals("tutorial", e.get("#event_name").getAsString());
                assertEquals("u1", e.get("#account_id").getAsString());
                assertEquals(i + 1, e.getAsJsonObject("properties").get("step").getAsInt());
            }

            // the SDK's own events: init (after the privacy confirm) and login
            host.exec("click iv_agreement_btn");
            host.exec("click btn_right");
            host.exec("js pritatixLogin {}");
            List<String> sdkEvents = new ArrayList<>();
            for (SdkServer.Request r : host.server().requests("/shushu/sdk")) {
                assertEquals("sdk-demo-app", r.param("appid"));
                sdkEvents.add(JsonParser.parseString(r.param("data")).getAsJsonObject().get("#event_name").getAsString());
            }
            assertTrue(sdkEvents.toString(), sdkEvents.contains("init_ltsdk") && sdkEvents.contains("login_ltsdk"));

            // after init: one request per event; properties that are not an object drop the event
            host.server().clearRequests();
            host.exec("js shushuEventReport {\"eventName\":\"level_up\",\"properties\":{\"level\":3}}");
            host.exec("js shushuEventReport {\"eventName\":\"level_up\",\"properties\":3}");
            sent = host.server().requests("/shushu/game");
            assertEquals(sent.toString(), 1, sent.size());
            JsonObject event = JsonParser.parseString(sent.get(0).param("data")).getAsJsonObject();
            assertEquals("level_up", event.get("#event_name").getAsString());
            assertEquals("u1", event.get("#account_id").getAsString());
            assertEquals(3, event.getAsJsonObject("properties").get("level").getAsInt());
            assertEquals("demo", event.getAsJsonObject("properties").get("game_code").getAsString());

            // an event the collector refuses is sent three more times, each event alike
            host.exec("config plug shushu {\"gameAppId\":\"other-app\"}");
            host.server().clearRequests();
            host.exec("js shushuEventReport {\"eventName\":\"level_up\",\"properties\":{\"level\":4}}");
            host.exec("js shushuEventReport {\"eventName\":\"level_up\",\"properties\":{\"level\":5}}");
            sent = host.server().requests("/shushu/game");
            assertEquals(sent.toString(), 8, sent.size());
        } finally {
            host.close();
        }
    }
}
