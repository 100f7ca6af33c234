package com.selbera.android.data;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A phone contact sent to the server; reg_user_id is the account of that number, if any.
 */
@DatabaseTable(tableName = "contact")
public class Contact {

    /**
     * The contact string is the primary key, so there is one row per contact.
     */
    @DatabaseField(id = true, columnName = "contact")
    @SerializedName("contact")
    private String contact;

    /**
     * Stored and sent under "name", unlike the field name.
     */
    @DatabaseField(columnName = "name")
    @SerializedName("name")
    private String friend_name;

    @DatabaseField(columnName = "reg_user_id", index = true)
    @SerializedName("reg_user_id")
    private String reg_user_id;

    public Contact() {
    }

    /**
     * A contact read from the phone, not yet matched to an account.
     */
    public Contact(String contact, String friendName) {
        // reg_user_id stays null, so isRegister is false until the server matches the contact to
        // an account.
        this.contact = contact;
        this.friend_name = friendName;
    }

    public String getContact() {
        return contact;
    }

    public String getFriend_name() {
        return friend_name;
    }

    public String getReg_user_id() {
        return reg_user_id;
    }

    /**
     * A null or empty id means no account.
     */
    public boolean isRegister() {
        return !TextUtils.isEmpty(reg_user_id);
    }
}
