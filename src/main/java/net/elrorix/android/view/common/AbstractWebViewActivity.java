/*
 * Declares an empty final class with no fields or methods.
 */
package net.elrorix.android.view.common;

public final class AbstractWebViewActivity {
}
