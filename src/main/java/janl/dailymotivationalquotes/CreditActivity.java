/*
 * Shows a fixed version label and a help text built from the static statements array, with a
 * toolbar whose home button navigates up. onCreate joins the array through arrayToString into one
 * TextView, then installs the toolbar as the action bar.
 */
package janl.dailymotivationalquotes;

import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.TextView;

public class CreditActivity extends AppCompatActivity {

    /**
     * Each entry becomes one paragraph of the info text, in this order.
     */
    private static String[] statements = {"A new quote will be provided for you every midnight at 00.00 (AM).",
            "Notification time is set to 12.00 (PM) as default and can be changed in the settings menu.",
            "There are options to copy your daily quote to clipboard in the main screen in the top right corner and in the history list by long pressing chosen quote.",
            "You are also free to change quote topic in settings, but motivation is default.",
            "There are two types of widgets available for you as well. " +
                    "A dynamic one that auto scrolls a line from right to left to make it readable, and stops when clicking at it. " +
                    "A static one that contains multiple lines. You can also change the text size of your widgets in the settings.",
            "If you by some reason want to change your name, this is possible in settings as well.",
            "~ Thanks you for using Daily Motivation! ~"};
    private TextView textView_version;
    private TextView textView_info;
    private Toolbar mToolbar;

    /**
     * Appends every entry followed by a blank line, so the result ends with two newlines. For
     * example, {"a", "b"} gives "a\n\nb\n\n", and an empty array gives an empty string.
     */
    private String arrayToString(String[] array){
        String result = "";

        for(String string : array){
            result += string + "\n\n";
        }

        return result;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_credit);

        textView_version = findViewById(R.id.tv_version);
        textView_version.setText("v 2.3");
        textView_info = findViewById(R.id.tv_info);
        textView_info.setText(arrayToString(statements));

        mToolbar = findViewById(R.id.toolbar_credit);
        setSupportActionBar(mToolbar);
        // Runs after setSupportActionBar so the up arrow is enabled on the toolbar just installed.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(android.view.MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:  //Back button
                // navigateUpFromSameTask goes to the parent activity declared for this one in the
                // manifest.
                NavUtils.navigateUpFromSameTask(this);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
