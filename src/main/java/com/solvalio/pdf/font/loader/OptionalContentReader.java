/*
 * Reads the optional-content configuration from a document catalog and turns each group dictionary
 * into an OptionalContentGroup whose initial visibility comes from the base state and from the ON,
 * OFF and view-usage sets. readOptionalContent must fill those sets before walking the Order
 * array, because createGroup fixes a group's visibility when it is created. Groups are cached by
 * dictionary in layerByReference, so getGroup and the radio-button pass reuse them. Only groups
 * created from Order, or added with inOrder true, go into the layers list that is returned and
 * indexed by getLayerCount and getLayerAt.
 */
package com.solvalio.pdf.font.loader;

import com.solvalio.pdf.Layer;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.objects.OperandArray;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfName;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.objects.PdfString;
import com.solvalio.pdf.util.OptionalContentGroup;

import java.util.HashSet;
import java.util.Hashtable;
import java.util.Vector;

public class OptionalContentReader {
	/**
	 * Keyed by the group dictionary itself; createGroup, getGroup and addLayer all write to or
	 * read from this one table.
	 */
	private Hashtable<PdfDictionary, Layer> layerByReference;
	private Vector layers;
	/**
	 * 1 means visible and 0 hidden; it changes only when BaseState is the name OFF.
	 */
	private int baseVisibility;
	/**
	 * Null until readOptionalContent finds a configuration dictionary; each entry is the vector of
	 * groups for one radio-button set.
	 */
	private Vector radioButtonGroups;
	private HashSet onLayers;
	private HashSet offLayers;
	private HashSet viewLayers;

	public OptionalContentReader() {
		layerByReference = new Hashtable<PdfDictionary, Layer>();
		layers = new Vector();
		baseVisibility = 1;

		// Empty sets here let getGroup run before readOptionalContent, in which case every group
		// takes baseVisibility.
		onLayers = new HashSet();
		offLayers = new HashSet();
		viewLayers = new HashSet();
	}

	/**
	 * Returns the layers vector held by this instance, not a copy; a second call appends the Order
	 * groups to it again.
	 */
	public Vector readOptionalContent(PdfDictionary catalog) throws PDFException {
		PdfDictionary props = (PdfDictionary) catalog.getResolved("OCProperties");

		if (props != null) {
			PdfDictionary defCfg = (PdfDictionary) props.getResolved("");
			if (defCfg != null) {
				PdfName baseVis = (PdfName) defCfg.getResolved("BaseState");
				if (baseVis != null && baseVis.nameEquals("OFF"))
					baseVisibility = 0;

				OperandArray onOps = null;
				// Each set is replaced rather than cleared, so entries from an earlier call do not
				// carry over.
				onLayers = new HashSet();
				onOps = (OperandArray) defCfg.getResolved("");
				if (onOps != null) {
					for (int i = 0; i < onOps.size(); i++)
						onLayers.add(onOps.get(i));
				}

				offLayers = new HashSet();
				onOps = (OperandArray) defCfg.getResolved("OFF");
				if (onOps != null) {
					for (int i = 0; i < onOps.size(); i++)
						offLayers.add(onOps.get(i));
				}

				viewLayers = new HashSet();
				onOps = (OperandArray) defCfg.getResolved("");
				if (onOps != null) {
					// An entry whose Event is the name View lists groups; only those whose Usage
					// dictionary reports a View usage through OptionalContentGroup.hasUsage join
					// viewLayers. Membership there later stops the OFF list from hiding a group.
					for (int i = 0; i < onOps.size(); i++) {
						PdfObject o = onOps.get(i);
						if (o != null && o instanceof PdfDictionary) {
							PdfObject event = ((PdfDictionary) o).getResolved("Event");
							if (event != null && event instanceof PdfName && event.nameEquals("View")) {
								OperandArray views = (OperandArray) ((PdfDictionary) o).getResolved("");
								if (views != null) {
									for (int j = 0; j < views.size(); j++) {
										PdfObject p = views.get(j);
										if (p != null && p instanceof PdfDictionary) {
											PdfObject usage = ((PdfDictionary) p).getResolved("Usage");
											if (usage != null && usage instanceof PdfDictionary) {
												if (OptionalContentGroup.hasUsage((PdfDictionary) usage, "View"))
													viewLayers.add(p);
											}
										}
									}
								}
							}
						}
					}
				}

				OperandArray order = null;
				order = (OperandArray) defCfg.getResolved("Order");
				// Order entries are either group dictionaries or arrays of them. Only one level of
				// nesting is read, so dictionaries inside a deeper array get no layer here.
				for (int i = 0; order != null && i < order.size(); i++) {
					PdfObject oo = order.get(i);
					if (oo instanceof PdfDictionary) {
						createGroup((PdfDictionary) oo, true);
					} else if (oo instanceof OperandArray) {
						OperandArray sub = (OperandArray) oo;
						for (int j = 0; j < sub.size(); j++) {
							oo = sub.get(j);
							if (oo instanceof PdfDictionary)
								createGroup((PdfDictionary) oo, true);
						}
					}
				}

				OperandArray rbGroups = (OperandArray) defCfg.get("rbgroups");
				radioButtonGroups = new Vector();
				if (rbGroups != null) {
					for (int i = 0; i < rbGroups.size(); i++) {
						OperandArray group = (OperandArray) rbGroups.get(i);
						Vector vGroup = new Vector();
						for (int j = 0; j < group.size(); j++) {
							// Reuses a group already made from Order, or creates one that stays
							// out of the layers list.
							OptionalContentGroup cg = getGroup((PdfDictionary) group.get(j));
							vGroup.add(cg);
							// Every member gets the same vGroup instance, so once the inner loop
							// ends each member sees the complete set, even though vGroup was still
							// growing when it was assigned.
							cg.setRadioGroup(vGroup);
						}
						radioButtonGroups.add(vGroup);
					}
				}
			}
		}

		return layers;
	}

	/**
	 * Expects a Name string in the dictionary, and registers the result in layerByReference,
	 * replacing any earlier entry for that dictionary.
	 */
	private OptionalContentGroup createGroup(PdfDictionary grp, boolean inOrder) throws PDFException {
		PdfString ocName = (PdfString) grp.getResolved("Name");
		String name = ocName.getText();

		// Start from the base state; the ON list turns a group on, the OFF list
		// turns it off unless the group is listed for a View usage application.
		int vis = baseVisibility;

		// With baseVisibility 0, a group in ON becomes visible. With baseVisibility 1, a group in
		// both OFF and viewLayers stays visible, while one only in OFF is hidden. ON wins when a
		// group is listed in both ON and OFF.
		if (onLayers.contains(grp))
			vis = 1;
		else if (offLayers.contains(grp))
			if (!viewLayers.contains(grp))
				vis = 0;

		OptionalContentGroup ret = new OptionalContentGroup(grp.getReference(), name, vis);
		layerByReference.put(grp, ret);
		if (inOrder)
			layers.add(ret);
		return ret;
	}

	public OptionalContentGroup getGroup(PdfDictionary d) throws PDFException {
		OptionalContentGroup grp = (OptionalContentGroup) layerByReference.get(d);
		if (grp == null)
			grp = createGroup(d, false);
		return grp;
	}

	/**
	 * Registers a Layer built elsewhere; inOrder decides whether it counts toward getLayerCount
	 * and getLayerAt.
	 */
	public void addLayer(PdfDictionary lrd, Layer grp, boolean inOrder) {
		layerByReference.put(lrd, grp);
		if (inOrder)
			layers.add(grp);
	}

	public int getLayerCount() {
		return layers.size();
	}

	/**
	 * Valid indices run from 0 to getLayerCount() - 1, in the order the layers were added.
	 */
	public Layer getLayerAt(int i) {
		return (Layer) layers.get(i);
	}
}
