/*
 * Builds the fixed 10-byte command frames the app sends to the BLE module, and defines the header
 * bytes that tell incoming frame types apart. Each builder in the nested ControlCommand class is
 * static, allocates a fresh zero-filled array, writes a few fields and returns it. Apart from
 * constants, no state is shared, so the builders can be called in any order. Frames with header
 * 0x01 or 0x05 carry a command code followed by data bytes. Frames with header 0x03 carry a
 * length, a type and a command code. Several builders also print the frame bytes as signed
 * decimals to standard output before returning.
 */
package com.bridanix.ble.begble.utils;

import java.util.Arrays;

public class BegProtocol {

    /**
     * XProtocol writes this same value, 0xFF, at index 0 of its command frames and data block
     * frames.
     */
    public static final byte XPROTOCOL_HEADER = (byte) 0xFF;
    /**
     * Each incoming header is one above an outgoing header: 0x02 follows DALI_CMD_HEADER 0x01, and
     * 0x04 follows CONTROL_CMD_HEADER 0x03.
     */
    public static final byte DALI_CMD_FEEDBACK_HEADER = (byte) 0x02;
    public static final byte CONTROL_CMD_FEEDBACK_HEADER = (byte) 0x04;

    /**
     * 发送给BLE模块的命令帧（10字节）
     */
    public static class ControlCommand {


         /**
          * Frames starting with 0x01 carry a command code at index 1 and its data bytes from index
          * 2 on.
          */
         public static final byte DALI_CMD_HEADER = 0x01;//数据帧协议头
         /**
          * Frames starting with 0x03 carry a length at index 1, type 0x01 at index 2 and a command
          * code at index 3, followed by any payload.
          */
         public static final byte CONTROL_CMD_HEADER = 0x03;//数据帧协议头
         /**
          * Placed at index 0 instead of 0x01 when a builder's repeat or repl flag selects it; the
          * rest of the frame is built the same way.
          */
         public static final byte DALI_CMD_HEADER_OF_REPEAT = (byte) 0x05;//数据帧重复协议头
         /**
          * The priorities sit in the high nibble so they can be ORed with a low-nibble code:
          * PRIORITY_MEDIUM | 0x02 gives 0x22, the code used by most frames here.
          */
         public static final byte PRIORITY_HIGHEST = (byte) 0x00;//最高优先级
         public static final byte PRIORITY_HIGH = (byte) 0x10;//高优先级
         public static final byte PRIORITY_MEDIUM = (byte) 0x20;//中等优先级
         public static final byte PRIORITY_LOW = (byte) 0x40;//低优先级
        //1、Initialise / Close Addressing
        public static byte[] getCmdAddressingNewInit() {
            /**
             * 指令解释：0x03 发送固定指令参数
             */
            byte[] message = new byte[10];
            // A new Java array is already zero, so the fill only makes explicit that every byte
            // after the written fields is sent as 0 in the fixed 10-byte frame.
            Arrays.fill(message, (byte) 0);
            message[0] = CONTROL_CMD_HEADER;//バイトヘッダ,i.e. "0x03"
            // The length counts the bytes from index 2 on: 2 covers type and code here, setPbAdd
            // uses 3 for one payload byte, changePassword 5 for three, and setBLEgroups 6 for
            // four.
            message[1] = (byte) 0x02;//バイト長
            message[2] = (byte) 0x01;//コマンドタイプ
            message[3] = (byte) 0x00;//コマンドコード 0x00:初期化、0x01：初期化せず、0x02：モード終了

            // Debug dump: bytes print as signed decimals, so 0x03 shows as 3 and 0xFF as -1.
            System.out.println("============>dump message begin<=========");
            for (byte b : message) {
                System.out.print(b + " ");

            }
            System.out.println();
            System.out.println("============>dump message end<=========");
            // A new array is built on every call, so a caller may change the returned frame
            // without affecting later calls.
            return message;
        }
        //2、Initialise / Close Addressing
        public static byte[] getCmdAddressingWithoutNewInit() {
            /**
             * 指令解释：0x03 发送固定指令参数
             */
            byte[] message = new byte[10];
            Arrays.fill(message, (byte) 0);
            message[0] = CONTROL_CMD_HEADER;//バイトヘッダ,i.e. "0x03"
            message[1] = (byte) 0x02;//バイト長
            message[2] = (byte) 0x01;//コマンドタイプ
            // Only index 3 differs from getCmdAddressingNewInit: 0x01 here instead of 0x00.
            message[3] = (byte) 0x01;//コマンドコード 0x00:初期化、0x01：初期化せず、0x02：モード終了

            System.out.println("============>dump message begin<=========");
            for (byte b : message) {
                System.out.print(b + " ");

            }
            System.out.println();
            System.out.println("============>dump message end<=========");
            return message;
        }
        //3、Initialise / Close Addressing
        public static byte[] getCmdAddressingStop() {
            /**
             * 指令解释：0x03 发送固定指令参数
             */
            byte[] message = new byte[10];
            Arrays.fill(message, (byte) 0);
            message[0] = CONTROL_CMD_HEADER;//バイトヘッダ,i.e. "0x03"
            message[1] = (byte) 0x02;//バイト長
            message[2] = (byte) 0x01;//コマンドタイプ
            // Code 0x02 in an otherwise identical frame; all other bytes match the two init
            // frames.
            message[3] = (byte) 0x02;//コマンドコード 0x00:初期化、0x01：初期化せず、0x02：モード終了

            System.out.println("============>dump message begin<=========");
            for (byte b : message) {
                System.out.print(b + " ");

            }
            System.out.println();
            System.out.println("============>dump message end<=========");
            return message;
        }



        /**
         * 广播亮度命令
         *
         * @param isOneBroadcast true时data1为0xFF，否则为0xFE
         * @param isRepeated     false时命令码附加0x08
         */
        public static byte[] getBroadcastCmd(byte brightness, boolean isOneBroadcast, boolean isRepeated) {

            // The (byte) casts make these ints -1 and -2; the (byte) cast when the value is stored
            // at index 2 turns them back into 0xFF or 0xFE.
            int data = isOneBroadcast ? (byte) 0b11111111 : (byte) 0b11111110;
            // 0x20 | 0x02 = 0x22.
            byte address = (byte) (PRIORITY_MEDIUM | 0x02);
            // With isRepeated false, bit 3 is set and 0x22 becomes 0x2A; with true, the code stays
            // 0x22.
            address = (byte) (isRepeated ? address : (address | 0x08));

            byte[] message = new byte[10];
            Arrays.fill(message, (byte) 0);
            message[0] = DALI_CMD_HEADER;//バイトヘッダ,i.e. "0x01"
            message[1] = address;//コマンドコード,e.g. 0x22 、0x2A
            message[2] = (byte) data;//data1,i.e. 0xFF 、0xFE
            // Brightness is copied unchanged, with no range check.
            message[3] = brightness;//data2,i.e. 亮度


            System.out.println("============>dump message begin<=========");
            for (byte b : message) {
                System.out.print(b + " ");

            }
            System.out.println();
            System.out.println("============>dump message end<=========");
            return message;
        }

        /**
         * 制御灯光亮度命令（不设置协议头）
         *
         * @param shortAddress 短地址
         */
        public static byte[] getShortAddressCmd(byte shortAddress, byte brightness, boolean isRepl, boolean isRepeated) {

            byte address = (byte) (PRIORITY_MEDIUM | 0x02);
            address = (byte) (isRepeated ? address : (address | 0x08));

            // Bits 1–7 hold the short address and bit 0 holds isRepl: address 5 with isRepl true
            // gives (5 << 1) | 1 = 0x0B. The byte cast drops the top bit of the address, so only
            // values 0–127 keep all their bits.
            byte data = (byte) ((shortAddress << 1) | (isRepl ? 1 : 0));

            byte[] message = new byte[10];
            Arrays.fill(message, (byte) 0);
            // Only indexes 1–3 are written, so index 0 stays 0; otherwise the bytes match
            // setDeviceBrightness, which puts 0x01 there.
            message[1] = address;//コマンドコード,i.e. 0x22 、0x2A
            message[2] = data;//データ(1),i.e. 短地址<<1 | 最低位
            message[3] = brightness;//データ(2),i.e. 亮度或者命令参数


            System.out.println("============>dump message begin<=========");
            for (byte b : message) {
                System.out.print(b + " ");

            }
            System.out.println();
            System.out.println("============>dump message end<=========");
            return message;
        }

        /**
         * 测试板命令
         *
         * @param shortAddress 短地址
         */
        public static byte[] getPbShortAddressCmd(byte shortAddress, byte brightness) {

            byte[] message = new byte[10];
            Arrays.fill(message, (byte) 0);
            message[0] = DALI_CMD_HEADER;//バイトヘッダ,i.e. "0x01"
            // Code 0x2B is also used by setAddressingStartorStop, setStartorStop and
            // setRepeatNormalcmd.
            message[1] = (byte) 0x2B;//コマンドコード,i.e. 0x2B
            // The shift leaves bit 0 clear, so + 1 acts like | 1: address 3 gives 7.
            message[2] = (byte) ((shortAddress << 1) + 1);//データ(1),i.e. 短地址<<1 | 1
            message[3] = brightness;//データ(2),i.e. 亮度或者命令参数
            // setStartorStop and setRepeatNormalcmd also place 0xFF at index 4 after a 0x2B code.
            message[4] = (byte) 0xFF;
            return message;
        }

        /**
         * PB命令
         *
         * @param shortAddress 短地址
         */
        public static byte[] setPbShortAddressCmd(byte shortAddress, byte brightness, byte temperature1, byte temperature2, byte repeat, boolean repl) {

            // Bit 0 is left clear here, unlike most short-address builders in this class: address
            // 5 gives 0x0A.
            byte address = (byte) (shortAddress << 1);

            byte command = (byte) 0x2e;
            byte header = DALI_CMD_HEADER;
            // repl only changes the header, to 0x05; the address byte is the same either way.
            header = repl ? DALI_CMD_HEADER_OF_REPEAT : header;

            byte[] message = new byte[10];

            Arrays.fill(message, (byte) 0);
            message[0] = header;
            message[1] = command;//コマンドコード,i.e. 0x2E
            message[2] = address;//データ(1),i.e. 短地址<<1
            // Indexes 3–6 carry the four caller bytes unchanged, and index 7 is fixed at 0x03.
            message[3] = brightness;
            message[4] = temperature1;
            message[5] = temperature2;
            message[6] = repeat;
            message[7] = (byte) 0x03;

            // This dump uses different marker lines from the other builders.
            System.out.println("============>test<=========");
            for (byte b : message) {
                System.out.print(b + " ");
            }
            System.out.println();
            System.out.println("============>test end <=========");
            return message;
        }

        /**
         * PB命令
         *
         * @param shortAddress 短地址
         */
        public static byte[] setPbShortAddressCmd2(byte shortAddress, byte brightness, byte temperature1, byte temperature2, byte repeat) {
            // Produces the same bytes as setPbShortAddressCmd with repl false, but prints nothing.
            byte address = (byte) (shortAddress << 1);

            byte command = (byte) 0x2e;
            byte header = DALI_CMD_HEADER;

            byte[] message = new byte[10];

            Arrays.fill(message, (byte) 0);
            message[0] = header;
            message[1] = command;//コマンドコード,i.e. 0x2E
            message[2] = address;//データ(1),i.e. 短地址<<1
            message[3] = brightness;
            message[4] = temperature1;
            message[5] = temperature2;
            message[6] = repeat;
            message[7] = (byte) 0x03;

            return message;
        }

        /**
         * 精確強度命令
         *
         * @param shortAddress 短地址
         */
        public static byte[] getFlShortAddressCmd(byte shortAddress, byte brightness) {

            // 0x22 is the code getBroadcastCmd and setDeviceBrightness produce when isRepeated is
            // true.
            byte address = (byte) 0x22;

            // Bit 0 is always set: address 10 gives 0x15.
            byte data = (byte) ((shortAddress << 1) | 1);

            byte[] message = new byte[10];
            Arrays.fill(message, (byte) 0);
            message[0] = DALI_CMD_HEADER;//バイトヘッダ,i.e. "0x01"
            message[1] = address;//コマンドコード,i.e. 0x22
            message[2] = data;//データ(1),i.e. 短地址<<1 | 1
            message[3] = brightness;//データ(2),i.e. 亮度或者命令参数
            return message;
        }

        /**
         * 亮度命令
         *
         * @param shortAddress 短地址
         */
        public static byte[] getDeviceBrightness(byte shortAddress, byte brightness) {
            // For the same arguments, this returns exactly the bytes of getFlShortAddressCmd.
            byte address = (byte) 0x22;

            byte data = (byte) ((shortAddress << 1) | 1);

            byte[] message = new byte[10];
            Arrays.fill(message, (byte) 0);
            message[0] = DALI_CMD_HEADER;//バイトヘッダ,i.e. "0x01"
            message[1] = address;//コマンドコード,i.e. 0x22
            message[2] = data;//データ(1),i.e. 短地址<<1 | 1
            message[3] = brightness;//データ(2),i.e. 亮度或者命令参数
            return message;
        }

        /**
         * 制御灯光亮度命令
         *
         * @param shortAddress 短地址
         */
        public static byte[] setDeviceBrightness(byte shortAddress, byte brightness, boolean isRepl, boolean isRepeated) {

            byte address = (byte) (PRIORITY_MEDIUM | 0x02);
            // isRepeated false gives code 0x2A; true gives 0x22.
            address = (byte) (isRepeated ? address : (address | 0x08));

            // isRepl sets bit 0: address 2 gives 0x05 when true and 0x04 when false.
            byte data = (byte) ((shortAddress << 1) | (isRepl ? 1 : 0));

            byte[] message = new byte[10];
            Arrays.fill(message, (byte) 0);
            message[0] = DALI_CMD_HEADER;//バイトヘッダ,i.e. "0x01"
            message[1] = address;//コマンドコード,i.e. 0x22 、0x2A
            message[2] = data;//データ(1),i.e. 短地址<<1 | 最低位
            message[3] = brightness;//データ(2),i.e. 亮度或者命令参数


            System.out.println("============>dump message begin<=========");
            for (byte b : message) {
                System.out.print(b + " ");

            }
            System.out.println();
            System.out.println("============>dump message end<=========");
            return message;
        }

        //设定以DTR不同值的报文
        public static byte[] setSpecialCmd(byte data) {

            byte[] message = new byte[10];
            Arrays.fill(message, (byte) 0);
            message[0] = DALI_CMD_HEADER;//バイトヘッダ,i.e. "0x01"
            message[1] = (byte) 0x22;//コマンドコード,i.e. 0x22
            // Index 2 is the fixed byte 0xA3 rather than an encoded address; only index 3 comes
            // from the caller. getSpecialCmd((byte) 0xA3, data) builds the same frame.
            message[2] = (byte) 0xA3;//データ(1)
            message[3] = data;//データ(2)
            return message;
        }

        /**
         * Control gear command高级命令
         *
         * @param shortAddress 短地址
         * @param isRepeated   true时使用重复协议头
         */
        public static byte[] setControlCmd(byte shortAddress, byte dtr, byte content, boolean isRepeated) {

            // Bit 0 is set as in the 0x22 builders: address 4 gives 9.
            byte data = (byte) ((shortAddress << 1) + 1);
            // Frames with code 0x23 in this class carry three data bytes at indexes 2–4, where the
            // 0x22 frames carry two.
            byte address = (byte) 0x23;

            byte[] message = new byte[10];
            Arrays.fill(message, (byte) 0);
            // isRepeated only switches index 0 between 0x01 and 0x05.
            message[0] = isRepeated ? DALI_CMD_HEADER_OF_REPEAT : DALI_CMD_HEADER;//バイトヘッダ,i.e. "0x01"
            message[1] = address;//コマンドコード,i.e. 0x23
            message[2] = data;//data1
            message[3] = dtr;//data2
            message[4] = content;//data3
            return message;
        }

        //Set DTR
        public static byte[] setControlCmdDtr(byte shortAddress, byte dtr, byte content) {

            byte address = (byte) 0x23;
            // shortAddress goes to index 2 as given, without the shift and bit 0 that
            // setControlCmd applies: passing 4 sends 0x04, not 0x09.
            byte data1 = shortAddress;
            byte data2 = dtr;
            byte data3 = content;
            byte complene = 0;

            byte[] message = new byte[10];
            Arrays.fill(message, (byte) 0);
            message[0] = DALI_CMD_HEADER;//バイトヘッダ,i.e. "0x01"
            message[1] = address;//コマンドコード,i.e. 0x23
            message[2] = data1;//データ(1)
            message[3] = data2;//データ(2)
            message[4] = data3;//データ(3)
            message[5] = complene;
            return message;
        }

        //Set DTR
        public static byte[] setSpecial(byte shortAddress) {

            byte address = (byte) 0x22;
            // Sends the raw byte and a fixed 0, which equals getSpecialCmd(shortAddress, (byte)
            // 0).
            byte data1 = shortAddress;
            byte data2 = (byte) 0x0;

            byte[] message = new byte[10];
            Arrays.fill(message, (byte) 0);
            message[0] = DALI_CMD_HEADER;//バイトヘッダ,i.e. "0x01"
            message[1] = address;//コマンドコード,i.e. 0x22
            message[2] = data1;//データ(1)
            message[3] = data2;//データ(2)
            return message;
        }



        //Specialと同じ
        public static byte[] getSpecialCmd(byte address, byte data) {

            // Both caller bytes follow code 0x22 with no encoding; indexes 4 and on stay 0.
            byte code = (byte) 0x22;
            byte data1 = address;
            byte data2 = data;
            byte complene1 = 0;
            byte complene2 = 0;

            byte[] message = new byte[10];
            Arrays.fill(message, (byte) 0);
            message[0] = DALI_CMD_HEADER;//バイトヘッダ,i.e. "0x01"
            message[1] = code;//コマンドコード,i.e. 0x22
            message[2] = data1;//データ(1)
            message[3] = data2;//データ(2)
            message[4] = complene1;
            message[5] = complene2;
            return message;
        }



        /**
         * 精確強度命令
         *
         * @param isRepeated true时使用重复协议头
         */
        public static byte[] setFlShortAddressCmd(byte shortAddress, byte brightness, boolean isRepeated) {
            // << binds tighter than |, so this is (shortAddress << 1) | 1. With isRepeated false,
            // the frame equals getFlShortAddressCmd's.
            byte address = (byte) (shortAddress << 1 | 1);
            byte code = (byte) 0x22;

            byte[] message = new byte[10];
            Arrays.fill(message, (byte) 0);
            message[0] = isRepeated ? DALI_CMD_HEADER_OF_REPEAT : DALI_CMD_HEADER;//バイトヘッダ,i.e. "0x01"
            message[1] = code;//コマンドコード,i.e. 0x22
            message[2] = address;//データ(1),i.e. 短地址<<1 | 1
            message[3] = brightness;//データ(2)

            return message;
        }



        //Addressing start / stop
        public static byte[] setAddressingStartorStop(byte control) {

            byte address = (byte) 0x2B;
            // Index 2 is fixed at 0xFF instead of an encoded short address, and index 4 is fixed
            // at 3; only the control byte varies.
            byte data1 = (byte) 0xFF;
            byte data2 = control;
            byte complene = 3;

            byte[] message = new byte[10];
            Arrays.fill(message, (byte) 0);
            message[0] = DALI_CMD_HEADER;//バイトヘッダ,i.e. "0x01"
            message[1] = address;//コマンドコード,i.e. 0x2B
            message[2] = data1;//データ(1)
            message[3] = data2;//データ(2)
            message[4] = complene;
            return message;
        }

        //Start / stop
        public static byte[] setStartorStop(byte shortaddress, byte control) {

            byte address = (byte) 0x2B;
            // (shortaddress << 1) + 1: address 6 gives 13 (0x0D).
            byte data1 = (byte) ((shortaddress << 1) + 1);
            byte data2 = control;
            // Indexes 4–7 become 0xFF, 0, 0, 0, so the frame equals setRepeatNormalcmd with
            // isRepeated false.
            byte complene1 = (byte) 0xFF;
            byte complene2 = (byte) 0x00;
            byte complene3 = (byte) 0x00;
            byte complene4 = (byte) 0x00;

            byte[] message = new byte[10];
            Arrays.fill(message, (byte) 0);
            message[0] = DALI_CMD_HEADER;//バイトヘッダ,i.e. "0x01"
            message[1] = address;//コマンドコード,i.e. 0x2B
            message[2] = data1;//データ(1)
            message[3] = data2;//データ(2)
            message[4] = complene1;
            message[5] = complene2;
            message[6] = complene3;
            message[7] = complene4;
            return message;
        }

        //Set Idle Test
        public static byte[] setorgetNormalcmd(byte shortaddress, byte control) {

            // Same layout as setStartorStop, but with code 0x22 and index 4 left at 0.
            byte address = (byte) 0x22;
            byte data1 = (byte) ((shortaddress << 1) + 1);
            byte data2 = control;
            byte complene1 = (byte) 0x00;
            byte complene2 = (byte) 0x00;
            byte complene3 = (byte) 0x00;
            byte complene4 = (byte) 0x00;

            byte[] message = new byte[10];
            Arrays.fill(message, (byte) 0);
            message[0] = DALI_CMD_HEADER;//バイトヘッダ,i.e. "0x01"
            message[1] = address;//コマンドコード,i.e. 0x22
            message[2] = data1;//データ(1)
            message[3] = data2;//データ(2)
            message[4] = complene1;
            message[5] = complene2;
            message[6] = complene3;
            message[7] = complene4;
            return message;
        }

        //Set Idle Test and get error
        public static byte[] setRepeatNormalcmd(byte shortaddress, byte control, boolean isRepeated) {

            byte address = (byte) 0x2B;
            byte data1 = (byte) ((shortaddress << 1) + 1);
            byte data2 = control;
            byte complene1 = (byte) 0xFF;
            byte complene2 = (byte) 0x00;
            byte complene3 = (byte) 0x00;
            byte complene4 = (byte) 0x00;

            byte[] message = new byte[10];
            Arrays.fill(message, (byte) 0);
            // The only difference from setStartorStop is that isRepeated true puts 0x05 at index
            // 0.
            message[0] = isRepeated ? DALI_CMD_HEADER_OF_REPEAT : DALI_CMD_HEADER;//バイトヘッダ,i.e. "0x01"
            message[1] = address;//コマンドコード,i.e. 0x2B
            message[2] = data1;//データ(1)
            message[3] = data2;//データ(2)
            message[4] = complene1;
            message[5] = complene2;
            message[6] = complene3;
            message[7] = complene4;
            return message;
        }

        //测试Stop，参数未使用
        public static byte[] setStop(byte nothing) {

            byte[] message = new byte[10];
            Arrays.fill(message, (byte) 0);
            message[0] = DALI_CMD_HEADER;//バイトヘッダ,i.e. "0x01"
            // Returns 0x01, 0x03 and eight zeros for any input.
            message[1] = (byte) 0x03;


            return message;
        }

        //Version Of "Bridge gateway status
        public static byte[] getVersionStatus() {
            /**
             * 指令解释：0x03 发送固定指令参数
             */
            byte[] message = new byte[10];
            // Like the addressing builders, this is a length-2 control frame with no payload.
            // getBusStatus, getPbAdd, getBLEgroups and the location and reset builders differ from
            // it only at index 3.
            Arrays.fill(message, (byte) 0);
            message[0] = CONTROL_CMD_HEADER;//バイトヘッダ,i.e. "0x03"
            message[1] = (byte) 0x02;//バイト長
            message[2] = (byte) 0x01;//コマンドタイプ
            message[3] = (byte) 0x04;//コマンドコード 4：請求状態メッセージ  8：DALIバスの電流制限
            return message;
        }
        //Dali_Bus status
        public static byte[] getBusStatus() {
            /**
             * 指令解释：0x03 发送固定指令参数
             */
            byte[] message = new byte[10];
            Arrays.fill(message, (byte) 0);
            message[0] = CONTROL_CMD_HEADER;//バイトヘッダ,i.e. "0x03"
            message[1] = (byte) 0x02;//バイト長
            message[2] = (byte) 0x01;//コマンドタイプ
            message[3] = (byte) 0x08;//コマンドコード 4：請求状態メッセージ  8：DALIバスの電流制限
            return message;
        }

        //Addressing for PB
        public static byte[] getPbAdd() {
            /**
             * 指令解释：0x03 发送固定指令参数
             */
            byte[] message = new byte[10];
            Arrays.fill(message, (byte) 0);
            message[0] = CONTROL_CMD_HEADER;//バイトヘッダ,i.e. "0x03"
            message[1] = (byte) 0x02;//バイト長
            message[2] = (byte) 0x01;//コマンドタイプ
            // Code 0x09 with no payload; setPbAdd is the 0x0A variant that carries one payload
            // byte.
            message[3] = (byte) 0x09;//コマンドコード
            return message;
        }

        //Addressing TEST
        public static byte[] setPbAdd(byte content) {
            /**
             * 指令解释：0x03 发送固定指令参数
             */
            byte[] message = new byte[10];
            Arrays.fill(message, (byte) 0);
            message[0] = CONTROL_CMD_HEADER;//バイトヘッダ,i.e. "0x03"
            message[1] = (byte) 0x03;//バイト長
            message[2] = (byte) 0x01;//コマンドタイプ
            message[3] = (byte) 0x0A;//コマンドコード 0A：コマンドはアドレスをするようにDALIの機器を送信 0B：読み込みグループ
            // The payload is encoded like a short address with bit 0 set: 7 gives 15 (0x0F).
            message[4] = (byte) ((content << 1) + 1);

            return message;
        }


        //Groups
        public static byte[] getBLEgroups() {
            /**
             * 指令解释：0x03 发送固定指令参数
             */
            byte[] message = new byte[10];
            Arrays.fill(message, (byte) 0);
            message[0] = CONTROL_CMD_HEADER;//バイトヘッダ,i.e. "0x03"
            message[1] = (byte) 0x02;//バイト長
            message[2] = (byte) 0x01;//コマンドタイプ
            message[3] = (byte) 0x0B;//コマンドコード 0A：コマンドはアドレスをするようにDALIの機器を送信 0B：読み込みグループ
            return message;
        }

        //Set Group
        public static byte[] setBLEgroups(byte[] contents) {
            /**
             * 指令解释：0x03 发送固定指令参数
             */
            byte[] message = new byte[10];
            Arrays.fill(message, (byte) 0);
            message[0] = CONTROL_CMD_HEADER;//バイトヘッダ,i.e. "0x03"
            message[1] = (byte) 0x06;//バイト長
            message[2] = (byte) 0x01;//コマンドタイプ
            message[3] = (byte) 0x0C;//コマンドコード
            // Exactly contents[0..3] is read. A shorter array throws
            // ArrayIndexOutOfBoundsException, a null array throws NullPointerException, and extra
            // elements are ignored.
            message[4] = contents[0];
            message[5] = contents[1];
            message[6] = contents[2];
            message[7] = contents[3];
            return message;
        }
        //Password
        public static byte[] changePassword(byte[] contents) {
            /**
             * 指令解释：0x03 发送固定指令参数
             */
            byte[] message = new byte[10];
            Arrays.fill(message, (byte) 0);
            message[0] = CONTROL_CMD_HEADER;//バイトヘッダ,i.e. "0x03"
            message[1] = (byte) 0x05;//バイト長
            message[2] = (byte) 0x01;//コマンドタイプ
            message[3] = (byte) 0x07;//コマンドコード
            // Exactly contents[0..2] is read, matching length 5. Fewer elements throw
            // ArrayIndexOutOfBoundsException, and null throws NullPointerException.
            message[4] = contents[0];
            message[5] = contents[1];
            message[6] = contents[2];
            return message;
        }
        //Location Start
        public static byte[] setLocationStart() {
            /**
             * 指令解释：0x03 发送固定指令参数
             */
            byte[] message = new byte[10];
            Arrays.fill(message, (byte) 0);
            message[0] = CONTROL_CMD_HEADER;//バイトヘッダ,i.e. "0x03"
            message[1] = (byte) 0x02;//バイト長
            message[2] = (byte) 0x01;//コマンドタイプ
            // setLocationStop builds the same frame with 0x0E in place of this 0x0D.
            message[3] = (byte) 0x0D;//コマンドコード
            return message;
        }
        //Location Stop
        public static byte[] setLocationStop() {
            /**
             * 指令解释：0x03 发送固定指令参数
             */
            byte[] message = new byte[10];
            Arrays.fill(message, (byte) 0);
            message[0] = CONTROL_CMD_HEADER;//バイトヘッダ,i.e. "0x03"
            message[1] = (byte) 0x02;//バイト長
            message[2] = (byte) 0x01;//コマンドタイプ
            message[3] = (byte) 0x0E;//コマンドコード
            return message;
        }
        //Factory Reset
        public static byte[] setBLEReset() {
            /**
             * 指令解释：0x03 发送固定指令参数
             */
            byte[] message = new byte[10];
            Arrays.fill(message, (byte) 0);
            message[0] = CONTROL_CMD_HEADER;//バイトヘッダ,i.e. "0x03"
            message[1] = (byte) 0x02;//バイト長
            message[2] = (byte) 0x01;//コマンドタイプ
            // Like the other zero-argument control builders, this frame has no payload after the
            // code byte.
            message[3] = (byte) 0x0F;//コマンドコード
            return message;
        }




        /**
         * 组地址命令
         *
         * @param isOneBroadcast true时地址字节最低位为1
         */
        public static byte[] getGroupAddressCmd(byte groupNum,byte brightness,boolean isOneBroadcast) {

            // The group number fills bits 1–6, bit 7 is always set, and bit 0 comes from
            // isOneBroadcast: group 3 gives (3 << 1) | 0x81 = 0x87, or 0x86 when false. Groups
            // above 63 would overlap bit 7.
            byte address = (byte) ((groupNum << 1) | (isOneBroadcast ? 0x81 : 0x80));

            byte[] message = new byte[10];
            Arrays.fill(message, (byte) 0);
            message[0] = DALI_CMD_HEADER;//バイトヘッダ,i.e. "0x01"
            // Unlike the 0x22 frames, the address sits at index 1 and brightness at index 2, and
            // index 3 stays 0.
            message[1] = address;//组地址
            message[2] = brightness;//亮度


            System.out.println("============>dump message begin<=========");
            for (byte b : message) {
                System.out.print(b + " ");

            }
            System.out.println();
            System.out.println("============>dump message end<=========");
            return message;
        }
    }
}
