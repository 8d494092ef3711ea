/*
 * A lazily created singleton that fetches the signed-in user's shares from the cloud under the
 * "vinci/" path. get() builds the instance once. Its constructor builds Retrofit through
 * buildRetrofit and creates the VinciCloudService proxy. getMyShares works in two asynchronous
 * steps: it first obtains an auth token through Utils.getToken, then queues the myShares GET with
 * that token as a bearer header. The result reaches the listener as the items of the ListResponse,
 * and any failure reaches it as onError.
 */
package it.cybenex.app.and.network;

import com.google.gson.GsonBuilder;

import common.android.util.log.Logger;

import it.cybenex.app.and.gson.ByteArrayDeserializer;
import it.cybenex.app.and.gson.ByteArraySerializer;
import it.cybenex.app.and.gson.DateTimeDeserializer;
import it.cybenex.app.and.gson.DateTimeSerializer;
import it.cybenex.app.and.gson.PrivateKeyDeserializer;
import it.cybenex.app.and.gson.PrivateKeySerializer;
import it.cybenex.app.and.gson.PublicKeyDeserializer;
import it.cybenex.app.and.gson.PublicKeySerializer;
import it.cybenex.app.and.model.SecurityData;
import it.cybenex.app.and.model.ShareToken;
import it.cybenex.app.and.model.vinci.VinciShare;

import java.io.IOException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.joda.time.DateTime;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Header;
import retrofit2.http.GET;

public class VinciNetworkController {

    /**
     * STATICS
     */

    // Log
    protected static final String TAG = "VinciNetworkController";

    // Structure

    protected static VinciNetworkController mInstance;

    /**
     * FIELDS
     */

    // Retrofit
    protected Retrofit retrofit;

    /**
     * This is the Retrofit proxy for VinciCloudService, and its relative paths resolve against the
     * base URL given to buildRetrofit.
     */
    protected VinciCloudService mService;

    // Network default parameters

    // Path of the shares service under the one cloud address of NetworkController
    protected static final String BASE_URL = "vinci/";

    protected static final int HTTP_NOT_FOUND_CODE = 404;

    /**
     * Only exactly 200 counts as success in getMyShares. Any other status, including another 2xx
     * such as 204, goes to onError.
     */
    protected static final int HTTP_SUCCESS_CODE = 200;

    /**
     * This value is sent as the Content-Type header of the myShares GET.
     */
    protected static final String DEFAULT_CONTENT_TYPE = "application/json";

    /**
     * METHODS
     */

    private VinciNetworkController() {
        // The concatenation adds no separator, so the NetworkController base URL must end with a
        // slash for the result to read base/vinci/.
        retrofit = buildRetrofit(NetworkController.getBaseUrl() + BASE_URL);

        // Services
        mService = retrofit.create(VinciCloudService.class);
    }

    /**
     * The Retrofit client of both cloud clients (this one and NetworkController): the API key
     * and app headers on every request, the project's Gson adapters, answers on the main thread.
     */
    static Retrofit buildRetrofit(String url) {

        /*  *
         * Interceptors
         * */

        OkHttpClient.Builder clientBuilder = new OkHttpClient().newBuilder();
        // All three timeouts are 20 seconds. A connect, read or write that takes longer fails the
        // call and arrives in onFailure.
        clientBuilder.connectTimeout(20, TimeUnit.SECONDS);
        clientBuilder.readTimeout(20, TimeUnit.SECONDS);
        clientBuilder.writeTimeout(20, TimeUnit.SECONDS);

        // Add interceptor to set key in query string

        clientBuilder.addInterceptor(new Interceptor() {
            @Override
            public Response intercept(Interceptor.Chain chain) throws IOException {

                // Every request sent by this client passes through here, including those of
                // NetworkController, which shares this builder.
                Request request = chain.request();

                // Append api key
                HttpUrl.Builder urlBuilder = request.url().newBuilder();
                // addQueryParameter appends rather than replaces, so the key is added after any
                // query the request already has. For example, a URL ending in "?a=1" becomes
                // "?a=1&key=...".
                urlBuilder.addQueryParameter("key", Api.KEY);

                HttpUrl url = urlBuilder.build();

                // Update request
                Request.Builder requestBuilder = request.newBuilder();
                // OkHttp requests are immutable, so the rewritten URL goes into a new request that
                // is sent in place of the original.
                requestBuilder.url(url);

                // Add context and app identification headers
                requestBuilder.addHeader("X-control-context", "Open");
                // addHeader appends, so a request that already sets one of these headers ends up
                // sending it twice.
                requestBuilder.addHeader("X-Android-Package", "it.cybenex.app.and");
                requestBuilder.addHeader("X-Android-Cert", "YOUR_SIGNING_CERT_SHA1");

                // The rewritten request continues down the chain, and its response is returned
                // unchanged.
                return chain.proceed(requestBuilder.build());
            }
        });

        OkHttpClient client = clientBuilder.build();

        /*  *
         * Gson
         * */

        GsonBuilder gsonBuilder = new GsonBuilder();
        // Only fields annotated @Expose are read or written. An unannotated field in any model is
        // silently left out of both the JSON and the parsed object.
        gsonBuilder.excludeFieldsWithoutExposeAnnotation();

        // Enum
        gsonBuilder.registerTypeAdapter(ShareToken.ShareType.class, new ShareToken.ShareTypeDeserializer());
        // Gson keeps a deserializer and a serializer registered separately for the same type as a
        // pair, so both directions use the project's converters.
        gsonBuilder.registerTypeAdapter(ShareToken.ShareType.class, new ShareToken.ShareTypeSerializer());
        gsonBuilder.registerTypeAdapter(SecurityData.UserType.class, new SecurityData.UserTypeDeserializer());
        gsonBuilder.registerTypeAdapter(SecurityData.UserType.class, new SecurityData.UserTypeSerializer());

        // DateTime
        gsonBuilder.registerTypeAdapter(DateTime.class, new DateTimeDeserializer());
        gsonBuilder.registerTypeAdapter(DateTime.class, new DateTimeSerializer());

        // Keys
        gsonBuilder.registerTypeAdapter(PrivateKey.class, new PrivateKeyDeserializer());
        gsonBuilder.registerTypeAdapter(PrivateKey.class, new PrivateKeySerializer());
        gsonBuilder.registerTypeAdapter(PublicKey.class, new PublicKeyDeserializer());
        gsonBuilder.registerTypeAdapter(PublicKey.class, new PublicKeySerializer());

        // Byte array
        gsonBuilder.registerTypeAdapter(byte[].class, new ByteArrayDeserializer());
        gsonBuilder.registerTypeAdapter(byte[].class, new ByteArraySerializer());

        /*  *
         * Retrofit
         * */

        Retrofit.Builder retrofitBuilder = new Retrofit.Builder();
        // Retrofit throws IllegalArgumentException here if the URL's path does not end with "/".
        // That exception would surface from the constructor, and therefore from get().
        retrofitBuilder.baseUrl(url);
        retrofitBuilder.client(client);
        // Retrofit runs enqueue callbacks on this executor, so the listener in getMyShares is
        // invoked through NetworkController.MAIN_THREAD rather than on an OkHttp thread.
        retrofitBuilder.callbackExecutor(NetworkController.MAIN_THREAD);
        retrofitBuilder.addConverterFactory(GsonConverterFactory.create(gsonBuilder.create()));

        return retrofitBuilder.build();
    }

    public static VinciNetworkController get() {

        // Check instance
        if (mInstance == null) {
            // This runs only on the first call. Later calls return the same instance with its
            // Retrofit and service.
            mInstance = new VinciNetworkController();
        }
        return mInstance;
    }

    /**
     * The listener may be null, in which case results and errors are dropped. No request is made
     * until a token arrives.
     */
    public void getMyShares(final NetworkController.OnResultNetworkListener<List<VinciShare>> listener) {

        // Get auth token
        Utils.getToken(new Utils.OnTokenListener() {
            @Override
            public void onError() {

                // A token failure ends the call here, so the myShares request is never sent.
                if (listener != null) listener.onError();
            }

            @Override
            public void onSuccess(String authToken) {

                // The raw token passes through Utils.getBearer before it is sent as the
                // Authorization header.
                Call<ListResponse<List<VinciShare>>> myShares = mService.myShares(Utils.getBearer(authToken),
                                                                                  DEFAULT_CONTENT_TYPE);
                myShares.enqueue(new Callback<ListResponse<List<VinciShare>>>() {
                    @Override
                    public void onResponse(Call<ListResponse<List<VinciShare>>> call,
                                           retrofit2.Response<ListResponse<List<VinciShare>>> response) {

                        // A non-200 status, such as 401 or 404, gives onError without the status
                        // or body.
                        if (response.code() == HTTP_SUCCESS_CODE) {
                            // The body holds session keys, so only the status is logged
                            Logger.debug(TAG, "onResponse: " + response.code());

                            // Only the items list inside the ListResponse wrapper reaches the
                            // listener.
                            if (listener != null) listener.onSuccess(response.body().items);
                        } else {
                            if (listener != null) listener.onError();
                        }
                    }

                    @Override
                    public void onFailure(Call<ListResponse<List<VinciShare>>> call, Throwable t) {

                        // Connection errors, timeouts, and failures to convert the body into the
                        // ListResponse all arrive here.
                        Logger.debug(TAG, "onFailure: " + t.toString());

                        if (listener != null) listener.onError();
                    }
                });
            }
        });
    }

    /**
     * SERVICES
     */

    public interface VinciCloudService {

        /**
         * This is a relative path; the key query parameter and app headers are added by the
         * interceptor, not declared here.
         */
        @GET("myShares")
        Call<ListResponse<List<VinciShare>>> myShares(@Header("Authorization") String authToken, @Header("Content-Type") String contentType);
    }
}
