/*
 * Groups six ExceptionEntity counters and moves them as one Parcelable. Both constructors and
 * setLocalEcgData fill the six fields, getTotal sums their counts and toString joins them with
 * semicolons in declaration order. Each field is parceled through ExceptionEntity's own Parcelable
 * code, so only the counts survive a Parcel round trip.
 */
package com.jalroto.hx.entity;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

public class ArhythmiaEntity implements Parcelable {

    public ExceptionEntity tachycardia;//心动过速
    public ExceptionEntity bradycardia;//心动过缓
    public ExceptionEntity apb;//房性早博
    public ExceptionEntity pvc;//室性早博
    public ExceptionEntity arrest;//停搏
    public ExceptionEntity vt;//室速

    /**
     * All six entries start at a count of 0, so toString can read every count.
     */
    public ArhythmiaEntity() {
        tachycardia = new ExceptionEntity();
        tachycardia.count = 0;
        bradycardia = new ExceptionEntity();
        bradycardia.count = 0;
        apb = new ExceptionEntity();
        apb.count = 0;
        pvc = new ExceptionEntity();
        pvc.count = 0;
        arrest = new ExceptionEntity();
        arrest.count = 0;
        vt = new ExceptionEntity();
        vt.count = 0;
    }

    /**
     * Replaces all six entries with new objects rather than updating their counts, so any time
     * lists held by the previous entries are dropped.
     */
    public void setLocalEcgData(int tachycardia, int bradycardia, int apb, int pvc, int arrest, int vt) {
        this.tachycardia = new ExceptionEntity();
        this.tachycardia.count = tachycardia;
        this.bradycardia = new ExceptionEntity();
        this.bradycardia.count = bradycardia;
        this.apb = new ExceptionEntity();
        this.apb.count = apb;
        this.pvc = new ExceptionEntity();
        this.pvc.count = pvc;
        this.arrest = new ExceptionEntity();
        this.arrest.count = arrest;
        this.vt = new ExceptionEntity();
        this.vt.count = vt;
    }

    /**
     * Reads the six entries in the same order writeToParcel writes them; changing one order
     * without the other would put counts into the wrong fields.
     */
    protected ArhythmiaEntity(Parcel in) {
        tachycardia = in.readParcelable(ExceptionEntity.class.getClassLoader());
        bradycardia = in.readParcelable(ExceptionEntity.class.getClassLoader());
        apb = in.readParcelable(ExceptionEntity.class.getClassLoader());
        pvc = in.readParcelable(ExceptionEntity.class.getClassLoader());
        arrest = in.readParcelable(ExceptionEntity.class.getClassLoader());
        vt = in.readParcelable(ExceptionEntity.class.getClassLoader());
    }

    /**
     * writeParcelable also records each entry's class name, so a null entry is written as null and
     * read back as null.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(tachycardia, flags);
        dest.writeParcelable(bradycardia, flags);
        dest.writeParcelable(apb, flags);
        dest.writeParcelable(pvc, flags);
        dest.writeParcelable(arrest, flags);
        dest.writeParcelable(vt, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<ArhythmiaEntity> CREATOR = new Creator<ArhythmiaEntity>() {
        @Override
        public ArhythmiaEntity createFromParcel(Parcel in) {
            return new ArhythmiaEntity(in);
        }

        @Override
        public ArhythmiaEntity[] newArray(int size) {
            return new ArhythmiaEntity[size];
        }
    };

    /**
     * Null entries add nothing, e.g. counts 2, 0, 1 and 3 with arrest and vt null give a total of
     * 6.
     */
    public int getTotal() {
        int total = 0;
        if (tachycardia != null) {
            total += tachycardia.count;
        }
        if (bradycardia != null) {
            total += bradycardia.count;
        }
        if (apb != null) {
            total += apb.count;
        }
        if (pvc != null) {
            total += pvc.count;
        }
        if (arrest != null) {
            total += arrest.count;
        }
        if (vt != null) {
            total += vt.count;
        }
        return total;
    }

    /**
     * Produces the six counts joined by semicolons in declaration order, e.g. "2;0;1;3;0;0".
     */
    @NonNull
    @Override
    public String toString() {
        return tachycardia.count + ";" + bradycardia.count + ";" + apb.count + ";" + pvc.count + ";" + arrest.count + ";" + vt.count;
    }
}
