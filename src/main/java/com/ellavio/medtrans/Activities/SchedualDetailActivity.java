/*
 * Shows one scheduled trip taken from the shared call-detail singleton and lets the driver move it
 * through its status steps against the server. onCreate reads session values and binds views,
 * wires the click handlers, then lets checkCallStatus choose which buttons show from the trip's
 * status code before updateView fills the text and checkboxes. Acknowledge and deny go through
 * doGetUpdateCallAckDeny. The drop step either calls doGetUpdateCallStatus or hands off to a
 * signature screen, and other update steps go to ShowCallUpdateInfo. Both request methods share
 * one HTTP client and one progress-dialog field, and they close the screen when the server answers
 * with status "true".
 */
package com.ellavio.medtrans.Activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.ellavio.medtrans.Adapters.ShowCallUpdateInfo;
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

public class SchedualDetailActivity extends Activity
{
	TextView sd_caseNoTV, sd_caseManagerTV, sd_clientregionTV,noOfPTitle,sd_additionalPTV;
	private Button callAcknowledgeButton,callCancelButton,callUpdateButton;
	private TextView sd_callIdTV, sd_loadedMilesTV, sd_tripTypeTV, sd_tripDateTV, sd_tripIDTV
			, sd_clientNameTV, sd_pickupTimeTV, sd_clientLocationTV, sd_clientAddressTV, sd_clientPhoneTV, sd_pickupPhoneTV,
			sd_dropTimeTV, sd_dropLocationTV, sd_dropAddressTV, sd_destinationPhoneTV, sd_weightTV, sd_vehiclePrefTV, sd_tripremarksTV,sd_tripcommentsTV,pickupInstrTV,sd_dropInstrTV,sd_org_apptime;
	private CheckBox sd_wheelChairCB, sd_stretcherCB,sd_escortCB,sd_doubleStretcherCB,sd_doubleWheelChairCB,sd_oxygenCB
	,sd_covidCB,sd_bar_stretcherCB;
	public static boolean CheckCurrentTripstatus=true;

	String Username, Password;
	private ProgressDialog progress;
	UserSessionManager um;

	/**
	 * Field initializers run once when the activity is constructed, so the trip model is captured
	 * from the singleton at that moment and is read by every handler below.
	 */
	private CallDetailSingleton callDetailSingleton = CallDetailSingleton.getInstance();
	private SchedualObjectDataModel schedualObjectDataModel = callDetailSingleton.getSchedualObjectDataModel();
	/**
	 * One client serves both request methods, so any setting applied to it in one method also
	 * holds for later requests from the other.
	 */
	private AsyncHttpClient asHclient = new AsyncHttpClient();
	private SharedPreferences millagePref;
	/**
	 * Both start as empty strings until initView fills them from the session. The mileage path of
	 * the drop handler may later replace drop_signature with a preference value.
	 */
	String drop_signature="",twoMenTeam="";

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_schedual_detail_screen);
		um = new UserSessionManager();

		// initView must run first because initActions attaches listeners to the views it finds and
		// updateView reads twoMenTeam. checkCallStatus runs before updateView, and updateView then
		// sets sd_tripremarksTV from trip_remarks, so that value is what the remarks view ends up
		// showing.
		initView();
		initActions();
		checkCallStatus();
		updateView();

		// Created after the views are set up and before any click can start a request. The onStart
		// callbacks only show a dialog when this field is non-null.
		progress = new ProgressDialog(SchedualDetailActivity.this);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	protected void onPause()
	{
		super.onPause();

	}

	private void initView()
	{

		// Session values are read by key through UserSessionManager. The credentials are sent with
		// every status request, and the last two values steer the drop flow and updateView.
		Username = um.getmsg(getApplicationContext(), "username");
		Password = um.getmsg(getApplicationContext(), "password");
		drop_signature = um.getmsg(getApplicationContext(), "drop_signature");
		twoMenTeam = um.getmsg(getApplicationContext(), "twoMenTeam");

		sd_org_apptime=findViewById(R.id.sd_org_apptime);

		sd_callIdTV = findViewById(R.id.sd_callIdTV);
		sd_loadedMilesTV = findViewById(R.id.sd_loadedMilesTV);
		sd_tripTypeTV = findViewById(R.id.sd_tripTypeTV);
		sd_tripDateTV = findViewById(R.id.sd_tripDateTV);
		sd_tripIDTV = findViewById(R.id.sd_tripIDTV);
		sd_clientNameTV = findViewById(R.id.sd_clientNameTV);
		sd_pickupTimeTV = findViewById(R.id.sd_pickupTimeTV);
		sd_clientLocationTV = findViewById(R.id.sd_clientLocationTV);
		sd_clientAddressTV = findViewById(R.id.sd_clientAddressTV);
		sd_clientPhoneTV = findViewById(R.id.sd_clientPhoneTV);
		sd_pickupPhoneTV = findViewById(R.id.sd_pickupPhoneTV);
		pickupInstrTV = findViewById(R.id.pickupInstrTV);
		sd_dropTimeTV = findViewById(R.id.sd_dropTimeTV);
		sd_dropLocationTV = findViewById(R.id.sd_dropLocationTV);
		sd_dropAddressTV = findViewById(R.id.sd_dropAddressTV);
		sd_destinationPhoneTV = findViewById(R.id.sd_destinationPhoneTV);
		sd_dropInstrTV = findViewById(R.id.sd_dropInstrTV);
		sd_weightTV = findViewById(R.id.sd_weightTV);
		sd_vehiclePrefTV = findViewById(R.id.sd_vehiclePrefTV);
		sd_tripremarksTV = findViewById(R.id.sd_tripremarksTV);
		sd_stretcherCB = findViewById(R.id.sd_stretcherCB);
		sd_doubleStretcherCB = findViewById(R.id.sd_doubleStretcherCB);
		sd_escortCB = findViewById(R.id.sd_escortCB);
		sd_wheelChairCB = findViewById(R.id.sd_wheelChairCB);
		sd_doubleWheelChairCB = findViewById(R.id.sd_doubleWheelChairCB);
		sd_oxygenCB = findViewById(R.id.sd_oxygenCB);
		sd_tripcommentsTV = findViewById(R.id.sd_tripcommentsTV);
		sd_covidCB = findViewById(R.id.sd_covidCB);
		sd_bar_stretcherCB = findViewById(R.id.sd_bar_stretcherCB);
		callAcknowledgeButton = findViewById(R.id.callAcknowledgeButton);
		callCancelButton = findViewById(R.id.callCancelButton);
		callUpdateButton = findViewById(R.id.callUpdateButton);
	}

	private void initActions()
	{

		// Acknowledge and cancel differ only in the action string they pass to the same request
		// method.
		callAcknowledgeButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				//action ==updateAcknowledge_status
				doGetUpdateCallAckDeny("updateAcknowledge_status");
			}
		});

		callCancelButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				//action ==denytrip_status
				doGetUpdateCallAckDeny("denytrip_status");
			}
		});

		callUpdateButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Status 5, 2 or 10 delegates to ShowCallUpdateInfo and status 6 opens the drop
				// confirmation. With any other status the button does nothing.
				if (schedualObjectDataModel.status.equalsIgnoreCase("5") || schedualObjectDataModel.status.equalsIgnoreCase("2") || schedualObjectDataModel.status.equalsIgnoreCase("10"))
				{
						ShowCallUpdateInfo showCallUpdateInfo = new ShowCallUpdateInfo(SchedualDetailActivity.this, SchedualDetailActivity.this);
						showCallUpdateInfo.showDialog();
				}
				else if (schedualObjectDataModel.status.equalsIgnoreCase("6"))
				{   //Dialog for Drop
					// The preference file is read at click time, so the current odometer setting
					// decides whether mileage is asked for.
					millagePref = getSharedPreferences("millage_odometer_pref", Context.MODE_PRIVATE);
					AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(SchedualDetailActivity.this);
					alertDialogBuilder.setMessage("You are going to drop patient at assigned location");
					alertDialogBuilder.setCancelable(false);
					alertDialogBuilder.setPositiveButton("Drop Patient", new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int id)
						{

							// When the odometer flag is true, a mileage dialog must be filled
							// before the drop goes on. When it is false or missing, the drop
							// proceeds at once with no mileage.
							boolean showMilage = millagePref.getBoolean("showOdoMeterMillage", false);
							if (showMilage)
							{
								final Dialog millageDialog = new Dialog(SchedualDetailActivity.this);
								millageDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
								millageDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
								millageDialog.setCancelable(false);
								millageDialog.setContentView(R.layout.dialog_drop);
								final EditText edtMillage =millageDialog.findViewById(R.id.drop_millage);
								((Button) millageDialog.findViewById(R.id.btnEnterDropMillage)).setOnClickListener(new View.OnClickListener()
								{
									@Override
									public void onClick(View view)
									{  millagePref = getSharedPreferences("millage_odometer_pref", Context.MODE_PRIVATE);
										// Re-reads the signature flag from preferences and falls
										// back to the session value. Only this mileage path does
										// so; the branch without mileage uses the session value as
										// loaded in initView.
										drop_signature = millagePref.getString("drop_off_signature",drop_signature);
										Log.e("Checkinggggg",drop_signature+"    onclick drop");
										// Empty input leaves the dialog open and shows an error on
										// the field. Any non-empty text, numeric or not, is
										// accepted as the mileage.
										if (TextUtils.isEmpty(edtMillage.getText().toString())) {
											edtMillage.requestFocus();
											edtMillage.setError("Field required");
										}
										else {
											millageDialog.dismiss();
											Log.e("Checkinggggg",drop_signature+"   main else drop");
											// With the flag "1", the drop is handed to
											// Signature_PD_Activity with the trip details and the
											// entered mileage, and this screen finishes without
											// sending a status itself. Any other flag value sends
											// status "4" with the mileage directly.
											if (drop_signature.equalsIgnoreCase("1")) {
												UserDataSingleton instance = UserDataSingleton.getInstance(SchedualDetailActivity.this);
												Intent intent = new Intent(SchedualDetailActivity.this, Signature_PD_Activity.class);
												intent.putExtra("DriverId", instance.drv_code);
												intent.putExtra("DomainUrl", instance.domain);
												intent.putExtra("TripId", schedualObjectDataModel.tdid);
												intent.putExtra("Status", "Drop");
												intent.putExtra("trip_user", schedualObjectDataModel.trip_user);
												intent.putExtra("picklocation", schedualObjectDataModel.picklocation);
												intent.putExtra("pck_time", schedualObjectDataModel.pck_time);
												intent.putExtra("comments", schedualObjectDataModel.trip_comments);
												// These three extras are always sent as empty
												// strings from the drop step.
												intent.putExtra("paperwork", "");
												intent.putExtra("personal_belonging", "");
												intent.putExtra("medication", "");
												intent.putExtra("drop_millage", edtMillage.getText().toString());
												startActivity(intent);
												finish();
											} else {
												Log.e("Checkinggggg",drop_signature+"    else drop");

												doGetUpdateCallStatus("4", edtMillage.getText().toString());
											}
										}
									}
								});
								millageDialog.show();
							}
							else
							{
								if (drop_signature.equalsIgnoreCase("1")) {
									UserDataSingleton instance = UserDataSingleton.getInstance(SchedualDetailActivity.this);
									Intent intent = new Intent(SchedualDetailActivity.this, Signature_PD_Activity.class);
									intent.putExtra("DriverId", instance.drv_code);
									intent.putExtra("DomainUrl", instance.domain);
									intent.putExtra("TripId", schedualObjectDataModel.tdid);
									intent.putExtra("Status", "Drop");
									intent.putExtra("trip_user", schedualObjectDataModel.trip_user);
									intent.putExtra("picklocation", schedualObjectDataModel.picklocation);
									intent.putExtra("pck_time", schedualObjectDataModel.pck_time);
									intent.putExtra("comments", schedualObjectDataModel.trip_comments);
									intent.putExtra("paperwork", "");
									intent.putExtra("personal_belonging", "");
									intent.putExtra("medication", "");

									startActivity(intent);
									finish();
								} else {

									// No mileage was collected on this path, so endMilage is
									// passed as null.
									doGetUpdateCallStatus("4", null);
								}
								// Cancelling the confirmation happens only in this branch; on the
								// mileage path it is replaced by the mileage dialog.
								dialog.cancel();
							}
						}
					});
					// Cancel closes both the confirmation and this screen, returning the driver to
					// whatever screen started this one.
					alertDialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int id)
						{
							dialog.cancel();
							finish();
						}
					});
					// Not cancelable, so the back key cannot dismiss the confirmation and the
					// driver must pick one of the two buttons.
					final AlertDialog dialog = alertDialogBuilder.create();
					dialog.setCancelable(false);
					dialog.show();


				}
			}
		});

		sd_clientAddressTV.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// A stored pickup coordinate string is split on the comma and opened as a labelled
				// map point. For example, "12.5,-7.25" gives latlong[0] = "12.5" and latlong[1] =
				// "-7.25". With no coordinates, navigation starts from the address text instead.
				if (!schedualObjectDataModel.pick_latlong.equals("")){
				Log.i("4tdfvfbvgff",schedualObjectDataModel.pick_latlong);

					String[] latlong = schedualObjectDataModel.pick_latlong.split(",");
					Log.i("4tdfvfbvgff","lat "+latlong[0]);
					Log.i("4tdfvfbvgff","lng "+latlong[1]);
					try{
						String url = "http://maps.google.com/maps?q=loc:" + latlong[0] + "," + latlong[1] + " ("+"Pick Address"+")";
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
						// Pins the intent to the Google Maps activity. If that activity cannot be
						// started, startActivity throws, and the exception is caught and logged.
						intent.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
						startActivity(intent);
				}
				catch
				(Exception e){
					Log.i("4tdfvfbvgff",e.getMessage());
				}
				}else {
					try {
						// The raw address text is appended to the navigation URI. A failure to
						// start it is printed and the screen stays as it is.
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("google.navigation:q=" + schedualObjectDataModel.pck_add));
						startActivity(intent);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		});

		sd_dropAddressTV.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Same rule as the pickup address, using the drop coordinates, the "Drop Address"
				// label and the drop address text.
				if (!schedualObjectDataModel.drop_latlong.equals("")){
				Log.i("4tdfvfbvgff",schedualObjectDataModel.drop_latlong);
				String[] latlong = schedualObjectDataModel.drop_latlong.split(",");
				Log.i("4tdfvfbvgff","lat "+latlong[0]);
				Log.i("4tdfvfbvgff","lng "+latlong[1]);
				try{
					String url = "http://maps.google.com/maps?q=loc:" + latlong[0] + "," + latlong[1] + " ("+"Drop Address"+")";
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				intent.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
				startActivity(intent);
				}
				catch
				(Exception e){
					Log.i("4tdfvfbvgff",e.getMessage());
				}
				}else {
					try {
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("google.navigation:q=" + schedualObjectDataModel.drp_add));
						startActivity(intent);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		});

		sd_clientPhoneTV.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				try
				{
					// ACTION_DIAL opens the dialer with the number filled in but does not place
					// the call. Any exception is ignored, so a failed tap has no visible effect.
					Intent dialerIntent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + schedualObjectDataModel.trip_tel));
					startActivity(dialerIntent);
				}
				catch (Exception e)
				{
				}
			}
		});

		sd_pickupPhoneTV.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				try
				{
					// Same as the client phone, using the pickup phone number.
					Intent dialerIntent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + schedualObjectDataModel.pickup_tel));
					startActivity(dialerIntent);
				}
				catch (Exception e)
				{
				}
			}
		});
	}

	private void updateView()
	{
		// The double-stretcher box is hidden only for "0". Any other value, including an empty
		// one, shows it.
		if (twoMenTeam.equals("0")){
			sd_doubleStretcherCB.setVisibility(View.GONE);
		}else {
			sd_doubleStretcherCB.setVisibility(View.VISIBLE);
		}
		try{
		sd_org_apptime.setText(schedualObjectDataModel.org_apptime);
		}
		catch (Exception e){
		}

		sd_callIdTV.setText(schedualObjectDataModel.tdid);
		sd_loadedMilesTV.setText(schedualObjectDataModel.trip_miles);
		sd_tripTypeTV.setText(schedualObjectDataModel.type);
		sd_tripDateTV.setText(schedualObjectDataModel.date);
		sd_tripIDTV.setText(schedualObjectDataModel.tdid);
		sd_clientNameTV.setText(schedualObjectDataModel.trip_user);
		// When wc is "1", the pickup-time view shows "WC" in place of the pickup time.
		if (schedualObjectDataModel.wc.equalsIgnoreCase("1")){
			sd_pickupTimeTV.setText("WC");
		}else {
		sd_pickupTimeTV.setText(schedualObjectDataModel.pck_time);
		}
		sd_dropTimeTV.setText(schedualObjectDataModel.drp_time);
		sd_clientLocationTV.setText(schedualObjectDataModel.picklocation);
		sd_clientAddressTV.setText(schedualObjectDataModel.pck_add);
		sd_pickupPhoneTV.setText(schedualObjectDataModel.pickup_tel);
		sd_clientPhoneTV.setText(schedualObjectDataModel.trip_tel);
		pickupInstrTV.setText(schedualObjectDataModel.pickup_instruction);
		sd_dropLocationTV.setText(schedualObjectDataModel.droplocation);
		sd_dropAddressTV.setText(schedualObjectDataModel.drp_add);
		sd_destinationPhoneTV.setText(schedualObjectDataModel.d_phnum);
		sd_dropInstrTV.setText(schedualObjectDataModel.destination_instruction);
		sd_weightTV.setText(schedualObjectDataModel.patient_weight);
		sd_vehiclePrefTV.setText(schedualObjectDataModel.v_pref);
		sd_tripremarksTV.setText(schedualObjectDataModel.trip_remarks);
		sd_tripcommentsTV.setText(schedualObjectDataModel.trip_comments);

		// Each equipment box is checked when its field is non-empty, whatever the text. Nothing
		// here unchecks a box, so otherwise it keeps its layout state.
		if (!schedualObjectDataModel.stretcher.isEmpty()){
			sd_stretcherCB.setChecked(true);
		}
		// The double-stretcher box is only checked when twoMenTeam is not "0", which matches the
		// case where it was made visible above.
		if (!twoMenTeam.equals("0")) {
			if (!schedualObjectDataModel.dstretcher.isEmpty()) {
				sd_doubleStretcherCB.setChecked(true);
			}
		}
		// "No" or an empty value shows the box unchecked, "0" hides it, and any other value shows
		// it checked. For example, "Yes" gives a visible, checked box.
		if (!schedualObjectDataModel.covid.equals("No") && !schedualObjectDataModel.covid.equals("")){

			if (schedualObjectDataModel.covid.equals("0")){
				sd_covidCB.setVisibility(View.GONE);
			}else {
				sd_covidCB.setVisibility(View.VISIBLE);
				sd_covidCB.setChecked(true);
			}
		}else{
			sd_covidCB.setVisibility(View.VISIBLE);
			sd_covidCB.setChecked(false);
		}
		// Same three-way rule as the covid box, applied to bar_stretcher.
		if (!schedualObjectDataModel.bar_stretcher.equals("No") && !schedualObjectDataModel.bar_stretcher.equals("")){

			if (schedualObjectDataModel.bar_stretcher.equals("0")){
				sd_bar_stretcherCB.setVisibility(View.GONE);
			}else {
				sd_bar_stretcherCB.setVisibility(View.VISIBLE);
				sd_bar_stretcherCB.setChecked(true);
			}
		}else{
			sd_bar_stretcherCB.setVisibility(View.VISIBLE);
			sd_bar_stretcherCB.setChecked(false);
		}


		if (!schedualObjectDataModel.escort.isEmpty()){
			sd_escortCB.setChecked(true);
		}
		if (!schedualObjectDataModel.wchair.isEmpty()){
			sd_wheelChairCB.setChecked(true);
		}
		if (!schedualObjectDataModel.dwchair.isEmpty()){
			sd_doubleWheelChairCB.setChecked(true);
		}
		if (!schedualObjectDataModel.oxygen.isEmpty()){
			sd_oxygenCB.setChecked(true);
		}


	}

	private void checkCallStatus()
	{
       // Status 9 hides only the update button, leaving acknowledge and cancel visible.
       if (schedualObjectDataModel.status.equalsIgnoreCase("9")){
		   callUpdateButton.setVisibility(View.GONE);
		   sd_tripremarksTV.setText("Trip is assigned to you please acknowledge");
	   }
		// For statuses 5, 10, 6 and 2, acknowledge and cancel are hidden and the update button
		// gets a label for the next step. Status 2 keeps the layout's label and sets no remark
		// text.
		if(schedualObjectDataModel.status.equalsIgnoreCase("5") || schedualObjectDataModel.status.equalsIgnoreCase("10")
				|| schedualObjectDataModel.status.equalsIgnoreCase("6") || schedualObjectDataModel.status.equalsIgnoreCase("2")){
			callAcknowledgeButton.setVisibility(View.GONE);
			callCancelButton.setVisibility(View.GONE);
			if(schedualObjectDataModel.status.equalsIgnoreCase("5")) {
				sd_tripremarksTV.setText("Trip is assigned and acknowledge please update when you arrived.");
				callUpdateButton.setText("Arrived");
			}
			else if(schedualObjectDataModel.status.equalsIgnoreCase("10")) {
				sd_tripremarksTV.setText("You Arrived at patient location now time to pick up.");
				callUpdateButton.setText("Picked Up");
			}
			else if(schedualObjectDataModel.status.equalsIgnoreCase("6")) {
				sd_tripremarksTV.setText("You have picked up patient, Update status when you drop off.");
				callUpdateButton.setText("Drop Patient");
			}
		}else if(schedualObjectDataModel.status.equalsIgnoreCase("4")) {
			sd_tripremarksTV.setText("You have drop patient\n congratulation trip is completed");
		}
		// The clock-in flag comes from the user preferences file and defaults to false when it is
		// absent.
		SharedPreferences	 userPreferences = getSharedPreferences("com.ellavio.nemt_disptach_hospic", Context.MODE_PRIVATE);
		boolean clocked=userPreferences.getBoolean("UserClockIn", false);
		// Runs after the status rules, so a next-day trip or a driver who is not clocked in loses
		// all three buttons whatever the status.
		if (schedualObjectDataModel.nextDayTrip || !clocked ) {
				callUpdateButton.setVisibility(View.GONE);
				callAcknowledgeButton.setVisibility(View.GONE);
				callCancelButton.setVisibility(View.GONE);
		}
		// The toast is shown only for a same-day trip while the driver is not clocked in, since a
		// next-day trip hides the buttons for another reason.
		if (!clocked && !schedualObjectDataModel.nextDayTrip){
			Toast.makeText(this, "You have to ClockIn First, For update call status.", Toast.LENGTH_LONG).show();
		}
	}


	/**
	 * Posts the action with the driver, trip and credentials, sending the first three both in the
	 * query string and as form params. All values are trimmed first, and with URL encoding
	 * disabled they are concatenated into the URL as they are.
	 */
	public void doGetUpdateCallAckDeny(final String callStatus)
	{
		final UserDataSingleton instance = UserDataSingleton.getInstance(this);
		asHclient.setURLEncodingEnabled(false);
		RequestParams params = new RequestParams();
		params.put("action", callStatus);
		params.put("driverID", instance.drv_code.trim());
		params.put("tripID", schedualObjectDataModel.tdid.trim());
		params.put("username", Username.trim());
		params.put("password", Password.trim());
		String encodedUrl = "https://" + instance.domain.trim() + "/android/driver_schedule.php?action="+callStatus+"&driverID=" + instance.drv_code.trim() + "&tripID=" + schedualObjectDataModel.tdid.trim();
		asHclient.post(encodedUrl, params, new AsyncHttpResponseHandler()
		{
			@Override
			public void onStart()
			{
				// ProgressDialog.show returns a new dialog that replaces the field, so the dismiss
				// in onFinish acts on the dialog that is actually showing.
				if (progress != null && !progress.isShowing())
				{
					progress = ProgressDialog.show(SchedualDetailActivity.this, "Updating List", "Please wait...", true, false);
				}
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody)
			{
				try
				{
					// The body is decoded as UTF-8 and must be a JSON object with a "status" key.
					// A body that is not JSON, or that lacks the key, throws and gets the same
					// message as a false status.
					String strResponse = new String(responseBody, "UTF-8");
					Log.d("Webservices783473", strResponse);
					JSONObject jobjObject = new JSONObject(strResponse);
					String responseStatus = jobjObject.getString("status");
					// "true" is matched case-insensitively. Success closes the screen, while a
					// failure leaves it open so the driver can go back and refresh.
					if (responseStatus.equalsIgnoreCase("true"))
					{
						Toast.makeText(SchedualDetailActivity.this, "Call status updated.", Toast.LENGTH_LONG).show();
						finish();
					}
					else
					{
						Toast.makeText(SchedualDetailActivity.this, "Call status not updated.Kindly go back and refresh call schedule list", Toast.LENGTH_LONG).show();
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
					Toast.makeText(SchedualDetailActivity.this, "Call status not updated.Kindly go back and refresh call schedule list", Toast.LENGTH_LONG).show();
				}
			}

			@Override
			public void onRetry(int retryNo)
			{
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error)
			{
				// A transport or HTTP error only shows a toast, leaving the screen open so the
				// driver can press the button again.
				Toast.makeText(getApplicationContext(), "Internet/Domain Issue.Try Again! ", Toast.LENGTH_LONG).show();
				error.printStackTrace(System.out);
			}

			@Override
			public void onFinish()
			{
				// onFinish runs after both success and failure, so the progress dialog is closed
				// either way.
				if (progress.isShowing())
				{
					progress.dismiss();
				}
			}
		});
	}

	/**
	 * Posts the fixed action updateCurrentTrip_Status with the new trip status and the end
	 * mileage. Unlike doGetUpdateCallAckDeny, these values are not trimmed.
	 */
	public void doGetUpdateCallStatus(final String Status, String endMilage)
	{
		final UserDataSingleton instance = UserDataSingleton.getInstance(this);
		asHclient.setURLEncodingEnabled(false);
		RequestParams params = new RequestParams();
		params.put("action", "updateCurrentTrip_Status");
		params.put("driverID", instance.drv_code);
		params.put("tripID", schedualObjectDataModel.tdid);
		params.put("username", Username);
		params.put("password", Password);
		params.put("tripstatus", Status);
		// endMilage is null when it comes from the drop path that does not collect mileage.
		params.put("endMilage", endMilage);
		String encodedUrl = "https://" + instance.domain + "/android/driver_schedule.php?action=updateCurrentTrip_Status&driverID=" + instance.drv_code + "&tripID=" + schedualObjectDataModel.tdid + "&tripstatus=" + Status;
		asHclient.post(encodedUrl, params, new AsyncHttpResponseHandler()
		{
			@Override
			public void onStart()
			{
				if (progress != null && !progress.isShowing())
				{
					progress = ProgressDialog.show(SchedualDetailActivity.this, "Updating List", "Please wait...", true, false);
				}
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody)
			{
				try
				{
					String strResponse = new String(responseBody, "UTF-8");
					Log.d("Webservices", strResponse);
					JSONObject jobjObject = new JSONObject(strResponse);
					String responseStatus = jobjObject.getString("status");
					if (responseStatus.equalsIgnoreCase("true"))
					{
						// After a status "4" update the screen closes silently. Any other status
						// shows a confirmation toast before closing.
						if(Status.equals("4")){
							finish();
						}else {
							Toast.makeText(SchedualDetailActivity.this, "Call status updated.", Toast.LENGTH_LONG).show();
							finish();
						}

					}
					else
					{

						Toast.makeText(SchedualDetailActivity.this, "Call status not updated.Kindly go back and refresh call schedule list", Toast.LENGTH_LONG).show();
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
					Toast.makeText(SchedualDetailActivity.this, "Call status not updated.Kindly go back and refresh call schedule list", Toast.LENGTH_LONG).show();
				}
			}

			@Override
			public void onRetry(int retryNo)
			{
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error)
			{
				Toast.makeText(getApplicationContext(), "Internet/Domain Issue.Try Again! ", Toast.LENGTH_LONG).show();
				error.printStackTrace(System.out);
			}

			@Override
			public void onFinish()
			{
				if (progress.isShowing())
				{
					progress.dismiss();
				}
			}
		});
	}
}
