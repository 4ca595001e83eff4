/*
 * Holds one quote's id, author, text, date and topic, with getters that add display decoration.
 */
package janl.dailymotivationalquotes;

public class Quote {

    private int _id;
    private String _author;
    private String _quote;
    private String _date;
    private String _topic;

    public Quote() {}

    public Quote (int id, String author, String quote, String date, String topic) {
        this._id = id;
        this._author = author;
        this._quote = quote;
        this._date = date;
        this._topic = topic;
    }

    /**
     * Builds a quote that has no database id yet; _id stays 0.
     */
    public Quote (String author, String quote, String date, String topic) {
        this._author = author;
        this._quote = quote;
        this._date = date;
        this._topic = topic;
    }

    public String getAuthor() {
        return this._author;
    }

    /**
     * For example, author "Seneca" gives "~ Seneca".
     */
    public String getAuthorWithTilde() {
        return ("~ " + this._author);
    }

    public String getQuote() {
        return this._quote;
    }

    /**
     * Wraps the text in double quotes; NotificationService shows this form.
     */
    public String getQuoteWithMarks() {
        return ("\"" + this._quote + "\"");
    }

    public void setQuote(String q) {
        this._quote = q;
    }

    public int getId() { return this._id; }

    public String getDate() {

        // A missing date reads as "Not available" instead of null.
        if(_date == null) {
            return "Not available";
        }

        return this._date;
    }

    public String getTopic() { return this._topic; }
}
