package coldfusion.runtime;

import coldfusion.sql.QueryTable;

import java.util.Hashtable;
import java.util.Map;

public class CFTreeHelper
{

	private static final String ATTRIBUTE_SEPARATOR = String.valueOf('\u0001');

	private static final String ITEM_SEPARATOR = String.valueOf('\u0002');

	private static final String NULLITEM = String.valueOf('\u0003');

	public static Map query2map(Map stTree, QueryTable query, String queryname, Array aValueCol, Array aDisplayCol, Array aImgCol, Array aImgOpenCol, Array aHrefCol, Array aTargetCol,
			Array aExpandCol)
	{
		int aValueColLen = aValueCol.size();
		query.beforeFirst();
		while (query.next())
		{
			Map node = (Map) stTree.get(queryname);
			for (int i = 0; i < aValueColLen; i++)
			{
				String valueitem = String.valueOf(query.getObject((String) aValueCol.get(i)));

				if (!((Map) node.get("stChildren")).containsKey(valueitem))
				{
					Map st = new Struct();
					st.put("value", valueitem);
					st.put("display", String.valueOf(query.getObject((String) aDisplayCol.get(i))));
					st.put("parent", (i > 0 ? String.valueOf(query.getObject((String) aValueCol.get(i - 1))) : queryname));
					st.put("img", (aImgCol.size() > i ? aImgCol.get(i) : ""));
					st.put("imgopen", (aImgOpenCol.size() > i ? aImgOpenCol.get(i) : ""));
					st.put("href", (aHrefCol.size() > i ? aHrefCol.get(i) : ""));
					st.put("target", (aTargetCol.size() > i ? aTargetCol.get(i) : ""));
					st.put("expand", (aExpandCol.size() > i ? aExpandCol.get(i) : "false"));
					st.put("stChildren", new Struct());
					st.put("children", new Array());
					((Map) node.get("stChildren")).put(valueitem, st);
					((Array) node.get("children")).add(st);
				}
				node = (Map) ((Map) node.get("stChildren")).get(valueitem);
			}
		}
		return stTree;
	}

	public static Map query2map(Map stItems, QueryTable query, String valuecolumn, String treevaluecolumn, String displaycolumn, String parentcolumn, boolean allowDuplicates,
			String imgcolumn, String imgopencolumn, String hrefcolumn, String targetcolumn, String expandcolumn)
	{
		int i = 1;
		query.beforeFirst();
		while (query.next())
		{

			Map st = new Struct();
			st.put("value", String.valueOf(query.getObject(valuecolumn)));
			st.put("treevalue", String.valueOf(query.getObject(treevaluecolumn)));
			st.put("display", String.valueOf(query.getObject(displaycolumn)));
			st.put("img", (query.findColumn(imgcolumn) > 0 ? String.valueOf(query.getObject(imgcolumn)) : imgcolumn));
			st.put("imgopen", (query.findColumn(imgopencolumn) > 0 ? String.valueOf(query.getObject(imgopencolumn)) : imgopencolumn));
			st.put("href", (query.findColumn(hrefcolumn) > 0 ? String.valueOf(query.getObject(hrefcolumn)) : hrefcolumn));
			st.put("target", (query.findColumn(targetcolumn) > 0 ? String.valueOf(query.getObject(targetcolumn)) : targetcolumn));
			st.put("expand", (query.findColumn(expandcolumn) > 0 ? String.valueOf(query.getObject(expandcolumn)) : expandcolumn));
			if (query.findColumn(parentcolumn) > 0)
				st.put("parent", String.valueOf(query.getObject(parentcolumn)));
			else
				st.put("parent", parentcolumn);

			st.put("children", new Array());
			String name = String.valueOf(query.getObject(valuecolumn));
			if (allowDuplicates)
			{
				if (stItems.containsKey(name))
				{
					String newname = name + "_" + i++;
					stItems.put(newname, st);
					st.put("treevalue", newname);
					query.getColumn("treevalue").set(query.getRow() - 1, newname);
				}
				else
				{
					stItems.put(name, st);
				}
			}
			else
			{
				stItems.put(name, st);
			}
		}
		return stItems;
	}

	public static Map defineRelationShips(Map tree, QueryTable query)
	{
		query.beforeFirst();
		while (query.next())
		{
			Map treeItem = (Map) tree.get(query.getColumn("treevalue").get(query.getRow() - 1));
			if (treeItem != null && treeItem.containsKey("parent"))
			{
				String treeItemParent = String.valueOf(treeItem.get("parent"));
				if (treeItemParent.trim().length() > 0 && tree.containsKey(treeItemParent))
				{
					try
					{
						((Array) ((Map) tree.get(treeItemParent)).get("children")).add(treeItem);
					}
					catch (Exception ex)
					{

					}
				}
			}
		}
		return tree;
	}

	public static Array getRootElements(Array attribs, Array aQueryTrees, Map singleTree, String lValues)
	{
		Array aRootItems = new Array();
		int queryTreeindx = 0;
		int attribsLen = attribs.size();
		for (int i = 0; i < attribsLen; i++)
		{
			Map thisItem = (Map) attribs.get(i);
			if (thisItem.containsKey("query"))
			{
				if (aQueryTrees.size() > queryTreeindx)
				{
					Map singleItem = (Map) singleTree.get(thisItem.get("parent"));

					Map qItem = (Map) ((Map) aQueryTrees.get(queryTreeindx++)).get(thisItem.get("query"));
					if (thisItem.containsKey("parent") && singleTree.containsKey(thisItem.get("parent")))
					{
						if (Cast._boolean(thisItem.get("queryAsRoot")))
							((Array) singleItem.get("children")).add(qItem);
						else
							((Array) singleItem.get("children")).addAll(((Array) qItem.get("children")));
					}
					else
					{
						if (Cast._boolean(thisItem.get("queryAsRoot")))
							aRootItems.add(qItem);
						else
							aRootItems.addAll(((Array) qItem.get("children")));
					}
				}
			}
			else
			{
				String parent = String.valueOf(thisItem.get("parent"));
				if (parent.trim().length() == 0 || CFPage.ListFindNoCase(lValues, parent) == 0)
					aRootItems.add(singleTree.get(String.valueOf(thisItem.get("value"))));
			}
		}
		return aRootItems;
	}

	public static String getCFTreeString(Array tree)
	{
		StringBuffer buffer = new StringBuffer();
		int level = -1;
		return getCFTreeString(tree, level, buffer);
	}

	public static String getCFTreeString(Array tree, int level, StringBuffer buffer)
	{
		int alen = tree.size();
		for (int item = 0; item < alen; item++)
		{
			Hashtable thisitem = (Hashtable) tree.get(item);
			buffer.append(ITEM_SEPARATOR);
			buffer.append(level + ATTRIBUTE_SEPARATOR + thisitem.get("value"));
			buffer.append(ATTRIBUTE_SEPARATOR + thisitem.get("display"));

			if (thisitem.containsKey("img") && ((String) thisitem.get("img")).length() > 0)
				buffer.append(ATTRIBUTE_SEPARATOR + thisitem.get("img"));
			else
				buffer.append(ATTRIBUTE_SEPARATOR + NULLITEM);

			if (thisitem.containsKey("imgopen") && ((String) thisitem.get("imgopen")).length() > 0)
				buffer.append(ATTRIBUTE_SEPARATOR + thisitem.get("imgopen"));
			else
				buffer.append(ATTRIBUTE_SEPARATOR + NULLITEM);

			if (thisitem.containsKey("href") && ((String) thisitem.get("href")).length() > 0)
				buffer.append(ATTRIBUTE_SEPARATOR + thisitem.get("href"));
			else
				buffer.append(ATTRIBUTE_SEPARATOR + NULLITEM);

			if (thisitem.containsKey("target") && ((String) thisitem.get("target")).length() > 0)
				buffer.append(ATTRIBUTE_SEPARATOR + thisitem.get("target"));
			else
				buffer.append(ATTRIBUTE_SEPARATOR + NULLITEM);

			if (thisitem.containsKey("expand") && Cast._boolean(thisitem.get("expand")) == false)
				buffer.append(ATTRIBUTE_SEPARATOR + "H");
			else
				buffer.append(ATTRIBUTE_SEPARATOR + NULLITEM);

			if (((Array) thisitem.get("children")).size() > 0)
			{
				getCFTreeString(((Array) thisitem.get("children")), level + 1, buffer);
			}
		}
		return buffer.toString();
	}
}
