/*
 * Declares what a paged adapter must provide so pages can be shown with icons: a drawable resource
 * id per page index and the page count.
 */
package com.mivolia.buzzapp.adapters;

public interface IconPagerAdapter {
    /**
     * Get icon representing the page at <code>index</code> in the adapter.
     */
    int getIconResId(int index);

    /**
     * Get the number of pages in the adapter
     */
    int getCount();
}
