package org.freehep.graphicsio.ps;

import java.awt.Dimension;
import java.io.File;
import java.io.FileNotFoundException;

/**
 * Multi-page PostScript that ends each page with showpage, which FreeHEP's
 * PSGraphics2D leaves out: without it viewers and printers show no page.
 * It lives in FreeHEP's package because PSGraphics2D reads its prolog,
 * PSProlog.txt, from beside the class of the graphics.
 */
public class MultiPagePSGraphics2D extends PSGraphics2D {

    public MultiPagePSGraphics2D(File file, Dimension size) throws FileNotFoundException {
	super(file, size);
    }

    public void closePage() {
	os.println("showpage");
	super.closePage();
    }
}
