/*
 * Drives the game through Phone, a reflection harness over the emulated MIDlet, to check play
 * inside a level: walking and collision, aiming and soldiers' fire, grenades, pickups, zones and
 * checkpoints, scripted scenes, soldiers' sight and the pause menu. Each test gets a running level
 * from play. It starts at the main menu, begins a new game on the chosen mission and waits until
 * the intro animation is over and the camera mode is back to 0. Positions are fixed point with 8
 * fractional bits, so tests move objects in pixels with place and shift pos values by 8 to compare
 * them. The @After hook ends the game loop after every test.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static java.nio.charset.StandardCharsets.UTF_8;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;

public class GameplayTest {

    private Phone phone;

    /**
     * Runs after each test, even one that failed; the null check covers a test that threw before
     * it got a Phone.
     */
    @After
    public void stop() throws Exception {
        if(phone != null) {
            phone.stop();
        }
    }

    /** New game at the first difficulty, loading the given level, through its intro into play. */
    static Phone play(int level, String... drop) throws Exception {
        Phone phone = Phone.atMainMenu(drop);
        phone.newGame(level);
        // Both conditions must hold: the intro animation must be over and the camera must be back
        // in mode 0. A slow intro has up to 20 s before waitFor throws.
        Phone.waitFor(() -> !(Boolean)phone.get("GameCanvas", "animActive") && (Integer)phone.get("GameCanvas", "cameraMode") == 0, 20000);
        return phone;
    }

    /**
     * The unboxing cast makes a null or non-Integer health field fail the test with an exception
     * rather than a wrong number.
     */
    private int health(Object o) throws Exception {
        return (Integer)phone.get(o, "health");
    }

    @Test
    public void newGameLoadsMissionOneAndRunsItsIntro() throws Exception {
        phone = Phone.atMainMenu();
        // A stream may hand over less than is asked in one read, as one from a packed jar does.
        phone.call("GameCanvas", "loadResource", "/Game_text", false);
        InputStream stream = (InputStream)phone.get("GameCanvas", "resourceStream");
        // Wraps the open resource stream so that each read returns at most 64 bytes. readResource
        // must then loop over the short reads, and the check on the text's last string fails if
        // any chunk is lost.
        phone.set("GameCanvas", "resourceStream", new FilterInputStream(stream) {
            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                return super.read(b, off, Math.min(len, 64));
            }
        });
        assertTrue(new String((byte[])phone.call("GameCanvas", "readResource", 0), UTF_8).endsWith("Visit more games?"));
        // Closes the stream the test opened before the game loads anything through the menus.
        phone.call("GameCanvas", "closeResource");
        // From the main menu, 5 on the highlighted new game entry reaches state 16, and 5 again
        // starts mission 0 through state 2, where the level's texts can already be read.
        phone.press('5');
        phone.waitState(16);
        phone.press('5');
        phone.waitState(2);
        assertEquals("The woods", phone.call("GameCanvas", "getText", 5));
        assertEquals("The bridge", phone.call("GameCanvas", "getText", 9));
        // State 3 is play; selectedLevel is still 0 because the test never changed it, and the
        // intro animation is already running.
        phone.waitState(3);
        assertEquals(0, phone.get("GameCanvas", "selectedLevel"));
        assertEquals(true, phone.get("GameCanvas", "animActive"));
        // The intro runs in a fixed order: letterbox mode 3, the camera panning up past y 40, the
        // HUD pointing at object 34 with the objective, then the animation ending, the letterbox
        // turning off and the camera moving back down past y 60.
        Phone.waitFor(() -> (Integer)phone.get("GameObject", "letterboxMode") == 3, 5000);
        Phone.waitFor(() -> (Integer)phone.get("GameCanvas", "cameraY") < 40, 10000);
        Phone.waitFor(() -> (Integer)phone.get("GameCanvas", "hudTargetId") == 34, 10000);
        assertEquals("Beat the guards\nand reach the exit.", phone.get("GameCanvas", "hudText"));
        Phone.waitFor(() -> !(Boolean)phone.get("GameCanvas", "animActive"), 15000);
        assertEquals(0, phone.get("GameObject", "letterboxMode"));
        Phone.waitFor(() -> (Integer)phone.get("GameCanvas", "cameraY") > 60, 5000);
    }

    @Test
    public void walkingTurnsEightWaysAndStopsAtWallsAndProps() throws Exception {
        phone = play(0);
        Object p = phone.player();
        int y = phone.pos(p)[1];
        phone.hold(Phone.UP, 4);
        // Four frames of UP must move the player at least 12 px north; pos is in 1/256 px, hence
        // 12 << 8.
        assertTrue(phone.pos(p)[1] <= y - (12 << 8));
        assertEquals(0, phone.get(p, "direction"));
        assertTrue((Boolean)phone.get("GameObject", "hasCrosshair"));
        // The digit keys turn the player as the arrows do: holding 9 and then 4 gives directions 3
        // and 6.
        phone.hold('9', 2);
        assertEquals(3, phone.get(p, "direction"));
        phone.hold('4', 2);
        assertEquals(6, phone.get(p, "direction"));
        // The HUD keeps the bar and grenade values it last drew; they must match the player's
        // health and the 2 grenades a new game starts with.
        assertEquals(health(p), phone.get("GameCanvas", "lastBarValue"));
        assertEquals(2, phone.get("GameCanvas", "lastGrenadeCount"));
        // The rock block west of the map starts at x 64: walking east from x 56 stops short of it.
        phone.place(p, 56, 60);
        phone.hold(Phone.RIGHT, 4);
        // Shifting by 8 turns the fixed-point x back into pixels, so a value under 61 means the
        // player stopped before the block at 64.
        assertTrue(phone.pos(p)[0] >> 8 < 61);
        // The tree at (52, 87) stands in the way north.
        phone.place(p, 52, 100);
        phone.hold('2', 5);
        assertTrue(phone.pos(p)[1] >> 8 > 87);
        // Water stops the player too, and the camera follows him north of the river.
        phone.place(p, 40, 122);
        phone.hold(Phone.UP, 3);
        assertTrue(phone.pos(p)[1] >> 8 >= 120);
        // cameraY is read while the player is held south of the river. Once he is moved north of
        // it, the camera must scroll up more than 20 px within 3 s.
        int cameraY = (Integer)phone.get("GameCanvas", "cameraY");
        phone.place(p, 40, 90);
        phone.hold(Phone.UP, 6);
        Phone.waitFor(() -> (Integer)phone.get("GameCanvas", "cameraY") < cameraY - 20, 3000);
    }

    /**
     * The projectiles live in one shared array whose empty slots are null, so the fire check looks
     * for any non-null entry.
     */
    private Object[] shots() throws Exception {
        return (Object[])phone.get("GameObject", "shots");
    }

    @Test
    public void fightingAimLockSoldiersHitsKillsAndGodMode() throws Exception {
        phone = play(0);
        Object p = phone.player();
        Object soldier = phone.obj(1);
        // The fire key is pressed but not released. While it is held, moving right turns on
        // aimLock, the facing follows aimDirection, and shots appear.
        phone.key("keyPressed", '5');
        phone.hold(Phone.RIGHT, 3);
        assertEquals(true, phone.get("GameObject", "aimLock"));
        assertEquals(phone.get("GameObject", "aimDirection"), phone.get(p, "direction"));
        assertTrue(java.util.Arrays.stream(shots()).anyMatch(s -> s != null));
        phone.key("keyReleased", '5');
        phone.frames(1);
        assertEquals(false, phone.get("GameObject", "aimLock"));
        // Below the first soldier, in sight: he turns to the player and shoots.
        phone.place(p, 100, 166);
        // waitFor treats null and Boolean false as not yet, so the raw alerted field can serve as
        // the condition.
        Phone.waitFor(() -> phone.get(soldier, "alerted"), 3000);
        Phone.waitFor(() -> (Integer)phone.get("GameObject", "flashTimer") > 0, 5000);
        assertEquals(4, phone.get(soldier, "direction"));
        assertTrue(health(p) < 100);
        // The code #130 turns on god mode. flashTimer is then cleared, so the next 16 frames check
        // that further hits leave health unchanged.
        phone.press("#130");
        assertEquals(true, phone.get("GameObject", "godMode"));
        phone.set("GameObject", "flashTimer", 0);
        int h = health(p);
        phone.frames(16);
        assertEquals(h, health(p));
        // The alerted soldier has become the locked target and the target line is shown. Pressing
        // 0 drops the lock, and the second 0 toggles it again before firing.
        assertEquals(true, phone.get("GameObject", "hasTarget"));
        assertEquals(soldier, phone.get("GameObject", "locked"));
        assertEquals(true, phone.get("GameObject", "showTargetLine"));
        phone.press('0');
        assertEquals(false, phone.get("GameObject", "hasTarget"));
        phone.press('0');
        phone.key("keyPressed", '5');
        // Holding fire must make the soldier the hitTarget and bring his health to 0. The kill
        // counts once and his anim becomes 8.
        Phone.waitFor(() -> phone.get("GameObject", "hitTarget") == soldier, 3000);
        Phone.waitFor(() -> health(soldier) == 0, 5000);
        phone.key("keyReleased", '5');
        assertEquals(1, phone.get("GameCanvas", "killCount"));
        assertEquals(8, phone.get(soldier, "anim"));
    }

    @Test
    public void grenadeBlowsUpBarrelAndSoldierAndCheatGivesMore() throws Exception {
        phone = play(0);
        Object p = phone.player();
        // The player stands at (84, 196) facing up after one UP press. A grenade thrown from there
        // with * lands by barrel object 27 and soldier 1.
        phone.place(p, 84, 196);
        phone.press(Phone.UP);
        // God mode stops the blast from killing the player.
        phone.set("GameObject", "godMode", true);
        // weaponSlots[1] is the grenade count: 2 at the start, 1 after the throw, and #18# sets it
        // to 3.
        assertEquals(2, ((int[])phone.get(p, "weaponSlots"))[1]);
        phone.press('*');
        assertEquals(1, ((int[])phone.get(p, "weaponSlots"))[1]);
        // The barrel's explosion also kills soldier 1, shakes the screen and enables the first
        // extra object.
        Phone.waitFor(() -> health(phone.obj(27)) == 0, 3000);
        assertEquals(0, health(phone.obj(1)));
        assertEquals(true, phone.get("GameCanvas", "shaking"));
        assertEquals(true, phone.get(((Object[])phone.get("GameCanvas", "extraObjects"))[0], "enabled"));
        phone.press("#18#");
        assertEquals(3, ((int[])phone.get(p, "weaponSlots"))[1]);
    }

    @Test
    public void pickupsCountCoinsKeepMedkitsAndAddGrenades() throws Exception {
        phone = play(0);
        Object p = phone.player();
        // Each pickup is taken by placing the player on it and waiting two frames. The coin raises
        // coinCount and hides object 20, the grenades at (76, 135) add two to the 2 held, and the
        // medkit at (212, 191) is stored in itemCounts[1].
        phone.place(p, 52, 167);
        phone.frames(2);
        assertEquals(1, phone.get("GameCanvas", "coinCount"));
        assertFalse((Boolean)phone.get(phone.obj(20), "visible"));
        phone.place(p, 76, 135);
        phone.frames(2);
        assertEquals(4, ((int[])phone.get(p, "weaponSlots"))[1]);
        phone.place(p, 212, 191);
        phone.frames(2);
        assertEquals(1, ((int[])phone.get(p, "itemCounts"))[1]);
        // With health lowered to 70, # uses the stored medkit: health goes back to 100 and the
        // slot empties.
        phone.set(p, "health", 70);
        phone.press('#');
        assertEquals(100, health(p));
        assertEquals(0, ((int[])phone.get(p, "itemCounts"))[1]);
    }

    @Test
    public void zonesFireOnceAndTheGoalOpensWhenTheOfficerDies() throws Exception {
        phone = play(1);
        Object p = phone.player();
        Object officer = phone.obj(6);
        // Entering the zone at (40, 150) points the HUD at the officer, object 6, and puts the
        // marker 22 px above him; object 30 stays disabled.
        phone.place(p, 40, 150);
        phone.frames(2);
        assertEquals(6, phone.get("GameCanvas", "hudTargetId"));
        assertEquals("An officer is here.\nTake him out.", phone.get("GameCanvas", "hudText"));
        int[] marker = phone.pos(phone.get("GameObject", "marker"));
        assertEquals(phone.pos(officer)[0], marker[0]);
        assertEquals(phone.pos(officer)[1] - (22 << 8), marker[1]);
        assertEquals(false, phone.get(phone.obj(30), "enabled"));
        // Clearing hudTargetId, stepping out to (28, 223) and coming back checks that the zone
        // fires only once, since the id stays -1.
        phone.set("GameCanvas", "hudTargetId", -1);
        phone.place(p, 28, 223);
        phone.frames(1);
        phone.place(p, 40, 150);
        phone.frames(2);
        assertEquals(-1, phone.get("GameCanvas", "hudTargetId"));
        // The spot at (224, 80) makes object 31 the checkpoint and stores a save state.
        phone.place(p, 224, 80);
        phone.frames(2);
        assertEquals(phone.obj(31), phone.get("GameObject", "checkpoint"));
        assertNotNull(phone.get("GameCanvas", "saveState"));
        // At (150, 150) the script with animIndex 1 starts.
        phone.place(p, 150, 150);
        phone.frames(2);
        assertEquals(true, phone.get("GameCanvas", "animActive"));
        assertEquals(1, phone.get("GameCanvas", "animIndex"));
        Object goal = phone.obj(34);
        // The goal's timer stays 0 while the officer lives. Killing him starts it, puts the camera
        // in mode 2 and points the HUD at goal 34. Once the camera leaves mode 2, reaching (268,
        // 215) brings the result state 5.
        phone.frames(4);
        assertEquals(0, phone.get(goal, "timer"));
        phone.set(officer, "health", 0);
        Phone.waitFor(() -> (Integer)phone.get(goal, "timer") > 0, 10000);
        assertEquals(2, phone.get("GameCanvas", "cameraMode"));
        assertEquals(34, phone.get("GameCanvas", "hudTargetId"));
        Phone.waitFor(() -> (Integer)phone.get("GameCanvas", "cameraMode") != 2, 5000);
        phone.place(p, 268, 215);
        phone.waitState(5);
    }

    @Test
    public void scriptsMoveActorsCallReinforcementsAndFreezeThePlay() throws Exception {
        phone = play(1);
        Object p = phone.player();
        // The same spot starts the script. Its slot 0 actor walks right with anim 2, then a slot 1
        // actor appears with anim 33; it is cleared once object 4 is enabled.
        phone.place(p, 150, 150);
        Object scout = Phone.waitFor(() -> actor(0), 3000);
        assertEquals(2, phone.get(scout, "anim"));
        int x = phone.pos(scout)[0];
        phone.frames(3);
        assertTrue(phone.pos(scout)[0] > x);
        assertEquals(33, phone.get(Phone.waitFor(() -> actor(1), 5000), "anim"));
        Phone.waitFor(() -> (Boolean)phone.get(phone.obj(4), "enabled"), 8000);
        assertNull(actor(1));
        // The first game is stopped before play starts mission 2 in a new MIDlet.
        stop();
        phone = play(2);
        Object soldier = phone.obj(2);
        // The soldier is set alerted, and the player is moved to (236, 207). There play freezes:
        // the soldier must hold still and the player's flags must carry 8388608.
        phone.set(soldier, "alerted", true);
        phone.place(phone.player(), 236, 207);
        Phone.waitFor(() -> phone.get("GameObject", "frozen"), 3000);
        // clone is needed because pos returns the live array, which the game keeps updating.
        int[] held = phone.pos(soldier).clone();
        assertEquals(8388608, (Integer)phone.get(phone.player(), "flags") & 8388608);
        phone.frames(3);
        assertArrayEquals(held, phone.pos(soldier));
        // Once frozen clears, the flag bit is gone, the soldier moves again and object 5 is
        // enabled.
        Phone.waitFor(() -> !(Boolean)phone.get("GameObject", "frozen"), 5000);
        assertEquals(0, (Integer)phone.get(phone.player(), "flags") & 8388608);
        phone.frames(3);
        assertFalse(Arrays.equals(held, phone.pos(soldier)));
        assertTrue((Boolean)phone.get(phone.obj(5), "enabled"));
    }

    @Test
    public void soldiersDoNotSeeThroughWallsAndTheDeadPlayerFailsTheMission() throws Exception {
        phone = play(0);
        Object p = phone.player();
        Object soldier = phone.obj(2);
        // At (250, 76) a wall stands between the player and soldier 2, so six frames pass without
        // alerting him. At (196, 124) the soldier sees the player within two frames.
        phone.place(p, 250, 76);
        phone.frames(6);
        assertFalse((Boolean)phone.get(soldier, "alerted"));
        phone.place(p, 196, 124);
        phone.frames(2);
        assertTrue((Boolean)phone.get(soldier, "alerted"));
        // At health 5 the alerted soldier's fire kills the player. His anim becomes 8, the camera
        // speed falls to 0, and then the failure state 4 follows.
        phone.set(p, "health", 5);
        Phone.waitFor(() -> health(p) == 0, 5000);
        assertEquals(8, phone.get(p, "anim"));
        Phone.waitFor(() -> (Integer)phone.get("GameObject", "cameraSpeed") == 0, 1000);
        phone.waitState(4);
    }

    @Test
    public void pauseMenuResumesTogglesSoundShowsHelpAndConfirms() throws Exception {
        phone = play(0);
        // The left soft key pauses into state 9. Item 3 opens help in state 20, where RIGHT turns
        // the page and the right soft key goes back.
        phone.press(Phone.LEFT_SOFT);
        phone.waitState(9);
        phone.select(3);
        phone.waitState(20);
        phone.press(Phone.RIGHT);
        assertEquals(1, phone.get("GameCanvas", "helpPage"));
        phone.press(Phone.RIGHT_SOFT);
        phone.waitState(9);
        // Item 2 toggles sound; atMainMenu left it off, so it now reads on.
        phone.select(2);
        assertEquals(true, phone.get("GameCanvas", "soundOn"));
        // Item 4 asks for confirmation in state 21. The right soft key declines back to the pause
        // menu, and item 0 resumes play.
        phone.select(4);
        phone.waitState(21);
        phone.press(Phone.RIGHT_SOFT);
        phone.waitState(9);
        phone.select(0);
        phone.waitState(3);
        // Hiding and then showing the canvas brings the pause menu back.
        phone.key("hideNotify", 0);
        phone.key("showNotify", 0);
        phone.waitState(9);
        // Item 1 asks for confirmation. After the player has moved, the left soft key confirms,
        // and he is back at the start x of 28 px.
        phone.select(1);
        phone.waitState(21);
        phone.place(phone.player(), 60, 200);
        phone.press(Phone.LEFT_SOFT);
        phone.waitState(3);
        assertEquals(28 << 8, phone.pos(phone.player())[0]);
    }

    /** The script's object in the slot, or null. */
    private Object actor(int slot) throws Exception {
        // animObjects is null while no script runs, so actor returns null, which waitFor reads as
        // not yet.
        Object[] actors = (Object[])phone.get("GameCanvas", "animObjects");
        return actors == null ? null : actors[slot];
    }

}
