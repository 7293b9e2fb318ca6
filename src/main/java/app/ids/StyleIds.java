/*
 * Holds three compile-time integer constants for other code to reference.
 */
package app.ids;

public abstract class StyleIds {
	public static final int primaryStyleId = 2130903089;
	public static final int secondaryStyleId = 2130903671;
	public static final int accentStyleId = 2130903925;
}
