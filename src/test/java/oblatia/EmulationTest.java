package oblatia;

import static oblatia.App.fx;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.MouseInfo;
import java.awt.Point;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javafx.geometry.Bounds;
import javafx.scene.Scene;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.ScrollEvent;
import javafx.stage.Stage;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class EmulationTest {

    @BeforeAll
    static void start() throws Exception {
        App.start();
    }

    private static void send(String command) throws Exception {
        send(DecodeEncode.encodeAES(command, App.KEY_EMULATION));
    }

    private static void send(byte[] data) throws Exception {
        try (DatagramSocket phone = new DatagramSocket()) {
            phone.send(new DatagramPacket(data, data.length,
                    new InetSocketAddress("127.0.0.1", FXMLDocumentController.PORT_UDP_EMULATION)));
        }
    }

    private static void moveBy(int dx, int dy) throws Exception {
        Point from = MouseInfo.getPointerInfo().getLocation();
        send("MOVE|" + dx + "|" + dy);
        App.waitFor(() -> MouseInfo.getPointerInfo().getLocation().equals(new Point(from.x + dx, from.y + dy)));
    }

    @Test
    void phoneMovesThePointerClicksAndTypes() throws Exception {
        List<KeyCode> pressed = new CopyOnWriteArrayList<>();
        List<String> mouse = new CopyOnWriteArrayList<>();
        TextField field = fx(() -> {
            TextField f = new TextField();
            f.addEventFilter(KeyEvent.KEY_PRESSED, e -> pressed.add(e.getCode()));
            f.addEventFilter(MouseEvent.ANY, e -> mouse.add(e.getEventType() + " " + e.getButton()));
            f.addEventFilter(ScrollEvent.SCROLL, e -> mouse.add("SCROLL " + Math.signum(e.getDeltaY())));
            Stage stage = new Stage();
            stage.setScene(new Scene(f, 300, 60));
            stage.setX(100);
            stage.setY(700);
            stage.show();
            return f;
        });
        Bounds box = fx(() -> field.localToScreen(field.getBoundsInLocal()));
        Point pointer = MouseInfo.getPointerInfo().getLocation();
        moveBy((int) box.getCenterX() - pointer.x, (int) box.getCenterY() - pointer.y);
        send("CLICK|L");
        App.waitFor(field::isFocused);

        send("KEY|65");
        send("KEY|16|65");
        App.waitFor(() -> "aA".equals(field.getText()));

        // the phone's NumLock off: numpad 8 goes as the up arrow
        send("NUM_TRUE");
        send("NUM_FALSE");
        App.waitFor(() -> !MainFrame.IS_NUM_LOCK);
        send("KEY|" + java.awt.event.KeyEvent.VK_NUMPAD8);
        App.waitFor(() -> pressed.contains(KeyCode.UP));
        assertFalse(pressed.contains(KeyCode.NUMPAD8));

        // an unknown command or a datagram that is no message changes nothing, and the next one still works
        send("JUMP|3");
        send(new byte[5]);
        send("KEY|66");
        // the up arrow took the caret to the start
        App.waitFor(() -> "baA".equals(field.getText()));
        moveBy(-7, 5);
        assertEquals("baA", field.getText());

        // the wheel, the left button held for a drag, and a right click (last: it opens a menu)
        send("SCROLL|2");
        App.waitFor(() -> mouse.contains("SCROLL -1.0"));
        mouse.clear();
        send("PRESS|L");
        App.waitFor(() -> mouse.contains("MOUSE_PRESSED PRIMARY"));
        moveBy(20, 0);
        send("RELEASE|L");
        App.waitFor(() -> mouse.contains("MOUSE_RELEASED PRIMARY"));
        assertTrue(mouse.contains("MOUSE_DRAGGED PRIMARY"));
        send("CLICK|R");
        App.waitFor(() -> mouse.contains("MOUSE_RELEASED SECONDARY"));
        fx(() -> {
            field.getScene().getWindow().hide();
            return null;
        });
    }
}
