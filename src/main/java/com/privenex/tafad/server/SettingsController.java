/*
 * Fetches ad settings from the server's settings endpoint through the shared HttpClient and turns
 * the JSON reply into a SettingsRessource. getSettings sends a GET request, and its string
 * callback parses the body and hands the result to the caller's callback. A failed request or any
 * parse error is reported as false with null. parseSettings walks the object's keys, copying the
 * two cache timeouts and the enabledProviders array and ignoring any other key. parseProviders
 * turns each array entry into an AdProviderResource holding a key and a priority.
 */
package com.privenex.tafad.server;

import android.content.Context;

import com.privenex.tafad.settings.AdProviderResource;
import com.privenex.taflib.Gtaf;
import com.privenex.taflib.helpers.LogHelper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SettingsController extends ResourceController {

    public static String TAG = "SettingsController";

    static String RESOURCE_URL =  AdServer.API_URL + "/settings";

    public SettingsController(Context context, HttpClient httpClient) {
        super(context, httpClient);
    }

    /**
     * A key missing from the JSON leaves its setter uncalled, so that setting keeps the
     * SettingsRessource default; for example {"adsCacheTimeout":60,"foo":1} sets only the ads
     * cache timeout. A value that cannot be read as an int throws JSONException.
     */
    private SettingsRessource parseSettings(JSONObject json) throws JSONException {
        SettingsRessource settings = new SettingsRessource();

        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();

            if (key.equals(JsonKey.adsCacheTimeout)) {
                settings.setAdsCacheTimeout(json.getInt(key));
            }
            else if (key.equals(JsonKey.settingsCacheTimeout)) {
                settings.setSettingsCacheTimeout(json.getInt(key));
            }
            else if (key.equals(JsonKey.enabledProviders)) {
                JSONArray providersJson = json.getJSONArray(key);
                settings.setEnabledProviders(parseProviders(providersJson));
            }
        }

        return settings;
    }

    /**
     * Each entry must have both key and priority, or getString or getInt throws and the whole
     * settings fetch fails; the list keeps the array order.
     */
    private List<AdProviderResource> parseProviders(JSONArray providersJson) throws JSONException {
        List<AdProviderResource> providers = new ArrayList<>();
        for (int i = 0; i < providersJson.length(); i++) {
            JSONObject providerJson =  providersJson.getJSONObject(i);
            AdProviderResource provider = new AdProviderResource();
            provider.setKey(providerJson.getString(JsonKey.providerKey));
            provider.setPriority(providerJson.getInt(JsonKey.providerPriority));

            providers.add(provider);
        }
        return providers;
    }

    public void getSettings(final HttpClient.RequestCallback<SettingsRessource> cb) {
        if (Gtaf.isDebug()) LogHelper.log(TAG, "getSettings ");

        HttpClient.RequestCallback<String> requestCb = new HttpClient.RequestCallback<String>() {
            @Override
            public void onResult(boolean success, String resp) {
                // A failed request is reported as false with null settings, without parsing the
                // body.
                if (!success && cb != null) {
                    cb.onResult(false, null);
                    return;
                }

                if (Gtaf.isDebug()) LogHelper.log(TAG, "getSettings response " + resp);

                // Any exception, malformed JSON included, is logged and reported as failure
                // instead of reaching the HTTP layer.
                try {
                    JSONObject json = new JSONObject(resp);
                    SettingsRessource settings =  parseSettings(json);

                    if (cb != null) cb.onResult(true, settings);
                } catch (Exception e) {
                    LogHelper.logx(e);
                    if (cb != null) cb.onResult(false, null);
                }
            }
        };
        httpClient().runGetRequest(RESOURCE_URL, requestCb);
    }


    /**
     * Field names in the reply; providerKey and providerPriority are read inside each
     * enabledProviders entry, not at the top level.
     */
    interface JsonKey {
        String adsCacheTimeout = "adsCacheTimeout";
        String settingsCacheTimeout = "settingsCacheTimeout";
        String enabledProviders = "enabledProviders";
        String providerKey = "key";
        String providerPriority = "priority";
    }
}
