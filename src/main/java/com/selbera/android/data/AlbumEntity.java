/*
 * Holds one album that Gson reads from the server, ORMLite stores and Parcel carries between
 * screens. A fresh server copy gets the phone-only fields of the stored row through
 * copyLocalField. An existing instance is updated from another copy with copyChangedProperties,
 * which reports whether anything changed. updateSize and updateMembers adjust counts locally and
 * keep each old count no greater than the current one, so the count of new items never goes
 * negative. Equality and hashing use only the id. writeToParcel and the Parcel constructor must
 * keep the same field order.
 */
package com.selbera.android.data;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.selbera.android.manager.UserManager;
import com.selbera.android.util.PermissionUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * An album as the server sends it, plus the fields kept only on the phone (cover, old counts,
 * joined flag, refresh times). Stored in the "album" table, passed in Intents as "album"; an
 * error body read into it is available through ErrorResponse.
 */
@DatabaseTable(tableName = "album")
public class AlbumEntity extends ErrorResponse implements Parcelable {

    /**
     * Primary key of the table; equals and hashCode compare only this value.
     */
    @DatabaseField(id = true, columnName = "id")
    @SerializedName("id")
    private String id;

    @DatabaseField(columnName = "name")
    @SerializedName("name")
    private String name;

    @DatabaseField(columnName = "note")
    @SerializedName("note")
    private String note;

    @DatabaseField(columnName = "owner")
    @SerializedName("owner")
    private String owner;

    @DatabaseField(columnName = "thumb_file_id")
    @SerializedName("thumb_file_id")
    private String thumbFileId;

    @DatabaseField(columnName = "invite_code")
    @SerializedName("invite_code")
    private String inviteCode;

    @DatabaseField(columnName = "link")
    @SerializedName("link")
    private String link;

    @DatabaseField(columnName = "mod_date")
    @SerializedName("mod_date")
    private String modDate;

    /**
     * Stored as one serialized value rather than a column per entry; copyChangedProperties
     * compares it element by element with Arrays.equals.
     */
    @DatabaseField(columnName = "permissions", dataType = DataType.SERIALIZABLE)
    @SerializedName("permissions")
    private String[] permissions;

    @DatabaseField(columnName = "size")
    @SerializedName("size")
    private int size;

    @DatabaseField(columnName = "members")
    @SerializedName("members")
    private int members;

    @DatabaseField(columnName = "shares")
    @SerializedName("shares")
    private int shares;

    @DatabaseField(columnName = "views")
    @SerializedName("views")
    private int views;

    @DatabaseField(columnName = "is_private")
    @SerializedName("is_private")
    private boolean isPrivate;

    @DatabaseField(columnName = "like_off")
    @SerializedName("like_off")
    private boolean likeOff;

    @DatabaseField(columnName = "comment_off")
    @SerializedName("comment_off")
    private boolean commentOff;

    @DatabaseField(columnName = "is_locked")
    @SerializedName("is_locked")
    private boolean isLocked;

    @DatabaseField(columnName = "no_push")
    @SerializedName("no_push")
    private boolean noPush;

    // Local fields: the server does not send them.

    /**
     * Id of the latest file, shown when no thumbnail was chosen.
     */
    @DatabaseField(columnName = "cover")
    private String cover;

    /**
     * Size the user has already seen; size - oldSize is the count of new files.
     */
    @DatabaseField(columnName = "old_size")
    private int oldSize;

    /**
     * Member-count counterpart of oldSize; updateMembers keeps it no greater than members.
     */
    @DatabaseField(columnName = "old_members")
    private int oldMembers;

    /**
     * Albums stored only because a friend shares them are saved as not joined.
     */
    @DatabaseField(columnName = "has_joined")
    private boolean hasJoined = true;

    /**
     * Phone-only flag; copyLocalField carries it into a fresh server copy, and it is written to
     * the parcel with the server flags.
     */
    @DatabaseField(columnName = "has_load_earliest_file")
    private boolean hasLoadEarliestFile;

    /**
     * When this copy came from the server; events not newer than it are already counted in it.
     */
    @DatabaseField(columnName = "refresh_time")
    private long refreshTime;

    /**
     * Stays 0 until setMemberList is called with isRefreshTime; copyLocalField takes it from the
     * stored copy.
     */
    @DatabaseField(columnName = "update_members_time")
    private long updateMembersTime;

    /**
     * Transient and not a DatabaseField, so Gson skips it, the table has no column for it, and
     * writeToParcel does not write it; a parcelled copy arrives with a null list.
     */
    private transient List<MemberEntity> memberList;

    public AlbumEntity() {
        // Gson and ORMLite both build through here; ORMLite then sets the stored time.
        refreshTime = System.currentTimeMillis();
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public String getOwner() {
        return owner;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }

    public String getCover() {
        return cover;
    }

    public void setCover(String cover) {
        this.cover = cover;
    }

    /**
     * The cover shown: the chosen thumbnail, else the latest file.
     */
    public String getTrueCover() {
        // TextUtils.isEmpty treats null and "" alike, so a thumbnail id of "" also falls back to
        // cover.
        return TextUtils.isEmpty(thumbFileId) ? cover : thumbFileId;
    }

    public String getThumbFileId() {
        return thumbFileId;
    }

    public void setThumbFileId(String thumbFileId) {
        this.thumbFileId = thumbFileId;
    }

    public String getInviteCode() {
        return inviteCode;
    }

    public String getLink() {
        return link;
    }

    public String getModDate() {
        return modDate;
    }

    public String[] getPermissions() {
        return permissions;
    }

    public void setPermissions(String[] permissions) {
        this.permissions = permissions;
    }

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public int getOldSize() {
        return oldSize;
    }

    public void setOldSize(int oldSize) {
        this.oldSize = oldSize;
    }

    public int getMembers() {
        return members;
    }

    public int getOldMembers() {
        return oldMembers;
    }

    public void setOldMembers(int oldMembers) {
        this.oldMembers = oldMembers;
    }

    public int getShares() {
        return shares;
    }

    public int getViews() {
        return views;
    }

    public boolean getIsPrivate() {
        return isPrivate;
    }

    public void setIsPrivate(boolean isPrivate) {
        this.isPrivate = isPrivate;
    }

    public boolean getLikeOff() {
        return likeOff;
    }

    public void setLikeOff(boolean likeOff) {
        this.likeOff = likeOff;
    }

    public boolean getCommentOff() {
        return commentOff;
    }

    public void setCommentOff(boolean commentOff) {
        this.commentOff = commentOff;
    }

    public boolean getIsLocked() {
        return isLocked;
    }

    public void setIsLocked(boolean isLocked) {
        this.isLocked = isLocked;
    }

    public boolean isNoPush() {
        return noPush;
    }

    public void setNoPush(boolean noPush) {
        this.noPush = noPush;
    }

    public long getRefreshTime() {
        return refreshTime;
    }

    public long getUpdateMembersTime() {
        return updateMembersTime;
    }

    public boolean hasJoined() {
        return hasJoined;
    }

    public void setHasJoined(boolean hasJoined) {
        this.hasJoined = hasJoined;
    }

    public boolean hasLoadEarliestFile() {
        return hasLoadEarliestFile;
    }

    public void setHasLoadEarliestFile(boolean hasLoadEarliestFile) {
        this.hasLoadEarliestFile = hasLoadEarliestFile;
    }

    /**
     * Members other than the owner may upload.
     */
    public boolean isWritable() {
        // The permission strings are turned into a number by PermissionUtils, and PermissionUtils
        // also decides from that number.
        return PermissionUtils.isWritable(PermissionUtils.permissionsToInt(permissions));
    }

    public boolean isMyAlbum() {
        // A null owner gives false; otherwise the owner must equal the signed-in user's id.
        return owner != null && owner.equals(UserManager.getInstance().getUserId());
    }

    public List<MemberEntity> getMemberList() {
        return memberList;
    }

    public void setMemberList(List<MemberEntity> list, boolean isReplace) {
        // On replace, or when no list is held yet, the held list is replaced; otherwise the new
        // members are appended. For example, isReplace false with no list held still copies the
        // given list.
        if (isReplace || memberList == null) {
            // Copying into a new ArrayList means later appends here do not change the caller's
            // list; a null list clears the held one.
            memberList = list == null ? null : new ArrayList<MemberEntity>(list);
        } else if (list != null) {
            // Appends in place to whatever list is held, which after copyLocalField may be the
            // same list object as the stored copy's.
            memberList.addAll(list);
        }
    }

    /**
     * isRefreshTime marks the list as just fetched from the server, as
     * AlbumDBHelper.refreshUpdateMembersTime does for the stored row.
     */
    public void setMemberList(List<MemberEntity> list, boolean isReplace, boolean isRefreshTime) {
        setMemberList(list, isReplace);
        if (isRefreshTime) {
            // Wall-clock milliseconds, the same clock as refreshTime.
            updateMembersTime = System.currentTimeMillis();
        }
    }

    public void resetOldSize() {
        // Marks every file as seen: size - oldSize becomes 0.
        oldSize = size;
    }

    public void updateSize(boolean isIncrease) {
        // Example: size 5 and oldSize 5, one removal gives size 4, and then oldSize is lowered to
        // 4 so the new-file count stays 0 rather than -1.
        size += isIncrease ? 1 : -1;
        if (size < 0) {
            // A removal at size 0 would give -1; the count is held at 0.
            size = 0;
        }
        if (oldSize > size) {
            oldSize = size;
        }
    }

    public void updateMembers(boolean isIncrease) {
        // Same rules as updateSize: members never drops below 0 and oldMembers never exceeds
        // members.
        members += isIncrease ? 1 : -1;
        if (members < 0) {
            members = 0;
        }
        if (oldMembers > members) {
            oldMembers = members;
        }
    }

    /**
     * Takes the phone-only fields of the stored copy into this server copy. The refresh time stays
     * this copy's own.
     */
    public void copyLocalField(AlbumEntity local) {
        // The server's cover wins when it has one; otherwise the stored cover is kept.
        if (TextUtils.isEmpty(cover)) {
            cover = local.cover;
        }
        // Seen counts exist only on the phone, so they always come from the stored copy, even if
        // the server's size has since grown.
        oldSize = local.oldSize;
        oldMembers = local.oldMembers;
        hasJoined = local.hasJoined;
        hasLoadEarliestFile = local.hasLoadEarliestFile;
        updateMembersTime = local.updateMembersTime;
        // A member list already held is kept; otherwise this copy uses the stored copy's list
        // object itself, not a copy of it.
        if (memberList == null) {
            memberList = local.memberList;
        }
    }

    /**
     * Copies every field of the other copy of this album that differs.
     *
     * @return true if anything changed
     */
    public boolean copyChangedProperties(AlbumEntity other) {
        boolean changed = false;
        // TextUtils.equals treats two nulls as equal, so a null name on both sides counts as no
        // change.
        if (!TextUtils.equals(name, other.name)) {
            name = other.name;
            changed = true;
        }
        if (!TextUtils.equals(note, other.note)) {
            note = other.note;
            changed = true;
        }
        if (!TextUtils.equals(owner, other.owner)) {
            owner = other.owner;
            changed = true;
        }
        if (!TextUtils.equals(cover, other.cover)) {
            cover = other.cover;
            changed = true;
        }
        if (!TextUtils.equals(thumbFileId, other.thumbFileId)) {
            thumbFileId = other.thumbFileId;
            changed = true;
        }
        if (!TextUtils.equals(inviteCode, other.inviteCode)) {
            inviteCode = other.inviteCode;
            changed = true;
        }
        if (!TextUtils.equals(link, other.link)) {
            link = other.link;
            changed = true;
        }
        if (!TextUtils.equals(modDate, other.modDate)) {
            modDate = other.modDate;
            changed = true;
        }
        if (!Arrays.equals(permissions, other.permissions)) {
            permissions = other.permissions;
            changed = true;
        }
        // The six counts form one group: if any one differs, all six are copied, the phone-only
        // oldSize and oldMembers included.
        if (size != other.size || oldSize != other.oldSize || members != other.members
                || oldMembers != other.oldMembers || shares != other.shares || views != other.views) {
            size = other.size;
            oldSize = other.oldSize;
            members = other.members;
            oldMembers = other.oldMembers;
            shares = other.shares;
            views = other.views;
            changed = true;
        }
        // Server flags and the phone-only hasJoined and hasLoadEarliestFile are checked and copied
        // as one group.
        if (isPrivate != other.isPrivate || likeOff != other.likeOff || commentOff != other.commentOff
                || isLocked != other.isLocked || noPush != other.noPush || hasJoined != other.hasJoined
                || hasLoadEarliestFile != other.hasLoadEarliestFile) {
            isPrivate = other.isPrivate;
            likeOff = other.likeOff;
            commentOff = other.commentOff;
            isLocked = other.isLocked;
            noPush = other.noPush;
            hasJoined = other.hasJoined;
            hasLoadEarliestFile = other.hasLoadEarliestFile;
            changed = true;
        }
        // The times are taken on every call and never set changed; if only refreshTime differs,
        // the result is false but the time is still updated.
        refreshTime = other.refreshTime;
        updateMembersTime = other.updateMembersTime;
        // A null member list in the other copy leaves this copy's list in place.
        if (other.memberList != null) {
            memberList = other.memberList;
        }
        return changed;
    }

    /**
     * Equal to another album with the same id, or to that id itself (AlbumCoverHelper looks an
     * album up by its id this way).
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // A String matches when it equals the id; the reverse call, String.equals on an album, is
        // false, so this match works only with the album as the receiver.
        if (o instanceof String) {
            return o.equals(id);
        }
        if (!(o instanceof AlbumEntity)) {
            return false;
        }
        // Two albums with null ids count as equal, which agrees with hashCode returning 0 for
        // both.
        return TextUtils.equals(id, ((AlbumEntity) o).id);
    }

    @Override
    public int hashCode() {
        // Based on the id alone, so albums that are equal by id land in the same hash bucket.
        return id == null ? 0 : id.hashCode();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the read order of the Parcel constructor exactly; memberList
        // is not written.
        dest.writeString(id);
        dest.writeString(name);
        dest.writeString(note);
        dest.writeString(owner);
        dest.writeString(thumbFileId);
        dest.writeString(inviteCode);
        dest.writeString(link);
        dest.writeString(modDate);
        dest.writeStringArray(permissions);
        dest.writeString(cover);
        // Packed as one array: index 0 size, 1 members, 2 shares, 3 views, 4 oldSize, 5
        // oldMembers. The constructor reads the same indexes.
        dest.writeIntArray(new int[] { size, members, shares, views, oldSize, oldMembers });
        // Index 0 isPrivate through 6 hasLoadEarliestFile; the constructor reads flags[0] to
        // flags[6] in this order.
        dest.writeBooleanArray(new boolean[] { isPrivate, likeOff, commentOff, isLocked, noPush, hasJoined,
                hasLoadEarliestFile });
        dest.writeLong(refreshTime);
        dest.writeLong(updateMembersTime);
    }

    protected AlbumEntity(Parcel in) {
        id = in.readString();
        name = in.readString();
        note = in.readString();
        owner = in.readString();
        thumbFileId = in.readString();
        inviteCode = in.readString();
        link = in.readString();
        modDate = in.readString();
        permissions = in.createStringArray();
        cover = in.readString();
        // Indexes mirror the array built in writeToParcel; adding a count means changing both
        // sides.
        int[] numbers = in.createIntArray();
        size = numbers[0];
        members = numbers[1];
        shares = numbers[2];
        views = numbers[3];
        oldSize = numbers[4];
        oldMembers = numbers[5];
        boolean[] flags = in.createBooleanArray();
        isPrivate = flags[0];
        likeOff = flags[1];
        commentOff = flags[2];
        isLocked = flags[3];
        noPush = flags[4];
        // The field initializer sets true first; the parcelled value overrides it here.
        hasJoined = flags[5];
        hasLoadEarliestFile = flags[6];
        // This constructor does not call the no-argument one, so refreshTime is the parcelled
        // value, not the current time.
        refreshTime = in.readLong();
        updateMembersTime = in.readLong();
    }

    /**
     * Parcelable needs this static CREATOR to rebuild albums, and arrays of them, when they are
     * read from a Parcel, such as Intent extras.
     */
    public static final Creator<AlbumEntity> CREATOR = new Creator<AlbumEntity>() {
        @Override
        public AlbumEntity createFromParcel(Parcel in) {
            return new AlbumEntity(in);
        }

        @Override
        public AlbumEntity[] newArray(int size) {
            return new AlbumEntity[size];
        }
    };
}
