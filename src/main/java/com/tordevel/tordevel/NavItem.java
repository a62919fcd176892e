/*
 * Holds one navigation entry: its title and subtitle converted to strings, an int icon and an
 * activity class.
 */
package com.tordevel.tordevel;

class NavItem {
    String mTitle;
    String mSubtitle;
    int mIcon;
    Class mActivity;

    public NavItem(CharSequence title, CharSequence subtitle, int icon, Class activity) {
        mTitle = String.valueOf(title);
        mSubtitle = String.valueOf(subtitle);
        mIcon = icon;
        mActivity = activity;

    }
}
