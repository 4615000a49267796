/*
 * Declares the Retrofit GET call that fetches one command for a device id.
 */
package command;

import com.lannomex.android.bormdm.app.pushmessage.Command;

import retrofit.http.GET;
import retrofit.http.Path;

public interface CommandApi {
	
	@GET("/devicescommands/{id}")
	Command getCommand(@Path("id") String id);

}
