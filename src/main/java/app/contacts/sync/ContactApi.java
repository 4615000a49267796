package app.contacts.sync;

import com.lannomex.android.bormdm.app.contacts.Contact;

import java.util.List;

import retrofit.http.GET;
import retrofit.http.Query;

/**
 * Http client for mobile device management server
 */
public interface ContactApi {
    /**
     * Called with adminsOnly false, so the full contact list is requested.
     */
    @GET("/contacts")
    public List<Contact> getContacts(@Query("adminsOnly") boolean adminsOnly);
}
