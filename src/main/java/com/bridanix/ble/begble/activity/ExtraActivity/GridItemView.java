/*
 * A grid cell view that inflates item_grid into itself and shows a number with a selection
 * background; display sets the text and the background together, or only the background.
 */
package com.bridanix.ble.begble.activity.ExtraActivity;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.bridanix.ble.begble.R;

public class GridItemView extends FrameLayout{


    private TextView tv_num;
    private ImageView iv_choose;
    public GridItemView(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.item_grid, this);
        tv_num = (TextView) findViewById(R.id.tv_num);
        iv_choose = (ImageView) findViewById(R.id.iv_choose);
    }

    public void display(String num, boolean isShow){
        tv_num.setText(num);
        display(isShow);
    }

    /**
     * true paints the iv_choose background #E3F2FD and false paints it white, so one call both
     * marks and clears a cell.
     */
    public void display(boolean isShow){
       iv_choose.setBackgroundColor(Color.parseColor(isShow ? "#E3F2FD" : "#FFFFFF"));

    }


}
