/*
 * Extends User with per-viewer profile flags and an admin state code, all mutable after
 * construction, and serialises them through Parcelable. writeToParcel and the Parcel constructor
 * must keep the same field order, because Parcel data is read back positionally: pmAllowed,
 * cuddleAllowed, followed, blocked, gender, blockable, then state.
 */
package de.quatanor.ui.profiles;

import android.os.Parcel;
import android.os.Parcelable;

import de.quatanor.jokes.model.User;

/**
 * User with the viewer-relative flags of a profile screen; the six flags and the state code are
 * parcelled after the User fields.
 */
public class DetailsUser extends User {

    public boolean blocked;
    public boolean cuddleAllowed;
    public boolean followed;
    public boolean gender;
    public boolean pmAllowed;
    public boolean blockable;
    // admin state code ("100".."500") of the user, for ApiClient.getStateColor
    public String state;

    // Parameters in the order profile/ProfileLoader passes them (they were named after other fields).
    public DetailsUser(String id, String name, String rank, String about, String imageSmall, String imageFull, String imageHeader,
                       boolean pmAllowed, boolean cuddleAllowed, boolean followed, boolean gender, boolean blocked, boolean blockable) {
        // The field constructor leaves state null; it is filled only through setState.
        super(id, name, rank, about, imageSmall, imageFull, imageHeader);
        this.pmAllowed = pmAllowed;
        this.cuddleAllowed = cuddleAllowed;
        this.followed = followed;
        this.gender = gender;
        this.blocked = blocked;
        this.blockable = blockable;
    }

    public boolean isCuddleAllowed() {
        return this.cuddleAllowed;
    }

    public boolean isPmAllowed() {
        return this.pmAllowed;
    }

    public boolean isBlockable() {
        return this.blockable;
    }

    public boolean isBlocked() {
        return this.blocked;
    }

    public boolean isFollowed() {
        return this.followed;
    }

    public void setCuddleAllowed(boolean cuddleAllowed) {
        this.cuddleAllowed = cuddleAllowed;
    }

    public void setBlocked(boolean blocked) {
        this.blocked = blocked;
    }

    public void setFollowed(boolean followed) {
        this.followed = followed;
    }

    public String getState() {
        return this.state;
    }

    public void setState(String state) {
        this.state = state;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        super.writeToParcel(out, flags);
        // Each flag is written as one byte, 1 for true and 0 for false; this order must match the
        // reads in the Parcel constructor.
        out.writeByte((byte) (this.pmAllowed?1:0));
        out.writeByte((byte) (this.cuddleAllowed?1:0));
        out.writeByte((byte) (this.followed?1:0));
        out.writeByte((byte) (this.blocked?1:0));
        out.writeByte((byte) (this.gender?1:0));
        out.writeByte((byte) (this.blockable?1:0));
        out.writeString(this.state);
    }

    /**
     * Android uses this static CREATOR to rebuild instances from a Parcel, delegating to the
     * Parcel constructor.
     */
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
     * Leaves every flag false and state null.
     */
    public DetailsUser() {}

    public DetailsUser(Parcel in) {
        // super(in) must consume exactly the User fields written by super.writeToParcel before the
        // flag bytes are read.
        super(in);
        // Any byte other than 1 reads as false.
        this.pmAllowed = in.readByte() == 1;
        this.cuddleAllowed = in.readByte() == 1;
        this.followed = in.readByte() == 1;
        this.blocked = in.readByte() == 1;
        this.gender = in.readByte() == 1;
        this.blockable = in.readByte() == 1;
        // readString returns whatever writeString wrote, including null when state was never set.
        this.state = in.readString();
    }
}
