/*
 * Tries the item menu with no items, then again once the stick and the hook are held. Using the
 * stick on the old man fails and returns to the items. Combining the two items gives a new item,
 * which can then be looked at. Back and Cancel then step out through the verb bar.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;

/** The items: empty, then use, combine and look at. */
public class InventoryTest {
    @Test
    public void itemsCanBeUsedCombinedAndLookedAt() {
        Phone.toMenu();
        Phone.newGame();
        Phone.read();
        Phone.openBar();
        Phone.pick("Use item");
        // With no items, Use item answers with text 269 instead of opening a list.
        assertEquals("script 9", Adventure.getText(269), Phone.read());

        Play.takeStickAndGetHook();
        Phone.item("stick", "Use stick with old man");
        String failed = Phone.read();
        // Any one of three failure replies is accepted. Afterwards the menu returns to the items,
        // which is scene state 156.
        assertEquals(failed, true, failed.equals(Adventure.getText(263)) || failed.equals(Adventure.getText(264))
                || failed.equals(Adventure.getText(265)));
        Phone.until("back in the items", () -> Adventure.sceneState == 156);
        Phone.pick("Cancel");

        Phone.item("stick", "Combine stick");
        // After the first item of a combine is picked, the bar waits in state 162 for the second
        // item.
        Phone.until("the second item", () -> Adventure.sceneState == 162);
        assertEquals("Combine stick with hook", Phone.label());
        Phone.pick("Combine stick with hook");
        assertEquals(Adventure.getText(227), Phone.read());

        Phone.item("hook on a stick", "Look at hook on a stick");
        assertEquals(Adventure.getText(226), Phone.read());
        Phone.until("back in the items", () -> Adventure.sceneState == 156);
        // Back leaves the items for the verb bar (state 153), and Cancel then closes it (state
        // 150).
        Phone.pick("Back");
        Phone.until("back in the verbs", () -> Adventure.sceneState == 153);
        Phone.pick("Cancel");
        Phone.until("the bar closes", () -> Adventure.sceneState == 150);
    }
}
