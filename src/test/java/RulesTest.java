/*
 * Checks the canvas's rules one method at a time. Each test opens the title and then calls canvas
 * methods by name through call, which runs them in the MIDlet's record-store context. put sets
 * numeric fields, boxed as each field's own type. load starts a level from the title, so no game
 * loop moves anything between calls; the tests step updateBlocks, checkPortals or collectItems
 * themselves. Records are read back with the harness's record method and decoded with score and
 * copy.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** The rules, branches and error paths under the jobs, driven by the canvas's own methods. */
public class RulesTest extends GameHarness {

    @Test
    public void settingsAndHighScoreRecordsKeepTheirLayout() throws Exception {
        startAtTitle();
        // The fields are set away from their defaults, so each part of record 1 can be told apart
        // when it is read back.
        put("musicOn", 0);
        System.arraycopy("ABCDEF".getBytes(), 0, (byte[]) get("playerName"), 0, 6);
        set("language", "FR");
        // saveSettings writes music in byte 0, the player name in bytes 1 to 6 and the language
        // code in bytes 7 and 8. loadSettings must then restore each of these over fields that
        // were changed in between.
        call("saveSettings", new Object[0]);
        byte[] settings = record(1);
        assertEquals(0, settings[0]);
        assertEquals("ABCDEF", new String(settings, 1, 6));
        assertEquals("FR", new String(settings, 7, 2));
        put("musicOn", 1);
        set("language", "EN");
        System.arraycopy("      ".getBytes(), 0, (byte[]) get("playerName"), 0, 6);
        call("loadSettings", new Object[0]);
        assertEquals(0, num("musicOn"));
        assertEquals("FR", get("language"));
        assertEquals("ABCDEF", new String((byte[]) get("playerName")));
        // Music on and English are restored for the rest of the test.
        put("musicOn", 1);
        set("language", "EN");

        // A score of 900 ties with the stored 900, so startNameEntry must rank it 2, after the
        // stored entry, and open name entry in state 6.
        put("score", 900);
        call("startNameEntry", new Object[0]);
        assertEquals(2, num("scoreRank"));
        assertEquals(6, num("screenState"));
        byte[] before = record(2);
        // BACK stores the entry under the name ABCDEF. The table must keep the old 900 at entry 1,
        // hold the new entry at 2, 800 at 3 and 200 in the last entry, 9.
        press(BACK);
        idle();
        byte[] table = record(2);
        assertEquals(900, score(table, 1));
        assertEquals(" FDG  ", new String(table, 11 + 4, 6));
        assertEquals(900, score(table, 2));
        assertEquals("ABCDEF", new String(table, 22 + 4, 6));
        assertEquals(800, score(table, 3));
        assertEquals(200, score(table, 9));
        press(FIRE);
        waitFor("screenState", 3, 5000);
        idle();

        // A score of 201 beats only the last entry's 200, so it replaces entry 9, and the first 99
        // bytes, entries 0 to 8, must stay unchanged.
        put("score", 201);
        call("startNameEntry", new Object[0]);
        assertEquals(9, num("scoreRank"));
        press(BACK);
        idle();
        before = table;
        table = record(2);
        assertEquals(201, score(table, 9));
        assertArrayEquals(copy(before, 0, 99), copy(table, 0, 99));
        press(FIRE);
        waitFor("screenState", 3, 5000);
        idle();

        // A score of 100 ranks nowhere. scoreRank is -1, the screen goes to the title even from
        // state 5, and the store is left untouched.
        put("score", 100);
        put("screenState", 5);
        call("startNameEntry", new Object[0]);
        assertEquals(-1, num("scoreRank"));
        assertEquals(3, num("screenState"));
        assertArrayEquals(table, record(2));
    }

    @Test
    public void savedGameIsReadBackAndClearedFlagHidesIt() throws Exception {
        // Level 2 is loaded and then changed in fields the save must hold: lives, score, position,
        // an item count, a block's x and an item's type.
        startAtTitle();
        load(2);
        put("lives", 5);
        put("score", 1234);
        put("playerX", 60);
        put("playerY", 72);
        ((byte[]) get("itemCounts"))[3] = 2;
        ((int[]) get("blockX"))[1] = 120;
        ((byte[]) get("itemTypes"))[2] = 39;
        // After saving, the fields are spoiled, so loadGameState must restore each one from record
        // 3, together with level 2's block, enemy and item tables, including the changed values.
        call("saveGameState", new Object[0]);
        assertEquals(Boolean.TRUE, call("hasSavedGame", new Object[0]));
        put("level", 1);
        put("lives", 1);
        put("score", 0);
        put("playerX", 0);
        ((byte[]) get("itemCounts"))[3] = 0;
        call("loadGameState", new Object[0]);
        assertEquals(2, num("level"));
        assertEquals(5, num("lives"));
        assertEquals(1234, num("score"));
        assertEquals(60, num("playerX"));
        assertEquals(72, num("playerY"));
        assertEquals(2, ((byte[]) get("itemCounts"))[3]);
        assertEquals(2, num("blockCount"));
        assertEquals(120, ((int[]) get("blockX"))[1]);
        assertEquals(3, ((byte[]) get("blockType"))[1]);
        assertEquals(4, num("enemyCount"));
        assertEquals(23, ((byte[]) get("enemyKind"))[2]);
        assertEquals(4, num("itemCount"));
        assertEquals(39, ((byte[]) get("itemTypes"))[2]);
        // clearSaveFlag hides the game again and shrinks record 3 to one byte.
        call("clearSaveFlag", new Object[0]);
        assertEquals(Boolean.FALSE, call("hasSavedGame", new Object[0]));
        assertEquals(1, record(3).length);
    }

    @Test
    public void levelsAreReadByIndexFromThePack() throws Exception {
        startAtTitle();
        // Prints each level's size and counts to the output. Portals are printed less two, the two
        // slots (0 and 1) that stay at -1 until the portal item places them.
        for (int index = 0; index < 4; index++) {
            call("loadLevel", new Object[] {new Integer(index), Boolean.FALSE});
            System.out.println("level " + index + ": " + num("mapWidth") + "x" + num("mapHeight") + " deadline " + get("deadlineMillis")
                    + " spawn " + num("spawnX") + "," + num("spawnY") + " enemies " + num("enemyCount") + " blocks " + num("blockCount")
                    + " triggers " + num("triggerCount") + " items " + num("itemCount") + " portals " + (num("portalCount") - 2));
        }
        // Level 2 is 12 by 12 tiles, with a 300-second limit and its spawn at 24,72. The following
        // checks read single entries of its block, trigger and cell tables.
        call("loadLevel", new Object[] {new Integer(2), Boolean.FALSE});
        assertEquals(12, num("mapWidth"));
        assertEquals(12, num("mapHeight"));
        assertEquals(300000L, ((Long) get("deadlineMillis")).longValue());
        assertEquals(24, num("spawnX"));
        assertEquals(72, num("spawnY"));
        assertEquals("4 2 2 4 2", num("enemyCount") + " " + num("blockCount") + " " + num("triggerCount") + " " + num("itemCount") + " " + num("portalCount"));
        assertEquals(72, ((int[]) get("blockX"))[0]);
        assertEquals(13, ((byte[]) get("triggerTypes"))[1]);
        assertEquals(3, ((byte[]) get("triggerParams"))[1]);
        assertEquals(240, ((int[]) get("triggerX"))[1]);
        assertEquals(3, (((long[]) get("cellBits"))[6] >> 6) & 3);

        // Level 3 is 20 by 10 tiles, with its fixed portal pair in slots 2 and 3 and slot 0 empty
        // at -1.
        call("loadLevel", new Object[] {new Integer(3), Boolean.FALSE});
        assertEquals(20, num("mapWidth"));
        assertEquals(10, num("mapHeight"));
        assertEquals(51, ((byte[]) get("triggerParams"))[1]);
        assertEquals(4, num("itemCount"));
        assertEquals(4, num("portalCount"));
        assertEquals(120, ((int[]) get("portalX"))[2]);
        assertEquals(216, ((int[]) get("portalX"))[3]);
        assertEquals(-1, ((int[]) get("portalX"))[0]);
        ((int[]) get("portalX"))[0] = 48;
        ((byte[]) get("triggerParams"))[1] = 0;
        // Reloading with true must keep the changed portal slot 0, while still restoring
        // triggerParams and the fixed portals from the pack.
        call("loadLevel", new Object[] {new Integer(3), Boolean.TRUE});
        assertEquals(48, ((int[]) get("portalX"))[0]);
        assertEquals(51, ((byte[]) get("triggerParams"))[1]);
        assertEquals(216, ((int[]) get("portalX"))[3]);
    }

    @Test
    public void blocksFallMatchAndRefuseOccupiedCells() throws Exception {
        startAtTitle();
        // From 48,72 on level 2, one push must move block 0 from x 72 to x 84. settle steps the
        // blocks until none is moving.
        load(2);
        put("playerX", 48);
        put("playerY", 72);
        assertEquals(Boolean.TRUE, push());
        settle();
        assertEquals(84, ((int[]) get("blockX"))[0]);
        // A second push from x 60 leads to a match: stepping updateBlocks must remove both of
        // level 2's blocks and add to the score.
        put("playerX", 60);
        assertEquals(Boolean.TRUE, push());
        for (int i = 0; i < 200 && num("blockCount") > 0; i++) {
            call("updateBlocks", new Object[0]);
        }
        assertEquals(0, num("blockCount"));
        assertTrue(num("score") > 0);

        // On level 1, pushes from x 96 and then x 108 at y 96 move block 1 to x 144. From x 120
        // the push must fail, leaving block 1 idle, nothing moving and all four blocks in place.
        load(1);
        put("playerY", 96);
        for (int x = 96; x <= 108; x += 12) {
            put("playerX", x);
            assertEquals(Boolean.TRUE, push());
            settle();
        }
        assertEquals(144, ((int[]) get("blockX"))[1]);
        put("playerX", 120);
        assertEquals(Boolean.FALSE, push());
        assertEquals(0, ((byte[]) get("blockState"))[1]);
        assertEquals(0, num("activeBlockCount"));
        assertEquals(4, num("blockCount"));
    }

    @Test
    public void itemsArePickedWithinTheirLimitsAndUsed() throws Exception {
        startAtTitle();
        // offer hands over each kind (type minus 30) three times. Kinds 0 and 3 keep at most two,
        // kinds 6 and 8 at most three, and kind 1 only one.
        load(3);
        byte[] counts = (byte[]) get("itemCounts");
        int[] kinds = {0, 3, 6, 8, 1};
        int[] kept = {2, 2, 3, 3, 1};
        for (int k = 0; k < kinds.length; k++) {
            for (int i = 0; i < 3; i++) {
                offer(30 + kinds[k]);
            }
            assertEquals("kind " + kinds[k], kept[k], counts[kinds[k]]);
        }
        // itemCount stays at 1, because the final kind-1 offer, which was over its limit, is left
        // lying.
        assertEquals(1, num("itemCount"));
        int lives = num("lives");
        // Kinds 7 and 9 are not kept. Type 37 adds a life and shows texts[68], and type 39 adds
        // 250 points.
        offer(37);
        assertEquals(lives + 1, num("lives"));
        assertEquals(0, counts[7]);
        assertEquals(text(68), get("noticeText"));
        int score = num("score");
        offer(39);
        assertEquals(score + 250, num("score"));
        assertEquals(0, counts[9]);

        // With kinds 0, 2, 5, 7 and 9 held, cycleItem goes from 2 to 5 and back to 2, passing over
        // 7, 9 and 0. With neither 2 nor 5 held it gives -1.
        for (int i = 0; i < 10; i++) {
            counts[i] = (byte) (i == 0 || i == 7 || i == 9 || i == 2 || i == 5 ? 1 : 0);
        }
        put("currentItem", 2);
        call("cycleItem", new Object[0]);
        assertEquals(5, num("currentItem"));
        call("cycleItem", new Object[0]);
        assertEquals(2, num("currentItem"));
        counts[2] = 0;
        counts[5] = 0;
        call("cycleItem", new Object[0]);
        assertEquals(-1, num("currentItem"));

        // bulletX starts at -1, and action 3 must put out a bullet of kind 0.
        assertEquals(-1, num("bulletX"));
        call("performAction", new Object[] {new Integer(3)});
        assertTrue(num("bulletX") != -1);
        assertEquals(0, num("bulletKind"));

        // With item 8, the first action 8 from x 24 places portal slot 0 one tile ahead, at x 48,
        // and uses no item. The second, from x 48, fills slot 1 at 72,96 and uses one.
        counts[8] = 2;
        put("currentItem", 8);
        put("playerX", 24);
        put("playerY", 96);
        call("performAction", new Object[] {new Integer(8)});
        assertEquals(48, ((int[]) get("portalX"))[0]);
        assertEquals(-1, ((int[]) get("portalX"))[1]);
        assertEquals(2, counts[8]);
        put("playerX", 48);
        call("performAction", new Object[] {new Integer(8)});
        assertEquals(72, ((int[]) get("portalX"))[1]);
        assertEquals(96, ((int[]) get("portalY"))[1]);
        assertEquals(1, counts[8]);
    }

    @Test
    public void portalsLeadToTheirPartnerOnlyWhenItIsOpen() throws Exception {
        startAtTitle();
        load(3);
        int[] portalX = (int[]) get("portalX");
        int[] portalY = (int[]) get("portalY");
        // Entering slot 2 lands on slot 3's x, 216, and sets currentPortal to 1. Slot 3 leads back
        // to 120, and the fixed-point x, shifted right by fixedShift, agrees.
        assertEquals(216, enter(2));
        assertEquals(1, num("currentPortal"));
        assertEquals(120, enter(3));
        assertEquals(120, num("playerFixedX") >> num("fixedShift"));
        // Slot 0 without a placed partner must leave the player in place with currentPortal at -1.
        portalX[0] = 48;
        portalY[0] = 96;
        assertEquals(48, enter(0));
        assertEquals(-1, num("currentPortal"));
        // Once slot 1 is placed but its cell is set in cellBits, the partner counts as closed: the
        // player stays put and texts[32] shows.
        portalX[1] = 72;
        portalY[1] = 96;
        ((long[]) get("cellBits"))[7] |= 3L << 8;
        set("noticeText", null);
        assertEquals(48, enter(0));
        assertEquals(-1, num("currentPortal"));
        assertEquals(text(32), get("noticeText"));
    }

    @Test
    public void cameraTargetStaysInsideTheMap() throws Exception {
        startAtTitle();
        load(3);
        int maxX = num("maxCameraX");
        // maxCameraX is the map's pixel width less one less the view width, for example 20 × 24 −
        // 1 − viewWidth. maxCameraY uses the same formula but never goes below 0. centerCamera
        // keeps targets between 0 and these maxima.
        assertEquals(20 * 24 - 1 - num("viewWidth"), maxX);
        assertTrue(maxX > 0);
        assertEquals(Math.max(0, 10 * 24 - 1 - num("viewHeight")), num("maxCameraY"));
        put("playerX", 0);
        put("playerY", 0);
        call("centerCamera", new Object[0]);
        assertEquals(0, num("cameraTargetX"));
        assertEquals(0, num("cameraTargetY"));
        put("playerX", 10000);
        put("playerY", 10000);
        call("centerCamera", new Object[0]);
        assertEquals(maxX, num("cameraTargetX"));
        assertEquals(num("maxCameraY"), num("cameraTargetY"));

        // Level 0 is no taller than the view, so maxCameraY is 0 and any player y leaves the
        // target at 0. clampCamera raises negative targets to 0.
        load(0);
        assertEquals(0, num("maxCameraY"));
        put("playerY", 10000);
        call("centerCamera", new Object[0]);
        assertEquals(0, num("cameraTargetY"));
        put("cameraTargetX", -30);
        put("cameraTargetY", -30);
        call("clampCamera", new Object[0]);
        assertEquals(0, num("cameraTargetX"));
        assertEquals(0, num("cameraTargetY"));
    }

    @Test
    public void menusAreBuiltForEachState() throws Exception {
        startAtTitle();
        // A record 3 longer than one byte counts as a saved game. The main menu then gets nine
        // entries, with continue, action 1, labelled texts[1] first, and with music on, entry 5
        // shows texts[3].
        call("writeRecord", new Object[] {new Integer(3), new byte[] {1, 2}});
        call("buildMenu", new Object[] {new Byte((byte) 0)});
        assertEquals(9, num("menuItemCount"));
        assertEquals(1, ((byte[]) get("menuActions"))[0]);
        assertEquals(text(1), ((String[]) get("menuText"))[0]);
        assertEquals(text(3), ((String[]) get("menuText"))[5]);

        // In play, menu 1, the first entry reads texts[11] when unpaused and texts[12] when
        // paused, and with music off entry 3 reads texts[4].
        put("gamePaused", 0);
        put("musicOn", 0);
        call("buildMenu", new Object[] {new Byte((byte) 1)});
        assertEquals(5, num("menuItemCount"));
        assertEquals(text(11), ((String[]) get("menuText"))[0]);
        assertEquals(text(4), ((String[]) get("menuText"))[3]);
        set("gamePaused", Boolean.TRUE);
        call("buildMenu", new Object[] {new Byte((byte) 1)});
        assertEquals(text(12), ((String[]) get("menuText"))[0]);
        set("gamePaused", Boolean.FALSE);
        put("musicOn", 1);

        set("language", "IT");
        // The language list opens on the current language, with IT at index 3 and SP at 4, and
        // shows names in capitals. English is restored afterwards.
        call("buildMenu", new Object[] {new Byte((byte) 2)});
        assertEquals(5, num("menuItemCount"));
        assertEquals(3, num("menuSelection"));
        assertEquals("ITALIANO", ((String[]) get("menuText"))[3]);
        set("language", "SP");
        call("buildMenu", new Object[] {new Byte((byte) 2)});
        assertEquals(4, num("menuSelection"));
        set("language", "EN");
    }

    @Test
    public void textPanelBreaksLinesAndHelpMeasuresTheLongest() throws Exception {
        startAtTitle();
        int line = num("lineHeight");
        // fit is the number of lines between 16 pixels and hudTop. A text of fit + 3 lines joined
        // by # is measured both with scrolling and without it.
        int fit = (num("hudTop") - 16) / line;
        put("panelTop", 0);
        put("scrollLine", 0);
        put("textPanelWidth", num("screenWidth"));
        StringBuffer lines = new StringBuffer("A");
        for (int i = 1; i < fit + 3; i++) {
            lines.append("#A");
        }
        // With scrolling, maxScrollLine counts the lines beyond fit, here 3. Without it, the
        // window is (hudTop − 7) / lineHeight lines, so the result may be negative.
        assertEquals(3, measure(lines.toString(), true));
        assertEquals(fit + 3 - (num("hudTop") - 7) / line, measure(lines.toString(), false));
        // chars is how many 7-pixel characters fit across the panel less 7 pixels. A word of 2 ×
        // chars + 1 letters must break over three lines, and one of 2 × chars letters over two,
        // giving 3 − fit and 2 − fit.
        int chars = (num("screenWidth") - 7) / 7;
        StringBuffer word = new StringBuffer();
        for (int i = 0; i < 2 * chars + 1; i++) {
            word.append('W');
        }
        assertEquals(3 - fit, measure(word.toString(), true));
        assertEquals(2 - fit, measure(word.substring(0, 2 * chars), true));

        set("resultText", "ABC#ABCDEFG#XY");
        // The result box is sized by its longest line, ABCDEFG: 7 × 7 + 16 = 65 pixels wide and 3
        // × lineHeight + 10 high. A null Graphics is passed.
        call("drawResultBox", new Object[] {null});
        assertEquals(7 * 7 + 16, num("resultBoxWidth"));
        assertEquals(3 * line + 10, num("resultBoxHeight"));
    }

    @Test
    public void timeBonusCountsWholeSecondsLeft() throws Exception {
        startAtTitle();
        load(2);
        long deadline = ((Long) get("deadlineMillis")).longValue();
        // 10.5 s are left on level 2's clock, and lastStart is set to now so the running clock
        // adds almost nothing. The bonus is 10 whole seconds, score 100 becomes 110, and the text
        // lists 10 after texts[35].
        put("score", 100);
        set("accumulatedTime", new Long(deadline - 10500));
        set("lastStart", new Long(System.currentTimeMillis()));
        call("showResult", new Object[] {new Integer(3)});
        assertEquals(110, num("score"));
        assertTrue(((String) get("resultText")).indexOf(text(35) + "10 ") > 0);
        assertEquals(7, num("screenState"));
        set("accumulatedTime", new Long(deadline));
        set("lastStart", new Long(System.currentTimeMillis()));
        // With no time left the bonus is 0. Outcome −1 gives texts[37], and on level 0 outcome 1
        // gives texts[71] and no bonus.
        call("showResult", new Object[] {new Integer(3)});
        assertEquals(110, num("score"));
        assertTrue(((String) get("resultText")).indexOf(text(35) + "0 ") > 0);
        call("showResult", new Object[] {new Integer(-1)});
        assertEquals(text(37), get("resultText"));
        put("level", 0);
        call("showResult", new Object[] {new Integer(1)});
        assertEquals(text(71), get("resultText"));
        assertEquals(110, num("score"));
        call("showResult", new Object[] {new Integer(-1)});
        assertEquals(text(37), get("resultText"));
    }

    @Test
    public void missingRecordShowsTheErrorAlertAndEndsOnFire() throws Exception {
        startAtTitle();
        // Reading record id 7, beyond the three records the tests see, must bring up the error
        // alert and end the MIDlet.
        assertErrorAlertEndsOnFire("readRecord", new Object[] {new Integer(7)});
    }

    /** Calls a canvas method in the MIDlet's record-store context. */
    static Object call(String name, Object[] args) throws Exception {
        // The test thread has no MIDlet context of its own, so the context is set before each call
        // for RecordStore to find the MIDlet's store.
        MIDletBridge.setThreadMIDletContext(MIDletBridge.getMIDletContext(midlet));
        return invoke(name, args);
    }

    /** Sets a numeric field, boxed as its own type. */
    static void put(String name, int value) throws Exception {
        // Reads the current value to learn the field's boxed type, since Field.set does not narrow
        // an Integer into a byte, short or boolean field.
        Object old = get(name);
        if (old instanceof Byte) {
            set(name, new Byte((byte) value));
        } else if (old instanceof Short) {
            set(name, new Short((short) value));
        } else if (old instanceof Boolean) {
            set(name, Boolean.valueOf(value != 0));
        } else {
            set(name, new Integer(value));
        }
    }

    /** Loads a level afresh from the title screen, where no level logic runs. */
    static void load(int level) throws Exception {
        call("startLevel", new Object[] {Boolean.FALSE, new Integer(level)});
        // A large wobbleDelay is set so that it cannot run out while a test steps the level by
        // hand.
        put("wobbleDelay", 100000);
    }

    static Object push() throws Exception {
        // Calls pushBlocks with true, false, false; the tests read its result as whether a push
        // started.
        return call("pushBlocks", new Object[] {Boolean.TRUE, Boolean.FALSE, Boolean.FALSE});
    }

    static void settle() throws Exception {
        // Steps updateBlocks up to 100 times until no block is moving, and fails if one still is.
        for (int i = 0; i < 100 && num("activeBlockCount") > 0; i++) {
            call("updateBlocks", new Object[0]);
        }
        assertEquals(0, num("activeBlockCount"));
    }

    /** Puts one item of the type on the player and lets collectItems take it. */
    static void offer(int type) throws Exception {
        // Item positions are kept in fixed point, shifted left by fixedShift, while playerX and
        // playerY are whole pixels; the single item is also listed as visible, index 0.
        int shift = num("fixedShift");
        set("itemTypes", new byte[] {(byte) type});
        set("itemX", new int[] {num("playerX") << shift});
        set("itemY", new int[] {num("playerY") << shift});
        put("itemCount", 1);
        set("visibleItems", new byte[] {0});
        put("visibleItemCount", 1);
        call("collectItems", new Object[0]);
    }

    /** Stands the player on a portal slot and returns playerX after checkPortals. */
    static int enter(int slot) throws Exception {
        // currentPortal and enteredPortal are reset to -1 before each entry, so an earlier entry
        // does not carry over.
        put("currentPortal", -1);
        put("enteredPortal", -1);
        put("playerX", ((int[]) get("portalX"))[slot]);
        put("playerY", ((int[]) get("portalY"))[slot]);
        call("checkPortals", new Object[0]);
        return num("playerX");
    }

    static int measure(String text, boolean scroll) throws Exception {
        set("panelText", text);
        // drawTextPanel is called with a null Graphics, and only the maxScrollLine it computes is
        // read.
        call("drawTextPanel", new Object[] {null, new Integer(0), new Integer(0), Boolean.valueOf(scroll)});
        return num("maxScrollLine");
    }

    static int score(byte[] table, int entry) throws Exception {
        // Entries are 11 bytes each, with the score first as a big-endian int, so entry n starts
        // at n × 11.
        return new java.io.DataInputStream(new java.io.ByteArrayInputStream(table, entry * 11, 4)).readInt();
    }

    static byte[] copy(byte[] data, int from, int length) {
        // Copies part of a record so that assertArrayEquals can compare just that range.
        byte[] part = new byte[length];
        System.arraycopy(data, from, part, 0, length);
        return part;
    }
}
