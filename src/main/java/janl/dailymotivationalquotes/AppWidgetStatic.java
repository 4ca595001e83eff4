/*
 * Draws the newest stored quote and its author on two lines into each instance of a second widget
 * kind. Unlike AppWidgetDynamic, it draws once per update with no delayed step. It answers only an
 * update request and a size change, and both redraw every instance of this provider. Its static
 * text size is shared by all instances in the process.
 */
package janl.dailymotivationalquotes;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.TypedValue;
import android.widget.RemoteViews;

public class AppWidgetStatic extends AppWidgetProvider {
    /**
     * Own action and key strings, separate from AppWidgetDynamic, so a size sent here leaves the
     * other widget's size alone.
     */
    public static final String TXT_SIZE = "janl.dailymotivationalquotes.widgetMLTextSize";
    public static final String UPDATE_ACTION = "janl.dailymotivationalquotes.widgetMultiple";
    private static DBHandler dbHandler;
    private static int textsize = 15;

    public static int getTextSize() {
        return textsize;
    }

    static void updateAppWidget(Context context, AppWidgetManager appWidgetManager,
                                int appWidgetId) {
        try {
            dbHandler = new DBHandler(context, null, null, 1);
            // On an empty table getLastQuote returns null, the next line throws, and the catch
            // shows a message asking for a new quote in the app.
            Quote quoteFromDatabase = dbHandler.getLastQuote();
            String quote = quoteFromDatabase.getQuoteWithMarks();
            String author = quoteFromDatabase.getAuthorWithTilde();
            RemoteViews views = new RemoteViews(context.getPackageName(),
                    R.layout.app_widget_static);
            views.setTextViewText(R.id.appwidget_text2, quote + "\n" + author);

            views.setTextViewTextSize(R.id.appwidget_text2, TypedValue.COMPLEX_UNIT_DIP, textsize);
            appWidgetManager.updateAppWidget(appWidgetId, views);
        } catch (NullPointerException err) {
            RemoteViews views = new RemoteViews(context.getPackageName(),
                    R.layout.app_widget_static);
            views.setTextViewText(R.id.appwidget_text2, "No quote available, please get a new one in app");
            views.setTextViewTextSize(R.id.appwidget_text2, TypedValue.COMPLEX_UNIT_DIP, textsize);
            appWidgetManager.updateAppWidget(appWidgetId, views);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
        if (TXT_SIZE.equals(intent.getAction())) {
            int txtSize = intent.getExtras().getInt(TXT_SIZE);
            // Sizes under 5 are ignored, so 15 remains until a value of 5 or more arrives.
            if (txtSize >= 5) {
                textsize = txtSize;
            }
        }
        // Fetches all ids of this provider rather than reading any ids from the intent.
        if (UPDATE_ACTION.equals(intent.getAction()) || TXT_SIZE.equals(intent.getAction())) {
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            ComponentName appWidget = new ComponentName(context.getPackageName(), AppWidgetStatic.class.getName());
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
}
