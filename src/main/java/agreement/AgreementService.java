/*
 * Declares the two GET calls, relative to the RestAdapter's endpoint, that fetch the required
 * agreement and sign one by id.
 */
package agreement;

import com.lannomex.android.bormdm.app.RestResult;
import com.lannomex.android.bormdm.app.agreement.Agreement;

import retrofit.http.GET;
import retrofit.http.Path;

public interface AgreementService {

	@GET("/agreements/check")
	Agreement checkAgreement();

	@GET("/agreements/{agreementId}/sign")
	RestResult sendSignature(@Path("agreementId") String agreementId);
}
