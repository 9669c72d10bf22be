/*
 * Backs a list of questionnaire rows. Each row shows a question from the shared list, a required
 * marker, and a yes/no/N/A radio group whose choice is written back into that question's answer.
 * Choosing "no" opens a dialog that needs a camera photo and notes. Tapping its image asks for
 * camera permission or starts the camera, which writes into a FileProvider file. The hosting
 * activity must pass its result to onActivityResultMine, which shows the photo and Base64-encodes
 * it. Because photo, encodedimg, photoURI and noImage are single fields, only one dialog's capture
 * is tracked at a time.
 */
package com.ellavio.medtrans.Adapters;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.icu.text.SimpleDateFormat;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.ellavio.medtrans.Activities.CustomOnActivtyResult;
import com.ellavio.medtrans.DataModels.QuestionAnswerHelper;
import com.ellavio.medtrans.DataModels.SingleQuestionHelper;
import com.ellavio.medtrans.R;
import com.ellavio.medtrans.Utils.Permissions;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

public class QustionAnswer_CustomAdapter extends BaseAdapter implements CustomOnActivtyResult {
    Context context;

     ImageView noImage;
    String mCurrentPhotoPath;
    static final int REQUEST_IMAGE_CAPTURE = 1;
    /**
     * Static, so every instance and any other reader shares the questionnaire from the most
     * recently constructed adapter.
     */
    public static ArrayList<SingleQuestionHelper> list;
    public static QuestionAnswerHelper object;
    String encodedimg="";
    Uri  photoURI;
    Bitmap photo;
    int i = 0;

    public QustionAnswer_CustomAdapter(Context mCurrentActivity, QuestionAnswerHelper questionAnswerHelper){
        context=mCurrentActivity;
        object=questionAnswerHelper;
        list=object.getList();
    }

    /**
     * Request code given to startActivityForResult and matched again in onActivityResultMine.
     */
    static final int REQUEST_TAKE_PHOTO = 1;
    final int PIC_CROP =1;

    @Override
    public void onActivityResultMine(int requestCode, int resultCode, Intent data) {
        // Only a successful camera result is handled; a cancelled capture leaves photo null, so
        // submit keeps refusing.
        if ((requestCode == REQUEST_TAKE_PHOTO) && (resultCode == Activity.RESULT_OK)) {
            try {
                // Reads the full image from the file that dispatchTakePictureIntent pointed the
                // camera at; the unscaled bitmap is displayed, and a scaled copy is encoded.
                photo = MediaStore.Images.Media.getBitmap(context.getContentResolver(), photoURI);
                noImage.setImageBitmap(photo);
                // Scaling to a fixed 500×500 ignores aspect ratio, so a 4000×3000 photo is
                // stretched into a square.
                photo=Bitmap.createScaledBitmap(photo,500,500,true);
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                photo.compress(Bitmap.CompressFormat.JPEG, 100, baos);
                byte[] byteArrayImage = baos.toByteArray();
                // Base64.DEFAULT wraps the output with line breaks; the resulting string is what
                // submit stores in the question.
                encodedimg = Base64.encodeToString(byteArrayImage, Base64.DEFAULT);

            } catch (IOException e) { e.printStackTrace(); }
        }
    }

    /**
     * Caches a row's views in its tag, so recycled rows skip the findViewById lookups.
     */
    private class ViewHolder {
        TextView question;
        RadioGroup mainGroup;
        RadioButton not_available;
        TextView requiredTv;

    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }


    @SuppressLint("ViewHolder")
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View rowView = convertView;
        ViewHolder holder;
        LayoutInflater inflater=(LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (rowView == null) {
            rowView = inflater.inflate(R.layout.qustionanswers_customdesign, null);
            holder = new ViewHolder();
            holder.question =  rowView.findViewById(R.id.questionTv);
            holder.requiredTv =  rowView.findViewById(R.id.requiredTv);
            holder.mainGroup=rowView.findViewById(R.id.rgroup);
            holder.not_available=rowView.findViewById(R.id.not_available);
            rowView.setTag(holder);
        } else {
            holder = (ViewHolder) rowView.getTag();
        }


             // INVISIBLE keeps the marker's space, so question text lines up whether or not it is
             // required, while the N/A button below uses GONE and leaves the group entirely.
             if (list.get(position).getIs_required().equals("1")){
                 holder.requiredTv.setVisibility(View.VISIBLE);
             }else {

                 holder.requiredTv.setVisibility(View.INVISIBLE);
             }

             if (list.get(position).getIs_na().equals("1")){

                 holder.not_available.setVisibility(View.VISIBLE);

             } else {
                 holder.not_available.setVisibility(View.GONE);
             }

            holder.question.setText(list.get(position).getQuestionnaire_name());
        // A recycled row shows this question's own answer, set before the listener so it stores nothing.
        holder.mainGroup.setOnCheckedChangeListener(null);
        String answer = list.get(position).getAnswer();
        // An empty answer, the constructor default, maps to -1, which clears any check left over
        // from the row's previous question.
        holder.mainGroup.check(answer.equals("yes") ? R.id.yesr : answer.equals("no") ? R.id.nor : answer.equals("N/A") ? R.id.not_available : -1);
//===========seting changed value to listdesign=================
        holder.mainGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                int radioButtonId = group.findViewById(group.getCheckedRadioButtonId()).getId();

                switch (radioButtonId) {
                    case R.id.yesr:
                        list.get(position).setAnswer("yes");
                        break;
                    case R.id.nor:
                        list.get(position).setAnswer("no");
                        // The answer becomes "no" before the dialog opens, so dismissing it
                        // without submitting keeps "no" with whatever notes and image the question
                        // already held.
                        noDialog(context,position);
                        break;
                    case R.id.not_available:
                      list.get(position).setAnswer("N/A");
                        break;
                }

            }
        });

        return rowView;
    }

//==============================no answer open dialog box=========================
    public void  noDialog(Context context, final int position){
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.no_answerdialog);
        //noinspection ConstantConditions
        dialog.getWindow().setLayout( ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
       noImage=dialog.findViewById(R.id.no_imageview);
        // Each dialog starts without a photo, so an earlier question's capture is not reused.
        photo=null;
        encodedimg="";
        Button submitbutton=dialog.findViewById(R.id.submitbutton);
        EditText notesedittext=dialog.findViewById(R.id.notesedittext);
        noImage.setImageResource(R.drawable.ic_baseline_camera_alt_24);

        noImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without permission, this tap only asks for it and does not open the camera; a
                // later tap does.
                if (!Permissions.hasCameraPermissions(context)) {
                    Permissions.getCameraPermissions(context);
                } else {
                    byteArray = new byte[0];
                    dispatchTakePictureIntent();
                }

            }
        });
        submitbutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // photo is non-null only after a successful capture since this dialog opened,
                // because it was reset above.
                if (photo==null || notesedittext.getText().toString().equalsIgnoreCase("")){
                    Toast.makeText(context, "Image and notes are required.", Toast.LENGTH_SHORT).show();
                }else {
                    // encodedimg holds the most recent capture, so retaking a photo replaces what
                    // is stored.
                    list.get(position).setImagebase64(encodedimg);
                    list.get(position).setNotes(notesedittext.getText().toString());
                    dialog.dismiss();

                }

            }
        });
        dialog.show();

    }
//==============dialog ends========================================

    private File createImageFile() throws IOException {
        // The timestamp to the second plus the random digits that createTempFile adds keep names
        // distinct, in the app's external Pictures folder.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File image = File.createTempFile(imageFileName,  ".jpg",storageDir );
        mCurrentPhotoPath = image.getAbsolutePath();
        return image;
    }
    byte[] byteArray;
    private void dispatchTakePictureIntent() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // With no camera app to handle the intent, the tap does nothing.
        if (takePictureIntent.resolveActivity(context.getPackageManager()) != null) {
            File photoFile = null;
            try {
                photoFile = createImageFile();
            } catch (IOException ex) {
                Toast.makeText(context, " " + ex.getMessage(), Toast.LENGTH_SHORT).show();
            }
            if (photoFile != null) {
                // The authority is the package name and must match a declared FileProvider, or
                // getUriForFile throws. The context must be an Activity, because the result goes
                // to that activity, not to this adapter.
                photoURI = FileProvider.getUriForFile(context,
                        context.getPackageName(),
                        photoFile);
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                ((Activity) context).startActivityForResult(takePictureIntent, REQUEST_TAKE_PHOTO);
            }
        }
    }


}
