/*
 * A text view that draws its own lines and stretches each full line to the view width. onLayout
 * stores the measured width, and onDraw walks the layout's lines, using shouldJustify to choose
 * between drawJustifiedLine and a plain left-aligned drawText. The shared baselineY field carries
 * the vertical position between lines, so drawJustifiedLine depends on onDraw having set it. Lines
 * are spaced evenly by dividing the measured height by the line count.
 */
package com.raldanex.apps.holybible;

import android.content.Context;
import android.graphics.Canvas;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;

public class justifyTextView extends androidx.appcompat.widget.AppCompatTextView {
    /**
     * Zero until the first onLayout, so a draw before layout would justify against a width of 0.
     */
    private int viewWidth;
    private float baselineY;

    public justifyTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    /**
     * Leftover width is shared between the spaces; with viewWidth 300, lineWidth 260 and 4 spaces,
     * each space gets 10 px on top of its normal width.
     */
    private void drawJustifiedLine(Canvas canvas, String line, float lineWidth){
        float x = 0;
        int gapCount = 0;

        // The last character is excluded, so a trailing space is not counted as a gap.
        for (int i = 0; i < line.length() - 1; i++) {
            if (line.charAt(i) == ' ')
                gapCount++;
        }
        if (gapCount != 0){
            float spaceWidth = (viewWidth - lineWidth) / gapCount;
            String word = "";
            float wordWidth;
            float spaceCharWidth = StaticLayout.getDesiredWidth(String.valueOf(' '), getPaint());

            for (int i = 0; i < line.length(); i++){
                String ch = String.valueOf(line.charAt(i));
                // A word is drawn when a space or the final character is reached, and x then moves
                // past the word plus one widened space.
                if (ch.equals(" ") || i == line.length() - 1){
                    if (i == line.length() - 1 && !ch.equals(" ")){
                        word += ch;
                    }
                    if (word.length() > 0) {
                        wordWidth = StaticLayout.getDesiredWidth(word, getPaint());
                        canvas.drawText(word, x, baselineY, getPaint());
                        x += wordWidth;
                    }
                    x += spaceCharWidth + spaceWidth;
                    word = "";
                }
                else{
                    word += ch;
                }
            }
        }
        else{//no spaces: spread the characters across the width
            // Without spaces, the leftover width goes between characters; 5 characters and 20 px
            // spare put 5 px after each one.
            float spaceWidth = (viewWidth - lineWidth) / (line.length() - 1);
            for (int i = 0; i < line.length(); i++){
                String ch = String.valueOf(line.charAt(i));
                float charWidth = StaticLayout.getDesiredWidth(ch, getPaint());
                canvas.drawText(ch, x, baselineY, getPaint());
                x += charWidth + spaceWidth;
            }
        }
    }

    /**
     * Only lines of multi-line text that are not the last line and do not end a paragraph with
     * '\n' are stretched.
     */
    private boolean shouldJustify(String line, int lineIndex){
        Layout layout = getLayout();
        if (layout == null)
            return false;
        return line.length() != 0 && layout.getLineCount() != 1
                && lineIndex != layout.getLineCount() - 1
                && line.charAt(line.length() - 1) != '\n';
    }

    @Override
    protected void onDraw(Canvas canvas) {
        TextPaint textPaint = getPaint();
        // The paint is set up here because onDraw replaces the default drawing and paints with
        // getPaint() directly.
        textPaint.setColor(getCurrentTextColor());
        textPaint.drawableState = getDrawableState();

        String text = getText().toString();
        String line;
        Layout layout = getLayout();
        if (layout != null){
            int viewHeight = getMeasuredHeight();
            int numberOfLines = layout.getLineCount();
            // The height is divided as integers first; 100 px over 3 lines gives 33 px per line.
            float lineSpace = viewHeight / numberOfLines;
            baselineY = lineSpace - (getTextSize() / 4);
            float lineWidth;
            for (int i = 0; i < layout.getLineCount(); i++) {
                line = text.substring(layout.getLineStart(i), layout.getLineEnd(i));
                lineWidth = StaticLayout.getDesiredWidth(line, getPaint());
                if (shouldJustify(line, i))
                    drawJustifiedLine(canvas, line, lineWidth);
                else
                    canvas.drawText(line, 0, baselineY, textPaint);
                baselineY += lineSpace;
            }
        }
    }
    @Override
    protected void onLayout (boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        viewWidth = getMeasuredWidth();
    }
}
