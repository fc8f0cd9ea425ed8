import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

public class GameplayTest {

    private Phone phone;

    @After
    public void stop() throws Exception {
        if(phone != null) {
            phone.stop();
        }
    }

    /** New game, the first difficulty, through the loading screen into play. */
    static Phone inPlay() throws Exception {
        Phone phone = Phone.atMainMenu();
        phone.press('5');
        phone.waitState(16);
        phone.press('5');
        phone.waitState(2);
        phone.waitState(3);
        return phone;
    }

    @Test
    public void newGameLoadsMissionOneAndRunsItsIntro() throws Exception {
        phone = inPlay();
        assertEquals(0, phone.get("GameCanvas", "selectedLevel"));
        assertEquals(true, phone.get("GameCanvas", "animActive"));
        Phone.waitFor(() -> (Integer)phone.get("GameObject", "letterboxMode") == 3, 5000);
        Phone.waitFor(() -> (Integer)phone.get("GameCanvas", "cameraY") < 40, 10000);
        Phone.waitFor(() -> (Integer)phone.get("GameCanvas", "hudTargetId") == 34, 10000);
        Phone.waitFor(() -> !(Boolean)phone.get("GameCanvas", "animActive"), 15000);
        assertEquals(0, phone.get("GameObject", "letterboxMode"));
        Phone.waitFor(() -> (Integer)phone.get("GameCanvas", "cameraY") > 60, 5000);
    }
}
