package com.belnonex.iflow.apps.dashboard;

/**
 * GraphStyle is an interface for the style of graph.  It provides for different
 * types of graphing to be displayed.
 *
 */
public interface GraphStyle
{ // begin GraphStyle interface
  // --- The default style; that is, line.
  public final static int DEFAULT_STYLE = 0;
  // --- Define the various graphing types.
  public final static int LINE_STYLE = 0;
  /**
   * DEFAULT_STYLE and LINE_STYLE share the value 0, so a test against either one matches both. A
   * new style needs a number not used here.
   */
  public final static int BAR_STYLE = 1;
  public final static int SCATTER_STYLE = 2;
  public final static int PIE_STYLE = 3;
  public final static int AREA_STYLE = 4;

  /**
   * Method for specifying the graph's style; the default is a line graph.
   *
   * @param style int that specifies the graphing type.
   */
  public void setStyle(int style);

  /**
   * Method for returning the graph's style; that is, the style type which is
   * currently being used to display and interpret the graphing data.
   *
   * @return underlying graphing style, one of LINE_STYLE, BAR_STYLE,
   *         SCATTER_STYLE, PIE_STYLE, or AREA_STYLE.
   */
  public int getStyle();
} // end GraphStyle interface
