/*
 * Holds cached measurement series and summary values as a Parcelable. Callers fill the six Integer
 * lists. writeToParcel and the Parcel constructor carry only the scalar fields and ecgFileName, in
 * one shared order.
 */
package com.jalroto.hx.entity;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class RealCacheEntity implements Parcelable {
    /**
     * None of the six lists is parceled, so after a Parcel round trip each list is null and only
     * the summary fields remain.
     */
    public ArrayList<Integer> breatheList;
    public ArrayList<Integer> hrList;
    public ArrayList<Integer> sdnnList;
    public ArrayList<Integer> pnn50List;
    public ArrayList<Integer> rmssdList;
    public ArrayList<Integer> tempList;
    public int time;
    public long timestamp;
    public double distance;
    public int steps;
    public float userBMI;
    public String ecgFileName;//ecg缓存文件名称
    public int minhr;
    public int maxhr;
    public long minhrTime;
    public long maxhrTime;

    public RealCacheEntity() {
    }

    /**
     * Reads in exactly the order writeToParcel writes, from time through maxhrTime. Adding a field
     * means inserting it at the same position in both methods.
     */
    protected RealCacheEntity(Parcel in) {
        time = in.readInt();
        timestamp = in.readLong();
        distance = in.readDouble();
        steps = in.readInt();
        userBMI = in.readFloat();
        ecgFileName = in.readString();
        minhr = in.readInt();
        maxhr = in.readInt();
        minhrTime = in.readLong();
        maxhrTime = in.readLong();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(time);
        dest.writeLong(timestamp);
        dest.writeDouble(distance);
        dest.writeInt(steps);
        dest.writeFloat(userBMI);
        dest.writeString(ecgFileName);
        dest.writeInt(minhr);
        dest.writeInt(maxhr);
        dest.writeLong(minhrTime);
        dest.writeLong(maxhrTime);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<RealCacheEntity> CREATOR = new Creator<RealCacheEntity>() {
        @Override
        public RealCacheEntity createFromParcel(Parcel in) {
            return new RealCacheEntity(in);
        }

        @Override
        public RealCacheEntity[] newArray(int size) {
            return new RealCacheEntity[size];
        }
    };
}
