/*
 * Shows the entries of a .lst file in an Eclipse view as a two-level tree: parent entries with
 * their call children, coloured red when flagged as conflicts. The file comes from a toolbar file
 * dialog, or from the .lst file with the newest local timestamp in the project tied to the active
 * part or selection. Part, selection and resource-change listeners drive refreshView, and
 * currentProjectName stops a project that is already shown from being parsed again. A text filter,
 * a conflict-only checkbox and a ColumnSorter all act on the one TreeViewer, and each refresh runs
 * them again against the current widget values. dispose removes the listeners and frees the italic
 * font made in createPartControl.
 */
package com.gs.lstanalyzer.view;

import com.gs.lstanalyzer.model.LstAnalyzerModel;
import com.gs.lstanalyzer.model.LstEntry;
import com.gs.lstanalyzer.service.LstAnalyzerService;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.TreeViewerColumn;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;
import org.eclipse.ui.IPartListener2;
import org.eclipse.ui.ISelectionListener;
import org.eclipse.ui.ISelectionService;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchPartReference;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.ViewPart;

/* ====================================================================
   LstAnalyzerView
   ==================================================================== */
public class LstAnalyzerView
		extends ViewPart {

	public static final String ID = "com.gs.tool.lstanalyzer.view";

	private TreeViewer viewer;
	/**
	 * Written only by loadAndDisplay after a parse succeeds; its entries become the viewer input
	 * and its counts fill the content description.
	 */
	private LstAnalyzerModel currentModel;

	private IPartListener2 partListener;
	private ISelectionListener selectionListener;
	private IResourceChangeListener resourceListener;

	/**
	 * Name of the project whose .lst is shown, or null when none. refreshView compares against it
	 * to skip reparsing, and the resource listener uses it to pick the deltas and deletes it
	 * reacts to.
	 */
	private String currentProjectName;

	private Button fConflictFilterCb;
	private Font italicFont;
	private ColumnSorter sorter;
	private Combo fColumnCombo;
	private Text fFilterText;

	public LstAnalyzerView() {
		 
	}

	@Override
	public void createPartControl(Composite parent) {

		// One column stacks the filter row, the tree, and the checkbox that addConflictFilter adds
		// later, in that order.
		parent.setLayout(new GridLayout(1, false));

		Composite filterComp = new Composite(parent, SWT.NONE);
		filterComp.setLayout(new GridLayout(2, false));
		filterComp.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		fColumnCombo = new Combo(filterComp, SWT.READ_ONLY);
		// ContentFilter switches on these exact strings. "All" and "Calls" both fall to its
		// default case, which matches against address plus function name.
		fColumnCombo.setItems(new String[] { "All", "Address", "Function", "Target Addr", "Calls" });
		fColumnCombo.select(0);

		fFilterText = new Text(filterComp, SWT.BORDER | SWT.SINGLE | SWT.SEARCH);
		fFilterText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		fFilterText.setMessage("Filter..."); //$NON-NLS-1$

		// Both controls share one listener that only refreshes. ContentFilter reads the combo and
		// text again on each call, so it keeps no copy of the filter.
		ModifyListener filterListener = e -> viewer.refresh();
		fColumnCombo.addModifyListener(filterListener);
		fFilterText.addModifyListener(filterListener);
		
		viewer = new TreeViewer(parent, SWT.H_SCROLL | SWT.V_SCROLL | SWT.FULL_SELECTION | SWT.BORDER);

		Tree tree = viewer.getTree();
		tree.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		tree.setHeaderVisible(true);
		tree.setLinesVisible(true);

		// Copies the tree font's data with the italic style set and creates a Font this view owns.
		// The label provider uses it for child rows, and dispose frees it.
		FontData[] fd = tree.getFont().getFontData();
		for (FontData data : fd) {
			data.setStyle(SWT.ITALIC);
		}
		italicFont = new Font(tree.getDisplay(), fd);

		// This one instance is both the viewer's comparator and the state the header clicks
		// change.
		sorter = new ColumnSorter();
		viewer.setComparator(sorter);

		createColumns();

		viewer.setContentProvider(new LstTreeContentProvider());
		// Starts with an empty list because LstTreeContentProvider casts every input to List. Each
		// later setInput in this class also passes a List<LstEntry>.
		viewer.setInput(new ArrayList<LstEntry>());

		// JFace shows an element only if every added filter selects it, so this text filter and
		// the conflict filter from addConflictFilter combine as AND.
		viewer.addFilter(new ContentFilter());


		createActions();
		addConflictFilter();
		
		// setSelection sends no SelectionEvent. The input is still empty here, so the
		// conflict-only filter takes effect on the first setInput that follows, and only conflict
		// parents and their children show at first.
		fConflictFilterCb.setSelection(true);

		// Looked up now, while the part the view was opened from is still the active one; once
		// the view is shown it is the active part itself. The refresh waits until
		// createPartControl has returned.
		IProject active = getActiveProject();
		Display.getDefault().asyncExec(() -> {
			refreshView(active);
		});

		// The initial refresh is queued with asyncExec, so it runs after these listeners are in
		// place.
		registerPartListener();
		registerSelectionListener();
		registerResourceChangeListener();
	}

	/* ====================================================================
	   Columns
	   ==================================================================== */

	private void createColumns() {

		// The loop index is what the label provider and the sorter switch on: 0 Address, 1
		// Function, 2 Target Addr, 3 Calls.
		String[] titles = { "Address", "Function", "Target Addr", "Calls" };
		int[] widths = { 120, 160, 200, 200 };

		for (int i = 0; i < titles.length; i++) {

			// Final copy so that each column's header listener and label provider capture their
			// own index.
			final int col = i;

			TreeViewerColumn tvc = new TreeViewerColumn(viewer, SWT.LEFT);
			TreeColumn tc = tvc.getColumn();
			tc.setText(titles[i]);
			tc.setWidth(widths[i]);
			tc.setData("col", col);

			tc.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					// A second click on the same header flips the direction, and a click on
					// another header restarts ascending. The tree's sort arrow is then set to
					// match the sorter.
					sorter.setColumn(col);
					viewer.getTree().setSortColumn(tc);
					viewer.getTree().setSortDirection(sorter.getDirection());
					viewer.refresh();
				}
			});

			tvc.setLabelProvider(new ColumnLabelProvider() {

				@Override
				public String getText(Object element) {

					LstEntry e = (LstEntry) element;

					// CHILD
					if (e.parent != null) {
						// Child rows leave Address and Calls blank and show the child's own
						// address under Target Addr.
						return switch (col) {
							case 1 -> e.functionName;
							case 2 -> e.address;
							default -> "";
						};
					}

					// PARENT
					return switch (col) {
						case 0 -> e.address;
						case 1 -> e.functionName;
						case 2 -> "";
						// A parent with 3 children shows "3 calls". One with none shows an empty
						// cell rather than "0 calls".
						case 3 ->
								e.children.isEmpty()
										? ""
										: e.children.size() + " calls";
						default -> "";
					};
				}

				@Override
				public Color getForeground(Object element) {

					LstEntry e = (LstEntry) element;

					// A flagged entry is red even when it is a child. Children of a flagged parent
					// that are not flagged themselves get dark red. The colours are system colours
					// owned by the display.
					if (e.hasConflict) {
						return Display.getCurrent().getSystemColor(SWT.COLOR_RED);
					}

					if (e.parent != null && e.parent.hasConflict) {
						return Display.getCurrent().getSystemColor(SWT.COLOR_DARK_RED);
					}

					return null;
				}

				@Override
				public Font getFont(Object element) {
					LstEntry e = (LstEntry) element;
					// Null leaves the tree's default font for parent rows.
					return e.parent != null ? italicFont : null;
				}
			});
		}
	}

	/* ====================================================================
	   Content Provider
	   ==================================================================== */

	private static class LstTreeContentProvider implements ITreeContentProvider {
		/**
		 * getParent returns null for top-level entries, and hasChildren only checks whether the
		 * children list is empty.
		 */
		@Override public Object[] getElements(Object inputElement) { return ((List<LstEntry>) inputElement).toArray(); }
		@Override public Object[] getChildren(Object parentElement) { return ((LstEntry) parentElement).children.toArray(); }
		@Override public Object getParent(Object element) { return ((LstEntry) element).parent; }
		@Override public boolean hasChildren(Object element) { return !((LstEntry) element).children.isEmpty(); }
	}

	/* ====================================================================
	   Sorter
	   ==================================================================== */

	private static class ColumnSorter extends ViewerComparator {

		private int column;
		/**
		 * Starts at column 0 ascending. A first click on the Address header therefore gives
		 * descending, while a first click on any other header gives ascending.
		 */
		private int direction = SWT.UP;

		void setColumn(int col) {
			if (col == column) {
				direction = (direction == SWT.UP) ? SWT.DOWN : SWT.UP;
			} else {
				column = col;
				direction = SWT.UP;
			}
		}

		int getDirection() {
			return direction;
		}

		@Override
		public int compare(Viewer v, Object e1, Object e2) {

			LstEntry a = (LstEntry) e1;
			LstEntry b = (LstEntry) e2;

			// ---------- Child vs Child ----------
			if (a.parent != null && b.parent != null) {

				String textA = a.functionName;
				String textB = b.functionName;

				// Children are ordered by function name whatever column is chosen; only the
				// direction follows the header.
				int rc = textA.compareToIgnoreCase(textB);
				return direction == SWT.UP ? rc : -rc;
			}

			// Ignore child vs parent
			if (a.parent != null || b.parent != null) {
				// Mixed pairs compare equal; siblings in this tree are either all parents or all
				// children of one parent.
				return 0;
			}

			// ---------- Parent vs Parent ----------
			String textA = switch (column) {
				case 0 -> a.address;
				case 1 -> a.functionName;
				// Target Addr is empty for every parent, so all parents compare equal on this
				// column.
				case 2 -> "";
				// Calls compare as zero-padded counts, so 9 sorts before 10. Parents without
				// children (0) come first when ascending.
				case 3 -> String.format("%010d", a.children.size());
				default -> "";
			};

			String textB = switch (column) {
				case 0 -> b.address;
				case 1 -> b.functionName;
				case 2 -> "";
				case 3 -> String.format("%010d", b.children.size());
				default -> "";
			};

			int rc = textA.compareToIgnoreCase(textB);
			return direction == SWT.UP ? rc : -rc;
		}
	}
	
	
	private class ContentFilter extends ViewerFilter {

	    private boolean matchesFilter(LstEntry e, String filter, String colSel) {
	        // An empty filter, after select trims it, accepts every row.
	        if (filter.isEmpty()) {
	            return true;
	        }

	        String text = switch (colSel) {
	            case "Address"      -> e.address;
	            case "Function"     -> e.functionName;
	            // Only children carry a target address, so with this choice a parent can stay only
	            // through a matching child.
	            case "Target Addr"  -> (e.parent != null) ? e.address : "";
	            default             -> e.address + " " + e.functionName;
	        };

	        // The filter is already lowercased, so matching is case-insensitive. For example,
	        // "main" in All matches the text "0x10 Main_Loop".
	        return text.toLowerCase().contains(filter);
	    }

	    @Override
	    public boolean select(Viewer v, Object parentElement, Object element) {

	        LstEntry e = (LstEntry) element;

	        // Read from the widgets on every call, trimmed and lowercased, so "  MAIN " filters
	        // the same as "main".
	        String filter =
	                fFilterText.getText().trim().toLowerCase();

	        String colSel =
	                fColumnCombo.getText();

	        // Parent check
	        if (matchesFilter(e, filter, colSel)) {
	            return true;
	        }

	        // Otherwise keep the entry if any child matches the chosen column
	        if (!e.children.isEmpty()) {

	            // Children are then tested again as rows of their own with the chosen column, so a
	            // parent kept here shows those matching children.
	            for (LstEntry child : e.children) {
	                if (matchesFilter(child, filter, colSel)) {
	                    return true;
	                }
	            }
	        }

	        return false;
	    }
	}

	/* ====================================================================
	   Actions
	   ==================================================================== */

	private void createActions() {

		IToolBarManager mgr =
				getViewSite().getActionBars().getToolBarManager();

		// The only toolbar action; it opens the file dialog and loads whatever file is picked.
		mgr.add(new Action("Load LST") {
			@Override
			public void run() {
				loadLstFile();
			}
		});
	}

	/* ====================================================================
	   Conflict Filter
	   ==================================================================== */

	private void addConflictFilter() {

		// The tree's parent is the view's one-column composite, so the checkbox sits below the
		// tree.
		fConflictFilterCb =
				new Button(
						viewer.getTree().getParent(),
						SWT.CHECK);

		fConflictFilterCb
				.setText("Show only conflict (ILM \u2192 Flash)");
		fConflictFilterCb.setLayoutData(new GridData());

		fConflictFilterCb.addSelectionListener(
				new SelectionAdapter() {
					@Override
					public void widgetSelected(SelectionEvent e) {
						viewer.refresh();
					}
				});

		viewer.addFilter(new ViewerFilter() {
			@Override
			public boolean select(Viewer v, Object parentElement, Object element) {

				// Unchecked passes every element through, leaving only the text filter in effect.
				if (!fConflictFilterCb.getSelection())
					return true;

				LstEntry e = (LstEntry) element;

				// ---------- Parent ----------
				if (e.parent == null) {
					// A top-level entry stays only if it is flagged.
					return e.hasConflict;
				}

				// ---------- Child ----------
				// Show child only if parent is shown
				if (e.parent != null && e.parent.hasConflict)
					return true;

				// A child's own flag is not consulted: a flagged child under an unflagged parent
				// is hidden while the box is checked.
				return false;
			}
		});
	}

	/* ====================================================================
	   Load
	   ==================================================================== */

	private void loadLstFile() {

		FileDialog dialog =
				new FileDialog(getViewSite().getShell(), SWT.OPEN);

		dialog.setFilterExtensions(new String[] { "*.lst", "*.*" });
		dialog.setFilterNames(new String[] {
				"LST Files (*.lst)",
				"All Files (*.*)"
		});

		// Returns null when the dialog is cancelled, which leaves the view unchanged. A manual
		// load does not touch currentProjectName, so the file stays shown until another project is
		// activated or a .lst change in the current project forces a reload.
		String path = dialog.open();

		if (path == null)
			return;

		loadAndDisplay(new File(path));
	}

	private void loadAndDisplay(File file) {

		try {

			// Each load uses a new service. If parse throws, currentModel, the input and the
			// description all keep their previous values, and an error dialog shows the exception
			// message.
			currentModel =
					new LstAnalyzerService().parse(file);

			viewer.setInput(currentModel.entries);

			// For example: "LST: app.lst (120 entries, 4 conflicts, 37 calls)".
			setContentDescription(
						"LST: " + file.getName() +
						" (" + currentModel.totalCount +
						" entries, " +
						currentModel.conflictCount +
						" conflicts, " +
						currentModel.callCount + 
						" calls)");
			
		} catch (Exception ex) {
			MessageDialog.openError(getViewSite().getShell(), "Error", "Failed to parse LST: " + ex.getMessage());
		}
	}

	/* ====================================================================
	   Project Refresh
	   ==================================================================== */

	private void refreshView(IProject project) {
		// Non-forced path, used by the initial call and the part and selection listeners.
		// Activating several parts of the same project therefore parses its file only once.
		refreshView(project, false);
	}

	private void refreshView(IProject project, boolean force) {

		// Clearing the name as well means the next call with any open project loads again, even
		// the same one.
		if (project == null || !project.isAccessible()) {
			currentProjectName = null;
			viewer.setInput(new ArrayList<LstEntry>());
			setContentDescription("No project selected");
			return;
		}

		String projectName = project.getName();

		// force, passed only by the resource listener, bypasses this check so that an edited .lst
		// file is reparsed.
		if (!force && projectName.equals(currentProjectName))
			return;

		currentProjectName = projectName;

		IFile lstFile = findLatestLst(project);

		// With no .lst file, the project name is still recorded and the tree is cleared, so no
		// other project's entries stay on screen.
		if (lstFile != null && lstFile.exists()) {
			// The workspace file is turned into a filesystem path because the parser takes a
			// java.io.File.
			loadAndDisplay(lstFile.getLocation().toFile());
		} else {
			viewer.setInput(new ArrayList<LstEntry>());
			setContentDescription("No .lst file in " + projectName);
		}
	}

	private IFile findLatestLst(IProject project) {

		if (project == null || !project.isAccessible())
			return null;

		// One-element arrays, because the visitor lambda can only capture effectively final
		// locals.
		IFile[] latest = new IFile[1];
		long[] latestTs = { -1 };

		try {
			project.accept(resource -> {

				if (resource.getType() == IResource.FILE) {

					IFile file = (IFile) resource;

					if ("lst".equalsIgnoreCase(file.getFileExtension())) {

						long ts = file.getLocalTimeStamp();

						// Strictly greater keeps the first visited file on a timestamp tie. Since
						// latestTs starts at -1, a file whose stamp is -1 is never chosen.
						if (ts > latestTs[0]) {
							latestTs[0] = ts;
							latest[0] = file;
						}
					}
				}

				// Returning true descends into every folder, so .lst files anywhere in the project
				// are considered.
				return true;
			});

		} catch (CoreException e) {
			// After a visit failure the best file found so far, possibly null, is still returned.
			e.printStackTrace();
		}

		return latest[0];
	}

	/* ====================================================================
	   Listeners
	   ==================================================================== */

	private void registerPartListener() {

		partListener =
				new IPartListener2() {
					@Override
					public void partActivated(
							IWorkbenchPartReference ref) {

						IWorkbenchPart p =
								ref.getPart(false);

						// Ignores this view's own activation, so clicking into it keeps the
						// current content.
						if (p == LstAnalyzerView.this)
							return;

						IProject project =
								getProjectFromPart(p);

						// Parts that yield no project leave the view as it is.
						if (project != null)
							refreshView(project);
					}

					@Override
					public void partBroughtToTop(
							IWorkbenchPartReference partRef) {
					}

					@Override
					public void partClosed(
							IWorkbenchPartReference partRef) {
					}

					@Override
					public void partDeactivated(
							IWorkbenchPartReference partRef) {
					}

					@Override
					public void partHidden(
							IWorkbenchPartReference partRef) {
					}

					@Override
					public void partInputChanged(
							IWorkbenchPartReference partRef) {
					}

					@Override
					public void partOpened(
							IWorkbenchPartReference partRef) {
					}

					@Override
					public void partVisible(
							IWorkbenchPartReference partRef) {
					}
				};

		getSite().getWorkbenchWindow()
				.getPartService()
				.addPartListener(partListener);
	}

	private void registerSelectionListener() {

		ISelectionService svc =
				getSite().getWorkbenchWindow()
						.getSelectionService();

		selectionListener =
				(part, selection) -> {

					// Inside the lambda, this is the view itself, so the view's own selections are
					// ignored.
					if (part == this)
						return;

					IWorkbenchPart active =
							getSite().getWorkbenchWindow()
									.getActivePage()
									.getActivePart();

					// Only the active part's selections count, so a background part changing its
					// selection does not switch projects.
					if (active != null && active != part)
						return;

					IProject project =
							getSelectedProjectFromSelection(selection);

					if (project != null)
						refreshView(project);
				};

		svc.addSelectionListener(selectionListener);
	}

	private void registerResourceChangeListener() {

		resourceListener = event -> {

			IResourceDelta delta = event.getDelta();

			// Both event types arrive here, and the type bits choose the branch.
			if (delta != null && (event.getType() & IResourceChangeEvent.POST_CHANGE) != 0) {

				try {

					delta.accept(d -> {

						// While no project is shown, no delta triggers anything.
						if (d.getResource().getType() == IResource.FILE && currentProjectName != null) {

							String ext = d.getResource().getFileExtension();

							// Only added or changed .lst files in the shown project count;
							// removals are ignored.
							if ("lst".equalsIgnoreCase(ext)
									&& currentProjectName.equals(
											d.getResource().getProject().getName())
									&& (d.getKind() & (IResourceDelta.ADDED | IResourceDelta.CHANGED)) != 0) {

								// UI work is posted to the display thread. The active project is
								// checked again when the task runs, and the forced refresh
								// reparses even though the name is unchanged.
								Display.getDefault().asyncExec(() -> {
									IProject project = getActiveProject();
									if (project != null && project.getName().equals(currentProjectName)) {
										refreshView(project, true);
									}
								});

								// False stops descending below this delta node, after its refresh
								// has been queued.
								return false;
							}
						}

						return true;
					});

				} catch (CoreException e) {
					e.printStackTrace();
				}

			} else if ((event.getType() & IResourceChangeEvent.PRE_DELETE) != 0) {

				// For PRE_DELETE this is the project about to be deleted.
				IResource resource = event.getResource(); 
				
				if (resource.getType() == IResource.PROJECT && currentProjectName != null
						&& currentProjectName.equals(resource.getName())) {

					// Posted to the display thread, like the refresh above, because it touches the
					// viewer.
					Display.getDefault().asyncExec(() -> {

						currentProjectName = null;

						viewer.setInput(new ArrayList<LstEntry>());

						setContentDescription("No project selected");
					});
				}
			}
		};

		// The mask limits delivery to the two event types the listener handles.
		ResourcesPlugin.getWorkspace().addResourceChangeListener(resourceListener,
				IResourceChangeEvent.POST_CHANGE | IResourceChangeEvent.PRE_DELETE);
	}

	/* ====================================================================
	   Dispose
	   ==================================================================== */

	@Override
	public void dispose() {

		// Frees the font made in createPartControl. Each listener is then removed from the service
		// it was added to, so none of them reaches the disposed viewer.
		if (italicFont != null && !italicFont.isDisposed())
			italicFont.dispose();

		if (resourceListener != null)
			ResourcesPlugin.getWorkspace()
					.removeResourceChangeListener(resourceListener);

		if (partListener != null)
			getSite().getWorkbenchWindow()
					.getPartService()
					.removePartListener(partListener);

		if (selectionListener != null)
			getSite().getWorkbenchWindow()
					.getSelectionService()
					.removeSelectionListener(selectionListener);

		super.dispose();
	}

	/* ====================================================================
	   Helpers
	   ==================================================================== */

	private IProject getActiveProject() {

		// Tries the active part first and falls back to the window's current selection when the
		// part yields no project.
		IWorkbenchPart active =
				getSite()
						.getWorkbenchWindow()
						.getActivePage()
						.getActivePart();

		IProject project =
				getProjectFromPart(active);

		if (project == null) {
			ISelectionService ss =
					PlatformUI.getWorkbench()
							.getActiveWorkbenchWindow()
							.getSelectionService();

			project =
					getSelectedProjectFromSelection(
							ss.getSelection());
		}

		return project;
	}

	private IProject getProjectFromPart(
			IWorkbenchPart part) {
		if (part == null)
			return null;

		IFile file =
				part.getAdapter(IFile.class);

		// Editors adapting to IFile give their file's project first.
		if (file != null)
			return file.getProject();

		IResource res =
				part.getAdapter(IResource.class);

		// The workspace root is skipped because it belongs to no project.
		if (res != null && res.getType() != IResource.ROOT)
			return res.getProject();

		// Last resort: the project of the first element in the part's own selection.
		if (part.getSite() != null && part.getSite().getSelectionProvider() != null) {

			ISelection sel = part.getSite()
					.getSelectionProvider()
					.getSelection();

			if (sel instanceof IStructuredSelection ss) {

				Object first = ss.getFirstElement();

				if (first instanceof IResource r)
					return r.getProject();

				if (first instanceof IAdaptable a) {
					IResource r =
							a.getAdapter(IResource.class);

					if (r != null)
						return r.getProject();
				}
			}
		}

		return null;
	}

	private IProject getSelectedProjectFromSelection(ISelection selection) {
		// Only the first element counts, so a selection spanning projects uses the first one. An
		// empty or non-structured selection gives null.
		if (selection instanceof IStructuredSelection ss) {

			Object first = ss.getFirstElement();

			if (first != null) {
				if (first instanceof IResource r)
					return r.getProject();

				if (first instanceof IAdaptable a) {
					IResource r =
							a.getAdapter(IResource.class);

					if (r != null)
						return r.getProject();
				}
			}
		}

		return null;
	}

	@Override
	public void setFocus() {
		// Gives keyboard focus to the tree when the view is activated.
		viewer.getTree().setFocus();
	}
}
