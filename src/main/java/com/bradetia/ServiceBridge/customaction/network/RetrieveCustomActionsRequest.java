/*
 * Fetches the plugin list from the server and turns each plugin's declared actions into
 * CustomAction objects. The request sends no parameters and is identified only by its operation
 * name. The response reads the Success flag and then walks the Data array. It parses each plugin's
 * ManifestJson string as a separate JSON document and maps each action's location to a numeric
 * target. Parsed actions build up in one list, which getCustomActions exposes.
 */
package com.bradetia.ServiceBridge.customaction.network;

import android.support.v4.util.SimpleArrayMap;

import com.bradetia.ServiceBridge.customaction.CustomAction;
import com.bradetia.core.network.NetworkRequest;
import com.bradetia.core.network.NetworkResponse;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class RetrieveCustomActionsRequest implements NetworkRequest<RetrieveCustomActionsRequest.RetrieveCustomActionsResponse> {
    @Override
    public SimpleArrayMap<String, String> getParameters() {
        return null;
    }

    @Override
    public SimpleArrayMap<String, String> getLargeParameters() {
        return null;
    }

    @Override
    public String getName() {
        return "RetrievePlugins";
    }

    public static class RetrieveCustomActionsResponse extends NetworkResponse {
        /**
         * Starts empty and is only appended to, so getCustomActions never returns null and gives
         * an empty list when parsing fails.
         */
        private List<CustomAction> _actions;

        public RetrieveCustomActionsResponse() {
            _actions = new ArrayList<>();
        }

        @Override
        public void parseHttpResponse(Response response) {
            // A plugin that cannot be parsed is skipped and the remaining plugins are still read.
            // Any other exception ends parsing silently, and API success stays unset if the body
            // could not be read.
            try {
                String jsonString = response.body().string();
                JSONObject json = new JSONObject(jsonString);

                // optBoolean gives false when Success is missing or not a boolean. The flag is
                // stored before Data is read, so a bad Data field leaves it set.
                boolean success = json.optBoolean("Success");
                setApiSuccess(success);

                JSONArray plugins = json.getJSONArray("Data");
                for (int i = 0; i < plugins.length(); i++) {
                    try {
                        JSONObject plugin = plugins.getJSONObject(i);
                        // ManifestJson holds JSON encoded as a string, so it is parsed a second
                        // time.
                        JSONObject manifest = new JSONObject(plugin.getString("ManifestJson"));
                        String pluginName = manifest.getString("name");
                        JSONArray actions = manifest.getJSONArray("actions");
                        // Actions are collected per plugin and merged only after the whole
                        // manifest parses, so a failure part way through adds none of that
                        // plugin's actions.
                        List<CustomAction> pluginActions = new ArrayList<>();
                        for (int j = 0; j < actions.length(); j++) {
                            JSONObject actionJson = actions.getJSONObject(j);
                            CustomAction action = new CustomAction(true);
                            action.setPluginName(pluginName);
                            action.setName(actionJson.getString("caption"));
                            action.setAction(actionJson.getString("actionURL"));
                            // Maps location to target: WorkOrderDetails gives 0, EstimateDetails
                            // gives 1 and CustomerDetails gives 2.
                            switch (actionJson.getString("location")) {
                                case "WorkOrderDetails":
                                    action.setTarget(0);
                                    break;
                                case "EstimateDetails":
                                    action.setTarget(1);
                                    break;
                                case "CustomerDetails":
                                    action.setTarget(2);
                                    break;
                                default:
                                    // Inside the switch, continue moves on to the next action, so
                                    // an action with any other location is dropped without failing
                                    // the plugin.
                                    continue;
                            }
                            pluginActions.add(action);
                        }
                        _actions.addAll(pluginActions);
                    } catch (Exception ignorePlugin) {
                        // This plugin is skipped; the next one is still read.
                    }
                }
            } catch (Exception ignore) {

            }
        }

        /**
         * Returns the internal list itself, so callers share it with this response.
         */
        public List<CustomAction> getCustomActions() {
            return _actions;
        }
    }
}
