package com.solvalio.pdf.view;

import com.solvalio.license.LicenseValidator;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.TextPositionWithContext;
import com.solvalio.pdf.TextSelection;
import com.solvalio.pdf.document.DocumentModel;
import com.solvalio.pdf.model.Page;
import com.solvalio.pdf.model.PageModel;
import com.solvalio.viewer.PdfViewer;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.AffineTransform;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Dialog searching the text of the document shown in the viewer. The matches are listed with the text around them;
 * choosing one shows its page with the match selected.
 */
public class SearchDialog extends JDialog {
	private final PdfViewer viewer;
	private DocumentModel document;
	private final JTextField textField = new JTextField(24);
	private final JCheckBox matchCase = new JCheckBox("Match case"); //$NON-NLS-1$
	private final JCheckBox wholeWords = new JCheckBox("Whole words"); //$NON-NLS-1$
	private final DefaultListModel results = new DefaultListModel();
	private final JList resultList = new JList(results);
	private final JLabel status = new JLabel(" "); //$NON-NLS-1$
	private PageView highlighted;

	public SearchDialog(Window owner, PdfViewer viewer) {
		super(owner);
		this.viewer = viewer;
		viewer.putClientProperty(SearchDialog.class, this);
		setTitle("Search"); //$NON-NLS-1$

		ActionListener searchAction = new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				search(textField.getText());
			}
		};
		textField.addActionListener(searchAction);
		JButton searchButton = new JButton("Search"); //$NON-NLS-1$
		searchButton.addActionListener(searchAction);

		JPanel top = new JPanel(new BorderLayout(4, 4));
		top.add(textField, BorderLayout.CENTER);
		top.add(searchButton, BorderLayout.EAST);
		JPanel options = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 0));
		options.add(matchCase);
		options.add(wholeWords);
		top.add(options, BorderLayout.SOUTH);

		resultList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		resultList.setCellRenderer(new DefaultListCellRenderer() {
			@Override
			public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected,
					boolean cellHasFocus) {
				return super.getListCellRendererComponent(list, describe(value), index, isSelected, cellHasFocus);
			}
		});
		resultList.addListSelectionListener(new ListSelectionListener() {
			@Override
			public void valueChanged(ListSelectionEvent e) {
				if (!e.getValueIsAdjusting() && resultList.getSelectedIndex() >= 0) {
					showResult(resultList.getSelectedIndex());
				}
			}
		});

		JPanel content = new JPanel(new BorderLayout(4, 4));
		content.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
		content.add(top, BorderLayout.NORTH);
		content.add(new JScrollPane(resultList), BorderLayout.CENTER);
		content.add(status, BorderLayout.SOUTH);
		setContentPane(content);
		setSize(420, 360);
	}

	/**
	 * Returns the search dialog of a viewer, or null if it has none yet.
	 */
	public static SearchDialog of(PdfViewer viewer) {
		return (SearchDialog) viewer.getClientProperty(SearchDialog.class);
	}

	/**
	 * Sets the document to search.
	 */
	public void setDocument(DocumentModel document) {
		if (this.document != document) {
			results.clear();
			status.setText(" "); //$NON-NLS-1$
			highlighted = null;
		}
		this.document = document;
	}

	/**
	 * Shows the dialog for the given document.
	 */
	public void open(DocumentModel document) {
		setDocument(document);
		if (!isVisible()) {
			setLocationRelativeTo(viewer);
			setVisible(true);
		}
		textField.requestFocusInWindow();
	}

	/**
	 * Searches the document for the given text and shows the results; the first match is shown.
	 */
	public void search(String text) {
		textField.setText(text);
		results.clear();
		clearHighlight();
		if (document == null || text == null || text.length() == 0) {
			status.setText(" "); //$NON-NLS-1$
			return;
		}
		for (int i = 0; i < document.getPageCount(); i++) {
			PageModel page = document.getPage(i);
			if (!(page instanceof Page)) {
				continue;
			}
			try {
				Vector found = ((Page) page).searchText(text, matchCase.isSelected(), wholeWords.isSelected());
				for (int j = 0; found != null && j < found.size(); j++) {
					results.addElement(found.get(j));
				}
			} catch (PDFException e) {
				LicenseValidator.logDebugException(e);
			}
		}
		status.setText(results.size() + " match" + (results.size() == 1 ? "" : "es")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		if (results.size() > 0) {
			showResult(0);
		}
	}

	/**
	 * Returns the number of matches of the last search.
	 */
	public int getResultCount() {
		return results.size();
	}

	/**
	 * Returns the match at the given index.
	 */
	public TextPositionWithContext getResult(int index) {
		return (TextPositionWithContext) results.get(index);
	}

	/**
	 * Returns the index of the match shown, or -1.
	 */
	public int getSelectedResult() {
		return resultList.getSelectedIndex();
	}

	/**
	 * Shows a match: its page is shown with the matched text selected. Indexes past either end wrap around.
	 */
	public void showResult(int index) {
		if (results.isEmpty()) {
			return;
		}
		index = (index % results.size() + results.size()) % results.size();
		if (resultList.getSelectedIndex() != index) {
			resultList.setSelectedIndex(index);
			resultList.ensureIndexIsVisible(index);
			return; // the selection listener comes back here
		}
		TextPositionWithContext match = getResult(index);
		viewer.goToPage(match.getPageNumber());
		Component c = viewer.getPageComponent(match.getPageNumber());
		if (c instanceof PageView) {
			clearHighlight();
			PageView view = (PageView) c;
			view.setTextSelection(new TextSelection(match.getText(), match.getSelectionShape()));
			highlighted = view;
			AffineTransform at = AffineTransform.getTranslateInstance(1, 1);
			at.scale(view.getScale(), view.getScale());
			at.concatenate(view.getPageTransform());
			Rectangle r = at.createTransformedShape(match.getSelectionShape()).getBounds();
			r.grow(40, 40);
			view.scrollRectToVisible(r);
			view.repaint();
		}
	}

	private void clearHighlight() {
		if (highlighted != null) {
			highlighted.setTextSelection(null);
			highlighted.repaint();
			highlighted = null;
		}
	}

	private static String describe(Object value) {
		if (!(value instanceof TextPositionWithContext)) {
			return String.valueOf(value);
		}
		TextPositionWithContext m = (TextPositionWithContext) value;
		return "Page " + m.getPageNumber() + ": ..." + nz(m.getContextBefore()) + m.getText() + nz(m.getContextAfter()) //$NON-NLS-1$ //$NON-NLS-2$
				+ "..."; //$NON-NLS-1$
	}

	private static String nz(String s) {
		return s != null ? s : ""; //$NON-NLS-1$
	}

	/**
	 * Hides the dialog.
	 */
	public void close() {
		setVisible(false);
	}
}
