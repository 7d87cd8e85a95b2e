package com.belnonex.iflow.apps.dashboard;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.util.Arrays;
import java.util.ResourceBundle;

import javax.swing.JComponent;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableModel;

/**
 * A chart of a TableModel: every row is a group, every column after the first a series whose
 * numeric cells are drawn as bars (BAR_STYLE) or as points joined by lines (the other styles).
 * Column 0 holds the group's label; an empty cell keeps its slot, so a title can be spaced to
 * stand over the bars. The chart repaints whenever the model changes.
 */
public class JChart extends JComponent implements GraphStyle, TableModelListener
{ // begin JChart class

  // --- Texts of the legend.
  protected static ResourceBundle bundle = ResourceBundle.getBundle(JChartResourceBundle.class.getName());

  protected TableModel model;
  protected String title = "";
  protected boolean showLegend = true;
  protected int style = DEFAULT_STYLE;

  public void setTitle(String s) { title = s; repaint(); }

  public void setShowLegend(boolean b) { showLegend = b; repaint(); }

  public void setStyle(int s) { style = s; repaint(); }

  public int getStyle() { return style; }

  /**
   * Listens to the new model instead of the old one and draws its data.
   */
  public void setModel(TableModel m)
  {
    if (model != null) model.removeTableModelListener(this);
    model = m;
    if (model != null) model.addTableModelListener(this);
    repaint();
  }

  public void tableChanged(TableModelEvent e) { repaint(); }

  protected void paintComponent(Graphics g)
  {
    int w = getWidth(), h = getHeight();
    g.setFont(getFont());
    FontMetrics fm = g.getFontMetrics();
    int line = fm.getHeight();
    g.setColor(Color.black);
    g.drawString(title, 2, fm.getAscent());
    if (model == null || model.getColumnCount() < 2 || model.getRowCount() == 0) return;

    int series = model.getColumnCount() - 1;
    int legendWidth = 0;
    if (showLegend) {
      legendWidth = fm.stringWidth(bundle.getString(JChartResourceBundle.JCHART_LEGEND_KEY));
      for (int c = 1; c <= series; c++)
        legendWidth = Math.max(legendWidth, line + fm.stringWidth(bundle.getString(JChartResourceBundle.JCHART_SERIES_KEY) + " " + c));
      legendWidth += 8;
      g.drawString(bundle.getString(JChartResourceBundle.JCHART_LEGEND_KEY), w - legendWidth + 4, 2 * line);
      for (int c = 1; c <= series; c++) {
        int y = (c + 1) * line + 4;
        g.setColor(color(c));
        g.fillRect(w - legendWidth + 4, y, line - 4, line - 4);
        g.setColor(Color.black);
        g.drawString(bundle.getString(JChartResourceBundle.JCHART_SERIES_KEY) + " " + c, w - legendWidth + line + 2, y + fm.getAscent() - 2);
      }
    }

    // The y axis runs from 0 to the largest value of the model.
    double max = 0;
    for (int r = 0; r < model.getRowCount(); r++)
      for (int c = 1; c <= series; c++)
        max = Math.max(max, value(r, c));
    if (max <= 0) max = 1;

    int left = 4, top = 2 * line, bottom = h - 2;
    int plotWidth = w - legendWidth - left - 4;
    int plotHeight = bottom - top;
    if (plotWidth <= 0 || plotHeight <= 0) return;
    g.setColor(Color.gray);
    g.drawLine(left, bottom, left + plotWidth, bottom);
    g.drawLine(left, top, left, bottom);

    int slot = plotWidth / (model.getRowCount() * series);
    int[] lastX = new int[series + 1], lastY = new int[series + 1];
    Arrays.fill(lastX, -1);
    for (int r = 0; r < model.getRowCount(); r++) {
      Object label = model.getValueAt(r, 0);
      for (int c = 1; c <= series; c++) {
        Object cell = model.getValueAt(r, c);
        if (!(cell instanceof Number)) continue;
        double v = ((Number)cell).doubleValue();
        int x = left + (r * series + c - 1) * slot + slot / 6;
        int barHeight = (int)Math.round(Math.max(0, v) / max * (plotHeight - line));
        int y = bottom - barHeight;
        g.setColor(color(c));
        if (style == BAR_STYLE) {
          g.fillRect(x, y, slot * 2 / 3, barHeight);
        }
        else {
          g.fillOval(x + slot / 3 - 3, y - 3, 6, 6);
          if (lastX[c] >= 0) g.drawLine(lastX[c], lastY[c], x + slot / 3, y);
          lastX[c] = x + slot / 3;
          lastY[c] = y;
        }
        g.setColor(Color.black);
        String text = (v == Math.rint(v)) ? String.valueOf((long)v) : String.valueOf(v);
        g.drawString(text, x, y - 2);
      }
      if (label != null) g.drawString(label.toString(), left + r * series * slot + 2, bottom - 2);
    }
  }

  protected double value(int row, int column)
  {
    Object cell = model.getValueAt(row, column);
    return (cell instanceof Number) ? ((Number)cell).doubleValue() : 0;
  }

  protected Color color(int column)
  {
    return (Color)DataElem.graphColors.elementAt((column - 1) % DataElem.graphColors.size());
  }
} // end JChart class
