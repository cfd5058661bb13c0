/*
 * Builds 10-byte frames for a block transfer with the BLE module and protects the payload with a
 * 16-bit CRC. There are send-start and read-start frames, CRC-checked data blocks with a flag at
 * index 9 (9 for an ordinary block, 8 for the last), and single-byte commands wrapped with their
 * own CRC. Every builder is static and returns a new array. xCalculateCRC and short2Bytes form the
 * shared checksum path, and both return the CRC high byte first.
 */
package com.bridanix.ble.begble.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 自定义传输协议（带CRC校验）
 */
public class XProtocol {

    private static final String TAG = "BEGBLE";

    /**
     * 特殊命令协议头
     */
    private static final byte COMMAND_HEADER = (byte) 0xFF;
    /**
     * These are the ASCII control values for C, EOT, ACK, NAK and CAN, each sent through
     * getCommand.
     */
    public static final byte COMMAND_C = (byte) 0x43;
    public static final byte COMMAND_EOT = (byte) 0x04;
    public static final byte COMMAND_ACK = (byte) 0x06;
    public static final byte COMMAND_NACK = (byte) 0x15;
    public static final byte COMMAND_CAN = (byte) 0x18;


    /**
     * 发送模式
     */
    private static final byte SEND_MODE_START_HEADER = (byte) 0x7F;
    private static final byte SEND_MODE_START_CODE = (byte) 0x33;
    /**
     * 读模式
     */
    private static final byte READ_MODE_START_HEADER = (byte) 0x7F;
    /**
     * Read mode shares the 0x7F header with send mode; only the code byte, 0x32 instead of 0x33,
     * tells them apart.
     */
    private static final byte READ_MODE_START_CODE = (byte) 0x32;
    /**
     * 数据块
     */
    private static final byte SEND_MODE_BLOCK_HEADER = (byte) 0xFF;
    private static final byte SEND_MODE_BLOCK_SOH = (byte) 0x01;
    private static final byte SEND_MODE_BLOCK_INDEX = (byte) 0x01;


    /**
     * 0x1021 encodes the CRC-16 polynomial x^16 + x^12 + x^5 + 1.
     */
    private static final int PLOY = 0x1021;


    /**
     * ========================================================================
     * 发送模式：开始发送
     * ------------------------------------------------------------------------
     * 发送标识   反码   发送代码   反码   ...   控制位
     * SEND_MODE_START_HEADER     SEND_MODE_START_CODE      COMMAND_EOT
     */
    public static byte[] sendStartOfProtocol() {
        byte[] message = new byte[10];
        Arrays.fill(message, (byte) 0);
        message[0] = SEND_MODE_START_HEADER;//バイトヘッダ
        // 255 minus a byte is its bitwise complement: 0x80 here, and 255 - 0x33 = 0xCC at index 3.
        message[1] =(byte) (255 -message[0]);//反码
        message[2] = SEND_MODE_START_CODE;
        message[3] = (byte) (255 -message[2]);//反码
        message[9] = COMMAND_EOT;
        return message;
    }

    /**
     * 发送模式：带校验数据块
     * ------------------------------------------------------------------------
     * COMMAND_HEADER   SOH   可变数据区域   CRC校验(2字节)   ...   控制位(9)
     */
    public static byte[] getSendBlock(byte[] data) {
        byte[] message = new byte[10];

        Arrays.fill(message, (byte) 0);
        // SOH is put before the data so that the CRC covers it too.
        List<Byte> tps = new ArrayList<Byte>();
        tps.add(SEND_MODE_BLOCK_SOH);
        for (byte b : data) {
            tps.add(b);
        }
        byte[] dataAll = new byte[tps.size()];
        for (int i = 0; i < dataAll.length; ++i) {
            dataAll[i] = tps.get(i);
        }
        // Empty data gives dataAll = {0x01}, whose CRC is 0x1021, so 0x10 and 0x21 land at indexes
        // 2 and 3.
        byte crcbuff[] = xCalculateCRC(dataAll);//数据校验值
        message[0] = COMMAND_HEADER;//バイトヘッダ,i.e. "0xFF"
        for (int i = 0; i < dataAll.length; ++i) {
            message[i + 1] = tps.get(i);
        }
        for (int i = 0; i < 2; i++) {
            // For n data bytes, the CRC fills indexes n + 2 and n + 3, so n must stay at most 5
            // for it to end before index 9. With 7 or more bytes, ArrayIndexOutOfBoundsException
            // is thrown.
            message[i+dataAll.length+1] = crcbuff[i];
        }

        // 9 marks an ordinary block; getSendlastBlock writes 8 instead.
        message[9] = 9;
        return message;
    }

    /**
     * 发送模式：最后一个带校验数据块
     * ------------------------------------------------------------------------
     * COMMAND_HEADER   SOH   可变数据区域   CRC校验(2字节)   ...   控制位(8)
     */
    public static byte[] getSendlastBlock(byte[] data) {
        // Builds the same SOH, data and CRC layout as getSendBlock, with the same limits on data
        // length.
        byte[] message = new byte[10];

        Arrays.fill(message, (byte) 0);
        List<Byte> tps = new ArrayList<Byte>();
        tps.add(SEND_MODE_BLOCK_SOH);
        for (byte b : data) {
            tps.add(b);
        }
        byte[] dataAll = new byte[tps.size()];
        for (int i = 0; i < dataAll.length; ++i) {
            dataAll[i] = tps.get(i);
        }
        byte crcbuff[] = xCalculateCRC(dataAll);//数据校验值
        message[0] = COMMAND_HEADER;//バイトヘッダ,i.e. "0xFF"
        for (int i = 0; i < dataAll.length; ++i) {
            message[i + 1] = tps.get(i);
        }
        for (int i = 0; i < 2; i++) {
            message[i+dataAll.length+1] = crcbuff[i];
        }

        // Index 8 is zeroed here unless the CRC ends there, so the last block, like a regular one,
        // keeps its CRC intact with at most 5 data bytes. An 8 at index 9 marks it as the last block.
        if (dataAll.length < 6) {
            message[8] = 0;
        }
        message[9] = 8;
        return message;
    }
    /**
     * ========================================================================
     * 读模式：开始读取
     * ------------------------------------------------------------------------
     * 读标识   反码   读代码   反码   ...   控制位
     *  READ_MODE_START_HEADER      READ_MODE_START_CODE      COMMAND_EOT
     */
    public static byte[] readStartOfProtocol() {
        byte[] message = new byte[10];
        Arrays.fill(message, (byte) 0);
        message[0] = READ_MODE_START_HEADER;//バイトヘッダ,i.e. "0x7F"
        // 0x80 as in send mode, and 255 - 0x32 = 0xCD at index 3.
        message[1] =(byte) (255 -message[0]);//反码
        message[2] = READ_MODE_START_CODE;
        message[3] = (byte) (255 -message[2]);//反码
        message[9] = COMMAND_EOT;
        return message;
    }
    /**
     * ========================================================================
     * 可用命令
     * ------------------------------------------------------------------------
     * 发送标识1   数据1   CRC校验(2字节)   ...   控制位
     * COMMAND_HEADER                         COMMAND_EOT
     */
    public static byte[] getCommand(byte Command) {
        byte[] comd = new byte[1];
        byte[] message = new byte[10];

        Arrays.fill(message, (byte) 0);
        comd[0] = Command;
        // The CRC covers only the command byte, not the 0xFF header.
        byte crcbuff[] = xCalculateCRC(comd);//数据校验值
        message[0] = COMMAND_HEADER;//バイトヘッダ,i.e. "0xFF"
        message[1] = comd[0];
        for (int i = 0; i < 2; i++) {
            message[i+2] = crcbuff[i];
        }

        // Command frames end with EOT, like the start frames, rather than a block flag.
        message[9] = COMMAND_EOT;
        return message;
    }
    /**
     * 将short拆分到byte[]中（高字节在前）
     */
    private static byte[] short2Bytes(short num) {
        byte[] byteNum = new byte[2];
        // Fills from the end, so index 1 gets the low byte and index 0 the high byte: 0x1021
        // becomes {0x10, 0x21}.
        for (int ix = 1; ix >= 0; --ix) {
            // For a negative short, % returns a negative remainder, but it is congruent modulo
            // 256, so the cast still gives the right byte: -255 (0xFF01) yields 0x01.
            byteNum[ix] = (byte) ((num % (1 << 8)));
            num >>= 8;
        }
        return byteNum;
    }

    // CRC-16，多项式0x1021，初值0
    private static byte[] xCalculateCRC(byte[] data) {

        int buffLength = data.length;
        short crc = 0;
        for (int i = 0; i < buffLength; i++) {
            // data[i] is sign-extended, but the short cast keeps only bits 0–15, so 0xFF becomes
            // 0xFF00.
            crc ^= (short) (data[i] << 8);
            for (int j = 0; j < 8; j++) {
                if ((crc & 0x8000) != 0) {
                    // Each bit shifts left and XORs the polynomial when bit 15 was set; the short
                    // cast drops the shifted-out bit.
                    crc = (short) ((crc << 1) ^ PLOY);
                } else {
                    crc = (short) (crc << 1);
                }
            }

            crc = (short) (crc & 0xFFFF);
        }

        // High byte first, the order getSendBlock and getCommand copy into frames.
        return short2Bytes(crc);
    }


}
