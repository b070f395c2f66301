/*
 * Converts the selected workspace file to XMI 2.1 using KDMXMIExport, as an Eclipse popup action.
 * selectionChanged stores the first selected element, and run uses it later. run asks for a target
 * name, then schedules a background job. The job converts the file into a sibling file, refreshes
 * the project and opens the result in an editor on the UI thread. A shell made before the job lets
 * the job reach the display, and it is disposed asynchronously when the job ends.
 */
package com.lorlavia.kdm.export.popup.actions;

import com.lorlavia.kdm.export.KDMXMIExport;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.IInputValidator;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IObjectActionDelegate;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDE;

public class KDMXMIExportAction implements IObjectActionDelegate {

	/**
	 * Set only by selectionChanged; while it is still null, run returns at once without asking for
	 * a name.
	 */
	private IResource resource;

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.ui.IActionDelegate#run(org.eclipse.jface.action.IAction)
	 */
	public void run(IAction action) {
		if (this.resource == null)
			return;

		final IPath selected = this.resource.getFullPath();
		String ext = selected.getFileExtension();
		// The proposal puts ".xmi." before the old extension, so "/proj/src/model.kdm" proposes
		// "model.xmi.kdm".
		String proposed = selected.removeFileExtension().lastSegment() + ".xmi."
				+ ext;
		String newName = askForOtherName(proposed);
		if (newName == null)
			return;
		// The output always goes in the same folder as the selected file, under the name the user
		// chose.
		final IPath newResource = selected.removeLastSegments(1).append(newName);
		final IProject project = this.resource.getProject();

		// Made here, before the job starts, so the job thread can reach the display through it.
		final Shell shell = new Shell();
		Job job = new Job("Converting to XMI 2.1") {
			@Override
			protected IStatus run(IProgressMonitor monitor) {
				try {
					// Workspace paths are turned into files at their resources' locations, which may
					// lie outside the workspace folder or behind a link.
					IWorkspaceRoot root = project.getWorkspace().getRoot();
					// Of the 12 declared work units, only openFile reports any, and it reports
					// one.
					monitor.beginTask("Converting", 12);
					generateXMI(monitor, root.getFile(selected).getLocation().toFile(), root
							.getFile(newResource).getLocation().toFile());
					
					// The file was written with java.io, outside the workspace API, so this
					// refresh lets the workspace see it before the editor opens it.
					project.refreshLocal(IResource.DEPTH_INFINITE, monitor);

					IFile model = project.getWorkspace().getRoot().getFile(
							newResource);

					openFile(monitor, shell, model);
					return Status.OK_STATUS;
				} catch (Exception e) {
					// The exception goes into the error status, and the job framework reports that
					// status.
					return new Status(
							Status.ERROR,
							"com.lorlavia.kdm.export",
							1, "Internal error", e);
				} finally {
					// The shell was needed only for its display; it goes after the editor opens, or after a
					// failure.
					shell.getDisplay().asyncExec(new Runnable() {
						public void run() {
							shell.dispose();
						}
					});
				}
			}
		};
		// Marks the job as started by the user, so its progress is shown.
		job.setUser(true);
		job.schedule();
	}

	private void openFile(IProgressMonitor monitor, final Shell shell,
			final IFile file) {
		monitor.setTaskName("Opening file for editing...");
		// Opening an editor must happen on the UI thread, so it is queued; openFile returns before
		// the editor opens, and a PartInitException is dropped silently.
		shell.getDisplay().asyncExec(new Runnable() {
			public void run() {
				IWorkbenchPage page = PlatformUI.getWorkbench()
						.getActiveWorkbenchWindow().getActivePage();
				try {
					IDE.openEditor(page, file, true);
				} catch (PartInitException e) {
				}
			}
		});
		monitor.worked(1);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.eclipse.ui.IActionDelegate#selectionChanged(org.eclipse.jface.action
	 * .IAction, org.eclipse.jface.viewers.ISelection)
	 */
	public void selectionChanged(IAction action, ISelection selection) {
		if (selection.isEmpty())
			return;

		if (selection instanceof IStructuredSelection) {
			IStructuredSelection select = (IStructuredSelection) selection;
			Object o = select.getFirstElement();
			// The first element must be an IResource; any other type makes this cast throw.
			this.resource = (IResource) o;
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.eclipse.ui.IObjectActionDelegate#setActivePart(org.eclipse.jface.action
	 * .IAction, org.eclipse.ui.IWorkbenchPart)
	 */
	public void setActivePart(IAction action, IWorkbenchPart targetPart) {
	}

	public void generateXMI(IProgressMonitor monitor, File inputFile, File outputFile)
			throws IOException {
		BufferedReader br = new BufferedReader(new FileReader(inputFile));
		KDMXMIExport xmi = new KDMXMIExport(br);
		String result;
		try {
			// The reader is closed even when conversion fails, and nothing is written unless
			// generate returns.
			result = xmi.generate();
		} finally {
			br.close();
		}
		writeFile(outputFile, result);
	}

	/**
	 * I/O errors, and an unwritable file, are printed here and passed on, so the job reports
	 * them.
	 */
	private void writeFile(File output, String data) throws IOException {

		try {
			BufferedWriter bw;
			// The file is created first, so canWrite checks a file that exists.
			if (!output.exists())
				output.createNewFile();
			if (output.canWrite()) {
				bw = new BufferedWriter(new FileWriter(output));
				try {
					bw.write(data);
				} finally {
					bw.close();
				}
			} else
				throw new IOException("Cannot write " + output);
		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		}
	}

	private String askForOtherName(String proposal) {
		String title = "New File Name";
		String message = "Enter file name";
		IInputValidator inputValidator = new IInputValidator() {
			/*
			 * (non-Javadoc)
			 * 
			 * @see
			 * org.eclipse.jface.dialogs.IInputValidator#isValid(java.lang.String
			 * )
			 */
			public String isValid(String newText) {
				// A non-null message marks the text invalid and disables OK for empty input;
				// whitespace-only text still passes here.
				return (newText == null || newText.length() == 0) ? " " : null;
			}
		};
		Shell parent = new Shell();
		InputDialog dialog = new InputDialog(parent, title, message,
				proposal, inputValidator);
		// Blocks until the dialog closes; its shell is disposed immediately afterwards.
		int code = dialog.open();
		parent.dispose();
		if (code == Window.CANCEL)
			return null;
		String name = dialog.getValue();
		if (name == null)
			return null;
		name = name.trim();
		// Surrounding spaces are trimmed, so " out.xmi.kdm " becomes "out.xmi.kdm"; text that was
		// only spaces yields null and cancels the action.
		return (name.length() == 0) ? null : name;
	}
}
