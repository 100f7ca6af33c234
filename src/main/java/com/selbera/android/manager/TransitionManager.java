/*
 * In-process message bus. Listeners subscribe to a set of message type ids, and notifications go
 * only to the listeners subscribed to the message's type. Each listener is wrapped together with a
 * bitmask of its ids, and all access to the wrapper list is guarded by locking that list. Delivery
 * always runs on the main thread: calls from other threads are posted there and so happen
 * asynchronously.
 */
package com.selbera.android.manager;

import com.selbera.android.data.TransitionMessage;
import com.selbera.android.util.Utils;
import com.solrinia.core.BaseInfoManager;
import com.solrinia.core.utils.LogUtils;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class TransitionManager {

	private static final String TAG = "TransitionManager";

	public interface TransitionListener {

		void onMessageArrived(TransitionMessage transitionMessage);
	}

	/**
	 * Pairs a listener with its subscription bitmask. Bit n set means type n is delivered.
	 */
	private static class TransitionListenerWrapper implements TransitionListener {

		private TransitionListener mListener;

		private int mFlag;

		public TransitionListenerWrapper(TransitionListener listener) {
			mListener = listener;
		}

		public void addFlags(int... flags) {
			for (int flag : flags) {
				// Sets bit number flag. For flags 1 and 3, mFlag becomes 0b1010 = 10. Java masks
				// int shifts to their low 5 bits, so ids must stay in 0..31 to be distinct: 32
				// would land on bit 0.
				mFlag = mFlag | 1 << flag;
			}
		}

		public boolean isRegister(int msgId) {
			// For mFlag 10 and msgId 3: 10 >> 3 = 1, and 1 & 1 = 1, so it is registered. For msgId
			// 2: 10 >> 2 = 2, and 2 & 1 = 0, so it is not.
			return (mFlag >> msgId & 1) == 1;
		}

		@Override
		public void onMessageArrived(TransitionMessage transitionMessage) {
			mListener.onMessageArrived(transitionMessage);
		}
	};

	public static final String EXTRA_EVENTS_SERVER = "server_events";

	public static final String EXTRA_EVENTS = "events";

	public static final String EXTRA_BY_EVENT = "by_event";

	public static final String EXTRA_WX_SUCCEED = "WX_SUCCEED";

    public static final String EXTRA_HAS_NEED_SHOW_EVENT = "has_need_show_event";

	public static final String EXTRA_USER_ID = "user_id";

	public static final String EXTRA_FILE_LIST = "file_list";

	public static final String EXTRA_BATCH_LIST = "batch_list";

	public static final String EXTRA_ALUBM = "album";

	public static final String EXTRA_FILE_ENTITY = "file_entity";

	public static final String EXTRA_ALUBM_ID = "album_id";

	public static final int TYPE_EVENTS = 1;

	public static final int TYPE_UPLOAD_FILE = 2;

	public static final int TYPE_JOIN_ALBUM = 3;

	public static final int TYPE_FILE_PROPERTIES_CHANGED = 4;

	public static final int TYPE_FILE_DELETED = 5;

	public static final int TYPE_ALBUM_DELETED = 6;

	public static final int TYPE_ALBUM_PROPERTIES_CHANGED = 7;

	public static final int TYPE_ALBUM_MEMBER_ROLE = 8;

	public static final int TYPE_ALBUM_MEMBER_DELETE = 9;

	public static final int TYPE_CREATE_ALBUM = 10;

	public static final int TYPE_LOGIN_WX_SUCCEED = 11;

	public static final int TYPE_ALBUM_FILE_CREATED_BY_EVENT = 12;

	public static final int TYPE_UMENG_MESSAGE_ARRIVED = 13;

	public static final int TYPE_UMENG_MESSAGE_CLEAR = 14;

    public static final int TYPE_NETWORK_STATE_CHANGED = 15;

	private static TransitionManager sInstance = new TransitionManager();

	private List<TransitionListenerWrapper> mTransitionListeners = new LinkedList<TransitionListenerWrapper>();

	private TransitionManager() {

	}

	public static TransitionManager getInstance() {
		return sInstance;
	}

	public void addTransitionListener(TransitionListener listener, int... msgIds) {
		synchronized (mTransitionListeners) {
			// Registering a listener that is already known merges the new ids into its existing
			// mask instead of adding a second wrapper. Ids can never be dropped one by one, only
			// by removing the whole listener.
			TransitionListenerWrapper listenerWrapper = searchTransitionListenerWrapper(listener);
			if (listenerWrapper == null) {
				listenerWrapper = new TransitionListenerWrapper(listener);
				mTransitionListeners.add(listenerWrapper);
			}
			// Captured only so the log can show the mask before and after.
			int oldFlag = listenerWrapper.mFlag;
			listenerWrapper.addFlags(msgIds);
			LogUtils.d(TAG, "addTransitionListener listener: %s, oldFlag: %d, newflag: %d", listener.getClass()
					.getCanonicalName(), oldFlag, listenerWrapper.mFlag);
		}
	}

	public boolean removeTransitionListener(TransitionListener listener) {
		synchronized (mTransitionListeners) {
			boolean ret = false;
			TransitionListenerWrapper listenerWrapper = searchTransitionListenerWrapper(listener);
			if (listenerWrapper != null) {
				ret = mTransitionListeners.remove(listenerWrapper);
			}
			return ret;
		}
	}

	/**
	 * Off the main thread, delivery is posted to the main handler and this call returns before any
	 * listener runs.
	 */
	public void notifyTransitionListener(final TransitionMessage transitionMessage) {
		if (Utils.isMainThread()) {
			notifyTransitionListenerInternal(transitionMessage);
		} else {
			BaseInfoManager.getInstance().getMainHandler().post(new Runnable() {

				@Override
				public void run() {
					notifyTransitionListenerInternal(transitionMessage);
				}
			});
		}
	}

	private void notifyTransitionListenerInternal(final TransitionMessage transitionMessage) {
		synchronized (mTransitionListeners) {
			int msgType = transitionMessage.getMsgType();
			TransitionListenerWrapper transitionListenerWrapper;
			// Walks from the newest registration to the oldest. If a listener removes itself
			// during its callback (same thread, reentrant lock), the lower indices still to be
			// visited do not shift. Listeners added during delivery are appended beyond the start
			// index, so they are not called this round.
			for (int i = mTransitionListeners.size() - 1; i >= 0; i--) {
				transitionListenerWrapper = mTransitionListeners.get(i);
				if (transitionListenerWrapper.isRegister(msgType)) {
					transitionListenerWrapper.onMessageArrived(transitionMessage);
				}
			}
		}
	}

	private TransitionListenerWrapper searchTransitionListenerWrapper(TransitionListener listener) {
		synchronized (mTransitionListeners) {
			TransitionListenerWrapper transitionListenerWrapper = null;
			Iterator<TransitionListenerWrapper> iterator = mTransitionListeners.iterator();
			while (iterator.hasNext()) {
				transitionListenerWrapper = iterator.next();
				// Matches by reference identity, not equals.
				if (transitionListenerWrapper.mListener == listener) {
					break;
				}
				transitionListenerWrapper = null;
			}
			return transitionListenerWrapper;
		}
	}

}
