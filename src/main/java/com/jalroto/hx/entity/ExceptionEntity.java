/*
 * Holds a count and a list of Long times, and parcels only the count.
 */
package com.jalroto.hx.entity;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

public class ExceptionEntity implements Parcelable {

    public int count;
    /**
     * Not written to a Parcel, so an instance rebuilt by CREATOR has time set to null.
     */
    public List<Long> time;

    /**
     * Leaves count at 0 and time null; callers set both fields directly.
     */
    public ExceptionEntity(){

    }

    protected ExceptionEntity(Parcel in) {
        count = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(count);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<ExceptionEntity> CREATOR = new Creator<ExceptionEntity>() {
        @Override
        public ExceptionEntity createFromParcel(Parcel in) {
            return new ExceptionEntity(in);
        }

        @Override
        public ExceptionEntity[] newArray(int size) {
            return new ExceptionEntity[size];
        }
    };
}
