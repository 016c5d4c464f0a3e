/*
 * Contract for a collection item: initUI binds it to a parent view at a position, and updateUI
 * fills it with content.
 */
package net.elrorix.android.view.widget;

import android.view.View;

import net.elrorix.android.model.flixmodel.ElrorixContent;

public abstract class AbstractCollectionItem {
	public abstract void updateUI(ElrorixContent content, int position);
	public abstract void initUI(View parent,int position);
}
