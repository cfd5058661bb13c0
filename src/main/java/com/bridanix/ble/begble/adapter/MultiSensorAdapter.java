/*
 * Adapts grouped device parameters to an Android expandable list: mGroup holds the group names in
 * display order, and mChild maps each name to the Parameter rows under it. Group rows show a name
 * and an expand arrow. Child rows are either title rows or parameter rows, which format the raw
 * integer value by its type and wire edit clicks to the listener. A pending send request, set
 * through SendParameter, fires onSendParameter the next time the matching row is bound. Rows in
 * the second group are then hidden according to values held in that same group. unSelectPosition
 * ends or resets the square progress held in a row's tag.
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

@SuppressWarnings("ALL")
public class MultiSensorAdapter extends BaseExpandableListAdapter {

    private String[] expandTypes;
    private List<Parameter> mParameters;
    // delays the end of the progress animation
    private Handler mHandler;
    /**
     * Receives edit, send and animation-finished callbacks; getChildView and its click handlers
     * call it without a null check, so it must be non-null whenever parameter rows are shown.
     */
    private AnimationFinishedListener mListener;
    private Animation animation;
    private Context mContext;
    /**
     * Parameter.id of a row waiting to fire onSendParameter, or -1 when nothing is pending.
     */
    private int sendParameterId;
    /**
     * Group names in display order; each one must also be a key in mChild.
     */
    private List<String> mGroup;
    /**
     * Child lists keyed by group name; a group name with no entry here makes getChildrenCount and
     * getChild throw a NullPointerException.
     */
    private HashMap<String, List<Parameter>> mChild;

    public List<String> getmGroup() {
        return mGroup;
    }

    /**
     * Replaces the group list by reference; nothing here refreshes the list view.
     */
    public void setmGroup(List<String> mGroup) {
        this.mGroup = mGroup;
    }

    public HashMap<String, List<Parameter>> getmChild() {
        return mChild;
    }

    /**
     * Replaces the child map by reference without refreshing the list view.
     */
    public void setmChild(HashMap<String, List<Parameter>> mChild) {
        this.mChild = mChild;
    }

    public MultiSensorAdapter(Context mContext, List<Parameter> mParameters, AnimationFinishedListener mListener) {
        // Starts with no send pending; both collections start empty until the setters fill them.
        this.sendParameterId = -1;
        this.mHandler = new Handler();
        this.mContext = mContext;
        this.mParameters = mParameters;

        this.mListener = mListener;

        mGroup = new ArrayList<>();
        mChild = new HashMap<>();

        animation = AnimationUtils.loadAnimation(mContext, R.anim.square_progress_in);
        this.mContext.getResources();
    }

    @Override
    public int getGroupCount() {
        return mGroup.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // The child count is looked up through the group name, not the position, so mGroup and
        // mChild must agree.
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
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // The child id is only the position within its group, so children in different groups
        // share ids; hasStableIds returning false keeps the list from relying on them.
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View view, ViewGroup viewGroup) {
        String groupName = mGroup.get(groupPosition);
        // Group rows reuse the recycled view when one is given and inflate the group layout
        // otherwise.
        if (view == null) {
            LayoutInflater inf = LayoutInflater.from(mContext);
            view = inf.inflate(R.layout.ble_device_list_group, null);
        }
        TextView tvName = (TextView) view.findViewById(R.id.ble_device_list_group_name);
        ImageView img = (ImageView)view.findViewById(R.id.ble_device_list_group_img);
        tvName.setText(groupName);

        // The arrow points up while the group is expanded and down while it is collapsed.
        img.setImageResource(isExpanded ? R.drawable.ic_keyboard_arrow_up_black_24dp : R.drawable.ic_keyboard_arrow_down_black_24dp);
        Log.i("position is", groupPosition+"");
        return view;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        // Child rows never reuse convertView: each call inflates a fresh layout, so no listener,
        // colour or tag carries over from a recycled row.
        View view = null;
        final Parameter p = mChild.get(mGroup.get(groupPosition)).get(childPosition);
        if(p.Show == true) {
            // Title rows show only the translated name and get a TitleGridItem tag, so
            // unSelectPosition must not be called with their views.
            if (p.ValueType == Parameter.eValueType.Title) {
                final LayoutInflater inf = LayoutInflater.from(mContext);
                view = inf.inflate(R.layout.grid_item_title, parent, false);
                final TitleGridItem holder = new TitleGridItem();

                holder.textParameterName = (TextView) view.findViewById(R.id.grid_item_text_name_view);
                view.setTag(holder);
                String param_name = DataSet.Translate(p.Name);
                holder.textParameterName.setText(param_name);

                Log.e("", String.valueOf(expandTypes));

            } else {
                final LayoutInflater inf = LayoutInflater.from(mContext);
                view = inf.inflate(R.layout.grid_item_parameter, parent, false);
                final ParameterGridItem holder = new ParameterGridItem();
                holder.textParameterValue = (TextView) view.findViewById(R.id.grid_item_text_view);
                holder.textParameterName = (TextView) view.findViewById(R.id.grid_item_text_name_view);
                holder.imgEditValue = (ImageView) view.findViewById(R.id.grid_item_edit_param_view);
                holder.squareProgress = (SquareProgress) view.findViewById(R.id.grid_item_square_progress);
                // The holder records only the child position and not the group, so it does not
                // tell rows in different groups apart.
                holder.position = childPosition;

                view.setTag(holder);

                String param_name = DataSet.Translate(p.Name);
                holder.textParameterName.setText(param_name);

                int value = p.Value;
                // Radio text takes precedence; type-based formatting below runs only when the
                // value lies in the inclusive range minValue to maxValue. Out-of-range values, and
                // types with no case, keep the radio lookup's text.
                String string = DataSet.GetTextFromRadioValues(value, p.RadioValues);
                if (string == "")
                    if (value >= p.minValue && value <= p.maxValue)
                        switch (p.ValueType) {
                            case Days:
                                string = Integer.toString(value) + " " + DataSet.Translate("LNG_DAYS");
                                break;
                            case Time:
                            case CurrentTime: {
                                // Time values are packed one byte per field: hour in bits 16 to
                                // 23, minute in bits 8 to 15, second in bits 0 to 7. For example,
                                // 0x0A0509 becomes "10:05:09".
                                int hour = (value >> 16) & 0xff;
                                int minute = (value >> 8) & 0xff;
                                int second = value & 0xff;

                                string = hour + ":" + String.format("%02d", minute) + ":" + String.format("%02d", second);
                            }
                            break;
                            case TimeSeconds: {
                                // The value is a plain count of seconds: 3725 gives hour 1, minute
                                // 2 and second 5, shown as "1:02:05".
                                int hour = value / 3600;
                                int minute = (value % 3600) / 60;
                                int second = value % 60;

                                string = hour + ":" + String.format("%02d", minute) + ":" + String.format("%02d", second);
                            }
                            break;
                            case Percentage:
                                string = Integer.toString(value) + DataSet.Translate("LNG_PERCENT");
                                break;
                            case SWVersion:
                            case ValueRadio:
                                // The high bits form the major part and the low byte the two-digit
                                // minor part, so 0x0102 shows as "1.02".
                                string = String.format("%d.%02d", value >> 8, value & 0xff);
                                break;
                            case Value:
                                string = Integer.toString(value);
                                break;
                            case Date:
                            case CurrentDate: {
                                // The value packs the day in the low byte, the month in the next
                                // byte and the year as an offset from 2000 in the third byte,
                                // printed as day.month.year with no padding.
                                int day = value & 0xff;
                                int month = (value >> 8) & 0xff;
                                int year = ((value >> 16) & 0xff) + 2000;

                                string = Integer.toString(day) + "." + Integer.toString(month) + "." + Integer.toString(year);
                            }
                            break;
                            case Lux:
                                string = Integer.toString(value) + DataSet.Translate("LNG_LUX");
                                break;
                        }
                holder.textParameterValue.setText(string);

                // A changed parameter shows its value in blue.
                if (p.Changed) {
                    holder.textParameterValue.setTextColor(Color.BLUE);

                }else{
                    holder.textParameterName.setTextColor(Color.BLACK);
                }

        // Only read-write parameters can be edited, except the current date and current time. The
        // icon, the value and the name all open the same edit callback; any other row has its edit
        // icon removed.
        if (p.ReadWriteOptions == Parameter.eReadWriteOptions.ReadWrite &&
                p.ValueType != Parameter.eValueType.CurrentDate &&
                p.ValueType != Parameter.eValueType.CurrentTime) {
            holder.imgEditValue.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mListener.onEditParameterValue(p);
                }
            });

            holder.textParameterValue.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mListener.onEditParameterValue(p);
                }
            });
            holder.textParameterName.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mListener.onEditParameterValue(p);
                }
            });
        }
        else
            holder.imgEditValue.setImageDrawable(null);

        // The pending id is cleared before the callback, so a send request fires once, on the
        // first bind of the matching row. It receives the real inflated view even if the rules
        // below then hide that row.
        if (sendParameterId == p.id) {
            sendParameterId = -1;
            mListener.onSendParameter(view, p);
        }
            }
            // hide rows of the second group depending on the values of its mode parameters
            if (mChild.get(mGroup.get(1)).get(0).Value == 2) {
                // With child 0 of group 1 at 2, children 1, 7 and 10 of that group are swapped for
                // an empty view marked GONE.
                if (groupPosition == 1 && childPosition == 1) {
                    view = new View(view.getContext());
                    view.setVisibility(View.GONE);
                }
                if (groupPosition == 1 && childPosition == 7) {
                    view = new View(view.getContext());
                    view.setVisibility(View.GONE);
                }
                if (groupPosition == 1 && childPosition == 10) {
                    view = new View(view.getContext());
                    view.setVisibility(View.GONE);
                }
            }
            // With child 0 at 3, every child of group 1 from 1 to 15 is hidden, leaving child 0
            // visible. The rules below only add further hidden rows, so more than one rule can
            // apply to the same row.
            if (mChild.get(mGroup.get(1)).get(0).Value == 3) {
                if (groupPosition == 1 && childPosition == 1) {
                    view = new View(view.getContext());
                    view.setVisibility(View.GONE);
                }
                if (groupPosition == 1 && childPosition == 2) {
                    view = new View(view.getContext());
                    view.setVisibility(View.GONE);
                }
                if (groupPosition == 1 && childPosition == 3) {
                    view = new View(view.getContext());
                    view.setVisibility(View.GONE);
                }
                if (groupPosition == 1 && childPosition == 4) {
                    view = new View(view.getContext());
                    view.setVisibility(View.GONE);
                }
                if (groupPosition == 1 && childPosition == 5) {
                    view = new View(view.getContext());
                    view.setVisibility(View.GONE);
                }
                if (groupPosition == 1 && childPosition == 6) {
                    view = new View(view.getContext());
                    view.setVisibility(View.GONE);
                }
                if (groupPosition == 1 && childPosition == 7) {
                    view = new View(view.getContext());
                    view.setVisibility(View.GONE);
                }
                if (groupPosition == 1 && childPosition == 8) {
                    view = new View(view.getContext());
                    view.setVisibility(View.GONE);
                }
                if (groupPosition == 1 && childPosition == 9) {
                    view = new View(view.getContext());
                    view.setVisibility(View.GONE);
                }
                if (groupPosition == 1 && childPosition == 10) {
                    view = new View(view.getContext());
                    view.setVisibility(View.GONE);
                }
                if (groupPosition == 1 && childPosition == 11) {
                    view = new View(view.getContext());
                    view.setVisibility(View.GONE);
                }
                if (groupPosition == 1 && childPosition == 12) {
                    view = new View(view.getContext());
                    view.setVisibility(View.GONE);
                }
                if (groupPosition == 1 && childPosition == 13) {
                    view = new View(view.getContext());
                    view.setVisibility(View.GONE);
                }
                if (groupPosition == 1 && childPosition == 14) {
                    view = new View(view.getContext());
                    view.setVisibility(View.GONE);
                }
                if (groupPosition == 1 && childPosition == 15) {
                    view = new View(view.getContext());
                    view.setVisibility(View.GONE);
                }
            }
            // These checks run for every shown child of every group and read group 1's children 0,
            // 2, 7 and 14. Group 1 must therefore exist and have at least 15 children whenever any
            // shown row is bound. Child 2 at 1 hides children 14 and 15.
            if (mChild.get(mGroup.get(1)).get(2).Value == 1) {
                if (groupPosition == 1 && childPosition == 14) {
                    view = new View(view.getContext());
                    view.setVisibility(View.GONE);
                }
                if (groupPosition == 1 && childPosition == 15) {
                    view = new View(view.getContext());
                    view.setVisibility(View.GONE);
                }
            }
            // Child 14 at 0 hides child 15.
            if (mChild.get(mGroup.get(1)).get(14).Value == 0) {
                if (groupPosition == 1 && childPosition == 15) {
                    view = new View(view.getContext());
                    view.setVisibility(View.GONE);
                }
            }
            // Child 7 at 0 hides children 8 and 9, and at 1 it hides only child 9.
            if (mChild.get(mGroup.get(1)).get(7).Value == 0) {
                if (groupPosition == 1 && childPosition == 8) {
                    view = new View(view.getContext());
                    view.setVisibility(View.GONE);
                }
                if (groupPosition == 1 && childPosition == 9) {
                    view = new View(view.getContext());
                    view.setVisibility(View.GONE);
                }
            }
            if (mChild.get(mGroup.get(1)).get(7).Value == 1) {
                if (groupPosition == 1 && childPosition == 9) {
                    view = new View(view.getContext());
                    view.setVisibility(View.GONE);
                }
            }
        }
        else {
            // A parameter whose Show flag is false becomes an empty GONE view. Its context comes
            // from the recycled view if one is given, otherwise from the adapter's context.
            view = new View(convertView != null ? convertView.getContext() : mContext);
            view.setVisibility(View.GONE);
        }
        return view;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }


    /**
     * id is a Parameter.id, and -1 means nothing pending. The refresh makes the rows rebind,
     * and the matching row fires onSendParameter with its own view when it is next drawn. Until
     * then the request stays pending.
     */
    public void SendParameter(int id)
    {
        // A value of -1 cancels any pending send, because no row's id is expected to match it.
        this.sendParameterId = id;
        notifyDataSetChanged();
    }

    public void  unSelectPosition(final View v, boolean success)
    {
        // The view's tag must be a ParameterGridItem, so this works only for parameter rows; a
        // title row's tag would throw a ClassCastException.
        final ParameterGridItem holder = (ParameterGridItem) v.getTag();
        holder.squareProgress.finishProgress(success);
        // The progress first shows its finished state, then 1500 ms later it is hidden and the
        // listener, if present, is told the animation finished.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                holder.squareProgress.setVisibility(View.INVISIBLE);
                if(mListener != null)
                    mListener.onAnimationFinished();
            }
        }, 1500);
    }
    
    /**
     * 重置动画
     */
    public void  unSelectPosition(final View v)
    {
        // Unlike the two-argument overload, this resets and hides the progress at once and sends
        // no callback.
        final ParameterGridItem holder = (ParameterGridItem) v.getTag();
        holder.squareProgress.reset();
        holder.squareProgress.setVisibility(View.INVISIBLE);
    }


    /**
     * Implemented by the screen that owns the list: it handles edits, sends using the row view
     * passed back, and the end of the progress animation.
     */
    public interface AnimationFinishedListener {

        void onAnimationFinished();

        void onEditParameterValue(Parameter p);

        void onSendParameter(View view, Parameter p);
    }

    /**
     * View holder for title rows; it holds only the name label.
     */
    static class TitleGridItem {
        TextView textParameterName;
    }

    /**
     * View holder for parameter rows, stored as the view's tag so unSelectPosition can reach the
     * row's progress indicator.
     */
    static class ParameterGridItem {
        int position;
        TextView textParameterValue;
        TextView textParameterName;
        ImageView imgEditValue;
        SquareProgress squareProgress;
    }
}
