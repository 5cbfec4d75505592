/*
 * Shows a dialog that adds a folder or bookmark to the stored bookmark tree, or renames, moves or
 * removes an existing node, and saves the tree through BookmarkStore when the positive or remove
 * button changes it. The target node travels in the fragment arguments as a path of child indexes
 * and is resolved again from the root in onCreateDialog. Folders are offered in a spinner as a
 * depth-first flattened list, and flatIndexOf and FolderAdapter.getNodeAt both depend on that
 * numbering. Text and spinner listeners re-run canSave to enable the positive button, which exists
 * only after onStart has shown the dialog.
 */
package com.fenlerel.msdict.viewer;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.DataSetObserver;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.fenlerel.msdict.engine.data.TreeNode;

public class BookmarkDialogFragment extends DialogFragment {
	/**
	 * Node the dialog acts on: the node being edited, or in create mode the folder that receives a
	 * new folder.
	 */
	TreeNode bookmark = null;
	EditText nameField;
	Spinner folderSpinner;
	boolean createMode = false;
	String url = null;
	String originalName = null;
	/**
	 * Spinner position selected when the dialog opened; canSave treats it, together with
	 * originalName, as the unchanged state.
	 */
	int originalFolderPosition = -1;
	/**
	 * Created along with the fragment. Its root and folder count are read once at construction,
	 * and it ignores data-set observers, so the spinner does not see later tree changes.
	 */
	FolderAdapter folderAdapter = new FolderAdapter();
	
	static BookmarkDialogFragment newInstance(TreeNode node, String url) {
		BookmarkDialogFragment dialog = new BookmarkDialogFragment();
		
		Bundle args = new Bundle();
		// The node itself cannot go into the Bundle, so it is stored as an index path and resolved
		// again from the root whenever the dialog is created, including after recreation.
		args.putIntArray("bookmark-path", pathOf(node));
		// Edit mode is taken only when this argument is false or absent.
		args.putBoolean("create-bookmark", true);
		if (url != null) {
			// Without a URL the dialog creates a folder inside the node; with one it creates a
			// bookmark in the folder picked in the spinner.
			args.putString("bookmark-url", url);
		}

		dialog.setArguments(args);
		
		return dialog;
	}

	// Child indexes leading from the root to the given node.
	static int[] pathOf(TreeNode node) {
		TreeNode parent = node.getParent();
		int len = 0;
		// The first pass measures the depth, for example 2 for a grandchild of the root.
		while (parent != null) {
			parent = parent.getParent();
			++len;
		}

		int[] path = new int[len];
		// The second pass fills the array from the end while climbing, finding each node's index
		// in its parent by reference comparison.
		while (len > 0) {
			--len;

			TreeNode nodeParent = node.getParent();
			int i = 0;
			while (nodeParent.getChild(i) != node) {
				++i;
			}
			
			path[len] = i;
			node = nodeParent;
		}

		return path;
	}
	
	// Number of folders in the subtree, the node itself included; bookmarks count as zero.
	static int countItems(TreeNode node) {
		int res = 0;
		
		// A null URL marks a folder; a bookmark adds nothing, and its subtree is not visited.
		if (node.getUrl() == null) {
			res = 1;
			for (int i = 0; i < node.getChildCount(); ++i) {
				res += countItems(node.getChild(i));
			}
		}
		
		return res;
	}

	// Position of the node in the flattened folder list.
	static int flatIndexOf(TreeNode node) {
		// Counts the root as 0, then at each ancestor level adds 1 plus the folders in earlier
		// siblings. Example: a root with children folder A (holding folder A1), bookmark B and
		// folder C flattens to root 0, A 1, A1 2, C 3; for C the loop adds 1 + 2 (A) + 0 (B) = 3,
		// and the root adds 0.
		int res = 0;
		
		if (node.getParent() != null) {
			res = 1;
			for (int i = 0; node.getParent().getChild(i) != node; ++i) {
				res += countItems(node.getParent().getChild(i));
			}

			res += flatIndexOf(node.getParent());
		}

		return res;
	}

	boolean canSave() {
		boolean res = true;

		// Saving needs a non-empty name, and something must differ from the opening state: the
		// name, or the spinner position when a spinner exists. In create mode originalName is
		// null, so any non-empty name is enough.
		String name = nameField.getText().toString();
		if (name == null || name.length() == 0) {
			res = false;
		}
		else if ((folderSpinner == null || 
			folderSpinner.getSelectedItemPosition() == originalFolderPosition) &&
			name.equals(originalName)) {

			res = false;
		}

		return res;
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		int[] path = getArguments().getIntArray("bookmark-path");

		createMode = getArguments().getBoolean("create-bookmark", false);
		url = getArguments().getString("bookmark-url");
		
		// Walks the stored path from the root, so the tree must still have the shape it had when
		// the path was taken.
		bookmark = BookmarkStore.getBookmarks(getActivity());
		for (int i = 0; i < path.length; ++i) {
			bookmark = bookmark.getChild(path[i]);
		}

		Context themed = MSDictApp.getThemedContext(getActivity());

		AlertDialog.Builder builder = new AlertDialog.Builder(themed);

		builder.setNegativeButton(android.R.string.cancel, null);
		
		if (!createMode) {
			// The remove button is offered only when editing an existing node.
			builder.setNeutralButton(R.string.btn_remove_bookmark, 
				new BookmarkClickListener());
		}
		
		builder.setPositiveButton(android.R.string.ok, 
			new BookmarkClickListener());

		View content = View.inflate(themed, R.layout.edit_bookmark, null);
		nameField = (EditText)content.findViewById(R.id.name);
		nameField.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// The dialog may not exist yet while text is set during creation, hence the null
				// check.
				AlertDialog dialog = (AlertDialog)getDialog();
				if (dialog != null) {
					dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(canSave());
				}					
			}
		});
		
		if (createMode) {
			if (url == null) {
				builder.setTitle(R.string.title_new_folder);
				content.findViewById(R.id.location).setVisibility(View.GONE);
			}
			else {
				builder.setTitle(R.string.title_edit_bookmark);

				folderSpinner = (Spinner)content.findViewById(R.id.folder);
				// New bookmarks start in the root, which is position 0 of the flattened list.
				originalFolderPosition = 0;
				folderSpinner.setAdapter(folderAdapter);
				// No item listener is set in this branch, so the button state updates only on name
				// edits.
				folderSpinner.setSelection(originalFolderPosition);
			}
		}
		else {
			builder.setTitle(R.string.title_edit_bookmark);
			originalName = bookmark.getTitle();
			nameField.setText(originalName);
			
			folderSpinner = (Spinner)content.findViewById(R.id.folder);
			folderSpinner.setAdapter(folderAdapter);
			// Preselects the node's current parent, so an unchanged folder counts as no change.
			originalFolderPosition = BookmarkDialogFragment.flatIndexOf(
				bookmark.getParent());
			folderSpinner.setSelection(originalFolderPosition);
			folderSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override public void onItemSelected(AdapterView<?> parent, View v,
						int index, long id) {
					AlertDialog dialog = (AlertDialog)getDialog();
					if (dialog != null) {
						dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(canSave());
					}					
				}
		
				@Override public void onNothingSelected(AdapterView<?> parent) {
				}
			});

			// Folders have no URL, so the location view is hidden for them.
			if (bookmark.getUrl() == null) {
				View view = content.findViewById(R.id.location);
				view.setVisibility(View.GONE);
			}
		}

		builder.setView(content);

		return builder.create();
	}
	
	@Override
	public void onDestroyView() {
		// Drops view references once the view is gone; canSave must not run after this point.
		nameField = null;
		folderSpinner = null;
		hideKeyboard();

		super.onDestroyView();
	}

	@Override
	public void onStart() {
		super.onStart();
		
		// Comes after super.onStart because the dialog is shown there, and AlertDialog buttons are
		// available only once it is shown.
		AlertDialog dialog = (AlertDialog)getDialog();
		Button button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
		button.setEnabled(canSave());
	}

	public interface BookmarkListener {
		void onChanged();
	}
	
	private BookmarkListener listener;
	
	public void setListener(BookmarkListener listener) {
		this.listener = listener;
	}
	
	private void hideKeyboard() {
		if (isAdded()) {
			InputMethodManager imm = (InputMethodManager)getActivity().
				getSystemService(Context.INPUT_METHOD_SERVICE);

			if (getActivity().getCurrentFocus() != null && imm != null) {
				imm.hideSoftInputFromWindow(
					getActivity().getCurrentFocus().
					getWindowToken(), 0);
			}
		}
	}
	
	class BookmarkClickListener implements DialogInterface.OnClickListener {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			// Remove detaches the node, then saves and notifies the listener without any change
			// check.
			if (which == DialogInterface.BUTTON_NEUTRAL) {
				bookmark.remove();
				BookmarkStore.saveBookmarks(getActivity());
				if (listener != null) {
					listener.onChanged();
				}
				hideKeyboard();
			}
			else if (which == DialogInterface.BUTTON_POSITIVE) {
				boolean changed = false;
				String name = nameField.getText().toString();
				if (createMode) {
					if (url != null) {
						int folderIndex = folderSpinner.getSelectedItemPosition();
						TreeNode folder = folderAdapter.getNodeAt(folderIndex);
						folder.addBookmark(name, url);
						changed = true;
					}
					else {
						bookmark.addFolder(name);
						changed = true;
					}
				}
				else {
					if (!name.equals(bookmark.getTitle())) {
						bookmark.setTitle(name);
						changed = true;
					}
			
					// Moves the node only when the spinner differs from the parent's flat index. A
					// rename and a move can both happen in one click, and the tree is then saved
					// once for both.
					if (BookmarkDialogFragment.flatIndexOf(bookmark.getParent()) != folderSpinner.getSelectedItemPosition()) {
						int folderIndex = folderSpinner.getSelectedItemPosition();
						TreeNode folder = folderAdapter.getNodeAt(folderIndex);
						bookmark.moveTo(folder);
						changed = true;
					}
				}
				
				if (changed) {
					BookmarkStore.saveBookmarks(getActivity());
					if (listener != null) {
						listener.onChanged();
					}
				}
			
				hideKeyboard();
			}
		}
	}
	
	/**
	 * Lists every folder of the tree in depth-first order: the root, then each folder followed by
	 * its subfolders.
	 */
	class FolderAdapter implements SpinnerAdapter {
		TreeNode root = BookmarkStore.getBookmarks(getActivity());
		int count = countItems(root);
		
		@Override
		public View getDropDownView(int position, View convertView,
			ViewGroup parent) {

			TextView row = (TextView)convertView;
			
			if (row == null) {
				int layoutId = android.R.layout.simple_spinner_dropdown_item;
				// Newer platforms use an activated-state row so the current choice is highlighted.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					layoutId = android.R.layout.simple_list_item_activated_1;
				}

				row = (TextView)View.inflate(parent.getContext(), layoutId, null);
			}
			
			TreeNode n = getNodeAt(position);
			String title = n.getTitle();
			while (n.getParent() != null) {
				n = n.getParent();
				// Indents two spaces per ancestor; for example, A1 under A under the root gets
				// four.
				title = "  " + title;
			}
			row.setText(title);
	        
			return row;
		}

		@Override
		public Object getItem(int position) {
			return getNodeAt(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public int getItemViewType(int position) {
			return 0;
		}
		
		// Folder at the given position of the flattened folder list.
		TreeNode getNodeAt(int pos) {
			// Skips whole child subtrees while pos lies beyond them, and descends into the child
			// that contains pos, using up one position for that child. Example with the list
			// above: getNodeAt(3) sets pos to 2, skips A (2 folders) to reach pos 0, skips
			// bookmark B (0), and returns C. Returns null when pos is past the last folder.
			TreeNode n = root;

			if (pos != 0) {
				--pos;
				
				int i = 0;
				while (i < n.getChildCount()) {
					int c = countItems(n.getChild(i));

					if (pos < c) {
						n = n.getChild(i);

						if (pos == 0) {
							return n;
						}
						else {
							pos--;
							i = 0;
							continue;
						}
					}
					else {
						pos -= c;
					}
					++i;
				}
				
				return null;
			}
			
			return n;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			TextView v = (TextView)convertView;
			
			if (v == null) {
				v = (TextView)View.inflate(parent.getContext(), android.R.layout.simple_spinner_item, null);
				// The closed spinner shows the plain title, with no indentation and no
				// ellipsizing.
				v.setEllipsize(null);
			}

			v.setText(getNodeAt(position).getTitle());
			
			return v;
		}

		@Override
		public int getViewTypeCount() {
			return 1;
		}

		@Override
		public boolean hasStableIds() {
			return false;
		}

		@Override
		public boolean isEmpty() {
			return false;
		}

		@Override
		public void registerDataSetObserver(DataSetObserver observer) {
		}

		@Override
		public void unregisterDataSetObserver(DataSetObserver observer) {
		}

		@Override
		public int getCount() {
			return count;
		}
	}

}
