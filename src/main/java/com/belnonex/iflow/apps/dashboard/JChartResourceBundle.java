/*
 * Supplies the English text for the chart component's legend and series labels and for
 * descriptions of its model, legend, style, grid, title, y-axis division, series-count and y-axis
 * range accessors. Callers look a string up by passing one of the public key constants to the
 * bundle. ListResourceBundle then answers from the key/value rows returned by getContents.
 */
package com.belnonex.iflow.apps.dashboard;

import java.util.ListResourceBundle;

public class JChartResourceBundle extends ListResourceBundle
{
    /**
     * Each key's value is its own constant name without the _KEY suffix. Looking strings up
     * through these constants keeps callers and the table below in step.
     */
    public static final String JCHART_LEGEND_KEY = "JCHART_LEGEND";
    public static final String JCHART_SERIES_KEY = "JCHART_SERIES";
    /**
     * These texts carry a %class% placeholder that the bundle returns unchanged, so any
     * substitution is left to whoever reads the string.
     */
    public static final String JCHART_GET_MODEL_CONNNECTION_KEY = "JCHART_GET_MODEL_CONNNECTION";
    public static final String JCHART_SET_MODEL_CONNNECTION_KEY = "JCHART_SET_MODEL_CONNNECTION";
    public static final String JCHART_GET_LEGEND_CONNNECTION_KEY = "JCHART_GET_LEGEND_CONNNECTION";
    public static final String JCHART_SET_LEGEND_CONNNECTION_KEY = "JCHART_SET_LEGEND_CONNNECTION";
    public static final String JCHART_GET_STYLE_CONNNECTION_KEY = "JCHART_GET_STYLE_CONNNECTION";
    public static final String JCHART_SET_STYLE_CONNNECTION_KEY = "JCHART_SET_STYLE_CONNNECTION";
    public static final String JCHART_GET_GRID_CONNNECTION_KEY = "JCHART_GET_GRID_CONNNECTION";
    public static final String JCHART_SET_GRID_CONNNECTION_KEY = "JCHART_SET_GRID_CONNNECTION";
    public static final String JCHART_GET_TITLE_CONNNECTION_KEY = "JCHART_GET_TITLE_CONNNECTION";
    public static final String JCHART_SET_TITLE_CONNNECTION_KEY = "JCHART_SET_TITLE_CONNNECTION";
    public static final String JCHART_GET_NUMYTICKS_CONNNECTION_KEY = "JCHART_GET_NUMYTICKS_CONNNECTION";
    public static final String JCHART_SET_NUMYTICKS_CONNNECTION_KEY = "JCHART_SET_NUMYTICKS_CONNNECTION";
    /**
     * The series count has only a GET key; no SET text exists for it.
     */
    public static final String JCHART_GET_NUMSERIES_CONNNECTION_KEY = "JCHART_GET_NUMSERIES_CONNNECTION";
    public static final String JCHART_GET_YAXISMIN_CONNNECTION_KEY = "JCHART_GET_YAXISMIN_CONNNECTION";
    public static final String JCHART_SET_YAXISMIN_CONNNECTION_KEY = "JCHART_SET_YAXISMIN_CONNNECTION";
    public static final String JCHART_GET_YAXISMAX_CONNNECTION_KEY = "JCHART_GET_YAXISMAX_CONNNECTION";
    public static final String JCHART_SET_YAXISMAX_CONNNECTION_KEY = "JCHART_SET_YAXISMAX_CONNNECTION";


    /**
     * Each row pairs one key with its String value, and each of the 19 keys appears exactly once.
     * Row order does not affect lookup, which is why the y-axis entries can list SET before GET. A
     * new string needs both a key constant above and a row here.
     */
    private final Object[][] contents =
    {
        {JCHART_LEGEND_KEY, "Legend"},
        {JCHART_SERIES_KEY, "Series"},
        {JCHART_GET_MODEL_CONNNECTION_KEY, "Get the %class%'s model"},
        {JCHART_SET_MODEL_CONNNECTION_KEY, "Set the %class%'s model"},
        {JCHART_GET_LEGEND_CONNNECTION_KEY, "Get whether the %class%'s legend is visible"},
        {JCHART_SET_LEGEND_CONNNECTION_KEY, "Set whether the %class%'s legend is visible"},
        {JCHART_GET_STYLE_CONNNECTION_KEY, "Get the %class%'s graphing style"},
        {JCHART_SET_STYLE_CONNNECTION_KEY, "Set the %class%'s graphing style"},
        {JCHART_GET_GRID_CONNNECTION_KEY, "Get whether the %class%'s grid is visible"},
        {JCHART_SET_GRID_CONNNECTION_KEY, "Set whether the %class%'s grid is visible"},
        {JCHART_GET_TITLE_CONNNECTION_KEY, "Get the %class%'s title"},
        {JCHART_SET_TITLE_CONNNECTION_KEY, "Set the %class%'s title"},
        {JCHART_GET_NUMYTICKS_CONNNECTION_KEY, "Get the %class%'s number of y axis divisions"},
        {JCHART_SET_NUMYTICKS_CONNNECTION_KEY, "Set the %class%'s number of y axis divisions"},
        {JCHART_GET_NUMSERIES_CONNNECTION_KEY, "Get the %class%'s number of series"},
        {JCHART_SET_YAXISMIN_CONNNECTION_KEY, "Set the %class%'s origin for the y axis"},
        {JCHART_GET_YAXISMIN_CONNNECTION_KEY, "Get the %class%'s origin for the y axis"},
        {JCHART_SET_YAXISMAX_CONNNECTION_KEY, "Set the %class%'s maximum value for the y axis"},
        {JCHART_GET_YAXISMAX_CONNNECTION_KEY, "Get the %class%'s maximum value for the y axis"},
    };

    /**
     * Returns the same array on every call. A key that is neither here nor in a parent bundle
     * makes a ResourceBundle lookup throw MissingResourceException.
     */
    protected Object[][] getContents()
    {
        return contents;
    }

}
