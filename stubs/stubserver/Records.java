/*
 * Stand-in for the app's server (part of StubServer): the stored records. Field names are the
 * ones the app's entity classes read with Gson (com.jalroto.hx.entity.*); transient fields are
 * server-side only and never sent.
 */
package stubserver;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class Records {

    private Records() {
    }

    /** The shape of UserInfoEntity: a user's profile, also the snapshot kept with a record. */
    static class Profile {
        String id;
        String nickname;
        int gender = 1;
        Float weight;
        Float height;
        Long birthday;
        Float bfr;
        String bloodType;
        String otherMedicalHistory;
        String chronicIllnessHistory;
        String medicationHistory;
        String allergicHistory;
        String menstrualCycle;
        String fbg;
        String bp;
        String headportrait;
        float bmi;
        int age;

        /** Recomputes the derived values bmi and age. */
        void derive() {
            if (weight != null && height != null && height > 0) {
                bmi = Math.round(weight / Math.pow(height / 100.0, 2) * 10) / 10f;
            } else {
                bmi = 0;
            }
            if (birthday != null) {
                Calendar b = Calendar.getInstance();
                b.setTimeInMillis(birthday);
                Calendar now = Calendar.getInstance();
                int a = now.get(Calendar.YEAR) - b.get(Calendar.YEAR);
                if (now.get(Calendar.DAY_OF_YEAR) < b.get(Calendar.DAY_OF_YEAR)) a--;
                age = Math.max(0, a);
            }
        }

        Profile copyProfile() {
            Profile p = new Profile();
            for (Field f : Profile.class.getDeclaredFields()) {
                if (Modifier.isStatic(f.getModifiers()) || f.isSynthetic()) continue;
                try {
                    f.set(p, f.get(this));
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
            return p;
        }
    }

    static final class User extends Profile {
        transient int num;
        transient String phone;
        transient String password;
    }

    /** The shape of SportEntity. */
    static final class Sport {
        int id;
        int userid;
        int time;
        long timestamp;
        String sportdateFormat;
        float distance;
        float calorie;
        int ahr;
        int maxhr;
        int minhr;
        long maxhrTime;
        long minhrTime;
        int fatigueIndex;
        int steps;
        float fatBurningEfficiency;
        String activityIntensity;
        int respiratoryRateAvg;
        int arhythmiaTimes;
        int shellTemperatureAvg;
        int xlm;
        int year;
        int quarter;
        int month;
        int day;
        int week;
        int offLine;
        int isAnalyze;
        int inuse = 1;
        int state = 1;
        long createtime;
        long updatetime;
        String shellTemperature;
        String respiratoryRate;
        String hr;
        String sdnn;
        String pnn50;
        String rmssd;
        String arhythmia;
        String latitudeLongitude;
        String remark;
        String ec;
        /** The user's profile sent with the record (ReportEntity.sportExtend). */
        transient Profile extend;

        /** Sets the calendar fields from timestamp. */
        void dateFields() {
            Calendar c = Calendar.getInstance();
            c.setTimeInMillis(timestamp);
            year = c.get(Calendar.YEAR);
            month = c.get(Calendar.MONTH) + 1;
            day = c.get(Calendar.DAY_OF_MONTH);
            quarter = (month - 1) / 3 + 1;
            week = c.get(Calendar.WEEK_OF_YEAR);
            sportdateFormat = String.format("%04d-%02d-%02d", year, month, day);
        }
    }

    /** The shape of YaoEntity: weeks and times are JSON arrays kept as text. */
    static final class Medicine {
        String id;
        String userId;
        String medicineName;
        String correspondingSymptoms;
        String takeTheWay;
        String dosage;
        String remark;
        String weeks;
        String times;
    }

    /** The shape of ClientEntity: a salesman or doctor that a user can authorize. */
    static final class Client {
        int id;
        String nick_name;
        String picture_url;
        /** JSON array (as text) of image URLs of the credentials; built per reply from cards. */
        String credentials_url;
        /** Stored file names of the credential images. */
        transient List<String> cards;
    }

    static final class Feedback {
        int userid;
        long time;
        String suggest;
        String pictureurl;
    }

    /** A firmware release; model or hardware null matches any. */
    static final class Firmware {
        String product;
        String model;
        String hardware;
        String version;
        String forced;
        String remark;
        String file;
    }

    /** A stored file served under files/NAME. */
    static final class StoredFile {
        final String contentType;
        final byte[] data;

        StoredFile(String contentType, byte[] data) {
            this.contentType = contentType;
            this.data = data;
        }
    }

    /**
     * Copies each parameter named like a field of target into it, converted to the field's type.
     * Names in skip are left alone; a value "null" or a number that does not parse is ignored.
     */
    static void assign(Object target, Map<String, String> params, Set<String> skip) {
        for (Class<?> c = target.getClass(); c != Object.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                int mod = f.getModifiers();
                if (Modifier.isStatic(mod) || Modifier.isTransient(mod) || f.isSynthetic() || skip.contains(f.getName())) continue;
                String v = params.get(f.getName());
                if (v == null || v.equals("null")) continue;
                try {
                    Class<?> t = f.getType();
                    if (t == String.class) f.set(target, v);
                    else if (t == int.class) f.setInt(target, (int) Double.parseDouble(v.trim()));
                    else if (t == long.class) f.setLong(target, (long) Double.parseDouble(v.trim()));
                    else if (t == float.class) f.setFloat(target, Float.parseFloat(v.trim()));
                    else if (t == Float.class) f.set(target, Float.valueOf(v.trim()));
                    else if (t == Long.class) f.set(target, (long) Double.parseDouble(v.trim()));
                } catch (NumberFormatException ignored) {
                    // not a number: the field keeps its value
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
    }
}
