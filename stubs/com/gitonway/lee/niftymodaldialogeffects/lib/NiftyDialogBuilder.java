/*
 * Stand-in for NiftyDialogBuilder (com.gitonway.lee.niftymodaldialogeffects.lib), the modal
 * dialog library, in the three-button form the app calls: a Dialog with an icon, a title, a
 * message and up to three buttons, each shown once its text is set. The GotFocusListener hears
 * onShown() when the dialog is shown. getInstance gives a new dialog each time.
 */
package com.gitonway.lee.niftymodaldialogeffects.lib;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class NiftyDialogBuilder extends Dialog {

	private final ImageView mIcon;
	private final TextView mTitle;
	private final TextView mMessage;
	private final Button[] mButtons = new Button[3];

	public interface GotFocusListener {
		void onShown();
	}

	private NiftyDialogBuilder(Context context) {
		super(context);
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		LinearLayout header = new LinearLayout(context);
		mIcon = new ImageView(context);
		mIcon.setVisibility(View.GONE);
		header.addView(mIcon);
		mTitle = new TextView(context);
		header.addView(mTitle);
		layout.addView(header);
		mMessage = new TextView(context);
		layout.addView(mMessage);
		LinearLayout buttons = new LinearLayout(context);
		for (int i = 0; i < mButtons.length; i++) {
			mButtons[i] = new Button(context);
			mButtons[i].setVisibility(View.GONE);
			buttons.addView(mButtons[i]);
		}
		layout.addView(buttons);
		setContentView(layout);
	}

	/**
	 * Each call builds a fresh dialog with no settings carried over, unlike the library, which
	 * hands back the same builder again when called with the same context.
	 */
	public static NiftyDialogBuilder getInstance(Context context) {
		return new NiftyDialogBuilder(context);
	}

	public NiftyDialogBuilder withTitle(CharSequence title) {
		mTitle.setText(title);
		return this;
	}

	public NiftyDialogBuilder withIcon(int drawableResId) {
		if (drawableResId > 0) {
			mIcon.setImageResource(drawableResId);
			mIcon.setVisibility(View.VISIBLE);
		}
		return this;
	}

	public NiftyDialogBuilder withMessage(CharSequence message) {
		mMessage.setText(message);
		return this;
	}

	public NiftyDialogBuilder withButton1Text(CharSequence text) {
		return withButtonText(0, text);
	}

	public NiftyDialogBuilder withButton2Text(CharSequence text) {
		return withButtonText(1, text);
	}

	public NiftyDialogBuilder withButton3Text(CharSequence text) {
		return withButtonText(2, text);
	}

	public NiftyDialogBuilder setButton1Click(View.OnClickListener listener) {
		mButtons[0].setOnClickListener(listener);
		return this;
	}

	public NiftyDialogBuilder setButton2Click(View.OnClickListener listener) {
		mButtons[1].setOnClickListener(listener);
		return this;
	}

	public NiftyDialogBuilder setButton3Click(View.OnClickListener listener) {
		mButtons[2].setOnClickListener(listener);
		return this;
	}

	public NiftyDialogBuilder setButton2Visibility(int visibility) {
		mButtons[1].setVisibility(visibility);
		return this;
	}

	public NiftyDialogBuilder setButton3Visibility(int visibility) {
		mButtons[2].setVisibility(visibility);
		return this;
	}

	public NiftyDialogBuilder setOnMyGotFocusListener(final GotFocusListener listener) {
		setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog) {
				if (listener != null) {
					listener.onShown();
				}
			}
		});
		return this;
	}

	private NiftyDialogBuilder withButtonText(int index, CharSequence text) {
		mButtons[index].setText(text);
		mButtons[index].setVisibility(View.VISIBLE);
		return this;
	}
}
