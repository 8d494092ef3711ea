package it.cybenex.app.and.network;

import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import com.google.gson.JsonObject;

import common.android.util.log.Logger;

import it.cybenex.app.and.model.AccessLog;
import it.cybenex.app.and.model.ControlDevice;
import it.cybenex.app.and.model.ControlUser;
import it.cybenex.app.and.model.ControlUserInstallation;
import it.cybenex.app.and.model.DeviceDory;
import it.cybenex.app.and.model.DeviceSolo;
import it.cybenex.app.and.model.SavedPin;
import it.cybenex.app.and.model.SecurityData;
import it.cybenex.app.and.model.Share;
import it.cybenex.app.and.model.SupportRequest;
import it.cybenex.app.and.model.UpgradeData;
import it.cybenex.app.and.model.UserPhoneVerification;
import it.cybenex.app.and.model.UserPhoneVerificationResult;
import it.cybenex.app.and.model.WebAdminUserDevice;
import it.cybenex.app.and.model.account.AppleAccount;
import it.cybenex.app.and.model.account.GoogleAccount;
import it.cybenex.app.and.model.link.DeviceLink;
import it.cybenex.app.and.model.link.ShareDeviceLink;
import it.cybenex.app.and.model.link.ShareDeviceLinkBuild;
import it.cybenex.app.and.model.open.OpenAppConfiguration;
import it.cybenex.app.and.model.open.OpenAppFile;
import it.cybenex.app.and.model.open.OpenAppMessage;
import it.cybenex.app.and.model.open.OpenAppPage;
import it.cybenex.app.and.model.smarthome.ControlHome;
import it.cybenex.app.and.model.smarthome.ControlRoom;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;


import org.joda.time.DateTime;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Retrofit;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * Single shared Retrofit client for the cloud service. The constructor is private, so obtain the
 * client through get(). Every call except the open-app ones carries the signed-in user's token.
 */
public class NetworkController {

    /**
     * STATICS
     */

    // Log
    protected static final String TAG = "NetworkController";

    // Structure

    protected static NetworkController mInstance;

    /**
     * The one setting for the cloud address, shared with VinciNetworkController. It points at this
     * machine; the start and the tests point it at the port of the service they run.
     */
    protected static String baseUrl = "http://127.0.0.1:8080/";

    /**
     * Retrofit answers on the main thread on Android; the same is kept wherever the app runs.
     */
    static final Executor MAIN_THREAD = new Executor() {
        @Override
        public void execute(Runnable command) {
            // A new Handler on the main Looper is made for each command, so the runnable always
            // runs later on the main thread, never inline on the caller's thread, even when the
            // caller is already on the main thread.
            new Handler(Looper.getMainLooper()).post(command);
        }
    };

    /**
     * FIELDS
     */

    // Retrofit
    protected Retrofit retrofit;

    /**
     * Proxy that Retrofit builds from CloudService; every endpoint call below goes through it, and
     * it is replaced only when a new instance is built.
     */
    protected CloudService mService;

    // Network default parameters

    protected static final int HTTP_UNAUTHORIZED_CODE = 401;

    /**
     * Treated the same as 401 by openLinkDevice: both become LinkOpenResult.Unauthorized.
     */
    protected static final int HTTP_FORBIDDEN_CODE = 403;

    /**
     * getSavedPin reads it as no PIN saved, and connectDeviceToService as an unknown or used code
     * that gives onSuccess(false).
     */
    protected static final int HTTP_NOT_FOUND_CODE = 404;

    /**
     * openLinkDevice reads it as the device being offline.
     */
    protected static final int HTTP_UNAVAILABLE_CODE = 503;

    /**
     * The only code Reply passes to ok; a 201 or 204 answer goes to failed even though it is a
     * 2xx.
     */
    protected static final int HTTP_SUCCESS_CODE = 200;

    /**
     * Sent as the Content-Type header of every call, GETs and bodiless POSTs and DELETEs included.
     */
    protected static final String DEFAULT_CONTENT_TYPE = "application/json";

    /**
     * LISTENERS
     */

    public interface OnResultNetworkListener<T> {
        /**
         * Called with the parsed body; the list calls never pass null here.
         */
        void onSuccess(T result);

        /**
         * Carries no code: a failed token fetch, an HTTP error and a lost connection all arrive
         * here alike, except where a method maps a code itself.
         */
        void onError();
    }

    public interface OnNetworkListener {
        void onSuccess();

        void onError();
    }

    public interface OnNetworkRecoverPINListener {
        void onSuccess();

        void onError();

        /**
         * Called only by getSavedPin, on a 404 answer.
         */
        void onPinNotSaved();
    }

    /**
     * Outcome of opening a device through a Link. Failure is any other answer of the service.
     */
    public enum LinkOpenResult {
        /**
         * Each value is delivered through onSuccess; onError is left for a call that got no
         * answer, which includes a failed token fetch.
         */
        Success, DeviceOffline, Unauthorized, Failure
    }

    /**
     * METHODS
     */

    private NetworkController() {
        // baseUrl is read once here, so a later change reaches the client only through setBaseUrl,
        // which drops this instance.
        retrofit = VinciNetworkController.buildRetrofit(baseUrl);

        // Services
        mService = retrofit.create(CloudService.class);
    }

    /**
     * Builds the client on the first call and returns that same instance on every later call.
     */
    public static NetworkController get() {

        // Check instance
        if (mInstance == null) {
            // Built lazily, with whatever baseUrl holds at that moment.
            mInstance = new NetworkController();
        }
        return mInstance;
    }

    public static String getBaseUrl() {
        return baseUrl;
    }

    /**
     * Points both cloud clients at another address (absolute, ending in "/"); they are rebuilt on
     * their next get().
     */
    public static void setBaseUrl(String url) {
        baseUrl = url;
        // Callers that kept the old instance in a field keep using the old address; only a fresh
        // get() sees the new one.
        mInstance = null;
        // The other client is cleared too because it is built from the same baseUrl and would
        // otherwise keep the old address.
        VinciNetworkController.mInstance = null;
    }

    /**
     * CALL PLUMBING
     */

    private interface CallMaker<T> {
        /**
         * Receives the Authorization value built from a fresh token and returns an unsent call;
         * each public method supplies it as a lambda that also captures the body to send.
         */
        Call<T> make(String bearer);
    }

    /**
     * Only exactly 200 counts as success; any other code, an I/O error or an unreadable body is an
     * error, with code 0 when there was no answer.
     */
    private abstract static class Reply<T> implements Callback<T> {
        @Override
        public void onResponse(Call<T> call, retrofit2.Response<T> response) {
            Logger.debug(TAG, "onResponse: " + response.code());
            if (response.code() == HTTP_SUCCESS_CODE) {
                ok(response.body());
            } else {
                failed(response.code());
            }
        }

        @Override
        public void onFailure(Call<T> call, Throwable t) {
            Logger.debug(TAG, "onFailure: " + t);
            // Code 0 keeps no answer apart from every HTTP code; openLinkDevice relies on it to
            // call onError instead of reporting Failure.
            failed(0);
        }

        /**
         * Receives response.body() of a 200 answer.
         */
        abstract void ok(T body);

        /**
         * Receives the HTTP code, or 0 when there was no answer, no token, or a request refused
         * before sending.
         */
        abstract void failed(int code);
    }

    /**
     * Fetches the signed-in user's token, then sends the call it makes with that bearer.
     */
    private <T> void withToken(final CallMaker<T> maker, final Reply<T> reply) {
        // A token is asked for on each call; the request is built and enqueued only inside the
        // success callback, so nothing is sent when the token fetch fails.
        Utils.getToken(new Utils.OnTokenListener() {
            @Override
            public void onError() {
                // Reported as code 0, the same as a lost connection, so listeners cannot tell the
                // two apart.
                reply.failed(0);
            }

            @Override
            public void onSuccess(String authToken) {
                // The lambda's call is created here, after the token exists, which is why the
                // public methods pass a maker instead of a ready Call.
                maker.make(Utils.getBearer(authToken)).enqueue(reply);
            }
        });
    }

    /**
     * Passes the body through unchanged; a null listener makes the call fire-and-forget.
     */
    private static <T> Reply<T> toResult(final OnResultNetworkListener<T> listener) {
        return new Reply<T>() {
            @Override
            void ok(T body) {
                if (listener != null) listener.onSuccess(body);
            }

            @Override
            void failed(int code) {
                if (listener != null) listener.onError();
            }
        };
    }

    /**
     * A success always yields Boolean.TRUE; a failure never yields FALSE but goes to onError, so
     * callers check the outcome in onError.
     */
    private static Reply<Void> toTrue(final OnResultNetworkListener<Boolean> listener) {
        return new Reply<Void>() {
            @Override
            void ok(Void body) {
                if (listener != null) listener.onSuccess(Boolean.TRUE);
            }

            @Override
            void failed(int code) {
                if (listener != null) listener.onError();
            }
        };
    }

    private static <T> Reply<ListResponse<List<T>>> toList(final OnResultNetworkListener<List<T>> listener) {
        return new Reply<ListResponse<List<T>>>() {
            @Override
            void ok(ListResponse<List<T>> body) {
                // Example: an answer of {"items": null} gives an empty list, so callers may
                // iterate the result without a null check.
                List<T> items = body != null && body.items != null ? body.items : new ArrayList<T>();
                if (listener != null) listener.onSuccess(items);
            }

            @Override
            void failed(int code) {
                if (listener != null) listener.onError();
            }
        };
    }

    /**
     * For calls with no result to hand back; the Void body is dropped.
     */
    private static Reply<Void> toDone(final OnNetworkListener listener) {
        return new Reply<Void>() {
            @Override
            void ok(Void body) {
                if (listener != null) listener.onSuccess();
            }

            @Override
            void failed(int code) {
                if (listener != null) listener.onError();
            }
        };
    }

    /**
     * Starts a JSON body with one numeric property; callers add the rest, as openLinkDevice does
     * with deviceType and actionNumber.
     */
    private static JsonObject json(String name, Number value) {
        JsonObject object = new JsonObject();
        object.addProperty(name, value);
        return object;
    }

    /**
     * USERS
     */

    public void me(OnResultNetworkListener<ControlUser> listener) {
        // GET me with the bearer; the answer is parsed as ControlUser.
        withToken(bearer -> mService.me(bearer, DEFAULT_CONTENT_TYPE), toResult(listener));
    }

    public void createUpdateUser(final ControlUser user, OnResultNetworkListener<ControlUser> listener) {
        // POST users with the user as body; the answer is parsed back into a ControlUser.
        withToken(bearer -> mService.createUpdateUser(bearer, DEFAULT_CONTENT_TYPE, user), toResult(listener));
    }

    public void createUpdateUserFromFirebase(final String firebaseUid, final ControlUser user, OnResultNetworkListener<ControlUser> listener) {
        // The Firebase uid goes in the path and the user in the body.
        withToken(bearer -> mService.createUpdateUserFromFirebase(bearer, DEFAULT_CONTENT_TYPE, firebaseUid, user), toResult(listener));
    }

    /**
     * Null values unlink the account.
     */
    public void updateGoogleAccount(String uid, String email, OnResultNetworkListener<ControlUser> listener) {
        final GoogleAccount account = new GoogleAccount(uid, email);
        withToken(bearer -> mService.updateGoogleAccount(bearer, DEFAULT_CONTENT_TYPE, account), toResult(listener));
    }

    public void updateAppleAccount(String uid, String email, OnResultNetworkListener<ControlUser> listener) {
        final AppleAccount account = new AppleAccount(uid, email);
        // Same shape as updateGoogleAccount, sent with PUT to me/appleAccount.
        withToken(bearer -> mService.updateAppleAccount(bearer, DEFAULT_CONTENT_TYPE, account), toResult(listener));
    }

    public void createUpdateUserInstallation(final ControlUserInstallation installation, OnResultNetworkListener<Boolean> listener) {
        // Sent with POST; the installation's id is marked serialize = false, so only type and uids
        // go as fields.
        withToken(bearer -> mService.createUpdateUserInstallation(bearer, DEFAULT_CONTENT_TYPE, installation), toTrue(listener));
    }

    /**
     * Phone number and prefix come without the leading "+". The answer names the number to text
     * and the message to send to it.
     */
    public void verifyUserPhoneNumber(String firebaseUid, String phoneNumber, String prefix, String email, OnResultNetworkListener<UserPhoneVerification> listener) {
        // Built by hand, so the JSON keys are exactly firebaseUserUid, phoneNumber, prefix and
        // email.
        final JsonObject verification = new JsonObject();
        verification.addProperty("firebaseUserUid", firebaseUid);
        verification.addProperty("phoneNumber", phoneNumber);
        verification.addProperty("prefix", prefix);
        verification.addProperty("email", email);
        withToken(bearer -> mService.verifyUserPhoneNumber(bearer, DEFAULT_CONTENT_TYPE, verification), toResult(listener));
    }

    public void checkPhoneNumberVerification(final String firebaseUid, final String phoneNumber, OnResultNetworkListener<UserPhoneVerificationResult> listener) {
        // The uid goes in the path and the number as the phoneNumber query parameter.
        withToken(bearer -> mService.checkPhoneNumberVerification(bearer, DEFAULT_CONTENT_TYPE, firebaseUid, phoneNumber), toResult(listener));
    }

    /**
     * DEVICES
     */

    public void getMySolos(OnResultNetworkListener<List<DeviceSolo>> listener) {
        // Each list comes in the items envelope and is unwrapped by toList.
        withToken(bearer -> mService.mySolos(bearer, DEFAULT_CONTENT_TYPE), toList(listener));
    }

    public void getMyDorys(OnResultNetworkListener<List<DeviceDory>> listener) {
        withToken(bearer -> mService.myDorys(bearer, DEFAULT_CONTENT_TYPE), toList(listener));
    }

    public void getMyLinks(OnResultNetworkListener<List<DeviceLink>> listener) {
        withToken(bearer -> mService.myLinks(bearer, DEFAULT_CONTENT_TYPE), toList(listener));
    }

    /**
     * Sent as its own class, so that the fields of Solo, Dory and Link all cross the wire. Any
     * other kind of device is an error.
     */
    public void createUpdateDevice(final ControlDevice device, OnResultNetworkListener<Boolean> listener) {
        // One Reply serves whichever branch runs, so the listener is called once either way.
        Reply<Void> reply = toTrue(listener);
        // A null device matches no instanceof test and ends in the error branch.
        if (device instanceof DeviceSolo) {
            withToken(bearer -> mService.createUpdateSolo(bearer, DEFAULT_CONTENT_TYPE, (DeviceSolo) device), reply);
        } else if (device instanceof DeviceDory) {
            withToken(bearer -> mService.createUpdateDory(bearer, DEFAULT_CONTENT_TYPE, (DeviceDory) device), reply);
        } else if (device instanceof DeviceLink) {
            withToken(bearer -> mService.createUpdateLink(bearer, DEFAULT_CONTENT_TYPE, (DeviceLink) device), reply);
        } else {
            // Reported straight away, with no token fetch and no request.
            reply.failed(0);
        }
    }

    public void createUpdateSecurityData(final SecurityData securityData, OnResultNetworkListener<Boolean> listener) {
        Reply<Void> reply = toTrue(listener);
        if (securityData == null) {
            // A null body is refused before any request and reaches the listener as onError.
            reply.failed(0);
            return;
        }
        withToken(bearer -> mService.createUpdateSecurityData(bearer, DEFAULT_CONTENT_TYPE, securityData), reply);
    }

    public void deleteSecurityData(final int serial, OnResultNetworkListener<Boolean> listener) {
        // DELETE securityData/{serial} with no body.
        withToken(bearer -> mService.deleteSecurityData(bearer, DEFAULT_CONTENT_TYPE, serial), toTrue(listener));
    }

    /**
     * Tells the service that a user was removed from the device.
     */
    public void userDeleted(final int serial, String userName, OnResultNetworkListener<Boolean> listener) {
        final JsonObject body = new JsonObject();
        body.addProperty("userName", userName);
        // The serial goes in the path and the user's name in a one-field body.
        withToken(bearer -> mService.userDeleted(bearer, DEFAULT_CONTENT_TYPE, serial, body), toTrue(listener));
    }

    public void removeLinkPairedUser(final int linkSerial, final int userId, OnResultNetworkListener<Boolean> listener) {
        // Both ids go in the path; nothing is sent in the body.
        withToken(bearer -> mService.removeLinkPairedUser(bearer, DEFAULT_CONTENT_TYPE, linkSerial, userId), toTrue(listener));
    }

    /**
     * Asks the Link to run an action of a device paired with it. The answer code tells the
     * outcome; no answer at all is an error.
     */
    public void openLinkDevice(final int linkSerial, int deviceSerial, String deviceType, int actionNumber, final OnResultNetworkListener<LinkOpenResult> listener) {
        // Body {deviceSerial, deviceType, actionNumber}; the Link serial travels in the path
        // instead.
        final JsonObject body = json("deviceSerial", deviceSerial);
        body.addProperty("deviceType", deviceType);
        body.addProperty("actionNumber", actionNumber);
        withToken(bearer -> mService.openLinkDevice(bearer, DEFAULT_CONTENT_TYPE, linkSerial, body), new Reply<Void>() {
            @Override
            void ok(Void result) {
                if (listener != null) listener.onSuccess(LinkOpenResult.Success);
            }

            @Override
            void failed(int code) {
                if (listener == null) return;
                // Here a non-200 answer becomes onSuccess. Trace: 401 or 403 gives Unauthorized,
                // 503 gives DeviceOffline, 404 or 500 gives Failure, and 0, from no answer or no
                // token, gives onError.
                if (code == 0) {
                    listener.onError();
                } else if (code == HTTP_UNAUTHORIZED_CODE || code == HTTP_FORBIDDEN_CODE) {
                    listener.onSuccess(LinkOpenResult.Unauthorized);
                } else if (code == HTTP_UNAVAILABLE_CODE) {
                    listener.onSuccess(LinkOpenResult.DeviceOffline);
                } else {
                    listener.onSuccess(LinkOpenResult.Failure);
                }
            }
        });
    }

    /**
     * SHARES
     */

    public void getMyShares(OnResultNetworkListener<List<Share>> listener) {
        // GET myShares, unwrapped from the items envelope.
        withToken(bearer -> mService.myShares(bearer, DEFAULT_CONTENT_TYPE), toList(listener));
    }

    public void getSharesBySerial(final int serial, OnResultNetworkListener<List<Share>> listener) {
        withToken(bearer -> mService.sharesBySerial(bearer, DEFAULT_CONTENT_TYPE, serial), toList(listener));
    }

    public void createShare(final Share share, OnResultNetworkListener<Boolean> listener) {
        withToken(bearer -> mService.createShare(bearer, DEFAULT_CONTENT_TYPE, share), toTrue(listener));
    }

    public void confirmShareUsed(final long shareId, OnNetworkListener listener) {
        // Reports through OnNetworkListener, with no value on success.
        withToken(bearer -> mService.confirmShareUsed(bearer, DEFAULT_CONTENT_TYPE, shareId), toDone(listener));
    }

    public void rejectShare(final long shareId, OnNetworkListener listener) {
        withToken(bearer -> mService.rejectShare(bearer, DEFAULT_CONTENT_TYPE, shareId), toDone(listener));
    }

    /**
     * Shares and Link shares have one id space, so this deletes either.
     */
    public void deleteShare(final long id, OnResultNetworkListener<Boolean> listener) {
        withToken(bearer -> mService.deleteShare(bearer, DEFAULT_CONTENT_TYPE, id), toTrue(listener));
    }

    public void confirmShareDeleted(final long shareId, OnNetworkListener listener) {
        withToken(bearer -> mService.confirmShareDeleted(bearer, DEFAULT_CONTENT_TYPE, shareId), toDone(listener));
    }

    public void getMyLinkShares(OnResultNetworkListener<List<ShareDeviceLink>> listener) {
        withToken(bearer -> mService.myLinkShares(bearer, DEFAULT_CONTENT_TYPE), toList(listener));
    }

    public void createShareDeviceLink(final ShareDeviceLinkBuild build, OnResultNetworkListener<Boolean> listener) {
        withToken(bearer -> mService.createShareDeviceLink(bearer, DEFAULT_CONTENT_TYPE, build), toTrue(listener));
    }

    public void rejectShareDeviceLink(final int linkSerial, final long shareDeviceLinkId, OnResultNetworkListener<Boolean> listener) {
        // Both the Link serial and the share id go in the path.
        withToken(bearer -> mService.rejectShareDeviceLink(bearer, DEFAULT_CONTENT_TYPE, linkSerial, shareDeviceLinkId), toTrue(listener));
    }

    /**
     * PIN, UPGRADES, ACCESSES, WEB ADMIN
     */

    public void savePin(final int serial, int pin, OnResultNetworkListener<Boolean> listener) {
        // The serial is sent twice: in the path and inside the SavedPin body.
        final SavedPin savedPin = new SavedPin(serial, pin);
        withToken(bearer -> mService.savePin(bearer, DEFAULT_CONTENT_TYPE, serial, savedPin), toTrue(listener));
    }

    /**
     * The service sends the saved PIN to the user; it never comes back to the app.
     */
    public void getSavedPin(final int serial, final OnNetworkRecoverPINListener listener) {
        // POST savedPins/{serial}/recover with no body.
        withToken(bearer -> mService.recoverPin(bearer, DEFAULT_CONTENT_TYPE, serial), new Reply<Void>() {
            @Override
            void ok(Void body) {
                if (listener != null) listener.onSuccess();
            }

            @Override
            void failed(int code) {
                if (listener == null) return;
                // A 404 means the service holds no PIN for this serial; every other failure, no
                // answer included, is onError.
                if (code == HTTP_NOT_FOUND_CODE) {
                    listener.onPinNotSaved();
                } else {
                    listener.onError();
                }
            }
        });
    }

    public void getUpgrades(final int serial, OnResultNetworkListener<List<UpgradeData>> listener) {
        withToken(bearer -> mService.upgrades(bearer, DEFAULT_CONTENT_TYPE, serial), toList(listener));
    }

    public void useUpgrade(final long upgradeId, OnResultNetworkListener<UpgradeData> listener) {
        // The answer is the upgrade itself, parsed as UpgradeData.
        withToken(bearer -> mService.useUpgrade(bearer, DEFAULT_CONTENT_TYPE, upgradeId), toResult(listener));
    }

    /**
     * The accesses of the whole day that holds the given time.
     */
    public void getAccesses(final int serial, DateTime day, OnResultNetworkListener<List<AccessLog>> listener) {
        // Example: a day given at 14:30 gives from = 00:00 of that day and to = 00:00 of the next;
        // both go as ISO-8601 text with the zone offset.
        final DateTime from = day.withTimeAtStartOfDay();
        withToken(bearer -> mService.accesses(bearer, DEFAULT_CONTENT_TYPE, serial, from.toString(), from.plusDays(1).toString()), toList(listener));
    }

    /**
     * Uploads the accesses logged on this phone.
     */
    public void sendAccesses(final List<AccessLog> accesses, OnResultNetworkListener<Boolean> listener) {
        // The list is the JSON array body itself, not wrapped in an items object.
        withToken(bearer -> mService.sendAccesses(bearer, DEFAULT_CONTENT_TYPE, accesses), toTrue(listener));
    }

    public void createUpdateWebAdminUserDevice(final WebAdminUserDevice device, OnResultNetworkListener<Boolean> listener) {
        withToken(bearer -> mService.createUpdateWebAdminUserDevice(bearer, DEFAULT_CONTENT_TYPE, device), toTrue(listener));
    }

    /**
     * An unknown or used code gives false.
     */
    public void connectDeviceToService(final int serial, String code, final OnResultNetworkListener<Boolean> listener) {
        final JsonObject body = new JsonObject();
        body.addProperty("code", code);
        // Inside failed, code is the HTTP code, which hides the code string passed to this method.
        withToken(bearer -> mService.connectDeviceToService(bearer, DEFAULT_CONTENT_TYPE, serial, body), new Reply<Void>() {
            @Override
            void ok(Void result) {
                if (listener != null) listener.onSuccess(Boolean.TRUE);
            }

            @Override
            void failed(int code) {
                if (listener == null) return;
                // A 404 is an answer, not an error: the listener gets false. Any other failure, no
                // answer included, is onError.
                if (code == HTTP_NOT_FOUND_CODE) {
                    listener.onSuccess(Boolean.FALSE);
                } else {
                    listener.onError();
                }
            }
        });
    }

    /**
     * INTEGRATIONS
     */

    public void setAlexaPinCode(int pin, OnResultNetworkListener<Boolean> listener) {
        final JsonObject body = json("pinCode", pin);
        // Both assistants share the me/{integration} endpoint with body {"pinCode": pin}; only the
        // path name differs.
        withToken(bearer -> mService.setPinCode(bearer, DEFAULT_CONTENT_TYPE, "alexaPinCode", body), toTrue(listener));
    }

    public void setGooglePinCode(int pin, OnResultNetworkListener<Boolean> listener) {
        final JsonObject body = json("pinCode", pin);
        withToken(bearer -> mService.setPinCode(bearer, DEFAULT_CONTENT_TYPE, "googlePinCode", body), toTrue(listener));
    }

    public void removeAlexaPinCode(OnResultNetworkListener<Boolean> listener) {
        // DELETE on the same path that setAlexaPinCode writes.
        withToken(bearer -> mService.removePinCode(bearer, DEFAULT_CONTENT_TYPE, "alexaPinCode"), toTrue(listener));
    }

    public void removeGooglePinCode(OnResultNetworkListener<Boolean> listener) {
        withToken(bearer -> mService.removePinCode(bearer, DEFAULT_CONTENT_TYPE, "googlePinCode"), toTrue(listener));
    }

    public void alexaUpdateDevices(OnResultNetworkListener<Boolean> listener) {
        // The assistant name fills the first path segment, giving alexa/updateDevices.
        withToken(bearer -> mService.updateDevices(bearer, DEFAULT_CONTENT_TYPE, "alexa"), toTrue(listener));
    }

    public void googleUpdateDevices(OnResultNetworkListener<Boolean> listener) {
        // Gives google/updateDevices.
        withToken(bearer -> mService.updateDevices(bearer, DEFAULT_CONTENT_TYPE, "google"), toTrue(listener));
    }

    /**
     * OPEN APP: read before any sign-in, so these carry no token
     */

    public void getOpenAppConfiguration(long configId, OnResultNetworkListener<OpenAppConfiguration> listener) {
        // Enqueued at once without withToken, so these calls work with no signed-in user; failures
        // still reach onError.
        mService.openAppConfiguration(DEFAULT_CONTENT_TYPE, configId).enqueue(toResult(listener));
    }

    public void getOpenAppPage(long configId, OnResultNetworkListener<OpenAppPage> listener) {
        mService.openAppPage(DEFAULT_CONTENT_TYPE, configId).enqueue(toResult(listener));
    }

    public void getOpenAppNotifications(long configId, OnResultNetworkListener<List<OpenAppMessage>> listener) {
        // Uses the same items envelope as the signed-in lists, so an answer without items gives an
        // empty list.
        mService.openAppNotifications(DEFAULT_CONTENT_TYPE, configId).enqueue(toList(listener));
    }

    public void getOpenAppNotification(long configId, long contentId, OnResultNetworkListener<OpenAppMessage> listener) {
        // Both the configuration id and the message id go in the path.
        mService.openAppNotification(DEFAULT_CONTENT_TYPE, configId, contentId).enqueue(toResult(listener));
    }

    public void getOpenAppFiles(long configId, OnResultNetworkListener<List<OpenAppFile>> listener) {
        mService.openAppFiles(DEFAULT_CONTENT_TYPE, configId).enqueue(toList(listener));
    }

    /**
     * SMART HOME, SUPPORT
     */

    public void getControlHomeList(OnResultNetworkListener<List<ControlHome>> listener) {
        withToken(bearer -> mService.homes(bearer, DEFAULT_CONTENT_TYPE), toList(listener));
    }

    public void getControlRoomList(final long homeId, OnResultNetworkListener<List<ControlRoom>> listener) {
        // Rooms are listed under their home's id in the path.
        withToken(bearer -> mService.rooms(bearer, DEFAULT_CONTENT_TYPE, homeId), toList(listener));
    }

    /**
     * The photo travels as Base64 text; a missing or unreadable photo is left out.
     */
    public void sendSupportRequest(int serial, String message, File photo, String androidId, String devInfo, double lat, double lon, OnResultNetworkListener<Boolean> listener) {
        // The photo is read and encoded here, on the calling thread, before the token is fetched;
        // a null result leaves the photo out of the request.
        final SupportRequest request = new SupportRequest(serial, message, readBase64(photo));
        request.setLatitude(lat);
        request.setLongitude(lon);
        request.setSmartphoneInfo(devInfo);
        // Only the Android id goes into appInfo, as androidId= followed by the value.
        request.setAppInfo("androidId=" + androidId);
        withToken(bearer -> mService.sendSupportRequest(bearer, DEFAULT_CONTENT_TYPE, request), toTrue(listener));
    }

    private static String readBase64(File file) {
        // A null file, a directory or a missing file gives null.
        if (file == null || !file.isFile()) return null;
        try (InputStream in = new FileInputStream(file)) {
            // Sized from the file's length at this moment; the loop below stops at end of stream,
            // so a shorter read encodes only the bytes that arrived.
            byte[] data = new byte[(int) file.length()];
            int read = 0;
            while (read < data.length) {
                int n = in.read(data, read, data.length - read);
                // read returns -1 at end of stream.
                if (n < 0) break;
                read += n;
            }
            // NO_WRAP keeps the Base64 on one line, with no newlines inside the JSON string.
            return Base64.encodeToString(data, 0, read, Base64.NO_WRAP);
        } catch (IOException e) {
            Logger.debug(TAG, "photo not read: " + e);
            // A read error drops the photo instead of failing the request.
            return null;
        }
    }

    /**
     * SERVICES
     */

    public interface CloudService {

        /**
         * Paths are relative and resolved against baseUrl, which must end in a slash; each method
         * takes the bearer and content type as headers, and the open-app ones take no
         * Authorization header.
         */
        @GET("me")
        Call<ControlUser> me(@Header("Authorization") String authToken, @Header("Content-Type") String contentType);

        @POST("users")
        Call<ControlUser> createUpdateUser(@Header("Authorization") String authToken, @Header("Content-Type") String contentType, @Body ControlUser user);

        @POST("users/firebase/{firebaseUid}")
        Call<ControlUser> createUpdateUserFromFirebase(@Header("Authorization") String authToken, @Header("Content-Type") String contentType, @Path("firebaseUid") String firebaseUid, @Body ControlUser user);

        @PUT("me/googleAccount")
        Call<ControlUser> updateGoogleAccount(@Header("Authorization") String authToken, @Header("Content-Type") String contentType, @Body GoogleAccount account);

        @PUT("me/appleAccount")
        Call<ControlUser> updateAppleAccount(@Header("Authorization") String authToken, @Header("Content-Type") String contentType, @Body AppleAccount account);

        @POST("userInstallations")
        Call<Void> createUpdateUserInstallation(@Header("Authorization") String authToken, @Header("Content-Type") String contentType, @Body ControlUserInstallation installation);

        /**
         * The body is the hand-built JsonObject from verifyUserPhoneNumber.
         */
        @POST("phoneVerifications")
        Call<UserPhoneVerification> verifyUserPhoneNumber(@Header("Authorization") String authToken, @Header("Content-Type") String contentType, @Body JsonObject verification);

        @GET("phoneVerifications/{firebaseUid}")
        Call<UserPhoneVerificationResult> checkPhoneNumberVerification(@Header("Authorization") String authToken, @Header("Content-Type") String contentType, @Path("firebaseUid") String firebaseUid, @Query("phoneNumber") String phoneNumber);

        @GET("mySolos")
        Call<ListResponse<List<DeviceSolo>>> mySolos(@Header("Authorization") String authToken, @Header("Content-Type") String contentType);

        @GET("myDorys")
        Call<ListResponse<List<DeviceDory>>> myDorys(@Header("Authorization") String authToken, @Header("Content-Type") String contentType);

        @GET("myLinks")
        Call<ListResponse<List<DeviceLink>>> myLinks(@Header("Authorization") String authToken, @Header("Content-Type") String contentType);

        @POST("solos")
        Call<Void> createUpdateSolo(@Header("Authorization") String authToken, @Header("Content-Type") String contentType, @Body DeviceSolo device);

        @POST("dorys")
        Call<Void> createUpdateDory(@Header("Authorization") String authToken, @Header("Content-Type") String contentType, @Body DeviceDory device);

        @POST("links")
        Call<Void> createUpdateLink(@Header("Authorization") String authToken, @Header("Content-Type") String contentType, @Body DeviceLink device);

        @POST("securityData")
        Call<Void> createUpdateSecurityData(@Header("Authorization") String authToken, @Header("Content-Type") String contentType, @Body SecurityData securityData);

        @DELETE("securityData/{serial}")
        Call<Void> deleteSecurityData(@Header("Authorization") String authToken, @Header("Content-Type") String contentType, @Path("serial") int serial);

        @POST("devices/{serial}/deletedUsers")
        Call<Void> userDeleted(@Header("Authorization") String authToken, @Header("Content-Type") String contentType, @Path("serial") int serial, @Body JsonObject body);

        @DELETE("links/{linkSerial}/pairedUsers/{userId}")
        Call<Void> removeLinkPairedUser(@Header("Authorization") String authToken, @Header("Content-Type") String contentType, @Path("linkSerial") int linkSerial, @Path("userId") int userId);

        /**
         * No response body; the HTTP code alone carries the outcome that openLinkDevice reads.
         */
        @POST("links/{linkSerial}/open")
        Call<Void> openLinkDevice(@Header("Authorization") String authToken, @Header("Content-Type") String contentType, @Path("linkSerial") int linkSerial, @Body JsonObject body);

        @GET("myShares")
        Call<ListResponse<List<Share>>> myShares(@Header("Authorization") String authToken, @Header("Content-Type") String contentType);

        @GET("devices/{serial}/shares")
        Call<ListResponse<List<Share>>> sharesBySerial(@Header("Authorization") String authToken, @Header("Content-Type") String contentType, @Path("serial") int serial);

        @POST("shares")
        Call<Void> createShare(@Header("Authorization") String authToken, @Header("Content-Type") String contentType, @Body Share share);

        @POST("shares/{id}/used")
        Call<Void> confirmShareUsed(@Header("Authorization") String authToken, @Header("Content-Type") String contentType, @Path("id") long id);

        @POST("shares/{id}/rejected")
        Call<Void> rejectShare(@Header("Authorization") String authToken, @Header("Content-Type") String contentType, @Path("id") long id);

        @DELETE("shares/{id}")
        Call<Void> deleteShare(@Header("Authorization") String authToken, @Header("Content-Type") String contentType, @Path("id") long id);

        @POST("shares/{id}/deleted")
        Call<Void> confirmShareDeleted(@Header("Authorization") String authToken, @Header("Content-Type") String contentType, @Path("id") long id);

        @GET("myLinkShares")
        Call<ListResponse<List<ShareDeviceLink>>> myLinkShares(@Header("Authorization") String authToken, @Header("Content-Type") String contentType);

        @POST("linkShares")
        Call<Void> createShareDeviceLink(@Header("Authorization") String authToken, @Header("Content-Type") String contentType, @Body ShareDeviceLinkBuild build);

        @POST("links/{linkSerial}/linkShares/{id}/rejected")
        Call<Void> rejectShareDeviceLink(@Header("Authorization") String authToken, @Header("Content-Type") String contentType, @Path("linkSerial") int linkSerial, @Path("id") long id);

        @PUT("savedPins/{serial}")
        Call<Void> savePin(@Header("Authorization") String authToken, @Header("Content-Type") String contentType, @Path("serial") int serial, @Body SavedPin savedPin);

        @POST("savedPins/{serial}/recover")
        Call<Void> recoverPin(@Header("Authorization") String authToken, @Header("Content-Type") String contentType, @Path("serial") int serial);

        @GET("devices/{serial}/upgrades")
        Call<ListResponse<List<UpgradeData>>> upgrades(@Header("Authorization") String authToken, @Header("Content-Type") String contentType, @Path("serial") int serial);

        @POST("upgrades/{id}/use")
        Call<UpgradeData> useUpgrade(@Header("Authorization") String authToken, @Header("Content-Type") String contentType, @Path("id") long id);

        /**
         * from and to are plain query strings, so the service receives the ISO text that
         * getAccesses builds.
         */
        @GET("devices/{serial}/accesses")
        Call<ListResponse<List<AccessLog>>> accesses(@Header("Authorization") String authToken, @Header("Content-Type") String contentType, @Path("serial") int serial, @Query("from") String from, @Query("to") String to);

        @POST("accesses")
        Call<Void> sendAccesses(@Header("Authorization") String authToken, @Header("Content-Type") String contentType, @Body List<AccessLog> accesses);

        @POST("webAdminUserDevices")
        Call<Void> createUpdateWebAdminUserDevice(@Header("Authorization") String authToken, @Header("Content-Type") String contentType, @Body WebAdminUserDevice device);

        @POST("devices/{serial}/webAdmin")
        Call<Void> connectDeviceToService(@Header("Authorization") String authToken, @Header("Content-Type") String contentType, @Path("serial") int serial, @Body JsonObject body);

        /**
         * integration is alexaPinCode or googlePinCode as called from this class.
         */
        @PUT("me/{integration}")
        Call<Void> setPinCode(@Header("Authorization") String authToken, @Header("Content-Type") String contentType, @Path("integration") String integration, @Body JsonObject body);

        @DELETE("me/{integration}")
        Call<Void> removePinCode(@Header("Authorization") String authToken, @Header("Content-Type") String contentType, @Path("integration") String integration);

        @POST("{assistant}/updateDevices")
        Call<Void> updateDevices(@Header("Authorization") String authToken, @Header("Content-Type") String contentType, @Path("assistant") String assistant);

        /**
         * No Authorization parameter, unlike the endpoints above.
         */
        @GET("openApp/configurations/{id}")
        Call<OpenAppConfiguration> openAppConfiguration(@Header("Content-Type") String contentType, @Path("id") long id);

        @GET("openApp/configurations/{id}/page")
        Call<OpenAppPage> openAppPage(@Header("Content-Type") String contentType, @Path("id") long id);

        @GET("openApp/configurations/{id}/notifications")
        Call<ListResponse<List<OpenAppMessage>>> openAppNotifications(@Header("Content-Type") String contentType, @Path("id") long id);

        @GET("openApp/configurations/{id}/notifications/{contentId}")
        Call<OpenAppMessage> openAppNotification(@Header("Content-Type") String contentType, @Path("id") long id, @Path("contentId") long contentId);

        @GET("openApp/configurations/{id}/files")
        Call<ListResponse<List<OpenAppFile>>> openAppFiles(@Header("Content-Type") String contentType, @Path("id") long id);

        @GET("homes")
        Call<ListResponse<List<ControlHome>>> homes(@Header("Authorization") String authToken, @Header("Content-Type") String contentType);

        @GET("homes/{homeId}/rooms")
        Call<ListResponse<List<ControlRoom>>> rooms(@Header("Authorization") String authToken, @Header("Content-Type") String contentType, @Path("homeId") long homeId);

        /**
         * The photo travels inside this JSON body as Base64 text, not as a multipart upload.
         */
        @POST("supportRequests")
        Call<Void> sendSupportRequest(@Header("Authorization") String authToken, @Header("Content-Type") String contentType, @Body SupportRequest request);
    }
}
