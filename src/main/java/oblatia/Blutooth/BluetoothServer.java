/*
 * Publishes a Bluetooth serial-port service under a fixed UUID, then accepts clients in an endless
 * loop, starting one BluetoothReceiver thread per client with the same handler. The handler hears
 * the server state: NoConnectBluetooth before the service is opened, ConnectBluetooth once it is
 * open, Connect with each client's name, and ConnectOff when the server stops.
 */
package oblatia.Blutooth;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.bluetooth.RemoteDevice;
import javax.bluetooth.UUID;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;

public class BluetoothServer extends Thread {

    /**
     * false marks the string as a full 128-bit UUID rather than a short one.
     */
    private final UUID uuid = new UUID("8ce255c0525a11e0ac640800125c9a99", false);
    /**
     * A localhost btspp URL makes Connector.open return a notifier that advertises this service.
     */
    private final String connectionString = "btspp://localhost:" + uuid + ";name=RemoteBluetooth";
    private final IBluetoothServer handler;

    private StreamConnectionNotifier streamConnNotifier;
    /**
     * Only the latest client; earlier connections are owned and closed by their receivers.
     */
    private StreamConnection connection;

    public interface IBluetoothServer {

        void Connect(String name);

        void ConnectOff();

        void NoConnectBluetooth();

        void ConnectBluetooth();
    }

    public BluetoothServer(IBluetoothServer handler) {
        this.handler = handler;
    }

    /**
     * If opening fails, the notifier stays unset and the first accept in run throws, ending the
     * server through its catch block.
     */
    private void Connect() {
        try {
            ReConnect();

            streamConnNotifier = (StreamConnectionNotifier) Connector.open(connectionString);

            handler.ConnectBluetooth();

        } catch (Exception e) {
            System.err.println(e);
            handler.NoConnectBluetooth();
        }
    }

    private void ReConnect() {
        try {

            handler.NoConnectBluetooth();

            // On the first call the notifier is still null; the resulting exception is swallowed
            // by the empty catch.
            streamConnNotifier.close();
        } catch (Exception e) {
        }
    }

    @Override
    public void run() {
        try {
            Connect();
            while (true) {
                //Wait for client connection
                connection = streamConnNotifier.acceptAndOpen();

                RemoteDevice dev = RemoteDevice.getRemoteDevice(connection);
                String name;
                try {
                    name = dev.getFriendlyName(true);
                } catch (IOException e) {
                    // the name is asked of the phone itself, which may not answer
                    name = dev.getBluetoothAddress();
                }
                System.out.println("Remote device address: " + dev.getBluetoothAddress());

                System.out.println("Remote device name: " + name);
                handler.Connect(name);

                // New client just connected
                BluetoothReceiver receiver = new BluetoothReceiver(connection, handler);
                // Daemon so open client threads do not keep the JVM alive.
                receiver.setDaemon(true);
                receiver.start();


            }

        } catch (Exception e) {
            handler.ConnectOff();
            // the server stops here: its service is closed and the icon shows it off
            ReConnect();
            try {
                // no client may have connected yet
                if (connection != null) {
                    connection.close();
                }
            } catch (IOException ex) {
                Logger.getLogger(BluetoothServer.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }
}
