package report;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * An address book contact as ContactManager reads and writes it: the display name (user), the
 * organisation (policy; "By MDM" marks contacts the agent wrote) and the phone entries (events).
 */
public class ReportData implements Serializable {
    private static final long serialVersionUID = 1L;
    private String user;
    private String policy;
    private final List<Note> events = new ArrayList<>();

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getPolicy() {
        return policy;
    }

    public void setPolicy(String policy) {
        this.policy = policy;
    }

    public List<Note> getEvents() {
        return events;
    }

    public void addEvent(Note note) {
        events.add(note);
    }

    @Override
    public String toString() {
        return user + " (" + policy + ") " + events;
    }
}
