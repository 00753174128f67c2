package oblatia;

import static oblatia.App.fx;
import static oblatia.App.node;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.MouseInfo;
import java.awt.Point;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicReference;

import javax.bluetooth.LocalDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.text.Text;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import com.intel.bluetooth.BlueCoveImpl;
import com.intel.bluetooth.EmulatorTestsHelper;

class BluetoothTest {

    @BeforeAll
    static void start() throws Exception {
        App.start();
        // BlueCove's emulator in this JVM: the program's threads on one device, the phone on another
        EmulatorTestsHelper.startInProcessServer();
        EmulatorTestsHelper.useThreadLocalEmulator();
        BlueCoveImpl.setDefaultThreadBluetoothStackID(BlueCoveImpl.getThreadBluetoothStackID());
    }

    private static String exchange(DataOutputStream out, DataInputStream in, String message) throws Exception {
        byte[] data = message.getBytes(StandardCharsets.UTF_8);
        out.writeInt(data.length);
        out.write(data);
        out.flush();
        byte[] answer = new byte[in.readInt()];
        in.readFully(answer);
        return new String(answer, StandardCharsets.UTF_8);
    }

    @Test
    @Timeout(30) // a session the server drops leaves the emulated phone waiting for its answer
    void phoneConnectsLogsInAndDrivesThePc() throws Exception {
        App.setPassword("secret", true);
        ImageView icon = node("bluetooth_on");
        Text device = node("info_bluetooth");
        // a click on the icon restarts the server, now on the emulator
        fx(() -> {
            icon.fireEvent(App.mouse(MouseEvent.MOUSE_CLICKED));
            return null;
        });
        App.waitFor(() -> icon.getImage() != null && icon.getImage().getWidth() == 24);

        AtomicReference<Throwable> failure = new AtomicReference<>();
        EmulatorTestsHelper.runNewEmulatorStack(() -> {
            try {
                LocalDevice phone = LocalDevice.getLocalDevice();
                String url = phone.getDiscoveryAgent().selectService(new UUID("8ce255c0525a11e0ac640800125c9a99", false),
                        ServiceRecord.NOAUTHENTICATE_NOENCRYPT, false);
                StreamConnection connection = (StreamConnection) Connector.open(url);
                DataOutputStream out = new DataOutputStream(connection.openOutputStream());
                DataInputStream in = new DataInputStream(connection.openInputStream());
                App.waitFor(() -> phone.getFriendlyName().equals(device.getText()));

                // while locked, nothing but the log-in is done before the right password
                Point from = MouseInfo.getPointerInfo().getLocation();
                String auth = "{\"action\":\"connect\",\"result\":\"authentication\",\"password\":\"%s\"}";
                assertEquals("1", exchange(out, in, "MOVE|5|5"));
                assertFalse(new JSONObject(exchange(out, in, String.format(auth, "wrong"))).getBoolean("value"));
                assertEquals("1", exchange(out, in, "{\"action\":\"get_all_process\"}"));
                assertTrue(new JSONObject(exchange(out, in, String.format(auth, "secret"))).getBoolean("value"));
                JSONObject processes = new JSONObject(exchange(out, in, "{\"action\":\"get_all_process\"}"));
                assertTrue(processes.getJSONArray("num_result").getInt(0) > 0);
                assertEquals("1", exchange(out, in, "{\"action\":\"no_such_action\"}"));
                // the text is UTF-8 whatever the PC's own charset (ISO-8859-1 in the tests)
                exchange(out, in, "{\"action\":\"search_in_browser\",\"value\":\"кот\",\"type_search\":\"Google\"}");
                App.waitFor(() -> App.browsed("https://www.google.com/search?q=%D0%BA%D0%BE%D1%82"));

                assertEquals("1", exchange(out, in, "MOVE|5|5"));
                App.waitFor(() -> MouseInfo.getPointerInfo().getLocation().equals(new Point(from.x + 5, from.y + 5)));
                // a GCF connection stays open until its streams are closed too
                out.close();
                in.close();
                connection.close();
            } catch (Throwable ex) {
                failure.set(ex);
            }
        }).join();
        if (failure.get() != null) {
            throw new AssertionError(failure.get());
        }
        App.waitFor(() -> "------".equals(device.getText()));
    }
}
