/*
 * Robolectric tests for the rating and update dialogs as the page bridge opens them, plus a rating
 * dialog built directly to test the feedback form. Dialogs are found through ShadowDialog and
 * driven by clicking buttons found by label or by setting the rating bar. AppDataManager is a
 * process-wide singleton, so the forced-update mark is cleared after each test to stop it carrying
 * into the next.
 */
package com.dradano.orderserv;

import static com.dradano.orderserv.AppRunner.bridge;
import static com.dradano.orderserv.AppRunner.idle;
import static com.dradano.orderserv.AppRunner.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.dradano.orderserv.util.AppDataManager;
import com.dradano.orderserv.util.RatingDialog;
import com.dradano.orderserv.util.UpdateDialog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DialogsTest {

    private static final String STORE = "market://details?id=com.dradano.orderserv";
    private static final String UPDATE_URL = "https://store.example/app";

    @After
    public void clearForcedUpdate() {
        AppDataManager.getInstance(RuntimeEnvironment.getApplication()).setForceUpdateNeeded(false);
    }

    /** The views of a type in the dialog, in layout order. */
    private static <T extends View> List<T> views(Dialog dialog, Class<T> type) {
        List<T> found = new ArrayList<>();
        // A breadth-first walk from the decor view, so views nearer the root come first and
        // siblings keep their layout order.
        List<View> queue = new ArrayList<>(List.of(dialog.getWindow().getDecorView()));
        while (!queue.isEmpty()) {
            View view = queue.remove(0);
            if (type.isInstance(view)) {
                found.add(type.cast(view));
            }
            // Views that are not groups skip the loop at once, because the instanceof test is
            // checked first.
            for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
                queue.add(((ViewGroup) view).getChildAt(i));
            }
        }
        return found;
    }

    private static void click(Dialog dialog, String label) {
        // Clicks the first button whose text matches exactly; with no match, orElseThrow fails the
        // test. idle then runs any work the click posted.
        views(dialog, Button.class).stream().filter(b -> b.getText().toString().equals(label))
                .findFirst().orElseThrow().performClick();
        idle();
    }

    @Test
    public void ratingAtOrAboveAndBelowThresholdOpensTheStoreThenCloses() throws Exception {
        // Runs twice, once at THRESHOLD and once at 1 star. The preferences are cleared each time
        // so the mark left by the first pass does not block the second dialog.
        for (float stars : new float[]{RatingDialog.THRESHOLD, 1}) {
            MainActivity activity = open(null);
            activity.getSharedPreferences(RatingDialog.PREFS, 0).edit().clear().commit();
            bridge(activity).ratingDialog();
            RatingDialog dialog = (RatingDialog) ShadowDialog.getLatestDialog();
            assertTrue(dialog.isShowing());
            // The title is the first TextView the walk finds, because it is added before the
            // buttons.
            TextView title = views(dialog, TextView.class).get(0);
            assertEquals(activity.getString(R.string.rating_dialog_experience), title.getText().toString());
            assertEquals(ContextCompat.getColor(activity, R.color.black), title.getCurrentTextColor());

            // Setting the rating from code goes through onRated. Both a high and a low rating are
            // expected to start a view of STORE.
            views(dialog, RatingBar.class).get(0).setRating(stars);
            assertEquals(STORE, shadowOf(activity).getNextStartedActivity().getDataString());
            // Real time passes before the looper is idled, and only then is the dialog expected to
            // be closed.
            Thread.sleep(1300);
            idle();
            assertFalse(dialog.isShowing());
        }
    }

    @Test
    public void neverButtonKeepsTheDialogFromShowingAgain() {
        MainActivity activity = open(null);
        bridge(activity).ratingDialog();
        click(ShadowDialog.getLatestDialog(), activity.getString(R.string.rating_never));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        bridge(activity).ratingDialog();
        // The second bridge call must show nothing new, so the count of dialogs ever shown stays
        // at one.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void feedbackFormRefusesEmptyTextAndSubmitsText() {
        MainActivity activity = open(null);
        List<String> submitted = new ArrayList<>();
        // No failed listener is set, so a 1-star rating falls back to the built-in feedback form.
        // Every colour id is set because each is resolved when its view is made.
        RatingDialog dialog = new RatingDialog.Builder(activity).title("Rate").formTitle("Feedback")
                .titleTextColor(R.color.black).positiveButtonTextColor(R.color.accent)
                .negativeButtonTextColor(R.color.grey_500).ratingBarColor(R.color.yellow)
                .onRatingBarFormSumbit(submitted::add).build();
        dialog.show();
        views(dialog, RatingBar.class).get(0).setRating(1);
        String submit = activity.getString(R.string.submit);
        // Submitting empty text must leave the list empty and the dialog open.
        click(dialog, submit);
        assertTrue(submitted.isEmpty());
        assertTrue(dialog.isShowing());

        views(dialog, EditText.class).get(0).setText("More sauce");
        click(dialog, submit);
        assertEquals(List.of("More sauce"), submitted);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void updatePopupOpensTheUrlAndClearsTheMark() {
        MainActivity activity = open(null);
        AppDataManager data = AppDataManager.getInstance(activity);
        bridge(activity).showUpdatePopup(UPDATE_URL);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof UpdateDialog && dialog.isShowing());
        // Not cancelable, so back presses and outside taps cannot close it. Opening the popup also
        // sets the forced-update mark.
        assertFalse(shadowOf(dialog).isCancelable());
        assertTrue(data.isForceUpdateNeeded());

        // Update must start a VIEW of the given url and clear the mark, yet leave the dialog open
        // until Cancel closes it.
        click(dialog, activity.getString(R.string.update));
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(UPDATE_URL, opened.getDataString());
        assertFalse(data.isForceUpdateNeeded());

        click(dialog, activity.getString(R.string.cancel));
        assertFalse(dialog.isShowing());
    }

    @Test
    public void updateWithEmptyUrlDoesNothingAndTheDialogClosesWithTheActivity() {
        ActivityController<MainActivity> controller = AppRunner.launch(AppRunner.link(null));
        MainActivity activity = controller.get();
        // With an empty url, Update starts nothing and the mark stays set.
        bridge(activity).showUpdatePopup("");
        Dialog dialog = ShadowDialog.getLatestDialog();
        click(dialog, activity.getString(R.string.update));
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(AppDataManager.getInstance(activity).isForceUpdateNeeded());

        // Destroying the activity must close the dialog that is still open.
        controller.destroy();
        assertFalse(dialog.isShowing());
    }
}
