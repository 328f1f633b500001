/*
 * Runs the whole program against a device in a second JVM on the Bluetooth emulator and drives the
 * real dialog through Swing. The device process is started once for the class, and the tests wait
 * for its ready line. Principal.start blocks while its modal dialog is up, so each test runs it on
 * a separate thread, works the dialog from the test thread through the event thread, and then
 * joins that thread. Components are located by walking every showing window, and any wait polls
 * every 50 ms for at most 30 s.
 */
package meldaTia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The program as a user runs it: Principal with its real dialog, on the emulator, against the
 * reading device stand-in started in its own JVM. The emulator pairs with the PIN 1234 (pom.xml).
 */
public class PrincipalTest
{
    /**
     * Shared by every test: started once before the class and destroyed after it, so the device
     * and its stored seed outlive single tests.
     */
    static Process device;

    @BeforeClass
    public static void startDevice() throws Exception
    {
        final File out = new File("target/dispositivo.log");
        // Uses the running JVM's java binary and classpath, so the device's class and the emulator
        // classes resolve in the child process; its output goes to target/dispositivo.log.
        device = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
                System.getProperty("java.class.path"), "meldaTia.ReadingDeviceStub")
                .redirectErrorStream(true).redirectOutput(out).start();
        // The device prints "pronto" only after its SPP service is open, so a search started
        // earlier would find no service.
        waitFor(() -> new String(Files.readAllBytes(out.toPath()), "UTF-8").contains("pronto"));
    }

    @AfterClass
    public static void stopDevice()
    {
        device.destroy();
    }

    @Test
    public void buscarConectarThenUltimo() throws Exception
    {
        Principal principal = new Principal();
        // Returns at once; start itself ends only after the dialog closes and the version exchange
        // runs.
        Thread start = start(principal);
        conectar("1234");
        ended(start);

        String url = principal.client.getConnectionUrl();
        assertTrue(url.startsWith("btspp://"));
        // getAddressAndPass joins the saved URL and PIN with '%', so a URL u saved with PIN 1234
        // reads back as u%1234.
        assertEquals(url + "%1234", principal.getAddressAndPass());
        // The device answers the version with the bytes 1 and 0, which decode as 0x0100, that is
        // 256.
        assertTrue(log(principal).contains("Versão: 256"));
        principal.client.finishConnection();
        principal.dispose();

        // A restart: Ultimo opens the saved address without an inquiry.
        Principal again = new Principal();
        // Counts how often the address key is stored during the restart, to show the connection
        // was saved exactly once.
        final AtomicInteger saved = new AtomicInteger();
        again.prefs.addPreferenceChangeListener(e -> {
            if (BluetoothFrameInterface.BLUETOOTH_ADDRESS.equals(e.getKey()))
                saved.incrementAndGet();
        });
        start = start(again);
        click(find(AbstractButton.class, "Ultimo"));
        ended(start);
        assertEquals(url, again.client.getConnectionUrl());
        assertTrue(log(again).contains("Versão: 256"));
        // One service search, so one connection is made and saved, and nothing alerts.
        assertTrue(again.protocolo.getBooleanMsgAnswer(again.protocolo.msgNOP()));
        // With a null text, find matches any showing alert.
        assertNull(find(JOptionPane.class, null));
        assertEquals(1, saved.get());
        again.client.finishConnection();
        again.dispose();
    }

    @Test
    public void wrongPinAlertsAndDoesNotConnect() throws Exception
    {
        Principal principal = new Principal();
        Thread start = start(principal);
        // 9999 differs from the emulator's PIN, so pairing fails and no connection URL or stream
        // is set.
        conectar("9999");
        closeAlert("Erro senha!");
        assertNull(principal.client.getConnectionUrl());
        assertNull(principal.client.getInput());

        // Closing the dialog without a connection lets start return with a null input, which skips
        // the version request.
        click(find(AbstractButton.class, "Cancelar"));
        ended(start);
        assertFalse(log(principal).contains("Versão"));
        principal.dispose();
    }

    @Test
    public void ultimoToAnAbsentDeviceAlerts() throws Exception
    {
        Principal principal = new Principal();
        // Stored before start so that Ultimo reads this address; no device answers at it.
        principal.setAddressAndPass("btspp://0B1000000099:1", "1234");
        Thread start = start(principal);
        click(find(AbstractButton.class, "Ultimo"));
        closeAlert("Erro durante a conexão!");
        click(find(AbstractButton.class, "Cancelar"));
        ended(start);
        assertNull(principal.client.getInput());
        principal.dispose();
    }

    @Test
    public void savedWithoutPasswordOpensWithTwoFields()
    {
        Principal principal = new Principal();
        // The null password is stored as "", so the saved pair is the URL followed by a bare '%',
        // which the dialog must still read back as two fields.
        principal.setAddressAndPass("btspp://0B1000000000:1", null);
        principal.bluetoothDlg.openFile();
        assertEquals("btspp://0B1000000000:1", principal.bluetoothDlg.bluetoothAddress);
        assertEquals("", principal.bluetoothDlg.bluetoothPassword);
        principal.dispose();
    }

    /**
     * Runs Principal.start on its own thread, as main does, and waits for the dialog.
     */
    static Thread start(final Principal principal) throws Exception
    {
        // A modal dialog's setVisible(true) blocks until the dialog closes, so start cannot run on
        // the test thread.
        Thread start = new Thread(principal::start);
        start.start();
        // Until the dialog is showing, find would skip its components.
        waitFor(() -> principal.bluetoothDlg.isShowing());
        return start;
    }

    static void ended(Thread start) throws Exception
    {
        // Bounded so that a dialog left open fails the test instead of hanging it.
        start.join(30000);
        assertFalse(start.isAlive());
    }

    /**
     * Presses Buscar, picks the stand-in device once it is listed, ticks Senha with this PIN and
     * presses Conectar.
     */
    static void conectar(String pin) throws Exception
    {
        click(find(AbstractButton.class, "Buscar"));
        // The inquiry fills the list asynchronously; the list must exist and hold exactly the one
        // device before it is selected.
        waitFor(() -> null != find(JList.class, null) && 1 == find(JList.class, null).getModel().getSize());
        SwingUtilities.invokeAndWait(() -> {
            find(JList.class, null).setSelectedIndex(0);
            // The check box is matched by its empty button text.
            find(JCheckBox.class, "").doClick();
            find(JTextField.class, null).setText(pin);
        });
        click(find(AbstractButton.class, "Conectar"));
    }

    static void click(AbstractButton button) throws Exception
    {
        // invokeAndWait returns only after the click's listeners have run on the event thread.
        SwingUtilities.invokeAndWait(button::doClick);
    }

    static String log(Principal principal) throws Exception
    {
        // Appends are queued on the event thread; this waits for them.
        SwingUtilities.invokeAndWait(() -> { });
        return principal.jTextAreaLog.getText();
    }

    /**
     * Waits for the alert with this message and closes it.
     */
    static void closeAlert(String message) throws Exception
    {
        waitFor(() -> null != find(JOptionPane.class, message));
        // Setting the pane's value closes the dialog that showMessageDialog built and lets the
        // thread that opened it go on.
        SwingUtilities.invokeAndWait(() -> find(JOptionPane.class, message).setValue(JOptionPane.OK_OPTION));
    }

    /**
     * The first showing component of this type whose text (a button's, or an alert's message)
     * is the given one; any text matches when it is null.
     */
    static <T extends Component> T find(Class<T> type, String text)
    {
        // Breadth-first from every window; a component that is not showing is skipped together
        // with its children, so dialogs disposed by earlier tests are ignored.
        List<Component> todo = new ArrayList<Component>();
        for (Window w : Window.getWindows())
            todo.add(w);
        while (!todo.isEmpty())
        {
            Component c = todo.remove(0);
            if (!c.isShowing())
                continue;
            // With a non-null text, a component that is neither a button nor an option pane never
            // matches.
            if (type.isInstance(c) && (null == text
                    || c instanceof AbstractButton && text.equals(((AbstractButton) c).getText())
                    || c instanceof JOptionPane && text.equals(((JOptionPane) c).getMessage())))
                return type.cast(c);
            if (c instanceof Container)
                for (Component child : ((Container) c).getComponents())
                    todo.add(child);
        }
        return null;
    }

    static void waitFor(Callable<Boolean> condition) throws Exception
    {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.call())
        {
            // fail throws an AssertionError, which ends the loop.
            if (System.currentTimeMillis() > end)
                fail("Tempo esgotado");
            Thread.sleep(50);
        }
    }
}
