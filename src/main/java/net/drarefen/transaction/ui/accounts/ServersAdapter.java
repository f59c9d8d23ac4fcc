/*
 * Adapter for server rows. The base ArrayAdapter fills the server_name text from each record's
 * toString, and this class adds the company title and the server icon. Every row but the last gets
 * a 1dp divider inset 56dp from the left; the last row's divider spans the full width.
 */
package net.drarefen.transaction.ui.accounts;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.drarefen.mql5.ApiService;
import net.drarefen.transaction.R;
import net.drarefen.transaction.types.ServerRecord;

import unnamed.DeviceUtils;

public class ServersAdapter extends ArrayAdapter<ServerRecord> {

  public ServersAdapter(Context activity) {
    super(activity, R.layout.record_server, R.id.server_name);
  }

  @Override
  public View getView(int index, View convertView, ViewGroup parent) {
    View view = super.getView(index, convertView, parent);
    ServerRecord record = getItem(index);

    TextView title = (TextView)view.findViewById(R.id.server_title);
    if (title != null)
      title.setText(record.company);

    ImageView icon = (ImageView)view.findViewById(R.id.icon);
    ApiService.loadServerIcon(icon, record, false);

    View divider = view.findViewById(R.id.divider);
    if (divider != null) {
      Resources resources = divider.getResources();
      LinearLayout.LayoutParams params =
        new LinearLayout.LayoutParams(
          LinearLayout.LayoutParams.MATCH_PARENT,
          (int)DeviceUtils.dpToPx(1.0F, resources));
      // With a count of 3, rows 0 and 1 get the inset and row 2 does not. New params are built
      // every time, so a recycled view does not keep a stale inset.
      if (index+1 != getCount()) {
        params.setMargins(
          (int)DeviceUtils.dpToPx(56.0F, resources), 0, 0, 0);
      }
      divider.setLayoutParams(params);
    }

    return view;
  }
}
