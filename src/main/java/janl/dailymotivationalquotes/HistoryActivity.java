/*
 * Shows every stored quote in a list and lets the user view details of, delete or copy one through
 * a long-press menu. onCreate loads the list from DBHandler.getAllQuotes and keeps the result in
 * dbList, whose indexes match list positions. That lets onContextItemSelected map the pressed
 * position straight to a Quote. A confirmed removal deletes the row, sets an empty-history flag in
 * shared preferences when the count reaches 0, sends update broadcasts to both widget providers
 * and restarts this activity to reload the list.
 */
package janl.dailymotivationalquotes;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

/**
 * Lists stored quotes in the order returned by getAllQuotes. A long press offers details,
 * removal or copying.
 */
public class HistoryActivity extends AppCompatActivity {

    private DBHandler dbHandler;
    private ListView mListView;
    /**
     * Same order as the adapter rows, so a list position indexes it directly.
     */
    private ArrayList<Quote> dbList;
    /**
     * Read by the removal dialog's confirm listener to get the chosen quote's id.
     */
    private Quote quoteToRemove;
    private TextView textView_info;
    private TextView textView_count;
    private Toolbar mToolbar;
    /**
     * Number of rows shown, decremented on each confirmed removal to detect an emptied list.
     */
    private int count;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history);

        dbHandler = new DBHandler(this, null, null, 1);
        textView_info = findViewById(R.id.tv_info);
        textView_info.setText("Loading... please wait");
        textView_count = findViewById(R.id.tv_count);
        mListView = findViewById(R.id.listView);
        // Hidden until loadQuotesFromDatabase has set the adapter, which also hides the loading
        // text.
        mListView.setVisibility(View.INVISIBLE);

        mToolbar = findViewById(R.id.toolbar_history);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        loadQuotesFromDatabase();
        registerForContextMenu(mListView);
        // Closing here does not stop later use: removeQuote reopens the database through
        // getWritableDatabase.
        dbHandler.close();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        // Item ids 0, 1 and 2 are the cases handled in onContextItemSelected.
        if (v.getId() == R.id.listView) {
            menu.add(Menu.NONE, 0, 0, "Details");
            menu.add(Menu.NONE, 1, 1, "Remove from list");
            menu.add(Menu.NONE, 2, 2, "Copy to clipboard");
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info =
                (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        // The pressed row's position equals its dbList index, since both lists were built in the
        // same order.
        int listPosition = info.position;
        final Quote quote = dbList.get(listPosition);

        switch (item.getItemId()) {
            case 0:
                AlertDialog.Builder detailsDialog = new AlertDialog.Builder(HistoryActivity.this);
                // Shows the stored date read by getAllQuotes, not the current date that
                // getLastQuote returns.
                detailsDialog.setMessage("Quote: " + quote.getQuote() + "\n\nAuthor: " + quote.getAuthor()
                        + "\n\nTopic: " + quote.getTopic() + "\n\nDate provided: " + quote.getDate());

                detailsDialog.setCancelable(true);
                detailsDialog.setPositiveButton(
                        "Done",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        }
                );
                AlertDialog alert2 = detailsDialog.create();
                alert2.show();

                break;

            case 1:
                quoteToRemove = quote;
                AlertDialog.Builder clean = new AlertDialog.Builder(HistoryActivity.this);
                clean.setMessage("Confirm removal of \n\n" + quote.getQuoteWithMarks() + " written by " + quote.getAuthor());
                clean.setCancelable(true);
                clean.setPositiveButton(
                        "Do it!",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Uses the id read by getAllQuotes, so only that row is deleted.
                                dbHandler.removeQuote(quoteToRemove.getId());
                                count--;
                                // With 1 quote left, count drops to 0 and requestError stores
                                // true.
                                if (count < 1) {
                                    requestError(true);
                                }
                                // Both widgets redraw from the newest remaining row, or show their
                                // fallback text if no row remains.
                                updateWidgets(AppWidgetDynamic.UPDATE_ACTION, AppWidgetStatic.UPDATE_ACTION);
                                // Finishing and restarting with the same intent reruns onCreate,
                                // which reloads the list and count from the database.
                                Intent intent = getIntent();
                                finish();
                                startActivity(intent);
                                dialog.cancel();
                            }
                        }
                );
                clean.setNegativeButton(
                        "Cancel",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        }
                );
                AlertDialog alert3 = clean.create();
                alert3.show();
                break;

            case 2:
                ClipboardManager clipboard = (ClipboardManager) this
                        .getSystemService(Context.CLIPBOARD_SERVICE);
                // Copies the quoted text, a space, a newline and the author with tilde.
                ClipData clip = ClipData.newPlainText("text", quote.getQuoteWithMarks() + " \n"
                        + quote.getAuthorWithTilde());
                clipboard.setPrimaryClip(clip);
                Toast.makeText(getApplicationContext(), "Quote is copied to clipboard.",
                        Toast.LENGTH_LONG).show();
                break;
        }
        return true;
    }

    private void loadQuotesFromDatabase() {
        dbList = dbHandler.getAllQuotes();
        ArrayList<String> displayList = new ArrayList<>();
        int i = 0;
        // Every entry but the last gets a trailing "..." line as a separator. With three quotes,
        // the first two end in "..." and the third does not.
        for (Quote q : dbList) {
            i++;
            if (i == dbList.size()) {
                displayList.add(q.getQuoteWithMarks() + "\n" + q.getAuthorWithTilde());
            } else {
                displayList.add(q.getQuoteWithMarks() + "\n" + q.getAuthorWithTilde() + "\n...");
            }
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.custom_list, R.id.textView, displayList);
        mListView.setAdapter(adapter);
        textView_info.setVisibility(View.GONE);
        mListView.setVisibility(View.VISIBLE);
        // Equals dbList.size(), since the adapter has one row per quote.
        count = mListView.getCount();
        textView_count.setText("Total: " + String.valueOf(count));
    }

    @Override
    public boolean onOptionsItemSelected(android.view.MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:  //Back button
                NavUtils.navigateUpFromSameTask(this);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void updateWidgets(String dynamicAction, String staticAction) {
        // Passes size 0 under the TXT_SIZE key, but the action is UPDATE_ACTION, so the providers
        // redraw without reading it. A 0 would be ignored anyway, being under 5.
        updateWidgetDynamic(dynamicAction, 0);
        updateWidgetStatic(staticAction, 0);
    }

    private void updateWidgetDynamic(String ACTION, int txtSize) {
        Intent updateWidget = new Intent(this, AppWidgetDynamic.class);
        updateWidget.setAction(ACTION);
        updateWidget.putExtra(AppWidgetDynamic.TXT_SIZE, txtSize);
        sendBroadcast(updateWidget);
    }

    private void updateWidgetStatic(String ACTION, int txtSize) {
        Intent updateWidget = new Intent(this, AppWidgetStatic.class);
        updateWidget.setAction(ACTION);
        updateWidget.putExtra(AppWidgetStatic.TXT_SIZE, txtSize);
        sendBroadcast(updateWidget);
    }

    private void requestError(boolean found) {
        // commit writes synchronously before returning.
        SharedPreferences storageFile = getSharedPreferences(MainActivity.PREF_NAME, MODE_PRIVATE);
        // The flag is stored under the key requestError in the file named by
        // MainActivity.PREF_NAME. This class writes true only when count falls below 1.
        SharedPreferences.Editor editor = storageFile.edit();
        editor.putBoolean("requestError", found);
        editor.commit();
    }
}
