/*
 * Robolectric tests that build a real Cordova PluginManager from the plug-in entries in the app's
 * config.xml, with a mocked web view. Each test runs a SimpleAuthPlugin action with a raw JSON
 * argument string and reads the PluginResult that reaches the mock. A fresh callback id per call
 * keeps each verification tied to its own call.
 */
package com.talvenex.cordova.simpleauthplugin;

import static org.junit.Assert.assertEquals;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;

import android.util.Xml;

import java.io.FileReader;
import java.io.Reader;

import org.apache.cordova.ConfigXmlParser;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginManager;
import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.ArgumentCaptor;
import org.robolectric.RobolectricTestRunner;
import org.xmlpull.v1.XmlPullParser;

@RunWith(RobolectricTestRunner.class)
public class SimpleAuthPluginTest {

    private CordovaWebView webView;
    private PluginManager pluginManager;
    /**
     * Counter for callback ids, so no two exec calls in one test share an id.
     */
    private int callbacks;

    @Before
    public void loadPluginsFromConfigXml() throws Exception {
        ConfigXmlParser config = new ConfigXmlParser();
        // Relative path, so tests must run with the module directory as working directory.
        try (Reader reader = new FileReader("src/main/res/xml/config.xml")) {
            XmlPullParser xml = Xml.newPullParser();
            xml.setInput(reader);
            config.parse(xml);
        }
        webView = mock(CordovaWebView.class);
        // The CordovaInterface is null; only the plug-in entries and the web view are given.
        pluginManager = new PluginManager(webView, null, config.getPluginEntries());
    }

    /** Calls the plug-in as cordova.js does and returns what Cordova sends back to JavaScript. */
    private PluginResult exec(String action, String rawArgs) {
        // Pre-increment, so the first id in a test is "SimpleAuthPlugin1".
        String callbackId = "SimpleAuthPlugin" + ++callbacks;
        pluginManager.exec("SimpleAuthPlugin", action, callbackId, rawArgs);
        ArgumentCaptor<PluginResult> result = ArgumentCaptor.forClass(PluginResult.class);
        // Plain verify expects exactly one result for this id, so it fails when the plug-in
        // answers twice or has not answered by the time exec returns.
        verify(webView).sendPluginResult(result.capture(), eq(callbackId));
        return result.getValue();
    }

    @Test
    public void signFetchPropsSignsValuesInSortedKeyOrder() throws Exception {
        PluginResult result = exec("signFetchProps", "[{\"c\":\"3\",\"a\":\"1\",\"b\":\"2\"}]");

        // getStatus returns an int, hence the comparison with the enum ordinal.
        assertEquals(PluginResult.Status.OK.ordinal(), result.getStatus());
        // SHA-1 of "YOUR_SECRET_HERE 1 2 3"
        JSONObject headers = new JSONObject(result.getMessage()).getJSONObject("headers");
        assertEquals("bdfb98867a3bd131b7024c56bd8aed924974b1f1", headers.getString("X-LWP-AUTH"));
    }

    @Test
    public void unknownActionAndMissingParamsAreErrors() {
        // An action the plug-in does not handle comes back as INVALID_ACTION.
        assertEquals(PluginResult.Status.INVALID_ACTION.ordinal(), exec("sign", "[{\"a\":\"1\"}]").getStatus());
        // An empty argument array has no params object, so the JSONException is reported as
        // JSON_EXCEPTION.
        assertEquals(PluginResult.Status.JSON_EXCEPTION.ordinal(), exec("signFetchProps", "[]").getStatus());
    }
}
