/*
 * Lists the contacts stored in the local database, with those who already use the app placed
 * first, and opens a user's page when one of those is tapped. Loading runs on the database thread,
 * which reads the contacts, releases the helper and sorts, then posts the result to the main
 * thread. Only the main thread changes the contact list, which the list view's adapter reads
 * directly.
 */
package com.selbera.android.ui.pages;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.selbera.R;
import com.selbera.android.data.Contact;
import com.selbera.android.helper.db.ContactDBHelper;
import com.selbera.android.ui.activities.UserDetailsActivity;
import com.selbera.android.ui.view.TitleBuilder;
import com.solrinia.core.BaseInfoManager;
import com.solrinia.core.ThreadPoolManager;

import java.util.ArrayList;
import java.util.List;

/**
 * The phone contacts sent to the server, those who use the app first; tapping one of those opens
 * their page.
 */
public class ContactFragment extends AppBaseFragment implements AdapterView.OnItemClickListener {

    /**
     * Final and changed in place, because the adapter and the item click both read this same list.
     */
    private final List<Contact> mContacts = new ArrayList<Contact>();
    private ContactAdapter mAdapter;

    @Override
    protected int getLayoutResId() {
        return R.layout.fragment_contact_feeds;
    }

    @Override
    protected void onInitView(View rootView) {
        super.onInitView(rootView);
        new TitleBuilder(rootView, R.id.title)
                .setTitleTxt(R.string.contacts_title_feeds)
                .setBackImgListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        gotoBack();
                    }
                });
        ListView listView = (ListView) rootView.findViewById(R.id.lv_contacts);
        // The adapter exists before loadContacts starts, so the posted update can always notify
        // it.
        mAdapter = new ContactAdapter();
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(this);
        loadContacts();
    }

    private void loadContacts() {
        ThreadPoolManager.getDatabaseHandler().post(new Runnable() {

            @Override
            public void run() {
                ContactDBHelper helper = ContactDBHelper.newInstance();
                List<Contact> all = helper.listAllContacts();
                helper.release();
                final List<Contact> sorted = new ArrayList<Contact>();
                // Two passes keep each group's database order: [A no, B yes, C no, D yes] becomes
                // [B, D, A, C]. A null result leaves the list empty.
                if (all != null) {
                    for (Contact c : all) {
                        if (c.isRegister()) {
                            sorted.add(c);
                        }
                    }
                    for (Contact c : all) {
                        if (!c.isRegister()) {
                            sorted.add(c);
                        }
                    }
                }
                BaseInfoManager.getInstance().getMainHandler().post(new Runnable() {

                    @Override
                    public void run() {
                        // Replaced on the main thread so the adapter never sees the list change
                        // mid-layout. The list is cleared first so that a reload does not add
                        // duplicates.
                        mContacts.clear();
                        mContacts.addAll(sorted);
                        mAdapter.notifyDataSetChanged();
                    }
                });
            }
        });
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The list view has no headers here, so the position indexes mContacts directly.
        Contact contact = mContacts.get(position);
        if (contact.isRegister()) {
            UserDetailsActivity.startActivity(getActivity(), contact.getReg_user_id(), null, null, false);
        }
    }

    private class ContactAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mContacts.size();
        }

        @Override
        public Contact getItem(int position) {
            return mContacts.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses a recycled row when one is given, so every field below is set on each call.
            View view = convertView != null ? convertView : getActivity().getLayoutInflater()
                    .inflate(R.layout.item_contact_feeds, parent, false);
            Contact contact = getItem(position);
            // A missing or empty name falls back to the phone number, which then shows in both
            // fields.
            String name = contact.getFriend_name();
            ((TextView) view.findViewById(R.id.tv_contact_name)).setText(
                    name == null || name.length() == 0 ? contact.getContact() : name);
            ((TextView) view.findViewById(R.id.tv_contact_number)).setText(contact.getContact());
            // Set both ways, since a reused row may still carry the previous contact's badge.
            view.findViewById(R.id.tv_contact_in_app).setVisibility(
                    contact.isRegister() ? View.VISIBLE : View.GONE);
            return view;
        }
    }
}
