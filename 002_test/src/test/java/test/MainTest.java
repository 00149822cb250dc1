/*
 * Runs main with standard output captured and checks the printed lines: compact JSON with the
 * nested house, the house colour, the same person as XML, a four-space indented JSON line, then
 * the name and "4:true".
 */
package test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

class MainTest {

    @Test
    void personSurvivesJsonAndXmlRoundTrips() throws Exception {
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        PrintStream out = System.out;
        // Autoflush makes each println reach the buffer.
        System.setOut(new PrintStream(printed, true));
        try {
            Main.main(new String[0]);
        } finally {
            // Restored in finally so a throwing main leaves output normal.
            System.setOut(out);
        }
        String[] lines = printed.toString().split("\n");
        assertTrue(lines[0].startsWith("{\"nome\":\"Joao Pereira\",") && lines[0].contains("\"casa\":{\"cor\":\"Azul\",\"numero\":34}"), lines[0]);
        assertEquals("Azul", lines[1]);
        assertTrue(lines[2].startsWith("<pessoa><nome>Joao Pereira</nome>") && lines[2].contains("<casa><cor>Azul</cor><numero>34</numero></casa>"), lines[2]);
        assertEquals("    \"pessoa\" : {", lines[4]);
        assertEquals("Joao Pereira", lines[lines.length - 2]);
        assertEquals("4:true", lines[lines.length - 1]);
    }

}
