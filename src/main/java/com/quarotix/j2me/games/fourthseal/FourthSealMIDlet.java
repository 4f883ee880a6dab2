/*
 * Starts the game: the constructor takes the shared GameState, creates the screen from registry
 * type id 21, makes it full-screen with GameState as its painter, sets up fonts and publishes
 * itself in the static instance. startApp shows the screen, loads the rules resource into the game
 * only while the state is not yet ready, and clears the pause flag that pauseApp sets.
 * showTextForm swaps in a numeric entry form, and commandAction brings the screen back and drops
 * the form.
 */
package com.quarotix.j2me.games.fourthseal;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import unnamed.GameScreen;
import unnamed.GameData;
import unnamed.GameObject;
import unnamed.GameState;

public class FourthSealMIDlet extends MIDlet implements CommandListener {

    public static final String RULES_PATH = "/gamerules.bin";

    private GameState gameState = null;
    public GameScreen gameCanvas = null;
    public Form form = null;
    public TextField textField = null;
    public Command command = null;

    public static FourthSealMIDlet instance = null;

    public FourthSealMIDlet() {
        gameState = GameState.getInstance();
        // The screen class comes from GameObject's type registry, looked up by the type id 21.
        gameCanvas = (GameScreen) GameObject.createInstance(new Byte(
                (byte) 21));
        gameCanvas.setFullScreen(true);
        gameCanvas.setPainter(gameState);

        new GameData();
        GameData.initFonts();
        instance = this;
    }

    public void startApp() throws MIDletStateChangeException {
        Display display = Display.getDisplay(this);
        display.setCurrent((Canvas) gameCanvas);
        GameData data = null;

        // Rules are loaded only while gameState.ready is false, so resuming after pauseApp does
        // not load them again.
        if (!gameState.ready) {
            data = new GameData();
            data.initGame(gameCanvas, this, RULES_PATH, gameState);
        }

        GameState.appPaused = false;

    }

    public void pauseApp() {
        Display display = Display.getDisplay(this);
        display.setCurrent((Canvas) gameCanvas);
        GameState.appPaused = true;

        System.currentTimeMillis();
    }

    public void destroyApp(boolean unconditional) throws MIDletStateChangeException {

    }

    public final void shutdown() {
        instance = null;

        try {
            destroyApp(true);

            while (GameState.instance.gameThread != null) {
                GameState.instance.gameThread = null;
            }

            Display.getDisplay(this).setCurrent(null);
        } catch (MIDletStateChangeException ex) {}

        notifyDestroyed();
    }

    public final void showTextForm() {
        StringBuffer text = GameState.textBuffer;

        // Each string is copied out with toString before the shared text buffer is used for the
        // next string id.
        GameState.instance.strings.readString((short) 114, false, text);
        form = new Form(text.toString());

        GameState.instance.strings.readString((short) 116, false, text);
        // The field accepts at most 16 characters, and its NUMERIC constraint limits input to
        // digits.
        textField = new TextField(text.toString(), null, 16,
                TextField.NUMERIC);
        form.append(textField);

        GameState.instance.strings.readString((short) 4, false, text);
        command = new Command(text.toString(), Command.OK, 1);
        form.addCommand(command);
        form.setCommandListener(this);

        Display.getDisplay(this).setCurrent(form);
    }

    public void commandAction(Command command, Displayable displayable) {
        // The command is not checked, so any command returns to the game screen, drops both form
        // references and clears GameState.textFormOpen.
        Display.getDisplay(this).setCurrent((Canvas) gameCanvas);
        this.command = null;
        this.form = null;
        GameState.textFormOpen = false;
    }

}
