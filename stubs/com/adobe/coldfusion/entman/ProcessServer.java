// Stand-in for the server-instance registry of the server's instance manager (not available
// from a registry): reads the instances from instances.xml in the config directory, e.g.
// <servers><server name="inst1" port="8501" https="false"/>
// <server name="inst2_h2" remote="true" host="h2" httpport="8502"/></servers>.
package com.adobe.coldfusion.entman;

import java.io.File;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;

public class ProcessServer
{
    public static final String INSTANCES_FILE = "instances.xml";

    private String configDir;

    public void setConfigDir(String configDir)
    {
        this.configDir = configDir;
    }

    public String getConfigDir()
    {
        return configDir;
    }

    /**
     * The HTTP port of a local instance, or null for an unknown one.
     */
    public String getServerPort(String serverName)
    {
        Map<String, String> server = read().get(serverName);
        if (server == null)
        {
            return null;
        }
        String port = server.get("port");
        return port != null ? port : server.get("httpport");
    }

    public boolean isHttpsEnabled(String serverName)
    {
        Map<String, String> server = read().get(serverName);
        return server != null && Boolean.parseBoolean(server.get("https"));
    }

    public boolean isServerRemote(String serverName)
    {
        Map<String, String> server = read().get(serverName);
        return server != null && Boolean.parseBoolean(server.get("remote"));
    }

    /**
     * The attributes of a remote instance (host, httpport, ...); empty for an unknown one.
     */
    public Map<String, String> listRemoteServer(String serverName)
    {
        Map<String, String> server = read().get(serverName);
        return server == null ? new HashMap<String, String>() : new HashMap<String, String>(server);
    }

    private Map<String, Map<String, String>> read()
    {
        Map<String, Map<String, String>> servers = new LinkedHashMap<String, Map<String, String>>();
        if (configDir == null)
        {
            return servers;
        }
        File file = new File(configDir, INSTANCES_FILE);
        if (!file.isFile())
        {
            return servers;
        }
        try
        {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setExpandEntityReferences(false);
            f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            Document doc = f.newDocumentBuilder().parse(file);
            NodeList list = doc.getElementsByTagName("server");
            for (int i = 0; i < list.getLength(); i++)
            {
                Element e = (Element) list.item(i);
                Map<String, String> attributes = new HashMap<String, String>();
                NamedNodeMap attrs = e.getAttributes();
                for (int j = 0; j < attrs.getLength(); j++)
                {
                    attributes.put(attrs.item(j).getNodeName().toLowerCase(), attrs.item(j).getNodeValue());
                }
                servers.put(e.getAttribute("name"), attributes);
            }
        }
        catch (Exception ex)
        {
            throw new IllegalStateException("Unable to read " + file + ": " + ex.getMessage(), ex);
        }
        return servers;
    }
}
