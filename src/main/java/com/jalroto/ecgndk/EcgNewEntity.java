/*
 * Holds six integer counts whose toString joins name=value pairs with "--", e.g.
 * "RR_Tachycardia=0--RR_Bradycardia=2--...--vt=0".
 */
package com.jalroto.ecgndk;

public class EcgNewEntity {
    public int RR_Tachycardia;//窦性心动过速
    public int RR_Bradycardia;//窦性心动过缓
    public int RR_Apb;//房性早搏
    public int RR_Pvc;//室性早搏
    public int arrest;//窦性停搏
    public int vt;

    @Override
    public String toString() {
        return "RR_Tachycardia=" + RR_Tachycardia + "--" +
                "RR_Bradycardia=" + RR_Bradycardia + "--" +
                "RR_Apb=" + RR_Apb + "--" +
                "RR_Pvc=" + RR_Pvc + "--" +
                "arrest=" + arrest + "--" +
                "vt=" + vt;
    }
}
