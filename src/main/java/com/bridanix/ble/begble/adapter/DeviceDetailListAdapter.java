/*
 * Feeds an expandable list with device parameters. Group names sit in mGroup, and each name maps
 * in mChild to its rows; the caller fills both through the setters. getChildView inflates a fresh
 * row on each call, turns the parameter's raw integer into text according to its value type and
 * routes edit clicks to the listener. It then swaps rows for empty, gone views when certain
 * selector rows in groups 0 and 1 hold given values. A send request stored by SendParameter
 * reaches the listener, with the row's view, the next time the matching row is bound; the two
 * unSelectPosition methods take such a row view back and drive its progress square through the
 * holder in its tag.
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

/**
 * Rows come from mGroup and mChild alone. Parameters that should disappear stay in the data and
 * are rendered as gone views.
 */
public class DeviceDetailListAdapter extends BaseExpandableListAdapter {
    private Context mContext;
    private List<Parameter> mParameters;
    private List<String> mGroup;
    /**
     * Every name in mGroup needs an entry here, because getChildrenCount and getChild look the
     * list up by name with no fallback and a missing entry throws a NullPointerException.
     */
    private HashMap<String, List<Parameter>> mChild;
    private Animation animation;
    private String[] expandTypes;
    /**
     * Id of the parameter whose send is pending, or -1 when none is. SendParameter sets it, and
     * getChildView clears it when the matching row is bound.
     */
    private int sendParameterId = -1;
    /**
     * Handler() binds to the Looper of the thread that builds the adapter, so the delayed hide in
     * unSelectPosition runs on that thread, which must therefore have a Looper.
     */
    private Handler mHandler = new Handler();
    private AnimationFinishedListener mListener;

    public List<String> getmGroup() {
        return mGroup;
    }

    /**
     * Only the reference is replaced and the list is not notified, so notifyDataSetChanged must
     * follow before the list reads the new counts.
     */
    public void setmGroup(List<String> mGroup) {
        this.mGroup = mGroup;
    }

    public HashMap<String, List<Parameter>> getmChild() {
        return mChild;
    }

    /**
     * mChild must be keyed by the same strings as mGroup; otherwise the count and child lookups
     * fail as described at the field.
     */
    public void setmChild(HashMap<String, List<Parameter>> mChild) {
        this.mChild = mChild;
    }

    /**
     * Groups and children start empty, so the list shows nothing until setmGroup and setmChild
     * supply data.
     */
    public DeviceDetailListAdapter(Context mContext, List<Parameter> mParameters, AnimationFinishedListener mListener) {
        this.mContext = mContext;
        this.mParameters = mParameters;
        this.mListener = mListener;
        this.mGroup = new ArrayList<>();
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

    /**
     * Ids are plain positions and hasStableIds returns false, so the list cannot follow a row
     * across data changes by its id.
     */
    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        String groupName = (String) getGroup(groupPosition);

        // A group row handed back by the list is reused, and only its text and arrow icon are
        // bound again.
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(mContext);
            convertView = inflater.inflate(R.layout.ble_device_list_group, null);
        }
        TextView item = (TextView) convertView.findViewById(R.id.ble_device_list_group_name);
        ImageView img = (ImageView) convertView.findViewById(R.id.ble_device_list_group_img);
        item.setText(groupName);
        // The arrow points up while the group is expanded and down while it is collapsed.
        img.setImageResource(isExpanded ? R.drawable.ic_keyboard_arrow_up_black_24dp : R.drawable.ic_keyboard_arrow_down_black_24dp);
        Log.i("position is", "" + groupPosition);
        return convertView;
    }

    @Override
    public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        // A new row is inflated on every call instead of reusing convertView, so the holder stored
        // as its tag always belongs to this row and this parameter.
        final Parameter parameter = (Parameter) getChild(groupPosition, childPosition);
        View view;
        ParameterGridItem holder;
        TitleGridItem titleHolder;
        if (parameter.Show) {
            // Title rows carry only the translated name; they get no value text, edit handling or
            // send check.
            if (parameter.ValueType == Parameter.eValueType.Title) {
                view = LayoutInflater.from(mContext).inflate(R.layout.grid_item_title, parent, false);
                titleHolder = new TitleGridItem();

                titleHolder.textParameterName = (TextView) view.findViewById(R.id.grid_item_text_name_view);
                view.setTag(titleHolder);
                String name = DataSet.Translate(parameter.Name);
                titleHolder.textParameterName.setText(name);
            } else {
                view = LayoutInflater.from(mContext).inflate(R.layout.grid_item_parameter, parent, false);
                holder = new ParameterGridItem();

                holder.textParameterValue = (TextView) view.findViewById(R.id.grid_item_text_view);
                holder.textParameterName = (TextView) view.findViewById(R.id.grid_item_text_name_view);
                holder.imgEditValue = (ImageView) view.findViewById(R.id.grid_item_edit_param_view);
                holder.squareProgress = (SquareProgress) view.findViewById(R.id.grid_item_square_progress);
                // The child position is stored in the holder, and unSelectPosition later reaches
                // this row's widgets through the tag.
                holder.position = childPosition;
                view.setTag(holder);
                String name = DataSet.Translate(parameter.Name);
                holder.textParameterName.setText(name);
                int value = parameter.Value;
                String text = DataSet.GetTextFromRadioValues(value, parameter.RadioValues);
                // Both bounds are inclusive, so a value equal to minValue or to maxValue still
                // counts as in range.
                boolean isRequiredMin = value >= parameter.minValue;
                boolean isRequiredMax = value <= parameter.maxValue;
                // Text is built from the raw value only when the radio lookup gave no label and
                // the value is in range. Otherwise the lookup result is shown, and value types
                // missing from the switch also keep it.
                if (text == "" && isRequiredMin && isRequiredMax) {
                    switch (parameter.ValueType) {
                        case Date:
                        case CurrentDate:
                            // Bits 0 to 7 give the day, bits 8 to 15 the month and bits 16 to 23
                            // the year as an offset from 2000. No leading zeros are added.
                            text = Integer.toString((value >> (8 * 0)) & 0xFF); //Day
                            text += ".";
                            text += Integer.toString((value >> (8 * 1)) & 0xFF); //Month
                            text += ".";
                            text += Integer.toString(((value >> (8 * 2)) & 0xFF) + 2000); //Year
                            break;
                        case Time:
                        case CurrentTime:
                            // Bytes run seconds, minutes, hours from low to high. For example,
                            // 0x0E0509 gives hour 14, minute 5 and second 9, shown as 14:05:09,
                            // with only minutes and seconds padded to two digits.
                            int second = (value >> (8 * 0)) & 0xFF;
                            int minute = (value >> (8 * 1)) & 0xFF;
                            int hour = (value >> (8 * 2)) & 0xFF;
                            text = hour + ":" + String.format("%02d", minute) + ":" + String.format("%02d", second);
                            break;
                        case SWVersion:
                        case ValueRadio:
                            // The low byte is the minor part, padded to two digits, and value
                            // shifted right by 8 is the major part with no mask. For example,
                            // 0x0203 (515) shows as 2.03.
                            text = String.format("%d.%02d", value >> (8 * 1), (value >> (8 * 0)) & 0xFF);
                            break;
                        case TimeSeconds:
                            // The value is a count of seconds. For example, 3725 gives 3725 / 3600
                            // = 1 hour, (3725 % 3600) / 60 = 2 minutes and 3725 % 60 = 5 seconds,
                            // shown as 1:02:05. Hours do not wrap, so 90000 shows as 25:00:00.
                            Integer uiSeconds = value % 60;
                            Integer uiMinutes = (value % 3600) / 60;
                            Integer uiHours = value / 3600;
                            //Calculate time
                            text = uiHours + ":" + String.format("%02d", uiMinutes) + ":" + String.format("%02d", uiSeconds);
                            break;
                        case Days:
                            text = Integer.toString(value) + " " + DataSet.Translate("LNG_DAYS");
                            break;
                        case Value:
                            text = Integer.toString(value);
                            break;
                        case Percentage:
                            text = Integer.toString(value) + DataSet.Translate("LNG_PERCENT");
                            break;
                        case Lux:
                            text = Integer.toString(value) + DataSet.Translate("LNG_LUX");
                            break;
                    }
                }
                holder.textParameterValue.setText(text);
                // Values marked Changed are drawn in blue so edits that have not been sent stand
                // out.
                if (parameter.Changed) {
                    holder.textParameterValue.setTextColor(Color.BLUE);
                } else {
                    holder.textParameterName.setTextColor(Color.BLACK);
                }
                // Only ReadWrite parameters can be edited, and the current date and current time
                // rows never can, even when they are ReadWrite. The icon, the value text and the
                // name all open the same edit callback.
                if ((parameter.ReadWriteOptions == Parameter.eReadWriteOptions.ReadWrite) && parameter.ValueType != Parameter.eValueType.CurrentDate && parameter.ValueType != Parameter.eValueType.CurrentTime) {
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
                    // Rows that cannot be edited lose the edit icon and get no click handlers.
                    holder.imgEditValue.setImageDrawable(null);
                }

                // The pending id is reset before the callback, so the request fires once even
                // though every later rebind runs this check again.
                if (sendParameterId == parameter.id) {
                    sendParameterId = -1;
                    mListener.onSendParameter(view, parameter);
                }
            }
            // From here on, rules may replace the row with an empty gone View based on selector
            // values read at fixed indices: children 0 and 2 of group 0 and children 0, 1, 5 and
            // 12 of group 1. They run for every shown row, title rows included, so group 0 needs
            // at least three children and group 1 at least thirteen, or these lookups throw. Here,
            // selector value 0 hides children 2 to 4 of group 0.
            if (mChild.get(mGroup.get(0)).get(0).Value == 0) {
                if (groupPosition == 0 && childPosition == 2) {
                    view = new View(view.getContext());
                    view.setVisibility(View.GONE);
                }
                if (groupPosition == 0 && childPosition == 3) {
                    view = new View(view.getContext());
                    view.setVisibility(View.GONE);
                }
                if (groupPosition == 0 && childPosition == 4) {
                    view = new View(view.getContext());
                    view.setVisibility(View.GONE);
                }
            }
            // Selector value 1 hides only child 1 of group 0.
            if (mChild.get(mGroup.get(0)).get(0).Value == 1) {
                if (groupPosition == 0 && childPosition == 1) {
                    view = new View(view.getContext());
                    view.setVisibility(View.GONE);
                }
            }
            // Child 2 of group 0 chooses between children 3 and 4: value 0 hides 4 and value 1
            // hides 3. Rules only ever add hiding, so a row hidden by an earlier rule stays
            // hidden.
            if (mChild.get(mGroup.get(0)).get(2).Value == 0) {
                if (groupPosition == 0 && childPosition == 4) {
                    view = new View(view.getContext());
                    view.setVisibility(View.GONE);
                }
            }
            if (mChild.get(mGroup.get(0)).get(2).Value == 1) {
                if (groupPosition == 0 && childPosition == 3) {
                    view = new View(view.getContext());
                    view.setVisibility(View.GONE);
                }
            }

            // With the first child of group 1 at 2, children 2, 4 to 8 and 12 to 14 are hidden,
            // leaving children 1, 3, 9, 10 and 11 beside the selector.
            if (mChild.get(mGroup.get(1)).get(0).Value == 2) {
                if (groupPosition == 1 && childPosition == 2) {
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
            }

            // With the first child of group 1 at 3, every child from 1 to 14 is hidden, leaving
            // the selector and any child past index 14.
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
            }
            // Child 12 of group 1 at 0 hides child 13.
            if (mChild.get(mGroup.get(1)).get(12).Value == 0) {
                if (groupPosition == 1 && childPosition == 13) {
                    view = new View(view.getContext());
                    view.setVisibility(View.GONE);
                }
            }
            // Child 5 of group 1 at 0 hides children 6 and 7; at 1 it hides only child 7.
            if (mChild.get(mGroup.get(1)).get(5).Value == 0) {
                if (groupPosition == 1 && childPosition == 6) {
                    view = new View(view.getContext());
                    view.setVisibility(View.GONE);
                }
                if (groupPosition == 1 && childPosition == 7) {
                    view = new View(view.getContext());
                    view.setVisibility(View.GONE);
                }
            }
            if (mChild.get(mGroup.get(1)).get(5).Value == 1) {
                if (groupPosition == 1 && childPosition == 7) {
                    view = new View(view.getContext());
                    view.setVisibility(View.GONE);
                }
            }
            // Child 1 of group 1 at 1 hides children 12 and 13, on top of whatever the other rules
            // already hid.
            if (mChild.get(mGroup.get(1)).get(1).Value == 1) {
                if (groupPosition == 1 && childPosition == 12) {
                    view = new View(view.getContext());
                    view.setVisibility(View.GONE);
                }
                if (groupPosition == 1 && childPosition == 13) {
                    view = new View(view.getContext());
                    view.setVisibility(View.GONE);
                }
            }
        }else {
            // A hidden parameter still takes up its position but collapses to no height, so child
            // indices and the fixed-index rules above stay aligned with the data.
            view = new View(mContext);
            view.setVisibility(View.GONE);
        }
        return view;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Every child reports itself selectable, hidden and title rows included.
        return true;
    }

    /**
     * The id is only stored here. The rebind triggered by notifyDataSetChanged then calls
     * onSendParameter from getChildView, once the row with this id is bound as a parameter row.
     */
    public void SendParameter(int id) {
        sendParameterId = id;

        notifyDataSetChanged();
    }

    /**
     * The view must be a parameter row from getChildView whose tag is a ParameterGridItem. Title
     * rows and gone placeholders carry another tag or none.
     */
    public void unSelectPosition(View view, boolean isSuccess) {
        final ParameterGridItem holder = (ParameterGridItem) view.getTag();
        // The square shows its end state first; the hide waits until the delay below has passed.
        holder.squareProgress.finishProgress(isSuccess);
        // After 1500 ms the square is hidden and onAnimationFinished is called, but only while a
        // listener is set.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                holder.squareProgress.setVisibility(View.INVISIBLE);
                if (mListener != null){
                    mListener.onAnimationFinished();
                }
            }
        }, 1500);
    }

    /**
     * Unlike the two-argument form, this resets the square and hides it at once, with no delay and
     * no listener call.
     */
    public void unSelectPosition(View view) {
        final ParameterGridItem holder = (ParameterGridItem) view.getTag();
        holder.squareProgress.reset();
        holder.squareProgress.setVisibility(View.INVISIBLE);
    }

    /**
     * Holds the widgets of one parameter row. It is set as the view's tag so that later calls can
     * reach them without a new lookup.
     */
    static class ParameterGridItem {
        int position;
        TextView textParameterValue;
        TextView textParameterName;
        ImageView imgEditValue;
        SquareProgress squareProgress;
    }

    static class TitleGridItem {
        TextView textParameterName;
    }

    /**
     * The adapter calls back for edits, for sends that the adapter delivers together with the row
     * view, and for the end of the delayed progress hide.
     */
    public interface AnimationFinishedListener {
        void onEditParameterValue(Parameter parameter);
        void onSendParameter(View view, Parameter parameter);
        void onAnimationFinished();
    }
}
