package com.jalroto.hx.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

/** The report charts' series, thinned to 50 points. */
public class DataUtilTest {

    @Test
    public void fractionalValuesKeepTheirFractionWhenThinned() {
        List<Float> values = new ArrayList<>();
        for (int i = 0; i < 120; i++) values.add(i % 2 == 0 ? 0.25f : 0.75f);

        List<Float> shown = DataUtil.avgShowFloatList(values);

        assertEquals(50, shown.size());
        for (float value : shown) assertEquals(0.5f, value, 1e-6f);
    }
}
