/*
 * Carries a client's nick name, two URLs and an id as a Parcelable. The only constructor declared
 * here reads from a Parcel. It reads the three strings and then the int in the same order
 * writeToParcel writes them, so both sides must change together.
 */
package com.jalroto.hx.entity;

import android.os.Parcel;
import android.os.Parcelable;

public class ClientEntity implements Parcelable {
    protected ClientEntity(Parcel in) {
        nick_name = in.readString();
        picture_url = in.readString();
        credentials_url = in.readString();
        id = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(nick_name);
        dest.writeString(picture_url);
        dest.writeString(credentials_url);
        dest.writeInt(id);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<ClientEntity> CREATOR = new Creator<ClientEntity>() {
        @Override
        public ClientEntity createFromParcel(Parcel in) {
            return new ClientEntity(in);
        }

        @Override
        public ClientEntity[] newArray(int size) {
            return new ClientEntity[size];
        }
    };

    public String nick_name;
    public String picture_url;
    public String credentials_url;
    public int id;
}
