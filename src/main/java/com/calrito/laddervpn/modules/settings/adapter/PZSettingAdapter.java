/*
 * Binds each row of a settings list to a row view that may be reused. getContentView either
 * inflates a new view or reuses one, and keeps the child views in a holder stored as the view's
 * tag. It then fills the row from the item: the title, the subtitle and the left icon, plus one
 * right-side accessory picked by the item's right display type. For the switch type it also
 * attaches a change listener that carries the adapter, the item and its position. Item lookup and
 * the layout inflater come from the base list adapter.
 */
package com.calrito.laddervpn.modules.settings.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import com.calrito.laddervpn.R;
import com.calrito.laddervpn.modules.settings.model.PZSettingDto;
import com.calrito.laddervpn.modules.settings.model.PZSettingTypeEnum;
import com.calrito.lib.adapter.PuzzPTRListAdapter;
import com.calrito.lib.util.PZRes;
import com.calrito.lib.util.StringUtil;

import app.settings.ui.SettingCheckedListener;
import app.settings.ui.SettingViewHolder;

public class PZSettingAdapter extends PuzzPTRListAdapter<PZSettingDto> {

    public PZSettingAdapter(Context context){
        super(context);
    }

    @Override
    public View getContentView(int index, View convertView, ViewGroup parent) {
        // Fetches the item at this position from the base adapter. Every field below is read from
        // it, and nothing checks it for null.
        final PZSettingDto setting = this.getItem(index);

        //3构造view begin
        //1> 构造view降ViewHolder优化
        SettingViewHolder holder = null;
        // A view whose tag is not a SettingViewHolder is not reused, so a fresh row view is
        // inflated instead. An example is a view built from another layout.
        if (convertView == null
                || (!(convertView.getTag() instanceof SettingViewHolder))) {

            //2>从布局文件建立contentView
            convertView = mLayoutInflater.inflate(
                    R.layout.calrito_list_item_setting, parent, false);

            holder = new SettingViewHolder();
            holder.leftIcon = (ImageView) convertView.findViewById(R.id.left_icon);
            holder.leftTitle = (TextView) convertView.findViewById(R.id.left_title);
            holder.rightLabel = (TextView) convertView.findViewById(R.id.right_label);
            holder.rightArrow = (ImageView) convertView.findViewById(R.id.right_arrow);
            holder.rightSwitch = (Switch) convertView.findViewById(R.id.right_sw);

            // Keeping the holder as the tag means later binds of this view skip the findViewById
            // lookups.
            convertView.setTag(holder);

        } else {// 2从内存恢复
            holder = (SettingViewHolder) convertView.getTag();
        }

        //设置右侧文字
        if(StringUtil.isNullOrEmpty(setting.getSubTitle())){
            // Empty text is set explicitly. Otherwise a reused view would keep the subtitle of the
            // row it showed before.
            holder.rightLabel.setText("");
        }else{
            holder.rightLabel.setText(setting.getSubTitle());
        }

        //设置左侧文字
        if(StringUtil.isNullOrEmpty(setting.getTitle())){
            holder.leftTitle.setText("");
        }else{
            holder.leftTitle.setText(setting.getTitle());
        }

        //设置左侧图标
        if(setting.getLeftSettingType()== PZSettingTypeEnum.LEFT_NONE){
            // LEFT_NONE clears the title even if one was set just above. It also replaces the
            // reused icon with a transparent drawable.
            holder.leftTitle.setText("");
            holder.leftIcon.setImageDrawable(PZRes.getDrawable(R.drawable.transparent));
        }else if(setting.getLeftSettingType()==PZSettingTypeEnum.LEFT_LABEL){
            holder.leftIcon.setImageDrawable(PZRes.getDrawable(R.drawable.transparent));
        }else{
            // This branch covers LEFT_IMG_LABEL and a null left type, because a null type fails
            // every identity comparison above. The item's resource ID is used as it is.
            holder.leftIcon.setImageResource(setting.getLeftImageID());
        }

        //设置右侧图标
        // A recycled row drops its old switch and listener; only a switch row shows them again.
        holder.rightSwitch.setOnCheckedChangeListener(null);
        // The switch stays hidden unless the RIGHT_SWITCH branch makes it visible again.
        holder.rightSwitch.setVisibility(View.GONE);
        // RIGHT_ARROW, RIGHT_NONE and RIGHT_SWITCH clear the subtitle set above. A null right type
        // matches no branch, so the arrow keeps the reused view's image.
        if(setting.getRightSettingType()==PZSettingTypeEnum.RIGHT_ARROW){
            holder.rightLabel.setText("");
            holder.rightArrow.setImageResource(R.mipmap.my_settings_forward);
        }else if(setting.getRightSettingType()==PZSettingTypeEnum.RIGHT_LABEL){
            holder.rightArrow.setImageDrawable(PZRes.getDrawable(R.drawable.transparent));
        }else if(setting.getRightSettingType()==PZSettingTypeEnum.RIGHT_LABEL_ARROW){
            holder.rightArrow.setImageResource(R.mipmap.my_settings_forward);
        }else if(setting.getRightSettingType()==PZSettingTypeEnum.RIGHT_LABEL_IMG){
            // The right image resource ID is read only for RIGHT_LABEL_IMG.
            holder.rightArrow.setImageResource(setting.getRightImageID());
        }else if(setting.getRightSettingType()==PZSettingTypeEnum.RIGHT_NONE){
            holder.rightLabel.setText("");
            holder.rightArrow.setImageDrawable(PZRes.getDrawable(R.drawable.transparent));
        }else if(setting.getRightSettingType()==PZSettingTypeEnum.RIGHT_SWITCH){
            holder.rightLabel.setText("");
            holder.rightArrow.setImageDrawable(PZRes.getDrawable(R.drawable.transparent));
            holder.rightSwitch.setVisibility(View.VISIBLE);
            // The listener was removed above, so setting the checked state here does not report a
            // change for the old or the new row.
            holder.rightSwitch.setChecked(setting.isWsDefault());
            // A new listener is attached on every bind, so the switch reports against this row's
            // setting and index rather than a recycled row's.
            holder.rightSwitch.setOnCheckedChangeListener(new SettingCheckedListener(this,setting,index));
        }

        return convertView;
    }
}
