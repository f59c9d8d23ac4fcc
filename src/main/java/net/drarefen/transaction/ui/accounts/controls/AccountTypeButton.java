/*
 * A gray-backed compound button that shows either a demo or a real account offer as a title, a
 * hint line and a white-tinted icon, all inflated from a layout. Every instance joins a shared
 * static set while attached to a window. After any size change, an instance posts a check across
 * the whole set. If any visible button's title does not fit its container, the icons on all
 * registered buttons are hidden together, so the buttons keep one look.
 */
package net.drarefen.transaction.ui.accounts.controls;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.HashSet;
import java.util.Set;

import net.drarefen.transaction.R;
import net.drarefen.transaction.tools.IconTinter;

import android.graphics.drawable.ColorDrawable;

public class AccountTypeButton extends LinearLayout {
	/**
	 * Shared by all instances: entries are added in onAttachedToWindow and removed in
	 * onDetachedFromWindow, so it holds only buttons currently on a window.
	 */
	private static Set<AccountTypeButton> attachedButtons = new HashSet<AccountTypeButton>();
	private TextView titleView = null;
	private TextView allocHintView = null;
	private ImageView iconView = null;
	private View containerView = null;
	
	
	public AccountTypeButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		setupUi(context);
	}

	public AccountTypeButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setupUi(context);
	}
	
	/**
	 * Works in two passes: first decide whether any attached button is truncated, then apply that
	 * one visibility to every button and request layout. Example: with two buttons where only one
	 * title overflows, both icons become GONE.
	 */
	private void updateAllIconVisibility() {
		boolean anyTitleTruncated = false;
		for (AccountTypeButton btn : attachedButtons) {
			if (btn.isTitleTruncated()) {
				anyTitleTruncated = true;
				break;
			}
		}
		int visibility = anyTitleTruncated ? View.GONE : View.VISIBLE;
		for (AccountTypeButton btn : attachedButtons) {
			if (btn.iconView != null) {
				btn.iconView.setVisibility(visibility);
			}
			btn.requestLayout();
		}
	}
	
	/**
	 * Hidden or half-built buttons never count as truncated. Once an icon is GONE this reports
	 * true without measuring, so hidden icons stay hidden on later checks.
	 */
	private boolean isTitleTruncated() {
		if (getVisibility() == View.GONE) {
			return false;
		}
		if (titleView == null || containerView == null || iconView == null) {
			return false;
		}
		if (iconView.getVisibility() == View.GONE) {
			return true;
		}
		
		final int padding = containerView.getPaddingLeft() + containerView.getPaddingRight();
		// A spec of 0 is UNSPECIFIED with size 0, giving the title's natural one-line width.
		// Example: 180 px of text plus 16+16 px of padding is 212, more than a 200 px container,
		// so the title is truncated.
		titleView.measure(0, 0);
		int titleWithPadding = titleView.getMeasuredWidth() + padding;
		return titleWithPadding > containerView.getMeasuredWidth();
	}
	
	private void setupUi(Context context) {
		View.inflate(context, R.layout.record_account_type, this);
		titleView = (TextView) findViewById(R.id.title);
		allocHintView = (TextView) findViewById(R.id.alloc_hint);
		iconView = (ImageView) findViewById(R.id.icon);
		containerView = findViewById(R.id.container);
		
		setBackgroundDrawable(new ColorDrawable(Color.GRAY));
		// A new button always starts in the demo state until showRealAccount is called.
		showDemoAccount();
	}
	
	public void showDemoAccount() {
		if (titleView != null) {
			titleView.setText(R.string.open_demo_account_title);
		}
		if (allocHintView != null) {
			allocHintView.setText(R.string.open_demo_account_desc);
		}
		if (iconView != null) {
			IconTinter tinter = new IconTinter(getContext());
			iconView.setImageDrawable(tinter.tintDrawable(R.drawable.ic_open_demo, R.color.white));
		}
	}
	
	public void showRealAccount() {
		if (titleView != null) {
			titleView.setText(R.string.open_real_account_title);
		}
		if (allocHintView != null) {
			allocHintView.setText(R.string.open_real_account_desc);
		}
		if (iconView != null) {
			IconTinter tinter = new IconTinter(getContext());
			iconView.setImageDrawable(tinter.tintDrawable(R.drawable.ic_open_real, R.color.white));
		}
	}
	
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		attachedButtons.add(this);
	}
	
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		attachedButtons.remove(this);
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Defers the check to a later message-loop pass so that the containers' measured widths
		// reflect the new size.
		postDelayed(new Runnable() {
			@Override
			public void run() {
				updateAllIconVisibility();
			}
		}, 1);
	}
}
