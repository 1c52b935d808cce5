/*
 * A tree node for merged stack traces. The JSON form holds only id and children, because depth,
 * lineNumber and timeTaken are excluded with @JsonIgnore and are used only in memory.
 */
package coldfusion.monitor.es;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.List;

public class StackTraceNode {

	/**
	 * Null until setChildren is called, so code walking the tree has to handle a leaf whose list
	 * is null rather than empty.
	 */
	private List<StackTraceNode> children = null;
	private String id;
	@JsonIgnore
	private int depth = -1;

	@JsonIgnore
	private int lineNumber = -1;
	@JsonIgnore
	private long timeTaken = 0;

	public StackTraceNode(String id) {
		this.id = id;

	}

	/**
	 * Sets the depth at creation. lineNumber stays -1 and timeTaken stays 0 until their setters
	 * are called.
	 */
	public StackTraceNode(String id, int currentDepth) {
		this.id = id;
		this.depth = currentDepth;
	}

	public List<StackTraceNode> getChildren() {
		return children;
	}

	public void setChildren(List<StackTraceNode> children) {
		this.children = children;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	@JsonIgnore
	public int getDepth() {
		return depth;
	}

	@JsonIgnore
	public void setDepth(int depth) {
		this.depth = depth;
	}

	@JsonIgnore
	public int getLineNumber() {
		return lineNumber;
	}

	@JsonIgnore
	public void setLineNumber(int lineNumber) {
		this.lineNumber = lineNumber;
	}

	@JsonIgnore
	public long getTimeTaken() {
		return timeTaken;
	}

	@JsonIgnore
	public void setTimeTaken(long timeTaken) {
		this.timeTaken = timeTaken;
	}

	/**
	 * The children list is printed under the label "stackTrace", and timeTaken is not included.
	 */
	@Override
	public String toString() {
		return "StackTraceNode [stackTrace=" + children + ", id=" + id + ", depth=" + depth + ", lineNumber=" + lineNumber
				+ "]";
	}

}
