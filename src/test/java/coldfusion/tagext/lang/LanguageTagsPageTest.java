/*
 * Requests pages under /pages/tags through WebApp and checks that each output contains expected
 * fragments once all white space is removed, so the expected strings are written without spaces,
 * for example "Invalidbasetag". Most tests go through the page helper, which fails on a non-200
 * status. The flow test also reads the raw body to check exact white space. The client-storage
 * test pulls a CFID and CFTOKEN pair from a first raw response and sends it back as the query
 * string of a second.
 */
package coldfusion.tagext.lang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import coldfusion.filter.WebApp;

import org.junit.Test;

/** The language tags, run from pages the web application serves (/pages/tags). */
public class LanguageTagsPageTest {

    /** The page's text without white space; its status must be 200. */
    private static String page(String name) throws Exception {
        // r[0] is the status and r[1] the body.
        String[] r = WebApp.get("/pages/tags/" + name);
        assertEquals(r[1], "200", r[0]);
        // White space is removed entirely here, where FilesPageTest folds it into single spaces.
        return r[1].replaceAll("\\s+", "");
    }

    @Test
    public void outputFlowIncludeParamAndFileLoops() throws Exception {
        String[] r = WebApp.get("/pages/tags/flow.cfm");
        // This is checked on the raw body, because the helper would strip the line breaks and
        // spaces between the braces.
        assertTrue(r[1], r[1].contains("{\n}{  \n  }"));
        String t = page("flow.cfm");
        assertTrue(t, t.contains("A:Ann,Al,;B:Bob,Bea,;|AlBob|NO,YES|7d|{}{}TinI|[one][two][three]|(one)(two)(thre)(e)|two|"));
        // The page must end with the group-name error and must not print "after", so the error
        // stops the page at that point.
        assertTrue(t, t.endsWith("xInvalidgroupname") && !t.contains("after"));
    }

    @Test
    public void applicationAndCustomTags() throws Exception {
        String t = page("custom.cfm");
        assertTrue(t, t.contains("<x>n=2,2|rrr|(hiQ)|(hiM)|pagesTagsApp,5,6,3|Invalidbasetag"));
        t = page("app/index.cfm");
        assertTrue(t, t.contains("(hiP)|(hiN)"));
    }

    @Test
    public void invokeAndObjectsOfEachType() throws Exception {
        String t = page("objects.cfm");
        assertTrue(t, t.startsWith("AB|1|12|14|"));
        assertTrue(t, t.contains("COMisnotavailableonthisplatform") && t.contains("Invalidmethodname:func=nosuch"));
    }

    @Test
    public void throwAndInvokeArguments() throws Exception {
        String t = page("throw.cfm");
        assertTrue(t, t.contains("my.app.Err|boom|dd|E1|Application:plain|java.lang.NumberFormatException|HiEve"));
    }

    @Test
    public void javaMapMethodsArraysAndExceptions() throws Exception {
        String t = page("java.cfm");
        assertTrue(t, t.contains("v|v|YES|a,b,c|3|b|nfe:Forinputstring:\"zz\""));
    }

    @Test
    public void locksAndThreads() throws Exception {
        String t = page("threads.cfm");
        assertTrue(t, t.contains("2|x|COMPLETED|TERMINATED|NO|COMPLETED|Timeout:lockName=pagesTagsHeld2|Threadnotfound"));
    }

    @Test
    public void scheduledTasksRequestTheServer() throws Exception {
        String t = page("schedule.cfm");
        assertTrue(t, t.contains("Taskpaused") && t.contains("Thereisnoscheduledtasknamed") && t.contains("Incorrectinterval"));
        // The expected link embeds WebApp's own port, so the scheduled task output must show the
        // server's address on 127.0.0.1.
        assertTrue(t, t.contains("hit1<ahref=\"http://127.0.0.1:" + WebApp.port() + "/pages/tags/x.cfm\">x</a>|hit2"));
    }

    @Test
    public void wddxAndXml() throws Exception {
        String t = page("data.cfm");
        assertTrue(t, t.contains("1|y|2020|v|js=newArray();js[0]=\"p\";|YES|2|x|2|Root,item,c|Wddx:"));
        assertTrue(t, t.contains("|Xmlprocess:operation=XmlParse"));
    }

    @Test
    public void registryClientStorageKeepsVariablesInRegistryFormat() throws Exception {
        String[] r = WebApp.get("/pages/tags/client.cfm?set=1");
        // Matches CFID=<digits>&CFTOKEN=<word characters or hyphens> in the first response;
        // m.group() is later sent back so that the second request belongs to the same client.
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("CFID=\\d+&CFTOKEN=[\\w-]+").matcher(r[1]);
        assertTrue(r[1], m.find());
        String t = WebApp.get("/pages/tags/client.cfm?" + m.group())[1];
        assertTrue(t, t.contains("a;b: c|HKEY_LOCAL_MACHINE\\SOFTWARE\\Clients:4"));
    }

    @Test
    public void requiredAttributesMissing() throws Exception {
        String t = page("missing.cfm");
        String[] expected = {"associate:AttributevalidationerrorfortagCFASSOCIATE.Itrequirestheattribute(s):BASETAG;",
            "include:AttributevalidationerrorfortagCFINCLUDE.Itrequirestheattribute(s):TEMPLATE;",
            "param:AttributevalidationerrorfortagCFPARAM.Itrequirestheattribute(s):NAME;",
            "param2:Missingparameter:name=PAGESTAGSNOTSET;", "param3:Missingparameter:name=pagesTagsDyn;",
            "lock:AttributevalidationerrorfortagCFLOCK.Itrequirestheattribute(s):TIMEOUT;",
            "thread:AttributevalidationerrorfortagCFTHREAD.Itrequirestheattribute(s):DURATION;",
            "thread2:AttributevalidationerrorfortagCFTHREAD.Itrequirestheattribute(s):NAME;",
            "schedule:AttributevalidationerrorfortagCFSCHEDULE.Itrequirestheattribute(s):ACTION;",
            "wddx:AttributevalidationerrorfortagCFWDDX.Itrequirestheattribute(s):INPUT;",
            "xml:AttributevalidationerrorfortagCFXML.Itrequirestheattribute(s):VARIABLE;",
            "invoke:AttributevalidationerrorfortagCFINVOKE.Itrequirestheattribute(s):method;",
            "object:AttributevalidationerrorfortagCFOBJECT.Itrequirestheattribute(s):CLASS;",
            "module:CFMODULEneedsaTEMPLATEoraNAME", "loop:AttributevalidationerrorfortagCFLOOP.Itrequirestheattribute(s):INDEX;"};
        // Each message is checked on its own, with the whole page as the failure text; the order
        // of the messages on the page is not checked.
        for (int i = 0; i < expected.length; i++) {
            assertTrue(t, t.contains(expected[i]));
        }
    }
}
