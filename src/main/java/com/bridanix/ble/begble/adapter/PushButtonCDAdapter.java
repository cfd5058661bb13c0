/*
 * Feeds an expandable list in which each group is a name in mGroup and its rows are the Parameter
 * list that mChild maps to that name. Group rows show the name with an up or down arrow. Child
 * rows are a title layout or a value layout; the value layout formats the packed integer value by
 * its type and, for writable parameters, routes taps to the listener. After a row is built,
 * getChildView can swap it for an empty GONE view in groups 0 to 3, depending on the values of
 * earlier children in the same group. Sending takes two steps: SendParameter marks an id and
 * redraws; the matching row hands its view to onSendParameter, and that view is later passed back
 * to unSelectPosition to end or reset its progress indicator.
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
 * Expandable list adapter showing groups of parameters as grid items.
 */
public class PushButtonCDAdapter extends BaseExpandableListAdapter {

    private List<Parameter> mParameters;
    private Context mContext;
    private Animation animation;

    /**
     * Receives the edit, send and animation-finished callbacks; the row click listeners and the
     * pending-send check call it without a null test.
     */
    private AnimationFinishedListener mListener;
    /**
     * Group names in display order; the index in this list is the group position, and the
     * row-hiding rules in getChildView address groups 0 to 3 by this index.
     */
    private List<String> mGroup ;
    /**
     * Maps each group name to its child rows; every name in mGroup needs an entry here, or the
     * count, child and view lookups get null and fail.
     */
    private HashMap<String,List<Parameter>> mChild ;

    public List<String> getmGroup() {
        return mGroup;
    }

    /**
     * Replaces the list without calling notifyDataSetChanged, so the list only picks up the change
     * on its next redraw.
     */
    public void setmGroup(List<String> mGroup) {
        this.mGroup = mGroup;
    }

    public HashMap<String, List<Parameter>> getmChild() {
        return mChild;
    }

    /**
     * Like setmGroup, this swaps the map without notifying the list.
     */
    public void setmChild(HashMap<String, List<Parameter>> mChild) {
        this.mChild = mChild;
    }

    /**
     * Constructor producing adapter for the parameter list
     * @param mContext
     * @param mParameters
     * @param mListener
     */
    public PushButtonCDAdapter(Context mContext, List<Parameter> mParameters, AnimationFinishedListener mListener) {
        // Both collections start empty, so the group count stays 0 until setmGroup and setmChild
        // supply data.
        this.mContext = mContext;
        this.mParameters = mParameters;
        this.mListener = mListener;

        mGroup = new ArrayList<>();
        mChild = new HashMap<>();
        animation = AnimationUtils.loadAnimation(
                mContext, R.anim.square_progress_in);

        this.mContext.getResources();

    }

    @Override
    public int getGroupCount() {
        return mGroup.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // The group name at this position is used as the key into mChild, so the two collections
        // must be kept in step.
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
        // Ids are plain positions, which is consistent with hasStableIds returning false below.
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // The id is only the index inside the group, so children at the same index in different
        // groups share an id.
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        String groupName = (String) getGroup(groupPosition);
        // Group rows reuse the recycled view and only rebind the text and arrow, unlike child
        // rows, which are always inflated afresh.
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(mContext);
            convertView = inflater.inflate(R.layout.ble_device_list_group, null);
        }
        TextView parGroupName = (TextView) convertView.findViewById(R.id.ble_device_list_group_name);
        ImageView parImgIndicator = (ImageView) convertView.findViewById(R.id.ble_device_list_group_img);
        parGroupName.setText(groupName);
        // The arrow points up while the group is open and down while it is closed.
        parImgIndicator.setImageResource(isExpanded ? R.drawable.ic_keyboard_arrow_up_black_24dp:R.drawable.ic_keyboard_arrow_down_black_24dp);
        Log.i("position is" , groupPosition+"");
        return convertView;
    }



    @Override
    public View getChildView(int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {

        TitleGridItem titleHolder;
        ParameterGridItem holder;
        // Child objects come from mChild through getChild, so every entry there must be a
        // Parameter for this cast to hold.
        final Parameter parameter = (Parameter) getChild(groupPosition,childPosition);
        View parentView = null;

        // A parameter with Show false skips all layout work and gets the empty GONE view built at
        // the end.
        if(parameter.Show)
        {

            if(parameter.ValueType == Parameter.eValueType.Title)
            {


                // convertView is ignored and a new view is inflated on every call, so the holder
                // objects are not used for recycling; they are kept as tags so that
                // unSelectPosition can find the progress view later.
                parentView = LayoutInflater.from(mContext).
                        inflate(R.layout.grid_item_title, parent, false);

                titleHolder = new TitleGridItem();

                titleHolder.textParameterName = (TextView) parentView.
                        findViewById(R.id.grid_item_text_name_view);

                parentView.setTag(titleHolder);

                String name = DataSet.Translate(parameter.Name);
                titleHolder.textParameterName.setText(name);
                Log.e("" , String.valueOf(expandTypes));
            }
            else
            {

                parentView = LayoutInflater.from(mContext).
                        inflate(R.layout.grid_item_parameter, parent, false);

                holder = new ParameterGridItem();

                holder.textParameterValue = (TextView) parentView.
                        findViewById(R.id.grid_item_text_view);

                holder.textParameterName = (TextView) parentView.
                        findViewById(R.id.grid_item_text_name_view);

                holder.imgEditValue = (ImageView) parentView.
                        findViewById(R.id.grid_item_edit_param_view);

                holder.squareProgress = (SquareProgress) parentView.
                        findViewById(R.id.grid_item_square_progress);

                // Records the child index in the holder; nothing in this class reads it back.
                holder.position = childPosition;

                parentView.setTag(holder);

                String name = DataSet.Translate(parameter.Name);
                holder.textParameterName.setText(name);

                int value = parameter.Value;

                // Text from the parameter's radio value table comes first; formatting by type
                // below happens only when this lookup result passes the empty test.
                String out = DataSet.GetTextFromRadioValues(value, parameter.RadioValues);

                if (out == "") {
                    // Both bounds are inclusive, so a value equal to minValue or maxValue is still
                    // formatted.
                    if (value < parameter.minValue || value > parameter.maxValue) {
                        // out of range: keep the empty text
                    } else {
                        // Types with no case here, Title among them, keep the text from the radio
                        // lookup.
                        switch (parameter.ValueType) {
                            case ValueRadio:

                                // High bits before a dot, low byte as two digits: 261 (0x0105)
                                // gives major 1, minor 5 and the text "1.05"; SWVersion below uses
                                // the same layout.
                                int major = value >> 8;
                                int minor = value & 0xFF;

                                out = String.format("%d.%02d", major, minor);
                                break;

                            case Date:
                            case CurrentDate:

                                // Day is the low byte, month the next byte and the year an offset
                                // from 2000 held in the third byte; the day and month are not
                                // zero-padded.
                                int day = value & 0xFF;
                                int month = (value >> 8) & 0xFF;
                                int year = ((value >> 16) & 0xFF) + 2000;

                                out = Integer.toString(day) + "." + Integer.toString(month) + "." + Integer.toString(year);
                                break;

                            case Time:
                            case CurrentTime:

                                // Shift binds tighter than &, so each field is (value >> n) &
                                // 0xFF. For example, 656649 (0x0A0509) gives hour 10, minute 5,
                                // second 9 and the text "10:05:09".
                                int sec = value & 0xFF;
                                int min = value >> 8 & 0xFF;
                                int hour = value >> 16 & 0xFF;

                                out = Integer.toString(hour) + ":" + String.format("%02d", min) + ":" + String.format("%02d", sec);

                                break;

                            case TimeSeconds:
                                // The value is a count of seconds: 3725 gives 1 hour, 125 % 60 = 5
                                // seconds and (3725 % 3600) / 60 = 2 minutes, shown as "1:02:05";
                                // the hours are neither padded nor wrapped at 24.
                                int h = value / 3600;
                                int m = (value % 3600) / 60;
                                int s = (value % 3600) % 60;

                                out = Integer.toString(h) + ":" + String.format("%02d", m) + ":" + String.format("%02d", s);
                                break;

                            case Lux:
                                // The translated unit is appended directly, with no space, as for
                                // Percentage below; Days adds a space first.
                                out = Integer.toString(value) + DataSet.Translate("LNG_LUX");
                                break;

                            case Percentage:
                                out = Integer.toString(value) + DataSet.Translate("LNG_PERCENT");
                                break;

                            case Value:
                                out = Integer.toString(value);
                                break;

                            case SWVersion:
                                out = String.format("%d.%02d", value >> 8, value & 0xFF);
                                break;

                            case Days:
                                out = Integer.toString(value) + " " + DataSet.Translate("LNG_DAYS");
                                break;
                        }
                    }
                }
                holder.textParameterValue.setText(out);

                // A changed parameter shows its value text in blue.
                if (parameter.Changed) {
                    holder.textParameterValue.setTextColor(Color.BLUE);
                } else {
                    holder.textParameterName.setTextColor(Color.BLACK);
                }

                // Editing is offered only for ReadWrite parameters, and never for CurrentDate or
                // CurrentTime even when they are ReadWrite.
                if (parameter.ReadWriteOptions == Parameter.eReadWriteOptions.ReadWrite && // only parameter RW can be changed
                        (parameter.ValueType != Parameter.eValueType.CurrentDate && parameter.ValueType != Parameter.eValueType.CurrentTime)) {
                    // The edit icon, the value text and the name text all open the same edit
                    // callback for this row's parameter.
                    holder.imgEditValue.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            mListener.onEditParameterValue(parameter);
                        }
                    });

                    holder.textParameterValue.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            mListener.onEditParameterValue(parameter);
                        }
                    });

                    holder.textParameterName.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            mListener.onEditParameterValue(parameter);
                        }
                    });

                } else {
                    // Read-only rows lose the edit icon and get no click listeners.
                    holder.imgEditValue.setImageDrawable(null);
                }


                // One-shot send: the row whose parameter id matches the pending id reports its
                // own view and clears the id. Only the first draw after SendParameter fires the
                // callback. If that row is never drawn, the request stays pending.
                if (sendParameterId == parameter.id) {
                    sendParameterId = -1;
                    mListener.onSendParameter(parentView, parameter);
                }

            }

            // The rest of this block is conditional hiding for groups 0 to 3, and it runs for
            // title rows as well as value rows. It reads children 1 and 3 to 8 of each of the four
            // groups on every call, so getChildView needs at least four groups of at least nine
            // children each. Child 1 chooses the mode: with 0, children 5 and 6 are hidden and
            // children 3 and 4 are the selectors for rows 8 to 11. Example for group 0: child 1 =
            // 0, child 3 = 2, child 4 = 0 and child 8 = 0 hide rows 5, 6, 9, 10 and 11 and keep
            // row 8. This runs after the send callback above, so the view handed to
            // onSendParameter may not be the one returned.
            if(mChild.get(mGroup.get(0)).get(1).Value==0) {
                if (groupPosition == 0 && childPosition == 5) {
                    // A hidden row is returned as a bare View with visibility GONE in place of the
                    // inflated layout.
                    parentView = new View(parentView.getContext());
                    parentView.setVisibility(View.GONE);
                }
                if (groupPosition == 0 && childPosition == 6) {
                    parentView = new View(parentView.getContext());
                    parentView.setVisibility(View.GONE);
                }
                // Rows 8 and 9 are shown only when selector child 3 equals 2.
                if(mChild.get(mGroup.get(0)).get(3).Value!=2)
                {
                    if (groupPosition == 0 && childPosition == 8) {
                        parentView = new View(parentView.getContext());
                        parentView.setVisibility(View.GONE);
                    }
                    if (groupPosition == 0 && childPosition == 9) {
                        parentView = new View(parentView.getContext());
                        parentView.setVisibility(View.GONE);
                    }
                }
                // With child 3 equal to 2, row 9 stays hidden while child 8 is 0.
                if(mChild.get(mGroup.get(0)).get(3).Value==2) {
                    if(mChild.get(mGroup.get(0)).get(8).Value==0){
                        if (groupPosition == 0 && childPosition == 9) {
                            parentView = new View(parentView.getContext());
                            parentView.setVisibility(View.GONE);
                        }
                    }
                }
                // Row 10 is shown only when child 3 or child 4 holds 3 or 4.
                if(mChild.get(mGroup.get(0)).get(3).Value!=3 && mChild.get(mGroup.get(0)).get(3).Value!=4 && mChild.get(mGroup.get(0)).get(4).Value!=3 && mChild.get(mGroup.get(0)).get(4).Value!=4) {
                    if (groupPosition == 0 && childPosition == 10) {
                        parentView = new View(parentView.getContext());
                        parentView.setVisibility(View.GONE);
                    }
                }
                // Row 11 is shown only when child 3 or child 4 holds 5 or 10.
                if(mChild.get(mGroup.get(0)).get(3).Value!=5 &&  mChild.get(mGroup.get(0)).get(3).Value!=10 && mChild.get(mGroup.get(0)).get(4).Value!=5 && mChild.get(mGroup.get(0)).get(4).Value!=10) {
                    if (groupPosition == 0 && childPosition == 11) {
                        parentView = new View(parentView.getContext());
                        parentView.setVisibility(View.GONE);
                    }
                }
            }


            // Mode 1 mirrors mode 0 but hides rows 3 and 4, and it uses children 5 and 6 as the
            // selectors in place of 3 and 4. Rows 8 to 11 follow the same value tests against
            // those selectors.
            if(mChild.get(mGroup.get(0)).get(1).Value==1) {
                if (groupPosition == 0 && childPosition == 3) {
                    parentView = new View(parentView.getContext());
                    parentView.setVisibility(View.GONE);
                }
                if (groupPosition == 0 && childPosition == 4) {
                    parentView = new View(parentView.getContext());
                    parentView.setVisibility(View.GONE);
                }
                if(mChild.get(mGroup.get(0)).get(5).Value!=2)
                {
                    if (groupPosition == 0 && childPosition == 8) {
                        parentView = new View(parentView.getContext());
                        parentView.setVisibility(View.GONE);
                    }
                    if (groupPosition == 0 && childPosition == 9) {
                        parentView = new View(parentView.getContext());
                        parentView.setVisibility(View.GONE);
                    }
                }
                if(mChild.get(mGroup.get(0)).get(5).Value==2) {
                    if(mChild.get(mGroup.get(0)).get(8).Value==0){
                        if (groupPosition == 0 && childPosition == 9) {
                            parentView = new View(parentView.getContext());
                            parentView.setVisibility(View.GONE);
                        }
                    }
                }
                if(mChild.get(mGroup.get(0)).get(5).Value!=3 && mChild.get(mGroup.get(0)).get(5).Value!=4 && mChild.get(mGroup.get(0)).get(6).Value!=3 && mChild.get(mGroup.get(0)).get(6).Value!=4) {
                    if (groupPosition == 0 && childPosition == 10) {
                        parentView = new View(parentView.getContext());
                        parentView.setVisibility(View.GONE);
                    }
                }
                if(mChild.get(mGroup.get(0)).get(5).Value!=5 &&  mChild.get(mGroup.get(0)).get(5).Value!=10 && mChild.get(mGroup.get(0)).get(6).Value!=5 && mChild.get(mGroup.get(0)).get(6).Value!=10) {
                    if (groupPosition == 0 && childPosition == 11) {
                        parentView = new View(parentView.getContext());
                        parentView.setVisibility(View.GONE);
                    }
                }
            }

            // Group 1 uses the same mode 0 rules as group 0, reading its own children.
            if(mChild.get(mGroup.get(1)).get(1).Value==0) {
                if (groupPosition == 1 && childPosition == 5) {
                    parentView = new View(parentView.getContext());
                    parentView.setVisibility(View.GONE);
                }
                if (groupPosition == 1 && childPosition == 6) {
                    parentView = new View(parentView.getContext());
                    parentView.setVisibility(View.GONE);
                }
                if(mChild.get(mGroup.get(1)).get(3).Value!=2)
                {
                    if (groupPosition == 1 && childPosition == 8) {
                        parentView = new View(parentView.getContext());
                        parentView.setVisibility(View.GONE);
                    }
                    if (groupPosition == 1 && childPosition == 9) {
                        parentView = new View(parentView.getContext());
                        parentView.setVisibility(View.GONE);
                    }
                }
                // This single combined test has the same effect as the nested tests used in the
                // other groups.
                if(mChild.get(mGroup.get(1)).get(3).Value==2 && mChild.get(mGroup.get(1)).get(8).Value==0) {

                        if (groupPosition == 1 && childPosition == 9) {
                            parentView = new View(parentView.getContext());
                            parentView.setVisibility(View.GONE);
                        }

                }
                if(mChild.get(mGroup.get(1)).get(3).Value!=3 && mChild.get(mGroup.get(1)).get(3).Value!=4 && mChild.get(mGroup.get(1)).get(4).Value!=3 && mChild.get(mGroup.get(1)).get(4).Value!=4) {
                    if (groupPosition == 1 && childPosition == 10) {
                        parentView = new View(parentView.getContext());
                        parentView.setVisibility(View.GONE);
                    }
                }
                if(mChild.get(mGroup.get(1)).get(3).Value!=5 &&  mChild.get(mGroup.get(1)).get(3).Value!=10 && mChild.get(mGroup.get(1)).get(4).Value!=5 && mChild.get(mGroup.get(1)).get(4).Value!=10) {
                    if (groupPosition == 1 && childPosition == 11) {
                        parentView = new View(parentView.getContext());
                        parentView.setVisibility(View.GONE);
                    }
                }
            }


            // Group 1 mode 1, following the same rules as group 0 mode 1.
            if(mChild.get(mGroup.get(1)).get(1).Value==1) {
                if (groupPosition == 1 && childPosition == 3) {
                    parentView = new View(parentView.getContext());
                    parentView.setVisibility(View.GONE);
                }
                if (groupPosition == 1 && childPosition == 4) {
                    parentView = new View(parentView.getContext());
                    parentView.setVisibility(View.GONE);
                }
                if(mChild.get(mGroup.get(1)).get(5).Value!=2)
                {
                    if (groupPosition == 1 && childPosition == 8) {
                        parentView = new View(parentView.getContext());
                        parentView.setVisibility(View.GONE);
                    }
                    if (groupPosition == 1 && childPosition == 9) {
                        parentView = new View(parentView.getContext());
                        parentView.setVisibility(View.GONE);
                    }
                }
                if(mChild.get(mGroup.get(1)).get(5).Value==2) {
                    if(mChild.get(mGroup.get(1)).get(8).Value==0){
                        if (groupPosition == 1 && childPosition == 9) {
                            parentView = new View(parentView.getContext());
                            parentView.setVisibility(View.GONE);
                        }
                    }
                }
                if(mChild.get(mGroup.get(1)).get(5).Value!=3 && mChild.get(mGroup.get(1)).get(5).Value!=4 && mChild.get(mGroup.get(1)).get(6).Value!=3 && mChild.get(mGroup.get(1)).get(6).Value!=4) {
                    if (groupPosition == 1 && childPosition == 10) {
                        parentView = new View(parentView.getContext());
                        parentView.setVisibility(View.GONE);
                    }
                }
                if(mChild.get(mGroup.get(1)).get(5).Value!=5 &&  mChild.get(mGroup.get(1)).get(5).Value!=10 && mChild.get(mGroup.get(1)).get(6).Value!=5 && mChild.get(mGroup.get(1)).get(6).Value!=10) {
                    if (groupPosition == 1 && childPosition == 11) {
                        parentView = new View(parentView.getContext());
                        parentView.setVisibility(View.GONE);
                    }
                }
            }

            // Group 2 mode 0, with the same rules as group 0.
            if(mChild.get(mGroup.get(2)).get(1).Value==0) {
                if (groupPosition == 2 && childPosition == 5) {
                    parentView = new View(parentView.getContext());
                    parentView.setVisibility(View.GONE);
                }
                if (groupPosition == 2 && childPosition == 6) {
                    parentView = new View(parentView.getContext());
                    parentView.setVisibility(View.GONE);
                }
                if(mChild.get(mGroup.get(2)).get(3).Value!=2)
                {
                    if (groupPosition == 2 && childPosition == 8) {
                        parentView = new View(parentView.getContext());
                        parentView.setVisibility(View.GONE);
                    }
                    if (groupPosition == 2 && childPosition == 9) {
                        parentView = new View(parentView.getContext());
                        parentView.setVisibility(View.GONE);
                    }
                }
                if(mChild.get(mGroup.get(2)).get(3).Value==2) {
                    if(mChild.get(mGroup.get(2)).get(8).Value==0){
                        if (groupPosition == 2 && childPosition == 9) {
                            parentView = new View(parentView.getContext());
                            parentView.setVisibility(View.GONE);
                        }
                    }
                }
                if(mChild.get(mGroup.get(2)).get(3).Value!=3 && mChild.get(mGroup.get(2)).get(3).Value!=4 && mChild.get(mGroup.get(2)).get(4).Value!=3 && mChild.get(mGroup.get(2)).get(4).Value!=4) {
                    if (groupPosition == 2 && childPosition == 10) {
                        parentView = new View(parentView.getContext());
                        parentView.setVisibility(View.GONE);
                    }
                }
                if(mChild.get(mGroup.get(2)).get(3).Value!=5 &&  mChild.get(mGroup.get(2)).get(3).Value!=10 && mChild.get(mGroup.get(2)).get(4).Value!=5 && mChild.get(mGroup.get(2)).get(4).Value!=10) {
                    if (groupPosition == 2 && childPosition == 11) {
                        parentView = new View(parentView.getContext());
                        parentView.setVisibility(View.GONE);
                    }
                }
            }

            // Group 2 mode 1, with the same rules as group 0 mode 1.
            if(mChild.get(mGroup.get(2)).get(1).Value==1) {
                if (groupPosition == 2 && childPosition == 3) {
                    parentView = new View(parentView.getContext());
                    parentView.setVisibility(View.GONE);
                }
                if (groupPosition == 2 && childPosition == 4) {
                    parentView = new View(parentView.getContext());
                    parentView.setVisibility(View.GONE);
                }
                if(mChild.get(mGroup.get(2)).get(5).Value!=2)
                {
                    if (groupPosition == 2 && childPosition == 8) {
                        parentView = new View(parentView.getContext());
                        parentView.setVisibility(View.GONE);
                    }
                    if (groupPosition == 2 && childPosition == 9) {
                        parentView = new View(parentView.getContext());
                        parentView.setVisibility(View.GONE);
                    }
                }
                if(mChild.get(mGroup.get(2)).get(5).Value==2) {
                    if(mChild.get(mGroup.get(2)).get(8).Value==0){
                        if (groupPosition == 2 && childPosition == 9) {
                            parentView = new View(parentView.getContext());
                            parentView.setVisibility(View.GONE);
                        }
                    }
                }
                if(mChild.get(mGroup.get(2)).get(5).Value!=3 && mChild.get(mGroup.get(2)).get(5).Value!=4 && mChild.get(mGroup.get(2)).get(6).Value!=3 && mChild.get(mGroup.get(2)).get(6).Value!=4) {
                    if (groupPosition == 2 && childPosition == 10) {
                        parentView = new View(parentView.getContext());
                        parentView.setVisibility(View.GONE);
                    }
                }
                if(mChild.get(mGroup.get(2)).get(5).Value!=5 &&  mChild.get(mGroup.get(2)).get(5).Value!=10 && mChild.get(mGroup.get(2)).get(6).Value!=5 && mChild.get(mGroup.get(2)).get(6).Value!=10) {
                    if (groupPosition == 2 && childPosition == 11) {
                        parentView = new View(parentView.getContext());
                        parentView.setVisibility(View.GONE);
                    }
                }
            }

            // Group 3 mode 0, with the same rules as group 0.
            if(mChild.get(mGroup.get(3)).get(1).Value==0) {
                if (groupPosition == 3 && childPosition == 5) {
                    parentView = new View(parentView.getContext());
                    parentView.setVisibility(View.GONE);
                }
                if (groupPosition == 3 && childPosition == 6) {
                    parentView = new View(parentView.getContext());
                    parentView.setVisibility(View.GONE);
                }
                if(mChild.get(mGroup.get(3)).get(3).Value!=2)
                {
                    if (groupPosition == 3 && childPosition == 8) {
                        parentView = new View(parentView.getContext());
                        parentView.setVisibility(View.GONE);
                    }
                    if (groupPosition == 3 && childPosition == 9) {
                        parentView = new View(parentView.getContext());
                        parentView.setVisibility(View.GONE);
                    }
                }
                if(mChild.get(mGroup.get(3)).get(3).Value==2) {
                    if(mChild.get(mGroup.get(3)).get(8).Value==0){
                        if (groupPosition == 3 && childPosition == 9) {
                            parentView = new View(parentView.getContext());
                            parentView.setVisibility(View.GONE);
                        }
                    }
                }
                if(mChild.get(mGroup.get(3)).get(3).Value!=3 && mChild.get(mGroup.get(3)).get(3).Value!=4 && mChild.get(mGroup.get(3)).get(4).Value!=3 && mChild.get(mGroup.get(3)).get(4).Value!=4) {
                    if (groupPosition == 3 && childPosition == 10) {
                        parentView = new View(parentView.getContext());
                        parentView.setVisibility(View.GONE);
                    }
                }
                if(mChild.get(mGroup.get(3)).get(3).Value!=5 &&  mChild.get(mGroup.get(3)).get(3).Value!=10 && mChild.get(mGroup.get(3)).get(4).Value!=5 && mChild.get(mGroup.get(3)).get(4).Value!=10) {
                    if (groupPosition == 3 && childPosition == 11) {
                        parentView = new View(parentView.getContext());
                        parentView.setVisibility(View.GONE);
                    }
                }
            }

            // Group 3 mode 1, with the same rules as group 0 mode 1.
            if(mChild.get(mGroup.get(3)).get(1).Value==1) {
                if (groupPosition == 3 && childPosition == 3) {
                    parentView = new View(parentView.getContext());
                    parentView.setVisibility(View.GONE);
                }
                if (groupPosition == 3 && childPosition == 4) {
                    parentView = new View(parentView.getContext());
                    parentView.setVisibility(View.GONE);
                }
                if(mChild.get(mGroup.get(3)).get(5).Value!=2)
                {
                    if (groupPosition == 3 && childPosition == 8) {
                        parentView = new View(parentView.getContext());
                        parentView.setVisibility(View.GONE);
                    }
                    if (groupPosition == 3 && childPosition == 9) {
                        parentView = new View(parentView.getContext());
                        parentView.setVisibility(View.GONE);
                    }
                }
                if(mChild.get(mGroup.get(3)).get(5).Value==2) {
                    if(mChild.get(mGroup.get(3)).get(8).Value==0){
                        if (groupPosition == 3 && childPosition == 9) {
                            parentView = new View(parentView.getContext());
                            parentView.setVisibility(View.GONE);
                        }
                    }
                }
                if(mChild.get(mGroup.get(3)).get(5).Value!=3 && mChild.get(mGroup.get(3)).get(5).Value!=4 && mChild.get(mGroup.get(3)).get(6).Value!=3 && mChild.get(mGroup.get(3)).get(6).Value!=4) {
                    if (groupPosition == 3 && childPosition == 10) {
                        parentView = new View(parentView.getContext());
                        parentView.setVisibility(View.GONE);
                    }
                }
                if(mChild.get(mGroup.get(3)).get(5).Value!=5 &&  mChild.get(mGroup.get(3)).get(5).Value!=10 && mChild.get(mGroup.get(3)).get(6).Value!=5 && mChild.get(mGroup.get(3)).get(6).Value!=10) {
                    if (groupPosition == 3 && childPosition == 11) {
                        parentView = new View(parentView.getContext());
                        parentView.setVisibility(View.GONE);
                    }
                }
            }

        }
        else
        {
            // Parameters with Show false get an empty GONE view, so they take up no space in the
            // list.
            parentView = new View(mContext);
            parentView.setVisibility(View.GONE);
        }


        return parentView;
    }



    /**
     * Tag holder for title rows; it holds only the name text.
     */
    static class TitleGridItem {

        TextView textParameterName;
    }

    /**
     * Tag holder for value rows; unSelectPosition casts a row's tag to this type to reach the
     * progress view.
     */
    static class ParameterGridItem {

        TextView textParameterValue;
        SquareProgress squareProgress;
        TextView textParameterName;
        ImageView imgEditValue;
        int position;
    }

    /**
     * The value -1 means no send is pending; getChildView resets the field to -1 once the matching
     * row has fired onSendParameter.
     */
    private int sendParameterId = -1;
    public void SendParameter(int id) {
        sendParameterId = id;
        // A full redraw is what makes the row with this id run getChildView and pick up the
        // pending send.
        notifyDataSetChanged();
    }

    /**
     * Created along with the adapter, so the delayed task in unSelectPosition runs on the looper
     * of the thread that built the adapter.
     */
    private Handler mHandler = new Handler();
    /**
     * The view must carry a ParameterGridItem tag, as the value rows passed to onSendParameter do.
     * The outcome is handed to the progress view, and 1500 ms later the progress view is hidden
     * and onAnimationFinished fires.
     */
    public void unSelectPosition(View v, final boolean success) {

        final ParameterGridItem holder;
        holder = (ParameterGridItem) v.getTag();
        holder.squareProgress.finishProgress(success);
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {

                holder.squareProgress.setVisibility(View.INVISIBLE);

                // This is the only place in the class that tests the listener for null before
                // calling it.
                if (mListener != null)
                    mListener.onAnimationFinished();
            }
        }, 1500);

    }

    /**
     * Ends the indicator at once: the progress is reset and hidden with no delay and no
     * onAnimationFinished call.
     */
    public void unSelectPosition(View v) {

        ParameterGridItem holder;
        holder = (ParameterGridItem) v.getTag();
        holder.squareProgress.reset();
        holder.squareProgress.setVisibility(View.INVISIBLE);

    }

    /**
     * Callbacks for finished animations, parameter editing and parameter sending
     */
    public interface AnimationFinishedListener {
        void onAnimationFinished();
        void onEditParameterValue(Parameter parameter);
        /**
         * The view passed here is the one unSelectPosition later expects, since it carries the
         * ParameterGridItem tag.
         */
        void onSendParameter(View view, Parameter parameter);
    }

    private String[] expandTypes;
}
