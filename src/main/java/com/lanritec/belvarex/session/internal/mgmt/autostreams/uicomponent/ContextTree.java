/*
 * Keeps one context tree per thread, reached through getInstance, so nested components on one
 * thread report into it without passing it along. push and pop must pair up, or later reports land
 * in the wrong node. The root is never on the stack, so getContextNode falls back to it once all
 * opened nodes are closed.
 */
package com.lanritec.belvarex.session.internal.mgmt.autostreams.uicomponent;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.session.internal.mgmt.autostreams.uicomponent.context.AbstractContextNode;
import com.lanritec.belvarex.session.internal.mgmt.autostreams.uicomponent.context.IContextNode;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * The context tree of the stream being rendered on the current Java thread: a root node and a
 * stack of open nodes; what a component reports (its properties, say) goes to the node on top.
 */
public final class ContextTree
{
	private static final String VERSION = ModuleVersion.register("$Id$");

	/**
	 * The tree is created on the thread's first getInstance call, and every later call on that
	 * thread returns the same tree.
	 */
	private static final ThreadLocal<ContextTree> INSTANCE = new ThreadLocal<ContextTree>() {
		@Override
		protected ContextTree initialValue() {
			return new ContextTree();
		}
	};

	/** The node that collects whatever is reported outside any nested node. */
	private static final class RootNode extends AbstractContextNode {
	}

	private final IContextNode root = new RootNode();

	private final Deque<IContextNode> openNodes = new ArrayDeque<IContextNode>();

	private ContextTree() {
	}

	public static ContextTree getInstance() {
		return INSTANCE.get();
	}

	/**
	 * The innermost open node, or the root when none is open.
	 */
	public IContextNode getContextNode() {
		IContextNode node = openNodes.peek();
		return node == null ? root : node;
	}

	/**
	 * Adds the node under the current one and makes it current.
	 */
	public void push(IContextNode node) {
		getContextNode().addContextNode(node);
		openNodes.push(node);
	}

	public IContextNode pop() {
		// Popping with no node open throws NoSuchElementException from ArrayDeque, and the root
		// can never be popped.
		return openNodes.pop();
	}

	public IContextNode getRoot() {
		return root;
	}
}
