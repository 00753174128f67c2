package oblatia;

import java.awt.AWTException;
import java.awt.Robot;

public class MyRobot extends Robot {

    public MyRobot() throws AWTException {
        super();
    }

    public void keyClick(int keyCode) {
        keyPress(keyCode);
        keyRelease(keyCode);
    }
}
