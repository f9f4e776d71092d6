/*
 * LinearLayoutManager that turns off predictive item animations for its RecyclerView; both
 * constructors pass their arguments straight through.
 */
package io.telladex.startup;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.LinearLayoutManager;

public final class LinearLayoutManagerWrapper extends LinearLayoutManager {

	@Override
	public boolean supportsPredictiveItemAnimations() {
		return false;
	}

	public LinearLayoutManagerWrapper(Context context, int orientation, boolean reverseLayout) {
		super(context, orientation, reverseLayout);
	}

	public LinearLayoutManagerWrapper(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}

}
