/*
 * Singleton holding the signed-in user and the session token. Login runs on a pool thread: it
 * fetches a token, stores it as the session, fetches the user's own profile, records the user id
 * and queues a database write. Then, on the main thread, it clears the token on failure and
 * notifies every registered LoginListener. Startup can restore the session from the stored token,
 * the stored user id and the local database row. Logout first unbinds the device on the server and
 * unregisters push, and clears local state only if the unbind succeeded.
 */
package com.selbera.android.manager;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.selbera.R;
import com.selbera.android.AppPreference;
import com.selbera.android.UserPreference;
import com.selbera.android.data.AccessTokenData;
import com.selbera.android.data.UserInfo;
import com.selbera.android.helper.db.UserDBHelper;
import com.selbera.android.http.RequestClient;
import com.selbera.android.ui.BulletManager;
import com.selbera.android.ui.activities.LoginActivity;
import com.selbera.android.util.UnbindDevice;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.solrinia.core.BaseInfoManager;
import com.solrinia.core.ThreadPoolManager;
import com.solrinia.core.entity.IntKeyEntry;
import com.solrinia.core.http.IRequest;
import com.solrinia.core.http.RequestListener;
import com.solrinia.core.utils.ActivityManager;
import com.solrinia.core.utils.ClickUtils;
import com.solrinia.core.utils.LogUtils;
import com.solrinia.core.utils.ToastUtils;

import org.apache.http.HttpStatus;

import java.util.ArrayList;
import java.util.List;

public class UserManager {

	private static final String TAG = "UserManager";

	private static UserManager sInstance = new UserManager();

	/**
	 * Created lazily. The null check in addLoginListener runs before any lock is taken.
	 */
	private List<LoginListener> mLoginListeners;

	private UserInfo mUserInfo;

	/**
	 * Makes handleAccessTokenError act only once. A later successful login resets it.
	 */
	private boolean mHasHandleTokenError;

	public interface LoginListener {

		void onLogin(int status);

		void onLogout(int status);
	}

	private UserManager() {

	}

	/**
	 * Returns true only when a non-empty stored token, a non-empty stored user id and a database
	 * row for that id all exist. Only then are the session and the per-user preferences set up.
	 */
	public synchronized boolean initFromLocalData() {
		boolean ret = false;
		String token = AppPreference.TOKEN.get();
		if (TextUtils.isEmpty(token)) {
			return ret;
		}

		String userId = AppPreference.USER_ID.get();
		if (TextUtils.isEmpty(userId)) {
			return ret;
		}

		UserDBHelper userDBHelper = UserDBHelper.getInstance();
		mUserInfo = userDBHelper.queryById(userId);
		userDBHelper.release();
		if (mUserInfo == null) {
			return ret;
		}

		// Passes false because the token was just read from preferences and needs no rewrite.
		setToken(false, token);
		UserPreference.initPreferenceFile(userId);
		ret = true;
		return ret;
	}

	public void addLoginListener(LoginListener loginListener) {
		if (mLoginListeners == null) {
			mLoginListeners = new ArrayList<LoginListener>();
		}
		synchronized (mLoginListeners) {
			// Duplicates (by equals) are ignored, so a listener is never notified twice for one
			// event.
			if (!mLoginListeners.contains(loginListener)) {
				mLoginListeners.add(loginListener);
			}
		}
	}

	public void removeLoginListener(LoginListener loginListener) {
		if (mLoginListeners == null || mLoginListeners.isEmpty()) {
			return;
		}
		synchronized (mLoginListeners) {
			mLoginListeners.remove(loginListener);
		}
	}

	public void login(Context context, String username, String password, LoginListener loginListener) {
		IRequest loginRequest = RequestClient.login(username, password);
		loginInternal(loginRequest, loginListener);
	}

	public void loginOauth(String provider, String token, String uniqueId, String unionId, LoginListener loginListener) {
		IRequest loginRequest = RequestClient.bindOauthAccount(provider, token, uniqueId, unionId);
		loginInternal(loginRequest, loginListener);
	}

	/**
	 * The listener is added before the work starts and removed after notification, so it receives
	 * exactly one onLogin for this attempt. Other registered listeners receive it too.
	 */
	private void loginInternal(final IRequest tokenRequest, final LoginListener loginListener) {
		if (loginListener != null) {
			addLoginListener(loginListener);
		}
		ThreadPoolManager.getDefaultThreadPool().add(new Runnable() {

			@Override
			public void run() {
				int status;
				IntKeyEntry<AccessTokenData> entry = tokenRequest.executeSync(AccessTokenData.class);
				status = entry.getKey();
				// finalStatus is the token request's status if that fails, otherwise the profile
				// request's status. For example, a token response of 200 followed by a profile
				// response of 401 gives 401, and the main thread then clears the token. The token
				// is stored first so that the profile request carries the new session.
				if (status == HttpStatus.SC_OK) {
					AccessTokenData accessTokenData = entry.getValue();
					setToken(accessTokenData.getToken());
					IRequest getUserRequest = RequestClient.getMineInfo();
					IntKeyEntry<UserInfo> userInfoEntry = getUserRequest.executeSync(UserInfo.class);
					status = userInfoEntry.getKey();
					if (status == HttpStatus.SC_OK) {
						UserInfo userInfo = userInfoEntry.getValue();
						handleGetUserInfo(userInfo);
						LogUtils.d(TAG, "loginInternal getUserInfo: %s", userInfo.getId());
					}
				}
				final int finalStatus = status;
				BaseInfoManager.getInstance().getMainHandler().post(new Runnable() {
					@Override
					public void run() {
						// Any non-200 result clears both the persisted token and the session, so
						// hasLogin reports false.
						if (finalStatus != HttpStatus.SC_OK) {
							setToken("");
						} else {
							mHasHandleTokenError = false;
						}
						notifyLoginResult(finalStatus);
						removeLoginListener(loginListener);
					}
				});
			}
		});
	}

	public void logout(final LoginListener loginListener) {
		if (loginListener != null) {
			addLoginListener(loginListener);
		}
		ThreadPoolManager.getDefaultThreadPool().add(new Runnable() {
			@Override
			public void run() {
				IRequest request = RequestClient.unbindDevice();
				IntKeyEntry<String> entry = request.executeSync(null);
				int status = entry.getKey();
				LogUtils.e(TAG, "onLogout \t unbindDevice " + status + " : " + entry.getValue());
				final String rid = AppPreference.REGISTRATION_ID.get();
				// Push unregistration runs only after a successful unbind and when a registration
				// id is stored. Its status is only logged: finalStatus stays the unbind status.
				if (status == HttpStatus.SC_OK && !TextUtils.isEmpty(rid)) {
					final IRequest unregisterRequest = RequestClient.unregisterPush(rid);
					entry = unregisterRequest.executeSync(null);
				}
                final int finalStatus = status;
				LogUtils.e(TAG, "onLogout\tunregisterPush " + finalStatus + " : " + entry.getValue());
                BaseInfoManager.getInstance().getMainHandler().post(new Runnable() {
					@Override
					public void run() {
						// On failure the user stays signed in locally, but listeners still get
						// onLogout with the failing status.
						if (finalStatus == HttpStatus.SC_OK) {
							UserManager.this.logout();
						}
						notifyLogout(finalStatus);
						removeLoginListener(loginListener);
					}
				});
			}
		});
	}

	/**
	 * Clears only local state and makes no server call. mUserInfo is kept, yet hasLogin turns
	 * false because the stored token becomes empty.
	 */
	private synchronized void logout() {
		setToken("");
		ClickUtils.clearLastClickTime();
		UnbindDevice.unbindDevice(true);
		CacheDataRequestManager.logout();
		BulletManager.destroyBullet();
		AppPreference.HSA_PUSH_CONTACTS.put(false);
	}

	public static UserManager getInstance() {
		return sInstance;
	}

	private void notifyLoginResult(int status) {
		if (mLoginListeners == null || mLoginListeners.isEmpty()) {
			return;
		}
		synchronized (mLoginListeners) {
			// Iterates over a copy, so a callback that adds or removes listeners on this thread
			// cannot cause a ConcurrentModificationException.
			for (LoginListener loginListener : new ArrayList<LoginListener>(mLoginListeners)) {
				loginListener.onLogin(status);
			}
		}
	}

	private void notifyLogout(int status) {
		if (mLoginListeners == null || mLoginListeners.isEmpty()) {
			return;
		}
		synchronized (mLoginListeners) {
			for (LoginListener loginListener : new ArrayList<LoginListener>(mLoginListeners)) {
				loginListener.onLogout(status);
			}
		}
	}

	public synchronized String getUserId() {
		return mUserInfo != null ? mUserInfo.getId() : null;
	}

	public UserInfo getUserInfo() {
		return mUserInfo;
	}

	private synchronized void setToken(String token) {
		// 默认情况下需要更新到本地
		setToken(true, token);
	}

	/**
	 * With update set, the token is also persisted. A null or empty token gives a null session,
	 * and "abc" gives "Bearer abc". The log masks the token itself.
	 */
	public synchronized void setToken(boolean update, String token) {
		if (update) {
			AppPreference.TOKEN.put(token);
		}

		String session = null;
		if (!TextUtils.isEmpty(token)) {
			session = "Bearer " + token;
		}
		LogUtils.e(TAG, "setToken session: %s", session != null ? "Bearer ***" : null);
		BaseInfoManager.getInstance().setSession(session);
	}

	public boolean hasLogin() {
		// Requires both a loaded user and a non-empty stored token.
		return mUserInfo != null && !TextUtils.isEmpty(AppPreference.TOKEN.get());
	}

	public void reloadUserInfoFromServer(final RequestListener<UserInfo> listener) {
		// Asynchronous. On 200 the in-memory user is replaced and persisted. The caller's listener
		// gets every result, including failures.
		RequestClient.getMineInfo().execute(UserInfo.class, null, new RequestListener<UserInfo>() {
			@Override
			public void onResponse(int status, UserInfo response, Object tag) {
				if (status == HttpStatus.SC_OK) {
					handleReloadUserInfo(response);
				}
				if (listener != null) {
					listener.onResponse(status, response, tag);
				}
			}
		});
	}

	private synchronized void handleReloadUserInfo(UserInfo userInfo) {
		mUserInfo = userInfo;
		updateUserInfo(userInfo);
	}

	/**
	 * Sets up the per-user preference file and stores the user id before the database write is
	 * queued, so the next startup can find the row with initFromLocalData.
	 */
	private synchronized void handleGetUserInfo(UserInfo userInfo) {
		String userId = userInfo.getId();
		UserPreference.initPreferenceFile(userId);
		mUserInfo = userInfo;
		OpenHelperManager.setHelper(null);
		AppPreference.USER_ID.put(userId);
		updateUserInfo(userInfo);
	}

	/**
	 * Shows a toast, clears the local session, opens LoginActivity from the current activity and
	 * finishes the tracked activities. If the current activity is null, instanceof is false, so
	 * the activities are still finished.
	 */
	public void handleAccessTokenError() {
		if (!mHasHandleTokenError) {
			mHasHandleTokenError = true;
			ToastUtils.showToast(R.string.access_token_error);
			logout();
			Activity currentActivity = ActivityManager.getInstance().getCurrentActivity();
			if (currentActivity != null) {
				LoginActivity.startActivity(currentActivity);
			}
			if (!(currentActivity instanceof LoginActivity)) {
				ActivityManager.getInstance().finishActivities();
			}
		}
	}

	/**
	 * No-op when no user is loaded. It only changes the in-memory object and queues a local write,
	 * and contacts no server.
	 */
	public void updateUserName(String name) {
		if (mUserInfo != null) {
			mUserInfo.setName(name);
			// 更新到本地
			updateUserInfo(mUserInfo);
		}
	}

	public void updateUserMobile(String mobile) {
		if (mUserInfo != null) {
			mUserInfo.setMobile(mobile);
			// 更新到本地
			updateUserInfo(mUserInfo);
		}
	}

	public void updateUserAlbumOpen(boolean isOpen) {
		if (mUserInfo != null) {
			mUserInfo.setOpenAlbum(isOpen);
			// 更新到本地
			updateUserInfo(mUserInfo);
		}
	}

	/**
	 * Runs on the database handler, off the caller's thread. It writes the same UserInfo
	 * reference, so changes made to it before the task runs are included.
	 */
	private static void updateUserInfo(final UserInfo userInfo) {
		ThreadPoolManager.getDatabaseHandler().post(new Runnable() {

			@Override
			public void run() {
				UserDBHelper userDBHelper = UserDBHelper.getInstance();
				userDBHelper.updateOrCreate(userInfo);
				userDBHelper.release();
			}
		});
	}
}
