package meldaTia;

import com.intel.bluetooth.RemoteDeviceHelper;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

/**
 * Discovery listener for one connection cycle. Inquiry callbacks fill devices. Service-search
 * callbacks open the stream connection and report to principal.
 */
public class BluetoothClient2 implements DiscoveryListener
{
    private LocalDevice local_device;
    private BluetoothFrameInterface principal;
    private UUID uuid;
    private DiscoveryAgent disc_agent;
    private Vector devices;
    private ServiceRecord service;
    private RemoteDevice otherDevice;
    private DataInputStream input;
    private DataOutputStream output;
    private boolean deviceChosen; 
    private boolean connect;
    String connectionUrl;
    StreamConnection conn;
    
    int readThreadNumber = -1;
    public byte[] buffer = new byte[1024];
    public int bufferSize = 0;
    public int lastEnd = -1;
    public int lastBegin = 0;

    /**
     * Id from the last stored searchServices call. 0 means there is no search to cancel; it is
     * cleared when that search completes.
     */
    int transactionID = 0;
    public BluetoothClient2(BluetoothFrameInterface principal) 
    {
        this.principal = principal;
    }

    /**
     * Starts an asynchronous inquiry and returns at once. Results arrive through deviceDiscovered
     * and inquiryCompleted. Both flags are reset so an earlier choice does not carry over.
     */
    public void search()
    {
        devices = new Vector();
        deviceChosen = false;
        connect = false;
        try 
        {
            local_device = LocalDevice.getLocalDevice();

            disc_agent = local_device.getDiscoveryAgent(); 
            // Cancels a pending service search first, so its callbacks cannot fire during the new
            // inquiry.
            if( 0 != transactionID)
                disc_agent.cancelServiceSearch(transactionID); 
            if(local_device.getDiscoverable() != DiscoveryAgent.GIAC)
                local_device.setDiscoverable(DiscoveryAgent.GIAC);
            disc_agent.startInquiry(DiscoveryAgent.GIAC, this);
            
            // Set after startInquiry returns. Service searches read it only later, from
            // completeConnection or searchAndWait.
            uuid = new UUID(3);
             
        } 
        catch (Exception e) 
        {
               
            // Any failure here, including a missing adapter, closes the dialog before the alert.
            e.printStackTrace();
            principal.finishBluetoothDlg();
            principal.showAlertConnectionAlert("Bluetooth não encontrado!");
        }
    }

    public BluetoothFrameInterface getFrame()
    {
        return principal;
    }

    /**
     * Starts the service search on otherDevice only once connect is set and no search is pending.
     * The id is kept so a later search can cancel it. Results arrive in servicesDiscovered and
     * serviceSearchCompleted.
     */
    public void completeConnection()
    {
        try
        {
            if (connect && null != disc_agent && 0 == transactionID)
            {
                transactionID = disc_agent.searchServices(new int[]{0x100}, new UUID[]{uuid}, otherDevice, this);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Blocking form of search. It spins until deviceChosen is set, either by setDevice or by
     * inquiryCompleted when nothing was found. It then waits two seconds before the service
     * search.
     */
    public void searchAndWait()
    {
        devices = new Vector();
        deviceChosen = false;
        connect = false;
        try 
        {
            local_device = LocalDevice.getLocalDevice();

            disc_agent = local_device.getDiscoveryAgent(); 
            if( 0 != transactionID)
                disc_agent.cancelServiceSearch(transactionID); 
            if(local_device.getDiscoverable() != DiscoveryAgent.GIAC)
                local_device.setDiscoverable(DiscoveryAgent.GIAC);
            disc_agent.startInquiry(DiscoveryAgent.GIAC, this);

            uuid = new UUID(3);
            
            long i = 0;
            
            while (!deviceChosen)
            {
                i++;
                System.out.println(""+i);
            }
            
            
            try {
                Thread.sleep(2000);
            } catch (java.lang.InterruptedException ex) {
                // Restore the interrupted status
                Thread.currentThread().interrupt();
            }
            System.out.println("passou");
            // connect stays false when the inquiry found nothing, so no service search starts.
            if (connect)
            {
                transactionID = disc_agent.searchServices(new int[]{0x100}, new UUID[]{uuid}, otherDevice, this);
            }
        }
        catch (Exception e) 
        {
            e.printStackTrace();
        }


    }

    /**
     * Searches otherDevice again without an inquiry. otherDevice must already be set through
     * setDevice. Both flags are set first so completeConnection proceeds, unless the search
     * setDevice started is still pending.
     */
    public void connect ()
    {
        devices = new Vector();
        deviceChosen = true;
        connect = true;
        try 
        {
            local_device = LocalDevice.getLocalDevice();

            disc_agent = local_device.getDiscoveryAgent(); 
            if(local_device.getDiscoverable() != DiscoveryAgent.GIAC)
                local_device.setDiscoverable(DiscoveryAgent.GIAC);

            uuid = new UUID(3);
            completeConnection();
        }
        catch (Exception e) 
        {
            e.printStackTrace();
        }
    }

    /**
     * Appended in discovery order. The dialog lists devices in this order, so its selected index
     * maps back here.
     */
    public void deviceDiscovered(RemoteDevice remote_device, DeviceClass device_class)
    {
        devices.addElement(remote_device);
    }
    
    public void inquiryCompleted(int disc_type)
    {
        switch(disc_type)
        {
              case DiscoveryListener.INQUIRY_ERROR:
                   principal.showAlertConnectionAlert("Erro durante a busca!");
                   // falls through: the devices found so far are still listed
              case DiscoveryListener.INQUIRY_COMPLETED:
                   principal.setDeviceList(devices);
                   // With nothing found, deviceChosen is set so searchAndWait stops waiting.
                   // connect stays false.
                   if(devices.size() <=0)
                   {
                        deviceChosen= true;
                   }
                   break;

              case DiscoveryListener.INQUIRY_TERMINATED:
                   principal.showAlertConnectionAlert("Busca Cancelada!");
                   break;
        }
    }
    /**
     * On success, opens the stream from the record kept by servicesDiscovered.
     */
    public void serviceSearchCompleted(int disc_id, int disc_type)
    {
        transactionID = 0;
        switch(disc_type)
        {
              case DiscoveryListener.SERVICE_SEARCH_COMPLETED:
                
                try 
                {
                    // URL with no authentication, no encryption and no master role required.
                    if(!createConnection(service.getConnectionURL(ServiceRecord.NOAUTHENTICATE_NOENCRYPT, false)))
                    {                
                        principal.showAlertConnectionAlert("Erro durante a conexão!");                   
                    }
                    else
                    {
                        principal.connectionCreated();
                    }
                }
                catch (Exception e) 
                {
                    e.printStackTrace();
                    principal.showAlertConnectionAlert("Erro durante a conexão!");                   
                }
                break;
              case DiscoveryListener.SERVICE_SEARCH_TERMINATED:
                   principal.showAlertConnectionAlert("Busca Cancelada!");
                   break;

              case DiscoveryListener.SERVICE_SEARCH_ERROR:
                   principal.showAlertConnectionAlert("Erro durante a busca!");
                   break;
              case DiscoveryListener.SERVICE_SEARCH_NO_RECORDS:
                   
                   // No records, but a URL kept from an earlier createConnection still counts as
                   // connected.
                   if(null == getConnectionUrl())
                   {
                       principal.finishBluetoothDlg();
                       principal.showAlertConnectionAlert("Disposivo sem conexão!");
                   }
                   else
                   {
                        principal.connectionCreated();
                   }
                   break;
              case DiscoveryListener.SERVICE_SEARCH_DEVICE_NOT_REACHABLE:
                   
                   principal.finishBluetoothDlg();
                   principal.showAlertConnectionAlert("Dispositvo não preparado!");
                   break;
        }
    }
        
    /**
     * An open connection is closed first. connectionUrl is replaced before opening, so it holds the
     * new URL even when this returns false. Any exception yields false.
     */
    public boolean createConnection(String bluetoothUrl)
    {
        try 
        {
            finishConnection();
            connectionUrl = bluetoothUrl;
            conn = (StreamConnection) Connector.open(connectionUrl);
            setInput(conn.openDataInputStream());
            setOutput(conn.openDataOutputStream());
            return true;
        }
        catch (Exception e) 
        {
            System.out.println("Erro de conexão!");
            e.printStackTrace();
            return false;

        }
    }

    /**
     * Closes input, then output, then the connection. The first exception skips the remaining
     * closes. Only connectionUrl is cleared.
     */
    public void finishConnection()
    {
        connectionUrl = null;
        try
        {
            if(null != getInput())
                getInput().close();
            if(null != getOutput())
                getOutput().close();
            if(null != conn)
                conn.close();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
     }

    public RemoteDevice getDevice()
    {
        return otherDevice;
    }
    
    /**
     * Keeps only the first record of each batch. A later batch replaces it.
     */
    public void servicesDiscovered(int disc_id,ServiceRecord[] servRecord)
    {
        service = servRecord[0];
    }

    /**
     * Index into devices, in the order the dialog listed them.
     */
    public void setDevice(int deviceIndex, String senha)
    {
        setDevice((RemoteDevice)devices.elementAt(deviceIndex),senha);
    }

    /**
     * deviceAddress is a full connection URL, such as one saved from getConnectionUrl. The device
     * is taken from the connection opened with it. When it cannot be opened, this alerts and
     * returns.
     */
    public void setDevice(String deviceAddress, String senha)
    {
        if (!createConnection(deviceAddress))
        {
            principal.showAlertConnectionAlert("Erro durante a conexão!");
            return;
        }
        try
        {
            setDevice(RemoteDeviceHelper.implGetRemoteDevice(conn),senha);
        }
        catch (IOException ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * A null password skips authentication. A failed or throwing authentication alerts and returns
     * before the flags are set, so no service search starts.
     */
    public void setDevice(RemoteDevice device, String senha)
    {
        otherDevice = device;
       
        try
        {
            if (null != senha && !RemoteDeviceHelper.authenticate(otherDevice, senha))
            {
                principal.showAlertConnectionAlert("Erro senha!");
                System.out.println("erro senha");
                return;
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            principal.showAlertConnectionAlert("Erro senha!");
            System.out.println("erro senha");
            return;
        }

        deviceChosen = true;
        connect = true;
        completeConnection();
    }

        /**
     * @return the connectionUrl
     */
    public String getConnectionUrl() 
    {
        return connectionUrl;
    }

        /**
     * @return the input
     */
    public DataInputStream getInput() 
    {
        return input;
    }

    /**
     * @param input the input to set
     */
    public void setInput(DataInputStream input) 
    {
        this.input = input;
    }

        /**
     * @return the output
     */
    public DataOutputStream getOutput() 
    {
        return output;
    }

    /**
     * @param output the output to set
     */
    public void setOutput(DataOutputStream output) 
    {
        this.output = output;
    }



}
