package de.quatanor.jokes.model;

import android.os.Parcel;
import android.os.Parcelable;

import app.model.Item;

import lombok.Getter;
import lombok.Setter;

/**
 * A user as a joke, comment or profile shows it. rank is the server's state code ("user_admin",
 * e.g. "100") for joke and comment authors, and the rank text on a profile. Image fields are
 * null when the user has no image. Parcelled in field order; DetailsUser appends its flags.
 */
@Getter
@Setter
public class User implements Parcelable, Item {
    public String id;
    public String name;
    public String rank;
    public String about;
    public String imageUrl;
    public String fullImageUrl;
    public String imageHeader;

    public User() {
    }

    public User(String id, String name, String rank, String about, String imageUrl) {
        this(id, name, rank, about, imageUrl, null, null);
    }

    public User(String id, String name, String rank, String about, String imageUrl, String fullImageUrl) {
        this(id, name, rank, about, imageUrl, fullImageUrl, null);
    }

    public User(String id, String name, String rank, String about, String imageUrl, String fullImageUrl, String imageHeader) {
        this.id = id;
        this.name = name;
        this.rank = rank;
        this.about = about;
        this.imageUrl = imageUrl;
        this.fullImageUrl = fullImageUrl;
        this.imageHeader = imageHeader;
    }

    public User(Parcel in) {
        this.id = in.readString();
        this.name = in.readString();
        this.rank = in.readString();
        this.about = in.readString();
        this.imageUrl = in.readString();
        this.fullImageUrl = in.readString();
        this.imageHeader = in.readString();
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(this.id);
        out.writeString(this.name);
        out.writeString(this.rank);
        out.writeString(this.about);
        out.writeString(this.imageUrl);
        out.writeString(this.fullImageUrl);
        out.writeString(this.imageHeader);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<User> CREATOR = new Parcelable.Creator<User>() {
        @Override
        public User createFromParcel(Parcel source) {
            return new User(source);
        }

        @Override
        public User[] newArray(int size) {
            return new User[size];
        }
    };

    @Override
    public int getType() {
        return TYPE_USER;
    }
}
