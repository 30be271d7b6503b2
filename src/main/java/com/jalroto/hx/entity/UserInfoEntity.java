/*
 * Holds one user's health profile as public fields and passes it between Android components as a
 * Parcelable. The no-argument constructor fills display defaults and computes bmi from the default
 * weight and height. After weight, height or birthday change, callers must call setBMI or setAge
 * themselves, because nothing recomputes bmi or age. The text getters map null or the literal text
 * "null" to a placeholder. The Parcel constructor and writeToParcel must keep the same field
 * order.
 */
package com.jalroto.hx.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.jalroto.hx.util.DataUtil;

import java.util.Calendar;
import java.util.Date;

/**
 * 用户信息
 */
public class UserInfoEntity implements Parcelable {
    /**
     * 女：0
     * 男：1
     */
    public int gender;
    public float weight; //体重
    public float height; //身高
    public long birthday;
    public float bfr;
    public String bloodType; // 血型；
    public String nickname; // 用户昵称；
    public String otherMedicalHistory; //用户其他病史；
    public String chronicIllnessHistory; //慢性病史
    public String medicationHistory; //用药史
    public String allergicHistory; //过敏史
    public String menstrualCycle; //生理周期
    public String fbg;// 餐前血糖
    public String bp; //血压
    public String headportrait; //头像
    public String id;

    /**
     * Derived and not kept in step with weight and height; only the constructor and setBMI refresh
     * it.
     */
    public float bmi;
    /**
     * Derived only when setAge is called; a new instance leaves it at 0.
     */
    public int age; //年龄

    public UserInfoEntity() {
        nickname = "";
        bfr = 0.25F;
        weight = 55;
        height = 160;
        chronicIllnessHistory = "";
        medicationHistory = "";
        allergicHistory = "";
        gender = 1;
        bloodType = "";
        menstrualCycle = "30";//待定
        fbg = "6";//待定
        bp = "";
        bp = "75/120";
        // With the defaults 55 and 160 the raw value is 55 / 1.6² = 55 / 2.56 = 21.484375, which
        // is passed with 1 to DataUtil.getFloatValue.
        bmi = DataUtil.getFloatValue((float) (weight / Math.pow(height / 100.0f, 2)), 1);
        otherMedicalHistory = "";
        birthday = 315504000000l;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them. A Parcel stores values by
     * position, not by name, so reordering either side shifts every later value into the wrong
     * field.
     */
    protected UserInfoEntity(Parcel in) {
        gender = in.readInt();
        weight = in.readFloat();
        height = in.readFloat();
        birthday = in.readLong();
        bfr = in.readFloat();
        bloodType = in.readString();
        chronicIllnessHistory = in.readString();
        otherMedicalHistory = in.readString();
        medicationHistory = in.readString();
        allergicHistory = in.readString();
        menstrualCycle = in.readString();
        fbg = in.readString();
        bp = in.readString();
        headportrait = in.readString();
        id = in.readString();
        nickname = in.readString();
        bmi = in.readFloat();
        age = in.readInt();
    }

    public static final Creator<UserInfoEntity> CREATOR = new Creator<UserInfoEntity>() {
        @Override
        public UserInfoEntity createFromParcel(Parcel in) {
            return new UserInfoEntity(in);
        }

        @Override
        public UserInfoEntity[] newArray(int size) {
            return new UserInfoEntity[size];
        }
    };

    public void setBMI() {
        // Skips the update when either value is zero or negative, so bmi keeps its previous value
        // instead of becoming infinite or meaningless.
        if (this.weight > 0 && this.height > 0) {
            bmi = DataUtil.getFloatValue((float) (this.weight / Math.pow(this.height / 100.0f, 2)), 1);
        }
    }

    /**
     * Uses the argument rather than the birthday field, so the two can disagree.
     */
    public void setAge(long birthday) {
        this.age = getAgeByBirth(birthday);
    }

    /**
     * Counts calendar years only: someone born in December of one year and checked in January of
     * the next gets 1. A birthday after now gives 0, and any exception gives 25.
     */
    private static int getAgeByBirth(long timeStamp) {
        int age = 0;
        try {
            Date birthday = new Date(timeStamp);
            Calendar cal = Calendar.getInstance();
            cal.setTime(new Date());
            Calendar birth = Calendar.getInstance();
            birth.setTime(birthday);
            if (birth.after(cal)) {
                return 0;
            }
            age = cal.get(Calendar.YEAR) - birth.get(Calendar.YEAR);
        } catch (Exception e) {
            age = 25;
        }
        return age;
    }

    public String getBloodType() {
        String str = "无";
        // Only null and the text "null" are replaced. An empty string, which is the constructor's
        // default, is returned as is. The other history getters follow the same rule with the same
        // placeholder.
        if (bloodType == null || bloodType.equals("null")) {
            return str;
        }
        return bloodType;
    }

    /**
     * 获取当前的慢性病史，如果未填写返回 "无"
     *
     * @return 慢性病史
     */
    public String getChronicIllnessHistory() {
        String str = "无";
        if (chronicIllnessHistory == null || chronicIllnessHistory.equals("null")) {
            return str;
        }
        return chronicIllnessHistory;
    }

    /**
     * 获取其他病史，如果未填写返回 "无"
     *
     * @return 其他病史
     */
    public String getOtherMedicalHistory() {
        String str = "无";
        if (otherMedicalHistory == null || otherMedicalHistory.equals("null")) {
            return str;
        }
        return otherMedicalHistory;
    }

    public String getMedicationHistory() {
        String str = "无";
        if (medicationHistory == null || medicationHistory.equals("null")) {
            return str;
        }
        return medicationHistory;
    }

    public String getAllergicHistory() {
        String str = "无";
        if (allergicHistory == null || allergicHistory.equals("null")) {
            return str;
        }
        return allergicHistory;
    }

    public String getMenstrualCycle() {
        String str = "无";
        if (menstrualCycle == null || menstrualCycle.equals("null")) {
            return str;
        }
        return menstrualCycle;
    }

    /**
     * Unlike the history getters, a missing fbg or bp maps to an empty string, not the
     * placeholder.
     */
    public String getFbg() {
        String str = "";
        if (fbg == null || fbg.equals("null")) {
            return str;
        }
        return fbg;
    }

    public String getBp() {
        String str = "";
        if (bp == null || bp.equals("null")) {
            return str;
        }
        return bp;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so the bitmask is 0.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This order is the wire format the Parcel constructor reads back. headportrait and id may
        // be null; writeString accepts null and readString returns it as null.
        dest.writeInt(gender);
        dest.writeFloat(weight);
        dest.writeFloat(height);
        dest.writeLong(birthday);
        dest.writeFloat(bfr);
        dest.writeString(bloodType);
        dest.writeString(chronicIllnessHistory);
        dest.writeString(otherMedicalHistory);
        dest.writeString(medicationHistory);
        dest.writeString(allergicHistory);
        dest.writeString(menstrualCycle);
        dest.writeString(fbg);
        dest.writeString(bp);
        dest.writeString(headportrait);
        dest.writeString(id);
        dest.writeString(nickname);
        dest.writeFloat(bmi);
        dest.writeInt(age);
    }
}
