/*
 * Each onDraw fits one circle into the padded content box and paints up to three layers in order:
 * the fill disc, then the image through a BitmapShader, then the border ring, which goes last so
 * it covers the image's edge. The image comes from getBitmap, which keeps the last drawable it saw
 * together with its bitmap in two fields and converts again only when getDrawable returns a
 * different object. The Paints and the Matrix are fields so each draw reuses them.
 */
package com.fensaro.rotate.rotate.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.fensaro.eqview.StyleableIds;

/**
 * An ImageView that draws its image centre-cropped into a circle, on an optional fill colour and
 * with an optional border ring. With border overlay the image runs under the border; otherwise it
 * stays inside it.
 */
public class CircleImageView extends ImageView {

    private int borderColor = Color.BLACK;
    private int borderWidth = 0;
    private boolean borderOverlay = false;
    private int fillColor = Color.TRANSPARENT;

    private final Paint bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Matrix shaderMatrix = new Matrix();
    private Drawable shaderDrawable;
    private Bitmap bitmap;

    public CircleImageView(Context context) {
        this(context, null);
    }

    public CircleImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CircleImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Each attribute falls back to the same value as its field, so a view made from code
        // without attrs looks like the field defaults; the TypedArray must be recycled after
        // reading.
        TypedArray a = context.obtainStyledAttributes(attrs, StyleableIds.CircleImageView, defStyle, 0);
        borderColor = a.getColor(StyleableIds.CircleImageView_civ_border_color, Color.BLACK);
        borderOverlay = a.getBoolean(StyleableIds.CircleImageView_civ_border_overlay, false);
        borderWidth = a.getDimensionPixelSize(StyleableIds.CircleImageView_civ_border_width, 0);
        fillColor = a.getColor(StyleableIds.CircleImageView_civ_fill_color, Color.TRANSPARENT);
        a.recycle();

        borderPaint.setStyle(Paint.Style.STROKE);
        fillPaint.setStyle(Paint.Style.FILL);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int left = getPaddingLeft();
        int top = getPaddingTop();
        int width = getWidth() - left - getPaddingRight();
        int height = getHeight() - top - getPaddingBottom();
        if (width <= 0 || height <= 0)
            return;
        float cx = left + width / 2f;
        float cy = top + height / 2f;
        // A 100 by 80 content box with a 4 px border gives outerRadius 40 and imageRadius 36, or
        // 40 when the border overlays the image.
        float outerRadius = Math.min(width, height) / 2f;
        float imageRadius = borderOverlay ? outerRadius : outerRadius - borderWidth;

        // The fill is skipped when it is transparent or when the border leaves no room inside it.
        if (fillColor != Color.TRANSPARENT && imageRadius > 0) {
            fillPaint.setColor(fillColor);
            canvas.drawCircle(cx, cy, imageRadius, fillPaint);
        }

        Bitmap image = getBitmap();
        if (image != null && imageRadius > 0) {
            // Centre crop the bitmap onto the circle's square.
            float side = imageRadius * 2;
            // The larger scale makes the shorter side cover the circle's square: a 200 by 100
            // bitmap on side 72 scales by max(0.36, 0.72) = 0.72 to 144 by 72; the translate
            // centres it on (cx, cy), and drawCircle clips the overflow.
            float scale = Math.max(side / image.getWidth(), side / image.getHeight());
            shaderMatrix.setScale(scale, scale);
            shaderMatrix.postTranslate(cx - image.getWidth() * scale / 2f, cy - image.getHeight() * scale / 2f);
            BitmapShader shader = new BitmapShader(image, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
            shader.setLocalMatrix(shaderMatrix);
            bitmapPaint.setShader(shader);
            canvas.drawCircle(cx, cy, imageRadius, bitmapPaint);
        }

        if (borderWidth > 0) {
            borderPaint.setColor(borderColor);
            borderPaint.setStrokeWidth(borderWidth);
            // A stroke is centred on its path, so the radius is pulled in by half the width: with
            // outerRadius 40 and width 4 the ring runs from 36 to 40.
            canvas.drawCircle(cx, cy, outerRadius - borderWidth / 2f, borderPaint);
        }
    }

    /**
     * The current drawable as a bitmap, rebuilt only when the drawable changes.
     */
    private Bitmap getBitmap() {
        Drawable drawable = getDrawable();
        // Compares by identity; a null drawable after null returns the cached null.
        if (drawable == shaderDrawable)
            return bitmap;
        shaderDrawable = drawable;
        bitmap = null;
        if (drawable instanceof BitmapDrawable) {
            bitmap = ((BitmapDrawable) drawable).getBitmap();
        } else if (drawable != null) {
            // Drawables with no intrinsic size report -1, so the view's size is used, at least 1
            // because a zero-sized bitmap cannot be created.
            int w = drawable.getIntrinsicWidth() > 0 ? drawable.getIntrinsicWidth() : Math.max(getWidth(), 1);
            int h = drawable.getIntrinsicHeight() > 0 ? drawable.getIntrinsicHeight() : Math.max(getHeight(), 1);
            bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(bitmap);
            drawable.setBounds(0, 0, w, h);
            drawable.draw(c);
        }
        return bitmap;
    }
}
