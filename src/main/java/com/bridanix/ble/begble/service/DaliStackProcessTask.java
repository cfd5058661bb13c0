/*
 * Runs a background thread with its own Looper that decodes BEG protocol feedback frames and turns
 * DALI addressing messages into listener callbacks. Callers pass raw frames to processData, which
 * queues them on the thread's Handler. handleMessage dispatches on the first byte, splits the DALI
 * feedback byte into a type and a length, and passes type-2 payloads to processDaliAddressMessage.
 * That method either reports the end of addressing, showing a warning dialog for a non-zero status
 * and updating the error flag, or builds a DaliAddressingItem from a short address and a
 * device-type code. The thread starts in the constructor, and exit stops its loop.
 */
package com.bridanix.ble.begble.service;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.bridanix.ble.begble.R;
import com.bridanix.ble.begble.adapter.internal.DaliAddressingItem;
import com.bridanix.ble.begble.repository.DataSet;
import com.bridanix.ble.begble.utils.BegProtocol;
import com.bridanix.ble.begble.views.MostDialog;

public class DaliStackProcessTask extends Thread {

    /**
     * Set to false when addressing finishes with status 0. Set to true only when the user taps OK
     * on the warning dialog for a non-zero status. Read through isError.
     */
    private boolean error = false;
    private Handler myHandler;
    private Looper myLooper;
    private Context myContext;
    private DaliAddressingItem item = new DaliAddressingItem();

    public interface DaliStackProcessTaskListener {
        public void onAddressingResult(DaliAddressingItem item);

        public void onAddressingFinished();

        public void onErrorOccurred(byte[] msg);
    }

    private DaliStackProcessTaskListener myListener;

    /**
     * Because the thread starts here, run may not yet have created the Looper and Handler when the
     * constructor returns, so a processData call made right away is logged and dropped.
     */
    public DaliStackProcessTask(Context context, DaliStackProcessTaskListener listener) {
        myContext = context;
        myListener = listener;

        start();
    }

    @SuppressLint("HandlerLeak")
    @Override
    public void run() {

        // Looper.prepare must run before the Handler is built, because a Handler created without a
        // Looper argument binds to the current thread's Looper. Looper.loop then blocks this
        // thread, dispatching messages until exit quits it.
        Looper.prepare();
        myLooper = Looper.myLooper();

        //initial handler
        myHandler = new Handler() {
            //process the message
            public void handleMessage(Message msg) {
                // Each message carries one frame queued by processData; its first byte selects the
                // message family.
                byte[] data = (byte[]) msg.obj;
                switch (data[0]) {
                    case BegProtocol.CONTROL_CMD_FEEDBACK_HEADER:
                        byte keepAlivePeriod = data.length > 1 ? data[1] : 0;
                        break;

                    case BegProtocol.DALI_CMD_FEEDBACK_HEADER:
                        if (data.length < 2) {
                            Log.e("BEG-BLE", "DALI_CMD_FEEDBACK, message too short");
                            break;
                        }
                        // high nibble: feedback type, low nibble: payload length
                        byte[] type = getDaliCmdFeedbackType(data[1]);
                        switch (type[0]) {
                            case 1:
                                byte reason = data.length > 2 ? data[2] : 0;
                                break;
                            case 2:
                                // The payload starts at index 2, so the frame must hold the two
                                // header bytes plus the declared length. For a feedback byte of
                                // 0x23 the type is 2 and the length 3, so at least 5 bytes are
                                // needed.
                                if (data.length < type[1] + 2) {
                                    Log.e("BEG-BLE", "DALI_CMD_FEEDBACK, payload shorter than declared length");
                                    break;
                                }
                                // Copies data[2] through data[1 + length]; with length 3 that is
                                // data[2], data[3] and data[4].
                                byte[] receivedData = new byte[type[1]];
                                for (int i = 0; i < receivedData.length; i++) {
                                    receivedData[i] = data[i + 2];
                                }
                                processDaliAddressMessage(receivedData);
                                break;
                            // Feedback types 3 to 5 are accepted without action, so they do not
                            // reach the unknown-type log below.
                            case 3:
                            case 4:
                            case 5:
                                break;
                            default:
                                Log.e("BEG-BLE", "DALI_CMD_FEEDBACK, unknown feed back type");
                                break;
                        } //of switch
                        break;
                    case BegProtocol.XPROTOCOL_HEADER:
                        break;
                    default:
                        Log.e("BEG-BLE", "DaliStackProcessTask, unknown message header");
                        break;
                } //of switch
            } //of handleMessage()
        }; //of myHandler

        Looper.loop();
    } //of run()

    /**
     * Quitting discards any messages still queued and lets Looper.loop return, which ends run and
     * the thread. Clearing myLooper makes later processData calls log and drop their data, and a
     * second exit does nothing.
     */
    public void exit() {
        if (myLooper != null) {
            myLooper.quit();
            myLooper = null;
        } //of if
    } //of exit()

    /**
     * Only enqueues; decoding happens later on the task's own thread, in the order the frames were
     * sent. The array is stored by reference in the Message, so the caller should not change it
     * after this call.
     */
    public void processData(byte[] data) {
        if (myLooper != null && myHandler != null) {
            Message msg = Message.obtain();
            msg.obj = data;
            myHandler.sendMessage(msg);
        } else {
            Log.e("BEG-BLE", "DaliStackProcessTask not initialized");
        }
    } //of processData(byte[] data)

    private void error(byte[] msg) {
        if (myListener != null) {
            myListener.onErrorOccurred(msg);
        }
    }

    /**
     * Splits one feedback byte into {type, length}: the arithmetic shift gives the high nibble and
     * the mask gives the low nibble. For 0x25 the result is {2, 5}. Because the byte is signed, a
     * value such as 0xA3 shifts to -6, which falls to the unknown-type branch.
     */
    private byte[] getDaliCmdFeedbackType(byte data) {
        byte[] type = new byte[]{(byte) (data >> 4), (byte) (data & 0x0F)};
        Log.e("BEG-BLE", "DaliCmdFeedback, type = " + type[0] + ", length = " + type[1]);
        return type;
    }

    /**
     * Handles an addressing payload: either the completion marker (0xFF) with a finish status,
     * or a short address followed by a device type.
     *
     * @param data addressing payload
     */
    private void processDaliAddressMessage(byte[] data) {

        // Both bytes are read below, either as marker plus finish status or as short address plus
        // type code.
        if (data.length < 2) {
            Log.e("BEG-BLE", "DaliStackProcessTask, addressing payload too short");
            return;
        }

        // 0xFF in the first byte is the completion marker; the cast makes the comparison work on
        // the signed byte, which holds -1.
        if (data[0] == (byte) (0xFF)) {
            // The whole finish branch depends on a listener; without one there is no callback, no
            // dialog and no change to the error flag.
            if (myListener != null) {
                myListener.onAddressingFinished();
                // Example: payload {0xFF, 0x05} calls onAddressingFinished and then shows the
                // translated LNG_DALI_ADDRESSING_FINISH_BUS_LOCKED text, while {0xFF, 0x00} only
                // clears the error flag.
                if (data[1] != 0) {
                    Log.e("status", daliAddressingFinishStatust(data[1]));
                    Log.e("data[0]", String.valueOf(data[0]));
                    Log.e("data[1]", String.valueOf(data[1]));
                    // The layout is inflated without a parent and filled after show(); the title,
                    // the status text and the OK button label all pass through DataSet.Translate.
                    final MostDialog mostDialog = new MostDialog(myContext);
                    LayoutInflater inflater = LayoutInflater.from(myContext);
                    View viewDialog = inflater.inflate(R.layout.activity_device_change, null);
                    mostDialog.setView(viewDialog);
                    mostDialog.show();

                    TextView titleTv = (TextView) viewDialog.findViewById(R.id.tv_lamp_title);
                    titleTv.setText(DataSet.Translate("LNG_DLG_WARNING"));

                    TextView deviceTv = (TextView) viewDialog.findViewById(R.id.warn_text);
                    deviceTv.setText(DataSet.Translate(daliAddressingFinishStatust(data[1])));

                    TextView knowBtn = (TextView) viewDialog.findViewById(R.id.btn_know);
                    knowBtn.setText(DataSet.Translate("LNG_DLG_OK"));
                    knowBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            mostDialog.dismiss();
                            // The flag becomes true only when the user acknowledges the warning,
                            // so isError keeps its previous value while the dialog is open.
                            setError(true);
                        }
                    });
                } else {
                    setError(false);
                }

            }
            return;
        }

        // A new local item is built for each payload, so every onAddressingResult call gets its
        // own object; the short address and the raw type code are stored unchanged.
        DaliAddressingItem item = new DaliAddressingItem();
        item.setShortAddress(data[0]);
        item.setFlag(data[1]);

        // Codes without a case below keep unknown_type, so every payload that gets this far yields
        // an item.
        int deviceType = R.string.unknown_type;
        if (data.length >= 2) {
            switch (data[1]) {
                // The byte cast lets 0xFE appear in a switch on a signed byte, where it matches
                // the value -2.
                case (byte) (0xFE):
                    deviceType=R.string.beg_mutisensor_fra;
                    break;
                case 21:
                    deviceType = R.string.beg_mutisensor;
                    break;
                case 20:
                    deviceType = R.string.beg_push_button;
                    break;
                case 19:
                    deviceType = R.string.beg_push_button_ble;
                    break;
                case 22:
                    deviceType = R.string.beg_relaymodule;
                    break;
                case 0:
                    deviceType = R.string.fluorescent_lamp;
                    break;
                case 1:
                    deviceType = R.string.self_contained_emergency_lighting;
                    break;
                case 2:
                    deviceType = R.string.discharge_lamp;
                    break;
                case 3:
                    deviceType = R.string.low_voltage_halogen_lamp;
                    break;
                case 4:
                    deviceType = R.string.supply_voltage_controller_for_incandescent_lamp;
                    break;
                case 5:
                    deviceType = R.string.conversion_from_digital_into_dc_voltage;
                    break;
                case 6:
                    deviceType = R.string.led_module;
                    break;
                case 7:
                    deviceType = R.string.switching_function;
                    break;
                case 8:
                    deviceType = R.string.color_control;
                    break;
                case 9:
                    deviceType = R.string.sequencer;
                    break;
                case 10:
                    deviceType = R.string.optical_control;
                    break;
                case 100:
                    deviceType = R.string.control_device;
                    break;
                case 101:
                    deviceType = R.string.beg_ms_cd;
                    break;
                case 102:
                    deviceType = R.string.beg_pb_cd;
                    break;
                case 103:
                    deviceType = R.string.beg_ms_cd_out;
                    break;
                case 104:
                    deviceType = R.string.beg_ms_cd_tw;
                    break;
                case 105:
                    deviceType = R.string.beg_ms_cd_sl;
                    break;
                case 106:
                    deviceType = R.string.beg_ms_cd_sl_gh;
                    break;
                case 107:
                    deviceType = R.string.beg_ms_cd_2light;
                    break;
                case 108:
                    deviceType = R.string.beg_ms_cd_gh;
                    break;
                case 109:
                    deviceType = R.string.beg_ms_sl_2light;
                    break;
                case 110:
                    deviceType = R.string.beg_ms_cd_pd4;
                    break;
                case 111:
                    deviceType = R.string.beg_ms_cd_sl_pd4;
                    break;
                default:
                    break;
            }
        }
        // The device type holds the resource string after DataSet.Translate, while the type id
        // keeps the untranslated resource string; both come from the resource chosen above.
        item.setDeviceType(DataSet.Translate(myContext.getResources().getString(deviceType)));
        item.setTypeId(myContext.getResources().getString(deviceType));
        if (myListener != null) {
            myListener.onAddressingResult(item);
        }
    } //of processDaliAddressMessage(byte[] data)


    public boolean isError() {
        return error;
    }

    /**
     * Called by processDaliAddressMessage as well, including from the warning dialog's OK handler.
     */
    public void setError(boolean error) {
        this.error = error;
    }

    /**
     * Maps an addressing finish status code to its translation key.
     *
     * @param statust finish status code
     * @return translation key
     */
    private String daliAddressingFinishStatust(int statust){
        // The status arrives as a byte widened to int with its sign kept, so values from 0x80 up
        // become negative and get the unknown key, as do 7 and any code above 11. Example: status
        // 10 returns LNG_DALI_ADDRESSING_FINISH_MORE_THAN_64DEVICES.
        String value="";
        switch (statust) {
            case 1:
                value="LNG_DALI_ADDRESSING_FINISH_ADDR_CONFLICT";
                break;

            case 2:
                value="LNG_DALI_ADDRESSING_FINISH_ADDRPROGRAM_ERROR";
                break;

            case 3:
                value="LNG_DALI_ADDRESSING_FINISH_PROCEDURE_ERROR";
                break;

            case 4:
                value="LNG_DALI_ADDRESSING_FINISH_ARTIFICIAL";
                break;

            case 5:
                value="LNG_DALI_ADDRESSING_FINISH_BUS_LOCKED";
                break;

            case 6:
                value="LNG_DALI_ADDRESSING_FINISH_BUS_ERROR";
                break;

            case 8:
                value="LNG_DALI_ADDRESSING_FINISH_COMPARE_ERROR";
                break;

            case 9:
                value="LNG_DALI_ADDRESSING_FINISH_COMPARE_ENDLESS_LOOP";
                break;

            case 10:
                value="LNG_DALI_ADDRESSING_FINISH_MORE_THAN_64DEVICES";
                break;

            case 11:
                value="LNG_DALI_ADDRESSING_FINISH_RANDOMIZE_ERROR";
                break;

            case 0:
                value="LNG_DALI_ADDRESSING_FINISH_NORMAL";
                break;

            default:
                value="LNG_DALI_ADDRESSING_FINISH_UNKOWN";
                break;
        }
        return value;
    } //of daliAddressingFinishStatust(int statust)
} //of class
