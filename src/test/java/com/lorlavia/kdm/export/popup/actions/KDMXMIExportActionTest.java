/*
 * Runs KDMXMIExportAction.generateXMI on a small file in a temporary folder and checks the
 * converted file written to a second path.
 */
package com.lorlavia.kdm.export.popup.actions;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class KDMXMIExportActionTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void generateXMIWritesTheConvertedFile() throws Exception {
		File in = folder.newFile("model.kdm");
		File out = new File(folder.getRoot(), "model.xmi.kdm");
		// The header has no encoding and the root declares no xsi namespace, yet both pass through
		// unchanged and xsi:type is still rewritten; ref="//@model" resolves to the model's own
		// id.
		Files.writeString(in.toPath(), "<?xml version=\"1.0\"?>\n"
				+ "<kdm:Segment xmi:version=\"2.0\" xmlns:xmi=\"http://www.omg.org/XMI\">\n"
				+ "  <model xsi:type=\"code:CodeModel\" ref=\"//@model\"/>\n"
				+ "</kdm:Segment>\n");
		new KDMXMIExportAction().generateXMI(new NullProgressMonitor(), in, out);
		assertEquals("<?xml version=\"1.0\"?>\n"
				+ "<kdm:Segment xmi:version=\"2.1\" xmlns:xmi=\"http://www.omg.org/XMI\">\n"
				+ "  <model xmi:id=\"id.0\" xmi:type=\"code:CodeModel\" ref=\"id.0\"/>\n"
				+ "</kdm:Segment>\n", Files.readString(out.toPath()));
	}
}
