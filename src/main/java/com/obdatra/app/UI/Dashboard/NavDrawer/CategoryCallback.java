package com.obdatra.app.UI.Dashboard.NavDrawer;

import com.obdatra.app.Model.CustomObjects.CategoryObject;

/**
 * Interface to handle callback for category selected from adapter in NavDrawerAdapter.java
 */

public interface CategoryCallback {

    /**
     * Receives the tapped category before the drawer list redraws its highlight.
     */
    void onCategorySelected(CategoryObject categoryObject);

}
