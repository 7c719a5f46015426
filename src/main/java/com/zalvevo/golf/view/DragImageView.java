package com.zalvevo.golf.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.ImageView;

/**
 * An image view whose picture can be moved with one finger and zoomed with two (pinch), through
 * the image matrix. The picture starts fitted into the view (or the activity's screen while the
 * view has no size yet). A tap without movement reaches the OnClickListener.
 */
public class DragImageView extends ImageView {
	private static final int NONE = 0;
	private static final int DRAG = 1;
	private static final int ZOOM = 2;
	/** Largest zoom, relative to the fitted size. */
	private static final float MAX_ZOOM = 4f;

	private Activity mActivity;
	private int screenWidth, screenHeight;

	private Matrix matrix = new Matrix();
	private Matrix savedMatrix = new Matrix();
	private int mode = NONE;
	private PointF start = new PointF();
	private PointF mid = new PointF();
	private float oldDist;
	/** Scale at which the whole picture fits the view. */
	private float fitScale = 1f;
	/** Set once a touch has moved or zoomed, so its release is no tap. */
	private boolean moved;
	private int touchSlop;

	public DragImageView(Context context) {
		super(context);
		init(context);
	}

	public DragImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public DragImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		setScaleType(ScaleType.MATRIX);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		screenWidth = dm.widthPixels;
		screenHeight = dm.heightPixels;
	}

	/**
	 * The activity whose screen size bounds the picture.
	 */
	public void setmActivity(Activity mActivity) {
		this.mActivity = mActivity;
		DisplayMetrics dm = new DisplayMetrics();
		mActivity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		screenWidth = dm.widthPixels;
		screenHeight = dm.heightPixels;
		fitImage();
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		fitImage();
	}

	@Override
	public void setImageBitmap(Bitmap bm) {
		super.setImageBitmap(bm);
		fitImage();
	}

	@Override
	public void setImageResource(int resId) {
		super.setImageResource(resId);
		fitImage();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		fitImage();
	}

	private int viewWidth() {
		return getWidth() > 0 ? getWidth() : screenWidth;
	}

	private int viewHeight() {
		return getHeight() > 0 ? getHeight() : screenHeight;
	}

	/**
	 * Scales the picture to fit the view and centres it.
	 */
	private void fitImage() {
		// ImageView's own constructor may set a drawable before this class's fields exist.
		if (matrix == null) {
			return;
		}
		Drawable d = getDrawable();
		if (d == null || d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0) {
			return;
		}
		float dw = d.getIntrinsicWidth();
		float dh = d.getIntrinsicHeight();
		float w = viewWidth();
		float h = viewHeight();
		fitScale = Math.min(w / dw, h / dh);
		matrix.reset();
		matrix.postScale(fitScale, fitScale);
		matrix.postTranslate((w - dw * fitScale) / 2, (h - dh * fitScale) / 2);
		setImageMatrix(matrix);
	}

	/**
	 * The picture's rectangle on the view under matrix m, or null without a picture.
	 */
	private RectF imageRect(Matrix m) {
		Drawable d = getDrawable();
		if (d == null) {
			return null;
		}
		RectF rect = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
		m.mapRect(rect);
		return rect;
	}

	/**
	 * Keeps the picture on the view: a side larger than the view may not leave a gap at its edges,
	 * a smaller side stays wholly inside the view.
	 */
	private void keepInBounds() {
		RectF rect = imageRect(matrix);
		if (rect == null) {
			return;
		}
		float w = viewWidth();
		float h = viewHeight();
		float dx = 0, dy = 0;
		if (rect.width() > w) {
			if (rect.left > 0) dx = -rect.left;
			else if (rect.right < w) dx = w - rect.right;
		} else {
			if (rect.left < 0) dx = -rect.left;
			else if (rect.right > w) dx = w - rect.right;
		}
		if (rect.height() > h) {
			if (rect.top > 0) dy = -rect.top;
			else if (rect.bottom < h) dy = h - rect.bottom;
		} else {
			if (rect.top < 0) dy = -rect.top;
			else if (rect.bottom > h) dy = h - rect.bottom;
		}
		matrix.postTranslate(dx, dy);
	}

	private float currentScale() {
		float[] values = new float[9];
		matrix.getValues(values);
		return values[Matrix.MSCALE_X];
	}

	private static float spacing(MotionEvent event) {
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return (float) Math.sqrt(x * x + y * y);
	}

	private static void midPoint(PointF point, MotionEvent event) {
		point.set((event.getX(0) + event.getX(1)) / 2, (event.getY(0) + event.getY(1)) / 2);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			savedMatrix.set(matrix);
			start.set(event.getX(), event.getY());
			mode = DRAG;
			moved = false;
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			oldDist = spacing(event);
			if (oldDist > 10f) {
				savedMatrix.set(matrix);
				midPoint(mid, event);
				mode = ZOOM;
				moved = true;
				// A pager around the picture must not take the pinch for a page swipe.
				if (getParent() != null) {
					getParent().requestDisallowInterceptTouchEvent(true);
				}
			}
			break;
		case MotionEvent.ACTION_MOVE:
			if (mode == DRAG) {
				float dx = event.getX() - start.x;
				float dy = event.getY() - start.y;
				if (!moved && Math.sqrt(dx * dx + dy * dy) > touchSlop) {
					moved = true;
				}
				if (moved) {
					matrix.set(savedMatrix);
					matrix.postTranslate(dx, dy);
					keepInBounds();
					setImageMatrix(matrix);
				}
			} else if (mode == ZOOM && event.getPointerCount() >= 2) {
				float newDist = spacing(event);
				if (newDist > 10f) {
					matrix.set(savedMatrix);
					float scale = newDist / oldDist;
					// The zoom stays between the fitted size and MAX_ZOOM times it.
					float target = currentScale() * scale;
					if (target < fitScale) {
						scale = fitScale / currentScale();
					} else if (target > fitScale * MAX_ZOOM) {
						scale = fitScale * MAX_ZOOM / currentScale();
					}
					matrix.postScale(scale, scale, mid.x, mid.y);
					keepInBounds();
					setImageMatrix(matrix);
				}
			}
			break;
		case MotionEvent.ACTION_POINTER_UP:
			// The finger left on the screen goes on dragging from where it is.
			int remaining = event.getActionIndex() == 0 ? 1 : 0;
			savedMatrix.set(matrix);
			start.set(event.getX(remaining), event.getY(remaining));
			mode = DRAG;
			break;
		case MotionEvent.ACTION_UP:
			if (mode == DRAG && !moved) {
				performClick();
			}
			mode = NONE;
			break;
		case MotionEvent.ACTION_CANCEL:
			mode = NONE;
			break;
		}
		return true;
	}

	/**
	 * Reports whether part of the zoomed picture lies beyond the view's left (direction < 0) or
	 * right edge, so that a surrounding ViewPager lets the drag move the picture rather than
	 * turning the page.
	 */
	@Override
	public boolean canScrollHorizontally(int direction) {
		RectF rect = imageRect(matrix);
		if (rect == null) {
			return false;
		}
		if (direction < 0) {
			return rect.left < -1f;
		}
		return rect.right > viewWidth() + 1f;
	}
}
