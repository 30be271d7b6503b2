/*
 * Static numeric helpers for display: percentages and rounding through BigDecimal, integer and
 * float averages, max and average summaries over StatisticsEntity lists, reduction of long series
 * to 50 chart points, and little-endian decoding of two or four raw bytes. The methods keep no
 * state and can be called in any order. Null or empty lists give 0, null or the list itself rather
 * than an exception.
 */
package com.jalroto.hx.util;

import android.text.TextUtils;

import com.jalroto.amsu_lib_ble2.util.LogUtil;
import com.jalroto.hx.entity.StatisticsEntity;
import com.jalroto.hx.entity.StatisticsParseEntity;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DataUtil {

    /**
     * 当前/总，获取百分比值
     * @param present
     * @param totalVal
     * @return
     */
    public static int getPercentageValue(float present, float totalVal){
        // Any present at or above totalVal is capped at 100, so a zero total with a non-negative
        // present gives 100 without dividing.
        int percentage = 0;
        if (present >= totalVal){
            percentage = 100;
        }else {
            //相除
            BigDecimal bigDecimal = new BigDecimal(present).divide(new BigDecimal(totalVal),5, BigDecimal.ROUND_UP);
            float fResult = bigDecimal.floatValue();//百分比
            //相乘
            fResult = fResult*100f;
            BigDecimal pBigDecimal = new BigDecimal(fResult);
            //四舍五入
            pBigDecimal = pBigDecimal.setScale(0, BigDecimal.ROUND_HALF_UP);
            percentage = pBigDecimal.intValue();
        }
        return percentage;
    }

    /**
     * 获取int类型数值
     * @param value
     * @return
     */
    public static int getIntValue(float value){
        // Rounds half away from zero on the float's exact binary value: 2.5 gives 3 and -2.5 gives
        // -3.
        BigDecimal pBigDecimal = new BigDecimal(value);
        pBigDecimal = pBigDecimal.setScale(0, BigDecimal.ROUND_HALF_UP);
        return pBigDecimal.intValue();
    }

    /**
     * 获取float类型数值
     * @param value
     * @return
     */
    public static float getFloatValue(float value, int decimal){
        if (value == 0){
            return 0;
        }
        // The float's exact binary value is rounded, not its printed digits, so 1.005f, stored
        // just below 1.005, becomes 1.0 at two places; DateUtil.setUnitsFloatValue rounds the
        // printed digits instead.
        BigDecimal pBigDecimal = new BigDecimal(value);
        pBigDecimal = pBigDecimal.setScale(decimal, BigDecimal.ROUND_HALF_UP);
        return pBigDecimal.floatValue();
    }

    /**
     * 计算平均值
     * @param intList
     * @return
     */
    public static int getAVG(List<Integer> intList){
        if (intList == null || intList.size() <= 0){
            return 0;
        }
        int sum = 0;
        int haveValueNum = 0;
        // Every value goes into the sum but only positive ones are counted, so zeros act as
        // missing samples: [0, 60, 80] gives 140 / 2 = 70. Negative values lower the sum without
        // adding to the count.
        for (int number : intList) {
            sum += number;
            if (number > 0)  haveValueNum++;
        }
        // Lists with no positive value return 0 instead of dividing by zero; integer division
        // truncates the mean.
        if(haveValueNum == 0)  return 0;
        return sum / haveValueNum;
    }

    /**
     * 获取总值
     * @param intList
     * @return
     */
    public static int getSUM(List<Integer> intList){
        int sum = 0;
        if (intList == null || intList.size() <= 0){
            return sum;
        }
        // The int sum wraps silently once the total passes Integer.MAX_VALUE.
        for (int number : intList) {
            sum += number;
        }
        return sum;
    }

    /**
     * float 数据集合计算平均值
     * @param floatData
     * @return
     */
    public static float getFloatAVG(List<Float> floatData){
        float avg = 0;
        if (floatData != null && floatData.size() > 0){
            float total = 0;
            for (float data : floatData){
                total += data;
            }
            // Unlike getAVG, zeros count toward the divisor: [0, 60, 80] gives 140 / 3, about
            // 46.67.
            avg = total / floatData.size();
        }

        return avg;
    }

    /**
     * 解析单次统计最大Max和平均值AVG
     * @param statisticsList
     * @return
     */
    public static StatisticsParseEntity parseStatisticsData(List<StatisticsEntity> statisticsList){

        StatisticsParseEntity entity = null;
        // A null or empty list returns null, so callers must check before reading any field.
        if(statisticsList != null && statisticsList.size() > 0){
            entity = new StatisticsParseEntity();
            int xlmTotal = 0;
            int HRTotal = 0;
            int xinTotal = 0;
            int plTotal = 0;
            List<Integer> xlmData = new ArrayList<>();
            List<Integer> HRData = new ArrayList<>();
            List<Integer> xinData = new ArrayList<>();
            List<Integer> plData = new ArrayList<>();
            // One pass fills a running total and a value list for each field; the lists exist only
            // so Collections.max can pick each maximum.
            for (StatisticsEntity statisticsEntity : statisticsList){
                xlmTotal += statisticsEntity.xlm_AVG;
                HRTotal += statisticsEntity.HR_AVG;
                xinTotal += statisticsEntity.arhythmia_times_AVG;
                plTotal += statisticsEntity.fatigue_index_AVG;

                xlmData.add(statisticsEntity.xlm_AVG);
                HRData.add(statisticsEntity.HR_AVG);
                xinData.add(statisticsEntity.arhythmia_times_AVG);
                plData.add(statisticsEntity.fatigue_index_AVG);
            }

            // Each average is an int total divided by the full entry count, truncated and counting
            // zero entries: HR_AVG values 70, 75 and 81 give 226 / 3 = 75.
            int statisticsSize = statisticsList.size();
            entity.maxXlm = Collections.max(xlmData);//最大值
            entity.avgXlm = xlmTotal / statisticsSize;//平均值
            //心率
            entity.maxHR = Collections.max(HRData);//最大值
            entity.avgHR = HRTotal / statisticsSize;//平均值
            //心律
            entity.maxXin = Collections.max(xinData);//最大值
            entity.avgXin = xinTotal / statisticsSize;//平均值
            //疲劳
            entity.maxPL = Collections.max(plData);//最大值
            entity.avgPL = plTotal / statisticsSize;//平均值
        }

        return entity;
    }

    /**
     * string 转int
     * @param str
     * @return
     */
    public static int parseIntValue(String str){
        int value = 0;
        try{
            // Null or empty text returns 0 without parsing; text that Integer.parseInt rejects,
            // such as 12a or a number past int range, is logged and also gives 0.
            if (!TextUtils.isEmpty(str)){
                value = Integer.parseInt(str);
            }
        }catch (Exception e){
            e.printStackTrace();
        }

        return value;
    }


    /**
     * 由低位、高位两个字节组成 short
     * @param b0 低位字节
     * @param b1 高位字节
     * @return
     */
    public static short getShortByTwoBytes (byte b0, byte b1){
        // The low byte is masked to stop sign extension, and the high byte's sign lands in bit 15
        // through the short cast: 0x34 and 0x12 give 0x1234 = 4660, while 0x00 and 0xFF give -256.
        short nums =  (short) ((b0 & 0xFF) | b1 << 8);
        return nums;
    }

    /**
     * 把 byte[] 的前两个字节转换为 short 类型
     * @param b
     * @return
     */
    public static short bytesToShort(byte[] b){
        // Same layout as getShortByTwoBytes, with b[0] as the low byte and b[1] as the high byte;
        // an array shorter than two throws ArrayIndexOutOfBoundsException.
        return (short) ( b[0] &0xff | (b[1] << 8) );
    }

    /**
     * 数据分组求平均，压缩为约50个显示点
     * @param avgHRList
     * @return
     */
    public static List<Integer> avgShowList(List<Integer> avgHRList){
        try{
            // Lists of 50 or fewer come back as the same instance, not a copy, so changes to the
            // result reach the caller's list.
            if(avgHRList == null || avgHRList.size() <= 50){
                return avgHRList;
            }
            int hrTotalNum = avgHRList.size();
            int showTotant = 50;
            // Each group holds n / 50 items, and the first group also takes the n % 50 leftover,
            // so the output always has exactly 50 points: for n = 123, the first group is indices
            // 0 to 24 (2 + 23 items) and every later group has two items.
            int avgNumPer = hrTotalNum / showTotant;
            int avgNumPerAddFirstMod = avgNumPer + (hrTotalNum % 50);
            int vTotalNum = 0;
            int meanV;
            int currentIndex = 1;
            List<Integer> newAVGList = new ArrayList<>();
            for (int i =0 ;i < hrTotalNum; i++){
                if(i<avgNumPerAddFirstMod){
                    vTotalNum += avgHRList.get(i);
                    //第一组包含余数
                    if(i == avgNumPerAddFirstMod - 1){
                        newAVGList.add(vTotalNum / avgNumPerAddFirstMod);
                        vTotalNum = 0;
                    }
                }else{
                    vTotalNum += avgHRList.get(i);
                    // A later group closes at index currentIndex * avgNumPer +
                    // avgNumPerAddFirstMod - 1. For n = 123 that is 26, then 28, and finally 122
                    // when currentIndex reaches 49. Each mean is truncated by integer division.
                    if(i == (currentIndex * avgNumPer + avgNumPerAddFirstMod - 1)){
                        meanV = vTotalNum / avgNumPer;
                        vTotalNum = 0;
                        //添加数据
                        newAVGList.add(meanV);
                        currentIndex++;
                    }
                }
            }

            return newAVGList;
        }catch (Exception e){
            // Any exception, such as a null element failing to unbox, is logged and the untouched
            // input list is returned.
            e.printStackTrace();
            LogUtil.e("DataUtil","avgShowList error:"+e.toString());
            return avgHRList;
        }
    }

    /**
     * 数据分组求平均，压缩为约50个显示点（浮点数据类型）
     * @param avgHRList
     * @return
     */
    public static List<Float> avgShowFloatList(List<Float> avgHRList){
        // Same grouping as avgShowList. The running sum and mean are held as float, so fractions
        // are kept.
        try{
            if(avgHRList == null || avgHRList.size() <= 50){
                return avgHRList;
            }
            int hrTotalNum = avgHRList.size();
            int showTotant = 50;
            int avgNumPer = hrTotalNum / showTotant;
            int avgNumPerAddFirstMod = avgNumPer + (hrTotalNum % 50);
            float vTotalNum = 0;
            float meanV;
            int currentIndex = 1;
            List<Float> newAVGList = new ArrayList<>();
            for (int i =0 ;i < hrTotalNum; i++){
                if(i<avgNumPerAddFirstMod){
                    vTotalNum += avgHRList.get(i);
                    //第一组包含余数
                    if(i == avgNumPerAddFirstMod - 1){
                        newAVGList.add(vTotalNum / avgNumPerAddFirstMod);
                        vTotalNum = 0;
                    }
                }else{
                    vTotalNum += avgHRList.get(i);
                    if(i == (currentIndex * avgNumPer + avgNumPerAddFirstMod - 1)){
                        // Each group mean is a float sum divided by the int group size, so 3 and 4
                        // average to 3.5 here where avgShowList would give 3.
                        meanV = vTotalNum / avgNumPer;
                        vTotalNum = 0;
                        //添加数据
                        newAVGList.add(meanV);
                        currentIndex++;
                    }
                }
            }

            return newAVGList;
        }catch (Exception e){
            e.printStackTrace();
            LogUtil.e("DataUtil","avgShowFloatList error:"+e.toString());
            return avgHRList;
        }
    }

    /**
     * 获取心电数组
     * @param ecgDataList
     * @return
     */
    public static double[] getEcgIntArray(List<Integer> ecgDataList){
        double[] ecgInts = null;
        // Null or empty input returns null rather than an empty array; each Integer is unboxed and
        // widened to double, so a null element throws NullPointerException.
        if (ecgDataList == null || ecgDataList.size() <= 0){
            return null;
        }

        ecgInts = new double[ecgDataList.size()];
        int ecgNum = ecgDataList.size();
        for(int i=0; i< ecgNum; i++){
            ecgInts[i] = ecgDataList.get(i);
        }

        return ecgInts;
    }

    /**
     * 字节数组转换成10进制数(从 initByte 开始的4个字节，小端)
     * @param bytes
     * @return
     */
    public static int bytesToIntLittle(byte[] bytes, int initByte) {
        // Each byte is masked before shifting so only its eight bits land in place: bytes 0x78,
        // 0x56, 0x34 and 0x12 from initByte give 0x12345678. A top byte of 0x80 or more makes the
        // int negative, and initByte + 3 must fall inside the array.
        return (bytes[initByte] & 0xff)
                | ((bytes[initByte + 1] & 0xff) << 8)
                | ((bytes[initByte + 2] & 0xff) << 16)
                | ((bytes[initByte + 3] & 0xff) << 24);
    }

    /**
     * 解析前两个字节组成的数值（低位在前）
     * @param data
     * @return
     */
    public static int parseIntData(byte[] data){
        int compType = 0;
        try {
            // Reads through the library's hex text: the string is split on spaces, and the first
            // two tokens are parsed as base 16 for the low and high byte. The result is high * 256
            // + low with no sign extension, so tokens 34 and 12 give 0x12 * 256 + 0x34 = 4660.
            String dataStr = com.ble.api.DataUtil.byteArrayToHex(data);
            String[] newData = dataStr.split(" ");

            int sunType = Integer.parseInt(newData[0],16);
            int factorType = Integer.parseInt(newData[1],16);

            if(factorType > 0){
                compType += factorType * 256;
            }
            compType += sunType;

        }catch (Exception e){
            e.printStackTrace();
        }

        return compType;
    }
}
