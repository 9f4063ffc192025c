/*
 * Draws a frequency-response chart on a translucent SurfaceView: a grid of gain rows and
 * logarithmic frequency columns from 20 Hz to 20 kHz, plus one or more curves built from HlpData
 * items supplied by DspDataManager's handler. surfaceChanged derives all geometry from the surface
 * size and renders the grid once into cacheBitmap. updateView then locks the surface, copies that
 * bitmap and draws the curves on top. Which curves appear depends on DspDataManager's type checks:
 * three colored items, a single item through drawCurve, or one curve built inline. The public
 * setters and refresh methods change or refetch currentItem and redraw; nothing is drawn until
 * surfaceChanged has set a non-zero width.
 */
package com.fensaro.rotate.rotate.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.apkfuns.logutils.LogUtils;
import com.fensaro.rotate.rotate.audio.DspDataManager;
import com.fensaro.rotate.rotate.protocol2.HlpData;
import com.fensaro.rotate.rotate.rum.R;

public class HLPView extends SurfaceView implements SurfaceHolder.Callback {

    private float halfSpacing;
    private int width;
    private int height;
    private float lineSpacing;
    /**
     * Grid frequencies in steps of 10 up to 100, of 100 up to 1000, of 1000 up to 10000, then
     * 20000, 28 entries in all; each gets a vertical line, but drawBackGround labels only some of
     * them.
     */
    private int[] hz = {20, 30, 40, 50, 60, 70, 80, 90, 100, 200, 300, 400, 500, 600, 700, 800, 900, 1000, 2000, 3000, 4000, 5000, 6000, 7000, 8000, 9000, 10000, 20000};
    /**
     * Subtracted in freqToX so that 20 Hz (20/10 = 2) lands exactly on marginLeft; 20 kHz then
     * lands three decades to the right, which is why decadeWidth is a third of the plot width.
     */
    private double offset = Math.log10(2);
    /**
     * One label per horizontal grid row, top to bottom; odd rows stay blank, so the labels step 10
     * dB every two rows. The array must keep 11 entries to match the 0..10 loop in drawBackGround.
     */
    private static final String[] gainStr =
            {"20", "", "10", "", "0", "", "-10", "", "-20", "", "-30"};
    /**
     * Item drawn highlighted; refresh, onSpeakTypeChanged and setSpeakType replace it, while
     * setHlpHz and setHlptype edit it in place.
     */
    private HlpData currentItem;
    private int marginTop = 65;
    private int marginBottom = 50;
    private int marginLeft = 100;
    private int marginRight = 45;
    private Paint gridPaint;  //网格和文字
    private Paint yellowPaint;  //画笔
    private Paint purplePaint;  //画笔
    private Paint greenPaint;  //画笔
    /**
     * Paint for currentItem in three-item mode, picked in updateView by matching speak type; it
     * keeps its value from the previous draw when no item matches, and starts as yellow.
     */
    private Paint currentPaint;
    /**
     * One Path reused by every curve; each drawing step resets it before building, so it carries
     * nothing between draws.
     */
    private Path path;
    private SurfaceHolder holder;
    /**
     * Grid and labels, rendered once per surface size and copied onto the surface at the start of
     * every updateView; null until the first surfaceChanged with a non-zero width.
     */
    private Bitmap cacheBitmap;
    private boolean isWide; //判断横竖屏
    private float decadeWidth;
    /**
     * Y of grid row index 5, the flat level of every curve, midway between the rows labelled 0 and
     * -10.
     */
    private float baselineY;

    public HLPView(Context context) {
        this(context, null);
    }


    public HLPView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public HLPView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs);
        // Fetched before the surface exists; drawing waits for surfaceChanged.
        currentItem = DspDataManager.getInstance().getHandler().getCurrentHlpData();
        gridPaint = new Paint();
        gridPaint.setColor(Color.WHITE);
        gridPaint.setStyle(Style.FILL);
        gridPaint.setTextSize(35);

        yellowPaint = new Paint();
        yellowPaint.setStrokeWidth(4);
        yellowPaint.setColor(context.getResources().getColor(R.color.coloryellow));
        yellowPaint.setStyle(Style.STROKE);
        yellowPaint.setTextSize(35);

        purplePaint = new Paint();
        purplePaint.setStrokeWidth(4);
        purplePaint.setColor(context.getResources().getColor(R.color.colorpurple));
        purplePaint.setStyle(Style.STROKE);
        purplePaint.setTextSize(35);

        greenPaint = new Paint();
        greenPaint.setStrokeWidth(4);
        greenPaint.setColor(context.getResources().getColor(R.color.colorgreen));
        greenPaint.setStyle(Style.STROKE);
        greenPaint.setTextSize(35);

        currentPaint = yellowPaint;

        path = new Path();
        holder = this.getHolder();
        // The translucent format lets whatever lies behind the surface show through the areas
        // cleared to transparent.
        holder.setFormat(PixelFormat.TRANSLUCENT);
        // Registering the callback is what brings surfaceChanged, and with it all sizing and the
        // first draw.
        holder.addCallback(this);
    }

    private void drawBackGround() {
        LogUtils.a("start drawBackGround width:" + width);
        // width stays 0 until surfaceChanged runs, so there is nothing yet to size the bitmap by.
        if (width == 0) {
            return;
        }
        LogUtils.a("drawBackGround start:");
        cacheBitmap = Bitmap.createBitmap(width, height, Config.ARGB_8888);
        cacheBitmap.eraseColor(Color.argb(0, 0, 0, 0));
        Canvas canvas = new Canvas(cacheBitmap);  //缓存的画布
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        canvas.drawText("Gain", 5, 35, gridPaint);
        // Eleven rows lineSpacing apart run from marginTop down to height - marginBottom, each
        // label drawn 15 px below its row.
        for (int i = 0; i <= 10; i++) {
            int backY = (int) (marginTop + i * lineSpacing);
            canvas.drawLine(marginLeft, backY, width - marginRight, backY, gridPaint);
            canvas.drawText(gainStr[i], 10, backY + 15, gridPaint);
        }
        canvas.drawText("[dB]", 5, height - 5, gridPaint);
        canvas.drawLine(marginLeft, marginTop, marginLeft, height - marginBottom, gridPaint);
        for (int i = 0; i < hz.length; i++) {
            float x = freqToX(hz[i]);
            canvas.drawLine(x, marginTop, x, height - marginBottom, gridPaint);
            // Reduces the frequency to its leading factor: 500 → 50 → 5 and 2000 → 200 → 20 → 2,
            // while 100 and 1000 stop at 10 because the loop only runs above 10. This labels 20,
            // 50, 100, 200, 500, 1K, 2K, 5K, 10K and 20K.
            int leadingDigit = hz[i] / 10;
            while (leadingDigit > 10) {
                leadingDigit = leadingDigit / 10;
            }
            if (leadingDigit == 2 || leadingDigit == 5 || leadingDigit == 10) {
                // Values of 1000 and up are shown in thousands with a K suffix, e.g. 2000 → "2K".
                String str = hz[i] >= 1000 ? (hz[i] / 1000) + "K" : hz[i] + "";
                // Only a wide surface has room to append the unit after the 500 label.
                if (isWide && hz[i] == 500) {
                    str += " [Hz]";
                }
                canvas.drawText(str, x - 20, height - 5, gridPaint);
            }
        }
        // Shows the new grid at once together with the current curves.
        updateView();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width,
                               int height) {
        this.width = width;
        this.height = height;
        // All geometry comes from here. Example: 1000x600 gives lineSpacing (600-50-65)/10 = 48.5,
        // halfSpacing 24.25 and baselineY = 65 + 5*48.5 = 307.5. decadeWidth = 855/3 = 285, using
        // integer division before the float conversion.
        lineSpacing = (height - marginBottom - marginTop) / 10f;
        decadeWidth = (width - marginLeft - marginRight) / 3;
        this.halfSpacing = lineSpacing / 2;
        // True when width exceeds twice the height; used only to decide whether the 500 label
        // carries the unit.
        this.isWide = width > height + height;
        baselineY = marginTop + lineSpacing * 5;
        // startX is only a seed that drawCurve overwrites; rightX and bottomY are the plot's right
        // and bottom edges, where the curve loops stop.
        startX = marginLeft;
        rightX = width - marginRight;
        bottomY = height - marginBottom;
        LogUtils.a("surfaceChanged:" + width + "h:" + height + " height_space:" + lineSpacing);
        // All the fields above must be set first, since the grid and updateView read every one of
        // them.
        drawBackGround();
    }


    @Override
    public void surfaceCreated(SurfaceHolder holder) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }

    //移动波峰到文字左边
    private void drawCurve(HlpData curveData, Canvas canvas, Paint paint) {
        // Draws one item with the given paint, reusing the shared path and overwriting the startX
        // field. The first part starts at freqToOffsetX(getHz()) and descends to the right. The
        // second part starts at freqToX(getHzHigh()) and descends to the left. A flat line at
        // baselineY joins them.
        path.reset();
        // freqToOffsetX lies 2 * marginLeft to the left of freqToX; with the 1000x600 geometry,
        // 200 Hz starts at 185 rather than 385.
        startX = freqToOffsetX(curveData.getHz());//移动波峰到文字左边
        // Holds the unmoved start, since the loop advances startX; it later anchors the flat
        // joining line.
        float startTempX = startX;
        float startY = baselineY;
        if (curveData.hasHighHlp()) {
            LogUtils.a("==Lp startx:" + startX + " marginLeft:" + marginLeft);
            //因为波纹和文字公用屏幕边界位置判断,当startX移动到文字左边后,startX小于marginLeft
            if (startX < marginLeft) {
                path.moveTo(marginLeft, startY);
            } else {
                path.moveTo(startX, startY);
            }
            // Step per point is decadeWidth / (type * 52), so higher types bend more steeply:
            // 285/52 ≈ 5.5 px for type 1, about 2.7 px for type 2. For type 0 the float division
            // yields a non-finite value, and the check below keeps it unused.
            float move_curve_width = decadeWidth / (curveData.getHlpType() * 52);
            if (curveData.getHlpType() == 0) {
                path.lineTo(width - marginRight, startY);
            } else {
                // 157 steps take m/100 from 0 to 1.56 radians, just under π/2, so the per-step
                // drop halfSpacing * (1 - cos) grows from 0 to almost halfSpacing and the curve
                // steepens as it goes.
                for (int m = 0; m < 157; m++) {
                    startX += move_curve_width;
                    startY += halfSpacing * (1 - Math.cos(m / 100.0d));
                    // Points still left of the plot only move the pen, so nothing is drawn over
                    // the gain labels.
                    if (startX < marginLeft) {
                        path.moveTo(startX, startY);
                        LogUtils.b("1move to :" + startX + "_" + startY);
                    } else {
                        path.lineTo(startX, startY);
                    }
                    if (startY > bottomY || startX > rightX) {
                        break;
                    }
                }
            }
            LogUtils.a("llpStartx:" + startTempX + " startx:" + startX);
            canvas.drawPath(path, paint);
        } else {
            // Without the first part, the joining line starts from the right edge instead.
            startTempX = width - marginRight;
        }
        if (curveData.hasHlp()) {
            LogUtils.a("draw hlp:");
            float hlpTempStartX = freqToX(curveData.getHzHigh());
            path.reset();
            // Flat segment along the baseline from the first part's start, or the right edge, to
            // the second part's corner.
            path.moveTo(startTempX, baselineY);
            path.lineTo(hlpTempStartX, baselineY);
            float move_curve_width = decadeWidth / (curveData.getHlpTypeHigh() * 52);
            startX = hlpTempStartX;
            startY = baselineY;
            if (curveData.getHlpTypeHigh() == 0) {
                path.lineTo(marginLeft, baselineY);
            } else {
                for (int m = 0; m < 157; m++) {
                    startX -= move_curve_width;
                    startY += halfSpacing * (1 - Math.cos(m / 100.0d));
                    // Mirror of the first loop: points right of the plot only move the pen, and
                    // the walk ends past the bottom or left edge.
                    if (startX > rightX) {
                        path.moveTo(startX, startY);
                    } else {
                        path.lineTo(startX, startY);
                    }
                    if (startY > bottomY || startX < marginLeft) {
                        break;
                    }
                }
            }
            LogUtils.a("hlpStartx:" + hlpTempStartX + " startx:" + startX);
            canvas.drawPath(path, paint);
        } else {
            // With only the first part, a flat line from the left edge to its start completes the
            // level; with neither part, it spans the whole plot.
            if (startTempX > marginLeft) {
                canvas.drawLine(marginLeft, baselineY, startTempX, baselineY, paint);
            }
        }

    }

    /**
     * Moving x for drawCurve's loops; updateView uses a local of the same name instead.
     */
    private float startX;//计算高通波峰移动位置使用计算此坐标

    /**
     * x = marginLeft + decadeWidth * log10((hz / 10) / 2), with integer division, so 25 maps like 20.
     * With decadeWidth 285, 200 Hz gives 100 + 285 = 385.
     */
    private float freqToX(int hz) {
        return (float) (decadeWidth * (Math.log10(hz / 10) - offset) + marginLeft);
    }

    /**
     * Same mapping as freqToX shifted left by 2 * marginLeft: 20 Hz gives -marginLeft, so a curve
     * start can fall left of the plot.
     */
    private float freqToOffsetX(int hz) {
        return (float) (decadeWidth * (Math.log10(hz / 10) - offset) - marginLeft);
    }

    private float rightX;
    private float bottomY;

    private void updateView() {
        LogUtils.a("updateView width:" + width);
        if (width == 0) {
            return;
        }
        // lockCanvas can return null when the surface is not ready; returning then also skips
        // unlockCanvasAndPost, which must only follow a successful lock.
        Canvas canvas = holder.lockCanvas();//先锁定当前surfaceView的画布
        if (canvas == null) {
            return;
        }
        // Cleared to transparent so no earlier curve remains under the new frame.
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        if (cacheBitmap != null) {
            canvas.drawBitmap(cacheBitmap, 0, 0, null);
        }
        // A sixth of a decade, e.g. 285 / 6 = 47.5 px; only the inline branch below uses this
        // shift.
        float stepX = decadeWidth / 6;


        float startX = freqToX(currentItem.getHz());
        // Speak type 2 shifts the start left by stepX, every other speak type shifts it right.
        if (currentItem.getSpeakType() == 2) {
            startX = startX - stepX;
        } else {
            startX = startX + stepX;
        }
        float startY = baselineY;//y占表格中间部分
        path.reset();
        // Three-item mode draws each item whose speak type differs from currentItem's in its own
        // color, then draws currentItem last so it lies on top; if several slots match, the later
        // slot's color wins.
        if (DspDataManager.isType40Or56()) {
            if (DspDataManager.isType56()) {
                HlpData yellowData = DspDataManager.getInstance().getHandler().getHlpData(0);
                if (yellowData.getSpeakType() != currentItem.getSpeakType()) {
                    drawCurve(yellowData, canvas, yellowPaint);
                } else {
                    currentPaint = yellowPaint;
                }
                HlpData purpleData = DspDataManager.getInstance().getHandler().getHlpData(1);
                if (purpleData.getSpeakType() != currentItem.getSpeakType()) {
                    drawCurve(purpleData, canvas, purplePaint);
                } else {
                    currentPaint = purplePaint;
                }
                HlpData greenData = DspDataManager.getInstance().getHandler().getHlpData(2);
                if (greenData.getSpeakType() != currentItem.getSpeakType()) {
                    drawCurve(greenData, canvas, greenPaint);
                } else {
                    currentPaint = greenPaint;
                }
                drawCurve(currentItem, canvas, currentPaint);
            } else {
                // Otherwise within this branch only currentItem is drawn, in yellow.
                drawCurve(currentItem, canvas, yellowPaint);
            }
        } else {
            // Outside both types the curve is built inline, and type 0 is a flat line across the
            // plot.
            if (currentItem.getHlpType() == 0) {
                path.moveTo(marginLeft, startY);
                path.lineTo(width - marginRight, startY);
            } else {
                if (currentItem.getSpeakType() == 2) {
                    // Speak type 2 runs flat from the left edge to startX, then descends to the
                    // right; the flat part is skipped when startX is already left of the plot.
                    if (startX > marginLeft) {
                        path.moveTo(marginLeft, startY);
                        path.lineTo(startX, startY);
                    }
                    stepX = decadeWidth / (currentItem.getHlpType() * 52);
                    for (int m = 0; m < 157; m++) {
                        startX += stepX;
                        startY += halfSpacing * (1 - Math.cos(m / 100.0d));
                        if (startX < marginLeft) {
                            path.moveTo(startX, startY);
                        } else {
                            path.lineTo(startX, startY);
                        }
                        if (startY > bottomY) {
                            break;
                        }
                        if (startX > rightX) {
                            break;
                        }
                    }
                } else {
                    // Other speak types mirror it: flat from the right edge to startX, then
                    // descending to the left.
                    if (startX < rightX) {
                        path.moveTo(rightX, startY);
                        path.lineTo(startX, startY);
                    }
                    stepX = decadeWidth / (currentItem.getHlpType() * 52);
                    for (int m = 0; m < 157; m++) {
                        startX -= stepX;
                        startY += halfSpacing * (1 - Math.cos(m / 100.0d));
                        if (startX > rightX) {
                            path.moveTo(startX, startY);
                        } else {
                            path.lineTo(startX, startY);
                        }
                        if (startY > bottomY) {
                            break;
                        }
                        if (startX < marginLeft) {
                            break;
                        }
                    }
                }
            }
            canvas.drawPath(path, yellowPaint);
        }
        // Posts the frame; every path that locked the canvas reaches here.
        holder.unlockCanvasAndPost(canvas);//更新屏幕
    }

    public void refresh() {
        // Refetches from the handler to pick up changes made elsewhere, then redraws.
        currentItem = DspDataManager.getInstance().getHandler().getCurrentHlpData();
        updateView();
    }

    public void onSpeakTypeChanged() {
        currentItem = DspDataManager.getInstance().getHandler().getCurrentHlpData();
        LogUtils.a("speakTypeChange:" + currentItem);
        updateView();
    }

    public void setHlpHz(int hzvalue) {
        // Edits the held item in place without refetching it from the handler.
        currentItem.setHz(hzvalue);
        updateView();
    }

    public void setHlptype(int hlptype) {
        currentItem.setHlpType(hlptype);
        updateView();
    }

    public void setSpeakType(int speakerType) {
        // The handler is updated first so that getCurrentHlpData returns the item for the new
        // speak type.
        DspDataManager.getInstance().getHandler().setSpeakType(speakerType);
        currentItem = DspDataManager.getInstance().getHandler().getCurrentHlpData();

        LogUtils.a("setSpeakType:" + currentItem);
        updateView();
    }
}
