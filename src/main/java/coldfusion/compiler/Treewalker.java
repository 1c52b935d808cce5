/*
 * Walks a node tree depth-first with a TreeTransformer: preTransform runs on a node before its
 * children, then each child and each named attribute is walked recursively, then transform runs on
 * the node itself. Its return value replaces the node in the parent, and a null return removes it.
 */
package coldfusion.compiler;

import java.util.Enumeration;

public class Treewalker implements cfml40TreeConstants {

    public static Node postorder(Node n, TreeTransformer analyzer) {
        if (n == null) return null;

        n = analyzer.preTransform(n);
        int i, j;
        // j counts kept children, packing non-null results to the front in their original order.
        for (i = 0, j = 0; n.children != null && i < n.children.length; i++) {
            Node newNode = postorder(n.children[i], analyzer);
            if (newNode != null) {
                n.children[j] = newNode;
                j++;
            }
        }
        // If any child returned null, the array is trimmed: [a, b, c] with b dropped becomes [a',
        // c'], and losing every child leaves children null.
        if (j < i) {
            if (j == 0) {
                n.children = null;
            }
            else {
                Node[] newChildren = new Node[j];
                System.arraycopy(n.children, 0, newChildren, 0, j);
                n.children = newChildren;
            }
        }

        if (n instanceof NamedAttributeNode) {
            NamedAttributeNode nAttrNode = (NamedAttributeNode)n;
            Enumeration attrNames = nAttrNode.getAttrNames();
            while (attrNames != null && attrNames.hasMoreElements()) {
                try {
                    String key = attrNames.nextElement().toString();
                    Node oldAttr = nAttrNode.getNamedAttribute(key);
                    if (oldAttr != null) {
                        Node newAttr = postorder(oldAttr, analyzer);
                        // An attribute whose walk returns an equal node is left alone; a different
                        // or null result is written back through setNamedAttribute.
                        if (newAttr != null && newAttr.equals(oldAttr))
                            continue;
                        nAttrNode.setNamedAttribute(key, newAttr);
                    }
                }
                catch (Exception e) {
                    e.printStackTrace();
                    throw ParseException.wrap(e, n);
                }
            }
        }

        return analyzer.transform(n);
    }
}
