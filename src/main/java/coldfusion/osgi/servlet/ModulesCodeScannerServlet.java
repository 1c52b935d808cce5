/*
 * Answers a GET or POST that carries a path parameter with the module names ModulesCodeScanner
 * finds under that path, written as one comma-separated line of text. If the parameter is missing
 * or the path does not exist on the server's file system, the body is the word pathnotfound
 * instead. No status code is set in either case.
 */
package coldfusion.osgi.servlet;

import coldfusion.osgi.scanner.ModulesCodeScanner;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Set;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ModulesCodeScannerServlet extends HttpServlet {

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp){
        String path = req.getParameter("path");
        // The null check runs first, so File is never built from a null path.
        if (path == null || !(new File(path).exists())){
            sendError(resp, "pathnotfound");
            return;
        }
        ModulesCodeScanner scanner = new ModulesCodeScanner();
        Set<String> modules = scanner.scan(path);
        StringBuilder modulesSb = new StringBuilder();
        if (modules != null){
            for (String module : modules) {
                modulesSb.append(module).append(",");
            }
            // Drops the comma the loop leaves after the last name, so {a,b} gives "a,b," and then
            // "a,b"; a null or empty set leaves the body empty.
            if (modulesSb.length() > 0) {
                modulesSb.deleteCharAt(modulesSb.length()-1);
            }
        }
        PrintWriter writer = null;
        try {
            writer = resp.getWriter();
        } catch (IOException e) {
            e.printStackTrace();
        }
        writer.append(modulesSb.toString());
        writer.flush();
    }

    private void sendError(HttpServletResponse resp, String msg) {
        try {
            resp.getWriter().print(msg);;
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) {
        // POST is handled exactly like GET, so the path can come from any source getParameter
        // reads.
        doGet(req, resp);
    }
}
