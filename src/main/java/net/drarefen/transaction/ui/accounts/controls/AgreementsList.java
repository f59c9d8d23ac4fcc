/*
 * Shows server-supplied legal agreements as link buttons above an acceptance check box. A click on
 * a link goes to the listener from setOnClickListener, with the button as argument; the button's
 * tag holds the agreement url. A tap on the check box flips it and then calls the setOnChecked
 * listener with this list. setupAgreements shows at most one primary and one optional agreement,
 * chosen by caption code, while setupAgreementsFull shows every entry. isAccepted treats a hidden
 * list or a missing box as accepted.
 */
package net.drarefen.transaction.ui.accounts.controls;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

import net.drarefen.common.ui.MaterialCheckedView;
import net.drarefen.common.ui.RobotoButton;
import net.drarefen.transaction.R;
import net.drarefen.transaction.types.ServerLabelInfo;

import unnamed.DeviceUtils;

public class AgreementsList extends FrameLayout {
	/**
	 * Attached to every agreement button, so the outer listener can be replaced later without
	 * rebinding the buttons.
	 */
	private final OnClickListener forwardClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			if (clickListener != null) {
				clickListener.onClick(v);
			}
		}
	};
	private OnClickListener clickListener = null;
	private OnClickListener checkedListener = null;
	private ViewGroup agreementsContainer = null;
	private MaterialCheckedView checkBox = null;
	/**
	 * The box is flipped before the listener runs, so the listener already sees the new state
	 * through isAccepted.
	 */
	private final OnClickListener checkClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			if (checkBox != null) {
				checkBox.setChecked(!checkBox.isChecked());
			}
			if (checkedListener != null) {
				checkedListener.onClick(AgreementsList.this);
			}
		}
	};
	
	
	public AgreementsList(Context context, AttributeSet attrs) {
		super(context, attrs);
		setupUi(context);
	}

	public AgreementsList(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setupUi(context);
	}
	
	/**
	 * A null agreement is skipped, which lets setupAgreementsFull pass arrays with null entries.
	 * The button is 48 dp high with 16 sp text, and its tag carries the url for the click
	 * listener.
	 */
	private void addAgreementButton(final ServerLabelInfo.Agreement agreement) {
		Resources res = getResources();
		Context context = getContext();
		if (agreement == null || agreementsContainer == null) {
			return;
		}
		
		Button button = new RobotoButton(context);
		button.setText(agreement.getCaption(res));
		button.setHeight((int) DeviceUtils.dpToPx(48));
		button.setTextSize(16.0f);
		button.setTag(agreement.url);
		button.setBackgroundResource(R.drawable.underline_gray);
		button.setTextColor(res.getColor(R.color.text_link));
		button.setGravity(Gravity.CENTER_VERTICAL);
		button.setPadding(0, 0, 0, 0);
		button.setOnClickListener(forwardClickListener);
	
		agreementsContainer.addView(button);
	}
	
	/**
	 * Uses two passes. The first returns the first entry with caption 1 or 3, whether or not it
	 * has a url. Only if none exists does it return the first caption-0 entry with a non-empty
	 * url. Example: for [caption 0 with url, caption 3], the caption-3 entry wins.
	 */
	private ServerLabelInfo.Agreement findPrimaryAgreement(ServerLabelInfo.Agreement[] agreements) {
		if (agreements == null) {
			return null;
		}
		
		for (int i = 0; i < agreements.length; i++) {
			ServerLabelInfo.Agreement agreement = agreements[i];
			if (agreement == null) {
				continue;
			}
			
			if (agreement.caption == 1 || agreement.caption == 3) {
				return agreement;
			}
		}
		for (int i = 0; i < agreements.length; i++) {
			ServerLabelInfo.Agreement agreement = agreements[i];
			if (agreement != null && agreement.caption == 0) {
				if (!TextUtils.isEmpty(agreement.url)) {
					return agreement;
				}
			}
		}
		return null;
	}
	
	/**
	 * Returns the first caption-8 entry with a non-empty url, or null.
	 */
	private ServerLabelInfo.Agreement findOptionalAgreement(ServerLabelInfo.Agreement[] agreements) {
		if (agreements == null) {
			return null;
		}
		
		ServerLabelInfo.Agreement optionalAgreement = null;
		for (int i = 0; i < agreements.length; i++) {
			ServerLabelInfo.Agreement agreement = agreements[i];
			if (agreement != null && agreement.caption == 8) {
				if (!TextUtils.isEmpty(agreement.url)) {
					optionalAgreement = agreement;
					break;
				}
			}
		}
		return optionalAgreement;
	}
	
	private void setupUi(Context context) {
    	View.inflate(context, R.layout.control_agreements_list, this);
    	agreementsContainer = (ViewGroup) findViewById(R.id.agreements_list);
    	checkBox = (MaterialCheckedView) findViewById(R.id.agreements_check);
    	if (checkBox != null) {
    		checkBox.setOnClickListener(checkClickListener);
    	}
	}
	
	/**
	 * Returns false only when this view is visible, the box exists and it is unchecked.
	 */
	public boolean isAccepted() {
		if (getVisibility() != View.VISIBLE) {
			return true;
		}
		if (checkBox == null) {
			return true;
		}
		if (!checkBox.isChecked()) {
			return false;
		}
		return true;
	}
	
	public void setOnChecked(OnClickListener listener) {
		checkedListener = listener;
	}
	
	/**
	 * Replaces the view's own click handling: the listener receives clicks on agreement buttons,
	 * not clicks on this layout.
	 */
	@Override
	public void setOnClickListener(OnClickListener listener) {
		clickListener = listener;
	}
	
	public void setupAgreements(ServerLabelInfo.Agreement[] agreements) {
		if (agreementsContainer == null) {
			return;
		}
		
		ServerLabelInfo.Agreement commonAgreement = findPrimaryAgreement(agreements);
		ServerLabelInfo.Agreement optionalAgreement = findOptionalAgreement(agreements);
		// Clear all previous
		agreementsContainer.removeAllViews();
		// On this early return only the container is hidden. This view's visibility and the box's
		// checked state are left as they were.
		if (commonAgreement == null && optionalAgreement == null) {
			agreementsContainer.setVisibility(View.GONE);
			return;
		}
		agreementsContainer.setVisibility(View.VISIBLE);
		// Making this view visible means isAccepted consults the check box again.
		setVisibility(View.VISIBLE);
		if (null != commonAgreement) {
			addAgreementButton(commonAgreement);
		}
		if (null != optionalAgreement) {
			addAgreementButton(optionalAgreement);
		}
		// Reset the acceptance check
		if (checkBox != null) {
			checkBox.setChecked(false);
		}
	}
	
	/**
	 * Adds every entry in array order and unchecks the box before building. A null or empty array
	 * hides the container instead.
	 */
	public void setupAgreementsFull(ServerLabelInfo.Agreement[] agreements) {
		Resources res = getResources();
		Context context = getContext();
		if (agreementsContainer == null || context == null || res == null) {
			return;
		}
		agreementsContainer.removeAllViews();
		if (agreements == null || agreements.length == 0) {
			agreementsContainer.setVisibility(View.GONE);
			return;
		}
		// Reset the acceptance check
		if (checkBox != null) {
			checkBox.setChecked(false);
		}
		
		agreementsContainer.setVisibility(View.VISIBLE);
		setVisibility(View.VISIBLE);

		for (int i = 0; i < agreements.length; i++) {
			addAgreementButton(agreements[i]);
		}
	}
}
