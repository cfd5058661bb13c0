/*
 * Shows device parameters in an expandable list: each header is a group name, and each child is
 * either a title row or a name and value row whose value is formatted by its type. Callers fill
 * mGroup and mChild through the setters, and child lookups go from position to group name to that
 * group's list. Taps on editable rows go to the listener. SendParameter marks one parameter id and
 * redraws; when that row is drawn, its view goes to onSendParameter, and the caller later passes
 * that view to unSelectPosition to finish or reset its progress indicator. getChildView also hides
 * certain rows based on values held in the first four groups.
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
 * Children are found by the header string, so two headers with equal text would share one child
 * list.
 */
public class PushButtonAdapter extends BaseExpandableListAdapter
{
    /**
     * Used to inflate every row, to load the animation and as the context of the hidden
     * placeholder rows.
     */
    private Context mContext;
    private List<Parameter> mParameters;
    /**
     * Holds the id of the parameter whose row should fire onSendParameter on its next draw; -1
     * means no request is pending.
     */
    private int sendParameterId = -1;
    /**
     * Ordered group names; a group's position is its index here and also its key into mChild.
     */
    private List<String> mGroup;
    /**
     * Maps each group name to its rows; child positions index into these lists, including rows
     * whose Show is false.
     */
    private HashMap<String, List<Parameter>> mChild;
    private String[] expandTypes;

    /**
     * Returns the live list itself, so changes made through it alter what the adapter shows.
     */
    public List<String> getmGroup() {
        return mGroup;
    }

    /**
     * Replaces the reference only and does not call notifyDataSetChanged, so the caller must
     * request a redraw.
     */
    public void setmGroup(List<String> mGroup) {
        this.mGroup = mGroup;
    }

    /**
     * Returns the live map itself, so edits to it or to its lists change the rows directly.
     */
    public HashMap<String, List<Parameter>> getmChild() {
        return mChild;
    }

    /**
     * Swaps the map without notifying the list; every name in mGroup must have an entry here
     * before the next draw.
     */
    public void setmChild(HashMap<String, List<Parameter>> mChild) {
        this.mChild = mChild;
    }

    /**
     * Both collections start empty, so the list shows nothing until the setters or returned
     * collections are filled. The listener gets edit, send and animation-finished callbacks.
     */
    public PushButtonAdapter(Context context, List<Parameter> parameters, AnimationFinishedListener listener)
    {
        mContext = context;
        mParameters = parameters;
        mListener = listener;
        mGroup = new ArrayList<>();
        mChild = new HashMap<>();
        animation = AnimationUtils.loadAnimation(context, R.anim.square_progress_in);
        mContext.getResources();
    }

    @Override
    public int getGroupCount() {
        // One header per entry in mGroup; duplicate names give separate headers.
        return mGroup.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Needs a mChild entry for the group's name; a missing key makes get return null and size
        // throw.
        return mChild.get(mGroup.get(groupPosition)).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return mGroup.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // Returns the Parameter at that index, the same object getChildView reads.
        return mChild.get(mGroup.get(groupPosition)).get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Ids are plain positions, which is why hasStableIds reports false.
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Child ids repeat across groups, since each group counts from zero.
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        // False because ids are positions and change whenever mGroup or a child list is reordered.
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent)
    {
        // The header text is the group name string itself, with no translation.
        String groupName = (String) getGroup(groupPosition);
        // Reuses a recycled header when one is offered and inflates a new one only otherwise, so
        // every field below must be set on each call.
        if(convertView == null)
            convertView = LayoutInflater.from(mContext).inflate(R.layout.ble_device_list_group, null);
        TextView group_name = (TextView) convertView.findViewById(R.id.ble_device_list_group_name);
        ImageView img_group = (ImageView) convertView.findViewById(R.id.ble_device_list_group_img);
        group_name.setText(groupName);
        // Arrow points up while the group is open and down while it is closed, set fresh each time
        // because recycled headers keep the old image.
        img_group.setImageResource(isExpanded?R.drawable.ic_keyboard_arrow_up_black_24dp: R.drawable.ic_keyboard_arrow_down_black_24dp);
        Log.i("position is", ""+ groupPosition);
        return convertView;
    }


    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition)
    {
        // Every row counts as selectable; edit taps are handled by the click listeners set in
        // getChildView.
        return true;
    }

    @Override
    public View getChildView(final int groupPosition , int position, final boolean isLastChild, View convertView, final ViewGroup parent)
    {
        // convertView is ignored: each call builds a new row, or a blank placeholder, so no state
        // carries over from a recycled row.
        View view = null;
        // Reads the row straight from the current lists, so changes to a Parameter show on the
        // next redraw.
        final Parameter parameter = mChild.get(mGroup.get(groupPosition)).get(position);

        // Rows with Show false become a zero-size GONE view and skip formatting, click wiring,
        // send handling and the hiding rules.
        if(parameter.Show)
        {
            // Title rows show only their translated name: no value, no edit icon, no send
            // handling.
            if(parameter.ValueType == Parameter.eValueType.Title)
            {
                view = LayoutInflater.from(mContext).inflate(R.layout.grid_item_title, parent, false);

                TitleGridItem holder = new TitleGridItem();

                holder.textParameterName = (TextView)view.findViewById(R.id.grid_item_text_name_view);

                view.setTag(holder);

                String name = DataSet.Translate(parameter.Name);
                holder.textParameterName.setText(name);
                Log.e("",String.valueOf(expandTypes));
            }
            else
            {
                // Value rows have four views: name, value, edit icon and a SquareProgress used
                // while a send is in progress.
                view = LayoutInflater.from(mContext).inflate(R.layout.grid_item_parameter, parent, false);
                final ParameterGridItem holder = new ParameterGridItem();
                holder.textParameterValue = (TextView)view.findViewById(R.id.grid_item_text_view);
                holder.textParameterName = (TextView)view.findViewById(R.id.grid_item_text_name_view);
                holder.imgEditValue = (ImageView)view.findViewById(R.id.grid_item_edit_param_view);
                holder.squareProgress = (SquareProgress)view.findViewById(R.id.grid_item_square_progress);
                // Records the child position in the holder that unSelectPosition later reads back
                // from the view's tag.
                holder.position = position;

                // The holder is stored as the tag so that unSelectPosition can cast v.getTag()
                // back to ParameterGridItem; it works only for views built in this branch.
                view.setTag(holder);
                String name = DataSet.Translate(parameter.Name);
                holder.textParameterName.setText(name);

                int iVal = parameter.Value;
                // A match in RadioValues supplies text for the value and skips the type-based
                // formatting below.
                String sVal = DataSet.GetTextFromRadioValues(iVal, parameter.RadioValues);
                if( sVal == "" )
                {
                    // Type formatting runs only for values within minValue..maxValue inclusive;
                    // values outside leave the lookup result shown unchanged.
                    if( iVal >= parameter.minValue && iVal <= parameter.maxValue)
                    {
                        switch(parameter.ValueType)
                        {
                            case Value:
                                // Value shows the plain integer, e.g. 42 becomes "42".
                                sVal = Integer.toString(iVal); break;
                            case Percentage:
                                // Percentage and Lux append their translated unit directly, with
                                // no space, while Days below puts a space before its word.
                                sVal = Integer.toString(iVal) + DataSet.Translate("LNG_PERCENT"); break;
                            // Date and CurrentDate share one format; each part is masked to one
                            // byte, so bits above 23 are dropped.
                            case Date:
                            case CurrentDate:
                                // day.month.year, year stored as offset from 2000
                                sVal = Integer.toString(iVal & 0x0FF) + "." + Integer.toString((iVal >> 8) & 0x0FF) + "." + Integer.toString(((iVal >> 16) & 0x0FF) + 2000); break;
                            case Time:
                            case CurrentTime:
                                // Hours come from bits 16-23 and are not padded; minutes and
                                // seconds come from the lower two bytes and are padded to two
                                // digits, e.g. 0x0E0509 gives "14:05:09".
                                sVal = Integer.toString((iVal >> 16) & 0x0FF) + ":" + String.format("%02d", ((iVal >> 8) & 0x0FF)) + ":" + String.format("%02d", (iVal & 0x0FF)); break;
                            case TimeSeconds:
                            {
                                // Here iVal is a total count of seconds, e.g. 3725 gives h=1,
                                // m=125/60=2, s=125%60=5, so "1:02:05"; hours are not wrapped, so
                                // 90000 gives "25:00:00".
                                int h = iVal / 3600;
                                int m = ((iVal % 3600)/60);
                                int s = ((iVal % 3600)%60);
                                sVal = String.valueOf(h) + ":" + String.format("%02d",m) + ":" + String.format("%02d",s);
                                break;
                            }
                            case Lux:
                                sVal = Integer.toString(iVal) + DataSet.Translate("LNG_LUX"); break;
                            case SWVersion:
                                // The high part is iVal >> 8 and the low byte is padded to two
                                // digits, e.g. 0x0203 (515) gives "2.03".
                                sVal = String.format("%d.%02d", (iVal >> 8), (iVal & 0x0FF)); break;
                            case Days:
                                sVal = Integer.toString(iVal) + " " + DataSet.Translate("LNG_DAYS"); break;
                            case ValueRadio:
                                // Uses the same high.low byte format as SWVersion.
                                sVal = String.format("%d.%02d", (iVal >> 8), (iVal & 0x0FF)); break;
                            // Types without a case here, such as Title or any type not listed,
                            // leave sVal as the lookup returned it.
                            default:
                                break;
                        }
                    }
                }

                // Set on every call because each row is newly inflated.
                holder.textParameterValue.setText(sVal);


                // A changed value is drawn blue; otherwise the name is set to black.
                if( parameter.Changed )
                    holder.textParameterValue.setTextColor(Color.BLUE);
                else
                    holder.textParameterName.setTextColor(Color.BLACK);



                // Date and time parameters of the Current kind are never editable here, even when
                // marked ReadWrite.
                if( parameter.ReadWriteOptions == Parameter.eReadWriteOptions.ReadWrite

                        && parameter.ValueType != Parameter.eValueType.CurrentDate
                        && parameter.ValueType != Parameter.eValueType.CurrentTime )
                {
                    // The edit icon, the value and the name all send the same parameter to
                    // onEditParameterValue, so the whole row acts as one edit target; mListener
                    // must be non-null for these taps.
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


                }
                else
                    holder.imgEditValue.setImageDrawable(null);


                // This is a one-shot request. Only the row whose parameter id matches fires
                // onSendParameter, and the id is reset first, so later redraws do not send
                // again. The request waits until that row is actually drawn, which needs Show
                // true, a non-Title type and an expanded group.
                if( sendParameterId == parameter.id )
                {
                    // Clearing first means that a redraw set off by the listener cannot send the
                    // same parameter twice.
                    sendParameterId = -1;
                    // The listener gets this freshly inflated row, whose tag is the
                    // ParameterGridItem that unSelectPosition needs.
                    mListener.onSendParameter(view, parameter);
                }
            }



            // Hide rows that do not apply to the configuration of each button group
            if (mChild.get(mGroup.get(0)).get(1).Value == 0)
                {

                    // The hiding rules run for every shown row, Title rows included, and they read
                    // the first four groups on each call, so mGroup needs at least four names with
                    // lists long enough for the indices read here (up to 8), or get throws. Child
                    // 1 of a group picks the rule set: 0 uses children 2 and 3 as selectors and
                    // hides positions 4 and 5, 1 uses children 4 and 5 and hides 2, 3 and 6, and
                    // any other value hides nothing. Each check also tests groupPosition, so only
                    // rows in that group are affected.
                    if (groupPosition == 0 && position == 4) {
                        // A hidden row becomes a new blank GONE View; the inflated row and its
                        // click listeners are dropped. The context is taken from the inflated row.
                        view = new View(view.getContext());
                        view.setVisibility(View.GONE);
                    }


                    if (groupPosition == 0&& position == 5) {
                        view = new View(view.getContext());
                        view.setVisibility(View.GONE);
                    }
                    // When the first selector is not 2, positions 8 and 9 are hidden together.
                    if (!(mChild.get(mGroup.get(0)).get(2).Value == 2))
                    {
                        if (groupPosition == 0&& position == 8)
                        {
                            view = new View(view.getContext());
                            view.setVisibility(View.GONE);
                        }
                        if (groupPosition == 0&& position == 9)
                        {
                            view = new View(view.getContext());
                            view.setVisibility(View.GONE);
                        }

                    }

                    // When the first selector is 2, position 8 stays and position 9 is hidden only
                    // while child 8's Value is 0; e.g. child 2 = 2 and child 8 = 0 shows 8 and
                    // hides 9.
                    if ((mChild.get(mGroup.get(0)).get(2).Value == 2 )&& (mChild.get(mGroup.get(0)).get(8).Value == 0))
                    {
                        if (groupPosition == 0&& position == 9)
                        {
                            view = new View(view.getContext());
                            view.setVisibility(View.GONE);
                        }

                    }

                    // Position 10 stays only when either selector is 3 or 4; e.g. child 2 = 1 and
                    // child 3 = 4 keeps it.
                    if(!(mChild.get(mGroup.get(0)).get(2).Value == 3)  && !((mChild.get(mGroup.get(0)).get(2).Value == 4))
                            && !(mChild.get(mGroup.get(0)).get(3).Value == 3)  && !((mChild.get(mGroup.get(0)).get(3).Value == 4)))
                    {
                        if (groupPosition == 0&& position == 10)
                        {
                            view = new View(view.getContext());
                            view.setVisibility(View.GONE);
                        }

                    }
                    // Position 11 stays only when either selector is 5 or 10.
                    if(!(mChild.get(mGroup.get(0)).get(2).Value == 5)  && !((mChild.get(mGroup.get(0)).get(2).Value == 10))
                            && !(mChild.get(mGroup.get(0)).get(3).Value == 5)  && !((mChild.get(mGroup.get(0)).get(3).Value == 10)))
                    {
                        if (groupPosition == 0&& position == 11)
                        {
                            view = new View(view.getContext());
                            view.setVisibility(View.GONE);
                        }

                    }

                }

            // The second rule set for group 0 takes children 4 and 5 as selectors, and child 8
            // still gates position 9. E.g. child 4 = 2, child 8 = 0, child 5 = 7 hides positions
            // 2, 3, 6, 9, 10 and 11 and shows 8.
            if (mChild.get(mGroup.get(0)).get(1).Value == 1)
            {

                if (groupPosition == 0 && position == 2) {
                    view = new View(view.getContext());
                    view.setVisibility(View.GONE);
                }

                if (groupPosition == 0 && position == 3) {
                    view = new View(view.getContext());
                    view.setVisibility(View.GONE);
                }
                if (groupPosition == 0 && position == 6) {
                    view = new View(view.getContext());
                    view.setVisibility(View.GONE);
                }

                if (!(mChild.get(mGroup.get(0)).get(4).Value == 2))
                {
                    if (groupPosition == 0&& position == 8)
                    {
                        view = new View(view.getContext());
                        view.setVisibility(View.GONE);
                    }
                    if (groupPosition == 0&& position == 9)
                    {
                        view = new View(view.getContext());
                        view.setVisibility(View.GONE);
                    }

                }

                if ((mChild.get(mGroup.get(0)).get(4).Value == 2 )&& (mChild.get(mGroup.get(0)).get(8).Value == 0))
                {
                    if (groupPosition == 0&& position == 9)
                    {
                        view = new View(view.getContext());
                        view.setVisibility(View.GONE);
                    }

                }

                if(!(mChild.get(mGroup.get(0)).get(4).Value == 3)  && !((mChild.get(mGroup.get(0)).get(4).Value == 4))
                        && !(mChild.get(mGroup.get(0)).get(5).Value == 3)  && !((mChild.get(mGroup.get(0)).get(5).Value == 4)))
                {
                    if (groupPosition == 0&& position == 10)
                    {
                        view = new View(view.getContext());
                        view.setVisibility(View.GONE);
                    }

                }
                if(!(mChild.get(mGroup.get(0)).get(4).Value == 5)  && !((mChild.get(mGroup.get(0)).get(4).Value == 10))
                        && !(mChild.get(mGroup.get(0)).get(5).Value == 5)  && !((mChild.get(mGroup.get(0)).get(5).Value == 10)))
                {
                    if (groupPosition == 0&& position == 11)
                    {
                        view = new View(view.getContext());
                        view.setVisibility(View.GONE);
                    }

                }

            }



            // Group 1 repeats group 0's rules with the same child indices, read from group 1's own
            // list.
            if (mChild.get(mGroup.get(1)).get(1).Value == 0)
            {

                if (groupPosition == 1 && position == 4) {
                    view = new View(view.getContext());
                    view.setVisibility(View.GONE);
                }


                if (groupPosition == 1&& position == 5) {
                    view = new View(view.getContext());
                    view.setVisibility(View.GONE);
                }
                if (!(mChild.get(mGroup.get(1)).get(2).Value == 2))
                {
                    if (groupPosition == 1&& position == 8)
                    {
                        view = new View(view.getContext());
                        view.setVisibility(View.GONE);
                    }
                    if (groupPosition == 1&& position == 9)
                    {
                        view = new View(view.getContext());
                        view.setVisibility(View.GONE);
                    }

                }

                if ((mChild.get(mGroup.get(1)).get(2).Value == 2) && (mChild.get(mGroup.get(1)).get(8).Value == 0))
                {
                    if (groupPosition == 1&& position == 9)
                    {
                        view = new View(view.getContext());
                        view.setVisibility(View.GONE);
                    }

                }

                if(!(mChild.get(mGroup.get(1)).get(2).Value == 3)  && !((mChild.get(mGroup.get(1)).get(2).Value == 4))
                        && !(mChild.get(mGroup.get(1)).get(3).Value == 3)  && !((mChild.get(mGroup.get(1)).get(3).Value == 4)))
                {
                    if (groupPosition == 1&& position == 10)
                    {
                        view = new View(view.getContext());
                        view.setVisibility(View.GONE);
                    }

                }
                if(!(mChild.get(mGroup.get(1)).get(2).Value == 5)  && !((mChild.get(mGroup.get(1)).get(2).Value == 10))
                        && !(mChild.get(mGroup.get(1)).get(3).Value == 5)  && !((mChild.get(mGroup.get(1)).get(3).Value == 10)))
                {
                    if (groupPosition == 1&& position == 11)
                    {
                        view = new View(view.getContext());
                        view.setVisibility(View.GONE);
                    }

                }

            }

            // Group 1's second rule set, also using children 4 and 5 as selectors.
            if (mChild.get(mGroup.get(1)).get(1).Value == 1)
            {

                if (groupPosition == 1 && position == 2) {
                    view = new View(view.getContext());
                    view.setVisibility(View.GONE);
                }

                if (groupPosition == 1 && position == 3) {
                    view = new View(view.getContext());
                    view.setVisibility(View.GONE);
                }
                if (groupPosition == 1 && position == 6) {
                    view = new View(view.getContext());
                    view.setVisibility(View.GONE);
                }

                if (!(mChild.get(mGroup.get(1)).get(4).Value == 2))
                {
                    if (groupPosition == 1&& position == 8)
                    {
                        view = new View(view.getContext());
                        view.setVisibility(View.GONE);
                    }
                    if (groupPosition == 1&& position == 9)
                    {
                        view = new View(view.getContext());
                        view.setVisibility(View.GONE);
                    }

                }
                if ((mChild.get(mGroup.get(1)).get(4).Value == 2) && (mChild.get(mGroup.get(1)).get(8).Value == 0))
                {
                    if (groupPosition == 1&& position == 9)
                    {
                        view = new View(view.getContext());
                        view.setVisibility(View.GONE);
                    }

                }

                if(!(mChild.get(mGroup.get(1)).get(4).Value == 3)  && !((mChild.get(mGroup.get(1)).get(4).Value == 4))
                        && !(mChild.get(mGroup.get(1)).get(5).Value == 3)  && !((mChild.get(mGroup.get(1)).get(5).Value == 4)))
                {
                    if (groupPosition == 1&& position == 10)
                    {
                        view = new View(view.getContext());
                        view.setVisibility(View.GONE);
                    }

                }
                if(!(mChild.get(mGroup.get(1)).get(4).Value == 5)  && !((mChild.get(mGroup.get(1)).get(4).Value == 10))
                        && !(mChild.get(mGroup.get(1)).get(5).Value == 5)  && !((mChild.get(mGroup.get(1)).get(5).Value == 10)))
                {
                    if (groupPosition == 1&& position == 11)
                    {
                        view = new View(view.getContext());
                        view.setVisibility(View.GONE);
                    }

                }

            }

            // Group 2 follows the same rules on its own values, hiding rows only where
            // groupPosition is 2.
            if (mChild.get(mGroup.get(2)).get(1).Value == 0)
            {

                if (groupPosition == 2 && position == 4) {
                    view = new View(view.getContext());
                    view.setVisibility(View.GONE);
                }


                if (groupPosition == 2&& position == 5) {
                    view = new View(view.getContext());
                    view.setVisibility(View.GONE);
                }
                if (!(mChild.get(mGroup.get(2)).get(2).Value == 2))
                {
                    if (groupPosition == 2&& position == 8)
                    {
                        view = new View(view.getContext());
                        view.setVisibility(View.GONE);
                    }
                    if (groupPosition == 2&& position == 9)
                    {
                        view = new View(view.getContext());
                        view.setVisibility(View.GONE);
                    }

                }

                if ((mChild.get(mGroup.get(2)).get(2).Value == 2) && (mChild.get(mGroup.get(2)).get(8).Value == 0))
                {
                    if (groupPosition == 2&& position == 9)
                    {
                        view = new View(view.getContext());
                        view.setVisibility(View.GONE);
                    }

                }

                if(!(mChild.get(mGroup.get(2)).get(2).Value == 3)  && !((mChild.get(mGroup.get(2)).get(2).Value == 4))
                        && !(mChild.get(mGroup.get(2)).get(3).Value == 3)  && !((mChild.get(mGroup.get(2)).get(3).Value == 4)))
                {
                    if (groupPosition == 2&& position == 10)
                    {
                        view = new View(view.getContext());
                        view.setVisibility(View.GONE);
                    }

                }
                if(!(mChild.get(mGroup.get(2)).get(2).Value == 5)  && !((mChild.get(mGroup.get(2)).get(2).Value == 10))
                        && !(mChild.get(mGroup.get(2)).get(3).Value == 5)  && !((mChild.get(mGroup.get(2)).get(3).Value == 10)))
                {
                    if (groupPosition == 2&& position == 11)
                    {
                        view = new View(view.getContext());
                        view.setVisibility(View.GONE);
                    }

                }

            }

            // Group 2's second rule set.
            if (mChild.get(mGroup.get(2)).get(1).Value == 1)
            {

                if (groupPosition == 2 && position == 2) {
                    view = new View(view.getContext());
                    view.setVisibility(View.GONE);
                }

                if (groupPosition == 2 && position == 3) {
                    view = new View(view.getContext());
                    view.setVisibility(View.GONE);
                }
                if (groupPosition == 2 && position == 6) {
                    view = new View(view.getContext());
                    view.setVisibility(View.GONE);
                }

                if (!(mChild.get(mGroup.get(2)).get(4).Value == 2))
                {
                    if (groupPosition == 2&& position == 8)
                    {
                        view = new View(view.getContext());
                        view.setVisibility(View.GONE);
                    }
                    if (groupPosition == 2&& position == 9)
                    {
                        view = new View(view.getContext());
                        view.setVisibility(View.GONE);
                    }

                }
                if ((mChild.get(mGroup.get(2)).get(4).Value == 2) && (mChild.get(mGroup.get(2)).get(8).Value == 0))
                {
                    if (groupPosition == 2&& position == 9)
                    {
                        view = new View(view.getContext());
                        view.setVisibility(View.GONE);
                    }

                }

                if(!(mChild.get(mGroup.get(2)).get(4).Value == 3)  && !((mChild.get(mGroup.get(2)).get(4).Value == 4))
                        && !(mChild.get(mGroup.get(2)).get(5).Value == 3)  && !((mChild.get(mGroup.get(2)).get(5).Value == 4)))
                {
                    if (groupPosition == 2&& position == 10)
                    {
                        view = new View(view.getContext());
                        view.setVisibility(View.GONE);
                    }

                }
                if(!(mChild.get(mGroup.get(2)).get(4).Value == 5)  && !((mChild.get(mGroup.get(2)).get(4).Value == 10))
                        && !(mChild.get(mGroup.get(2)).get(5).Value == 5)  && !((mChild.get(mGroup.get(2)).get(5).Value == 10)))
                {
                    if (groupPosition == 2&& position == 11)
                    {
                        view = new View(view.getContext());
                        view.setVisibility(View.GONE);
                    }

                }

            }

            // Group 3 is the last group checked; groups from index 4 on are never hidden by these
            // rules.
            if (mChild.get(mGroup.get(3)).get(1).Value == 0)
            {

                if (groupPosition == 3 && position == 4) {
                    view = new View(view.getContext());
                    view.setVisibility(View.GONE);
                }


                if (groupPosition == 3&& position == 5) {
                    view = new View(view.getContext());
                    view.setVisibility(View.GONE);
                }
                if (!(mChild.get(mGroup.get(3)).get(2).Value == 2))
                {
                    if (groupPosition == 3&& position == 8)
                    {
                        view = new View(view.getContext());
                        view.setVisibility(View.GONE);
                    }
                    if (groupPosition == 3&& position == 9)
                    {
                        view = new View(view.getContext());
                        view.setVisibility(View.GONE);
                    }

                }

                if ((mChild.get(mGroup.get(3)).get(2).Value == 2) && (mChild.get(mGroup.get(3)).get(8).Value == 0))
                {
                    if (groupPosition == 3&& position == 9)
                    {
                        view = new View(view.getContext());
                        view.setVisibility(View.GONE);
                    }

                }

                if(!(mChild.get(mGroup.get(3)).get(2).Value == 3)  && !((mChild.get(mGroup.get(3)).get(2).Value == 4))
                        && !(mChild.get(mGroup.get(3)).get(3).Value == 3)  && !((mChild.get(mGroup.get(3)).get(3).Value == 4)))
                {
                    if (groupPosition == 3&& position == 10)
                    {
                        view = new View(view.getContext());
                        view.setVisibility(View.GONE);
                    }

                }
                if(!(mChild.get(mGroup.get(3)).get(2).Value == 5)  && !((mChild.get(mGroup.get(3)).get(2).Value == 10))
                        && !(mChild.get(mGroup.get(3)).get(3).Value == 5)  && !((mChild.get(mGroup.get(3)).get(3).Value == 10)))
                {
                    if (groupPosition == 3&& position == 11)
                    {
                        view = new View(view.getContext());
                        view.setVisibility(View.GONE);
                    }

                }

            }

            // Group 3's second rule set, again using children 4 and 5 as selectors.
            if (mChild.get(mGroup.get(3)).get(1).Value == 1)
            {

                if (groupPosition == 3 && position == 2) {
                    view = new View(view.getContext());
                    view.setVisibility(View.GONE);
                }

                if (groupPosition == 3 && position == 3) {
                    view = new View(view.getContext());
                    view.setVisibility(View.GONE);
                }
                if (groupPosition == 3 && position == 6) {
                    view = new View(view.getContext());
                    view.setVisibility(View.GONE);
                }

                if (!(mChild.get(mGroup.get(3)).get(4).Value == 2))
                {
                    if (groupPosition == 3&& position == 8)
                    {
                        view = new View(view.getContext());
                        view.setVisibility(View.GONE);
                    }
                    if (groupPosition == 3&& position == 9)
                    {
                        view = new View(view.getContext());
                        view.setVisibility(View.GONE);
                    }

                }

                if ((mChild.get(mGroup.get(3)).get(4).Value == 2) && (mChild.get(mGroup.get(3)).get(8).Value == 0))
                {
                    if (groupPosition == 3&& position == 9)
                    {
                        view = new View(view.getContext());
                        view.setVisibility(View.GONE);
                    }

                }

                if(!(mChild.get(mGroup.get(3)).get(4).Value == 3)  && !((mChild.get(mGroup.get(3)).get(4).Value == 4))
                        && !(mChild.get(mGroup.get(3)).get(5).Value == 3)  && !((mChild.get(mGroup.get(3)).get(5).Value == 4)))
                {
                    if (groupPosition == 3&& position == 10)
                    {
                        view = new View(view.getContext());
                        view.setVisibility(View.GONE);
                    }

                }
                if(!(mChild.get(mGroup.get(3)).get(4).Value == 5)  && !((mChild.get(mGroup.get(3)).get(4).Value == 10))
                        && !(mChild.get(mGroup.get(3)).get(5).Value == 5)  && !((mChild.get(mGroup.get(3)).get(5).Value == 10)))
                {
                    if (groupPosition == 3&& position == 11)
                    {
                        view = new View(view.getContext());
                        view.setVisibility(View.GONE);
                    }

                }

            }




        }
        else
        {
            // Takes up no space, so a row with Show false leaves no gap.
            view = new View(mContext);
            view.setVisibility(View.GONE);
        }



        // Never null: every path above assigns a view before this point.
        return view;
    }







    /**
     * Marks one parameter id and redraws; only one request is held at a time, so a second call
     * before the row is drawn replaces the first.
     */
    public void SendParameter(int id)
    {
        sendParameterId = id;
        notifyDataSetChanged();
    }

    /**
     * Made when the adapter is created, so it posts to the Looper of the creating thread; the
     * adapter must be created on a thread that has one, such as the main thread.
     */
    private Handler mHandler = new Handler();
    private Animation animation;
    private AnimationFinishedListener mListener;
    /**
     * v must be the row passed to onSendParameter, since its tag is cast to ParameterGridItem. The
     * progress is finished with the given result, then hidden after 1500 ms.
     */
    public void unSelectPosition(View v , boolean isSuccess)
    {
        final ParameterGridItem holder = (ParameterGridItem)v.getTag();
        holder.squareProgress.finishProgress(isSuccess);
        // The holder is captured, so the delayed hide reaches this row's SquareProgress even if
        // the list has redrawn meanwhile.
        mHandler.postDelayed(new Runnable() {
            public void run()
            {
                // INVISIBLE keeps the progress view's space, so the row layout does not shift.
                holder.squareProgress.setVisibility(View.INVISIBLE);
                // This is the only listener call guarded against null.
                if(mListener != null)
                {
                    mListener.onAnimationFinished();
                }
            }
        }, 1500);
    }

    /**
     * Cancels the progress straight away: reset, hide, and no onAnimationFinished callback.
     */
    public void unSelectPosition(View v)
    {

        ParameterGridItem holder = (ParameterGridItem)v.getTag();
        holder.squareProgress.reset();
        holder.squareProgress.setVisibility(View.INVISIBLE);
    }

    /**
     * Tag of Title rows; unSelectPosition cannot take these rows, as its cast expects
     * ParameterGridItem.
     */
    static class TitleGridItem
    {
        TextView textParameterName;
    }

    /**
     * Tag of value rows; it lets unSelectPosition reach the row's SquareProgress from the view
     * alone.
     */
    static class ParameterGridItem
    {
        /**
         * Child position within its group, set when the row is built.
         */
        int position;
        TextView textParameterName;
        TextView textParameterValue;
        SquareProgress squareProgress;
        ImageView imgEditValue;
    }

    /**
     * Gets every outward event from the adapter; the host supplies it to the constructor.
     */
    public interface AnimationFinishedListener
    {
        /**
         * Called 1500 ms after unSelectPosition(View, boolean), on the handler's thread.
         */
        void onAnimationFinished();
        /**
         * Called with the same Parameter object the row shows, so changes made to it appear on the
         * next redraw.
         */
        void onEditParameterValue(Parameter parameter);
        /**
         * Called while the row is being drawn; the view is the one to pass back to
         * unSelectPosition.
         */
        void onSendParameter(View view, Parameter parameter);
    }
}
