package oblatia;

import java.awt.AWTException;
import java.awt.event.KeyEvent;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.logging.Level;
import java.util.logging.Logger;

public class UDPReceiverEmulation extends Thread {

    private MyRobot robot;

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

        try {
            robot = new MyRobot();
        } catch (AWTException ex) {
            Logger.getLogger(MainFrame.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    @Override
    public void run() {
        try {
            byte[] buf = new byte[32];
            DatagramPacket packet = new DatagramPacket(buf, buf.length);
            DatagramSocket receiver = new DatagramSocket(port, address);

            while (true) {
                receiver.receive(packet);

                //обработка пакета
                msg.delete(0, msg.length());
                msg.append(DecodeEncode.decodeAES(packet.getData(), key128));

                try {

                    String arrMSG[] = null;
                    String XY[] = null;
                    arrMSG = msg.toString().split("\\|"); // разбиваем присланный массив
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

    private boolean clickIsNumLock(String info) {
        if (!MainFrame.IS_NUM_LOCK && info.equals("NUM_TRUE")) {
            robot.keyClick(144);
            MainFrame.IS_NUM_LOCK = true;
            return true;
        } else if (MainFrame.IS_NUM_LOCK && info.equals("NUM_FALSE")) {
            robot.keyClick(144);
            MainFrame.IS_NUM_LOCK = false;
            return true;
        } else if (info.equals("NUM_TRUE") || info.equals("NUM_FALSE")) {
            return true;
        }
        return false;
    }

    private int newKeyCodeIsNumLock(int keyKode) {
        switch (keyKode) {
            case KeyEvent.VK_NUMPAD2:
                return KeyEvent.VK_DOWN;
            case KeyEvent.VK_NUMPAD4:
                return KeyEvent.VK_LEFT;
            case KeyEvent.VK_NUMPAD6:
                return KeyEvent.VK_RIGHT;
            case KeyEvent.VK_NUMPAD8:
                return KeyEvent.VK_UP;
            default:
                return keyKode;
        }
    }
}
