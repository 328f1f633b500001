/*
 * Answers Protocolo frames as an emulated reader: main sets the BlueCove emulator properties
 * before LocalDevice is first obtained, opens a discoverable SPP service and starts one thread per
 * accepted connection. Each thread reads a four-byte header, then the data length it gives plus
 * two trailing bytes, and writes what answer returns; answer checks the frame by recomputing its
 * CRC and dispatches on the command byte. The SEMENTE seed is one static field shared by every
 * connection.
 */
package meldaTia;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.LocalDevice;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;

/**
 * Stand-in for the reading device: one device on BlueCove's emulator stack that starts the
 * emulator's RMI registry, is discoverable and offers an SPP service. Each connection is answered
 * on its own thread, one Protocolo frame at a time.
 */
public class ReadingDeviceStub implements Runnable
{
    static final byte[] VERSION = {1, 0};
    /**
     * The seed kept by SEMENTE; null until the first one.
     */
    static byte[] semente;

    StreamConnection conn;

    ReadingDeviceStub(StreamConnection conn)
    {
        this.conn = conn;
    }

    public static void main(String[] args) throws Exception
    {
        System.setProperty("bluecove.stack", "emulator");
        System.setProperty("bluecove.emulator.class", "com.intel.bluetooth.BluetoothEmulatorStub");
        System.setProperty("bluecove.emu.rmiRegistry", "true");
        LocalDevice local = LocalDevice.getLocalDevice();
        local.setDiscoverable(DiscoveryAgent.GIAC);
        StreamConnectionNotifier notifier = (StreamConnectionNotifier) Connector.open(
                "btspp://localhost:1101;name=Leitor");
        System.out.println("Leitor " + local.getBluetoothAddress() + " pronto");
        while (true)
        {
            new Thread(new ReadingDeviceStub(notifier.acceptAndOpen())).start();
        }
    }

    /**
     * Reads frames until the connection closes and writes one answer for each.
     */
    public void run()
    {
        try
        {
            DataInputStream in = conn.openDataInputStream();
            DataOutputStream out = conn.openDataOutputStream();
            while (true)
            {
                byte[] head = new byte[4];
                in.readFully(head);
                byte[] msg = Arrays.copyOf(head, 6 + (head[3] & 0xFF));
                in.readFully(msg, 4, msg.length - 4);
                out.write(answer(msg));
                out.flush();
            }
        }
        catch (IOException e)
        {
            System.out.println("Conexão encerrada: " + e);
        }
    }

    static byte[] answer(byte[] msg)
    {
        byte[] check = msg.clone();
        Protocolo.fillCRC(check);
        if (!Arrays.equals(check, msg))
            return frame(Protocolo.ERRO, msg[1], Protocolo.HEX, new byte[]{Protocolo.ERRO_CRC});

        byte rsp = Protocolo.CMD_HIM == msg[0] ? Protocolo.RSP_HIM : Protocolo.RSP;
        byte[] data = Arrays.copyOfRange(msg, 4, msg.length - 2);
        switch (msg[1])
        {
            case Protocolo.NOP:
                return frame(rsp, msg[1], Protocolo.HEX, new byte[0]);
            case Protocolo.VERSAO:
                return frame(rsp, msg[1], Protocolo.HEX, VERSION);
            case Protocolo.SERIAL:
                return frame(rsp, msg[1], Protocolo.HEX, hexToBytes(localAddress()));
            case Protocolo.TIME:
                // Decimal digits read as hex digits give their BCD bytes.
                return frame(rsp, msg[1], Protocolo.BCD,
                        hexToBytes(new SimpleDateFormat("yyMMddHHmmss").format(new Date())));
            case Protocolo.SEMENTE:
                semente = data;
                return frame(rsp, msg[1], Protocolo.HEX, new byte[0]);
            case Protocolo.LE_HASH:
                if (null == semente)
                    return frame(Protocolo.ERRO, msg[1], Protocolo.HEX, new byte[]{Protocolo.ERRO_VALOR});
                try
                {
                    MessageDigest sha = MessageDigest.getInstance("SHA-1");
                    sha.update(semente);
                    return frame(rsp, msg[1], Protocolo.HEX, sha.digest(data));
                }
                catch (Exception e)
                {
                    throw new IllegalStateException(e);
                }
            default:
                return frame(Protocolo.ERRO, msg[1], Protocolo.HEX, new byte[]{Protocolo.ERRO_COMANDO});
        }
    }

    static String localAddress()
    {
        try
        {
            return LocalDevice.getLocalDevice().getBluetoothAddress();
        }
        catch (Exception e)
        {
            throw new IllegalStateException(e);
        }
    }

    static byte[] hexToBytes(String hex)
    {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++)
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        return bytes;
    }

    static byte[] frame(byte start, byte command, byte type, byte[] data)
    {
        byte[] msg = new byte[6 + data.length];
        msg[0] = start;
        msg[1] = command;
        msg[2] = type;
        msg[3] = (byte) data.length;
        System.arraycopy(data, 0, msg, 4, data.length);
        Protocolo.fillCRC(msg);
        return msg;
    }
}
