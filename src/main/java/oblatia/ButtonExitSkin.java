package oblatia;

import javafx.scene.control.skin.ButtonSkin;

import javafx.animation.FadeTransition;
import javafx.scene.control.Button;
import javafx.scene.input.MouseEvent;
import javafx.util.Duration;

/**
 * Fades the button over 300 ms on hover. It replaces any mouse-entered or mouse-exited handlers
 * already set on the button.
 */
public class ButtonExitSkin extends ButtonSkin {

    public ButtonExitSkin(final Button control) {
        super(control);
        FadeTransition fadeMouseOn = new FadeTransition(Duration.millis(300));
        fadeMouseOn.setNode(control);
        fadeMouseOn.setToValue(1);
        control.setOnMouseEntered((MouseEvent t) -> {
            fadeMouseOn.playFromStart();
        });
        FadeTransition fadeMouseOff = new FadeTransition(Duration.millis(300));
        fadeMouseOff.setNode(control);
        fadeMouseOff.setToValue(0.6);
        control.setOnMouseExited((MouseEvent t) -> {
            fadeMouseOff.playFromStart();
        });
    }
    
}
