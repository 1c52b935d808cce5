/*
 * Fetches each test page under /pages/functions/ from the running web application and compares its
 * whole trimmed output with one expected pipe-separated string. A single mismatch anywhere in that
 * string fails the test, and the body is shown in the message when the request itself fails.
 */
package coldfusion.runtime;

import static org.junit.Assert.assertEquals;

import coldfusion.filter.WebApp;

import org.junit.Test;

/**
 * Each family of built-in functions, called from a page the web application serves: real input,
 * then a harmless mistake the function checks for.
 */
public class FunctionsPageTest {

    /**
     * The first element of the WebApp.get result is compared with "200", with the body as the
     * failure message, so a page that errors shows its output. Trimming drops whitespace that the
     * template leaves around its output.
     */
    private static String page(String name) throws Exception {
        String[] r = WebApp.get("/pages/functions/" + name + ".cfm");
        assertEquals(r[1], "200", r[0]);
        return r[1].trim();
    }

    @Test
    public void structAndArrayFunctions() throws Exception {
        // Fields are compared in order, so an extra or missing separator on the page shifts every
        // later field. The last two fields are caught error messages, for example index 9 against
        // an array of size 4.
        assertEquals("2|A,b|1|3,8,2,1|14|Invalid array index: index=9, arraySize=4|Struct insert: key=a",
                page("structs"));
    }

    @Test
    public void structKeysOutsideLatin1MatchInAnyCase() throws Exception {
        // Two YES results, one for each lookup of the key in another letter case.
        assertEquals("YES|YES", page("keycase"));
    }

    @Test
    public void listFunctions() throws Exception {
        // The last field is the caught error, where index 5 is past a list of length 2.
        assertEquals("3|b|a,B,c|a,c|'a','b'|2|Invalid list index: functionName=ListGetAt, index=5, listLength=2",
                page("lists"));
    }

    @Test
    public void queryFunctions() throws Exception {
        // The two caught errors are a row number past the query and a column type name the
        // function rejects.
        assertEquals("2|Ann,Bob|'X','Y'|Ann30Bob25|Row number out of bound: row_num=7"
                + "|Query column type: col_type=nosuchtype", page("queries"));
    }

    @Test
    public void jsonFunctions() throws Exception {
        // numbers are written as doubles, as the serializer means to
        assertEquals("\"say \\\"hi\\\"\"|[\"x\"]|5.0|3xAYES|{\"COLUMNS\":[\"X\"],\"DATA\":[[\"v\"]]}|NONO"
                + "|JSON Parse: json=[1,,2], offset=4, character=,", page("json"));
    }

    @Test
    public void dateFunctions() throws Exception {
        // The first fields are formatted or shifted dates; the last is the message for a string
        // that does not parse as a date.
        assertEquals("2021-03-10 15:09:26|{ts '2021-01-10 15:09:26'}|68|41|{ts '2021-03-14 17:30:00'}|NO"
                + "|The value 'not a date' cannot be converted to a date.", page("dates"));
    }

    @Test
    public void localeFunctions() throws Exception {
        // The umlaut is written as a Unicode escape so the expected text does not depend on how
        // the source file is encoded.
        assertEquals("German (Standard)|1.234,50|1234.5|14. M\u00e4rz 2021|YESNO|YES|4321.75 2024-03-07"
                + "|The value 'abc' cannot be converted to a number.|The locale Klingon is not supported.",
                page("locale"));
    }

    @Test
    public void mathFunctions() throws Exception {
        // Each group separated by a bar is one line of results. The error names argument position
        // 1 and the value -1.0 given to Sqr.
        assertEquals("3 -3 -2 3|3.5 3 1 1024|4 3.14159265359|ff 5 8|1,234.57 1.01 ($1,234.50)"
                + "|Invalid function arg: functionName=Sqr, argPosition=1, value=-1.0, expected=CFPage.NonNegRealNumber"
                + "|Divide by zero", page("math"));
    }

    @Test
    public void stringRegexEncodingAndCryptoFunctions() throws Exception {
        // The hex digest is compared literally, in upper case, as the page prints it.
        assertEquals("ell bbb cba|world hello 1,22|a%20b%26c &lt;a&gt;"
                + "|BA7816BF8F01CFEA414140DE5DAE2223B00361A396177A9CB410FF61F20015AD|hi hi uu|secret plain ctr|it's"
                + "|The input of BinaryDecode is not valid UU encoded data."
                + "|Malformed regular expression \"[a-\": Unmatched [] in expression.", page("strings"));
    }

    @Test
    public void xmlFunctions() throws Exception {
        // The XSL error comes from a transform that the page gives a style sheet it rejects.
        assertEquals("1 3 2|two y|three 3 -1|YES q|&lt;&amp;&gt;|Expression"
                + "|Xml process: operation=XmlTransform, reason=The XSL style sheet is not valid.|1 1 b", page("xml"));
    }

    @Test
    public void fileFunctions() throws Exception {
        // The last field is the message for a file handle used after it was closed.
        assertEquals("YES|line1,line2|3|18 file|NO|Application|File closed", page("files"));
    }

    @Test
    public void evaluateSetVariableIIfIsDefinedAndIsValid() throws Exception {
        // The last field is the message SetVariable gives for a name that starts with a digit.
        assertEquals("10 v|10 nn|big 105|YESNONO|YESNOYESYES|Template"
                + "|Invalid variable name: sVal=1bad, function=SetVariable", page("evaluate"));
    }
}
