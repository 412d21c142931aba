/*
 * Renders each plan in the pull-to-refresh list as a row showing its name, description, price text
 * and an icon fetched over the network. The base adapter supplies items through getItem and the
 * layout inflater, and calls getContentView once for each visible row.
 */
package com.calrito.laddervpn.modules.plans.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.calrito.laddervpn.R;
import com.calrito.laddervpn.modules.plans.model.PZPlanDto;
import com.calrito.lib.adapter.PuzzPTRListAdapter;
import com.calrito.lib.kit.network.PuzzNetworkService;

import app.ui.topic.TopicViewHolder;

public class PZPlanAdapter  extends PuzzPTRListAdapter<PZPlanDto> {

	public PZPlanAdapter(Context context) {
		super(context);
	}

	@Override
	public View getContentView(int position, View convertView, ViewGroup parent) {
		final PZPlanDto plan = getItem(position);

		TopicViewHolder holder;
		// A recycled row is reused only if its tag is the holder set below; otherwise a fresh row
		// is inflated and tagged, so a view from another layout is never bound here.
		if (null != convertView && convertView.getTag() instanceof TopicViewHolder) {
			holder = (TopicViewHolder) convertView.getTag();
		} else {
			holder = new TopicViewHolder();
			convertView = mLayoutInflater.inflate(R.layout.calrito_list_item_plan, parent, false);
			holder.icon = (ImageView) convertView.findViewById(R.id.plan_icon);
			holder.title = (TextView) convertView.findViewById(R.id.plan_name);
			holder.summary = (TextView) convertView.findViewById(R.id.plan_desc);
			holder.status = (TextView) convertView.findViewById(R.id.plan_price);
			convertView.setTag(holder);
		}

		holder.title.setText(plan.getPlan_name());
		holder.summary.setText(plan.getPlan_desc());
		holder.status.setText(plan.getPlan_price_desc());
		PuzzNetworkService.instance(getContext()).load(plan.getPlan_icon_url()).into(holder.icon);

		return convertView;
	}
}
