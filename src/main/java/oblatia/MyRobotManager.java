package oblatia;

import java.awt.AWTException;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Carries out the phone's emulation commands: MOVE|dx|dy, CLICK|L|R, PRESS|L, RELEASE|L, SCROLL|n,
 * KEY|code[|code...], NUM_TRUE, NUM_FALSE. Anything else is ignored.
 */
public class MyRobotManager {

    private MyRobot robot;

    public MyRobotManager() {
        try {
            robot = new MyRobot();
        } catch (AWTException ex) {
            Logger.getLogger(MainFrame.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    public void Relise(String[] arrMSG) {
        if (clickIsNumLock(arrMSG[0])) {
            return;
        }
        switch (arrMSG[0]) {
            case "MOVE":
                Point pos = MouseInfo.getPointerInfo().getLocation();
                robot.mouseMove(pos.x + Integer.parseInt(arrMSG[1]), pos.y + Integer.parseInt(arrMSG[2]));
                break;
            case "CLICK":
                robot.mousePress(button(arrMSG[1]));
                robot.mouseRelease(button(arrMSG[1]));
                break;
            case "PRESS":
                robot.mousePress(button(arrMSG[1]));
                break;
            case "RELEASE":
                robot.mouseRelease(button(arrMSG[1]));
                break;
            case "SCROLL":
                robot.mouseWheel(Integer.parseInt(arrMSG[1]));
                break;
            case "KEY":
                int[] codes = new int[arrMSG.length - 1];
                for (int i = 0; i < codes.length; i++) {
                    codes[i] = Integer.parseInt(arrMSG[i + 1]);
                    codes[i] = MainFrame.IS_NUM_LOCK ? codes[i] : newKeyCodeIsNumLock(codes[i]);
                }
                if (codes.length == 1) {
                    robot.keyClick(codes[0]);
                    break;
                }
                for (int code : codes) {
                    robot.keyPress(code);
                }
                for (int i = codes.length - 1; i >= 0; i--) {
                    robot.keyRelease(codes[i]);
                }
                break;
            default:
                break;
        }
    }

    private int button(String name) {
        return name.equals("R") ? InputEvent.BUTTON3_DOWN_MASK : InputEvent.BUTTON1_DOWN_MASK;
    }

    private boolean clickIsNumLock(String info) {
        if (!MainFrame.IS_NUM_LOCK && info.equals("NUM_TRUE")) {
            robot.keyClick(KeyEvent.VK_NUM_LOCK);
            MainFrame.IS_NUM_LOCK = true;
            return true;
        } else if (MainFrame.IS_NUM_LOCK && info.equals("NUM_FALSE")) {
            robot.keyClick(KeyEvent.VK_NUM_LOCK);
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
