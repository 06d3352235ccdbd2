/*
 * Declares a callback that receives the position of a selected list item.
 */
package com.tallatia.mobile.core.callbacks;

public interface ListItemSelectCallback {
    void onSelect(int position);
}
