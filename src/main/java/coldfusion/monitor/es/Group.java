package coldfusion.monitor.es;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.List;

/**
 * A group of instances defined in the performance monitoring server, as stored in the data
 * store's group configuration documents.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Group
{
    private String groupId;
    private String groupName;
    private List<Cluster.Instance> instances = new ArrayList<Cluster.Instance>();

    public String getGroupId()
    {
        return groupId;
    }

    public void setGroupId(String groupId)
    {
        this.groupId = groupId;
    }

    public String getGroupName()
    {
        return groupName;
    }

    public void setGroupName(String groupName)
    {
        this.groupName = groupName;
    }

    public List<Cluster.Instance> getInstances()
    {
        return instances;
    }

    public void setInstances(List<Cluster.Instance> instances)
    {
        this.instances = instances;
    }
}
