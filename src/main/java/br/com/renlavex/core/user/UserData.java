/*
 * Holds the session as static fields shared app-wide and fills them through blocking login calls.
 * login and loadUserData use execute(), so they must run off the main thread. On success both call
 * saveSession, which writes or removes the stored keys in MainActivity's private preferences,
 * queues push registration and posts LOGIN. restoreSession reads the keys back, and the
 * preferences methods need MainActivity.instance to be set. Push ids arrive through the observer,
 * which hands them to listeners queued by addPushIdListener.
 */
package br.com.renlavex.core.user;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import api.NotificationApi;

import model.LoginResponse;

import br.com.renlavex.core.AppConfig;
import br.com.renlavex.core.MainActivity;

import com.onesignal.OSSubscriptionObserver;
import com.onesignal.OSSubscriptionStateChanges;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import events.EventBus;
import events.EventType;
import events.FragmentAttacher;

import util.UrlUtils;

// Keeps token and user id
// Handles login and logout

public class UserData  {

	public static String token = "";
	public static String userId = "";
	public static OneSignalSubscriptionObserver observer;

	/**
	 * Fetches the user id and token for the given id. It returns false on a network error, a
	 * non-2xx status or an empty body, leaving the current session untouched.
	 */
	public static boolean loadUserData(String id) {
		Call<LoginResponse> queryCall = NotificationApi.loginApi.getUserData(id);
		Response<LoginResponse> response;
		try {
			response = queryCall.execute();
		} catch (IOException e) {
			return false;
		}
		if(response.isSuccessful()) {
			LoginResponse data = response.body();
			if(data==null) {
				return false;
			}
			UserData.userId = data.getUserId();
			UserData.token = data.getToken();
			saveSession();
			return true;
		}
		return false;
	}

	/**
	 * Registers the push id, passed in two arguments, for the tenant and the current user id;
	 * results and failures are ignored.
	 */
	public static void sendPushId(String pushId) {
		NotificationApi.pushApi.register(AppConfig.tenant,pushId,pushId,getUserId()).enqueue(new Callback<Void>() {
			@Override
			public void onResponse(Call<Void> call, Response<Void> response) {}
			@Override
			public void onFailure(Call<Void> call, Throwable t) {}
		});
	}

	/**
	 * Unlike loadUserData, the user id here is the username itself and the token is the raw
	 * response body.
	 */
	public static boolean login(String username) {
		Call<String> queryCall = NotificationApi.loginApi.login(username);
		Response<String> response;
		try {
			response = queryCall.execute();
		} catch (IOException e) {
			return false;
		}
		if(response.isSuccessful()) {
			UserData.userId = username;
			UserData.token = response.body();
			saveSession();
			return true;
		}
		return false;
	}

	public static String getToken() { return token; }
	public static String getUserId() { return userId; }

	/**
	 * Logged in means a non-empty userId; the catch turns any exception, such as one from a null
	 * userId, into false.
	 */
	public static boolean isLoggedIn() {
		try {
			return !UserData.userId.isEmpty();
		} catch (Exception e) {
			return false;
		}
	}

	public static void restoreSession() {
		SharedPreferences prefs = MainActivity.instance.getPreferences(Context.MODE_PRIVATE);
		userId = prefs.getString("userid", "");
		token = prefs.getString("token", "");
	}

	/**
	 * Returns an empty string when logged out or when no orders are stored.
	 */
	public static String getOrders() {
		if(!isLoggedIn())
			return "";
		SharedPreferences prefs = MainActivity.instance.getPreferences(Context.MODE_PRIVATE);
		return prefs.getString("orders", "");
	}

	/**
	 * Does nothing when already logged out. Otherwise it clears the fields and saves, so the
	 * stored keys are removed. It then blanks the two session cookies for the base URL and drops
	 * session cookies, flushing on API 22 and up and using CookieSyncManager below that. It posts
	 * LOGOUT, and saveOrders then removes the orders because the user is logged out.
	 */
	public static void logout() {
		if(isLoggedIn()) {
			userId = "";
			token = "";
			saveSession();
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
				CookieManager.getInstance().setCookie(UrlUtils.getBaseUrl(), "ASP.NET_SessionId=");
				CookieManager.getInstance().setCookie(UrlUtils.getBaseUrl(), "vlx-velox=");
				CookieManager.getInstance().removeSessionCookie();
				CookieManager.getInstance().flush();
			} else {
				CookieSyncManager sm = CookieSyncManager.createInstance(MainActivity.instance);
				sm.startSync();
				CookieManager cm = CookieManager.getInstance();
				cm.setCookie(UrlUtils.getBaseUrl(), "ASP.NET_SessionId=");
				cm.setCookie(UrlUtils.getBaseUrl(), "vlx-velox=");
				cm.removeSessionCookie();
				sm.stopSync();
				sm.sync();
			}
			EventBus.post(EventType.LOGOUT);
			saveOrders("");
		}
	}

	// Current OneSignal push id and the listeners waiting for it to be known
	public static String pushId = "";
	public static final List<FragmentAttacher<String>> pushIdListeners = new ArrayList<>();

	/**
	 * Prefers the new id and falls back to the previous one while no id is known. Once an id is
	 * set, every queued listener is notified, and a failing listener is logged while the rest
	 * still run. Listeners stay in the list, so each later change notifies them again.
	 */
	public static void onPushSubscriptionChanged(OSSubscriptionStateChanges changes) {
		String pushId = changes.getTo().getUserId();
		String oldId = changes.getFrom().getUserId();
		synchronized (pushIdListeners) {
			if(!UserData.pushId.equals(pushId) && pushId!=null)
				UserData.pushId = pushId;
			if("".equals(UserData.pushId) && !UserData.pushId.equals(oldId) && oldId!=null)
				UserData.pushId = oldId;
			if(!"".equals(UserData.pushId)) {
				for (FragmentAttacher<String> listener : pushIdListeners) {
					try {
						listener.attach(UserData.pushId);
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			}
		}
	}

	/**
	 * With no id yet the listener is queued; otherwise it is called at once, under the same lock
	 * as notification.
	 */
	public static void addPushIdListener(FragmentAttacher<String> listener) {
		synchronized (pushIdListeners) {
			if("".equals(pushId))
				pushIdListeners.add(listener);
			else {
				listener.attach(pushId);
			}
		}
	}

	/**
	 * LOGIN is posted on every save while logged in, so both login paths announce it. Each call
	 * made while no push id is known queues another sendPushId listener.
	 */
	public static void saveSession() {
		SharedPreferences prefs = MainActivity.instance.getPreferences(Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		if(isLoggedIn()) {
			editor.putString("userid", userId);
			editor.putString("token", token);
		} else {
			editor.remove("userid");
			editor.remove("token");
		}
		editor.apply();

		registerPushIdIfLoggedIn();

		if(isLoggedIn())
			EventBus.post(EventType.LOGIN);
	}

	/**
	 * Returns quietly when there is no activity. Orders are kept only while logged in, so a
	 * logged-out save removes them.
	 */
	public static void saveOrders(String json) {
		Activity activity = MainActivity.instance;
		if(activity==null)
			return;
		SharedPreferences prefs = activity
			.getPreferences(Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		if(isLoggedIn())
			editor.putString("orders", json);
		else editor.remove("orders");
		editor.apply();
	}

	public static void registerPushIdIfLoggedIn() {
		if(isLoggedIn()) {
			addPushIdListener(UserData::sendPushId);
		}
	}

	public static class OneSignalSubscriptionObserver implements OSSubscriptionObserver {
		@Override
		public void onOSSubscriptionChanged(OSSubscriptionStateChanges stateChanges) {
			UserData.onPushSubscriptionChanged(stateChanges);
		}
	}
}
