/*
 * Checks that KDMXMIExport reads an XMI 2.0 KDM document from a reader and returns it as XMI 2.1
 * text. Each test wraps a body in a fixed header and root, passes it through generate, and
 * compares the rewritten lines. The tests cover ids given in document order, owner attributes,
 * type attributes, path references turned into ids, and inputs that fail or stay as they were.
 */
package com.lorlavia.kdm.export;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;

import org.junit.Test;

public class KDMXMIExportTest {

	static final String HEAD = "<?xml version=\"1.0\" encoding=\"ASCII\"?>\n";
	/**
	 * This is the root as it is read, at version 2.0 with the xsi namespace declared; ROOT21 is
	 * the root the exporter must write, at version 2.1 without that declaration.
	 */
	static final String ROOT = "<kdm:Segment xmi:version=\"2.0\" xmlns:xmi=\"http://www.omg.org/XMI\" "
			+ "xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:code=\"http://kdm.omg.org/code\">\n";
	static final String ROOT21 = "<kdm:Segment xmi:version=\"2.1\" xmlns:xmi=\"http://www.omg.org/XMI\" "
			+ "xmlns:code=\"http://kdm.omg.org/code\">\n";

	/**
	 * Puts the body between HEAD, ROOT and the closing root tag, so each test writes only the
	 * inner elements.
	 */
	static String generate(String body) throws IOException {
		return new KDMXMIExport(new BufferedReader(new StringReader(HEAD + ROOT + body
				+ "</kdm:Segment>\n"))).generate();
	}

	@Test
	public void rewritesRootAndTypesAndGivesIdsAndOwnersInDocumentOrder() throws IOException {
		String out = generate("  <model xsi:type=\"code:CodeModel\" name=\"shop\">\n"
				+ "    <codeElement xsi:type=\"code:Package\" name=\"orders\">\n"
				+ "      <codeElement xsi:type=\"code:ClassUnit\" name=\"Order\"/>\n"
				+ "    </codeElement>\n"
				+ "  </model>\n"
				+ "  <model name=\"other\"/>\n"
				+ "  <segment name=\"lib\">\n"
				+ "    <model name=\"inner\"/>\n"
				+ "  </segment>\n");
		// Ids run from id.0 across all depths in document order. A child of a model gets model=, a
		// child of a codeElement gets owner=, and models get neither, even inside a segment.
		assertEquals(HEAD + ROOT21
				+ "  <model xmi:id=\"id.0\" xmi:type=\"code:CodeModel\" name=\"shop\">\n"
				+ "    <codeElement xmi:id=\"id.1\" model=\"id.0\" xmi:type=\"code:Package\" name=\"orders\">\n"
				+ "      <codeElement xmi:id=\"id.2\" owner=\"id.1\" xmi:type=\"code:ClassUnit\" name=\"Order\"/>\n"
				+ "    </codeElement>\n"
				+ "  </model>\n"
				+ "  <model xmi:id=\"id.3\" name=\"other\"/>\n"
				+ "  <segment xmi:id=\"id.4\" name=\"lib\">\n"
				+ "    <model xmi:id=\"id.5\" name=\"inner\"/>\n"
				+ "  </segment>\n"
				+ "</kdm:Segment>\n", out);
	}

	@Test
	public void rewritesFullShortHrefAndListReferencesToIds() throws IOException {
		// Paths count from the root's children, and a step with no number means index 0, so
		// //@model/@codeElement.1 is b, which is id.2.
		String out = generate("  <model name=\"m\">\n"
				+ "    <codeElement name=\"a\"/>\n"
				+ "    <codeElement name=\"b\">\n"
				+ "      <codeRelation to=\"//@model.0/@codeElement.0\" from=\"//@model/@codeElement.1\"/>\n"
				+ "      <codeRelation to=\"#//@model.0/@codeElement.1/@codeRelation.0\"/>\n"
				+ "    </codeElement>\n"
				+ "    <codeElement uses=\"//@model.0/@codeElement.0 //@model/@codeElement.1\"/>\n"
				+ "  </model>\n");
		assertTrue(out, out.contains("<codeRelation xmi:id=\"id.3\" owner=\"id.2\" to=\"id.1\" from=\"id.2\"/>"));
		// The # stays in front of the id, and this line, which holds a hash, gets no id of its
		// own, so the next codeElement is id.4.
		assertTrue(out, out.contains("<codeRelation to=\"#id.3\"/>"));
		assertTrue(out, out.contains("<codeElement xmi:id=\"id.4\" model=\"id.0\" uses=\"id.1 id.2\"/>"));
	}

	@Test(timeout = 10000)
	public void elementWithHashKeepsItsReferenceHasNoIdButCountsInItsParentsIndex() throws IOException {
		String out = generate("  <model name=\"m\">\n"
				+ "    <codeElement href=\"lib.kdm#//@model.0\"/>\n"
				+ "    <codeElement name=\"b\" to=\"//@model/@codeElement.1\"/>\n"
				+ "  </model>\n");
		assertTrue(out, out.contains("    <codeElement href=\"lib.kdm#//@model.0\"/>\n"));
		// The href element gets no id but still takes index 0, so codeElement.1 is this element,
		// which is id.1.
		assertTrue(out, out.contains("<codeElement xmi:id=\"id.1\" model=\"id.0\" name=\"b\" to=\"id.1\"/>"));
	}

	@Test
	public void lineThatIsNotATagIsMalformed() {
		try {
			generate("  <model name=\"m\">\n    some text\n  </model>\n");
			fail();
		} catch (IOException e) {
			assertTrue(e.getMessage(), e.getMessage().startsWith("Malformed XMI Document!"));
		}
	}

	@Test
	public void unresolvedReferenceIsLeftAsItWas() throws IOException {
		// No element has index 7, so the path text stays as it was written.
		String out = generate("  <model name=\"m\" to=\"//@model/@codeElement.7\"/>\n");
		assertTrue(out, out.contains("<model xmi:id=\"id.0\" name=\"m\" to=\"//@model/@codeElement.7\"/>"));
	}
}
