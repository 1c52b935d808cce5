/*
 * Requests pages that create Java and .NET objects and checks that the body, with whitespace
 * collapsed, contains the expected fragments. Fragments are matched instead of whole pages, and
 * the status code is not checked.
 */
package coldfusion.runtime.java;

import static org.junit.Assert.assertTrue;

import coldfusion.filter.WebApp;

import org.junit.Test;

/** Java and .NET objects made from a page. */
public class ObjectsPageTest {

    @Test
    public void javaObjectsMethodsFieldsAndTheirErrors() throws Exception {
        // Runs of whitespace become one space so fragments match whatever line layout the page
        // produces.
        String r = WebApp.get("/pages/objects/java.cfm")[1].replaceAll("\\s+", " ");
        assertTrue(r, r.contains("abc7|2|2|9|2147483647"));
        assertTrue(r, r.contains("|Object:The Java class no.such.Cls could not be found"));
        assertTrue(r, r.contains("|The noSuchMethod method was not found"));
        assertTrue(r, r.contains("|No constructor takes arguments"));
        // Exception messages are followed by "[]", so the page appends something empty after each
        // caught message.
        assertTrue(r, r.contains("|For input string: \"zz\"[] |java.util.NoSuchElementException[]"));
    }

    @Test
    public void dotNetObjectsRunUpToTheMissingBridge() throws Exception {
        // On this platform the .NET page is expected to get as far as the missing bridge and
        // report it, not to reach a .NET runtime.
        String r = WebApp.get("/pages/objects/dotnet.cfm")[1].replaceAll("\\s+", " ");
        assertTrue(r, r.contains("[The .NET side is not available on this platform: there is no Java proxy for the .NET class System.Collections.Hashtable"));
        assertTrue(r, r.contains("dotnet.cfm cannot be used as a .NET assembly: it is not a PE file.]"));
        assertTrue(r, r.contains("[Application]"));
    }
}
