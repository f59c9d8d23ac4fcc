/*
 * Displays a trading server's name, company and logo in a layout inflated once at construction.
 * setBroker fills the two texts and passes the logo view to ApiService to load the icon.
 */
package net.drarefen.transaction.ui.accounts.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import net.drarefen.mql5.ApiService;
import net.drarefen.transaction.R;
import net.drarefen.transaction.types.ServerRecord;

public class BrokerServerView extends RelativeLayout {
	private TextView serverNameView = null;
	private TextView serverTitleView = null;
	private ImageView logoView = null;
	
	
	public BrokerServerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews();
	}

	public BrokerServerView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initViews();
	}
	
	private void initViews() {
		View.inflate(getContext(), R.layout.record_broker_view, this);
		serverNameView = (TextView) findViewById(R.id.server_name);
		serverTitleView = (TextView) findViewById(R.id.server_title);
		logoView = (ImageView) findViewById(R.id.icon);
	}
	
	/**
	 * server must not be null, because its fields are read without a check.
	 */
	public void setBroker(ServerRecord server) {
		if (serverNameView != null) {
			serverNameView.setText(server.name);
		}
		if (serverTitleView != null) {
			serverTitleView.setText(server.company);
		}
		
		ApiService.loadServerIcon(logoView, server, false);
	}
}
