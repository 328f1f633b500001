package meldaTia;

import java.awt.BorderLayout;
import java.util.Vector;
import java.util.prefs.Preferences;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

/**
 * Main window with the log. On start it shows the Bluetooth dialog and, once the dialog has closed
 * with a connection open, asks the device for its version through Protocolo. The client calls back
 * from its own threads, so the Swing work is handed to the event thread.
 */
public class Principal extends JFrame implements BluetoothFrameInterface, LogListenner
{
    BluetoothClient2 client;
    BluetoothDlg bluetoothDlg;
    Protocolo protocolo;
    JTextArea jTextAreaLog = new JTextArea(20, 60);
    Preferences prefs = Preferences.userNodeForPackage(Principal.class);

    public Principal()
    {
        super("meldaTia");
        setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
        jTextAreaLog.setEditable(false);
        getContentPane().add(new JScrollPane(jTextAreaLog), BorderLayout.CENTER);
        pack();

        client = new BluetoothClient2(this);
        bluetoothDlg = new BluetoothDlg(client, this);
    }

    public static void main(String[] args)
    {
        new Principal().start();
    }

    /**
     * Shows the window, then the modal dialog, and returns once the version exchange is done.
     */
    public void start()
    {
        setVisible(true);
        bluetoothDlg.setVisible(true);

        if (null != client.getInput())
        {
            protocolo = new Protocolo(client.getInput(), client.getOutput(), this);
            Long versao = protocolo.getLongMsgAnswer(protocolo.msgVersao());
            apendLnLog();
            apendLog("Versão: " + versao);
            apendLnLog();
        }
    }

    public void apendLog(final String data)
    {
        SwingUtilities.invokeLater(new Runnable()
        {
            @Override
            public void run()
            {
                jTextAreaLog.append(data);
            }
        });
    }

    public void apendLnLog()
    {
        apendLog("\n");
    }

    public void showAlertConnectionAlert(final String comment)
    {
        SwingUtilities.invokeLater(new Runnable()
        {
            @Override
            public void run()
            {
                JOptionPane.showMessageDialog(Principal.this, comment);
            }
        });
    }

    public void connectionCreated()
    {
        SwingUtilities.invokeLater(new Runnable()
        {
            @Override
            public void run()
            {
                bluetoothDlg.saveFile();
                bluetoothDlg.setVisible(false);
            }
        });
    }

    public void finishBluetoothDlg()
    {
        SwingUtilities.invokeLater(new Runnable()
        {
            @Override
            public void run()
            {
                bluetoothDlg.setVisible(false);
            }
        });
    }

    public void setDeviceList(final Vector devices)
    {
        SwingUtilities.invokeLater(new Runnable()
        {
            @Override
            public void run()
            {
                bluetoothDlg.setDeviceList(devices);
            }
        });
    }

    public String getAddressAndPass()
    {
        return prefs.get(BLUETOOTH_ADDRESS, "") + "%" + prefs.get(BLUETOOTH_PASSWORD, "");
    }

    /**
     * A null password, from a connection made without one, is kept as "".
     */
    public void setAddressAndPass(String address, String password)
    {
        prefs.put(BLUETOOTH_ADDRESS, address);
        prefs.put(BLUETOOTH_PASSWORD, null == password ? "" : password);
    }
}
