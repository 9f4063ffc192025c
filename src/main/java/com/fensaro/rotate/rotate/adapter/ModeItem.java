package com.fensaro.rotate.rotate.adapter;

/**
 * One tile of the mode grid: its title string and its icons.
 */
public class ModeItem {

    private final int titleResId;
    private final int iconRes;
    private final int selectedIconRes;

    public ModeItem(int titleResId, int iconRes, int selectedIconRes) {
        this.titleResId = titleResId;
        this.iconRes = iconRes;
        this.selectedIconRes = selectedIconRes;
    }

    public int getTitleResId() {
        return titleResId;
    }

    /**
     * The tile's text as a string resource id, for TextView.setText(int).
     */
    public int getText() {
        return titleResId;
    }

    public int getIconRes() {
        return iconRes;
    }

    public int getSelectedIconRes() {
        return selectedIconRes;
    }
}
