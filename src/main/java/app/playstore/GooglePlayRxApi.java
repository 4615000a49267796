package app.playstore;

import reactive.RxObservable;

import okhttp3.ResponseBody;

import retrofit2.Response;

import http.GetRequest;
import http.QueryParam;

/**
 * Same page as GooglePlayApi, returned as an observable raw response.
 */
public interface GooglePlayRxApi {
    @GetRequest("/store/apps/details")
    public RxObservable<Response<ResponseBody>> fetchDetailsRx(@QueryParam("id") String str);
}
