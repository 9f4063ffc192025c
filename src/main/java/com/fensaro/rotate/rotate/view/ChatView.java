package com.fensaro.rotate.rotate.view;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.fensaro.rotate.rotate.rum.R;

/**
 * The floating volume icon over the main screen's content. Its icon follows the volume mode
 * (setIcon); it sits at the right edge, at the bottom in portrait and in the middle in
 * landscape.
 */
public class ChatView extends ImageView {

    public ChatView(Activity activity) {
        super(activity);
        setImageResource(R.drawable.mode_volume_n);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        activity.addContentView(this, params);
        setPortrait(activity.getResources().getConfiguration().orientation
                == android.content.res.Configuration.ORIENTATION_PORTRAIT);
    }

    public void setPortrait(boolean portrait) {
        ViewGroup.LayoutParams params = getLayoutParams();
        if (params instanceof FrameLayout.LayoutParams) {
            ((FrameLayout.LayoutParams) params).gravity = Gravity.RIGHT
                    | (portrait ? Gravity.BOTTOM : Gravity.CENTER_VERTICAL);
            setLayoutParams(params);
        }
    }

    /**
     * Shows the given drawable as the icon.
     */
    public void setIcon(int resId) {
        setImageResource(resId);
    }

    public void stop() {
        setVisibility(View.GONE);
    }

    public void release() {
        if (getParent() instanceof ViewGroup)
            ((ViewGroup) getParent()).removeView(this);
    }
}
