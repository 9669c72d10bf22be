/*
 * Turns one schedule JSON response into two sets of trip models: two-man trips from "userdata2"
 * and regular trips from "userdata". Each set is kept twice, in a HashMap keyed by tdid for lookup
 * and in a List that keeps array order. The two sections are parsed in separate try blocks, so a
 * JSON error in one section does not stop the other.
 */
package com.ellavio.medtrans.DataModels.SchedualListMangerDataModel;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SchedualListManger {
    private Context context;

    /**
     * Keyed by tdid, so a repeated tdid replaces the earlier map entry while the list below still
     * holds both models.
     */
    public HashMap<String, SchedualObjectDataModel> schedualObjectDataModelHashMap = new HashMap<>();
    public List<SchedualObjectDataModel> schedualObjectDataModelList = new ArrayList<>();

    public HashMap<String, SchedualObjectDataModel> schedualObjectTwoManDataModelHashMap = new HashMap<>();
    public List<SchedualObjectDataModel> schedualObjectTwoManDataModelList = new ArrayList<>();

    /**
     * Leaves all four collections empty and context null.
     */
    public SchedualListManger() {
    }

    public SchedualListManger(JSONObject schedualJson, Context context, boolean nextDayTripTemp) {
        this.context = context;

        //for two-man trips

        try {

            // Read before status2 is checked, so a missing "userdata2" key throws and skips the
            // whole two-man block.
            JSONArray schedualJsonArray = schedualJson.getJSONArray("userdata2");

            // Two-man trips are loaded only when "status2" equals "true", ignoring case.
            if (schedualJson.getString("status2").equalsIgnoreCase("true")) {

                JSONArray jsonArrayschedualObj = schedualJson.getJSONArray("userdata2");

                for (int i = 0; i < schedualJsonArray.length(); i++) {

                    JSONObject schedualObjJson = jsonArrayschedualObj.getJSONObject(i);

                    // Two-man models always get true as their next-day flag, whatever
                    // nextDayTripTemp holds.
                    SchedualObjectDataModel schedualObjectDataModel = new SchedualObjectDataModel(schedualObjJson, this.context, true);
                    // A null view model means that trip's JSON failed to parse, so half-filled
                    // trips stay out of both collections.
                    if (schedualObjectDataModel.schedualObjectViewModel == null) continue;

                    schedualObjectTwoManDataModelHashMap.put(schedualObjectDataModel.tdid, schedualObjectDataModel);
                    schedualObjectTwoManDataModelList.add(schedualObjectDataModel);

                }

            }

        } catch (JSONException e) {
            Log.e("erschdlescfrag", e.getMessage() + "   for user data 2");
        }


        // A JSONException on item n stops this loop, but items 0 to n-1 stay in the map and list.
        try {
            JSONArray jsonArrayschedualObj = schedualJson.getJSONArray("userdata");

            for (int i = 0; i < jsonArrayschedualObj.length(); i++) {

                JSONObject schedualObjJson = jsonArrayschedualObj.getJSONObject(i);

                SchedualObjectDataModel schedualObjectDataModel = new SchedualObjectDataModel(schedualObjJson, this.context, nextDayTripTemp);
                if (schedualObjectDataModel.schedualObjectViewModel == null) continue;

                schedualObjectDataModelHashMap.put(schedualObjectDataModel.tdid, schedualObjectDataModel);
                schedualObjectDataModelList.add(schedualObjectDataModel);

            }


        } catch (JSONException e) {
            e.printStackTrace();
            Log.e("erschdlescfrag", e.getMessage() + "   for user data 1");

        }


    }
}
