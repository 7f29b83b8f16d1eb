/*
 * Walks through both help topics and back to the main menu. The game topic's form must hold
 * exactly text 101. The controls form must contain each listed pair of texts, each written as
 * "first:\nsecond\n".
 */
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The help topics, each with Back. */
public class HelpTest {
    @Test
    public void topicsShowTheGameAndTheControls() {
        Phone.toMenu();
        Phone.choose("Help");
        Phone.until("the help list", () -> "Help".equals(Phone.current().getTitle()));
        List topics = (List) Phone.current();
        assertEquals(2, topics.size());

        Phone.choose("Cellar Escape");
        Phone.until("the game's help", () -> Phone.current() instanceof Form);
        // Removing "null|" drops the label part of the flattened form, which leaves only the text
        // and its closing bar.
        assertEquals(Adventure.getText(101) + "|", Phone.items((Form) Phone.current()).replace("null|", ""));
        Phone.command("Back");
        Phone.until("the help list", () -> "Help".equals(Phone.current().getTitle()));

        Phone.choose("Controls");
        Phone.until("the controls", () -> Phone.current() instanceof Form);
        String controls = Phone.items((Form) Phone.current());
        // Each pair gives two text numbers: the one before the colon and the one on the next line.
        // The loop checks with contains, so it checks neither the order of the pairs nor other
        // text on the form.
        int[][] pairs = {{118, 53}, {121, 56}, {123, 137}, {117, 133}, {119, 135}, {122, 132},
                {44, 54}, {43, 134}, {45, 136}, {120, 55}, {116, 46}};
        for (int[] pair : pairs) {
            String line = Adventure.getText(pair[0]) + ":\n" + Adventure.getText(pair[1]) + "\n";
            assertTrue(line, controls.contains(line));
        }
        Phone.command("Back");
        Phone.until("the help list", () -> "Help".equals(Phone.current().getTitle()));
        // The first Back leaves the controls for the help list, and this second Back returns to
        // the main menu.
        Phone.command("Back");
        Phone.until("the main menu", () -> "Cellar Escape".equals(Phone.current().getTitle()));
    }
}
