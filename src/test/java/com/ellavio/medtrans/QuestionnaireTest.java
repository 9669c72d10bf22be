/*
 * Robolectric tests of the inspection questionnaire dave sees right after sign-in. Each question
 * is a ListView row with yes, no and N/A choices. A no opens a dialog that needs its own photo and
 * notes before it closes. Next sends the answers and moves to the next questionnaire or to the
 * main screen, and refuses while a required question is unanswered.
 */
package com.ellavio.medtrans;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;

import com.ellavio.medtrans.Activities.MainFragmentActivity;
import com.ellavio.medtrans.Activities.QuestionAnswerActivity;
import com.ellavio.medtrans.Adapters.QustionAnswer_CustomAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class QuestionnaireTest extends AppTestBase {
    private QuestionAnswerActivity screen;

    /**
     * The camera is installed before sign-in so photo requests from no-dialogs can be answered by
     * takePhoto.
     */
    @Before
    public void signInWithInspection() {
        installCamera();
        screen = signIn("dave", "dave123", QuestionAnswerActivity.class);
        waitUntil("the questionnaire", () -> "Pre-trip Vehicle Inspection".equals(text(screen, R.id.titleTv)));
    }

    /**
     * ListView only creates children for rows it has laid out, so this waits until the row exists.
     * The index is a child index, which matches the question's position while the list is at its
     * top.
     */
    private View row(int position) {
        ListView list = screen.findViewById(R.id.expandable_listview);
        waitUntil("row " + position, () -> list.getChildCount() > position);
        return list.getChildAt(position);
    }

    private Dialog answerNo(int position) {
        row(position).findViewById(R.id.nor).performClick();
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Answers yes, no with photo and notes, and N/A. The server then clears questionnaire 1's
     * pending flag and records each answer, with a non-empty image for question 102.
     */
    @Test
    public void answersWithPhotoAndNotesReachTheServerThenTheNextQuestionnaireThenTheMainScreen() throws Exception {
        row(0).findViewById(R.id.yesr).performClick();
        Dialog no = answerNo(1);
        no.findViewById(R.id.no_imageview).performClick();
        takePhoto(screen);
        ((EditText) no.findViewById(R.id.notesedittext)).setText("Left lamp broken");
        no.findViewById(R.id.submitbutton).performClick();
        assertFalse(no.isShowing());
        row(2).findViewById(R.id.not_available).performClick();
        screen.findViewById(R.id.nextBtnn).performClick();

        waitForServer("STATE questionnaire 1 pending yes -> no");
        waitForServer("question 101 'Are the tyres in good condition?' answer=yes");
        waitForServer("question 102", "answer=no notes='Left lamp broken'");
        assertFalse(server.printed("question 102", "image=0 chars"));
        waitForServer("question 103", "answer=N/A");

        // After the first questionnaire is sent the screen loads the second. Answering it and
        // pressing next closes the screen and opens the main activity.
        waitUntil("the next questionnaire", () -> "Wheelchair Lift Check".equals(text(screen, R.id.titleTv)));
        row(0).findViewById(R.id.yesr).performClick();
        screen.findViewById(R.id.nextBtnn).performClick();
        waitUntil("the main screen", screen::isFinishing);
        follow(screen, MainFragmentActivity.class);
    }

    @Test
    public void aRecycledRowShowsItsOwnQuestionsAnswerAndStoresANewOne() {
        row(0).findViewById(R.id.yesr).performClick();
        ListView list = screen.findViewById(R.id.expandable_listview);
        // When scrolling, the list hands a row that has gone off screen back for another question.
        View recycled = list.getAdapter().getView(1, row(0), list);
        assertFalse(((RadioButton) recycled.findViewById(R.id.yesr)).isChecked());
        recycled.findViewById(R.id.yesr).performClick();
        assertEquals("yes", QustionAnswer_CustomAdapter.list.get(1).getAnswer());
    }

    /**
     * A fresh screen, built without signing in, gets a cancelled result with null data before any
     * questions exist. It must neither crash nor finish.
     */
    @Test
    public void aResultBeforeTheQuestionsHaveLoadedIsIgnored() {
        QuestionAnswerActivity fresh = Robolectric.buildActivity(QuestionAnswerActivity.class).setup().get();
        fresh.onActivityResult(1, Activity.RESULT_CANCELED, null);
        assertFalse(fresh.isFinishing());
    }

    /**
     * Only question 1 is answered, so question 0 is still open. Next shows the required-answers
     * toast and makes no get_drv_qdetail request.
     */
    @Test
    public void nextRefusesWhileTheFirstRequiredQuestionIsUnanswered() {
        row(1).findViewById(R.id.yesr).performClick();
        screen.findViewById(R.id.nextBtnn).performClick();

        assertEquals("it must be given answers for required questions.", lastToast());
        assertFalse(server.printed("get_drv_qdetail"));
    }

    /**
     * The photo taken for the first no is not reused. The second no with notes only keeps its
     * dialog open and shows the image-and-notes toast.
     */
    @Test
    public void aLaterNoNeedsItsOwnPhoto() throws Exception {
        Dialog first = answerNo(0);
        first.findViewById(R.id.no_imageview).performClick();
        takePhoto(screen);
        ((EditText) first.findViewById(R.id.notesedittext)).setText("Worn tread");
        first.findViewById(R.id.submitbutton).performClick();

        Dialog second = answerNo(1);
        ((EditText) second.findViewById(R.id.notesedittext)).setText("Lamp out");
        second.findViewById(R.id.submitbutton).performClick();

        assertEquals("Image and notes are required.", lastToast());
        assertTrue(second.isShowing());
    }
}
