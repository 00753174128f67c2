package oblatia;

import java.awt.AWTException;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Socket;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class TCPReceiver extends Thread {

    private Socket client;

    private final String key128 = "eyesauron\nkvazar";

    private byte[] buf = new byte[2048];
    private ByteArrayOutputStream BAOS = new ByteArrayOutputStream();

    private InputStreamReader inputStreamReader;
    private BufferedReader br;

    private MyRobot robot;

    private ScreenShots screenShots;

    private int previousH, previousW;
    private float previousDK;

    private int DPI = 0;
    private int curCurX = -1, curCurY = -1;
    private int baseDPI = 96;
    
    private byte[] lastShot;
    
    private ProcessesPC allProcessPC;

    public TCPReceiver(Socket client) {
        this.client = client;
        DPI = Toolkit.getDefaultToolkit().getScreenResolution();
        screenShots = new ScreenShots();
        try {
            robot = new MyRobot();
        } catch (AWTException ex) {
            Logger.getLogger(MainFrame.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    @Override
    public void run() {
        byte[] arrbyte;
        String message = "";
        JSONObject jsonMessage = null;
        try {
            while (true) {
                //получение данных
                DataInputStream DIS = new DataInputStream(client.getInputStream());
                BAOS.reset();
                int allLen = DIS.readInt();
                int curLen = 0;
                do {
                    int cnt = DIS.read(buf, 0, Math.min(buf.length, allLen - curLen));
                    if (cnt != -1) {
                        curLen += cnt;
                        BAOS.write(buf, 0, cnt);
                    } else {
                        throw new Exception("-1 bytes");
                    }
                } while (curLen < allLen);

                //декодируем в строку
                arrbyte = BAOS.toByteArray();
                message = DecodeEncode.decodeAES(arrbyte, key128);
                //Вызов действий
                jsonMessage = null;
                try {
                    jsonMessage = new JSONObject(message);
                } catch (Exception e) {
                    BAOS.close();
                    client.close();
                    break;
                }

                if (jsonMessage.isNull("action")) {
                    break;
                }

                DataOutputStream DOS = new DataOutputStream(client.getOutputStream());

                if (jsonMessage.getString("action").equals("screen_magnifier")) {

                    int settingsPhoneKDPI = jsonMessage.getInt("dpi");// степень сжатия
                    float kdpi = (int) ((((settingsPhoneKDPI * 25f) + 100f) / 100f) * baseDPI);
                    kdpi = DPI / kdpi;
                    if (curCurX != -1 && curCurY != -1 && lastShot != null) {
                            DOS.writeInt(lastShot.length);//сообщим о размере
                            DOS.writeUTF(curCurX + "|" + curCurY);

                            DOS.write(lastShot);
                            DOS.flush();
                            
                           //получить курсор F
                                Point posCur = InfoPointerAndDevice.getPointerLocationRelative();
                                
                                curCurX = posCur.x;
                                curCurY = posCur.y;
                                
                                //реализация динамического среза
                                int h = jsonMessage.getInt("h");
                                int w = jsonMessage.getInt("w");
                                float dk = previousDK;

                                if (previousH != h || previousW != w
                                        || lastShot.length > 28000
                                        || (lastShot.length < 26000 && dk == 0)) {

                                    // Определяем Dynamic cut
                                    if (lastShot.length < 25000) {
                                        dk = 875f / lastShot.length;
                                    } else {
                                        dk = 0;
                                    }
                                }
                                
                                lastShot = shotImg(Math.round(w * kdpi), Math.round(h * kdpi), settingsPhoneKDPI, dk);
                                previousH = h;
                                previousW = w;
                                previousDK = dk;

                        continue;
                    }

                   //получить курсор F
                    Point posCur = InfoPointerAndDevice.getPointerLocationRelative();
                    curCurX = posCur.x;
                    curCurY = posCur.y;
                    System.out.println("xF = " + curCurX + ", yFac = " + curCurY);

                    //получение начальных данных
                    lastShot = shotImg(Math.round(jsonMessage.getInt("w") * kdpi), Math.round(jsonMessage.getInt("h") * kdpi), settingsPhoneKDPI, 0);
                    
                    DOS.writeInt(lastShot.length);//сообщим о размере
                    DOS.writeUTF(curCurX + "|" + curCurY);
                    DOS.flush();
                    
                    client.getOutputStream().write(lastShot, 0, lastShot.length);//send
                    continue;

                } else
                // Переход к поиску в браузере по ключевым словам
                if (jsonMessage.getString("action").equals("search_in_browser")) {
                    //Узнаем что искать
                    String url = jsonMessage.getString("value");
                    String typeSearch = jsonMessage.getString("type_search");
                    
                    jsonMessage = new JSONObject();
                    jsonMessage.put("answer", "1");
                    
                    //отправим ответ что получили ключ
                    byte[] ans = DecodeEncode.encodeAES(jsonMessage.toString(), key128);
                    DOS.writeInt(ans.length);//сообщим о размере
                    DOS.write(ans);
                    DOS.flush();
                    
                    //Открываем браузер по умолчанию с поиском по ключу
                    BrowserControl.openUrl(typeSearch, url);
                    break;
                } else 
                // Перехват запроса и возращение списка всех процессов на ПК
                if (jsonMessage.getString("action").equals("get_all_process")) {
                    if(allProcessPC == null){
                        // создаем нужный обработчик в зависимости от os !
                            if(MainFrame.OS == 100)
                            {
                                allProcessPC = new ProcessesPC.WinPr();
                            }else
                            if(MainFrame.OS == 101 ||  MainFrame.OS == 102)
                            {
                                allProcessPC = new ProcessesPC.UnixPr();
                            }
                    }
                    
                    JSONObject processes = new JSONObject();
                    ArrayList<String> allPr = allProcessPC.getAllProcess();
                    int n = 0;
                    for(String val : allPr) 
                    {
                        String[] arr =  val.split("\\ +");
                        StringBuilder title = new StringBuilder();
                        String id = "";
                        String size = "";
                        
                        for(int i = 0; i < arr.length; ++i)
                        {
                            if(MainFrame.OS == 100){
                                if(i < arr.length - 5)
                                {
                                    title.append(arr[i]);
                                }else
                                if(i == arr.length - 5){
                                    id = arr[i];
                                } else 
                                {
                                    if(i == arr.length - 2){
                                        size = arr[i] + arr[i + 1];
                                    }
                                }
                            } else 
                            if(MainFrame.OS == 101 ||  MainFrame.OS == 102)
                            {
                                if(i == 1){
                                    id = arr[i];
                                }
                                
                                if(i > 3){
                                    title.append(arr[i]);
                                }
                            }
                                
                        }
                        
                        JSONObject itemProcess = new JSONObject();
                        try{
                            itemProcess.append("name", title.toString());
                            itemProcess.append("id", id);
                            itemProcess.append("size", size);
                            
                            processes.append(String.valueOf(n++), itemProcess.toString());
                            
                        } catch ( JSONException ex){}
                    }
                    
                    //отправим список процессов
                    sendList(DOS, processes, n);
                    continue;
                } else 
                    if(jsonMessage.getString("action").equals("get_list_files"))
                    {
                        String path = jsonMessage.getString("directory_path");
                        File[] files = null;
                        if(path.equals("my_pc")){
                            files = File.listRoots();
                        } else {
                            File file = new File(path);
                            if(!file.exists() || file.isFile() || file.isDirectory()){
                                files = file.listFiles();
                            }
                        }
                        // a missing or unreadable folder has no entries
                        if(files == null){
                            files = new File[0];
                        }
                        JSONObject entries = new JSONObject();
                        int n = 0;
                        for(File entry : files)
                        {
                            JSONObject itemFile = new JSONObject();
                            itemFile.append("name", entry.getName());
                            itemFile.append("path", entry.getPath());
                            itemFile.append("folder", entry.isDirectory());
                            entries.append(String.valueOf(n++), itemFile.toString());
                        }
                        //отправим список файлов
                        sendList(DOS, entries, n);
                        continue;
                    }
                
                break;
            }
        } catch (EOFException ef) {
            System.err.println("TCP Emulation Разрыв соединения: " + ef.getMessage());
        } catch (Exception e) {
            System.err.println("TCP Emulation Разрыв соединения");
        }

        try {
            client.close();
            System.out.println("TCP Emulation Разрыв соединения");
        } catch (IOException ex) {
            Logger.getLogger(TCPConnectionManager.class.getName()).log(Level.SEVERE, null, ex);
        }

    }

    // {"num_result":[n],"result":[list]} in the framing of every answer
    private void sendList(DataOutputStream DOS, JSONObject list, int n) throws IOException {
        JSONObject jsonMessage = new JSONObject();
        jsonMessage.append("num_result", n);
        jsonMessage.append("result", list.toString());
        byte[] ans = DecodeEncode.encodeAES(jsonMessage.toString(), key128);
        DOS.writeInt(ans.length);//сообщим о размере
        DOS.write(ans);
        DOS.flush();
    }

    /**
     * Скриним и сжимаем изображение
     * @param w
     * @param h
     * @param settingsKdpi
     * @param dk
     * @return 
     */
    private byte[] shotImg(int w, int h, float settingsKdpi, float dk) 
    {   
        DPI = InfoPointerAndDevice.getScreenResolution();
        
        float compress = 0.15f + (settingsKdpi * 0.05f) + dk;

            //resolution display
            Rectangle displayRect = InfoPointerAndDevice.getCurrentScreenSize();
            int hW = displayRect.height;
            int wW = displayRect.width;

            float wh = (float) w / h;//4:3
            h = (hW > h) ? h : hW;
            w = Math.round(h * wh);

            int dx = Math.round(curCurX - (w / 2f));//center
            int dy = Math.round(curCurY - (h / 2f));//center

            dx = (wW < dx + w) ? wW - w : dx;//right edge
            dx = (dx < 0) ? 0 : dx;//left edge

            dy = (hW < dy + h) ? hW - h : dy;//bottom edge
            dy = (dy < 0) ? 0 : dy;//top edge

            curCurX = Math.round(curCurX - dx);
            curCurY = Math.round(curCurY - dy);

            if (h > hW) {
                h = hW;
            }
            if (w > wW) {
                w = wW;
            }

            //set compression
            screenShots.setCompress(compress);
        return screenShots.createScreenShots(dx, dy, w, h, 1.0f);
    }

}
