import static org.junit.Assert.assertEquals;

/** Steps of the game that several tests take on their way. */
final class Play {
    private Play() {
    }

    /** The options of the dialogue on show. */
    static String options() {
        StringBuilder s = new StringBuilder();
        for (String[] option : (String[][]) Phone.get("menuLines")) {
            s.append(Phone.joined(option)).append('|');
        }
        return s.toString();
    }

    /** Moves with 2 and 8 to the option and chooses it. */
    static void choose(String option) {
        Phone.until("the dialogue", () -> Adventure.sceneState == 167);
        String[][] lines = (String[][]) Phone.get("menuLines");
        int target = -1;
        for (int i = 0; i < lines.length; i++) {
            if (Phone.joined(lines[i]).equals(option)) {
                target = i;
            }
        }
        while ((Byte) Phone.get("menuIndex") != target) {
            int before = (Byte) Phone.get("menuIndex");
            Phone.key(before < target ? 56 : 50, "the next option", () -> (Byte) Phone.get("menuIndex") != before);
        }
        Phone.key(53, "the option", () -> Phone.get("menuLines") != lines);
    }

    /** From the first room: walks into the hall, reading the line its trigger says. */
    static void enterHall() {
        Phone.walkTo(7);
        Phone.step(54);
        Phone.read();
    }

    /** From the first room: walks up to the old man and talks to him. */
    static void talkToOldMan() {
        enterHall();
        Phone.step(54);
        Phone.read();
        Phone.walkTo(5);
        Phone.openBar();
        Phone.pick("Talk to old man");
        Phone.until("the dialogue", () -> Adventure.sceneState == 167);
    }

    /** From the intro: takes the stick, walks to the old man and asks him for his hook. */
    static void takeStickAndGetHook() {
        Phone.walkTo(5);
        Phone.openBar();
        Phone.pick("Take stick");
        assertEquals(Adventure.getText(222), Phone.read());
        talkToOldMan();
        choose("Do you have anything for me?");
        assertEquals(Adventure.getText(246), Phone.read());
        choose("Goodbye.");
        Phone.until("the talk ends", () -> Adventure.sceneState == 150);
    }
}
