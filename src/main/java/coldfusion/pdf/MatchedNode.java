/*
 * Pairs a node object with the depth it was found at; the node can be replaced later, the depth
 * cannot.
 */
package coldfusion.pdf;

class MatchedNode {
   private Object node;
   private int depth = -1;

   public MatchedNode(Object node, int depth) {
      this.node = node;
      this.depth = depth;
   }

   public String toString() {
      // A null node prints as "null", e.g. "null depth = 2".
      return (node == null ? null : node.toString()) + " depth = " + depth;
   }

   public int getDepth() {
      return depth;
   }

   public Object getNode() {
      return node;
   }

   public void setNode(Object node) {
      this.node = node;
   }
}
