package oblatia;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Arrays;

public class UDPReceiverEmulation extends Thread {

    private int port;
    private InetAddress address;

    private final String key256 = "\neyesauron\nrun to PC\nkvazar3C273";
    private final String key196 = "eyesauron\nrn\nkvazar3C273";
    private final String key128 = "eyesauron\nkvazar";

    private StringBuilder msg;

    private MyRobotManager myRobotManager;

    public UDPReceiverEmulation(InetAddress address, int port) {
        this.port = port;
        this.address = address;

        msg = new StringBuilder();

        myRobotManager = new MyRobotManager();
    }

    @Override
    public void run() {
        try (DatagramSocket receiver = new DatagramSocket(port, address)) {
            byte[] buf = new byte[32];
            DatagramPacket packet = new DatagramPacket(buf, buf.length);

            while (true) {
                receiver.receive(packet);

                //обработка пакета
                msg.delete(0, msg.length());

                try {
                    msg.append(DecodeEncode.decodeAES(Arrays.copyOf(packet.getData(), packet.getLength()), key128));

                    String[] arrMSG = msg.toString().split("\\|"); // разбиваем присланный массив
                    if (arrMSG.length == 0) {
                        continue;
                    }
                    myRobotManager.Relise(arrMSG);

                } catch (Exception e) {
                    System.err.println(e.getMessage());
                }
            }
        } catch (Exception e) {
            System.err.println("Error Emulation: " + e.getMessage());
        }
    }
}
