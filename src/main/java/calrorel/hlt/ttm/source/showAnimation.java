package calrorel.hlt.ttm.source;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Changes the view's layout height from what it is to the given height over the duration.
 */
public class showAnimation extends Animation {
	private View view;
	private int startHeight, endHeight;

	public showAnimation(View view, int height) {
		this.view = view;
		// The start height is read here, not when the animation starts; the view must have layout
		// params.
		startHeight = view.getLayoutParams().height;
		endHeight = height;
	}

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {
		// From 0 to 300 at interpolatedTime 0.5 gives 150.
		view.getLayoutParams().height = (int) (startHeight + (endHeight - startHeight)
				* interpolatedTime);
		view.requestLayout();
	}

	@Override
	public boolean willChangeBounds() {
		// True because the height change moves the layout.
		return true;
	}
}
