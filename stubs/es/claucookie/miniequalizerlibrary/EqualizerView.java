// Stand-in for the mini equalizer library, which is not served: three plain bars that rise and
// fall while animating and rest low when stopped.
package es.claucookie.miniequalizerlibrary;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class EqualizerView extends View {

    private static final int BARS = 3;
    private final Paint paint = new Paint();
    private boolean animating;
    private int frame;

    public EqualizerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.rgb(0x4A, 0x76, 0xA8));
    }

    public void animateBars() {
        animating = true;
        invalidate();
    }

    public void stopBars() {
        animating = false;
        invalidate();
    }

    public boolean isAnimating() {
        return animating;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float barWidth = getWidth() / (BARS * 2f - 1);
        for (int i = 0; i < BARS; i++) {
            // A resting bar is a quarter high; an animated one cycles through other heights.
            float part = animating ? ((frame + i * 2) % 4 + 1) / 4f : 0.25f;
            float left = i * barWidth * 2;
            canvas.drawRect(left, getHeight() * (1 - part), left + barWidth, getHeight(), paint);
        }
        if (animating) {
            frame++;
            postInvalidateDelayed(150);
        }
    }
}
