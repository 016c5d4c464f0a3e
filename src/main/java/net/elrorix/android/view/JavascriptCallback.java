/*
 * An empty interface; implementing it adds no methods or behavior.
 */
package net.elrorix.android.view;

public interface JavascriptCallback {
}
