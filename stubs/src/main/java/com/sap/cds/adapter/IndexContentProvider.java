// Stand-in for the service runtime, which cannot be had here: one section of the runtime's index page.
package com.sap.cds.adapter;

import java.io.PrintWriter;

public interface IndexContentProvider {

	String getSectionTitle();

	/** Sections are written in ascending order. */
	int order();

	/** Writes the section's HTML; links are prefixed with the context path. */
	void writeContent(PrintWriter out, String contextPath);

}
