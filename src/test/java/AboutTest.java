/*
 * Opens About from the main menu and checks its title and its one item, flattened by Phone.items
 * as "label|text|" with the item's null label first.
 */
import javax.microedition.lcdui.Form;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/** The About screen. */
public class AboutTest {
    @Test
    public void showsYearAuthorNameAndVersion() {
        Phone.toMenu();
        Phone.choose("About");
        Phone.until("the about form", () -> Phone.current() instanceof Form);
        assertEquals("About", Phone.current().getTitle());
        assertEquals("null|(c) 2005,\nWritten by the Adventure team\nCellar Escape\n1.0.0\n\n|",
                Phone.items((Form) Phone.current()));
    }
}
