package io.telladex.startup;

/**
 * readAttributes reads these by position, so reordering the array changes which value each
 * attribute supplies.
 */
public final class ReadMoreAttrs {
	// Styleable attributes of ReadMoreTextView: link color, line count and expand text.
	public final static int[] attrs = {2130969230, 2130969231, 2130969232};
}
