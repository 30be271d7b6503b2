// Stand-in for MPAndroidChart 3.1.0's RadarDataSet: one polygon of a radar chart, one entry per spoke.
package com.github.mikephil.charting.data;

import java.util.List;

public class RadarDataSet extends DataSet<RadarEntry> {

    public RadarDataSet(List<RadarEntry> values, String label) {
        super(values, label);
    }
}
