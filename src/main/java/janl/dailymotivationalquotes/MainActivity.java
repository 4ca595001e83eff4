package janl.dailymotivationalquotes;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TimePickerDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.design.widget.NavigationView;
import android.support.v4.app.NotificationCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.method.ScrollingMovementMethod;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.NumberPicker;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Main screen. It shows the latest stored quote, schedules the daily alarms, pushes updates to
 * both widgets and hosts the settings, ad and navigation menus. Quotes come from the forismatic
 * API, and DBHandler holds their history.
 */
@SuppressWarnings("CanBeFinal")
public class MainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {

    // Default texts and preference file name
    private static final String CREATOR_SIGNATURE = "~ Message from the creator ~";
    private static final String CREATOR_MESSAGE = "Please enable internet connection to receive a quote.";
    /**
     * The preference file that every read and write in this class uses.
     */
    public static final String PREF_NAME = "storageFile";
    // Constants for timepicker
    private static final int DIALOG_ID = 99372;
    /**
     * These are static, so the chosen time outlives a recreated activity within the process. The
     * default of 12:00 matches the text set in onCreate and the fallbacks in
     * NewQuoteTask.onPostExecute.
     */
    private static int minute_x;
    private static int hour_x = 12;

    // Variable for quote of the day
    private static Quote quote_of_the_day;
    // Variable for user name
    private static String username = "";
    private TextView textView_nav_header;
    private TextView textView_quote, textView_author, textView_time;
    private boolean doubleBackToExitPressedOnce = false;
    // Link for api service
    public static String[] urlQuoteApi = {"http://api.forismatic.com/api/1.0/?method=getQuote&key=motivational&format=json&lang=en",
                                          "http://api.forismatic.com/api/1.0/?method=getQuote&key=inspirational&format=json&lang=en",
                                          "http://api.forismatic.com/api/1.0/?method=getQuote&key=success&format=json&lang=en",
                                          "http://api.forismatic.com/api/1.0/?method=getQuote&key=happiness&format=json&lang=en",
                                          "http://api.forismatic.com/api/1.0/?method=getQuote&key=learning&format=json&lang=en",
                                          "http://api.forismatic.com/api/1.0/?method=getQuote&key=positive&format=json&lang=en",
                                          "http://api.forismatic.com/api/1.0/?method=getQuote&key=strength&format=json&lang=en"};
    
    // Topic names which correspond to api links above
    public static String[] topics = new String[]{"Motivational", "Inspirational", "Success", "Happiness", "Learning", "Positive", "Strength"};
    
    // User selected topics
    private String[] selectedTopics = topics.clone();
    /**
     * topics, urlQuoteApi, selectedTopics and topicsEnabled are parallel by index: entry i of each
     * refers to the same topic. A topic added to one must be added to all of them at the same
     * position. In selectedTopics, a null entry marks a disabled topic.
     */
    private boolean[] topicsEnabled = new boolean[topics.length];
    
    // Progress bar shown when ads are loading
    private ProgressBar adsPBar;
    
    // Rewarded Video Ad:
    private RewardedVideoAd mRewardedVideoAd;
    
    // Flag for first startup:
    public static boolean firstTime;
    
    // Flag for dynamic rewarded video Ad:
    private static boolean wantsToWatch;
    
    // A database handle
    private DBHandler dbHandler;
    
    // A number picker for widget text size
    private NumberPicker np;
    
    // A flag for chosen widget type
    private int chosenWidget = 0;
    
    // Temporary array for choosing the topic
    private String[] tempTopics;
    
    
    /**
     * Order matters here. checkFirstRun must come before getTopicValues, because on a first
     * install it is checkFirstRun that writes the "all topics on" defaults. Without them every
     * topic would read as false.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        
        // Instantiate a database handle
        dbHandler = new DBHandler(this, null, null, 1);
        
        // Link variables to resource ids
        textView_quote = findViewById(R.id.tv_quote);
        textView_quote.setMovementMethod(new ScrollingMovementMethod());
        textView_author = findViewById(R.id.tv_author);
        textView_time = findViewById(R.id.tv_time);
        adsPBar = findViewById(R.id.adsProgressBar);
        
        // Set default text to textviews
        textView_author.setText(CREATOR_SIGNATURE);
        textView_quote.setText(CREATOR_MESSAGE);
        textView_time.setText("Time for daily notifications is set to 12:00.");

        // Initialize ads:
        MobileAds.initialize(getApplicationContext(), getString(R.string.admob_app_id));
        // Listener, pause and resume calls on this instance only happen when the network was
        // reachable at that moment.
        mRewardedVideoAd = MobileAds.getRewardedVideoAdInstance(this);
        
        // Initialize banner ad:
        setBannerAds();
        
        // Set the ad listener for rewarded video:
        if (CheckNetwork.isInternetAvailable(this)){
            // Offline at creation means no listener is set, so the rewarded-ad callbacks below
            // never run in this activity instance.
            setRewardedVideoListener();
        }
        
        // Make toolbar:
        Toolbar toolbar = findViewById(R.id.toolbar_main);
        setSupportActionBar(toolbar);

        // Make hamburger button for Navigation Drawer
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();
        
        // Make Navigation Drawer:
        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        View headerView = navigationView.getHeaderView(0);
        textView_nav_header = headerView.findViewById(R.id.tv_nav_header);
        
        // Check for first time startup:
        checkFirstRun();
        
        // Get topic values:
        getTopicValues();
        
        // Greet user:
        greetings(headerView, textView_nav_header);
        
        // Get quote button
        Button btnNewQuote = findViewById(R.id.button2);
        // Every tap starts a fresh fetch. Nothing prevents overlapping tasks.
        btnNewQuote.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new NewQuoteTask().execute();
            }
        });
    }
    
    /**
     * Set Banner Ad.
     */
    private void setBannerAds(){
        AdView mAdView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().setRequestAgent("android_studio:ad_template").build();
        mAdView.loadAd(adRequest);
    }
    
    /**
     * Set Rewarded Video Ad.
     */
    private void setRewardedVideoListener(){
        // The reward for watching a video is a new quote. Each callback also keeps the loading
        // spinner in step with the ad state.
        mRewardedVideoAd.setRewardedVideoAdListener(new RewardedVideoAdListener() {
            @Override
            public void onRewardedVideoAdLoaded() {
                // The user asked to watch before the ad was ready, so show it as soon as it loads,
                // then clear the request.
                if (wantsToWatch) {
                    showRewardedVideo();
                    wantsToWatch = false;
                    adsPBar.setVisibility(View.GONE);
                }
            }
    
            @Override
            public void onRewardedVideoAdOpened() {
                adsPBar.setVisibility(View.GONE);
            }
    
            @Override
            public void onRewardedVideoStarted() {
            
            }
    
            @Override
            public void onRewardedVideoAdClosed() {
                // Preload the next video right away so a later request can usually be shown
                // without waiting.
                loadRewardedVideo();
            }
    
            @Override
            public void onRewarded(RewardItem rewardItem) {
                // Only a completed reward fetches a quote. Closing the ad early gives nothing.
                new NewQuoteTask().execute();
            }
    
            @Override
            public void onRewardedVideoAdLeftApplication() {
                adsPBar.setVisibility(View.GONE);
            }
    
            @Override
            public void onRewardedVideoAdFailedToLoad(int i) {
                // Retries at once with a plain request, without the extras bundle that
                // loadRewardedVideo adds.
                mRewardedVideoAd.loadAd(getString(R.string.ad_unit_id), new AdRequest.Builder().build());
                adsPBar.setVisibility(View.GONE);
            }
    
            @Override
            public void onRewardedVideoCompleted() {
            
            }
        });
        
        loadRewardedVideo();
    }

    /**
     * Method which tries to show rewarded video ad to user.
     */
    private void showRewardedVideo(){
        // If no video is loaded yet, the request is remembered in wantsToWatch and fulfilled by
        // onRewardedVideoAdLoaded. Offline, nothing happens.
        if (CheckNetwork.isInternetAvailable(this)) {
            if (mRewardedVideoAd.isLoaded()) {
                mRewardedVideoAd.show();
            } else {
                wantsToWatch = true;
                adsPBar.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Load rewarded video ad.
     */
    private void loadRewardedVideo(){
        Bundle extras = new Bundle();
        // Passed to the AdMob adapter as a network extras bundle on every regular load.
        extras.putBoolean("_noRefresh", true);
        AdRequest adRequest = new AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter.class, extras).build();
        mRewardedVideoAd.loadAd(getString(R.string.ad_unit_id), adRequest);
    }
    
    @Override
    public void onResume() {
        
        // Resume rewarded video:
        if (CheckNetwork.isInternetAvailable(this)){
            // Resuming also requests a new video, so returning to the screen keeps one ready.
            mRewardedVideoAd.resume(this);
            loadRewardedVideo();
        }
        
        // Check for preference
        SharedPreferences sharedPreferences = getSharedPreferences(PREF_NAME, MODE_PRIVATE);
        // Current values act as defaults, so a missing key keeps whatever time is already in
        // memory.
        hour_x = sharedPreferences.getInt("hour", hour_x);
        minute_x = sharedPreferences.getInt("minutes", minute_x);
        // Both parts are zero-padded to two digits, e.g. hour 7 and minute 5 become "07 : 05".
        textView_time.setText("Time for daily notifications is set to " + String.format("%02d", hour_x) + " : " + String.format("%02d", minute_x) + ".");

        // getLastQuote returns null when the database holds no quote. The call on that null
        // throws, and the default texts are shown instead.
        try {
            quote_of_the_day = dbHandler.getLastQuote();
            textView_quote.setText(quote_of_the_day.getQuoteWithMarks());
            textView_author.setText(quote_of_the_day.getAuthorWithTilde());
        } catch (NullPointerException npe){
            textView_author.setText(CREATOR_SIGNATURE);
            textView_quote.setText(CREATOR_MESSAGE);
        }
        
        super.onResume();
    }
    
    @Override
    public void onPause(){
        if (CheckNetwork.isInternetAvailable(this))
            mRewardedVideoAd.pause(this);
        
        super.onPause();
    }
    
    @Override
    public void onDestroy(){
        mRewardedVideoAd.destroy(this);
        super.onDestroy();
    }

    /**
     * First time quote_of_the_day fetching and app startup.
     */
    private void checkFirstRun(){
        // First time check
        SharedPreferences sharedpreferences = getSharedPreferences(PREF_NAME, MODE_PRIVATE);
        // The build's version number is hard-coded. Raising it sends existing installs through the
        // upgrade branch below.
        int currentVersionCode = 14;
        // -1 marks that no version was ever stored, which means a first install.
        int appVersionCode = sharedpreferences.getInt("version_code", -1);
        // Missing key reads as false. Only a stored true suppresses loadInfo in the
        // matching-version branch.
        firstTime = sharedpreferences.getBoolean("firstTime", false);
        username = sharedpreferences.getString("username", "");
        
        // Three outcomes: same version loads stored info, no stored version runs first-install
        // setup, older stored version upgrades. A stored version above 14 matches no branch, and
        // only the alarm below is scheduled.
        if (currentVersionCode == appVersionCode){
            if (!firstTime) {
                loadInfo();
            }
        }else if (appVersionCode == -1){
            // First startup
            SharedPreferences.Editor editor = sharedpreferences.edit();
            // Change values in shared preference to default to all topics:
            for (String topic : topics){
                // Enables every topic by default. getTopicValues reads a missing topic key as
                // false.
                editor.putBoolean(topic, true);
            }
            // apply updates the in-memory preferences immediately, so getTopicValues later in
            // onCreate already sees these values.
            editor.apply();
            
            // Get the first quote
            new NewQuoteTask().execute();
            
            // Welcome first time user:
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage("Welcome to Daily Motivation, " + username + "!");
            builder.setCancelable(true);
            builder.setPositiveButton("Thanks!", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }});
            
            AlertDialog alert = builder.create();
            alert.show();
            
            // Update version code to current version code
            editor.putInt("version_code", currentVersionCode).apply();
        }else if (currentVersionCode > appVersionCode){
            // Old update and new update needs a new quote
            firstTime = false;
            // The upgrade path keeps the stored quote and time rather than fetching.
            loadInfo();
            // Update version code to current version code
            SharedPreferences.Editor editor = sharedpreferences.edit();
            editor.putInt("version_code", currentVersionCode).apply();
        }
        
        // Schedule daily update service:
        scheduleDailyQuoteAlarm();
    }

    /**
     * Request to update app widgets.
     * @param widgetTypeA Update all app's widgets A
     * @param widgetTypeM Update all app's widgets M
     */
    private void updateWidgets(String widgetTypeA, String widgetTypeM){
        // A text size of 0 travels with these refresh actions. The widgets receive it under their
        // own extra key.
        updateWidgetDynamic(widgetTypeA, 0);
        updateWidgetStatic(widgetTypeM, 0);
    }

    /**
     * Send intent to the dynamic widget for update.
     * @param widgetActionString update string
     */
    private void updateWidgetDynamic(String widgetActionString, int textSize){
        // Sends to the AppWidgetDynamic
        Intent intent = new Intent(this, AppWidgetDynamic.class);
        intent.setAction(widgetActionString);
        // The action string and this extra key pair with the matching key used in the widget size
        // dialog below.
        intent.putExtra(AppWidgetDynamic.TXT_SIZE, textSize);
        sendBroadcast(intent);
    }

    /**
     * Send intent to the static widget for update.
     * @param widgetActionString update string
     */
    private void updateWidgetStatic(String widgetActionString, int textSize){
        // Sends to the AppWidgetStatic
        Intent intent2 = new Intent(this, AppWidgetStatic.class);
        intent2.setAction(widgetActionString);
        intent2.putExtra(AppWidgetStatic.TXT_SIZE, textSize);
        sendBroadcast(intent2);
    }

    /**
     * Saves quotes and authors strings to Database quotes should not repeat
     * in database.
     * @param quote quote string
     */
    private void saveQuoteToDatabase(Quote quote){
        Quote lastQuote = dbHandler.getLastQuote();
        if (lastQuote == null || !quote.getQuote().equals(lastQuote.getQuote()) || !quote.getAuthor().equals(lastQuote.getAuthor())){
            dbHandler.addQuote(quote);
        }
    }

    /**
     * Saves information locally and sharedPreferences about time the app should
     * notify user.
     */
    private void saveInfo() {
        // Persists the notification time and the enabled topics, then reloads the topic arrays
        // from preferences so memory and storage agree.
        SharedPreferences sharedPreferences = getSharedPreferences(PREF_NAME, MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();

        // Set preference:
        editor.putInt("hour", hour_x);
        editor.putInt("minutes", minute_x);
        
        for (int i = 0; i < topics.length; i++){
            // A null entry in selectedTopics means the topic is off. topicsEnabled is rebuilt from
            // that here.
            topicsEnabled[i] = (selectedTopics[i] != null);
            editor.putBoolean(topics[i], topicsEnabled[i]);
        }
        
        editor.apply();

        // Get topic values:
        getTopicValues();
    }

    /**
     * Load time from sharedPreferences that is saved by user and show it in
     * Main layout. Also load recent qoute and authur that is saved locally.
     */
    private void loadInfo() {
        SharedPreferences sharedPreferences = getSharedPreferences(PREF_NAME, MODE_PRIVATE);
        // Set by NewQuoteTask when the previous fetch failed.
        boolean requestError = sharedPreferences.getBoolean("requestError", false);
        // Get preference:
        hour_x = sharedPreferences.getInt("hour", hour_x);
        minute_x = sharedPreferences.getInt("minutes", minute_x);

        // Show the time from preference in TextView
        textView_time.setText("Time for daily notifications is set to "  + String.format("%02d", hour_x) + " : " + String.format("%02d", minute_x) + ".");

        // Set quote and authur
        if (dbHandler.getLastQuote() != null){
            // Shows the newest stored quote. If there is none, the views keep their default texts.
            quote_of_the_day = dbHandler.getLastQuote();
            textView_quote.setText(quote_of_the_day.getQuoteWithMarks());
            textView_author.setText(quote_of_the_day.getAuthorWithTilde());
        }else {
            // The flag is cleared before fetching. A new failure sets it again through
            // requestError.
            if (requestError){
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putBoolean("requestError", false);
                editor.apply();
                // Get new quote
                new NewQuoteTask().execute();
            }
        }
    }
    
    /**
     * Setting an alarm on Alarm Manager for updating the quote daily.
     */
    private void scheduleDailyQuoteAlarm(){
        AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        Intent intent = new Intent(this, PeriodicQuoteUpdateReceiver.class);
        // The fixed request code and flags 0 make each call produce a matching
        // PendingIntent. AlarmManager.set then replaces the earlier alarm instead of adding
        // another.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, PeriodicQuoteUpdateReceiver.REQUEST_CODE, intent, 0);
        
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        // Targets 23:59:59 of the current day, which is later than now except during the last
        // second of the day.
        calendar.set(Calendar.HOUR_OF_DAY, 23);
        calendar.set(Calendar.MINUTE, 59);
        calendar.set(Calendar.SECOND, 59);
        
        // RTC does not wake a sleeping device. The alarm fires at the next wake-up after that
        // time.
        alarmManager.set(AlarmManager.RTC, calendar.getTimeInMillis(), pendingIntent);
    }

    /**
     * Setting an alarm on Alarm Manager for quote to notify user.
     * @param hour_x selected hour by user
     * @param minute_x selected minute by user
     */
    private void scheduleNotificationTime(int hour_x, int minute_x){
        AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        Intent intent = new Intent(this, NotificationReceiver.class);
        // One fixed request code keeps a single notification alarm, and a new time replaces the
        // old one.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, NotificationReceiver.REQUEST_CODE, intent, 0);

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        calendar.set(Calendar.HOUR_OF_DAY, hour_x);
        calendar.set(Calendar.MINUTE, minute_x);
        // Seconds are zeroed, so the alarm fires on the exact minute chosen.
        calendar.set(Calendar.SECOND, 00);

        // Example: at 14:30 a choice of 09:00 is already past, so the alarm moves to 09:00
        // tomorrow. A choice of 14:30 made at 14:30:20 also moves to tomorrow.
        if (calendar.getTimeInMillis() < System.currentTimeMillis()) {
            // the time has passed, increase day by 1
            calendar.add(Calendar.DAY_OF_YEAR, 1);
        } else {
            calendar.add(Calendar.DAY_OF_YEAR, 0);
        }

        // Initializing alarm
        alarmManager.set(AlarmManager.RTC, calendar.getTimeInMillis(), pendingIntent);
    }

    /**
     * Setting an alarm on timepicker for choosing notification time.
     */
    private void changeTime() {
        // Change time
        showDialog(DIALOG_ID);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // The id must equal the one passed to showDialog in changeTime. The picker opens at the
        // current time in 24-hour mode.
        if (id == DIALOG_ID)
            return new TimePickerDialog(MainActivity.this, TimePickerDialog.THEME_DEVICE_DEFAULT_DARK, kTimePickerListener, hour_x, minute_x, true);

        return null;
    }

    /**
     * Get the values(true or false) for every topic and assign each of that to selected topics array.
     */
    private void getTopicValues(){
        // Get topic values:
        SharedPreferences sharedPreferences = getSharedPreferences(PREF_NAME, MODE_PRIVATE);
        boolean value;
        // A missing preference key counts as disabled. Both selectedTopics and topicsEnabled are
        // rewritten for every index.
        for (int i = 0; i < topics.length; i++){
            value = sharedPreferences.getBoolean(topics[i], false);
            if (value){
                selectedTopics[i] = topics[i];
            }else{
                selectedTopics[i] = null;
            }
            topicsEnabled[i] = value;
        }
    }

    /**
     * Updates memory, the label and preferences, then reschedules the notification alarm with the
     * new time.
     */
    protected TimePickerDialog.OnTimeSetListener kTimePickerListener = new TimePickerDialog.OnTimeSetListener() {

        @Override
        public void onTimeSet(TimePicker view, int hour, int minute) {
            hour_x = hour;
            minute_x = minute;

            System.out.println("Hour: " + hour_x + ", Minute: " + minute_x);

            Toast.makeText(MainActivity.this, "Notification time is set to " + String.format("%02d", hour_x) + " : " + String.format("%02d", minute_x),
                    Toast.LENGTH_SHORT).show();

            textView_time.setText("Time for daily notifications is set to " + String.format("%02d", hour_x) + " : " + String.format("%02d", minute_x) + ".");
            
            // Save and schedule changes
            saveInfo();
            // Runs after saveInfo, so the stored time and the alarm agree.
            scheduleNotificationTime(hour_x, minute_x);
        }
    };
    
    @Override
    public void onBackPressed() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // An open drawer consumes the back press without starting the exit countdown.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            // A second press within the 2000 ms window closes every activity in this task.
            if (doubleBackToExitPressedOnce)
                finishAffinity();
            
            doubleBackToExitPressedOnce = true;
            Toast.makeText(this, "Please click BACK again to exit", Toast.LENGTH_SHORT).show();
            
            // Resets the window 2000 ms after the first press.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    doubleBackToExitPressedOnce = false;
                }
            }, 2000);
        }
    }
    
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main_option_list, menu);
        return true;
    }
    
    /**
     * Main menu principal option choices.
     * @param item Which item is tapped
     * @return selection
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        
        boolean error = false;

        // quote_of_the_day is null until a quote was loaded. The resulting exception is reported
        // as a failed copy.
        if (id == R.id.action_share) {
            // Copy to clipboard
            try {
                ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("text", quote_of_the_day.getQuoteWithMarks() + " \n" + quote_of_the_day.getAuthorWithTilde());
                if (clipboard != null) {
                    clipboard.setPrimaryClip(clip);
                }
            } catch (NullPointerException e){
                error = true;
            }
            Toast.makeText(getApplicationContext(), (error? "Copy to clipboard failed.":"Quote of the day is copied to clipboard."), Toast.LENGTH_LONG).show();
        } else if (id == R.id.action_notify){
            // Make notification
            new NewNotificationTask().execute();
        }
        
        // Returns the superclass result after handling, so unmatched items still get default
        // handling.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Navigation drawer selection for all items that are setup there.
     * @param item Which item is tapped
     * @return selection
     */
    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();

        // A new quote from the menu is gated behind a rewarded video. The quote itself is fetched
        // in onRewarded.
        if (id == R.id.nav_new_quote) {
            AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
            builder.setMessage("To get a new quote you must watch an ad until finish.");
            builder.setCancelable(true);
            builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                    if (CheckNetwork.isInternetAvailable(MainActivity.this)) {
                        showRewardedVideo();
                    }else {
                        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                        builder.setMessage("Network connection is required.\nPlease enable network connection and reload the application.");
                        builder.setCancelable(true);
                        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
            
                        AlertDialog alert = builder.create();
                        alert.show();
                    }
                }});
            
            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }});
            
            AlertDialog alert = builder.create();
            alert.show();
        } else if (id == R.id.nav_history) {
            // Transit to Activity
            Intent intent = new Intent(this, HistoryActivity.class);
            startActivity(intent);
        } else if (id == R.id.nav_settings) {
            // The click handler below selects by position, so these entries and their order are
            // tied to the "which" checks.
            final String[] settings = {"Change notification time", "Change topic of quotes to receive", "Change widget text size"
                    ,"Change name"};
            AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
            builder.setTitle("Settings").setItems(settings, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (which == 0){
                        // Change time
                        changeTime();
                        
                    }else if (which == 1) {
                        // Settings for topics
                        getTopicValues();
                        // Working copy for the dialog. It only replaces selectedTopics when Ok is
                        // pressed.
                        tempTopics = new String[topics.length];
                        
                        // Fill tempTopics depending on values from Shared Preference
                        for (int i = 0; i < tempTopics.length; i++) {
                            if (topicsEnabled[i]) {
                                tempTopics[i] = topics[i];
                            }
                        }
                        
                        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                        // The dialog toggles entries of topicsEnabled in place as items are
                        // checked. saveInfo and getTopicValues rebuild it from selectedTopics and
                        // preferences.
                        builder.setTitle("Choose topics").setMultiChoiceItems(topics, topicsEnabled, new DialogInterface.OnMultiChoiceClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                                if (isChecked) {
                                    tempTopics[which] = topics[which];
                                } else {
                                    tempTopics[which] = null;
                                }
                            }
                        }).setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // See if all values in tempTopics are null
                                boolean allNull = true;
                                for (String topic : tempTopics) {
                                    if (topic != null) {
                                        allNull = false;
                                        break;
                                    }
                                }
                                
                                // If none is selected, fall back to the first topic
                                if (allNull) {
                                    // Ok with nothing checked enables the first topic, so at least
                                    // one topic is always stored as on.
                                    tempTopics[0] = topics[0];
                                }
                                
                                // Cloned so later edits to tempTopics in a new dialog do not
                                // change the saved selection.
                                selectedTopics = tempTopics.clone();
                                
                                // Save info
                                saveInfo();
                            }
                        }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                
                            }
                        });
                        
                        AlertDialog topicsDialog = builder.create();
                        topicsDialog.show();
                        
                    }else if (which == 2){
                        // Set the preferred text size of widget
                        // Choose the widget type
                        AlertDialog.Builder widget = new AlertDialog.Builder(MainActivity.this);
                        String[] type = {"Dynamic widget", "Static widget"};
    
                        widget.setTitle("Choose widget type").setItems(type, new DialogInterface.OnClickListener() {
                            @SuppressWarnings("ConstantConditions")
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Kept in a field because the Ok handler of the size dialog needs
                                // to know which widget was chosen.
                                chosenWidget = which;
                                int number = 0;
                                if (which == 0){
                                    number = AppWidgetDynamic.getTextSize();
                                }else if (which == 1){
                                    number = AppWidgetStatic.getTextSize();
                                }
    
                                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                                builder.setTitle("Select the text size");
    
                                // Build number picker for integers
                                np = new NumberPicker(MainActivity.this);
                                // Offers sizes 0 to 30. The minimum value stays at the
                                // NumberPicker default of 0.
                                String[] nums = new String[31];
    
                                for (int i = 0; i < nums.length; i++)
                                    nums[i] = Integer.toString(i);
                                np.setMaxValue(nums.length - 1);
                                // Without wrapping, setValue clamps a stored size outside 0 to 30
                                // into that range.
                                np.setWrapSelectorWheel(false);
                                np.setDisplayedValues(nums);
                                np.setValue(number);
                                // Disable list only view
                                np.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
    
                                // Set the value picked by user:
                                builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        if (chosenWidget == 0) {
                                            updateWidgetDynamic(AppWidgetDynamic.TXT_SIZE, np.getValue());
                                        } else if (chosenWidget == 1) {
                                            updateWidgetStatic(AppWidgetStatic.TXT_SIZE, np.getValue());
                                        }
                                    }
                                });
    
                                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                    }
                                });
    
                                builder.setView(np);
                                builder.show();
                            }
                        });
                        
                        AlertDialog widgetDialog = widget.create();
                        widgetDialog.show();
                        
                    } else if (which == 3) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                        builder.setMessage("Are you sure you want to change your name?");
                        builder.setCancelable(true);
                        builder.setPositiveButton("Yes, please!", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // Delete your old name
                                SharedPreferences sharedPreferences = getSharedPreferences(PREF_NAME, MODE_PRIVATE);
                                SharedPreferences.Editor editor = sharedPreferences.edit();
                                
                                // Change values when leaving the activity:
                                editor.putString("username", "");
                                // commit writes synchronously, so the name is already empty when
                                // LoginActivity starts.
                                editor.commit();
                                
                                // Go to the login page and get your new name
                                Intent intent = new Intent(MainActivity.this, LoginActivity.class);
                                startActivity(intent);
                                dialog.cancel();
                                
                            }});
                        
                        builder.setNegativeButton("Never mind!", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }});
                        
                        AlertDialog alert = builder.create();
                        alert.show();
                    }
                }
            });
    
            AlertDialog dialog = builder.create();
            dialog.show();
        }
        else if (id == R.id.nav_help) {
            // Display information about quotes source and app
            Intent intent = new Intent(this, CreditActivity.class);
            startActivity(intent);
        }
        else if (id == R.id.nav_rate) {
            // Rate app
            launchMarket();
        }
    
        // Every item closes the drawer, including those that open a dialog.
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    /**
     * Greetings the user depending on the time of day.
     * @param textNavHeader TextView to write greetings.
     */
    private void greetings(View headerView, TextView textNavHeader){
        Calendar now = Calendar.getInstance();
        String time = "day";
        int hour = now.get(Calendar.HOUR_OF_DAY);
    
    
        // Hours 0–11 give morning, 12–15 afternoon, 16–20 evening and 21–23 night. The "day"
        // default is never reached for a valid hour.
        if (hour >= 0 && hour < 12) {
            time = "morning";
        } else if (hour >= 12 && hour < 16) {
            time = "afternoon";
        } else if (hour >= 16 && hour < 21) {
            time = "evening";
        } else if (hour >= 21 && hour < 24) {
            time = "night";
        }
        // An empty name gives "Good morning!". Otherwise the result is "Good morning, <name>!".
        if (username.equals("")){
            time = "Good " + time + "!";
        }else{
            time = "Good " + time + ", " + username + "!";
        }
        
        textNavHeader.setText(time);
    }

    /**
     * Rate the app.
     */
    private void launchMarket() {
        // Opens the store app page for this package.
        Uri uri = Uri.parse("market://details?id=" + getPackageName());
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
        // To count with Play market backstack, After pressing back button,
        // to taken back to our application, we need to add following flags to intent.
        goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_DOCUMENT | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        // Without an app for market: links, the web store page opens instead.
        try {
            startActivity(goToMarket);
        } catch (ActivityNotFoundException e) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + getPackageName())));
        }
    }

    
    /**
     * Asynchronous task of getting new quote from api data source.
     */
    @SuppressLint("StaticFieldLeak")
    private class NewQuoteTask extends AsyncTask<Void, Void, Void> {
        /**
         * Only onPreExecute assigns this flag. doInBackground and onPostExecute skip their work
         * when it is true.
         */
        boolean error = false;

        /**
         * Initialization.
         * Checks the network connection and asks the user to enable it if missing.
         */
        @Override
        protected void onPreExecute() {
            // Online: clears the first-run flag in memory and in preferences, so a later start
            // uses the normal path.
            if (CheckNetwork.isInternetAvailable(MainActivity.this)) {
                // Set run error to false
                error = false;
                
                // Change values in shared preference for first time startup flag
                if (firstTime) {
                    firstTime = false;
                    SharedPreferences sharedPreferences = getSharedPreferences(PREF_NAME, MODE_PRIVATE);
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putBoolean("firstTime", false);
                    editor.apply();
                }
                super.onPreExecute();
                
            } else {
                error = true;
                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                builder.setMessage("Network connection is required.");
                builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Try again if yes
                        new NewQuoteTask().execute();
                        dialog.cancel();
                    }
                });
                
                AlertDialog alert = builder.create();
                alert.show();
                // Store the current error state
                requestError(error);
            }
        }

        /**
         * Fetches a new quote in the background.
         */
        @Override
        protected Void doInBackground(Void... strings) {
            // Stores the fetched quote or null. onPostExecute reloads from the database either
            // way.
            if (!error)
                quote_of_the_day = getNewQuote();
            return null;
        }

        /**
         * Shows the quote of the day after the download.
         * Schedules the notification and the daily quote update, and updates the widgets.
         * @param v free variable
         */
        @Override
        protected void onPostExecute(Void v) {
            super.onPostExecute(v);
            
            // Check for error messages
            if (!error) {
                // Shows the newest database row rather than the fetched object. An empty database
                // throws here and skips scheduling and the widget updates.
                try {
                    // Load saved data from db if there is any
                    quote_of_the_day = dbHandler.getLastQuote();
                    textView_quote.setText(quote_of_the_day.getQuoteWithMarks());
                    textView_author.setText(quote_of_the_day.getAuthorWithTilde());
                    
                    // Schedule Notification Service
                    SharedPreferences sharedPreferences = getSharedPreferences(PREF_NAME, MODE_PRIVATE);
                    // Defaults of 12 and 0 match the initial hour_x and minute_x.
                    int hour = sharedPreferences.getInt("hour", 12);
                    int minute = sharedPreferences.getInt("minutes", 0);
                    
                    scheduleNotificationTime(hour, minute);
                    scheduleDailyQuoteAlarm();
                    
                    //Update widgets
                    updateWidgets(AppWidgetDynamic.UPDATE_ACTION, AppWidgetStatic.UPDATE_ACTION);

                } catch (NullPointerException e){
                    // No quote available yet
                }
            }
        }

        /**
         * Get quote method that pulls new quote from internet.
         * @return A new fetched quote.
         */
        private Quote getNewQuote() {
            HttpURLConnection urlConnection;
            Quote newQuote;
            
            ArrayList<String> topicList = new ArrayList<>();
            ArrayList<String> selectedUrlLinks = new ArrayList<>();
            
            // Get topic values:
            getTopicValues();
            
            // Chose only those links that are enabled (true) by the user:
            int k = 0;
            // Collects the URL and topic name for each enabled index, keeping the two lists
            // aligned.
            for (int i = 0; i < topicsEnabled.length; i++){
                if (topicsEnabled[i] == true){
                    selectedUrlLinks.add(urlQuoteApi[i]);
                    topicList.add(topics[i]);
                }
            }
            
            // Set the user selectedUrlLinks to default if user sets all to false:
            if (selectedUrlLinks.size() < 1){
                // With no enabled topic, the first API link is used.
                selectedUrlLinks.add(urlQuoteApi[0]);
                topicList.add(topics[0]);
                k = 0;
            }else {
                // Get randomly some link from selected topics
                double random = Math.random() * selectedUrlLinks.size();
                // Uniform index in [0, size). Example: 3 links and a random value of 0.7 give 2.1,
                // so index 2.
                k = (int) random;
            }
            
            try {
                URL requestUrl = new URL(selectedUrlLinks.get(k));
                urlConnection = (HttpURLConnection) requestUrl.openConnection();
                String result;
                try {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                    StringBuilder sb = new StringBuilder();
                    String line;

                    while ((line = reader.readLine()) != null) {
                        // Line breaks are restored between lines before parsing.
                        sb.append(line).append("\n");
                    }
                    reader.close();

                    result = sb.toString();
                } finally {
                    urlConnection.disconnect();
                }
                try {
                    newQuote = null;
                    JSONObject reader;
                    
                    // A top-level value that is not a JSON object throws ClassCastException. The
                    // outer catch handles that and marks the request as failed.
                    reader =  (JSONObject) new JSONTokener(result).nextValue();
                    
                    String quote = reader.getString("quoteText");
                    String author = reader.getString("quoteAuthor");
                    
                    long now = System.currentTimeMillis();
                    // Dates are stored as day.month.four-digit-year strings.
                    String date =  new SimpleDateFormat("dd.MM.yyyy").format(now);
                    String topic = topicList.get(k);
                    
                    newQuote = new Quote(author, quote, date, topic);
                    
                    // Save quote and author to database for later use
                    // Save creation date for historical purpose
                    saveQuoteToDatabase(newQuote);

                    // Set run with error to false
                    requestError(false);

                } catch (JSONException jsone){
                    newQuote = null;
                    requestError(true);
                }
            } catch (Exception e) {
                // Any other failure, such as network, I/O or cast, is recorded so loadInfo retries
                // on the next start when no quote is stored.
                newQuote = null;

                // Run with error to true
                requestError(true);
            }
            return newQuote;
        }
    
        /**
         * Saves the state of error state to the storage.
         * If set, loadInfo requests a new quote on the next start.
         * @param t True or false depending on run state of the task.
         */
        private void requestError(boolean t){
            // Persists whether the last fetch failed. loadInfo reads it under the key
            // "requestError".
            SharedPreferences sharedPreferences = getSharedPreferences(PREF_NAME, MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putBoolean("requestError", t);
            editor.apply();
        }
    } // End Asynch

    
    
    /**
     * Asynch task just to show the notification without crashing the application if there is no quote.
     */
    @SuppressLint("StaticFieldLeak")
    private class NewNotificationTask extends AsyncTask<Void, Void, Void> {
        boolean error = false;
        /**
         * Cancel any previous notification
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            
            // Notification Service - cancel previous notifications:
            NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            
            if (nm != null) {
                // The same id is used for notify below, so this removes the previously shown
                // quote notification.
                nm.cancel(NotificationReceiver.REQUEST_CODE);
            }
        }
        
        /**
         * Make the notification or raise an error
         */
        @Override
        protected Void doInBackground(Void... v) {
            String quote, author;
            
            try {
                Quote lastQuote = dbHandler.getLastQuote();
                quote = lastQuote.getQuoteWithMarks();
                author = lastQuote.getAuthorWithTilde();
                
                NotificationManager mNotifyMgr =
                        (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                
                // From Android O on, a notification needs a channel. Creating one with an existing
                // id does not add a second channel.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    NotificationChannel androidChannel = new NotificationChannel("dmq.notify",
                            "Daily motivation channel", NotificationManager.IMPORTANCE_DEFAULT);
                    
                    // Configure the notification channel.
                    androidChannel.setDescription("Notification for daily motivation");
                    mNotifyMgr.createNotificationChannel(androidChannel);
                }
                
                NotificationCompat.Builder mBuilder =
                        new NotificationCompat.Builder(MainActivity.this, "dmq.notify")
                                .setSmallIcon(R.drawable.ic_custom_notify)
                                .setContentTitle("Quote of the day:")
                                .setContentText(quote + "\n" + author)
                                .setAutoCancel(true)
                                .setTicker("Your motivation for today")
                                .setStyle(new NotificationCompat.BigTextStyle().bigText(quote + "\n" + author));
                // Creates an explicit intent for an Activity in your app
                Intent resultIntent = new Intent(MainActivity.this, MainActivity.class);
                // Tapping the notification opens MainActivity. FLAG_UPDATE_CURRENT reuses an
                // existing PendingIntent and updates its extras.
                PendingIntent resultPendingIntent =
                        PendingIntent.getActivity(
                                MainActivity.this,
                                0,
                                resultIntent,
                                PendingIntent.FLAG_UPDATE_CURRENT);
                mBuilder.setContentIntent(resultPendingIntent);
                
                // Build the notification and issues it with notification manager.
                mNotifyMgr.notify(NotificationReceiver.REQUEST_CODE, mBuilder.build());
                
            } catch (NullPointerException ne) {
                // Thrown when no quote is stored. The user then sees "Notification failed."
                error = true;
            }
            
            return null;
        }
        
        /**
         * Show a toast whether the notification was sent.
         */
        @Override
        protected void onPostExecute(Void v) {
            super.onPostExecute(v);
            
            Toast.makeText(getApplicationContext(), (error? "Notification failed.":"Notification sent."), Toast.LENGTH_LONG).show();
        }
    }
    
    /**
     * Method used to hide soft keyboard from screen after input is given.
     * @param activity Activity from which keyboard has to be hidden.
     */
    public static void hideKeyboard(Activity activity) {
        // Uses the content view's window token. If the activity has no content view, nothing is
        // hidden.
        View view = activity.findViewById(android.R.id.content);
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }
}
