/*
 * Attribute id arrays for two custom views, each paired with index constants that give an
 * attribute's position in its array; for example, CircleImageView_civ_border_width = 2 selects
 * R.attr.civ_border_width, the third entry.
 */
package com.fensaro.eqview;

public final class StyleableIds {
    public static final int[] CircleImageView = {
            R.attr.civ_border_color,
            R.attr.civ_border_overlay,
            R.attr.civ_border_width,
            R.attr.civ_fill_color
        };
    public static final int CircleImageView_civ_border_color = 0;
    public static final int CircleImageView_civ_border_overlay = 1;
    public static final int CircleImageView_civ_border_width = 2;
    public static final int CircleImageView_civ_fill_color = 3;
    /**
     * The LineChartView constants 0 to 5 follow this array's order, so reordering the array
     * without renumbering them would make each index read a different attribute.
     */
    public static final int[] LineChartView = {
            R.attr.background,
            R.attr.gridColor,
            R.attr.lineColor,
            R.attr.orientation,
            R.attr.pointColor,
            R.attr.textColor
        };
    public static final int LineChartView_background = 0;
    public static final int LineChartView_gridColor = 1;
    public static final int LineChartView_lineColor = 2;
    public static final int LineChartView_orientation = 3;
    public static final int LineChartView_pointColor = 4;
    public static final int LineChartView_textColor = 5;
}
