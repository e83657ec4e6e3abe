package welretro.CommonCtrl;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Horizontal track with two heads at positions 0..max and the span between them. A touch moves
 * the nearer head to the touched place.
 */
public class TwoHeadSeekBar extends View {
	private static final int TRACK = Color.rgb(128, 128, 128);
	private static final int SPAN = Color.rgb(0, 160, 224);
	private static final int HEAD = Color.rgb(0, 96, 160);

	private int m_nMax = 100;
	private int m_nLeft = 0;
	private int m_nRight = 100;
	private OnZoomViewValueChanged m_iValueChanged = null;
	private Paint m_cPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public TwoHeadSeekBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void SetMax(int nMax) {
		m_nMax = nMax;
		invalidate();
	}

	public void SetPositions(int nLeft, int nRight) {
		m_nLeft = nLeft;
		m_nRight = nRight;
		invalidate();
		if(m_iValueChanged != null)
			m_iValueChanged.onValueChanged(false);
	}

	public int getPosLeft() {
		return m_nLeft;
	}

	public int getPosRight() {
		return m_nRight;
	}

	public void SetProgressListener(OnZoomViewValueChanged iListener) {
		m_iValueChanged = iListener;
	}

	/**
	 * Heads are circles of a quarter of the height; the track runs between their centres at the
	 * two ends.
	 */
	private float GetRadius() {
		return getHeight() * 0.25f;
	}

	private float GetX(int nPos) {
		float fRadius = GetRadius();
		return fRadius + (getWidth() - 2 * fRadius) * nPos / Math.max(1, m_nMax);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float fRadius = GetRadius();
		float fY = getHeight() * 0.5f;
		m_cPaint.setStrokeWidth(fRadius * 0.5f);
		m_cPaint.setColor(TRACK);
		canvas.drawLine(GetX(0), fY, GetX(m_nMax), fY, m_cPaint);
		m_cPaint.setColor(SPAN);
		canvas.drawLine(GetX(m_nLeft), fY, GetX(m_nRight), fY, m_cPaint);
		m_cPaint.setColor(HEAD);
		canvas.drawCircle(GetX(m_nLeft), fY, fRadius, m_cPaint);
		canvas.drawCircle(GetX(m_nRight), fY, fRadius, m_cPaint);
	}

	/**
	 * A touch left of the middle between the heads moves the left head, otherwise the right one,
	 * so the heads never cross.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float fRadius = GetRadius();
		int nPos = Math.round(m_nMax * (event.getX() - fRadius) / Math.max(1, getWidth() - 2 * fRadius));
		nPos = Math.max(0, Math.min(m_nMax, nPos));
		if(nPos * 2 < m_nLeft + m_nRight)
			m_nLeft = nPos;
		else
			m_nRight = nPos;
		invalidate();
		if(m_iValueChanged != null)
			m_iValueChanged.onValueChanged(true);
		return true;
	}

	/**
	 * bFromUser is true only for positions set by touch.
	 */
	public interface OnZoomViewValueChanged {
		public void onValueChanged(boolean bFromUser);
	}
}
