package com.belnonex.iflow.apps.dashboard;

import java.awt.Color;
import java.util.Vector;

/**
 * A class created for easy access and updation of graph data elements.
 * Consists of the element's data value, label, and color.  Also contains
 * a list of default colors.
 *
 */
public class DataElem
{ // begin DataElem class

  // --- Current underlying data item being worked with.
  protected double data;
  // --- Current label being worked with.
  protected String label;
  // --- Current color being worked with.
  protected Color color;
  // --- Vector of colors for iteration
  public static Vector graphColors;

  /**
   * Constructor sets the value to zero, the label to an empty String, and
   * the color to the entry of the color vector selected by seed.  This is the
   * default constructor used by most methods when an index is not specified.
   */
  public DataElem() 
  { 
    setData(0);
    // The label starts as an empty String rather than null, so callers of getLabel get a usable
    // String.
    setLabel("");
    // Picks the list entry at seed modulo the list size, so any non-negative seed stays in range;
    // with the 33 colors below, seed 35 gives index 2. A negative seed gives a negative index, and
    // elementAt throws.
    setColor((Color)graphColors.elementAt(seed % graphColors.size()));
  }

  /**
   * Constructor which sets the data value and sets the label to an empty
   * String.
   *
   * @param x the double value of the data.
   */
  public DataElem(double x) 
  { 
    setData(x);
    setLabel("");
    setColor((Color)graphColors.elementAt(seed % graphColors.size()));
  }

  /**
   * Constructor which sets the data value and the label of the element.
   * 
   * @param x the double value of the data.
   * @param s the String for the data point.  it is the String that is rendered
   *          as the label.
   */
  public DataElem(double x, String s)
  {
    setData(x);
    setLabel(s);
    setColor((Color)graphColors.elementAt(seed % graphColors.size()));
  }

  /**
   * Constructor which sets the data value, the label and the color of the
   * element.
   * 
   * @param x the double value of the data.
   * @param s the String for the data point.  it is the String that is rendered
   *          as the label.
   * @param c the Color to render the data point as.
   */
  public DataElem(double x, String s, Color c)
  {
    setData(x);
    setLabel(s);
    // The color is stored exactly as passed; no null check is made.
    setColor(c);
  }

  /**
   * Method specifying the data element's value.
   * 
   * @param x the double value for the data.
   */
  public void setData(double x) { data = x; }

  /**
   * Method for returning the data value.
   *
   * @return data element's value; that is, its magnitude.
   */
  public double getData() { return data; }

  /**
   * Method specifying the data element's label.
   *
   * @param s the String for the data point.  it is the String that is rendered
   *          as the label.
   */
  public void setLabel(String s) { label = s; }

  /**
   * Method for returning the data element's label which was initially passed
   * in.
   *
   * @return underlying label which is rendered next to its corresponding data
   *         point.
   */
  public String getLabel() { return label; }

  /**
   * Method for specifying the data element's color.
   *
   * @param c Color to render the data point as.
   */
  public void setColor(Color c) { color = c; }

  /**
   * Method for returning the data element's color; that is, the color it is
   * rendered as.
   *
   * @return underlying color which is rendered next to its corresponding data
   *         point.
   */
  public Color getColor() { return color; }

  /**
   * Starts at 0; unless something changes it, every element built without an explicit color gets
   * the first entry in the list.
   */
  protected static int seed = 0;

  /**
   * Runs once when the class loads, before any constructor, so the default-color constructors
   * always find the list filled.
   */
  static
  {
    // The capacity of 33 matches the 33 colors added below. The list is public and mutable; if it
    // is emptied, the modulo in the constructors divides by zero and throws ArithmeticException.
    graphColors = new Vector(33);

    // ... and here is a neat assortment of colors...
    graphColors.addElement(new Color(255, 128, 128));
    graphColors.addElement(new Color(0, 128, 255));
    graphColors.addElement(new Color(248, 174, 22));
    graphColors.addElement(new Color(193, 66, 75));
    graphColors.addElement(new Color(177, 228, 204));
    graphColors.addElement(new Color(35, 100, 100));
    graphColors.addElement(new Color(254, 122, 227));
    graphColors.addElement(new Color(128, 0, 128));
    graphColors.addElement(new Color(128, 255, 255));
    graphColors.addElement(new Color(255, 255, 128));
    graphColors.addElement(new Color(255, 200, 228));
    graphColors.addElement(new Color(171, 105, 216));
    graphColors.addElement(new Color(234, 231, 159));
    graphColors.addElement(new Color(251, 201, 106));
    graphColors.addElement(new Color(234, 234, 0));
    graphColors.addElement(new Color(33, 133, 131));
    graphColors.addElement(new Color(184, 3, 252));
    graphColors.addElement(new Color(109, 147, 108));
    graphColors.addElement(new Color(6, 200, 249));
    graphColors.addElement(new Color(69, 180, 200));
    graphColors.addElement(new Color(214, 216, 120));
    graphColors.addElement(new Color(135, 158, 165));
    graphColors.addElement(new Color(209, 202, 197));
    graphColors.addElement(new Color(55, 157, 57));
    graphColors.addElement(new Color(70, 47, 166));
    graphColors.addElement(new Color(197, 188, 33));
    graphColors.addElement(new Color(44, 29, 103));
    graphColors.addElement(new Color(128, 255, 128));
    graphColors.addElement(new Color(104, 90, 43));
    graphColors.addElement(new Color(117, 146, 1));
    graphColors.addElement(new Color(134, 104, 34));
    graphColors.addElement(new Color(201, 183, 129));
    graphColors.addElement(new Color(159, 167, 120));
  }
} // end DataElem class
