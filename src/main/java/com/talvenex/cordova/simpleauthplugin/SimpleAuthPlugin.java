/*
 * Turns a JSON object of request parameters into fetch options that carry a SHA-1 hex digest
 * header. execute sends the "signFetchProps" action to signFetchProps, which sorts the parameter
 * keys and joins SECRET with each value in that order. It hashes the joined string and returns it
 * as headers["X-LWP-AUTH"].
 */
package com.talvenex.cordova.simpleauthplugin;

import android.util.Log;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SimpleAuthPlugin extends CordovaPlugin {

    private static final String LOGTAG = "SimpleAuthPlugin";
    private static final String SECRET = "YOUR_SECRET_HERE";

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        boolean validAction = true;

        if ("signFetchProps".equals(action)) {
            // getJSONObject throws JSONException when the first argument is absent or not an
            // object.
            JSONObject props = signFetchProps(args.getJSONObject(0));
            callbackContext.success(props);

        } else {
            validAction = false;

        }

        // Returning false lets Cordova report any action other than "signFetchProps" as invalid.
        return validAction;
    }


    private JSONObject signFetchProps(JSONObject reqParams) throws JSONException {
        Log.d(LOGTAG, "signFetchProps " + reqParams.toString());

        String concatted = SECRET;
        Iterator<String> keys = reqParams.keys();
        List<String> params = new ArrayList<String>();
        while (keys.hasNext()) {
            params.add(keys.next());
        }
        // Sorting fixes the order regardless of how the keys were iterated, and only the values
        // are hashed: {b:"2",a:"1"} hashes SECRET+" 1 2". An empty object hashes SECRET alone.
        Collections.sort(params);
        for (String key : params) {
            String param = reqParams.getString(key);
            concatted += " " + param;
            Log.d(LOGTAG, "key, param = " + key + " " + param);
        }

        try {
            final MessageDigest md = MessageDigest.getInstance("SHA-1");
            // getBytes() uses the platform default charset, so non-ASCII values depend on it.
            final byte[] content = concatted.getBytes();
            md.update(content);
            byte[] byteData = md.digest();
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < byteData.length; i++) {
                // Adding 0x100 forces three hex digits, and substring(1) keeps two. For example
                // 0x0a becomes "10a" and then "0a", giving 40 lowercase characters in all.
                sb.append(Integer.toString((byteData[i] & 0xff) + 0x100, 16).substring(1));
            }

            final JSONObject fetchProps = new JSONObject();
            final JSONObject headers = new JSONObject();
            headers.put("X-LWP-AUTH", sb.toString());
            fetchProps.put("headers", headers);

            return fetchProps;
        } catch (NoSuchAlgorithmException ex) {
            // Rewrapping the exception keeps it within the JSONException that execute declares.
            throw new JSONException(ex.getMessage());
        }
    }
}
