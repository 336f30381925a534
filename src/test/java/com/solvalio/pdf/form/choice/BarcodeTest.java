/*
 * Draws "PDF" as a Code 128 barcode, four pixels per module, and reads the bar and space widths
 * back as a run-length string.
 */
package com.solvalio.pdf.form.choice;

import static org.junit.Assert.assertEquals;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import org.junit.Test;

public class BarcodeTest {
	@Test
	public void drawsCode128SetBWithChecksum() {
		// start B, P, D, F, checksum (104 + 48 + 2 * 36 + 3 * 38) % 103 = 29, stop
		String expected = "211214" + "313121" + "112313" + "132311" + "322211" + "2331112";
		// Five 11-module symbols, the 13-module stop, and 10 margin modules on each side make 88
		// modules, 352 pixels.
		int modules = 5 * 11 + 13 + 20;
		BufferedImage img = new BufferedImage(modules * 4, 10, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(Color.white);
		g.fillRect(0, 0, img.getWidth(), 10);
		g.setColor(Color.black);
		new Barcode("Code128").draw(g, img.getWidth(), 10, "PDF");
		StringBuffer widths = new StringBuffer();
		int run = 0;
		boolean bar = true;
		// Skips 40 pixels of margin at each end and samples 2 pixels into each module; the first
		// run counts as a bar.
		for (int x = 40; x < img.getWidth() - 40; x += 4) {
			boolean black = (img.getRGB(x + 2, 5) & 0xff) < 128;
			if (black != bar) {
				widths.append(run);
				run = 0;
				bar = black;
			}
			run++;
		}
		widths.append(run);
		assertEquals(expected, widths.toString());
	}
}
