/*
 * Draws a value between a minimum and a maximum as either a solid capsule or a stack of twenty
 * widening marks, and lets the user set that value by touching along the bar. The longer measured
 * side picks the axis: a tall view runs bottom to top, otherwise left to right. onMeasure records
 * the size and rebuilds the gradient shaders that every paint uses, and onDraw then picks the
 * renderer from the bar type. setProgress clamps values, repaints on a change and reports every
 * call, from the user or not, to an optional listener that also receives long-click notices from
 * onTouchEvent.
 */
package welretro.CommonCtrl;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class ZoomView extends View {
	/**
	 * Width used only until the first onMeasure replaces mWidth.
	 */
	private static final int WIDTH = 10;
	/**
	 * Default colours are half transparent (alpha 128); UpdateGradient fades each one further
	 * toward the bar edges.
	 */
	private static final int REMAIN = Color.argb(128,49,49,49);
	private static final int PROCEED = Color.argb(128,22,237,72);
	private static final int NEGATIVE = Color.argb(128,237,22,72);
	/**
	 * Bar types for setBarType; onDraw draws the solid capsule only for SOLIDBAR and the mark
	 * stack for any other value.
	 */
	static final public int SOLIDBAR = 0;
	static final public int VOLUMEBAR = 1;
	/**
	 * Number of steps the volume bar divides its length into; it is a float so the divisions in
	 * DrawVolumeBar are floating-point.
	 */
	static final private float MAXMARKS = 20;
 
	/**
	 * Measured size in pixels, written by onMeasure; mWidth < mHeight selects the vertical layout
	 * in drawing, gradients and touch mapping.
	 */
	private int mHeight;
	private int mWidth = WIDTH;
	private int mTypeBar = VOLUMEBAR;
	/**
	 * In the volume bar, true anchors the marks to the right edge (vertical) or bottom edge
	 * (horizontal); false anchors them to the left or top.
	 */
	private boolean m_bInverse = true;
	private int mProgress = 0;
	private int mMax = 100;
	/**
	 * Range bounds; setProgress clamps into [mMin, mMax], and every drawing and touch formula
	 * divides by mMax - mMin, so the two must differ.
	 */
	private int mMin = -10000;
	private int mProceedColor = PROCEED;
	private int mNegativeColor = NEGATIVE;
	private int mRemainColor = REMAIN;
	private OnZoomViewValueChanged m_iValueChanged = null;
	/**
	 * Set once a long click fires and cleared on ACTION_UP; while it is set, touches stop changing
	 * the value.
	 */
	private boolean m_bLongClick = false;
	private boolean m_bLongClickEnable = false;

	/**
	 * Each colour has a normal and a disabled paint, and isEnabled() picks between them at draw
	 * time.
	 */
	private Paint m_cPaintProceed = new Paint();
	private Paint m_cPaintNegative = new Paint();
	private Paint m_cPaintRemain = new Paint();
	private Paint m_cPaintProceedDis = new Paint();
	private Paint m_cPaintNegativeDis = new Paint();
	private Paint m_cPaintRemainDis = new Paint();
	/**
	 * Initial one-pixel gradients; UpdateGradient replaces all six and attaches them to the
	 * paints, which carry no shader until it first runs.
	 */
	private LinearGradient m_cGradientNegative = new LinearGradient(0, 0, 1, 1, new int[2], null, Shader.TileMode.REPEAT);
	private LinearGradient m_cGradientNegativeDis = new LinearGradient(0, 0, 1, 1, new int[2], null, Shader.TileMode.REPEAT);
	private LinearGradient m_cGradientProceed = new LinearGradient(0, 0, 1, 1, new int[2], null, Shader.TileMode.REPEAT);
	private LinearGradient m_cGradientRemain = new LinearGradient(0, 0, 1, 1, new int[2], null, Shader.TileMode.REPEAT);
	private LinearGradient m_cGradientProceedDis = new LinearGradient(0, 0, 1, 1, new int[2], null, Shader.TileMode.REPEAT);
	private LinearGradient m_cGradientRemainDis = new LinearGradient(0, 0, 1, 1, new int[2], null, Shader.TileMode.REPEAT);
	
	/**
	 * Milliseconds a touch must last since ACTION_DOWN before it changes the value or counts as a
	 * multi-touch long click.
	 */
	private long m_nReactionDelay = 0;

	/**
	 * All three constructors only set the six paints to fill; their colours arrive later through
	 * shaders built in UpdateGradient.
	 */
	public ZoomView(Context context) {
		super(context);
		m_cPaintProceed.setStyle(Paint.Style.FILL);
		m_cPaintNegative.setStyle(Paint.Style.FILL);
		m_cPaintRemain.setStyle(Paint.Style.FILL);
		m_cPaintProceedDis.setStyle(Paint.Style.FILL);
		m_cPaintNegativeDis.setStyle(Paint.Style.FILL);
		m_cPaintRemainDis.setStyle(Paint.Style.FILL);
	}

	public ZoomView(Context context, AttributeSet attrs) {
		super(context, attrs);
		m_cPaintProceed.setStyle(Paint.Style.FILL);
		m_cPaintNegative.setStyle(Paint.Style.FILL);
		m_cPaintRemain.setStyle(Paint.Style.FILL);
		m_cPaintProceedDis.setStyle(Paint.Style.FILL);
		m_cPaintNegativeDis.setStyle(Paint.Style.FILL);
		m_cPaintRemainDis.setStyle(Paint.Style.FILL);
	}

	public ZoomView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		m_cPaintProceed.setStyle(Paint.Style.FILL);
		m_cPaintNegative.setStyle(Paint.Style.FILL);
		m_cPaintRemain.setStyle(Paint.Style.FILL);
		m_cPaintProceedDis.setStyle(Paint.Style.FILL);
		m_cPaintNegativeDis.setStyle(Paint.Style.FILL);
		m_cPaintRemainDis.setStyle(Paint.Style.FILL);
	}
	
	public void EnableLongClick(boolean bEnable) {
		m_bLongClickEnable = bEnable;
	}
	
	public void setReactionDelay(long lDelay) {
		m_nReactionDelay = lDelay;
	}
	
	public long getReactionDelay() {
		return m_nReactionDelay;
	}

	public boolean getInverse() {
		return m_bInverse;
	}

	/**
	 * Repaints only when the flag actually changes.
	 */
	synchronized public void setInverse(boolean bInverse) {
		if(m_bInverse!=bInverse) {
			m_bInverse = bInverse;
			invalidate();
		}
	}
	
	public int getNegativeColor() {
		return mNegativeColor;
	}

	/**
	 * Rebuilds the shaders from the new colour; nothing is invalidated here, so the change shows
	 * at the next draw.
	 */
	synchronized public void setNegativeColor(int nColor) {
		mNegativeColor = nColor;
		UpdateGradient();
	}

	public int getProceedColor() {
		return mProceedColor;
	}

	synchronized public void setProceedColor(int nColor) {
		mProceedColor = nColor;
		UpdateGradient();
	}

	public int getRemainColor() {
		return mRemainColor;
	}

	synchronized public void setRemainColor(int nColor) {
		mRemainColor = nColor;
		UpdateGradient();
	}

	public int getBarType() {
		return mTypeBar;
	}

	synchronized public void setBarType(int nBarType) {
		if(mTypeBar!=nBarType) {
			mTypeBar = nBarType;
			invalidate();
		}
	}

	public void setOnZoomViewValueChanged(OnZoomViewValueChanged iListener) {
		m_iValueChanged = iListener;
	}

	synchronized public int getProgress() {
		return this.mProgress;
	}

	/**
	 * Programmatic update, so the listener receives bFromUser false.
	 */
	synchronized public void setProgress(int progress) {
		setProgress(progress, false );
	}
	
	/**
	 * Clamps first: with the defaults -10000..100, a request of 150 becomes 100. It repaints only
	 * on a real change but calls onValueChanged on every call, even when the clamped value equals
	 * the current one.
	 */
	synchronized private void setProgress(int progress, boolean bFromUser ) {
		if(progress < this.mMin)
			progress = this.mMin;
		if(progress > this.mMax)
			progress = this.mMax;
		if (progress != this.mProgress) {
			this.mProgress = progress;
			refreshProgress();
		}
		if(m_iValueChanged != null)
			m_iValueChanged.onValueChanged(bFromUser);
	}

	/**
	 * Neither re-clamps the current progress nor repaints; the new bound applies at the next
	 * setProgress and draw.
	 */
	synchronized public void setMax(int max) {
		this.mMax = max;
	}

	synchronized public int getMax() {
		return this.mMax;
	}

	synchronized public void setMin(int min) {
		this.mMin = min;
	}

	synchronized public int getMin() {
		return this.mMin;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if(mTypeBar==SOLIDBAR)
			DrawSolidIndicator(canvas);
		else
			DrawVolumeBar(canvas);
	}

	private void DrawSolidIndicator(Canvas canvas) {
		// A quarter of the short side is taken off the bar thickness, and a quarter of what
		// remains is used as the leading margin.
		final float fDelta = 0.25f;
		float fZero;
		Path cClipPath = new Path();
		if( mWidth < mHeight ) {
			float fWidth = mWidth * (1 - fDelta);
			// The bar spans 0.1875 to 0.9375 of the width; for example, 80 px gives x from 15 to
			// 75.
			RectF rcAll = new RectF(fWidth*fDelta, 0, fWidth*fDelta + fWidth, mHeight);
			float fRadius = rcAll.width() * 0.5f;
			// The radius is half the bar width, so the clip is a capsule and every rectangle below
			// is cut to it.
			cClipPath.addRoundRect(rcAll, new float[]{fRadius, fRadius, fRadius, fRadius, fRadius, fRadius, fRadius, fRadius}, Path.Direction.CW);
			canvas.clipPath(cClipPath);
			// Y of value zero, measured up from the bottom; min -100, max 100 and height 200 give
			// 100.
			fZero = mHeight - (0.0f - mMin)/(mMax - mMin)*mHeight;
			// Filled length from the bottom; progress 50 in that range gives 150, so the fill top
			// sits at y 50.
			float proceedHeight = (float)(mProgress - mMin)/(mMax - mMin)*mHeight;
			if( isEnabled() ) {
				// At or below zero, only the negative colour fills from the bottom up to the
				// value; above zero, negative fills bottom to zero and proceed fills zero to the
				// value.
				if( mProgress <= 0 ) {
					canvas.drawRect(fWidth*fDelta, mHeight - proceedHeight, fWidth*fDelta + fWidth, mHeight, m_cPaintNegative);
				} else {
					canvas.drawRect(fWidth*fDelta, fZero, fWidth*fDelta + fWidth, mHeight, m_cPaintNegative);
					canvas.drawRect(fWidth*fDelta, mHeight - proceedHeight, fWidth*fDelta + fWidth, fZero, m_cPaintProceed);
				}
				// The part above the value is always painted with the remain colour.
				canvas.drawRect(fWidth*fDelta, 0, fWidth*fDelta + fWidth, mHeight - proceedHeight, m_cPaintRemain);
			} else {
				if( mProgress <= 0 ) {
					canvas.drawRect(fWidth*fDelta, mHeight - proceedHeight, fWidth*fDelta + fWidth, mHeight, m_cPaintNegativeDis);
				} else {
					canvas.drawRect(fWidth*fDelta, fZero, fWidth*fDelta + fWidth, mHeight, m_cPaintNegativeDis);
					canvas.drawRect(fWidth*fDelta, mHeight - proceedHeight, fWidth*fDelta + fWidth, fZero, m_cPaintProceedDis);
				}
				canvas.drawRect(fWidth*fDelta, 0, fWidth*fDelta + fWidth, mHeight - proceedHeight, m_cPaintRemainDis);
			}
		} else {
			// Horizontal mirror: thickness and margin come from the height, and zero and fill are
			// measured from the left edge.
			float fHeight = mHeight * (1 - fDelta);
			RectF rcAll = new RectF(0, fHeight*fDelta, mWidth, fHeight*fDelta + fHeight);
			float fRadius = rcAll.height() * 0.5f;
			cClipPath.addRoundRect(rcAll, new float[]{fRadius, fRadius, fRadius, fRadius, fRadius, fRadius, fRadius, fRadius}, Path.Direction.CW);
			canvas.clipPath(cClipPath);
			fZero = (0.0f - mMin)/(mMax - mMin)*mWidth;
			float proceedWidth = (float)(mProgress - mMin)/(mMax - mMin)*mWidth;
			if( isEnabled() ) {
				if( mProgress <= 0 ) {
					canvas.drawRect(0, fHeight*fDelta, proceedWidth, fHeight*fDelta + fHeight, m_cPaintNegative);
				} else {
					canvas.drawRect(0, fHeight*fDelta, fZero, fHeight*fDelta + fHeight, m_cPaintNegative);
					canvas.drawRect(fZero, fHeight*fDelta, proceedWidth, fHeight*fDelta + fHeight, m_cPaintProceed);
				}
				canvas.drawRect(proceedWidth, fHeight*fDelta, mWidth, fHeight*fDelta + fHeight, m_cPaintRemain);
			} else {
				if( mProgress <= 0 ) {
					canvas.drawRect(0, fHeight*fDelta, proceedWidth, fHeight*fDelta + fHeight, m_cPaintNegativeDis);
				} else {
					canvas.drawRect(0, fHeight*fDelta, fZero, fHeight*fDelta + fHeight, m_cPaintNegativeDis);
					canvas.drawRect(fZero, fHeight*fDelta, proceedWidth, fHeight*fDelta + fHeight, m_cPaintProceedDis);
				}
				canvas.drawRect(proceedWidth, fHeight*fDelta, mWidth, fHeight*fDelta + fHeight, m_cPaintRemainDis);
			}			
		}
	}

	private void DrawVolumeBar(Canvas canvas) {
		// draw the rounded bars
		float fX;
		float fY;
		float fWidthRect;
		float fHeightRect;
		float fDeltaX;
		float fDeltaY;
		float fWidth;
		float fHeight;
		float fDeltaWidth;
		float fDeltaHeight;
		int nEnd;
		int nEndNull;
		int n;
		Path cPath;
		RectF rcRound;
		Path cClipPath = new Path();
		if( mWidth < mHeight ) {
			// align and size the rectangles
			fHeightRect = (mHeight/MAXMARKS)*0.5f;
			fY = mHeight;
			fDeltaY = mHeight/MAXMARKS;
			// Marks start at a quarter of the width and each widens by a twentieth of the rest,
			// forming a wedge.
			fWidth = mWidth*0.25f;
			fDeltaWidth = (mWidth - fWidth)/MAXMARKS;
			// Marks reached by the progress and by zero, rounded to nearest; min -100, max 100 and
			// progress 50 give nEnd (int)15.5 = 15 and nEndNull 10.
			nEnd = (int)(0.5f + MAXMARKS*((float)mProgress - mMin)/(mMax - mMin));
			nEndNull = (int)(0.5f + MAXMARKS*(0.0f - mMin)/(mMax - mMin));

			// fill out in background as trail
			cPath = new Path();
			rcRound = new RectF();
			rcRound.bottom = mHeight;
			// Because a step is two mark heights, this top lines up with the top of mark nEnd - 1.
			rcRound.top = rcRound.bottom - nEnd*fDeltaY + fHeightRect;
			if(m_bInverse) {
				rcRound.right = mWidth;
				rcRound.left = rcRound.right - (nEnd*fDeltaWidth + fWidth);
			} else {
				rcRound.left = 0;
				rcRound.right = nEnd*fDeltaWidth + fWidth;
			}
			// Path has a narrow base of width fWidth at the bottom and a full edge up to the trail
			// top, then runs across, tapering the background behind the marks.
			if(m_bInverse) {
				cPath.moveTo(mWidth - fWidth, mHeight);
				cPath.lineTo(rcRound.right, mHeight);
			} else {
				cPath.moveTo(rcRound.left, mHeight);
				cPath.lineTo(fWidth, mHeight);
			}
			cPath.lineTo(rcRound.right, rcRound.top);
			cPath.lineTo(rcRound.left, rcRound.top);
			if(m_bInverse)
				cPath.lineTo(mWidth - fWidth, mHeight);
			else
				cPath.lineTo(rcRound.left, mHeight);
			// A disabled trail uses the disabled proceed paint, not the remain one.
			if( isEnabled() ) 
				canvas.drawPath(cPath, m_cPaintRemain);
			else
				canvas.drawPath(cPath, m_cPaintProceedDis);

			// fill out and draw values
			for (n = 0; n < nEndNull; n++) {
				rcRound.bottom = fY;
				rcRound.top = fY - fHeightRect;
				if(m_bInverse)
					rcRound.left = rcRound.right - fWidth;
				else
					rcRound.right = fWidth;
				if( isEnabled() ) 
					canvas.drawRoundRect(rcRound, 3, 3, m_cPaintNegative);
				else
					canvas.drawRoundRect(rcRound, 3, 3, m_cPaintNegativeDis);
				fWidth += fDeltaWidth;
				fY -= fDeltaY;
			}
			// Starts one index past zero without advancing fY, so positive marks follow the
			// negative ones directly and nEnd - nEndNull - 1 are drawn: four in the example above.
			for (n = nEndNull+1; n < nEnd; n++) {
				rcRound.bottom = fY;
				rcRound.top = fY - fHeightRect;
				if(m_bInverse)
					rcRound.left = rcRound.right - fWidth;
				else
					rcRound.right = fWidth;
				if( isEnabled() ) 
					canvas.drawRoundRect(rcRound, 3, 3, m_cPaintProceed);
				else
					canvas.drawRoundRect(rcRound, 3, 3, m_cPaintProceedDis);
				fWidth += fDeltaWidth;
				fY -= fDeltaY;
			}
		} else {
			// align and size the rectangles
			fWidthRect = (mWidth/MAXMARKS)*0.5f;
			fX = 0.0f;
			fDeltaX = mWidth/MAXMARKS;
			fHeight = mHeight*0.25f;
			fDeltaHeight = (mHeight - fHeight)/MAXMARKS;
			nEnd = (int)(0.5f + MAXMARKS*((float)mProgress - mMin)/(mMax - mMin));
			nEndNull = (int)(0.5f + MAXMARKS*(0 - mMin)/(mMax - mMin));

			// fill out in background as trail
			cPath = new Path();
			rcRound = new RectF();
			rcRound.left = 0;
			// Ends at the right edge of mark nEnd - 1, since a mark is half a step wide.
			rcRound.right = nEnd*fDeltaX - fWidthRect;
			if(m_bInverse) {
				rcRound.bottom = mHeight;
				rcRound.top = rcRound.bottom - (nEnd*fDeltaHeight + fHeight);
			} else {
				rcRound.top = 0;
				rcRound.bottom = rcRound.top + fHeight + nEnd*fDeltaHeight;
			}
			if(m_bInverse) {
				cPath.moveTo(rcRound.left, rcRound.bottom - fHeight);
				cPath.lineTo(rcRound.left, rcRound.bottom);
			} else {
				cPath.moveTo(rcRound.left, rcRound.top);
				cPath.lineTo(rcRound.left, rcRound.top + fHeight);
			}
			cPath.lineTo(rcRound.right, rcRound.bottom);
			cPath.lineTo(rcRound.right, rcRound.top);
			if(m_bInverse)
				cPath.lineTo(rcRound.left, rcRound.bottom - fHeight);
			else
				cPath.lineTo(rcRound.left, rcRound.top);
			if( isEnabled() ) 
				canvas.drawPath(cPath, m_cPaintRemain);
			else
				canvas.drawPath(cPath, m_cPaintProceedDis);

			// fill out and draw values
			for (n = 0; n < nEndNull; n++) {
				rcRound.left = fX;
				rcRound.right = rcRound.left + fWidthRect;
				if(m_bInverse)
					rcRound.top = rcRound.bottom - fHeight;
				else
					rcRound.bottom = fHeight;
				if( isEnabled() ) 
					canvas.drawRoundRect(rcRound, 3, 3, m_cPaintNegative);
				else
					canvas.drawRoundRect(rcRound, 3, 3, m_cPaintNegativeDis);
				fHeight += fDeltaHeight;
				fX += fDeltaX;
			}
			for (n = nEndNull+1; n < nEnd; n++) {
				rcRound.left = fX;
				rcRound.right = rcRound.left + fWidthRect;
				if(m_bInverse)
					rcRound.top = rcRound.bottom - fHeight;
				else
					rcRound.bottom = fHeight;
				if( isEnabled() ) 
					canvas.drawRoundRect(rcRound, 3, 3, m_cPaintProceed);
				else
					canvas.drawRoundRect(rcRound, 3, 3, m_cPaintProceedDis);
				fHeight += fDeltaHeight;
				fX += fDeltaX;
			}
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		// Uses the spec sizes whatever the spec mode.
		int height = MeasureSpec.getSize(heightMeasureSpec);
		int width = MeasureSpec.getSize(widthMeasureSpec);
		mHeight = height;
		mWidth = width;

		// Gradients span the measured width or height, so they are rebuilt each time the size is
		// measured.
		UpdateGradient();

		//MUST CALL THIS
		setMeasuredDimension(width, height);

	}

	synchronized private void refreshProgress() {
		invalidate();
	}
	
	@SuppressLint("NewApi")
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The value follows the finger only for a single pointer, not on release, outside a long
		// click, and once the touch has lasted m_nReactionDelay ms; timings are checked only as
		// events arrive.
		if(event.getPointerCount()==1 && event.getAction()!=MotionEvent.ACTION_UP && m_bLongClick==false && (event.getEventTime() - event.getDownTime())>=m_nReactionDelay) {
			// Stays -1 when the view has no size, and setProgress then clamps it into range.
			int nValue = -1;
			// In a tall view the bottom edge maps to mMin and the top to mMax: min -100, max 100,
			// height 200 and y 50 give 50. In a wide view the left edge maps to mMin.
			if(mWidth < mHeight) {
				// y-axis get positive values from TOP to DOWN
				if(getHeight()>0)
					nValue = (int)(mMin + (mMax - mMin)*(getHeight() - event.getY())/getHeight());
			} else {
				// x-axis get positive values from LEFT to RIGHT
				if(getWidth()>0)
					nValue = (int)(mMin + (mMax - mMin)*event.getX()/getWidth());
			}
			setProgress(nValue, true);
		}
		// Long click after 3000 ms plus the delay when enabled, or for a second finger once the
		// delay has passed; it fires on each qualifying event, not just once.
		if((m_bLongClickEnable && (event.getEventTime() - event.getDownTime()) > (3000+m_nReactionDelay))
			|| (event.getPointerCount()>1 && (event.getEventTime() - event.getDownTime())>=m_nReactionDelay) ) {
			m_bLongClick = true;
			if( m_iValueChanged!=null)
				m_iValueChanged.onLongClicked();
		}
		// Release ends the long-click state so the next gesture can set the value again.
		if(event.getAction() == MotionEvent.ACTION_UP) {
			m_bLongClick = false;
		}
		// Consumes every event so the rest of the gesture keeps arriving here.
		return true;
	}

	
	/**
	 * Each colour becomes a three-stop gradient, with quarter alpha at both edges and full colour
	 * in the middle. Disabled variants start at quarter alpha and fade to a sixteenth, so alpha
	 * 128 gives edges 32, a disabled middle of 32 and disabled edges of 8.
	 */
	private void UpdateGradient() {
		int clrMinNegative = Color.argb(Color.alpha(mNegativeColor)/4, Color.red(mNegativeColor), Color.green(mNegativeColor), Color.blue(mNegativeColor));
		int clrMinProceed = Color.argb(Color.alpha(mProceedColor)/4, Color.red(mProceedColor), Color.green(mProceedColor), Color.blue(mProceedColor));
		int clrMinRemain = Color.argb(Color.alpha(mRemainColor)/4, Color.red(mRemainColor), Color.green(mRemainColor), Color.blue(mRemainColor));
		int clrNegativeDis = Color.argb(Color.alpha(mNegativeColor)/4, Color.red(mNegativeColor), Color.green(mNegativeColor), Color.blue(mNegativeColor));
		int clrProceedDis = Color.argb(Color.alpha(mProceedColor)/4, Color.red(mProceedColor), Color.green(mProceedColor), Color.blue(mProceedColor));
		int clrRemainDis = Color.argb(Color.alpha(mRemainColor)/4, Color.red(mRemainColor), Color.green(mRemainColor), Color.blue(mRemainColor));
		int clrMinNegativeDis = Color.argb(Color.alpha(clrNegativeDis)/4, Color.red(clrNegativeDis), Color.green(clrNegativeDis), Color.blue(clrNegativeDis));
		int clrMinProceedDis = Color.argb(Color.alpha(clrProceedDis)/4, Color.red(clrProceedDis), Color.green(clrProceedDis), Color.blue(clrProceedDis));
		int clrMinRemainDis = Color.argb(Color.alpha(clrRemainDis)/4, Color.red(clrRemainDis), Color.green(clrRemainDis), Color.blue(clrRemainDis));
		// In a tall view the gradient runs across the width; in a wide one it runs down the
		// height.
		if( mWidth < mHeight ) {
			m_cGradientNegative = new LinearGradient(0, 0, mWidth, 0, new int[] { clrMinNegative,  mNegativeColor, clrMinNegative }, null, Shader.TileMode.REPEAT);			
			m_cGradientProceed = new LinearGradient(0, 0, mWidth, 0, new int[] { clrMinProceed,  mProceedColor, clrMinProceed }, null, Shader.TileMode.REPEAT);
			m_cGradientRemain = new LinearGradient(0, 0, mWidth, 0, new int[] {clrMinRemain,  mRemainColor, clrMinRemain }, null, Shader.TileMode.REPEAT);
			m_cGradientNegativeDis = new LinearGradient(0, 0, mWidth, 0, new int[] { clrMinNegativeDis,	clrNegativeDis, clrMinNegativeDis }, null, Shader.TileMode.REPEAT);
			m_cGradientProceedDis = new LinearGradient(0, 0, mWidth, 0, new int[] { clrMinProceedDis, clrProceedDis, clrMinProceedDis }, null, Shader.TileMode.REPEAT);
			m_cGradientRemainDis = new LinearGradient(0, 0, mWidth, 0, new int[] { clrMinRemainDis,	clrRemainDis, clrMinRemainDis }, null, Shader.TileMode.REPEAT);
		} else {
			m_cGradientNegative = new LinearGradient(0, 0, 0, mHeight, new int[] { clrMinNegative, mNegativeColor, clrMinNegative }, null, Shader.TileMode.REPEAT);
			m_cGradientProceed = new LinearGradient(0, 0, 0, mHeight, new int[] { clrMinProceed, mProceedColor, clrMinProceed }, null, Shader.TileMode.REPEAT);
			m_cGradientRemain = new LinearGradient(0, 0, 0, mHeight, new int[] { clrMinRemain, mRemainColor, clrMinRemain }, null, Shader.TileMode.REPEAT);
			m_cGradientNegativeDis = new LinearGradient(0, 0, 0, mHeight, new int[] { clrMinNegativeDis,	clrNegativeDis, clrMinNegativeDis }, null, Shader.TileMode.REPEAT);
			m_cGradientProceedDis = new LinearGradient(0, 0, 0, mHeight, new int[] { clrMinProceedDis,	clrProceedDis, clrMinProceedDis }, null, Shader.TileMode.REPEAT);
			m_cGradientRemainDis = new LinearGradient(0, 0, 0, mHeight, new int[] { clrMinRemainDis,	 clrRemainDis, clrMinRemainDis }, null, Shader.TileMode.REPEAT);
		}
		// Attaching the shaders here is what brings the new colours to all six paints.
		m_cPaintProceed.setShader(m_cGradientProceed);
		m_cPaintNegative.setShader(m_cGradientNegative);
		m_cPaintRemain.setShader(m_cGradientRemain);
		m_cPaintProceedDis.setShader(m_cGradientProceedDis);
		m_cPaintNegativeDis.setShader(m_cGradientNegativeDis);
		m_cPaintRemainDis.setShader(m_cGradientRemainDis);
	}
	
	/**
	 * bFromUser is true for touch-driven changes and false for setProgress(int); onLongClicked
	 * comes only from onTouchEvent.
	 */
	public interface OnZoomViewValueChanged {
		public void onValueChanged(boolean bFromUser);
		public void onLongClicked();
	}
}
