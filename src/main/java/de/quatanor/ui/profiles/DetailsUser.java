package de.quatanor.ui.profiles;

import android.os.Parcel;
import android.os.Parcelable;

import de.quatanor.jokes.model.User;

/**
 * User with the viewer-relative flags of a profile screen; the six flags are parcelled after the
 * User fields.
 */
public class DetailsUser extends User {

    public boolean blocked;
    public boolean friend;
    public boolean following;
    public boolean notifications;
    public boolean online;
    public boolean verified;

    public DetailsUser(String nickname, String login, String avatarUrl, String gender, String name, String created, String email,
                       boolean online, boolean friend, boolean following, boolean blocked, boolean notifications, boolean verified) {
        super(nickname, login, avatarUrl, gender, name, created, email);
        this.online = online;
        this.friend = friend;
        this.following = following;
        this.blocked = blocked;
        this.notifications = notifications;
        this.verified = verified;
    }

    public boolean isFriend() {
        return this.friend;
    }

    public boolean isOnline() {
        return this.online;
    }

    public boolean isVerified() {
        return this.verified;
    }

    public boolean isNotifications() {
        return this.notifications;
    }

    public boolean isFollowing() {
        return this.following;
    }

    public void setFriend(boolean friend) {
        this.friend = friend;
    }

    public void setNotifications(boolean notifications) {
        this.notifications = notifications;
    }

    public void setFollowing(boolean following) {
        this.following = following;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The User fields go first and the flags follow in a fixed order; the Parcel constructor
        // must read them back in exactly this order.
        super.writeToParcel(out, flags);
        out.writeByte((byte) (this.online?1:0));
        out.writeByte((byte) (this.friend?1:0));
        out.writeByte((byte) (this.following?1:0));
        out.writeByte((byte) (this.blocked?1:0));
        out.writeByte((byte) (this.notifications?1:0));
        out.writeByte((byte) (this.verified?1:0));
    }

    public static final Parcelable.Creator<DetailsUser> CREATOR = new Parcelable.Creator<DetailsUser>() {
        @Override
        public DetailsUser createFromParcel(Parcel source) {
            return new DetailsUser(source);
        }

        @Override
        public DetailsUser[] newArray(int size) {
            return new DetailsUser[size];
        }
    };

    /**
     * All flags start false.
     */
    public DetailsUser() {}

    public DetailsUser(Parcel in) {
        super(in);
        // Each flag is one byte, and only 1 reads back as true.
        this.online = in.readByte() == 1;
        this.friend = in.readByte() == 1;
        this.following = in.readByte() == 1;
        this.blocked = in.readByte() == 1;
        this.notifications = in.readByte() == 1;
        this.verified = in.readByte() == 1;
    }
}
