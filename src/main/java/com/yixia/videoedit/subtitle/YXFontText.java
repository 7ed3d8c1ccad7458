/*
 * Renders a subtitle string into RGBA pixel buffers that callers read back through getFontTextRGBA
 * and the width and height getters, where type 0 selects the main text image and any other value
 * selects the outline image. Setters store style values and raise isEdit only when a value
 * changes; getFontTextRGBA rebuilds the images through doneCreate while isEdit is set, and a
 * render that reaches its end clears it. Multi-line text is wrapped by StaticLayout at lineLength,
 * single-line text is drawn centred in its measured bounds, and both are padded by WIDTH_EXTEND
 * and HEIGHT_EXTEND. Gradient and outline styles are looked up by key in YXMapSourceMgr, so those
 * keys must be registered there before rendering.
 */
package com.yixia.videoedit.subtitle;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.Log;

import java.io.File;
import java.nio.Buffer;
import java.nio.ByteBuffer;

public class YXFontText {

    private static String TAG = "YXFontTextJava";

    /**
     * Scales by densityDpi / 160, e.g. at 480 dpi 8 dp gives 3 × 8 = 24 px.
     */
    public static float dp2px(float dp) {
        return Resources.getSystem().getDisplayMetrics().densityDpi / 160f * dp;
    }

    /**
     * Computed once at class load from the system display metrics and truncated to int, e.g. at
     * 480 dpi the padding is 24 px wide and 6 px tall.
     */
    private static final int WIDTH_EXTEND = (int) dp2px(8f);
    private static final int HEIGHT_EXTEND = (int) dp2px(2f);

    /**
     * One rendered image: pixel size, a reusable RGBA byte buffer, and length, the count of valid
     * bytes (width × height × 4), which is 0 when nothing was rendered; the buffer's capacity can
     * exceed length because it is reused.
     */
    class CYXImageBuffer {
        int width = 0;
        int height = 0;
        ByteBuffer buffer = null;
        int length = 0;
    }

    private String fontPath = "";
    /**
     * Fallback typeface file used by getTypeFace when fontPath cannot be loaded.
     */
    private String emojiPath = "/system/fonts/AndroidEmoji.ttf";
    private String text = "123汉子ABC465";
    private float fontSize = 30;
    private String fontColor = "#FFFFFF";
    /**
     * Only the value 1 turns bold on; isItalic below works the same way.
     */
    private int bold = 0;
    private boolean isMultiLine = true;
    /**
     * Wrap width in pixels passed to StaticLayout in the multi-line paths.
     */
    private int lineLength = 100;
    private float lineSpace = 1.0f;
    private int textAlign = 0;
    private int isItalic = 0;
    /**
     * Dirty flag; it starts true so the first getFontTextRGBA call renders.
     */
    boolean isEdit = true;
    private boolean useShadowLayer = true;

    /**
     * Keys into YXMapSourceMgr; null means no gradient or no outline pass.
     */
    private String gradientParamKey = null;
    private String shadowLayerParamKey = null;

    private CYXImageBuffer textImage = new CYXImageBuffer();
    private CYXImageBuffer textOutShadowLayerImage = new CYXImageBuffer();


    /**
     * Assigned only in setTextAlign and consumed by StaticLayout in the multi-line paths.
     */
    private Layout.Alignment mAlignment;

    /**
     * The bounds' offset is dropped and only their size kept, e.g. bounds (2, -30, 120, 8) of size
     * 118 × 38 with padding 24 and 6 give (0, 0, 142, 44).
     */
    private Rect getTargetRect(Rect rect, int widthExpand, int heightExpand) {
        Rect targetRect = new Rect();
        targetRect.set(0, 0, rect.width() + widthExpand, rect.height() + heightExpand);
        return targetRect;
    }

    /**
     * If loading fontPath throws, the emoji font is used when that file exists, otherwise the
     * default typeface. The italic setting is not applied to either fallback; bold 1 is applied to
     * whichever typeface results, synthesised when the font has no bold face.
     */
    private Typeface getTypeFace(String fontPath) {
        Typeface typeface;
        try {
            if (isItalic == 1) {
                typeface = Typeface.create(Typeface.createFromFile(fontPath), Typeface.ITALIC);
            } else {
                typeface = Typeface.createFromFile(fontPath);
            }
        } catch (Exception e) {
            if (fileIsExists(emojiPath)) {
                typeface = Typeface.createFromFile(emojiPath);
            } else {
                typeface = Typeface.DEFAULT;
            }
        }
        // OR-ing the style keeps any italic bit already on the typeface.
        return bold == 1 ? Typeface.create(typeface, typeface.getStyle() | Typeface.BOLD) : typeface;
    }

    /*将SYXGradientParam参数，转换成Java类*/
    private static LinearGradient getLinearGradientByKey(String keyString) {
        LinearGradient linearGradient;
        YXMapSourceMgr.SYXGradientParam gradientParam = YXMapSourceMgr.getGradientValueByKey(keyString);
        if (gradientParam != null)
        {
            linearGradient = new LinearGradient(gradientParam.x0, gradientParam.y0,
                                gradientParam.x1, gradientParam.y1,
                            gradientParam.color0, gradientParam.color1, gradientParam.tile);
        }
        else {
            linearGradient = null;
        }
        return linearGradient;
    }

    /*创建或编辑*/
    public int doneCreate() {
        int ret;
        // The outline is drawn only for multi-line text with a key; otherwise none is left over.
        textOutShadowLayerImage.length = 0;
        textOutShadowLayerImage.width = 0;
        textOutShadowLayerImage.height = 0;
        if (isMultiLine) {
            ret = doneCreateMulti(textImage, false);
            if (shadowLayerParamKey != null) {
                doneCreateMulti(textOutShadowLayerImage, true);
            }
        } else {
            ret = doneCreateSingle(textImage);
        }
        return ret;
    }

    /**
     * Sets only textImage width and height, leaving its length and buffer alone and isEdit
     * unchanged, and always returns 0; the single-line size matches doneCreateSingle, while the
     * multi-line size lacks the padding that doneCreateMulti adds.
     */
    public int doneComputeSize() {
        TextPaint textPaint = new TextPaint();
        int tempColor = Color.parseColor(fontColor);
        // Alpha is forced to 255, so any alpha in fontColor is discarded, e.g. "#80FF0000" renders
        // opaque red.
        int fontColor = Color.argb(255, Color.red(tempColor),
                Color.green(tempColor), Color.blue(tempColor));
        //字体颜色
        textPaint.setColor(fontColor);
        textPaint.setTextSize(fontSize);
        textPaint.setAntiAlias(true);
        /*Typeface.NORMAL：常规字体
        Typeface.BOLD：加粗字体
        Typeface.ITALIC：倾斜字体
        Typeface.BOLD_ITALIC：加粗倾斜字体*/
        textPaint.setTypeface(getTypeFace(fontPath));

        if (!isMultiLine) {
            Rect rect = new Rect();
            textPaint.getTextBounds(text, 0, text.length(), rect);

            Rect targetRect = getTargetRect(rect, WIDTH_EXTEND, HEIGHT_EXTEND);

            textImage.width = targetRect.width();
            textImage.height = targetRect.height();
        } else {
            // Mirrors the main-pass paint of doneCreateMulti so that the measured layout uses the
            // same settings.
            if (useShadowLayer) {
                textPaint.setShadowLayer(dp2px(2), 0, 0, Color.BLACK);
            }
            if (gradientParamKey != null) {
                LinearGradient linearGradient = getLinearGradientByKey(gradientParamKey);
                if (linearGradient != null) {
                    textPaint.setShader(linearGradient);
                }
            }

            // Spacing multiplier lineSpace with no extra spacing, and includepad true so the
            // font's padding is part of the height.
            StaticLayout staticLayout = new StaticLayout(text, textPaint, lineLength, mAlignment, lineSpace, 0, true);

            textImage.width = staticLayout.getWidth();
            textImage.height = staticLayout.getHeight();
        }

        return 0;
    }

    /*创建多个输入文字*/
    public int doneCreateMulti(CYXImageBuffer textImage, boolean useOutShadowLayer) {
        int ret = 0;
        Log.e(TAG, "call doneCreate");
        try {
            textImage.length = 0;
            textImage.width = 0;
            textImage.height = 0;

            if (null == text || text.length() <= 0) {
                return 0;
            }

            TextPaint textPaint = new TextPaint();

            int tempColor = Color.parseColor(fontColor);
            int fontColor = Color.argb(255, Color.red(tempColor),
                    Color.green(tempColor), Color.blue(tempColor));
            //字体颜色
            textPaint.setColor(fontColor);
            textPaint.setTextSize(fontSize);
            textPaint.setAntiAlias(true);
            /*Typeface.NORMAL：常规字体
            Typeface.BOLD：加粗字体
            Typeface.ITALIC：倾斜字体
            Typeface.BOLD_ITALIC：加粗倾斜字体*/
            textPaint.setTypeface(getTypeFace(fontPath));

            // The main pass may use the shadow and the gradient. The outline pass ignores both and
            // draws stroke plus its own shadow instead.
            if (!useOutShadowLayer) {
                if (useShadowLayer) {
                    textPaint.setShadowLayer(dp2px(2), 0, 0, Color.BLACK);
                }
                if (gradientParamKey != null) {
                    LinearGradient linearGradient = getLinearGradientByKey(gradientParamKey);
                    if (linearGradient != null) {
                        textPaint.setShader(linearGradient);
                    }
                }
            } else {
                try {
                    if (shadowLayerParamKey != null) {
                        /*获取参数，配置轮廓*/
                        YXMapSourceMgr.SYXShadowLayerParam layerParam = YXMapSourceMgr.getShadowLayerValueByKey(shadowLayerParamKey);
                        // enable0 of 0 marks the parameter set as disabled, giving -1 and an empty
                        // outline image.
                        if (layerParam != null && layerParam.enable0 != 0) {
                            textPaint.setStrokeWidth(layerParam.strokeWidth);
                            textPaint.setFakeBoldText(true);
                            textPaint.setStrokeJoin(Paint.Join.MITER);
                            textPaint.setStrokeCap(Paint.Cap.ROUND);
                            textPaint.setStrokeMiter(layerParam.strokeMiter);
                            // Filling plus stroking widens each glyph by the stroke, so the
                            // outline image holds a thickened copy of the text.
                            textPaint.setStyle(Paint.Style.FILL_AND_STROKE);

                            textPaint.setShadowLayer(layerParam.radius0, layerParam.dx0, layerParam.dy0, layerParam.shadowColor0);
                        } else {
                            ret = -1;
                        }
                    } else {
                        ret  = -1;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    return -1;
                }
                if(ret < 0){
                    return ret;
                }
            }

            StaticLayout staticLayout = new StaticLayout(text, textPaint, lineLength, mAlignment, lineSpace, 0, true);

            // E.g. a 200 × 80 layout at 480 dpi becomes a 224 × 86 image.
            textImage.width = staticLayout.getWidth() + WIDTH_EXTEND;
            textImage.height = staticLayout.getHeight() + HEIGHT_EXTEND;

            Bitmap textBitmap = Bitmap.createBitmap(textImage.width, textImage.height, Bitmap.Config.ARGB_8888);

            Canvas textCanvas = new Canvas(textBitmap);

            // Shifts by half the padding, (224 − 200) / 2 = 12 and (86 − 80) / 2 = 3, so the
            // layout sits centred; integer division drops an odd pixel.
            textCanvas.translate((textImage.width - staticLayout.getWidth()) / 2, (textImage.height - staticLayout.getHeight()) / 2);
            staticLayout.draw(textCanvas);

            // ARGB_8888 holds 4 bytes per pixel, e.g. 224 × 86 × 4 = 77056 bytes.
            int pixelCount = textImage.width * textImage.height;
            int textLength = pixelCount * 4;

            // The buffer is reused across renders and reallocated only when too small, so its
            // capacity grows but never shrinks.
            if (textImage.buffer == null || textLength > textImage.buffer.capacity()) {
                textImage.buffer = ByteBuffer.allocate(textLength);
            }
            ((Buffer) textImage.buffer).position(0);
            ((Buffer) textImage.buffer).limit(textLength);

            // The copy writes from the current position and advances it, so the position is
            // rewound afterwards for readers to start at byte 0.
            textBitmap.copyPixelsToBuffer(textImage.buffer);
            ((Buffer) textImage.buffer).position(0);
            ((Buffer) textImage.buffer).limit(textLength);
            textImage.length = textLength;
            ret = textLength;

        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
        isEdit = false;
        return ret;
    }

    /*创建单个输入文字*/
    public int doneCreateSingle(CYXImageBuffer textImage) {
        Log.e(TAG, "call doneCreate");
        int ret = 0;
        try {

            textImage.length = 0;
            textImage.width = 0;
            textImage.height = 0;

            if (null == text || text.length() <= 0) {
                return 0;
            }

            TextPaint textPaint = new TextPaint();

            int tempColor = Color.parseColor(fontColor);
            int fontColor = Color.argb(255, Color.red(tempColor),
                    Color.green(tempColor), Color.blue(tempColor));
            //字体颜色
            textPaint.setColor(fontColor);
            textPaint.setTextSize(fontSize);
            textPaint.setAntiAlias(true);
            /*Typeface.NORMAL：常规字体
            Typeface.BOLD：加粗字体
            Typeface.ITALIC：倾斜字体
            Typeface.BOLD_ITALIC：加粗倾斜字体*/
            textPaint.setTypeface(getTypeFace(fontPath));
            // With CENTER alignment the x passed to drawText is the horizontal middle of the text.
            textPaint.setTextAlign(Paint.Align.CENTER);

            Rect rect = new Rect();
            // Tight ink bounds measured relative to the baseline, so top is negative.
            textPaint.getTextBounds(text, 0, text.length(), rect);

            Rect targetRect = getTargetRect(rect, WIDTH_EXTEND, HEIGHT_EXTEND);

            Paint.FontMetricsInt fontMetricsInt = textPaint.getFontMetricsInt();
            // Centres the font's metric box in the image; with top 0, height 44, metrics top −32
            // and bottom 8, baseline = (44 − 8 + 32) / 2 = 34, placing the box from 2 to 42.
            int baseline = (targetRect.bottom + targetRect.top - fontMetricsInt.bottom - fontMetricsInt.top) / 2;

            textImage.width = targetRect.width();
            textImage.height = targetRect.height();

            Bitmap textBitmap = Bitmap.createBitmap(textImage.width, textImage.height, Bitmap.Config.ARGB_8888);

            Canvas textCanvas = new Canvas(textBitmap);

            textCanvas.drawText(text, targetRect.centerX(), baseline, textPaint);

            int pixelCount = textImage.width * textImage.height;
            int textLength = pixelCount * 4;

            if (textImage.buffer == null || textLength > textImage.buffer.capacity()) {
                textImage.buffer = ByteBuffer.allocate(textLength);
            }
            ((Buffer) textImage.buffer).position(0);
            ((Buffer) textImage.buffer).limit(textLength);

            textBitmap.copyPixelsToBuffer(textImage.buffer);
            ((Buffer) textImage.buffer).position(0);
            ((Buffer) textImage.buffer).limit(textLength);
            textImage.length = textLength;
            ret = textLength;

        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
        isEdit = false;
        return ret;
    }

    /**
     * Re-renders first when isEdit is set, then copies length bytes from the image chosen by
     * nTextType into buffer starting at index 0, so buffer must hold at least that many bytes;
     * returns the count copied, 0 when that image is empty.
     */
    public int getFontTextRGBA(byte[] buffer, int nTextType) {
        Log.e(TAG, "call getFontTextRGBA");
        int length = 0;
        if (isEdit) {
            doneCreate();
        }


        if (nTextType == 0) {

            length = textImage.length;
            if (length > 0) {
                ((Buffer) textImage.buffer).position(0);
                textImage.buffer.get(buffer, 0, length);
            }

        } else {

            length = textOutShadowLayerImage.length;
            if (length > 0) {
                ((Buffer) textOutShadowLayerImage.buffer).position(0);
                textOutShadowLayerImage.buffer.get(buffer, 0, length);
            }
        }

        return length;
    }

    /**
     * Does not render; it reports the last size set by doneCreate or doneComputeSize.
     */
    public int getFontTextWidth(int nTextType) {
        Log.e(TAG, "call getFontTextWidth");
        if (nTextType == 0) {
            return textImage.width;
        } else {
            return textOutShadowLayerImage.width;
        }
    }

    /**
     * Same as getFontTextWidth, for the height.
     */
    public int getFonttextHeight(int nTextType) {
        Log.e(TAG, "call getFontTextWidth");
        if (nTextType == 0) {
            return textImage.height;
        } else {
            return textOutShadowLayerImage.height;
        }
    }

    public int getBold() {
        return bold;
    }

    public String getFontPath() {
        return fontPath;
    }

    public float getFontSize() {
        return fontSize;
    }

    public int getLineLength() {
        return lineLength;
    }

    public float getLineSpace() {
        return lineSpace;
    }

    public String getText() {
        return text;
    }

    public int getTextAlign() {
        return textAlign;
    }

    public boolean isMultiLine() {
        return isMultiLine;
    }

    /**
     * Like every setter here, it raises isEdit only on a changed value and never lowers it.
     */
    public void setBold(int bold) {
        if (this.bold != bold) {
            isEdit = true;
        }
        this.bold = bold;
    }

    public void setFontColor(String fontColor) {
        if (!this.fontColor.equals(fontColor)) {
            isEdit = true;
        }
        this.fontColor = fontColor;
    }

    public void setFontPath(String fontPath) {
        if (this.fontPath.compareTo(fontPath) != 0) {
            isEdit = true;
        }
        this.fontPath = fontPath;
    }

    public void setFontSize(float fontSize) {
        // Differences up to 0.0001 count as equal and do not trigger a re-render.
        if (Math.abs(this.fontSize - fontSize) > 0.0001f) {
            isEdit = true;
        }
        this.fontSize = fontSize;
    }

    public void setLineLength(int lineLength) {
        if (this.lineLength != lineLength) {
            isEdit = true;
        }
        this.lineLength = lineLength;
    }

    public void setLineSpace(float lineSpace) {
        if (this.lineSpace != lineSpace) {
            isEdit = true;
        }
        this.lineSpace = lineSpace;
    }

    public void setMultiLine(boolean nIsMultiLine) {
        if (isMultiLine != nIsMultiLine) {
            isEdit = true;
        }
        isMultiLine = nIsMultiLine;
    }

    /**
     * Any non-zero value means on; isEdit is raised only when the on or off state flips, e.g. 1
     * followed by 5 does not re-render.
     */
    public void setShadowLayer(int nUseShadowLayer) {
        if (nUseShadowLayer == 0 && useShadowLayer) {
            isEdit = true;
        } else if (nUseShadowLayer != 0 && !useShadowLayer) {
            isEdit = true;
        }
        useShadowLayer = nUseShadowLayer != 0;
    }

    /**
     * The three branches cover null to key, key to null, and a different key; passing an equal key
     * leaves isEdit as it was.
     */
    public void setGradientKey(String keyString) {
        if (keyString != null && gradientParamKey == null) {
            isEdit = true;
        } else if (keyString == null && gradientParamKey != null) {
            isEdit = true;
        } else if (keyString != null && gradientParamKey != null && gradientParamKey.compareTo(keyString) != 0) {
            isEdit = true;
        }

        gradientParamKey = keyString;
    }
    public void setShadowLayerKey(String keyString){
        if (keyString != null && shadowLayerParamKey == null) {
            isEdit = true;
        } else if (keyString == null && shadowLayerParamKey != null) {
            isEdit = true;
        } else if (keyString != null && shadowLayerParamKey != null && shadowLayerParamKey.compareTo(keyString) != 0) {
            isEdit = true;
        }
        shadowLayerParamKey = keyString;
    }

    public void setText(String nText) {
        if (text.compareTo(nText) != 0) {
            isEdit = true;
        }
        text = nText;
    }

    public void setTextAlign(int ntTextAlign) {

        if (this.textAlign != ntTextAlign) {
            isEdit = true;
        }
        this.textAlign = ntTextAlign;

        // Values outside 0 to 2 lay out like 0, yet still count as a change above, e.g. 0 to 7
        // triggers a re-render with the same layout.
        switch (ntTextAlign) {
            case 0:
                mAlignment = Layout.Alignment.ALIGN_NORMAL;
                break;
            case 1:
                mAlignment = Layout.Alignment.ALIGN_CENTER;
                break;
            case 2:
                mAlignment = Layout.Alignment.ALIGN_OPPOSITE;
                break;
            default:
                mAlignment = Layout.Alignment.ALIGN_NORMAL;
                break;
        }
    }

    public void setItalic(int nIsItalic) {
        if (nIsItalic != isItalic) {
            isEdit = true;
        }
        isItalic = nIsItalic;
    }

    /**
     * Any exception counts as missing, e.g. a null path makes the File constructor throw
     * NullPointerException and false is returned.
     */
    public static boolean fileIsExists(String strFile) {
        try {
            File f = new File(strFile);
            if (!f.exists()) {
                return false;
            } else {
                return true;
            }

        } catch (Exception e) {
            return false;
        }
    }
}
