/*
 * Builds one schedule trip from a JSON object. It copies fields into public strings, reformats the
 * appointment, pickup and drop times to the saved hour format, and masks the covid and bariatric
 * flags according to saved preferences. It then inflates a row view and binds text and click
 * handlers to it. Any required key that is missing throws before the view model is created, so
 * schedualObjectViewModel stays null, and callers use that to drop the trip. Row clicks hand this
 * model to the detail screen through CallDetailSingleton, or launch map and navigation intents.
 * getLocationFromAddress is a separate geocoding helper.
 */
package com.ellavio.medtrans.DataModels.SchedualListMangerDataModel;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.util.Log;
import android.view.View;

import com.google.android.gms.maps.model.LatLng;
import com.ellavio.medtrans.Activities.SchedualDetailActivity;
import com.ellavio.medtrans.SingletonClasses.CallDetailSingleton;
import com.ellavio.medtrans.SingletonClasses.UserDataSingleton;
import com.ellavio.medtrans.Utils.UserSessionManager;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SchedualObjectDataModel {
    /**
     * Stays null unless every required JSON key was read.
     */
    public SchedualObjectViewModel schedualObjectViewModel;
    private Context context;

    UserSessionManager us;
    public String org_apptime = "";
    public String trip_user = "";
    public String trip_clinic = "";
    public String trip_tel = "";
    public String tdid = "";
    public String drv_id = "";
    public String date = "";
    public String pck_add = "";
    public String pck_time = "";
    public String pickStatus = "";
    public String dropStatus = "";
    public String trip_remarks = "";
    public String trip_comments = "";
    public String startmilage = "";
    public String reqid = "";
    public String pickup_instruction = "";
    public String destination_instruction = "";
    public String d_phnum = "";
    public String p_phnum = "";
    public String picklocation = "";
    public String droplocation = "";
    public String drp_add = "";
    public String drp_time = "";
    public String trip_miles = "";
    public String wc = "";
    public String type = "";
    public String status = "";
    public String acknowledge_status = "";

    public String add_current = "";
    public String v_pref = "";
    public String clinic_tel = "";
    public String pickup_tel = "";
    public String patient_weight = "";
    public String stretcher = "";
    public String dstretcher = "";
    public String bar_stretcher = "";
    public String covid = "";
    public String escort = "";
    public String wchair = "";
    public String dwchair = "";
    public String oxygen = "";
    public String pck_add_withoutroom = "";
    public String drp_add_withoutroom = "";
    /**
     * Copied from the constructor argument.
     */
    public boolean nextDayTrip = false;

    public String bgcolor = "";
    public String Region = "";
    public String caseManager = "";
    public String caseNo = "";
    public String noOfPassengers = "";
    public String additionalP = "";
    UserDataSingleton userDataSingleton;

    /**
     * Expected as "lat,lng"; when empty, the map button navigates by pickup address instead.
     */
    public String pick_latlong = "";
    public String drop_latlong = "";

    public SchedualObjectDataModel(JSONObject schedualObjJson, Context context, boolean nextDayTripTemp) {
        this.context = context;
        this.nextDayTrip = nextDayTripTemp;
        us = new UserSessionManager();
        userDataSingleton = UserDataSingleton.getInstance(this.context);

        try {
            org_apptime = schedualObjJson.getString("org_apptime");
            // The "--:--" placeholder is kept as it is. With "24", the value is parsed and
            // reformatted, so "9:05" becomes "09:05". With "12", "14:30" becomes "02:30 PM". Any
            // other setting leaves the raw string, and a parse failure keeps the original.
            if (!org_apptime.equalsIgnoreCase("--:--")) {
                if (us.getmsg(context, "hourformat").equalsIgnoreCase("24")) {
                    try {
                        Date date = new SimpleDateFormat("HH:mm").parse(org_apptime);
                        org_apptime = new SimpleDateFormat("HH:mm").format(date);
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                } else if (us.getmsg(context, "hourformat").equalsIgnoreCase("12")) {
                    try {
                        Date date = new SimpleDateFormat("HH:mm").parse(org_apptime);
                        org_apptime = new SimpleDateFormat("hh:mm aa").format(date);
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }

            }

            // Optional keys fall back to an empty string instead of throwing.
            if (schedualObjJson.has("drop_latlong")) {
                drop_latlong = schedualObjJson.getString("drop_latlong");
            } else {
                drop_latlong = "";
            }
            if (schedualObjJson.has("pick_latlong")) {
                pick_latlong = schedualObjJson.getString("pick_latlong");
            } else {
                pick_latlong = "";
            }
            trip_user = schedualObjJson.getString("trip_user");
            trip_clinic = schedualObjJson.getString("trip_clinic");
            trip_tel = schedualObjJson.getString("trip_tel");
            tdid = schedualObjJson.getString("tdid");
            drv_id = schedualObjJson.getString("drv_id");
            date = schedualObjJson.getString("date");
            pck_add = schedualObjJson.getString("pck_add");
            pck_time = schedualObjJson.getString("pck_time");

            // An empty or "--:--" pickup time is left untouched, because neither would parse as
            // HH:mm.
            if (pck_time.equalsIgnoreCase("--:--") || pck_time.isEmpty()) {

            } else {

                if (us.getmsg(context, "hourformat").equalsIgnoreCase("24")) {


                    try {
                        Date date = new SimpleDateFormat("HH:mm").parse(pck_time);
                        pck_time = new SimpleDateFormat("HH:mm").format(date);
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }

                } else if (us.getmsg(context, "hourformat").equalsIgnoreCase("12")) {

                    try {
                        Date date = new SimpleDateFormat("HH:mm").parse(pck_time);
                        pck_time = new SimpleDateFormat("hh:mm aa").format(date);
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }
            }
            Log.e("getPend", "" + tdid);
            // With covid_show "1" the covid key becomes required, with "0" the value is forced to
            // "0", and any other value keeps the empty default. bariartric_show works the same way
            // for bar_stretcher.
            SharedPreferences preferences = context.getSharedPreferences("millage_odometer_pref", Context.MODE_PRIVATE);
            if (preferences.getString("covid_show", "0").equals("1")) {
                covid = schedualObjJson.getString("covid");
            } else if (preferences.getString("covid_show", "0").equals("0")) {
                covid = "0";
            }
            if (preferences.getString("bariartric_show", "0").equals("1")) {
                bar_stretcher = schedualObjJson.getString("bar_stretcher");
            } else if (preferences.getString("bariartric_show", "0").equals("0")) {
                bar_stretcher = "0";

            }


            pickStatus = schedualObjJson.getString("pickStatus");
            dropStatus = schedualObjJson.getString("dropStatus");
            trip_remarks = schedualObjJson.getString("trip_remarks");
            // Both branches log the same domain.
            if (userDataSingleton.domain.equals("dispatch-tenant.example")) {
                Log.e("Domain", userDataSingleton.domain);
            } else {
                Log.e("Domain", userDataSingleton.domain);
            }

            startmilage = schedualObjJson.getString("startmilage");
            reqid = schedualObjJson.getString("reqid");

            pickup_instruction = schedualObjJson.getString("pickup_instruction");
            destination_instruction = schedualObjJson.getString("destination_instruction");

            d_phnum = schedualObjJson.getString("d_phnum");
            p_phnum = schedualObjJson.getString("p_phnum");
            picklocation = schedualObjJson.getString("picklocation");
            droplocation = schedualObjJson.getString("droplocation");
            drp_add = schedualObjJson.getString("drp_add");
            drp_time = schedualObjJson.getString("drp_time");

            // Only an empty drop time is skipped; "--:--" reaches the parser, fails, and stays
            // unchanged.
            if (drp_time.equalsIgnoreCase("") || drp_time.isEmpty()) {

            } else {

                if (us.getmsg(context, "hourformat").equalsIgnoreCase("24")) {


                    try {
                        Date date = new SimpleDateFormat("HH:mm").parse(drp_time);
                        drp_time = new SimpleDateFormat("HH:mm").format(date);
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }

                } else if (us.getmsg(context, "hourformat").equalsIgnoreCase("12")) {

                    try {
                        Date date = new SimpleDateFormat("HH:mm").parse(drp_time);
                        drp_time = new SimpleDateFormat("hh:mm aa").format(date);
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }

                }
            }

            wc = schedualObjJson.getString("wc");
            type = schedualObjJson.getString("type");
            status = schedualObjJson.getString("status");

            Log.e("status", "status : " + status);

            acknowledge_status = schedualObjJson.getString("acknowledge_status");
            add_current = schedualObjJson.getString("add_current");
            v_pref = schedualObjJson.getString("v_pref");
            if (schedualObjJson.has("clinic_tel")) {
                clinic_tel = schedualObjJson.getString("clinic_tel");
            } else {
                clinic_tel = "";
            }
            // Read from the same "p_phnum" key as p_phnum.
            pickup_tel = schedualObjJson.getString("p_phnum");
            patient_weight = schedualObjJson.getString("patient_weight");
            stretcher = schedualObjJson.getString("stretcher");
            dstretcher = schedualObjJson.getString("dstretcher");
            escort = schedualObjJson.getString("escort");
            wchair = schedualObjJson.getString("wchair");
            dwchair = schedualObjJson.getString("dwchair");
            oxygen = schedualObjJson.getString("oxygen");
            pck_add_withoutroom = schedualObjJson.getString("pck_add_withoutroom");
            drp_add_withoutroom = schedualObjJson.getString("drp_add_withoutroom");

            // bgcolor is optional and is applied in updateRowView only when it is not empty.
            if (schedualObjJson.has("bgcolor")) {
                bgcolor = schedualObjJson.getString("bgcolor");

            }

            // Created last, so a row exists only for fully parsed trips. updateRowView and
            // addActionView use its views, so they must run after this line.
            schedualObjectViewModel = new SchedualObjectViewModel(this.context);
            updateRowView();

            addActionView();

        } catch (JSONException e) {
            e.printStackTrace();
            Log.e("erschdlescfrag", e.getMessage());
        }


    }

    /**
     * Attaches the row's two button handlers. Each handler reads this model's fields when clicked,
     * not when attached.
     */
    private void addActionView() {
        schedualObjectViewModel.callDetailesIM.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The detail screen opens only while the static CheckCurrentTripstatus flag is
                // true. The model travels through the singleton rather than through intent extras.
                if (SchedualDetailActivity.CheckCurrentTripstatus) {
                    CallDetailSingleton.getInstance().setSchedualObjectDataModel(SchedualObjectDataModel.this);
                    Intent intent = new Intent(context, SchedualDetailActivity.class);
                    context.startActivity(intent);
                }
            }
        });

        schedualObjectViewModel.mapIB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                try {
                    // With coordinates, the string is split on the comma: "12.5,34.5" gives
                    // q=loc:12.5,34.5 labelled "(Pick Address)". A value with no comma makes
                    // splitPoints[1] throw, and the outer catch absorbs it.
                    if (!pick_latlong.equals("")) {
                        //display in google map

                        Log.i("4tdfvfbvgff", pick_latlong);
                        String[] splitPoints = pick_latlong.split(",");
                        Log.i("4tdfvfbvgff", "lat " + splitPoints[0]);
                        Log.i("4tdfvfbvgff", "lng " + splitPoints[1]);

                        try {
                            // Launch Google Map
                            String uri = "http://maps.google.com/maps?q=loc:" + splitPoints[0] + "," + splitPoints[1] + " " + "(Pick Address)";
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
                            // This pins the Maps app's activity. If that activity cannot be
                            // started, the exception is only logged and there is no fallback to
                            // navigation.
                            intent.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
                            context.startActivity(intent);

                        } catch (Exception e) {
                            Log.i("4tdfvfbvgff", e.getMessage());

                        }

                    } else {
                        // display in navigation

                        try {
                            // This branch navigates by the full pickup address, while a tap on the
                            // address text uses pck_add_withoutroom.
                            Uri gmmIntentUri = Uri.parse("google.navigation:q=" + pck_add);
                            Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                            context.startActivity(mapIntent);

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Fills the row from the parsed fields and makes the address text open navigation.
     */
    private void updateRowView() {
        if (!bgcolor.isEmpty()) {
            // Color.parseColor expects "#RRGGBB", "#AARRGGBB" or a named color.
            int color = Color.parseColor("" + bgcolor);
            schedualObjectViewModel.schedualRowView.setBackgroundColor(color);

        }
        schedualObjectViewModel.org_apptime.setText(org_apptime);
        schedualObjectViewModel.callIdTV.setText(tdid);
        schedualObjectViewModel.patientNameTV.setText(trip_user);
        Log.i("Ptime", "" + pck_time);

        // When wc is "1", the pickup time slot shows "WC" instead of the time.
        if (wc.equalsIgnoreCase("1")) {
            schedualObjectViewModel.pickUpTimeTV.setText("WC");

        } else {
            schedualObjectViewModel.pickUpTimeTV.setText(pck_time);

        }

        schedualObjectViewModel.dateTv.setText(date);
        schedualObjectViewModel.addressTV.setText(pck_add);
        // Navigates to the pickup address without the room part.
        schedualObjectViewModel.addressTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // Create a Uri from an intent string. Use the result to create an Intent.
                    Uri gmmIntentUri = Uri.parse("google.navigation:q=" + pck_add_withoutroom);

                    // Create an Intent from gmmIntentUri. Set the action to ACTION_VIEW
                    Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);

                    // Attempt to start an activity that can handle the Intent
                    context.startActivity(mapIntent);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Asks the Geocoder for up to 5 matches and uses the first. Returns null when there is no
     * match or when an IOException occurs.
     */
    public LatLng getLocationFromAddress(Context context, String strAddress) {

        Geocoder coder = new Geocoder(context);
        List<Address> address;
        LatLng latLng = null;

        try {
            // May throw an IOException
            address = coder.getFromLocationName(strAddress, 5);
            if (address == null || address.isEmpty()) {
                return null;
            }
            Address location = address.get(0);
            latLng = new LatLng(location.getLatitude(), location.getLongitude());

        } catch (IOException ex) {

            ex.printStackTrace();
        }

        return latLng;
    }
}
