/*
 * Holds one cluster configuration document and its member instances as plain Jackson beans, and
 * both classes ignore unknown JSON properties. JSONConverter reads them through their fields with
 * snake_case names, so clusterId comes from "cluster_id". Group reuses the nested Instance type
 * for its members.
 */
package coldfusion.monitor.es;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.List;

/**
 * A cluster of server instances as stored in the data store's cluster configuration documents.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Cluster
{
    private String clusterId;
    private String name;
    private String host;
    /**
     * Starts as an empty list, so a document without an instances field reads as a cluster with no
     * members; setInstances can still store null.
     */
    private List<Instance> instances = new ArrayList<Instance>();

    public String getClusterId()
    {
        return clusterId;
    }

    public void setClusterId(String clusterId)
    {
        this.clusterId = clusterId;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public String getHost()
    {
        return host;
    }

    public void setHost(String host)
    {
        this.host = host;
    }

    public List<Instance> getInstances()
    {
        return instances;
    }

    public void setInstances(List<Instance> instances)
    {
        this.instances = instances;
    }

    /**
     * One member of the cluster; a remote member runs on another host.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Instance
    {
        private String instanceId;
        private String name;
        private String host;
        /**
         * Stays 0 when the document has no port.
         */
        private int port;
        /**
         * Read by field, so under the snake_case mapper the document property is "is_remote"; it
         * is false when absent.
         */
        private boolean isRemote;

        public String getInstanceId()
        {
            return instanceId;
        }

        public void setInstanceId(String instanceId)
        {
            this.instanceId = instanceId;
        }

        public String getName()
        {
            return name;
        }

        public void setName(String name)
        {
            this.name = name;
        }

        public String getHost()
        {
            return host;
        }

        public void setHost(String host)
        {
            this.host = host;
        }

        public int getPort()
        {
            return port;
        }

        public void setPort(int port)
        {
            this.port = port;
        }

        public boolean isRemote()
        {
            return isRemote;
        }

        public void setIsRemote(boolean isRemote)
        {
            this.isRemote = isRemote;
        }
    }
}
