/*
 * Pairs a drawable resource id with the ImageView that shows it; both fields are public and can be
 * reassigned.
 */
package com.fensaro.rotate.rotate;

import android.widget.ImageView;

public class IconBinding{
    public int resId;
    public ImageView icon;

    public IconBinding(int resId, ImageView icon) {
        this.icon = icon;
        this.resId = resId;
    }

    public int getResId() {
        return resId;
    }

    public ImageView getIcon() {
        return icon;
    }
}
