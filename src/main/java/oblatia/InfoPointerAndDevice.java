package oblatia;

import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;

/**
 * The screen that holds the pointer, and the pointer within it.
 */
public class InfoPointerAndDevice {

    public static Rectangle getCurrentScreenSize() {
        return MouseInfo.getPointerInfo().getDevice().getDefaultConfiguration().getBounds();
    }

    public static Point getPointerLocationRelative() {
        Point point = MouseInfo.getPointerInfo().getLocation();
        Rectangle screen = getCurrentScreenSize();
        point.translate(-screen.x, -screen.y);
        return point;
    }

    public static int getScreenResolution() {
        return Toolkit.getDefaultToolkit().getScreenResolution();
    }
}
