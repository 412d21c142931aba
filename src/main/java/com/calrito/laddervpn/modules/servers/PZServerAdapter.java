/*
 * Renders each server in the pull-to-refresh list as a row with its location name, a tip line and
 * a location icon loaded over the network. For every row it checks the current user's first docker
 * and, when that docker's server id equals the row's, shows a localized current-server label;
 * otherwise the label is hidden.
 */
package com.calrito.laddervpn.modules.servers;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.calrito.laddervpn.R;
import com.calrito.laddervpn.application.LadderDataMgr;
import com.calrito.laddervpn.constant.PZLang;
import com.calrito.laddervpn.dto.UserDto;
import com.calrito.laddervpn.modules.servers.model.PZServerDto;
import com.calrito.lib.adapter.PuzzPTRListAdapter;
import com.calrito.lib.kit.network.PuzzNetworkService;

import app.ui.notice.NoticeViewHolder;

public class PZServerAdapter extends PuzzPTRListAdapter<PZServerDto> {

	public PZServerAdapter(Context context) {
		super(context);
	}

	@Override
	public View getContentView(int position, View convertView, ViewGroup parent) {
		final PZServerDto server = getItem(position);

		NoticeViewHolder holder;
		// A recycled row is reused only when its tag is a holder of this type; otherwise a fresh
		// server row is inflated and tagged.
		if (null != convertView && convertView.getTag() instanceof NoticeViewHolder) {
			holder = (NoticeViewHolder) convertView.getTag();
		} else {
			holder = new NoticeViewHolder();
			convertView = mLayoutInflater.inflate(R.layout.calrito_list_item_server, parent, false);
			holder.icon = (ImageView) convertView.findViewById(R.id.server_icon);
			holder.title = (TextView) convertView.findViewById(R.id.server_name);
			holder.summary = (TextView) convertView.findViewById(R.id.server_desc);
			holder.status = (TextView) convertView.findViewById(R.id.server_status);
			convertView.setTag(holder);
		}

		holder.title.setText(server.getLocation_desc());
		holder.summary.setText(server.getLocation_desc_tip());
		final UserDto user = LadderDataMgr.getCurrentUser(); 
		if (user.getDocker_1() != null && user.getDocker_1().getServer_id() == server.getServer_id()) {
			holder.status.setText(PZLang.forKey("CURRENT_SERVER"));
			// Visibility is set in both branches because rows are recycled; without the GONE
			// branch a reused row could keep showing the label left by an earlier server.
			holder.status.setVisibility(View.VISIBLE);
		} else {
			holder.status.setVisibility(View.GONE);
		}
		PuzzNetworkService.instance(getContext()).load(server.getLocation_icon()).into(holder.icon);

		return convertView;
	}
}
