/*
 * Shows the name-entry screen. On start it may refresh both home-screen widgets. It sends the user
 * straight on to MainActivity when a username is already stored in the preferences file named by
 * MainActivity.PREF_NAME. Otherwise it checks a typed name with checkLegitName before saving it
 * and opening MainActivity. That preferences file is the state this screen shares with the rest of
 * the app, holding a "username" string and a "firstTime" flag. A back press clears the field, and
 * a second press within two seconds closes the app's activities.
 */
package janl.dailymotivationalquotes;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.constraint.ConstraintLayout;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

public class LoginActivity extends AppCompatActivity {

    /**
     * Set by the first back press and cleared 2000 ms later by a posted Runnable; while it is
     * true, another back press exits.
     */
    private boolean doubleBackToExitPressedOnce = false;

    private ConstraintLayout cLayout;
    private EditText namefield;
    private TextView policyTxt;
    private Button btn;
    private SharedPreferences sharedPref;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        cLayout = findViewById(R.id.loginConstraint);
        // Tapping the layout background outside the text field hides the soft keyboard.
        cLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainActivity.hideKeyboard(LoginActivity.this);
            }
        });

        // Only when MainActivity.firstTime is set do both widget kinds receive their update
        // action, each with a text size of 0.
        if (MainActivity.firstTime) {
            updateWidgets(AppWidgetDynamic.UPDATE_ACTION, AppWidgetStatic.UPDATE_ACTION);
        }

        sharedPref = getSharedPreferences(MainActivity.PREF_NAME, Context.MODE_PRIVATE);

        // An empty string is the default when no name was ever saved, so any stored name means
        // login already happened. onCreate does not return after starting MainActivity, so the
        // views below are still set up.
        if (!sharedPref.getString("username", "").equals("")) {
            Intent welIntent = new Intent(this, MainActivity.class);
            startActivity(welIntent);
        }

        btn = findViewById(R.id.continueBtn);

        policyTxt = findViewById(R.id.policyTxt);
        final String PRIVACY_POLICY = "https://privacypolicies.com/privacy/view/215aa3791c51e3f1ef8fb8f872f78b79";
        policyTxt.setClickable(true);
        // LinkMovementMethod makes the anchor produced by Html.fromHtml open its target when
        // tapped; without it the link text would not react.
        policyTxt.setMovementMethod(LinkMovementMethod.getInstance());
        String text = "<a href='" + PRIVACY_POLICY + "'> Privacy Policy </a>";
        policyTxt.setText(Html.fromHtml(text));

        namefield = findViewById(R.id.namefield);
        namefield.setText("");
        namefield.setHint("What is your name?");

        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Results map to messages: -1 means the space rule was broken, -2 means a
                // character is neither an accepted letter nor a space, and -3 means the field is
                // empty. 0 is the only success value.
                int correctNameRes = checkLegitName(namefield.getText().toString());
                if(correctNameRes==-1) {
                    Toast.makeText(LoginActivity.this, "Name cannot contain multiple spaces at once", Toast.LENGTH_SHORT).show();
                } else if(correctNameRes==-2) {
                    Toast.makeText(LoginActivity.this, "Name can only contain letters", Toast.LENGTH_SHORT).show();
                } else if(correctNameRes==-3) {
                    Toast.makeText(LoginActivity.this, "Name field cannot be empty", Toast.LENGTH_SHORT).show();
                } else {
                    // Only a name that returned 0 reaches here. It is stored as typed, single
                    // inner spaces and one trailing space included, together with firstTime set to
                    // true. apply writes in the background before MainActivity starts.
                    SharedPreferences.Editor edit = sharedPref.edit();
                    edit.putString("username", namefield.getText().toString());
                    edit.putBoolean("firstTime", true);
                    edit.apply();

                    Intent welIntent = new Intent(LoginActivity.this, MainActivity.class);
                    startActivity(welIntent);
                }
            }
        });
    }

    /**
     * Scans the name once, with consecutiveSpaces remembering whether the previous character was a
     * space; the first failing character decides the code. Examples: "" gives -3. " Ann" gives -1,
     * because the leading space sets the flag and that same character then hits the double-space
     * check. "Ann  Lee" gives -1 at the second space, and "Ann1" gives -2 at '1'. "Ann Lee" and
     * "Ann " both give 0.
     */
    public static int checkLegitName(String s) {
        if(s.length() < 1) return -3;

        boolean consecutiveSpaces = false;
        char charAt;

        for(int i=0; i<s.length(); i++) {
            charAt = s.charAt(i);

            if(i==0 && charAt == ' ') {
                if(s.length() == 1) return -1;
                consecutiveSpaces = true; //A leading space is treated like a preceding space, so it is rejected
            }
            if(charAt == ' ' && consecutiveSpaces) return -1; //Multiple spaces in a row are not allowed
            if(charAt == ' ') consecutiveSpaces = true;
            // Digits, punctuation, hyphens and letters that isLetterAZ does not accept all end the
            // scan with -2.
            if(!isLetterAZ(charAt) && charAt != ' ') return -2; /*For characters that are neither letters nor spaces*/
            if(isLetterAZ(charAt)) consecutiveSpaces = false;
        }

        return 0;
    }

    @Override
    public void onBackPressed() {
        namefield.setText("");
        namefield.setHint("Type in your name");
        // On a second press inside the 2000 ms window, finishAffinity closes this activity and
        // those below it in the same task.
        if (doubleBackToExitPressedOnce) {
            finishAffinity();
        }

        this.doubleBackToExitPressedOnce = true;
        Toast.makeText(this, "Please click BACK again to exit", Toast.LENGTH_SHORT).show();

        // The Handler is created on the main thread, so the reset runs on the UI thread two
        // seconds after this press.
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                doubleBackToExitPressedOnce = false;
            }
        }, 2000);
    }

    /**
     * Sends one broadcast to each widget provider, both with text size 0.
     */
    private void updateWidgets(String widgetTypeAuto, String widgetTypeStatic) {
        updateWidgetDynamic(widgetTypeAuto, 0);
        updateWidgetStatic(widgetTypeStatic, 0);
    }

    private void updateWidgetDynamic(String action, int textSize) {
        Intent intent = new Intent(LoginActivity.this, AppWidgetDynamic.class);
        intent.setAction(action);
        intent.putExtra(AppWidgetDynamic.TXT_SIZE, textSize);
        sendBroadcast(intent);
    }

    private void updateWidgetStatic(String action, int textSize) {
        Intent intent = new Intent(LoginActivity.this, AppWidgetStatic.class);
        intent.setAction(action);
        intent.putExtra(AppWidgetStatic.TXT_SIZE, textSize);
        sendBroadcast(intent);
    }

    /**
     * Accepts ASCII A–Z and a–z plus æ, ø and å in both cases; other accented letters such as é
     * are rejected.
     */
    private static boolean isLetterAZ(char c) {
        return ( 'A'<=c && c<='Z' || 'a'<=c && c<='z' || c=='æ' || c=='Æ' ||  c=='ø' || c=='Ø'|| c == 'å' || c == 'Å');
    }
}
