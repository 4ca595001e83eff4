/*
 * Stores quotes in one SQLite table and reads them back for the widgets and the history screen.
 * Before inserting, addQuote scans getAllQuotes for a row with the same author, text and date and
 * deletes it with removeQuote. A repeated quote therefore ends up as a single new row. Every
 * method opens and closes its own database handle, and an upgrade drops and recreates the table.
 */
package janl.dailymotivationalquotes;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;

public class DBHandler extends SQLiteOpenHelper {

    public static final String TABLE_QUOTES = "quotes";
    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_AUTHOR = "author";
    public static final String COLUMN_QUOTE = "quote";
    public static final String COLUMN_DATE = "date";
    public static final String COLUMN_TOPIC = "topic";
    private static final int DATABASE_VERSION = 2;
    private static final String DATABASE_NAME = "quotes.db";

    /**
     * The name and version arguments are ignored. Every instance opens quotes.db at
     * DATABASE_VERSION, so callers passing 1 still get version 2.
     */
    public DBHandler(Context context, String name,
                     SQLiteDatabase.CursorFactory factory, int version) {
        super(context, DATABASE_NAME, factory, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        String query = "CREATE TABLE IF NOT EXISTS " + TABLE_QUOTES + " (" +
                COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                COLUMN_AUTHOR + " TEXT, " +
                COLUMN_QUOTE + " TEXT, " +
                COLUMN_DATE + " TEXT, " +
                COLUMN_TOPIC + " TEXT " +
                ");";
        db.execSQL(query);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // An upgrade deletes every stored quote; no rows are carried over.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_QUOTES);
        onCreate(db);
    }

    public void addQuote(Quote quote) {
        ArrayList<Quote> arrayList = getAllQuotes();
        Iterator<Quote> iterator = arrayList.iterator();
        boolean match = false;
        // Stops at the first row equal in author, quote and date, so at most one earlier duplicate
        // is removed per call.
        while (iterator.hasNext() && !match) {
            Quote q = iterator.next();
            if (q.getAuthor().equals(quote.getAuthor())) {
                if (q.getQuote().equals(quote.getQuote())) {
                    if (q.getDate().equals(quote.getDate())) {
                        match = true;
                        // The delete changes only the database. arrayList is a separate in-memory
                        // list, so the iteration goes on over it.
                        removeQuote(q.getId());
                    }
                }
            }
        }

        ContentValues values = new ContentValues();
        values.put(COLUMN_AUTHOR, quote.getAuthor());
        values.put(COLUMN_QUOTE, quote.getQuote());
        values.put(COLUMN_DATE, quote.getDate());
        values.put(COLUMN_TOPIC, quote.getTopic());

        SQLiteDatabase db = getWritableDatabase();
        // AUTOINCREMENT assigns a new id, so a re-added duplicate gets a higher id than the row it
        // replaced.
        db.insert(TABLE_QUOTES, null, values);
        db.close();
    }

    public ArrayList<Quote> getAllQuotes() {
        ArrayList<Quote> arrayList = new ArrayList<>();

        SQLiteDatabase db = getReadableDatabase();
        String query = "SELECT * FROM " + TABLE_QUOTES;
        Cursor c = db.rawQuery(query, null);
        // Walking from the last cursor row back to the first reverses the cursor's order. On an
        // empty table, isBeforeFirst is already true, so an empty list is returned.
        c.moveToLast();

        while (!c.isBeforeFirst()) {
            // Rows whose quote column is null are skipped.
            if (c.getString(c.getColumnIndex(COLUMN_QUOTE)) != null) {
                Quote q = new Quote(Integer.parseInt(c.getString(c.getColumnIndex(COLUMN_ID))),
                        c.getString(c.getColumnIndex(COLUMN_AUTHOR)),
                        c.getString(c.getColumnIndex(COLUMN_QUOTE)),
                        c.getString(c.getColumnIndex(COLUMN_DATE)),
                        c.getString(c.getColumnIndex(COLUMN_TOPIC)));

                arrayList.add(q);
            }
            c.moveToPrevious();
        }
        c.close();
        db.close();
        return arrayList;
    }

    public Quote getLastQuote() {
        Quote lastQuote = null;
        SQLiteDatabase db = getReadableDatabase();
        String query = "SELECT * FROM " + TABLE_QUOTES;
        Cursor c = db.rawQuery(query, null);
        c.moveToLast();
        long date = System.currentTimeMillis();
        // The returned Quote carries today's date as dd/MM/yyyy instead of the stored date, and is
        // built without an id.
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
        String dateString = sdf.format(date);

        if (c.getCount() > 0) {
            lastQuote = new Quote(c.getString(c.getColumnIndex(COLUMN_AUTHOR)),
                    c.getString(c.getColumnIndex(COLUMN_QUOTE)),
                    dateString,
                    c.getString(c.getColumnIndex(COLUMN_TOPIC)));
        }
        c.close();
        db.close();
        // Null when the table is empty; the widget providers catch the NullPointerException this
        // leads to.
        return lastQuote;
    }


    public void removeQuote(int id) {
        SQLiteDatabase db = getWritableDatabase();
        // id is an int, so it enters the SQL as digits only. An id with no matching row deletes
        // nothing.
        db.execSQL("DELETE FROM " + TABLE_QUOTES + " WHERE " + COLUMN_ID + " = " + id);
        db.close();
        System.out.println("DB: Duplicate removed from database.");
    }
}
