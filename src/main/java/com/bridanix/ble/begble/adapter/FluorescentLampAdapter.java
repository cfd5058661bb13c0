/*
 * Backs an expandable list of device parameters: each group name in mGroup keys a list of
 * Parameter rows in mChild, both filled from outside through the setters. getChildView picks a
 * layout per row (title, plain switch or value row), formats the value by its type and attaches
 * toggle and click handlers that write straight back into the shared Parameter objects and mark
 * them Changed. Groups at positions 0, 1 and 3 get their own on/off handling. SendParameter marks
 * an id and forces a redraw, the matching value row hands its view to onSendParameter, and the
 * caller later passes that view to unSelectPosition to finish or reset its progress square.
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

public class FluorescentLampAdapter extends BaseExpandableListAdapter {
    private Context mContext;
    private Handler handler;
    private List<Parameter> mParameters;
    private List<String> mGroup;
    /**
     * Maps each group name to its rows; every name in mGroup needs an entry here, since the count
     * and lookup methods dereference it without a check.
     */
    private HashMap<String, List<Parameter>> mChild;
    private AnimationFinishedListener mListener;
    private Animation animation;
    private  String[] expandTypes;
    /**
     * Id of a parameter whose send is pending until its row is next drawn; -1 means none is
     * pending.
     */
    private int sendParameterId = -1;
    /**
     * Created on the thread that builds the adapter, so the delayed hide in unSelectPosition runs
     * on that thread's looper.
     */
    private Handler mHandler = new Handler();

    public List<String> getmGroup() {return mGroup;}

    public void setmGroup(List<String> mGroup) {this.mGroup = mGroup;}

    public HashMap<String, List<Parameter>> getmChild() {return mChild;}

    public void setmChild(HashMap<String, List<Parameter>> mChild) {this.mChild = mChild;}

    public FluorescentLampAdapter(Context context, List<Parameter> parameters, AnimationFinishedListener listener) {
        mContext = context;
        mParameters = parameters;
        mListener = listener;
        mGroup = new ArrayList<>();
        mChild = new HashMap<>();
        animation= AnimationUtils.loadAnimation(context,R.anim.square_progress_in);
        mContext.getResources();
    }

    @Override
    public int getGroupCount() {
        return mGroup.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Groups are looked up by name, so two groups with the same name share one child list.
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
        // Ids are plain positions and hasStableIds reports false, so the list does not rely on ids
        // surviving data changes.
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
        String data_group = mGroup.get(groupPosition);
        // Headers are inflated only when no view is offered for reuse; a reused header just gets
        // new text and a new arrow.
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.ble_device_list_group, null);
        }
        TextView name = (TextView) convertView.findViewById(R.id.ble_device_list_group_name);
        ImageView groupimg = (ImageView) convertView.findViewById(R.id.ble_device_list_group_img);
        name.setText(data_group);
        // The arrow points up while the group is open and down while it is closed.
        groupimg.setImageResource(isExpanded ? R.drawable.ic_keyboard_arrow_up_black_24dp : R.drawable.ic_keyboard_arrow_down_black_24dp);
        Log.i("position is",
                "" + groupPosition);
        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, final ViewGroup parent) {

        final  FluorescentLampAdapter.ParameterGridItem holder;
        final Parameter parameter = mChild.get(mGroup.get(groupPosition)).get(childPosition);
        View view;
         // A fresh view is inflated on every call rather than reusing convertView, so each call
         // attaches its listeners to a new view and no old listener can fire on it.
         if(parameter.Show) {
             if (parameter.ValueType == Parameter.eValueType.Title) {
                  // Title rows show only the translated name and never get a value, a switch or an
                  // edit click.
                  View itemView = LayoutInflater.from(mContext).inflate(R.layout.grid_item_title, parent, false);
                  FluorescentLampAdapter.TitleGridItem titleHolder = new FluorescentLampAdapter.TitleGridItem();
                  titleHolder.textParameterName = (TextView) itemView.findViewById(R.id.grid_item_text_name_view);
                  itemView.setTag(titleHolder);
                  String valName = DataSet.Translate(parameter.Name);
                  titleHolder.textParameterName.setText(valName);
                  Log.e("", String.valueOf(expandTypes));
                  view = itemView;
            } else if (parameter.ValueType == Parameter.eValueType.Switch) {

                view = LayoutInflater.from(mContext).inflate(R.layout.grid_item_switch, parent, false);
                SwitchGridItem switchHolder=new SwitchGridItem();
                switchHolder.textParameterName = (TextView) view.findViewById(R.id.grid_item_text_name_view);
                switchHolder.aSwitch = (Switch) view .findViewById(R.id.switchvalue);
                view .setTag(switchHolder);
                String parameterName = DataSet.Translate(parameter.Name);
                switchHolder.textParameterName.setText(parameterName);

                // Only switch rows in the first group are bound; elsewhere the switch keeps its
                // layout default and toggling it stores nothing.
                if(groupPosition== 0) {

                    // The state is set before the listener is attached, so restoring it does not
                    // mark the parameter Changed; a Value of 1 means on, anything else off.
                    if( mChild.get(mGroup.get(0)).get(childPosition).Value==1)
                    {
                        switchHolder.aSwitch.setChecked(true);
                    }
                    else {
                        switchHolder.aSwitch.setChecked(false);
                    }

                    switchHolder.aSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            if(isChecked) {
                                mChild.get(mGroup.get(0)).get(childPosition).Value = 1;
                            }
                            else
                            {
                                mChild.get(mGroup.get(0)).get(childPosition).Value = 0;
                            }
                            parameter.Changed=true;
                        }
                    });
                }
            }
            else {

                view = LayoutInflater.from(mContext).inflate(R.layout.grid_item_fl, parent, false);
                 holder = new FluorescentLampAdapter.ParameterGridItem();
                 holder.textParameterValue = (TextView) view.findViewById(R.id.grid_item_text_view);
                holder.textParameterName = (TextView) view.findViewById(R.id.grid_item_text_name_view);
                 holder.aSwitch=(Switch)view.findViewById(R.id.switchvalue);
                holder.linerLayout=(LinearLayout)view.findViewById(R.id.ll_twoViewContainer);
                holder.squareProgress=(SquareProgress)view.findViewById(R.id.grid_item_square_progress);
                 holder.position=childPosition;
                 view.setTag(holder);
                String parameterName = DataSet.Translate(parameter.Name);
                 holder.textParameterName.setText(parameterName);
                // par keeps the value as read at draw time and is what the formatting below uses.
                int par = parameter.Value;


                 // intensity above 100 means the channel is switched off (stored with an offset of 200)
                 if(groupPosition== 1) {
              // Negative values match neither branch, so the switch and row click stay as
              // inflated.
              if(mChild.get(mGroup.get(1)).get(childPosition).Value >100){
                      holder.aSwitch.setChecked(false);
                     holder.linerLayout.setOnClickListener(null);
                      holder.textParameterValue.setVisibility(View.INVISIBLE);


                   }
                     else if((mChild.get(mGroup.get(1)).get(childPosition).Value<=100)&&(mChild.get(mGroup.get(1)).get(childPosition).Value >=0))
                  {
                      holder.aSwitch.setChecked(true);
                      holder.textParameterValue.setVisibility(View.VISIBLE);
                      holder.linerLayout.setOnClickListener(new View.OnClickListener() {
                          @Override
                          public void onClick(View v) {
                              mListener.onEditParameterValue(parameter);
                          }
                      });
                  }


                     // Attached after setChecked above, so drawing the row changes nothing.
                     // Turning on a stored 103 gives 0 and shows "0%"; any other value drops the
                     // 200 offset, so 250 becomes 50 and shows "50%". Turning off adds 200 back,
                     // 50 becoming 250. Either way the row is marked Changed.
                     holder.aSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                          @Override
                          public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                if(isChecked) {
                                    holder.textParameterValue.setVisibility(View.VISIBLE);

                                    if (mChild.get(mGroup.get(1)).get(childPosition).Value == 103) {
                                        holder.textParameterValue.setText("0" + "%");
                                        mChild.get(mGroup.get(1)).get(childPosition).Value = 0;
                                    } else {

                                        String intensity = String.valueOf(mChild.get(mGroup.get(1)).get(childPosition).Value - 200);
                                        mChild.get(mGroup.get(1)).get(childPosition).Value -= 200;

                                        holder.textParameterValue.setText(intensity + "%");

                                    }

                                    holder.linerLayout.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            mListener.onEditParameterValue(parameter);
                                        }
                                    });

                              }

                                else{

                                    mChild.get(mGroup.get(1)).get(childPosition).Value += 200;
                                    holder.linerLayout.setOnClickListener(null);
                                    holder.textParameterValue.setVisibility(View.INVISIBLE);
                                }

                              parameter.Changed=true;


                        }
                      });

               }

                    // colour temperature between 2500 and 6500 means on, 0 means off
                    if(groupPosition== 3) {

                    // Any value outside 2500..6500, including 0, draws the channel off with its
                    // value hidden and no edit click.
                    if((mChild.get(mGroup.get(3)).get(childPosition).Value >=2500) &&  (mChild.get(mGroup.get(3)).get(childPosition).Value<=6500)){

                        holder.aSwitch.setChecked(true);

                        holder.textParameterValue.setVisibility(View.VISIBLE);

                        holder.linerLayout.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                mListener.onEditParameterValue(parameter);
                            }
                        });

                    }
                    else{
                        holder.aSwitch.setChecked(false);
                        holder.linerLayout.setOnClickListener(null);
                        holder.textParameterValue.setVisibility(View.INVISIBLE);
                    }

                 // Turning on from 0 restores 6500 and shows "6500Tc"; a kept value such as 4000
                 // just shows "4000Tc". Turning off stores 0, so the previous temperature is lost
                 // and the next switch-on comes back at 6500.
                 holder.aSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                            @Override
                            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                if (isChecked) {
                                    holder.textParameterValue.setVisibility(View.VISIBLE);

                                    if (mChild.get(mGroup.get(3)).get(childPosition).Value == 0) {
                                        holder.textParameterValue.setText("6500" + "Tc");
                                        mChild.get(mGroup.get(3)).get(childPosition).Value = 6500;
                                    } else {

                                        String kelvin = String.valueOf(mChild.get(mGroup.get(3)).get(childPosition).Value);
                                        holder.textParameterValue.setText(kelvin + "Tc");
                                     }
                                    holder.linerLayout.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            mListener.onEditParameterValue(parameter);
                                        }
                                    });
                                }

                                else{

                                    mChild.get(mGroup.get(3)).get(childPosition).Value =0;
                                    holder.linerLayout.setOnClickListener(null);
                                    holder.textParameterValue.setVisibility(View.INVISIBLE);
                                }

                                parameter.Changed = true;


                            }
                        });

                          }

                // Radio text wins when present; otherwise the value is formatted by type only if
                // it lies within minValue..maxValue, and an out-of-range value keeps whatever the
                // radio lookup returned.
                String sval = DataSet.GetTextFromRadioValues(par, parameter.RadioValues);
                if (sval == "" && par >= parameter.minValue && par <= parameter.maxValue) {

                    switch (parameter.ValueType) {
                        case Value:
                         sval = Integer.toString(par);
                         break;

                        case Percentage:

                          // With maxValue 101 the top value 101 reads MASK; a maxValue of 6500
                          // gets a TC suffix, so 4000 shows "4000TC"; anything else gets the
                          // translated percent suffix after the number.
                          if ((parameter.maxValue == 101)&&(par == 101)) {

                             sval = "MASK";
                              }
                            else if(parameter.maxValue==6500){
                             sval = Integer.toString(par)+"TC";
                                  }
                            else {
                             sval = Integer.toString(par) + DataSet.Translate("LNG_PERCENT");
                                  }
                                 break;

                       case Lux:
                       sval = Integer.toString(par) + DataSet.Translate("LNG_LUX");
                       break;

                        case Time:
                        case CurrentTime:
                        // Packed as hours, minutes and seconds in the three low bytes: 0x0C1E05
                        // gives "12:30:05".
                        int minutes = (par >> 8) & 0xFF;
                        int seconds = par & 0xFF;
                        int hours = (par >> 16) & 0xFF;

                        sval = String.valueOf(hours) + ":" + String.format("%02d", minutes)
                                + ":" + String.format("%02d", seconds);
                          break;

                        case Date:
                        case CurrentDate:
                        // Day in the low byte, month in the next, year as an offset from 2000 in
                        // the third; day and month are not zero padded.
                        int tag = par & 0xFF;
                        int monat = (par >> 8) & 0xFF;
                        int jahr = ((par >> 16) & 0xFF) + 2000;

                        sval = Integer.toString(tag) + "." +
                                Integer.toString(monat) + "." +
                                Integer.toString(jahr);
                        break;

                        case Days:
                        sval = Integer.toString(par) + " " + DataSet.Translate("LNG_DAYS");
                        break;

                        case TimeSeconds:
                        // A plain count of seconds: 3725 gives hour 1, rest 125, minute 2, second
                        // 5, shown as "1:02:05".
                        int hour = par / 3600;
                        int rest = par % 3600;
                        int second = rest % 60;
                        int minute = rest / 60;

                        sval = hour + ":" + String.format("%02d", minute)
                                + ":" + String.format("%02d", second);
                        break;

                        case SWVersion:
                        // The bits above the low byte form the major part and the low byte the
                        // two-digit minor part: 261 (0x0105) shows "1.05".
                        sval = String.format("%d.%02d", (par >> 8), (par & 0xFF));
                        break;

                        case ValueRadio:
                        // Split the same way as SWVersion.
                        sval = String.format("%d.%02d", par >> 8, par & 0xFF);
                        break;

                    }
                }
                   holder.textParameterValue.setText(sval);
                // Changed rows get blue value text; otherwise only the name text is set to black.
                if (parameter.Changed) {

                    holder.textParameterValue.setTextColor(Color.BLUE);
                } else {

                    holder.textParameterName.setTextColor(Color.BLACK);
                }
                // One-shot: the id is cleared before the callback, so the send fires for one
                // drawn row only.
                if (sendParameterId == parameter.id) {
                    sendParameterId = -1;
                    mListener.onSendParameter(view, parameter);
                }

                // Only read-write parameters with ids from 0x20 up can be edited. Current date and
                // time are excluded, and so is a channel drawn switched off (its value hidden).
                if ((parameter.id > 0x1f) && (holder.textParameterValue.getVisibility() == View.VISIBLE) && (parameter.ReadWriteOptions == Parameter.eReadWriteOptions.ReadWrite) && (parameter.ValueType != Parameter.eValueType.CurrentDate) && (parameter.ValueType != Parameter.eValueType.CurrentTime)){

                    // Sets the same edit action as the group branches above; a hidden value adds
                    // nothing here, so a null listener set above stays in place.
                    holder.linerLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            mListener.onEditParameterValue(parameter);
                        }
                    });
                }

                if (sendParameterId == parameter.id) {
                    sendParameterId = -1;
                    mListener.onSendParameter(view, parameter);
                }

                // Ids 0x20 through 0x25 keep their value text but hide the on/off switch.
                if((parameter.id == 0x20)||(parameter.id == 0x21)||(parameter.id == 0x22)||(parameter.id == 0x23)||(parameter.id == 0x24)||(parameter.id == 0x25)) {

                    holder.aSwitch.setVisibility(View.INVISIBLE);
                }
            }
        }
         else
        {
            // Hidden parameters still take a child slot, drawn as a GONE placeholder so no row
            // shows.
            view = new View(mContext);
            view.setVisibility(View.GONE);
        }
        return view;
    }



    /**
     * Holds the single name view of a title row; it is set as the tag but not read back in this
     * adapter.
     */
    static class TitleGridItem {

        TextView textParameterName;

    }


    static class SwitchGridItem {

        TextView textParameterName;
        Switch aSwitch;

    }


    /**
     * Holder for value rows; unSelectPosition casts the view tag to this type, so only views from
     * the value branch may be passed there, such as the one handed to onSendParameter.
     */
    static class ParameterGridItem
    {
        TextView textParameterValue;
        TextView textParameterName;
        Switch aSwitch;
        SquareProgress squareProgress;
        int position;

        LinearLayout linerLayout;
    }

    /**
     * Takes effect only when the matching value row is redrawn by this pass; if that id is not
     * drawn as a value row, for example because its group is collapsed, the id stays pending.
     */
    public void SendParameter(int id) {
        sendParameterId = id;
        notifyDataSetChanged();
    }

    /**
     * Lets the progress square show its result, then after 1500 ms hides it and reports the
     * finished animation, checking for a null listener first.
     */
    public void unSelectPosition(View view, boolean isSuccess) {
        final ParameterGridItem holder = (ParameterGridItem) view.getTag();
        holder.squareProgress.finishProgress(isSuccess);
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                holder.squareProgress.setVisibility(View.INVISIBLE);
                if (mListener != null) {
                    mListener.onAnimationFinished();
                }
            }
        }, 1500);
    }

    /**
     * Immediate variant: resets and hides the square with no delay and no callback.
     */
    public void unSelectPosition(View view) {
        ParameterGridItem holder = (ParameterGridItem) view.getTag();
        holder.squareProgress.reset();
        holder.squareProgress.setVisibility(View.INVISIBLE);
    }

    /**
     * onEditParameterValue fires on a value-row click, onSendParameter with the drawn row view for
     * a pending send, and onAnimationFinished after the delayed hide.
     */
    public interface AnimationFinishedListener {
        void onAnimationFinished();
        void onEditParameterValue(Parameter parameter);
        void onSendParameter(View view, Parameter parameter);
    }

}
