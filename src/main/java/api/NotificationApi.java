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

    public interface NotificationService {
        @GET("notifications")
        Call<List<NotificationData>> getNotifications(@Query("appId") String appId,
                @Query("pushId") String pushId, @Query("userId") String userId);

        @GET("notifications/{id}")
        Call<NotificationData> getNotification(@Query("appId") String appId,
                @Query("pushId") String pushId, @Path("id") String id);

        @GET("areas/{areaCode}/notifications/{id}")
        Call<NotificationData> getAreaNotification(@Query("appId") String appId,
                @Path("areaCode") String areaCode, @Query("pushId") String pushId, @Path("id") String id);

        @POST("notifications/{id}/read")
        Call<Void> markAsRead(@Query("appId") String appId, @Query("pushId") String pushId,
                @Path("id") String id);

        @POST("settings")
        Call<Void> updateNotificationSettings(@Query("appId") String appId, @Query("pushId") String pushId,
                @Query("deviceId") String deviceId, @Query("enabled") boolean enabled,
                @Query("userId") String userId);
    }

    public interface LoginService {
        /** Gives the session token of the user, as plain text. */
        @POST("login")
        Call<String> login(@Query("user") String user);

        @GET("users/{id}")
        Call<LoginResponse> getUserData(@Path("id") String id);
    }

    public interface PushService {
        @POST("push")
        Call<Void> register(@Query("tenant") String tenant, @Query("pushId") String pushId,
                @Query("deviceId") String deviceId, @Query("userId") String userId);
    }

    public static NotificationService service;
    public static LoginService loginApi;
    public static PushService pushApi;

    private NotificationApi() {
    }

    public static void setup() {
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
