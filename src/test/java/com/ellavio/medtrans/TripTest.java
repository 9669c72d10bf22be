/*
 * Robolectric tests of a single trip, from the schedule row through the detail screen's status
 * buttons and dialogs to the pick-up and drop signatures. Most tests sign in and clock in, then
 * open a trip row by its id from a schedule tab. Opening pauses main, which must be resumed before
 * another trip is opened. Status changes are checked in the server's printed lines, such as trip
 * 5301 moving from status 9 to 5, and in the detail screen closing.
 */
package com.ellavio.medtrans;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.ellavio.medtrans.Activities.MainFragmentActivity;
import com.ellavio.medtrans.Activities.SchedualDetailActivity;
import com.ellavio.medtrans.Activities.Signature_PD_Activity;
import com.ellavio.medtrans.Fragments.HomeScreenFragment;
import com.ellavio.medtrans.Fragments.NextScheduleScreenFragment;
import com.ellavio.medtrans.Fragments.ScheduleScreenFragment;
import com.github.gcacace.signaturepad.views.SignaturePad;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class TripTest extends AppTestBase {
    /**
     * The signed-in main activity; trip rows are searched in its fragments and detail screens are
     * followed from it.
     */
    private MainFragmentActivity main;

    private void signInAndClockIn(String user, String password) {
        main = signInToMain(user, password);
        clockIn();
    }

    /**
     * Skipped when the clock is hidden, as for bob. Otherwise the second radio choice is clicked
     * if the dialog shows one, and the home label is waited on until it reads "Clock Out".
     */
    private void clockIn() {
        View home = fragment(main, HomeScreenFragment.class).getView();
        if (home.findViewById(R.id.linearClock).getVisibility() == View.VISIBLE) {
            home.findViewById(R.id.checkInCheckOutButton).performClick();
            Dialog odometer = ShadowDialog.getLatestDialog();
            if (odometer != null && odometer.isShowing() && odometer.findViewById(R.id.radio) != null) {
                ((ViewGroup) odometer.findViewById(R.id.radio)).getChildAt(1).performClick();
            }
            waitUntil("clock in", () -> "Clock Out".equals(text(home, R.id.checkInTimeTV)));
        }
    }

    /**
     * Rows load after a server reply, so the search is retried until a row appears. The
     * one-element array carries the match out of the lambda.
     */
    private View row(Class<? extends androidx.fragment.app.Fragment> tab, String tdid) {
        View list = fragment(main, tab).getView();
        View[] found = new View[1];
        waitUntil("row " + tdid, () -> (found[0] = findRow((ViewGroup) list, tdid)) != null);
        return found[0];
    }

    /** The schedule row of the trip: the row layout that holds its id and its details button. */
    private static View findRow(ViewGroup group, String tdid) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child.getId() == R.id.callIdTV && tdid.equals(((TextView) child).getText().toString())) {
                View row = child;
                while (row.findViewById(R.id.callDetailesIM) == null) row = (View) row.getParent();
                return row;
            }
            if (child instanceof ViewGroup) {
                View inner = findRow((ViewGroup) child, tdid);
                if (inner != null) return inner;
            }
        }
        return null;
    }

    private SchedualDetailActivity open(String tdid) {
        return open(ScheduleScreenFragment.class, tdid);
    }

    /**
     * The detail activity comes to the front, so main is paused to match the lifecycle; callers
     * resume mainController before opening another trip.
     */
    private SchedualDetailActivity open(Class<? extends androidx.fragment.app.Fragment> tab, String tdid) {
        row(tab, tdid).findViewById(R.id.callDetailesIM).performClick();
        mainController.pause();
        return follow(main, SchedualDetailActivity.class);
    }

    private static int shown(SchedualDetailActivity detail, int id) {
        return detail.findViewById(id).getVisibility();
    }

    /** Presses the detail's status button and returns the status dialog that it opens. */
    private static View statusDialog(SchedualDetailActivity detail) {
        detail.findViewById(R.id.callUpdateButton).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        return dialog.findViewById(R.id.callStatusRadioGroup).getRootView();
    }

    /**
     * Confirms the drop alert, then waits for the dialog that holds the drop_millage field,
     * because that dialog opens only after the confirmation.
     */
    private static Dialog confirmDrop() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil("the drop odometer dialog", () -> ShadowDialog.getLatestDialog().findViewById(R.id.drop_millage) != null);
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Trip 5301 is only assigned, so acknowledge and cancel are shown and the status button is
     * hidden. The phone number opens the dialer and the address opens navigation.
     */
    @Test
    public void detailShowsTheTripAndItsButtonsFollowTheStatus() {
        signInAndClockIn("carol", "carol 1&2#3");
        SchedualDetailActivity assigned = open("5301");
        assertEquals("5301", text(assigned, R.id.sd_callIdTV));
        assertEquals("John Carter", text(assigned, R.id.sd_clientNameTV));
        assertEquals("12 Elm Street", text(assigned, R.id.sd_clientAddressTV));
        assertEquals("08:30", text(assigned, R.id.sd_pickupTimeTV));
        assertEquals(View.VISIBLE, shown(assigned, R.id.callAcknowledgeButton));
        assertEquals(View.VISIBLE, shown(assigned, R.id.callCancelButton));
        assertEquals(View.GONE, shown(assigned, R.id.callUpdateButton));
        assigned.findViewById(R.id.sd_clientPhoneTV).performClick();
        Intent dial = shadowOf(assigned).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:5550100", dial.getData().toString());
        assigned.findViewById(R.id.sd_clientAddressTV).performClick();
        assertEquals("google.navigation:q=12 Elm Street", shadowOf(assigned).getNextStartedActivity().getData().toString());

        // Each later status gives the status button its next step as a label, for example 5303
        // reads "Picked Up". Main is resumed on each pass because open() paused it.
        String[][] byStatus = {{"5302", "Arrived"}, {"5303", "Picked Up"}, {"5304", "Drop Patient"}};
        for (String[] trip : byStatus) {
            mainController.resume();
            SchedualDetailActivity detail = open(trip[0]);
            assertEquals(trip[1], text(detail, R.id.callUpdateButton));
            assertEquals(View.VISIBLE, shown(detail, R.id.callUpdateButton));
            assertEquals(View.GONE, shown(detail, R.id.callAcknowledgeButton));
        }
    }

    /**
     * Without clocking in, opening today's trip shows the clock-in toast and hides the status
     * button. After clocking in, tomorrow's trip 6001 still hides acknowledge and cancel.
     */
    @Test
    public void withoutClockingInOrForTomorrowNoStatusCanBeChanged() {
        main = signInToMain("carol", "carol 1&2#3");
        SchedualDetailActivity today = open("5302");
        assertEquals("You have to ClockIn First, For update call status.", lastToast());
        assertEquals(View.GONE, shown(today, R.id.callUpdateButton));

        mainController.resume();
        clockIn();
        SchedualDetailActivity tomorrow = open(NextScheduleScreenFragment.class, "6001");
        assertEquals(View.GONE, shown(tomorrow, R.id.callAcknowledgeButton));
        assertEquals(View.GONE, shown(tomorrow, R.id.callCancelButton));
    }

    /**
     * Acknowledging moves 5301 from status 9 to 5 and closes the detail. After main resumes, the
     * reloaded list shows it in the remaining section rather than pending.
     */
    @Test
    public void acknowledgeTurnsAnAssignedTripIntoAnAcknowledgedOne() {
        signInAndClockIn("carol", "carol 1&2#3");
        SchedualDetailActivity detail = open("5301");
        detail.findViewById(R.id.callAcknowledgeButton).performClick();

        waitForServer("STATE trip 5301 status 9 -> 5");
        waitUntil("the detail to close", detail::isFinishing);
        mainController.resume();
        View schedule = fragment(main, ScheduleScreenFragment.class).getView();
        waitUntil("the list to reload", () -> findRow(schedule.findViewById(R.id.pendingScheduleLinearLayout), "5301") == null
                && findRow(schedule.findViewById(R.id.remainingScheduleLinearLayout), "5301") != null);
    }

    /**
     * Denying clears the trip's driver on the server. The row is then checked to be gone from the
     * whole schedule tab after a second list request.
     */
    @Test
    public void denyTakesTheTripOffTheDriver() {
        signInAndClockIn("carol", "carol 1&2#3");
        SchedualDetailActivity detail = open("5301");
        detail.findViewById(R.id.callCancelButton).performClick();

        waitForServer("STATE trip 5301 drv_id D300 -> ");
        mainController.resume();
        View schedule = fragment(main, ScheduleScreenFragment.class).getView();
        waitUntil("the list to reload", () -> server.count("action=getPendingSchedule_List driverID") >= 2
                && findRow((ViewGroup) schedule, "5301") == null);
    }

    /**
     * For an acknowledged trip the status dialog asks about arrival, and confirming moves it from
     * 5 to 10.
     */
    @Test
    public void arrivedGoesThroughTheStatusDialog() {
        signInAndClockIn("carol", "carol 1&2#3");
        SchedualDetailActivity detail = open("5302");
        View dialog = statusDialog(detail);
        assertEquals("Have you arrived at patient location?", text(dialog, R.id.alertmsg));
        dialog.findViewById(R.id.callAcknowledgeButton).performClick();

        waitForServer("STATE trip 5302 status 5 -> 10");
        waitUntil("the detail to close", detail::isFinishing);
    }

    /**
     * The pick-up dialog shows its option boxes. Confirming with an empty odometer sets "Field
     * required" on the field and sends no updateCurrentTrip_Status request.
     */
    @Test
    public void pickUpRecordsItsChoicesAndNeedsTheOdometer() {
        signInAndClockIn("carol", "carol 1&2#3");
        SchedualDetailActivity detail = open("5303");
        View dialog = statusDialog(detail);
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.pickedStatusOptionsLinearLayout).getVisibility());
        dialog.findViewById(R.id.paperWorkCheckBox).performClick();
        dialog.findViewById(R.id.medicationCheckBox).performClick();
        ((EditText) dialog.findViewById(R.id.commentsBoxET)).setText("Needs a walker");
        EditText odometer = dialog.findViewById(R.id.edt_pickup_millage);
        dialog.findViewById(R.id.callAcknowledgeButton).performClick();
        assertEquals("Field required", odometer.getError().toString());
        assertFalse(server.printed("updateCurrentTrip_Status"));

        // With the reading entered, the server records status 6 together with the checked boxes,
        // the comment and the start mileage.
        odometer.setText("23456");
        dialog.findViewById(R.id.callAcknowledgeButton).performClick();

        waitForServer("STATE trip 5303 status 10 -> 6");
        waitForServer("STATE trip 5303 paperwork", "-> Yes");
        waitForServer("STATE trip 5303 medication", "-> Yes");
        waitForServer("STATE trip 5303 comments", "-> Needs a walker");
        waitForServer("STATE trip 5303 startMilage", "-> 23456");
    }

    /**
     * The pick-up dialog also offers no-show, which sets status 7.
     */
    @Test
    public void noShowMarksTheTripNotAtHome() {
        signInAndClockIn("carol", "carol 1&2#3");
        SchedualDetailActivity detail = open("5303");
        View dialog = statusDialog(detail);
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.callnoshowButton).getVisibility());
        dialog.findViewById(R.id.callnoshowButton).performClick();

        waitForServer("STATE trip 5303 status 10 -> 7");
    }

    /**
     * bob's clock is hidden, so clockIn does nothing; the server's clocked-in flag is waited on
     * instead. His status button then sets status 10 without opening the dialog.
     */
    @Test
    public void withQuestionsHiddenArrivedGoesStraightThrough() {
        signInAndClockIn("bob", "bob123");
        waitUntil("clocked in by the server", () -> app.getSharedPreferences("com.ellavio.nemt_disptach_hospic", 0).getBoolean("UserClockIn", false));
        SchedualDetailActivity detail = open("5101");
        detail.findViewById(R.id.callUpdateButton).performClick();

        waitForServer("STATE trip 5101 status 5 -> 10");
        waitUntil("the detail to close", detail::isFinishing);
    }

    /** Signs alice in and picks up trip 5001 with an odometer reading, which opens the pick-up signature. */
    private Signature_PD_Activity pickUpToSignature() {
        // alice's trip 5001 is at the pick-up step. Entering an odometer reading and confirming
        // opens the signature screen from the detail screen.
        signInAndClockIn("alice", "alice123");
        SchedualDetailActivity detail = open("5001");
        View dialog = statusDialog(detail);
        ((EditText) dialog.findViewById(R.id.edt_pickup_millage)).setText("34567");
        dialog.findViewById(R.id.callAcknowledgeButton).performClick();
        return follow(detail, Signature_PD_Activity.class);
    }

    /**
     * Saving the signature uploads it and marks the trip picked up with the start mileage.
     * Paperwork is No because its box was never checked, and no SignaturePad folder is left in
     * public Pictures.
     */
    @Test
    public void pickUpSignatureIsUploadedThenTheTripIsPickedUp() {
        Signature_PD_Activity signature = pickUpToSignature();
        sign(signature);
        signature.findViewById(R.id.save_button).performClick();

        waitForServer("STATE trip 5001 status 10 -> 6");
        waitForServer("STATE trip 5001 pick signature");
        waitForServer("STATE trip 5001 startMilage", "-> 34567");
        waitForServer("STATE trip 5001 paperwork", "-> No");
        assertFalse(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "SignaturePad").exists());
        waitUntil("the signature screen to close", signature::isFinishing);
    }

    @Test
    public void aSignatureThatCannotBeSavedIsNotSent() throws Exception {
        Signature_PD_Activity signature = pickUpToSignature();
        // A file stands where the signatures' folder goes, so nothing can be written there.
        assertTrue(new File(signature.getFilesDir(), "SignaturePad").createNewFile());
        sign(signature);
        signature.findViewById(R.id.save_button).performClick();

        // The save fails with a toast and the screen stays open; after a further second no
        // signature upload has been requested.
        assertEquals("Signature not saved. Try Again!", lastToast());
        assertFalse(signature.isFinishing());
        runFor(1);
        assertFalse(server.printed("patientSignatureUploader"));
    }

    /**
     * For alice's 5002 the status button asks to confirm the drop, then asks for the drop odometer
     * and refuses an empty value. With 34600 entered the dialog closes and the signature screen
     * opens.
     */
    @Test
    public void dropSignatureIsUploadedWithTheDropOdometerAndClearEmptiesThePad() {
        signInAndClockIn("alice", "alice123");
        SchedualDetailActivity detail = open("5002");
        detail.findViewById(R.id.callUpdateButton).performClick();
        Dialog drop = confirmDrop();
        drop.findViewById(R.id.btnEnterDropMillage).performClick();
        assertEquals("Field required", ((EditText) drop.findViewById(R.id.drop_millage)).getError().toString());
        ((EditText) drop.findViewById(R.id.drop_millage)).setText("34600");
        drop.findViewById(R.id.btnEnterDropMillage).performClick();
        assertFalse(drop.isShowing());

        Signature_PD_Activity signature = follow(detail, Signature_PD_Activity.class);
        sign(signature);
        // Clear empties the pad and disables save until the driver signs again.
        signature.findViewById(R.id.clear_button).performClick();
        assertTrue(((SignaturePad) signature.findViewById(R.id.signature_pad)).isEmpty());
        assertFalse(signature.findViewById(R.id.save_button).isEnabled());
        sign(signature);
        signature.findViewById(R.id.save_button).performClick();

        // The signed drop sets status 4 and uploads the drop signature with the end mileage.
        waitForServer("STATE trip 5002 status 6 -> 4");
        waitForServer("STATE trip 5002 drop signature");
        waitForServer("STATE trip 5002 endMilage", "-> 34600");
    }

    /**
     * carol's 5304 drop asks for no signature: the odometer alone sets status 4 with the end
     * mileage and closes the detail.
     */
    @Test
    public void dropWithoutSignatureSendsTheOdometer() {
        signInAndClockIn("carol", "carol 1&2#3");
        SchedualDetailActivity detail = open("5304");
        detail.findViewById(R.id.callUpdateButton).performClick();
        Dialog drop = confirmDrop();
        ((EditText) drop.findViewById(R.id.drop_millage)).setText("45678");
        drop.findViewById(R.id.btnEnterDropMillage).performClick();

        waitForServer("STATE trip 5304 status 6 -> 4");
        waitForServer("STATE trip 5304 endMilage", "-> 45678");
        waitUntil("the detail to close", detail::isFinishing);
    }
}
