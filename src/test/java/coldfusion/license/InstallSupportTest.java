/*
 * Runs the two installer entry points the way an installer would and checks that they reject
 * made-up serial numbers. InstallSupport.main writes its verdict into the properties file named by
 * its first argument, and the test reads that file back. CFMXInstallSupport is checked through
 * isValid for several key forms and through main, whose standard output is captured.
 */
package coldfusion.license;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.Test;

/** The installer mains, run as an installer would, refuse made-up serial numbers. */
public class InstallSupportTest {

    @Test
    public void installSupportWritesInvalidForMadeUpKeys() throws Exception {
        File out = File.createTempFile("install", ".properties");
        try {
            InstallSupport.main(new String[] {out.getPath(), "ABC6-1234-5678-9012"});
            String text = new String(Files.readAllBytes(out.toPath()), "UTF-8");
            assertTrue(text, text.contains("Valid=false"));
            // The three-argument form, with a second key after the serial, must also write
            // Valid=false.
            InstallSupport.main(new String[] {out.getPath(), "XY45-0000-0000-0000", "SOME-PREVIOUS-KEY"});
            text = new String(Files.readAllBytes(out.toPath()), "UTF-8");
            assertTrue(text, text.contains("Valid=false"));
        } finally {
            out.delete();
        }
    }

    @Test
    public void cfmxInstallSupportRefusesEveryKeyVersion() throws Exception {
        for (String key : new String[] {"AB45-1111-2222", "ABC5-1111-2222", "ABC6-1111-2222", "ZZZZ-9999"}) {
            assertFalse(key, new CFMXInstallSupport(key).isValid());
        }
        // System.out is swapped for a UTF-8 buffer and restored in the finally block, so later
        // output still reaches the console.
        PrintStream old = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buf, true, "UTF-8"));
        try {
            CFMXInstallSupport.main(new String[] {"ABC6-1234-5678-9012"});
        } finally {
            System.setOut(old);
        }
        assertTrue(buf.toString("UTF-8"), buf.toString("UTF-8").contains(", invalid,"));
    }
}
