/*
 * Holds two compile-time integer constants for other code to reference.
 */
package app.ids;

public abstract class ColorIds {
	public static final int primaryColorId = 2131099743;
	public static final int secondaryColorId = 2131099744;
}
