/*
 * Runs a backgammon MIDlet shell. It builds every form, list and text box, sends all their
 * commands to one commandAction dispatcher, and hands play to a BackgammonCanvas held in board.
 * startApp creates the canvas and restores settings from a one-record RMS store. It then checks a
 * trial period and an unlock code derived from the device IMEI or a random serial, and shows
 * either the trial form or the splash form. Settings screens copy board fields into choice groups
 * and write them back on Save, persisting them through savePrefs, whose byte layout startApp reads
 * back in the same order. The running game is saved as "Current" on pause and exit and reloaded at
 * start.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Date;
import java.util.Random;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * Acts as both the MIDlet and the only CommandListener for every screen it builds. commandAction
 * therefore tells commands apart by object identity: several share a label such as Help, Select or
 * Save but are separate instances.
 */
public class FoxBG extends MIDlet
    implements CommandListener {

    /**
     * Builds only the trial and splash forms here; the other screens are created in startApp. A
     * missing logo resource or any other failure goes to reportException instead of being thrown.
     */
    public FoxBG() {
    try {
       trialForm = new Form("FoxBG");

       trialMessageItem = new StringItem("", "");
       imeiItem = new StringItem("IMEI","IMEI");
       // Unlock codes are numeric and at most five digits, which is what unlockCmd later parses
       // with Integer.valueOf.
       unlockCodeField = new TextField("Unlock code",null,5,TextField.NUMERIC);
       trialForm.append(trialMessageItem);
       trialForm.append(imeiItem);
       trialForm.append(unlockCodeField);
       trialForm.append("\nSave disabled.  Dice repeat every 6 games.");
       trialForm.addCommand(unlockCmd);
       trialForm.addCommand(trialDoneCmd);
       trialForm.setCommandListener(this);

       // The splash form starts with no commands; startApp adds New Game, New Match and possibly
       // Resume once the trial check has run.
       splashForm = new Form("FoxBG");
       Image cunningLogo = Image.createImage("/Cunning.png");
       ImageItem logoItem = new ImageItem("", cunningLogo, Item.LAYOUT_2 | Item.LAYOUT_CENTER, "Sly Hare Backgammon");
       splashForm.append(logoItem);
       loadingItem = new StringItem("", "Loading . . . ");
       loadingItem.setLayout(Item.LAYOUT_2 | Item.LAYOUT_LEFT);
       splashForm.append(loadingItem);
       splashForm.setCommandListener(this);

    } catch (Exception e) {reportException(e);}
    }

    /**
     * These helpers add single commands to the canvas, and ClearCmd removes them again. They all
     * act on board, so none may run before startApp has created it.
     */
    public void SetSwapCmd() {board.addCommand(switchCmd);}
    public void SetTakebackCmd() {board.addCommand(undoCmd);}
    public void SetDoubleCmd() {board.addCommand(doubleCmd);}
    public void SetPassCmd() {board.addCommand(passCmd);}
    /**
     * Removes the seven state-dependent commands, leaving help, settings and the exit command.
     * commandAction calls it before a new game or match so that commands from the previous game do
     * not linger. MIDP ignores removing a command that is not present.
     */
    public void ClearCmd() {
        board.removeCommand(switchCmd);
        board.removeCommand(undoCmd);
        board.removeCommand(doubleCmd);
        board.removeCommand(passCmd);
        board.removeCommand(hintCmd);
        board.removeCommand(gameMenuCmd);
        board.removeCommand(fileMenuCmd);
    }
    public void SetHintCmd() {board.addCommand(hintCmd);}
    /**
     * Puts back the Game and File menu commands that ClearCmd removes.
     */
    public void SetResignCmd() {
        board.addCommand(gameMenuCmd);
        board.addCommand(fileMenuCmd);
    }


    public void startApp() throws MIDletStateChangeException {
        // startApp runs again when the MIDlet resumes after pauseApp. A non-null board means setup
        // is done and the current game simply continues. destroyApp nulls board.
        if (board!=null) return;

        display = Display.getDisplay(this);

        // The splash form is shown first so that something is visible while the canvas and record
        // stores load.
        display.setCurrent(splashForm);


        // messageForm and messageItem are created at their field declarations, so they already
        // exist here.
        messageForm.append(messageItem);
        String imei = "";
        boolean prefsfound = false;
        RecordStore rs = null;
        RecordEnumeration re = null;

        // fill in the imei
        imei = readImei();
        // Some devices report the value with an "IMEI " prefix. Stripping it keeps the comparison
        // against serialKey consistent: "IMEI 12345" becomes "12345". readImei returns "" when
        // nothing is available, and that empty string leaves both later checks on imei length
        // false.
        if (imei.startsWith("IMEI ")) imei = imei.substring(5);


        try {
            // The canvas must exist before the prefs are read, because every value goes straight
            // into its fields. It must also exist before the first-run branch calls savePrefs,
            // which reads those fields.
            board = new BackgammonCanvas(this);

            board.addCommand(helpCmd);
            board.addCommand(settingsCmd);
            board.addCommand(quitCmd);
            board.addCommand(gameMenuCmd);
            board.addCommand(fileMenuCmd);
            board.setCommandListener(this);

            // get preferences from RMS
            rs = RecordStore.openRecordStore("FoxPref110",false);
            if (rs!=null)
            {
                // prefsfound becomes true as soon as the store opens, even if it holds no record.
                // It later decides whether Resume is offered.
                prefsfound=true;

                re = rs.enumerateRecords(null, null, false);
                // Only the first record is read; savePrefs keeps the store to that one record by
                // overwriting it.
                if(re.hasNextElement()) {
                    byte[] data = re.nextRecord();

                    ByteArrayInputStream bis = new ByteArrayInputStream(data);
                    DataInputStream dis = new DataInputStream(bis);


                    // Fields are read in exactly the order savePrefs writes them. Adding, removing
                    // or reordering an entry here without the same change there shifts every later
                    // value, and a short record ends in an EOFException that reportException
                    // shows.
                    board.forwardDirection = dis.readBoolean();
                    board.portrait = dis.readBoolean();
                    board.rotated = dis.readBoolean();
                    // Index 1 is read before index 0, matching the write order in savePrefs. The
                    // values are also copied into computerPlaysDefault, which is the array
                    // savePrefs stores.
                    board.computerPlays[1] = dis.readBoolean();
                    board.computerPlays[0] = dis.readBoolean();
                    board.computerPlaysDefault[0]=board.computerPlays[0];
                    board.computerPlaysDefault[1]=board.computerPlays[1];
                    board.diceSpots = dis.readBoolean();
                    board.showCaret = dis.readBoolean();
                    board.soundOn = dis.readBoolean();
                    board.cubeEnabled = dis.readBoolean();
                    board.crawfordRule = dis.readBoolean();
                    board.jacobyRule = dis.readBoolean();
                    board.nackgammon = dis.readBoolean();
                    // Skill goes through setSkillLevel instead of a direct field write, unlike the
                    // other settings.
                    board.setSkillLevel(dis.readShort());
                    board.playerNames[0] = dis.readUTF();
                    board.playerNames[1] = dis.readUTF();
                    board.matchLength = dis.readShort();
                    board.defaultMatchLength = dis.readShort();
                    board.toneVolume = dis.readShort();
                    board.matchScore[0] = dis.readShort();
                    board.matchScore[1] = dis.readShort();

                    board.backgroundColor = dis.readInt();
                    board.textColor = dis.readInt();
                    board.pointColorA = dis.readInt();
                    board.pointColorB = dis.readInt();
                    board.playerColor = dis.readInt();
                    board.playerTextColor = dis.readInt();
                    board.opponentColor = dis.readInt();
                    board.opponentTextColor = dis.readInt();
                    board.highlightColor = dis.readInt();
                    board.neutralTextColor = dis.readInt();
                    board.cubeBackgroundColor = dis.readInt();
                    board.cubeTextColor = dis.readInt();
                    board.boardColor = dis.readInt();
                    board.fastAnimation = dis.readBoolean();
                    board.overlap = dis.readBoolean();
                    board.fullScreen = dis.readBoolean();
                    board.autoRoll = dis.readBoolean();
                    board.robotResigns = dis.readBoolean();

                    // trial expiry data
                    serialKey = dis.readUTF();
                    installDate = new Date(dis.readLong());
                    unlockKey = dis.readInt();
                    board.randomSeedIndex = dis.readShort();
                }
            }
        } catch (RecordStoreNotFoundException rsnfe) { // first run
            // First run: the trial starts today with no unlock code. An identifier shorter than
            // four characters is replaced by a random serial from generateSerialKey; otherwise the
            // identifier itself becomes the serial. Prefs are saved at once so the install date
            // survives later runs.
            installDate = new Date();
            unlockKey = 0;
            if (imei.length() < 4 ) generateSerialKey(); else serialKey = imei;
            savePrefs();
        } catch (Exception e) { reportException(e);}
        finally {
            try {
                // The enumeration and the store are released on the normal, first-run and error
                // paths alike. Either may still be null if opening failed.
                if (re!=null) re.destroy();
                if (rs!=null) rs.closeRecordStore();
            } catch (Exception e) { reportException(e);}
        }

        // set up dates and check registration
        long msPerDay = 86400000;
        // One timestamp serves both the identifier-change reset and the days-left calculation.
        Date thisDate = new Date();
        long msRemaining;

        // if IMEI has changed since last startup, reset the various trial data
        if ((imei.length()>4) && !imei.equals(serialKey))
        {
            // When a readable identifier of over four characters differs from the stored serial,
            // the trial restarts today under the new identifier, and the stored unlock code is
            // dropped because it was computed from the old serial. With an empty or short
            // identifier, a random serial is kept as it is.
            installDate=thisDate;
            serialKey=imei;
            unlockKey=0;
            savePrefs();
        }

        // The expected code depends only on serialKey, so it is computed after serialKey has its
        // final value for this run.
        int computedHash = computeKeyHash();

        // Replaces the loading text once loading is done.
        loadingItem.setText("For a full user guide visit www.slyhare.example\nVersion 1.10\n©2006 Sly Hare Games");
        splashForm.addCommand(newGameCmd);
        splashForm.addCommand(newMatchCmd);
        if ((computedHash != unlockKey) && (unlockKey != 66274)) // fixed code accepted on any device
        {
            // msRemaining is negative once the install date is in the past. Dividing by msPerDay
            // truncates toward zero, and 14 is added: 3 days ago gives -3 + 14 = 11, and 2.5 days
            // ago gives -2 + 14 = 12. A result below 0 or above 15 becomes 0, so an install date
            // two or more days ahead of the clock also yields 0.
            msRemaining = installDate.getTime()-thisDate.getTime();
            daysLeft = msRemaining/msPerDay + 14;
            if ((daysLeft < 0) || (daysLeft > 15)) daysLeft = 0;
            trialMessageItem.setText("Sly Hare Backgammon 1.10 demo.  "+daysLeft+" days left in trial.\n\nTo unlock visit www.Handango.com\n\n");
            // The trial form shows serialKey, the value that computeKeyHash turns into the
            // expected unlock code.
            imeiItem.setText(serialKey);
            // The trial form takes the place of the splash form. Its Done command returns to the
            // splash form while daysLeft is positive and exits otherwise.
            display.setCurrent(trialForm);
        } else {
            // registered gates saving and loading named games in commandAction.
            registered = true;
            if (prefsfound)
            {
                // Resume is offered only when a prefs store existed at startup. On a first run the
                // store is created by savePrefs, but prefsfound stays false.
                splashForm.addCommand(resumeCmd);
            }
            display.setCurrent(splashForm);
        }

 // Every remaining screen is built after the trial decision. A failure here is reported, but
 // startup still reaches the layout and game load below.
 try {

        // initialise settings displayables
        // settings list
        settingsList = new List("Settings",List.IMPLICIT);
        settingsList.append("Look & Feel",null);
        settingsList.append("Players",null);
        settingsList.append("Colours",null);
        settingsList.append("Speed-Ups",null);
        settingsList.append("Rules",null);
        settingsList.addCommand(settingsSelectCmd);
        settingsList.addCommand(cancelCmd);
        // The select command makes choosing an item fire settingsSelectCmd directly, with no menu
        // step.
        settingsList.setSelectCommand(settingsSelectCmd);
        settingsList.setCommandListener(this);


        // look & feel form
        lookFeelForm = new Form("Look & Feel");
        // Positions follow lookFeelLabels. commandAction maps 0 to forwardDirection, 1 portrait, 2
        // rotated, 3 diceSpots, 4 overlap, 5 fullScreen, 6 showCaret and 7 soundOn, both when
        // filling the form and when saving it.
        lookFeelOptions = new ChoiceGroup("Options",Choice.MULTIPLE,lookFeelLabels,null);
        lookFeelForm.append(lookFeelOptions);
        lookFeelForm.addCommand(saveLookFeelCmd);
        lookFeelForm.addCommand(lookFeelHelpCmd);
        lookFeelForm.addCommand(cancelCmd);
        lookFeelForm.setCommandListener(this);

        // speed-ups form
        speedUpsForm = new Form("Speed-Ups");
        // The append order fixes the indices that saveSpeedUpsCmd and the settings switch read: 0
        // fastAnimation, 1 autoRoll, 2 robotResigns.
        speedUpsOptions = new ChoiceGroup("Options",Choice.MULTIPLE);
        speedUpsOptions.append("Fast animation",null);
        speedUpsOptions.append("Auto-roll",null);
        speedUpsOptions.append("Robot resigns",null);
        speedUpsForm.append(speedUpsOptions);
        speedUpsForm.addCommand(saveSpeedUpsCmd);
        speedUpsForm.addCommand(speedUpsHelpCmd);
        speedUpsForm.addCommand(cancelCmd);
        speedUpsForm.setCommandListener(this);

        // rules form
        rulesForm = new Form("Rules");
        // The append order fixes the indices that saveRulesCmd reads: 0 cubeEnabled, 1
        // crawfordRule, 2 jacobyRule, 3 nackgammon.
        rulesOptions = new ChoiceGroup("Options",Choice.MULTIPLE);
        rulesOptions.append("Doubling cube",null);
        rulesOptions.append("Crawford Rule",null);
        rulesOptions.append("Jacoby Rule",null);
        rulesOptions.append("Nackgammon",null);
        rulesForm.append(rulesOptions);
        rulesForm.addCommand(saveRulesCmd);
        rulesForm.addCommand(rulesHelpCmd);
        rulesForm.addCommand(cancelCmd);
        rulesForm.setCommandListener(this);

        // players form
        playersForm = new Form("Players");
        // "P1 robot" maps to computerPlays[1] and "P2 robot" to computerPlays[0]. The name fields
        // map the same crossed way to playerNames, so labels and board indices run in opposite
        // orders.
        robotOptions = new ChoiceGroup("Robots",Choice.MULTIPLE);
        robotOptions.append("P1 robot",null);
        robotOptions.append("P2 robot",null);
        playersForm.append(robotOptions);
        // One numeric digit limits the typed skill to 0 to 9.
        robotSkillField = new TextField("Robot skill", "0", 1, TextField.NUMERIC );
        // Names are capped at eight characters; an empty field on save keeps the old name.
        p1NameField = new TextField("P1 name", "User", 8, TextField.ANY | TextField.NON_PREDICTIVE);
        p2NameField = new TextField("P2 name", "FoxBG", 8, TextField.ANY | TextField.NON_PREDICTIVE);
        playersForm.append(p1NameField);
        playersForm.append(p2NameField);
        playersForm.append(robotSkillField);
        playersForm.addCommand(savePlayersCmd);
        playersForm.addCommand(this.settingsHelpCmd);
        playersForm.addCommand(cancelCmd);
        playersForm.setCommandListener(this);

        // themes list
        themesList = new List("Themes",List.IMPLICIT);
        themesList.append("Classic",null);
        themesList.append("Contemporary",null);
        themesList.append("Wood",null);
        themesList.append("Blues",null);
        themesList.append("Pinks",null);
        themesList.append("Lemon'n'Lime",null);
        themesList.setSelectCommand(themeCmd);
        themesList.addCommand(themeCmd);
        themesList.addCommand(cancelCmd);
        themesList.setCommandListener(this);


        // game menu list
        gameMenuList = new List("Game",List.IMPLICIT);
        gameMenuList.append("Scores",null);
        gameMenuList.append("Pip Count",null);
        gameMenuList.append("Evaluate",null);
        gameMenuList.append("Resign",null);
        gameMenuList.append("Play out",null);
        gameMenuList.addCommand(gameSelectCmd);
        gameMenuList.addCommand(cancelCmd);
        gameMenuList.setSelectCommand(gameSelectCmd);
        gameMenuList.setCommandListener(this);

        // file menu list
        fileMenuList = new List("File",List.IMPLICIT);
        fileMenuList.append("New Game",null);
        fileMenuList.append("New Match",null);
        fileMenuList.append("Save Game",null);
        fileMenuList.append("Load Game",null);
        fileMenuList.addCommand(fileSelectCmd);
        fileMenuList.addCommand(cancelCmd);
        fileMenuList.setSelectCommand(fileSelectCmd);
        fileMenuList.setCommandListener(this);


        // bluetooth form
        bluetoothForm = new Form("Bluetooth");
        bluetoothItem = new StringItem(null, "No bluetooth session active.");
        bluetoothForm.append(bluetoothItem);
        bluetoothForm.addCommand(cancelCmd);
        bluetoothForm.addCommand(bluetoothHelpCmd);
        bluetoothForm.setCommandListener(this);

        // confirm form
        confirmForm = new Form("Confirm");
        confirmItem = new StringItem(null, "Are you sure?");
        confirmForm.append(confirmItem);
        confirmForm.addCommand(yesCmd);
        confirmForm.addCommand(cancelCmd);
        confirmForm.setCommandListener(this);

        // match to box
        matchToBox = new TextBox("Match to","5", 3, TextField.NUMERIC);
        matchToBox.addCommand(beginMatchCmd);
        matchToBox.addCommand(cancelCmd);
        matchToBox.setCommandListener(this);

        // game name box
        gameNameBox = new TextBox("Name","", 8, TextField.ANY | TextField.NON_PREDICTIVE);
        gameNameBox.addCommand(saveGameCmd);
        gameNameBox.addCommand(cancelCmd);
        gameNameBox.setCommandListener(this);

        // message board
        messageForm.addCommand(dismissCmd);
        messageForm.addCommand(aboutCmd);
        messageForm.setCommandListener(this);

        // saved games list
        savedGamesList = new List("Saved Games",List.IMPLICIT);
        savedGamesList.addCommand(cancelCmd);
        savedGamesList.addCommand(loadGameCmd);
        savedGamesList.addCommand(deleteGameCmd);
        savedGamesList.setSelectCommand(loadGameCmd);
        savedGamesList.setCommandListener(this);

   } catch (Exception e) {reportException(e);}

        // Applies the full-screen setting read from the prefs. The EXIT-type quitCmd is swapped
        // for exitCmd, which has the same labels but SCREEN type and a higher priority.
        if (board.fullScreen) {
            board.removeCommand(quitCmd);
            board.addCommand(exitCmd);
            board.setFullScreenMode(true);
        }

        // Layout runs after every stored setting has been applied to the canvas.
        board.updateLayout();

        // Restores the game autosaved under "Current" by pauseApp or destroyApp.
        board.loadGame("Current");
    }

    /**
     * Saves the running game as "Current" before stopping the workers and dropping the canvas, so
     * the next start reloads it. commandAction also calls it, before notifyDestroyed, on quit,
     * exit, dismissal of an error alert and an expired trial.
     */
    public void destroyApp(boolean unconditional) throws MIDletStateChangeException {
        board.saveGame("Current");
        board.stopWorkers();
        board=null;

        // kick the garbage collector now we've deleted the important bits
        System.gc();
    }
    /**
     * Autosaves on pause; resuming goes through startApp, which returns early because board is
     * still set.
     */
    public void pauseApp() {
        board.saveGame("Current");
    }

    /**
     * The single dispatcher for every screen. Each branch matches one Command object by reference
     * whatever its label, and most branches end by showing board again.
     */
    public void commandAction(Command c, Displayable d) {
        // Alert.DISMISS_COMMAND arrives here only from alerts that register this listener, which
        // showError does, so dismissing an error saves and exits. Alerts without a listener return
        // to the previous screen by themselves.
        if ((c == quitCmd) ||
            (c == exitCmd) ||
            (c == Alert.DISMISS_COMMAND)) {
            try {
                destroyApp(false);
                this.notifyDestroyed();
            } catch (MIDletStateChangeException e) { }
        } else if (c == cancelCmd) {
            // Cancel from any settings screen, menu or box returns to the board without storing
            // anything.
            display.setCurrent(board);
        } else if (c == resumeCmd) {
            display.setCurrent(board);
        } else if (c == newGameCmd) {
            // Starts an unscored game and clears the previous game's state-dependent commands
            // first.
            ClearCmd();
            board.startMoneyGame();
            display.setCurrent(board);
        } else if (c == newMatchCmd) {
            // Pre-fills the box with the last default match length.
            matchToBox.setString(""+board.defaultMatchLength);
            display.setCurrent(matchToBox);
        } else if (c == switchCmd) {
            board.swapDice();
        } else if (c == hintCmd) {
            board.showHint();
        } else if (c == undoCmd) {
            board.takeBack();
        } else if (c == doubleCmd) {
            board.offerDouble();
        } else if (c == passCmd) {
            board.passOnDouble();
        } else if (c == settingsCmd) {
            display.setCurrent(settingsList);
        } else if (c == gameMenuCmd) {
            display.setCurrent(gameMenuList);
        } else if (c == fileMenuCmd) {
            display.setCurrent(fileMenuList);
        } else if (c == settingsSelectCmd) {
            // Each case copies the current board values into the screen before showing it, so
            // Cancel leaves the board unchanged.
            int currentOption = settingsList.getSelectedIndex();
            switch (currentOption) {
                case 0:
                    lookFeelOptions.setSelectedIndex(0, board.forwardDirection);
                    lookFeelOptions.setSelectedIndex(1, board.portrait);
                    lookFeelOptions.setSelectedIndex(2, board.rotated);
                    lookFeelOptions.setSelectedIndex(3, board.diceSpots);
                    lookFeelOptions.setSelectedIndex(4, board.overlap);
                    lookFeelOptions.setSelectedIndex(5, board.fullScreen);
                    lookFeelOptions.setSelectedIndex(6, board.showCaret);
                    lookFeelOptions.setSelectedIndex(7, board.soundOn);
                    display.setCurrent(lookFeelForm);
                    break;
                case 1:
                    // Crossed mapping: the first choice reflects computerPlays[1] and the P1 field
                    // playerNames[1].
                    robotOptions.setSelectedIndex(0, board.computerPlays[1]);
                    robotOptions.setSelectedIndex(1, board.computerPlays[0]);
                    p1NameField.setString(""+board.playerNames[1]);
                    p2NameField.setString(""+board.playerNames[0]);
                    robotSkillField.setString(""+board.skillLevel);
                    display.setCurrent(playersForm);
                    break;
                case 2:
                    display.setCurrent(themesList);
                    break;
                case 3:
                    speedUpsOptions.setSelectedIndex(0, board.fastAnimation);
                    speedUpsOptions.setSelectedIndex(1, board.autoRoll);
                    speedUpsOptions.setSelectedIndex(2, board.robotResigns);
                    display.setCurrent(speedUpsForm);
                    break;
                case 4:
                    rulesOptions.setSelectedIndex(0,board.cubeEnabled);
                    rulesOptions.setSelectedIndex(1,board.crawfordRule);
                    rulesOptions.setSelectedIndex(2,board.jacobyRule);
                    rulesOptions.setSelectedIndex(3,board.nackgammon);
                    display.setCurrent(rulesForm);
                    break;
            }
        } else if (c == saveLookFeelCmd) {
            // The indices must match the fill order in the settings case 0 above.
            board.forwardDirection = lookFeelOptions.isSelected(0);
            board.portrait = lookFeelOptions.isSelected(1);
            board.rotated = lookFeelOptions.isSelected(2);
            board.diceSpots = lookFeelOptions.isSelected(3);
            board.overlap = lookFeelOptions.isSelected(4);
            board.fullScreen = lookFeelOptions.isSelected(5);
            board.showCaret = lookFeelOptions.isSelected(6);
            board.soundOn = lookFeelOptions.isSelected(7);

            // Prefs are stored before the full-screen switch and the relayout.
            savePrefs();

            if (board.fullScreen) {
                board.removeCommand(quitCmd);
                board.addCommand(exitCmd);
                board.setFullScreenMode(true);
            } else {
                board.removeCommand(exitCmd);
                board.addCommand(quitCmd);
                board.setFullScreenMode(false);
            }
            board.updateLayout();
            display.setCurrent(board);
        } else if (c == savePlayersCmd) {
            // Records who was human before the change, so only a side newly handed to a robot
            // triggers the state re-entry below.
            boolean wasHuman[] = new boolean[2];
            wasHuman[0] = !board.computerPlays[0];
            wasHuman[1] = !board.computerPlays[1];

            board.computerPlays[1] = robotOptions.isSelected(0);
            board.computerPlays[0] = robotOptions.isSelected(1);
            // update list of what the computer plays
            board.computerPlaysDefault[0]=board.computerPlays[0];
            board.computerPlaysDefault[1]=board.computerPlays[1];
            // An empty name field keeps the existing name.
            if (p1NameField.size()>0) board.playerNames[1] = p1NameField.getString();
            if (p2NameField.size()>0) board.playerNames[0] = p2NameField.getString();

            // An empty skill field means skill 0.
            int newskill =0;
            if (robotSkillField.size()>0) {
                newskill = Integer.valueOf(robotSkillField.getString()).intValue();
            }

            board.setSkillLevel(newskill);

            savePrefs();

            display.setCurrent(board);

            // Only when the side to act turns from human into robot is the state re-entered. If
            // that side was mid-move (states 2 or 5), the partial move is taken back first. The
            // state is then set to 10 and restored through setGameState, so setGameState runs
            // again for the state the game was already in.
            if ((wasHuman[board.board.side])&&(board.computerPlays[board.board.side])) {
                if ((board.gameState==2)||(board.gameState==5)) board.takeBack();
                int i = board.gameState;
                board.gameState=10;
                board.setGameState(i);
            }
        } else if (c == saveSpeedUpsCmd) {
            board.fastAnimation = speedUpsOptions.isSelected(0);
            board.autoRoll = speedUpsOptions.isSelected(1);
            board.robotResigns = speedUpsOptions.isSelected(2);

            savePrefs();
            display.setCurrent(board);
        } else if (c == saveRulesCmd) {
            // Keeps the old cube setting so that only a change to it triggers the state re-entry
            // below.
            boolean wasCube = board.cubeEnabled;
            board.cubeEnabled = rulesOptions.isSelected(0);
            board.crawfordRule = rulesOptions.isSelected(1);
            board.jacobyRule = rulesOptions.isSelected(2);
            board.nackgammon = rulesOptions.isSelected(3);

            savePrefs();

            int i = board.gameState;
            // Only a cube change while a player is on roll (states 1 or 4) re-enters that state,
            // in the same way as for players; other rule changes are just stored.
            if (wasCube!=board.cubeEnabled) {
                if ((i==1)||(i==4)) {
                    board.gameState=10;
                    board.setGameState(i);
                }
            }

            display.setCurrent(board);
        } else if (c == themeCmd) {
            // Applies the chosen palette, saves it and rebuilds the sprites so the new colours are
            // drawn.
            SetTheme(themesList.getSelectedIndex());
            savePrefs();
            board.rebuildSprites();
            display.setCurrent(board);
        } else if (c == gameSelectCmd) {
            int currentOption = gameMenuList.getSelectedIndex();
            switch (currentOption) {
                case 0:
                    ShowScores();
                    break;
                case 1:
                    // percentage() is scaled by 10, truncated to int and scaled back, keeping one
                    // decimal. 12.37 becomes 123 and then 12.3; -4.56 becomes -45 and then -4.5,
                    // because the cast truncates toward zero.
                    int p = (int) (board.board.percentage()*10);
                    float pp = p/(float)10;

                    // negativePips is negated so that both counts print as positive numbers.
                    String s = board.playerNames[1]+": "+(board.board.negativePips*-1)+"  "+board.playerNames[0]+": "+board.board.positivePips;
                    // A positive value means the player at index 0 trails; a negative one means
                    // index 1 trails, shown with the sign removed.
                    if (pp>0) {
                        s=s+"\n"+board.playerNames[0]+" trails by "+pp+"%.";
                    } else if (pp<0) {
                        s=s+"\n"+board.playerNames[1]+" trails by "+(pp*-1)+"%.";
                    } else {
                        s=s+"\nThe race is even.";
                    }
                    messageForm.setTitle("Pip Count");
                    messageItem.setText(s);
                    display.setCurrent(messageForm);
                    break;
                case 2:
                    board.showEvaluation();
                    break;
                case 3:
                    // facing a double, resigning concedes the game to the doubler, as a pass does
                    int i = ((board.gameState==3)||(board.gameState==6)) ? board.pointsAwarded(board.board.side,true,false) : board.pointsAwarded(board.board.opponent,false,true);
                    // The wording follows the count: 1 gives "Concede 1 point?", 2 gives "Concede
                    // 2 points?". Nothing is conceded until yesCmd.
                    if (i==1) {
                        confirmItem.setText("Concede 1 point?");
                    } else {
                        confirmItem.setText("Concede "+i+" points?");
                    }
                    display.setCurrent(confirmForm);
                    break;
                case 4:
                    // Hands both sides to the robots without touching computerPlaysDefault, so
                    // savePrefs keeps the user's own robot choice. The state is then re-entered as
                    // for saved players, taking back any part-played move first.
                    board.computerPlays[0] = true;
                    board.computerPlays[1] = true;
                    display.setCurrent(board);
                    if ((board.gameState==2)||(board.gameState==5)) board.takeBack();
                    i = board.gameState;
                    board.gameState=10;
                    board.setGameState(i);
                    break;
            }
        } else if (c == fileSelectCmd) {
            int currentOption = fileMenuList.getSelectedIndex();
            switch (currentOption) {
                case 0:
                    ClearCmd();
                    board.startMoneyGame();
                    display.setCurrent(board);
                    break;
                case 1:
                    matchToBox.setString(""+board.defaultMatchLength);
                    display.setCurrent(matchToBox);
                    break;
                case 2:
                    // Starts with an empty name each time.
                    gameNameBox.setString("");
                    display.setCurrent(gameNameBox);
                    break;
                case 3:
                    // populate save game box and display
                    savedGamesList.deleteAll();

                    RecordStore rs = null;
                    RecordEnumeration re= null;
                    try {
                       // Each saved-position record starts with its name in UTF, and the autosave
                       // named "Current" is hidden. If the store does not exist yet, the exception
                       // is reported and the list is not shown.
                       rs = RecordStore.openRecordStore("FoxPos101",false);
                       re = rs.enumerateRecords(null, null, false);
                        while(re.hasNextElement()) {
                            byte[] data = re.nextRecord();

                            ByteArrayInputStream bis = new ByteArrayInputStream(data);
                            DataInputStream dis = new DataInputStream(bis);
                            String name = dis.readUTF(); // first item is the name
                            if (!name.equals("Current")) savedGamesList.append(name,null);
                            dis.close();
                        }
                        display.setCurrent(savedGamesList);
                    } catch (Exception e) { reportException(e);}
                    finally {
                        try {
                          if (re!=null) re.destroy();
                          if (rs!=null) rs.closeRecordStore();
                        } catch (Exception e) { reportException(e);}
                    }
                    break;
            }
        } else if (c == beginMatchCmd && matchToBox.size()==0) {
            display.setCurrent(new Alert("Error","No match length entered.",null,null));
        } else if (c == beginMatchCmd) {
            // Only lengths above 1 become the default offered next time; a length of 1 still
            // starts a match of that length.
            short i = Integer.valueOf(matchToBox.getString()).shortValue();
            board.matchLength = i;
            if (i>1) board.defaultMatchLength = i;
            savePrefs();
            ClearCmd();
            board.startMatch(i);
            display.setCurrent(board);
        } else if (c == saveGameCmd) {
            // Named saves are refused unless registered, and an empty name is rejected through
            // DoAlert.
            if (registered) {
              if (gameNameBox.getString().length()==0) {
                  DoAlert("You must enter a name.","Required");
              } else {
                  board.saveGame(gameNameBox.getString());
                  display.setCurrent(board);
              }
            } else {
                display.setCurrent(new Alert("Error", "This option is disabled in the demo version.", null, null));
            }
        } else if (c == loadGameCmd) {
            if (registered) {
              // getSelectedIndex returns -1 on an empty list, in which case nothing is loaded.
              if (savedGamesList.getSelectedIndex()!=-1) {
                  board.loadGame(savedGamesList.getString(savedGamesList.getSelectedIndex()));
                  display.setCurrent(board);
                  savedGamesList.deleteAll(); // free up memory
              }
            } else {
                display.setCurrent(new Alert("Error", "This option is disabled in the demo version.", null, null));
            }
        } else if (c == deleteGameCmd) {
            if (savedGamesList.getSelectedIndex()!=-1) {
                // Removes the stored game by name, then the list entry at the same index.
                board.deleteGame(savedGamesList.getString(savedGamesList.getSelectedIndex()));
                savedGamesList.delete(savedGamesList.getSelectedIndex());
            }
        } else if (c == helpCmd) {
            // Looks up the device's names for the canvas game keys so the help names real keys. A
            // "NUM" prefix is dropped, so "NUM7" shows as "7".
            String gameBKey = board.getKeyName(board.getKeyCode(Canvas.GAME_B));
            String gameAKey = board.getKeyName(board.getKeyCode(Canvas.GAME_A));
            String gameCKey = board.getKeyName(board.getKeyCode(Canvas.GAME_C));
            String gameDKey = board.getKeyName(board.getKeyCode(Canvas.GAME_D));
            if (gameAKey.startsWith("NUM")) gameAKey=gameAKey.substring(3);
            if (gameBKey.startsWith("NUM")) gameBKey=gameBKey.substring(3);
            if (gameCKey.startsWith("NUM")) gameCKey=gameCKey.substring(3);
            if (gameDKey.startsWith("NUM")) gameDKey=gameDKey.substring(3);
            // Touch devices get "Touch the screen" wording in place of the keypad instructions.
            boolean supportsTouch = board.hasPointerEvents();
            String nextString="";
            if (supportsTouch) {
                nextString = "Touch the screen";
            } else {
                nextString = "Press <5>";
            }

            String text="";
            // Text is picked by gameState. 1 and 4 are on roll, 2 and 5 moving, 3 and 6 doubling,
            // 7 waiting for the opponent, 8 moved, 11 start of game, and 99 asks for a new game;
            // any other state falls to the default. The bluetooth waiting flags are checked only
            // in states 1, 2 and 6.
            switch (board.gameState) {
                case 1:
                case 4:
                    text = board.playerNames[board.board.side]+" is on roll.\n";
                    if ((board.gameState==1) && ((board.waitingOnOpponent)||(board.waitingOnSelf)))
                        text = text+"Waiting for bluetooth opponent.";
                    else if (board.forcedRoll) {
                        text = text+nextString+" to start the game.";
                    } else if (board.canDouble()) {
                        text = text+nextString+" to roll the dice.\n\"Double\" offers to double.\n\"Hint\" suggests whether to double.";
                    } else {
                        text = text+nextString+" to roll the dice.";
                    }
                    break;
                case 2:
                case 5:
                    text = board.playerNames[board.board.side]+" is moving.\n";
                    if (((board.gameState==2) && ((board.waitingOnOpponent)||(board.waitingOnSelf))))
                        text = text+"Waiting for bluetooth opponent.";
                    else if (board.movesUsed==19) {
                        text = text+nextString+" to accept the move.\n\"Undo\" takes back the move.";
                    } else if (board.isCurrentMoveComplete()) {
                        text = text+nextString+" to continue.";
                    } else if (board.movesUsed==0) {
                        if (supportsTouch) {
                            text = text+ "Touch a piece to move it. Touch the dice to use the 2nd die first.\n\"Hint\" shows a suggested move.";
                        } else {
                            text = text+"<4,6,8,2> select a piece.\n<"+ gameAKey+"> moves that piece.\nUse <"+gameBKey+
                                    "> to move the same piece twice.\n<"+gameCKey+","+gameDKey+"> moves using the 2nd die first.\n\"Hint\" shows a suggested move.";
                        }
                    } else {
                        if (supportsTouch) {
                            text = text+ "Touch a piece to move it.\n\"Undo\" takes back the move.";
                        } else {
                            text = text+ "<4,6,8,2> select a piece.\n<"+ gameAKey+"> moves that piece.\n\"Back\" takes back the move.";
                        }
                    }
                    break;
                case 3:
                case 6:
                    text = board.playerNames[board.board.side]+" is doubling.\n";
                    if ((board.gameState==6) && ((board.waitingOnOpponent)||(board.waitingOnSelf))) {
                        text = text+"Waiting for bluetooth opponent.";
                    } else {
                        text = text+nextString+" to play on for double points.\n\"Pass\" concedes the game.\n\"Hint\" suggests whether to play on.";
                    }
                    break;
                case 7:
                    text = board.playerNames[board.board.side]+" is moving.\n"+"Waiting for your opponent.";
                    break;
                case 8:
                    text = board.playerNames[board.board.side]+" has moved.\n";
                    text = text+nextString+" to continue.";
                    break;
                case 99:
                    text = "Select \"New game\" to continue.";
                    break;
                case 11:
                    text = nextString+" to start the game.";
                    break;
                default :
                    text = nextString+" to continue.";
            }

            // Shown through DoAlert, which locks moves until Done is pressed.
            DoAlert(text,"Help");
        } else if (c == settingsHelpCmd) {
            // A FOREVER timeout keeps the alert up until the user dismisses it; with no listener
            // set, dismissal returns to the screen underneath.
            Alert help = new Alert("Help","Set player names and computer opponents (robots).\n\"Robot skill\" is from 0 (weakest) to 9 (strongest).",null,AlertType.INFO);
            help.setTimeout(Alert.FOREVER);
            display.setCurrent(help);
        } else if (c == lookFeelHelpCmd) {
            Alert help = new Alert("Help","\"Clockwise\" = P1 moves clockwise.\n\"Vertical\" rotates the board.\n\"Dice spots\" draws dice with spots rather than numbers.\n\"Overlap\" allows the board to overflow the screen slightly.\n\"Full screen\" hides the menus.\n\"Show caret\" displays the current piece indicator.\n\"Volume\" is from 1 to 100.",null,AlertType.INFO);
            help.setTimeout(Alert.FOREVER);
            display.setCurrent(help);
        } else if (c == colourHelpCmd) {
            Alert help = new Alert("Help","Use \"Edit\" to set the colour of the selected board element.\n\"Themes\" offers some preset colour schemes.",null,AlertType.INFO);
            help.setTimeout(Alert.FOREVER);
            display.setCurrent(help);
        } else if (c == editHelpCmd) {
            Alert help = new Alert("Help","Set RGB values (0 to 255) for this board element and any corresponding text.",null,AlertType.INFO);
            help.setTimeout(Alert.FOREVER);
            display.setCurrent(help);
        } else if (c == speedUpsHelpCmd) {
            Alert help = new Alert("Help","\"Auto-roll\" rolls the dice automatically when no double is allowed.\n\"Robot resigns\" makes robot players resign appropriately.",null,AlertType.INFO);
            help.setTimeout(Alert.FOREVER);
            display.setCurrent(help);
        } else if (c == rulesHelpCmd) {
            Alert help = new Alert("Help","\"Doubling cube\" sets whether the doubling cube is in use.\n\"Crawford Rule\" = when a player reaches 1 point less than the match target, the doubling cube is not used for the next game.\n\"Jacoby Rule\" = gammons do not count unless the doubling cube has been turned.  The Jacoby Rule does not apply to matches.\n\"Nackgammon\" uses a different starting position.",null,AlertType.INFO);
            help.setTimeout(Alert.FOREVER);
            display.setCurrent(help);
        } else if (c == dismissCmd) {
            // Clears the lock that DoAlert set.
            board.moveLocked=false;
            display.setCurrent(board);
        } else if (c == aboutCmd) {
            // Strips the game-start commands and Resume so the splash form offers only Done, which
            // returns to the board through the dismissCmd branch.
            splashForm.removeCommand(this.newGameCmd);
            splashForm.removeCommand(this.newMatchCmd);
            splashForm.removeCommand(this.resumeCmd);
            splashForm.addCommand(dismissCmd);
            display.setCurrent(splashForm);
        } else if (c == yesCmd) {
            // Carries out the resignation confirmed on confirmForm.
            board.resign();
        } else if (c == unlockCmd) {
            if (unlockCodeField.size()==0) {
                display.setCurrent(new Alert("Error","No unlock code entered.",null,null));
            } else {
                // Accepts either the hash of serialKey or the fixed code. On success the code is
                // stored, so later starts pass the check in startApp without being entered again.
                int i = Integer.valueOf(unlockCodeField.getString()).intValue();
                if ((i != computeKeyHash()) && (i != 66274)) { // fixed code accepted on any device
                    display.setCurrent(new Alert("Error","Unlock failed.",null,null));
                } else {
                    unlockKey = i;
                    savePrefs();
                    registered = true;
                    display.setCurrent(splashForm);
                }
            }
        } else if (c == this.trialDoneCmd) {
            // daysLeft is set in startApp: while days remain the trial continues to the splash
            // form, and at 0 the app saves and exits.
            if (daysLeft > 0) {
                display.setCurrent(splashForm);
            } else {
                try {
                    destroyApp(false);
                    this.notifyDestroyed();
                } catch (MIDletStateChangeException e) { }
            }
        }
    }


    /**
     * Copies one palette row into the thirteen board colour fields. i is a themesList index and
     * must be 0 to 5 for the six rows. The column order matches the colour order in the prefs
     * record. Callers save prefs and rebuild sprites afterwards so the change persists and shows.
     */
    public void SetTheme(int i) {
        board.backgroundColor = themePalettes[i][0];
        board.textColor = themePalettes[i][1];
        board.pointColorA = themePalettes[i][2];
        board.pointColorB = themePalettes[i][3];
        board.playerColor = themePalettes[i][4];
        board.playerTextColor = themePalettes[i][5];
        board.opponentColor = themePalettes[i][6];
        board.opponentTextColor = themePalettes[i][7];
        board.highlightColor = themePalettes[i][8];
        board.neutralTextColor = themePalettes[i][9];
        board.cubeBackgroundColor = themePalettes[i][10];
        board.cubeTextColor = themePalettes[i][11];
        board.boardColor = themePalettes[i][12];
    }

    /**
     * Writes all settings and trial data as one record. createIfNecessary true means the first
     * call creates the store. board, serialKey and installDate must already be set; errors are
     * reported, not thrown.
     */
    public void savePrefs() {

        RecordStore rs = null;
        RecordEnumeration re= null;
        try {
           rs = RecordStore.openRecordStore("FoxPref110",true);
           ByteArrayOutputStream baos = new ByteArrayOutputStream();
           DataOutputStream dos = new DataOutputStream(baos);
           dos.writeBoolean(board.forwardDirection);
           dos.writeBoolean(board.portrait);
           dos.writeBoolean(board.rotated);
           // computerPlaysDefault is written, not computerPlays, so a temporary Play out never
           // becomes the saved robot choice.
           dos.writeBoolean(board.computerPlaysDefault[1]);
           dos.writeBoolean(board.computerPlaysDefault[0]);
           dos.writeBoolean(board.diceSpots);
           dos.writeBoolean(board.showCaret);
           dos.writeBoolean(board.soundOn);
           dos.writeBoolean(board.cubeEnabled);
           dos.writeBoolean(board.crawfordRule);
           dos.writeBoolean(board.jacobyRule);
           dos.writeBoolean(board.nackgammon);
           dos.writeShort(board.skillLevel);
           dos.writeUTF(board.playerNames[0]);
           dos.writeUTF(board.playerNames[1]);
           dos.writeShort(board.matchLength);
           dos.writeShort(board.defaultMatchLength);
           dos.writeShort(board.toneVolume);
           dos.writeShort(board.matchScore[0]);
           dos.writeShort(board.matchScore[1]);
           dos.writeInt(board.backgroundColor);
           dos.writeInt(board.textColor);
           dos.writeInt(board.pointColorA);
           dos.writeInt(board.pointColorB);
           dos.writeInt(board.playerColor);
           dos.writeInt(board.playerTextColor);
           dos.writeInt(board.opponentColor);
           dos.writeInt(board.opponentTextColor);
           dos.writeInt(board.highlightColor);
           dos.writeInt(board.neutralTextColor);
           dos.writeInt(board.cubeBackgroundColor);
           dos.writeInt(board.cubeTextColor);
           dos.writeInt(board.boardColor);
           dos.writeBoolean(board.fastAnimation);
           dos.writeBoolean(board.overlap);
           dos.writeBoolean(board.fullScreen);
           dos.writeBoolean(board.autoRoll);
           dos.writeBoolean(board.robotResigns);
           // The trial fields and seed index come last, matching the read order in startApp.
           dos.writeUTF(serialKey);
           dos.writeLong(installDate.getTime());
           dos.writeInt(unlockKey);
           dos.writeShort(board.randomSeedIndex);

           // The first existing record is overwritten, so the store keeps the single record that
           // startApp reads; only an empty store gets a new one.
           re = rs.enumerateRecords(null, null, false);
           if (re.hasNextElement()) {// overwrite current record
               rs.setRecord(re.nextRecordId(), baos.toByteArray(), 0, baos.size());
           } else { // no current record so create a new one
               rs.addRecord(baos.toByteArray(), 0, baos.size());
           }
       } catch (Exception e) { reportException(e);}
       finally {
           try {
               if (re!=null) re.destroy();
               if (rs!=null) rs.closeRecordStore();
           } catch (Exception e) { reportException(e);}
        }
   }

   /**
    * Sets moveLocked, which only the dismissCmd branch clears, so the board takes no moves while
    * the message is up.
    */
   public void DoAlert(String text, String title) {
       board.moveLocked = true;
       messageForm.setTitle(title);
       messageItem.setText(text);
       display.setCurrent(messageForm);
   }

    /**
     * Lists player index 1 first. A matchLength above 0 is a match; otherwise it is a money game.
     * Crawford and Jacoby notes appear only while the cube is enabled.
     */
    public void ShowScores() {
        String temp = board.playerNames[1]+": "+board.matchScore[1]+"  "+board.playerNames[0]+": "+board.matchScore[0];
        if (board.matchLength>0) {
            temp=temp+"\nMatch to "+board.matchLength+" points.";
            if (board.cubeEnabled) {
                temp=temp+"\nDoubling cube in use.";
                if (board.crawfordRule) {
                    temp=temp+"\nCrawford Rule in use.";
                    if (board.crawfordActive) {
                        temp=temp+"\nCrawford game.\nNo doubling for 1 game";
                    }
                } else {
                    temp=temp+"\nNo Crawford Rule.";
                }
            }
        } else {
            temp=temp+"\nMoney game.";
            if (board.cubeEnabled) {
                if (board.jacobyRule) {
                    temp=temp+"\nJacoby Rule in use.";
                } else {
                    temp=temp+"\nNo Jacoby Rule.";
                }
            }
        }
        DoAlert(temp,"Scores");
    }

    /**
     * Probes several vendor and generic property names in a fixed order and returns the first
     * non-null value. It returns "" when none is set or when a lookup throws.
     */
    private static String readImei() {
        try {
                String imei = System.getProperty("com.nokia.mid.imei");
                if (imei != null) return imei;
                imei = System.getProperty("com.sonyericsson.imei");
                if (imei != null) return imei;
                imei = System.getProperty("IMEI");
                if (imei != null) return imei;
                imei = System.getProperty("phone.imei");
                if (imei != null) return imei;
                imei = System.getProperty("com.siemens.IMEI");
                if (imei != null) return imei;
                imei = System.getProperty("device.imei");
                if (imei != null) return imei;

                imei = System.getProperty("imei");
                if (imei == null) { imei = ""; }
                return imei;
            } catch (Exception er) {
                return "";
            }
    }

    /**
     * Derives a 16-bit code from serialKey. A string longer than ten characters is cut to its
     * first five and last five characters: for an 18-character serial, positions 5 to 9 take the
     * characters at 13 to 17. Each kept character adds itself shifted left by its position, plus
     * the bitwise complement of the character times 31739, and int overflow wraps. Masking keeps
     * the low 16 bits, so the result lies in 0 to 65535.
     */
    private int computeKeyHash() {
        char[] partialImei = new char[48]; // will easily fit the longest IMEI
        int len = serialKey.length();
        int hash = 0;
        serialKey.getChars(0,len,partialImei,0);
        if (len>10) {
            for (int i=5;i<10;i++) {
                partialImei[i]=partialImei[len-(10-i)];
            }
            len=10;
        }
        for (int i=0; i<len; i++) {
            hash = hash + ((partialImei[i]<<i) + (~(partialImei[i]*31739)));
        }
        hash = hash & 0xFFFF;
        return hash;
    }

    /**
     * Builds fifteen random digits, seeded from the clock, with dashes after the 6th, 8th and 14th
     * digits, giving the pattern dddddd-dd-dddddd-d of 18 characters. nextInt()%10 can be
     * negative, hence Math.abs, so each digit is 0 to 9.
     */
    private void generateSerialKey() {
        Random r = new Random(System.currentTimeMillis());
        serialKey = "";
        for (int i=0;i<15;i++) {
            serialKey = serialKey + Math.abs(r.nextInt()%10);
            if ((i==5)||(i==7)||(i==13)) serialKey=serialKey+'-';
        }
    }

    /**
     * True once startApp accepts the stored code or unlockCmd accepts a typed one.
     */
    public boolean isRegistered() {
        return registered;
    }

    /**
     * Shows the exception's class name, followed by ":" and its message when there is one.
     */
    public final void reportException(Exception e) {
        if (e.getMessage() == null) {
            showError(e.getClass().getName());
        } else {
            showError(e.getClass().getName() + ":" + e.getMessage());
        }
    }

    /**
     * Registers this MIDlet as the alert's listener, so dismissing any error reaches the quit
     * branch of commandAction and exits.
     */
    public final void showError(String message) {
        Alert alrt = new Alert("error",message,null,AlertType.ERROR);
        alrt.setCommandListener(this);
        alrt.setTimeout(Alert.FOREVER);
        Display.getDisplay(this).setCurrent(alrt);
    }


    private Display display;
    /**
     * SCREEN-type exit used in full-screen mode in place of quitCmd.
     */
    private Command exitCmd = new Command("Exit","Save & Exit",Command.SCREEN,29); // full screen
    /**
     * EXIT-type exit shown when full-screen mode is off.
     */
    private Command quitCmd = new Command("Exit","Save & Exit",Command.EXIT,95); // low priority
    private Command switchCmd = new Command("Switch","Switch dice",Command.SCREEN,9);
    private Command undoCmd = new Command("Undo","Take back",Command.SCREEN,9);
    private Command doubleCmd = new Command("Double",Command.SCREEN,9);
    private Command passCmd = new Command("Pass",Command.SCREEN,9);
    private Command hintCmd = new Command("Hint",Command.SCREEN,19); // hints
    private Command helpCmd = new Command("Help",Command.SCREEN,97); // help
    /**
     * Each help command is a distinct object on its own screen, so commandAction can answer each
     * with its own text.
     */
    private Command settingsHelpCmd = new Command("Help",Command.SCREEN,97);
    private Command lookFeelHelpCmd = new Command("Help",Command.SCREEN,97);
    private Command colourHelpCmd = new Command("Help",Command.SCREEN,97);
    private Command editHelpCmd = new Command("Help",Command.SCREEN,97);
    private Command speedUpsHelpCmd = new Command("Help",Command.SCREEN,97);
    private Command rulesHelpCmd = new Command("Help",Command.SCREEN,97);
    private Command bluetoothHelpCmd = new Command("Help",Command.SCREEN,97);
    private Command settingsCmd = new Command("Settings",Command.SCREEN,30);
    private Command newGameCmd = new Command("Game","New Game",Command.SCREEN,80);
    private Command newMatchCmd = new Command("Match","New Match",Command.SCREEN,81);
    private Command resumeCmd = new Command("Resume",Command.SCREEN,79);
    private Command unlockCmd = new Command("Unlock",Command.SCREEN,79);
    private Command trialDoneCmd = new Command("Done",Command.SCREEN,80);
    private Command gameMenuCmd = new Command("Game",Command.SCREEN,25);
    private Command fileMenuCmd = new Command("File",Command.SCREEN,26);
    private Command gameSelectCmd = new Command("Select",Command.SCREEN,80);
    private Command settingsSelectCmd = new Command("Select",Command.SCREEN,80);
    private Command fileSelectCmd = new Command("Select",Command.SCREEN,80);
    private Command yesCmd = new Command("Yes",Command.SCREEN,80);
    /**
     * EXIT type with the lowest priority; every branch for it returns to the board.
     */
    private Command cancelCmd = new Command("Cancel",Command.EXIT,99);
    private Command saveLookFeelCmd = new Command("Save",Command.SCREEN,90);
    private Command savePlayersCmd = new Command("Save",Command.SCREEN,90);
    private Command saveSpeedUpsCmd = new Command("Save",Command.SCREEN,90);
    private Command saveRulesCmd = new Command("Save",Command.SCREEN,90);
    private Command beginMatchCmd = new Command("Begin",Command.SCREEN,90);
    private Command themeCmd = new Command("Save",Command.SCREEN,90);
    private Command saveGameCmd = new Command("Save","Save Game",Command.SCREEN,83);
    private Command loadGameCmd = new Command("Load","Load Game",Command.SCREEN,84);
    private Command deleteGameCmd = new Command("Delete","Delete Game",Command.SCREEN,85);
    private Command dismissCmd = new Command("Done",Command.SCREEN,90);
    private Command aboutCmd = new Command("About",Command.SCREEN,91);


    private BackgammonCanvas board;
    /**
     * Shared message screen reused by DoAlert and the pip count, with its title and text replaced
     * on each use.
     */
    private Form messageForm = new Form("");
    private StringItem messageItem = new StringItem("","");

    private List savedGamesList;

    private Form lookFeelForm;
    private TextField robotSkillField;
    private TextField p1NameField;
    private TextField p2NameField;

    private Form splashForm;
    private StringItem loadingItem;

    private Form trialForm;
    private TextField unlockCodeField;
    private StringItem trialMessageItem;
    private StringItem imeiItem;

    private Form speedUpsForm;
    private ChoiceGroup speedUpsOptions;

    private List settingsList;

    private ChoiceGroup lookFeelOptions;
    /**
     * Label positions are the indices used when filling and saving the look-and-feel settings.
     */
    private String[] lookFeelLabels = {"Clockwise","Vertical","Lefthanded","Dice spots","Overlap","Full screen","Show caret","Sound on"};

    private Form rulesForm;
    private ChoiceGroup rulesOptions;

    private Form playersForm;
    private ChoiceGroup robotOptions;

    private Form bluetoothForm;
    private StringItem bluetoothItem;

    private Form confirmForm;
    private StringItem confirmItem;

    private List themesList;

    private List gameMenuList;
    private List fileMenuList;

    private TextBox matchToBox;
    private TextBox gameNameBox;

    /**
     * Gates named save and load; set in startApp or by a successful unlock.
     */
    private boolean registered;
    /**
     * The device identifier or a generated serial. It is the input to computeKeyHash, is shown on
     * the trial form and is stored in the prefs.
     */
    private String serialKey;
    /**
     * Trial start, stored in the prefs as milliseconds and reset when the identifier changes.
     */
    private Date installDate;
    /**
     * Days of trial left, computed in startApp only for unregistered runs; 0 makes trialDoneCmd
     * exit.
     */
    private long daysLeft;
    /**
     * The accepted unlock code, stored in the prefs; 0 is set on a first run and after an
     * identifier change.
     */
    private int unlockKey;

    /**
     * Six rows of thirteen packed colour ints, one row per themesList entry, with columns in the
     * order SetTheme assigns them.
     */
    private int[][] themePalettes = {
                // Classic
                {-12542912, -1, -16777216, -1, -2237133, -16777216, -2280653, -1, -16751104, -1, -16777216,
                -1, -15692784},
                // Contemporary
                {-5460820, -1, -1, -16777216, -2539399, -1, -14404916, -1, -8355712, -1, -16777216, -1, -6513508},
                // Wood
                {-1781600, -13426159, -6724045, -3381760, -13426159, -4387, -4387, -13426159, -3361634, -16777216, -8371679,
                -4387, -2310506},
                // Blues
                {-3355393, -14404916, -5460737, -7566081, -1118465, -14404916, -14404916, -1, -7566081, -1, -16744193, -1,
                -5985025},
                // Pinks
                {-26164, -52, -13108, -3394663, -1122868, -3394765, -3407821, -52, -2263126, -52, -65383, -52, -32596},
                // Lemon'n'Lime
                {-7549812, -1, -103, -3342439, -2237133, -40960, -16738048, -1, -8736134, -1, -40960, -1, -10172316}
    };
}
