/*
 * Tests the login screen through its text field, Continue button and back key, and also calls the
 * static name check directly. A valid name is stored with the first-time flag and opens the main
 * screen. An invalid name shows a toast naming the rule, stores nothing and starts nothing, and a
 * name already stored skips the form.
 */
package janl.dailymotivationalquotes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest extends AppTestBase {

    @Test
    public void validNameIsStoredAndOpensMainScreen() throws Exception {
        Activity login = logIn("Ann Lee");
        // logIn returns the login screen itself, not the screen it started.
        assertTrue(login instanceof LoginActivity);
        assertEquals("Ann Lee", prefs().getString("username", ""));
        assertTrue(prefs().getBoolean("firstTime", false));
        assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        // The policy text must carry exactly one link span.
        Spanned policy = (Spanned) ((TextView) login.findViewById(R.id.policyTxt)).getText();
        assertEquals(1, policy.getSpans(0, policy.length(), URLSpan.class).length);
    }

    @Test
    public void invalidNamesAreRefusedWithTheirMessage() throws Exception {
        Activity login = launch();
        // Each pair holds an input and the toast it must bring up.
        String[][] cases = {{"", "Name field cannot be empty"}, {"Ann3", "Name can only contain letters"},
                {"Ann  Lee", "Name cannot contain multiple spaces at once"}};
        for (String[] c : cases) {
            ((EditText) login.findViewById(R.id.namefield)).setText(c[0]);
            login.findViewById(R.id.continueBtn).performClick();
            assertEquals(c[1], ShadowToast.getTextOfLatestToast());
        }
        assertEquals("", prefs().getString("username", ""));
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void storedNameOpensMainScreenAtOnce() throws Exception {
        prefs().edit().putString("username", "Ann").apply();
        Activity login = launch();
        assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void checkLegitNameReportsTheFirstBrokenRule() {
        // Returns -1 for spacing problems, including a lone or leading space and a double space,
        // which is caught before the digit in the same input. It returns -2 for a character that
        // is neither a letter nor a space, and 0 when the name passes; a trailing space and
        // non-ASCII letters pass.
        assertEquals(-1, LoginActivity.checkLegitName(" "));
        assertEquals(-1, LoginActivity.checkLegitName(" Ann"));
        assertEquals(-1, LoginActivity.checkLegitName("a  1"));
        assertEquals(-2, LoginActivity.checkLegitName("Ann-Lee"));
        assertEquals(0, LoginActivity.checkLegitName("Ann "));
        assertEquals(0, LoginActivity.checkLegitName("Åse Bø"));
    }

    @Test
    public void backTwiceLeavesTheApp() throws Exception {
        Activity login = launch();
        // The first back press only shows the toast.
        login.onBackPressed();
        assertFalse(login.isFinishing());
        assertEquals("Please click BACK again to exit", ShadowToast.getTextOfLatestToast());
        // A tap between the presses does not stop the second back press from finishing the screen.
        login.findViewById(R.id.continueBtn).performClick();
        assertEquals("Name field cannot be empty", ShadowToast.getTextOfLatestToast());
        login.onBackPressed();
        assertTrue(login.isFinishing());
    }
}
