package oblatia;

import java.awt.AWTException;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Socket;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

import org.json.JSONObject;

public class TCPConnectionManager extends Thread {

    private Socket client;

    private byte[] buf = new byte[1024];
    private ByteArrayOutputStream BAOS = new ByteArrayOutputStream();

    //ключи для шиврования
    private final String key128_res = "connect PC\n3C273";
    private final String key128_ans = "answers PC\n3C273";
    //-------------------------

    private InputStreamReader inputStreamReader;
    private BufferedReader br;

    private MyRobot robot;
    private boolean authenticated;

    public TCPConnectionManager(Socket client) {
        this.client = client;
        try {
            robot = new MyRobot();
        } catch (AWTException ex) {
            Logger.getLogger(MainFrame.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    @Override
    public void run() {
        byte[] arrbyte;
        String str;

        try {

            while (true) {
                DataInputStream DIS = new DataInputStream(client.getInputStream());
                BAOS.reset();
                int allLen = DIS.readInt();
                int curLen = 0;
                do {
                    int cnt = client.getInputStream().read(buf, 0, Math.min(buf.length, allLen - curLen));
                    if (cnt != -1) {
                        curLen += cnt;
                        BAOS.write(buf, 0, cnt);
                    } else {
                        throw new Exception("-1 bytes received");
                    }
                } while (curLen < allLen);

                //1
                arrbyte = BAOS.toByteArray();
                str = DecodeEncode.decodeAES(arrbyte, key128_res);

                JSONObject jsonMessage = null;
                try {
                    jsonMessage = new JSONObject(str);
                } catch (Exception e) {
                    System.err.println("TCP json: " + e.getMessage());
                    client.close();
                    break;
                }

                if (!jsonMessage.isNull("action")) {

                    JSONObject answer = new JSONObject();

                    //получение начальных данных
                    if (jsonMessage.getString("action").equals("connect")) {
                        // получаем зашифрованные данные
                        if (!jsonMessage.isNull("result") && jsonMessage.getString("result").equals("info_password")) {
                            answer.put("result", "info_password");
                            answer.put("value", FXMLDocumentController.passwordActivity);// значения пароля
                            answer.put("port", FXMLDocumentController.PORT_UDP_EMULATION);
                            answer.put("VApp", 8);

                            answer.put("disW", FXMLDocumentController.WIDTH);//ширина экрана
                            answer.put("disH", FXMLDocumentController.HEIGHT);//высота экрана

                            //2
                            arrbyte = DecodeEncode.encodeAES(answer.toString(), key128_ans);
                            client.getOutputStream().write(arrbyte);
                        // проверка пароля
                        } else if (!jsonMessage.isNull("result") && jsonMessage.getString("result").equals("authentication")) {
                            answer.put("result", "authentication");
                            answer.put("port", FXMLDocumentController.PORT_UDP_EMULATION);
                            authenticated = (FXMLDocumentController.passwordActivity)
                                           ? ((jsonMessage.getString("password").equals(FXMLDocumentController.valuePassword) || FXMLDocumentController.valuePassword.isEmpty())) : true;
                            answer.put("value", authenticated);
                            answer.put("VApp", 8);

                            answer.put("disW", FXMLDocumentController.WIDTH);//ширина экрана
                            answer.put("disH", FXMLDocumentController.HEIGHT);//высота экрана

                            //2
                            arrbyte = DecodeEncode.encodeAES(answer.toString(), key128_ans);
                            client.getOutputStream().write(arrbyte);
                        }

                    } else if (jsonMessage.getString("action").equals("remote_desc")) {
                        // while the password is on, the screen goes only to a client that gave it
                        if (FXMLDocumentController.passwordActivity && !authenticated) {
                            break;
                        }

                        DataOutputStream DOS = new DataOutputStream(client.getOutputStream());
                        //PosCur
                        Point posCur = MouseInfo.getPointerInfo().getLocation();
                        //Create shot desktop
                        byte[] screenData = createScreenShots();
                        DOS.writeInt(screenData.length);
                        DOS.writeUTF(posCur.x + "|" + posCur.y);
                        DOS.flush();

                        client.getOutputStream().write(screenData, 0, screenData.length);

                    }
                }
            }
        } catch (Exception e) {
            System.err.println("TCP Разрыв соединения");
        }

        try {
            client.close();
        } catch (IOException ex) {
            Logger.getLogger(TCPConnectionManager.class.getName()).log(Level.SEVERE, null, ex);
        }

    }

    /**
     * Обрезаем изображение
     *
     * @param originalImgage изображение
     * @param x X относительно изображения
     * @param y Y относительно изображения
     * @param w ширина
     * @param h высота
     * @return
     */
    private  BufferedImage crop(BufferedImage originalImgage, int x, int y, int w, int h) {
        return originalImgage.getSubimage(x, y, w, h);
    }

    private byte[] createScreenShots() {
        try {
            //Get resolution display
            Rectangle rectangle = InfoPointerAndDevice.getCurrentScreenSize();

            //Get screen
            BufferedImage image = robot.createScreenCapture(rectangle);

            ByteArrayOutputStream baos = new ByteArrayOutputStream();

            //Set default image writer for Jpeg
            ImageWriter jpgWriter = ImageIO.getImageWritersByFormatName("jpg").next();
            ImageWriteParam jpgWriteParam = jpgWriter.getDefaultWriteParam();

            jpgWriteParam.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
            jpgWriteParam.setCompressionQuality(0.6f);

            ImageIO.setUseCache(false);


            ImageOutputStream outputStream = ImageIO.createImageOutputStream(baos);

            jpgWriter.setOutput(outputStream);
            IIOImage outputImage = new IIOImage(crop(image, 0, 0, rectangle.width, rectangle.height), null, null);

            jpgWriter.write(null, outputImage, jpgWriteParam);
            outputStream.close();
            jpgWriter.dispose();

            baos.flush();
            return baos.toByteArray();
        } catch (IOException ex) {
            Logger.getLogger(FXMLDocumentController.class.getName()).log(Level.SEVERE, null, ex);
        }
        return new byte[0];
    }

}
