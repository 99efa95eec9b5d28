package de.galrefen.companion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class DemoTest extends AppTest {
    @Test public void startsOnLoginAndAsksForBothFields() {
        launch();
        assertTrue(screen().contains("Anmelden"));
        type("E-Mail-Adresse", "fahrer@hof.example");
        tap("Anmelden");
        assertTrue(screen().contains("Bitte E-Mail-Adresse und Passwort eingeben."));
    }
}
