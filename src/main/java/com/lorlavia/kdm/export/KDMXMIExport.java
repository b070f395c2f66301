package com.lorlavia.kdm.export;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class KDMXMIExport {

	public KDMXMIExport(BufferedReader br) {
		this.reader = br;
	}

	BufferedReader reader;
	String endTag = "^[ ]*<(/.*)>$";
	String regTag = "^[ ]*<(\\w+)[ ]*(.*)>$";
	String closedTag = ".*/$";
	Pattern pattern;

	StringBuffer output;
	int unique = 0;
	HashMap ids = new HashMap();

	public String generate() throws IOException {
		output = new StringBuffer();

		// The first line is copied unchanged. The second line is taken as the root element and
		// must exist.
		String line = reader.readLine();
		output.append(line + "\n");
		line = reader.readLine();
		line = line.replaceAll("xmi:version=\"2.0\"", "xmi:version=\"2.1\"");
		line = line.replaceAll(
				"xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" ", "");
		output.append(line + "\n");
		// The root's path is "/", so its first child element named foo becomes "//@foo.0".
		handleTags(1, "/");
		String result = output.toString();

		// Now we go through and replace all the EMFIDs with our XMIIDs wherever
		// we find them.

		// First, we do the references that use the full emfID, delimited by
		// quotes or whitespace
		Iterator i = ids.keySet().iterator();
		// Full-form paths are replaced first, so that only shortened references are left for the
		// loop below.
		while (i.hasNext()) {
			String emfID = (String) i.next();
			String xmiID = (String) ids.get(emfID);
			result = replace(result, emfID, xmiID);
		}

		// then we do the remaining '//@' references, which may leave out the
		// '.0' index, e.g. '//@blah' or '//@blah/@bletch.2'.
		// These are expanded to the full form ('//@blah.0/@bletch.2') so they
		// can be looked up in the ids map.

		int pos;
		int from = 0;
		// Each pass rewrites the current reference where it stands alone in an attribute, or
		// leaves it (e.g. "lib.kdm#//@model.0") and goes on after it; it stops at the first one
		// that cannot be resolved.
		while ((pos = result.indexOf("//@", from)) != -1) {
			from = pos + "//@".length();
			// now we grab the id
			int space = result.indexOf(" ", pos);
			int quote = result.indexOf("\"", pos);
			// The reference ends at whichever comes first: the next space or the next quote.
			int end = (space == -1 || space > quote ? quote : space);
			String emfID = result.substring(pos, end);

			// walk the segments separated by '/@'
			int last = pos + "//@".length();
			String generatedEMFID = "//@";
			while (true) {
				int next = result.indexOf("/@", last);
				int dot = result.indexOf(".", last);

				// handle endings first
				if ((next == -1 || next > end) && (dot == -1 || dot > end)) {
					// the rest of the emfID
					// add the rest to the buffer and finish
					generatedEMFID += result.substring(last, end) + ".0";
					break;
				}

				// This segment has no index before the next "/@", so ".0" is supplied. For
				// example, "//@blah/@bletch.2" becomes "//@blah.0/@bletch.2".
				if (next != -1 && next < end && (dot == -1 || dot > next)) {
					// the next '/@'
					generatedEMFID += result.substring(last, next) + ".0";
					last = next + "/@".length();
					generatedEMFID += "/@";
					continue;
				}

				// This segment already carries an index and is copied as is.
				if (next != -1 && next < end && dot != -1 && dot < next) {
					// the next '/@'
					generatedEMFID += result.substring(last, next);
					last = next + "/@".length();
					generatedEMFID += "/@";
					continue;
				}

				// the next '.' so we add the rest
				generatedEMFID += result.substring(last, end);
				break;
			}
			// now that we have the generated emfID, we need to translate to our
			// XMIID and replace. If we can't, we'll error. They need to be
			// fixed.
			String xmiID = (String) ids.get(generatedEMFID);
			// The partly rewritten text is returned, and later references are left unchanged.
			if (xmiID == null) {
				System.err.println("Error resolving emfID: " + emfID);
				return result;
			}
			result = replace(result, emfID, xmiID);
		}

		return result;
	}

	private String replace(String result, String emfID, String xmiID) {
		result = result.replaceAll("\"" + emfID + "\"", "\"" + xmiID + "\"");
		result = result.replaceAll("\"" + emfID + " ", "\"" + xmiID + " ");
		result = result.replaceAll("\"#" + emfID + "\"", "\"#" + xmiID + "\"");
		result = result.replaceAll("\"#" + emfID + " ", "\"#" + xmiID + " ");
		result = result.replaceAll(" " + emfID + " ", " " + xmiID + " ");
		result = result.replaceAll(" " + emfID + "\"", " " + xmiID + "\"");
		return result;
	}

	private void handleTags(int depth, String name) throws IOException {
		HashMap tagCounts = new HashMap();
		String line;
		while ((line = reader.readLine()) != null) {
			line = line.replaceAll("xsi:", "xmi:");
			if (line.matches(this.endTag)) {
				output.append(line + "\n");
				return;
			}
			if (line.matches(this.regTag)) {
				this.pattern = Pattern.compile(this.regTag);
				Matcher m = this.pattern.matcher(line);

				if (!m.matches())
					throw new IOException("Error Matching expression! ");

				String tag = m.group(1);
				String data = m.group(2);
				// Elements with "#" in their attributes still advance the counter, but they get no
				// xmi:id and no map entry.
				boolean isHref = data.contains("#");

				int val = !tagCounts.containsKey(tag) ? 0 : (Integer) tagCounts
						.get(tag);
				tagCounts.put(tag, val + 1);

				// record emfID
				String emfID = name + "/@" + tag + "." + val;

				String xmiID = "";
				if (!isHref) {
					xmiID = "id." + unique++;
					ids.put(emfID, xmiID);
				}

				// owner/model attribute referring to the parent; it is
				// written after the xmi:id
				String owner = "";

				int pos;
				tag: if ((pos = name.lastIndexOf("/@")) != -1 && !isHref) {
					String parentTag = name.substring(pos + "/@".length(),
							name.length()).toLowerCase();

					if (parentTag.indexOf("segment") != -1)
						break tag;

					if (parentTag.indexOf("model") != -1)
						owner = "model=\"" + ids.get(name) + "\" ";
					else
						owner = "owner=\"" + ids.get(name) + "\" ";

				}

				// write data
				output.append(getDepth(depth));
				// The new xmi:id and owner/model go before the original attributes.
				output
						.append("<"
								+ tag
								+ " "
								+ (isHref ? "" : "xmi:id=\"" + xmiID + "\" ")
								+ owner + data + ">\n");

				// Data ending in "/" is a self-closing tag, so no child lines are read for it.
				if (!data.endsWith("/")) {
					handleTags(depth + 1, emfID); // recursive call
				}
			} else {
				// Text content, comments and tags spread over several lines all end up here.
				throw new IOException("Malformed XMI Document!: " + line);
			}
		}
	}

	/**
	 * Indents two spaces per nesting level.
	 */
	private String getDepth(int depth) {
		StringBuffer result = new StringBuffer();
		for (int i = 0; i < depth * 2; i++)
			result.append(" ");
		return result.toString();
	}
}
