/*
 * Plays PuzzleWorld from end to end through the GameHarness. Each test starts the MIDlet in
 * MicroEmulator, sends key presses to the canvas, waits on its fields, and then checks those
 * fields and the records in the store "PWData". Most tests begin from an empty store through
 * startAtTitle or startGameFromMenu, so none of them depends on what an earlier test saved. The
 * few that call start(false) rely on records written earlier in the same test. The harness's
 * @After stops any MIDlet still running, so a test that ends the MIDlet itself must first forget
 * the canvas through awaitDestroyed.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.midlet.MIDlet;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** One test for each thing the game offers a player, played through PuzzleWorld and PuzzleCanvas. */
public class JobsTest extends GameHarness {

    @Test
    public void startShowsLanguageListFirstAndTitleLater() throws Exception {
        // A fresh store must first show state 12, the list that startAtTitle picks a language
        // from, built as menu code 2.
        start(true);
        waitFor("screenState", 12, 20000);
        assertEquals(2, num("menuCode"));
        // Starting already writes all three records: 9 bytes of settings in record 1, a 110-byte
        // score table in record 2 (ten 11-byte entries, as RulesTest.score reads them), and a
        // single byte in record 3, the form that hasSavedGame reports as no saved game.
        assertEquals(9, record(1).length);
        assertEquals(110, record(2).length);
        assertEquals(1, record(3).length);
        // Restarting on the kept store must skip the list and reach the title, state 3, directly.
        start(false);
        waitFor("screenState", 3, 20000);
    }

    @Test
    public void languagePickedFromBothListsIsLoadedAndSaved() throws Exception {
        start(true);
        waitFor("screenState", 12, 20000);
        idle();
        // The list opens on English, and one DOWN moves to German. The choice is applied and also
        // written to bytes 7 and 8 of record 1.
        press(DOWN);
        press(FIRE);
        waitFor("screenState", 3, 5000);
        assertEquals("DE", get("language"));
        assertEquals("DE", new String(record(1), 7, 2));
        idle();
        // Action 12 reopens the same list, menu code 2, from the main menu. It opens at the
        // current language, so two DOWNs from German land on Italian, which RulesTest's buildMenu
        // check places at index 3.
        chooseFromMainMenu(12);
        assertEquals(2, num("menuCode"));
        press(DOWN);
        press(DOWN);
        press(FIRE);
        idle();
        assertEquals("IT", get("language"));
        assertEquals("IT", new String(record(1), 7, 2));
        // Once a language is picked, the main menu is rebuilt as menu code 0 with labels in the
        // new language; entry 0 shows texts[6].
        assertEquals(0, num("menuCode"));
        assertEquals(text(6), ((String[]) get("menuText"))[0]);
    }

    @Test
    public void mainMenuOffersItsEntries() throws Exception {
        // With no saved game the main menu holds eight entries. The action codes are compared as
        // one string, so a wrong order shows in full in the failure message. A saved game adds
        // continue, action 1, in front, as menusAreBuiltForEachState checks.
        startAtTitle();
        press(CANCEL);
        idle();
        assertEquals(0, num("menuCode"));
        byte[] actions = (byte[]) get("menuActions");
        assertEquals(8, num("menuItemCount"));
        assertEquals("13 0 9 10 11 12 3 4", join(actions, 8));
    }

    @Test
    public void itemInfoPagesTurnLeftAndRight() throws Exception {
        // Action 10 opens the item pages in state 9 on texts[50], and RIGHT moves on to texts[51].
        startAtTitle();
        chooseFromMainMenu(10);
        assertEquals(9, num("screenState"));
        assertEquals(text(50), get("panelText"));
        press(RIGHT);
        assertEquals(text(51), get("panelText"));
        // From the second page, two LEFTs wrap round to the last page, page 10, which shows
        // texts[60].
        press(LEFT);
        press(LEFT);
        assertEquals(10, num("infoPage"));
        assertEquals(text(60), get("panelText"));
    }

    @Test
    public void helpScrollsAndCloses() throws Exception {
        startAtTitle();
        // Help, action 3, opens state 4 on texts[45], which is long enough to scroll. One DOWN
        // moves two lines, UP returns to the top, and fire closes the panel back to the title with
        // the menu still open.
        chooseFromMainMenu(3);
        assertEquals(4, num("screenState"));
        assertEquals(text(45), get("panelText"));
        assertTrue(num("maxScrollLine") > 0);
        press(DOWN);
        assertEquals(2, num("scrollLine"));
        press(UP);
        assertEquals(0, num("scrollLine"));
        press(FIRE);
        idle();
        assertEquals(3, num("screenState"));
        assertEquals(Boolean.TRUE, get("menuOpen"));
    }

    @Test
    public void soundEntryTogglesAndSaves() throws Exception {
        // Music starts on. Action 11 turns it off, writes the change to byte 0 of record 1, and
        // keeps the menu open with the same entry relabelled from texts[3] to texts[4].
        startAtTitle();
        assertEquals(1, num("musicOn"));
        chooseFromMainMenu(11);
        assertEquals(0, num("musicOn"));
        assertEquals(0, record(1)[0]);
        assertEquals(Boolean.TRUE, get("menuOpen"));
        int index = num("menuSelection");
        assertEquals(text(4), ((String[]) get("menuText"))[index]);
        // Fire on the entry that is still selected switches music back on. The field is polled
        // rather than read once, and the label returns to texts[3].
        press(FIRE);
        waitFor("musicOn", 1, 3000);
        assertEquals(1, record(1)[0]);
        assertEquals(text(3), ((String[]) get("menuText"))[index]);
    }

    @Test
    public void exitAsksAndEndsTheMidlet() throws Exception {
        // Exit, action 4, first asks in state 10 with texts[48]. CANCEL declines and returns to
        // the title with the menu open; BACK confirms.
        startAtTitle();
        chooseFromMainMenu(4);
        assertEquals(10, num("screenState"));
        assertEquals(text(48), get("panelText"));
        press(CANCEL);
        idle();
        assertEquals(3, num("screenState"));
        assertEquals(Boolean.TRUE, get("menuOpen"));
        choose(4);
        press(BACK);
        // Confirming sets exiting, and the canvas loop then ends the MIDlet. awaitDestroyed waits
        // until the emulator drops the MIDlet's context, and the assert checks this with the
        // MIDlet noted beforehand.
        waitFor("exiting", Boolean.TRUE, 3000);
        MIDlet ended = midlet;
        awaitDestroyed();
        assertEquals(null, MIDletBridge.getMIDletContext(ended));
    }

    @Test
    public void playingALevelWalksPushesAndMatchesBlocks() throws Exception {
        // Level 1 starts with three lives, a map 12 tiles wide and four blocks, and its notice is
        // texts[27] followed by the level number.
        startGameFromMenu(0);
        assertEquals(1, num("level"));
        assertEquals(3, num("lives"));
        assertEquals(12, num("mapWidth"));
        assertEquals(4, num("blockCount"));
        assertEquals(text(27) + 1, get("noticeText"));
        int x = num("playerX");
        hold(RIGHT, 600);
        assertTrue(num("playerX") > x);
        // Walking right pushes blocks, and a match takes out two at once. The first change to the
        // count must therefore be from 4 straight to 2, and it must score.
        for (int i = 0; i < 20 && num("blockCount") == 4; i++) {
            hold(RIGHT, 300);
        }
        assertEquals(2, num("blockCount"));
        assertTrue(num("score") > 0);
        // Paints one frame into an off-screen image and checks that the pixel 24 rows above the
        // bottom edge is not black. The alpha byte is masked off first.
        javax.microedition.lcdui.Image screen = javax.microedition.lcdui.Image.createImage(num("screenWidth"), num("screenHeight"));
        invoke("paint", new Object[] {screen.getGraphics()});
        int[] pixel = new int[1];
        screen.getRGB(pixel, 0, 1, 0, num("screenHeight") - 24, 1, 1);
        assertTrue((pixel[0] & 0xFFFFFF) != 0);
    }

    @Test
    public void itemsArePickedUpAndUsed() throws Exception {
        // On level 1 an item of kind 1 lies to the right of the start. Picking it up shows
        // texts[62] and makes it the current item.
        startGameFromMenu(0);
        for (int i = 0; i < 20 && ((byte[]) get("itemCounts"))[1] == 0; i++) {
            hold(RIGHT, 300);
        }
        assertEquals(1, ((byte[]) get("itemCounts"))[1]);
        assertEquals(text(62), get("noticeText"));
        assertEquals(1, num("currentItem"));
        int blocksMoving = num("activeBlockCount");
        // Fire uses the selected item. It must set remotePush and then either start a block moving
        // or remove one.
        press(FIRE);
        waitFor("remotePush", Boolean.TRUE, 2000);
        assertTrue(num("activeBlockCount") > blocksMoving || num("blockCount") < 4);
    }

    @Test
    public void triggersOpenTextsAndTheExitEndsTheLevel() throws Exception {
        // Action 13 starts the tutorial, level 0. Its first trigger opens hint text texts[72]
        // after a few steps, and fire dismisses it.
        startGameFromMenu(13);
        assertEquals(0, num("level"));
        hold(RIGHT, 300);
        waitFor("hintShown", Boolean.TRUE, 3000);
        assertEquals(text(72), get("panelText"));
        press(FIRE);
        assertEquals(Boolean.FALSE, get("hintShown"));
        // Crossing the tutorial reaches the result with every block cleared and the tutorial's own
        // text, texts[71]. Fire then returns to the title.
        playToResult();
        assertEquals(Boolean.TRUE, get("allCleared"));
        assertEquals(text(71), get("resultText"));
        press(FIRE);
        waitFor("screenState", 3, 5000);
    }

    @Test
    public void portalsMoveThePlayerToTheirPartner() throws Exception {
        // Portals are placed on level 3, so levels 1 and 2 are played through first; each fire on
        // a result screen moves on to the next level.
        startGameFromMenu(0);
        playToResult();
        press(FIRE);
        waitFor("level", 2, 5000);
        idle();
        playToResult();
        press(FIRE);
        waitFor("level", 3, 5000);
        waitFor("screenState", 1, 5000);
        idle();
        // Slots 2 and 3 hold the level's own portal pair, while slots 0 and 1 stay at -1 until the
        // portal item places them (see RulesTest). Walking onto slot 2 must move the player to
        // slot 3's position and set currentPortal to 1.
        int[] portalX = (int[]) get("portalX");
        for (int i = 0; i < 30 && num("playerX") < portalX[2]; i++) {
            if (get("hintShown").equals(Boolean.TRUE)) {
                press(FIRE);
            }
            hold(RIGHT, 200);
        }
        waitFor("playerX", portalX[3], 3000);
        assertEquals(((int[]) get("portalY"))[3], num("playerY"));
        assertEquals(1, num("currentPortal"));
    }

    @Test
    public void resultLeadsToTheNextLevelAndTheEndingFollowsTheLast() throws Exception {
        // After level 1 the result text starts with texts[33]. Moving on must save the reached
        // level in byte 0 of record 3.
        startGameFromMenu(0);
        playToResult();
        assertTrue(((String) get("resultText")).startsWith(text(33)));
        int score = num("score");
        press(FIRE);
        waitFor("level", 2, 5000);
        waitFor("screenState", 1, 5000);
        long started = System.currentTimeMillis();
        assertTrue(score > 0);
        assertEquals(2, record(3)[0]);
        idle();
        playToResult();
        // the level clock restarts with the level: only this level's play time counts
        assertTrue(((Long) get("accumulatedTime")).longValue() <= System.currentTimeMillis() - started);
        press(FIRE);
        waitFor("level", 3, 5000);
        idle();
        playToResult();
        // After the last level, nextLevel must be 51, the value that level 3's exit trigger
        // carries according to RulesTest. Fire then shows the ending text texts[46] in state 8,
        // and record 3 shrinks back to a single byte.
        assertEquals(51, num("nextLevel"));
        press(FIRE);
        waitFor("screenState", 8, 5000);
        assertEquals(text(46), get("panelText"));
        assertEquals(1, record(3).length);
    }

    @Test
    public void lookAroundMovesTheCamera() throws Exception {
        // BACK toggles look-around, with notice texts[28] plus texts[29] when it turns on and
        // texts[28] plus texts[30] when it turns off. While it is on, DOWN moves the camera target
        // and leaves the player where it stands.
        startGameFromMenu(0);
        press(BACK);
        assertEquals(Boolean.TRUE, get("lookAround"));
        assertEquals(text(28) + text(29), get("noticeText"));
        int x = num("playerX");
        hold(DOWN, 500);
        assertEquals(x, num("playerX"));
        assertTrue(num("cameraTargetY") > 0);
        press(BACK);
        assertEquals(Boolean.FALSE, get("lookAround"));
        assertEquals(text(28) + text(30), get("noticeText"));
    }

    @Test
    public void inGameMenuPausesAndQuitSavesTheGame() throws Exception {
        // CANCEL during play opens menu code 1 with five actions. Action 5 pauses the game, so
        // holding RIGHT moves nothing until fire resumes.
        startGameFromMenu(0);
        press(CANCEL);
        idle();
        assertEquals(1, num("menuCode"));
        assertEquals("5 6 10 11 8", join((byte[]) get("menuActions"), 5));
        choose(5);
        assertEquals(Boolean.TRUE, get("gamePaused"));
        hold(RIGHT, 400);
        int x = num("playerX");
        hold(RIGHT, 400);
        assertEquals(x, num("playerX"));
        press(FIRE);
        assertEquals(Boolean.FALSE, get("gamePaused"));
        press(CANCEL);
        idle();
        // Action 8 asks to quit in state 10, and CANCEL keeps playing with the menu open.
        choose(8);
        assertEquals(10, num("screenState"));
        press(CANCEL);
        idle();
        assertEquals(1, num("screenState"));
        assertEquals(Boolean.TRUE, get("menuOpen"));
        press(CANCEL);
        idle();
        // The player walks and is then waited to a standstill, so the position saved on quitting
        // differs from the start and playerX is stable when it is read.
        hold(RIGHT, 400);
        waitFor("speedX", 0, 3000);
        press(CANCEL);
        idle();
        x = num("playerX");
        // Confirming the quit returns to the title and saves the game. Byte 0 of record 3 holds
        // the level, and bytes 16 to 19 hold the player's x as a big-endian int.
        choose(8);
        press(BACK);
        waitFor("screenState", 3, 5000);
        byte[] saved = record(3);
        assertEquals(1, saved[0]);
        assertEquals(x, new java.io.DataInputStream(new java.io.ByteArrayInputStream(saved, 16, 4)).readInt());
    }

    @Test
    public void continueResumesTheSavedGame() throws Exception {
        // A new game writes record 3 at once with level 1. Every block is cleared, and all motion
        // is awaited, so the state saved on quitting is final.
        startGameFromMenu(0);
        assertEquals(1, record(3)[0]);
        for (int i = 0; i < 30 && num("blockCount") > 0; i++) {
            hold(RIGHT, 200);
        }
        waitFor("blockCount", 0, 3000);
        waitFor("speedX", 0, 3000);
        waitFor("pushSteps", 0, 3000);
        press(CANCEL);
        idle();
        int x = num("playerX");
        choose(8);
        press(BACK);
        waitFor("screenState", 3, 5000);
        idle();
        // Restarting on the kept store puts continue, action 1, first in the main menu. Choosing
        // it must restore the level, the position and the cleared blocks.
        start(false);
        waitFor("screenState", 3, 20000);
        idle();
        press(CANCEL);
        idle();
        assertEquals(1, ((byte[]) get("menuActions"))[0]);
        choose(1);
        waitFor("screenState", 1, 5000);
        assertEquals(1, num("level"));
        assertEquals(x, num("playerX"));
        assertEquals(0, num("blockCount"));
        // the map is reread with its exit closed; with every block gone it opens again
        assertEquals(Boolean.TRUE, get("allCleared"));
        assertEquals(1, ((byte[][]) get("tileMap"))[4][10]);
    }

    @Test
    public void enemiesHurtAndGameOverOffersRetryOrGiveUp() throws Exception {
        // Level 2 has enemies. Pacing back and forth around x 200 runs into one and costs a life.
        // Once the blinking ends, the player must stand within 24 pixels of groundX.
        startGameFromMenu(0);
        playToResult();
        press(FIRE);
        waitFor("level", 2, 5000);
        waitFor("screenState", 1, 5000);
        idle();
        for (int i = 0; i < 60 && num("lives") == 3; i++) {
            if (get("hintShown").equals(Boolean.TRUE)) {
                press(FIRE);
            }
            hold(num("playerX") < 200 ? RIGHT : LEFT, 200);
        }
        assertEquals(2, num("lives"));
        waitFor("blinkOn", Boolean.FALSE, 5000);
        assertTrue(Math.abs(num("playerX") - num("groundX")) <= 24);
        set("lives", new Integer(1));
        // With one life left, the next hit ends the game. The result shows texts[37], fire asks
        // texts[49] in state 10, and BACK retries the same level with three lives.
        for (int i = 0; i < 80 && num("screenState") == 1; i++) {
            hold(num("playerX") < 200 ? RIGHT : LEFT, 200);
        }
        waitFor("screenState", 7, 5000);
        assertEquals(text(37), get("resultText"));
        idle();
        press(FIRE);
        idle();
        assertEquals(10, num("screenState"));
        assertEquals(text(49), get("panelText"));
        press(BACK);
        waitFor("screenState", 1, 5000);
        assertEquals(3, num("lives"));
        assertEquals(2, num("level"));
        // Declining the retry returns to the title and clears record 3 to a single byte.
        giveUpAfterLosingTheLastLife();
        waitFor("screenState", 3, 5000);
        assertEquals(1, record(3).length);
    }

    @Test
    public void highScoreNameIsEnteredAndStored() throws Exception {
        // A score of 950 must rank in entry 1 of the table and push the stored 900 down to entry
        // 2.
        startGameFromMenu(0);
        set("score", new Integer(950));
        giveUpAfterLosingTheLastLife();
        waitFor("screenState", 6, 5000);
        assertEquals(1, num("scoreRank"));
        // Six CANCELs, then DOWN, fire, RIGHT, fire and BACK, must produce the name AB padded with
        // spaces to six bytes. The table then shows in state 4.
        for (int i = 0; i < 6; i++) {
            press(CANCEL);
        }
        press(DOWN);
        press(FIRE);
        press(RIGHT);
        press(FIRE);
        press(BACK);
        idle();
        assertEquals(4, num("screenState"));
        byte[] table = record(2);
        assertEquals("AB    ", new String(table, 11 + 4, 6));
        // Only the low two bytes of each entry's four-byte score are read, which is enough for
        // these values. The panel lists the new entry as 02.
        assertEquals(950, ((table[11 + 2] & 0xFF) << 8) | (table[11 + 3] & 0xFF));
        assertEquals(900, ((table[22 + 2] & 0xFF) << 8) | (table[22 + 3] & 0xFF));
        assertTrue(((String) get("panelText")).indexOf("02. AB     01   950#") > 0);
        press(FIRE);
        idle();
        assertEquals(3, num("screenState"));
        chooseFromMainMenu(9);
        assertEquals(4, num("screenState"));
        assertTrue(((String) get("panelText")).indexOf("02. AB") > 0);
    }

    @Test
    public void interruptionsStopTheClockAndRelabelSound() throws Exception {
        // hideNotify must pause the game, switch music off and stop the play clock, so a 500 ms
        // gap leaves accumulatedTime unchanged. showNotify keeps the game paused until fire, and
        // the sound entry then reads texts[4].
        startGameFromMenu(0);
        invoke("hideNotify", new Object[0]);
        assertEquals(Boolean.TRUE, get("gamePaused"));
        assertEquals(0, num("musicOn"));
        long time = ((Long) get("accumulatedTime")).longValue();
        Thread.sleep(500);
        invoke("showNotify", new Object[0]);
        assertEquals(time, ((Long) get("accumulatedTime")).longValue());
        press(FIRE);
        assertEquals(Boolean.FALSE, get("gamePaused"));
        press(CANCEL);
        idle();
        assertEquals(text(4), ((String[]) get("menuText"))[3]);
    }

    @Test
    public void missingResourceShowsTheErrorAlertAndEndsOnFire() throws Exception {
        startAtTitle();
        // Loading an image that is not among the resources must bring up the error alert and end
        // the MIDlet, as the harness check requires.
        assertErrorAlertEndsOnFire("loadImage", new Object[] {null, "/missing.png"});
    }

    /** The last life is lost: the result says game over, and the player declines to retry. */
    static void giveUpAfterLosingTheLastLife() throws Exception {
        set("lives", new Integer(1));
        // Calling loseLife with one life left ends the game. Fire on the result asks about a
        // retry, and CANCEL declines it.
        invoke("loseLife", new Object[0]);
        waitFor("screenState", 7, 5000);
        idle();
        press(FIRE);
        idle();
        press(CANCEL);
    }

    /**
     * Joins the first count values with single spaces, so a whole action list can be compared in
     * one assert.
     */
    static String join(byte[] values, int count) {
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < count; i++) {
            buffer.append(i > 0 ? " " : "").append(values[i]);
        }
        return buffer.toString();
    }
}
