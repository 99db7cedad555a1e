/*
 * Robolectric shadow for AbsSpinner that replaces setSelection. It runs the real AbsSpinner code
 * directly and, only when the position changed, posts the listener call to the main looper. The
 * listener therefore fires when a test idles that looper, not inside setSelection.
 */
package com.tellevan.strategylibrary;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.os.Handler;
import android.os.Looper;
import android.widget.AbsSpinner;
import android.widget.AdapterView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAbsSpinner;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/** A spinner's changed selection tells its listener later, as Android does after layout (Robolectric tells at once). */
@Implements(AbsSpinner.class)
public class PostedSpinnerSelection extends ShadowAbsSpinner {
	@RealObject AbsSpinner spinner;

	@Implementation
	protected void setSelection(final int position) {
		// This is read before the real call, because afterwards the selected position already
		// equals position.
		boolean changed = spinner.getSelectedItemPosition() != position;
		// The @Direct reflector runs AbsSpinner's own code instead of this shadow, so the call
		// does not recurse.
		reflector(Real.class, spinner).setSelection(position);
		if (!changed) return;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				AdapterView.OnItemSelectedListener l = spinner.getOnItemSelectedListener();
				// The view argument is null, and the id comes from the adapter for that position.
				if (l != null && spinner.getAdapter() != null) l.onItemSelected(spinner, null, position, spinner.getAdapter().getItemId(position));
			}
		});
	}

	@ForType(AbsSpinner.class)
	interface Real {
		@Direct
		void setSelection(int position);
	}
}
