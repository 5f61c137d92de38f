import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** One test a job of shared/jobs.md, played through PuzzleWorld and PuzzleCanvas. */
public class JobsTest extends GameHarness {

    @After
    public void end() throws Exception {
        if (canvas != null) {
            stop();
        }
    }

    @Test
    public void startShowsLanguageListFirstAndTitleLater() throws Exception {
        start(true);
        waitFor("screenState", 12, 20000);
        assertEquals(2, num("menuCode"));
        assertEquals(9, record(1).length);
        assertEquals(110, record(2).length);
        assertEquals(1, record(3).length);
        start(false);
        waitFor("screenState", 3, 20000);
    }

    @Test
    public void languagePickedFromBothListsIsLoadedAndSaved() throws Exception {
        start(true);
        waitFor("screenState", 12, 20000);
        idle();
        press(DOWN);
        press(FIRE);
        waitFor("screenState", 3, 5000);
        assertEquals("DE", get("language"));
        assertEquals("DE", new String(record(1), 7, 2));
        idle();
        chooseFromMainMenu(12);
        assertEquals(2, num("menuCode"));
        press(DOWN);
        press(DOWN);
        press(FIRE);
        idle();
        assertEquals("IT", get("language"));
        assertEquals("IT", new String(record(1), 7, 2));
        assertEquals(0, num("menuCode"));
        assertEquals(text(6), ((String[]) get("menuText"))[0]);
    }

    @Test
    public void mainMenuOffersItsEntries() throws Exception {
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
        startAtTitle();
        chooseFromMainMenu(10);
        assertEquals(9, num("screenState"));
        assertEquals(text(50), get("hintText"));
        press(RIGHT);
        assertEquals(text(51), get("hintText"));
        press(LEFT);
        press(LEFT);
        assertEquals(10, num("selectedOption"));
        assertEquals(text(60), get("hintText"));
    }

    @Test
    public void helpScrollsAndCloses() throws Exception {
        startAtTitle();
        chooseFromMainMenu(3);
        assertEquals(4, num("screenState"));
        assertEquals(text(45), get("hintText"));
        assertTrue(num("cursorMax") > 0);
        press(DOWN);
        assertEquals(2, num("cursorMin"));
        press(UP);
        assertEquals(0, num("cursorMin"));
        press(FIRE);
        idle();
        assertEquals(3, num("screenState"));
        assertEquals(Boolean.TRUE, get("flagV"));
    }

    @Test
    public void soundEntryTogglesAndSaves() throws Exception {
        startAtTitle();
        assertEquals(1, num("phase"));
        chooseFromMainMenu(11);
        assertEquals(0, num("phase"));
        assertEquals(0, record(1)[0]);
        assertEquals(Boolean.TRUE, get("flagV"));
        int index = num("itemCount2");
        assertEquals(text(4), ((String[]) get("menuText"))[index]);
        press(FIRE);
        waitFor("phase", 1, 3000);
        assertEquals(1, record(1)[0]);
        assertEquals(text(3), ((String[]) get("menuText"))[index]);
    }

    @Test
    public void exitAsksAndEndsTheMidlet() throws Exception {
        startAtTitle();
        chooseFromMainMenu(4);
        assertEquals(10, num("screenState"));
        assertEquals(text(48), get("hintText"));
        press(CANCEL);
        idle();
        assertEquals(3, num("screenState"));
        assertEquals(Boolean.TRUE, get("flagV"));
        choose(4);
        press(BACK);
        waitFor("exiting", Boolean.TRUE, 3000);
        Thread.sleep(300);
        assertTrue(org.microemu.MIDletBridge.getCurrentMIDlet() == null
                || !org.microemu.MIDletBridge.getCurrentMIDlet().getClass().getName().equals("PuzzleWorld"));
        canvas = null;
    }

    static String join(byte[] values, int count) {
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < count; i++) {
            buffer.append(i > 0 ? " " : "").append(values[i]);
        }
        return buffer.toString();
    }
}
