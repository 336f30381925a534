/*
 * Small square Swing handle tied to a SelectionFrame: it starts hidden and unfocusable, shows the
 * cursor type the caller passes in, and on every paint moves itself to the frame's handle position
 * before drawing. Mouse press and drag store the pointer in dragOffset as screen coordinates.
 */
package com.solvalio.pdf.annotation;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

import javax.swing.JComponent;

public class ResizeHandle extends JComponent implements MouseListener, MouseMotionListener{
	protected com.solvalio.viewer.PdfViewer target;
	public static final int HANDLE_SIZE = 6;//pixels
	protected Point dragOffset;
	protected WidgetSelection owner;
	private SelectionFrame anchor;
	
	public ResizeHandle(SelectionFrame parent,int cursorDir,com.solvalio.viewer.PdfViewer displayTarget){
		anchor = parent;
		target = displayTarget;
		setSize(HANDLE_SIZE,HANDLE_SIZE);
		setCursor(Cursor.getPredefinedCursor(cursorDir));
		setVisible(false);
		setFocusable(false);
		setLocation(getLocation());
		addMouseListener(this);
		addMouseMotionListener(this);
	}
	
	public void paint(Graphics g){
		if(!isVisible())return;
		
		updateLocation();
		
		// XOR drawing against white inverts the pixels beneath, so the handle stays visible on any
		// background; the fill is one pixel short, 5 by 5 for a HANDLE_SIZE of 6.
		g.setXORMode(Color.white);
		
		g.fillRect(0, 0, getWidth()-1, getHeight()-1);
	}
	
	public void updateLocation(){
		super.setLocation((int)anchor.getHandlePosition()[0],(int)anchor.getHandlePosition()[1]);
	}

	public void mouseClicked(MouseEvent e) {
	}

	public void mouseEntered(MouseEvent e) {
		
	}

	public void mouseExited(MouseEvent e) {
		
	}

	public void mousePressed(MouseEvent e) {
		Point parentScreenLoc = this.getLocationOnScreen();
		dragOffset = e.getPoint();
		dragOffset.translate(parentScreenLoc.x, parentScreenLoc.y);
	}

	public void mouseReleased(MouseEvent e) {
	}

	public void mouseDragged(MouseEvent e) {
		dragTo(e.getPoint());
	}
	
	protected void dragTo(Point mouse){
		Point parentScreenLoc = this.getLocationOnScreen();
		// Shifting by the handle's own screen origin turns the component-relative point into
		// absolute screen coordinates, which stay comparable while the handle itself moves.
		mouse.translate(parentScreenLoc.x, parentScreenLoc.y);
		dragOffset.x = mouse.x;
		dragOffset.y = mouse.y;
	}

	public void mouseMoved(MouseEvent e) {
	}
}
