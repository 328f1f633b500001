/*
 * Modal Swing dialog that drives BluetoothClient2 through finding and connecting to a device. Its
 * center area swaps between three panels through switchMainPanel: the start panel with Buscar and
 * Ultimo, a wait panel, and the device list with an optional password. Buscar runs the client's
 * search on a worker thread, setDeviceList fills and shows the list, and Conectar hands the
 * selected row and password to the client on another thread. Ultimo reads a saved "URL%password"
 * string from the frame and reconnects with it, while saveFile stores the client's current URL
 * back through the frame.
 */
package meldaTia;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.bluetooth.RemoteDevice;
import javax.swing.AbstractListModel;
import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.WindowConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class BluetoothDlg extends JDialog
{
    /**
     * The client that performs the Bluetooth search and connection; its getFrame also supplies the
     * storage that saveToFile and openFile use.
     */
    BluetoothClient2 client;
    /**
     * The panel that currently sits in the center. switchMainPanel removes it before adding the
     * next, so it must always name the component actually there; the constructor starts it at
     * jPanelBuscar, which initComponents placed in the center.
     */
    JComponent mainPanel = null;
    /**
     * Holds a full connection URL, not a bare address: saveFile sets it from the client's open
     * connection and openFile from the frame's saved string, and connectLast passes it to
     * client.setDevice(String, String).
     */
    String bluetoothAddress;
    /**
     * Null until openFile or a ticked Conectar sets it; a null value makes the client skip
     * authentication.
     */
    String bluetoothPassword;
    /**
     * Creates new form BluetoothDlg
     */

    public BluetoothDlg(BluetoothClient2 client, JFrame frame)
    {
        // true makes the dialog modal, so while it is shown the owner frame takes no input.
        super(frame, true);

        initComponents();
        this.client = client;
        mainPanel = jPanelBuscar;
        this.setLocationRelativeTo(frame);

        // Conectar stays disabled until a row is selected; getSelectedIndex returns -1 when
        // nothing is, which disables it again.
        jListDevices.getSelectionModel().addListSelectionListener(new ListSelectionListener()
        {
            @Override
            public void valueChanged(ListSelectionEvent e)
            {
                jButtonConnect.setEnabled(jListDevices.getSelectedIndex() > -1);
            }
        });
    }

    /**
     * The content pane changes after the dialog is visible, so validate lays out the new component
     * and repaint redraws the area the old one covered.
     */
    private void switchMainPanel(JComponent newPanel)
    {
        if (null != mainPanel)
            getContentPane().remove(mainPanel);

        mainPanel = newPanel;
        getContentPane().add(mainPanel,BorderLayout.CENTER);
        validate();
        repaint();
    }

    /**
     * Rows are added in the Vector's order because Conectar passes the selected row number to the
     * client as an index into its device Vector. A device whose name lookup throws gets no row.
     */
    public void setDeviceList(Vector devices)
    {
        DefaultListModel model = new DefaultListModel();
        for(int i = 0; i < devices.size(); i++)
        {
            try
            {
                RemoteDevice rd = (RemoteDevice) devices.elementAt(i);
                // false lets the stack return a name it already holds instead of asking the
                // device; a null or empty result falls back to the Bluetooth address.
                String name = rd.getFriendlyName(false);
                if(null == name || name.isEmpty())
                {
                    name= rd.getBluetoothAddress();
                }
                model.addElement(name);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        jListDevices.setModel(model);
        switchMainPanel(jPanelSelectList);
    }
    
    /**
     * Passes address and password as two values; the frame decides how they are kept, and openFile
     * expects them back joined as address%password.
     */
    public void saveToFile()
    {
        client.getFrame().setAddressAndPass(bluetoothAddress, bluetoothPassword);
    }
    
    /**
     * The stored value has the form "address%password". The first field is the address and the
     * second is the password, which may be empty.
     */
    public void openFile()
    {
        String data = client.getFrame().getAddressAndPass();
        // The limit -1 keeps a trailing empty field, so "url%" yields a second, empty element and
        // text[1] exists; with no '%' at all the array has one element and text[1] throws.
        String text[]  = data.split("%", -1);
        bluetoothAddress = text[0];
        bluetoothPassword = text[1];
    }
    
    /**
     * Takes the URL of the open connection, which is null after finishConnection, and stores it
     * with the current password so Ultimo can reopen it later.
     */
    public void saveFile()
    {
        bluetoothAddress = client.getConnectionUrl();
        System.out.println(bluetoothAddress);
        saveToFile();
    }
       
       

     

                      
    private void initComponents()
    {

        jPanelWait = new JPanel();
        jProgressBarWait = new JProgressBar();
        jLabelWait = new JLabel();
        jPanelSelectList = new JPanel();
        jScrollPaneList = new JScrollPane();
        jListDevices = new JList();
        jPanelSenha = new JPanel();
        jCheckBoxSenha = new JCheckBox();
        jTextFieldSenha = new JTextField();
        jLabelTitle = new JLabel();
        jPanelWest = new JPanel();
        jPanelEast = new JPanel();
        jPanelBuscar = new JPanel();
        jLabelBuscar = new JLabel();
        jPanelBuscarButtons = new JPanel();
        jButtonBuscar = new JButton();
        jButtonUltimo = new JButton();
        jPanelButtons = new JPanel();
        jButtonConnect = new JButton();
        jButtonCancel = new JButton();

        jProgressBarWait.setMaximum(-1);
        jProgressBarWait.setIndeterminate(true);

        jLabelWait.setHorizontalAlignment(SwingConstants.CENTER);
        // Conectar and Ultimo rewrite this label to "Conectando", so the same wait panel serves
        // both searching and connecting.
        jLabelWait.setText("Buscando");

        GroupLayout jPanelWaitLayout = new GroupLayout(jPanelWait);
        jPanelWait.setLayout(jPanelWaitLayout);
        jPanelWaitLayout.setHorizontalGroup(
            jPanelWaitLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addComponent(jLabelWait, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
            .addComponent(jProgressBarWait, GroupLayout.Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
        );
        jPanelWaitLayout.setVerticalGroup(
            jPanelWaitLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanelWaitLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jLabelWait)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jProgressBarWait, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addContainerGap(53, Short.MAX_VALUE))
        );

        jPanelSelectList.setLayout(new BorderLayout());

        // Placeholder rows; setDeviceList replaces the model before the list panel is shown.
        jListDevices.setModel(new AbstractListModel() {
            String[] strings = { "Item 1", "Item 2", "Item 3", "Item 4", "Item 5" };
            public int getSize() { return strings.length; }
            public Object getElementAt(int i) { return strings[i]; }
        });
        // Single selection keeps getSelectedIndex to one row, the one handed to the client.
        jListDevices.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        jScrollPaneList.setViewportView(jListDevices);

        jPanelSelectList.add(jScrollPaneList, BorderLayout.CENTER);

        jPanelSenha.setBorder(BorderFactory.createTitledBorder("Senha"));
        jPanelSenha.setLayout(new FlowLayout(FlowLayout.LEFT, 5, 0));

        jCheckBoxSenha.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jCheckBoxSenhaActionPerformed(evt);
            }
        });
        jPanelSenha.add(jCheckBoxSenha);

        // Starts disabled and the checkbox toggles it; Conectar reads the field only while the box
        // is ticked.
        jTextFieldSenha.setEnabled(false);
        jTextFieldSenha.setPreferredSize(new Dimension(200, 25));
        jPanelSenha.add(jTextFieldSenha);

        jPanelSelectList.add(jPanelSenha, BorderLayout.SOUTH);

        // Closing through the window frame disposes the dialog, while Cancelar only hides it.
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

        jLabelTitle.setFont(new Font("Tahoma", Font.PLAIN, 36));
        jLabelTitle.setHorizontalAlignment(SwingConstants.CENTER);
        jLabelTitle.setText("Bluetooth");
        getContentPane().add(jLabelTitle, BorderLayout.NORTH);
        getContentPane().add(jPanelWest, BorderLayout.WEST);
        getContentPane().add(jPanelEast, BorderLayout.EAST);

        jPanelBuscar.setLayout(new BorderLayout());

        jLabelBuscar.setHorizontalAlignment(SwingConstants.CENTER);
        jLabelBuscar.setText("Para selecionar o dispositivo de leitura clique em buscar.");
        jLabelBuscar.setVerticalAlignment(SwingConstants.TOP);
        jPanelBuscar.add(jLabelBuscar, BorderLayout.NORTH);

        jButtonBuscar.setText("Buscar");
        jButtonBuscar.setMaximumSize(new Dimension(80, 80));
        jButtonBuscar.setPreferredSize(new Dimension(80, 80));
        jButtonBuscar.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonBuscarActionPerformed(evt);
            }
        });
        jPanelBuscarButtons.add(jButtonBuscar);

        jButtonUltimo.setText("Ultimo");
        jButtonUltimo.setMaximumSize(new Dimension(80, 80));
        jButtonUltimo.setPreferredSize(new Dimension(80, 80));
        jButtonUltimo.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonUltimoActionPerformed(evt);
            }
        });
        jPanelBuscarButtons.add(jButtonUltimo);

        jPanelBuscar.add(jPanelBuscarButtons, BorderLayout.CENTER);

        // The first center panel; the constructor records it as mainPanel.
        getContentPane().add(jPanelBuscar, BorderLayout.CENTER);

        jPanelButtons.setPreferredSize(new Dimension(400, 40));
        jPanelButtons.setLayout(new FlowLayout(FlowLayout.RIGHT));

        jButtonConnect.setText("Conectar");
        // Enabled by the selection listener added in the constructor.
        jButtonConnect.setEnabled(false);
        jButtonConnect.setPreferredSize(new Dimension(80, 23));
        jButtonConnect.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonConnectActionPerformed(evt);
            }
        });
        jPanelButtons.add(jButtonConnect);

        jButtonCancel.setText("Cancelar");
        jButtonCancel.setPreferredSize(new Dimension(80, 23));
        jButtonCancel.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonCancelActionPerformed(evt);
            }
        });
        jPanelButtons.add(jButtonCancel);

        getContentPane().add(jPanelButtons, BorderLayout.PAGE_END);

        pack();
    }

    private void jButtonBuscarActionPerformed(ActionEvent evt)
    {
        // Closes any open connection before searching, which also clears the client's connection
        // URL.
        client.finishConnection();
        // client.search runs off the event thread; its results come back through the client's
        // discovery callbacks.
        Thread t = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                client.search();
            }
        });
        t.start();
        switchMainPanel(jPanelWait);
        // Disabled so a second inquiry is not started while one runs; nothing in this class
        // enables it again.
        jButtonBuscar.setEnabled(false);
    }
    private void jButtonConnectActionPerformed(ActionEvent evt)
    {
        jLabelWait.setText("Conectando");
        switchMainPanel(jPanelWait);
        // When the box is unticked, bluetoothPassword keeps its earlier value: null at first, or
        // what openFile or an earlier Conectar set.
        if (jCheckBoxSenha.isSelected())
            bluetoothPassword = jTextFieldSenha.getText();

        // Authentication blocks, so it and the service search start on their own thread, as the
        // search does.
        final int index = jListDevices.getSelectedIndex();
        Thread t = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                client.setDevice(index,bluetoothPassword);
            }
        });
        t.start();
    }
    private void jButtonCancelActionPerformed(ActionEvent evt)
    {
        // Only hides the dialog; a search or connection already running on its thread is not
        // cancelled here, and the dialog keeps its state for the next showing.
        setVisible(false);
    }
    private void jCheckBoxSenhaActionPerformed(ActionEvent evt)
    {
        jTextFieldSenha.setEnabled(jCheckBoxSenha.isSelected());
    }
    private void jButtonUltimoActionPerformed(ActionEvent evt)
    {
        // Must run first so bluetoothAddress and bluetoothPassword hold the saved values.
        openFile();
        jLabelWait.setText("Conectando");
        switchMainPanel(jPanelWait);
        // Unlike Buscar and Conectar, this call runs on the event thread itself.
        connectLast();
    }

    /**
     * setDevice opens the saved URL, authenticates and starts a service search. connect() then
     * searches only when setDevice started none. This returns true unless an exception reaches
     * here. setDevice catches its own exceptions, so its failures show only as alerts.
     */
    public boolean connectLast()
    {
        try
        {
            client.setDevice(bluetoothAddress, bluetoothPassword);
            client.connect();
            return true;
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        return false;
    }


    /**
     * Built in initComponents; jPanelBuscar, jPanelSelectList and jPanelWait take turns in the
     * center through switchMainPanel.
     */
    private JButton jButtonBuscar;
    private JButton jButtonCancel;
    private JButton jButtonConnect;
    private JButton jButtonUltimo;
    private JCheckBox jCheckBoxSenha;
    private JLabel jLabelTitle;
    private JLabel jLabelBuscar;
    private JLabel jLabelWait;
    private JList jListDevices;
    private JPanel jPanelWest;
    private JPanel jPanelEast;
    private JPanel jPanelBuscarButtons;
    private JPanel jPanelButtons;
    private JPanel jPanelSenha;
    private JPanel jPanelBuscar;
    private JPanel jPanelSelectList;
    private JPanel jPanelWait;
    private JProgressBar jProgressBarWait;
    private JScrollPane jScrollPaneList;
    private JTextField jTextFieldSenha;

}
