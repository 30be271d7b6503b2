/*
 * One option with a display name and a value. SelectAdapter shows the name and compares the value
 * with its chosen value to decide which row is marked. Both strings are parceled, name first.
 */
package com.jalroto.hx.entity;

import android.os.Parcel;
import android.os.Parcelable;

public class SelectEntity implements Parcelable {

    public String name;
    public String value;
    public SelectEntity(String name,String value){
        this.name=name;
        this.value=value;
    }
    /**
     * Must read name before value, the order in which writeToParcel writes them.
     */
    protected SelectEntity(Parcel in) {
        name = in.readString();
        value = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(value);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<SelectEntity> CREATOR = new Creator<SelectEntity>() {
        @Override
        public SelectEntity createFromParcel(Parcel in) {
            return new SelectEntity(in);
        }

        @Override
        public SelectEntity[] newArray(int size) {
            return new SelectEntity[size];
        }
    };
}
