/*
 * Checks the game's front end through the Phone harness: the start-up sequence to the main menu,
 * moving and wrapping in that menu, and its entries for sound, help, about, more games, exit and a
 * new game over a save. Most tests start from atMainMenu, which deletes the save store first. They
 * then assert on GameCanvas statics read by reflection and on the state number the game reaches.
 * Whether the JAD keeps its Promo-URL line decides whether the more games entry is offered.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

public class MenusTest {

    private Phone phone;

    /**
     * Ends the game loop without the save made on leaving, so no save carries into the next test.
     */
    @After
    public void stop() throws Exception {
        if(phone != null) {
            phone.stop();
        }
    }

    @Test
    public void startShowsLogosTitleIntroSoundQuestionAndMenu() throws Exception {
        // start(false) deletes the saves but does not hurry the title timer, so this test sees the
        // sequence at its own pace.
        phone = Phone.start(false);
        phone.waitState(0);
        // State 0 loads the title image just after it is entered.
        Phone.waitFor(() -> phone.get("GameCanvas", "titleImage"), 5000);
        phone.waitState(19);
        Phone.waitFor(() -> (Integer)phone.get("GameCanvas", "introStep") == 1, 5000);
        // The intro page is wrapped to the 122 px it is given; glyphs advance 4 px.
        String[] lines = phone.text(56).split("\n");
        assertTrue(lines.length > 2);
        for(String line : lines) {
            assertTrue(line, line.length() * 4 - 1 <= 122);
        }
        phone.waitState(10);
        // In state 10 the soft key labels are text ids 20 and 21; the left soft key turns sound on
        // and moves to state 11.
        assertEquals(20, phone.get("GameCanvas", "hudLabelLeft"));
        assertEquals(21, phone.get("GameCanvas", "hudLabelRight"));
        phone.press(Phone.LEFT_SOFT);
        phone.waitState(11);
        assertEquals(true, phone.get("GameCanvas", "soundOn"));
        // 5 in state 11 goes on to the main menu, state 12, with entry 1 highlighted.
        phone.press('5');
        phone.waitState(12);
        assertEquals(1, phone.get("GameCanvas", "menuSelection"));
    }

    private int selection() throws Exception {
        return (Integer)phone.get("GameCanvas", "menuSelection");
    }

    @Test
    public void mainMenuMovesAndWrapsPastHiddenContinue() throws Exception {
        // With no save, the Continue entry 0 is hidden. UP from 1 wraps to 7, and DOWN from 7
        // wraps back to 1, skipping 0.
        phone = Phone.atMainMenu();
        assertEquals(false, phone.get("GameCanvas", "hasSavedGame"));
        phone.press(Phone.UP);
        assertEquals(7, selection());
        phone.press(Phone.DOWN);
        assertEquals(1, selection());
        phone.press('8');
        phone.press('8');
        assertEquals(3, selection());
        // isAvailable is true because the JAD still has the promotion line.
        assertEquals(true, phone.call("DialogManager", "isAvailable"));
    }

    @Test
    public void withoutPromotionAttributeMoreGamesIsSkippedBothWays() throws Exception {
        // Dropping Promo-URL makes isAvailable false and takes entry 3 out of the cycle: two DOWNs
        // from 1 land on 4, and UP from 4 lands on 2.
        phone = Phone.atMainMenu("Promo-URL");
        assertEquals(false, phone.call("DialogManager", "isAvailable"));
        phone.press(Phone.DOWN);
        phone.press(Phone.DOWN);
        assertEquals(4, selection());
        phone.press(Phone.UP);
        assertEquals(2, selection());
    }

    @Test
    public void soundEntryTurnsMusicOnAndOff() throws Exception {
        phone = Phone.atMainMenu();
        // fakeSound supplies players, since there is no audio device. Turning sound on starts
        // track 1; turning it off closes that player, which empties slot 1.
        phone.fakeSound();
        phone.select(4);
        assertEquals(true, phone.get("GameCanvas", "soundOn"));
        assertEquals("Sound: On", phone.get("GameCanvas", "soundLabel"));
        assertEquals(1, phone.get("GameCanvas", "currentSound"));
        phone.press('5');
        assertEquals(false, phone.get("GameCanvas", "soundOn"));
        assertEquals("Sound: Off", phone.get("GameCanvas", "soundLabel"));
        assertEquals(-1, phone.get("GameCanvas", "currentSound"));
        assertNull(((Object[])phone.get("GameCanvas", "players"))[1]);
    }

    @Test
    public void helpHasThreePagesAndGoesBack() throws Exception {
        phone = Phone.atMainMenu();
        // Help is entry 5. RIGHT stops at the last page 2, so three presses from page 0 end there.
        phone.select(5);
        phone.waitState(18);
        phone.press(Phone.RIGHT);
        phone.press(Phone.RIGHT);
        phone.press(Phone.RIGHT);
        assertEquals(2, phone.get("GameCanvas", "helpPage"));
        phone.press(Phone.LEFT);
        assertEquals(1, phone.get("GameCanvas", "helpPage"));
        phone.press(Phone.RIGHT_SOFT);
        phone.waitState(12);
    }

    @Test
    public void aboutShowsVersionOnPages() throws Exception {
        phone = Phone.atMainMenu();
        // About is entry 6 in state 17. Its text is paged through Sprite, and LEFT on the first
        // page stays at 0.
        phone.select(6);
        phone.waitState(17);
        assertTrue(((String)phone.get("GameCanvas", "aboutText")).contains("Version 1.0.0"));
        assertTrue((Integer)phone.get("Sprite", "pageCount") >= 2);
        phone.press(Phone.RIGHT);
        assertEquals(1, phone.get("Sprite", "page"));
        phone.press(Phone.LEFT);
        phone.press(Phone.LEFT);
        assertEquals(0, phone.get("Sprite", "page"));
        phone.press(Phone.RIGHT_SOFT);
        phone.waitState(12);
    }

    @Test
    public void moreGamesSelectRequestsTheUrl() throws Exception {
        phone = Phone.atMainMenu();
        // Entry 3 leads to state 14, where 5 requests the URL and sets DialogManager's status to
        // 1.
        phone.select(3);
        phone.waitState(14);
        assertEquals(1, phone.get("GameCanvas", "gameMode"));
        phone.press('5');
        phone.waitState(12);
        assertEquals(1, phone.call("DialogManager", "getStatus"));
    }

    @Test
    public void moreGamesBackMakesNoRequest() throws Exception {
        phone = Phone.atMainMenu();
        phone.select(3);
        phone.waitState(14);
        // Going back from state 14 leaves the status at 0.
        phone.press(Phone.RIGHT_SOFT);
        phone.waitState(12);
        assertEquals(0, phone.call("DialogManager", "getStatus"));
    }

    @Test
    public void exitAsksThenEndsTheMidlet() throws Exception {
        phone = Phone.atMainMenu();
        // In the confirmation, the right soft key declines. exit then confirms with the left soft
        // key, and the MIDlet counts as ended once the bridge's current MIDlet is null or of
        // another class.
        phone.select(7);
        phone.waitState(21);
        phone.press(Phone.RIGHT_SOFT);
        phone.waitState(12);
        phone.exit();
        Phone.waitFor(() -> org.microemu.MIDletBridge.getCurrentMIDlet() == null
                || !org.microemu.MIDletBridge.getCurrentMIDlet().getClass().getName().equals("GloftFAR2"), 5000);
    }

    @Test
    public void newGameOverASaveAsksFirst() throws Exception {
        phone = Phone.atMainMenu();
        // A saved level makes Continue visible. Coming back from help, the selection is on it,
        // entry 0.
        phone.set("GameCanvas", "savedLevel", 0);
        phone.set("GameCanvas", "selectedLevel", 2);
        phone.select(5);
        phone.waitState(18);
        phone.press(Phone.RIGHT_SOFT);
        phone.waitState(12);
        assertEquals(0, selection());
        // A new game over a save asks first in state 21 with pending menu id 4; declining keeps
        // selectedLevel at 2.
        phone.select(1);
        phone.waitState(21);
        assertEquals(4, phone.get("GameCanvas", "pendingMenuId"));
        phone.press(Phone.RIGHT_SOFT);
        phone.waitState(12);
        assertEquals(2, phone.get("GameCanvas", "selectedLevel"));
    }
}
