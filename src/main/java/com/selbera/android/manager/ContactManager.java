package com.selbera.android.manager;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.provider.ContactsContract;

import com.google.gson.reflect.TypeToken;
import com.selbera.android.AppPreference;
import com.selbera.android.data.Contact;
import com.selbera.android.helper.db.ContactDBHelper;
import com.selbera.android.http.RequestClient;
import com.solrinia.core.BaseInfoManager;
import com.solrinia.core.ThreadPoolManager;
import com.solrinia.core.entity.IntKeyEntry;
import com.solrinia.core.http.DataParser;
import com.solrinia.core.http.IRequest;

import org.apache.http.HttpStatus;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Matches the phone's contacts with the app's users: reads them from the contacts provider, sends
 * them (POST contact), gets the matches back (GET contact/list), stores those and tells the
 * listener, on the main thread.
 */
public class ContactManager {

    /**
     * A page shorter than this ends the paging in requestContactList.
     */
    private static final int PAGE_SIZE = 100;

    private static ContactManager sInstance;

    /**
     * Called on the main thread with the outcome of a sync.
     */
    public interface ContactListener {
        /**
         * The contacts that use the app (maybe none); called after every sync that got the list.
         */
        void isFriendInApp(List<Contact> matchList);

        /**
         * The contacts that don't use the app, when there are any.
         */
        void notInApp(List<Contact> noMatchList);

        void noContact();

        void noPermission();
    }

    private ContactListener mContactListener;
    private List<Contact> mMatchContact;

    public static synchronized ContactManager getInstance() {
        if (sInstance == null) {
            sInstance = new ContactManager();
        }
        return sInstance;
    }

    private ContactManager() {
    }

    public void setContactListener(ContactListener listener) {
        mContactListener = listener;
    }

    /**
     * The contacts that use the app, from the last sync of this run; null before the first.
     */
    public List<Contact> getMatchContact() {
        return mMatchContact;
    }

    /**
     * Sends the phone's contacts and gets the matches now, whether or not they were sent before.
     * A listener given here replaces the one set with setContactListener.
     */
    public void syncToServerDirect(ContactListener listener) {
        // A null listener keeps the one already set.
        if (listener != null) {
            mContactListener = listener;
        }
        // Reading the provider and the synchronous requests block, so the sync runs on the pool,
        // not the caller's thread.
        ThreadPoolManager.getDefaultThreadPool().add(new Runnable() {

            @Override
            public void run() {
                sync();
            }
        });
    }

    private void sync() {
        Context context = BaseInfoManager.getInstance().getContext();
        List<Contact> phoneContacts;
        // A SecurityException and a null cursor are reported the same way as a missing permission:
        // through noPermission.
        if (context.checkCallingOrSelfPermission(Manifest.permission.READ_CONTACTS)
                != PackageManager.PERMISSION_GRANTED) {
            phoneContacts = null;
        } else {
            try {
                phoneContacts = readPhoneContacts(context);
            } catch (SecurityException e) {
                phoneContacts = null;
            }
        }
        if (phoneContacts == null) {
            notifyResult(NO_PERMISSION, null);
            return;
        }
        // With no contacts, nothing is sent and no list is requested.
        if (phoneContacts.isEmpty()) {
            notifyResult(NO_CONTACT, null);
            return;
        }

        // The flag is set only when every request got 200 or 201. A failed request does not stop
        // the others, and the flag is never cleared here.
        boolean allSent = true;
        for (IRequest request : RequestClient.createContactsRequest(phoneContacts)) {
            IntKeyEntry<String> entry = request.executeSync(new int[]{HttpStatus.SC_OK, HttpStatus.SC_CREATED}, String.class);
            allSent &= entry.getKey() == HttpStatus.SC_OK || entry.getKey() == HttpStatus.SC_CREATED;
        }
        if (allSent) {
            AppPreference.HSA_PUSH_CONTACTS.put(true);
        }

        // The list is fetched even when some sends failed.
        List<Contact> serverList = requestContactList();
        if (serverList == null) {
            // A failed page means nothing is stored and the listener is not told.
            return;
        }
        // Matches are stored before the listener hears of them.
        ContactDBHelper helper = ContactDBHelper.newInstance();
        helper.updateOrCreateList(serverList);
        helper.release();

        List<Contact> matchList = new ArrayList<Contact>();
        List<Contact> noMatchList = new ArrayList<Contact>();
        for (Contact c : serverList) {
            (c.isRegister() ? matchList : noMatchList).add(c);
        }
        // Replaced before the callback is posted, so getMatchContact already gives the new list
        // inside isFriendInApp.
        mMatchContact = matchList;
        notifyResult(IN_APP, matchList);
        // isFriendInApp is always sent after a fetched list, even an empty one; notInApp only when
        // it would carry at least one contact.
        if (!noMatchList.isEmpty()) {
            notifyResult(NOT_IN_APP, noMatchList);
        }
    }

    /**
     * All pages of GET contact/list: the contacts sent, each with reg_user_id when that number
     * has an account; null when a request fails.
     */
    private List<Contact> requestContactList() {
        List<Contact> result = new ArrayList<Contact>();
        while (true) {
            // The offset is the number of contacts already fetched: after two full pages the next
            // request starts at 200.
            IntKeyEntry<String> entry = RequestClient.getContactList(result.size(), PAGE_SIZE)
                    .executeSync(String.class);
            if (entry.getKey() != HttpStatus.SC_OK || entry.getValue() == null) {
                return null;
            }
            String contacts = DataParser.toStringByKey(entry.getValue(), "contacts");
            List<Contact> page = contacts == null ? null : DataParser.<List<Contact>>parser(contacts,
                    new TypeToken<List<Contact>>() {
                    }.getType());
            if (page == null || page.isEmpty()) {
                return result;
            }
            result.addAll(page);
            // With 250 contacts the requests start at 0, 100 and 200, and the 50 returned end the
            // loop. With exactly 200, a third request returns nothing and ends it.
            if (page.size() < PAGE_SIZE) {
                return result;
            }
        }
    }

    /**
     * Numbers with their names from the contacts provider, each number once, kept as dialled
     * (digits and a leading '+'); null when the provider can't be read.
     */
    private List<Contact> readPhoneContacts(Context context) {
        Cursor cursor = context.getContentResolver().query(
                ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                new String[]{ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                        ContactsContract.CommonDataKinds.Phone.NUMBER}, null, null, null);
        if (cursor == null) {
            return null;
        }
        // Insertion order is kept, and the first name seen for a number wins.
        Map<String, Contact> contacts = new LinkedHashMap<String, Contact>();
        try {
            while (cursor.moveToNext()) {
                String name = cursor.getString(0);
                String number = cursor.getString(1);
                if (number == null) {
                    continue;
                }
                number = number.trim();
                // Only digits survive, plus a '+' when it was first: "+1 (234) 567-89" becomes
                // "+123456789". A '+' elsewhere is dropped.
                number = (number.startsWith("+") ? "+" : "") + number.replaceAll("[^0-9]", "");
                // A number with no digits at all, even "+", is skipped.
                if (number.replace("+", "").length() > 0 && !contacts.containsKey(number)) {
                    contacts.put(number, new Contact(number, name));
                }
            }
        } finally {
            // The cursor is closed even when reading throws.
            cursor.close();
        }
        return new ArrayList<Contact>(contacts.values());
    }

    private static final int IN_APP = 0;
    private static final int NOT_IN_APP = 1;
    private static final int NO_CONTACT = 2;
    private static final int NO_PERMISSION = 3;

    private void notifyResult(final int result, final List<Contact> list) {
        BaseInfoManager.getInstance().getMainHandler().post(new Runnable() {

            @Override
            public void run() {
                // The listener is read when the post runs, so one set after the sync started still
                // gets the result.
                ContactListener listener = mContactListener;
                if (listener == null) {
                    return;
                }
                if (result == IN_APP) {
                    listener.isFriendInApp(list);
                } else if (result == NOT_IN_APP) {
                    listener.notInApp(list);
                } else if (result == NO_CONTACT) {
                    listener.noContact();
                } else {
                    listener.noPermission();
                }
            }
        });
    }
}
