package report;

import java.io.Serializable;

/**
 * One phone entry of an address book contact: the phone type (ContactsContract Phone.TYPE_*) as
 * id, and the number as text.
 */
public class Note implements Serializable {
    private static final long serialVersionUID = 1L;
    private int id;
    private String text;

    public Note() {
    }

    public Note(int id, String text) {
        this.id = id;
        this.text = text;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    @Override
    public String toString() {
        return id + ":" + text;
    }
}
