/*
 * Keeps the list of friends' albums behind a moments grid in step with contacts, the local album
 * database and app-wide transition messages. Albums arrive from per-contact requests in loadAlbums
 * or from a delayed database reload in refresh. They leave through filterAlbums and removeAlbum.
 * Each path ends in a showAlbumList overload, which sorts the list by update time and redraws the
 * adapter, and every redraw is skipped while mGridAdapter is null. Subclasses supply the two
 * swipe-refresh hooks.
 */
package com.selbera.android.ui.pages;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.View;

import com.selbera.android.MainService;
import com.selbera.android.data.AlbumEntity;
import com.selbera.android.data.Contact;
import com.selbera.android.data.TransitionMessage;
import com.selbera.android.data.UserInfo;
import com.selbera.android.helper.db.AlbumDBHelper;
import com.selbera.android.manager.ContactManager;
import com.selbera.android.manager.TransitionManager;
import com.selbera.android.manager.UserManager;
import com.selbera.android.ui.activities.AlbumDetail2Activity;
import com.selbera.android.ui.adapter.MomentsAdapter;
import com.selbera.android.util.Utils;
import com.solrinia.core.BaseInfoManager;
import com.solrinia.core.ThreadPoolManager;
import com.solrinia.core.http.RequestListener;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public abstract class AbsMomentsFragment extends BaseHomeFragment implements
		TransitionManager.TransitionListener {

	protected static final String TAG = "MomentsFragment";

	protected MomentsAdapter mGridAdapter;
	protected Bitmap mAlbumCover;
	/**
	 * Methods here change this list in place and never reassign it.
	 */
	protected List<AlbumEntity> mFriendsAlbumList = new ArrayList<AlbumEntity>();
	protected UserInfo mInfo = UserManager.getInstance().getUserInfo();
	private static final int REQUEST_READ_CONTACTS = 1;
	/**
	 * Holds the caller's listener while the permission dialog is open; while it is non-null, a
	 * further sync call skips the permission check and syncs directly.
	 */
	private ContactManager.ContactListener mPermissionListener;

	@Override
	protected void onInitView(View rootView) {
		super.onInitView(rootView);
		// The listener is removed again in onDestroy so the manager stops calling a destroyed
		// fragment.
		TransitionManager.getInstance().addTransitionListener(this, TransitionManager.TYPE_JOIN_ALBUM,
				TransitionManager.TYPE_ALBUM_DELETED);
	}

	@Override
	protected boolean isShowBottomBar() {
		return true;
	}

	@Override
	public String getFragmentName() {
		return TAG;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		TransitionManager.getInstance().removeTransitionListener(this);

		if (mGridAdapter != null) {
			mGridAdapter.release();
		}
	}

	@Override
	public void onMessageArrived(TransitionMessage transitionMessage) {
		int actionType = transitionMessage.getMsgType();
		// A join reloads from the database. A delete flagged server_events removes the album from
		// memory and redraws at once, while a local delete reloads from the database instead. A
		// delete message with an empty album_id is ignored.
		if (actionType == TransitionManager.TYPE_JOIN_ALBUM) {
			refresh();
		} else if (actionType == TransitionManager.TYPE_ALBUM_DELETED) {
			String aid = transitionMessage.getString("album_id");
			boolean isServerEvent = transitionMessage.getBoolean("server_events", false);
			if (!TextUtils.isEmpty(aid)) {
				if (isServerEvent) {
					removeAlbum(aid);
					showAlbumList();
				} else {
					refresh();
				}
			}
		}
	}

	public void syncContactToServer(ContactManager.ContactListener contactListener) {
		// Reading contacts is a runtime permission: it is asked for first, and the sync runs on the
		// answer either way (a refusal comes back as noPermission).
		if (mPermissionListener == null && ContextCompat.checkSelfPermission(getActivity(),
				Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
			mPermissionListener = contactListener;
			requestPermissions(new String[]{Manifest.permission.READ_CONTACTS}, REQUEST_READ_CONTACTS);
			return;
		}
		ContactManager.getInstance().syncToServerDirect(null);
		ContactManager.getInstance().setContactListener(contactListener);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Other request codes, or a result with no pending listener, are ignored. The stored
		// listener goes back into syncContactToServer before it is cleared, so that call finds it
		// non-null and syncs whatever the user answered.
		if (requestCode == REQUEST_READ_CONTACTS && mPermissionListener != null) {
			syncContactToServer(mPermissionListener);
			mPermissionListener = null;
		}
	}

	public void loadAlbums(List<Contact> matchList,
			RequestListener<List<AlbumEntity>> albumsListener) {
		final MainService service = getMainService();
		if (service != null) {
			// One request per matched contact who is a registered user other than the current
			// user, all sharing one listener. The contact's index is the tag, so the fourth
			// contact is tagged "3". Nothing is requested without the main service.
			int size = matchList.size();
			for (int i = 0; i < size; i++) {
				Contact contact = matchList.get(i);
				if (!TextUtils.isEmpty(contact.getReg_user_id())
						&& !contact.getReg_user_id().equals(UserManager.getInstance().getUserId())) {
					String tag = String.valueOf(i);
					service.requestMyFriendAlbums(contact.getReg_user_id(), albumsListener, tag);
				}
			}
		}
	}

	/**
	 * Drops each album whose owner matches no registered contact's reg_user_id. With albums from
	 * users A and B and only A registered, B's album leaves the list, the grid redraws and B's
	 * albums are deleted in the database off the main thread. An empty album list or a null
	 * matchList does nothing.
	 */
	public void filterAlbums(List<Contact> matchList) {
		if (!isEmpty(mFriendsAlbumList) && matchList != null) {
			List<AlbumEntity> deleteList = new LinkedList<AlbumEntity>();
			for (AlbumEntity f : mFriendsAlbumList) {
				boolean find = false;
				for (Contact c : matchList) {
					if (c.isRegister() && c.getReg_user_id().equals(f.getOwner())) {
						find = true;
						break;
					}
				}

				if (!find)
					deleteList.add(f);
			}

			if (!isEmpty(deleteList)) {
				mFriendsAlbumList.removeAll(deleteList);
				showAlbumList();
				deleteAlbumsOnDB(deleteList);
			}
		}
	}

	private void deleteAlbumsOnDB(final List<AlbumEntity> deleteList) {
		ThreadPoolManager.getDatabaseHandler().post(new Runnable() {

			@Override
			public void run() {
				AlbumDBHelper helper = AlbumDBHelper.newInstance();
				for (AlbumEntity a : deleteList) {
					helper.deleteAlbums(a.getOwner(), false);
				}
				helper.release();
			}
		});
	}

	public void showAlbumList() {
		if (mGridAdapter != null) {
			checkSwipeRefreshVisibility();
			if (isEmpty(mFriendsAlbumList)) {
				setSwipeRefreshInvisible();
			}
			Utils.sortByUpdateTime(mFriendsAlbumList, true);
			mGridAdapter.notifyDataSetChanged();
		}
	}

	public void showAlbumList(List<AlbumEntity> newAlbums) {
		if (mGridAdapter != null) {
			// Joined albums are taken out of the caller's newAlbums list itself before merging.
			filterJoinedAlbums(newAlbums);

			int count = mFriendsAlbumList.size();
			int newCount = 0;
			checkSwipeRefreshVisibility();

			//合并列表，如果有相同相册就剔除，并计算剩下的个数
			if (!Utils.isEmpty(newAlbums)
					&& !Utils.isEmpty(mFriendsAlbumList)) {
				// newCount starts at the incoming count and drops by one for each incoming album
				// whose stored copy has the same mod date, member count and non-empty cover. The
				// stored copy is removed whether or not it changed. With the existing list empty
				// this block is skipped and newCount stays 0.
				newCount = newAlbums.size();
				for (AlbumEntity album : newAlbums) {
					if (!Utils.isEmpty(album.getId())) {
						AlbumEntity deleteEntity = null;
						for (AlbumEntity a : mFriendsAlbumList) {
							if (!Utils.isEmpty(a.getId())
									&& album.getId().equals(a.getId())) {
								//更新时间、相册成员数、相册封面都一致就剔除
								deleteEntity = a;
								if (!Utils.isEmpty(album.getTrueCover())
										&& !Utils.isEmpty(album.getModDate())
										&& album.getModDate()
										.equals(a.getModDate())
										&& album.getMembers() == a
										.getMembers()
										&& album.getTrueCover()
										.equals(a.getTrueCover())) {
									newCount --;
								}
								break;
							}
						}

						if (deleteEntity != null) {
							mFriendsAlbumList.remove(deleteEntity);
						}
					}
				}
			}

			// Appending after the removals makes an incoming album replace its old copy instead of
			// duplicating it.
			mFriendsAlbumList.addAll(newAlbums);

			if (isEmpty(mFriendsAlbumList)) {
				setSwipeRefreshInvisible();
			}
			Utils.sortByUpdateTime(mFriendsAlbumList, true);
			// With 5 albums and 2 unchanged ones arriving, the size stays 5 and newCount is 0, so
			// no redraw. If one of them changed, newCount is 1 and the grid redraws.
			if (count != mFriendsAlbumList.size() || newCount > 0) {
				mGridAdapter.notifyDataSetChanged();
			}
		}
	}

	public void setMatchContactList(List<Contact> matchList) {
		if (mGridAdapter != null) {
			mGridAdapter.setContactList(matchList);
		}
	}

	public void setDefaultCover(Bitmap bitmap) {
		mAlbumCover = bitmap;
		if (mGridAdapter != null) {
			mGridAdapter.setCover(mAlbumCover);
		}
	}

	public boolean isEmpty(List<?> list) {
		return list == null || list.size() == 0;
	}

	public void filterJoinedAlbums(List<AlbumEntity> newAlbums) {
		if (!isEmpty(newAlbums)) {
			List<AlbumEntity> deleteList = new LinkedList<AlbumEntity>();
			for (AlbumEntity f : newAlbums) {
				if (f.hasJoined()) {
					deleteList.add(f);
				}
			}

			if (!isEmpty(deleteList)) {
				newAlbums.removeAll(deleteList);
			}
		}
	}

	private void refresh() {
		// The one second delay runs the database read on the database handler; the list swap and the
		// redraw are then posted back to the main handler because the adapter reads the list there.
		ThreadPoolManager.getDatabaseHandler().postDelayed(new Runnable() {

			@Override
			public void run() {
				AlbumDBHelper helper = AlbumDBHelper.newInstance();
				final List<AlbumEntity> albums = helper.listAllFriendAlbums();
				helper.release();

				BaseInfoManager.getInstance().getMainHandler().post(new Runnable() {

					@Override
					public void run() {
						// An empty database result keeps the current list instead of clearing it,
						// but the grid is still redrawn.
						if (!isEmpty(albums)) {
							mFriendsAlbumList.clear();
							mFriendsAlbumList.addAll(albums);
						}
						showAlbumList();
					}
				});
			}
		}, 1000);
	}

	private void removeAlbum(String albumId) {

		AlbumEntity delete = null;
		for (AlbumEntity a : mFriendsAlbumList) {
			if (albumId.equals(a.getId())) {
				delete = a;
				break;
			}
		}
		if (delete != null) {
			mFriendsAlbumList.remove(delete);
		}
	}

	public void showContactsFragment() {
		getLocalFragmentManager().replaceFragment(new ContactFragment());
	}

	/**
	 * A null album still opens the detail screen, only without extras; the id extra is added only
	 * when non-empty.
	 */
	public void openAlbum(AlbumEntity albumEntity) {
		Intent it = new Intent();
		it.setClass(getActivity(), AlbumDetail2Activity.class);
		if (albumEntity != null) {
			it.putExtra("album", albumEntity);
			if (!TextUtils.isEmpty(albumEntity.getId())) {
				it.putExtra("album_id", albumEntity.getId());
			}
		}
		startActivity(it);
	}

	public abstract void checkSwipeRefreshVisibility();

	public abstract void setSwipeRefreshInvisible();
}
