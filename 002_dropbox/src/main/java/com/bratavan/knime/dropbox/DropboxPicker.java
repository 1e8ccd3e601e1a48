/*
 * A modal Swing dialog that shows a Dropbox account as a lazily loaded tree and returns the
 * lower-case path of the chosen entry. DbxNode wraps one metadata entry, with null for the root,
 * and lists its children through the client on first access. DbxTreeModel serves these nodes to
 * the JTree and, on Refresh, reloads one folder and reports removed and inserted children to its
 * listeners. Callers set a start path with setSelection, show the dialog, which blocks, then read
 * getSelection, which stays null unless Choose was pressed. Nodes whose type does not match the
 * requested NodeType are drawn disabled and cannot be chosen.
 */
package com.bratavan.knime.dropbox;

import com.dropbox.core.DbxException;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.FolderMetadata;
import com.dropbox.core.v2.files.ListFolderErrorException;
import com.dropbox.core.v2.files.ListFolderResult;
import com.dropbox.core.v2.files.Metadata;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Frame;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

public class DropboxPicker extends JDialog {
	
	/**
	 * Type of a node (file or folder).
	 */
	public static enum NodeType {
		/**
		 * A node's own type is only ever FILE or FOLDER; FILE_OR_FOLDER is used only as a request
		 * that accepts both.
		 */
		FILE, FOLDER, FILE_OR_FOLDER;
	}

	/**
	 * Sorted by case-insensitive name, but equal only when their metadata are equal; refresh
	 * relies on that equality to tell which children changed.
	 */
	private static final class DbxNode implements Comparable<DbxNode> {
		
		private final DbxClientV2 client;
		private final DbxNode parent;
		private final Metadata metadata;
		/**
		 * Null until the first getChildren call, then cached until reload replaces it.
		 */
		private List<DbxNode> children;
		
		DbxNode(DbxClientV2 client, DbxNode parent, Metadata metadata) {
			this.client = client;
			this.parent = parent;
			this.metadata = metadata;
		}
		
		public NodeType getType() {
			// The root has no metadata and counts as a folder, so the tree can expand it.
			if (metadata == null) {
				return NodeType.FOLDER;
			}
			if (metadata instanceof FolderMetadata) {
				return NodeType.FOLDER;
			}
			return NodeType.FILE;
		}
		
		public String getName() {
			return metadata == null ? "Dropbox" : metadata.getName();
		}
		
		public String getPath() {
			// The root's path is the empty string, which listFolder takes as the top level of the
			// account.
			return metadata == null ? "" : metadata.getPathLower();
		}

		@Override
		public String toString() {
			return getName();
		}
		
		public List<DbxNode> getChildren() {
			if (children == null) {
				// Lazy load
				children = loadChildren();
			}
			return children;
		}
		
		public void reload() {
			this.children = loadChildren();
		}
		
		/**
		 * Pages through the listing: listFolder, then listFolderContinue with the cursor while
		 * getHasMore is true. A ListFolderErrorException yields an empty immutable list; any other
		 * DbxException becomes an IllegalStateException, because the TreeModel methods that
		 * trigger loading declare no checked exceptions.
		 */
		private List<DbxNode> loadChildren() {
			try {
				List<DbxNode> list = new ArrayList<>();
				ListFolderResult result = client.files().listFolder(getPath());
				while (true) {
					result.getEntries().forEach(entry -> {
						list.add(new DbxNode(client, this, entry));
					});
					if (!result.getHasMore()) {
						break;
					}
					result = client.files().listFolderContinue(result.getCursor());
				}
				// A fixed sort order keeps child indices stable for getChild and getIndexOfChild
				// between calls.
				Collections.sort(list);
				return list;
			} catch (ListFolderErrorException e) {
				// Can be hit if the entry is not a folder, e.g. currently case when using the widget to select a file
				return Collections.emptyList();
			} catch (DbxException e) {
				throw new IllegalStateException("Error while listing " + getPath(), e);
			}
		}
		
		public TreePath getTreePath() {
			// Recurses up through the parents; a node at /a/b gives the path [Dropbox, a, b].
			return parent == null ? 
				new TreePath(this) : parent.getTreePath().pathByAddingChild(this);
		}
		
		@Override
		public int compareTo(DbxNode o) {
			return this.getName().compareToIgnoreCase(o.getName());
		}
		
		@Override
		public int hashCode() {
			// Hashes only the metadata, matching equals; the root hashes a null value.
			return Objects.hash(metadata);
		}
		
		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			DbxNode other = (DbxNode) obj;
			return Objects.equals(metadata, other.metadata);
		}
	}
	
	private static final class DbxTreeModel implements TreeModel {

		private final DbxNode root;
		/**
		 * Only refresh notifies these listeners; lazy loading sends no events.
		 */
		private final List<TreeModelListener> listeners;
		
		DbxTreeModel(DbxClientV2 client) {
			this.listeners = new ArrayList<>();
			this.root = new DbxNode(client, null, null);
		}
		
		@Override
		public Object getRoot() {
			return root;
		}

		@Override
		public Object getChild(Object parent, int index) {
			// The first call for a folder triggers a network listing through getChildren.
			return ((DbxNode) parent).getChildren().get(index);
		}

		@Override
		public int getChildCount(Object parent) {
			return ((DbxNode) parent).getChildren().size();
		}

		@Override
		public boolean isLeaf(Object node) {
			// Only files are leaves, so an empty folder still shows an expand handle.
			if (((DbxNode) node).getType() == NodeType.FILE) {
				return true;
			}
			return false;
		}

		@Override
		public int getIndexOfChild(Object parent, Object child) {
			return ((DbxNode) parent).getChildren().indexOf(child);
		}

		@Override
		public void valueForPathChanged(TreePath path, Object newValue) {
			// not supported
		}

		@Override
		public void addTreeModelListener(TreeModelListener listener) {
			this.listeners.add(listener);

		}

		@Override
		public void removeTreeModelListener(TreeModelListener listener) {
			this.listeners.remove(listener);
		}
		
		/**
		 * A null node refreshes the root, and a file refreshes its parent folder. Removals are
		 * reported with indices from the old list and insertions with indices from the new one.
		 * Example: before [a, b, c], after [a, c, d] reports b removed at 1, then d inserted at 2.
		 */
		public void refresh(Object node) {
			DbxNode dbxNode;
			if (node != null) {
				dbxNode = (DbxNode) node;
			} else {
				dbxNode = root;
			}
			if (dbxNode.getType() == NodeType.FILE) {
				// Refresh the parent of a file node because the file node is a leaf of the tree, folders are expandable
				dbxNode = (DbxNode) dbxNode.getTreePath().getParentPath().getLastPathComponent();
			}
			// The old list is read first; reload swaps in a new list, so both stay available for
			// the comparison.
			List<DbxNode> before = dbxNode.getChildren();
			dbxNode.reload();
			List<DbxNode> after = dbxNode.getChildren();
			// Find nodes which were deleted
			List<DbxNode> remove = new ArrayList<>();
			List<Integer> removeIdx = new ArrayList<>();
			for (int idx = 0; idx < before.size(); idx++) {
				DbxNode current = before.get(idx);
				// contains uses DbxNode.equals, so matching is by metadata, not by name.
				if (!after.contains(current)) {
					remove.add(current);
					removeIdx.add(idx);
				}
			}
			// Remove the nodes from the tree
			if (!remove.isEmpty()) {
				TreeModelEvent removeEvent = new TreeModelEvent(this, dbxNode.getTreePath(),
						removeIdx.stream().mapToInt(Integer::intValue).toArray(), remove.toArray());
				this.listeners.forEach(listener -> listener.treeNodesRemoved(removeEvent));
			}
			
			// Find nodes which have been added
			List<DbxNode> add = new ArrayList<>();
			List<Integer> addIdx = new ArrayList<>();
			for (int idx = 0; idx < after.size(); idx++) {
				DbxNode current = after.get(idx);
				if (!before.contains(current)) {
					add.add(current);
					addIdx.add(idx);
				}
			}
			// Add the nodes to the tree
			if (!add.isEmpty()) {
				TreeModelEvent addEvent = new TreeModelEvent(this, dbxNode.getTreePath(),
						addIdx.stream().mapToInt(Integer::intValue).toArray(), add.toArray());
				this.listeners.forEach(listener -> listener.treeNodesInserted(addEvent));
			}
		}
	}

	private final NodeType type;
	private final JTree fileTree;
	private final JButton chooseButton;
	
	/**
	 * Set only by the Choose button; Cancel or closing the window leaves it null.
	 */
	private DbxNode selection;
	
	public DropboxPicker(Frame owner, NodeType type, DbxClientV2 client) {
		super(owner, "Dropbox Picker", true);
		this.type = type;
		DbxTreeModel treeModel = new DbxTreeModel(client);
		this.fileTree = new JTree(treeModel);
		this.fileTree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
		
		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(new JScrollPane(this.fileTree), BorderLayout.CENTER);
		
		JPanel panel = new JPanel();
		
		JButton refreshButton = new JButton("Refresh");
		refreshButton.addActionListener(e -> {
			// Refreshes the selected node, or the root when nothing is selected.
			treeModel.refresh(this.fileTree.getLastSelectedPathComponent());
		});
		panel.add(refreshButton);
		
		// A blank label used as a spacer between Refresh and the other two buttons.
		panel.add(new JLabel("       "));
		
		JButton cancelButton = new JButton("Cancel");
		cancelButton.addActionListener(e -> setVisible(false));
		panel.add(cancelButton);
		
		this.chooseButton = new JButton("Choose");
		this.chooseButton.addActionListener(e -> {
			// Choose is enabled only while a pickable node is selected, so this cast yields a node
			// that matches the requested type.
			selection = (DbxNode) this.fileTree.getLastSelectedPathComponent();
			setVisible(false);
		});
		panel.add(this.chooseButton);
		
		getContentPane().add(panel, BorderLayout.SOUTH);
		
		this.fileTree.addTreeSelectionListener(event -> {
			DbxNode selection = (DbxNode) fileTree.getLastSelectedPathComponent();
			this.chooseButton.setEnabled(selection != null && canPick(selection));
		});
		// Starts disabled because no node is selected yet.
		this.chooseButton.setEnabled(false);
		setSize(500, 500);
		// A null argument centers the dialog on the screen.
		setLocationRelativeTo(null);
		
		this.fileTree.setCellRenderer(new DefaultTreeCellRenderer() {
			@Override
			public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded, boolean leaf,
					int row, boolean hasFocus) {
				DbxNode node = (DbxNode) value;
				boolean enabled = canPick(node);
				// The superclass call resets the label for this row, so the enabled state and
				// disabled icon must be set after it.
				Component component = super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
				setEnabled(enabled);
				Icon disabledIcon;
				if (node.getType() == NodeType.FILE) {
					disabledIcon = getDefaultLeafIcon();
				} else if (expanded) {
					disabledIcon = getDefaultOpenIcon();
				} else {
					disabledIcon = getDefaultClosedIcon();
				}
				// The disabled icon is the same default file, open or closed icon, so unpickable
				// rows keep their normal icon and only look greyed in the text.
				setDisabledIcon(disabledIcon);
				return component;
			}
		});
	}
	
	public String getSelection() {
		// Returns Dropbox's lower-case path; choosing the root, possible for FOLDER or
		// FILE_OR_FOLDER, returns an empty string.
		return selection != null ? selection.getPath() : null;
	}
	
	/**
	 * Walks down from the root one path segment at a time. For "/docs/a.txt" the split gives ["",
	 * "docs", "a.txt"], so it looks for "/docs", then "/docs/a.txt". Each prefix is compared
	 * exactly with a child's lower-case path, and the first miss resets the selection to the root.
	 * A null or empty path splits to one element, skips the loop and selects the root.
	 */
	public void setSelection(String path) {
		DbxNode root = (DbxNode) this.fileTree.getModel().getRoot();
		DbxNode selected = root;
		String[] split = Optional.ofNullable(path).orElse("").split("/");
		for (int idx = 1; idx < split.length; idx++) {
			String currentPath = "/" + 
					Arrays.stream(split)
						.skip(1)
						.limit(idx)
						.collect(Collectors.joining("/"));
			// Each step loads that folder's children over the network if they are not cached yet.
			Optional<DbxNode> child = selected.getChildren().stream()
					.filter(node -> node.getPath().equals(currentPath))
					.findFirst(); 
			if (!child.isPresent()) {
				selected = root;
				break;
			}
			selected = child.get();
		}
		// Makes the tree expand every ancestor, so the selected node is visible.
		this.fileTree.setExpandsSelectedPaths(true);
		this.fileTree.setSelectionPath(selected.getTreePath());
	}
	
	private boolean canPick(DbxNode selection) {
		// A node is pickable when its type equals the requested one, or when the request is
		// FILE_OR_FOLDER.
		if (selection.getType() != this.type && this.type != NodeType.FILE_OR_FOLDER) {
			return false;
		}
		return true;
	}

}
