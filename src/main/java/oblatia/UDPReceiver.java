package oblatia;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.util.Arrays;

import org.json.JSONObject;

public class UDPReceiver extends Thread {

    private String namePC = "";

    private int port;
    private InetAddress address;

    
    private final String key256_res = "eyesauron\nconnect PC\nkvazar3C273";
    private final String key128_res = "connect PC\n3C273";

    private final String key256_ans = "eyesauron\nanswers PC\nkvazar3C273";
    private final String key128_ans = "answers PC\n3C273";

    public UDPReceiver(InetAddress address, int port) {
        this.port = port;
        this.address = address;
         
        try {
            namePC = InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException ex) {
            System.out.println("Hostname can not be resolved");
        }
                
    }

    @Override
    public void run() {
        try (DatagramSocket receiver = new DatagramSocket(port, address)) {
            byte[] buf = new byte[80];
            DatagramPacket packet = new DatagramPacket(buf, buf.length);
            System.out.println("Start Receive");
            while (true) {
                receiver.receive(packet);

                //обработка пакета
                String msg = "";
                
                try {
                    msg = DecodeEncode.decodeAES(Arrays.copyOf(packet.getData(), packet.getLength()), key128_res);
                } catch (Exception e) {
                    System.err.println(e.getMessage());
                }
                JSONObject jsonObject = null;
                try {
                    jsonObject = new JSONObject(msg);
                } catch (Exception e) {
                    System.err.println("Error json : " + e.getMessage());
                }

                try {
                    if (jsonObject != null) {
                        if (!jsonObject.isNull("action") && !jsonObject.isNull("result") && jsonObject.getString("action").equals("search_pc") && jsonObject.getString("result").equals("ip_adress")) {
                            jsonObject = new JSONObject();
                            jsonObject.put("result", "you found me");
                            jsonObject.put("password", FXMLDocumentController.passwordActivity);
                            jsonObject.put("name", namePC);

                            byte[] clientMsg = DecodeEncode.encodeAES(jsonObject.toString(), key128_ans);

                            DatagramPacket packetSend = new DatagramPacket(clientMsg, clientMsg.length, new InetSocketAddress(packet.getAddress().getHostAddress(), port));
                            DatagramSocket sender = new DatagramSocket();
                            sender.send(packetSend);
                            sender.close();
                        }
                    }
                } catch (Exception ee) {
                    System.err.println("Error: " + ee.getMessage());
                }
            }
        } catch (Exception e) {
            System.err.println("Stop Receiver: " + e.getMessage());
        }
    }

}
