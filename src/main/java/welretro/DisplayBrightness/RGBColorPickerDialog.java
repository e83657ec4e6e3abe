/*
 * Builds its views in code rather than from a layout: a preview strip, three sliders for red,
 * green and blue, and an OK button, stacked vertically in that order. The sliders start at the
 * channels of the colour given to the constructor. Each slider change repaints the preview from
 * all three sliders, and OK reports the mixed colour through the listener and dismisses the
 * dialog.
 */
package welretro.DisplayBrightness;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;

/**
 * Dialog with a red, a green and a blue slider (0..255) and the mixed colour above them. OK hands
 * the colour to the listener; closing it another way changes nothing.
 */
public class RGBColorPickerDialog extends Dialog implements SeekBar.OnSeekBarChangeListener, View.OnClickListener {

	public interface OnColorChangedListener {
		void colorChanged(int color);
	}

	private OnColorChangedListener m_cListener;
	private int m_nColor;
	private View m_cPreview;
	/**
	 * Holds the red, green and blue sliders at indexes 0, 1 and 2; GetColor reads them in that
	 * order, so it can run only after onCreate has filled all three.
	 */
	private SeekBar[] m_cArSeekBars = new SeekBar[3];

	public RGBColorPickerDialog(Context context, OnColorChangedListener cListener, int nColor) {
		super(context);

		m_cListener = cListener;
		m_nColor = nColor;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		LinearLayout cLayout = new LinearLayout(getContext());
		cLayout.setOrientation(LinearLayout.VERTICAL);
		m_cPreview = new View(getContext());
		cLayout.addView(m_cPreview, LinearLayout.LayoutParams.MATCH_PARENT, 100);
		int[] nArValues = {Color.red(m_nColor), Color.green(m_nColor), Color.blue(m_nColor)};
		for (int n = 0; n < 3; n++) {
			m_cArSeekBars[n] = new SeekBar(getContext());
			m_cArSeekBars[n].setMax(255);
			// The value is set before the listener is attached, so no onProgressChanged arrives
			// while later sliders are still null; that is why the preview is painted once by hand
			// after the loop.
			m_cArSeekBars[n].setProgress(nArValues[n]);
			m_cArSeekBars[n].setOnSeekBarChangeListener(this);
			cLayout.addView(m_cArSeekBars[n]);
		}
		Button cButton = new Button(getContext());
		cButton.setText(R.string.LabelOK);
		cButton.setOnClickListener(this);
		cLayout.addView(cButton);
		setContentView(cLayout);
		m_cPreview.setBackgroundColor(GetColor());
	}

	private int GetColor() {
		// Color.rgb gives an opaque result, so any alpha in the starting colour is dropped: a
		// start of argb(200, 10, 20, 30) comes back as rgb(10, 20, 30) if the sliders are left
		// alone.
		return Color.rgb(m_cArSeekBars[0].getProgress(), m_cArSeekBars[1].getProgress(), m_cArSeekBars[2].getProgress());
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		m_cPreview.setBackgroundColor(GetColor());
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onClick(View v) {
		m_cListener.colorChanged(GetColor());
		dismiss();
	}
}
