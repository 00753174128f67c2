package oblatia;

import java.awt.Image;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javafx.application.Platform;

import javax.imageio.ImageIO;

public class TrayMessage {
    
    private String caption = "";
    private String text = "";
    
    private TrayIcon.MessageType messageType;
    
    public TrayMessage(String caption,String text, TrayIcon.MessageType messageType) {
        
        this.caption = caption;
        this.text = text;
        
        this.messageType = messageType;
    }
    
    public void show() {

        try {
            PopupMenu popup = new PopupMenu();
            final SystemTray tray = SystemTray.getSystemTray();

            Image iconTray = null;
            if (MainFrame.NAME_OS.toLowerCase().indexOf("windows") >= 0) {
                iconTray = ImageIO.read(getClass().getResource("icon_app_16.png"));
            } else {
                iconTray = ImageIO.read(getClass().getResource("icon_app_64.png"));
            }
            final TrayIcon trayIcon = new TrayIcon(iconTray, "Touch Server", popup);

            //Пункт меню для выхода из приложения
            MenuItem exitItem = new MenuItem("Exit");
            exitItem.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    tray.remove(trayIcon);
                    System.exit(0);
                }
            });
            popup.add(exitItem);

            trayIcon.setImageAutoSize(true);
            trayIcon.setToolTip("Touch Server");
            
            tray.add(trayIcon);

            trayIcon.setToolTip("Remote PC server");
            
            //if Click on him
            trayIcon.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {

                    System.out.println("Click");
                    
                    Platform.runLater(new Runnable() {
                            @Override
                            public void run() {
                                System.out.println("Click 2");
                                showStage();
                            }
                        }
                    );
                }
            });

            
            trayIcon.displayMessage(caption, text, messageType);
            
        } catch (Exception e) {
        }
    }
    
    
    private void showStage() 
    {
        if (MainFrame.stage != null) {
            try
            {
                System.out.println("Show");
                MainFrame.stage.show();
                MainFrame.stage.toFront();
            } catch (Exception e)
            {
                System.out.println(e.getMessage());
            }
        }
    }
}
