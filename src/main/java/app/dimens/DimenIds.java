/*
 * Holds a single compile-time integer constant for other code to reference.
 */
package app.dimens;

public abstract class DimenIds {
	public static final int dimenResId = 2131165316;
}
