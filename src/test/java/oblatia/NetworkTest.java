package oblatia;

import static oblatia.App.KEY_ANS;
import static oblatia.App.KEY_EMULATION;
import static oblatia.App.KEY_RES;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class NetworkTest {

    @BeforeAll
    static void start() throws Exception {
        App.start();
    }

    /** One connect frame to the connection port, and its answer (unframed AES). */
    private static JSONObject connect(String json) throws Exception {
        try (Socket socket = new Socket("127.0.0.1", FXMLDocumentController.PORT_CONNECTEION)) {
            App.send(new DataOutputStream(socket.getOutputStream()), KEY_RES, json);
            byte[] buf = new byte[1024];
            int n = socket.getInputStream().read(buf);
            return new JSONObject(DecodeEncode.decodeAES(Arrays.copyOf(buf, n), KEY_ANS));
        }
    }

    /** The items of a list answer: {"num_result":[n],"result":["{\"0\":[\"{item}\"],...}"]}. */
    private static List<JSONObject> list(DataInputStream in) throws Exception {
        JSONObject answer = new JSONObject(App.readFrame(in, KEY_EMULATION));
        JSONObject items = new JSONObject(answer.getJSONArray("result").getString(0));
        List<JSONObject> result = new ArrayList<>();
        for (String key : items.keySet()) {
            result.add(new JSONObject(items.getJSONArray(key).getString(0)));
        }
        assertEquals(result.size(), answer.getJSONArray("num_result").getInt(0));
        return result;
    }

    private static JSONObject item(List<JSONObject> items, String field, Object value) {
        return items.stream().filter(i -> i.getJSONArray(field).get(0).equals(value)).findFirst().orElseThrow();
    }

    private static BufferedImage jpeg(DataInputStream in) throws Exception {
        byte[] data = new byte[in.readInt()];
        String pointer = in.readUTF();
        in.readFully(data);
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(data));
        assertNotNull(image);
        String[] xy = pointer.split("\\|");
        assertTrue(Integer.parseInt(xy[0]) >= 0 && Integer.parseInt(xy[0]) <= image.getWidth());
        assertTrue(Integer.parseInt(xy[1]) >= 0 && Integer.parseInt(xy[1]) <= image.getHeight());
        return image;
    }

    @Test
    void discoveryAnswersTheSenderWithNameAndLock() throws Exception {
        App.setPassword("secret", true);
        int port = FXMLDocumentController.PORT_CONNECTEION;
        try (DatagramSocket phone = new DatagramSocket(new InetSocketAddress("127.0.0.2", port))) {
            phone.setSoTimeout(10000);
            InetSocketAddress server = new InetSocketAddress("127.0.0.1", port);
            // a longer packet first leaves bytes in the server's buffer behind the next, shorter one
            byte[] longer = DecodeEncode.encodeAES("{\"action\":\"nothing\",\"result\":\"nothing at all here\"}", KEY_RES);
            phone.send(new DatagramPacket(longer, longer.length, server));
            byte[] ask = DecodeEncode.encodeAES("{\"action\":\"search_pc\",\"result\":\"ip_adress\"}", KEY_RES);
            phone.send(new DatagramPacket(ask, ask.length, server));
            DatagramPacket reply = new DatagramPacket(new byte[256], 256);
            phone.receive(reply);
            JSONObject answer = new JSONObject(DecodeEncode.decodeAES(Arrays.copyOf(reply.getData(), reply.getLength()), KEY_ANS));
            assertEquals("you found me", answer.getString("result"));
            assertEquals(InetAddress.getLocalHost().getHostName(), answer.getString("name"));
            assertTrue(answer.getBoolean("password"));
        }
    }

    @Test
    void logInChecksThePasswordOnlyWhileLocked() throws Exception {
        App.setPassword("secret", true);
        JSONObject info = connect("{\"action\":\"connect\",\"result\":\"info_password\"}");
        assertTrue(info.getBoolean("value"));
        assertEquals(FXMLDocumentController.PORT_UDP_EMULATION, info.getInt("port"));
        assertEquals(FXMLDocumentController.WIDTH, info.getInt("disW"));
        String auth = "{\"action\":\"connect\",\"result\":\"authentication\",\"password\":\"%s\"}";
        assertTrue(connect(String.format(auth, "secret")).getBoolean("value"));
        assertFalse(connect(String.format(auth, "wrong")).getBoolean("value"));
        App.setPassword("secret", false);
        assertTrue(connect(String.format(auth, "wrong")).getBoolean("value"));
    }

    @Test
    void remoteDescSendsTheScreenOnlyAfterThePassword() throws Exception {
        App.setPassword("secret", true);
        try (Socket socket = new Socket("127.0.0.1", FXMLDocumentController.PORT_CONNECTEION)) {
            App.send(new DataOutputStream(socket.getOutputStream()), KEY_RES, "{\"action\":\"remote_desc\"}");
            assertEquals(-1, socket.getInputStream().read());
        }
        try (Socket socket = new Socket("127.0.0.1", FXMLDocumentController.PORT_CONNECTEION)) {
            DataOutputStream out = new DataOutputStream(socket.getOutputStream());
            App.send(out, KEY_RES, "{\"action\":\"connect\",\"result\":\"authentication\",\"password\":\"secret\"}");
            socket.getInputStream().read(new byte[1024]);
            App.send(out, KEY_RES, "{\"action\":\"remote_desc\"}");
            BufferedImage screen = jpeg(new DataInputStream(socket.getInputStream()));
            assertEquals(FXMLDocumentController.WIDTH, screen.getWidth());
            assertEquals(FXMLDocumentController.HEIGHT, screen.getHeight());
        }
    }

    @Test
    void magnifierStreamsShotsAroundThePointer() throws Exception {
        try (Socket socket = new Socket("127.0.0.1", FXMLDocumentController.PORT_UDP_EMULATION)) {
            DataOutputStream out = new DataOutputStream(socket.getOutputStream());
            DataInputStream in = new DataInputStream(socket.getInputStream());
            // dpi 18 asks for a JPEG quality of 0.15 + 18 * 0.05 = 1.05, above the highest
            String ask = "{\"action\":\"screen_magnifier\",\"dpi\":18,\"w\":400,\"h\":300}";
            App.send(out, KEY_EMULATION, ask);
            BufferedImage first = jpeg(in);
            App.send(out, KEY_EMULATION, ask);
            BufferedImage second = jpeg(in);
            assertEquals(first.getWidth(), second.getWidth());
        }
    }

    private static String search(String type, String value) throws Exception {
        try (Socket socket = new Socket("127.0.0.1", FXMLDocumentController.PORT_UDP_EMULATION)) {
            App.send(new DataOutputStream(socket.getOutputStream()), KEY_EMULATION,
                    new JSONObject().put("action", "search_in_browser").put("value", value).put("type_search", type).toString());
            return App.readFrame(new DataInputStream(socket.getInputStream()), KEY_EMULATION);
        }
    }

    @Test
    void searchOpensTheEngineOrTheAddressInTheBrowser() throws Exception {
        assertEquals("1", new JSONObject(search("Bing", "remote pc")).getString("answer"));
        search("Yandex", "https://example.org/page");
        App.waitFor(() -> App.browsed("https://www.bing.com/search?q=remote+pc") && App.browsed("https://example.org/page"));
    }

    @Test
    void processesAndFilesAreListed(@TempDir Path folder) throws Exception {
        Files.createFile(folder.resolve("note.txt"));
        Files.createDirectory(folder.resolve("photos"));
        try (Socket socket = new Socket("127.0.0.1", FXMLDocumentController.PORT_UDP_EMULATION)) {
            DataOutputStream out = new DataOutputStream(socket.getOutputStream());
            DataInputStream in = new DataInputStream(socket.getInputStream());
            App.send(out, KEY_EMULATION, "{\"action\":\"get_all_process\"}");
            assertFalse(item(list(in), "id", String.valueOf(ProcessHandle.current().pid())).getJSONArray("name").getString(0).isEmpty());

            App.send(out, KEY_EMULATION, new JSONObject().put("action", "get_list_files").put("directory_path", folder.toString()).toString());
            List<JSONObject> files = list(in);
            assertEquals(2, files.size());
            assertEquals(folder.resolve("note.txt").toString(), item(files, "name", "note.txt").getJSONArray("path").getString(0));
            assertFalse(item(files, "name", "note.txt").getJSONArray("folder").getBoolean(0));
            assertTrue(item(files, "name", "photos").getJSONArray("folder").getBoolean(0));

            App.send(out, KEY_EMULATION, new JSONObject().put("action", "get_list_files").put("directory_path", folder.resolve("gone").toString()).toString());
            assertTrue(list(in).isEmpty());

            App.send(out, KEY_EMULATION, "{\"action\":\"get_list_files\",\"directory_path\":\"my_pc\"}");
            item(list(in), "path", File.listRoots()[0].getPath());
        }
    }
}
