// Stand-in Bluetooth adapter for machines without one: BlueCove's emulator server (EmuServer),
// with its RMI registry and service bound to 127.0.0.1 only. Programs reach it with -Dbluecove.stack=emulator.
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.rmi.server.RMISocketFactory;

public class LoopbackEmuServer {

    public static void main(String[] args) throws Exception {
        System.setProperty("java.rmi.server.hostname", "127.0.0.1");
        RMISocketFactory.setSocketFactory(new RMISocketFactory() {
            @Override
            public Socket createSocket(String host, int port) throws IOException {
                return new Socket(host, port);
            }

            @Override
            public ServerSocket createServerSocket(int port) throws IOException {
                return new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
            }
        });
        com.intel.bluetooth.emu.EmuServer.main(args);
    }
}
