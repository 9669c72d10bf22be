/*
 * Lets the driver photograph a receipt and post it to the dispatch server. The photo button checks
 * the camera permission and, if it is held, creates an empty temp JPEG and hands the camera a
 * FileProvider URI to write into. Once onActivityResult sees a non-empty file, it shows the photo
 * and sets photoTaken. The upload button checks that flag and then sends the file, the driver code
 * and the stored credentials as one POST. Success is judged from the JSON "status" in the reply.
 */
package com.ellavio.medtrans.Fragments;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.ellavio.medtrans.R;
import com.ellavio.medtrans.SingletonClasses.UserDataSingleton;
import com.ellavio.medtrans.Utils.Permissions;
import com.ellavio.medtrans.Utils.UserSessionManager;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.io.IOException;

import org.json.JSONObject;

/**
 * The Receipt tab: the driver photographs a receipt and uploads it to the dispatch server. The
 * camera is started by the activity with request code 0, and MainFragmentActivity hands that
 * result to this fragment.
 */
public class RecieptScreenFragment extends Fragment {
    private ImageView receiptImageView;
    private File photoFile;
    /**
     * This is the upload guard. photoFile is not used for it, because the file exists, though
     * empty, from the moment the capture starts.
     */
    private boolean photoTaken = false;
    private AsyncHttpClient asHclient = new AsyncHttpClient();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.fragment_reciept_screen, container, false);
        receiptImageView = layout.findViewById(R.id.receiptImageView);
        Button takePhoto = layout.findViewById(R.id.takeReceiptPhotoButton);
        Button upload = layout.findViewById(R.id.uploadReceiptButton);

        takePhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This branch only asks for the permission. The photo is not taken after a grant,
                // so the driver taps again.
                if (!Permissions.hasCameraPermissions(getActivity())) {
                    Permissions.getCameraPermissions(getActivity());
                } else {
                    takePhoto();
                }
            }
        });
        upload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!photoTaken) {
                    Toast.makeText(getActivity(), "Take a photo of the receipt first.", Toast.LENGTH_LONG).show();
                } else {
                    uploadReceipt();
                }
            }
        });
        return layout;
    }

    private void takePhoto() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // If no camera app answers ACTION_IMAGE_CAPTURE, nothing happens and no file is created.
        if (takePictureIntent.resolveActivity(getActivity().getPackageManager()) == null) {
            return;
        }
        try {
            File storageDir = getActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
            // createTempFile puts random digits between the prefix and suffix, so each capture
            // gets a new file such as Receipt_<digits>.jpg in the app's own Pictures directory.
            photoFile = File.createTempFile("Receipt_", ".jpg", storageDir);
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
        // The authority passed is the package name, and the URI it returns is what lets the camera
        // app write into the app-private file.
        Uri photoURI = FileProvider.getUriForFile(getActivity(), getActivity().getPackageName(), photoFile);
        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
        // The capture is started on the activity, not the fragment, so the result goes first to
        // the activity. The request code 0 is what the check below matches.
        getActivity().startActivityForResult(takePictureIntent, 0);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A length of zero means the camera wrote nothing, as happens on cancel or failure, so the
        // empty temp file is not shown or marked as taken.
        if (requestCode == 0 && resultCode == Activity.RESULT_OK && photoFile != null && photoFile.length() > 0) {
            receiptImageView.setImageBitmap(BitmapFactory.decodeFile(photoFile.getAbsolutePath()));
            photoTaken = true;
        }
    }

    private void uploadReceipt() {
        UserDataSingleton user = UserDataSingleton.getInstance(getActivity());
        UserSessionManager um = new UserSessionManager();
        asHclient.setURLEncodingEnabled(false);
        RequestParams params = new RequestParams();
        try {
            // put throws if the file cannot be found, and in that case nothing is posted.
            params.put("myFile", photoFile, "image/jpeg");
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        params.put("driverID", user.drv_code);
        params.put("username", um.getmsg(getActivity(), "username"));
        params.put("password", um.getmsg(getActivity(), "password"));

        // All fields go as a multipart body to the driver's own domain, and the reply arrives on
        // the main thread.
        asHclient.post("https://" + user.domain + "/android/driverReceiptUploader.php", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                try {
                    String response = new String(responseBody, "UTF-8");
                    Log.d("ReceiptUpload", response);
                    // {"status":"TRUE"} counts as uploaded, and {"status":"false"} gives the "not
                    // uploaded" toast. A body that is not JSON, or has no "status", throws and is
                    // only printed, with no toast.
                    if (new JSONObject(response).getString("status").equalsIgnoreCase("true")) {
                        Toast.makeText(getActivity(), "Receipt uploaded.", Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(getActivity(), "Receipt not uploaded.", Toast.LENGTH_LONG).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // This runs on network errors and on non-2xx replies alike.
                Toast.makeText(getActivity(), "Internet/Domain Issue.Try Again! ", Toast.LENGTH_LONG).show();
                error.printStackTrace(System.out);
            }
        });
    }
}
