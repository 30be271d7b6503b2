// Stand-in for MPAndroidChart 3.1.0's ChartData: the data sets a chart shows.
package com.github.mikephil.charting.data;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public abstract class ChartData<T extends DataSet<? extends Entry>> {

    private final List<T> dataSets;

    @SafeVarargs
    protected ChartData(T... sets) {
        dataSets = new ArrayList<>(Arrays.asList(sets));
        notifyDataChanged();
    }

    public int getDataSetCount() {
        return dataSets.size();
    }

    public T getDataSetByIndex(int index) {
        return dataSets.get(index);
    }

    public List<T> getDataSets() {
        return dataSets;
    }

    /** Recomputes the bounds after the entries of a set have changed. */
    public void notifyDataChanged() {
        for (T set : dataSets) {
            set.calcMinMax();
        }
    }

    public void setDrawValues(boolean enabled) {
        for (T set : dataSets) {
            set.setDrawValues(enabled);
        }
    }

    public int getEntryCount() {
        int count = 0;
        for (T set : dataSets) {
            count += set.getEntryCount();
        }
        return count;
    }
}
