package com.solvalio.pdf.hittest;

import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import java.util.regex.Pattern;

/**
 * A text node made up of an ordered list of child nodes.
 */
public abstract class PathGroup extends TextNode {
	
	public abstract List children();

	/**
	 * Falls back to this node's own distance when the point's y is outside the group or there are
	 * no children; otherwise returns the smallest distance over all children.
	 */
	public double distance (double px, double py) {
		if (!coversY(px, py))
			return super.distance (px, py);

		if (children().isEmpty()) {
			return super.distance (px, py);
		}

		Iterator it = children().iterator();
		double dist = ((TextNode)it.next()).distance (px, py);

		while (it.hasNext()) {
			double cdist = ((TextNode)it.next()).distance (px, py);
			if (cdist < dist) {
				dist = cdist;
			}
		}

		return dist;
	}

	@Override
	public Point2D.Double projectPoint(double px, double py) {
		return super.projectPoint(px, py);
	}
	
	/**
	 * A point counts as inside only if the group covers its y and some child contains it; children
	 * are checked in list order.
	 */
	public boolean contains (double px, double py) {
		if (!coversY(px, py))
			return false;

		for (Iterator it = children().iterator(); it.hasNext();) {
			TextNode child = (TextNode) it.next();
			
			if (child.contains (px, py))
				return true;
		}
		
		return false;
	}

	/**
	 * Picks one child and returns its index wrapped around that child's own sorted hit. A child
	 * containing the point wins at once. Otherwise the projected points are compared, where
	 * negative y means above the point. A child on or below the point beats one above it, and
	 * among children above, the one with the smallest gap wins. Returns null only when there are
	 * no children.
	 */
	public com.solvalio.pdf.hittest.TextNode.TextIndex hitTest (double px, double py) {
		List children = children();
		TextNode nearestChild = null;
		boolean containsY = false;
		int nearestIndex = 0;
		Point2D.Double nearestPoint = null;
		
		for (int i = 0; i < children.size(); i++) {
			TextNode child = (TextNode) children.get(i);
			
			if (child.contains (px, py))
				// Direct hit; add my child's info to my info.
				return new Hit (i, child.hitTestSorted (px, py));
			else if (child.coversY(px, py)) {
				// Once any child seen so far covers the y-coordinate, later children that do not
				// cover it are skipped.
				containsY = true;
			}
			
			// The first child is taken as the starting candidate without comparison, so the
			// comparisons below always have a nearestPoint.
			if (nearestChild == null) {
				// First one we look at, it's the nearest so far.
				nearestChild = child;
				nearestPoint = child.projectPoint(px, py);
				nearestIndex = i;
				continue;
				
			} else if (containsY && !child.coversY(px, py)) {
				// 'child' does not contain the y-coordinate that we're looking
				// for and we already found 'nearestChild' containing it, so
				// skip 'child'.
				continue;

			}
			
			Point2D.Double projectedPoint = child.projectPoint(px, py);
			
			// On ties, strict comparisons keep the earlier child.
			if (projectedPoint.y < 0) {
				if (projectedPoint.y > nearestPoint.y) {
					// 'child' was just above our point. 'nearestChild' was
					// farther above. 'child' therefore takes the lead.
					nearestPoint = projectedPoint;
					nearestChild = child;
					nearestIndex = i;
				}
			} else if (projectedPoint.y >= 0) {
				if (nearestPoint.y < 0) {
					// 'nearestChild' was above our point, but 'child' is on it
					// or below it. 'child' therefore wins now.
					nearestPoint = projectedPoint;
					nearestChild = child;
					nearestIndex = i;
				} else if (projectedPoint.x < 0 && nearestPoint.x < 0) {
					// Both 'nearestChild' and 'child' are to our left.
					// 'child' wins if it's closer.
					if (projectedPoint.x * projectedPoint.x + projectedPoint.y * projectedPoint.y < 
						nearestPoint.x * nearestPoint.x +
						nearestPoint.y * nearestPoint.y) {
							nearestPoint = projectedPoint;
							nearestChild = child;
							nearestIndex = i;
					}
				} else if (projectedPoint.x >= 0) {
					if (nearestPoint.x >= 0) {
						if (projectedPoint.y == 0 ){
							if (nearestPoint.y == 0) {
								// 'child' and 'nearestChild' are both on the
								// x-axis to our right. Use the one closer
								// to us.
								if (projectedPoint.x < nearestPoint.x) {
									nearestPoint = projectedPoint;
									nearestChild = child;
									nearestIndex = i;
								}
							} else {
								// 'child' is on the x-axis to our right, but
								// 'nearestChild' is below it. 'child' wins.
								nearestPoint = projectedPoint;
								nearestChild = child;
								nearestIndex = i;
							}
						} else if (nearestPoint.y > 0) {
							if (nearestPoint.x < 0) {
								// 'nearestChild' is to our left. 'child' takes
								// the lead.
								nearestPoint = projectedPoint;
								nearestChild = child;
								nearestIndex = i;
							} else if (projectedPoint.x == 0 &&
										nearestPoint.x > 0) {
								// 'child' is exactly below us, 'nearestChild'
								// is to our right. 'child' takes the lead.
								nearestPoint = projectedPoint;
								nearestChild = child;
								nearestIndex = i;
							} else if (projectedPoint.x == 0 &&
									nearestPoint.x == 0) {
								// 'child' and 'nearestChild' are both exactly
								// below us. Use the one that's closer.
								if (projectedPoint.y < nearestPoint.y) {
									nearestPoint = projectedPoint;
									nearestChild = child;
									nearestIndex = i;
								}
							} else if (projectedPoint.x > 0 &&
										nearestPoint.x > 0) {
								// Both are below us and to our right. 'child'
								// wins if it's closer.
								if (projectedPoint.x * projectedPoint.x + projectedPoint.y * projectedPoint.y <
									nearestPoint.x * nearestPoint.x +
									nearestPoint.y * nearestPoint.y) {
									nearestPoint = projectedPoint;
									nearestChild = child;
									nearestIndex = i;
								}
							}
						}
					} else {
						// 'child' is on us or to our right, 'nearestChild'
						// is to our left. 'child' takes the lead.
						nearestPoint = projectedPoint;
						nearestChild = child;
						nearestIndex = i;
					}
				}
			}
		}

		if (nearestChild != null)
			return new Hit (nearestIndex, nearestChild.hitTestSorted (px, py));
		else
			return null;
	}

	/**
	 * Works like hitTest, except that the first child covering the point's y is chosen outright
	 * and the scan stops there.
	 */
	public TextNode.TextIndex hitTestEdge (double px, double py) {
		List children = children();
		TextNode nearestChild = null;
		boolean containsY = false;
		int nearestIndex = 0;
		Point2D.Double nearestPoint = null;
		
		for (int i = 0; i < children.size(); i++) {
			TextNode child = (TextNode) children.get(i);
			
			if (child.contains (px, py)) {
				// Direct hit; add my child's info to my info.
				return new Hit (i, child.hitTestSorted (px, py));
			} else if (child.coversY(px, py)) {
				// 'child' covers our y-coordinate; it wins.
				nearestChild = child;
				nearestPoint = child.projectPoint(px, py);
				nearestIndex = i;
				break;
			}
			
			if (nearestChild == null) {
				// First one we look at, it's the nearest so far.
				nearestChild = child;
				nearestPoint = child.projectPoint(px, py);
				nearestIndex = i;
				continue;
				
			} else if (containsY && !child.coversY(px, py)) {
				// 'child' does not contain the y-coordinate that we're looking
				// for and we already found 'nearestChild' containing it, so
				// skip 'child'.
				continue;

			}
			
			Point2D.Double projectedPoint = child.projectPoint(px, py);
			
			if (projectedPoint.y < 0) {
				if (projectedPoint.y > nearestPoint.y) {
					// 'child' was just above our point. 'nearestChild' was
					// farther above. 'child' therefore takes the lead.
					nearestPoint = projectedPoint;
					nearestChild = child;
					nearestIndex = i;
				}
			} else if (projectedPoint.y >= 0) {
				// A child on or below the point replaces the candidate when it lies to the right,
				// when it lies less far left than a left-hand candidate, or when the candidate is
				// strictly below.
				if (projectedPoint.x >= 0 || 
						(nearestPoint.x < 0 &&
						projectedPoint.x > nearestPoint.x) ||
						nearestPoint.y > 0) {
					nearestPoint = projectedPoint;
					nearestChild = child;
					nearestIndex = i;
				} 
			}
		}

		if (nearestChild != null)
			return new Hit (nearestIndex, nearestChild.hitTestSorted (px, py));
		else
			return null;
	}

	/**
	 * Ranks children by the absolute size of their projected coordinates, without regard to sign.
	 * For a non-reversed group y is compared first and x breaks ties; for a reversed group x comes
	 * first. Returns null only for an empty list.
	 */
	public TextIndex hitTestSorted (double px, double py) {
		List children = children();
		TextNode nearestChild = null;
		Point2D.Double nearestPoint = null;
		int nearestIndex = 0;
		
		for (int i = 0; i < children.size(); i++) {
			TextNode child = (TextNode) children.get (i);
			
			if (nearestChild == null) {
				// First one we look at, it's the nearest so far.
				nearestChild = child;
				nearestPoint = child.projectPoint(px, py);
				nearestIndex = i;
				continue;
			}
	
			Point2D.Double projectedPoint = child.projectPoint(px, py);
			// Stays 1 if a subclass reports neither reversed nor ascending, and then the first
			// child is always kept.
			int ccomp = 1;
			
			if (isReversed()) {
				// Compare x first, then y.
				ccomp = compareCoords (projectedPoint, nearestPoint, true);
				if (ccomp == 0)
					ccomp = compareCoords (projectedPoint, nearestPoint, false);
			} else if (isAscending()) {
				// Compare y first, then x.
				ccomp = compareCoords (projectedPoint, nearestPoint, false);
				if (ccomp == 0)
					ccomp = compareCoords (projectedPoint, nearestPoint, true);
			}
	
			// Equal projections fall back to the true distance. A further tie keeps the earlier
			// child.
			if (ccomp == 0) {
				// The projected coordinates are the same.
				// Use the real distance.
				if (child.distance(px, py) < nearestChild.distance(px, py))
					ccomp = -1;
			}
	
			if (ccomp < 0) {
				nearestPoint = projectedPoint;
				nearestChild = child;
				nearestIndex = i;
			}
		}
		
		if (nearestChild != null)
			return new Hit (nearestIndex, nearestChild.hitTestSorted (px, py));
		else
			return null;
	}

	/**
	 * Compares squared values, so only magnitude matters. For example, x = -3 gives 9 and x = 2
	 * gives 4, so the second point ranks nearer.
	 */
	private int compareCoords (Point2D.Double proj1, Point2D.Double proj2, boolean xcomp) {
		double n1, n2;
		
		if (xcomp) {
			n1 = proj1.x;
			n2 = proj2.x;
			
		} else {
			n1 = proj1.y;
			n2 = proj2.y;
		}
		
		n1 *= n1;
		n2 *= n2;
		
		if (n1 < n2) {
			return -1;
		} else if (n1 == n2) {
			return 0;
		} else {
			return 1;
		}
	}
	
	protected boolean isReversed () {
		return false;
	}
	
	protected boolean isAscending() {
		return !isReversed();
	}
	
	/**
	 * A null location maps to the origin. Otherwise the child at loc.index resolves the inner
	 * index, which is null when loc is not a Hit. The result is then mapped in place through this
	 * group's transform, if it has one.
	 */
	public Point2D pointAt(TextNode.TextIndex loc) {
		TextNode.TextIndex ploc = null;
		
		if (loc instanceof Hit)
			ploc = ((Hit) loc).inner;
		
		Point2D res = null;

		if (loc == null) {
			// No location; use the origin.
			res = new Point2D.Double();
		} else {
			res = ((TextNode) children().get(loc.index)).pointAt(ploc);
		}

		AffineTransform transform = getTransform();
		
		if (transform != null) {
			transform.transform(res, res);
		}

		return res;
	}

	/**
	 * Scans from the first child forward, so the earliest intersecting child is returned.
	 * lastHitIn scans backward for the latest one.
	 */
	public TextNode.TextIndex firstHitIn (Rectangle2D r) {
		List children = children();
		
		for (int i = 0; i < children.size(); i++) {
			TextNode child = (TextNode) children.get(i);
			
			if (child.intersects(r)) {
				return new Hit (i, child.firstHitIn(r));
			}
		}
		
		return null;
	}
	
	public TextNode.TextIndex lastHitIn (Rectangle2D r) {
		List children = children();
		
		for (int i = children.size() - 1; i >= 0; i--) {
			TextNode child = (TextNode) children.get(i);
			
			if (child.intersects(r)) {
				return new Hit (i, child.lastHitIn(r));
			}
		}
		
		return null;
	}

	/**
	 * Each separator is chosen by the earlier of two adjacent children, based on the one that
	 * follows it.
	 */
	public void appendTo(StringBuffer buf) {
		TextNode last = null;

		for (TextNode child : (List<TextNode>) children()) {
			if (last != null)
				last.appendSeparator (buf, child);
			
			child.appendTo(buf);
			last = child;
		}
	}

	/**
	 * A null first starts at child 0 and a null last ends at the final child. Inner indices apply
	 * only to the boundary children; children in between are appended whole. Expects a non-empty
	 * list and firstIdx <= lastIdx.
	 */
	public void appendRange(StringBuffer buf, TextIndex first, TextIndex last) {
		List children = children();
		int firstIdx = 0;
		int lastIdx = children.size() - 1;
		TextNode.TextIndex pfirst = null;
		TextNode.TextIndex plast = null;

		if (first != null) {
			firstIdx = first.index;
			
			if (first instanceof Hit)
				pfirst = ((Hit) first).inner;
		}
		
		if (last != null) {
			lastIdx = last.index;
			
			if (last instanceof Hit)
				plast = ((Hit) last).inner;
		}

		// With one child, both inner bounds go to that same child.
		if (firstIdx != lastIdx) {
			TextNode child = (TextNode) children.get(firstIdx);
			TextNode prevChild = child;

			child.appendRange(buf, pfirst, null);

			for (int j = firstIdx + 1; j < lastIdx; j++) {
				child = (TextNode) children.get(j);
				prevChild.appendSeparator (buf, child);
				child.appendRange(buf, null, null);
				prevChild = child;
			}

			child = (TextNode) children.get(lastIdx);
			prevChild.appendSeparator (buf, child);
			child.appendRange(buf, null, plast);
		} else {
			TextNode child = (TextNode) children.get(firstIdx);
			child.appendRange(buf, pfirst, plast);
		}
	}

	protected void collectMatches (Vector res, Pattern pattern, int ppix) {
		for (TextNode child : (List<TextNode>)children())
			child.collectMatches (res, pattern, ppix);
	}

	protected void collectMatchesAll (Vector res, Pattern pattern) {
		for (TextNode child : (List<TextNode>)children())
			child.collectMatchesAll (res, pattern);
	}

	protected void collectTransformed(Vector res, AffineTransform at) {
		for (TextNode child : (List<TextNode>)children())
			child.collectTransformed(res, at);
	}
	
	/**
	 * Uses the same index rules as appendRange, but adds no separators.
	 */
	public void appendPathRange (GeneralPath gp, TextIndex first, TextIndex last) {
		List children = children();
		int firstIdx = 0;
		int lastIdx = children.size() - 1;
		TextNode.TextIndex pfirst = null;
		TextNode.TextIndex plast = null;

		if (first != null) {
			firstIdx = first.index;
			
			if (first instanceof Hit)
				pfirst = ((Hit) first).inner;
		}
		
		if (last != null) {
			lastIdx = last.index;
			
			if (last instanceof Hit)
				plast = ((Hit) last).inner;
		}

		if (firstIdx != lastIdx) {
			((TextNode) children.get(firstIdx)).appendPathRange (gp, pfirst, null);

			for (int j = firstIdx + 1; j < lastIdx; j++) {
				((TextNode) children.get(j)).appendPathRange (gp, null, null);
			}

			TextNode child = (TextNode) children.get(lastIdx);
			child.appendPathRange (gp, null, plast);
		} else {
			TextNode child = (TextNode) children.get(firstIdx);
			child.appendPathRange (gp, pfirst, plast);
		}
	}
	
	/**
	 * Uses the same index rules as appendRange, collecting runs instead of text.
	 */
	public void collectRange (Vector runs, TextIndex first, TextIndex last) {
		List children = children();
		int firstIdx = 0;
		int lastIdx = children.size() - 1;
		TextNode.TextIndex pfirst = null;
		TextNode.TextIndex plast = null;

		if (first != null) {
			firstIdx = first.index;
			
			if (first instanceof Hit)
				pfirst = ((Hit) first).inner;
		}
		
		if (last != null) {
			lastIdx = last.index;
			
			if (last instanceof Hit)
				plast = ((Hit) last).inner;
		}

		if (firstIdx != lastIdx) {
			((TextNode) children.get(firstIdx)).collectRange(runs, pfirst, null);

			for (int j = firstIdx + 1; j < lastIdx; j++) {
				((TextNode) children.get(j)).collectRange(runs, null, null);
			}

			TextNode child = (TextNode) children.get(lastIdx);
			child.collectRange(runs, null, plast);
		} else {
			TextNode child = (TextNode) children.get(firstIdx);
			child.collectRange(runs, pfirst, plast);
		}
	}
	
	/**
	 * An empty group is invalid; otherwise the group is valid when at least one child is valid.
	 */
	public boolean isValid() {
		List children = children();
		
		if (children.isEmpty())
			return false;
		
		// Valid as soon as one child is valid.
		for (Iterator it = children.iterator(); it.hasNext();) {
			TextNode child = (TextNode) it.next();
			
			if (child.isValid())
				return true;
		}
		
		return false;
	}

	/**
	 * Location made of a child index plus an optional location inside that child, nested one level
	 * per group.
	 */
	public class Hit extends TextNode.TextIndex {
		TextNode.TextIndex inner;
		
		public Hit(int childIx, TextNode.TextIndex innerIx) {
			super(childIx);
			inner = innerIx;
		}

		/**
		 * Deep-copies the inner location, so the copy can change independently.
		 */
		public TextNode.TextIndex copy() {
			TextNode.TextIndex myCopy = null;
			if (inner != null)
				myCopy = inner.copy();
			return new Hit (index, myCopy);
		}
		
		/**
		 * Equal only to another Hit with the same index at every nesting level, including both
		 * inner locations being null.
		 */
		public boolean sameAs (TextNode.TextIndex loc) {
			if (!(loc instanceof Hit)) {
				return false;
			} else if (index == ((Hit) loc).index) {
				if (inner != null) {
					return inner.sameAs (((Hit) loc).inner);
				} else if (((Hit) loc).inner == null) {
					return true;
				} else {
					return false;
				}
			} else {
				return false;
			}
		}

		public boolean isBefore (TextNode.TextIndex loc) {
			if (loc == null) {
				return false;
			} else if (loc instanceof Hit) {
				// A lower child index decides the order by itself; inner locations are compared
				// only when the indices match.
				if (index < ((Hit) loc).index) {
					return true;
				} else if (index == ((Hit) loc).index){
					if (inner != null) {
						return inner.isBefore(((Hit) loc).inner);
					} else if (((Hit) loc).inner != null) {
						return true;
					}
				}
				
				return false;
			} else {
				return super.isBefore (loc);
			}
		}
		
		/**
		 * Produces "index, inner" for nested hits, or just the index when there is no inner
		 * location.
		 */
		public String toString() {
			if (inner == null) {
				return new String (Integer.toString (index));
			} else {
				return new String (Integer.toString (index) + ", " + inner);
			}
		}
	}


}
