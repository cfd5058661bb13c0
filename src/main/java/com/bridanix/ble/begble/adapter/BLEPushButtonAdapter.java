/*
 * Shows device parameters in an expandable list, with group headers taken from mGroup and each
 * group's rows taken from mChild under that header string. The constructor leaves both empty, so
 * callers fill them through the setters before the list shows anything. getChildView builds a new
 * row on each call. It formats the value by its ValueType and wires the edit clicks to the
 * listener. It then swaps rows that do not apply for empty GONE views, judged by the values of
 * other rows in groups 0 to 3. To send a parameter, SendParameter marks an id, the next rebuild of
 * that row passes the row to onSendParameter, and unSelectPosition later ends the row's progress
 * indicator.
 */
package com.bridanix.ble.begble.adapter;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bridanix.ble.begble.BLEProperty.Parameter;
import com.bridanix.ble.begble.R;
import com.bridanix.ble.begble.repository.DataSet;
import com.bridanix.ble.begble.views.parmarUtil.SquareProgress;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class BLEPushButtonAdapter extends BaseExpandableListAdapter {

    private Context mContext;
    /**
     * Loaded once in the constructor from R.anim.square_progress_in; no other method here reads
     * it.
     */
    private Animation animation;
    private List<Parameter> mParameters;
    /**
     * Receives edit clicks, the pending-send row and the end of the progress animation; the click
     * handlers call it without a null check, so it must be non-null once editable rows are shown.
     */
    private AnimationFinishedListener mListener;
    /**
     * Id of the parameter waiting to be sent, or -1 when none is waiting; set by SendParameter and
     * cleared by getChildView when the matching row is built.
     */
    private int sendParameterId = -1;
    /**
     * The no-argument constructor binds to the looper of the thread that creates the adapter, so
     * the delayed runnable in unSelectPosition runs on that thread.
     */
    private Handler mHandler = new Handler();
    /**
     * Only ever passed to a log call; nothing here assigns it.
     */
    private String[] expandTypes;

    /**
     * Group header strings in display order; a header's index here is its group position in every
     * override below.
     */
    private List<String> mGroup;
    /**
     * Maps each header string to its rows; getChildrenCount, getChild and getChildView look a
     * header up here and index the result, so every header in mGroup needs an entry, or the null
     * result throws.
     */
    private HashMap<String,List<Parameter>> mChild;

    public List<String> getmGroup() {
        return mGroup;
    }

    /**
     * Swaps the list reference only; notifyDataSetChanged is not called here.
     */
    public void setmGroup(List<String> mGroup) {
        this.mGroup = mGroup;
    }

    public HashMap<String, List<Parameter>> getmChild() {
        return mChild;
    }

    /**
     * Swaps the map reference only; the caller refreshes the list afterwards.
     */
    public void setmChild(HashMap<String, List<Parameter>> mChild) {
        this.mChild = mChild;
    }

    /**
     * Starts with an empty group list and child map, so getGroupCount returns 0 until setmGroup
     * and setmChild provide data.
     */
    public BLEPushButtonAdapter(Context context, List<Parameter> parameters, AnimationFinishedListener listener) {
        mContext = context;
        mParameters = parameters;
        mListener = listener;
        mGroup=new ArrayList<String>();
        mChild =new HashMap<>();
        animation = AnimationUtils.loadAnimation(mContext, R.anim.square_progress_in);
        mContext.getResources();
    }



    @Override
    public int getGroupCount() {
        return mGroup.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Resolves the group position to its header string, then to that header's row list, and
        // returns its size.
        return mChild.get(mGroup.get(groupPosition)).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return mGroup.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return mChild.get(mGroup.get(groupPosition)).get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Ids are just positions; hasStableIds returning false tells the list not to keep ids
        // across data changes.
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Returns only the child position, so rows at the same index in different groups share an
        // id.
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(final int groupPosition, boolean isExpanded, View groupView, ViewGroup parent) {

        final String group=mGroup.get(groupPosition);

        if(groupView== null) {
            groupView= LayoutInflater.from(mContext).inflate(R.layout.ble_device_list_group, null);
        }

        TextView txtGroup=(TextView)groupView.findViewById(R.id.ble_device_list_group_name);
        ImageView imgGroup=(ImageView)groupView.findViewById(R.id.ble_device_list_group_img);
        txtGroup.setText(group);
        // Shows the up arrow while the group is open and the down arrow while it is closed.
        if(isExpanded==true)
            imgGroup.setImageResource(R.drawable.ic_keyboard_arrow_up_black_24dp);
        else
            imgGroup.setImageResource(R.drawable.ic_keyboard_arrow_down_black_24dp);

        Log.i("position is", "" + groupPosition);
        return groupView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        View v;
        ParameterGridItem holder;
        TitleGridItem titleHolder;

        final Parameter parameter = mChild.get(mGroup.get(groupPosition)).get(childPosition);

        // Rows with Show false skip all formatting and hiding logic and become the empty GONE view
        // from the else branch.
        if(parameter.Show) {

            // Title rows show only the translated name, with no value, edit icon or send handling.
            if (parameter.ValueType == Parameter.eValueType.Title) {
                v = LayoutInflater.from(mContext).inflate(R.layout.grid_item_title, parent, false);
                titleHolder = new TitleGridItem();
                titleHolder.textParameterName = (TextView) v.findViewById(R.id.grid_item_text_name_view);
                v.setTag(titleHolder);
                String text = DataSet.Translate(parameter.Name);
                titleHolder.textParameterName.setText(text);
                Log.e("",String.valueOf(expandTypes));
            } else {
                v = LayoutInflater.from(mContext).inflate(R.layout.grid_item_parameter, parent, false);
                holder = new ParameterGridItem();
                holder.textParameterValue = (TextView) v.findViewById(R.id.grid_item_text_view);
                holder.textParameterName = (TextView) v.findViewById(R.id.grid_item_text_name_view);
                holder.imgEditValue = (ImageView) v.findViewById(R.id.grid_item_edit_param_view);
                holder.squareProgress = (SquareProgress) v.findViewById(R.id.grid_item_square_progress);
                // Stores the position inside the group, not a flat position across groups.
                holder.position = childPosition;
                v.setTag(holder);

                String text = DataSet.Translate(parameter.Name);
                holder.textParameterName.setText(text);
                int value = parameter.Value;
                // Radio text takes priority: formatting below runs only when this lookup gives no
                // text and the value lies in the parameter's range.
                String result = DataSet.GetTextFromRadioValues(value, parameter.RadioValues);

                // Both range bounds are inclusive. A value outside them, or a value type with no
                // case below, leaves result as the radio lookup returned it.
                if (result == "" && value >= parameter.minValue && value <= parameter.maxValue) {
                    switch (parameter.ValueType) {
                    case ValueRadio:
                    case SWVersion:
                        // High part before the dot, low byte as two digits: 261 (0x0105) gives 1
                        // and 5, shown as "1.05".
                        result = String.format("%d.%02d", (value >> 8), (value & 0xFF));
                        break;
                    case Lux:
                        result = Integer.toString(value) + DataSet.Translate("LNG_LUX");
                        break;

                    case Value:
                        result = Integer.toString(value);
                        break;
                    case Percentage:
                        result = Integer.toString(value) + DataSet.Translate("LNG_PERCENT");
                        break;
                    case Days:
                        result = Integer.toString(value) + " " + DataSet.Translate("LNG_DAYS");
                        break;
                    case CurrentDate:
                    case Date:
                        // Low byte is the day, next byte the month, third byte the years after
                        // 2000, with no zero padding: 0x0A0C1F gives 31, 12 and 10, shown as
                        // "31.12.2010".
                        result = Integer.toString(value & 0xFF) + "." + Integer.toString((value >> 8) & 0xFF) + "." + Integer.toString(2000 + ((value >> 16) & 0xFF));
                        break;
                    case TimeSeconds:
                        // Splits a plain second count: 3725 gives 1 hour, 125 seconds left, 2
                        // minutes and 5 seconds, shown as "1:02:05"; hours are not padded.
                        int hours = value / 3600;
                        int mins = (value % 3600) / 60;
                        int secs = (value % 3600) % 60;
                        result = hours + ":" + String.format("%02d", mins) + ":" + String.format("%02d", secs);
                        break;
                    case CurrentTime:
                    case Time:
                        // Packed bytes, not a second count: third byte hours, second byte minutes,
                        // low byte seconds, so 0x0E051E is shown as "14:05:30".
                        int minutes = (value >> 8) & 0xFF;
                        int seconds = (value) & 0xFF;
                        result = ((value >> 16) & 0xFF) + ":" + String.format("%02d", minutes) + ":" + String.format("%02d", seconds);
                        break;
                    }
                }

                holder.textParameterValue.setText(result);
                // A changed parameter shows its value in blue; otherwise only the name colour is
                // set to black, and the value keeps the layout's colour.
                if (parameter.Changed) {
                    holder.textParameterValue.setTextColor(Color.BLUE);
                } else {
                    holder.textParameterName.setTextColor(Color.BLACK);
                }

                // Only read-write parameters that are not the live date or time can be edited; for
                // these the icon, the value text and the name text all open the editor for this
                // parameter.
                if (parameter.ReadWriteOptions == Parameter.eReadWriteOptions.ReadWrite && parameter.ValueType != Parameter.eValueType.CurrentDate && parameter.ValueType != Parameter.eValueType.CurrentTime) {


                    holder.imgEditValue.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            mListener.onEditParameterValue(parameter);
                        }
                    });

                    holder.textParameterValue.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            mListener.onEditParameterValue(parameter);
                        }
                    });
                    holder.textParameterName.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            mListener.onEditParameterValue(parameter);
                        }
                    });

                } else {
                    // Read-only rows lose their edit icon, and none of their views gets a click
                    // listener.
                    holder.imgEditValue.setImageDrawable(null);
                }
                // Clears the pending id before calling the listener, so later rebuilds of the same
                // row do not send again. This fires only when this row's view is next built after
                // SendParameter, and the listener gets the new view whose tag unSelectPosition
                // needs.
                if (sendParameterId == parameter.id) {
                    sendParameterId = -1;
                    mListener.onSendParameter(v, parameter);

                }
            }

            // Hide the rows of each group that don't apply to its current settings
            if(mChild.get(mGroup.get(0)).get(1).Value==0) {
                // Every built row runs all four groups' checks below, whatever its own group. So
                // groups 0 to 3 must exist and each must hold at least nine rows, because rows 1
                // to 5 and 8 are read by index. With child values c1, c2, c3 and c8 of a group and
                // c1 at 0: rows 4 and 5 are hidden. Rows 8 and 9 are hidden unless c2 is 2, and
                // row 9 is also hidden when c2 is 2 and c8 is 0. Row 10 needs c2 or c3 to be 3 or
                // 4, and row 11 needs c2 or c3 to be 5 or 10.
                if (groupPosition == 0 && childPosition == 4) {
                    // A hidden row is replaced by a bare View set to GONE, and the row inflated
                    // above is dropped; this uses v's context because v is always assigned by this
                    // point.
                    v = new View(v.getContext());
                    v.setVisibility(View.GONE);
                }
                if (groupPosition == 0 && childPosition == 5) {
                    v = new View(v.getContext());
                    v.setVisibility(View.GONE);
                }
                if(mChild.get(mGroup.get(0)).get(2).Value!=2) {
                    if (groupPosition == 0 && childPosition == 8) {
                        v = new View(v.getContext());
                        v.setVisibility(View.GONE);
                    }
                    if (groupPosition == 0 && childPosition == 9) {
                        v = new View(v.getContext());
                        v.setVisibility(View.GONE);
                    }
                }
                // Example: with c2 equal to 2 and c8 equal to 0, row 8 stays visible, while row 9
                // is hidden by this check.
                if((mChild.get(mGroup.get(0)).get(2).Value==2)&&(mChild.get(mGroup.get(0)).get(8).Value==0)) {
                    if (groupPosition == 0 && childPosition == 9) {
                        v = new View(v.getContext());
                        v.setVisibility(View.GONE);
                    }
                }
                // Example for group 0 with c1 at 0, c2 at 3 and c3 at 0: row 10 stays, while rows
                // 4, 5, 8, 9 and 11 are hidden.
                if((mChild.get(mGroup.get(0)).get(2).Value!=3&&mChild.get(mGroup.get(0)).get(2).Value!=4)&&(mChild.get(mGroup.get(0)).get(3).Value!=3&&mChild.get(mGroup.get(0)).get(3).Value!=4)) {
                    if (groupPosition == 0 && childPosition == 10) {
                        v = new View(v.getContext());
                        v.setVisibility(View.GONE);
                    }
                }
                if((mChild.get(mGroup.get(0)).get(2).Value!=5&&mChild.get(mGroup.get(0)).get(2).Value!=10)&&(mChild.get(mGroup.get(0)).get(3).Value!=5&&mChild.get(mGroup.get(0)).get(3).Value!=10)) {
                    if (groupPosition == 0 && childPosition == 11) {
                        v = new View(v.getContext());
                        v.setVisibility(View.GONE);
                    }
                }
            }
            // With c1 at 1 the rule changes: rows 2, 3 and 6 are hidden, and the row 8 to 11
            // checks read c4 and c5 in place of c2 and c3. Example: c4 at 2, c5 at 10 and c8 at 0
            // hide rows 2, 3, 6, 9 and 10, while rows 8 and 11 stay. Any c1 other than 0 or 1
            // hides nothing in that group.
            if(mChild.get(mGroup.get(0)).get(1).Value==1) {
                if (groupPosition == 0 && childPosition == 2) {
                    v = new View(v.getContext());
                    v.setVisibility(View.GONE);
                }
                if (groupPosition == 0 && childPosition == 3) {
                    v = new View(v.getContext());
                    v.setVisibility(View.GONE);
                }
                if (groupPosition == 0 && childPosition == 6) {
                    v = new View(v.getContext());
                    v.setVisibility(View.GONE);
                }
                if (mChild.get(mGroup.get(0)).get(4).Value != 2) {
                    if (groupPosition == 0 && childPosition == 8) {
                        v = new View(v.getContext());
                        v.setVisibility(View.GONE);
                    }
                    if (groupPosition == 0 && childPosition == 9) {
                        v = new View(v.getContext());
                        v.setVisibility(View.GONE);
                    }
                }

                if((mChild.get(mGroup.get(0)).get(4).Value==2)&&(mChild.get(mGroup.get(0)).get(8).Value==0)) {
                    if (groupPosition == 0 && childPosition == 9) {
                        v = new View(v.getContext());
                        v.setVisibility(View.GONE);
                    }
                }
                if((mChild.get(mGroup.get(0)).get(4).Value!=3&&mChild.get(mGroup.get(0)).get(4).Value!=4)&&(mChild.get(mGroup.get(0)).get(5).Value!=3&&mChild.get(mGroup.get(0)).get(5).Value!=4)) {
                    if (groupPosition == 0 && childPosition == 10) {
                        v = new View(v.getContext());
                        v.setVisibility(View.GONE);
                    }
                }

                if((mChild.get(mGroup.get(0)).get(4).Value!=5&&mChild.get(mGroup.get(0)).get(4).Value!=10)&&(mChild.get(mGroup.get(0)).get(5).Value!=5&&mChild.get(mGroup.get(0)).get(5).Value!=10)) {
                    if (groupPosition == 0 && childPosition == 11) {
                        v = new View(v.getContext());
                        v.setVisibility(View.GONE);
                    }
                }
            }

            // Same rules as for group 0 with c1 at 0, applied to the rows of group 1.
            if(mChild.get(mGroup.get(1)).get(1).Value==0) {
                if (groupPosition == 1 && childPosition == 4) {
                    v = new View(v.getContext());
                    v.setVisibility(View.GONE);
                }
                if (groupPosition == 1 && childPosition == 5) {
                    v = new View(v.getContext());
                    v.setVisibility(View.GONE);
                }
                if(mChild.get(mGroup.get(1)).get(2).Value!=2) {
                    if (groupPosition == 1 && childPosition == 8) {
                        v = new View(v.getContext());
                        v.setVisibility(View.GONE);
                    }
                    if (groupPosition == 1 && childPosition == 9) {
                        v = new View(v.getContext());
                        v.setVisibility(View.GONE);
                    }
                }
                if((mChild.get(mGroup.get(1)).get(2).Value==2)&&(mChild.get(mGroup.get(1)).get(8).Value==0)) {
                    if (groupPosition == 1 && childPosition == 9) {
                        v = new View(v.getContext());
                        v.setVisibility(View.GONE);
                    }
                }
                if((mChild.get(mGroup.get(1)).get(2).Value!=3&&mChild.get(mGroup.get(1)).get(2).Value!=4)&&(mChild.get(mGroup.get(1)).get(3).Value!=3&&mChild.get(mGroup.get(1)).get(3).Value!=4)) {
                    if (groupPosition == 1 && childPosition == 10) {
                        v = new View(v.getContext());
                        v.setVisibility(View.GONE);
                    }
                }
                if((mChild.get(mGroup.get(1)).get(2).Value!=5&&mChild.get(mGroup.get(1)).get(2).Value!=10)&&(mChild.get(mGroup.get(1)).get(3).Value!=5&&mChild.get(mGroup.get(1)).get(3).Value!=10)) {
                    if (groupPosition == 1 && childPosition == 11) {
                        v = new View(v.getContext());
                        v.setVisibility(View.GONE);
                    }
                }
            }

            // Same rules as for group 0 with c1 at 1, applied to the rows of group 1.
            if(mChild.get(mGroup.get(1)).get(1).Value==1) {
                if (groupPosition == 1 && childPosition == 2) {
                    v = new View(v.getContext());
                    v.setVisibility(View.GONE);
                }
                if (groupPosition == 1 && childPosition == 3) {
                    v = new View(v.getContext());
                    v.setVisibility(View.GONE);
                }
                if (groupPosition == 1 && childPosition == 6) {
                    v = new View(v.getContext());
                    v.setVisibility(View.GONE);
                }
                if (mChild.get(mGroup.get(1)).get(4).Value != 2) {
                    if (groupPosition == 1 && childPosition == 8) {
                        v = new View(v.getContext());
                        v.setVisibility(View.GONE);
                    }
                    if (groupPosition == 1 && childPosition == 9) {
                        v = new View(v.getContext());
                        v.setVisibility(View.GONE);
                    }
                }
                if((mChild.get(mGroup.get(1)).get(4).Value==2)&&(mChild.get(mGroup.get(1)).get(8).Value==0)) {
                    if (groupPosition == 1 && childPosition == 9) {
                        v = new View(v.getContext());
                        v.setVisibility(View.GONE);
                    }
                }
                if((mChild.get(mGroup.get(1)).get(4).Value!=3&&mChild.get(mGroup.get(1)).get(4).Value!=4)&&(mChild.get(mGroup.get(1)).get(5).Value!=3&&mChild.get(mGroup.get(1)).get(5).Value!=4)) {
                    if (groupPosition == 1 && childPosition == 10) {
                        v = new View(v.getContext());
                        v.setVisibility(View.GONE);
                    }
                }
                if((mChild.get(mGroup.get(1)).get(4).Value!=5&&mChild.get(mGroup.get(1)).get(4).Value!=10)&&(mChild.get(mGroup.get(1)).get(5).Value!=5&&mChild.get(mGroup.get(1)).get(5).Value!=10)) {
                    if (groupPosition == 1 && childPosition == 11) {
                        v = new View(v.getContext());
                        v.setVisibility(View.GONE);
                    }
                }
            }
            // Same rules as for group 0 with c1 at 0, applied to the rows of group 2.
            if(mChild.get(mGroup.get(2)).get(1).Value==0) {
                if (groupPosition == 2 && childPosition == 4) {
                    v = new View(v.getContext());
                    v.setVisibility(View.GONE);
                }
                if (groupPosition == 2 && childPosition == 5) {
                    v = new View(v.getContext());
                    v.setVisibility(View.GONE);
                }
                if(mChild.get(mGroup.get(2)).get(2).Value!=2) {
                    if (groupPosition == 2 && childPosition == 8) {
                        v = new View(v.getContext());
                        v.setVisibility(View.GONE);
                    }
                    if (groupPosition == 2 && childPosition == 9) {
                        v = new View(v.getContext());
                        v.setVisibility(View.GONE);
                    }
                }
                if((mChild.get(mGroup.get(2)).get(2).Value==2)&&(mChild.get(mGroup.get(2)).get(8).Value==0)) {
                    if (groupPosition == 2 && childPosition == 9) {
                        v = new View(v.getContext());
                        v.setVisibility(View.GONE);
                    }
                }
                if((mChild.get(mGroup.get(2)).get(2).Value!=3&&mChild.get(mGroup.get(2)).get(2).Value!=4)&&(mChild.get(mGroup.get(2)).get(3).Value!=3&&mChild.get(mGroup.get(2)).get(3).Value!=4)) {
                    if (groupPosition == 2 && childPosition == 10) {
                        v = new View(v.getContext());
                        v.setVisibility(View.GONE);
                    }
                }
                if((mChild.get(mGroup.get(2)).get(2).Value!=5&&mChild.get(mGroup.get(2)).get(2).Value!=10)&&(mChild.get(mGroup.get(2)).get(3).Value!=5&&mChild.get(mGroup.get(2)).get(3).Value!=10)) {
                    if (groupPosition == 2 && childPosition == 11) {
                        v = new View(v.getContext());
                        v.setVisibility(View.GONE);
                    }
                }
            }

            // Same rules as for group 0 with c1 at 1, applied to the rows of group 2.
            if(mChild.get(mGroup.get(2)).get(1).Value==1) {
                if (groupPosition == 2 && childPosition == 2) {
                    v = new View(v.getContext());
                    v.setVisibility(View.GONE);
                }
                if (groupPosition == 2 && childPosition == 3) {
                    v = new View(v.getContext());
                    v.setVisibility(View.GONE);
                }
                if (groupPosition == 2 && childPosition == 6) {
                    v = new View(v.getContext());
                    v.setVisibility(View.GONE);
                }
                if (mChild.get(mGroup.get(2)).get(4).Value != 2) {
                    if (groupPosition == 2 && childPosition == 8) {
                        v = new View(v.getContext());
                        v.setVisibility(View.GONE);
                    }
                    if (groupPosition == 2 && childPosition == 9) {
                        v = new View(v.getContext());
                        v.setVisibility(View.GONE);
                    }
                }
                if((mChild.get(mGroup.get(2)).get(4).Value==2)&&(mChild.get(mGroup.get(2)).get(8).Value==0)) {
                    if (groupPosition == 2 && childPosition == 9) {
                        v = new View(v.getContext());
                        v.setVisibility(View.GONE);
                    }
                }
                if((mChild.get(mGroup.get(2)).get(4).Value!=3&&mChild.get(mGroup.get(2)).get(4).Value!=4)&&(mChild.get(mGroup.get(2)).get(5).Value!=3&&mChild.get(mGroup.get(2)).get(5).Value!=4)) {
                    if (groupPosition == 2 && childPosition == 10) {
                        v = new View(v.getContext());
                        v.setVisibility(View.GONE);
                    }
                }
                if((mChild.get(mGroup.get(2)).get(4).Value!=5&&mChild.get(mGroup.get(2)).get(4).Value!=10)&&(mChild.get(mGroup.get(2)).get(5).Value!=5&&mChild.get(mGroup.get(2)).get(5).Value!=10)) {
                    if (groupPosition == 2 && childPosition == 11) {
                        v = new View(v.getContext());
                        v.setVisibility(View.GONE);
                    }
                }
            }
            // Same rules as for group 0 with c1 at 0, applied to the rows of group 3.
            if(mChild.get(mGroup.get(3)).get(1).Value==0) {
                if (groupPosition == 3 && childPosition == 4) {
                    v = new View(v.getContext());
                    v.setVisibility(View.GONE);
                }
                if (groupPosition == 3 && childPosition == 5) {
                    v = new View(v.getContext());
                    v.setVisibility(View.GONE);
                }
                if(mChild.get(mGroup.get(3)).get(2).Value!=2) {
                    if (groupPosition == 3 && childPosition == 8) {
                        v = new View(v.getContext());
                        v.setVisibility(View.GONE);
                    }
                    if (groupPosition == 3 && childPosition == 9) {
                        v = new View(v.getContext());
                        v.setVisibility(View.GONE);
                    }
                }
                if((mChild.get(mGroup.get(3)).get(2).Value==2)&&(mChild.get(mGroup.get(3)).get(8).Value==0)) {
                    if (groupPosition == 3 && childPosition == 9) {
                        v = new View(v.getContext());
                        v.setVisibility(View.GONE);
                    }
                }
                if((mChild.get(mGroup.get(3)).get(2).Value!=3&&mChild.get(mGroup.get(3)).get(2).Value!=4)&&(mChild.get(mGroup.get(3)).get(3).Value!=3&&mChild.get(mGroup.get(3)).get(3).Value!=4)) {
                    if (groupPosition == 3 && childPosition == 10) {
                        v = new View(v.getContext());
                        v.setVisibility(View.GONE);
                    }
                }
                if((mChild.get(mGroup.get(3)).get(2).Value!=5&&mChild.get(mGroup.get(3)).get(2).Value!=10)&&(mChild.get(mGroup.get(3)).get(3).Value!=5&&mChild.get(mGroup.get(3)).get(3).Value!=10)) {
                    if (groupPosition == 3 && childPosition == 11) {
                        v = new View(v.getContext());
                        v.setVisibility(View.GONE);
                    }
                }
            }

            // Same rules as for group 0 with c1 at 1, applied to the rows of group 3.
            if(mChild.get(mGroup.get(3)).get(1).Value==1) {
                if (groupPosition == 3 && childPosition == 2) {
                    v = new View(v.getContext());
                    v.setVisibility(View.GONE);
                }
                if (groupPosition == 3 && childPosition == 3) {
                    v = new View(v.getContext());
                    v.setVisibility(View.GONE);
                }
                if (groupPosition == 3 && childPosition == 6) {
                    v = new View(v.getContext());
                    v.setVisibility(View.GONE);
                }
                if (mChild.get(mGroup.get(3)).get(4).Value != 2) {
                    if (groupPosition == 3 && childPosition == 8) {
                        v = new View(v.getContext());
                        v.setVisibility(View.GONE);
                    }
                    if (groupPosition == 3 && childPosition == 9) {
                        v = new View(v.getContext());
                        v.setVisibility(View.GONE);
                    }
                }
                if((mChild.get(mGroup.get(3)).get(4).Value==2)&&(mChild.get(mGroup.get(3)).get(8).Value==0)) {
                    if (groupPosition == 3 && childPosition == 9) {
                        v = new View(v.getContext());
                        v.setVisibility(View.GONE);
                    }
                }
                if((mChild.get(mGroup.get(3)).get(4).Value!=3&&mChild.get(mGroup.get(3)).get(4).Value!=4)&&(mChild.get(mGroup.get(3)).get(5).Value!=3&&mChild.get(mGroup.get(3)).get(5).Value!=4)) {
                    if (groupPosition == 3 && childPosition == 10) {
                        v = new View(v.getContext());
                        v.setVisibility(View.GONE);
                    }
                }
                if((mChild.get(mGroup.get(3)).get(4).Value!=5&&mChild.get(mGroup.get(3)).get(4).Value!=10)&&(mChild.get(mGroup.get(3)).get(5).Value!=5&&mChild.get(mGroup.get(3)).get(5).Value!=10)) {
                    if (groupPosition == 3 && childPosition == 11) {
                        v = new View(v.getContext());
                        v.setVisibility(View.GONE);
                    }
                }
            }
        }
        else{
            // A parameter with Show false becomes an empty GONE view with no tag, so it cannot be
            // passed to unSelectPosition.
            v = new View(mContext);
            v.setVisibility(View.GONE);
        }
        return v;



    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    /**
     * Tag on title rows; it holds only the name text.
     */
    static class TitleGridItem {
        TextView textParameterName;

    }

    /**
     * Tag on parameter rows; unSelectPosition reads squareProgress from it to end or reset the
     * progress indicator.
     */
    static class ParameterGridItem {
        TextView textParameterValue;
        TextView textParameterName;
        ImageView imgEditValue;
        SquareProgress squareProgress;
        int position;
    }

    /**
     * Only one send can wait at a time: a second call before the matching row is rebuilt replaces
     * the first id. notifyDataSetChanged makes the list rebuild its visible rows, and that rebuild
     * runs the id check in getChildView.
     */
    public void SendParameter(int id) {
        sendParameterId = id;
        notifyDataSetChanged();
    }

    /**
     * v must be a parameter row view such as the one passed to onSendParameter; a title row's tag
     * fails the cast, and a hidden row's missing tag gives a null holder. The indicator shows the
     * result first, and 1500 ms later the runnable hides it and reports the end to the listener.
     */
    public void unSelectPosition(View v, boolean successful) {
        final ParameterGridItem holder = (ParameterGridItem) v.getTag();
        holder.squareProgress.finishProgress(successful);

        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                holder.squareProgress.setVisibility(View.INVISIBLE);
                // Unlike the click handlers, this path checks the listener for null before calling
                // it.
                if (mListener != null)
                    mListener.onAnimationFinished();
            }
        }, 1500);

    }

    /**
     * Resets and hides the indicator at once, with no delay and no listener callback; the same tag
     * rule as the other overload applies.
     */
    public void unSelectPosition(View v) {
        final ParameterGridItem holder = (ParameterGridItem) v.getTag();
        holder.squareProgress.reset();
        holder.squareProgress.setVisibility(View.INVISIBLE);
    }


    /**
     * onEditParameterValue comes from the edit, value and name clicks, onSendParameter from the
     * pending-send row rebuild, and onAnimationFinished from the delayed hide in unSelectPosition
     * with a result.
     */
    public interface AnimationFinishedListener {
        void onAnimationFinished();

        void onEditParameterValue(Parameter parameter);

        void onSendParameter(View v, Parameter parameter);
    }
}
