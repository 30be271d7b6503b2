/*
 * Bundles one set of body readings into int fields: heart rate, steps, breathing, HRV figures,
 * temperature, stride, time and rhythm-event counts. It implements Parcelable so Android can pass
 * it between components. writeToParcel writes all seventeen fields, and the Parcel constructor
 * reads them back in the same order. A Parcel carries no field names, so adding, removing or
 * reordering a field must be done in both places at once, or each later value lands in the wrong
 * field.
 */
package com.jalroto.amsu_lib_ble2.entity;

import android.os.Parcel;
import android.os.Parcelable;

public class SynthesizeEntity implements Parcelable {
    public int hr;                //心跳
    public int step;              //计步
    public int breathe;           //呼吸
    public int sdnn, pnn50, rmssd;//hrv
    public int singal;            //心率信号
    public int temp;               //温度
    public int stride;             //步幅
    public int time;               //耗时
    public int RR_Tachycardia;     //心动过速
    public int RR_Bradycardia;     //心动过缓
    public int RR_Apb;             //房性早搏
    public int RR_Pvc;             //室性早搏
    public int allPackage;
    public int arrest;
    public int vt;

    /**
     * Sums only the four RR event counters and leaves out arrest and vt; counts of 2, 1, 0 and 3
     * give 6.
     */
    public int getTotal() {
        return RR_Tachycardia + RR_Bradycardia + RR_Apb + RR_Pvc;
    }

    protected SynthesizeEntity(Parcel in) {
        hr = in.readInt();
        step = in.readInt();
        breathe = in.readInt();
        sdnn = in.readInt();
        pnn50 = in.readInt();
        rmssd = in.readInt();
        singal = in.readInt();
        temp = in.readInt();
        stride = in.readInt();
        time = in.readInt();
        RR_Tachycardia = in.readInt();
        RR_Bradycardia = in.readInt();
        RR_Apb = in.readInt();
        RR_Pvc = in.readInt();
        allPackage = in.readInt();
        arrest = in.readInt();
        vt = in.readInt();
    }

    /**
     * The Android framework looks up this static CREATOR by name to rebuild instances; newArray
     * only allocates an array of nulls.
     */
    public static final Creator<SynthesizeEntity> CREATOR = new Creator<SynthesizeEntity>() {
        @Override
        public SynthesizeEntity createFromParcel(Parcel in) {
            return new SynthesizeEntity(in);
        }

        @Override
        public SynthesizeEntity[] newArray(int size) {
            return new SynthesizeEntity[size];
        }
    };

    @Override
    public int describeContents() {
        // Returns 0 because no field is a file descriptor.
        return 0;
    }

    /**
     * Leaves every field at 0, for code that sets the fields directly.
     */
    public SynthesizeEntity() {

    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(hr);
        dest.writeInt(step);
        dest.writeInt(breathe);
        dest.writeInt(sdnn);
        dest.writeInt(pnn50);
        dest.writeInt(rmssd);
        dest.writeInt(singal);
        dest.writeInt(temp);
        dest.writeInt(stride);
        dest.writeInt(time);
        dest.writeInt(RR_Tachycardia);
        dest.writeInt(RR_Bradycardia);
        dest.writeInt(RR_Apb);
        dest.writeInt(RR_Pvc);
        dest.writeInt(allPackage);
        dest.writeInt(arrest);
        dest.writeInt(vt);
    }
}
