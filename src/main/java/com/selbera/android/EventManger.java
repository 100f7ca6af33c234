package com.selbera.android;

import android.text.TextUtils;

import com.selbera.android.data.CommentEntity;
import com.selbera.android.data.Event;
import com.selbera.android.data.LikeEntity;
import com.selbera.android.manager.UserManager;

import java.util.Iterator;
import java.util.List;

/**
 * Rules for the events MainService polls: which ones it can handle and which ones are kept for
 * the user to see.
 */
public class EventManger {

	/**
	 * Removes, in place, events without a kind and events whose object could not be read (only
	 * "avatar_updated" carries no object MainService needs).
	 */
	public static void filterInvalidEvent(List<Event> list) {
		// Removing through the iterator filters the list in place without a
		// ConcurrentModificationException.
		Iterator<Event> iterator = list.iterator();
		while (iterator.hasNext()) {
			Event event = iterator.next();
			if (event == null || TextUtils.isEmpty(event.getOpType())
					|| (event.getObject() == null && !"avatar_updated".equals(event.getOpType()))) {
				iterator.remove();
			}
		}
	}

	/**
	 * Files added, likes, comments and joins made by another user are kept for the user to see.
	 */
	public static boolean needShow(Event event) {
		String opType = event.getOpType();
		// TextUtils.equals treats two nulls as equal, so an event with no user id is hidden while
		// no user id is known.
		return !TextUtils.equals(event.getUserId(), UserManager.getInstance().getUserId())
				&& ("file_created".equals(opType) || "like_created".equals(opType)
						|| "comment_created".equals(opType) || "member_joined".equals(opType));
	}

	/**
	 * The id of the object a like or comment event is about: the comment's own id, or the liked
	 * file's id.
	 */
	public static String getObjectId(Object likeOrComment) {
		// Anything that is not a comment is cast to LikeEntity. Any other type throws
		// ClassCastException, and null throws NullPointerException.
		if (likeOrComment instanceof CommentEntity) {
			return ((CommentEntity) likeOrComment).getId();
		}
		return ((LikeEntity) likeOrComment).getObjId();
	}
}
