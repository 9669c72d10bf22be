/*
 * Runs the driver sign-in screen: it collects user name, password and domain, fetches the vehicle
 * list from that domain, lets the driver pick a vehicle, then posts the login and opens the next
 * screen. The login button works in two stages. On the first press, with no list and no pick, it
 * calls doGetVehicalList, which fills vehicleStringList and vehicleObjectDataModelList in matching
 * order. A later press, once an index is picked, calls doGetUserLogint. Its success path runs
 * updateUserLogin and then sendRegistrationIdToBackend. All requests share userDomainStr, the
 * selectVehical index, FCMToken, one AsyncHttpClient and one ProgressDialog field, and the
 * remember-me values go through a single preferences file.
 */
package com.ellavio.medtrans.Activities;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.gson.Gson;
import com.ellavio.medtrans.DataModels.VehicleObjectDataModel;
import com.ellavio.medtrans.R;
import com.ellavio.medtrans.SingletonClasses.Save_VName;
import com.ellavio.medtrans.SingletonClasses.UserDataSingleton;
import com.ellavio.medtrans.Utils.Permissions;
import com.ellavio.medtrans.Utils.UserSessionManager;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends Activity {
    private Button loginButton;
    private EditText userNameET, userPasswordET, userDomainET;
    private CheckBox rememberMeCheckButton;
    private ProgressDialog progress;
    private Button hybridWebLinkButton;
    /**
     * Used in onResume and in the login click to ask whether the GPS provider is enabled.
     */
    LocationManager manager;

    /**
     * Dialog labels for the vehicle picker; index i here names the same vehicle as index i of
     * vehicleObjectDataModelList. Stays null until the first successful vehicle fetch.
     */
    private CharSequence[] vehicleStringList;
    private Button userVehicalET;

    private String vehicleidsave;
    /**
     * Set true only by updateVehicleList and reset to false only when doGetUserLogint cannot read
     * the chosen vehicle's fields, which sends the next login press back to the list fetch.
     */
    private Boolean vehicalListUpdated = false;
    private List<VehicleObjectDataModel> vehicleObjectDataModelList = new ArrayList<>();
    /**
     * -1 means no vehicle picked; otherwise an index into both vehicle collections, set by the
     * picker dialog and read by doGetUserLogint.
     */
    private int selectVehical = -1;
    /**
     * Snapshot of the form taken by updateStrings or restored from remember-me preferences; the
     * network methods read these fields, not the views. phoneIMINum is filled in onResume and sent
     * as the "imei" parameter.
     */
    private String userNameStr = "", userPasswordStr = "", userDomainStr = "", phoneIMINum = "";

    /**
     * One client shared by all three requests; each request disables URL encoding on it before
     * use.
     */
    private AsyncHttpClient asHclient = new AsyncHttpClient();

    /**
     * True for 2000 ms after a back press, during which a second press leaves the app.
     */
    boolean doubleBackToExitPressedOnce = false;
    UserSessionManager um;
    AlertDialog alert;
    Context mcontext;
    /**
     * Null until the instance-id task in onCreate completes; the login success path fetches it
     * again if it is still null or empty.
     */
    String FCMToken;
    /**
     * Request code passed to requestPermissions and matched in onRequestPermissionsResult.
     */
    private static final int PERMISSIONS_REQUEST = 100;
    SharedPreferences.Editor editor1;
    private SharedPreferences millagePref;
    /**
     * Receives the label of the vehicle chosen in the picker dialog.
     */
    Save_VName VehicleName;
    SharedPreferences UsPref;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Firebase is initialized before FirebaseInstanceId is used a few lines below.
        FirebaseApp.initializeApp(this);
        // no title bar
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // requestWindowFeature has to come before setContentView, because Android rejects window
        // features once content has been added.
        setContentView(R.layout.activity_login_screen);
        mcontext = LoginActivity.this;

        // The token arrives asynchronously and may land after the driver has already pressed
        // login. On failure the exception text is toasted and FCMToken stays null.
        FirebaseInstanceId.getInstance().getInstanceId()
                .addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                    @Override
                    public void onComplete(@NonNull Task<InstanceIdResult> task) {
                        if (!task.isSuccessful()) {
                            Toast.makeText(LoginActivity.this, task.getException() + "", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        FCMToken = task.getResult().getToken();
                    }
                });
        um = new UserSessionManager();
        manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // initView must run before initActions, since the listeners are attached to the views it
        // looks up.
        initView();
        initActions();
        // Runtime permission requests exist only from API 23; older releases grant permissions at
        // install time.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            getPermissions();
        }
        VehicleName = new Save_VName();
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            // Skips the login screen only when GPS is on and the singleton reports isLoggedIn. The
            // catch keeps a failure here from stopping the phone-id block below.
            if (manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                if (UserDataSingleton.getInstance(LoginActivity.this).isLoggedIn) {
                    startActivity(new Intent(LoginActivity.this, MainFragmentActivity.class));
                    finish();
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            TelephonyManager mTelephonyMgr = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);

            // Without READ_PHONE_STATE, phoneIMINum keeps its earlier value (empty on first run)
            // and only the remember-me fill runs.
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                updateTextFeildsRememberMe();
                return;
            }

            // From API 26 a fresh random UUID is used, so each resume produces a different value;
            // older releases use the telephony device id.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                phoneIMINum = UUID.randomUUID().toString();
            } else {
                phoneIMINum = mTelephonyMgr.getDeviceId().toString();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Runs on every resume, so saved remember-me values overwrite whatever was typed whenever
        // the flag is set.
        updateTextFeildsRememberMe();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private void initView() {
        // Placeholder so progress is never null; each request's onStart replaces it with a dialog
        // from ProgressDialog.show.
        progress = new ProgressDialog(this);

        userNameET = findViewById(R.id.userNameET);
        userPasswordET = findViewById(R.id.userPasswordET);
        userDomainET = findViewById(R.id.userDomainET);
        rememberMeCheckButton = findViewById(R.id.rememberMeCheckButton);
        loginButton = findViewById(R.id.loginButton);
        userVehicalET = findViewById(R.id.userVehicalET);
    }

    private void initActions() {
        // Checks run in this order: location permission, GPS enabled, then the vehicle stage.
        // Example: permission granted and GPS on, no list yet, so the first press fetches
        // vehicles. The driver picks item 2, selectVehical becomes 2, and the next press logs in.
        loginButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                if (!Permissions.hasLocationPermissions(LoginActivity.this)) {
                    Permissions.getLocationPermissions(LoginActivity.this);
                } else if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                    showAlertDialog();
                } else if (!vehicalListUpdated && selectVehical == -1) {
                    updateStrings();
                    rememberMeAction();
                    doGetVehicalList();
                } else if (selectVehical == -1) {
                    Toast.makeText(LoginActivity.this, "Select a Vehicle First !", Toast.LENGTH_LONG).show();
                } else {
                    // Strings are read again so edits made since the list fetch go into the login
                    // request.
                    updateStrings();
                    rememberMeAction();
                    doGetUserLogint();
                }
            }
        });

        // Shows vehicleStringList as a pick list; updateVehicleList is what makes this button
        // visible after a fetch.
        userVehicalET.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivity.this);
                builder.setTitle("Pick a Vehicle");
                builder.setItems(vehicleStringList, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // With vname "Van" and vnumber "7" the label is "Van ( 7 )". It is shown
                        // on the button, stored through VehicleName under "VehicleName", and its
                        // index is kept for doGetUserLogint.
                        userVehicalET.setText(vehicleStringList[which].toString().trim());
                        String vehicle_id = vehicleStringList[which].toString().trim();
                        VehicleName.setVehicalInfo(LoginActivity.this.getBaseContext(), "VehicleName", "" + vehicle_id.trim());
                        selectVehical = which;
                    }
                });
                builder.show();
            }
        });
    }

    private void hideKeyboard(View view) {
        InputMethodManager inputMethodManager = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    private void updateStrings() {
        // Values are trimmed here and again where they are put into requests or preferences.
        userNameStr = userNameET.getText().toString().trim();
        userPasswordStr = userPasswordET.getText().toString().trim();
        userDomainStr = userDomainET.getText().toString().trim();
    }

    private void rememberMeAction() {
        // When checked, the trimmed form values and a true flag are saved. When unchecked, the
        // three strings are blanked and the flag cleared, so updateTextFeildsRememberMe restores
        // nothing. apply() writes in the background.
        SharedPreferences.Editor editor = getSharedPreferences("com.ellavio.nemt_disptach_hospic", MODE_PRIVATE).edit();
        if (rememberMeCheckButton.isChecked()) {
            editor.putBoolean("rememberMeAction", true);
            editor.putString("userNameStr", userNameStr.trim());
            editor.putString("userPasswordStr", userPasswordStr.trim());
            editor.putString("userDomainStr", userDomainStr.trim());
            editor.apply();
        } else {
            editor.putBoolean("rememberMeAction", false);
            editor.putString("userNameStr", "");
            editor.putString("userPasswordStr", "");
            editor.putString("userDomainStr", "");
            editor.apply();
        }
    }

    private void updateTextFeildsRememberMe() {
        SharedPreferences sp = getSharedPreferences("com.ellavio.nemt_disptach_hospic", MODE_PRIVATE);
        // Acts only when the flag is true; otherwise the fields keep whatever they already hold.
        if (sp.getBoolean("rememberMeAction", false)) {
            userNameStr = sp.getString("userNameStr", "");
            userPasswordStr = sp.getString("userPasswordStr", "");
            userDomainStr = sp.getString("userDomainStr", "");

            userNameET.setText(userNameStr);
            userPasswordET.setText(userPasswordStr);
            userDomainET.setText(userDomainStr);
            rememberMeCheckButton.setChecked(true);

        }
    }

    /**
     * Set to "yes" in updateUserLogin when both pick and drop odometer flags are "1"; no shown
     * code sets it back.
     */
    public String showOdoMeterMillage = "no";

    /**
     * Reads the first element of the "userdata" array, stores feature flags and driver identity,
     * then starts the next activity and finishes this one. A JSONException, such as a missing
     * array or a missing required key, ends it at the catch before any activity starts.
     */
    private void updateUserLogin(JSONObject userDataResp) {
        try {
            Log.e("logincheck", "updateUserLogin");
            JSONArray Jarray = userDataResp.getJSONArray("userdata");
            JSONObject object = Jarray.getJSONObject(0);

            Log.e("logincheck", "" + object);

            // Presence is tested by searching the whole object's JSON text. When the key is
            // absent, "1" is stored.
            if (object.toString().contains("clockinout")) {
                um.setmsg(LoginActivity.this, "clockinout", object.getString("clockinout"));
                Log.e("CheckParam", "clockinout" + object.getString("clockinout"));

            } else {
                um.setmsg(LoginActivity.this, "clockinout", "1");
                Log.e("CheckParam", "clockinout No");
            }

            if (object.toString().contains("twoMenTeam")) {
                um.setmsg(LoginActivity.this, "twoMenTeam", object.getString("twoMenTeam"));
                Log.e("CheckParam", "twoMenTeam" + object.getString("twoMenTeam"));

            } else {
                um.setmsg(LoginActivity.this, "twoMenTeam", "1");
                Log.e("CheckParam", "Two Man Team No");
            }


            // The server's hideQuestion value is stored under the key "extra_question".
            if (object.toString().contains("hideQuestion")) {
                um.setmsg(LoginActivity.this, "extra_question", object.getString("hideQuestion"));
                Log.e("CheckParam", "extra_question" + object.getString("hideQuestion"));

            } else {
                um.setmsg(LoginActivity.this, "extra_question", "1");
                Log.e("CheckParam", "Hide Question No");
            }


            if (object.toString().contains("pay_summary")) {
                um.setmsg(LoginActivity.this, "pay_summary", object.getString("pay_summary"));
                Log.e("CheckParam", "pay_summary" + object.getString("pay_summary"));

            } else {
                um.setmsg(LoginActivity.this, "pay_summary", "1");
                Log.e("CheckParam", "Pay Summary No");
            }

            // Either key triggers writing both, and the absent one is stored as "0".
            if (object.has("covid_show") || object.has("bariartric_show")) {

                millagePref = getSharedPreferences("millage_odometer_pref", MODE_PRIVATE);

                SharedPreferences.Editor editor = millagePref.edit();
                editor.putString("covid_show", object.optString("covid_show", "0"));
                editor.putString("bariartric_show", object.optString("bariartric_show", "0"));

                editor.apply();

            }

            // pick_signature is read with getString, while drop_signature falls back to "0".
            if (object.has("pick_signature")) {

                millagePref = getSharedPreferences("millage_odometer_pref", MODE_PRIVATE);

                SharedPreferences.Editor editor = millagePref.edit();
                editor.putString("pick_signature", object.getString("pick_signature"));
                editor.putString("drop_signature", object.optString("drop_signature", "0"));

                editor.apply();

            }

            if (object.has("pick_odometer")) {
                // Only the case where both are "1" writes the boolean, and this method never
                // writes false, so a true from an earlier login stays in the file.
                if ((object.getString("pick_odometer").equals("1") && (object.optString("drop_odometer", "0")).equals("1"))) {
                    showOdoMeterMillage = "yes";
                    Log.e("logincheck", "   pick and drop millage option yes");
                    // to show odometer reading
                    millagePref = getSharedPreferences("millage_odometer_pref", MODE_PRIVATE);

                    SharedPreferences.Editor editor = millagePref.edit();
                    editor.putBoolean("showOdoMeterMillage", true);

                    editor.apply();
                    Log.e("Checkinggggg", "Comming in pick odometer if");
                }
            }

            // Defaults to "1" when the key is absent. It is stored in the odometer preferences as
            // "drop_off_signature" and through um as "drop_signature".
            String dropSignature = "1";

            if (object.has("drop_signature")) {
                dropSignature = object.getString("drop_signature");

                millagePref = getSharedPreferences("millage_odometer_pref", MODE_PRIVATE);
                SharedPreferences.Editor editor = millagePref.edit();
                editor.putString("drop_off_signature", dropSignature);
                Log.e("Checkinggggg", "Comming in drop sig if    " + dropSignature);

                editor.apply();

            }
            String noShow;
            // A missing noshow key is treated as "0".
            if (object.has("noshow")) {
                noShow = object.getString("noshow");
            } else {
                noShow = "0";
            }

            // These five keys are required; any missing one throws JSONException and stops the
            // method before navigation.
            String drvcode = object.getString("drv_code");
            String fname = object.getString("fname");
            String lname = object.getString("lname");
            String Drvid = object.getString("Drvid");
            String hourformat = object.getString("hourformat");


            //Saving values to editor
            um.setmsg(getApplicationContext(), "noshow", noShow);
            um.setmsg(getApplicationContext(), "drop_signature", dropSignature);

            um.setmsg(getApplicationContext(), "hourformat", hourformat);

            // um receives the domain with its spaces. Then the field itself is stripped, so "x y"
            // becomes "xy" for QST_DRIVER_DOMAIN and for the later sendRegistrationIdToBackend
            // URL.
            um.setmsg(getApplicationContext(), "userDomainStr", userDomainStr);
            userDomainStr = userDomainStr.replaceAll(" ", "");


            // A second preferences file, separate from the remember-me file, holds the driver's
            // identity and login state.
            SharedPreferences.Editor editor = getSharedPreferences("com.ellavio.nemt_disptach_hospic.user", Context.MODE_PRIVATE).edit();

            editor.putString("QST_DRIVER_CODE", drvcode);
            editor.putString("QST_DRIVER_F_NAME", fname);
            editor.putString("QST_DRIVER_L_NAME", lname);
            editor.putString("Drvid", Drvid);

            // vehicleidsave was set from the chosen vehicle in doGetUserLogint before the request
            // was sent.
            editor.putString("vehicleidsave", vehicleidsave);
            editor.putString("QST_DRIVER_DOMAIN", userDomainStr);
            editor.putBoolean("QST_DRIVER_LOGGEDIN_STATUS", true);

            String qstStatus = "";
            // qstStatus stays "" when the key is absent; the branch below checks has() again, so
            // that empty value is never compared.
            if (object.has("vehicle_inspection")) {
                Log.e("logincheck", "has");
                qstStatus = object.getString("vehicle_inspection");
                editor.putString("vehicle_inspection", qstStatus);
            }
            editor.apply();

            if (object.has("vehicle_inspection")) {
                // "1", in any case, routes to QuestionAnswerActivity; any other value, or no key
                // at all, goes to MainFragmentActivity. finish() takes the login screen off the
                // back stack.
                if (qstStatus.equalsIgnoreCase("1")) {
                    Log.e("logincheck", "go to main QuestionAnswerActivity");

                    Log.e("Checkingg", "Driver ID before question answer is:   " + Drvid + "   " + userDomainStr + "   " + userDataResp.getString("status"));

                    Intent loginIntent = new Intent(LoginActivity.this, QuestionAnswerActivity.class);
                    startActivity(loginIntent);
                    finish();
                } else {
                    Log.e("logincheck", "go to main activity");

                    Intent mainIntent = new Intent(LoginActivity.this, MainFragmentActivity.class);
                    startActivity(mainIntent);
                    finish();
                }
            } else {
                Log.e("logincheck", "not has");
                Log.e("logincheck", "has no vehicle inspection");
                Intent mainIntent = new Intent(LoginActivity.this, MainFragmentActivity.class);
                startActivity(mainIntent);
                finish();
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Log.e("logincheck", "catch:   " + e.getMessage());
            Toast.makeText(LoginActivity.this, "Internet/Domain Issue.Try Again! ", Toast.LENGTH_LONG).show();
        }
    }

    public void doGetUserLogint() {
        // ANDROID_ID is sent as "udid", next to the phoneIMINum value sent as "imei".
        String udid = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);

        // Needs selectVehical to be a valid index; the login click only reaches here when it is
        // not -1.
        VehicleObjectDataModel vehicleObjectDataModel = vehicleObjectDataModelList.get(selectVehical);
        vehicleidsave = vehicleObjectDataModel.id.trim();
        asHclient.setURLEncodingEnabled(false);
        RequestParams params = new RequestParams();
        params.put("action", "login");
        params.put("username", userNameStr.trim());
        params.put("password", userPasswordStr.trim());
        params.put("imei", phoneIMINum.trim());
        params.put("udid", udid.trim());
        // A null vnumber or vname from Gson throws here. The catch clears both the list flag and
        // the selection, so the next press fetches vehicles again.
        try {
            params.put("vnumber", vehicleObjectDataModel.vnumber.trim());
            params.put("vname", vehicleObjectDataModel.vname.trim());
            params.put("id", vehicleObjectDataModel.id.trim());
        } catch (Exception e) {
            e.printStackTrace();
            vehicalListUpdated = false;
            selectVehical = -1;
            Toast.makeText(LoginActivity.this, "Select a Vehicle First !", Toast.LENGTH_LONG).show();
            return;
        }

        // "action" travels both in the query string and in the form parameters.
        String url = "https://" + userDomainStr + "/android/driver_login.php?action=login";
        asHclient.post(url, params, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                // Replaces progress with a cancelable, indeterminate dialog; onFinish dismisses
                // it.
                progress = ProgressDialog.show(LoginActivity.this, "Requesting for login", "Please wait...", true, true);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                try {
                    String r = new String(responseBody, "UTF-8");
                    Log.d("LoginWebservices", r);

                    JSONObject userdataResponse = new JSONObject(r);
                    JSONArray Jarray = userdataResponse.optJSONArray("userdata");
                    // A missing or empty userdata array gives an empty object, so the odometer
                    // check below is false instead of throwing.
                    JSONObject object = Jarray != null && Jarray.length() > 0 ? Jarray.getJSONObject(0) : new JSONObject();
                    // odometer is stored in the remember-me file only when its value is "1".
                    if (object.toString().contains("odometer") && object.getString("odometer").equals("1")) {
                        String odometer = object.getString("odometer");
                        SharedPreferences sp = getSharedPreferences("com.ellavio.nemt_disptach_hospic", MODE_PRIVATE);
                        SharedPreferences.Editor editor = sp.edit();
                        editor.putString("odometer", odometer);


                        editor.apply();
                    }

                    Log.e("Checkingg", "" + userdataResponse);
                    // A missing status key throws into the catch below, which shows the generic
                    // network toast.
                    String status = userdataResponse.getString("status");
                    if (status.equalsIgnoreCase("true")) {
                        // The values passed to um are read again from the views without trimming,
                        // while the request itself used the trimmed copies.
                        userNameStr = userNameET.getText().toString();
                        userPasswordStr = userPasswordET.getText().toString();
                        um.setmsg(mcontext, "username", userNameStr);
                        um.setmsg(mcontext, "password", userPasswordStr);
                        Log.e("Checkinggggg  ", "" + userdataResponse);
                        Log.e("Checkinggggg  ", status + " ; STATUSSSSS");
                        // updateUserLogin catches its own JSONException, so the saving and token
                        // steps below run whether or not it navigated away.
                        updateUserLogin(userdataResponse);
                        SharedPreferences.Editor editor = getSharedPreferences("com.ellavio.nemt_disptach_hospic", MODE_PRIVATE).edit();

                        // The full response text is kept under "UserLoginData".
                        editor.putString("UserLoginData", r);
                        editor.apply();

                        // Covers a token fetch from onCreate that has not finished or has failed;
                        // registration then happens in that task's callback, after updateUserLogin
                        // has stripped the domain.
                        if(FCMToken == null || FCMToken.isEmpty()){
                            FirebaseInstanceId.getInstance().getInstanceId()
                                    .addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                                        @Override
                                        public void onComplete(@NonNull Task<InstanceIdResult> task) {
                                            if (!task.isSuccessful()) {
                                                Toast.makeText(LoginActivity.this, task.getException() + "", Toast.LENGTH_SHORT).show();
                                                return;
                                            }
                                            FCMToken = task.getResult().getToken();
                                            sendRegistrationIdToBackend(FCMToken);
                                        }
                                    });
                        } else {
                            Log.d("FMAINFRAGMENT",FCMToken+"");
                            sendRegistrationIdToBackend(FCMToken);
                        }
                    } else {
                        // The failure path expects an "error" key; if it is missing, the catch
                        // shows the generic toast.
                        String error = userdataResponse.getString("error");
                        Toast.makeText(LoginActivity.this, error + "", Toast.LENGTH_LONG).show();
                        Log.d("LoginWebservices", "https://" + userDomainStr + "/android/driver_login.php?action=login&username=" + userNameStr);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(LoginActivity.this, "Internet/Domain Issue.Try Again! ", Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                Log.i("dfdgfdgb", "" + error.getMessage());
                // Cancelled here, and onFinish then sees it is no longer showing.
                progress.cancel();
                Toast.makeText(getApplicationContext(), "Internet/Domain Issue.Try Again! ", Toast.LENGTH_LONG).show();
                error.printStackTrace(System.out);
            }

            @Override
            public void onRetry(int retryNo) {
            }

            @Override
            public void onFinish() {
                // Runs after success or failure; the isShowing check makes a second dismiss
                // harmless.
                if (progress.isShowing()) {
                    progress.dismiss();
                }
            }
        });

    }

    /**
     * Each "data" element is turned into a model by Gson, and the label array and model list are
     * filled at the same index. If parsing throws, vehicalListUpdated keeps its old value, so a
     * failed first fetch is retried on the next press.
     */
    private void updateVehicleList(JSONObject vehicleListResponse) {
        Gson gson = new Gson();
        try {
            JSONArray dataArray = vehicleListResponse.getJSONArray("data");
            vehicleStringList = new CharSequence[dataArray.length()];
            // Cleared before refilling so repeated fetches replace the list instead of appending
            // to it.
            vehicleObjectDataModelList.clear();
            VehicleObjectDataModel vehicleObjectDataModel;
            for (int i = 0; i < dataArray.length(); i++) {
                JSONObject dataArrayObj = dataArray.getJSONObject(i);
                vehicleObjectDataModel = gson.fromJson(dataArrayObj.toString(), VehicleObjectDataModel.class);
                vehicleObjectDataModelList.add(vehicleObjectDataModel);
                vehicleStringList[i] = vehicleObjectDataModel.vname + " ( " + vehicleObjectDataModel.vnumber + " )";
            }
            userVehicalET.setVisibility(View.VISIBLE);
            vehicalListUpdated = true;
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * A GET for vehicles on the domain taken by updateStrings. A status of "true" rebuilds the
     * lists; any other status only shows a toast and leaves the selection state unchanged.
     */
    public void doGetVehicalList() {
        asHclient.setURLEncodingEnabled(false);
        RequestParams params = new RequestParams();
        params.put("action", "getvehicles");

        String urlhttp = "https://" + userDomainStr + "/android/driver_login.php?action=getvehicles";
        asHclient.get(urlhttp, params, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                progress = ProgressDialog.show(LoginActivity.this, "Checking Vehicle List", "Please wait...", true, true);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                try {
                    String r = new String(responseBody, "UTF-8");
                    Log.d("Webservices", r);
                    JSONObject vehicleListEventObject = new JSONObject(r);
                    // Dismissed before parsing, so the dialog goes away even if the list handling
                    // throws.
                    if (progress.isShowing()) {
                        progress.dismiss();
                    }
                    if ((vehicleListEventObject.getString("status")).equalsIgnoreCase("true")) {
                        updateVehicleList(vehicleListEventObject);

                    } else {
                        Toast.makeText(LoginActivity.this, "Vehicle List Not Available", Toast.LENGTH_LONG).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    if (progress.isShowing()) {
                        progress.dismiss();
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

                if (progress.isShowing()) {
                    progress.dismiss();
                }
                Toast.makeText(getApplicationContext(), "Internet/Domain Issue.Try Again! ", Toast.LENGTH_LONG).show();
                error.printStackTrace(System.out);
            }

            @Override
            public void onRetry(int retryNo) {
            }

            @Override
            public void onFinish() {
                if (progress.isShowing()) {
                    progress.dismiss();
                }
            }
        });
    }

    @Override
    public void onBackPressed() {

        // The first press sets the flag and shows the hint. A second press within 2000 ms sends a
        // home intent and finishes the activity.
        if (doubleBackToExitPressedOnce) {

            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_HOME);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            finish();
        }
        this.doubleBackToExitPressedOnce = true;
        Toast.makeText(this, "Please click BACK again to exit", Toast.LENGTH_SHORT).show();

        // The Handler is created on the main thread, so the reset runs there after 2000 ms.
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                doubleBackToExitPressedOnce = false;
            }
        }, 2000);
    }

    /**
     * A dialog that cannot be dismissed by tapping outside; "Settings" opens the system location
     * settings screen. Both buttons dismiss through the alert field, which is assigned before
     * show() so the listeners can see it.
     */
    public void showAlertDialog() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivity.this);
        final String action = Settings.ACTION_LOCATION_SOURCE_SETTINGS;
        final String message = "You need to activate location service to use this feature. Please turn on network or GPS mode in location settings";

        builder.setMessage(message)
                .setTitle("Enable GPS")
                .setCancelable(false)
                .setPositiveButton("Settings",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface d, int id) {
                                LoginActivity.this.startActivity(new Intent(action));

                                alert.dismiss();
                            }
                        })
                .setNegativeButton("Cancel",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface d, int id) {
                                alert.dismiss();
                            }
                        });
        alert = builder.create();
        alert.show();
    }

    public void getPermissions() {

        // Each permission's state is read first, and every one not yet granted is added to a
        // single list.
        int foregroundPermission = checkCallingOrSelfPermission(Manifest.permission.FOREGROUND_SERVICE);

        int fineLocation = checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION);
        int coarseLocation = checkCallingOrSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION);
        int networkState = checkCallingOrSelfPermission(Manifest.permission.ACCESS_NETWORK_STATE);
        int internet = checkCallingOrSelfPermission(Manifest.permission.INTERNET);
        int wifiState = checkCallingOrSelfPermission(Manifest.permission.ACCESS_WIFI_STATE);
        int changeWifiState = checkCallingOrSelfPermission(Manifest.permission.CHANGE_WIFI_STATE);
        int storage = checkCallingOrSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int camera = checkCallingOrSelfPermission(Manifest.permission.CAMERA);
        int changeNetworkState = checkCallingOrSelfPermission(Manifest.permission.CHANGE_NETWORK_STATE);
        int getAccounts = checkCallingOrSelfPermission(Manifest.permission.GET_ACCOUNTS);
        int phoneState = checkCallingOrSelfPermission(Manifest.permission.READ_PHONE_STATE);
        int bootCompleted = checkCallingOrSelfPermission(Manifest.permission.RECEIVE_BOOT_COMPLETED);
        int readStoragePermission = checkCallingOrSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE);
        List<String> permissions = new ArrayList<String>();

        if (foregroundPermission != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.FOREGROUND_SERVICE);
        }
        if (fineLocation != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
        }
        if (phoneState != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.READ_PHONE_STATE);
        }
        if (coarseLocation != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        }
        if (networkState != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.ACCESS_NETWORK_STATE);
        }
        if (internet != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.INTERNET);
        }
        if (wifiState != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.ACCESS_WIFI_STATE);
        }
        if (changeWifiState != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.CHANGE_WIFI_STATE);
        }
        if (storage != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        if (bootCompleted != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        if (readStoragePermission != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        }
        if (camera != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.CAMERA);
        }
        if (changeNetworkState != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.CHANGE_NETWORK_STATE);
        }
        if (getAccounts != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.GET_ACCOUNTS);
        }
        // All missing permissions are requested in one call. The list order sets the order of the
        // arrays passed back to onRequestPermissionsResult, and an empty list sends no request.
        if (!permissions.isEmpty()) {
            requestPermissions(permissions.toArray(new String[permissions.size()]), PERMISSIONS_REQUEST);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Results are only logged; denial does not change the flow here. The login click checks
        // location permission again on its own.
        switch (requestCode) {
            case PERMISSIONS_REQUEST: {
                // permissions[i] pairs with grantResults[i]. If the request is interrupted,
                // Android passes empty arrays and the loop does nothing.
                for (int i = 0; i < permissions.length; i++) {
                    if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                        Log.d("Permissions", "Permission Granted: " + permissions[i]);
                    } else if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                        Log.d("Permissions", "Permission Denied: " + permissions[i]);
                    }
                }
            }
            break;
            default: {
                // Any other request code is handed to the superclass unchanged.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
    }

    //FCM Driver
    public void sendRegistrationIdToBackend(final String regid) {
        // Registers the messaging token with the driver's domain. It reads userDomainStr at call
        // time, which is the space-stripped value after a successful login.
        String udid = Settings.Secure.getString(this.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID);

        UserDataSingleton.getInstance(this);

        // reg_id and udid are placed both in the query string and in the parameters.
        asHclient.setURLEncodingEnabled(false);
        RequestParams params = new RequestParams();
        params.put("action", "add_reg_id");
        params.put("reg_id", regid);
        params.put("udid", udid);


        String urlhttp = "https://" + userDomainStr + "/android/userRegistration.php?action=add_reg_id&reg_id=" + regid + "&udid=" + udid;
        asHclient.get(urlhttp, params, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // The outcome is only logged; neither success nor failure changes state or shows
                // anything to the driver.
                try {
                    Log.d("FCMMAINFRAGMENT",regid+"");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                error.printStackTrace(System.out);
            }

            @Override
            public void onRetry(int retryNo) {
                // called when request is retried
            }

            @Override
            public void onFinish() {
            }
        });
    }
}
