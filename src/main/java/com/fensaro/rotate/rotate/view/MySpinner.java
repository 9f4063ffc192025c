/*
 * Spinner that calls its item-selected listener again when the position already selected is set
 * once more, and logs each focus change. Both setSelection overloads apply the same check, so the
 * listener fires whichever one is called.
 */
package com.fensaro.rotate.rotate.view;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatSpinner;

import com.apkfuns.logutils.LogUtils;

public class MySpinner extends AppCompatSpinner {
    public MySpinner(Context context) {
        super(context);
    }

    public MySpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MySpinner(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
        LogUtils.a("gainFocus:" + gainFocus + " direction:" + direction + previouslyFocusedRect);
    }
    //重写此方法，即使选择到同样的item时也可以触发onItemSelected
    @Override
    public void setSelection(int position) {
        // Must be read before the super call, because afterwards the selected position always
        // equals position and a real change would fire the listener twice.
        boolean isSelectedTheSame = (position == getSelectedItemPosition());
        super.setSelection(position);
        if (isSelectedTheSame && getOnItemSelectedListener() != null) {
            // 手动调用 OnItemSelectedListener
            getOnItemSelectedListener().onItemSelected(this, getSelectedView(), position, getSelectedItemId());
        }
    }

    @Override
    public void setSelection(int position, boolean animate) {
        // Separate entry point with an animation flag; without the same check here, selecting the
        // same item through this overload would stay silent.
        boolean isSelectedTheSame = (position == getSelectedItemPosition());
        super.setSelection(position, animate);
        if (isSelectedTheSame && getOnItemSelectedListener() != null) {
            // 手动调用 OnItemSelectedListener
            getOnItemSelectedListener().onItemSelected(this, getSelectedView(), position, getSelectedItemId());
        }
    }
}
