/*
 * Asks the web app's module scanner servlet to scan the test pages/modules directory, given by
 * absolute path. The comma-separated answer must include image and mail. A directory that does not
 * exist must give the body pathnotfound.
 */
package coldfusion.osgi;

import static org.junit.Assert.assertEquals;

import coldfusion.filter.WebApp;

import java.io.File;
import java.util.Arrays;
import java.util.TreeSet;

import org.junit.Test;

/** The web app's module scanner servlet lists the optional modules the pages under a path use. */
public class ModulesCodeScannerTest {

    @Test
    public void listsTheModulesOfTagsAndFunctions() throws Exception {
        String dir = new File("src/test/webapp/pages/modules").getAbsolutePath();
        String[] r = WebApp.get("/CFIDE/modulescodescanner?path=" + dir);
        assertEquals(r[1], "200", r[0]);
        TreeSet<String> modules = new TreeSet<String>(Arrays.asList(r[1].trim().split(",")));
        assertEquals(r[1], true, modules.containsAll(Arrays.asList("image", "mail")));
        assertEquals("pathnotfound", WebApp.get("/CFIDE/modulescodescanner?path=/no/such/dir")[1]);
    }
}
