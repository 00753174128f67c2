package oblatia;

import java.awt.AWTException;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

/**
 * JPEG shots of a part of the screen that holds the pointer.
 */
public class ScreenShots {

    private MyRobot robot;
    private float compress = 1f;

    public ScreenShots() {
        try {
            robot = new MyRobot();
        } catch (AWTException ex) {
            Logger.getLogger(MainFrame.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    // JPEG quality, kept within 0..1
    public void setCompress(float compress) {
        this.compress = Math.max(0f, Math.min(1f, compress));
    }

    // x, y within the current screen
    public byte[] createScreenShots(int x, int y, int w, int h, float scale) {
        Rectangle screen = InfoPointerAndDevice.getCurrentScreenSize();
        BufferedImage shot = robot.createScreenCapture(new Rectangle(screen.x + x, screen.y + y, w, h));
        BufferedImage image = new BufferedImage(Math.round(w * scale), Math.round(h * scale), BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = image.createGraphics();
        graphics.drawImage(shot, 0, 0, image.getWidth(), image.getHeight(), null);
        graphics.dispose();

        ImageWriter jpgWriter = ImageIO.getImageWritersByFormatName("jpg").next();
        ImageWriteParam param = jpgWriter.getDefaultWriteParam();
        param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
        param.setCompressionQuality(compress);

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try (ImageOutputStream output = ImageIO.createImageOutputStream(baos)) {
            jpgWriter.setOutput(output);
            jpgWriter.write(null, new IIOImage(image, null, null), param);
        } catch (IOException ex) {
            Logger.getLogger(ScreenShots.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            jpgWriter.dispose();
        }
        return baos.toByteArray();
    }
}
