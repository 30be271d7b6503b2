/*
 * Bundles a percent string with a UserInfoEntity and a SportEntity and passes them as one
 * Parcelable. The two nested objects are written and read through their own Parcelable code.
 */
package com.jalroto.hx.entity;

import android.os.Parcel;
import android.os.Parcelable;

public class ReportEntity implements Parcelable {

    public String xlm_percent;//心率超越的百分比
    public UserInfoEntity sportExtend;//运动拓展
    public SportEntity sport;

    public ReportEntity() {
    }

    /**
     * readParcelable is given each nested type's class loader so it can rebuild that type. The
     * read order must match writeToParcel, and a null nested field stays null.
     */
    protected ReportEntity(Parcel in) {
        xlm_percent = in.readString();
        sportExtend = in.readParcelable(UserInfoEntity.class.getClassLoader());
        sport = in.readParcelable(SportEntity.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(xlm_percent);
        dest.writeParcelable(sportExtend, flags);
        dest.writeParcelable(sport, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<ReportEntity> CREATOR = new Creator<ReportEntity>() {
        @Override
        public ReportEntity createFromParcel(Parcel in) {
            return new ReportEntity(in);
        }

        @Override
        public ReportEntity[] newArray(int size) {
            return new ReportEntity[size];
        }
    };
}
