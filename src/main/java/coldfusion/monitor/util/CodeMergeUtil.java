package coldfusion.monitor.util;

import coldfusion.monitor.es.StackTraceNode;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

public class CodeMergeUtil {

	private static CodeMergeUtil instance;
	
	public static CodeMergeUtil getInstance() {
		if(instance == null) {
			instance = new CodeMergeUtil();
		}
		return instance;
	}

	/**
	 * Groups are separated by entries equal to "\n", and each group lists frames innermost first.
	 * Only the first top-level tree is returned. With no input the bare root comes back.
	 */
	public StackTraceNode mergeStackTrace(List<String> list) {
		String[] stes = list.toArray(new String[list.size()]);
		//Create a root node. The stack trace tree always will have a root node which will contain other trees 
		StackTraceNode root = new StackTraceNode("root"); 
		mergeStackTrace(stes, root);
		if(root.getChildren() == null) {
			return root;
		}
		return root.getChildren().get(0);
	}
	
	/**
	 * This method converts stack trace lines into a tree structure
	 * @param stes
	 * @param coldfusionCallStackInPage
	 */
	public void mergeStackTrace(String []stes, StackTraceNode coldfusionCallStackInPage) { 
		// The inner loop stops on a separator or at the end, and the outer i++ then steps past it.
		// Repeated separators are skipped.
		for(int i = 0; i < stes.length; i++) {
			String line = stes[i];
			if(line.equals("\n")) {
				continue;
			}
			Stack<String> tempCallStack = new Stack<String>();
			tempCallStack.push(line);
			while(true) {
				i++;
				if(i == stes.length) {
					pushTempCallStackIntoCallTree(coldfusionCallStackInPage, tempCallStack, 0);
					break;
				}
				else {
					line = stes[i];
				}
				if(line.equals("\n")) {
					pushTempCallStackIntoCallTree(coldfusionCallStackInPage, tempCallStack, 0);
					break; 
				}
				else
				{
					tempCallStack.push(line);
				}
			}
		}
		calculateTimeTaken(coldfusionCallStackInPage); //Once all the lines are scanned, the timeTaken property of each node is calculated 
	}	

	
	/**
	 * This method pushes a call tree which is in the form of a stack to the main call tree
	 * @param rootNode
	 * @param tempCallStack
	 * @param currentDepth
	 */
	private void pushTempCallStackIntoCallTree(StackTraceNode rootNode, Stack<String> tempCallStack, int currentDepth) {
		// At this depth the call returns with frames still stacked. The caller's loop then adds
		// them as siblings instead of nesting them.
		if(currentDepth == 500) {
			//Fail safe mechanism. When the depth limit is reached, the recursion quits
			return;
		}
		//Take the topmost value from the tempCallStack stack and compare it with the children of rootNode at level 'currentDepth'
		while(tempCallStack.isEmpty() == false) {
			String element = tempCallStack.peek();			
			// Expected format is "name: line: time", so "at foo.cfm: 12: 30" gives foo.cfm, line
			// 12, time 30. A line without ": " gets line -1 and time 0. A line with ": " must
			// carry both numbers.
			String []tokenizedCallString = element.split(": "); 
			int lineNum = -1; //parsed line number
			long timeTaken = 0; //parsed time taken
			if(tokenizedCallString.length <= 1) {
				lineNum = -1;
			} else {
				timeTaken = Integer.parseInt(tokenizedCallString[2].trim());
				lineNum = Integer.parseInt(tokenizedCallString[1].trim());
			}
			element = tokenizedCallString[0];

			if(element.startsWith("at ")) {
				element = element.substring(3);
			}
			String stackElement = element.trim();
			boolean isElementPresent = false;
			StackTraceNode child = null;

			if(rootNode.getChildren() != null) {
				for(StackTraceNode s : rootNode.getChildren()) {
					if(stackElement.equals(s.getId().trim())) {
						if(lineNum == s.getLineNumber()) {
							isElementPresent = true;
							child = s;
							break;
						}
						else if(tempCallStack.size() == 1 && lineNum == 0) {
							//here lineNum == 0 represents a condition in which the line number is either blank or zero 
							tempCallStack.pop();
							return;
						}
					}
				}
			}
			if(rootNode.getChildren() != null && isElementPresent) {
				for(StackTraceNode s : rootNode.getChildren()) {
					if(stackElement.equals(s.getId().trim())) {
						if(lineNum == s.getLineNumber()) {
							child = s;
							child.setTimeTaken(Math.max(child.getTimeTaken(), timeTaken)); //Updated the time taken
							break;
						}
					}
				}
				// A node first seen without a line number takes the first real one that merges
				// into it.
				if(child.getLineNumber() == -1 && lineNum != -1) {
					child.setLineNumber(lineNum);
				}
				tempCallStack.pop();
				pushTempCallStackIntoCallTree(child, tempCallStack, currentDepth+1);
			}
			else {
				//Reached when no child matches both the element and the line number, so a new node is added
				StackTraceNode newNode = new StackTraceNode(element, currentDepth);
				newNode.setLineNumber(lineNum);
				newNode.setTimeTaken(timeTaken);
				newNode.setChildren(new ArrayList<StackTraceNode>());
				List<StackTraceNode> rootNodeChildren = rootNode.getChildren();
				if(rootNodeChildren == null) {
					rootNodeChildren = new ArrayList<StackTraceNode>();
				}
				rootNodeChildren.add(newNode);
				rootNode.setChildren(rootNodeChildren);
				tempCallStack.pop();
				if (!tempCallStack.isEmpty()) {
					pushTempCallStackIntoCallTree(newNode, tempCallStack, currentDepth + 1);
				}
			}
		}
	}
	
	/**
	 * Calculates time taken for internal function calls. All values are relative to within same parent function call. 
	 * @param root
	 */
	private void calculateTimeTaken(StackTraceNode root) {
		if(root == null) {
			return;
		}
		long timeTaken = 0;
		String tempId = null;
		if(root.getChildren() == null) {
			return;
		}
		// Consecutive siblings with the same id hold cumulative times, which become deltas. For
		// example A:10, A:25, B:7 becomes A:10, A:15, B:7.
		if(root.getChildren().size() > 1) {
			tempId = root.getChildren().get(0).getId();
			for(StackTraceNode node : root.getChildren()) {
				if(tempId != null && tempId.equals(node.getId()) == false) {
					tempId = node.getId();
					timeTaken = 0;
				}
				long ownTime =  node.getTimeTaken() - timeTaken;
				timeTaken = node.getTimeTaken()	;	
				node.setTimeTaken(ownTime);
			}
		}
		long slowestChildTime = 0;
		for(StackTraceNode node : root.getChildren()) {
			calculateTimeTaken(node);
			slowestChildTime = Math.max(slowestChildTime, node.getTimeTaken());
		}
		//A negative own time falls back to the slowest child's time
		if(root.getTimeTaken() < 0) {
			root.setTimeTaken(slowestChildTime);
		}
		// Ids become "name:line:time", for example "foo.cfm:12:15". A node without a child list
		// keeps its plain id.
		root.setId(root.getId() + ":" + String.valueOf(root.getLineNumber()) + ":" + root.getTimeTaken());
	
	}
}
