/*
 * Checks the mission flow around play: the results after a finished mission, best scores and
 * unlocks, failure with retry from the checkpoint, restart and quit, continue after a relaunch,
 * level select, each mission's music and markers, and the end screens. Levels are started through
 * GameplayTest.play or through the menus, and the #19# code finishes a mission. reveal waits out
 * the result and failure screens before any key is pressed. Only the continue test keeps saves
 * across a relaunch, by starting its second Phone with keepSaves true.
 */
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

    /** Waits out the two-word reveal of the result and failure screens. */
    private void reveal(int state) throws Exception {
        phone.waitState(state);
        // The screen is waited on until transitionOffset has counted down to 0 or below.
        Phone.waitFor(() -> (Integer)phone.get("GameCanvas", "transitionOffset") <= 0, 10000);
    }

    private void die() throws Exception {
        // Health 1 with god mode off at (100, 166), a spot in soldiers' sight, lets a shot end the
        // mission in state 4.
        phone.set(phone.get("GameObject", "player"), "health", 1);
        phone.set("GameObject", "godMode", false);
        phone.place(phone.player(), 100, 166);
        reveal(4);
    }

    @Test
    public void missionCompleteShowsResultsSavesTheBestAndNextLoadsTheFollowingMission() throws Exception {
        phone = GameplayTest.play(0);
        // Fixed coin and kill counts feed computeScore. The best score for mission 0 must equal
        // it, and mission 1 is unlocked.
        phone.set("GameCanvas", "coinCount", 3);
        phone.set("GameCanvas", "killCount", 4);
        phone.press("#19#");
        reveal(5);
        Phone.waitFor(() -> (Integer)phone.get("GameCanvas", "hudLabelLeft") == 27, 1000);
        assertEquals(0, phone.get("GameCanvas", "selectedLevel"));
        int[][] best = (int[][])phone.get("GameCanvas", "bestScores");
        assertEquals(((Long)phone.call("GameCanvas", "computeScore")).intValue(), best[0][0]);
        // Under 200 s, no items used and more than 3 kills: the top rank, five medals.
        assertEquals(5, phone.get("GameCanvas", "heartCount"));
        assertEquals(1, phone.get("GameCanvas", "maxUnlocked"));
        // 5 on the results starts mission 1 and saves it as the level to continue.
        phone.press('5');
        phone.waitState(3);
        assertEquals(1, phone.get("GameCanvas", "selectedLevel"));
        assertEquals(1, phone.get("GameCanvas", "savedLevel"));
    }

    @Test
    public void missionFailedRetriesFromTheCheckpointRestartsAndLeaves() throws Exception {
        phone = GameplayTest.play(0);
        // The coin is taken and soldier 1 is killed before reaching the checkpoint at (156, 87). A
        // retry restores that checkpoint's state, so both stay gone and the coin count stays 1.
        phone.place(phone.player(), 52, 167);
        phone.frames(2);
        phone.set(phone.obj(1), "health", 0);
        phone.place(phone.player(), 156, 87);
        phone.frames(2);
        assertEquals(phone.obj(31), phone.get("GameObject", "checkpoint"));
        die();
        phone.select(0);
        phone.waitState(3);
        assertEquals(156 << 8, phone.pos(phone.player())[0]);
        assertNull(phone.obj(20));
        assertNull(phone.obj(1));
        assertEquals(1, phone.get("GameCanvas", "coinCount"));
        assertEquals(1, phone.get("GameCanvas", "itemCount"));
        assertEquals(false, phone.get("GameCanvas", "animActive"));
        // The second failure restarts after confirmation. Everything is back, the player is at the
        // start x of 28 px, and the checkpoint is cleared.
        die();
        phone.select(1);
        phone.waitState(21);
        phone.press(Phone.LEFT_SOFT);
        phone.waitState(3);
        assertEquals(28 << 8, phone.pos(phone.player())[0]);
        assertTrue(phone.obj(1) != null && phone.obj(20) != null);
        assertNull(phone.get("GameObject", "checkpoint"));
        // The third failure quits to the main menu after confirmation.
        die();
        phone.select(2);
        phone.waitState(21);
        phone.press(Phone.LEFT_SOFT);
        phone.waitState(12);
    }

    @Test
    public void continueAfterARestartLoadsTheSavedMissionAndDifficulty() throws Exception {
        phone = Phone.atMainMenu();
        // 5 on the highlighted new game entry, then item 1 in state 16, starts mission 1 on
        // difficulty 1.
        phone.press('5');
        phone.waitState(16);
        phone.select(1);
        phone.waitState(3);
        phone.press("#19#");
        reveal(5);
        int best = ((int[][])phone.get("GameCanvas", "bestScores"))[1][0];
        // The right soft key twice leaves the results through level select, state 7, to the main
        // menu. The relaunch keeps saves, so Continue is highlighted and loads mission 1 on
        // difficulty 1 with the same best score.
        phone.press(Phone.RIGHT_SOFT);
        phone.waitState(7);
        phone.press(Phone.RIGHT_SOFT);
        phone.waitState(12);
        phone.exit();
        phone = Phone.atMainMenu(true);
        assertEquals(0, phone.get("GameCanvas", "menuSelection"));
        assertEquals(best, ((int[][])phone.get("GameCanvas", "bestScores"))[1][0]);
        phone.press('5');
        phone.waitState(3);
        assertEquals(1, phone.get("GameCanvas", "selectedLevel"));
        assertEquals(1, phone.get("GameCanvas", "selectedDifficulty"));
    }

    @Test
    public void levelSelectListsUnlockedMissionsAndItsResultsGoBack() throws Exception {
        phone = Phone.atMainMenu();
        phone.select(2);
        phone.waitState(7);
        phone.press(Phone.DOWN);
        assertEquals(0, phone.get("GameCanvas", "menuSelection"));
        // On a fresh store only one mission is listed, so DOWN stays at 0. #21# unlocks up to 4,
        // and entry 2 then leads through state 16 to selectedLevel 3.
        phone.press("#21#");
        assertEquals(4, phone.get("GameCanvas", "maxUnlocked"));
        phone.select(2);
        phone.waitState(16);
        phone.press('5');
        phone.waitState(3);
        assertEquals(3, phone.get("GameCanvas", "selectedLevel"));
        phone.press("#19#");
        reveal(5);
        // Results reached from level select label only the right soft key; 5 leaves state 5
        // unchanged, and that key returns to state 7.
        Phone.waitFor(() -> (Integer)phone.get("GameCanvas", "hudLabelRight") == 25, 1000);
        assertEquals(-1, phone.get("GameCanvas", "hudLabelLeft"));
        phone.press('5');
        phone.frames(2);
        assertEquals(5, phone.state());
        phone.press(Phone.RIGHT_SOFT);
        phone.waitState(7);
    }

    /** The marker's 5x4 frame hangs above its position, and the message box covers screen rows 0-28. */
    private void assertMarkerBelowTheBox() throws Exception {
        int[] marker = phone.pos(phone.get("GameObject", "marker"));
        // The marker's pixel position minus the camera's gives its screen position. The bounds
        // keep it on screen, and its y of at least 33 leaves room for the frame above it below the
        // 28-row box.
        int x = (marker[0] >> 8) - (Integer)phone.get("GameCanvas", "cameraX");
        int y = (marker[1] >> 8) - (Integer)phone.get("GameCanvas", "cameraY");
        assertTrue("mission " + phone.get("GameCanvas", "selectedLevel") + ": marker at " + x + "," + y, x >= 2 && x <= 125 && y >= 33 && y <= 142);
    }

    @Test
    public void eachMissionStartsItsMusicAndShowsItsMarkersBelowTheMessageBox() throws Exception {
        // Each of the five missions gets a fresh MIDlet with fake sound turned on. It checks its
        // objective and music track 4, kills every object of type 2 and subtype 9 so goal 34's
        // timer starts, and stops before the next mission.
        for(int level = 0; level < 5; level++) {
            phone = Phone.atMainMenu();
            phone.fakeSound();
            phone.select(4);
            phone.newGame(level);
            String objective = (String)phone.call("GameCanvas", "getText", level);
            Phone.waitFor(() -> objective.equals(phone.get("GameCanvas", "hudText")) && (Integer)phone.get("GameCanvas", "hudTargetId") > 0, 15000);
            assertMarkerBelowTheBox();
            assertEquals(4, phone.get("GameCanvas", "currentSound"));
            Phone.waitFor(() -> !(Boolean)phone.get("GameCanvas", "animActive"), 15000);
            for(Object obj : (Object[])phone.get("GameObject", "objects")) {
                if(obj != null && (Integer)phone.get(obj, "type") == 2 && (Integer)phone.get(obj, "subType") == 9) {
                    phone.set(obj, "health", 0);
                }
            }
            Object goal = phone.obj(34);
            Phone.waitFor(() -> (Integer)phone.get(goal, "timer") >= 10, 10000);
            assertEquals(34, phone.get("GameCanvas", "hudTargetId"));
            assertMarkerBelowTheBox();
            stop();
        }
    }

    @Test
    public void theEndOffersMoreGamesWhenPromoted() throws Exception {
        // After mission 4, the results lead through states 22 and 23 to more games, state 14,
        // while the JAD has Promo-URL.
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
        // Without Promo-URL, the step after state 22 goes to about, state 17.
        phone = GameplayTest.play(4, "Promo-URL");
        phone.press("#19#");
        reveal(5);
        phone.press('5');
        phone.waitState(22);
        phone.press('5');
        phone.waitState(17);
    }
}
