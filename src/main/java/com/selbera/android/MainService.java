/*
 * Acts as the app's hub for album, batch, file, member, comment and like operations, reachable
 * both as a started service and through an in-process binder. Most public methods send a server
 * request through RequestClient. On success they post local database changes to one database
 * looper through mDatabaseHandler, then broadcast TransitionMessage notices through
 * TransitionManager. A separate event loop, started with startEventService, polls the server's
 * event list on its own HandlerThread, hands non-empty filtered lists to the database thread for
 * handleEvents, and schedules the next poll 30 seconds after each pass. The six DB helper fields
 * are reopened lazily by prepareDBHelper, which postDBTask calls before posting, and are released
 * in onDestroy.
 */
package com.selbera.android;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.selbera.android.data.AlbumEntity;
import com.selbera.android.data.AlbumMembers;
import com.selbera.android.data.Batch;
import com.selbera.android.data.BatchFilesData;
import com.selbera.android.data.Batches;
import com.selbera.android.data.BatchsData;
import com.selbera.android.data.CommentEntity;
import com.selbera.android.data.Event;
import com.selbera.android.data.FileComments;
import com.selbera.android.data.FileEntity;
import com.selbera.android.data.LikeEntity;
import com.selbera.android.data.ListAllAlbums;
import com.selbera.android.data.MemberEntity;
import com.selbera.android.data.TransitionMessage;
import com.selbera.android.helper.db.AlbumDBHelper;
import com.selbera.android.helper.db.BaseDBHelper;
import com.selbera.android.helper.db.BatchDBHelper;
import com.selbera.android.helper.db.CommentDBHelper;
import com.selbera.android.helper.db.ContactDBHelper;
import com.selbera.android.helper.db.EventDBHelper;
import com.selbera.android.helper.db.FileDBHelper;
import com.selbera.android.helper.db.IDatabaseTask;
import com.selbera.android.helper.db.ListUtils;
import com.selbera.android.helper.db.MemberDBHelper;
import com.selbera.android.http.RequestClient;
import com.selbera.android.http.RequestListenerWrapper;
import com.selbera.android.manager.ImageManager;
import com.selbera.android.manager.TempDataManager;
import com.selbera.android.manager.TransitionManager;
import com.selbera.android.manager.UserManager;
import com.selbera.android.parser.Parser;
import com.selbera.android.util.AlbumUtils;
import com.selbera.android.util.BitmapUtil;
import com.selbera.android.util.DatabaseUtils;
import com.selbera.android.util.FileUtil;
import com.selbera.android.util.MimeTypeUtil;
import com.selbera.android.util.TimeUtil;
import com.selbera.android.util.UMutils;
import com.selbera.android.util.Utils;
import com.solrinia.core.BaseInfoManager;
import com.solrinia.core.LocalRunnable;
import com.solrinia.core.ThreadPoolManager;
import com.solrinia.core.entity.IntKeyEntry;
import com.solrinia.core.http.IRequest;
import com.solrinia.core.http.RequestListener;
import com.solrinia.core.http.RequestManager;
import com.solrinia.core.utils.LogUtils;
import com.solrinia.core.utils.NetworkUtils;

import org.apache.http.HttpStatus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Bound clients get this instance directly through LocalBinder. Its methods are called from the
 * main thread, pool threads and the database thread, so most database work is funnelled to
 * mDatabaseHandler, where tasks run one after another.
 */
public class MainService extends Service {

	private static final String TAG = "MainService";

	/**
	 * Delay in milliseconds between the end of one event poll and the start of the next. The poll
	 * is re-armed after each pass rather than run at a fixed rate, so a slow pass pushes later
	 * polls back.
	 */
	private static final int RUN_EVENT_SERVER_INTERVAL = 1000 * 30;

	/**
	 * onStartCommand treats an intent with this action as a request to stop the event loop and the
	 * service itself.
	 */
	private static final String ACTION_STOP_SERVICE = "action.stop.service";

	/**
	 * WHAT_QUIT and WHAT_RUN_EVENT_SERVICE are handled by EventHandler; WHAT_HANDLE_EVENTS is
	 * handled by DatabaseHandler.
	 */
	private static final int WHAT_QUIT = 1;

	private static final int WHAT_RUN_EVENT_SERVICE = 2;

	private static final int WHAT_HANDLE_EVENTS = 3;

	/**
	 * A batch with at most this many files uploads on a single thread; larger batches are split
	 * across threads by uploadBatchFilesSplit.
	 */
	private static final int MIN_FILE_COUNT_PER_THREAD = 5;

	/**
	 * Upper bound on upload threads per batch, used once the file count exceeds twice
	 * MIN_FILE_COUNT_PER_THREAD.
	 */
	private static final int MAX_UPLOAD_THREAD_COUNT = 3;

	/**
	 * Created by startEventService, so runEventServiceDelayed must not run before the first start.
	 */
	private Handler mEventHandler;

	/**
	 * Set to false in onCreate and to true at the end of onDestroy; startUploadFiles checks it
	 * before each file and stops uploading once it is set.
	 */
	private boolean mIsDestroyed;

	/**
	 * Bound to the shared database looper from ThreadPoolManager, so each write posted here runs
	 * serially on that one thread.
	 */
	private Handler mDatabaseHandler;

	private final IBinder mBinder = new LocalBinder();

	/**
	 * Read and written only inside the synchronized start and stop methods, so a new event
	 * HandlerThread is created only when no loop is marked running.
	 */
	private boolean mIsEventServiceRunning;

	/**
	 * Gives bound clients in the same process direct access to the running service instance.
	 */
	public class LocalBinder extends Binder {
		public MainService getService() {
			return MainService.this;
		}
	}

	/**
	 * Stop the service, the client which bind the Service should stop service
	 * by the method, or user may not know event service has been run after exit
	 * the client.
	 */
	public void stopService() {
		// stopEventService runs first and stopSelf second; onDestroy calls stopEventService again,
		// but the cleared flag makes that second call a no-op.
		stopEventService();
		stopSelf();
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Must be assigned before any postDBTask call, because postDBTask and all database posts
		// use this handler.
		mDatabaseHandler = new DatabaseHandler(ThreadPoolManager
				.getDatabaseHandler().getLooper());
		mIsDestroyed = false;

		// Posted before the task that checkToUploadFiles posts, and a looper runs posts from the
		// same handler in order, so the wait-status reset finishes before queryWaitUploadBatch
		// reads the batches.
		postDBTask(new Runnable() {

			@Override
			public void run() {
				// reset all wait status value
				int count = mBatchDBHelper.resetWaitStatus();
				LogUtils.d(TAG, "reset wait status count: %d", count);
			}
		});
		checkToUploadFiles();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		LogUtils.d(TAG, "onStartCommand intent: " + intent);
		// On a sticky restart the system can deliver a null intent, which is simply ignored here.
		if (intent != null && ACTION_STOP_SERVICE.equals(intent.getAction())) {
			stopService();
		}
		// START_STICKY asks the system to recreate the service after it is killed, which reruns
		// onCreate and so the wait-status reset and the upload check.
		return START_STICKY;
	}

	/**
	 * Each start creates a new HandlerThread and looper, because a quit looper cannot be reused.
	 * The first poll happens only after the 30-second delay, not immediately.
	 */
	public synchronized void startEventService() {
		LogUtils.d(TAG, "startEventService mIsEventServiceRunning: %b, ",
				mIsEventServiceRunning);
		if (!mIsEventServiceRunning) {
			mIsEventServiceRunning = true;
			HandlerThread thread = new HandlerThread("Event Handler");
			thread.start();
			mEventHandler = new EventHandler(thread.getLooper());
			runEventServiceDelayed();
		}
	}

	/**
	 * The quit is queued without a delay, so it runs before the pending delayed poll; Looper.quit
	 * then discards whatever is left in the queue.
	 */
	public synchronized void stopEventService() {
		if (mIsEventServiceRunning) {
			mEventHandler.sendEmptyMessage(WHAT_QUIT);
			mIsEventServiceRunning = false;
		}
	}

	/**
	 * Runs on the event thread and fetches events synchronously. Each branch does exactly one of
	 * two things: it hands a non-empty filtered list to the database thread, which reschedules
	 * after handling, or it reschedules the next poll here. This keeps a single poll pending at a
	 * time.
	 */
	private void runEventService() {
		IRequest request = RequestClient.listEvents(100);
		IntKeyEntry<String> entry = request.executeSync(String.class);
		LogUtils.d(TAG, "  runEventService : " + entry.getValue());
		if (entry.getKey() == HttpStatus.SC_OK
				&& !TextUtils.isEmpty(entry.getValue())) {
			List<Event> list = Parser.parseEventList(entry.getValue());
			if (ListUtils.isEmpty(list)) {
				runEventServiceDelayed();
			} else {
				// filterInvalidEvent works on the list in place and can empty it, which is why
				// emptiness is checked a second time.
				EventManger.filterInvalidEvent(list);
				if (!ListUtils.isEmpty(list)) {
					mDatabaseHandler.obtainMessage(WHAT_HANDLE_EVENTS, list)
							.sendToTarget();
				} else {
					runEventServiceDelayed();
				}
			}
		} else {
			runEventServiceDelayed();
		}
	}

	/**
	 * Schedules the next poll through mEventHandler. It does not run the poll itself.
	 */
	private void runEventServiceDelayed() {
		mEventHandler.sendEmptyMessageDelayed(WHAT_RUN_EVENT_SERVICE,
				RUN_EVENT_SERVER_INTERVAL);
	}

	/**
	 * Runs on the database thread. Any exception from handleEvents is caught so that the
	 * reschedule below still runs; without it, one bad event would end polling for good.
	 */
	private void handleEventsInDBThread(List<Event> list) {
		try {
			handleEvents(list);
		} catch (Exception e) {
			e.printStackTrace();
		}
		runEventServiceDelayed();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		LogUtils.d(TAG, "onDestroy");
		stopEventService();
		// Closes the helpers. Later work that calls prepareDBHelper opens new ones, because it
		// checks isOpen.
		releaseDBHelper();
		// Set last, so upload threads that poll isDestroyed stop at their next file once teardown
		// has begun.
		mIsDestroyed = true;
	}

	/**
	 * Check if the service is destroyed.
	 * 
	 * @return True if the service has been destroyed, return false otherwise.
	 */
	public boolean isDestroyed() {
		return mIsDestroyed;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	/**
	 * Lists albums with a null user id and saves the result as the joined-album set through
	 * handleMyAlbumsArrived.
	 */
	public void requestMyAlbums(RequestListener<List<AlbumEntity>> listener,
			Object tag) {
		requestUserAlbums(null, listener, tag, true, false);
	}

	/**
	 * Saves the listed albums as another user's shared albums through handleFriendAlbumsArrived.
	 */
	public void requestMyFriendAlbums(String userId,
			RequestListener<List<AlbumEntity>> listener, Object tag) {
		requestUserAlbums(userId, listener, tag, true, true);
	}

	/**
	 * Fetches a user's albums without touching the database; the merged pages go straight to the
	 * listener.
	 */
	public void requestUserAlbums(String userId,
			RequestListener<List<AlbumEntity>> listener, Object tag) {
		requestUserAlbums(userId, listener, tag, false, false);
	}

	/**
	 * Pages through albums 100 at a time, newest-modified first, on a pool thread. If
	 * checkSameExecutingRequest reports an equal request already running, no new fetch starts.
	 * notifyRequestResult later passes the original request to notifyWaitListener so that waiting
	 * callers can be answered.
	 */
	private void requestUserAlbums(final String userId,
			final RequestListener<List<AlbumEntity>> listener, final Object tag,
			final boolean saveToDB, final boolean isMyFriend) {
		IRequest request = RequestClient.listAlbums(userId, 0,
				100, Consts.Sort.BY_MOD_DATE, Consts.Order.DESC);
		boolean isRequesting = RequestManager.getInstance()
				.checkSameExecutingRequest(request, listener, tag);

		LogUtils.d(TAG, "requestMyAlbums isRequesting: " + isRequesting);
		if (!isRequesting) {
			ThreadPoolManager.getDefaultThreadPool().add(new Runnable() {

				@Override
				public void run() {

					IRequest tmpRequest = request;
					int statusCode = 0;
					List<AlbumEntity> serverAlbumList = new ArrayList<AlbumEntity>();
					// Keeps requesting while each page returns 200 and hasMore is set. The next
					// offset is the number of albums collected so far: after two pages of 100, the
					// third request starts at 200. A non-200 page ends the loop with the albums
					// gathered so far and that failing status code.
					while (true) {
						IntKeyEntry<ListAllAlbums> keyEntry = tmpRequest
								.executeSync(ListAllAlbums.class);
						statusCode = keyEntry.getKey();
						if (statusCode != HttpStatus.SC_OK) {
							break;
						}

						ListAllAlbums listAllAlbums = keyEntry.getValue();
						serverAlbumList.addAll(listAllAlbums.getAlbums());
						if (!listAllAlbums.hasMore()) {
							break;
						}
						tmpRequest = RequestClient
								.listAlbums(
										userId,
										serverAlbumList == null ? 0
												: serverAlbumList.size(),
										100,
										Consts.Sort.BY_MOD_DATE, Consts.Order.DESC);
					}

					// Without saving, the listener is answered on the main thread straight from
					// the pool thread.
					if (!saveToDB) {
						notifyRequestResult(statusCode, serverAlbumList,
								listener, tag, request);
					} else {
						final int finalStatusCode = statusCode;
						// Saving and answering both run on the database thread, so the listener is
						// called after the rows are written. On a failed status nothing is saved,
						// but the listener still gets the code and any partial list.
						mDatabaseHandler.post(new Runnable() {

							@Override
							public void run() {
								if (finalStatusCode == HttpStatus.SC_OK) {
									if (isMyFriend) {
										handleFriendAlbumsArrived(userId,
												serverAlbumList);
									} else {
										handleMyAlbumsArrived(serverAlbumList);
									}
								}

								notifyRequestResult(finalStatusCode,
										serverAlbumList, listener, tag, request);
							}
						});
					}
				}
			});
		}
	}

	/**
	 * Runs on the database thread and reconciles the local copy of another user's albums with the
	 * server list. Albums in the list that userId does not own are dropped. Owned ones are marked
	 * not joined and, when a local copy exists, merged through handleAlbumArrived and taken out of
	 * the local list. Leftover local albums not marked as joined are deleted, and the filtered
	 * server list is saved in one call.
	 */
	private void handleFriendAlbumsArrived(String userId,
			List<AlbumEntity> serverAlbumList) {
		// The current user's own albums are ignored here; they go through handleMyAlbumsArrived.
		if (TextUtils.equals(userId, UserManager.getInstance().getUserId())) {
			return;
		}

		prepareDBHelper();

		if (ListUtils.isEmpty(serverAlbumList)) { // the friend stop share all the
			// albums
			mAlbumDBHelper.deleteAlbums(userId, false);
		} else {
			List<AlbumEntity> localAlbumList = mAlbumDBHelper.listUserAlbums(
					userId, false);
			// Runs backwards because items are removed from serverAlbumList inside the loop; a
			// forward index would skip the element after each removal.
			for (int i = serverAlbumList.size() - 1; i >= 0; i--) {
				AlbumEntity album = serverAlbumList.get(i);
				if (!album.getOwner().equals(userId)) { // remove the album which
					// userId joined
					serverAlbumList.remove(album);
				} else {
					album.setHasJoined(false);
					if (!ListUtils.isEmpty(localAlbumList)) {
						for (int j = localAlbumList.size() - 1; j >= 0; j--) {
							AlbumEntity localAlbum = localAlbumList.get(j);
							// Each matched local album is removed, so that after the loop
							// localAlbumList holds only albums missing from the server list.
							if (localAlbum.getId().equals(album.getId())) {
								localAlbumList.remove(localAlbum);
								handleAlbumArrived(album, localAlbum);
								break;
							}
						}
					}
				}
			}
			// if the friend share album to us already, but stop share the
			// album(do not in server list)
			// we delete the album.
			if (!ListUtils.isEmpty(localAlbumList)) {
				// Albums marked as joined are kept even when they are missing from this user's
				// list.
				for (AlbumEntity album : localAlbumList) {
					if (!album.hasJoined()) {
						mAlbumDBHelper.deleteById(album.getId());
					}
				}
			}
			// batch database update or create
			mAlbumDBHelper.updateOrCreateList(serverAlbumList);
		}
	}

	/**
	 * Runs on the database thread and matches each server album against the locally joined albums
	 * by id. Matches get their local fields merged through handleAlbumArrived and are removed from
	 * the local list. The server list is then saved, and any local joined album left unmatched is
	 * deleted with its batches and files. A null or empty server list therefore deletes all local
	 * joined albums.
	 */
	private void handleMyAlbumsArrived(List<AlbumEntity> serverAlbumList) {
		LogUtils.d(
				TAG,
				"handleMyAlbumsArrived serverAlbumList.size: "
						+ (serverAlbumList == null ? 0 : serverAlbumList.size()));
		prepareDBHelper();
		// Here query all the joined albums
		List<AlbumEntity> localAlbumList = mAlbumDBHelper.listJoinedAlbums();

		if (!ListUtils.isEmpty(serverAlbumList)) {

			for (AlbumEntity serverAlbum : serverAlbumList) {
				if (!ListUtils.isEmpty(localAlbumList)) {
					// Runs backwards so that removing index i does not disturb the indices still
					// to be visited; the scan stops at the first id match.
					for (int i = localAlbumList.size() - 1; i >= 0; i--) {
						AlbumEntity localAlbum = localAlbumList.get(i);
						if (serverAlbum.getId().equals(localAlbum.getId())) {
							localAlbumList.remove(i);
							handleAlbumArrived(serverAlbum, localAlbum);
							break;
						}
					}
				}
			}
			// now update or save to local db
			mAlbumDBHelper.updateOrCreateList(serverAlbumList);
		}

		// now delete albums
		deleteAlbums(localAlbumList);
	}

	/**
	 * Lets callers on any thread delete one album together with its batch and file rows, through a
	 * task on the database thread.
	 */
	public void deleteAlbumInDBThread(final String albumId) {
		postDBTask(new Runnable() {

			@Override
			public void run() {
				deleteAlbum(albumId);
			}
		});
	}

	/**
	 * A null or empty list does nothing.
	 */
	private void deleteAlbums(List<AlbumEntity> deletedAlbumList) {
		if (!ListUtils.isEmpty(deletedAlbumList)) {
			for (AlbumEntity album : deletedAlbumList) {
				deleteAlbum(album.getId());
			}
		}
	}

	/**
	 * Batches and files are removed only when the album row itself was deleted, so an unknown id
	 * leaves both tables untouched. The returned flag lets callers send a notice only for real
	 * deletions. The helper fields must already be open.
	 */
	private boolean deleteAlbum(String albumId) {
		boolean isDeleted = mAlbumDBHelper.deleteById(albumId);
		if (isDeleted) {
			mBatchDBHelper.deleteAlbumBatch(albumId);
			mFileDBHelper.deleteAlbumFiles(albumId);
		}
		return isDeleted;
	}

	/**
	 * Copies local-only fields into the fresh server album and clamps the stored "old" counters so
	 * they never exceed the current ones. For example, oldMembers 8 with members 6 becomes 6, and
	 * an oldSize above size is reset through resetOldSize. If the server reports no files while
	 * the local copy still has a cover, the album counts as cleared: the cover is dropped and its
	 * batches deleted, with files deleted only when at least one batch row went.
	 */
	private void handleAlbumArrived(AlbumEntity serverAlbum,
			AlbumEntity localAlbum) {
		serverAlbum.copyLocalField(localAlbum);
		if (serverAlbum.getOldSize() > serverAlbum.getSize()) {
			serverAlbum.resetOldSize();
		}
		if (serverAlbum.getOldMembers() > serverAlbum.getMembers()) {
			serverAlbum.setOldMembers(serverAlbum.getMembers());
		}
		// check if the album has been cleaned, if so, we need to clear all
		// the local album information.
		boolean isAlbumCleared = serverAlbum.getSize() <= 0
				&& !TextUtils.isEmpty(localAlbum.getCover());
		if (isAlbumCleared) {
			serverAlbum.setCover(null);
			if (mBatchDBHelper.deleteAlbumBatch(serverAlbum.getId()) > 0) {
				mFileDBHelper.deleteAlbumFiles(serverAlbum.getId());
			}
		}

	}

	/**
	 * Fetches one album. Without a localAlbum the caller's listener receives the raw response.
	 * With one, a 200 response is merged: if the album is not stored locally, only local fields
	 * are copied. If it is stored, handleAlbumArrived runs, the listener is answered, the merged
	 * album is written on the database thread and a change notice is sent. That notice is sent
	 * from the callback and can precede the queued write.
	 */
	public void loadAlbumInfo(final String albumId,
			final AlbumEntity localAlbum, final boolean isExistsInDB,
			RequestListener<AlbumEntity> listener, Object tag) {
		IRequest request = RequestClient.getAlbum(albumId);
		RequestListener<AlbumEntity> responseListener;
		if (localAlbum != null) {
			responseListener = new RequestListener<AlbumEntity>() {

				@Override
				public void onResponse(int httpStatusCode,
						final AlbumEntity value, Object tmpTag) {
					if (httpStatusCode == HttpStatus.SC_OK
							&& localAlbum != null) {
						if (!isExistsInDB) {
							value.copyLocalField(localAlbum);
							listener.onResponse(httpStatusCode, value, tag);
						} else {
							handleAlbumArrived(value, localAlbum);
							listener.onResponse(httpStatusCode, value, tag);
							postDBTask(new Runnable() {

								@Override
								public void run() {
									// save to the DB thread.
									mAlbumDBHelper.updateOrCreate(value);
								}
							});
							notifyAlbumChanged(value, null);
						}
					} else {
						listener.onResponse(httpStatusCode, value, tag);
					}
				}

			};
		} else {
			responseListener = listener;
		}
		request.execute(AlbumEntity.class, tag, responseListener);
	}

	/**
	 * Fetches one page of members in ascending order. A 200 response with a non-empty member list
	 * is set on the passed albumEntity first, then the listener is answered through the wrapper,
	 * and finally the members and the members-refresh time are stored on the database thread. Any
	 * other response goes to the listener unchanged.
	 */
	public void requestAlbumMembers(final AlbumEntity albumEntity,
			final int startPos, final int limit,
			RequestListener<AlbumMembers> listener, Object tag) {
		IRequest request = RequestClient.listAlbumMembers(albumEntity.getId(),
				startPos, limit, Consts.Order.ASC);
		request.execute(AlbumMembers.class, tag,
				new RequestListenerWrapper<AlbumMembers>(listener) {
					@Override
					public void onResponse(int httpStatusCode,
							final AlbumMembers value, Object tag) {
						if (httpStatusCode == HttpStatus.SC_OK
								&& value != null
								&& !ListUtils.isEmpty(value.getMembers())) {
							albumEntity.setMemberList(value.getMembers(), true,
									true);
							super.onResponse(httpStatusCode, value, tag);
							mDatabaseHandler.post(new Runnable() {

								@Override
								public void run() {
									prepareDBHelper();
									mMemberDBHelper.updateMember4Album(
											albumEntity.getId(),
											value.getMembers());
									mAlbumDBHelper
											.refreshUpdateMembersTime(albumEntity
													.getId());
								}
							});
						} else {
							super.onResponse(httpStatusCode, value, tag);
						}
					}
				});
	}

	/**
	 * Works in two phases on a pool thread. Phase one pages batches 40 at a time from
	 * startPosition. Phase two fetches files for the collected batches in blocks and attaches them
	 * to their batches. With no latestBatch, only the first non-empty page is kept. Otherwise
	 * paging ends once a batch that is the same as or older than latestBatch is reached, so only
	 * batches newer than the local state are gathered.
	 */
	public void loadBatchAndFile(final String albumId, final Object tag,
			final RequestListener<List<Batch>> listener,
			final int startPosition, final boolean isLeastLoadOnePage,
			final Batch latestBatch, final boolean isSaveToDB) {
		IRequest request = RequestClient.listBatchs(albumId, startPosition,
				40);
		boolean isRequesting = RequestManager.getInstance()
				.checkSameExecutingRequest(request, listener, tag);
		LogUtils.d(TAG, "loadBatchAndFile isRequesting: " + isRequesting);
		if (!isRequesting) {
			ThreadPoolManager.getDefaultThreadPool().add(new Runnable() {

				@Override
				public void run() {
					int statusCode = 0;
					int startPos = startPosition;
					IRequest tmpRequest = request;
					List<Batch> loadedBatchList = new LinkedList<Batch>();
					// Paging also ends on a non-200 status, a null body or an empty page. An empty
					// page with 200 leaves statusCode at 200 with whatever was already collected.
					outter: while (true) {
						IntKeyEntry<Batches> keyEntry = tmpRequest
								.executeSync(Batches.class);
						statusCode = keyEntry.getKey();
						if (statusCode != HttpStatus.SC_OK
								|| keyEntry.getValue() == null
								|| ListUtils.isEmpty(keyEntry.getValue()
										.getBatches())) {
							break;
						}
						List<Batch> tmpBatchList = keyEntry.getValue()
								.getBatches();
						if (latestBatch == null) {
							// this is the first time to list batch
							loadedBatchList.addAll(tmpBatchList);
							break;
						} else {
							// This whole-page branch applies only while the offset is zero or
							// below, which in practice is the first page, since the offset grows
							// after each page. Example: starting at 0 with a latestBatch, if page
							// one's last batch is newer, the whole page is kept and the next
							// request starts at 40. That page is then scanned batch by batch,
							// because the offset is now 40.
							if (isLeastLoadOnePage && startPos <= 0) {
								loadedBatchList.addAll(tmpBatchList);
								Batch batch = tmpBatchList.get(tmpBatchList
										.size() - 1);
								if (batch.isSameOrOlder(latestBatch)) {
									break;
								}
								// else fall through
							} else {
								for (Batch batch : tmpBatchList) {
									if (!batch.isSameOrOlder(latestBatch)) {
										loadedBatchList.add(batch);
									} else {
										break outter;
									}
								}
							}
						}
						// The offset advances by the number of batches returned, not by the 40
						// requested.
						startPos += tmpBatchList.size();
						tmpRequest = RequestClient.listBatchs(albumId, startPos,
								40);
					}

					List<FileEntity> loadedFileList = new ArrayList<FileEntity>();
					if (statusCode == HttpStatus.SC_OK
							&& !ListUtils.isEmpty(loadedBatchList)) {
						startPos = 0;
						// Each block covers indices from oldStartPos up to and including the key
						// returned by getBatchIdsForLoadFile, and the next block starts one past
						// it. Example: a key of 9 from start 0 requests files for batches 0 to 9
						// and moves startPos to 10.
						while (startPos < loadedBatchList.size()) {
							// split it into blocks
							IntKeyEntry<List<String>> batchIdListEntry = AlbumUtils
									.getBatchIdsForLoadFile(startPos,
											loadedBatchList);
							// update the startPos value for next batch
							int oldStartPos = startPos;
							startPos = batchIdListEntry.getKey() + 1;

							IRequest fileReq = RequestClient.listBatchsFiles(
									albumId, batchIdListEntry.getValue());

							IntKeyEntry<BatchsData> keyEntry = fileReq
									.executeSync(BatchsData.class);
							statusCode = keyEntry.getKey();
							// A failed file request stops the remaining blocks, and its status
							// becomes the final one. The listener then sees a failure even though
							// batches were loaded, and files already attached by earlier blocks
							// stay on their batches.
							if (statusCode != HttpStatus.SC_OK
									|| keyEntry.getValue() == null) {
								break;
							}

							List<BatchFilesData> batchFilesDataList = keyEntry
									.getValue().getBatchFileList();
							if (!ListUtils.isEmpty(batchFilesDataList)) {
								// copy and not change the batchFilesData list
								List<BatchFilesData> tmpBatchFilesList = new LinkedList<BatchFilesData>();
								tmpBatchFilesList.addAll(batchFilesDataList);
								// Matched entries are removed from the copy, so each file group is
								// attached to at most one batch and later batches search fewer
								// entries. The inner loop runs backwards so that removal does not
								// skip entries.
								for (int i = oldStartPos; i < startPos; i++) {
									Batch batch = loadedBatchList.get(i);
									for (int j = tmpBatchFilesList.size() - 1; j >= 0; j--) {
										BatchFilesData batchFileData = tmpBatchFilesList
												.get(j);
										if (batch.getBatch_id().equals(
												batchFileData.getBatchId())) {
											batch.setFileList(batchFileData
													.getFileList());
											tmpBatchFilesList.remove(j);
											loadedFileList
													.addAll(batchFileData
															.getFileList());
										}
									}
								}

							} // ~if (!ListUtils.isEmpty(batchFilesDataList))

						} // ~while (startPos < loadedBatchList.size())

					} // ~if (statusCode == HttpStatus.SC_OK &&
						// !ListUtils.isEmpty(loadedBatchList))

					final int finalStatusCode = statusCode;
					// Saves only when isSaveToDB is set and both batches and files were loaded. In
					// every other case the listener gets the list, possibly empty, directly. When
					// saving, the listener is answered after the rows are written.
					if (finalStatusCode == HttpStatus.SC_OK
							&& isSaveToDB
							&& !ListUtils.isEmpty(loadedBatchList)
							&& !ListUtils.isEmpty(loadedFileList)) {
						mDatabaseHandler.post(new LocalRunnable() {

							@Override
							public void run() {
								prepareDBHelper();
								// Local batches are merged in only for a refresh that starts at
								// position 0 with isLeastLoadOnePage set.
								if (isLeastLoadOnePage && startPosition == 0) {
									mergeBatchs(albumId, loadedBatchList);
								}
								mBatchDBHelper.updateOrCreateList(loadedBatchList);
								mFileDBHelper.updateOrCreateList(loadedFileList);
								notifyRequestResult(finalStatusCode,
										loadedBatchList, listener, tag, request);
							}
						});
					} else {
						notifyRequestResult(finalStatusCode, loadedBatchList,
								listener, tag, request);
					}
				} // ~public void run()
			});// ~post Runnable
		}
	}

	/**
	 * Reconciles the local batches that queryNewBatchs returns for the last remote batch's create
	 * date. Both lists first lose their trailing entries that share the last item's create date.
	 * Remote batches found locally take that row's DB id. Local batches left unmatched are deleted
	 * with their files. Batches dropped from remoteBatchList by filtering are also absent from the
	 * list saved and handed to the listener afterwards. remoteBatchList must be non-empty; the
	 * caller checks this.
	 */
	private void mergeBatchs(String albumId, List<Batch> remoteBatchList) {
		List<Batch> localBatchList = mBatchDBHelper.queryNewBatchs(
				albumId,
				remoteBatchList.get(remoteBatchList.size() - 1)
						.getCreate_date());
		if (!ListUtils.isEmpty(localBatchList)) {
			filterLastSameTimeBatch(remoteBatchList);
			filterLastSameTimeBatch(localBatchList);
			// Walks the remote list backwards and stops once every local batch has been matched.
			for (int i = remoteBatchList.size() - 1; i >= 0; i--) {
				Batch remoteBatch = remoteBatchList.get(i);
				int size = localBatchList.size();
				if (size <= 0) {
					break;
				}
				for (int j = size - 1; j >= 0; j--) {
					Batch localBatch = localBatchList.get(j);
					if (TextUtils.equals(remoteBatch.getBatch_id(),
							localBatch.getBatch_id())) {
						// we set batch id for update
						remoteBatch.setBatchIDInDB(localBatch.getBatchIDInDB());
						LogUtils.d(TAG,
								"mergeBatchs batchId: %s, isFinish: %b",
								localBatch.getBatch_id(),
								localBatch.isFinished());
						localBatchList.remove(localBatch);
						break;
					}
				}
			}

			// Files are deleted before their batch rows. The list holds the local batches that no
			// remote batch matched.
			mFileDBHelper.deleteBatchsFiles(localBatchList);
			mBatchDBHelper.deleteBatchs(localBatchList);
		}
	}

	/**
	 * The server batch list sort by create_date, it's a issue when the
	 * create_date of the last batch item is same with the first item of next
	 * page.
	 * 
	 * @param batchList
	 */
	private List<Batch> filterLastSameTimeBatch(List<Batch> batchList) {
		// Requires a non-empty list. Removes the entries just before the last one that share its
		// create date, keeping the final entry. Dates [d1, d2, d3, d3, d3] become [d1, d2, d3].
		// The removed batches are returned, or null when none matched.
		int size = batchList.size();
		Batch lastBatch = batchList.get(size - 1);
		List<Batch> deletedBatchList = null;
		for (int i = size - 2; i >= 0; i--) {
			Batch tmpBatch = batchList.get(i);
			if (!TextUtils.equals(tmpBatch.getCreate_date(),
					lastBatch.getCreate_date())) {
				break;
			}
			if (deletedBatchList == null) {
				deletedBatchList = new ArrayList<Batch>();
			}
			deletedBatchList.add(tmpBatch);
			batchList.remove(tmpBatch);
			lastBatch = tmpBatch;
		}
		return deletedBatchList;
	}

	/**
	 * Answers the original listener and then any callers waiting on the same executing request, on
	 * the main thread: inline when already there, otherwise posted to BaseInfoManager's main
	 * handler. The same value object goes to every receiver.
	 */
	private <T> void notifyRequestResult(final int httpStatusCode,
			final T value, final RequestListener<T> listener, final Object tag,
			final IRequest executingRequest) {
		if (Utils.isMainThread()) {
			listener.onResponse(httpStatusCode, value, tag);
			RequestManager.getInstance().notifyWaitListener(executingRequest,
					httpStatusCode, value);
		} else {
			BaseInfoManager.getInstance().getMainHandler()
					.post(new Runnable() {

						@Override
						public void run() {
							listener.onResponse(httpStatusCode, value, tag);
							RequestManager.getInstance().notifyWaitListener(
									executingRequest, httpStatusCode, value);
						}
					});
		}
	}

	/**
	 * A 200 response stores the fresh entity and sends a properties notice. A 404 response treats
	 * the file as gone: the local row is deleted, its batch's file count reduced, invalid batches
	 * purged and a deletion notice sent. Other codes change nothing locally. The listener, if
	 * given, is answered from the callback without waiting for the database work.
	 */
	public void requestFileInfo(final String fileId, final Object tag,
			final RequestListener listener) {
		IRequest request = RequestClient.getFile(fileId);

		request.execute(FileEntity.class, tag, new RequestListener<FileEntity>() {

			@Override
			public void onResponse(int httpStatusCode, final FileEntity value,
					Object tag) {
				boolean success = (httpStatusCode == HttpStatus.SC_OK);
				if (success || httpStatusCode == HttpStatus.SC_NOT_FOUND) {
					final boolean refreshSuccess = success;
					postDBTask(new Runnable() {

						@Override
						public void run() {
							if (refreshSuccess) {
								mFileDBHelper.updateOrCreate(value);
								notifyFilePropertiesChanged(fileId);
							} else {
								FileEntity fileEntity = mFileDBHelper
										.queryById(fileId);
								if (fileEntity != null) {
									mFileDBHelper.deleteById(fileId);
									mBatchDBHelper.decreaseFileSize(
											fileEntity.getBatchId(),
											fileEntity.getAlbum());
									mBatchDBHelper.deleteInvalidBatch();
									notifyFileDeleted(fileEntity);
								}
							}
						}
					});
				}

				if (listener != null) {
					listener.onResponse(httpStatusCode, value, tag);
				}
			}

		});
	}

	/**
	 * Runs only on Wi-Fi. On the database thread, each batch from queryWaitUploadBatch either has
	 * unfinished files, which go to uploadBatchFilesSplit, or has none and is given status 1
	 * directly. Status 1 is also what a fully successful upload sets, and 2 what a failed one
	 * sets.
	 */
	public void checkToUploadFiles() {
		if (NetworkUtils.isWifiConnect(getApplicationContext())) {
			postDBTask(new Runnable() {

				@Override
				public void run() {
					List<Batch> list = mBatchDBHelper.queryWaitUploadBatch();
					if (!ListUtils.isEmpty(list)) {
						for (Batch batch : list) {
							List<FileEntity> fakedFileList = mFileDBHelper
									.queryUnfinishedBatchFiles(batch);
							if (ListUtils.isEmpty(fakedFileList)) {
								// The batch has no unfinished files, so we set
								// the status as finished
								LogUtils.d(
										TAG,
										"checkToUploadFiles batchId: %s, batch status is error, set it finished",
										batch.getBatch_id());
								mBatchDBHelper.updateStatus(
										batch.getBatchIDInDB(),
										1);

							} else {
								uploadBatchFilesSplit(batch, fakedFileList);
							}
						}
					}
				}
			});
		}
	}

	/**
	 * Starts a new local upload. On the database thread it saves the batch and placeholder file
	 * rows, then raises the album's size and oldSize by the number of files: an album of size 10
	 * with 3 queued files becomes 13. It sends a change notice, locks the batch once the rows are
	 * saved, and starts the split upload.
	 */
	public void uploadBatchFiles(final Batch batch,
			final List<FileEntity> fakedFileList) {
		postDBTask(new Runnable() {

			@Override
			public void run() {
				mBatchDBHelper.updateOrCreate(batch);
				mFileDBHelper.updateOrCreateList(fakedFileList);
				AlbumEntity album = mAlbumDBHelper.queryById(batch
						.getAlbum_id());
				if (album != null) {
					// the files are not uploaded yet, temporarily we update
					// the size on app side
					int size = fakedFileList.size();
					album.setOldSize(album.getOldSize() + size);
					album.setSize(album.getSize() + size);
					mAlbumDBHelper.update(album);
					
					notifyAlbumChanged(album, null);
				}
				mBatchDBHelper.lockBatch(batch.getBatchIDInDB());

				LogUtils.d(TAG, "uploadBatchFiles batchId: %s, batchId in DB: %d",
						batch.getBatch_id(), batch.getBatchIDInDB());

				uploadBatchFilesSplit(batch, fakedFileList);
			}

		});
	}
	
	/**
	 * With 5 files or fewer, one thread takes them all; 0 files gives an empty range that counts
	 * as success. With 6 to 10 files, two threads run: the first takes 5 and the second the rest,
	 * so 8 splits into 0–5 and 5–8. Above 10, three threads each take ceil(n/3) and the last takes
	 * the remainder, so 11 splits into 0–4, 4–8 and 8–11. results[0] counts finished threads and
	 * results[1] successful ones.
	 */
	private void uploadBatchFilesSplit(final Batch batch, final List<FileEntity> fakedFileList) {
		int fileSize = ListUtils.size(fakedFileList);
		final int[] results = new int[2];
		if (fileSize <= MIN_FILE_COUNT_PER_THREAD) {
			uploadFilesInThread(batch, fakedFileList, 0, fileSize, 1, results);
		} else {
			int threadCount = 2;
			int fileSizePerThread = MIN_FILE_COUNT_PER_THREAD;
			if (fileSize > MIN_FILE_COUNT_PER_THREAD * 2) {
				threadCount = MAX_UPLOAD_THREAD_COUNT;
				fileSizePerThread = (fileSize + MAX_UPLOAD_THREAD_COUNT - 1)
						/ MAX_UPLOAD_THREAD_COUNT;
			}
			LogUtils.d(TAG, "uploadBatchFilesSplit fileSize: %d, threadCount: %d, " +
					"fileSizePerThread: %d", fileSize, threadCount, fileSizePerThread);
			for (int i = 0; i < threadCount; i++) {
				int startIndex = i * fileSizePerThread;
				int endIndex = fileSizePerThread;
				if (i == threadCount - 1) {
					endIndex = fileSize;
				} else {
					endIndex = startIndex + fileSizePerThread;
				}
				uploadFilesInThread(batch, fakedFileList, startIndex, endIndex,
						threadCount, results);
			}
		}
	}

	/**
	 * Each call starts its own Thread. When its range is done, the thread updates the shared
	 * counters while holding the results lock. The thread that brings the finished count to
	 * threadSize posts the outcome to the database thread, and the lock ensures that happens once.
	 * If all threads succeeded, the batch gets status 1, the album is updated and the server batch
	 * is finished; otherwise the batch gets status 2.
	 */
	private void uploadFilesInThread(final Batch batch,
			final List<FileEntity> fakedFileList, final int startIndex,
			final int endIndex, final int threadSize, final int[] results) {
		new Thread() {

			@Override
			public void run() {
				boolean success = startUploadFiles(fakedFileList, startIndex,
						endIndex);
				synchronized (results) {
					int handleThreadSize = ++results[0];
					if (success) {
						++results[1];
					}
					LogUtils.d(TAG,
							"uploadFilesInThread handleThreadSize: %d, success thread size: %d",
							results[0], results[1]);
					if (handleThreadSize >= threadSize) {
						// now all upload threads finish, finish the batch
						final boolean allSuccess = results[1] >= threadSize;
						postDBTask(new Runnable() {

							@Override
							public void run() {

								if (allSuccess) {
									mBatchDBHelper.updateStatus(
											batch.getBatchIDInDB(),
											1);
									handleAlbum4BatchUpload(batch);
									IRequest request = RequestClient
											.finishBatch(batch.getAlbum_id(),
													batch.getBatch_id());
									// finishBatch runs synchronously, so the database thread is
									// blocked for the duration of the request.
									request.executeSync(null);
								} else {
									mBatchDBHelper.updateStatus(
											batch.getBatchIDInDB(),
											2);
								}
							}

						});
					}
				}

			}

		}.start();

	}

	/**
	 * Uploads files in the range [startIndex, endIndex) one at a time and stops early once the
	 * service is destroyed. A file counts as handled when its upload copy cannot be made, when the
	 * local row swap fails, when the content upload returns 200, or when it is already active. A
	 * failed create request or a non-200 content upload is not counted. The method returns whether
	 * the handled count covers the whole range.
	 */
	private boolean startUploadFiles(List<FileEntity> fakedFileList,
			int startIndex, int endIndex) {
		int handleSuccessSize = 0;
		for (int i = startIndex; i < endIndex && !isDestroyed(); i++) {
			FileEntity fileEntity = fakedFileList.get(i);
			String path = fileEntity.getFilePath();
			String name = FileUtil.getFileName(path);
			String mime = FileUtil.getMimeTypeFromPath(path);
			String suffix = FileUtil.getSuffix(name);

			String destFilePath = ImageManager.instance().getImageCachePath(
					fileEntity.getId());

			// Image compress
			if (fileEntity.isNeedCompress4Upload()
					&& MimeTypeUtil.getMime(mime) == MimeTypeUtil.Mime.IMG) {
				BitmapUtil.compress(path, destFilePath, 640, 160 * 1024L, true);
			}

			// use the cached file if it is not empty, otherwise copy the
			// original file
			if (!(FileUtil.exists(destFilePath) && FileUtil
					.size(destFilePath) != 0)
					&& !FileUtil.copy(path, destFilePath)) {
				handleSuccessSize++;
				continue;
			}
			
			long size = FileUtil.size(destFilePath);
			String hash = FileUtil.getFileMD5(destFilePath);
			// The name sent to the server is the base name passed through Utils.toMaxLength with
			// 20, with the original suffix re-appended.
			String pureName = FileUtil.removeSuffix(name);
			pureName = Utils.toMaxLength(pureName, 20);
			String realName = pureName + "." + suffix;
			boolean success = true;
			FileEntity file = null;
			boolean needSaveLocal = false;
			// Only placeholders with status "unupload" need a server record created; others
			// already have one and go straight to the content step.
			if ("unupload".equals(fileEntity.getStatus())) {

				IRequest request = RequestClient.createNewFile(
						fileEntity.getAlbum(), realName, pureName, size, hash,
						mime, fileEntity.getBatchId(),
						fileEntity.getSeqNum());

				IntKeyEntry<FileEntity> keyEntry = request
						.executeSync(FileEntity.class);
				success = (keyEntry.getKey() == HttpStatus.SC_OK);
				if (success) {
					file = keyEntry.getValue();
					needSaveLocal = true;
				}
			} else {
				file = fileEntity;
			}

			if (success) {
				// Keeps the local path and compression flag on the server's entity, then swaps the
				// placeholder row for it. If the swap fails, the new server record is deleted
				// again and the file is skipped.
				if (needSaveLocal) {
					file.setFilePath(path);
					file.setNeedCompress4Upload(fileEntity
							.isNeedCompress4Upload());
					success = handleCreateFileSuccess(file, fileEntity.getId());
					if (!success) {
						handleSuccessSize++;
						RequestClient.deleteFile(file.getId()).execute(null,
								null, null);
						continue;
					}
				}
				// Files already active on the server skip the content upload and count as handled.
				if (!file.isActive()) {
					IntKeyEntry<FileEntity> keyEntry = RequestClient
							.uploadFile(file.getId(), destFilePath, size, null)
							.executeSync(FileEntity.class);
					success = (keyEntry.getKey() == HttpStatus.SC_OK);
					if (success) {
						file = keyEntry.getValue();
						success = handleUploadFileContentSuccess(file);
						handleSuccessSize++;
						// If storing the uploaded entity fails, the server file is deleted and no
						// success notice is sent, although the file has already been counted as
						// handled.
						if (!success) {
							RequestClient.deleteFile(file.getId()).execute(
									null, null, null);
							continue;
						}
					}

				} else {
					handleSuccessSize++;
				}

				// success is still true here only when the content was uploaded and stored, or
				// when the file was already active.
				if (success) {
					notifyUploadFileSuccess(file);
					UMutils.instance().diyEvent(UMutils.ID.EventUploadFileSuccess);
				}
			}

		}

		// Example: the range 5 to 10 has a length of 5, so the method returns true only when all
		// five files were handled.
		int handleLength = endIndex - startIndex;
		LogUtils.d(TAG, "startUploadFiles handleSuccessSize: %d, handle length: %d", 
				handleSuccessSize, handleLength);
		return (handleSuccessSize >= handleLength);
	}

	/**
	 * Runs the swap on the database thread while the upload thread waits for the result. The real
	 * row is written only if deleting the placeholder row succeeded, so a placeholder that is
	 * already gone leaves no new row behind.
	 */
	private boolean handleCreateFileSuccess(final FileEntity file,
			final String fakedFileId) {
		return (Boolean) DatabaseUtils.handleDatabaseSync(mDatabaseHandler,
				new IDatabaseTask() {

					@Override
					public Boolean handleDatabase() {
						boolean success = mFileDBHelper.deleteById(fakedFileId);
						if (success) {
							mFileDBHelper.updateOrCreate(file);
						}
						return success;
					}
				});
	}

	/**
	 * Returns the helper's update result; a false result makes startUploadFiles delete the server
	 * copy.
	 */
	private boolean handleUploadFileContentSuccess(final FileEntity file) {
		return (Boolean) DatabaseUtils.handleDatabaseSync(mDatabaseHandler,
				new IDatabaseTask() {

					@Override
					public Boolean handleDatabase() {
						return mFileDBHelper.update(file);
					}
				});
	}

	private void notifyUploadFileSuccess(FileEntity file) {
		TransitionMessage msg = new TransitionMessage(TransitionManager.TYPE_UPLOAD_FILE);
		msg.putExtra("file_entity", file);
		TransitionManager.getInstance().notifyTransitionListener(msg);

	}

	/**
	 * Works on a pool thread. Active files are deleted on the server first and skipped if that
	 * fails; inactive ones are deleted only locally. Each deleted file loses its cached image, its
	 * row and one count from its batch, synchronously on the database thread. One final database
	 * task then purges invalid batches, sends a deletion notice and adjusts the album of whichever
	 * file comes first in the list. The listener must be non-null.
	 */
	public void deleteFileSet(final Set<FileEntity> fileSet,
			final Object tag, final RequestListener listener) {
		ThreadPoolManager.getDefaultThreadPool().add(new LocalRunnable() {

			@Override
			public void run() {
				prepareDBHelper();
				final List<FileEntity> deletedFileList = new ArrayList<FileEntity>();
				for (final FileEntity fileEntity : fileSet) {
					boolean success = true;
					if (fileEntity.isActive()) {
						IRequest request = RequestClient
								.deleteFile(fileEntity.getId());
						success = (request.executeSync(null).getKey() == HttpStatus.SC_OK);
					}
					if (success) {
						ImageManager.instance().deleteLocal(fileEntity.getId());
						deletedFileList.add(fileEntity);
						DatabaseUtils.handleDatabaseSync(mDatabaseHandler,
								new IDatabaseTask() {

									@Override
									public Boolean handleDatabase() {
										mFileDBHelper.deleteById(fileEntity
												.getId());
										mBatchDBHelper.decreaseFileSize(
												fileEntity.getBatchId(),
												fileEntity.getAlbum());
										return false;
									}
								});
					}
				}
				
				// refresh database block
				if (!ListUtils.isEmpty(deletedFileList)) {
					DatabaseUtils.handleDatabaseSync(mDatabaseHandler,
							new IDatabaseTask() {

								@Override
								public Boolean handleDatabase() {
									mBatchDBHelper.deleteInvalidBatch();
									notifyFileDeleted(deletedFileList, false);
									handleAlbum4FileDeleted(deletedFileList);
									return false;
								}
							});
				}
				
				// The listener always receives 200; the list it gets shows which files were
				// actually deleted and can be empty.
				runOnUI(new Runnable() {

							@Override
							public void run() {
								listener.onResponse(HttpStatus.SC_OK, deletedFileList, tag);
							}
						});
				

			}
		});
	}

	/**
	 * Comments are stored on the database thread only for a 200 response with saveToDB set and a
	 * non-empty list. The listener is answered in every case, without waiting for that write.
	 */
	public void loadFileComments(final String fileId, int startPos, int limit,
			final boolean saveToDB, final RequestListener listener,
			Object tag) {
		IRequest request = RequestClient.getFileComments(fileId, startPos,
				limit);
		request.execute(FileComments.class, tag,
				new RequestListener<FileComments>() {

					@Override
					public void onResponse(int httpStatusCode,
							FileComments value, Object tag) {
						if (httpStatusCode == HttpStatus.SC_OK && saveToDB) {
							final List<CommentEntity> list = value.getcomments();
							if (!ListUtils.isEmpty(list)) {
								postDBTask(new Runnable() {
									@Override
									public void run() {
										mCommentDBHelper.updateOrCreateList(list);
									}
								});
							}
						}

						if (listener != null) {
							listener.onResponse(httpStatusCode, value, tag);
						}
					}

				});

	}

	/**
	 * isDeleted chooses between deleting the album and leaving it as the current user. On 200, on
	 * the database thread, an album owned by someone else whose owner is in local contacts is kept
	 * but marked not joined; any other album is deleted with its batches and files. The deletion
	 * notice is sent at once in both cases, before that task runs.
	 */
	public void deleteOrLeaveAlbum(final AlbumEntity albumEntity,
			boolean isDeleted, final Object tag, final RequestListener listener) {
		final String albumId = albumEntity.getId();
		IRequest request;
		if (isDeleted) {
			request = RequestClient.deleteAlbumRequest(albumId);
		} else {
			String userId = UserManager.getInstance().getUserId();
			request = RequestClient.leaveAlbum(albumId, userId, false);
		}
		request.execute(null, null, new RequestListener<Object>() {
			@Override
			public void onResponse(int httpStatusCode, Object value, Object tmpTag) {
				if(httpStatusCode == HttpStatus.SC_OK) {
					postDBTask(new Runnable() {

						@Override
						public void run() {
							// The contact helper is opened for this task alone and released at its
							// end.
							ContactDBHelper dbHelper = ContactDBHelper.newInstance();
							// if the album owner is not me and exists in the
							// local contacts, keep the album as not joined
							if (!albumEntity.getOwner().equals(UserManager.getInstance().getUserId())
									&& dbHelper.exist(albumEntity.getOwner())) {
								albumEntity.setHasJoined(false);
								mAlbumDBHelper.updateOrCreate(albumEntity);
							} else {
							    deleteAlbum(albumId);
							}
							dbHelper.release();
						}
						
					});
					notifyAlbumChanged(null, albumId);
				}
				if (listener != null) {
					listener.onResponse(httpStatusCode, value, tag);
				}
			}
		});
	}

	/**
	 * Removes a member from the album, passing the block flag to leaveAlbum. On 200 the database
	 * work runs directly in the response callback: the member row is deleted and the album's
	 * members count reduced only if a row went. Then the album notice is sent, the member is
	 * dropped from the AlbumUtils cache, and a member-deleted notice follows.
	 */
	public void deleteAlbumMember(boolean block, final String albumId,
			final String userId, final RequestListener requestListener,
			final Object tag) {
		IRequest request = RequestClient.leaveAlbum(albumId, userId, block);
		request.execute(null, tag, new RequestListener<String>() {

			@Override
			public void onResponse(int httpStatusCode, String value, Object tag) {

				if (HttpStatus.SC_OK == httpStatusCode) {
					prepareDBHelper();
					boolean suc = mMemberDBHelper.deleteAlbumMember(albumId, userId);
					if (suc) {
						mAlbumDBHelper.changeSize(albumId, "members", false);
					}
					
					notifyAlbumPropertiesChanged(albumId);
					// update memberCache
					AlbumUtils.removeCacheAlbumMember(albumId, userId);
					notifyAlbumMemberChanged(TransitionManager.TYPE_ALBUM_MEMBER_DELETE, albumId,
							userId);

				}

				if (requestListener != null) {
					requestListener.onResponse(httpStatusCode, value, tag);
				}
			}
		});
	}

	private void notifyAlbumMemberChanged(int messageType, String albumId, String userId) {
		TransitionMessage msg = new TransitionMessage(messageType);
		msg.putExtra("album_id", albumId);
		msg.putExtra("user_id", userId);
		TransitionManager.getInstance().notifyTransitionListener(msg);
	}

	/**
	 * Sets the given member's role to "owner" on the server, using the album id as the request
	 * tag. On 200 it records a UMutils event and rewrites the local owner on the database thread.
	 * Album and member notices, and the cache removal, happen only if that update succeeded. The
	 * listener must be non-null, because it is called unconditionally.
	 */
	public void setMemberRole(final MemberEntity memberEntity,
			final RequestListener listener) {
		IRequest request = RequestClient.setMemberRole(
				memberEntity.getAlbumId(), memberEntity.getUserId(),
				"owner", null);
		request.execute(String.class, memberEntity.getAlbumId(),
				new RequestListener<String>() {

					@Override
					public void onResponse(int httpStatusCode, String value,
							Object tag) {
						if (httpStatusCode == HttpStatus.SC_OK) {
							UMutils.instance().diyEvent(UMutils.ID.EventTransferAlbum);
							postDBTask(new Runnable() {

								@Override
								public void run() {
									String albumId = memberEntity.getAlbumId();
									String userId = memberEntity.getUserId();
									boolean success = mAlbumDBHelper.updateOwner(albumId, userId);
									if (success) {
										notifyAlbumPropertiesChanged(albumId);
										//update memberCache
										AlbumUtils.removeCacheAlbumMember(
												memberEntity.getAlbumId(),
												memberEntity.getUserId());
										notifyAlbumMemberChanged(TransitionManager.TYPE_ALBUM_MEMBER_ROLE, albumId, userId);
									}
								}
							});
						}
						listener.onResponse(httpStatusCode, value, tag);
					}
				});
	}

	/**
	 * Runs on the database thread after a batch finishes. It takes the list from
	 * queryBatchFiles(batch, true), gives the batch the last file's create date and makes the
	 * first file the album cover. Nothing happens when the album is missing or the list is empty.
	 */
	private void handleAlbum4BatchUpload(Batch batch) {
		List<FileEntity> fileList = mFileDBHelper.queryBatchFiles(batch, true);
		AlbumEntity album = mAlbumDBHelper.queryById(batch.getAlbum_id());
		if (album != null && !ListUtils.isEmpty(fileList)) {
			FileEntity file = fileList.get(fileList.size() - 1);
			// update create date
			mBatchDBHelper.updateCreateDate(file.getBatchId(), file.getAlbum(),
					file.getCreateDate());
			// update the album cover.
			updateAlbumCover4FileChanged(fileList.get(0).getId(), album, true);
			mAlbumDBHelper.update(album);
			notifyAlbumChanged(album, null);
		}
	}

	/**
	 * Handle the album info when file deleted. 1. handle album cover; 2. handle
	 * album size;
	 * 
	 * @param deletedFileList
	 */
	private void handleAlbum4FileDeleted(List<FileEntity> deletedFileList) {
		String albumId = deletedFileList.get(0).getAlbum();
		AlbumEntity album = mAlbumDBHelper.queryById(albumId);
		if (album != null) {
			for (FileEntity deletedFile : deletedFileList) {
				boolean isCoverChanged = updateAlbumCover4FileChanged(
						deletedFile.getId(), album, false);
				if (isCoverChanged) {
					break;
				}
			}
			album.setSize(album.getSize() - ListUtils.size(deletedFileList));
			mAlbumDBHelper.update(album);
			notifyAlbumChanged(album, null);
		}
	}

	/**
	 * Reads the album back from the database, so the notice carries the persisted state; an
	 * unknown id sends nothing.
	 */
	public void notifyAlbumPropertiesChanged(String albumId) {
		AlbumEntity album = mAlbumDBHelper.queryById(albumId);
		if (album != null) {
			notifyAlbumChanged(album, null);
		}
	}

	/**
	 * A null or empty albumId sends a properties-changed notice carrying the album. A non-empty
	 * albumId sends a deleted notice carrying only the id, and album is ignored.
	 */
	public void notifyAlbumChanged(AlbumEntity album, String albumId) {
		TransitionMessage msg;
		if (TextUtils.isEmpty(albumId)) {
			msg = new TransitionMessage(TransitionManager.TYPE_ALBUM_PROPERTIES_CHANGED);
			msg.putExtra("album", album);
		} else {
			msg = new TransitionMessage(TransitionManager.TYPE_ALBUM_DELETED);
			msg.putExtra("album_id", albumId);
		}

		TransitionManager.getInstance().notifyTransitionListener(msg);
	}

	private void notifyFileDeleted(FileEntity file) {
		List<FileEntity> deletedFileList = new ArrayList<FileEntity>();
		deletedFileList.add(file);
		notifyFileDeleted(deletedFileList, false);
	}

	/**
	 * byEvent is true for deletions that came from server events in handleEvents and false for
	 * deletions made from this app.
	 */
	private void notifyFileDeleted(List<FileEntity> deletedFileList, boolean byEvent) {
		TransitionMessage msg = new TransitionMessage(TransitionManager.TYPE_FILE_DELETED);
		msg.putExtra("file_list", deletedFileList);
		msg.putExtra("by_event", byEvent);
		TransitionManager.getInstance().notifyTransitionListener(msg);
	}
	
	/**
	 * With saveToDB, the listener is wrapped: on 200 it records a UMutils event, adjusts the likes
	 * count on the database thread, and sends a notice only if changeSize succeeded. Without
	 * saveToDB, the caller's listener is passed straight through and nothing changes locally.
	 */
	public void likeOrDislikeFile(final String fileId, final boolean isLiked,
			final boolean saveToDB, final Object tag,
			final RequestListener<LikeEntity> listener) {
		IRequest request = RequestClient.likeOrDislikeFile(fileId, isLiked);
		RequestListener<LikeEntity> responseListener;
		if (saveToDB) {
			responseListener = new RequestListener<LikeEntity>() {
				@Override
				public void onResponse(int httpStatusCode, LikeEntity value,
						Object tag) {
					if (httpStatusCode == HttpStatus.SC_OK) {
						if (isLiked) {
							UMutils.instance().diyEvent(UMutils.ID.EventLike);
						} else {
							UMutils.instance().diyEvent(UMutils.ID.EventUnlike);
						}
						postDBTask(new Runnable() {
							@Override
							public void run() {
								prepareDBHelper();
								boolean success = mFileDBHelper.changeSize(fileId,
										"likes", isLiked);
								if (success) {
									notifyFilePropertiesChanged(fileId);
								}
							}
							
						});
					}
					
					if (listener != null) {
						listener.onResponse(httpStatusCode, value, tag);
					}
				}
				
			};
		} else {
			responseListener = listener;
		}
		request.execute(LikeEntity.class, tag, responseListener);
	}

	/**
	 * On 200 the comment is stored and the comment count of fileId raised on the database thread.
	 * The notice uses the returned comment's object id, not fileId.
	 */
	public void postFileComment(final String fileId, String replyUserId,
			String content, final Object tag,
			final RequestListener<CommentEntity> listener) {
		IRequest request = RequestClient.postFileComment(fileId, replyUserId,
				content);
		request.execute(CommentEntity.class, tag,
				new RequestListener<CommentEntity>() {

					@Override
					public void onResponse(int httpStatusCode,
							final CommentEntity value, Object tag) {

						if (httpStatusCode == HttpStatus.SC_OK) {
							postDBTask(new Runnable() {
								@Override
								public void run() {
									mCommentDBHelper.updateOrCreate(value);
									boolean success = mFileDBHelper.changeSize(fileId,
											"comments", true);
									if (success) {
										notifyFilePropertiesChanged(value.getObjId());
									}
								}
								
							});
						}
						
						if (listener != null) {
							listener.onResponse(httpStatusCode, value, tag);
						}
					}

				});
	}

	/**
	 * On 200 the comment row is deleted and the comment count of its file lowered on the database
	 * thread; a notice follows only if the count changed.
	 */
	public void deleteComment(final CommentEntity commentEntity,
			final Object tag, final RequestListener listener) {
		IRequest request = RequestClient.deleteFileComment(commentEntity
				.getId());
		request.execute(null, tag, new RequestListener<Object>() {

			@Override
			public void onResponse(int httpStatusCode, Object value, Object tag) {
				if (httpStatusCode == HttpStatus.SC_OK) {
					postDBTask(new Runnable() {
						@Override
						public void run() {
							mCommentDBHelper.deleteById(commentEntity.getId());
							
							String fileId = commentEntity.getObjId();
							boolean success = mFileDBHelper.changeSize(fileId, "comments", false);
							if (success) {
								notifyFilePropertiesChanged(fileId);
							}
						}
						
					});
				}
				if (listener != null) {
					listener.onResponse(httpStatusCode, value, tag);
				}
			}
			
		});
	}

	/**
	 * Get the file entity from database and notify.
	 * 
	 * @param fileId
	 */
	private void notifyFilePropertiesChanged(String fileId) {
		FileEntity fileEntity = mFileDBHelper.queryById(fileId);
		if (fileEntity != null) {
			TransitionMessage msg = new TransitionMessage(TransitionManager.TYPE_FILE_PROPERTIES_CHANGED);
			msg.putExtra("file_entity", fileEntity);
			TransitionManager.getInstance().notifyTransitionListener(msg);
		}
	}

	/**
	 * On 200 the file id is stored in the album's thumb_file_id column, and the persisted album is
	 * broadcast afterwards.
	 */
	public void setAlbumThumbnail(final String albumId, final String fileId,
			final Object tag, final RequestListener listener) {
		IRequest request = RequestClient.setAlbumThumbnail(albumId, fileId);
		request.execute(null, tag, new RequestListener<Object>() {

			@Override
			public void onResponse(int httpStatusCode, Object value, Object tag) {
				if (httpStatusCode == HttpStatus.SC_OK) {
					postDBTask(new Runnable() {
						@Override
						public void run() {
							mAlbumDBHelper.updateColumnValueById(albumId,
									"thumb_file_id", fileId);
							notifyAlbumPropertiesChanged(albumId);
						}
					});
				}
				if (listener != null) {
					listener.onResponse(httpStatusCode, value, tag);
				}
			}
		});
	}

	public void addFileDownloadCount(String fileId, RequestListener listener,
			Object tag) {
		addFileDownloadOrShareCount(fileId, true, null, listener, tag);
	}

	/**
	 * Share counts go through without a listener or tag.
	 */
	public void addFileShareCount(String fileId, String destination) {
		addFileDownloadOrShareCount(fileId, false, destination, null, null);
	}

	/**
	 * isDownload selects both the request and the counter column, "downloads" or "shares". On 200
	 * the counter is raised and a notice is sent whatever changeSize returns.
	 */
	private void addFileDownloadOrShareCount(final String fileId,
			final boolean isDownload, String destination,
			final RequestListener listener, Object tag) {
		IRequest request;
		if (isDownload) {
			request = RequestClient.addFileDownloadCount(fileId);
		} else {
			request = RequestClient.addFileShareCount(fileId, destination);
		}

		request.execute(String.class, tag, new RequestListener<String>() {

			@Override
			public void onResponse(int httpStatusCode, String value, Object tag) {
				boolean success = httpStatusCode == HttpStatus.SC_OK;
				final String fieldName = isDownload ? "downloads" : "shares";
				if (success) {
					postDBTask(new Runnable() {
						@Override
						public void run() {
							mFileDBHelper.changeSize(fileId, fieldName, true);
							notifyFilePropertiesChanged(fileId);
						}
					});
				}

				if (listener != null) {
					listener.onResponse(httpStatusCode, value, tag);
				}
			}
		});
	}

	/**
	 * No listener: a 200 response only raises the local shares count and sends an album notice.
	 */
	public void addAlbumShareCount(final String albumId, String snsType) {
		IRequest request = RequestClient.addAlbumShareCount(albumId, snsType);
		request.execute(String.class, null, new RequestListener<String>() {

			@Override
			public void onResponse(int httpStatusCode, String value, Object tag) {
				if (httpStatusCode == HttpStatus.SC_OK) {
					postDBTask(new Runnable() {
						@Override
						public void run() {
							mAlbumDBHelper.changeSize(albumId, "shares", true);
							notifyAlbumPropertiesChanged(albumId);
						}
					});
				}
			}
		});
	}

	/**
	 * Opens the helpers on the calling thread before posting, so the task finds them open unless
	 * they are released in between. Posted tasks run one at a time, in the order they were posted.
	 */
	private void postDBTask(Runnable run) {
		prepareDBHelper();
		mDatabaseHandler.post(run);
	}

	/**
	 * Runs on the database thread and dispatches each event by the type of its payload. Album,
	 * member and file handlers add album ids to one set that is refreshed once at the end. File
	 * events also collect created files and, per album, deleted files. File events for albums not
	 * joined locally are removed from the list. Other events that EventManger.needShow accepts are
	 * stored in the event table. A single TYPE_EVENTS message with the remaining list is sent
	 * last.
	 */
	private void handleEvents(List<Event> list) {
		LogUtils.d(TAG, "handleEvents event size: " + ListUtils.size(list));
		prepareDBHelper();
		Set<String> needRefreshAlbumList = new HashSet<String>();
		boolean hasNeedShowEvent = false;
		List<Event> deletedEventList = null;

		Map<String, List<FileEntity>> deletedFileMap = null;
		List<FileEntity> createdFileList = null;
		for (Event event : list) {
			Object obj = event.getObject();
			boolean success = true;
			if (obj instanceof AlbumEntity) {
				handleAlbumEvent(event, needRefreshAlbumList);
			} else if (obj instanceof FileEntity) {
				// Both collections are created together on the first file event, so they stay null
				// when the list has no file events.
				if (deletedFileMap == null) {
					deletedFileMap = new HashMap<String, List<FileEntity>>();
					createdFileList = new ArrayList<FileEntity>();
				}
				success = handleFileEvent(event, needRefreshAlbumList,
						createdFileList, deletedFileMap);

			} else if (obj instanceof LikeEntity) {
				handleLikeEvent(event);
				LogUtils.d(TAG, "handleEvents LikeEntity: ");
			} else if (obj instanceof CommentEntity) {
				handleCommentEvent(event);
			} else if (obj instanceof MemberEntity) {
				handleMemberEvent(event, needRefreshAlbumList);
			} else if ("avatar_updated".equals(event
					.getOpType())) {
				String uid = event.getUserId();
				ImageManager.instance().clearAvatarCache(uid);
			}
			
			if (!success) {
				if (deletedEventList == null) {
					deletedEventList = new ArrayList<Event>();
				}
				deletedEventList.add(event);
			} else if (EventManger.needShow(event)) {
				hasNeedShowEvent = true;
				LogUtils.d(TAG, "handleEvent\tCreatedDate \t"
						+ event.getCreatedDate());
				mEventDBHelper.updateOrCreate(event);
			}
		}

		if (deletedEventList != null) {
			// Removed events are neither stored nor included in the TYPE_EVENTS message below.
			list.removeAll(deletedEventList);
		}

		// The set holds each album id once, so an album touched by several events gets one notice.
		if (!needRefreshAlbumList.isEmpty()) {
			for (String id : needRefreshAlbumList) {
				notifyAlbumPropertiesChanged(id);
			}
		}

		if (!ListUtils.isEmpty(createdFileList)) {
			handleFileCreatedByEvent(createdFileList);
		}

		if (deletedFileMap != null && !deletedFileMap.isEmpty()) {
			for (Map.Entry<String, List<FileEntity>> entry : deletedFileMap
					.entrySet()) {

				// Each map entry is a non-empty list of deleted files for one album. Each file's
				// own batch is reduced by one.
				for (FileEntity file : entry.getValue()) {
					mBatchDBHelper.decreaseFileSize(file.getBatchId(),
							file.getAlbum());
				}
				// Runs once per album, after that album's batch counts have been lowered.
				mBatchDBHelper.deleteInvalidBatch();
				notifyFileDeleted(entry.getValue(), true);
			}
		}
		TransitionMessage msg = new TransitionMessage(TransitionManager.TYPE_EVENTS);
		msg.putExtra("events", list);
		msg.putExtra("has_need_show_event", hasNeedShowEvent);
		TransitionManager.getInstance().notifyTransitionListener(msg);
	}

	/**
	 * Handle the files which have been uploaded on other devices and are
	 * reported to this app by upload events from the server.
	 * 
	 * @param createdFileList
	 */
	private void handleFileCreatedByEvent(List<FileEntity> createdFileList) {
		Map<String, List<Batch>> batchMap = new HashMap<String, List<Batch>>();
		for (FileEntity file : createdFileList) {
			List<Batch> batchList = ListUtils.checkToInitMapList(batchMap,
					file.getAlbum());
			Batch batch = null;
			boolean isFound = false;
			for (Batch tmpBatch : batchList) {
				if (tmpBatch.getBatch_id().equals(file.getBatchId())) {
					isFound = true;
					batch = tmpBatch;
					break;
				}
			}

			if (!isFound) {
				batch = mBatchDBHelper.queryBatch(file.getBatchId(),
						file.getAlbum());
				if (batch == null) {
					batch = Batch.createBatch(file.getBatchId(),
							file.getAlbum(), file.getOwner(),
							file.getCreateDate(), 0);
					mBatchDBHelper.updateOrCreate(batch);
				}
				batchList.add(batch);
			}

			batch.addFile(file);
		}

		for (Map.Entry<String, List<Batch>> entry : batchMap.entrySet()) {
			List<Batch> batchList = entry.getValue();
			for (Batch batch : batchList) {
				mBatchDBHelper.increateFileSize(batch.getBatch_id(),
						batch.getAlbum_id(), ListUtils.size(batch.getFileList()));
				batch.sortFiles();
			}
			// notify the current album detail page to refresh, if the current
			// album is showing
			TransitionMessage msg = new TransitionMessage(TransitionManager.TYPE_ALBUM_FILE_CREATED_BY_EVENT);
			msg.putExtra("album_id", entry.getKey());
			msg.putExtra("batch_list", batchList);
			TransitionManager.getInstance().notifyTransitionListener(msg);
		}

	}

	/**
	 * Deleted events remove the album and its rows, and send a server-event deletion notice only
	 * if a row was deleted. Created events insert only ids not already stored. Updated events
	 * write through update(album, true) and queue a refresh on success. Other op types are
	 * ignored.
	 */
	private void handleAlbumEvent(Event event, Set<String> propChangedAlbumIds) {
		AlbumEntity album = (AlbumEntity) event.getObject();
		String opType = event.getOpType();
		if (opType.equals("album_deleted") ||
				opType.equals("system_album_deleted")) {
			boolean success = deleteAlbum(album.getId());
			if (success) {
				notifyAlbumDeleteEvent(album.getId());
			}
		} else if (opType.equals("album_created")) {
			LogUtils.d(TAG, "ALBUM_CREATED\t albumId: %s, albumName: %s",
					album.getId(), album.getName());
			if (!mAlbumDBHelper.idExists(album.getId())) {
				mAlbumDBHelper.updateOrCreate(album);
				notifyCreateAlbum(album);
			}
		} else if (opType.equals("album_updated")) {
			boolean success = mAlbumDBHelper.update(album, true);
			if (success) {
				propChangedAlbumIds.add(album.getId());
			}
		}
	}

	/**
	 * The server_events extra marks this deletion notice as coming from the event loop, unlike the
	 * one notifyAlbumChanged sends.
	 */
	public void notifyAlbumDeleteEvent(String albumId) {
		TransitionMessage msg = new TransitionMessage(TransitionManager.TYPE_ALBUM_DELETED);
		msg.putExtra("album_id", albumId);
		msg.putExtra("server_events", true);
		TransitionManager.getInstance().notifyTransitionListener(msg);
	}

	/**
	 * The method will update the size and add or delete the file
	 * 
	 * @param event
	 * @param needRefreshAlbumList
	 * @return True if the pair event should be stored in event DB, false
	 *         otherwise
	 */
	private boolean handleFileEvent(Event event,
			Set<String> needRefreshAlbumList, List<FileEntity> createdFileList,
			Map<String, List<FileEntity>> deletedFileMap) {
		FileEntity file = (FileEntity) event.getObject();
		String opType = event.getOpType();
		if (opType.equals("file_shared")) {
			mFileDBHelper.changeSize(file.getId(), "shares", true);
		} else if (opType.equals("file_downloaded")) {
			mFileDBHelper.changeSize(file.getId(), "downloads", true);
		} else {
			AlbumEntity album = mAlbumDBHelper.queryById(file.getAlbum());
			// we only handle the joined album
			if (album == null || !album.hasJoined()) {
				return false;
			}
			boolean isSuccess = false;
			
			long createTime = TimeUtil.toLong(event.getCreatedDate(),
					"yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
			boolean isValidEvent = (album.getRefreshTime() < createTime);
            LogUtils.d(TAG, "handleFileEvent opType: %s, isValidEvent: %b, fileId: %s, albumId: %s, album coverId: %s",
            		opType, isValidEvent, file.getId(), album.getId(), album.getTrueCover());
			if (opType.equals("file_deleted") ||
					opType.equals("system_file_deleted")) {
				// A file is reported as deleted only when its row existed and was removed here.
				boolean isDeleted = mFileDBHelper.deleteById(file.getId());
				if (isDeleted) {
					List<FileEntity> deletedFileList = ListUtils
							.checkToInitMapList(deletedFileMap, file.getAlbum());
					deletedFileList.add(file);
				}
				if (isValidEvent) {
					isSuccess = true;
					album.updateSize(false);
					updateAlbumCover4FileChanged(file.getId(), album, false);
				}
			} else if (opType.equals("file_created")) {
				// A file id already stored is skipped entirely, so a repeated create event changes
				// nothing.
				if (!mFileDBHelper.idExists(file.getId())) {
					mFileDBHelper.create(file);
					createdFileList.add(file);
					if (isValidEvent) {
						isSuccess = true;
						album.updateSize(true);
						updateAlbumCover4FileChanged(file.getId(), album, true);
					}
				}
			}

			if (isSuccess) {
				mAlbumDBHelper.update(album);
				needRefreshAlbumList.add(album.getId());
			}
		}
		return true;
	}

	/**
	 * Update the album cover.
	 * 
	 * @param fileId
	 * @param album
	 * @return True if the cover or thumb file id has been changed.
	 */
	private boolean updateAlbumCover4FileChanged(String fileId,
			AlbumEntity album, boolean isAdded) {
		boolean isChanged = false;
		if (isAdded) {
			album.setCover(fileId);
			isChanged = true;
		} else {
			if (fileId.equals(album.getCover())) {
				FileEntity fileEntity = mFileDBHelper
						.queryLatestFile4Album(album.getId());
				if (fileEntity != null) {
					album.setCover(fileEntity.getId());
				} else {
					album.setCover(null);
				}

				isChanged = true;
			}

			if (fileId.equals(album.getThumbFileId())) {
				album.setThumbFileId(null);
				isChanged = true;
			}
		}

		return isChanged;
	}

	/**
	 * If the current user joined an album not stored locally, the album is fetched from the
	 * server; a join for an album already stored changes nothing. For stored albums, the current
	 * user leaving deletes the album and sends a deletion notice regardless of event time. Other
	 * members joining or leaving, and owner changes, apply only when the event is newer than the
	 * album's refresh time. Events for albums not stored locally are otherwise ignored.
	 */
	private void handleMemberEvent(Event event, Set<String> needRefreshAlbumList) {
		String opType = event.getOpType();
		MemberEntity mb = (MemberEntity) event.getObject();
		String myUid = UserManager.getInstance().getUserId();
		AlbumEntity album = mAlbumDBHelper.queryById(mb.getAlbumId());
		if (opType.equals("member_joined") &&
				mb.getUserId().equals(myUid)) {
			// check if the album has not joined yet, if so, update it
			if (album == null) {
				handleJoinedAlbum(mb.getAlbumId());
			}
		} else if (album != null) {
			long createTime = TimeUtil.toLong(event.getCreatedDate(),
					"yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
			boolean isValidEvent = (album.getRefreshTime() < createTime);
			boolean isAlbumChanged = false;
			if (opType.equals("member_left")) {
				if (mb.getUserId().equals(myUid)) {
					if (deleteAlbum(mb.getAlbumId())) {
						notifyAlbumChanged(null, mb.getAlbumId());
					}
				} else if (isValidEvent) {
					isAlbumChanged = true;
					album.updateMembers(false);
				}
			} else if (opType.equals("member_joined")) {
				if (isValidEvent) {
					album.updateMembers(true);
					isAlbumChanged = true;
				}
			} else if (opType.equals("member_updated")) {
				if ("owner".equals(mb.getRole()) && isValidEvent) {
					album.setOwner(mb.getUserId());
					isAlbumChanged = true;
				}
			}

			if (isAlbumChanged) {
				mAlbumDBHelper.update(album);
				needRefreshAlbumList.add(album.getId());
			}
		}
	}

	/**
	 * Fetches the album asynchronously. On 200 with a body it is saved on the database thread and
	 * a create notice is sent; other responses are dropped.
	 */
	private void handleJoinedAlbum(String albumId) {
		IRequest request = RequestClient.getAlbum(albumId);
		request.execute(AlbumEntity.class, null,
				new RequestListener<AlbumEntity>() {
					@Override
					public void onResponse(int httpStatusCode,
							final AlbumEntity value, Object tag) {
						if(httpStatusCode == HttpStatus.SC_OK) {
							if (value != null) {
								postDBTask(new Runnable() {

									@Override
									public void run() {
										mAlbumDBHelper.updateOrCreate(value);
										notifyCreateAlbum(value);
									}
									
								});
							}
						}
					}
				});
	}

	/**
	 * The stored event keyed by EventManger.getObjectId(like) is deleted through deleteById, then
	 * the likes count is raised or lowered according to the op type.
	 */
	private void handleLikeEvent(Event event) {
		String opType = event.getOpType();
		LikeEntity like = (LikeEntity) event.getObject();
		mEventDBHelper.deleteById(EventManger.getObjectId(like));
		if (opType.equals("like_created")) {
			mFileDBHelper.changeSize(like.getObjId(), "likes", true);
		} else if (opType.equals("like_deleted")) {
			mFileDBHelper.changeSize(like.getObjId(), "likes", false);
		}
	}

	/**
	 * Stored events for this comment's object are cleared through deleteByObjID first. A created
	 * comment raises the file's comment count; a deleted one removes the comment row and lowers
	 * the count.
	 */
	private void handleCommentEvent(Event event) {
		CommentEntity comment = (CommentEntity) event.getObject();
		String opType = event.getOpType();
		mEventDBHelper.deleteByObjID(EventManger.getObjectId(comment));
		if (opType.equals("comment_created")) {
			mFileDBHelper.changeSize(comment.getObjId(), "comments", true);
		} else if (opType.equals("comment_deleted")) {
			mCommentDBHelper.deleteById(comment.getId());
			mFileDBHelper.changeSize(comment.getObjId(), "comments", false);
		}
	}

	/**
	 * Runs on the HandlerThread created by startEventService. WHAT_QUIT ends that thread's looper,
	 * so a later start needs a fresh thread.
	 */
	class EventHandler extends Handler {
		public EventHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			LogUtils.d(TAG, "EventHandler handleMessage what: %d", msg.what);
			switch (msg.what) {
			case WHAT_RUN_EVENT_SERVICE:
				runEventService();
				break;
			case WHAT_QUIT:
				getLooper().quit();
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Shares the database looper with all posted Runnables. WHAT_HANDLE_EVENTS is the only message
	 * code it handles.
	 */
	class DatabaseHandler extends Handler {
		public DatabaseHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case WHAT_HANDLE_EVENTS:
				handleEventsInDBThread((List<Event>) msg.obj);
				LogUtils.d(TAG, "DatabaseHandler handleEventsInDBThread what: %d", msg.what);
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Synchronized with releaseDBHelper. It reopens any helper that is null or closed and keeps
	 * helpers that are already open, so it can be called before each use.
	 */
	public synchronized void prepareDBHelper() {
		if (mAlbumDBHelper == null || !mAlbumDBHelper.isOpen()) {
			mAlbumDBHelper = AlbumDBHelper.newInstance();
		}

		if (mFileDBHelper == null || !mFileDBHelper.isOpen()) {
			mFileDBHelper = FileDBHelper.newInstance();
		}

		if (mMemberDBHelper == null || !mMemberDBHelper.isOpen()) {
			mMemberDBHelper = MemberDBHelper.newInstance();
		}
		if (mEventDBHelper == null || !mEventDBHelper.isOpen()) {
			mEventDBHelper = EventDBHelper.newInstance();
		}
		if (mCommentDBHelper == null || !mCommentDBHelper.isOpen()) {
			mCommentDBHelper = CommentDBHelper.newInstance();
		}
		if (mBatchDBHelper == null || !mBatchDBHelper.isOpen()) {
			mBatchDBHelper = BatchDBHelper.newInstance();
		}
	}

	/**
	 * Owned by the service and used mainly on the database thread, though a few response callbacks
	 * use them directly.
	 */
	private AlbumDBHelper mAlbumDBHelper;
	private FileDBHelper mFileDBHelper;
	private MemberDBHelper mMemberDBHelper;
	private BatchDBHelper mBatchDBHelper;
	private EventDBHelper mEventDBHelper;
	private CommentDBHelper mCommentDBHelper;

	/**
	 * Releases each non-null helper. The fields keep the released instances, which prepareDBHelper
	 * replaces once isOpen reports false.
	 */
	private synchronized void releaseDBHelper() {
		releaseDBHelper(mAlbumDBHelper);
		releaseDBHelper(mFileDBHelper);
		releaseDBHelper(mMemberDBHelper);
		releaseDBHelper(mEventDBHelper);
		releaseDBHelper(mCommentDBHelper);
		releaseDBHelper(mBatchDBHelper);
	}

	private void releaseDBHelper(BaseDBHelper dbHelper) {
		if (dbHelper != null) {
			dbHelper.release();
		}
	}

	/**
	 * Takes the album name and privacy flag from TempDataManager through removeData; unboxing
	 * "is_private" throws if that entry is null. The other settings are fixed defaults. On 200 the
	 * album is saved on the database thread and the create notice is sent at once, possibly before
	 * the save. The listener is optional.
	 */
	public void createNewAlbumRequest(
			final RequestListener<AlbumEntity> createNewAlbumListener) {
		String name = (String) TempDataManager.getInstance().removeData(
				"album_name");
		String brief = "";
		String password = "";

		boolean isPrivate = (Boolean) TempDataManager.getInstance().removeData(
				"is_private");
		boolean isLocked = false;
		boolean isCommentOff = false;
		boolean isLikeOff = false;
		final IRequest request = RequestClient.createAlbum(name, brief,
				password, isPrivate, isLocked, isCommentOff, isLikeOff,
				new String[] { "read", "write" });

		request.execute(AlbumEntity.class, null,
				new RequestListener<AlbumEntity>() {
					@Override
					public void onResponse(int httpStatusCode,
							final AlbumEntity value, Object tag) {
						if (httpStatusCode == HttpStatus.SC_OK) {
							postDBTask(new Runnable() {
								@Override
								public void run() {
									mAlbumDBHelper.updateOrCreate(value);
								}
							});
							notifyCreateAlbum(value);
						}
						
						if (createNewAlbumListener != null) {
							createNewAlbumListener.onResponse(httpStatusCode,
									value, tag);
						}
					}
				});
	}

	private void notifyCreateAlbum(final AlbumEntity value) {
		TransitionMessage msg = new TransitionMessage(TransitionManager.TYPE_CREATE_ALBUM);
		msg.putExtra("album", value);
		TransitionManager.getInstance().notifyTransitionListener(msg);
	}
}
