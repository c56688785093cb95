/*
 * Draws one square tile of the puzzle grid on an Android Canvas in one of four styles: its number,
 * its number with diagonal hatching, a pre-rendered sound-wave bitmap, or a supplied image. moveTo
 * keeps the border path, bounds and top-left corner in step, and draw reads whichever of them the
 * style needs. The paints are static and created by the first tile built, so all tiles share them.
 * Each new tile replaces the wave paints' gradient shaders, so buildWaveform uses the gradient of
 * the most recently built tile. Tiles compare by index.
 */
package com.syronex.taquin80;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;

public class TileView implements Comparable<TileView> {
    /**
     * Bounds of borderPath, recomputed together with the outline after every move.
     */
    private RectF bounds;
    private Path outline = new Path();
    private Path borderPath;
    private int index;
    /**
     * Top-left corner where bitmaps are drawn; moveTo keeps it equal to the corner of the border
     * path.
     */
    private float x, y;
    private String label;
    /**
     * hasWave becomes true only in buildWaveform; until then the sound-wave style draws just the
     * border.
     */
    private boolean hasWave = false, highlighted = false, selected;
    private Bitmap checkBitmap, image, waveBitmap, redWaveBitmap, checkWaveBitmap, redCheckWaveBitmap;
    private short[] samples;
    private GameConstants.SquareState style = GameConstants.SquareState.SQUARE_SHOW_FIGURE;
    private static Paint blackTextPaint, blackWavePaint, redWavePaint, borderPaint;
    private static Paint bitmapPaint;
    private static Rect scratchBounds = new Rect();

    TileView(int index, float x, float y, float size,
                    GameConstants.SquareState style, Bitmap checkBitmap) {
        this.index = index;
        this.x = x;
        this.y = y;
        this.checkBitmap = checkBitmap;
        setStyle(style);
        // Labels count from one, so index 0 shows "1".
        label = Integer.toString(this.index + 1);
        selected = false;
        if (blackTextPaint == null) {
            blackTextPaint = new Paint();
            blackTextPaint.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD));
            blackTextPaint.setTextAlign(Paint.Align.CENTER);
            blackTextPaint.setTextSize(100.f);
            blackTextPaint.setStrokeWidth(5.f);
            blackTextPaint.setColor(Color.BLACK);
            blackTextPaint.setAntiAlias(true);
        }
        if (blackWavePaint == null) {
            blackWavePaint = new Paint();
            blackWavePaint.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD));
            blackWavePaint.setTextAlign(Paint.Align.CENTER);
            blackWavePaint.setTextSize(100.f);
            blackWavePaint.setStrokeWidth(5.f);
            blackWavePaint.setColor(Color.BLACK);
            blackWavePaint.setAntiAlias(true);
        }
        if (redWavePaint == null) {
            redWavePaint = new Paint();
            redWavePaint.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD));
            redWavePaint.setTextAlign(Paint.Align.CENTER);
            redWavePaint.setTextSize(100.f);
            redWavePaint.setStrokeWidth(5.f);
            redWavePaint.setColor(Color.RED);
            redWavePaint.setAntiAlias(true);
        }
        if (bitmapPaint == null) {
            bitmapPaint = new Paint();
            bitmapPaint.setAntiAlias(true);
            bitmapPaint.setFilterBitmap(true);
            bitmapPaint.setDither(true);
        }
        if (borderPaint == null) {
            borderPaint = new Paint();
        }
        // The border colour is set on every construction, even when the shared paint already
        // exists.
        borderPaint.setColor(0xFF5E7090);
        borderPaint.setAntiAlias(true);

        bounds = new RectF();
        borderPath = new Path();
        // With zero corner radii the rounded rectangle is a plain square of the given size.
        borderPath.addRoundRect(new RectF(this.x, this.y, this.x + size, this.y + size),
                0.0f, 0.0f, Path.Direction.CW);
        updateBounds();
        // midY is the absolute vertical centre of the tile. For a tile at y 100 with size 200,
        // the gradient runs from y 500 up to y 400 and mirrors beyond that.
        float midY = (bounds.top + bounds.bottom) / 2.0f;
        // The gradient runs vertically at the tile's left edge, white at the start point and blue
        // at the end.
        Shader fade = new LinearGradient(bounds.left, bounds.bottom + midY,
                bounds.left, bounds.bottom + midY + (bounds.top - bounds.bottom) / 2.0f,
                Color.WHITE, Color.BLUE,
                Shader.TileMode.MIRROR);
        blackWavePaint.setShader(fade);
        fade = new LinearGradient(bounds.left, bounds.bottom + midY,
                bounds.left, bounds.bottom + midY + (bounds.top - bounds.bottom) / 2.0f,
                Color.WHITE, Color.RED,
                Shader.TileMode.MIRROR);
        redWavePaint.setShader(fade);
    }

    private void updateBounds() {
        borderPath.computeBounds(bounds, false);
        outline.set(borderPath);
    }

    @Override
    public int compareTo(final TileView aView) {
        // Returns -1, 0 or 1 by index alone, so tiles sort in label order and two tiles with the
        // same index compare equal.
        if (getIndex() >= aView.getIndex()) {
            return getIndex() > aView.getIndex() ? 1 : 0;
        }
        return -1;
    }

    void draw(Canvas canvas) {
        Bitmap bitmap;
        switch(style) {
            case SQUARE_SHOW_FIGURE:
                canvas.drawPath(outline, borderPaint);

                // getTextBounds measures glyphs relative to the baseline, so its centre is
                // negative for glyphs above it. Subtracting that centre moves the baseline down
                // until the glyphs are centred; for bounds from -70 to 0 the baseline lands 35
                // below the tile centre.
                blackTextPaint.getTextBounds(label, 0,
                        label.length(), scratchBounds);
                canvas.drawText(label, bounds.centerX(),
                        bounds.centerY() - scratchBounds.centerY(), blackTextPaint);
                return;
            case SQUARE_SHOW_FIGURE_HATCHED:
                canvas.drawPath(outline, borderPaint);

                blackTextPaint.getTextBounds(label, 0,
                        label.length(), scratchBounds);
                canvas.drawText(label, bounds.centerX(),
                        bounds.centerY() - scratchBounds.centerY(), blackTextPaint);
                // gap is the full width, and each step moves a tenth of it. For a width of 200,
                // step 1 runs from 20 right of the top-left corner to 20 above the bottom-right
                // corner, with a mirror line starting 20 below the top-left corner. Step 0 draws
                // the main diagonal twice.
                float gap = (bounds.right - bounds.left);
                for(int i = 0; i < 10 ; i++) {
                    float offset = i * gap / 10.0f;
                    canvas.drawLine(bounds.left + offset, bounds.top,
                                    bounds.right, bounds.bottom - offset,
                                    blackTextPaint);
                    canvas.drawLine(bounds.left, bounds.top + offset,
                                    bounds.right - offset, bounds.bottom,
                                    blackTextPaint);
                }
                return;
            case SQUARE_SHOW_SOUND_WAVE:
                canvas.drawPath(outline, borderPaint);
                // Without a built waveform only the border is drawn.
                if (hasWave) {
                    // Highlighted picks the red copies, and selected picks the copies with the
                    // check bitmap drawn on top.
                    if (highlighted) {
                        if (selected) {
                            bitmap = redCheckWaveBitmap;
                        } else {
                            bitmap = redWaveBitmap;
                        }
                    } else if (selected) {
                        bitmap = checkWaveBitmap;
                    } else {
                        bitmap = waveBitmap;
                    }
                } else {
                    return;
                }
                break;
            case SQUARE_SHOW_IMG:
                canvas.drawPath(outline, borderPaint);
                // A tile with no image set shows only its border.
                if (image != null) {
                    bitmap = image;
                } else {
                    return;
                }
                break;
            default:
                return;
        }
        // The bitmap is drawn at its own size from the tile's top-left corner, so it has to be
        // tile-sized to fill the square.
        canvas.drawBitmap(bitmap, x, y, bitmapPaint);
    }

    int getIndex() {
        return index;
    }

    boolean isLastTile() {
        // True only for the highest index; on a 4 by 4 grid that is 15.
        return index == GameConstants.gridSize * GameConstants.gridSize - 1;
    }

    void moveTo(float newX, float newY) {
        float translateX = newX - this.x;
        float translateY = newY - this.y;
        // Only the path is translated; bounds and outline are then recomputed from it, so both
        // move with the tile.
        borderPath.offset(translateX, translateY);
        updateBounds();
        x = newX;
        y = newY;

    }

    void setSelected(boolean value) {
        selected = value;
    }

    void setStyle(GameConstants.SquareState value) {
        style = value;
    }

    void setHighlighted(boolean value) {
        highlighted = value;
    }
    void setImage(Bitmap bitmap) {
        image = bitmap;
    }
    void setSamples(short [] data) {
        samples = data;
    }
    /**
     * Renders the samples into four tile-sized bitmaps: black or red, each with and without the
     * check bitmap centred on top. It needs setSamples first and at least one sample.
     */
    void buildWaveform(short minSample, short maxSample) {
        hasWave = true;
        float totalLength = bounds.right - bounds.left;
        float totalHeight = bounds.bottom - bounds.top;
        // Samples are spread evenly across the width: 201 samples over 200 pixels give one pixel
        // per step, and the last sample lands on the right edge.
        float incrementX = totalLength / (samples.length - 1);
        float prevX = 0, nextX = 0;
        float originVerticalShift = totalHeight / 2.0f;
        // Each sample is scaled by height over maxSample - minSample and shifted down by half the
        // height. With a height of 200 and a difference of 4000, a sample of 1000 lands at y 150.
        float prevY = samples[0] * totalHeight / (maxSample - minSample) + originVerticalShift;
        float currentY;
        // The bitmap size truncates the float bounds, so a width of 199.6 gives 199 pixels.
        int outputWidth = (int)totalLength;
        int outputHeight = (int)totalHeight;
        waveBitmap = Bitmap.createBitmap(outputWidth, outputHeight, Bitmap.Config.ARGB_8888);
        Canvas waveCanvas = new Canvas(waveBitmap);
        redWaveBitmap = Bitmap.createBitmap(outputWidth, outputHeight, Bitmap.Config.ARGB_8888);
        Canvas redWaveCanvas = new Canvas(redWaveBitmap);
        checkWaveBitmap = Bitmap.createBitmap(outputWidth, outputHeight, Bitmap.Config.ARGB_8888);
        Canvas checkWaveCanvas = new Canvas(checkWaveBitmap);
        redCheckWaveBitmap = Bitmap.createBitmap(outputWidth, outputHeight, Bitmap.Config.ARGB_8888);
        Canvas redCheckWaveCanvas = new Canvas(redCheckWaveBitmap);

        // Each segment joins the previous point to the current one and is drawn on all four
        // bitmaps: black on two, red on the other two.
        for (int i = 1; i < samples.length; i++) {
            currentY = samples[i] * totalHeight / (maxSample - minSample) + originVerticalShift;
            nextX = i * incrementX;
            waveCanvas.drawLine(prevX, prevY,
                                nextX, currentY, blackWavePaint);
            redWaveCanvas.drawLine(prevX, prevY,
                                   nextX, currentY, redWavePaint);
            checkWaveCanvas.drawLine(prevX, prevY,
                                     nextX, currentY, blackWavePaint);
            redCheckWaveCanvas.drawLine(prevX, prevY,
                                        nextX, currentY, redWavePaint);
            // The check is centred: a 64-pixel check on a 200-pixel tile goes at 68. Because it is
            // drawn again after each segment, it ends up on top of every line.
            checkWaveCanvas.drawBitmap(checkBitmap,
                    (totalLength - checkBitmap.getWidth()) / 2.0f,
                    (totalHeight - checkBitmap.getHeight()) / 2.0f, bitmapPaint);
            redCheckWaveCanvas.drawBitmap(checkBitmap,
                    (totalLength - checkBitmap.getWidth()) / 2.0f,
                    (totalHeight - checkBitmap.getHeight()) / 2.0f, bitmapPaint);
            prevX = nextX;
            prevY = currentY;
        }
    }
}
