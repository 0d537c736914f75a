/*
 * Holds the view's end-to-end jobs as public static methods that LstAnalyzerViewTest calls by name
 * inside a running workbench. Most jobs build a fresh project seeded with the same a.lst, select
 * it in Project Explorer and open the view. They then wait for the view's content description and
 * read or drive its private widgets through reflection. All widget access goes through ui, which
 * runs on the display thread and passes back results and failures. Since the view loads in the
 * background, checks poll with awaitEquals until a value turns up or a timeout passes.
 */
package com.gs.lstanalyzer.view;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.Supplier;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.ISetSelectionTarget;

/**
 * The view's jobs, run by LstAnalyzerViewTest inside the workbench. Each job selects its own
 * project in Project Explorer and opens the view afresh, as a user does.
 */
public class LstAnalyzerViewJobs {

	/**
	 * Id of the Project Explorer view. Its selection is what the jobs use to tell the view which
	 * project to load.
	 */
	private static final String EXPLORER = "org.eclipse.ui.navigator.ProjectExplorer";

	/**
	 * Holds four functions. ilm_func calls flash_func and flash_helper, the latter at +0x4, while
	 * ilm_ok calls only ILM. This yields one conflict and two calls.
	 */
	private static final String LST = String.join("\n",
			"Sections:",
			"Idx Name          Size      VMA       LMA       File off  Algn",
			"  0 .text         00000200  08000000  08000000  00001000  2**2",
			"  1 .ilm_text     00000100  20000000  08010000  00002000  2**2",
			"SYMBOL TABLE:",
			"1: 08000100 g F .text flash_func",
			"2: 08000180 g F .text .hidden flash_helper",
			"3: 20000040 g F .ilm_text ilm_func",
			"4: 20000080 g F .ilm_text ilm_ok",
			"Disassembly of section .ilm_text:",
			"20000040 <ilm_func>:",
			"20000040:\tfe5ff0ef \tjal\t8000100 <flash_func>",
			"20000044:\tfe5ff0ef \tjal\t8000184 <flash_helper+0x4>",
			"20000080 <ilm_ok>:",
			"20000080:\tfc1ff0ef \tjal\t20000040 <ilm_func>",
			"");

	/**
	 * The description expected once a.lst from the seeded project has loaded.
	 */
	private static final String LOADED = "LST: a.lst (4 entries, 1 conflicts, 2 calls)";

	/**
	 * Startup runs on another thread, so this polls for up to 180 seconds until a workbench window
	 * exists.
	 */
	public static void awaitWorkbench() {
		awaitEquals(true, () -> PlatformUI.isWorkbenchRunning()
				&& ui(() -> PlatformUI.getWorkbench().getActiveWorkbenchWindow() != null), 180);
	}

	public static void opensFromShowView() {
		// Also checks the view's initial widgets: five filter columns, four tree columns, the
		// conflict box ticked by default and a "Load LST" toolbar action.
		assertEquals("LST Analyzer",
				ui(() -> PlatformUI.getWorkbench().getViewRegistry().find(LstAnalyzerView.ID).getLabel()));
		LstAnalyzerView view = showFor(null);
		ui(() -> {
			assertEquals(5, ((Combo) field(view, "fColumnCombo")).getItemCount());
			assertEquals("Filter...", ((Text) field(view, "fFilterText")).getMessage());
			assertEquals(4, ((TreeViewer) field(view, "viewer")).getTree().getColumnCount());
			assertTrue(((Button) field(view, "fConflictFilterCb")).getSelection());
			assertTrue(Arrays.stream(view.getViewSite().getActionBars().getToolBarManager().getItems())
					.anyMatch(i -> i instanceof ActionContributionItem a && "Load LST".equals(a.getAction().getText())));
			return null;
		});
	}

	public static void parseFailureShowsErrorDialog() throws CoreException {
		// Loads a.lst first so there is a good model that the failed parse must leave in place.
		IProject project = project("job2");
		LstAnalyzerView view = showFor(project);
		awaitEquals(LOADED, view::getContentDescription, 20);
		activateExplorer();
		// The address in this text has more hex digits than a long can hold, so parsing it is
		// expected to fail.
		write(project, "bad.lst", "Disassembly of section .text:\n100000000000000000 <huge>:\n");
		assertTrue(closeDialog("Error").contains("Failed to parse LST: "));
		// After the error dialog closes, the description and rows are expected to still show
		// a.lst.
		assertEquals(LOADED, ui(view::getContentDescription));
		assertEquals(List.of("ilm_func>flash_func,flash_helper"), rows(view));
	}

	public static void conflictBoxFiltersParents() throws CoreException {
		LstAnalyzerView view = showFor(project("job3"));
		awaitEquals(LOADED, view::getContentDescription, 20);
		// With the conflict box ticked by default, only the conflicting parent shows.
		assertEquals(List.of("ilm_func>flash_func,flash_helper"), rows(view));
		showOnlyConflicts(view, false);
		// Unticked, all four entries show in symbol order, and flash functions appear as top-level
		// rows.
		assertEquals(List.of("ilm_func>flash_func,flash_helper", "ilm_ok", "flash_func", "flash_helper"), rows(view));
	}

	public static void filterTextUsesChosenColumn() throws CoreException {
		LstAnalyzerView view = showFor(project("job4"));
		awaitEquals(LOADED, view::getContentDescription, 20);
		showOnlyConflicts(view, false);
		// Under Function, ilm_func stays as a parent only through its matching child flash_helper,
		// with non-matching children hidden.
		filter(view, "Function", "helper");
		assertEquals(List.of("ilm_func>flash_helper", "flash_helper"), rows(view));
		// Under Address, "0x2000" matches both ILM entries, and none of their children are
		// expected to show.
		filter(view, "Address", "0x2000");
		assertEquals(List.of("ilm_func", "ilm_ok"), rows(view));
		// Under Target Addr, "0x800018" matches the child whose call target is 0x8000184, and only
		// that row is expected.
		filter(view, "Target Addr", "0x800018");
		assertEquals(List.of("ilm_func>flash_helper"), rows(view));
	}

	public static void headerClickSortsAndReverses() throws CoreException {
		LstAnalyzerView view = showFor(project("job5"));
		awaitEquals(LOADED, view::getContentDescription, 20);
		showOnlyConflicts(view, false);
		// Column 1 is Function. The first click sorts by name ascending, and the second reverses
		// both the parents and each parent's children.
		clickHeader(view, 1);
		assertEquals(List.of("flash_func", "flash_helper", "ilm_func>flash_func,flash_helper", "ilm_ok"), rows(view));
		clickHeader(view, 1);
		assertEquals(List.of("ilm_ok", "ilm_func>flash_helper,flash_func", "flash_helper", "flash_func"), rows(view));
	}

	public static void selectedProjectLoadsNewestLst() throws CoreException {
		IProject project = project("job6");
		// The older file is stamped an hour back, so a.lst stays the newest even though this name
		// sorts first.
		write(project, "0_old.lst", "SYMBOL TABLE:\n1: 08000100 g F .text old\n")
				.setLocalTimeStamp(System.currentTimeMillis() - 3_600_000);
		LstAnalyzerView view = showFor(project);
		awaitEquals(LOADED, view::getContentDescription, 20);
		// Opening the view with nothing selected is expected to show "No project selected" instead
		// of keeping the old project.
		LstAnalyzerView empty = showFor(null);
		awaitEquals("No project selected", empty::getContentDescription, 20);
	}

	public static void changedLstReloadsAndDeleteClears() throws CoreException {
		IProject project = project("job7");
		LstAnalyzerView view = showFor(project);
		awaitEquals(LOADED, view::getContentDescription, 20);
		activateExplorer();
		// b.lst drops ilm_ok and is stamped a minute ahead, so it becomes the newest file and the
		// view is expected to reload to three entries.
		write(project, "b.lst", LST.replace("4: 20000080 g F .ilm_text ilm_ok\n", ""))
				.setLocalTimeStamp(System.currentTimeMillis() + 60_000);
		awaitEquals("LST: b.lst (3 entries, 1 conflicts, 2 calls)", view::getContentDescription, 20);
		// Deleting the project is expected to clear both the description and the tree.
		project.delete(true, null);
		awaitEquals("No project selected", view::getContentDescription, 20);
		assertEquals(List.of(), rows(view));
	}

	/* ====================================================================
	   Helpers
	   ==================================================================== */

	private static IProject project(String name) throws CoreException {
		// The workspace persists between jobs, so a project of the same name is deleted with its
		// contents before being made again.
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(name);
		if (project.exists())
			project.delete(true, true, null);
		project.create(null);
		project.open(null);
		// Every project starts with a.lst, which is why most jobs can wait for LOADED.
		write(project, "a.lst", LST);
		return project;
	}

	private static IFile write(IProject project, String name, String text) throws CoreException {
		IFile file = project.getFile(name);
		// With force set to true, the file is created even if the workspace is out of sync with
		// disk.
		file.create(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)), true, null);
		return file;
	}

	/** Selects the project (none when null) in Project Explorer, then opens the view anew. */
	private static LstAnalyzerView showFor(IProject project) {
		return ui(() -> {
			IWorkbenchPage page = page();
			// Hides any open instance so the view is created again and picks up the selection made
			// just below.
			IViewPart old = page.findView(LstAnalyzerView.ID);
			if (old != null)
				page.hideView(old);
			((ISetSelectionTarget) page.showView(EXPLORER)).selectReveal(
					project == null ? StructuredSelection.EMPTY : new StructuredSelection(project));
			return (LstAnalyzerView) page.showView(LstAnalyzerView.ID);
		});
	}

	/** A user's click back into Project Explorer, whose selection stays. */
	private static void activateExplorer() {
		ui(() -> {
			// Needs an open Project Explorer, which showFor has already ensured.
			page().activate(page().findView(EXPLORER));
			return null;
		});
	}

	private static void showOnlyConflicts(LstAnalyzerView view, boolean on) {
		ui(() -> {
			Button box = field(view, "fConflictFilterCb");
			// Setting the selection from code sends no Selection event, so one is fired by hand to
			// make the view apply the filter.
			box.setSelection(on);
			box.notifyListeners(SWT.Selection, new Event());
			return null;
		});
	}

	private static void filter(LstAnalyzerView view, String column, String text) {
		ui(() -> {
			Combo combo = field(view, "fColumnCombo");
			// Picks the column by its label, so the job reads as a user's choice.
			combo.select(combo.indexOf(column));
			((Text) field(view, "fFilterText")).setText(text);
			return null;
		});
	}

	private static void clickHeader(LstAnalyzerView view, int column) {
		ui(() -> {
			((TreeViewer) field(view, "viewer")).getTree().getColumn(column).notifyListeners(SWT.Selection, new Event());
			return null;
		});
	}

	/** Each shown parent's function, with ">" and its shown children's functions. */
	private static List<String> rows(LstAnalyzerView view) {
		return ui(() -> {
			TreeViewer viewer = field(view, "viewer");
			// Child items may not exist until their parents expand, so everything is expanded
			// before reading.
			viewer.expandAll();
			List<String> rows = new ArrayList<>();
			for (TreeItem item : viewer.getTree().getItems()) {
				List<String> children = new ArrayList<>();
				for (TreeItem child : item.getItems())
					children.add(child.getText(1));
				// Text index 1 is the Function column. A parent with no shown children gets no
				// ">".
				rows.add(item.getText(1) + (children.isEmpty() ? "" : ">" + String.join(",", children)));
			}
			return rows;
		});
	}

	/** Waits for the dialog titled so, closes it as a user would and returns its texts. */
	private static String closeDialog(String title) {
		// A one-slot array, so the lambda run on the display thread can hand back the labels.
		String[] texts = new String[1];
		// The error dialog opens asynchronously, so this polls for up to 20 seconds for a visible
		// shell with this title.
		awaitEquals(true, () -> ui(() -> {
			for (Shell shell : PlatformUI.getWorkbench().getDisplay().getShells()) {
				if (shell.isVisible() && title.equals(shell.getText())) {
					texts[0] = labels(shell);
					shell.close();
					return true;
				}
			}
			return false;
		}), 20);
		return texts[0];
	}

	private static String labels(Control control) {
		// Walks the control tree depth first and adds each Label's text followed by a newline,
		// which gathers the dialog's message.
		String text = control instanceof Label label ? label.getText() + "\n" : "";
		if (control instanceof Composite composite)
			for (Control child : composite.getChildren())
				text += labels(child);
		return text;
	}

	private static void awaitEquals(Object expected, Supplier<Object> actual, int seconds) {
		Object last = null;
		// Samples every 200 ms until the deadline. On timeout it asserts against the last sample,
		// so the failure shows the value actually seen.
		for (long end = System.currentTimeMillis() + seconds * 1000L; System.currentTimeMillis() < end;) {
			last = actual.get();
			if (expected.equals(last))
				return;
			try {
				Thread.sleep(200);
			} catch (InterruptedException e) {
				// Restores the interrupt flag instead of dropping it, and polling goes on until
				// the deadline.
				Thread.currentThread().interrupt();
			}
		}
		assertEquals(expected, last);
	}

	private static IWorkbenchPage page() {
		return PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
	}

	@SuppressWarnings("unchecked")
	private static <T> T field(LstAnalyzerView view, String name) throws ReflectiveOperationException {
		// Reads a private field of the view by name. The unchecked cast lets the caller's target
		// type choose the widget class.
		Field field = LstAnalyzerView.class.getDeclaredField(name);
		field.setAccessible(true);
		return (T) field.get(view);
	}

	/** Runs on the display's thread and hands back its result, or rethrows what it threw. */
	@SuppressWarnings("unchecked")
	private static <T> T ui(Callable<T> call) {
		// Slot 0 holds the result and slot 1 holds anything thrown. syncExec blocks until the call
		// has run.
		Object[] result = new Object[2];
		PlatformUI.getWorkbench().getDisplay().syncExec(() -> {
			try {
				result[0] = call.call();
			} catch (Throwable t) {
				result[1] = t;
			}
		});
		// Errors, including JUnit's assertion failures, are rethrown as they are, so a failed
		// check inside keeps its message. Anything else is wrapped.
		if (result[1] instanceof Error error)
			throw error;
		if (result[1] != null)
			throw new IllegalStateException((Throwable) result[1]);
		return (T) result[0];
	}
}
