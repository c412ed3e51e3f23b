/*
 * Builds one Retrofit client over AppConfig.apiUrl and exposes three service proxies as static
 * fields. The fields stay null until setup runs, which MainActivity.onCreate does before any
 * request. The scalars converter is added ahead of Gson, so a Call<String> such as login gets the
 * raw body text, while object types go through Gson. Path segments carry the app id or tenant, and
 * the push id and user id travel as query parameters.
 */
package api;

import android.os.Handler;
import android.os.Looper;

import java.util.List;

import br.com.renlavex.core.AppConfig;

import model.LoginResponse;
import model.NotificationData;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * The backend's notifications, login and push services, at AppConfig.apiUrl. Callbacks run on the
 * main thread.
 */
public final class NotificationApi {

    /**
     * Notification reads and writes, each scoped by the app id in the path and by the device's
     * push id.
     */
    public interface NotificationService {
        @GET("{appId}/notifications")
        Call<List<NotificationData>> getNotifications(@Path("appId") String appId,
                @Query("pushId") String pushId, @Query("userId") String userId);

        @GET("{appId}/notification")
        Call<NotificationData> getNotification(@Path("appId") String appId,
                @Query("pushId") String pushId, @Query("id") String id);

        @GET("{appId}/areas/{areaCode}/notification")
        Call<NotificationData> getAreaNotification(@Path("appId") String appId,
                @Path("areaCode") String areaCode, @Query("pushId") String pushId, @Query("id") String id);

        @POST("{appId}/read")
        Call<Void> markAsRead(@Path("appId") String appId, @Query("pushId") String pushId,
                @Query("id") String id);

        /**
         * enabled is always sent as a query value, so false arrives as enabled=false rather than
         * being left out.
         */
        @POST("{appId}/settings")
        Call<Void> updateNotificationSettings(@Path("appId") String appId, @Query("pushId") String pushId,
                @Query("deviceId") String deviceId, @Query("enabled") boolean enabled,
                @Query("userId") String userId);
    }

    public interface LoginService {
        /** Gives the session token of the user, as plain text. */
        @POST("login")
        Call<String> login(@Query("user") String user);

        @GET("user")
        Call<LoginResponse> getUserData(@Query("id") String id);
    }

    public interface PushService {
        @POST("{tenant}/push")
        Call<Void> register(@Path("tenant") String tenant, @Query("pushId") String pushId,
                @Query("deviceId") String deviceId, @Query("userId") String userId);
    }

    public static NotificationService service;
    public static LoginService loginApi;
    public static PushService pushApi;

    private NotificationApi() {
    }

    /**
     * Calling this again rebuilds the client and replaces all three proxies, so a changed apiUrl
     * is picked up from then on.
     */
    public static void setup() {
        // Callbacks of enqueued calls are handed to a main-looper Handler's post, so they may
        // touch views directly. Calls run with execute stay on the calling thread.
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(AppConfig.apiUrl)
                .addConverterFactory(ScalarsConverterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
                .callbackExecutor(new Handler(Looper.getMainLooper())::post)
                .build();
        service = retrofit.create(NotificationService.class);
        loginApi = retrofit.create(LoginService.class);
        pushApi = retrofit.create(PushService.class);
    }
}
