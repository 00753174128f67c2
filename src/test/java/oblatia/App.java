package oblatia;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javafx.application.Platform;
import javafx.event.EventType;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.PasswordField;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.stage.Stage;

/** Starts the program once per test run, as MainFrame does, and speaks its frames. */
final class App {

    static final String KEY_RES = "connect PC\n3C273";
    static final String KEY_ANS = "answers PC\n3C273";
    static final String KEY_EMULATION = "eyesauron\nkvazar";

    private App() {
    }

    static synchronized void start() throws Exception {
        if (MainFrame.stage == null) {
            Platform.startup(() -> { });
            fx(() -> {
                new MainFrame().start(new Stage());
                return null;
            });
        }
    }

    /** A primary-button mouse event of the given type, as a click or hover delivers it. */
    static MouseEvent mouse(EventType<MouseEvent> type) {
        return new MouseEvent(type, 0, 0, 0, 0, MouseButton.PRIMARY, 1, false, false, false, false,
                true, false, false, true, false, true, null);
    }

    static <T> T fx(Callable<T> task) throws Exception {
        FutureTask<T> future = new FutureTask<>(task);
        Platform.runLater(future);
        return future.get(20, TimeUnit.SECONDS);
    }

    @SuppressWarnings("unchecked")
    static <T extends Node> T node(Parent root, String id) {
        return (T) root.lookup("#" + id);
    }

    static <T extends Node> T node(String id) {
        return node(MainFrame.stage.getScene().getRoot(), id);
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < end, "timed out");
            Thread.sleep(50);
        }
    }

    /** Types the password into the main window and presses the lock button until the lock is as asked. */
    static void setPassword(String password, boolean locked) throws Exception {
        fx(() -> {
            PasswordField field = node("tb_password");
            Button lock = node("btn_pessword");
            if (FXMLDocumentController.passwordActivity) {
                lock.fire();
            }
            field.setText(password);
            if (locked) {
                lock.fire();
            }
            return null;
        });
    }

    /** Whether the stand-in browser (stubs/browser) was handed the URL. */
    static boolean browsed(String url) {
        try {
            Path log = Path.of(System.getenv("STUB_BROWSER_LOG"));
            return Files.exists(log) && Files.readString(log).contains(url + "\n");
        } catch (IOException ex) {
            return false;
        }
    }

    static void send(DataOutputStream out, String key, String json) throws IOException {
        byte[] data = DecodeEncode.encodeAES(json, key);
        out.writeInt(data.length);
        out.write(data);
        out.flush();
    }

    static String readFrame(DataInputStream in, String key) throws Exception {
        byte[] data = new byte[in.readInt()];
        in.readFully(data);
        return DecodeEncode.decodeAES(data, key);
    }
}
