package standin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Part of the STAND-IN for the BLE-to-DALI gateway, a device that is not rebuilt in this project
 * (see {@link GatewayStandIn}). It holds a small DALI bus and the gateway's own push button in
 * plain public fields, and computes from them the notifications the gateway sends for each 10-byte
 * frame the app writes: addressing runs, 16-bit and 24-bit DALI frames, the BEG 0x2B/0x2E parameter
 * frames, the gateway control frames (header 0x03) and the XProtocol block transfer of the
 * gateway's push button. A DALI answer is {@code 02 3n 02 answer... echo...}, where the echo is the
 * forward frame's data bytes; commands get no answer.
 */
public class DaliBus {

    /** Lowest arc power level of the simulated gear (QUERY PHYSICAL MINIMUM). */
    public static final int PHYS_MIN = 85;

    /** One device on the bus. The addressing run reports its short address and type byte. */
    public static class Device {
        /** Short address 0-63, or -1 when it has none. */
        public int sa;
        public final int type;
        // Control gear (types 0x00-0x0A): raw arc power levels, 0xFF = MASK.
        public int level, max, min, powerOn, sysFail;
        /** Fade time in the high nibble, fade rate in the low nibble. */
        public int fade;
        /** Scene levels, 0xFF = not in the scene. */
        public final int[] scenes = new int[16];
        /** Bit g set = member of group g. */
        public int groups;
        /** DT8: stored (power-on) colour temperature in mirek; temporary colour set by E7, -1 = none. */
        public int mirek = 250, tempMirek = -1;
        public final int[] sceneMirek = new int[16];
        /** DT7: up-on, up-off, down-on, down-off thresholds and error hold time. */
        public final int[] switchLevels = new int[5];
        /** BEG parameters: b1 b2 b3 of the last 0x2E write, by write opcode; query opcode = write opcode + 0x1D. */
        public final int[][] params = new int[64][3];
        /** IEC 62386-103 IDENTIFY DEVICE frames received. */
        public int identifies;
        /** 0x2B START/STOP session (02/03), test (01/5E) and burn-in (5C/5D) running. */
        public boolean session, test, burnIn;

        public Device(int sa, int type) {
            this.sa = sa;
            this.type = type;
            resetGear();
        }

        public boolean gear() {
            return type <= 0x0A;
        }

        /** Gear and the old BEG push buttons take 16-bit DALI frames; the other devices take 24-bit ones. */
        public boolean sixteenBit() {
            return gear() || type == 0x13 || type == 0x14;
        }

        /** Devices that answer the BEG 0x2B queries: all but plain gear, plus the DT7 switch. */
        public boolean beg() {
            return !gear() || type == 0x07;
        }

        /** DALI RESET values. */
        public void resetGear() {
            level = 254;
            max = 254;
            min = PHYS_MIN;
            powerOn = 254;
            sysFail = 254;
            fade = 0x07;
            Arrays.fill(scenes, 0xFF);
            Arrays.fill(sceneMirek, 0);
            groups = 0;
            tempMirek = -1;
            Arrays.fill(switchLevels, 0xFF);
            switchLevels[4] = 0;
        }
    }

    /** The bus in the order addressing runs report it. */
    public final List<Device> devices = new ArrayList<>();
    /**
     * Short address of the gateway's own push button (type 0x13), -1 = unset. The app lists this
     * button itself, so addressing runs do not report it.
     */
    public int pbAddress = 8;
    /**
     * The gateway push button's 16 parameter blocks of 3 values, as the XProtocol transfer carries
     * them. Block i also answers BEG query 0x20+i and takes BEG write 0x03+i at pbAddress, and
     * blocks[k][2] (k 0-3) is button k's group (16 = broadcast), read by 0B and set by 0C.
     */
    public final int[][] blocks = new int[16][3];
    /** Gateway password, 6 digits. */
    public String password = "123456";
    /** Locate frames (0D) the gateway push button received. */
    public int locateCount;
    /** True between an addressing start (00/01) and the stop (02). */
    public boolean addressing;
    /** Status byte ST ending each addressing run ({@code 02 22 FF ST}); 0 = normal. */
    public int addressingStatus;
    /** Makes the next streamed XProtocol block arrive garbled: its values no longer match its CRC. */
    public boolean corruptNextBlock;
    /** Bus-wide DTR0/DTR1 of the gear, DTR0 of the control devices, and the enabled device type (-1 = none). */
    public int dtr0, dtr1, cdDtr0, enabledType = -1;

    /** XProtocol: 0 idle, 1 read, 2 write; the block last sent (read) or expected next (write). */
    private int xMode, xBlock;

    public DaliBus() {
        devices.add(new Device(0, 0x06));
        devices.add(new Device(1, 0x06));
        devices.add(new Device(2, 0x08));
        devices.add(new Device(3, 0x07));
        devices.add(new Device(4, 0x65));
        devices.add(new Device(5, 0x15));
        devices.add(new Device(6, 0x66));
        devices.add(new Device(7, 0x14));
        devices.get(0).groups = 0x0001;
        devices.get(0).scenes[0] = 254;
        devices.get(1).groups = 0x0003;
        devices.get(1).scenes[0] = 170;
        devices.get(1).scenes[1] = 85;
        devices.get(2).groups = 0x0002;
        devices.get(4).params[0x06][0] = 1;
        for (int k = 0; k < 4; k++) {
            devices.get(6).params[0x03 + k][2] = k;
        }
        resetBlocks();
    }

    /** Factory values of the gateway push button: every button on broadcast, all else 0. */
    public void resetBlocks() {
        for (int i = 0; i < 16; i++) {
            Arrays.fill(blocks[i], 0);
            if (i < 4) {
                blocks[i][2] = 16;
            }
        }
    }

    /** The first device with this short address, or null. */
    public Device find(int sa) {
        for (Device d : devices) {
            if (d.sa == sa) {
                return d;
            }
        }
        return null;
    }

    /** Everything the gateway notifies in answer to one frame the app wrote. */
    public List<byte[]> answer(byte[] written) {
        byte[] f = Arrays.copyOf(written, 10);
        List<byte[]> out = new ArrayList<>();
        int header = u(f[0]);
        int code = u(f[1]);
        if (header == 0x7F || header == 0xFF) {
            xProtocol(f, out);
        } else if (header == 0x03) {
            control(f, out);
        } else if (header == 0x01 || header == 0x05) {
            boolean twice = header == 0x05;
            if (code == 0x22 || code == 0x2A) {
                dali16(u(f[2]), u(f[3]), twice, out);
            } else if (code == 0x23) {
                dali24(u(f[2]), u(f[3]), u(f[4]), twice);
            } else if (code == 0x2B) {
                begFrame(u(f[2]), u(f[3]), out);
            } else if (code == 0x2E) {
                begWrite(u(f[2]), u(f[3]), new int[]{u(f[4]), u(f[5]), u(f[6])});
            }
        }
        return out;
    }

    // ---- gateway control frames: 03 LEN 01 CODE payload ----

    private void control(byte[] f, List<byte[]> out) {
        if (u(f[2]) != 0x01) {
            return;
        }
        switch (u(f[3])) {
            case 0x00, 0x01 -> addressingRun(u(f[3]) == 0x00, out);
            case 0x02 -> addressing = false;
            case 0x07 -> password = String.format("%02d%02d%02d", u(f[4]), u(f[5]), u(f[6]));
            case 0x09 -> out.add(frame(0x04, 0x03, 0x01, 0x09, pbAddress < 0 ? 0xFF : pbAddress << 1 | 1));
            case 0x0A -> pbAddress = u(f[4]) == 0xFF ? -1 : u(f[4]) >> 1 & 0x3F;
            case 0x0B -> out.add(frame(0x04, 0x06, 0x01, 0x0B, blocks[0][2], blocks[1][2], blocks[2][2], blocks[3][2]));
            case 0x0C -> {
                for (int k = 0; k < 4; k++) {
                    blocks[k][2] = u(f[4 + k]);
                }
            }
            case 0x0D -> locateCount++;
            case 0x0F -> resetBlocks();
            default -> { }
        }
    }

    /**
     * New initialisation gives every device a fresh address, 0 upwards in bus order, without regard
     * to the push button's address; otherwise only devices without an address get the lowest free
     * one that is not the push button's. One {@code 02 22 SA TYPE} per addressed device, then
     * {@code 02 22 FF ST}.
     */
    private void addressingRun(boolean newInit, List<byte[]> out) {
        addressing = true;
        if (newInit) {
            for (Device d : devices) {
                d.sa = -1;
            }
        }
        for (Device d : devices) {
            if (d.sa < 0) {
                d.sa = freeAddress(!newInit);
            }
            if (d.sa >= 0) {
                out.add(frame(0x02, 0x22, d.sa, d.type));
            }
        }
        out.add(frame(0x02, 0x22, 0xFF, addressingStatus));
    }

    private int freeAddress(boolean avoidPb) {
        for (int a = 0; a < 64; a++) {
            if (find(a) == null && !(avoidPb && a == pbAddress)) {
                return a;
            }
        }
        return -1;
    }

    // ---- 16-bit DALI forward frames: H 22 addr op ----

    private void dali16(int a, int op, boolean twice, List<byte[]> out) {
        if (a == 0xA3) {
            dtr0 = op;
            return;
        }
        if (a == 0xC3) {
            dtr1 = op;
            return;
        }
        if (a == 0xC1) {
            enabledType = op;
            return;
        }
        if (a >= 0xA0 && a <= 0xFD) {
            return;
        }
        // ENABLE DEVICE TYPE holds for the one command that follows it.
        int dt = enabledType;
        enabledType = -1;
        if ((a & 1) == 0) {
            for (Device d : targets(a, true)) {
                if (d.gear()) {
                    arc(d, op);
                }
            }
            return;
        }
        int newSa = dtr0 == 0xFF ? -1 : dtr0 >> 1 & 0x3F;
        // Configuration commands count only when the gateway sends them twice (header 05).
        boolean config = op >= 0x20 && op <= 0x81;
        if (config && !twice) {
            return;
        }
        if (op == 0x80 && a >> 1 == pbAddress) {
            pbAddress = newSa;
        }
        for (Device d : targets(a, true)) {
            if (!d.gear()) {
                if (op == 0x20) {
                    clear(d.params);
                } else if (op == 0x80) {
                    d.sa = newSa;
                }
                continue;
            }
            int answer = gear(d, op, dt, newSa);
            if (answer >= 0 && (a & 0x80) == 0) {
                out.add(reply(new int[]{answer}, a, op));
            }
        }
    }

    /** Runs a command on one gear device, or returns the answer to a query (-1 = no answer). */
    private int gear(Device d, int op, int dt, int newSa) {
        if (op >= 0xE0) {
            return d.type == dt ? extended(d, op) : -1;
        }
        int n = op & 0x0F;
        switch (op < 0x10 || op >= 0x20 && op < 0x40 || op >= 0x80 ? op : op & 0xF0) {
            case 0x00 -> d.level = 0;
            case 0x05 -> d.level = d.max;
            case 0x06 -> d.level = d.min;
            case 0x10 -> arc(d, d.scenes[n]);
            case 0x20 -> d.resetGear();
            case 0x21 -> dtr0 = d.level;
            case 0x2A -> d.max = Math.max(d.min, Math.min(254, dtr0));
            case 0x2B -> d.min = Math.max(PHYS_MIN, Math.min(d.max, dtr0));
            case 0x2C -> d.sysFail = dtr0;
            case 0x2D -> {
                d.powerOn = dtr0;
                if (d.tempMirek >= 0) {
                    d.mirek = d.tempMirek;
                    d.tempMirek = -1;
                }
            }
            case 0x2E -> d.fade = (dtr0 & 0x0F) << 4 | d.fade & 0x0F;
            case 0x2F -> d.fade = d.fade & 0xF0 | dtr0 & 0x0F;
            case 0x40 -> {
                d.scenes[n] = dtr0;
                if (d.tempMirek >= 0) {
                    d.sceneMirek[n] = d.tempMirek;
                    d.tempMirek = -1;
                }
            }
            case 0x50 -> d.scenes[n] = 0xFF;
            case 0x60 -> d.groups |= 1 << n;
            case 0x70 -> d.groups &= ~(1 << n);
            case 0x80 -> d.sa = newSa;
            default -> {
                return query(d, op);
            }
        }
        return -1;
    }

    private int query(Device d, int op) {
        if (op >= 0xB0 && op <= 0xBF) {
            return d.scenes[op & 0x0F];
        }
        return switch (op) {
            case 0x97 -> 8;
            case 0x98 -> dtr0;
            case 0x99 -> d.type;
            case 0x9A -> PHYS_MIN;
            case 0x9C -> dtr1;
            case 0xA0 -> d.level;
            case 0xA1 -> d.max;
            case 0xA2 -> d.min;
            case 0xA3 -> d.powerOn;
            case 0xA4 -> d.sysFail;
            case 0xA5 -> d.fade;
            case 0xC0 -> d.groups & 0xFF;
            case 0xC1 -> d.groups >> 8 & 0xFF;
            default -> -1;
        };
    }

    /** Device-type commands after ENABLE DEVICE TYPE: DT7 E1-E5 / F2-F6, DT8 E7 / FA. */
    private int extended(Device d, int op) {
        if (d.type == 0x07 && op >= 0xE1 && op <= 0xE5) {
            d.switchLevels[op - 0xE1] = dtr0;
        } else if (d.type == 0x07 && op >= 0xF2 && op <= 0xF6) {
            return d.switchLevels[op - 0xF2];
        } else if (d.type == 0x08 && op == 0xE7) {
            d.tempMirek = dtr1 << 8 | dtr0;
        } else if (d.type == 0x08 && op == 0xFA) {
            // QUERY COLOUR VALUE picks its value by DTR0: F0 colour type (0x20 = Tc); E2 the
            // colour temperature, whose MSB is answered while the LSB goes to DTR0.
            if (dtr0 == 0xF0) {
                return 0x20;
            }
            if (dtr0 == 0xE2) {
                dtr0 = d.mirek & 0xFF;
                return d.mirek >> 8 & 0xFF;
            }
            return 0xFF;
        }
        return -1;
    }

    private static void arc(Device d, int raw) {
        if (raw != 0xFF) {
            d.level = raw == 0 ? 0 : Math.max(d.min, Math.min(d.max, raw));
        }
    }

    /** The devices an address byte reaches: short address, group (gear only) or broadcast. */
    private List<Device> targets(int a, boolean sixteenBit) {
        List<Device> list = new ArrayList<>();
        for (Device d : devices) {
            boolean hit = a >= 0xFE
                    || (a & 0x80) == 0 && d.sa == a >> 1
                    || (a & 0xE0) == 0x80 && d.gear() && (d.groups >> (a >> 1 & 0x0F) & 1) != 0;
            if (hit && d.sixteenBit() == sixteenBit) {
                list.add(d);
            }
        }
        return list;
    }

    // ---- 24-bit IEC 62386-103 frames: H 23 A FE op, or 23 C1 30 v (DTR0) ----

    private void dali24(int a, int instance, int op, boolean twice) {
        if (a == 0xC1 && instance == 0x30) {
            cdDtr0 = op;
            return;
        }
        if (instance != 0xFE || (a & 1) == 0) {
            return;
        }
        for (Device d : targets(a, false)) {
            if (op == 0x00) {
                d.identifies++;
            } else if (op == 0x10 && twice) {
                clear(d.params);
            } else if (op == 0x14 && twice) {
                if (cdDtr0 == 0xFF) {
                    d.sa = -1;
                } else if (cdDtr0 < 64) {
                    d.sa = cdDtr0;
                }
            }
        }
    }

    // ---- BEG frames: 2B [A op FF] queries and session/test opcodes, 2E [A0 wop b1 b2 b3 03] writes ----

    private void begFrame(int a, int op, List<byte[]> out) {
        if (op >= 0x20 && op <= 0x3F) {
            if ((a & 0x81) != 1) {
                return;
            }
            if (a >> 1 == pbAddress && op <= 0x2F) {
                out.add(reply(Arrays.copyOf(blocks[op - 0x20], op < 0x2C ? 3 : 2), a, op, 0xFF));
            }
            Device d = find(a >> 1);
            if (d != null && d.beg()) {
                out.add(reply(Arrays.copyOf(d.params[op - 0x1D], answerLength(d, op)), a, op, 0xFF));
            }
            return;
        }
        for (Device d : devices) {
            if (a != 0xFF && d.sa != a >> 1) {
                continue;
            }
            if (op == 0x02 || op == 0x03) {
                d.session = op == 0x02;
            } else if (op == 0x01 || op == 0x5E) {
                d.test = op == 0x01;
            } else if (op == 0x5C || op == 0x5D) {
                d.burnIn = op == 0x5C;
            }
        }
    }

    /** Answer bytes per BEG query, as the app's parsers read them. */
    private static int answerLength(Device d, int op) {
        if (d.type == 0x07) {
            return op == 0x21 || op == 0x22 ? 2 : 1;
        }
        if (d.type == 0x13 || d.type == 0x14 || d.type == 0x66) {
            return op < 0x2C ? 3 : 2;
        }
        boolean multiSensor = d.type == 0x65 || d.type == 0x69 || d.type == 0x6A || d.type == 0x6D || d.type == 0x6F;
        if (multiSensor) {
            switch (op) {
                case 0x24, 0x25, 0x26, 0x28, 0x29, 0x2B, 0x30, 0x38 -> {
                    return 2;
                }
                case 0x2C, 0x2D, 0x2E, 0x36, 0x37 -> {
                    return 3;
                }
                default -> { }
            }
        }
        return 1;
    }

    private void begWrite(int a, int wop, int[] values) {
        if (wop >= 64) {
            return;
        }
        if (a >> 1 == pbAddress && wop >= 0x03 && wop < 0x13) {
            System.arraycopy(values, 0, blocks[wop - 0x03], 0, 3);
        }
        for (Device d : devices) {
            if ((a >= 0xFE || d.sa == a >> 1) && d.beg()) {
                System.arraycopy(values, 0, d.params[wop], 0, 3);
            }
        }
    }

    // ---- XProtocol block transfer of the gateway push button ----

    private void xProtocol(byte[] f, List<byte[]> out) {
        if (u(f[0]) == 0x7F) {
            if (u(f[2]) == 0x32) {
                xMode = 1;
                xBlock = 0;
            } else if (u(f[2]) == 0x33) {
                xMode = 2;
                xBlock = 1;
                out.add(command(0x43));
            }
            return;
        }
        int c = u(f[1]);
        if (xMode == 1 && (c == 0x43 || c == 0x06)) {
            // 'C' starts the stream; each ACK asks for the next block, then EOT; the ACK of the EOT ends it.
            xBlock = c == 0x43 ? 1 : xBlock + 1;
            if (xBlock <= 16) {
                out.add(block(xBlock));
            } else if (xBlock == 17) {
                out.add(command(0x04));
            } else {
                xMode = 0;
            }
        } else if (xMode == 2 && c == 0x01) {
            // Blocks 1-12 carry 3 values (CRC at 7-8, ends 09), blocks 13-16 two (CRC at 6-7, ends 08).
            boolean last = u(f[9]) == 0x08;
            int n = last ? 5 : 6;
            int crc = crc(f, 1, n);
            if (u(f[2]) == xBlock && xBlock <= 16 && u(f[1 + n]) == crc >> 8 && u(f[2 + n]) == (crc & 0xFF)) {
                blocks[xBlock - 1][0] = u(f[4]);
                blocks[xBlock - 1][1] = u(f[5]);
                blocks[xBlock - 1][2] = last ? 0 : u(f[6]);
                xBlock++;
                out.add(command(0x06));
            } else {
                out.add(command(0x15));
            }
        } else if (xMode == 2 && c == 0x04) {
            xMode = 0;
            out.add(command(0x04));
        }
    }

    /** {@code FF 01 blk rec v1 v2 v3 crcH crcL 09}, CRC over bytes 1-6. */
    private byte[] block(int b) {
        int[] v = blocks[b - 1];
        byte[] r = frame(0xFF, 0x01, b, b - 1, v[0], v[1], v[2], 0, 0, 0x09);
        int crc = crc(r, 1, 6);
        r[7] = (byte) (crc >> 8);
        r[8] = (byte) crc;
        if (corruptNextBlock) {
            corruptNextBlock = false;
            r[4] ^= (byte) 0xFF;
        }
        return r;
    }

    /** {@code FF c crcH crcL 00 00 00 00 00 04}, CRC over c. */
    private static byte[] command(int c) {
        byte[] r = frame(0xFF, c, 0, 0, 0, 0, 0, 0, 0, 0x04);
        int crc = crc(r, 1, 1);
        r[2] = (byte) (crc >> 8);
        r[3] = (byte) crc;
        return r;
    }

    /** CRC-16/XMODEM: polynomial 0x1021, start 0, most significant bit first. */
    static int crc(byte[] data, int from, int count) {
        int crc = 0;
        for (int i = from; i < from + count; i++) {
            crc ^= u(data[i]) << 8;
            for (int j = 0; j < 8; j++) {
                crc = ((crc & 0x8000) != 0 ? crc << 1 ^ 0x1021 : crc << 1) & 0xFFFF;
            }
        }
        return crc;
    }

    // ---- helpers ----

    /** A DALI answer: {@code 02 3n 02}, the answer bytes, then the echo of the forward frame's data. */
    private static byte[] reply(int[] answer, int... echo) {
        byte[] r = new byte[10];
        r[0] = 0x02;
        r[1] = (byte) (0x30 | 1 + answer.length + echo.length);
        r[2] = 0x02;
        int i = 3;
        for (int v : answer) {
            r[i++] = (byte) v;
        }
        for (int v : echo) {
            r[i++] = (byte) v;
        }
        return r;
    }

    private static byte[] frame(int... bytes) {
        byte[] r = new byte[10];
        for (int i = 0; i < bytes.length; i++) {
            r[i] = (byte) bytes[i];
        }
        return r;
    }

    private static void clear(int[][] rows) {
        for (int[] row : rows) {
            Arrays.fill(row, 0);
        }
    }

    private static int u(byte b) {
        return b & 0xFF;
    }
}
