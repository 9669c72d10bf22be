/*
 * Captures a drawn signature, saves it in app-private storage as a JPEG and an SVG, and uploads
 * the SVG to one of two server scripts. The launching intent picks the mode: trip mode when a
 * TripId extra is present (Status "Pick" or "Drop"), otherwise timesheet mode (timesheet_id and
 * confirmed). After an upload whose JSON status is "true", the SVG is deleted. With confirmed "1"
 * the activity then closes; otherwise a second request sets the trip status (6 for pickup, 4 for
 * drop), and a "true" reply to that closes the activity. Fields set in onCreate are read later by
 * the upload and status methods, so onCreate must run first.
 */
package com.ellavio.medtrans.Activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.Toast;

import com.github.gcacace.signaturepad.views.SignaturePad;
import com.ellavio.medtrans.R;
import com.ellavio.medtrans.SingletonClasses.UserDataSingleton;
import com.ellavio.medtrans.Utils.UserSessionManager;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;

import org.json.JSONObject;

/**
 * Holds the trip or timesheet values read from the launching intent, so the save handler and both
 * status requests can reuse them without reading the intent again.
 */
public class Signature_PD_Activity extends Activity {
    String Username;
    UserSessionManager um;
    private SignaturePad mSignaturePad;
    private Button mSaveButton;
    private Button mClearButton;
    /**
     * Pickup details from the intent, sent unchanged with the pickup status request.
     */
    private String odometer_millage = "", medication = "", personal_belonging = "", paperwork = "", comments = "";
    private ProgressDialog progress;
    private String driverId = "";
    private String domainUrl = "";
    private String tripId = "";
    private String trip_user = "";
    private String picklocation = "";
    private String pck_time = "";
    String Status;
    File ResultFile;
    /**
     * "1" marks timesheet mode: the upload sends timesheet_id instead of tripID, and the activity
     * closes right after the upload. It starts as "" so the equals checks in trip mode are false.
     */
    String confirmed = "";
    String timesheet_id;
    /**
     * One client is shared by all three requests, and each request turns off its URL encoding
     * before posting.
     */
    private AsyncHttpClient asHclient = new AsyncHttpClient();
    String Password = "";
    /**
     * Ending odometer reading, sent as endMilage with the drop status.
     */
    String drop_millage = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Android requires window features to be requested before setContentView, so this call
        // comes first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.sig_pd_layout);
        um = new UserSessionManager();
        // The stored credentials are read once here and added to the body of every request below.
        Username = um.getmsg(getApplicationContext(), "username");
        Password = um.getmsg(getApplicationContext(), "password");

        mSignaturePad = findViewById(R.id.signature_pad);
        // Save and Clear are enabled only while the pad holds strokes. Signing callbacks come from
        // touch events after onCreate returns, so the buttons assigned further down are set by
        // then.
        mSignaturePad.setOnSignedListener(new SignaturePad.OnSignedListener() {
            @Override
            public void onStartSigning() {
            }

            @Override
            public void onSigned() {
                mSaveButton.setEnabled(true);
                mClearButton.setEnabled(true);
            }

            @Override
            public void onClear() {
                mSaveButton.setEnabled(false);
                mClearButton.setEnabled(false);
            }
        });


        Intent in = getIntent();
        // A TripId extra selects trip mode. Any other intent is read as a timesheet request.
        if ((in!=null) &&(in.getExtras().getString("TripId")!=null)){
            try {
                medication = in.getExtras().getString("medication");
		        personal_belonging = in.getExtras().getString("personal_belonging");
                paperwork = in.getExtras().getString("paperwork");
                comments = in.getExtras().getString("comments");

                driverId = in.getExtras().getString("DriverId");
                domainUrl = in.getExtras().getString("DomainUrl");
                tripId = in.getExtras().getString("TripId");
                trip_user = in.getExtras().getString("trip_user");
                picklocation = in.getExtras().getString("picklocation");
                pck_time = in.getExtras().getString("pck_time");
                Status = in.getExtras().getString("Status");


                // The start reading goes to the pickup update and the end reading to the drop
                // update.
                odometer_millage =  in.getExtras().getString("odometer_millage");
                drop_millage =  in.getExtras().getString("drop_millage");


            }catch (Exception ex){
                ex.printStackTrace();
                Toast.makeText(this, " "+ex.getMessage(), Toast.LENGTH_SHORT).show();

            }

        }else{
            // Timesheet mode reads only the driver, domain and timesheet values, so tripId and the
            // pickup fields keep their defaults.
            driverId = in.getExtras().getString("DriverId");
            domainUrl = in.getExtras().getString("DomainUrl");
            timesheet_id = in.getExtras().getString("timesheet_id");
            confirmed = in.getExtras().getString("confirmed");
        }


        mClearButton = findViewById(R.id.clear_button);
        mSaveButton = findViewById(R.id.save_button);

        mClearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mSignaturePad.clear();
            }
        });

        mSaveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each save writes two files, a white-backed JPEG and an SVG, but only the SVG
                // file is uploaded.
                Bitmap signatureBitmap = mSignaturePad.getSignatureBitmap();

                addJpgSignatureToGallery(signatureBitmap);

                ResultFile = addSvgSignatureToGallery(mSignaturePad.getSignatureSvg());

                // confirmed is checked before Status. A timesheet signature or a pickup goes to
                // the first script, and a drop goes to the second. A Status other than Pick or
                // Drop uploads nothing.
                String picksignUrl = "https://" + domainUrl+ "/android/patientSignatureUploader.php";
                String dropsignUrl = "https://" + domainUrl+ "/android/patientSignatureUploader2.php";
                if (confirmed.equals("1")) {
                    doPostUploadSignature(picksignUrl, ResultFile);
                } else if (Status.equalsIgnoreCase("Pick")) {
                    Log.e("sdsdsdsddssd",""+picksignUrl);
                    doPostUploadSignature(picksignUrl, ResultFile);
                } else if (Status.equalsIgnoreCase("Drop")) {
                    doPostUploadSignature(dropsignUrl, ResultFile);
                }
            }
        });
    }

    /**
     * Returns the named folder under the app's files directory, creating it when needed. mkdirs
     * also returns false when the folder already exists, so the log line alone does not mean the
     * folder is missing. The File is returned in every case.
     */
    public File getAlbumStorageDir(String albumName) {
        // Get the directory in the app's own files, which other apps cannot read.
        File file = new File(getFilesDir(), albumName);
        if (!file.mkdirs()) {
            Log.e("SignaturePad", "Directory not created");
        }
        return file;
    }

    /**
     * Draws the signature onto a white canvas of the same size before compressing. JPEG has no
     * alpha channel, so this makes transparent background pixels come out white. Quality is 80 of
     * 100.
     */
    public void saveBitmapToJPG(Bitmap bitmap, File photo) throws IOException {

        Bitmap newBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(newBitmap);

        canvas.drawColor(Color.WHITE);
        canvas.drawBitmap(bitmap, 0, 0, null);

        OutputStream stream = new FileOutputStream(photo);
        newBitmap.compress(Bitmap.CompressFormat.JPEG, 80, stream);
        stream.close();
    }

    /**
     * Writes a file named from the current time in milliseconds, such as Signature_<millis>.jpg,
     * so repeated saves don't overwrite each other. Returns true only if the write finished. An
     * IOException is logged and gives false.
     */
    public boolean addJpgSignatureToGallery(Bitmap signature) {
        boolean result = false;
        try {
            File photo = new File(getAlbumStorageDir("SignaturePad"), String.format("Signature_%d.jpg", System.currentTimeMillis()));
            saveBitmapToJPG(signature, photo);
            result = true;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Asks the media scanner to index the file, then deletes it. It is called after a successful
     * upload, so the local SVG copy is removed once the server has it.
     */
    private void scanMediaFile(File photo) {
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        Uri contentUri = Uri.fromFile(photo);
        mediaScanIntent.setData(contentUri);
        sendBroadcast(mediaScanIntent);
        if (photo.exists()) {

            boolean deleted = photo.delete();

            if (deleted) {
                Log.i("vghbnmhFile", "deleted");
            } else {
                Log.i("vghbnmhFile", "notdeleted");
            }
        }


    }



    /**
     * Writes the SVG text with the platform's default charset, using the same millisecond naming
     * as the JPEG. On IOException the partial file is deleted, but the File object is still
     * returned. The upload then finds no file and stops at its FileNotFoundException branch.
     */
    public File addSvgSignatureToGallery(String signatureSvg) {
        File svgFile = null;
        try {
            svgFile = new File(getAlbumStorageDir("SignaturePad"), String.format("Signature_%d.svg", System.currentTimeMillis()));
            OutputStream stream = new FileOutputStream(svgFile);
            OutputStreamWriter writer = new OutputStreamWriter(stream);
            writer.write(signatureSvg);
            writer.close();
            stream.flush();
            stream.close();

        } catch (IOException e) {
            e.printStackTrace();
            if (svgFile != null) svgFile.delete();
        }
        return svgFile;
    }

    /**
     * Posts the signature as the multipart field myFile, with the driver ID, the credentials, and
     * either timesheet_id (when confirmed is "1") or tripID. A progress dialog covers the whole
     * request. A JSON status of "true" deletes the file and moves on to the matching status
     * update.
     */
    public void doPostUploadSignature(String url, final File sigFile) {


        UserDataSingleton sing = UserDataSingleton.getInstance(Signature_PD_Activity.this);


        Log.i("FILLLLLEE", sigFile.getAbsolutePath());
        asHclient.setURLEncodingEnabled(false);
        RequestParams params = new RequestParams();


        try {
            // A missing file stops here, before any request is sent, and a toast asks the user to
            // retry.
            params.put("myFile", sigFile, "Signature_Call_ID_");
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            Toast.makeText(Signature_PD_Activity.this, "Signature not saved. Try Again!", Toast.LENGTH_SHORT).show();
            return;
        }
        params.put("driverID", driverId);
        params.put("username", Username);
        params.put("password", Password);
              if (confirmed.equals("1")) {
            params.put("timesheet_id", timesheet_id);
        } else {
            params.put("tripID", tripId);

        }

        asHclient.post(url, params, new AsyncHttpResponseHandler() {

            @Override
            public void onStart() {
                // A dialog is built and then replaced by ProgressDialog.show. The last argument,
                // false, makes it non-cancelable, so the user can't dismiss it while the upload
                // runs.
                progress = new ProgressDialog(Signature_PD_Activity.this);
                if (progress != null && !progress.isShowing()) {
                    progress = ProgressDialog.show(Signature_PD_Activity.this, "Updating Signature", "Please wait...", true, false);
                }


            }

            @Override
            public void onRetry(int retryNo) {
                // called when request is retried
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String response = null;
                try {
                    response = new String(responseBody, "UTF-8");

                    Log.e("WebservicesSignature", "" + response);
                    JSONObject resp = new JSONObject(response);

                    // Any other status value keeps the file and leaves the activity open. A reply
                    // without a status key throws JSONException, which the catch below shows as a
                    // toast.
                    if (resp.getString("status").equalsIgnoreCase("true")) {

                        scanMediaFile(sigFile);

                        // Timesheet signatures end here, and no trip status is sent.
                        if (confirmed.equals("1")) {
                            Signature_PD_Activity.this.finish();
                            return;
                        }

                        // Drop sends status "4" with the end mileage. Pick sends status "6" with
                        // the pickup details. Each of these requests closes the activity when its
                        // own reply reports success.
                        if(Status.equalsIgnoreCase("Drop")){
                            doGetUpdateCallStatus("4");
                        }

                        if(Status.equalsIgnoreCase("Pick")){
                            doGetUpdateCallStatusPICKUP();
                        }


                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.i("DeleteFileeee", "yes EX");
                    Toast.makeText(Signature_PD_Activity.this, " "+e.getMessage(), Toast.LENGTH_SHORT).show();

                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
                                  Throwable error) {
                Toast.makeText(getApplicationContext(), " "+error.getMessage(), Toast.LENGTH_LONG).show();
                error.printStackTrace(System.out);

            }

            // Runs after both success and failure, so the dialog is dismissed either way.
            @Override
            public void onFinish() {
                // called when request is finished
                if (progress.isShowing()) {
                    progress.dismiss();
                }
            }
        });
    }

/*
*
* **  Trip Status
*
*
* */

    public void doGetUpdateCallStatus(final String Status) {
        // Reports the given status code for the current trip, using the driver code and domain
        // from UserDataSingleton rather than the values from the intent. The parameter hides the
        // Status field inside this method. Action, driver, trip and status go both in the query
        // string and in the POST body, and the credentials and endMilage go only in the body.
        UserDataSingleton sing = UserDataSingleton.getInstance(Signature_PD_Activity.this);
        Log.e("sdsdsdsddssd", Status);

        asHclient.setURLEncodingEnabled(false);
        RequestParams params = new RequestParams();

        params.put("action", "updateCurrentTrip_Status");
        params.put("driverID", sing.drv_code);
        params.put("tripID", tripId);
        params.put("username", Username);
        params.put("password", Password);
                params.put("tripstatus", Status);
                params.put("endMilage", drop_millage);

                // URL encoding is off, so the query parts are inserted as given. trim removes
                // stray spaces from the domain, driver code and trip ID, but the status code is
                // added as passed.
                asHclient.post("https://" + sing.domain.trim()+"/android/driver_schedule.php?action=updateCurrentTrip_Status&driverID="+ sing.drv_code.trim()+"&tripID="+tripId.trim()+"&tripstatus="+Status, params, new AsyncHttpResponseHandler() {


            @Override
            public void onStart() {
            }

            @Override
            public void onRetry(int retryNo) {
            }


            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                try {
                    String response = null;
                    try {
                        response = new String(responseBody, "UTF-8");

                        Log.e("WebServicesSignature", "In Signature Activity Trip Status call 4" + response);
                        JSONObject jobj = new JSONObject(response);

                        // Only a "true" status closes the activity. Otherwise the user stays on
                        // the signature screen and sees a toast.
                        if (jobj.getString("status").equalsIgnoreCase("true")) {
                            Signature_PD_Activity.this.finish();

                        } else {
                            Toast.makeText(Signature_PD_Activity.this, "Call status not updated.", Toast.LENGTH_LONG).show();
                        }
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                        Log.e("sdss", e.getMessage());
                    }
                } catch (Exception e) {

                    e.printStackTrace();
                    Log.e("sdss", e.getMessage());
                    Toast.makeText(Signature_PD_Activity.this, " "+e.getMessage(), Toast.LENGTH_SHORT).show();

                }


            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // Network or HTTP errors only show a toast and a log entry, and the activity stays
                // open.
                Toast.makeText(Signature_PD_Activity.this, " "+error.getMessage(), Toast.LENGTH_LONG).show();
                error.printStackTrace(System.out);
                Log.e("sdss", error.getMessage());
            }

            @Override
            public void onFinish() {
            }
        });
    }



    /**
     * Sends status "6" for a pickup, with comments, paperwork, personal belongings and medication
     * in the body. The query string goes through Uri.encode, which keeps the listed characters as
     * they are. For example, a space in medication becomes %20, while ":", "/", "?", "&" and "="
     * keep the URL's structure, and "%" leaves existing escapes untouched.
     */
    public void doGetUpdateCallStatusPICKUP() {
        UserDataSingleton sing = UserDataSingleton.getInstance(Signature_PD_Activity.this);

        asHclient.setURLEncodingEnabled(false);
        RequestParams params = new RequestParams();
        params.put("action", "updateCurrentTrip_Status");
        params.put("driverID", sing.drv_code);
        params.put("tripID", tripId);
        params.put("tripstatus", "6");
        params.put("username", Username);
        params.put("password", Password);
        params.put("comments", comments);
        params.put("paperwork", paperwork);
        params.put("personal_belonging", personal_belonging);
        params.put("medication", medication);
        // startMilage is added only when the start reading is not an empty string, so an empty
        // reading sends no value at all.
        if (!odometer_millage.equals("")) {
            params.put("startMilage", odometer_millage);
            Log.d("Webserviceswe", "come in millage if on pickup sig" + odometer_millage);
        }

        String encodedUrl = Uri.encode("https://" + sing.domain+"/android/driver_schedule.php?action=updateCurrentTrip_Status&driverID="+ sing.drv_code+"&tripID="+tripId+"&tripstatus=6&paperwork="+paperwork+"&personal_belonging="+personal_belonging+"&medication="+medication, "@#&=*+-_.,:!?()/~'%");

        asHclient.post(encodedUrl, params, new AsyncHttpResponseHandler() {

            @Override
            public void onStart() {
            }

            @Override
            public void onRetry(int retryNo) {
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                try {
                    String response = null;
                    response = new String(responseBody, "UTF-8");

                    Log.e("WebServicesSignature", "In Signature Activity Trip Status call PIck up" + response);
                    JSONObject jobj = new JSONObject(response);

                    // As with the drop update, only a "true" status closes the activity. Any other
                    // status leaves the user on the signature screen with a toast.
                    if (jobj.getString("status").equalsIgnoreCase("true")) {
                        Signature_PD_Activity.this.finish();

                    } else {
                        Toast.makeText(getApplicationContext(), "Call status not updated.", Toast.LENGTH_LONG).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(Signature_PD_Activity.this, " "+e.getMessage(), Toast.LENGTH_SHORT).show();

                }


            }

            // Failures show the error as a toast and keep the activity open, so the user can press
            // Save again. Saving again writes and uploads a new file.
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                Toast.makeText(getApplicationContext(), " "+error.getMessage(), Toast.LENGTH_LONG).show();
                error.printStackTrace(System.out);

            }

            @Override
            public void onFinish() {
            }
        });
    }

}
