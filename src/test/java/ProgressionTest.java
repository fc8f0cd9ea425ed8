import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

public class ProgressionTest {

    private Phone phone;

    @After
    public void stop() throws Exception {
        if(phone != null) {
            phone.stop();
        }
    }

    private Object obj(int slot) throws Exception {
        return ((Object[])phone.get("GameObject", "objects"))[slot];
    }

    private int[] playerPos() throws Exception {
        return (int[])phone.get(phone.get("GameObject", "player"), "pos");
    }

    private void place(int x, int y) throws Exception {
        playerPos()[0] = x << 8;
        playerPos()[1] = y << 8;
    }

    private void select(int item) throws Exception {
        while((Integer)phone.get("GameCanvas", "menuSelection") != item) {
            phone.press(Phone.DOWN);
        }
        phone.press('5');
    }

    /** Waits out the two-word reveal of the result and failure screens. */
    private void reveal(int state) throws Exception {
        phone.waitState(state);
        Phone.waitFor(() -> (Integer)phone.get("GameCanvas", "transitionOffset") <= 0, 10000);
    }

    private void die() throws Exception {
        phone.set(phone.get("GameObject", "player"), "health", 1);
        phone.set("GameObject", "godMode", false);
        place(100, 166);
        reveal(4);
    }

    @Test
    public void missionCompleteShowsResultsSavesTheBestAndNextLoadsTheFollowingMission() throws Exception {
        phone = GameplayTest.play(0);
        phone.set("GameCanvas", "coinCount", 3);
        phone.press("#19#");
        reveal(5);
        Phone.waitFor(() -> (Integer)phone.get("GameCanvas", "hudLabelA") == 27, 1000);
        assertEquals(0, phone.get("GameCanvas", "selectedLevel"));
        int[][] best = (int[][])phone.get("GameCanvas", "bestScores");
        assertEquals(((Long)phone.call("GameCanvas", "computeScore")).intValue(), best[0][0]);
        assertTrue((Integer)phone.get("GameCanvas", "heartCount") >= 1);
        assertEquals(1, phone.get("GameCanvas", "maxUnlocked"));
        phone.press('5');
        phone.waitState(3);
        assertEquals(1, phone.get("GameCanvas", "selectedLevel"));
        assertEquals(1, phone.get("GameCanvas", "savedLevel"));
    }

    @Test
    public void missionFailedRetriesFromTheCheckpointRestartsAndLeaves() throws Exception {
        phone = GameplayTest.play(0);
        place(52, 167);
        phone.frames(2);
        phone.set(obj(1), "health", 0);
        place(156, 87);
        phone.frames(2);
        assertEquals(obj(31), phone.get("GameObject", "checkpoint"));
        die();
        select(0);
        phone.waitState(3);
        assertEquals(156 << 8, playerPos()[0]);
        assertNull(obj(20));
        assertNull(obj(1));
        assertEquals(1, phone.get("GameCanvas", "coinCount"));
        assertEquals(1, phone.get("GameCanvas", "itemCount"));
        assertEquals(false, phone.get("GameCanvas", "animActive"));
        die();
        select(1);
        phone.waitState(21);
        phone.press(Phone.LEFT_SOFT);
        phone.waitState(3);
        assertEquals(28 << 8, playerPos()[0]);
        assertTrue(obj(1) != null && obj(20) != null);
        assertNull(phone.get("GameObject", "checkpoint"));
        die();
        select(2);
        phone.waitState(21);
        phone.press(Phone.LEFT_SOFT);
        phone.waitState(12);
    }

    @Test
    public void continueAfterARestartLoadsTheSavedMissionAndDifficulty() throws Exception {
        phone = Phone.atMainMenu();
        phone.press('5');
        phone.waitState(16);
        select(1);
        phone.waitState(3);
        phone.press("#19#");
        reveal(5);
        int best = ((int[][])phone.get("GameCanvas", "bestScores"))[1][0];
        phone.press(Phone.RIGHT_SOFT);
        phone.waitState(7);
        phone.press(Phone.RIGHT_SOFT);
        phone.waitState(12);
        select(7);
        phone.waitState(21);
        phone.key("keyPressed", Phone.LEFT_SOFT);
        phone.waitState(-1);
        phone = Phone.atMainMenu(true);
        assertEquals(0, phone.get("GameCanvas", "menuSelection"));
        assertEquals(best, ((int[][])phone.get("GameCanvas", "bestScores"))[1][0]);
        phone.press('5');
        phone.waitState(3);
        assertEquals(1, phone.get("GameCanvas", "selectedLevel"));
        assertEquals(1, phone.get("GameCanvas", "selectedWorld"));
    }

    @Test
    public void levelSelectListsUnlockedMissionsAndItsResultsGoBack() throws Exception {
        phone = Phone.atMainMenu();
        select(2);
        phone.waitState(7);
        phone.press(Phone.DOWN);
        assertEquals(0, phone.get("GameCanvas", "menuSelection"));
        phone.press("#21#");
        assertEquals(4, phone.get("GameCanvas", "maxUnlocked"));
        select(2);
        phone.waitState(16);
        phone.press('5');
        phone.waitState(3);
        assertEquals(3, phone.get("GameCanvas", "selectedLevel"));
        phone.press("#19#");
        reveal(5);
        Phone.waitFor(() -> (Integer)phone.get("GameCanvas", "hudLabelB") == 25, 1000);
        assertEquals(-1, phone.get("GameCanvas", "hudLabelA"));
        phone.press('5');
        phone.frames(2);
        assertEquals(5, phone.state());
        phone.press(Phone.RIGHT_SOFT);
        phone.waitState(7);
    }

    @Test
    public void theEndOffersMoreGamesWhenPromoted() throws Exception {
        phone = GameplayTest.play(4);
        phone.press("#19#");
        reveal(5);
        phone.press('5');
        phone.waitState(22);
        phone.press('5');
        phone.waitState(23);
        phone.press('5');
        phone.waitState(14);
    }

    @Test
    public void theEndWithoutPromotionGoesToAbout() throws Exception {
        phone = GameplayTest.play(4, "Promo-URL");
        phone.press("#19#");
        reveal(5);
        phone.press('5');
        phone.waitState(22);
        phone.press('5');
        phone.waitState(17);
    }
}
