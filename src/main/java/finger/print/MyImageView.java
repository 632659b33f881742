/*
 * An image view that paints a 6 px white line across its full width at row y, over the image,
 * whenever isDrawLine is set; the scanning screen moves y and switches the flag.
 */
package finger.print;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * The scanner: while isDrawLine is set, a scan line is drawn across the view at y.
 */
public class MyImageView extends ImageView {
	/**
	 * These are plain fields, so changing them does not repaint; the line appears or moves on the
	 * next onDraw.
	 */
	public boolean isDrawLine = false;
	public int y = 0;
	
	Paint paint = new Paint();
	
	public MyImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// White shows on both the blue and the red background.
		paint.setColor(Color.WHITE);
		paint.setStrokeWidth(6);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (isDrawLine) {
			canvas.drawLine(0, y, getWidth(), y, paint);
		}
	}
}
