/*
 * Holds one exercise record with its summary numbers, time fields and several string-valued
 * series, and passes it between components as a Parcelable. The Parcel constructor and
 * writeToParcel must list the fields in the same sequence. That sequence differs from declaration
 * order in one place: ec follows xlm. Every field is parceled, so a round trip keeps the whole
 * record.
 */
package com.jalroto.hx.entity;

import android.os.Parcel;
import android.os.Parcelable;

public class SportEntity implements Parcelable {

    public int id;//主键
    public int userid;//user_id
    public int time;//运动时长
    public long timestamp;//时间
    public String sportdateFormat;//日期
    public float distance;//距离
    public float calorie;//卡路里
    public int ahr;//平均心率
    public int maxhr;//最大心率
    public int minhr;//最小心率
    public long maxhrTime;//触发最大心率的时间
    public long minhrTime;//触发最小心率的时间
    public int fatigueIndex;//疲劳指数
    public int steps;//步数
    public float fatBurningEfficiency;//燃脂率
    public String activityIntensity;//活动强度
    public int respiratoryRateAvg;//平均呼吸率
    public int arhythmiaTimes;//心律失常次数
    public int shellTemperatureAvg;//平均壳温
    public int xlm;//心率差
    public int year;//年
    public int quarter;//季
    public int month;//月
    public int day;//日
    public int week;//周
    public int offLine;//离线
    public int isAnalyze;
    public int inuse;//使用
    public int state;//状态
    public long createtime;//创建时间
    public long updatetime;//更新时间
    public String shellTemperature;//壳温
    public String respiratoryRate;//呼吸率
    public String hr;//心率
    public String sdnn;//心情
    public String pnn50;//心情
    public String rmssd;//压力
    public String arhythmia;//心律失常
    public String latitudeLongitude;//经纬度
    public String remark;
    public String ec;

    /**
     * Leaves every field at its default (0, 0.0 or null) for callers to fill directly.
     */
    public SportEntity() {
    }

    /**
     * Reads 41 values with the same type and position as writeToParcel writes them; a mismatch in
     * type or position would misread every later value.
     */
    protected SportEntity(Parcel in) {
        id = in.readInt();
        userid = in.readInt();
        time = in.readInt();
        timestamp = in.readLong();
        sportdateFormat = in.readString();
        distance = in.readFloat();
        calorie = in.readFloat();
        ahr = in.readInt();
        maxhr = in.readInt();
        minhr = in.readInt();
        maxhrTime = in.readLong();
        minhrTime = in.readLong();
        fatigueIndex = in.readInt();
        steps = in.readInt();
        fatBurningEfficiency = in.readFloat();
        activityIntensity = in.readString();
        respiratoryRateAvg = in.readInt();
        arhythmiaTimes = in.readInt();
        shellTemperatureAvg = in.readInt();
        xlm = in.readInt();
        // ec is read here, right after xlm, because writeToParcel writes it at this position even
        // though it is declared last.
        ec = in.readString();
        year = in.readInt();
        quarter = in.readInt();
        month = in.readInt();
        day = in.readInt();
        week = in.readInt();
        offLine = in.readInt();
        isAnalyze = in.readInt();
        inuse = in.readInt();
        state = in.readInt();
        createtime = in.readLong();
        updatetime = in.readLong();
        shellTemperature = in.readString();
        respiratoryRate = in.readString();
        hr = in.readString();
        sdnn = in.readString();
        pnn50 = in.readString();
        rmssd = in.readString();
        arhythmia = in.readString();
        latitudeLongitude = in.readString();
        remark = in.readString();
    }

    /**
     * Writes ints, longs and floats as fixed-size values and each string with its own length, so a
     * null string comes back as null. The sequence here is the contract that the Parcel
     * constructor reads back.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeInt(userid);
        dest.writeInt(time);
        dest.writeLong(timestamp);
        dest.writeString(sportdateFormat);
        dest.writeFloat(distance);
        dest.writeFloat(calorie);
        dest.writeInt(ahr);
        dest.writeInt(maxhr);
        dest.writeInt(minhr);
        dest.writeLong(maxhrTime);
        dest.writeLong(minhrTime);
        dest.writeInt(fatigueIndex);
        dest.writeInt(steps);
        dest.writeFloat(fatBurningEfficiency);
        dest.writeString(activityIntensity);
        dest.writeInt(respiratoryRateAvg);
        dest.writeInt(arhythmiaTimes);
        dest.writeInt(shellTemperatureAvg);
        dest.writeInt(xlm);
        // Kept between xlm and year to match the read side; moving it to the end means moving the
        // read as well.
        dest.writeString(ec);
        dest.writeInt(year);
        dest.writeInt(quarter);
        dest.writeInt(month);
        dest.writeInt(day);
        dest.writeInt(week);
        dest.writeInt(offLine);
        dest.writeInt(isAnalyze);
        dest.writeInt(inuse);
        dest.writeInt(state);
        dest.writeLong(createtime);
        dest.writeLong(updatetime);
        dest.writeString(shellTemperature);
        dest.writeString(respiratoryRate);
        dest.writeString(hr);
        dest.writeString(sdnn);
        dest.writeString(pnn50);
        dest.writeString(rmssd);
        dest.writeString(arhythmia);
        dest.writeString(latitudeLongitude);
        dest.writeString(remark);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The Parcelable contract requires this static field named CREATOR; Android uses it to rebuild
     * a SportEntity, or an array of them, from a Parcel.
     */
    public static final Creator<SportEntity> CREATOR = new Creator<SportEntity>() {
        @Override
        public SportEntity createFromParcel(Parcel in) {
            return new SportEntity(in);
        }

        @Override
        public SportEntity[] newArray(int size) {
            return new SportEntity[size];
        }
    };
}
