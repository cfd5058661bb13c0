/*
 * Feeds an expandable list whose group headers come from mGroup and whose rows are the Parameter
 * lists that mChild keys by group name. Each child row is built fresh on every call, with a layout
 * picked by the parameter's ValueType: title, switch or formatted value. Switches in groups 0 and
 * 1 write their state back into the Parameter and set its Changed flag. SendParameter marks an id
 * and forces a redraw; when that row is rebuilt, the listener gets the row's view, and a later
 * unSelectPosition call finishes or resets the progress square on that same view.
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
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.bridanix.ble.begble.BLEProperty.Parameter;
import com.bridanix.ble.begble.R;
import com.bridanix.ble.begble.repository.DataSet;
import com.bridanix.ble.begble.views.parmarUtil.SquareProgress;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Each group position indexes mGroup, and each group's name must also be a key in mChild, or the
 * count and child lookups throw a NullPointerException.
 */
public class SwitchAdapter extends BaseExpandableListAdapter {


    private List<Parameter> mParameters;
    /**
     * Header names in display order; the position in this list is the group position the list view
     * passes in.
     */
    private List<String> mGroup;
    /**
     * Rows of each group, keyed by header name; getChildView also reaches group 0, 1 and 4 through
     * this map directly.
     */
    private HashMap<String,List<Parameter>> mChild;

    public List<String> getmGroup() {
        return mGroup;
    }

    /**
     * Only swaps the reference; the list view picks up the new groups once notifyDataSetChanged is
     * called.
     */
    public void setmGroup(List<String> mGroup) {
        this.mGroup = mGroup;
    }

    public HashMap<String, List<Parameter>> getmChild() {
        return mChild;
    }

    public void setmChild(HashMap<String, List<Parameter>> mChild) {
        this.mChild = mChild;
    }

    private Context mContext;
    private Animation animation;
    /**
     * Receives row taps for editing, the view of a row being sent, and the end of the progress
     * animation; only the animation callback is null-checked.
     */
    private AnimationFinishedListener mListener;

    /**
     * Holds -1 when no send is pending; SendParameter sets it and getChildView clears it once the
     * matching value row is built.
     */
    private int sendParameterId = -1;
    private String[] expandTypes;

    private Handler handler;
    /**
     * Created on the constructing thread, so the delayed hide in unSelectPosition runs on that
     * thread's looper.
     */
    private Handler mHandler = new Handler();
    /**
     * Tag of value rows; unSelectPosition casts a view's tag back to this type, so only value row
     * views may be passed there.
     */
    static class ParameterGridItem
    {
        TextView textParameterName;
        TextView textParameterValue;
        Switch aSwitch;
        SquareProgress squareProgress;
        LinearLayout linerLayout;
        int position;
    }

    static class SwitchGridItem
    {
        TextView textParameterName;
        Switch aSwitch;
    }
    static class TitleGridItem
    {
        TextView textParameterName;
    }

    /**
     * Starts with no groups and no children, so the setters must fill both before the list shows
     * anything.
     */
    public SwitchAdapter(Context context, List<Parameter> parameters, AnimationFinishedListener listener) {
        mContext = context;
        mParameters = parameters;
        mListener = listener;
        mGroup = new ArrayList<String>();
        mChild = new HashMap<String, List<Parameter>>();
        animation = AnimationUtils.loadAnimation(mContext, R.anim.square_progress_in);
        mContext.getResources();


    }

    /**
     * Implemented by the screen that hosts the list; all three calls come from row listeners or
     * from unSelectPosition.
     */
    public abstract interface AnimationFinishedListener
    {
        public void onAnimationFinished();
        public void onSendParameter(View view, Parameter parameter);
        public void onEditParameterValue(Parameter parameter);
    }


    @Override
    public int getGroupCount() {
        return mGroup.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Looks up the group name first, then its row list; a name missing from mChild fails here.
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
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        String groupName = (String) getGroup(groupPosition);

        if (convertView == null){
            LayoutInflater inflater = LayoutInflater.from(mContext);
            convertView = inflater.inflate(R.layout.ble_device_list_group, null);
        }

        TextView item_Name = (TextView) convertView.findViewById(R.id.ble_device_list_group_name);
        ImageView item_Img = (ImageView) convertView.findViewById(R.id.ble_device_list_group_img);

        item_Name.setText(groupName);
        // Shows the up arrow while the group is expanded and the down arrow while it is collapsed.
        item_Img.setImageResource(isExpanded ? R.drawable.ic_keyboard_arrow_up_black_24dp : R.drawable.ic_keyboard_arrow_down_black_24dp);

        Log.i("position is",""+ groupPosition);

        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, final ViewGroup parent) {

        final Parameter parameter = (Parameter) getChild(groupPosition, childPosition);
        // Rows with Show cleared become an empty GONE view, so they take no space in the list.
        if(parameter.Show) {
            if (parameter.ValueType == Parameter.eValueType.Title) {
                TitleGridItem titleHolder = new TitleGridItem();
                convertView = LayoutInflater.from(mContext).inflate(R.layout.grid_item_title, parent, false);
                titleHolder.textParameterName = (TextView) convertView.findViewById(R.id.grid_item_text_name_view);
                convertView.setTag(titleHolder);

                String parameterName = DataSet.Translate(parameter.Name);
                titleHolder.textParameterName.setText(parameterName);

                Log.e("", String.valueOf(expandTypes));
            } else if (parameter.ValueType == Parameter.eValueType.Switch) {
                SwitchGridItem switchHolder = new SwitchGridItem();
                convertView = LayoutInflater.from(mContext).inflate(R.layout.grid_item_switch, parent, false);
                switchHolder.textParameterName = (TextView) convertView.findViewById(R.id.grid_item_text_name_view);
                switchHolder.aSwitch = (Switch) convertView.findViewById(R.id.switchvalue);

                convertView.setTag(switchHolder);


                String parameterName = DataSet.Translate(parameter.Name);
                switchHolder.textParameterName.setText(parameterName);



                // Only switches in group 0 are bound: checked when Value is 1. The listener is
                // attached after setChecked, so setting the first state does not fire it and does
                // not mark the row Changed.
                if (groupPosition == 0) {

                    if (mChild.get(mGroup.get(0)).get(childPosition).Value == 1) {
                        switchHolder.aSwitch.setChecked(true);
                    } else {
                        switchHolder.aSwitch.setChecked(false);
                    }


                    switchHolder.aSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            if (isChecked) {
                                // Goes through the same map lookup as getChild, so it updates the
                                // same Parameter object that parameter refers to.
                                mChild.get(mGroup.get(0)).get(childPosition).Value = 1;

                            } else {
                                mChild.get(mGroup.get(0)).get(childPosition).Value = 0;

                            }
                            parameter.Changed = true;
                        }

                    });
                }

            }else {
                ParameterGridItem holder;
                convertView = LayoutInflater.from(mContext).inflate(R.layout.grid_item_fl, parent, false);
                holder = new ParameterGridItem();
                holder.textParameterValue = (TextView) convertView.findViewById(R.id.grid_item_text_view);
                holder.textParameterName = (TextView) convertView.findViewById(R.id.grid_item_text_name_view);
                holder.aSwitch = (Switch) convertView.findViewById(R.id.switchvalue);
                holder.linerLayout = (LinearLayout) convertView.findViewById(R.id.ll_twoViewContainer);
                holder.squareProgress = (SquareProgress) convertView.findViewById(R.id.grid_item_square_progress);
                holder.position = childPosition;

                convertView.setTag(holder);

                final ParameterGridItem finalHolder = holder;


                String parameterName = DataSet.Translate(parameter.Name);
                holder.textParameterName.setText(parameterName);
                int value = parameter.Value;

                // Group 1 rows pair a switch with an intensity. Turning the switch off adds 200
                // and turning it on takes 200 away. For example, 40 becomes 240 when turned off
                // and 40 again when turned on. A negative Value matches neither branch and leaves
                // the switch as the layout sets it.
                if (groupPosition == 1) {

                    // Values above 100 mark an entry that is switched off
                    if (mChild.get(mGroup.get(1)).get(childPosition).Value > 100) {
                        holder.aSwitch.setChecked(false);
                        holder.linerLayout.setOnClickListener(null);
                        holder.textParameterValue.setVisibility(View.INVISIBLE);

                    } else if (mChild.get(mGroup.get(1)).get(childPosition).Value <= 100 && mChild.get(mGroup.get(1)).get(childPosition).Value >= 0) {
                        holder.aSwitch.setChecked(true);
                        holder.textParameterValue.setVisibility(View.VISIBLE);
                        holder.linerLayout.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                mListener.onEditParameterValue(parameter);

                            }
                        });
                    }

                    // Attached after the initial setChecked, so drawing the row never shifts Value
                    // by 200.
                    holder.aSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            if (!isChecked) {
                                mChild.get(mGroup.get(1)).get(childPosition).Value = mChild.get(mGroup.get(1)).get(childPosition).Value + 200;
                                finalHolder.linerLayout.setOnClickListener(null);
                                finalHolder.textParameterValue.setVisibility(View.INVISIBLE);


                            } else {

                                finalHolder.textParameterValue.setVisibility(View.VISIBLE);
                                // Turning on from a Value of exactly 103 stores 0 and shows "0%"
                                // instead of subtracting 200.
                                if (mChild.get(mGroup.get(1)).get(childPosition).Value == 103) {

                                    finalHolder.textParameterValue.setText("0" + ("%"));

                                    mChild.get(mGroup.get(1)).get(childPosition).Value = 0;

                                } else {
                                    String intensity = String.valueOf(mChild.get(mGroup.get(1)).get(childPosition).Value - 200);
                                    mChild.get(mGroup.get(1)).get(childPosition).Value = mChild.get(mGroup.get(1)).get(childPosition).Value - 200;
                                    finalHolder.textParameterValue.setText(intensity + ("%"));
                                }
                                finalHolder.linerLayout.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        mListener.onEditParameterValue(parameter);

                                    }
                                });

                            }
                            parameter.Changed = true;
                        }
                    });
                }


                // Text comes from RadioValues first; type formatting runs only when that gives an
                // empty result and the value lies within minValue..maxValue, and otherwise the
                // text is shown as returned.
                String text = DataSet.GetTextFromRadioValues(value, parameter.RadioValues);
                if (text == "" && value >= parameter.minValue && value <= parameter.maxValue) {
                    switch (parameter.ValueType) {
                        case Time:
                        case CurrentTime:
                            // The value is unpacked byte by byte: seconds in the low byte, minutes
                            // in the next, hours in the third. For example, 0x0A1E05 gives 10, 30
                            // and 5, which shows as "10:30:05".
                            int nSeconds = (value >> 0) & 0xFF;
                            int nMinutes = (value >> 8) & 0xFF;
                            int nHours = (value >> 16) & 0xFF;
                            text = Integer.toString(nHours) + ":" + String.format("%02d", nMinutes) + ":" + String.format("%02d", nSeconds);
                            break;
                        case Date:
                        case CurrentDate:
                            // Day is in the low byte, month in the next and years after 2000 in
                            // the third; the output is day.month.year with no zero padding.
                            int nDay = (value >> 0) & 0xFF;
                            int nMonth = (value >> 8) & 0xFF;
                            int nYear = 2000 + ((value >> 16) & 0xFF);
                            text = Integer.toString(nDay) + "." + Integer.toString(nMonth) + "." + Integer.toString(nYear);
                            break;
                        case SWVersion:
                        case ValueRadio:
                            // The low byte is the two-digit minor part and the rest is the major
                            // part. For example, 515 (0x0203) shows as "2.03".
                            nSeconds = (value >> 0) & 0xFF;
                            nMinutes = value >> 8;
                            text = String.format("%d.%02d", nMinutes, nSeconds);
                            break;
                        case Value:
                            text = Integer.toString(value);
                            break;
                        case TimeSeconds:
                            // The value is a plain count of seconds. For example, 3725 gives 1
                            // hour, with the remaining 125 giving 2 minutes and 5 seconds, which
                            // shows as "1:02:05".
                            nHours = value / 3600;
                            int nTime = value % 3600;
                            nMinutes = nTime / 60;
                            nSeconds = nTime % 60;
                            text = Integer.toString(nHours) + ":" + String.format("%02d", nMinutes) + ":" + String.format("%02d", nSeconds);
                            break;
                        case Lux:
                            text = Integer.toString(value) + DataSet.Translate("LNG_LUX");
                            break;

                        case Percentage:
                            // When maxValue is 101, the value 101 shows as the word MASK. When
                            // maxValue is 255, the value is shown in seconds, so 12 shows as
                            // "120s". Any other percentage gets the translated percent suffix.
                            if (parameter.maxValue == 101 && value == 101)
                                text = "MASK";
                            else {
                                text = Integer.toString(value);
                                if (parameter.maxValue == 255) {
                                    // stored in units of ten seconds
                                    text = Integer.toString(value * 10) + "s";
                                } else
                                    text = text + DataSet.Translate("LNG_PERCENT");
                            }
                            break;
                        case Days:
                            text = Integer.toString(value) + " " + DataSet.Translate("LNG_DAYS");
                            break;
                    }
                }

                holder.textParameterValue.setText(text);

                // Rows whose Changed flag is set show their value text in blue.
                if (parameter.Changed)
                    holder.textParameterValue.setTextColor(Color.BLUE);
                else
                    holder.textParameterName.setTextColor(Color.BLACK);

                // The id resets to -1 so that one SendParameter call fires onSendParameter only
                // once, with the view of the matching row.
                if (sendParameterId == parameter.id) {
                    sendParameterId = -1;
                    mListener.onSendParameter(convertView, parameter);
                }
                // Opens the editor on tap for ReadWrite parameters with an id above 31, except the
                // current date and time. This can replace the click listener that the group 1
                // branch set earlier for the same row.
                if (parameter.id > 31 && parameter.ReadWriteOptions == Parameter.eReadWriteOptions.ReadWrite && parameter.ValueType != Parameter.eValueType.CurrentDate && parameter.ValueType != Parameter.eValueType.CurrentTime) {
                    holder.linerLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            mListener.onEditParameterValue(parameter);

                        }
                    });
                }


                if (sendParameterId == parameter.id) {
                    sendParameterId = -1;
                    mListener.onSendParameter(convertView, parameter);
                }
                // Parameters with ids 32 to 48 keep the layout's switch hidden, so only name and
                // value are seen.
                if (parameter.id > 31 && parameter.id < 49) {
                    holder.aSwitch.setVisibility(View.INVISIBLE);
                }
            }

            // The first entry of group 4 selects which of its following entries are shown
            if (mChild.get(mGroup.get(4)).get(0).Value == 0) {
                // The value of the selector in group 4, child 0, hides later rows of group 4.
                // Value 0 hides children 2, 3 and 4. Value 1 hides 2 and 4. Value 2 hides 1 and 4.
                // Values 3, 4 and 5 hide children 1 to 4. Child 0 stays visible. This check runs
                // for every shown child in every group, so at least five groups must exist and
                // group 4 must have a first row.
                if (groupPosition == 4 && childPosition == 2) {
                    // The row is swapped for an empty GONE view instead of being hidden in place,
                    // so it takes no height in the list.
                    convertView = new View(convertView.getContext());
                    convertView.setVisibility(View.GONE);

                }
                if (groupPosition == 4 && childPosition == 3) {
                    convertView = new View(convertView.getContext());
                    convertView.setVisibility(View.GONE);

                }
                if (groupPosition == 4 && childPosition == 4) {
                    convertView = new View(convertView.getContext());
                    convertView.setVisibility(View.GONE);

                }


            }
            if (mChild.get(mGroup.get(4)).get(0).Value == 1) {
                if (groupPosition == 4 && childPosition == 2) {
                    convertView = new View(convertView.getContext());
                    convertView.setVisibility(View.GONE);

                }

                if (groupPosition == 4 && childPosition == 4) {
                    convertView = new View(convertView.getContext());
                    convertView.setVisibility(View.GONE);

                }


            }
            if (mChild.get(mGroup.get(4)).get(0).Value == 2) {
                if (groupPosition == 4 && childPosition == 1) {
                    convertView = new View(convertView.getContext());
                    convertView.setVisibility(View.GONE);

                }

                if (groupPosition == 4 && childPosition == 4) {
                    convertView = new View(convertView.getContext());
                    convertView.setVisibility(View.GONE);

                }
            }
            if (mChild.get(mGroup.get(4)).get(0).Value == 3) {
                if (groupPosition == 4 && childPosition == 1) {
                    convertView = new View(convertView.getContext());
                    convertView.setVisibility(View.GONE);

                }

                if (groupPosition == 4 && childPosition == 2) {
                    convertView = new View(convertView.getContext());
                    convertView.setVisibility(View.GONE);

                }
                if (groupPosition == 4 && childPosition == 3) {
                    convertView = new View(convertView.getContext());
                    convertView.setVisibility(View.GONE);

                }
                if (groupPosition == 4 && childPosition == 4) {
                    convertView = new View(convertView.getContext());
                    convertView.setVisibility(View.GONE);

                }


            }
            if (mChild.get(mGroup.get(4)).get(0).Value == 4) {
                if (groupPosition == 4 && childPosition == 1) {
                    convertView = new View(convertView.getContext());
                    convertView.setVisibility(View.GONE);

                }

                if (groupPosition == 4 && childPosition == 2) {
                    convertView = new View(convertView.getContext());
                    convertView.setVisibility(View.GONE);

                }

                if (groupPosition == 4 && childPosition == 3) {
                    convertView = new View(convertView.getContext());
                    convertView.setVisibility(View.GONE);

                }

                if (groupPosition == 4 && childPosition == 4) {
                    convertView = new View(convertView.getContext());
                    convertView.setVisibility(View.GONE);
                }


            }
            if (mChild.get(mGroup.get(4)).get(0).Value == 5) {
                if (groupPosition == 4 && childPosition == 1) {
                    convertView = new View(convertView.getContext());
                    convertView.setVisibility(View.GONE);

                }

                if (groupPosition == 4 && childPosition == 2) {
                    convertView = new View(convertView.getContext());
                    convertView.setVisibility(View.GONE);

                }

                if (groupPosition == 4 && childPosition == 3) {
                    convertView = new View(convertView.getContext());
                    convertView.setVisibility(View.GONE);

                }

                if (groupPosition == 4 && childPosition == 4) {
                    convertView = new View(convertView.getContext());
                    convertView.setVisibility(View.GONE);
                }


            }
        } else{
            // The same empty GONE placeholder is used for parameters that are not shown.
            convertView = new View(mContext);
            convertView.setVisibility(View.GONE);
        }

        return convertView;
    }


    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    /**
     * The list redraw rebuilds the visible rows, and the value row whose parameter id matches gets
     * passed to onSendParameter. If no matching value row is built, the id stays pending until one
     * is.
     */
    public void SendParameter(int id)
    {
        sendParameterId = id;
        notifyDataSetChanged();
    }

    /**
     * The view must be the one handed to onSendParameter. finishProgress ends the square's
     * animation with the result, and 1500 ms later the square is hidden and the listener is told
     * the animation finished.
     */
    public void unSelectPosition(View view, boolean isSuccess) {
        final ParameterGridItem holder = (ParameterGridItem)view.getTag();
        holder.squareProgress.finishProgress(isSuccess);


        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                holder.squareProgress.setVisibility(View.INVISIBLE);
                if(mListener != null) mListener.onAnimationFinished();

            }
        }, 1500);

    }

    /**
     * Resets and hides the progress square at once, without calling the listener.
     */
    public void unSelectPosition(View view) {
        final ParameterGridItem holder = (ParameterGridItem)view.getTag();
        holder.squareProgress.reset();
        holder.squareProgress.setVisibility(View.INVISIBLE);

    }



}
