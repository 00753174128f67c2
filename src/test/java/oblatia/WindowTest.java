/*
 * Drives the running desktop window end to end: a single start before all tests brings up the
 * stage, the tray icon and the two socket servers, and each test then acts through real nodes
 * looked up by id, real sockets or the JavaFX Robot. The tests share that one window and its saved
 * settings, so anything a test changes globally (OS name, user.home, a static field) it either
 * restores or leaves in a state the later assertions tolerate. reload() re-reads the FXML to act
 * as the next start.
 */
package oblatia;

import static oblatia.App.fx;
import static oblatia.App.node;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.event.ActionEvent;
import java.io.DataOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;

import javafx.fxml.FXMLLoader;
import javafx.geometry.Bounds;
import javafx.geometry.Point2D;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.PasswordField;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.StackPane;
import javafx.scene.robot.Robot;
import javafx.scene.text.Text;
import javafx.stage.StageStyle;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WindowTest {

    /**
     * Runs once, so every test works on the same stage, tray icon and listening ports.
     */
    @BeforeAll
    static void start() throws Exception {
        App.start();
    }

    /**
     * Builds a new scene graph and controller from the same FXML, which then reads the saved
     * settings again, as on a fresh start.
     */
    private static Parent reload() throws Exception {
        return fx(() -> FXMLLoader.load(MainFrame.class.getResource("FXMLDocument.fxml")));
    }

    @Test
    void startShowsTheHostAndStartsTheServers() throws Exception {
        String host = InetAddress.getLocalHost().getHostName();
        // Names longer than 16 characters are cut to their first 16 plus "..", so a 20-character
        // host shows as 18 characters.
        String shown = host.length() > 16 ? host.substring(0, 16) + ".." : host;
        assertTrue(MainFrame.stage.isShowing());
        assertEquals(StageStyle.UNDECORATED, MainFrame.stage.getStyle());
        assertEquals(shown, ((Text) node("label_name")).getText());
        assertEquals("127.0.0.1", ((Text) node("label_ip")).getText());
        assertEquals(System.getProperty("os.name"), ((Text) node("info_oc")).getText());
        assertFalse(node("ch_autorun").isVisible());
        assertTrue(SystemTray.getSystemTray().getTrayIcons().length > 0);
        // Connecting and closing at once is enough to prove each server is listening on its port.
        new Socket("127.0.0.1", FXMLDocumentController.PORT_CONNECTEION).close();
        new Socket("127.0.0.1", FXMLDocumentController.PORT_UDP_EMULATION).close();

        // the header drags the window
        double x = MainFrame.stage.getX();
        double y = MainFrame.stage.getY();
        // Press, move and release go in separate fx calls so that each mouse event is handled
        // before the next is sent; together they form a drag across the header.
        fx(() -> {
            Bounds header = node("header_info").localToScreen(node("header_info").getBoundsInLocal());
            Robot robot = new Robot();
            robot.mouseMove(header.getMinX() + 60, header.getCenterY());
            robot.mousePress(MouseButton.PRIMARY);
            return null;
        });
        fx(() -> {
            Robot robot = new Robot();
            // Moves 30 px right and 20 px down from wherever the press left the pointer, the
            // offset the window must follow.
            robot.mouseMove(robot.getMousePosition().add(new Point2D(30, 20)));
            return null;
        });
        fx(() -> {
            new Robot().mouseRelease(MouseButton.PRIMARY);
            return null;
        });
        // The move lands asynchronously, so this polls until both coordinates equal the start plus
        // the drag offset exactly.
        App.waitFor(() -> MainFrame.stage.getX() == x + 30 && MainFrame.stage.getY() == y + 20);
    }

    @Test
    void passwordLocksAndComesBackOnTheNextStart() throws Exception {
        // With locking off, the field still refuses the 17-character input and keeps "secret".
        App.setPassword("secret", false);
        PasswordField field = node("tb_password");
        fx(() -> {
            field.setText("x".repeat(17));
            return null;
        });
        assertEquals("secret", field.getText());

        // Locking disables the field and stores both the lock flag (slot 2) and the encrypted
        // password (slot 1).
        App.setPassword("secret", true);
        assertTrue(field.isDisabled());
        assertTrue(SaveSettingsApp.GetBoolean(2));
        assertEquals("secret", DecodeEncode.decodeAES(SaveSettingsApp.GetByteArray(1), "PLACEHOLDER_KEY_"));
        Parent again = reload();
        assertEquals("secret", ((PasswordField) node(again, "tb_password")).getText());
        assertTrue(node(again, "tb_password").isDisabled());

        // an empty password is saved but never locks
        App.setPassword("", true);
        // The empty password leaves the lock flag off both in memory and in settings, though it is
        // still written.
        assertFalse(FXMLDocumentController.passwordActivity);
        assertFalse(SaveSettingsApp.GetBoolean(2));
        assertEquals("", DecodeEncode.decodeAES(SaveSettingsApp.GetByteArray(1), "PLACEHOLDER_KEY_"));
    }

    @Test
    void autorunOnMacWritesAndDeletesTheLaunchAgent(@TempDir Path home) throws Exception {
        // The OS name and user.home are swapped so the Mac branch writes into the temporary
        // directory, and the finally block puts both back for the other tests.
        String os = MainFrame.NAME_OS;
        String userHome = System.getProperty("user.home");
        File plist = home.resolve("Library/LaunchAgents/ru.sp.OblaTia.plist").toFile();
        plist.getParentFile().mkdirs();
        MainFrame.NAME_OS = "Mac OS X";
        System.setProperty("user.home", home.toString());
        try {
            CheckBox autorun = node("ch_autorun");
            // setSelected alone raises no mouse event, so a click is fired as well to run the
            // checkbox's handler.
            fx(() -> {
                autorun.setSelected(true);
                autorun.fireEvent(App.mouse(MouseEvent.MOUSE_CLICKED));
                return null;
            });
            assertTrue(SaveSettingsApp.GetBoolean(0));
            assertTrue(Files.readString(plist.toPath()).contains("<key>RunAtLoad</key>"));
            fx(() -> {
                autorun.setSelected(false);
                autorun.fireEvent(App.mouse(MouseEvent.MOUSE_CLICKED));
                return null;
            });
            assertFalse(SaveSettingsApp.GetBoolean(0));
            assertFalse(plist.exists());
        } finally {
            MainFrame.NAME_OS = os;
            System.setProperty("user.home", userHome);
        }
    }

    @Test
    void closeHidesToTheTrayWithTheServersUp() throws Exception {
        // Closing only hides the stage; the connection server below must still reply to a request.
        fx(() -> {
            ((Button) node("btn_close")).fire();
            return null;
        });
        assertFalse(MainFrame.stage.isShowing());
        try (Socket socket = new Socket("127.0.0.1", FXMLDocumentController.PORT_CONNECTEION)) {
            App.send(new DataOutputStream(socket.getOutputStream()), App.KEY_RES,
                    "{\"action\":\"connect\",\"result\":\"info_password\"}");
            assertTrue(socket.getInputStream().read(new byte[256]) > 0);
        }
        // The tray icon's action listener is what brings the hidden window back.
        TrayIcon icon = SystemTray.getSystemTray().getTrayIcons()[0];
        icon.getActionListeners()[0].actionPerformed(new ActionEvent(icon, ActionEvent.ACTION_PERFORMED, ""));
        App.waitFor(() -> MainFrame.stage.isShowing());
    }

    @Test
    void takenPortMovesTheConnectionPort() throws Exception {
        int taken = FXMLDocumentController.PORT_CONNECTEION;
        // The new-port notice is shown exactly when the connection port is not 6010, e.g. hidden
        // at 6010.
        assertEquals(taken != 6010, node("grid_new_port").isVisible());
        // as on a first start, with the LAN address not yet known; another program holds the next port for TCP alone
        Field address = FXMLDocumentController.class.getDeclaredField("In_ADRESS");
        // Clearing the static address by reflection forces the reload to look it up again.
        address.setAccessible(true);
        address.set(null, null);
        Parent again;
        // Holding the next port on loopback for TCP makes the reload skip it; try closes it once
        // the reload is done.
        try (ServerSocket busy = new ServerSocket(taken + 1, 5, InetAddress.getByName("127.0.0.1"))) {
            again = reload();
        }
        int moved = FXMLDocumentController.PORT_CONNECTEION;
        // Differing from both ports proves the search passed over the held one rather than reusing
        // the old port.
        assertNotEquals(taken, moved);
        assertNotEquals(taken + 1, moved);
        assertTrue(((GridPane) node(again, "grid_new_port")).isVisible());
        assertEquals(String.valueOf(moved), ((Text) node(again, "text_new_port")).getText());
        new Socket("127.0.0.1", moved).close();
    }

    @Test
    void exitSkinFadesTheButtonOnHover() throws Exception {
        // applyCss in a new scene makes the button build its skin from -fx-skin; opacity starts at
        // 0.2 so the hover fade is visible.
        Button button = fx(() -> {
            Button b = new Button("X");
            b.setStyle("-fx-skin: \"oblatia.ButtonExitSkin\";");
            new Scene(new StackPane(b)).getRoot().applyCss();
            b.setOpacity(0.2);
            b.fireEvent(App.mouse(MouseEvent.MOUSE_ENTERED));
            return b;
        });
        assertTrue(button.getSkin() instanceof ButtonExitSkin);
        // The fade is animated, so this polls until opacity reaches exactly 1.
        App.waitFor(() -> button.getOpacity() == 1);
    }
}
