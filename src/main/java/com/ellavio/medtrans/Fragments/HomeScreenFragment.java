/*
 * Drives a driver's home screen: the driver's name and assigned vehicle, a chat log of dispatcher
 * and driver messages, and clock-in/clock-out controls with a running session timer. Clock state
 * lives in shared preferences as a boolean flag and a start timestamp. The clock requests set or
 * clear them when the server answers status "true", GetMsgData reconciles them with the server's
 * clockstatus, and updateCheckInTime reads them every second. Messages are polled every 30 seconds
 * through a Volley POST that also drains push messages queued in the session store, while sending
 * and clocking go through a loopj AsyncHttpClient. The timed runnables do work only between
 * onResume and onPause.
 */
package com.ellavio.medtrans.Fragments;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.ellavio.medtrans.R;
import com.ellavio.medtrans.SingletonClasses.Save_VName;
import com.ellavio.medtrans.SingletonClasses.UserDataSingleton;
import com.ellavio.medtrans.Utils.UserSessionManager;
import com.ellavio.medtrans.fcm.MySingleton;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class HomeScreenFragment extends Fragment {
	private TextView userFullNameTV ,userAssignvehicle ;
	private EditText userEnterdMessageTV ;
	private Button messageSendButton ;
	private ImageButton checkInCheckOutButton ; 
	private LinearLayout chatMessagesLinearLayout ; 
	private TextView checkInTimeTV ,currentCheckInTimeTV ;
	private View adminChatView ; 
	UserDataSingleton  userDataSingleton ;
	boolean clockin_status=false;
	/**
	 * Formats the elapsed clock-in span that updateCheckInTime computes, so the result reads as
	 * hours, minutes and seconds.
	 */
	private final SimpleDateFormat _sdfWatchTime = new SimpleDateFormat( "HH:mm:ss" );
	/**
	 * Both handlers are built with the thread that creates the fragment, so their runnables run on
	 * that thread and may touch views. They are nulled in onDestroy, and the runnables check for
	 * that before re-posting.
	 */
	Handler handlerForAdminMessages = new Handler() , handlerForCheckInTimer = new Handler() ;
	private boolean handelrcheckInCheckOutButtonCheck = false ; 
	/**
	 * Shared by the send, clock-in and clock-out requests; each request's onStart replaces it and
	 * its onFinish dismisses whatever it holds at that moment.
	 */
	private ProgressDialog progress;
   //popup
	LinearLayout odo_layout;
	private LinearLayout linearTime,linearClock;
	private RadioGroup radioGroup;
	UserSessionManager us;
	EditText ed_ord;
	Button cancel, update;
	Dialog Dropdialog;
	/**
	 * Mileage sent with both clock requests; each dialog resets it to empty, so a clock call
	 * without an entered reading sends an empty mileage.
	 */
	String odometerValue,Username,assignvehicle;

	Save_VName VehicleName;
	boolean colrswitcher = false ;
	/**
	 * True only between onResume and onPause; both polling runnables skip their work while it is
	 * false.
	 */
	private boolean handelrCheck  = false ;
	private AsyncHttpClient asHclient = new AsyncHttpClient();
	String Password ="";
	/**
	 * Read from the session store; the value "0" hides and disables the clock controls and makes
	 * GetMsgData force the clocked-in flag on.
	 */
	String clockInOut ="";
	/**
	 * Last radio choice from either clock dialog; it is not reset when a dialog opens.
	 */
	String SelectedValue ="";

	public HomeScreenFragment() {
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The admin message row is inflated once here and attached in initView as the first row of
		// the chat list.
		View homeView = inflater.inflate(R.layout.fragment_home_screen, container , false);
		adminChatView = inflater.inflate(R.layout.infalte_send_message_admin_layout, container , false);

		us = new UserSessionManager();
		Username = us.getmsg(getActivity(), "username");
		Password= us.getmsg(getActivity(), "password");
		// Must be loaded before initView and initActions, which both call equals on it, so a null
		// from the session store would throw there.
		clockInOut= us.getmsg(getActivity(), "clockinout");
		initView(homeView);
		initActions();
		loopForUpdateMessages();

		try {
			// Loads messages immediately, because the 30-second poll only fires after its first
			// delay; onResume then issues a second fetch on first display.
			GetMsgData();
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (ParseException e) {
			e.printStackTrace();
		}

		return homeView;
	}
	private void initView(View _homeView){

		VehicleName = new Save_VName();
		String VName =VehicleName.getVehicalInfo(getActivity(),"VehicleName");

		userFullNameTV = _homeView.findViewById(R.id.userFullNameTV);
		checkInTimeTV = _homeView.findViewById(R.id.checkInTimeTV);
		currentCheckInTimeTV = _homeView.findViewById(R.id.currentCheckInTimeTV);
		userAssignvehicle 	= _homeView.findViewById(R.id.assigned_vehical);
		userEnterdMessageTV = _homeView.findViewById(R.id.userEnterdMessageTV);
		messageSendButton 	= _homeView.findViewById(R.id.messageSendButton);
		checkInCheckOutButton = _homeView.findViewById(R.id.checkInCheckOutButton);
		chatMessagesLinearLayout = _homeView.findViewById(R.id.chatMessagesLinearLayout);
		chatMessagesLinearLayout.addView(adminChatView);

		// String concatenation turns a missing vehicle name into the text "null".
		userAssignvehicle.setText(""+VName);

		linearTime =  _homeView.findViewById(R.id.linearTime);
		linearClock =  _homeView.findViewById(R.id.linearClock);



		// Flag written by the clock requests and by GetMsgData; it defaults to false when it was
		// never stored.
		boolean userCheckInStatus = getActivity()
				.getSharedPreferences("com.ellavio.nemt_disptach_hospic",
						Context.MODE_PRIVATE)
				.getBoolean("UserClockIn", false);

		if(clockInOut.equals("0")){
			linearTime.setVisibility(View.GONE);
			linearClock.setVisibility(View.GONE);
		} else {
			linearTime.setVisibility(View.VISIBLE);
			linearClock.setVisibility(View.VISIBLE);
		}
  
		// The label names the next action: a driver who is not clocked in sees the clock_out image
		// with "Clock In", and the reverse when clocked in.
		if(!clockInOut.equals("0")) {
			if (!userCheckInStatus) {
				checkInCheckOutButton.setImageResource(R.drawable.clock_out);
				checkInTimeTV.setText("Clock In");
			} else {
				checkInCheckOutButton.setImageResource(R.drawable.clock_in);
				checkInTimeTV.setText("Clock Out");
			}
		}
	}
	@Override
	public void onStart() {
		super.onStart();	
		// Re-read on each start so a changed profile name shows after returning to the screen.
		userDataSingleton = UserDataSingleton.getInstance(getActivity());
		userFullNameTV.setText(userDataSingleton.fname+" "+userDataSingleton.lname);
	}
	@Override
	public void onResume() {
		super.onResume();
		try {
			GetMsgData();
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (ParseException e) {
			e.printStackTrace();
		}
		// Enables the polling runnables; they keep re-posting while paused but skip their work
		// until this is set.
		handelrCheck=true;
	}
	@Override
	public void onPause() {
		super.onPause();
		handelrCheck=false;
	}
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Drops pending runnables so no tick touches the destroyed views.
		handlerForAdminMessages.removeCallbacksAndMessages(null);
		handlerForCheckInTimer.removeCallbacksAndMessages(null);
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		// A runnable already executing sees null here and stops re-posting itself.
		handlerForAdminMessages = null ;
		handlerForCheckInTimer = null ; 
	}
	@Override
    public void setMenuVisibility(final boolean visible) {
        super.setMenuVisibility(visible);
    }
    
	public void loopForUpdateMessages(){
		
		try {
			Runnable runnalbleForAdminMessages = new Runnable() {
				public void run() {        	
					if(handelrCheck)
					{
						try {
							GetMsgData();
						} catch (JSONException e) {
							e.printStackTrace();
						} catch (ParseException e) {
							e.printStackTrace();
						}
					}
					// Re-posts whether or not the fragment is resumed, so the 30-second cadence
					// continues in the background and resumes work as soon as handelrCheck is
					// true.
					if(handlerForAdminMessages!=null)
						handlerForAdminMessages.postDelayed(this, 30000);
				}
			};             
			// The first poll runs after 30 seconds; the explicit GetMsgData calls cover the time
			// before it.
			handlerForAdminMessages.postDelayed(runnalbleForAdminMessages,30000);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		try {
			Runnable runnalbleForCheckInTimer = new Runnable() {
				public void run() {        	
					if(handelrCheck)
					{
						updateCheckInTime();
					}
					// The timer ticks every second, matching the seconds shown in the elapsed
					// time.
					if(handlerForCheckInTimer!=null)
						handlerForCheckInTimer.postDelayed(this, 1000);
				}
			};             
			handlerForCheckInTimer.postDelayed(runnalbleForCheckInTimer,1000);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
	private void updateCheckInTime(){

		// With the clock disabled nothing is shown; a missing start time reads as 0, which makes
		// the span the whole time since the epoch.
		if(!clockInOut.equals("0")) {

			try {
				boolean userCheckInStatus = getActivity()
						.getSharedPreferences("com.ellavio.nemt_disptach_hospic",
								Context.MODE_PRIVATE)
						.getBoolean("UserClockIn", false);
				long userCheckInTime = getActivity()
						.getSharedPreferences("com.ellavio.nemt_disptach_hospic",
								Context.MODE_PRIVATE)
						.getLong("UserClockInTime", 0);
				// The raw zone offset is subtracted because the formatter renders in the device
				// zone; in a +02:00 zone without daylight saving, 3,725,000 ms elapsed shows
				// 01:02:05. HH wraps after a day, so 25 hours shows 01:00:00.
				long diffTime = (new Date().getTime() - userCheckInTime)
						- Calendar.getInstance().getTimeZone().getRawOffset();
				String elapsedTimeStr = _sdfWatchTime.format(new Date(diffTime));
				// Only written while clocked in, so after clock-out the last elapsed value stays
				// on screen.
				if (userCheckInStatus) {
					currentCheckInTimeTV.setText(elapsedTimeStr);
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	private void initActions()
	{
		
		messageSendButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				sendMessage();
			}
		});
		
		
		// The clock button gets no listener when clocking is disabled, so taps do nothing.
		if(!clockInOut.equals("0")) {
			checkInCheckOutButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					{
						boolean userCheckInStatus = getActivity()
								.getSharedPreferences("com.ellavio.nemt_disptach_hospic",
										Context.MODE_PRIVATE)
								.getBoolean("UserClockIn", false);
						// Only the stored value "1" routes through the mileage dialogs; any other
						// value, including the default used when nothing is stored, clocks
						// directly.
						String odometerValue = getActivity()
								.getSharedPreferences("com.ellavio.nemt_disptach_hospic",
										Context.MODE_PRIVATE)
								.getString("odometer", "27");
						if(odometerValue.equals("1"))
						{
						// The stored flag decides the direction, so the dialogs and requests
						// follow the last confirmed or reconciled state rather than the button
						// image.
						if (userCheckInStatus == false) {
							startDialogClockin();
						} else {
							startDialogClockout();
						}

						}else{
						if (userCheckInStatus == false) {
							doGetClockIn();
						} else {
							doGetClockOut();
						}
					}

				}
			}
			});
		}

		
	}

	public void  startDialogClockin()
	{
		// Cleared so a reading typed in an earlier dialog is not resent.
		odometerValue = "";
		Dropdialog = new Dialog(getActivity());
		Dropdialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Only outside touches are blocked; the back key can still close the dialog without
		// clocking in.
		Dropdialog.setCanceledOnTouchOutside(false);
		Dropdialog.setContentView(R.layout.clockindropdown);
		TextView _tv_question = Dropdialog.findViewById(R.id.tv_question);
		_tv_question.setText("Is this your first clock in ?");
		cancel = Dropdialog.findViewById(R.id.cancel);
		update = Dropdialog.findViewById(R.id.upadte);
		ed_ord = Dropdialog.findViewById(R.id.edin_or); 
		radioGroup = Dropdialog.findViewById(R.id.radio);
		odo_layout= Dropdialog.findViewById(R.id.odo_layout);
		
	    radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
    		@Override
	    	public void onCheckedChanged(RadioGroup group, int checkedId) {    		
	    		RadioButton checkedRadioButton = Dropdialog.findViewById(checkedId);
	    		SelectedValue = checkedRadioButton.getText().toString();
	    		// Choosing any option other than "Yes" clocks in at once with an empty mileage and
	    		// closes the dialog; "Yes" only reveals the mileage field.
	    		if(SelectedValue.equalsIgnoreCase("Yes"))
	    			odo_layout.setVisibility(View.VISIBLE);
	    		else
				{
					odo_layout.setVisibility(View.GONE);
					doGetClockIn();
					Dropdialog.dismiss();
				}
	    			    			
	    	}
	    });
	    cancel.setOnClickListener(new View.OnClickListener() {
	    	@Override
	    	public void onClick(View v) {
	    		Dropdialog.dismiss();
	    	}
		});
	    update.setOnClickListener(new View.OnClickListener() {
	    	@Override
	    	public void onClick(View v) {

				// Because SelectedValue persists, pressing update without choosing in this dialog
				// uses the choice made in the previous dialog, or a direct clock-in if none was
				// ever made.
				if (SelectedValue.equalsIgnoreCase("Yes")) {
					// Any non-empty text is accepted as the mileage; the dialog is closed before
					// the request so its progress dialog shows on the fragment.
					if (ed_ord.getText().toString().length() > 0) {
						odometerValue = ed_ord.getText().toString();
						Dropdialog.dismiss();
						doGetClockIn();
					} else {
						Toast.makeText(getActivity(), "Please enter the  mileage  ", Toast.LENGTH_LONG).show();
					}
				} else {
					doGetClockIn();
					Dropdialog.dismiss();
				}


			}
		});
	    
	    Dropdialog.show();
	}
	/**
	 * Mirrors startDialogClockin with the clock-out question and request; the same rules apply to
	 * the radio choice, the mileage check and the carried-over SelectedValue.
	 */
	public void  startDialogClockout()
	{
		odometerValue = "";
		Dropdialog = new Dialog(getActivity());
		Dropdialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		Dropdialog.setCanceledOnTouchOutside(false);
		Dropdialog.setContentView(R.layout.clockindropdown);
		cancel = Dropdialog.findViewById(R.id.cancel);
		TextView _tv_question = Dropdialog.findViewById(R.id.tv_question);
		_tv_question.setText("Is this your last clock Out ?");
		update = Dropdialog.findViewById(R.id.upadte);
		ed_ord = Dropdialog.findViewById(R.id.edin_or); 
		radioGroup = Dropdialog.findViewById(R.id.radio);
		odo_layout= Dropdialog.findViewById(R.id.odo_layout);
		
	    radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
    		@Override
	    	public void onCheckedChanged(RadioGroup group, int checkedId) {    		
	    		RadioButton checkedRadioButton = Dropdialog.findViewById(checkedId);
	    		SelectedValue = checkedRadioButton.getText().toString();
	    		if(SelectedValue.equalsIgnoreCase("Yes"))
	    			odo_layout.setVisibility(View.VISIBLE);
	    		else
				{
					odo_layout.setVisibility(View.GONE);
					doGetClockOut();
					Dropdialog.dismiss();
				}
	    			    			
	    	}
	    });
	    cancel.setOnClickListener(new View.OnClickListener() {
	    	@Override
	    	public void onClick(View v) {
	    		Dropdialog.dismiss();
	    	}
		});
	    update.setOnClickListener(new View.OnClickListener() {
	    	@Override
	    	public void onClick(View v) {
				if (SelectedValue.equalsIgnoreCase("Yes")) {
					if (ed_ord.getText().toString().length() > 0) {
						odometerValue = ed_ord.getText().toString();
						Dropdialog.dismiss();
						doGetClockOut();
					} else {
						Toast.makeText(getActivity(), "Please enter the  mileage  ", Toast.LENGTH_LONG).show();
					}
				} else {
					doGetClockOut();
					Dropdialog.dismiss();
				}
	    	}
		});
	    Dropdialog.show();
	}
    private void sendMessage()
    {
    	
    	String message = userEnterdMessageTV.getText().toString();
    	// Empty text sends nothing; text of only spaces is still sent.
    	if(!message.isEmpty())
     	doGetSendSms(message);
    }
    public void updateSendSms(){
    	// Reads the input box again rather than the text that was sent, so anything typed while
    	// the request was running is what the bubble shows.
    	String message  = userEnterdMessageTV.getText().toString();
    	LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService( Context.LAYOUT_INFLATER_SERVICE );
    	View  msgView = inflater.inflate(R.layout.infalte_send_message_user_layout, null);
    	TextView userMessageTV = msgView.findViewById(R.id.userMessageTV);
    	TextView userRoundTV = msgView.findViewById(R.id.userRound);
    	userMessageTV.setText(message);
        chatMessagesLinearLayout.addView(msgView);
        // The round badge shows the driver's first name from the singleton loaded in onStart.
        userRoundTV.setText(userDataSingleton.fname);
        userEnterdMessageTV.setText("");
        userEnterdMessageTV.setHint("Enter Message Here");
        
    }
    public void updateRecivedMsg(String msgaaya){
    	String message  = msgaaya;
    	LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService( Context.LAYOUT_INFLATER_SERVICE );
    	// Inflated without a parent, so the row takes the chat list's layout defaults when added.
    	View  msgView = inflater.inflate(R.layout.infalte_send_message_admin_layout, null);
    	TextView userMessageTV = msgView.findViewById(R.id.adminMessageTV);
    	userMessageTV.setText(message);
    	// Long admin messages scroll inside their own bubble.
    	userMessageTV.setMovementMethod(new ScrollingMovementMethod());
        chatMessagesLinearLayout.addView(msgView);
    }
    
    public void doGetSendSms(final String msgdata) {
	    final UserDataSingleton userDataSingleton = UserDataSingleton.getInstance(getActivity());
	    // URL encoding is turned off in the client because the URL is encoded by hand two lines
	    // below.
	    asHclient.setURLEncodingEnabled(false);
		RequestParams params = new RequestParams();
	    params.put("driverMessage", msgdata); 
	    params.put("driverID", userDataSingleton.drv_code); 
	    
	    Log.d("DDDDDDDDDDDDDDDDDDD",""+userDataSingleton.drv_code);
   	    // The driver ID travels in the query string and again in the request params.
   	    String url = "https://"+userDataSingleton.domain+"/android/driver_message.php?driverID="+userDataSingleton.drv_code;
		// The allowed-character list keeps URL structure such as slashes, colons, query separators
		// and existing percent escapes, while other characters, such as spaces in the domain or
		// ID, are percent-escaped.
		url = Uri.encode(url,"@#&=*+-_.,:!?()/~'%"); 

	    asHclient.get(url, params, new AsyncHttpResponseHandler() {
	    	
	    	@Override
	        public void onStart() {
	            // A fresh dialog is never showing, so the check always passes and
	            // ProgressDialog.show replaces it with a visible, non-cancelable dialog.
	            progress = new ProgressDialog(getActivity());
      	        if (progress != null && !progress.isShowing()) {
      	         progress = ProgressDialog.show(getActivity(), "Updating List", "Please wait...", true, false);
      	        }  
	        }

	        @Override
			public void onRetry(int retryNo) {

			}			
	        @Override
	        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
			   try {
				   String response = new String(responseBody, "UTF-8");
				   Log.d("Webservices",response);
				   JSONObject _jobjCheck = new JSONObject(response);   					   	
					  String status = _jobjCheck.getString("status");					

					 // Only a "true" status appends the driver's bubble and clears the box; any
					 // other status keeps the text so the driver can retry.
					 if(status.equalsIgnoreCase("true"))
					 {
						 updateSendSms();
					 }else{
						 Toast.makeText(getActivity(), "Message not sent.Try again!",Toast.LENGTH_LONG).show();
					 }
				} catch (Exception e) {
					e.printStackTrace();
				}   
	                   
	        }

	        @Override
	        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
	            // Network or HTTP errors leave the typed message in place.
	            Toast.makeText(getActivity().getApplicationContext(),"Internet/Domain Issue.Try Again! ",Toast.LENGTH_LONG).show();           
	            error.printStackTrace(System.out);
	        }
	        
	        @Override
	        public void onFinish() {
	        	if (progress.isShowing()) {
		    		progress.dismiss(); 
		    	}
	        }	        
	    });
	}
    
    public void doGetClockIn() {		
	    final UserDataSingleton userDataSingleton = UserDataSingleton.getInstance(getActivity());
	    asHclient.setURLEncodingEnabled(false);
		RequestParams params = new RequestParams();
	    // Action, driver ID and mileage go both in the query string and in the POST body; the
	    // credentials go only in the body.
	    params.put("action", "clockin"); 
	    params.put("driverID", userDataSingleton.drv_code); 
	    params.put("username", Username); 
	    params.put("password", Password); 
	    params.put("selected_value", "yes"); 
		params.put("mileage", odometerValue);

	    String url = "https://"+userDataSingleton.domain+"/android/driver_login.php?action=clockin&driverID="+userDataSingleton.drv_code;
		url +="&mileage="+odometerValue;
	    asHclient.post(url, params, new AsyncHttpResponseHandler() {
	    	
	    	@Override
	        public void onStart() {
		       	// The final argument makes this dialog cancelable, unlike the one used for sending
		       	// messages.
		       	progress = ProgressDialog.show(getActivity(), "Clock In", "Please wait...", true, true);		       	  	 
	        }

	        @Override
			public void onRetry(int retryNo) {

			}			
	        @Override
	        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
			   try {
				   String response = new String(responseBody, "UTF-8");
				   Log.d("Webservices",response);
				   JSONObject _jobjCheck = new JSONObject(response);   					   	
				   String status = _jobjCheck.getString("status");					

					 // On "true" the flag is set and the start time is taken from the device clock
					 // at response time, which the one-second timer then counts from.
					 if(status.equalsIgnoreCase("true"))
					 {
						 getActivity().getSharedPreferences(
									"com.ellavio.nemt_disptach_hospic",
									Context.MODE_PRIVATE).edit()
									.putBoolean("UserClockIn", true)
									.putLong("UserClockInTime", new Date().getTime())
									.commit();
						 // Switches the button to the clocked-in look whose label offers "Clock
						 // Out".
						 checkInCheckOutButton.setImageResource(R.drawable.clock_in);
						 checkInTimeTV.setText("Clock Out");
					 }
				} catch (Exception e) {
					e.printStackTrace();
				}   
	                   
	        }

	        @Override
	        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
	        
	            // A failure changes neither the stored flag nor the button.
	            Toast.makeText(getActivity().getApplicationContext(),"Internet/Domain Issue.Try Again! Cant recive Message ",Toast.LENGTH_LONG).show();           
	            error.printStackTrace(System.out);
	        }
	        
	        @Override
	        public void onFinish() {
	        	if (progress.isShowing()) {
		    		progress.dismiss();
		    	}
	        }	       
	    });
	}
    
    public void doGetClockOut() {		
	    final UserDataSingleton userDataSingleton = UserDataSingleton.getInstance(getActivity());
	    asHclient.setURLEncodingEnabled(false);
		RequestParams params = new RequestParams();
	    params.put("action", "clockout"); 
	    params.put("driverID", userDataSingleton.drv_code); 
	    params.put("username", Username); 
	    params.put("password", Password); 
	    params.put("selected_value", "yes"); 
		params.put("mileage", odometerValue);

	    // Same request shape as doGetClockIn with action clockout.
	    String url = "https://"+userDataSingleton.domain+"/android/driver_login.php?action=clockout&driverID="+userDataSingleton.drv_code;
		url +="&mileage="+odometerValue;

	    asHclient.post(url, params, new AsyncHttpResponseHandler() {
	    	
	    	@Override
	        public void onStart() {
		       	progress = ProgressDialog.show(getActivity(), "Clock Out", "Please wait...", true, true);		       	  	 
	        }

	        @Override
			public void onRetry(int retryNo) {

			}			
	        @Override
	        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
			   try {
				   String response = new String(responseBody, "UTF-8");
				   Log.d("Webservices",response);
				   JSONObject _jobjCheck = new JSONObject(response);   					   	
				   String status = _jobjCheck.getString("status");					

					 if(status.equalsIgnoreCase("true"))
					 {
						 // Only the flag is cleared; the stored start time stays until the next
						 // clock-in overwrites it.
						 getActivity().getSharedPreferences(
									"com.ellavio.nemt_disptach_hospic",
									Context.MODE_PRIVATE)
									.edit().putBoolean("UserClockIn", false).commit();
						 checkInCheckOutButton.setImageResource(R.drawable.clock_out);
						 checkInTimeTV.setText("Clock In");
					 }
				} catch (Exception e) {
					e.printStackTrace();
				}   
	                   
	        }

	        @Override
	        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
	            Toast.makeText(getActivity().getApplicationContext(),"Internet/Domain Issue.",Toast.LENGTH_LONG).show();           
	            error.printStackTrace(System.out);
	        }
	        
	        @Override
	        public void onFinish() {
	        	if (progress.isShowing()) {
		    		progress.dismiss();
		    	}
	        }	        
	    });
	}

	public void GetMsgData() throws JSONException, ParseException {

		UserDataSingleton userDataSingleton = UserDataSingleton.getInstance(getActivity());
		// Credentials are reloaded on each poll so a changed login is picked up without recreating
		// the fragment.
		us = new UserSessionManager();
		Username = us.getmsg(getActivity(), "username");
		Password= us.getmsg(getActivity(), "password");
		// Uses the app-wide Volley queue from MySingleton rather than a queue of this fragment.
		RequestQueue requestQueue = MySingleton.getInstance(getActivity()).getRequestQueue();

		// logged only, so it leaves out the credentials
		String url = "https://"+userDataSingleton.domain+"/android/driver_schedule.php?action=GetMessages&driverID="+userDataSingleton.drv_code;
		// The params come from getParams below and are sent as a form body; the response listener
		// runs on the main thread.
		StringRequest TripRequest = new StringRequest(Request.Method.POST,
				"https://"+userDataSingleton.domain+"/android/driver_schedule.php?action=GetMessages&driverID="+userDataSingleton.drv_code,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						// A response arriving after the fragment is detached is dropped, since the
						// code below needs the activity.
						if (getActivity() == null) return;
						Log.e("homescrFrag",url);
						try {
							boolean userCheckInStatus = getActivity()
									.getSharedPreferences("com.ellavio.nemt_disptach_hospic",
											Context.MODE_PRIVATE)
									.getBoolean("UserClockIn", false);

							Log.d("WebservicesNotification",response);
							JSONObject _jobjCheck = new JSONObject(response);
							// Both keys are required; if either is missing, getString throws and
							// the rest of the handling, including the push message drain, is
							// skipped.
							String status = _jobjCheck.getString("status");
							String clockstatus = _jobjCheck.getString("clockstatus");
							String message = "";
							String drivername  ="";

							status.equalsIgnoreCase("NoMessage");

							// Push messages are queued in the session store as entries joined by
							// "^", each entry being a sender and a text joined by a backtick.
							String _gcmMessages = us.getmsg(getActivity(),"gcmmsg");
							if(!_gcmMessages.isEmpty()) {
								List<String> _gcmSplitter = Arrays.asList(_gcmMessages.split("\\^"));

								for (int _index = 0; _index < _gcmSplitter.size(); _index++) {
									String _logmsg = _gcmSplitter.get(_index);
									Log.i("TTTESTING: ", ":: " +_logmsg);

									// For "Dispatch`Pick up at 3^Trip Assigned`Trip 12", the first
									// entry shows "Dispatch say's" followed by the text on a new
									// line, while the second shows just "Trip 12" because trip
									// notices carry no sender prefix.
									String[] _msgSplt = _logmsg.split("\\`");
									drivername = _msgSplt[0];
									message = _msgSplt[1];

									if (drivername.equalsIgnoreCase("Trip Cancelled") || drivername.equalsIgnoreCase("Trip Assigned"))
										updateRecivedMsg(message);
									else
										updateRecivedMsg(drivername+" say's\n"+message);
								}

								// Clearing the queue after display stops the same push messages
								// being added again on the next poll.
								us.setmsg(getActivity(),"gcmmsg","");
							}

							// The vehicle is read in its own try, so a response without it still
							// goes on to the clock reconciliation.
							try {
								assignvehicle = _jobjCheck.getString("assignvehicle");
								userAssignvehicle.setText(assignvehicle);
							} catch (JSONException e) {
								e.printStackTrace();
							}

							// With clocking disabled the driver is always treated as clocked in,
							// whatever the server reports.
							if(clockInOut.equals("0")){
								getActivity()
										.getSharedPreferences("com.ellavio.nemt_disptach_hospic",
												Context.MODE_PRIVATE)
										.edit().putBoolean("UserClockIn", true).commit();
								Log.e("CheckParam","True Kr ra ha");

							}else if(clockstatus.equalsIgnoreCase("in")) {
								// The start time is written only when switching from out to in, so
								// repeated "in" polls keep the original start and the timer keeps
								// counting.
								if(!userCheckInStatus) {
									getActivity()
											.getSharedPreferences("com.ellavio.nemt_disptach_hospic",
													Context.MODE_PRIVATE).edit()
											.putBoolean("UserClockIn", true)
											.putLong("UserClockInTime", new Date().getTime())
											.commit();
									checkInCheckOutButton.setImageResource(R.drawable.clock_in);
									checkInTimeTV.setText("Clock Out");
									Log.e("CheckParam","True Kr ra ha 2");

								}
							} else if(clockstatus.equalsIgnoreCase("out")){
								getActivity()
										.getSharedPreferences("com.ellavio.nemt_disptach_hospic",
												Context.MODE_PRIVATE)
										.edit().putBoolean("UserClockIn", false).commit();
								checkInCheckOutButton.setImageResource(R.drawable.clock_out);
								checkInTimeTV.setText("Clock In");
								Log.e("CheckParam","False Kr ra ha");

							}


						} catch (JSONException e) {
							e.printStackTrace();
						}
						Log.d("TripRequest",response);
					}
				}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				Log.d("Res",error.toString());
			}
		}) {
			@Override
			protected Map<String, String> getParams()
			{
				Map<String, String> params = new HashMap<String, String>();
				params.put("action","GetMessages");
				params.put("driverID",userDataSingleton.drv_code);
				params.put("username",Username);
				params.put("password",Password);
				return params;
			}
			// Asks for a JSON reply; the body is still parsed as a string above.
			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				HashMap<String, String> headers = new HashMap<String, String>();
				headers.put("Accept", "application/json");
				return headers;
			}
		};
		// Each attempt waits 15 seconds, with Volley's default retry count and backoff multiplier.
		int socketTimeout = 15000;//15 seconds
		RetryPolicy policy = new DefaultRetryPolicy(socketTimeout,
				DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
				DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
		TripRequest.setRetryPolicy(policy);
		requestQueue.add(TripRequest);

	}

}
