/*
 * Lets the driver move the current trip to its next status, either through a prompt or without
 * one, and reports the new status to the driver's domain server. showDialog picks the path from
 * the stored "extra_question" value. "0" runs initStatus and then withOutDialog; any other value
 * inflates the layout, runs initView and initActions, and shows the AlertDialog. Both paths work
 * out the outgoing code in callUpdateStatus from the trip's current status, and a pickup (code 6)
 * goes to Signature_PD_Activity instead when the "pick_signature" preference is "1". Requests are
 * POSTs to driver_schedule.php through the shared AsyncHttpClient, and a JSON "status" of "true"
 * ends the host activity.
 */
package com.ellavio.medtrans.Adapters;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.ellavio.medtrans.Activities.SchedualDetailActivity;
import com.ellavio.medtrans.Activities.Signature_PD_Activity;
import com.ellavio.medtrans.DataModels.SchedualListMangerDataModel.SchedualObjectDataModel;
import com.ellavio.medtrans.R;
import com.ellavio.medtrans.SingletonClasses.CallDetailSingleton;
import com.ellavio.medtrans.SingletonClasses.UserDataSingleton;
import com.ellavio.medtrans.Utils.UserSessionManager;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import org.json.JSONObject;

/**
 * Widgets, the chosen status code and the checkbox answers live in fields that the click listeners
 * and the request callbacks share, so one instance carries one trip update from prompt to server
 * reply.
 */
public class ShowCallUpdateInfo {

    private AlertDialog.Builder alerView;
    /**
     * Built only on the prompt path in showDialog and stays null when extra_question is "0". That
     * is why the dialog-free requests in withOutDialog and doGetUpdateCallStatusWithOut never
     * dismiss it.
     */
    public AlertDialog alert;
    /**
     * Stays null until showDialog inflates the layout. Every findViewById in initView goes through
     * it, so initView must run after the inflation.
     */
    private View CallStatusView = null;

    private LinearLayout pickedStatusOptionsLinearLayout;
    private RadioGroup callStatusRadioGroup;
    private RadioButton radio_arrived, radio_picked,radio_notAtHome,radio_notGoing,radio_tripCancle;
    private CheckBox paperWorkCheckBox,personalBelongingsCheckBox,medicationCheckBox;
    private TextView alertmsg;
    private EditText commentsBoxET, edtPickupMillage;
    private Button callAcknowledgeButton, callnoshowButton, callCancelButton;

    /**
     * showDialog sets this to an unshown ProgressDialog. Each request's onStart swaps it for a
     * shown one and onFinish dismisses it. showDialog must therefore run before any request
     * method, or the onFinish check would dereference null.
     */
    private ProgressDialog progress;
    private Activity activity;
    private Context context;

    private String odometer_millage = "";

    /**
     * One client per instance. Each request turns its URL encoding off because the URL has already
     * been encoded by Uri.encode before posting.
     */
    private AsyncHttpClient asHclient = new AsyncHttpClient();
    /**
     * The three lowercase "no" values are not reassigned anywhere in this class and feed only the
     * query strings built in the two callUpdateStatus-based request methods. Password is loaded
     * together with Username in initStatus or initView.
     */
    private String paperWorkStr = "no",personalBelonggingsStr="no",mediacationStr="no",Password;

    private CallDetailSingleton callDetailSingleton = CallDetailSingleton.getInstance();
    /**
     * The reference is taken once from the singleton when this object is built. Its status, tdid
     * and pickup fields drive every branch and every request below.
     */
    private SchedualObjectDataModel schedualObjectDataModel = callDetailSingleton.getSchedualObjectDataModel();
    /**
     * Status code to send. It starts at 10 and is set from the trip's status in initStatus or
     * initView: "10" gives 6, "5" gives 10, "6" gives 4. Any other status keeps 10. On the prompt
     * path the radio listener can change it again before a request is sent.
     */
    private int callUpdateStatus = 10;
    /**
     * The three s_ answers start at "No" and are switched between "Yes" and "No" by the checkbox
     * listeners; pickup requests and signature extras read them. noshow holds the stored "noshow"
     * flag, which controls whether the no-show button appears.
     */
    String noshow="",Username,s_paperWorkCheckBox="No",s_personalBelongingsCheckBox="No",s_medicationCheckBox="No";
    private SharedPreferences millagePref;
    /**
     * True only when the trip status is "10" and the showOdoMeterMillage preference is set. It
     * decides whether a pickup must carry an odometer reading.
     */
    private boolean millage_value=false;
    UserSessionManager um;
    String paySummary="";
    String extraQuestion="";

    /**
     * context serves system services, preferences and most toasts. activity serves dialogs,
     * intents and finishing the screen once the update succeeds.
     */
    public ShowCallUpdateInfo(Context context, Activity activity) {
        this.activity = activity;
        this.context = context;
    }

    /**
     * Reads both session values before choosing a path. extraQuestion "0" submits at once with no
     * prompt; anything else shows the status prompt.
     */
    public void showDialog() {
        Log.e("Dialogue_open","Dialogue open");
        um=new UserSessionManager();
        Log.e("Amma12","pay_summary "+um.getmsg(activity,"pay_summary"));
        Log.e("Amma12","extra_question "+um.getmsg(activity,"extra_question"));
        paySummary=um.getmsg(activity,"pay_summary");
        extraQuestion=um.getmsg(activity,"extra_question");

        // Created before the branch because requests on both paths test and dismiss this dialog in
        // their callbacks.
        progress = new ProgressDialog(activity);
        if(extraQuestion.equals("0")){
            initStatus();
            withOutDialog();
        }else {
            //for displaying dialog box
            CallStatusView = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.call_status_update_alert, null);
            um = new UserSessionManager();
            initView();
            initActions();
            alerView = new AlertDialog.Builder(activity);
            alerView.setView(CallStatusView);
            alert = alerView.create();
            alert.show();
        }
    }

    /**
     * Dialog-free counterpart of initView. It loads the credentials and noshow flag and computes
     * callUpdateStatus with the same status rules, but touches no views. It must run before
     * withOutDialog, which reads callUpdateStatus, millage_value and the credentials.
     */
    private void initStatus(){
        noshow = um.getmsg(context, "noshow");
        Username = um.getmsg(context, "username");
        Password = um.getmsg(context, "password");

        // A trip in status "10" is answered with a pickup, code 6. millage_value is read only
        // here, so for every other status it keeps its false default.
        if (schedualObjectDataModel.status.equalsIgnoreCase("10")) {
            millagePref = context.getSharedPreferences("millage_odometer_pref", Context.MODE_PRIVATE);
            millage_value = millagePref.getBoolean("showOdoMeterMillage", false);
            callUpdateStatus = 6;
            if(millagePref.getBoolean("showOdoMeterMillage",false)){
                callUpdateStatus=6;
            }
            if(noshow.equalsIgnoreCase("1")) {

            }
        }
        // The first check is not chained with else, so status "10" is also tested here, matches
        // neither case and keeps 6. Example: status "5" sends 10 and status "6" sends 4.
        if (schedualObjectDataModel.status.equalsIgnoreCase("5")) {
            callUpdateStatus = 10;
        }
        else if (schedualObjectDataModel.status.equalsIgnoreCase("6")) {
            callUpdateStatus = 4;
        }
    }

    /**
     * Loads the credentials that the request methods later trim, binds every widget from
     * CallStatusView, and adapts the prompt text, visible options and callUpdateStatus to the
     * trip's status.
     */
    private void initView() {
        noshow = um.getmsg(context, "noshow");
        Username = um.getmsg(context, "username");
        Password = um.getmsg(context, "password");

        pickedStatusOptionsLinearLayout = CallStatusView.findViewById(R.id.pickedStatusOptionsLinearLayout);
        callStatusRadioGroup = CallStatusView.findViewById(R.id.callStatusRadioGroup);
        radio_arrived = CallStatusView.findViewById(R.id.radio_arrived);
        radio_picked = CallStatusView.findViewById(R.id.radio_picked);
        radio_notAtHome = CallStatusView.findViewById(R.id.radio_notAtHome);
        radio_notGoing = CallStatusView.findViewById(R.id.radio_notGoing);
        radio_tripCancle = CallStatusView.findViewById(R.id.radio_tripCancle);
        commentsBoxET = CallStatusView.findViewById(R.id.commentsBoxET);
        alertmsg = CallStatusView.findViewById(R.id.alertmsg);

        paperWorkCheckBox = CallStatusView.findViewById(R.id.paperWorkCheckBox);
        personalBelongingsCheckBox = CallStatusView.findViewById(R.id.personalBelongingsCheckBox);
        medicationCheckBox = CallStatusView.findViewById(R.id.medicationCheckBox);

        callAcknowledgeButton = CallStatusView.findViewById(R.id.callAcknowledgeButton);
        callnoshowButton = CallStatusView.findViewById(R.id.callnoshowButton);
        callCancelButton = CallStatusView.findViewById(R.id.callCancelButton);
        edtPickupMillage = CallStatusView.findViewById(R.id.edt_pickup_millage);
        
        // For a trip in status "10" the arrival option is hidden and pickup is pre-selected. The
        // radio listener is attached later in initActions, so this setChecked does not fire it,
        // and callUpdateStatus is set to 6 explicitly below.
        if (schedualObjectDataModel.status.equalsIgnoreCase("10")) {
            radio_arrived.setEnabled(false);
            radio_arrived.setVisibility(View.GONE);
            radio_picked.setChecked(true);
            millagePref = context.getSharedPreferences("millage_odometer_pref", Context.MODE_PRIVATE);
            millage_value = millagePref.getBoolean("showOdoMeterMillage", false);
           // The mileage field appears only when the preference is on, which matches the
           // millage_value check that makes it mandatory on acknowledge.
           if(millagePref.getBoolean("showOdoMeterMillage",false)){
               edtPickupMillage.setVisibility(View.VISIBLE);
           }
            callUpdateStatus = 6;
            pickedStatusOptionsLinearLayout.setVisibility(View.VISIBLE);
            alertmsg.setText("Have you picked up the patient?");
            // The no-show button is shown only for a trip awaiting pickup when the stored noshow
            // flag is "1".
            if(noshow.equalsIgnoreCase("1")) {
                callnoshowButton.setVisibility(View.VISIBLE);
            }
        }
        // Status "5" asks about arrival. It hides the pickup choice and the mileage field and
        // sends 10 unless another radio is chosen.
        if (schedualObjectDataModel.status.equalsIgnoreCase("5")) {
            alertmsg.setText("Have you arrived at patient location?");
            radio_picked.setVisibility(View.GONE);
            edtPickupMillage.setVisibility(View.GONE);
            callUpdateStatus = 10;
        }
        else if (schedualObjectDataModel.status.equalsIgnoreCase("6")) {
            alertmsg.setText("Are you sure you have Dropped the Patient?");
            callUpdateStatus = 4;
        }

        Log.d("TripRequest", "Trip Last status" + callUpdateStatus);
    }

    /**
     * Wires the prompt. The radio group rewrites callUpdateStatus, the acknowledge button submits
     * or opens the signature screen, the cancel button closes the prompt, the no-show button sends
     * code 7, and the checkboxes keep their Yes/No strings in step.
     */
    private void initActions() {

        // Each choice stores its code, and only the pickup choice shows the pickup options.
        // Example: tapping radio_notGoing and then acknowledging sends 8, and tapping
        // radio_tripCancle sends 3.
        callStatusRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {

                switch (checkedId) {
                    case R.id.radio_arrived:
                        pickedStatusOptionsLinearLayout.setVisibility(View.GONE);
                        callUpdateStatus = 10;
                        break;
                    case R.id.radio_picked:
                        pickedStatusOptionsLinearLayout.setVisibility(View.VISIBLE);
                        callUpdateStatus = 6;
                        break;
                    case R.id.radio_notAtHome:
                        pickedStatusOptionsLinearLayout.setVisibility(View.GONE);
                        callUpdateStatus = 7;
                        break;
                    case R.id.radio_notGoing:
                        pickedStatusOptionsLinearLayout.setVisibility(View.GONE);
                        callUpdateStatus = 8;
                        break;
                    case R.id.radio_tripCancle:
                        pickedStatusOptionsLinearLayout.setVisibility(View.GONE);
                        callUpdateStatus = 3;
                        break;
                }
            }
        });


        // Only code 6 takes the pickup route, where mileage may be required and pick_signature may
        // divert to the signature screen. Every other code goes straight to doGetUpdateCallStatus.
        callAcknowledgeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Preferences are re-read on each tap, so the current pick_signature value decides
                // the route.
                millagePref = context.getSharedPreferences("millage_odometer_pref", Context.MODE_PRIVATE);
                Toast.makeText(context,""+millagePref.getString("pick_signature","0"),Toast.LENGTH_SHORT).show();
                        if (callUpdateStatus == 6) {
                if(millage_value){
                            // An empty mileage entry stops the submission. The field shows an
                            // error and takes focus, and nothing is sent.
                            if(! TextUtils.isEmpty(edtPickupMillage.getText().toString())){
                                final UserDataSingleton globalObjUserProfile = UserDataSingleton.getInstance(activity);

                               // With pick_signature "1", the trip, comments, answers and mileage
                               // are handed to Signature_PD_Activity as extras instead of being
                               // posted here. The detail flag is cleared and this screen closes.
                               if (millagePref.getString("pick_signature", "0").equals("1")){
                                   Toast.makeText(context, "comming3", Toast.LENGTH_SHORT).show();
                                   millagePref = context.getSharedPreferences("millage_odometer_pref", Context.MODE_PRIVATE);
                                   Intent intent = new Intent(activity, Signature_PD_Activity.class);
                                   intent.putExtra("DriverId", globalObjUserProfile.drv_code);
                                   intent.putExtra("DomainUrl", globalObjUserProfile.domain);
                                   intent.putExtra("TripId", schedualObjectDataModel.tdid);
                                   intent.putExtra("Status", "Pick");
                                   intent.putExtra("trip_user", schedualObjectDataModel.trip_user);

                                   intent.putExtra("picklocation", schedualObjectDataModel.picklocation);
                                   intent.putExtra("pck_time", schedualObjectDataModel.pck_time);
                                   // Comments keep only ASCII letters, digits and whitespace.
                                   // Example: "Late, 5 min!" becomes "Late 5 min".
                                   intent.putExtra("comments", commentsBoxET.getText().toString().replaceAll("[^A-Za-z0-9\\s]", ""));
                                   intent.putExtra("paperwork", s_paperWorkCheckBox);
                                   intent.putExtra("personal_belonging", s_personalBelongingsCheckBox);
                                   intent.putExtra("medication", s_medicationCheckBox);
                                   intent.putExtra("odometer_millage",edtPickupMillage.getText().toString());

                                   activity.startActivity(intent);
                                   SchedualDetailActivity.CheckCurrentTripstatus = false;
                                   activity.finishAfterTransition();
                               }else {
                                   // Direct pickup post with mileage. Unlike
                                   // doGetUpdateCallStatus, the checkbox answers and startMilage
                                   // are always included in the body.
                                   asHclient.setURLEncodingEnabled(false);
                                   RequestParams rp = new RequestParams();
                                   rp.put("action", "updateCurrentTrip_Status");
                                   rp.put("driverID", globalObjUserProfile.drv_code.trim());
                                   rp.put("tripID", schedualObjectDataModel.tdid.trim());
                                   rp.put("tripstatus", "6");
                                   rp.put("username", Username.trim());
                                   rp.put("password", Password.trim());
                                   rp.put("comments", commentsBoxET.getText().toString().replaceAll("[^A-Za-z0-9\\s]", ""));
                                   rp.put("paperwork", s_paperWorkCheckBox);
                                   rp.put("personal_belonging", s_personalBelongingsCheckBox);
                                   rp.put("medication", s_medicationCheckBox);
                                   rp.put("startMilage", edtPickupMillage.getText().toString());

                                   // Uri.encode escapes everything except letters, digits and the
                                   // listed characters, so ":", "/", "?", "&" and "=" keep the
                                   // URL's shape while a space in the comments becomes %20. The
                                   // same fields travel in both the query string and the body.
                                   String Full_URL_Encode = Uri.encode("https://" + globalObjUserProfile.domain.trim() + "/android/driver_schedule.php?action=updateCurrentTrip_Status&driverID="+ globalObjUserProfile.drv_code.trim() +"&tripID="+ schedualObjectDataModel.tdid.trim() + "&tripstatus=6" + "&comments=" + commentsBoxET.getText().toString().replaceAll("[^A-Za-z0-9\\s]", "") + "&paperwork=" + s_paperWorkCheckBox + "&personal_belonging=" + s_personalBelongingsCheckBox + "&medication=" + s_medicationCheckBox, "@#&=*+-_.,:!?()/~'%");
                                   // onStart shows no progress here, so onFinish dismisses the
                                   // progress dialog only if an earlier request left it showing.
                                   asHclient.post(Full_URL_Encode, rp, new AsyncHttpResponseHandler() {

                                       @Override
                                       public void onStart() {
                                       }

                                       @Override
                                       public void onFinish() {
                                           if (progress.isShowing()) {
                                               progress.dismiss();
                                           }
                                       }

                                       @Override
                                       public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                                           try {
                                               String str = new String(response, "UTF-8");
                                               Log.d("Webserviceswe", str);
                                               // getString throws if the reply has no "status" key,
                                               // and a reply that is not JSON fails in the
                                               // constructor. Both failures land in the catch,
                                               // which toasts the exception message.
                                               JSONObject reader = new JSONObject(str);
                                               String status = reader.getString("status");

                                               // Success closes the prompt and the activity. Unlike
                                               // doGetUpdateCallStatus, this branch neither clears
                                               // SchedualDetailActivity.CheckCurrentTripstatus nor
                                               // shows a success toast.
                                               if (status.equalsIgnoreCase("true")) {
                                                   alert.dismiss();
                                                   activity.finish();
                                               } else {
                                                   Toast.makeText(context, "Call status not updated.", Toast.LENGTH_LONG).show();
                                               }
                                           } catch (Exception ex) {
                                               ex.printStackTrace();
                                               Toast.makeText(context, " " + ex.getMessage(), Toast.LENGTH_SHORT).show();
                                           }
                                       }

                                       @Override
                                       public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                                           Toast.makeText(context, " " + e.getMessage(), Toast.LENGTH_LONG).show();
                                           e.printStackTrace(System.out);
                                       }

                                       @Override
                                       public void onRetry(int retryNo) {

                                       }
                                   });
                               }
                            }else {
                                edtPickupMillage.setError("Field required");
                                edtPickupMillage.requestFocus();
                            }
                        }else {
                    // Mileage is not required here, but pick_signature can still route the pickup
                    // to the signature screen. The mileage extra is then whatever the field holds,
                    // possibly empty.
                    if (millagePref.getString("pick_signature", "0").equals("1")){
                        final UserDataSingleton globalObjUserProfile = UserDataSingleton.getInstance(activity);
                        Intent intent = new Intent(activity, Signature_PD_Activity.class);
                        intent.putExtra("DriverId", globalObjUserProfile.drv_code);
                        intent.putExtra("DomainUrl", globalObjUserProfile.domain);
                        intent.putExtra("TripId", schedualObjectDataModel.tdid);
                        intent.putExtra("Status", "Pick");
                        intent.putExtra("trip_user", schedualObjectDataModel.trip_user);

                        intent.putExtra("picklocation", schedualObjectDataModel.picklocation);
                        intent.putExtra("pck_time", schedualObjectDataModel.pck_time);
                        intent.putExtra("comments", commentsBoxET.getText().toString().replaceAll("[^A-Za-z0-9\\s]", ""));
                        intent.putExtra("paperwork", s_paperWorkCheckBox);
                        intent.putExtra("personal_belonging", s_personalBelongingsCheckBox);
                        intent.putExtra("medication", s_medicationCheckBox);
                        intent.putExtra("odometer_millage",edtPickupMillage.getText().toString());

                        activity.startActivity(intent);
                        SchedualDetailActivity.CheckCurrentTripstatus = false;
                        activity.finishAfterTransition();
                    }else {
                        doGetUpdateCallStatus(commentsBoxET.getText().toString().replaceAll("[^A-Za-z0-9\\s]", ""));
                    }
                        }
                }else {
                    // Arrival, drop-off, not-at-home, not-going and cancel codes skip the
                    // signature check entirely.
                    doGetUpdateCallStatus(commentsBoxET.getText().toString().replaceAll("[^A-Za-z0-9\\s]", ""));
                }
            }
        });

        // Cancel only closes the prompt. No request is sent and callUpdateStatus is left as it
        // was.
        callCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alert.dismiss();
            }
        });

        // Always sends code 7, whatever radio is selected.
        callnoshowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                doGetUpdateCallNoShowStatus();
            }
        });

        // CompoundButton toggles its checked state before the click listener runs, so isChecked
        // already reflects the new state. Example: the first tap turns "No" into "Yes".
        personalBelongingsCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(personalBelongingsCheckBox.isChecked()){
                    s_personalBelongingsCheckBox="Yes";
                }else {
                    s_personalBelongingsCheckBox="No";
                }
            }
        });

        paperWorkCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(paperWorkCheckBox.isChecked()){
                    s_paperWorkCheckBox="Yes";
                }else {
                    s_paperWorkCheckBox="No";
                }
            }
        });

        medicationCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(medicationCheckBox.isChecked()){
                    s_medicationCheckBox="Yes";
                }else {
                    s_medicationCheckBox="No";
                }
            }
        });
    }

    /**
     * Posts callUpdateStatus with the given comments. On success it clears the detail flag, closes
     * the prompt and the activity. It dismisses alert, so it relies on showDialog having built the
     * prompt, and it trims Username and Password, so initView must have run first.
     */
    public void doGetUpdateCallStatus(String comments){

        final UserDataSingleton globalObjUserProfile = UserDataSingleton.getInstance(activity);

        asHclient.setURLEncodingEnabled(false);
        RequestParams rp = new RequestParams();
        rp.put("action", "updateCurrentTrip_Status");
        rp.put("driverID", globalObjUserProfile.drv_code.trim());
        rp.put("tripID", schedualObjectDataModel.tdid.trim());
        // The int code is put into the body as is, while the query string below concatenates the
        // same number.
        rp.put("tripstatus", callUpdateStatus);
        rp.put("username", Username.trim());
        rp.put("password", Password.trim());
        rp.put("comments", comments);
        // The checkbox answers are added only for a pickup. Other codes send just the credentials,
        // trip identifiers and comments.
        if(callUpdateStatus == 6){
            rp.put("paperwork", s_paperWorkCheckBox);
            rp.put("personal_belonging", s_personalBelongingsCheckBox);
            rp.put("medication", s_medicationCheckBox);
        }

        // Comments are stripped again with the same pattern, so text that was already stripped
        // passes unchanged. The query's paperwork fields use the fixed lowercase fields, while the
        // live Yes/No answers travel only in the body.
        String Full_URL_Encode = Uri.encode("https://" + globalObjUserProfile.domain.trim() + "/android/driver_schedule.php?action=updateCurrentTrip_Status&driverID="+ globalObjUserProfile.drv_code.trim() +"&tripID="+ schedualObjectDataModel.tdid.trim() + "&tripstatus=" + callUpdateStatus + "&comments=" + comments.replaceAll("[^A-Za-z0-9\\s]", "") + "&paperwork=" + paperWorkStr + "&personal_belonging=" + personalBelonggingsStr + "&medication=" + mediacationStr, "@#&=*+-_.,:!?()/~'%");
        asHclient.post(Full_URL_Encode, rp, new AsyncHttpResponseHandler() {

            // The null check guards against progress not yet having been created by showDialog.
            // The dialog is indeterminate and not cancelable, so the screen stays blocked until
            // onFinish.
            @Override
            public void onStart() {
                if (progress != null && !progress.isShowing()) {
                    progress = ProgressDialog.show(activity, "Updating List", "Please wait...", true, false);
                }
            }

            // onFinish runs after both success and failure, so the progress dialog is dismissed
            // either way.
            @Override
            public void onFinish() {
                if (progress.isShowing()) {
                    progress.dismiss();
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                try {
                    String str = new String(response, "UTF-8");
                    Log.d("Webservices1233", str);

                    JSONObject reader = new JSONObject(str);
                    String status = reader.getString("status");

                    // Only the string "true" in any letter case counts as success. Any other
                    // value, including "false", leaves the prompt open so the driver can retry.
                    if (status.equalsIgnoreCase("true")) {

                        SchedualDetailActivity.CheckCurrentTripstatus = false;
                        Toast.makeText(activity, "Call status updated.", Toast.LENGTH_LONG).show();
                        alert.dismiss();
                        activity.finish();

                    } else {
                        Toast.makeText(activity, "Call status not updated.Kindly go back and refresh call schedule list", Toast.LENGTH_LONG).show();
                    }

                } catch (Exception ex) {
                    ex.printStackTrace();
                    Toast.makeText(activity, "Call status not updated.Kindly go back and refresh call schedule list", Toast.LENGTH_LONG).show();
                }
            }
            // Transport or HTTP errors get a fixed toast through the application context. The
            // prompt stays open for another try.
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                Toast.makeText(activity.getApplicationContext(), "Internet/Domain Issue.Try Again! ", Toast.LENGTH_LONG).show();
                e.printStackTrace(System.out);
            }

            @Override
            public void onRetry(int retryNo) {

            }
        });
    }

    /**
     * No-show update with a fixed code of 7. It sends no comments or checkbox answers, and on
     * success it behaves like doGetUpdateCallStatus, including dismissing alert.
     */
    public void doGetUpdateCallNoShowStatus(){

        final UserDataSingleton globalObjUserProfile = UserDataSingleton.getInstance(activity);

        asHclient.setURLEncodingEnabled(false);
        RequestParams rp = new RequestParams();
        rp.put("action", "updateCurrentTrip_Status");
        rp.put("driverID", globalObjUserProfile.drv_code.trim());
        rp.put("tripID", schedualObjectDataModel.tdid.trim());
        rp.put("tripstatus", "7");
        rp.put("username", Username.trim());
        rp.put("password", Password.trim());


        // The query string repeats the body's action, driver, trip and code, with the same
        // character set left unescaped.
        String Full_URL_Encode = Uri.encode("https://" + globalObjUserProfile.domain.trim() + "/android/driver_schedule.php?action=updateCurrentTrip_Status&driverID="+ globalObjUserProfile.drv_code.trim() +"&tripID="+ schedualObjectDataModel.tdid.trim() + "&tripstatus=7", "@#&=*+-_.,:!?()/~'%");
        asHclient.post(Full_URL_Encode, rp, new AsyncHttpResponseHandler() {

            @Override
            public void onStart() {
                if (progress != null && !progress.isShowing()) {
                    progress = ProgressDialog.show(activity, "Updating List", "Please wait...", true, false);
                }
            }

            @Override
            public void onFinish() {
                if (progress.isShowing()) {
                    progress.dismiss();
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                try {
                    String str = new String(response, "UTF-8");
                    Log.d("Webservices", str);

                    JSONObject reader = new JSONObject(str);
                    String status = reader.getString("status");

                    if (status.equalsIgnoreCase("true")) {

                        SchedualDetailActivity.CheckCurrentTripstatus = false;
                        Toast.makeText(activity, "Call status updated.", Toast.LENGTH_LONG).show();
                        alert.dismiss();
                        activity.finish();

                    } else {
                        Toast.makeText(activity, "Call status not updated.Kindly go back and refresh call schedule list", Toast.LENGTH_LONG).show();
                    }

                } catch (Exception ex) {
                    ex.printStackTrace();
                    Toast.makeText(activity, "Call status not updated.Kindly go back and refresh call schedule list", Toast.LENGTH_LONG).show();
                }
            }
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                // Unlike the other request methods, a failure here toasts the exception's own
                // message instead of the fixed network text.
                Toast.makeText(activity.getApplicationContext(), " " + e.getMessage(), Toast.LENGTH_LONG).show();
                e.printStackTrace(System.out);
            }

            @Override
            public void onRetry(int retryNo) {

            }
        });

    }

    /**
     * Follows the acknowledge button's decision tree without any widgets. Comments and mileage are
     * always empty, the checkbox answers keep their "No" defaults, and there is no field to
     * validate. Only code 6 can reach the signature screen or the inline pickup post.
     */
    private void withOutDialog(){
        millagePref = context.getSharedPreferences("millage_odometer_pref", Context.MODE_PRIVATE);
        if (callUpdateStatus == 6) {
            // When mileage is expected, this path cannot ask for it, so the signature extra or the
            // startMilage parameter is sent as an empty string.
            if (millage_value){
                final UserDataSingleton globalObjUserProfile = UserDataSingleton.getInstance(activity);

                        if (millagePref.getString("pick_signature", "0").equals("1")){

                            millagePref = context.getSharedPreferences("millage_odometer_pref", Context.MODE_PRIVATE);
                            Intent intent = new Intent(activity, Signature_PD_Activity.class);
                            intent.putExtra("DriverId", globalObjUserProfile.drv_code);
                            intent.putExtra("DomainUrl", globalObjUserProfile.domain);
                            intent.putExtra("TripId", schedualObjectDataModel.tdid);
                            intent.putExtra("Status", "Pick");
                            intent.putExtra("trip_user", schedualObjectDataModel.trip_user);

                            intent.putExtra("picklocation", schedualObjectDataModel.picklocation);
                            intent.putExtra("pck_time", schedualObjectDataModel.pck_time);
                            intent.putExtra("comments","");
                            intent.putExtra("paperwork", s_paperWorkCheckBox);
                            intent.putExtra("personal_belonging", s_personalBelongingsCheckBox);
                            intent.putExtra("medication", s_medicationCheckBox);
                            intent.putExtra("odometer_millage","");

                            activity.startActivity(intent);
                            // finish is used here where the prompt path uses
                            // finishAfterTransition, and the detail flag is not cleared before
                            // leaving.
                            activity.finish();
                        }else {
                            asHclient.setURLEncodingEnabled(false);
                            RequestParams rp = new RequestParams();
                            rp.put("action", "updateCurrentTrip_Status");
                            rp.put("driverID", globalObjUserProfile.drv_code.trim());
                            rp.put("tripID", schedualObjectDataModel.tdid.trim());
                            rp.put("tripstatus", "6");
                            rp.put("username", Username.trim());
                            rp.put("password", Password.trim());
                            rp.put("comments","");
                            rp.put("paperwork", s_paperWorkCheckBox);
                            rp.put("personal_belonging", s_personalBelongingsCheckBox);
                            rp.put("medication", s_medicationCheckBox);
                            rp.put("startMilage","");

                            String Full_URL_Encode = Uri.encode("https://" + globalObjUserProfile.domain.trim() + "/android/driver_schedule.php?action=updateCurrentTrip_Status&driverID=" + globalObjUserProfile.drv_code.trim() + "&tripID=" + schedualObjectDataModel.tdid.trim() + "&tripstatus=6" + "&comments=" + "" + "&paperwork=" + s_paperWorkCheckBox + "&personal_belonging=" + s_personalBelongingsCheckBox + "&medication=" + s_medicationCheckBox, "@#&=*+-_.,:!?()/~'%");
                            // This callback shows no progress and dismisses none. Success only
                            // finishes the activity, because no prompt exists to close.
                            asHclient.post(Full_URL_Encode, rp, new AsyncHttpResponseHandler() {

                                @Override
                                public void onStart() {
                                }

                                @Override
                                public void onFinish() {

                                }

                                @Override
                                public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                                    try {
                                        String str = new String(response, "UTF-8");
                                        Log.d("Webserviceswe", str);
                                        JSONObject reader = new JSONObject(str);
                                        String status = reader.getString("status");

                                        if (status.equalsIgnoreCase("true")) {
                                            activity.finish();
                                        } else {
                                            Toast.makeText(context, "Call status not updated.", Toast.LENGTH_LONG).show();
                                        }
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                        Toast.makeText(context, " " + ex.getMessage(), Toast.LENGTH_SHORT).show();
                                    }
                                }

                                @Override
                                public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                                    Toast.makeText(context, " " + e.getMessage(), Toast.LENGTH_LONG).show();
                                    e.printStackTrace(System.out);
                                }

                                @Override
                                public void onRetry(int retryNo) {

                                }
                            });
                        }

            }else {

                // Without the mileage requirement, the pickup still goes to the signature screen
                // when pick_signature is "1"; otherwise it is posted with empty comments.
                if (millagePref.getString("pick_signature", "0").equals("1")) {
                    Toast.makeText(context, "Pick", Toast.LENGTH_SHORT).show();
                    final UserDataSingleton globalObjUserProfile = UserDataSingleton.getInstance(activity);
                    Intent intent = new Intent(activity, Signature_PD_Activity.class);
                    intent.putExtra("DriverId", globalObjUserProfile.drv_code);
                    intent.putExtra("DomainUrl", globalObjUserProfile.domain);
                    intent.putExtra("TripId", schedualObjectDataModel.tdid);
                    intent.putExtra("Status", "Pick");
                    intent.putExtra("trip_user", schedualObjectDataModel.trip_user);

                    intent.putExtra("picklocation", schedualObjectDataModel.picklocation);
                    intent.putExtra("pck_time", schedualObjectDataModel.pck_time);
                    intent.putExtra("comments", "");
                    intent.putExtra("paperwork", s_paperWorkCheckBox);
                    intent.putExtra("personal_belonging", s_personalBelongingsCheckBox);
                    intent.putExtra("medication", s_medicationCheckBox);
                    intent.putExtra("odometer_millage", "");

                    activity.startActivity(intent);
                    activity.finish();
                } else {
                    doGetUpdateCallStatusWithOut("");
                }
            }

            } else {
                // Codes other than 6, such as 10 for a trip in status "5" or 4 for status "6", are
                // posted directly with empty comments.
                doGetUpdateCallStatusWithOut("");
            }
    }

    /**
     * Same request as doGetUpdateCallStatus, but success does not touch alert, because on the
     * dialog-free path showDialog never creates it. Callers must have run initStatus first so the
     * credentials and callUpdateStatus are set.
     */
    public void doGetUpdateCallStatusWithOut(String comments){

        final UserDataSingleton globalObjUserProfile = UserDataSingleton.getInstance(activity);

        asHclient.setURLEncodingEnabled(false);
        RequestParams rp = new RequestParams();
        rp.put("action", "updateCurrentTrip_Status");
        rp.put("driverID", globalObjUserProfile.drv_code.trim());
        rp.put("tripID", schedualObjectDataModel.tdid.trim());
        rp.put("tripstatus", callUpdateStatus);
        rp.put("username", Username.trim());
        rp.put("password", Password.trim());
        rp.put("comments", comments);
        // As in the prompt version, the checkbox answers are sent only for code 6, and here they
        // are the "No" defaults because no checkbox was shown.
        if(callUpdateStatus == 6){
            rp.put("paperwork", s_paperWorkCheckBox);
            rp.put("personal_belonging", s_personalBelongingsCheckBox);
            rp.put("medication", s_medicationCheckBox);
        }

        // The query carries the fixed lowercase paperwork fields, and comments are stripped to
        // letters, digits and whitespace before encoding. The empty comments used on this path add
        // nothing.
        String Full_URL_Encode = Uri.encode("https://" + globalObjUserProfile.domain.trim() + "/android/driver_schedule.php?action=updateCurrentTrip_Status&driverID="+ globalObjUserProfile.drv_code.trim() +"&tripID="+ schedualObjectDataModel.tdid.trim() + "&tripstatus=" + callUpdateStatus + "&comments=" + comments.replaceAll("[^A-Za-z0-9\\s]", "") + "&paperwork=" + paperWorkStr + "&personal_belonging=" + personalBelonggingsStr + "&medication=" + mediacationStr, "@#&=*+-_.,:!?()/~'%");
        asHclient.post(Full_URL_Encode, rp, new AsyncHttpResponseHandler() {

            @Override
            public void onStart() {
                // progress exists here because showDialog creates it before calling initStatus and
                // withOutDialog.
                if (progress != null && !progress.isShowing()) {
                    progress = ProgressDialog.show(activity, "Updating List", "Please wait...", true, false);
                }
            }

            @Override
            public void onFinish() {
                if (progress.isShowing()) {
                    progress.dismiss();
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                try {
                    String str = new String(response, "UTF-8");
                    Log.d("Webservices1233", str);

                    JSONObject reader = new JSONObject(str);
                    String status = reader.getString("status");

                    // Success clears the detail flag, confirms with a toast and closes the
                    // activity. Any other status value only warns, leaving the activity open.
                    if (status.equalsIgnoreCase("true")) {

                        SchedualDetailActivity.CheckCurrentTripstatus = false;
                        Toast.makeText(activity, "Call status updated.", Toast.LENGTH_LONG).show();
                        activity.finish();

                    } else {
                        Toast.makeText(activity, "Call status not updated.Kindly go back and refresh call schedule list", Toast.LENGTH_LONG).show();
                    }

                } catch (Exception ex) {
                    ex.printStackTrace();
                    Toast.makeText(activity, "Call status not updated.Kindly go back and refresh call schedule list", Toast.LENGTH_LONG).show();
                }
            }
            // Network and HTTP failures get the fixed retry message. The activity stays open, so
            // reopening the flow resends the same code.
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                Toast.makeText(activity.getApplicationContext(), "Internet/Domain Issue.Try Again! ", Toast.LENGTH_LONG).show();
                e.printStackTrace(System.out);
            }

            @Override
            public void onRetry(int retryNo) {

            }
        });
    }
}
