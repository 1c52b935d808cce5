// Stand-in for the cluster manager of the server's instance manager (not available from a
// registry): reads the clusters and their member servers from cluster.xml in the config
// directory, e.g. <clusters><cluster name="c1"><server>inst1</server></cluster></clusters>.
package com.adobe.coldfusion.entman;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ClusterManager
{
    public static final String CLUSTER_FILE = "cluster.xml";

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
     * The names of the clusters, in file order.
     */
    public List<String> getClusters()
    {
        return new ArrayList<String>(read().keySet());
    }

    /**
     * The member servers of a cluster; empty for an unknown cluster.
     */
    public List<String> getServers(String cluster)
    {
        List<String> servers = read().get(cluster);
        return servers == null ? new ArrayList<String>() : servers;
    }

    private Map<String, List<String>> read()
    {
        Map<String, List<String>> clusters = new LinkedHashMap<String, List<String>>();
        if (configDir == null)
        {
            return clusters;
        }
        File file = new File(configDir, CLUSTER_FILE);
        if (!file.isFile())
        {
            return clusters;
        }
        try
        {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setExpandEntityReferences(false);
            f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            Document doc = f.newDocumentBuilder().parse(file);
            NodeList list = doc.getElementsByTagName("cluster");
            for (int i = 0; i < list.getLength(); i++)
            {
                Element cluster = (Element) list.item(i);
                List<String> servers = new ArrayList<String>();
                NodeList members = cluster.getElementsByTagName("server");
                for (int j = 0; j < members.getLength(); j++)
                {
                    String name = members.item(j).getTextContent().trim();
                    if (name.length() > 0)
                    {
                        servers.add(name);
                    }
                }
                clusters.put(cluster.getAttribute("name"), servers);
            }
        }
        catch (Exception e)
        {
            throw new IllegalStateException("Unable to read " + file + ": " + e.getMessage(), e);
        }
        return clusters;
    }
}
