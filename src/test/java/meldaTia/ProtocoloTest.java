/*
 * Tests Protocolo on byte arrays and in-memory streams alone, with no Bluetooth. Frames are built
 * by a local helper with Protocolo's own fillCRC, and the answers are queued in a
 * ByteArrayInputStream, while the requests are captured in sent. The test class is its own log
 * listener, so the hex that Protocolo logs can be asserted.
 */
package meldaTia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

/**
 * Protocolo's frames, CRC and data decoding, and its exchange over in-memory streams standing in
 * for the device.
 */
public class ProtocoloTest implements LogListenner
{
    StringBuilder logged = new StringBuilder();
    /**
     * Collects every byte written by every Protocolo built in one test, since device() passes this
     * same stream each time.
     */
    ByteArrayOutputStream sent = new ByteArrayOutputStream();

    public void apendLog(String data)
    {
        logged.append(data);
    }

    public void apendLnLog()
    {
        logged.append('\n');
    }

    /**
     * A frame as the device sends it: start code, command, data type, length, data and CRC.
     */
    static byte[] frame(byte start, byte command, byte type, int... data)
    {
        // Six bytes of framing: four header bytes and two CRC bytes. The length byte is a byte
        // cast, so data longer than 255 bytes would wrap.
        byte[] msg = new byte[6 + data.length];
        msg[0] = start;
        msg[1] = command;
        msg[2] = type;
        msg[3] = (byte) data.length;
        for (int i = 0; i < data.length; i++)
            msg[4 + i] = (byte) data[i];
        // fillCRC writes into the last two bytes, so these must be left free for it.
        Protocolo.fillCRC(msg);
        return msg;
    }

    /**
     * A Protocolo whose input holds the given frames, one after the other.
     */
    Protocolo device(byte[]... frames)
    {
        ByteArrayOutputStream answer = new ByteArrayOutputStream();
        for (byte[] f : frames)
            answer.write(f, 0, f.length);
        // The input ends after these frames, so a read past them meets end of stream.
        return new Protocolo(new ByteArrayInputStream(answer.toByteArray()), sent, this);
    }

    @Test
    public void crcIsCrc16WithPolynomial8005()
    {
        // Nine ASCII digits and two free bytes for the CRC; the result 0xFEE8 is stored with its
        // high byte first.
        byte[] data = new byte[11];
        System.arraycopy("123456789".getBytes(StandardCharsets.US_ASCII), 0, data, 0, 9);
        Protocolo.fillCRC(data);
        assertEquals((byte) 0xFE, data[9]);
        assertEquals((byte) 0xE8, data[10]);
        // The CRC over a frame with its own CRC appended comes out zero.
        assertEquals(0, Protocolo.CRC(data, 0, 10));
    }

    @Test
    public void framesHoldTheirFields()
    {
        Protocolo p = device();
        byte[] hash = p.msgLerHash((byte) 7, "1A2B", "0102030405060708");
        // 23 bytes = 4 header + 17 data + 2 CRC. The data is the key byte 7, then "1A2B"
        // right-aligned in 8 bytes (six zeros, 1A, 2B), then the 8 bytes of the second hex string.
        assertEquals(23, hash.length);
        assertArrayEquals(new byte[]{Protocolo.CMD, Protocolo.LE_HASH, 0, 17, 7, 0, 0, 0, 0, 0, 0, 0x1A, 0x2B,
                1, 2, 3, 4, 5, 6, 7, 8}, java.util.Arrays.copyOf(hash, 21));
        assertEquals(0, Protocolo.CRC(hash, 0, 22));
        // true selects CMD_HIM as the start code in place of CMD.
        assertEquals(Protocolo.CMD_HIM, p.msgLerHash(true, (byte) 7, "0", "0")[0]);

        // The odd-length "ABC" is padded with a leading zero, which gives 0A BC.
        assertArrayEquals(frame(Protocolo.CMD, Protocolo.SEMENTE, Protocolo.HEX, 0x0A, 0xBC), p.msgSetSemente("ABC"));
        assertArrayEquals(frame(Protocolo.CMD, Protocolo.VERSAO, Protocolo.HEX, 9), p.msgVersao((byte) 9));
        assertArrayEquals(frame(Protocolo.CMD_HIM, Protocolo.TIME, Protocolo.HEX), p.msgTime());
        assertArrayEquals(frame(Protocolo.CMD_HIM, Protocolo.SERIAL, Protocolo.HEX), p.msgSerial());
    }

    @Test
    public void dataDecodesByType()
    {
        // HEX is unsigned and big-endian, so FF 01 gives 0xFF01 = 65281. BCD reads the nibbles as
        // decimal digits: 12 34 gives 1234.
        assertEquals(0x0102, Protocolo.convertData(Protocolo.HEX, new byte[]{1, 2}, 0, 1));
        assertEquals(0xFF01, Protocolo.convertData(Protocolo.HEX, new byte[]{(byte) 0xFF, 1}, 0, 1));
        assertEquals(1234, Protocolo.convertData(Protocolo.BCD, new byte[]{0x12, 0x34}, 0, 1));
        assertEquals(1234, Protocolo.convertSignalData(Protocolo.BCD, new byte[]{0x12, 0x34}, 0, 1));
        // In signed HEX the top bit of the first byte is the sign and the remaining bits are the
        // magnitude: 80 05 gives -5, not the two's complement -32763. A type that is neither HEX
        // nor BCD gives -1.
        assertEquals(-5, Protocolo.convertSignalData(Protocolo.HEX, new byte[]{(byte) 0x80, 5}, 0, 1));
        assertEquals(5, Protocolo.convertSignalData(Protocolo.HEX, new byte[]{0, 5}, 0, 1));
        assertEquals(-1, Protocolo.convertData((byte) 2, new byte[]{1}, 0, 0));
        assertEquals(-1, Protocolo.convertSignalData((byte) 2, new byte[]{1}, 0, 0));
    }

    @Test
    public void answerEchoingTheCommandIsDecoded()
    {
        // The request is only used to match the answer's command; nothing is read for it here.
        byte[] versao = device().msgVersao();
        assertEquals(Long.valueOf(0x0102), device(frame(Protocolo.RSP, Protocolo.VERSAO, Protocolo.HEX, 1, 2))
                .getLongMsgAnswer(versao));
        assertEquals(Long.valueOf(-5), device(frame(Protocolo.RSP, Protocolo.VERSAO, Protocolo.HEX, 0x80, 5))
                .getSignalLongMsgAnswer(versao));
        assertEquals(Byte.valueOf((byte) -1), device(frame(Protocolo.RSP, Protocolo.VERSAO, Protocolo.HEX, 0xFF))
                .getSignalByteMsgAnswer(versao));
        assertEquals(Byte.valueOf((byte) 3), device(frame(Protocolo.RSP, Protocolo.VERSAO, Protocolo.HEX, 3, 4))
                .getByteMsgAnswer(versao));
        assertArrayEquals(new byte[]{3, 4}, device(frame(Protocolo.RSP, Protocolo.VERSAO, Protocolo.HEX, 3, 4))
                .getByteArrayMsgAnswer(versao));
        byte[] time = device().msgTime();
        // BCD 26 12 17 decodes to 261217.
        assertEquals(Long.valueOf(261217), device(frame(Protocolo.RSP_HIM, Protocolo.TIME, Protocolo.BCD, 0x26, 0x12, 0x17))
                .getLongMsgAnswer(time));
        // The request and the answer reach the log as hex.
        assertTrue(logged.toString().contains("A2 01 00 00 "));
        assertTrue(logged.toString().contains("A3 01 00 02 01 02 "));
    }

    @Test
    public void wrongAnswersAreSkippedOrRefused()
    {
        byte[] versao = device().msgVersao();
        byte[] badCrc = frame(Protocolo.RSP, Protocolo.VERSAO, Protocolo.HEX, 9);
        // In a 7-byte frame index 5 is the first CRC byte, so flipping a bit there breaks the CRC.
        badCrc[5] ^= 1;
        byte[] otherCommand = frame(Protocolo.RSP, Protocolo.TIME, Protocolo.HEX, 8);
        byte[] wrongKind = frame(Protocolo.RSP_HIM, Protocolo.VERSAO, Protocolo.HEX, 7);
        byte[] good = frame(Protocolo.RSP, Protocolo.VERSAO, Protocolo.HEX, 1);
        // The bad CRC, the other command and the RSP_HIM answer to a CMD request are each skipped
        // in turn, so only the fourth frame is decoded.
        assertEquals(Long.valueOf(1), device(badCrc, otherCommand, wrongKind, good).getLongMsgAnswer(versao));

        Protocolo p = device(frame(Protocolo.ERRO, Protocolo.VERSAO, Protocolo.HEX, Protocolo.ERRO_COMANDO));
        assertFalse(p.sendAndWaitAck(versao));
        // The code carried by an ERRO frame is kept for getLastError after sendAndWaitAck returns
        // false.
        assertEquals(Protocolo.ERRO_COMANDO, p.getLastError());
    }

    @Test
    public void answerAfterStrayBytesIsReadFromItsFrame()
    {
        byte[] versao = device().msgVersao();
        byte[] stray = {0x55, 0x00};
        byte[] answer = frame(Protocolo.RSP, Protocolo.VERSAO, Protocolo.HEX, 0x80, 5);
        // The two leading bytes are passed over before the frame is read. The same data gives
        // 0x8005 = 32773 unsigned and -5 signed.
        assertEquals(Long.valueOf(0x8005), device(stray, answer).getLongMsgAnswer(versao));
        assertEquals(Long.valueOf(-5), device(stray, answer).getSignalLongMsgAnswer(versao));
        // getByteMsgAnswer gives the first data byte.
        assertEquals(Byte.valueOf((byte) 0x80), device(stray, answer).getByteMsgAnswer(versao));
        assertArrayEquals(new byte[]{(byte) 0x80, 5}, device(stray, answer).getByteArrayMsgAnswer(versao));

        Protocolo p = device(stray,
                frame(Protocolo.ERRO, Protocolo.VERSAO, Protocolo.HEX, Protocolo.ERRO_COMANDO));
        assertFalse(p.sendAndWaitAck(versao));
        assertEquals(Protocolo.ERRO_COMANDO, p.getLastError());
    }

    @Test
    public void lerHashGivesUpperCaseHexOrNothing() throws Exception
    {
        // Each byte becomes two hex digits, so 0A keeps its leading zero. An ERRO answer gives "".
        assertEquals("0ABCFF", device(frame(Protocolo.RSP, Protocolo.LE_HASH, Protocolo.HEX, 0x0A, 0xBC, 0xFF))
                .lerHash((byte) 1, "1", "2"));
        assertEquals("", device(frame(Protocolo.ERRO, Protocolo.LE_HASH, Protocolo.HEX, Protocolo.ERRO_VALOR))
                .lerHash((byte) 1, "1", "2"));
    }

    @Test
    public void noAnswerGivesUpAfterTheTries()
    {
        Protocolo p = device();
        // With a single try and an empty input, no answer arrives: lastError stays 0, and sent
        // holds the NOP exactly once.
        p.setConnection_tries(1);
        byte[] nop = p.msgNOP();
        assertFalse(p.sendAndWaitAck(nop));
        assertEquals(0, p.getLastError());
        assertArrayEquals(nop, sent.toByteArray());
    }
}
