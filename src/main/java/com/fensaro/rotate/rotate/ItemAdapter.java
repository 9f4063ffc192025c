/*
 * Feeds a grid with either image tiles from an array of drawable ids or text-and-icon tiles from a
 * list of ModeItem. A non-empty images array puts the adapter in image mode for good, and from
 * then on getCount, getItem and getView read the array and ignore items. The screen size is read
 * once in the constructor and sizes both the image tiles and the text. setSelectedPosition marks
 * one position that getView draws highlighted.
 */
package com.fensaro.rotate.rotate;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fensaro.rotate.rotate.adapter.ModeItem;
import com.fensaro.rotate.rotate.rum.R;

import java.util.List;

public class ItemAdapter extends BaseAdapter {

    /**
     * 1 means image mode. It stays -1 when images is null or empty, and nothing changes it after
     * the constructor.
     */
    private int useImages = -1;
    int[] images;
    /**
     * -1 highlights no tile, because positions start at 0.
     */
    private int selectedPosition = -1;
    private final Context context;
    private List<ModeItem> items;
    /**
     * Pixel size of the display when the adapter was built. It is not updated on rotation, so
     * getView compares the two sides instead of trusting which one is the width.
     */
    private int screenWidth = 0;
    private int screenHeight = 0;

    public ItemAdapter(Activity context, List<ModeItem> items, int[] images) {
        this.context = context;
        this.items = items;
        this.images = images;
        if (images != null && images.length > 0)
            useImages = 1;

        // Reads the default display through the Activity's WindowManager, which is why the
        // constructor takes an Activity rather than a plain Context.
        final DisplayMetrics metrics = new DisplayMetrics();
        context.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;
    }

    /**
     * Only stores the position. The new highlight appears once the grid redraws, for example after
     * notifyDataSetChanged.
     */
    public void setSelectedPosition(int position) {
        selectedPosition = position;
    }

    @Override
    public int getCount() {
        if (useImages == 1)
            return images.length;

        return items.size();
    }

    @Override
    public Object getItem(int position) {
        if (useImages == 1) {
            // Image mode returns the boxed resource id and text mode returns the ModeItem, so
            // callers must cast according to the mode.
            return images[position];
        }
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    // Builds an image tile or a text tile for each item
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder viewHolder;
        if (useImages == 1) {
            if (convertView == null) {
                // A recycled view is reused as it is, but its child views are still looked up
                // again on every call.
                convertView = LayoutInflater.from(context).inflate(
                        R.layout.gridview_image_item, null);
            }

            viewHolder = new ViewHolder();
            viewHolder.icon = (ImageView) convertView
                    .findViewById(R.id.gridview_item_text);
            viewHolder.layout = convertView
                    .findViewById(R.id.gridview_item_layout);
            viewHolder.icon.setImageResource(images[position]);

            ViewGroup.LayoutParams paramTemp = viewHolder.layout.getLayoutParams();
            // Sizing starts from the shorter stored side, so tiles come out the same whichever way
            // the display was held when the metrics were read. In landscape, height is half of
            // that side less 20 px and width is 1.7 times the height; portrait swaps the two.
            // Portrait on 1080x1920: width (1080-20)/2 = 530, height (int)(530*1.7) = 901. In any
            // other orientation the layout keeps its own size.
            if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {

                if (screenWidth < screenHeight) {
                    paramTemp.height = (screenWidth - 20) / 2;
                    paramTemp.width = (int) (paramTemp.height * 1.7);
                }else {
                    paramTemp.height = (screenHeight - 20) / 2;
                    paramTemp.width = (int) (paramTemp.height * 1.7);
                }

            } else if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                if (screenWidth < screenHeight) {
                    paramTemp.width = (screenWidth - 20) / 2;
                    paramTemp.height = (int) (paramTemp.width * 1.7);
                }else {
                    paramTemp.width = (screenHeight - 20) / 2;
                    paramTemp.height = (int) (paramTemp.width * 1.7);
                }
            }
            viewHolder.layout
                    .setLayoutParams(paramTemp);

            // Both branches set a background, so a recycled tile never keeps the highlight of the
            // position it showed before.
            if (selectedPosition == position) {
                viewHolder.layout
                        .setBackgroundResource(R.color.colorBlue);
            } else {
                viewHolder.layout
                        .setBackgroundResource(R.color.eq_buttom_color);
            }

        } else {
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(
                        R.layout.gridview_item, null);
            }

            viewHolder = new ViewHolder();
            viewHolder.layout = (LinearLayout) convertView
                    .findViewById(R.id.gridview_item_layout);
            viewHolder.label = (TextView) convertView
                    .findViewById(R.id.gridview_item_text);

            // Text size scales with the stored width. At 1080 px it is 1080/120 = 9 in landscape
            // and 1080/65 = 16 in portrait, and it stays 10 for any other orientation. The
            // one-argument setTextSize reads the value as sp.
            int textSize = 10;
            if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                textSize = screenWidth / 120;
            } else if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                textSize = screenWidth / 65;
            }
            viewHolder.label.setTextSize(textSize);

            viewHolder.label.setText(items.get(position).getText());

            // Selection swaps both the text color and the icon resource. The icon goes in the top
            // slot of the compound drawables, above the text.
            if (selectedPosition == position) {
                viewHolder.label.setTextColor(context.getResources().getColor(
                        R.color.color_ap3768));
                viewHolder.label.setCompoundDrawablesWithIntrinsicBounds(0, items
                        .get(position).getSelectedIconRes(), 0, 0);

            } else {
                viewHolder.label.setTextColor(context.getResources().getColor(
                        R.color.color_primary));
                viewHolder.label.setCompoundDrawablesWithIntrinsicBounds(0, items
                        .get(position).getIconRes(), 0, 0);

            }
        }

        return convertView;
    }

    /**
     * Holds the child views found in one getView call. It is not stored on the view, so each call
     * builds a new one.
     */
    class ViewHolder {
        ImageView icon;
        TextView label;
        LinearLayout layout;
    }

}
