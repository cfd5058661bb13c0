/*
 * Backs a list of scenes, showing each scene's name and number. At most one row, the one at
 * selectedIndex, shows a check image. The starting value of -1 matches no row, so nothing is
 * marked until setSelectedIndex is called. Neither setter refreshes the list, so the caller must
 * call notifyDataSetChanged for a change to show.
 */
package com.bridanix.ble.begble.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bridanix.ble.begble.BLEProperty.SceneData;
import com.bridanix.ble.begble.R;

import java.util.List;

public class ScenesAdapter extends BaseAdapter {
    private Context mContext;
    private List<SceneData> mScene;
    private int selectedIndex = -1;
    public List<SceneData> getmScene() {
        return mScene;
    }
    public void setmScene(List<SceneData> mScene) {
        // Swaps the backing list without notifying the view, so a refresh must follow.
        this.mScene = mScene;
    }

    public ScenesAdapter(Context context, List<SceneData> scene) {
        super();
        mContext = context;
        mScene = scene;

    }

    @Override
    public int getCount() {
        return mScene.size();
    }

    public  void setSelectedIndex(int position){
        this.selectedIndex = position;
    }

    @Override
    public Object getItem(int position) {
        return mScene.get(position);
    }

    public SceneData getScene(int position) {
        return mScene.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @SuppressLint("SetTextI18n")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = LayoutInflater.from(mContext).inflate(R.layout.scene_list_item, null);
            holder.ll =(LinearLayout)convertView.findViewById(R.id.ll_select);
            holder.tv = (TextView) convertView.findViewById(R.id.scenes_name_tv);
            holder.num = (TextView) convertView.findViewById(R.id.scenes_number_tv);
            holder.iv = (ImageView)convertView.findViewById(R.id.iv_select);
             convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        holder.tv.setText(mScene.get(position).Name);
        // Integer.toString is needed because setText given an int would treat it as a string
        // resource id.
        holder.num.setText(Integer.toString(mScene.get(position).Number));
        holder.iv.setImageResource(R.drawable.t2);
        holder.iv.setVisibility(View.INVISIBLE);
        // Visibility is set explicitly on every bind, so a reused row does not keep the mark from
        // the position it showed before.
        if(selectedIndex != position) {
            holder.iv.setVisibility(View.INVISIBLE);
        }else {
            holder.iv.setVisibility(View.VISIBLE);
        }
        return convertView;
    }

    public class ViewHolder {
        LinearLayout ll;
        TextView tv;
        TextView num;
        ImageView iv;

    }
}
