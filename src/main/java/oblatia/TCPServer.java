package oblatia;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;

public class TCPServer extends Thread{     
    private int port;
    private InetAddress address;
    
    private String ip;
    private String NamePC;
    
    private int type; // 0 - connection, 1 - Emulation
    
    public static final int CONNECTION = 0;
    public static final int EMULATION = 1;

    public TCPServer(InetAddress address, int port,  int type) {
        this.port = port;
        this.address = address;
        this.type = type;
    }

    @Override
    public void run() {
        try (ServerSocket server = new ServerSocket()) {
            
            ip = address.getHostAddress();
            try {
                NamePC = InetAddress.getLocalHost().getHostName();
                System.out.println("HostAddress() : " + ip + "\ngetLocalHost().getHostAddress(): " + InetAddress.getLocalHost().getHostAddress());
            } catch (UnknownHostException e) {
                NamePC = ip;
            }

            server.bind(new InetSocketAddress(address, port), 5);

            Socket client;
            
            while (true) {                
                client = server.accept();
                
                switch(type)
                {
                    case CONNECTION:
                        TCPConnectionManager manager = new TCPConnectionManager(client);
                        manager.setDaemon(true);
                        manager.start();
                    break;
                    case EMULATION:
                        TCPReceiver emulation = new TCPReceiver(client);
                        emulation.setDaemon(true);
                        emulation.start();
                    break;
                }
                
            }
        } catch (Exception e) {
            System.err.println("Stop TCP server " + port + ": " + e.getMessage());
        }
    }
}
