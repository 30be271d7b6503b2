/*
 * Holds one medication entry for a user and passes it between Android components as a Parcelable.
 * The entry covers name, symptoms, method, dosage, remark and weekly schedule, all stored as
 * strings.
 */
package com.jalroto.hx.entity;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 药物信息表
 */
public class YaoEntity implements Parcelable {
    public String id;
    public String userId;
    public String medicineName;//药品名称
    public String correspondingSymptoms;//对应症状
    public String takeTheWay;//用药方式
    public String dosage;//用药剂量
    public String remark;//备注
    public String weeks;//周
    public String times;//时间

    /**
     * Every text field starts empty so views can show it directly; id and userId stay null until
     * assigned.
     */
    public YaoEntity() {
        medicineName = "";
        correspondingSymptoms = "";
        takeTheWay = "";
        dosage = "";
        remark = "";
        weeks = "";
        times = "";
    }

    /**
     * Field order must match writeToParcel exactly, since a Parcel stores values by position, not
     * by name.
     */
    protected YaoEntity(Parcel in) {
        id = in.readString();
        userId = in.readString();
        medicineName = in.readString();
        correspondingSymptoms = in.readString();
        takeTheWay = in.readString();
        dosage = in.readString();
        remark = in.readString();
        weeks = in.readString();
        times = in.readString();
    }

    public static final Creator<YaoEntity> CREATOR = new Creator<YaoEntity>() {
        @Override
        public YaoEntity createFromParcel(Parcel in) {
            return new YaoEntity(in);
        }

        @Override
        public YaoEntity[] newArray(int size) {
            return new YaoEntity[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Null id and userId survive the round trip, because writeString and readString carry
        // null.
        dest.writeString(id);
        dest.writeString(userId);
        dest.writeString(medicineName);
        dest.writeString(correspondingSymptoms);
        dest.writeString(takeTheWay);
        dest.writeString(dosage);
        dest.writeString(remark);
        dest.writeString(weeks);
        dest.writeString(times);
    }
}
