// Stand-in for MPAndroidChart 3.1.0's RadarEntry: the value on one spoke of a radar chart.
package com.github.mikephil.charting.data;

public class RadarEntry extends Entry {

    public RadarEntry(float value) {
        super(0f, value);
    }
}
