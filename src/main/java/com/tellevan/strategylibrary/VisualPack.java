package com.tellevan.strategylibrary;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Layout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The game's look for plain Android views: the common dialog (ArtDialog) and small view helpers.
 */
public class VisualPack {

	/**
	 * The game's dialog (layout dialog_art): title, message, an optional injected content
	 * (llInject / visibleLayout) and OK, Cancel and a hidden Neutral button. OK and Cancel close
	 * the dialog until a caller sets its own click listener.
	 */
	public static class ArtDialog extends Dialog {
		public TextView txtTitle, txtMsg;
		public Button btOK, btCancel, btNeutral;
		public LinearLayout llInject;
		/** The content inflated into llInject by makeArtDialog(context, layout); else the whole dialog view. */
		public View visibleLayout;

		ArtDialog(Context context) {
			super(context);
		}

		public static ArtDialog makeArtDialog(Context context) {
			return makeArtDialog(context, 0);
		}

		public static ArtDialog makeArtDialog(Context context, int contentLayout) {
			final ArtDialog d = new ArtDialog(context);
			d.requestWindowFeature(Window.FEATURE_NO_TITLE);
			View root = LayoutInflater.from(context).inflate(R.layout.dialog_art, null);
			d.setContentView(root);
			d.txtTitle = (TextView) root.findViewById(R.id.txtTitle);
			d.txtMsg = (TextView) root.findViewById(R.id.txtMsg);
			d.btOK = (Button) root.findViewById(R.id.btOK);
			d.btCancel = (Button) root.findViewById(R.id.btCancel);
			d.btNeutral = (Button) root.findViewById(R.id.btNeutral);
			d.llInject = (LinearLayout) root.findViewById(R.id.llInject);
			d.visibleLayout = contentLayout == 0 ? root : LayoutInflater.from(context).inflate(contentLayout, d.llInject, false);
			if (contentLayout != 0) d.llInject.addView(d.visibleLayout);
			View.OnClickListener close = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					d.cancel();
				}
			};
			d.btOK.setOnClickListener(close);
			d.btCancel.setOnClickListener(close);
			return d;
		}
	}

	/** Shows the first count stars lit; onOff, when given, holds the lit and the unlit drawable. */
	public static void setStarStates(ImageView[] stars, Drawable[] onOff, int count) {
		for (int i = 0; i < stars.length; i++) {
			stars[i].setVisibility(View.VISIBLE);
			if (onOff != null) stars[i].setImageDrawable(onOff[i < count ? 0 : 1]);
			else stars[i].setAlpha(i < count ? 1f : 0.25f);
		}
	}

	/** Scrolls a scrollable text view to its last line. */
	public static void textViewScrollBottom(TextView tv) {
		Layout l = tv.getLayout();
		if (l == null) return;
		int y = l.getLineTop(tv.getLineCount()) - tv.getHeight();
		tv.scrollTo(0, Math.max(0, y));
	}
}
