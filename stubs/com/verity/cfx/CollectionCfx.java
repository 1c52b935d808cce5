// Stand-in for the search engine's collection library (not available from a registry): creates,
// maps, repairs, optimizes and deletes the collections of the in-JVM search server.
package com.verity.cfx;

import coldfusion.tagext.NativeCfx;

import com.verity.k2.K2Index;
import com.verity.k2.K2Server;

import java.io.File;
import java.io.IOException;

/**
 * The CFX library of cfcollection. The request holds ACTION (CREATE, MAP, REPAIR, DELETE or
 * OPTIMIZE), COLLECTION and COLLECTIONPATH (the collection directory). A collection made here has
 * the subdirectories custom/style and file/style, which mark it as one of this server's own
 * (not external), and its index file.
 */
public class CollectionCfx implements NativeCfx.Handler
{
    public void processRequest(NativeCfx.Request request, NativeCfx.Response response) throws Exception
    {
        String action = request.getAttribute("ACTION").trim().toUpperCase();
        String path = request.getAttribute("COLLECTIONPATH");
        String collection = request.getAttribute("COLLECTION");
        if (action.equals("CREATE")) {
            create(path);
        } else if (action.equals("MAP")) {
            File dir = new File(path);
            if (!dir.isDirectory()) {
                throw new IOException("The collection directory " + path + " does not exist");
            }
            K2Server.open(path);
        } else if (action.equals("REPAIR")) {
            K2Index index = K2Server.open(path);
            // saving the index commits it (creating an empty one when it is missing)
            index.save();
            if (!new File(path, "style").isDirectory()) {
                // not a collection of another server: give it this server's layout
                styleDirectories(new File(path));
            }
        } else if (action.equals("OPTIMIZE")) {
            K2Server.open(path).save();
        } else if (action.equals("DELETE")) {
            K2Server.close(path);
        } else {
            throw new IllegalArgumentException("Unknown collection action " + action + " for " + collection);
        }
    }

    private static void create(String path) throws IOException
    {
        File dir = new File(path);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("The collection directory " + path + " cannot be created");
        }
        styleDirectories(dir);
        K2Server.open(path).save();
    }

    private static void styleDirectories(File dir) throws IOException
    {
        File[] styles = { new File(dir, "custom" + File.separator + "style"), new File(dir, "file" + File.separator + "style") };
        for (int i = 0; i < styles.length; i++) {
            if (!styles[i].isDirectory() && !styles[i].mkdirs()) {
                throw new IOException("The directory " + styles[i] + " cannot be created");
            }
        }
    }
}
