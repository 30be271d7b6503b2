// Stand-in for MPAndroidChart 3.1.0's Description: the chart's description text. The callers only switch it off,
// and it carries no text here, so nothing of it is drawn.
package com.github.mikephil.charting.components;

public class Description extends ComponentBase {

    public Description() {
    }
}
