/*
 * Loads a driver questionnaire from the domain's driver_login.php endpoint, shows it in an
 * expandable list through the adapter, and posts the answers back. onCreate hides the title and
 * Next button and then calls getQuestions. A "true" status fills the list, shows those views and
 * keeps the adapter as the activity-result listener; any other status stores a logged-in flag and
 * opens MainFragmentActivity. The Next button reads answers from the adapter's static list and
 * object and refuses to submit while a required answer is empty. After a successful send the
 * static list is cleared and getQuestions runs again, so questionnaires keep coming until the
 * server returns a status other than "true".
 */
package com.ellavio.medtrans.Activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.github.paolorotolo.expandableheightlistview.ExpandableHeightListView;
import com.ellavio.medtrans.Adapters.QustionAnswer_CustomAdapter;
import com.ellavio.medtrans.DataModels.QuestionAnswerHelper;
import com.ellavio.medtrans.DataModels.SingleQuestionHelper;
import com.ellavio.medtrans.R;
import com.ellavio.medtrans.SingletonClasses.UserDataSingleton;
import com.ellavio.medtrans.Utils.UserSessionManager;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class QuestionAnswerActivity extends Activity {


    /**
     * Switched to full-height mode with setExpanded(true) after each successful load, so every
     * question row is laid out at once.
     */
    ExpandableHeightListView listView;
    TextView title;
    Button nextBtn;

    QustionAnswer_CustomAdapter adap;
    /**
     * Rebuilt on each successful load from the first entry of the response's data array.
     */
    QuestionAnswerHelper details;
    /**
     * Shared by both requests: shown when a request starts and dismissed on each success, error
     * and failure path.
     */
    ProgressDialog progressdialog;


    /**
     * One client serves both requests; its timeout and URL-encoding setting are set again before
     * every post.
     */
    private AsyncHttpClient asHclient = new AsyncHttpClient();
    /**
     * Both this and the editor point at the same preferences file, which holds the saved driver
     * code, the vehicle id and the QST_DRIVER_LOGGEDIN_STATUS flag.
     */
    SharedPreferences sharedpreferences;
    SharedPreferences.Editor editor;
    UserSessionManager um;
    /**
     * Stays null until the first successful load assigns the adapter, which is why
     * onActivityResult checks it before forwarding.
     */
    CustomOnActivtyResult listen;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features have to be requested before setContentView, so this call must stay ahead
        // of it.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_question_answer);


        Log.e("Newcheckingg", "ques answer activity on create");

        um = new UserSessionManager();
        sharedpreferences = getSharedPreferences("com.ellavio.nemt_disptach_hospic.user", Context.MODE_PRIVATE);
        editor = getSharedPreferences("com.ellavio.nemt_disptach_hospic.user", Context.MODE_PRIVATE).edit();


        listView = findViewById(R.id.expandable_listview);
        title = findViewById(R.id.titleTv);
        nextBtn = findViewById(R.id.nextBtnn);

        progressdialog = new ProgressDialog(this);
        progressdialog.setMessage("Please Wait....");

        // Both stay hidden until a questionnaire loads, so the Next button cannot be pressed
        // before the adapter has questions.
        title.setVisibility(View.INVISIBLE);
        nextBtn.setVisibility(View.INVISIBLE);


        getQuestions();

        nextBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {


                // With an empty list the click does nothing: no check, no toast and no request.
                if (QustionAnswer_CustomAdapter.list.size() > 0) {

                    int reqCounter = 0;

                    // counts required questions left unanswered
                    for (int i = 0; i < QustionAnswer_CustomAdapter.list.size(); i++) {

                        // A question blocks submission only if its is_required is exactly "1" and
                        // its answer is the empty string. Example: three questions, two required,
                        // one of those still blank, gives reqCounter 1, so the toast shows instead
                        // of a send.
                        if (QustionAnswer_CustomAdapter.list.get(i).getIs_required().equals("1")
                                && QustionAnswer_CustomAdapter.list.get(i).getAnswer().equals("")) {
                            reqCounter++;
                        }
                    }


                    if (reqCounter == 0) {

                        // The five arrays are parallel, so index i in each belongs to the same
                        // list entry.
                        String[] questionNames = new String[QustionAnswer_CustomAdapter.list.size()];
                        String[] questionIds = new String[QustionAnswer_CustomAdapter.list.size()];
                        String[] answers = new String[QustionAnswer_CustomAdapter.list.size()];

                        String[] imageBase64 = new String[QustionAnswer_CustomAdapter.list.size()];
                        String[] imageNotes = new String[QustionAnswer_CustomAdapter.list.size()];


                        for (int i = 0; i < QustionAnswer_CustomAdapter.list.size(); i++) {

                            questionNames[i] = QustionAnswer_CustomAdapter.list.get(i).getQuestionnaire_name();
                            questionIds[i] = QustionAnswer_CustomAdapter.list.get(i).getId();
                            answers[i] = QustionAnswer_CustomAdapter.list.get(i).getAnswer();
                            imageBase64[i] = QustionAnswer_CustomAdapter.list.get(i).getImagebase64();
                            imageNotes[i] = QustionAnswer_CustomAdapter.list.get(i).getNotes();
                        }

                        // The questionnaire type id comes from the adapter's static object rather
                        // than from the details field, so the two must describe the same
                        // questionnaire.
                        sendQuestions(QustionAnswer_CustomAdapter.object.getId(), questionNames, questionIds, answers, imageBase64, imageNotes);


                    } else {
                        Toast.makeText(QuestionAnswerActivity.this, "it must be given answers for required questions.", Toast.LENGTH_SHORT).show();
                    }

                }


            }
        });


    }

    public void getQuestions() {

        progressdialog.show();

        Log.e("Newcheckingg", "get question method");
        UserDataSingleton singleton = UserDataSingleton.getInstance(this);

        // 30000 ms timeout; URL encoding is turned off for the post.
        asHclient.setTimeout(30000);
        asHclient.setURLEncodingEnabled(false);
        RequestParams reqParams = new RequestParams();

        // This action fetches the pending questionnaire, while sendQuestions uses get_drv_qdetail
        // to submit answers.
        reqParams.put("action", "send_drv_qdetail");
        // The check is on Drvid, but the value sent is drv_code. When Drvid is empty, the driver
        // code saved as QST_DRIVER_CODE is used instead, or "" if none was saved.
        if (singleton.Drvid.isEmpty()) {
            reqParams.put("driverID", sharedpreferences.getString("QST_DRIVER_CODE", ""));
            Log.e("Newcheckingg", "empty2  " + sharedpreferences.getString("QST_DRIVER_CODE", ""));
        } else {
            reqParams.put("driverID", singleton.drv_code);
        }


        String userDomain = singleton.domain;

        // With no domain in the singleton, the one stored by the session manager under
        // userDomainStr is used.
        if (userDomain.isEmpty()) {
            userDomain = um.getmsg(getApplicationContext(), "userDomainStr");
            Log.e("Newcheckingg", " URL if   " + userDomain);
        }

        Log.e("Newcheckingg", userDomain + "    " + reqParams + "    ");

        asHclient.post("https://" + userDomain + "/android/driver_login.php?", reqParams, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {

            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                try {
                    String result = new String(responseBody, "UTF-8");

                    Log.e("Newcheckingg", result);

                    JSONObject jsonObject = new JSONObject(result);

                    Log.e("Newcheckingg", "" + jsonObject);

                    String status = jsonObject.getString("status");

                    // Status is compared case-insensitively, so "TRUE" and "True" also count as a
                    // pending questionnaire.
                    if (status.equalsIgnoreCase("true")) {

                        // false is stored while a questionnaire is still to be answered; the else
                        // branch stores true before leaving.
                        editor.putBoolean("QST_DRIVER_LOGGEDIN_STATUS", false);
                        Log.e("Newcheckingg", "on success, if condition " + status);
                        editor.commit();


                        progressdialog.dismiss();

                        title.setVisibility(View.VISIBLE);
                        nextBtn.setVisibility(View.VISIBLE);


                        JSONArray dataArray = jsonObject.getJSONArray("data");

                        // Only the first questionnaire in data is used. An empty data array makes
                        // getJSONObject(0) throw, which ends in the catch block with the toast,
                        // after the views have already been made visible.
                        JSONObject questionnaireJson = dataArray.getJSONObject(0);

                        Log.e("Newcheckingg", "" + questionnaireJson);

                        String d_id = questionnaireJson.getString("id");
                        String d_questionnairetype = questionnaireJson.getString("questionnairetype");
                        String d_sort_order = questionnaireJson.getString("sort_order");
                        // is_na is read once at questionnaire level and passed unchanged to every
                        // question built below.
                        String d_is_na = questionnaireJson.getString("is_na");


                        ArrayList<SingleQuestionHelper> list = new ArrayList<SingleQuestionHelper>();

                        JSONArray array = questionnaireJson.getJSONArray("questions");
                        Log.e("Newcheckingg", "" + array);

                        for (int i = 0; i < array.length(); i++) {


                            JSONObject questionJson = array.getJSONObject(i);

                            String d_question_id = questionJson.getString("id");
                            String d_questionnaire_name = questionJson.getString("questionnaire_name");
                            String d_questionnaire_type_id = questionJson.getString("questionnaire_type_id");
                            String d_is_required = questionJson.getString("is_required");


                            // Questions keep the order of the response array, and the Next handler
                            // later reads and sends them in that order.
                            list.add(new SingleQuestionHelper(d_question_id, d_questionnaire_name, d_questionnaire_type_id, d_is_required, d_is_na));
                        }

                        details = new QuestionAnswerHelper(d_id, d_questionnairetype, d_sort_order, list);


                        adap = new QustionAnswer_CustomAdapter(QuestionAnswerActivity.this, details);
                        title.setText(details.getQuestionnairetype());
                        listView.setAdapter(adap);
                        listView.setExpanded(true);
                        adap.notifyDataSetChanged();

                        // Activity results from here on are forwarded to this adapter.
                        listen = adap;

                    } else {

                        progressdialog.dismiss();

                        Log.e("Newcheckingggg", "else  ques answer");

                        // true is stored before the activity finishes, so the main screen starts
                        // without this one left on the back stack.
                        editor.putBoolean("QST_DRIVER_LOGGEDIN_STATUS", true);
                        editor.commit();

                        final Intent mainActivityIntent = new Intent(QuestionAnswerActivity.this, MainFragmentActivity.class);
                        startActivity(mainActivityIntent);
                        QuestionAnswerActivity.this.finish();
                    }

                } catch (Exception e) {
                    Log.e("Newcheckingggg", "  " + e.getMessage());
                    Log.e("Newcheckingggg", "  Catch is running");
                    progressdialog.dismiss();
                    Toast.makeText(QuestionAnswerActivity.this, "Internet/Domain Issue.Try Again! ", Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

                progressdialog.dismiss();

                error.printStackTrace(System.out);
                Log.e("Newcheckingggg", "  " + error.getMessage());
                Log.e("Newcheckingggg", "  onFailure is running");


            }
        });
    }

    /**
     * The five arrays must have equal length and share indexes, since each position describes one
     * question.
     */
    public void sendQuestions(String question_type_id, String[] question, String[] question_id, String[] answer, String[] imagess, String[] images_notes) {

        progressdialog.show();

        UserDataSingleton singleton = UserDataSingleton.getInstance(this);

        asHclient.setTimeout(30000);
        asHclient.setURLEncodingEnabled(false);
        RequestParams reqParams = new RequestParams();


        // The vehicle id comes from vehicleidsave in both branches; only the source of the driver
        // ID differs.
        String vechle = null;
        if (singleton.Drvid.isEmpty()) {
            reqParams.put("driverID", sharedpreferences.getString("QST_DRIVER_CODE", ""));
            Log.e("Newcheckingg", "DrvidID is empty in send question " + "   vechle id =    DRvCode=  " + sharedpreferences.getString("QST_DRIVER_CODE", ""));
            vechle = sharedpreferences.getString("vehicleidsave", "");
        } else {
            reqParams.put("driverID", singleton.drv_code);
            Log.e("Newcheckingg", "DrvidID is not empty else in send question " + "   vechle id = " + sharedpreferences.getString("vehicleidsave", "") + "   DRvCode=  " + singleton.drv_code);
            vechle = sharedpreferences.getString("vehicleidsave", "");
        }

        reqParams.put("action", "get_drv_qdetail");

        // Each array is put under its own key in the same order, so the server can match question,
        // id, answer, image and notes by position.
        reqParams.put("qtype_id", question_type_id);
        reqParams.put("question", question);
        reqParams.put("questionIds", question_id);
        reqParams.put("answer", answer);
        reqParams.put("image", imagess);
        reqParams.put("notes", images_notes);

        reqParams.put("vehicleID", vechle);


        String userDomain = singleton.domain;

        if (userDomain.isEmpty()) {
            userDomain = um.getmsg(getApplicationContext(), "userDomainStr");
        }


        // Same endpoint as getQuestions; the action parameter decides whether it returns or stores
        // questionnaire data.
        asHclient.post("https://" + userDomain + "/android/driver_login.php?", reqParams, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {

            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                try {
                    // Dismissed before parsing, so the catch block below does not need to close
                    // the dialog.
                    progressdialog.dismiss();
                    String result = new String(responseBody, "UTF-8");
                    Log.i("sendDatadetails", result);

                    JSONObject jsonObject = new JSONObject(result);

                    String status = jsonObject.getString("status");

                    if (status.equalsIgnoreCase("true")) {

                        // The static list is emptied before reloading, so the next load does not
                        // keep this questionnaire's answers. A status other than "true" on that
                        // reload then opens the main screen.
                        QustionAnswer_CustomAdapter.list.clear();
                        getQuestions();

                    } else {
                        // On a false status the answers stay in the list, so the user can press
                        // Next again.
                        Toast.makeText(QuestionAnswerActivity.this, "Status False", Toast.LENGTH_SHORT).show();
                    }


                } catch (Exception e) {
                    // Parse errors are only printed, with no message shown to the user.
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

                // The answers remain in the adapter's list after a failure, so a later tap on Next
                // sends them again.
                progressdialog.dismiss();

                error.printStackTrace(System.out);
            }
        });
    }



    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Every activity result is handed to the adapter that implements CustomOnActivtyResult,
        // once a load has made one.
        if (listen != null) listen.onActivityResultMine(requestCode,resultCode,data);
    }
}
