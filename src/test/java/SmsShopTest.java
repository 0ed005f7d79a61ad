/*
 * Opens the SMS shop from the system menu and confirms a purchase. The send fails, and the test
 * checks that the failure leaves gold and the sent count unchanged. The shop's private
 * purchaseState is read through reflection, because no public field shows the send result.
 */
import java.lang.reflect.Field;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/** 短信商城 from the system menu: sending fails here, so a purchase grants nothing. */
public class SmsShopTest extends GameTestBase {

    @Test
    public void aPurchaseFailsUnpaidAndGrantsNothing() throws Exception {
        newGame();
        int money = screen.view.gold;
        press(-6);
        // inputState 24 is the system menu, and -40 the SMS shop that its first entry opens.
        waitFor("the system menu", () -> screen.view.inputState == 24);
        press(53);
        waitFor("the SMS shop", () -> screen.view.inputState == -40);
        // Two confirms choose an item and start the send.
        press(53);
        press(53);
        // The test reads the shop instance tied to this engine, whose state the reflective read
        // then polls.
        SmsShopMenu shop = SmsShopMenu.getInstance(screen.view);
        Field purchaseState = SmsShopMenu.class.getDeclaredField("purchaseState");
        purchaseState.setAccessible(true);
        waitFor("信息发送失败！", () -> {
            try {
                // State 3 goes with the failure text 信息发送失败！ that the wait names.
                return purchaseState.getByte(shop) == 3;
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        });
        assertEquals("no money is granted", money, screen.view.gold);
        // bagLimits[1] starts at 0 and would count a sent message.
        assertEquals("no message is counted as sent", 0, GameEngine.mapScreen.bagLimits[1]);
        press(-7);
        press(-7);
        assertEquals("the shop closes back to the system menu", 24, screen.view.inputState);
    }
}
