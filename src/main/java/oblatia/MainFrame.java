package oblatia;

import javafx.application.Application;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

/**
 * Start of the server: loads the main window from FXMLDocument.fxml, undecorated.
 */
public class MainFrame extends Application {

    public static Stage stage;
    public static String NAME_OS = System.getProperty("os.name");
    // 100 - Windows, 101 - Linux, 102 - macOS
    public static int OS = NAME_OS.toLowerCase().contains("windows") ? 100
            : NAME_OS.toLowerCase().contains("mac") ? 102 : 101;
    public static boolean IS_NUM_LOCK;

    @Override
    public void start(Stage primaryStage) throws Exception {
        stage = primaryStage;
        Parent root = FXMLLoader.load(getClass().getResource("FXMLDocument.fxml"));
        stage.initStyle(StageStyle.UNDECORATED);
        stage.setScene(new Scene(root));
        stage.show();
    }

    public static void main(String[] args) {
        launch(args);
    }
}
