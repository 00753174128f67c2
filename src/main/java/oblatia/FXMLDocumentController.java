package oblatia;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.TrayIcon;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.Cursor;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.PasswordField;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.scene.text.Text;
import javafx.util.Duration;

import oblatia.Blutooth.BluetoothServer;

/**
 * Controller for the main window. It loads the saved settings, picks free ports, starts the UDP,
 * TCP and Bluetooth servers, and shows Bluetooth state through the BluetoothServer callbacks.
 */
public class FXMLDocumentController implements Initializable,BluetoothServer.IBluetoothServer {
    
    /**
     * checkPort may raise these during initialize, so other classes must read them only after
     * that. The value 6010 is also the default tested when deciding whether to show grid_new_port.
     */
    public static int PORT_CONNECTEION = 6010;
    public static int PORT_UDP_EMULATION = 8012;
    public static int WIDTH ;
    public static int HEIGHT ;
    private static InetAddress In_ADRESS;
    private double xOffset;
    private double yOffset;
    /**
     * These are shared through statics. valuePassword holds the stored password at start and is
     * refreshed each time the password is locked.
     */
    public static boolean passwordActivity=false;
    public static String valuePassword = "";
    private Image img_lock;
    private Image img_lock_open;
    
    private BluetoothServer bluetoothServer;
    
    @FXML
    private Text label_name;
    @FXML
    private Text label_ip;
    @FXML
    private Button btn_close;
    @FXML
    private Button btn_pessword;
    @FXML
    private GridPane header_info;
    @FXML
    private PasswordField tb_password;
    @FXML
    private ImageView img_app;
    @FXML
    private CheckBox ch_autorun;
    @FXML
    private Text info_oc;
    @FXML
    private BorderPane border_content;
    @FXML
    private Text lb_ip_external;
    @FXML
    private GridPane grid_new_port;
    @FXML
    private Text text_new_port;
    @FXML
    private ImageView bluetooth_on;
    @FXML
    private Text info_bluetooth;
    
    private String DEF_NAME="------";
    
    private static String key="PLACEHOLDER_KEY_";
  
    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // If InfoPointerAndDevice cannot report the current screen, the default toolkit screen
        // size is used instead.
        try {
            Rectangle rect = InfoPointerAndDevice.getCurrentScreenSize();
            WIDTH=rect.width;
            HEIGHT=rect.height;
        } catch (Exception ex) {
            Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
            WIDTH = (int) screenSize.getWidth();
            HEIGHT = (int) screenSize.getHeight();
        } 
        
           
        int screenDPI = Toolkit.getDefaultToolkit().getScreenResolution();
        System.out.println("DPI = "+screenDPI+", w = "+WIDTH+", h = "+HEIGHT);
        
        bluetooth_on.setOnMouseClicked((MouseEvent event) -> {
            startBluetoothServer();
        });
        
        info_oc.setText(MainFrame.NAME_OS);
        try {
            //Проверяем активность пароля
            passwordActivity = SaveSettingsApp.GetBoolean(2);
            ch_autorun.setSelected(SaveSettingsApp.GetBoolean(0));
            // setStartup only handles mac and windows, so the autorun option is hidden on Linux.
            if(MainFrame.NAME_OS.toLowerCase().contains("linux"))
                ch_autorun.setVisible(false);
            // This is null when no password has been saved yet.
            byte[] password = SaveSettingsApp.GetByteArray(1);
            if (password != null) {
                tb_password.setText(DecodeEncode.decodeAES(password, key));
                valuePassword=tb_password.getText();
            }
        } catch (Exception ex) {
        }
        try{
            img_lock = new Image(getClass().getResourceAsStream("lock.png"));
            img_lock_open = new Image(getClass().getResourceAsStream("lock_open.png"));
            img_app.setImage(new Image(getClass().getResourceAsStream("icon_app_32.png")));
            bluetooth_on.setImage(new Image(getClass().getResourceAsStream("bluetooth_off.png")));
            Tooltip.install(bluetooth_on, new Tooltip("Restarting the bluetooth server"));
        }
        catch (Exception ex){
        }
        
        //Разукрашиваем кнопку пароля
        updateStylePasswordTextBox();
        tb_password.getStyleClass().add("tb_password");
        
        tb_password.textProperty().addListener(new ChangeListener<String>() {
            @Override
            public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
                // Caps the password at 16 characters. Longer input reverts to the previous text.
                if(newValue.length()<=16)
                    tb_password.setText(newValue);
                else
                   tb_password.setText(oldValue);
            }
        });
        
        btn_pessword.setOnAction((ActionEvent event) -> {
            String ps=tb_password.getText();
            tb_password.setText(ps);
            // The text is saved even when it is empty. An empty field never toggles the lock.
            SaveSettingsApp.Save(1, DecodeEncode.encodeAES(ps,key));
            if(ps.length()==0) return;
            passwordActivity=!passwordActivity;
            updateStylePasswordTextBox();
        });
        btn_close.setOnAction((ActionEvent event) -> {
            // With implicit exit off, hiding the only window does not end the JavaFX runtime, so
            // the servers keep running.
            Platform.setImplicitExit(false);
            MainFrame.stage.hide();  
        });
        
        //Делаем анимацию для кнопки закрытия приложения
        btn_close.setOpacity(0.6);
        btn_close.setOnMouseEntered(new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent t) {
                new Timeline(new KeyFrame(Duration.seconds(0),new KeyValue(btn_close.opacityProperty(),0.6)),
                        new KeyFrame(Duration.seconds(0.2),new KeyValue(btn_close.opacityProperty(),1))).play();
            }
        });
        btn_close.setOnMouseExited(new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent t) {
                new Timeline(new KeyFrame(Duration.seconds(0),new KeyValue(btn_close.opacityProperty(),1)),
                        new KeyFrame(Duration.seconds(0.2),new KeyValue(btn_close.opacityProperty(),0.6))).play();
            }
        });
       
        
        btn_close.setOnMousePressed(new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent t) {
                // Pressing shrinks the button to 90% in 0.2 s, and release grows it back to full
                // size.
                new Timeline(new KeyFrame(Duration.seconds(0),new KeyValue(btn_close.scaleXProperty(),1))
                ,new KeyFrame(Duration.seconds(0.2),new KeyValue(btn_close.scaleXProperty(),0.9)),new KeyFrame(Duration.seconds(0),new KeyValue(btn_close.scaleYProperty(),1))
                ,new KeyFrame(Duration.seconds(0.2),new KeyValue(btn_close.scaleYProperty(),0.9))).play();
            }
        });
        btn_close.setOnMouseReleased(new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent t) {
                new Timeline(new KeyFrame(Duration.seconds(0),new KeyValue(btn_close.scaleXProperty(),0.9))
                ,new KeyFrame(Duration.seconds(0.2),new KeyValue(btn_close.scaleXProperty(),1)),new KeyFrame(Duration.seconds(0),new KeyValue(btn_close.scaleYProperty(),0.9))
                ,new KeyFrame(Duration.seconds(0.2),new KeyValue(btn_close.scaleYProperty(),1))).play();
            }
        });
        //Получаем основной(Локальный) IP; -Doblatia.probeAddress=127.0.0.1 keeps every server on this machine
        try(DatagramSocket socket = new DatagramSocket()){
            socket.connect(InetAddress.getByName(System.getProperty("oblatia.probeAddress", "8.8.8.8")), PORT_CONNECTEION);
            In_ADRESS=socket.getLocalAddress();
            System.out.println("LocalAddress: " + In_ADRESS);
        } catch (Exception e) {
        }
        
        //Если же не удалось получить основной IP
        if(In_ADRESS==null)
            try {
            In_ADRESS = InetAddress.getLocalHost();
            System.out.println("In_ADRESS==null; getLocalHost: " + In_ADRESS);
            
        } catch (Exception eg) {}
        // With In_ADRESS known, checkPort tests TCP on it as well as UDP for these two ports.
        PORT_UDP_EMULATION=checkPort(PORT_UDP_EMULATION);
        PORT_CONNECTEION=checkPort(PORT_CONNECTEION);
       try 
                {
                    // The port panel is shown only when the connection port had to move away from
                    // 6010.
                    if(PORT_CONNECTEION!=6010)
                    {
                        grid_new_port.setVisible(true);
                        text_new_port.setText(PORT_CONNECTEION+"");
                    }
                    else
                    {
                        grid_new_port.setVisible(false);
                    }
                        
                    // The external address is only printed. The label is hidden once the lookup
                    // succeeds, and any failure here is ignored.
                    try {
                        URL whatismyip=new URL("http://checkip.amazonaws.com");
                    
                        BufferedReader in=new BufferedReader(new InputStreamReader(whatismyip.openStream()));
                        String ip = in.readLine();
                        in.close();
                        lb_ip_external.setVisible(false);
                        System.out.println("IP: " + ip);
                    } catch (Exception e) {
                    }
                    
                    if (In_ADRESS != null) {
                        String name = "";
                        try {
                            name=InetAddress.getLocalHost().getHostName();
                        } catch (Exception e) {
                            name=In_ADRESS.getHostName();
                        }
                        String hostName = name;
                        // Long host names are cut to 16 characters plus "..", so a 20-character
                        // name shows as 18 characters.
                        if(name.length()>16)
                        {
                            name=name.substring(0,16)+"..";
                        }
                        
                        label_ip.setText(In_ADRESS.getHostAddress());
                        label_name.setText(name);
                                                
                        TrayMessage message = new TrayMessage(hostName,In_ADRESS.getHostAddress(), TrayIcon.MessageType.INFO);
                        message.show();
                    }
                    
                    // The connection port serves both the UDP receiver and TCPServer mode 0. The
                    // emulation port serves UDPReceiverEmulation and TCPServer mode 1.
                    UDPReceiver dPReceiver=new UDPReceiver(In_ADRESS,PORT_CONNECTEION);
                    dPReceiver.setDaemon(true);
                    dPReceiver.start();
                    
                    UDPReceiverEmulation emulation=new UDPReceiverEmulation(In_ADRESS,PORT_UDP_EMULATION);
                    
                    emulation.start();
                    TCPServer server=new TCPServer(In_ADRESS,PORT_CONNECTEION,0);
                    server.setDaemon(true);
                    server.start();
                    
                    TCPServer serverEmRemDes=new TCPServer(In_ADRESS,PORT_UDP_EMULATION,1);
                    serverEmRemDes.setDaemon(true);
                    serverEmRemDes.start();
                    
                    startBluetoothServer();
                    
                } catch (Exception ex) {
            Logger.getLogger(MainFrame.class.getName()).log(Level.SEVERE, null, ex);
        }
        
        
        
        if (header_info != null) {
            header_info.setOnMousePressed(new EventHandler<MouseEvent>() {

                @Override
                public void handle(MouseEvent event) {
                    // Stores the offset from the pointer to the window corner, so dragging keeps
                    // the grabbed point under the pointer.
                    xOffset = MainFrame.stage.getX() - event.getScreenX();
                    yOffset = MainFrame.stage.getY() - event.getScreenY();
                    header_info.setCursor(Cursor.CLOSED_HAND);
                }
            });
            header_info.setOnMouseReleased(new EventHandler<MouseEvent>() {

                @Override
                public void handle(MouseEvent event) {
                    header_info.setCursor(Cursor.DEFAULT);
                }
            });
            header_info.setOnMouseDragged(new EventHandler<MouseEvent>() {

                @Override
                public void handle(MouseEvent event) {
                    MainFrame.stage.setX(event.getScreenX() + xOffset);
                    MainFrame.stage.setY(event.getScreenY() + yOffset);
                }
            });
        } else {
            System.err.println("Null!!");
        }
        
        
    }
    
    private void startBluetoothServer()
    {
        // The previous server is interrupted first, so only the newest instance stays referenced.
        if(bluetoothServer!=null)
            bluetoothServer.interrupt();
        bluetoothServer=new BluetoothServer(this);
        bluetoothServer.setDaemon(true);
        bluetoothServer.start();
        
    }
    
    //Обновляем стиль пароля кнопки 
    private void updateStylePasswordTextBox() {
        // Locking disables the field and captures its text into valuePassword. The state is saved
        // to slot 2 on every call, including the one during initialize.
        if(passwordActivity)
        {
            tb_password.getStyleClass().remove("tb_password_false");
            tb_password.getStyleClass().add("tb_password_true");
            if(img_lock!=null)
            btn_pessword.graphicProperty().setValue(new ImageView(img_lock));
            valuePassword=tb_password.getText();
        }
        else
        {
            tb_password.getStyleClass().remove("tb_password_true");
            tb_password.getStyleClass().add("tb_password_false");
            if(img_lock_open!=null)
            btn_pessword.graphicProperty().setValue(new ImageView(img_lock_open));
        } 
        tb_password.setDisable(passwordActivity);
        SaveSettingsApp.Save(2, passwordActivity);
    }

    @FXML
    void checkAutorun(MouseEvent event) {
        if(event.getSource() instanceof CheckBox)
        {
            CheckBox checkBox=(CheckBox)event.getSource();
            setStartup(checkBox.isSelected());
            SaveSettingsApp.Save(0, checkBox.isSelected());
        }
    }

    // Returns the first port from the given one up to 2000 above it that can be bound for TCP and UDP
    int checkPort(int port)
    {
        DatagramSocket receiver = null;
        // The loop runs while port is at most max. If every port in the range fails, it returns
        // max + 1 (6010 gives 8011), and that port was never tested.
        int max=port+2000;
        while(port<=max)
        {
            try {
                if(In_ADRESS!=null)
                {
                    // TCP is tested only once an address is known, on that address with a backlog
                    // of 5. UDP is always tested on all addresses.
                    ServerSocket server=new ServerSocket();
                    server.bind(new InetSocketAddress(In_ADRESS.getHostAddress(),port),5);
                    server.close();
                }
                receiver = new DatagramSocket(port);
                receiver.close();
                receiver=null;
            } catch (Exception ex) {
                port++;
                continue;
            }
            break;
        }
        return port;
    }
    
    /**
    * Sets if the app will run on startup. It is defined based on the respective
    * operating system.
    *
    * @param run - True if will run on startup false otherwise
    */
    public void setStartup(boolean run) {
        // On macOS a LaunchAgents plist with RunAtLoad starts the app at login. Turning autorun
        // off deletes the file if it exists.
        if (MainFrame.NAME_OS.toLowerCase().indexOf("mac") >= 0) {
            String plist_text = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n";
            plist_text += "<!DOCTYPE plist PUBLIC \"-//Apple//DTD PLIST 1.0//EN\" \"http://www.apple.com/DTDsPropertyList-1.0.dtd\">\n";
            plist_text += "<plist version=\"1.0\">\n";
            plist_text += "\t<dict>\n";
            plist_text += "\t\t<key>Label</key>\n";
            plist_text += "\t\t<string>ru.sp.OblaTia</string>\n";
            plist_text += "\t\t<key>ProgramArguments</key>\n";
            plist_text += "\t\t<array>\n";
            plist_text += "\t\t\t<string>/usr/bin/open</string>\n";
            plist_text += "\t\t\t<string>/Applications/OblaTia</string>\n";
            plist_text += "\t\t</array>\n";
            plist_text += "\t\t<key>RunAtLoad</key>\n";
            plist_text += "\t\t<true/>\n";
            plist_text += "\t</dict>\n";
            plist_text += "</plist>";
             
            File plist = new File(System.getProperty("user.home") + "/Library/LaunchAgents/ru.sp.OblaTia.plist");
             
            if (run) {
                FileWriter writeFile = null;
                try {
                    writeFile = new FileWriter(plist);
                    writeFile.write(plist_text);
                } catch (IOException ex) {
                    System.err.println(ex.getMessage());
                    ch_autorun.setSelected(false);
                } finally {
                    if (writeFile != null) {
                        try {
                            writeFile.close();
                        } catch (IOException e) {
                        }
                    }
                }
            } else if (plist.exists()) {
                plist.delete();
            }

        } else if (MainFrame.NAME_OS.toLowerCase().indexOf("windows") >= 0) {
            // Example: "/C:/My%20Dir/app.jar" is decoded, its leading slash removed and its last
            // segment replaced, giving "C:/My Dir/Remote PC Server.exe", which is later written
            // with backslashes.
            String path = getClass().getProtectionDomain().getCodeSource().getLocation().getPath();
            StringBuffer decodedPath= new StringBuffer();
            try
            {
                decodedPath.append( URLDecoder.decode(path, "UTF-8"));
                decodedPath.delete(0,1);

                int id=decodedPath.lastIndexOf("/");
                decodedPath.delete(id, decodedPath.length());
                decodedPath.append("/Remote PC Server.exe");
                System.out.println(decodedPath);
            }
            catch(UnsupportedEncodingException ex)
            {
                System.err.println(ex.getMessage());
                return;
            }
            String s = "";
            if (run) {
                // The Run entry is written under HKLM. Runtime.exec starts reg without waiting for
                // it or reading its exit code.
                s = "reg add HKLM\\SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Run /v RemotePCServer /t REG_SZ /d \"" + decodedPath.toString().replace("/", "\\") + "\" /f";
            } else {
                s = "reg delete HKLM\\SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Run /v RemotePCServer /f\r\n";
            }

            try {
                Runtime.getRuntime().exec(s);
            } catch (IOException ex) {

            }
        }
        
     }

    @Override
    public void Connect(String name) {
        info_bluetooth.setText(name);
    }

    @Override
    public void ConnectOff() {
        info_bluetooth.setText(DEF_NAME);
    }

    @Override
    public void NoConnectBluetooth() {
        info_bluetooth.setText(DEF_NAME);
        bluetooth_on.setImage(new Image(getClass().getResourceAsStream("bluetooth_off.png")));
    }

    @Override
    public void ConnectBluetooth() {
        bluetooth_on.setImage(new Image(getClass().getResourceAsStream("bluetooth_connect.png")));
    }
}
