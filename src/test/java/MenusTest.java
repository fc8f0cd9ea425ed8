import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

public class MenusTest {

    private Phone phone;

    @After
    public void stop() throws Exception {
        if(phone != null) {
            phone.stop();
        }
    }

    @Test
    public void startShowsLogosTitleIntroSoundQuestionAndMenu() throws Exception {
        phone = Phone.start();
        phone.waitState(0);
        assertNotNull(phone.get("GameCanvas", "titleImage"));
        phone.waitState(19);
        Phone.waitFor(() -> (Integer)phone.get("GameCanvas", "introStep") == 1, 5000);
        assertTrue(phone.text(56).contains("\n"));
        phone.waitState(10);
        assertEquals(20, phone.get("GameCanvas", "hudLabelA"));
        assertEquals(21, phone.get("GameCanvas", "hudLabelB"));
        phone.press(Phone.LEFT_SOFT);
        phone.waitState(11);
        assertEquals(true, phone.get("GameCanvas", "soundOn"));
        phone.press('5');
        phone.waitState(12);
        assertEquals(1, phone.get("GameCanvas", "menuSelection"));
    }
}
