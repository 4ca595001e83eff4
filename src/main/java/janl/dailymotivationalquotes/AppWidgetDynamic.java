/*
 * Draws the newest stored quote into each instance of one home-screen widget and redraws them on
 * broadcast. Each draw first puts the quote and author on one line in appwidget_text_still. Three
 * seconds later it hides that view by setting its text size to 0, shows the quote in
 * appwidget_text, and adds a click intent that points back to this provider. onReceive handles a
 * size change, an update request and a click by running onUpdate over every id of this provider.
 * The text size is a static field shared by all instances in the process.
 */
package janl.dailymotivationalquotes;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.TypedValue;
import android.widget.RemoteViews;

public class AppWidgetDynamic extends AppWidgetProvider {
    /**
     * Action string and extra key for a size change. The key differs from AppWidgetStatic's, so
     * each widget kind keeps its own size.
     */
    public static final String TXT_SIZE = "janl.dailymotivationalquotes.widgetASTextSize";
    public static final String UPDATE_ACTION = "janl.dailymotivationalquotes.widgetAuto";
    public static final String CLICK_ACTION = "janl.dailymotivationalquotes.widgetClick";
    /**
     * These are static so the delayed Runnable reads whatever the latest updateAppWidget call
     * stored; each call overwrites them.
     */
    private static RemoteViews views;
    private static DBHandler dbHandler;

    private static String quote;
    private static String author;
    private AppWidgetManager widgetManager;
    private Context con;
    /**
     * Text size in dip. It stays 15 until a TXT_SIZE broadcast carries a value of 5 or more. As a
     * static field it starts again at 15 in a new process.
     */
    private static int textsize = 15;

    public static int getTextSize() {
        return textsize;
    }

    void updateAppWidget(Context context, AppWidgetManager appWidgetManager,
                         int appWidgetId) {
        try {
            // getLastQuote returns null on an empty table, so getQuoteWithMarks below throws
            // NullPointerException and the catch block draws a fallback message instead.
            dbHandler = new DBHandler(context, null, null, 1);
            Quote quoteFromDatabase = dbHandler.getLastQuote();
            con = context;
            widgetManager = appWidgetManager;
            quote = quoteFromDatabase.getQuoteWithMarks();
            author = quoteFromDatabase.getAuthorWithTilde();
            views = new RemoteViews(context.getPackageName(),
                    R.layout.app_widget_dynamic);
            views.setTextViewText(R.id.appwidget_text_still, quote + " " + author);
            views.setTextViewTextSize(R.id.appwidget_text_still, TypedValue.COMPLEX_UNIT_DIP, textsize);
            // Size 0 on the second view leaves only the one-line text sized for display until the
            // Runnable swaps the two sizes.
            views.setTextViewTextSize(R.id.appwidget_text, TypedValue.COMPLEX_UNIT_DIP, 0);
            appWidgetManager.updateAppWidget(appWidgetId, views);
            // Handler() binds to the calling thread's Looper. Provider callbacks run on the main
            // thread, so the Runnable runs there after 3000 ms.
            Handler handler = new Handler();
            // The Runnable reads views, quote, author, con and widgetManager when it runs, not when
            // it is posted. It keeps the id of its own widget.
            handler.postDelayed(new Runnable() {
                public void run() {
                    views.setTextViewTextSize(R.id.appwidget_text_still, TypedValue.COMPLEX_UNIT_DIP, 0);
                    views.setTextViewText(R.id.appwidget_text, quote + "\n" + author);
                    // A click sends CLICK_ACTION back to this provider, which redraws every
                    // instance and restarts the three-second sequence.
                    views.setOnClickPendingIntent(R.id.appwidget_text,
                            getPendingSelfIntent(con, CLICK_ACTION));
                    views.setTextViewTextSize(R.id.appwidget_text, TypedValue.COMPLEX_UNIT_DIP, textsize);
                    widgetManager.updateAppWidget(appWidgetId,
                            views);
                }
            }, 3000);
        } catch (NullPointerException err) {
            RemoteViews views = new RemoteViews(context.getPackageName(),
                    R.layout.app_widget_dynamic);
            views.setTextViewText(R.id.appwidget_text, "No quote available, please get a new one in app");
            views.setTextViewTextSize(R.id.appwidget_text, TypedValue.COMPLEX_UNIT_DIP, textsize);
            appWidgetManager.updateAppWidget(appWidgetId, views);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
        // Only a value of 5 or more is kept; 4 or 0 leave textsize as it was. Other actions never
        // read this extra.
        if (TXT_SIZE.equals(intent.getAction())) {
            int txtSize = intent.getExtras().getInt(TXT_SIZE);
            if (txtSize >= 5) {
                textsize = txtSize;
            }
        }
        // All three actions redraw every instance, so a new size shows at once.
        if (UPDATE_ACTION.equals(intent.getAction()) || CLICK_ACTION.equals(intent.getAction()) || TXT_SIZE.equals(intent.getAction())) {
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            ComponentName appWidget = new ComponentName(context.getPackageName(), AppWidgetDynamic.class.getName());
            onUpdate(context, appWidgetManager, appWidgetManager.getAppWidgetIds(appWidget));
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager,
                         int[] appWidgetIds) {
        for (int appWidgetId : appWidgetIds) {
            updateAppWidget(context, appWidgetManager, appWidgetId);
        }
    }

    //Broadcast to this widget with the given action, used when the widget is clicked.
    protected static PendingIntent getPendingSelfIntent(Context context, String action) {
        Intent intent = new Intent(context, AppWidgetDynamic.class);
        intent.setAction(action);
        // With request code 0 and flags 0, calls with the same action yield the same
        // PendingIntent.
        return PendingIntent.getBroadcast(context, 0, intent, 0);
    }
}
