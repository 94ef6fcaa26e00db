/*
 * A compound view that inflates a radio button and an icon directly into itself, exposes setters
 * for their resources, and carries an integer index a caller can use to tell items apart. Its
 * selection goes through View's selected flag, not the RadioButton's checked state.
 */
package calrorel.hlt.ttm;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;

public class radioSingle_Item extends LinearLayout {

	private ImageView mImageIcon;
	public RadioButton mRadioButton;
	/**
	 * The index is 0 until setIndex is called, and it is public, so callers may also set it
	 * directly.
	 */
	public int viewIndex = 0;

	/**
	 * The two-argument constructor lets this view be declared in XML layouts; the inflated
	 * children are attached to this LinearLayout.
	 */
	public radioSingle_Item(Context context, AttributeSet attrs) {
		super(context, attrs);

		LayoutInflater mInflater = LayoutInflater.from(context);
		View view = mInflater.inflate(R.layout.fb_upload_dialog_customradio,
				this, true);

		mRadioButton = (RadioButton) view
				.findViewById(R.id.fb_upload_dialog_customradio_rb);
		mImageIcon = (ImageView) view
				.findViewById(R.id.fb_upload_dialog_customradio_img);


	}

	public void setImageResource(int ResourceId) {
		mImageIcon.setImageResource(ResourceId);
	}

	public void setText(int ResourceId) {
		mRadioButton.setText(ResourceId);
	}

	public boolean getSelectedState() {
		// This reflects only setSelected calls; tapping the radio changes its checked state, not
		// this flag.
		return mRadioButton.isSelected();
	}

	public void setSelectedState(boolean selected) {
		mRadioButton.setSelected(selected);
	}

	public void setIndex(int index) {
		viewIndex = index;
	}

	public int getIndex() {
		return viewIndex;
	}

}
