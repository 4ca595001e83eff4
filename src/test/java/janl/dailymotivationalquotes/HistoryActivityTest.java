/*
 * Tests the history screen opened from the main screen's drawer. openHistory stores one fixed
 * quote before the first start, so the list holds two quotes with the fetched one first. The tests
 * drive rows through a long-press menu whose entries are, by index, details (0), remove (1) and
 * copy (2). They then check the dialog text, the clipboard, the database, the error flag and a
 * placed widget.
 */
package janl.dailymotivationalquotes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v4.app.NavUtils;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HistoryActivityTest extends AppTestBase {

    private static Activity openHistory() throws Exception {
        // The quote is stored before the first start, so the quote fetched on that start becomes
        // the newest.
        storeOwnQuote();
        MainActivity main = firstStart("Ann");
        drawer(main, R.id.nav_history);
        // The drawer entry starts the history activity, and follow brings it to the screen.
        return follow(main);
    }

    /** Long-presses row `row` and picks entry `entry` of its menu. */
    private static void longPress(Activity history, int row, int entry) {
        ((ListView) history.findViewById(R.id.listView)).getChildAt(row).performLongClick();
        // idle lets the long-click handler show its menu dialog before an item is clicked.
        idle();
        shadowOf((AlertDialog) latestDialog()).clickOnItem(entry);
        idle();
    }

    @Test
    public void listsStoredQuotesNewestFirst() throws Exception {
        Activity history = openHistory();
        Quote newest = db().getLastQuote();
        assertEquals("Total: 2", text(history, R.id.tv_count));
        ListView list = history.findViewById(R.id.listView);
        // The newest row ends with an extra line of three dots; the older row does not.
        assertEquals(newest.getQuoteWithMarks() + "\n" + newest.getAuthorWithTilde() + "\n...", list.getItemAtPosition(0));
        assertEquals("\"Luck is what happens when preparation meets opportunity.\"\n~ Seneca", list.getItemAtPosition(1));
        assertEquals(MainActivity.class.getName(), NavUtils.getParentActivityIntent(history).getComponent().getClassName());
        shadowOf(history).clickMenuItem(android.R.id.home);
    }

    @Test
    public void detailsAndCopyOfAQuote() throws Exception {
        Activity history = openHistory();
        longPress(history, 1, 0);
        assertEquals("Quote: Luck is what happens when preparation meets opportunity.\n\nAuthor: Seneca\n\nTopic: Success"
                + "\n\nDate provided: 01.12.2026", shadowOf((AlertDialog) latestDialog()).getMessage().toString());
        // Copy puts a space before the line break between quote and author.
        longPress(history, 1, 2);
        ClipboardManager clipboard = (ClipboardManager) history.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("\"Luck is what happens when preparation meets opportunity.\" \n~ Seneca",
                clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Quote is copied to clipboard.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void removeDeletesRefreshesWidgetsAndFlagsAnEmptyHistory() throws Exception {
        Activity history = openHistory();
        int widget = placeWidget(AppWidgetStatic.class, R.layout.app_widget_static);
        for (int left = 1; left >= 0; left--) {
            longPress(history, 0, 1);
            // Each round removes the top row, and the confirmation names that row's quote.
            assertTrue(dialogMessage().startsWith("Confirm removal of \n\n" + db().getAllQuotes().get(0).getQuoteWithMarks()));
            press(DialogInterface.BUTTON_POSITIVE);
            // The error flag is raised only when the last quote is removed.
            assertEquals(left == 0, prefs().getBoolean("requestError", false));
            // Removal starts the history screen again, so the new instance is followed.
            history = follow(history);
            assertEquals("Total: " + left, text(history, R.id.tv_count));
            assertEquals(left, db().getAllQuotes().size());
        }
        // The placed widget was redrawn with the empty prompt.
        assertTrue(widgetView(widget, R.id.appwidget_text2).getText().toString().startsWith("No quote available"));
    }
}
