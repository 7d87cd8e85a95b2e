package com.belnonex.iflow.common;

/**
 * Bit flags of a data set attribute (ProcessDataSetDefinition.attributes): whether the
 * attribute is an analytics dimension or a measure.
 */
public class DataAttributes {
	public static final long DIMENSION = 0x1L;
	public static final long MEASURE = 0x2L;

	public static boolean isDimension(long attributes) {
		return (attributes & DIMENSION) != 0;
	}

	public static boolean isMeasure(long attributes) {
		return (attributes & MEASURE) != 0;
	}

	public static long setDimensionAttribute(long attributes) {
		return attributes | DIMENSION;
	}

	public static long setMeasureAttribute(long attributes) {
		return attributes | MEASURE;
	}
}
