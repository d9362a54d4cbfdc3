package prinenix.geocam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import prinenix.geocam.util.PreferenceLoader;

@RunWith(RobolectricTestRunner.class)
public class ActionsTest {

    @Test
    public void helpOpensTheHelpAddress() {
        GeoCam activity = AppRule.start().get();
        // Clicks the drawer entry by its label and runs the queued work before returning.
        DrawerTest.open(activity, R.string.menu_help);
        Intent help = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, help.getAction());
        assertEquals("http://www.vendor.example/", help.getDataString());
    }

    @Test
    public void rateAsksOpensTheStoreAndRemovesTheRateButtonForGood() {
        GeoCam activity = AppRule.start().get();
        DrawerTest.open(activity, R.string.menu_rate);
        // Accepting the rating prompt. idle runs what the click posted before the checks.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRule.idle();
        assertEquals("market://details?id=com.calrevex", shadowOf(activity).getNextStartedActivity().getDataString());
        assertNull(activity.findViewById(R.id.rateImage));
        // The rating is stored as 1 under HAS_RATED_KEY.
        assertEquals(1, activity.getSharedPreferences(PreferenceLoader.SHARED_PREF_NAME, 0).getInt(PreferenceLoader.HAS_RATED_KEY, 0));

        // A fresh launch reads the stored flag, so the rate button stays gone on later starts.
        assertNull(AppRule.start().get().findViewById(R.id.rateImage));
    }

    @Test
    public void exitAsksFirst() {
        GeoCam activity = AppRule.start().get();
        DrawerTest.open(activity, R.string.menu_exit);
        AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(question.isShowing());
        assertEquals(activity.getString(R.string.exit), shadowOf(question).getMessage().toString());
        // The negative button only dismisses the question. The activity keeps running.
        question.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertTrue(!activity.isFinishing());
    }

    @Test
    public void sendLogsRefusesAWrongPassword() {
        GeoCam activity = AppRule.start().get();
        DrawerTest.open(activity, R.string.menu_logs);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog's custom view is the password field itself.
        EditText password = (EditText) shadowOf(ask).getView();
        assertNotNull(password);
        password.setText("guess");
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRule.idle();
        assertEquals(activity.getString(R.string.wrongpass), ShadowToast.getTextOfLatestToast());
        // With a wrong password, no send intent is started.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
